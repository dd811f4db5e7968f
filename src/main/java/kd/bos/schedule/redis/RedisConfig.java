/*
 * Extends the ZooKeeper configuration with two master-server paths under the schedule root path
 * and a self-check interval, all set once when the class is first loaded.
 */
package kd.bos.schedule.redis;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.schedule.zk.ZkConfig;

public class RedisConfig extends ZkConfig {


    /**
     * Name of the distributed cache region that RedisStore keeps its schedule data in.
     */
    public static final String KEY_REDIS_SERVER = "Schedule.redis.server";

    private static String masterServerBgTimePath = null;
    private static String masterServerNodesPath = null;
    private static int selfCheck = 30;

    static {
        initConfig();
    }

    /**
     * 初始化路径及自检配置
     */
    private static void initConfig() {
        // Paths are the schedule root plus a fixed suffix. The interval comes from the system
        // property Schedule.monitor.selfcheck.timeinterval, default 30; a non-numeric value makes
        // parseInt throw during class initialization.
        masterServerNodesPath = ZkConfig.getScheduleRootPath() + "/masterServerNodes";
        masterServerBgTimePath = ZkConfig.getScheduleRootPath() + "/masterServerBgTimePath";
        //自检时间间隔
        selfCheck = Integer.parseInt(System.getProperty("Schedule.monitor.selfcheck.timeinterval", "30"));
    }

    /**
     * @return The path, "${rootPath}/masterServerBgTimePath".
     */
    public static String getmasterServerBgTimePath() {
        // Throws a KDException with code SECHDULE_SERVICE_NOT_START when the path is unset,
        // instead of returning null.
        if (masterServerBgTimePath == null) {
            ErrorCode ec = new ErrorCode("SECHDULE_SERVICE_NOT_START",
                    ResManager.loadKDString("调度服务没有启动，请与管理员联系。", "ZkConfig_0", "bos-schedule-message"));
            throw new KDException(ec);
        } else {
            return masterServerBgTimePath;
        }
    }

    /**
     * @return The path, "${rootPath}/masterServerNodes".
     */

    private static String getMasterServerNodesPath() {
        if (masterServerNodesPath == null) {
            ErrorCode ec = new ErrorCode("SECHDULE_SERVICE_NOT_START",
                    ResManager.loadKDString("调度服务没有启动，请与管理员联系。", "ZkConfig_0", "bos-schedule-message"));
            throw new KDException(ec);
        } else {
            return masterServerNodesPath;
        }
    }

    /**
     * @return self check time interval.
     */
    public static int getSelfCheck() {
        return selfCheck;
    }

}
