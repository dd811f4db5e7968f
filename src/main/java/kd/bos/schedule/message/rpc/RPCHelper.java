package kd.bos.schedule.message.rpc;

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
     * The master's address, as the master records it at the master path.
     */
    public static String getMasterRpcIp() {
        String ip = ActiveKeyValueStore.create().read(ZkConfig.getMasterServerPath(), null);
        if (ip == null || ip.trim().isEmpty()) {
            throw new IllegalStateException("Schedule***no master registered at " + ZkConfig.getMasterServerPath());
        }
        return ip;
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
