package kd.bos.schedule.api;

/**
 * Kind of job: business, real-time (manually triggered), workflow or detect.
 */
public enum JobType {
    BIZ, REALTIME, WORKFLOW, DETECT
}
