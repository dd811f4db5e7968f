package kd.bos.schedule.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import kd.bos.schedule.api.ErrorJobInfo;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.zk.ZkConfig;

/**
 * Builds the records and texts of task failures.
 */
public class ErrorProcessUtils {

    /**
     * The error record of a failed run of the job on this executor, now; the reason is the stack trace.
     */
    public static ErrorJobInfo buildErrorJobInfo(JobInfo jobInfo, Throwable throwable) {
        ErrorJobInfo errorJobInfo = new ErrorJobInfo();
        errorJobInfo.setJobInfo(jobInfo);
        errorJobInfo.setRunat(ZkConfig.getExecutorServerName());
        errorJobInfo.setExecuteTime(new Date());
        StringWriter text = new StringWriter();
        throwable.printStackTrace(new PrintWriter(text, true));
        errorJobInfo.setErrorReason(text.toString());
        return errorJobInfo;
    }

    public static String buildSchErrMsg(String taskId, String message) {
        return "taskId=" + taskId + ", error=" + message;
    }
}
