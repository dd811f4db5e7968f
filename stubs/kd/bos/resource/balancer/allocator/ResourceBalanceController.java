// Stand-in for the host platform's resource-balance controller: the queued work of a pool, per account.
package kd.bos.resource.balancer.allocator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ResourceBalanceController {

    private final WorkQueue workQueue = new WorkQueue();

    public WorkQueue getWorkQueue() {
        return workQueue;
    }

    public static class WorkQueue {

        private final Map<String, AtomicInteger> waiting = Collections.synchronizedMap(new HashMap<>());

        // Tasks of the account that wait for a thread.
        public int size(String accountId) {
            AtomicInteger count = waiting.get(accountId);
            return count == null ? 0 : count.get();
        }

        // Counts the task as waiting for its account; the returned task leaves the count when a thread starts it.
        public Runnable add(String accountId, Runnable task) {
            AtomicInteger count = waiting.computeIfAbsent(accountId, a -> new AtomicInteger());
            count.incrementAndGet();
            return () -> {
                count.decrementAndGet();
                task.run();
            };
        }
    }
}
