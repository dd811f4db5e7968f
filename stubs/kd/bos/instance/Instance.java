// Stand-in for the host platform's node identity: settings from system properties.
package kd.bos.instance;

import java.util.UUID;

public class Instance {

    private static final String GENERATED_ID = UUID.randomUUID().toString().replace("-", "");

    // Property appIds: comma list of the apps deployed on this node; null when unset.
    public static String[] getAppIds() {
        String value = System.getProperty("appIds");
        return value == null ? null : value.split(",");
    }

    public static String getAppName() {
        return System.getProperty("appName", "schedule");
    }

    public static String getClusterName() {
        return System.getProperty("clusterName", "cluster");
    }

    // Property instanceId, else an id generated once per JVM.
    public static String getInstanceId() {
        return System.getProperty("instanceId", GENERATED_ID);
    }

    public static boolean isAppSplit() {
        return Boolean.getBoolean("appSplit");
    }
}
