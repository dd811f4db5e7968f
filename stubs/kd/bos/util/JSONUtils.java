// Stand-in for the host platform's JSON helper, with fastjson.
package kd.bos.util;

import com.alibaba.fastjson.JSON;

public class JSONUtils {

    // Parses json into the class; callers always ignore unknown keys (fastjson's default).
    public static Object cast(String json, Class<?> clazz, boolean ignoreUnknown) {
        return JSON.parseObject(json, clazz);
    }
}
