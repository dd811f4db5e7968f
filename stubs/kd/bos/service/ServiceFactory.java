// Stand-in for the host platform's service registry: the first java.util.ServiceLoader provider, cached.
package kd.bos.service;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {

    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    // Null when no provider is registered under META-INF/services.
    public static <T> T getService(Class<T> type) {
        return type.cast(services.computeIfAbsent(type, t -> {
            Iterator<T> it = ServiceLoader.load(type).iterator();
            return it.hasNext() ? it.next() : null;
        }));
    }
}
