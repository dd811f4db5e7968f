package kd.bos.schedule;

import kd.bos.schedule.api.MessageType;

/**
 * Names shared by the scheduler's parts.
 */
public class ScheduleConst {

    /**
     * Name of the work pool of one message type, e.g. "schedule-BIZJOB".
     */
    public static String getThreadPoolName(MessageType messageType) {
        return "schedule-" + messageType.name();
    }
}
