// Stand-in for the master server's ServerManager: the executors registered in the key-value store.
package kd.bos.schedule.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.api.ExecutorServerInfo;
import kd.bos.schedule.api.ServerManager;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;

/**
 * Parses each executor record under the executor path into ExecutorServerInfo, reading child by
 * child when ZkConfig.isSupportZk() holds.
 */
public class ExecutorServerManager implements ServerManager {

    @Override
    public List<ExecutorServerInfo> queryExecutorServerStatus() {
        ActiveKeyValueStore store = ActiveKeyValueStore.create();
        String path = ZkConfig.getExecutorServerPath();
        Collection<String> data;
        if (ZkConfig.isSupportZk()) {
            data = new ArrayList<>();
            for (String child : store.getChildren(path)) {
                data.add(store.read(path + "/" + child, null));
            }
        } else {
            data = store.getChildrenData(path, null).values();
        }
        List<ExecutorServerInfo> servers = new ArrayList<>();
        for (String json : data) {
            servers.add(SerializationUtils.fromJsonString(json, ExecutorServerInfo.class));
        }
        return servers;
    }
}
