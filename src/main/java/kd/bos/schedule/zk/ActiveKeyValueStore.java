package kd.bos.schedule.zk;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.ExecutorServerInfo;
import kd.bos.schedule.redis.RedisStore;

import org.apache.curator.framework.CuratorFramework;

/**
 * The scheduler's shared key-value store (paths with values and children), kept in ZooKeeper or,
 * without it, in the distributed cache. Watch, stat and create-mode arguments are store-specific.
 */
public interface ActiveKeyValueStore {

    Charset CHARSET = Charset.forName("UTF-8");

    /**
     * A ZkStore when ZooKeeper is on (ZkConfig.isSupportZk()), else a RedisStore.
     */
    static ActiveKeyValueStore create() {
        return ZkConfig.isSupportZk() ? ZkStore.create() : RedisStore.create();
    }

    CuratorFramework getCuratorFramework();

    void ensureExisted(String path, String value);

    void setData(String path, String value);

    void write(String path, String value);

    String create(String path, String value, Object createMode);

    String create(String path, Object createMode);

    void write(String path, String value, Object createMode);

    String read(String path, Object watch);

    byte[] readByte(String path, Object watch);

    void delete(String path);

    List<String> getChildren(String path);

    List<String> getChildren(String path, Object watch);

    byte[] getData(String path, Object watch, Object stat);

    /**
     * ZkStore answers the node's Stat (null when absent), RedisStore a Boolean.
     */
    Object exists(String path);

    Object exists(String path, Object watch);

    void initAppIdExeServerMap();

    void initAppIdExeServerMap(String appId);

    void publishBroadcastMsg(String path, String data);

    ConcurrentHashMap<String, ConcurrentHashMap<ExecutorServerInfo, Integer>> getAppIdExeServerMap();

    TreeMap<String, Integer> getExeServerMap();

    void writeChildren(String path, String childKey, String value, Object createMode);

    Map<String, String> getChildrenData(String path, Object watch);

    void deleteChildren(String path, String childKey);
}
