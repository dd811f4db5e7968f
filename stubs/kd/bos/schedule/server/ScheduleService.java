// Stand-in for the scheduler's master server (another program): keeps the messages executors send it.
package kd.bos.schedule.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScheduleService {

    /** Every call received, as "method:message", in arrival order. */
    public static final List<String> received = new CopyOnWriteArrayList<>();

    public static void grayChanged(String message) {
        received.add("grayChanged:" + message);
    }

    public static void grayInstanceChanged(String message) {
        received.add("grayInstanceChanged:" + message);
    }

    public static void dispatchToTaskStatus(String message) {
        received.add("dispatchToTaskStatus:" + message);
    }
}
