package kd.bos.schedule.message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.resource.balancer.Configs;
import kd.bos.resource.balancer.KDThreadPoolFactory;
import kd.bos.schedule.ScheduleConst;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.next.observable.util.SchObservableCollectData;
import kd.bos.schedule.zk.ZkConfig;

/**
 * The local work pool of one message type: a fixed number of daemon threads and the queue of
 * jobs waiting for one of them. In pigeon mode with resource balancing on, jobs run instead on the
 * host's balanced pool of the same name, queued per account.
 */
public class ReadyTasks {

    private static final Map<MessageType, ReadyTasks> INSTANCES = new ConcurrentHashMap<>();

    private final ThreadPoolExecutor pool;

    private final MessageType messageType;

    private ReadyTasks(MessageType messageType) {
        this.messageType = messageType;
        int threads = ZkConfig.getMaxNumOfWorkThread(messageType);
        String name = ScheduleConst.getThreadPoolName(messageType);
        AtomicInteger seq = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        pool = new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), factory);
    }

    public static ReadyTasks getInstance(MessageType messageType) {
        return INSTANCES.computeIfAbsent(messageType, ReadyTasks::new);
    }

    /**
     * Queues the task of that account; the push, and the pop when a thread takes it, are reported
     * to the observers.
     */
    public void execute(Runnable task, String accountId) {
        SchObservableCollectData.collectData(null, null, "Client", "pushLocalReadyQueue", null);
        Runnable job = () -> {
            SchObservableCollectData.collectData(null, null, "Client", "popLocalReadyQueue", null);
            task.run();
        };
        if (ZkConfig.isPigeon() && Configs.isScheduleResourceBalanceEnable()) {
            int threads = ZkConfig.getMaxNumOfWorkThread(messageType);
            KDThreadPoolFactory.getOrCreate(ScheduleConst.getThreadPoolName(messageType), threads, threads).execute(job, accountId);
        } else {
            pool.execute(job);
        }
    }

    /**
     * Tasks waiting in the queue, not counting those already running.
     */
    public int getTaskSize() {
        return pool.getQueue().size();
    }
}
