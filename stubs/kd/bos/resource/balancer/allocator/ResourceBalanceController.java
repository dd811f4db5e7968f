// Stand-in for the host platform's resource-balance controller: the queued work of a pool, per account.
package kd.bos.resource.balancer.allocator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ResourceBalanceController {

    private final WorkQueue workQueue = new WorkQueue();

    public WorkQueue getWorkQueue() {
        return workQueue;
    }

    public static class WorkQueue {

        private final Map<String, AtomicInteger> sizes = new ConcurrentHashMap<>();

        public int size(String accountId) {
            AtomicInteger size = sizes.get(accountId);
            return size == null ? 0 : size.get();
        }

        public void queued(String accountId) {
            sizes.computeIfAbsent(accountId, k -> new AtomicInteger()).incrementAndGet();
        }

        public void started(String accountId) {
            sizes.computeIfAbsent(accountId, k -> new AtomicInteger()).decrementAndGet();
        }
    }
}
