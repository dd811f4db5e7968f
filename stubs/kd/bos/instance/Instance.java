// Stand-in for the host platform's node identity: settings from system properties.
package kd.bos.instance;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Instance {

    private static final String GENERATED_ID = UUID.randomUUID().toString().replace("-", "");

    // Property appIds: comma list of the apps deployed on this node; null when unset or blank.
    public static String[] getAppIds() {
        String value = System.getProperty("appIds");
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        List<String> ids = new ArrayList<>();
        for (String id : value.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        return ids.toArray(new String[0]);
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
