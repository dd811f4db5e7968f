package kd.bos.schedule.message;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.MessageInfo;

/**
 * Builds the status messages an executor reports for a task.
 */
public class MessageCreator {

    public static MessageInfo createStatusMessage(MessageInfo msg, String status, String statusDesc) {
        return createStatusMessage(msg.getTaskId(), status, statusDesc, msg);
    }

    public static MessageInfo createStatusMessage(String taskId, String status, String statusDesc) {
        return createStatusMessage(taskId, status, statusDesc, null);
    }

    /**
     * Tenant, account, user and message type come from source when given, else from the
     * thread's request context (the message type then stays unset).
     */
    public static MessageInfo createStatusMessage(String taskId, String status, String statusDesc, MessageInfo source) {
        MessageInfo message = new MessageInfo();
        message.setTaskId(taskId);
        message.setStatus(status);
        message.setStatusDesc(statusDesc);
        if (source != null) {
            message.setMessageType(source.getMessageType());
            message.setTenantId(source.getTenantId());
            message.setAccountId(source.getAccountId());
            message.setUserId(source.getUserId());
        } else {
            RequestContext rc = RequestContext.get();
            message.setTenantId(rc.getTenantId());
            message.setAccountId(rc.getAccountId());
            message.setUserId(rc.getUserId());
        }
        return message;
    }
}
