/*
 * Implements the ActiveKeyValueStore path API on a shared distributed cache instead of ZooKeeper.
 * A plain path holds one UTF-8 value, while the children of a path are the fields of a hash stored
 * under that path. getChildren lists the field names and getChildrenData returns field-to-value
 * pairs. Watcher and create-mode arguments are accepted but not used, and cache failures are
 * logged and rethrown as a KDException with code OPERATE_REDIS_FAILED. Executor entries read from
 * the executor-server path fill two in-memory index maps: one per appId across all apps, and one
 * for a single appId with the MQ master left out.
 */
package kd.bos.schedule.redis;

import com.alibaba.fastjson.JSON;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ExecutorServerInfo;
import kd.bos.schedule.zk.ActiveKeyValueStore;

import org.apache.commons.collections.CollectionUtils;
import org.apache.curator.framework.CuratorFramework;

public class RedisStore implements ActiveKeyValueStore {

    private static Log log = LogFactory.getLog("kd.bos.schedule.redis.ActiveKeyValueStore");
    public static final Charset CHARSET = Charset.forName("UTF-8");
    /**
     * For each appId, every executor server carrying it, mapped to its position among those
     * servers. Filled by initAppIdExeServerMap() and returned live by its getter.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<ExecutorServerInfo, Integer>> appIdExeServerMap = new ConcurrentHashMap();
    /**
     * Server name to position among eligible servers for the appId of the last
     * initAppIdExeServerMap(appId) call. The TreeMap iterates by name, while positions follow
     * registry order.
     */
    private TreeMap<String, Integer> exeServerMap = new TreeMap();

    /**
     * One cache client shared by all RedisStore instances, using the region named by
     * RedisConfig.KEY_REDIS_SERVER.
     */
    private static final DistributeSessionlessCache serverRedisCache = CacheFactory.getCommonCacheFactory().
            getDistributeSessionlessCache(RedisConfig.KEY_REDIS_SERVER, new DistributeCacheHAPolicy(true, true));

    /**
     * 获取KeyValueStore实例.
     *
     * @return KeyValueStore实例.
     */
    public static RedisStore create() {
        return new RedisStore();
    }


