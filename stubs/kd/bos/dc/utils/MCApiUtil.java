// Stand-in for the management console (an outside server): answers the gray app groups it is configured with.
package kd.bos.dc.utils;

import java.util.Map;

import com.alibaba.fastjson.JSON;

public class MCApiUtil {

    private static final String GRAY_APP_GROUP_API = "/kapi/app/mc/getGrayAppGroup";

    // For getGrayAppGroup: property mc.grayAppGroups.<clusterNumber>, else mc.grayAppGroups, a JSON object
    // {prodNumber: {appId: group}}; null when neither is set.
    public static Object getMCAPIInfo(String api, boolean post, Map<String, String> headers, Map<String, Object> body) {
        if (!GRAY_APP_GROUP_API.equals(api)) {
            throw new IllegalArgumentException("management console has no api " + api);
        }
        Object cluster = body == null ? null : body.get("clusterNumber");
        String json = System.getProperty("mc.grayAppGroups." + cluster, System.getProperty("mc.grayAppGroups"));
        return json == null ? null : JSON.parseObject(json);
    }
}
