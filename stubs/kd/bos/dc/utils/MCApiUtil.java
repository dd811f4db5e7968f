// Stand-in for the management console (an outside server): answers the gray app groups it is configured with.
package kd.bos.dc.utils;

import java.util.Map;

import com.alibaba.fastjson.JSON;

public class MCApiUtil {

    // getGrayAppGroup, the one api asked: property mc.grayAppGroups[.<clusterNumber>], {prodNumber: {appId: group}}.
    public static Object getMCAPIInfo(String api, boolean post, Map<String, String> headers, Map<String, Object> body) {
        String json = System.getProperty("mc.grayAppGroups." + body.get("clusterNumber"), System.getProperty("mc.grayAppGroups"));
        return json == null ? null : JSON.parseObject(json);
    }
}
