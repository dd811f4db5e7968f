// Stand-in for the host platform's cache factory: one in-memory store per region, shared in the JVM.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private static final String DEFAULT_REGION = "default";

    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return getDistributeSessionlessCache(DEFAULT_REGION, new DistributeCacheHAPolicy(false, false));
    }

    // One store per region; the HA policy means nothing to an in-memory store.
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return regions.computeIfAbsent(region, k -> new DistributeSessionlessCache());
    }
}
