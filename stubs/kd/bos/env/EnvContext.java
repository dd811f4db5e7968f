// Stand-in for the host platform's environment context: named values bound to the thread.
package kd.bos.env;

import java.util.HashMap;
import java.util.Map;

import kd.bos.util.ThreadLocals;

/**
 * Each thread lazily gets its own context map on its first thread() call.
 */
public class EnvContext {

    private static final ThreadLocal<EnvContext> CURRENT = new ThreadLocal<>();

    static {
        ThreadLocals.register(CURRENT);
    }

    private final Map<String, Object> values = new HashMap<>();

    public static EnvContext thread() {
        EnvContext context = CURRENT.get();
        if (context == null) {
            context = new EnvContext();
            CURRENT.set(context);
        }
        return context;
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }
}
