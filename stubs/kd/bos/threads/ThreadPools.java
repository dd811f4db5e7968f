// Stand-in for the host platform's thread pool factory: fixed pools of daemon threads and one-time tasks.
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    public static ThreadPool newFixedThreadPool(String name, int size, String owner) {
        AtomicInteger n = new AtomicInteger();
        return new ThreadPool(Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, owner + "-" + name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        }));
    }

    // Runs the task one time, on a daemon thread of the given name.
    public static void executeOnce(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }
}
