package kd.bos.schedule.dao.dbImpl;

import java.sql.Timestamp;
import java.sql.Types;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.RouteMode;

/**
 * Writes to T_SCH_RETRYJOB, the jobs whose failed runs the master retries. A row is keyed by
 * schedule id and job id; DbTaskDAO.RetryJobStatusUpdate keeps its status current.
 */
public class DbJobOperation {

    private static final String STATUS_FAILED = "1";

    /**
     * Marks the job's retry row failed, creating it (with the job's retry count) when there is
     * none yet. An existing row keeps its remaining retry count.
     */
    public static void RetrySaveFailureJobInfo(JobInfo jobInfo) {
        // Keyed as RetryJobStatusUpdate reads the task row: String.valueOf of its schedule and job ids.
        String scheduleId = String.valueOf(jobInfo.getScheduleId());
        String jobId = String.valueOf(jobInfo.getId());
        Timestamp now = new Timestamp(System.currentTimeMillis());
        int batchTime = Math.max(1, jobInfo.getExecuteTime());
        String runMode = runModeCode(jobInfo.getRouteMode());
        String taskInfo = JSON.toJSONString(jobInfo);
        String updateSql = "UPDATE T_SCH_RETRYJOB SET FSTATUS = ?, FLATESTEXECUTIONTIME = ?, FBATCHTIME = ?, "
            + "FGROUPID = ?, FRUNMODE = ?, FTASKINFO = ? WHERE FSCHEDULEID = ? AND FJOBID = ?";
        SqlParameter[] updateParams = new SqlParameter[]{
            new SqlParameter(":FSTATUS", Types.VARCHAR, STATUS_FAILED),
            new SqlParameter(":FLATESTEXECUTIONTIME", Types.TIMESTAMP, now),
            new SqlParameter(":FBATCHTIME", Types.INTEGER, batchTime),
            new SqlParameter(":FGROUPID", Types.BIGINT, jobInfo.getGroupId()),
            new SqlParameter(":FRUNMODE", Types.VARCHAR, runMode),
            new SqlParameter(":FTASKINFO", Types.NCLOB, taskInfo),
            new SqlParameter(":FSCHEDULEID", Types.VARCHAR, scheduleId),
            new SqlParameter(":FJOBID", Types.VARCHAR, jobId)};
        if (DB.execute(DBRoute.basedata, updateSql, updateParams)) {
            return;
        }
        String insertSql = "INSERT INTO T_SCH_RETRYJOB (FSCHEDULEID, FJOBID, FBATCHTIME, FGROUPID, FRETRYTIME, "
            + "FRUNMODE, FTASKINFO, FSTATUS, FLATESTEXECUTIONTIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        SqlParameter[] insertParams = new SqlParameter[]{
            new SqlParameter(":FSCHEDULEID", Types.VARCHAR, scheduleId),
            new SqlParameter(":FJOBID", Types.VARCHAR, jobId),
            new SqlParameter(":FBATCHTIME", Types.INTEGER, batchTime),
            new SqlParameter(":FGROUPID", Types.BIGINT, jobInfo.getGroupId()),
            new SqlParameter(":FRETRYTIME", Types.INTEGER, jobInfo.getRetryTime()),
            new SqlParameter(":FRUNMODE", Types.VARCHAR, runMode),
            new SqlParameter(":FTASKINFO", Types.NCLOB, taskInfo),
            new SqlParameter(":FSTATUS", Types.VARCHAR, STATUS_FAILED),
            new SqlParameter(":FLATESTEXECUTIONTIME", Types.TIMESTAMP, now)};
        DB.execute(DBRoute.basedata, insertSql, insertParams);
    }

    // The codes T_SCH_JOB.FRUNMODE and T_SCH_RETRYJOB.FRUNMODE use: RAMDOM "0", SHARDINGBROADCAST "1", SHARDINGTASK "2".
    private static String runModeCode(RouteMode routeMode) {
        if (routeMode == RouteMode.SHARDINGBROADCAST) {
            return "1";
        }
        return routeMode == RouteMode.SHARDINGTASK ? "2" : "0";
    }
}
