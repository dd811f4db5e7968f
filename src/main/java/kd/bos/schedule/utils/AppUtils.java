package kd.bos.schedule.utils;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.dao.dbImpl.DbJobDao;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.service.lookup.ServiceLookup;

/**
 * Which app's queue and executors a job goes to.
 */
public class AppUtils {

    private static final String BOS_APP_ID = "bos";

    public static boolean isBOSApp(String appId) {
        return new DbJobDao().isBOSApp(appId);
    }

    /**
     * A blank or platform app routes as "bos"; any other as its service app (custom routing) or itself.
     */
    public static String getRealRouteAppIdByAppId(String appId, MessageType messageType) {
        if (StringUtils.isBlank(appId) || BOS_APP_ID.equals(appId) || isBOSApp(appId)) {
            return BOS_APP_ID;
        }
        return ZkConfig.isRouteToCustom() ? ServiceLookup.getServiceAppId(appId) : appId;
    }
}
