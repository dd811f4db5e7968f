package kd.bos.schedule.message.rpc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mservice.endpoint.EndPointDispatchServiceHelper;
import kd.bos.schedule.next.observable.filter.ExecutorServerStatusFilter;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;

/**
 * Calls to the master and to other executors over the host's RPC.
 */
public class RPCHelper {

    private static final String SCHEDULE_SERVICE = "kd.bos.schedule.server.ScheduleService";

    /**
     * The master's address as recorded at the master path: either a JSON object (its "ip",
     * "host" or "name" field, in that order) or the plain address.
     */
    public static String getMasterRpcIp() {
        String data = ActiveKeyValueStore.create().read(ZkConfig.getMasterServerPath(), null);
        if (data == null || data.trim().isEmpty()) {
            throw new IllegalStateException("Schedule***no master registered at " + ZkConfig.getMasterServerPath());
        }
        data = data.trim();
        if (!data.startsWith("{")) {
            return data;
        }
        JSONObject info = JSON.parseObject(data);
        for (String field : new String[] {"ip", "host", "name"}) {
            String value = info.getString(field);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        throw new IllegalStateException("Schedule***no master address in " + data);
    }

    public static Object remoteGetExecutorServerStatus(String ip, String arg) {
        return EndPointDispatchServiceHelper.invoke(ip, ExecutorServerStatusFilter.class.getName(),
                "getExecutorServerStatus", new Object[] {arg});
    }

    /**
     * Hands a detect task's message (JSON) to the master, which applies its status.
     */
    public static void dispatchToTaskStatus(String msg) {
        EndPointDispatchServiceHelper.invoke(getMasterRpcIp(), SCHEDULE_SERVICE, "dispatchToTaskStatus", new Object[] {msg});
    }
}
