/*
 * A holder filled only through setters; only the job can be read back.
 */
package kd.bos.schedule.api;

/**
 * A schedule (plan) as reported to observability, with the job it started.
 */
public class ScheduleInfo {

    private String id;
    /**
     * ScheduleTypeNextEnums has a single value, Detect.
     */
    private ScheduleTypeNextEnums scheduleType;
    private String tenantId;
    private String accountId;
    private JobInfo jobInfo;

    public void setId(String id) {
        this.id = id;
    }

    public void setScheduleType(ScheduleTypeNextEnums scheduleType) {
        this.scheduleType = scheduleType;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }
}
