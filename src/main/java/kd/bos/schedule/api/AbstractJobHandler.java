package kd.bos.schedule.api;

/**
 * Base of job handlers that want the job they run for; JobProcessor sets it before handle.
 */
public abstract class AbstractJobHandler implements MessageHandler {

    private JobInfo jobInfo;

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }
}
