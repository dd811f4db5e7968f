package kd.bos.schedule.api;

/**
 * Kind of job message; each type has its own queue and work pool.
 */
public enum MessageType {
    BIZJOB, REALTIMEJOB, WorkFlowJOB, BROADCASTJOB
}
