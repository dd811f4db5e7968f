/*
 * Holds when and where a failed run happened and why, together with the job that failed. Job and
 * task ids are not stored on their own but read through the held JobInfo.
 */
package kd.bos.schedule.api;

import java.util.Date;

/**
 * One failed run of a job, as written to T_SCH_ERRORJOB.
 */
public class ErrorJobInfo {

    private Date executeTime;
    private String runat;
    private String errorReason;
    private JobInfo jobInfo;

    /**
     * Both id getters dereference jobInfo, so setJobInfo must be called first or they throw
     * NullPointerException.
     */
    public String getJobId() {
        return jobInfo.getId();
    }

    public String getTaskId() {
        return jobInfo.getTaskId();
    }

    public Date getExecuteTime() {
        return executeTime;
    }

    public void setExecuteTime(Date executeTime) {
        this.executeTime = executeTime;
    }

    public String getRunat() {
        return runat;
    }

    public void setRunat(String runat) {
        this.runat = runat;
    }

    public String getErrorReason() {
        return errorReason;
    }

    public void setErrorReason(String errorReason) {
        this.errorReason = errorReason;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }
}
