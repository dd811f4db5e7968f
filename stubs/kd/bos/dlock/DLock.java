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

    // Takes the key if it is free or held by the same owner, waiting up to waitMillis for another owner to let go.
    public boolean tryLock(long waitMillis) {
        long deadline = System.currentTimeMillis() + Math.max(0L, waitMillis);
        synchronized (TABLE) {
            if (held) {
                return true;
            }
            while (true) {
                Hold hold = TABLE.get(key);
                if (hold == null || hold.owner.equals(owner)) {
                    if (hold == null) {
                        hold = new Hold(owner);
                        TABLE.put(key, hold);
                    }
                    hold.count++;
                    held = true;
                    return true;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0L) {
                    return false;
                }
                try {
                    TABLE.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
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
            if (hold != null && --hold.count == 0) {
                TABLE.remove(key);
                TABLE.notifyAll();
            }
        }
    }
}
