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
     * The app id a job of this app is routed by: a blank or platform (BOS) app routes as "bos",
     * with custom routing an app routes as its service app, otherwise as itself. The same rule
     * holds for every message type.
     */
    public static String getRealRouteAppIdByAppId(String appId, MessageType messageType) {
        if (StringUtils.isBlank(appId) || BOS_APP_ID.equals(appId) || isBOSApp(appId)) {
            return BOS_APP_ID;
        }
        if (ZkConfig.isRouteToCustom()) {
            String serviceAppId = ServiceLookup.getServiceAppId(appId);
            return StringUtils.isBlank(serviceAppId) ? appId : serviceAppId;
        }
        return appId;
    }
}
