// Stand-in for the host platform's resource-balance controller: the queued work of a pool, per account.
package kd.bos.resource.balancer.allocator;

public class ResourceBalanceController {

    private final WorkQueue workQueue = new WorkQueue();

    public WorkQueue getWorkQueue() {
        return workQueue;
    }

    public static class WorkQueue {

        // No task is ever submitted to a balanced pool in this project, so no account has queued work.
        public int size(String accountId) {
            return 0;
        }
    }
}
