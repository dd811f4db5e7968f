// Stand-in for the host platform's balanced thread pools: a pool per name with its resource-balance controller.
package kd.bos.resource.balancer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.resource.balancer.allocator.ResourceBalanceController;

public class KDThreadPoolFactory {

    private static final Map<String, KDThreadPool> pools = new ConcurrentHashMap<>();

    // Callers only read the pool's queue; nothing here submits work to it.
    public static KDThreadPool getOrCreate(String poolName, int coreSize, int maxSize) {
        return pools.computeIfAbsent(poolName, name -> new KDThreadPool());
    }

    public static class KDThreadPool {

        private final ResourceBalanceController controller = new ResourceBalanceController();

        public ResourceBalanceController getResourceBalanceController() {
            return controller;
        }
    }
}
