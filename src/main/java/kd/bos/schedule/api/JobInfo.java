/*
 * A mutable bean with no logic beyond its defaults and toString. Its fields cover the job's
 * definition (ids, handler class, params, run-as user, org and language), how runs are controlled
 * (timeout, retry, concurrency, strategy, routing, stopping), values tied to one run (schedule,
 * task, group, shard index, execute time) and notification settings. DbJobOperation serializes the
 * whole object to JSON, and ErrorJobInfo reads the job and task ids from it.
 */
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

/**
 * A job and how to run it, as stored in T_SCH_JOB and carried in each task message. New jobs are
 * enabled, concurrent, not stoppable and routed RAMDOM; retryRecord -1 means "do not record the
 * failure for retry".
 */
public class JobInfo {

    private String id;
    private String number;
    /**
     * Localized display name.
     */
    private LocaleString lName;
    private JobType jobType;
    private String appId;
    /**
     * Fully qualified name of the MessageHandler class to run; the example passes
     * handler.getName().
     */
    private String taskClassname;
    private String taskDefineId;
    /**
     * Free-form job parameters; null unless set.
     */
    private Map<String, Object> params;
    private boolean enable = true;
    private long runByUserId;
    private long runByOrgId;
    /**
     * Language the job runs under, e.g. Lang.from("zh_CN") in the example.
     */
    private Lang runByLang;
    private int timeout;
    /**
     * DbJobOperation writes this as FRETRYTIME only when it inserts a new retry row; updates keep
     * the stored count.
     */
    private int retryTime;
    private int retryRecord;
    /**
     * When set to false, strategy decides what happens while the previous task still runs.
     */
    private boolean runConcurrently = true;
    /**
     * Holds a StrategyType value string such as "2", not the enum itself.
     */
    private String strategy;
    /**
     * Stored as the enum's ordinal in FRUNMODE, so reordering RouteMode changes the stored codes.
     */
    private RouteMode routeMode = RouteMode.RAMDOM;
    /**
     * Boxed, so it can be set to null; TaskInfo.setCanStop turns null into false.
     */
    private Boolean canStop = Boolean.FALSE;
    private boolean taskTrace;
    /**
     * DbJobOperation stores it through String.valueOf, so a null id is written as the text "null".
     */
    private String scheduleId;
    private boolean fromScheduler;
    private long scheduleTime;
    /**
     * Id of the task this job message belongs to; runJob sets it on the job before publishing.
     */
    private String taskId;
    /**
     * Written to FGROUPID of the retry row.
     */
    private long groupId;
    private int shareIndex;
    /**
     * Written as FBATCHTIME through Math.max(1, executeTime): 0 or a negative value is stored as
     * 1, while 3 stays 3.
     */
    private int executeTime;
    private boolean failNotify;
    private boolean successNotify;
    private boolean overTime;
    private boolean aborted;
    private String notifyType;
    private long jobPrincipal;
    /**
     * jobMsgReceiver and msgContent have only setters in this class.
     */
    private long jobMsgReceiver;
    private String caption;
    private String msgContent;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getlName() {
        return lName;
    }

    public void setlName(LocaleString lName) {
        this.lName = lName;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public String getTaskDefineId() {
        return taskDefineId;
    }

    public void setTaskDefineId(String taskDefineId) {
        this.taskDefineId = taskDefineId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public long getRunByUserId() {
        return runByUserId;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public long getRunByOrgId() {
        return runByOrgId;
    }

    public void setRunByOrgId(long runByOrgId) {
        this.runByOrgId = runByOrgId;
    }

    public Lang getRunByLang() {
        return runByLang;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getRetryTime() {
        return retryTime;
    }

    public void setRetryTime(int retryTime) {
        this.retryTime = retryTime;
    }

    public int getRetryRecord() {
        return retryRecord;
    }

    public void setRetryRecord(int retryRecord) {
        this.retryRecord = retryRecord;
    }

    public boolean isRunConcurrently() {
        return runConcurrently;
    }

    public void setRunConcurrently(boolean runConcurrently) {
        this.runConcurrently = runConcurrently;
    }

    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }

    public RouteMode getRouteMode() {
        return routeMode;
    }

    public void setRouteMode(RouteMode routeMode) {
        this.routeMode = routeMode;
    }

    public Boolean getCanStop() {
        return canStop;
    }

    public void setCanStop(Boolean canStop) {
        this.canStop = canStop;
    }

    public boolean isTaskTrace() {
        return taskTrace;
    }

    public void setTaskTrace(boolean taskTrace) {
        this.taskTrace = taskTrace;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public boolean isFromScheduler() {
        return fromScheduler;
    }

    public void setFromScheduler(boolean fromScheduler) {
        this.fromScheduler = fromScheduler;
    }

    public long getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(long scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public int getShareIndex() {
        return shareIndex;
    }

    public void setShareIndex(int shareIndex) {
        this.shareIndex = shareIndex;
    }

    public int getExecuteTime() {
        return executeTime;
    }

    public void setExecuteTime(int executeTime) {
        this.executeTime = executeTime;
    }

    public boolean isFailNotify() {
        return failNotify;
    }

    public void setFailNotify(boolean failNotify) {
        this.failNotify = failNotify;
    }

    public boolean isSuccessNotify() {
        return successNotify;
    }

    public void setSuccessNotify(boolean successNotify) {
        this.successNotify = successNotify;
    }

    public boolean isOverTime() {
        return overTime;
    }

    public void setOverTime(boolean overTime) {
        this.overTime = overTime;
    }

    public boolean isAborted() {
        return aborted;
    }

    public void setAborted(boolean aborted) {
        this.aborted = aborted;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public long getJobPrincipal() {
        return jobPrincipal;
    }

    public void setJobPrincipal(long jobPrincipal) {
        this.jobPrincipal = jobPrincipal;
    }

    public void setJobMsgReceiver(long jobMsgReceiver) {
        this.jobMsgReceiver = jobMsgReceiver;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    @Override
    public String toString() {
        // Lists only identity fields; params, run-as settings and notification fields are left out
        // of the text.
        return "JobInfo{id=" + id + ", number=" + number + ", jobType=" + jobType + ", appId=" + appId
            + ", taskId=" + taskId + "}";
    }
}
