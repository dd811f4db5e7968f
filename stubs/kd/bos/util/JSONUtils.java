// Stand-in for the host platform's JSON helper, with fastjson.
package kd.bos.util;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class JSONUtils {

    // Parses json into the class; unless ignoreUnknown, a key with no writable property is an error.
    public static Object cast(String json, Class<?> clazz, boolean ignoreUnknown) throws IntrospectionException {
        if (!ignoreUnknown) {
            Set<String> writable = new HashSet<>();
            for (PropertyDescriptor p : Introspector.getBeanInfo(clazz).getPropertyDescriptors()) {
                if (p.getWriteMethod() != null) {
                    writable.add(p.getName());
                }
            }
            for (String key : JSON.parseObject(json).keySet()) {
                if (!writable.contains(key)) {
                    throw new IllegalArgumentException("unknown property " + key + " for " + clazz.getName());
                }
            }
        }
        return JSON.parseObject(json, clazz);
    }
}
