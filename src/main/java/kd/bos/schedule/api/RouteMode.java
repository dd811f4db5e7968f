package kd.bos.schedule.api;

/**
 * How a job's tasks are spread over executors (stored codes "0", "1", "2").
 */
public enum RouteMode {
    RAMDOM, SHARDINGBROADCAST, SHARDINGTASK
}
