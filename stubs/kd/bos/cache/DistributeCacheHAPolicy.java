// Stand-in for the host platform's distributed-cache HA policy: keeps the two flags the caller gives.
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    // Kept as given; an in-process store has no replicas for them to steer.
    private final boolean first;
    private final boolean second;

    public DistributeCacheHAPolicy(boolean first, boolean second) {
        this.first = first;
        this.second = second;
    }
}
