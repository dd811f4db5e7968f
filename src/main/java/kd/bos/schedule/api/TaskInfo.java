/*
 * A mutable bean of one task's stored columns. Status holds TaskStatusConstant codes, and
 * routeMode holds the stored code text rather than the enum. canStop is kept as a primitive, so a
 * null from a job's boxed flag reads as false. There is no logic beyond setCanStop's null
 * handling.
 */
package kd.bos.schedule.api;

/**
 * One run of a job, as stored in T_SCH_TASK and cached as JSON by TaskCache. Times are epoch
 * milliseconds, 0 when unset.
 */
public class TaskInfo {

    private String id;
    private String jobId;
    private String scheduleId;
    /**
     * Spelled appid, unlike JobInfo's appId, so JSON copied between the two keeps this value under
     * a different key.
     */
    private String appid;
    private JobType jobType;
    /**
     * One of TaskStatusConstant's codes; isEnd tells which ones are final. The example polls until
     * this turns final.
     */
    private String status;
    private String statusDesc;
    private String failureReason;
    /**
     * Whole-number progress as set through TaskDao.updateProgress.
     */
    private int progress;
    /**
     * Free-form text; the custom data that TaskDao updates is kept apart from this field.
     */
    private String data;
    private long scheduleTime;
    /**
     * Epoch milliseconds; the example sets it to System.currentTimeMillis() when it creates the
     * task.
     */
    private long dispachTime;
    private long runTime;
    private long endTime;
    /**
     * Server name from the message target, written by updateRunAt after a status update that
     * succeeded.
     */
    private String runAt;
    private String instanceId;
    private String traceId;
    private String messageId;
    private long groupId;
    /**
     * Code text "0", "1" or "2", i.e. the RouteMode ordinal, not the enum.
     */
    private String routeMode;
    private int timeOut;
    private int retryTime;
    /**
     * Primitive, so it is never null; see setCanStop.
     */
    private boolean canStop;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public void setStatusDesc(String statusDesc) {
        this.statusDesc = statusDesc;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public long getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(long scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public long getDispachTime() {
        return dispachTime;
    }

    public void setDispachTime(long dispachTime) {
        this.dispachTime = dispachTime;
    }

    public long getRunTime() {
        return runTime;
    }

    public void setRunTime(long runTime) {
        this.runTime = runTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getRunAt() {
        return runAt;
    }

    public void setRunAt(String runAt) {
        this.runAt = runAt;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * traceId and retryTime have only setters in this class.
     */
    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getRouteMode() {
        return routeMode;
    }

    public void setRouteMode(String routeMode) {
        this.routeMode = routeMode;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public void setRetryTime(int retryTime) {
        this.retryTime = retryTime;
    }

    /**
     * Named get rather than is although it returns a primitive boolean.
     */
    public boolean getCanStop() {
        return canStop;
    }

    /**
     * Null and FALSE both give false, e.g. when JobInfo.getCanStop() is passed straight in.
     */
    public void setCanStop(Boolean canStop) {
        this.canStop = Boolean.TRUE.equals(canStop);
    }
}
