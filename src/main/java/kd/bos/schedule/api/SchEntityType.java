package kd.bos.schedule.api;

/**
 * Scheduler entities read through the data entity cache.
 */
public enum SchEntityType {
    Job, Schedule
}
