package kd.bos.schedule.api;

/**
 * Task status codes as stored in T_SCH_TASK.FSTATUS.
 */
public class TaskStatusConstant {

    public static final String SCHEDULED = "SCHEDULED";
    public static final String COMPLETED = "COMPLETED";
    public static final String ABORTED = "ABORTED";
    public static final String FAILED = "FAILED";
    public static final String TIMEOUT = "TIMEOUT";
    public static final String SKIP = "SKIP";

    /**
     * True for the statuses after which a task runs no more.
     */
    public static boolean isEnd(String status) {
        return COMPLETED.equals(status) || ABORTED.equals(status) || FAILED.equals(status)
            || TIMEOUT.equals(status) || SKIP.equals(status);
    }
}
