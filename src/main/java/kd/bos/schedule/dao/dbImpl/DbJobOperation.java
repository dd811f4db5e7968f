package kd.bos.schedule.dao.dbImpl;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.api.JobInfo;

/**
 * Writes to T_SCH_RETRYJOB, the jobs whose failed runs the master retries.
 */
public class DbJobOperation {

    /**
     * Marks the job's retry row failed ("1"), keeping its retry count; a new row takes the job's.
     * Ids are keyed as RetryJobStatusUpdate reads them (String.valueOf).
     */
    public static void RetrySaveFailureJobInfo(JobInfo jobInfo) {
        SqlParameter[] params = new SqlParameter[]{
            new SqlParameter(":FSTATUS", Types.VARCHAR, "1"),
            new SqlParameter(":FLATESTEXECUTIONTIME", Types.TIMESTAMP, new Timestamp(System.currentTimeMillis())),
            new SqlParameter(":FBATCHTIME", Types.INTEGER, Math.max(1, jobInfo.getExecuteTime())),
            new SqlParameter(":FGROUPID", Types.BIGINT, jobInfo.getGroupId()),
            // RouteMode's order gives the stored codes "0", "1", "2".
            new SqlParameter(":FRUNMODE", Types.VARCHAR, String.valueOf(jobInfo.getRouteMode().ordinal())),
            new SqlParameter(":FTASKINFO", Types.NCLOB, JSON.toJSONString(jobInfo)),
            new SqlParameter(":FSCHEDULEID", Types.VARCHAR, String.valueOf(jobInfo.getScheduleId())),
            new SqlParameter(":FJOBID", Types.VARCHAR, String.valueOf(jobInfo.getId()))};
        if (DB.execute(DBRoute.basedata, "UPDATE T_SCH_RETRYJOB SET FSTATUS = ?, FLATESTEXECUTIONTIME = ?, "
                + "FBATCHTIME = ?, FGROUPID = ?, FRUNMODE = ?, FTASKINFO = ? WHERE FSCHEDULEID = ? AND FJOBID = ?", params)) {
            return;
        }
        SqlParameter[] insertParams = Arrays.copyOf(params, 9);
        insertParams[8] = new SqlParameter(":FRETRYTIME", Types.INTEGER, jobInfo.getRetryTime());
        DB.execute(DBRoute.basedata, "INSERT INTO T_SCH_RETRYJOB (FSTATUS, FLATESTEXECUTIONTIME, FBATCHTIME, FGROUPID, "
            + "FRUNMODE, FTASKINFO, FSCHEDULEID, FJOBID, FRETRYTIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", insertParams);
    }
}
