package kd.bos.schedule.utils;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageInfo;

/**
 * Makes a task message's tenant, account and user the running thread's request context.
 */
public class RequestContextUtils {

    /**
     * Values missing from the message are kept from the thread's current context; a message
     * without a user runs as its job's run-by user.
     */
    public static void createRequestContext(MessageInfo message) {
        RequestContext current = RequestContext.get();
        String userId = message.getUserId();
        if (StringUtils.isBlank(userId)) {
            JobInfo jobInfo = message.fetchJobInfo();
            userId = jobInfo != null && jobInfo.getRunByUserId() != 0L
                ? String.valueOf(jobInfo.getRunByUserId()) : current.getUserId();
        }
        RequestContextCreator.createBatch(
            StringUtils.isBlank(message.getTenantId()) ? current.getTenantId() : message.getTenantId(),
            StringUtils.isBlank(message.getAccountId()) ? current.getAccountId() : message.getAccountId(),
            userId);
    }
}
