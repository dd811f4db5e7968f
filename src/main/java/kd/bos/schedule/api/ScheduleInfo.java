package kd.bos.schedule.api;

/**
 * A schedule (plan) as reported to observability, with the job it started.
 */
public class ScheduleInfo {

    private String id;
    private ScheduleTypeNextEnums scheduleType;
    private String tenantId;
    private String accountId;
    private JobInfo jobInfo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ScheduleTypeNextEnums getScheduleType() {
        return scheduleType;
    }

    public void setScheduleType(ScheduleTypeNextEnums scheduleType) {
        this.scheduleType = scheduleType;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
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