    @Override
    public CuratorFramework getCuratorFramework() {
        // No Curator client stands behind this store, so callers asking for one get an
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public void ensureExisted(String path, String value) {
        if (log.isDebugEnabled()) {
            log.debug("ensureExisted RedisConfig host:{}, patch:{} ", RedisConfig.getHosts(), path);
        }
        try {
            // Writes only when get returns null, so an existing value is left as it is. The check
            // and the write are separate cache calls.
            Object v = serverRedisCache.get(path);
            if (v == null) {
                setData(path, value);
            }
        } catch (Exception e) {
            log.error(e);
            ErrorCode ec = new ErrorCode("OPERATE_REDIS_FAILED", "ensureExisted path:%s -value:%s");
            throw new KDException(e, ec, path, value);
        }
    }

    @Override
    public void setData(String path, String value) {
        try {
            // Values are stored as UTF-8 bytes, matching the decoding in read and getChildrenData.
            // A null value fails here and is wrapped into a KDException.
            serverRedisCache.put(path, value.getBytes(CHARSET));
        } catch (Exception e) {
            log.error(e);
            ErrorCode ec = new ErrorCode("OPERATE_REDIS_FAILED", "setData path:%s -value:%s");
            throw new KDException(e, ec, path, value);
        }
    }

    @Override
    public void write(String path, String value) {
        setData(path, value);
    }

    @Override
    public String create(String path, String value, Object createMode) {
        // Returns the written value rather than a path; createMode is ignored.
        try {
            setData(path, value);
            return value;
        } catch (Exception e) {
            log.error(e);
            ErrorCode ec = new ErrorCode("OPERATE_REDIS_FAILED", "create path:%s -value:%s -createMode:%s");
            throw new KDException(e, ec, path, value);
        }
    }

    @Override
    public String create(String path, Object createMode) {
        return null;
    }

    @Override
    public void write(String path, String value, Object createMode) {
        setData(path, value);
    }

    @Override
    public String read(String path, Object watcher) {
        // Returns null for an absent path; otherwise returns the stored bytes decoded as UTF-8.
        byte[] data = readByte(path, null);
        if (data != null) {
            return new String(data, CHARSET);
        }
        return null;
    }

    @Override
    public byte[] readByte(String path, Object watcher) {
        // Checks existence first, which costs a second cache call, and returns null for a missing
        // path.
        if (exists(path)) {
            return serverRedisCache.getByteValue(path);
        }
        return null;
    }

    @Override
    public void delete(String path) {
        try {
            // Missing paths are skipped, so deleting an absent path is not an error.
            if (exists(path)) {
                serverRedisCache.remove(path);
            }
        } catch (Exception e) {
            log.error(e);
            ErrorCode ec = new ErrorCode("OPERATE_REDIS_FAILED", "delete path:%s ");
            throw new KDException(e, ec, path);
        }
    }

    @Override
    public List<String> getChildren(String path) {
        return getChildren(path, null);
    }

    @Override
    public List<String> getChildren(String path, Object watcher) {
        try {
            // Children are the field names of the hash at path; their values are not read here,
            // and null field names are skipped.
            Map<byte[], byte[]> map = serverRedisCache.hgetAll(path);
            Iterator<byte[]> iterator = map.keySet().iterator();
            List<String> result = new ArrayList<>();
            while (iterator.hasNext()) {
                byte[] data = iterator.next();
                if (data != null) {
                    String v = new String(data, CHARSET);
                    result.add(v);
                }
            }

            return result;
        } catch (Exception e) {
            log.error(e);
            ErrorCode ec = new ErrorCode("OPERATE_REDIS_FAILED", "getChildren path:%s");
            throw new KDException(e, ec, path);
        }
    }

    @Override
    public byte[] getData(String path, Object watcher, Object stat) {
        try {
            return readByte(path, null);
        } catch (Exception e) {
            log.error(e);
            ErrorCode ec = new ErrorCode("OPERATE_REDIS_FAILED", "getData path:%s");
            throw new KDException(e, ec, path);
        }
    }

    @Override
    public Boolean exists(String path) {
        return exists(path, null);
    }

    @Override
    public Boolean exists(String path, Object watcher) {
        try {
            return serverRedisCache.contains(path);
        } catch (Exception e) {
            log.error(e);
            ErrorCode ec = new ErrorCode("OPERATE_REDIS_FAILED", "exists path:%s");
            throw new KDException(e, ec, path);
        }
    }

    /**
     * 初始化appId -ExecutorServer map
     */
    @Override
    public void initAppIdExeServerMap() {
        // queryExecutorServerStatus returns null when no executor is registered;
        // CollectionUtils.isEmpty covers both null and empty.
        List<ExecutorServerInfo> serverInfoList = queryExecutorServerStatus();
        if (CollectionUtils.isEmpty(serverInfoList)) {
            log.info("executorServer is empty");
            return;
        }
        // The map is not cleared first, so entries from earlier calls remain. A server's index is
        // the number of servers already recorded for that appId. For example, S1 carrying {a, b}
        // and then S2 carrying {a} give a: S1=0, S2=1 and b: S1=0. Server order follows the
        // HashMap built by getChildrenData.
        for (ExecutorServerInfo executorServerInfo : serverInfoList) {
            Set<String> appIds = executorServerInfo.getAppIds();
            for (String appId : appIds) {
                if (appIdExeServerMap.containsKey(appId)) {
                    ConcurrentHashMap<ExecutorServerInfo, Integer> executorServerIndex = appIdExeServerMap.get(appId);
                    executorServerIndex.put(executorServerInfo, executorServerIndex.size());
                } else {
                    ConcurrentHashMap<ExecutorServerInfo, Integer> executorServerIndex = new ConcurrentHashMap<>();
                    executorServerIndex.put(executorServerInfo, 0);
                    appIdExeServerMap.put(appId, executorServerIndex);
                }
            }
        }
        log.info("appId and executorServer: " + JSON.toJSONString(appIdExeServerMap));
    }


    /**
     * 初始化单个appId对应Host的map
     */
    @Override
    public void initAppIdExeServerMap(String appId) {
        exeServerMap.clear();
        //查询Executor服务列表数据
        List<ExecutorServerInfo> serverInfoList = queryExecutorServerStatus();
        // With no executor registered, the map stays empty and the method returns.
        if (CollectionUtils.isEmpty(serverInfoList)) {
            log.info("executorServer is empty");
            return;
        }
        // MQ消息模式下识别master节点
        boolean isMasterHost = false;
        String masterHost = "";
        // A master is looked up only in MQ message mode, by reading the server name stored at the
        // master server path. In other modes masterHost stays empty and no server is left out.
        if ("MQ".equalsIgnoreCase(RedisConfig.getMessageMode())) {
            String masterServerPath = RedisConfig.getMasterServerPath();
            // 查询存在redis中的master
            boolean exists = this.exists(RedisConfig.getMasterServerPath());
            if (exists) {
                masterHost = this.read(masterServerPath, null);
            }
        }
        int index = 0;
        if (serverInfoList != null) {
            for (int i = 0; i < serverInfoList.size(); i++) {
                //获取Executor服务信息
                ExecutorServerInfo executorServerInfo = serverInfoList.get(i);
                Set<String> appIds = executorServerInfo.getAppIds();
                // 判断该Executor服务器是否为master
                if (StringUtils.isBlank(masterHost)) {
                    isMasterHost = false;
                } else {
                    // A server is the master when its name equals the stored value exactly.
                    isMasterHost = masterHost.equals(executorServerInfo.getName());
                }
                //Executor服务器配置了该appId且不是master时才加入
                if (appIds.contains(appId) && !isMasterHost) {
                    //将Executor服务器添加到TreeMap中
                    exeServerMap.put(executorServerInfo.getName(), index);
                    // Positions count from 0 over eligible servers in list order. For example,
                    // with servers A (master), B and C all carrying appId, B gets 0 and C gets 1.
                    // Entries from earlier calls are removed first.
                    index++;
                }
            }
        }
        log.info("appId and executorServer: " + appId + "-" + JSON.toJSONString(exeServerMap));
    }


    @Override
    public void publishBroadcastMsg(String path, String data) {
        // A broadcast is just a write of data to path, replacing any previous value.
        this.write(path, data);
    }

    /**
     * 查询server现有状态
     */
    private List<ExecutorServerInfo> queryExecutorServerStatus() {

        //获取所有的Executor server的节点及数据
        Map<String, String> exeServerList = this.getChildrenData(RedisConfig.getExecutorServerPath(), null);
        // Returns null, not an empty list, when the registry hash is missing or empty.
        if (exeServerList == null || exeServerList.isEmpty()) {
            return null;
        }
        //循环处理Executor server中的每一台Executor服务器
        List<ExecutorServerInfo> serverInfoList = new ArrayList<>();
        for (Map.Entry<String, String> exeServerNode : exeServerList.entrySet()) {
            String dataStr = exeServerNode.getValue();
            // Each hash value holds an ExecutorServerInfo as JSON. The field names are not used,
            // and values that deserialize to null are dropped.
            ExecutorServerInfo serverInfo = SerializationUtils.fromJsonString(dataStr, ExecutorServerInfo.class);
            if (serverInfo != null) {
                serverInfoList.add(serverInfo);
            }
        }
        return serverInfoList;
    }


    @Override
    public ConcurrentHashMap<String, ConcurrentHashMap<ExecutorServerInfo, Integer>> getAppIdExeServerMap() {
        // Returns the live map, so callers see this store's state and can change it.
        return appIdExeServerMap;

    }


    @Override
    public TreeMap<String, Integer> getExeServerMap() {
        return exeServerMap;
    }


    @Override
    public void writeChildren(String path, String childKey, String value, Object createMode) {
        try {
            // Sets one field of the hash at path, which getChildren and getChildrenData then list.
            serverRedisCache.hset(path, childKey.getBytes(CHARSET), value.getBytes(CHARSET));
        } catch (Exception e) {
            log.error(e);
            ErrorCode ec = new ErrorCode("OPERATE_REDIS_FAILED", "writeChildren path:%s -childKey:%s -value:%s");
            throw new KDException(e, ec, path, childKey, value);
        }
    }

    @Override
    public Map<String, String> getChildrenData(String path, Object watcher) {
        try {
            Map<byte[], byte[]> map = serverRedisCache.hgetAll(path);
            Iterator<Map.Entry<byte[], byte[]>> iterator = map.entrySet().iterator();
            Map<String, String> result = new HashMap<>();
            while (iterator.hasNext()) {
                java.util.Map.Entry<byte[], byte[]> data = iterator.next();
                // Fields with null values are skipped. Keys and values are decoded as UTF-8 into a
                // HashMap, so their order is not kept.
                if (data.getValue() != null) {
                    String k = new String(data.getKey(), CHARSET);
                    String v = new String(data.getValue(), CHARSET);
                    result.put(k, v);
                }
            }
            return result;
        } catch (Exception e) {
            log.error(e);
            ErrorCode ec = new ErrorCode("OPERATE_REDIS_FAILED", "getChildren path:%s");
            throw new KDException(e, ec, path);
        }
    }

    @Override
    public void deleteChildren(String path, String childKey) {
        try {
            // Removes the childKey entry under path through the cache's two-argument remove.
            serverRedisCache.remove(path, childKey);
        } catch (Exception e) {
            log.error(e);
            ErrorCode ec = new ErrorCode("OPERATE_REDIS_FAILED", "getChildren path:%s");
            throw new KDException(e, ec, path);
        }
    }
}
