/*
 * Carries a task id, tenant, account and user context, routing fields (target, instance, trace, MQ
 * message id) and, for status messages, a status and its description. The job is held as a plain
 * Object because after a JSON round trip it comes back untyped. fetchJobInfo converts it once and
 * stores the JobInfo back in place. The thread field is excluded from JSON.
 */
package kd.bos.schedule.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

/**
 * A message about one task: the job message an executor runs (with its JobInfo), or a status
 * message an executor reports. Travels as JSON; the running thread stays local.
 */
public class MessageInfo {

    private String taskId;
    private MessageType messageType;
    private String tenantId;
    private String accountId;
    private String userId;
    private String messageMQId;
    private String target;
    private String instanceId;
    private String traceId;
    private String status;
    private String statusDesc;
    /**
     * Typed as Object so deserialization can leave it as a JSONObject or String for fetchJobInfo
     * to convert.
     */
    private Object jobInfo;
    /**
     * Only settable here; the setter's annotation keeps it out of JSON in both directions.
     */
    private Thread thread;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMessageMQId() {
        return messageMQId;
    }

    public void setMessageMQId(String messageMQId) {
        this.messageMQId = messageMQId;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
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

    /**
     * The job as carried: a JobInfo, or the JSONObject/String it arrived as.
     */
    public Object getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(Object jobInfo) {
        this.jobInfo = jobInfo;
    }

    /**
     * The carried job as a JobInfo, parsing it (once) when it arrived as JSON.
     */
    public JobInfo fetchJobInfo() {
        // The parsed JobInfo replaces the raw value, so a second call returns the same object
        // without parsing again.
        if (jobInfo instanceof JSONObject) {
            jobInfo = ((JSONObject) jobInfo).toJavaObject(JobInfo.class);
        } else if (jobInfo instanceof String) {
            jobInfo = JSON.parseObject((String) jobInfo, JobInfo.class);
        }
        // A null payload returns null; a value of any other type fails this cast with
        // ClassCastException.
        return (JobInfo) jobInfo;
    }

    /**
     * Excluded from JSON both ways, so a thread reference never leaves the process.
     */
    @JSONField(serialize = false, deserialize = false)
    public void setThread(Thread thread) {
        this.thread = thread;
    }

    @Override
    public String toString() {
        // jobInfo, user, MQ id, instance and trace are left out of the text.
        return "MessageInfo{taskId=" + taskId + ", messageType=" + messageType + ", tenantId=" + tenantId
            + ", accountId=" + accountId + ", status=" + status + ", statusDesc=" + statusDesc
            + ", target=" + target + "}";
    }
}
