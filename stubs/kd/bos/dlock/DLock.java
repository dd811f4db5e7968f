// Stand-in for the host platform's distributed lock: an in-process lock table keyed by lock name.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {

    // Holder of a key and how many handles of that owner hold it.
    private static final class Hold {
        final String owner;
        int count;

        Hold(String owner) {
            this.owner = owner;
        }
    }

    private static final Map<String, Hold> TABLE = new HashMap<>();

    private final String key;
    private final String owner;
    private boolean held;

    private DLock(String key, String owner) {
        this.key = key;
        this.owner = owner;
    }

    public static DLock create(String key, String owner) {
        return new DLock(key, owner);
    }

    // Takes the key if it is free or held by the same owner; never waits (callers pass 0).
    public boolean tryLock(long waitMillis) {
        synchronized (TABLE) {
            if (!held) {
                Hold hold = TABLE.computeIfAbsent(key, k -> new Hold(owner));
                if (!hold.owner.equals(owner)) {
                    return false;
                }
                hold.count++;
                held = true;
            }
            return true;
        }
    }

    @Override
    public void close() {
        synchronized (TABLE) {
            if (!held) {
                return;
            }
            held = false;
            Hold hold = TABLE.get(key);
            if (--hold.count == 0) {
                TABLE.remove(key);
            }
        }
    }
}
