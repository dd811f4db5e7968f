// Stand-in for the scheduler's master server (another program): its start, the gray calls it keeps, and task statuses it applies.
package kd.bos.schedule.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.schedule.message.mq.MQHelper;
import kd.bos.schedule.next.observable.ObservableLogHandler;
import kd.bos.schedule.server.messagecustomer.TaskStatusMessageCustomer;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;

public class ScheduleService {

    /** Every gray call received, as "method:message", in arrival order. */
    public static final List<String> received = new CopyOnWriteArrayList<>();

    /**
     * The master's start: records its address (the host address, not an executor's name) at the
     * master path, starts the task status consumer and the master's observability filters.
     */
    public static void start() {
        ActiveKeyValueStore.create().write(ZkConfig.getMasterServerPath(), ZkConfig.getHostIpAddress());
        MQHelper.startTaskStatusConsumer(TaskStatusMessageCustomer.class.getName());
        ObservableLogHandler.start("master");
    }

    public static void grayChanged(String message) {
        received.add("grayChanged:" + message);
    }

    public static void grayInstanceChanged(String message) {
        received.add("grayInstanceChanged:" + message);
    }

    public static void dispatchToTaskStatus(String message) {
        TaskStatusMessageCustomer.apply(message);
    }
}
