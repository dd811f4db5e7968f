// Stand-in for the host platform's app groups (gray upgrade): system properties, plus the group-change event.
package kd.bos.instance;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppGroup {

    private static final List<MainGroupChangeListener> listeners = new CopyOnWriteArrayList<>();

    // Property appGroup: the group this node belongs to.
    public static String getCurAppGroup() {
        return System.getProperty("appGroup");
    }

    // Property appGroup.main.<appId>, else appGroup.main: the app's production group.
    public static String getMainAppGroup(String appId) {
        return System.getProperty("appGroup.main." + appId, System.getProperty("appGroup.main"));
    }

    // Property appGroup.graying.<appId>: comma list of the groups where the app is in gray.
    public static Set<String> getGrayingAppGroup(String appId) {
        String value = System.getProperty("appGroup.graying." + appId);
        return value == null ? new HashSet<>() : new HashSet<>(Arrays.asList(value.split(",")));
    }

    // Property appGroup.graying.<appId>.<accountId>: the gray group the account is given for the app.
    public static String getGrayingAccountGroup(String appId, String accountId) {
        return System.getProperty("appGroup.graying." + appId + "." + accountId);
    }

    public static boolean isGrayUpgrade() {
        return Boolean.getBoolean("grayUpgrade");
    }

    // True when one of this node's apps has this node as a gray node.
    public static boolean isCurrentGrayNode() {
        String[] appIds = Instance.getAppIds();
        if (appIds != null) {
            for (String appId : appIds) {
                if (isCurrentGrayNode(appId)) {
                    return true;
                }
            }
        }
        return false;
    }

    // True when this node's group is a graying group of the app and not its main group.
    public static boolean isCurrentGrayNode(String appId) {
        String group = getCurAppGroup();
        return group != null && getGrayingAppGroup(appId).contains(group)
                && !Objects.equals(group, getMainAppGroup(appId));
    }

    public static void registGroupListener(MainGroupChangeListener listener) {
        listeners.add(listener);
    }

    // The host's event: the app's production nodes in the group are being retired.
    public static void fireProductionToEliminateNode(String appId, String group) {
        for (MainGroupChangeListener listener : listeners) {
            listener.productionToEliminateNode(appId, group);
        }
    }

    // The host's event: the app's gray nodes in the group become production nodes.
    public static void fireGrayToProductionNode(String appId, String group) {
        for (MainGroupChangeListener listener : listeners) {
            listener.grayToProductionNode(appId, group);
        }
    }
}
