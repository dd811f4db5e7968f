// Stand-in for the host platform's trace id holder: the current thread's trace id.
package kd.bos.trace.util;

import java.util.concurrent.ThreadLocalRandom;

import kd.bos.util.ThreadLocals;

public class TraceIdUtil {

    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

    static {
        ThreadLocals.register(CURRENT);
    }

    // The thread's trace id; a new random one is made and kept when the thread has none.
    public static String getCurrentTraceIdString() {
        String id = CURRENT.get();
        if (id == null) {
            id = String.format("%016x", ThreadLocalRandom.current().nextLong());
            CURRENT.set(id);
        }
        return id;
    }

    public static void setCurrentTraceId(String traceId) {
        CURRENT.set(traceId);
    }
}
