// Stand-in for the host platform's thread-local registry: release() clears every registered value of the thread.
package kd.bos.util;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ThreadLocals {

    private static final Set<ThreadLocal<?>> registered = new CopyOnWriteArraySet<>();

    public static void register(ThreadLocal<?> threadLocal) {
        registered.add(threadLocal);
    }

    public static void release() {
        for (ThreadLocal<?> threadLocal : registered) {
            threadLocal.remove();
        }
    }
}
