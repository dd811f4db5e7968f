package kd.bos.schedule.api;

/**
 * Schedule kinds reported to observability.
 */
public enum ScheduleTypeNextEnums {
    Detect
}
