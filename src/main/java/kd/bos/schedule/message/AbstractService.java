package kd.bos.schedule.message;

import kd.bos.schedule.zk.ZkConfig;

/**
 * Run mode and the identity of this executor; the settings live in ZkConfig.
 */
public abstract class AbstractService {

    public enum RunMode {
        Dev, Product
    }

    public static String getHostIpAddress() {
        return ZkConfig.getHostIpAddress();
    }

    public static String getRunServerName() {
        return ZkConfig.getExecutorServerName();
    }
}
