// Stand-in for the host platform's balanced thread pools: a pool per name with its resource-balance controller.
package kd.bos.resource.balancer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.resource.balancer.allocator.ResourceBalanceController;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class KDThreadPoolFactory {

    private static final Map<String, KDThreadPool> pools = new ConcurrentHashMap<>();

    // The pool of that name, created with maxSize threads on its first request.
    public static KDThreadPool getOrCreate(String poolName, int coreSize, int maxSize) {
        return pools.computeIfAbsent(poolName, name -> new KDThreadPool(ThreadPools.newFixedThreadPool(name, maxSize, "balanced")));
    }

    public static class KDThreadPool {

        private final ResourceBalanceController controller = new ResourceBalanceController();

        private final ThreadPool threads;

        KDThreadPool(ThreadPool threads) {
            this.threads = threads;
        }

        public ResourceBalanceController getResourceBalanceController() {
            return controller;
        }

        // Runs the task on the pool's threads; until one takes it, it waits in its account's work queue.
        public void execute(Runnable task, String accountId) {
            threads.execute(controller.getWorkQueue().add(accountId, task));
        }
    }
}
