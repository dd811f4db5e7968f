// Stand-in for the host platform's log factory: one Log per name.
package kd.bos.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LogFactory {

    private static final Map<String, Log> LOGS = new ConcurrentHashMap<>();

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return LOGS.computeIfAbsent(name, Log::new);
    }
}
