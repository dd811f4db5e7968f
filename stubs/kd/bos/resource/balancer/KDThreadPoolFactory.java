// Stand-in for the host platform's balanced thread pools: a pool per name that counts queued work per account.
package kd.bos.resource.balancer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.resource.balancer.allocator.ResourceBalanceController;

public class KDThreadPoolFactory {

    private static final Map<String, KDThreadPool> pools = new ConcurrentHashMap<>();

    public static KDThreadPool getOrCreate(String poolName, int coreSize, int maxSize) {
        return pools.computeIfAbsent(poolName, name -> new KDThreadPool(name, coreSize, maxSize));
    }

    public static class KDThreadPool {

        private final ThreadPoolExecutor executor;
        private final ResourceBalanceController controller = new ResourceBalanceController();

        KDThreadPool(String name, int coreSize, int maxSize) {
            AtomicInteger n = new AtomicInteger();
            int core = Math.max(1, coreSize);
            executor = new ThreadPoolExecutor(core, Math.max(core, maxSize), 60, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(), r -> {
                        Thread t = new Thread(r, name + "-" + n.incrementAndGet());
                        t.setDaemon(true);
                        return t;
                    });
        }

        // The task counts as queued work of the submitting context's account until it starts.
        public void execute(Runnable task) {
            String accountId = RequestContext.get().getAccountId();
            controller.getWorkQueue().queued(accountId);
            executor.execute(() -> {
                controller.getWorkQueue().started(accountId);
                task.run();
            });
        }

        public ResourceBalanceController getResourceBalanceController() {
            return controller;
        }
    }
}
