// Stand-in for the host platform's audit trail: ends the current thread's audit state.
package kd.bos.audit;

import java.util.ArrayList;
import java.util.List;

public class Audit {

    // Audit entries pending on this thread; nothing in this project records any.
    private static final ThreadLocal<List<Object>> PENDING = ThreadLocal.withInitial(ArrayList::new);

    // Drops the thread's pending audit state so a pooled thread starts the next task clean.
    public static void finallyAudit() {
        PENDING.remove();
    }
}
