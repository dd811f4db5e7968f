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
     * The error record of a failed run of the job on this executor, now; the reason is the
     * throwable's stack trace.
     */
    public static ErrorJobInfo buildErrorJobInfo(JobInfo jobInfo, Throwable throwable) {
        ErrorJobInfo errorJobInfo = new ErrorJobInfo();
        if (jobInfo != null) {
            errorJobInfo.setJobId(jobInfo.getId());
            errorJobInfo.setTaskId(jobInfo.getTaskId());
        }
        errorJobInfo.setJobInfo(jobInfo);
        errorJobInfo.setRunat(ZkConfig.getExecutorServerName());
        errorJobInfo.setExecuteTime(new Date());
        errorJobInfo.setErrorReason(stackTrace(throwable));
        return errorJobInfo;
    }

    public static String buildSchErrMsg(String taskId, String message) {
        return "taskId=" + taskId + ", error=" + message;
    }

    private static String stackTrace(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter text = new StringWriter();
        throwable.printStackTrace(new PrintWriter(text, true));
        return text.toString();
    }
}
