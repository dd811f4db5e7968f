// Stand-in for the host platform's consumer deployment check: is an app deployed on this node.
package kd.bos.mq.support;

import java.util.Arrays;

import kd.bos.instance.Instance;

public class ConsumerSupport {

    public static boolean isNeedDeploy(String appId) {
        String[] appIds = Instance.getAppIds();
        return appIds != null && Arrays.asList(appIds).contains(appId);
    }
}
