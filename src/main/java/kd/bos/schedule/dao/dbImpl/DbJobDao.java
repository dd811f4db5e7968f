/*
 * Reads and writes scheduled job records in T_SCH_JOB, their per-locale names in T_SCH_JOB_L, and
 * the task definitions that new BIZ jobs are linked to. Writes run in their own TX.requiresNew
 * transaction, or TX.notSupported for error records. Most per-job writes either log and mark the
 * transaction for rollback, returning false, or throw KDException with BosErrorCode.sQL. After a
 * successful single-job delete, enable, disable or trace toggle, the shared job cache is refreshed
 * through ScheduleDataEntityUtils. Reading a job takes one joined query for its fields and a
 * second query for its localized names, merged into one JobInfo. Saving fills in defaults on the
 * passed JobInfo objects, then batch-inserts task definitions, jobs and names in that order.
 */
package kd.bos.schedule.dao.dbImpl;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ErrorJobInfo;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.api.SchEntityType;
import kd.bos.schedule.utils.ScheduleDataEntityUtils;

/**
 * JobDao over T_SCH_JOB and its locale table T_SCH_JOB_L, with task definitions in
 * T_SCH_TASKDEFINE.
 */
public class DbJobDao implements JobDao {
    /**
     * Route for all schedule tables (jobs, names, task definitions, notification settings, error
     * records).
     */
    private static final DBRoute Sch_Route = DBRoute.basedata;
    /**
     * Route for the app runtime metadata that isBOSApp reads.
     */
    private static final DBRoute META_ROUTE = DBRoute.meta;
    private static final Log log = LogFactory.getLog(DbJobDao.class);
    /**
     * The lowercase column labels below are read from the result set in get. JDBC column-label
     * lookup ignores case, so they match the upper-case names in its SELECT.
     */
    private static final String FFAIL_NOTIFY = "ffailnotify";
    private static final String FSUCCESS_NOTIFY = "fsuccessnotify";
    private static final String FOVERTIME = "fovertime";
    /**
     * FABORTED and FTASKTRACE are public, unlike the three private column constants above.
     */
    public static final String FABORTED = "faborted";
    public static final String FTASKTRACE = "ftasktrace";

    @Override
    public boolean isExist(String jobId) {
        if (jobId != null && jobId.trim().length() != 0) {
            String strSQL = "SELECT FID FROM T_SCH_JOB WHERE FID= ? ";
            SqlParameter[] params = new SqlParameter[]{new SqlParameter(":FID", Types.VARCHAR, jobId)};
            return DB.query(Sch_Route, strSQL, params, (rs) -> {
                return rs.next();
            });
        } else {
            return false;
        }
    }

    @Override
    public boolean delete(String jobId) {
        // Blank ids short-circuit to false, so no transaction is opened for them.
        if (jobId != null && jobId.trim().length() != 0) {
            String deleteLocaleSql = "delete from T_SCH_JOB_L where FID = ?";
            String strSQL = "DELETE FROM T_SCH_JOB WHERE FID= ? ";
            SqlParameter[] params = new SqlParameter[]{new SqlParameter(":FID", Types.VARCHAR, jobId)};
            // Errors, or failures outside the inner catch, propagate. The handle is still
            // closed, and a close failure is attached as suppressed so the original throwable
            // propagates.
            try (TXHandle handle = TX.requiresNew()) {
                try {
                    // Locale rows go first, in the same new transaction as the job row, so a
                    // failure on either statement rolls back both.
                    DB.execute(Sch_Route, deleteLocaleSql, params);
                    boolean result = DB.execute(Sch_Route, strSQL, params);
                    // The cache is refreshed only when DB.execute reports true; a false result
                    // leaves the cache untouched and is returned as is.
                    if (result) {
                        this.updateDataEntityCache(new Object[]{jobId});
                    }

                    return result;
                } catch (Exception ex) {
                    log.error(ex);
                    handle.markRollback();
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean save(JobInfo jobInfo) {
        // Wraps the single job in a one-element array. Defaults filled in by the array overload,
        // such as a generated id, are written back onto this JobInfo.
        return this.save(new JobInfo[]{jobInfo});
    }

    /**
     * Builds one JobInfo from T_SCH_JOB left-joined to its task definition (T2) and notification
     * settings (T_SCH_JOB_N, T3), then attaches the names from T_SCH_JOB_L. When no job row
     * matches, an empty JobInfo is still returned, carrying only the name lookup result.
     */
    public JobInfo get(String jobId) {
        StringBuilder strSQLBuilder = new StringBuilder();
        strSQLBuilder.append("SELECT T1.FID,T1.FNUMBER,T1.FJOBTYPE,T1.FTASKCLASSNAME,T2.FCLASSNAME,T1.FRUNBYUSERID,T1.FPARAMS,T2.FAPPID,T1.FSTATUS,T1.FTIMEOUT,T1.FRETRYTIME,T1.FRUNBYORGID,T1.FRUNBYLANG,T1.FTASKDEFINEID,T1.FCONCURRENT,T1.FRUNMODE, T1.FSTRATEGY,T1.FCANSTOP,T1.FTASKTRACE,").append("T3.FFAILNOTIFY,T3.FSUCCESSNOTIFY,T3.FABORTED,T3.FMSGCONTENT,T3.FJOBPRINCIPAL,T3.FNOTIFYTYPE,T3.FCAPTION,T3.FOVERTIME,T3.FJOBMSGRECEIVER ").append("FROM T_SCH_JOB T1 LEFT　JOIN T_SCH_TASKDEFINE T2 ON T2.FID = T1.FTASKDEFINEID LEFT JOIN T_SCH_JOB_N T3 ON T1.FID=T3.FID ").append("WHERE T1.FID = ?");
        SqlParameter[] params = new SqlParameter[]{new SqlParameter(":FID", Types.VARCHAR, jobId)};
        JobInfo r = DB.query(Sch_Route, strSQLBuilder.toString(), params, new ResultSetHandler<JobInfo>() {
            @Override
            public JobInfo handle(ResultSet rs) throws Exception {
                JobInfo jobInfo = new JobInfo();
                // Only the first row is read. FID is the job key, so at most one row is expected.
                if (rs.next()) {
                    jobInfo.setId(rs.getString("FID"));
                    // JobType.valueOf throws for a null or unrecognized FJOBTYPE, and the
                    // exception escapes from DB.query.
                    jobInfo.setJobType(JobType.valueOf(rs.getString("FJOBTYPE")));
                    jobInfo.setNumber(rs.getString("FNUMBER"));
                    String className = rs.getString("FCLASSNAME");
                    // The task definition's class name wins. The job's own FTASKCLASSNAME is used
                    // only when the join found no definition or its class name is blank.
                    if (StringUtils.isBlank(className)) {
                        className = rs.getString("FTASKCLASSNAME");
                    }

                    jobInfo.setTaskClassname(className);
                    jobInfo.setRunByUserId(rs.getLong("FRUNBYUSERID"));
                    // The app id is set only when the joined task definition has one, so jobs
                    // without a definition keep JobInfo's default app id.
                    if (StringUtils.isNotBlank(rs.getString("fappid"))) {
                        jobInfo.setAppId(rs.getString("fappid"));
                    }

                    jobInfo.setTimeout(rs.getInt("FTIMEOUT"));
                    jobInfo.setRetryTime(rs.getInt("FRETRYTIME"));
                    if (StringUtils.isNotBlank(rs.getString("FPARAMS"))) {
                        // FPARAMS holds the JSON produced by save; an empty or blank value leaves
                        // params unset.
                        Map<String, Object> parammap = SerializationUtils.fromJsonString(rs.getString("FPARAMS"), Map.class);
                        jobInfo.setParams(parammap);
                    }

                    String status = rs.getString("FSTATUS");
                    // Only the exact string "1" enables the job. Null, "0" or any other value
                    // reads as disabled, matching the '0'/'1' values written by disableJob and
                    // enableJob.
                    if (StringUtils.isNotBlank(status) && status.equals("1")) {
                        jobInfo.setEnable(true);
                    } else {
                        jobInfo.setEnable(false);
                    }

                    jobInfo.setRunByOrgId(rs.getLong("FRUNBYORGID"));
                    String runByLang = rs.getString("FRUNBYLANG");
                    if (StringUtils.isNotEmpty(runByLang)) {
                        jobInfo.setRunByLang(Lang.from(runByLang));
                    }

                    jobInfo.setTaskDefineId(rs.getString("FTASKDEFINEID"));
                    String concurrent = rs.getString("FCONCURRENT");
                    // Only "0" turns concurrency off, so a null FCONCURRENT reads as concurrent.
                    if ("0".equals(concurrent)) {
                        jobInfo.setRunConcurrently(false);
                    } else {
                        jobInfo.setRunConcurrently(true);
                    }

                    // JDBC getBoolean returns false for SQL NULL. A job without a T_SCH_JOB_N row
                    // therefore gets false for every flag in this block.
                    if (Objects.isNull(rs.getBoolean(FFAIL_NOTIFY))) {
                        jobInfo.setFailNotify(false);
                    } else {
                        jobInfo.setFailNotify(rs.getBoolean(FFAIL_NOTIFY));
                    }

                    if (Objects.isNull(rs.getBoolean(FSUCCESS_NOTIFY))) {
                        jobInfo.setSuccessNotify(false);
                    } else {
                        jobInfo.setSuccessNotify(rs.getBoolean(FSUCCESS_NOTIFY));
                    }

                    if (Objects.isNull(rs.getBoolean(FOVERTIME))) {
                        jobInfo.setOverTime(false);
                    } else {
                        jobInfo.setOverTime(rs.getBoolean(FOVERTIME));
                    }

                    if (Objects.isNull(rs.getBoolean(FABORTED))) {
                        jobInfo.setAborted(false);
                    } else {
                        jobInfo.setAborted(rs.getBoolean(FABORTED));
                    }

                    if (Objects.isNull(rs.getBoolean(FTASKTRACE))) {
                        jobInfo.setTaskTrace(false);
                    } else {
                        jobInfo.setTaskTrace(rs.getBoolean(FTASKTRACE));
                    }

                    jobInfo.setNotifyType(rs.getString("fnotifytype"));
                    // getLong returns 0 for SQL NULL, so a job with no notification settings gets
                    // principal and receiver 0.
                    jobInfo.setJobPrincipal(rs.getLong("fjobprincipal"));
                    jobInfo.setCaption(rs.getString("fcaption"));
                    jobInfo.setMsgContent(rs.getString("fmsgcontent"));
                    jobInfo.setStrategy(rs.getString("fstrategy"));
                    jobInfo.setJobMsgReceiver(rs.getLong("fjobmsgreceiver"));
                    String frunmode = rs.getString("frunmode");
                    // Maps the numeric run-mode code to a RouteMode; see setRouteMode for the code
                    // table.
                    setRouteMode(jobInfo, frunmode);
                    jobInfo.setCanStop(rs.getBoolean("fcanstop"));
                }

                return jobInfo;
            }
        });
        String strSQL = "SELECT FID,FPKID,FLOCALEID,FNAME FROM T_SCH_JOB_L  WHERE FID = ?";
        params = new SqlParameter[]{new SqlParameter(":FID", Types.VARCHAR, jobId)};
        // Collects every locale row into one LocaleString keyed by FLOCALEID. When there are no
        // rows the name is null rather than empty, and it replaces any name on the JobInfo.
        LocaleString name = DB.query(Sch_Route, strSQL, params, (rs) -> {
            LocaleString lName = new LocaleString();

            while(rs.next()) {
                lName.setItem(rs.getString("FLOCALEID"), rs.getString("FNAME"));
            }

            if (lName.isEmpty()) {
                lName = null;
            }

            return lName;
        });
        r.setlName(name);
        return r;
    }

    private String getLocale() {
        // Returns the current request language's locale in Locale.toString form, such as "zh_CN".
        Locale locale = RequestContext.get().getLang().getLocale();
        return locale.toString();
    }

    @Override
    public void writeErrorJobInfo(ErrorJobInfo errorJobInfo) {
        String insertSQL = "INSERT INTO t_sch_errorjob (FTASKID, FJOBID, FEXECUTETIME, FRUNAT, FERRORREASON)  VALUES (?, ?, ?, ?, ?)";
        SqlParameter[] params = new SqlParameter[]{new SqlParameter(":FTASKID", Types.VARCHAR, errorJobInfo.getTaskId()), new SqlParameter(":FJOBID", Types.VARCHAR, errorJobInfo.getJobId()), new SqlParameter(":FEXECUTETIME", Types.DATE, errorJobInfo.getExecuteTime()), new SqlParameter(":FRUNAT", Types.VARCHAR, errorJobInfo.getRunat()), new SqlParameter(":FERRORREASON", Types.NCLOB, errorJobInfo.getErrorReason())};
        // TX.notSupported runs the insert outside any caller transaction, so a later rollback by
        // the caller does not erase the error record.
        try (TXHandle handle = TX.notSupported()) {
            try {
                DB.update(Sch_Route, insertSQL, params);
            } catch (Exception ex) {
                log.error(ex);
                handle.markRollback();
                throw new KDException(BosErrorCode.sQL, new Object[]{ex});
            }
        }

        // Retry scheduling is best-effort: any exception is logged and swallowed, so the error
        // record stays written. A null job or a null error reason also ends up here, and no retry
        // is scheduled.
        try {
            JobInfo job = errorJobInfo.getJobInfo();
            // Retry only when the job allows retries, the failure was not a timeout (checked by
            // substring), and the retry record is not -1. For example, retryTime 3 with reason
            // "java.util.concurrent.TimeoutException" skips the retry.
            if (job.getRetryTime() > 0 && !errorJobInfo.getErrorReason().contains("TimeoutException") && job.getRetryRecord() != -1) {
                DbJobOperation.RetrySaveFailureJobInfo(job);
            }
        } catch (Exception ex) {
            log.error(ex);
        }

    }

    /**
     * Sets FSTATUS to '0', which get reads as disabled, and stamps the current user and time as
     * the modifier. Blank ids return false without touching the database.
     */
    public boolean disableJob(String jobId) {
        if (!StringUtils.isBlank(jobId) && jobId.trim().length() != 0) {
            String strSQL = "UPDATE T_SCH_JOB SET FSTATUS = '0',FMODIFIERID = ?, FMODIFYTIME = ? WHERE FID= ? ";
            RequestContext rc = RequestContext.get();
            Timestamp now = new Timestamp(System.currentTimeMillis());
            SqlParameter[] params = new SqlParameter[]{new SqlParameter(":FMODIFIERID", Types.BIGINT, rc.getCurrUserId()), new SqlParameter(":FMODIFYTIME", Types.TIMESTAMP, now), new SqlParameter(":FID", Types.VARCHAR, jobId)};
            try (TXHandle handle = TX.requiresNew()) {
                try {
                    // Errors are logged and rolled back and yield false, so callers see false both
                    // for a failed update and for a false DB.execute result.
                    boolean result = DB.execute(Sch_Route, strSQL, params);
                    if (result) {
                        this.updateDataEntityCache(new Object[]{jobId});
                    }

                    return result;
                } catch (Exception ex) {
                    log.error(ex);
                    handle.markRollback();
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Mirror of disableJob that writes FSTATUS '1', the only value get treats as enabled.
     */
    public boolean enableJob(String jobId) {
        if (!StringUtils.isBlank(jobId) && jobId.trim().length() != 0) {
            String strSQL = "UPDATE T_SCH_JOB SET FSTATUS = '1',FMODIFIERID = ?, FMODIFYTIME = ? WHERE FID= ? ";
            RequestContext rc = RequestContext.get();
            Timestamp now = new Timestamp(System.currentTimeMillis());
            SqlParameter[] params = new SqlParameter[]{new SqlParameter(":FMODIFIERID", Types.BIGINT, rc.getCurrUserId()), new SqlParameter(":FMODIFYTIME", Types.TIMESTAMP, now), new SqlParameter(":FID", Types.VARCHAR, jobId)};
            try (TXHandle handle = TX.requiresNew()) {
                try {
                    boolean result = DB.execute(Sch_Route, strSQL, params);
                    if (result) {
                        this.updateDataEntityCache(new Object[]{jobId});
                    }

                    return result;
                } catch (Exception ex) {
                    log.error(ex);
                    handle.markRollback();
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Tells the shared invoker that these Job entity ids changed. Called only after a write has
     * reported success.
     */
    private void updateDataEntityCache(Object[] ids) {
        ScheduleDataEntityUtils.getInvoker().updateDataEntityCache(SchEntityType.Job, ids);
    }

    /**
     * True when the app id has a row in T_META_APPRUNTIME under one of the listed cloud ids. The
     * query runs on the meta route, not on the schedule route.
     */
    public boolean isBOSApp(String appId) {
        String strSQL = "SELECT FAPPID FROM T_META_APPRUNTIME WHERE FCLOUDID IN ('83bfebc8000008ac','83bfebc800000bac','18Y30L1D2HS4') AND FAPPID = ?";
        SqlParameter[] params = new SqlParameter[]{new SqlParameter(":FAPPID", Types.VARCHAR, appId)};
        return DB.query(META_ROUTE, strSQL, params, (rs) -> {
            return rs.next();
        });
    }

    /**
     * Accepts text that parses as a JSON object or, failing that, as a JSON array. Only fastjson's
     * JSONException is caught, so false comes from both parses throwing it.
     */
    private boolean isJSONValid(String msgContent) {
        try {
            JSONObject.parseObject(msgContent);
        } catch (JSONException objectEx) {
            try {
                JSONObject.parseArray(msgContent);
            } catch (JSONException arrayEx) {
                return false;
            }
        }

        return true;
    }

    private void setRouteMode(JobInfo jobInfo, String routeMode) {
        // Code table: blank or "0" gives RAMDOM, "1" gives SHARDINGBROADCAST, "2" gives
        // SHARDINGTASK. Any other code leaves the JobInfo's route mode unchanged.
        if (!StringUtils.isBlank(routeMode) && !routeMode.equalsIgnoreCase("0")) {
            if (routeMode.equalsIgnoreCase("1")) {
                jobInfo.setRouteMode(RouteMode.SHARDINGBROADCAST);
            } else if (routeMode.equalsIgnoreCase("2")) {
                jobInfo.setRouteMode(RouteMode.SHARDINGTASK);
            }
        } else {
            jobInfo.setRouteMode(RouteMode.RAMDOM);
        }

    }

    /**
     * Fills defaults on each JobInfo in place, builds parameter rows for jobs, names and generated
     * task definitions, then inserts all three batches in one new transaction. Returns true on
     * success. On failure it rolls back every row of every job and throws KDException.
     */
    public boolean save(JobInfo[] jobArray) {
        String strSQL = "INSERT INTO T_SCH_JOB (FID,FJOBTYPE,FTASKCLASSNAME,FRUNBYUSERID,FPARAMS,FNUMBER,FSTATUS,FTIMEOUT,FRUNBYORGID,FRUNBYLANG,FTASKDEFINEID,FCONCURRENT,FRETRYTIME,FSTRATEGY,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
        List<Object[]> paramss = new ArrayList<>(jobArray.length);
        List<Object[]> lparamss = new ArrayList<>(jobArray.length);
        List<Object[]> taskDefparamss = null;
        String taskDefineSql = null;

        for (JobInfo jobInfo : jobArray) {
            // Eighteen slots, one per column in strSQL in the same order; slot 10 may be replaced
            // later for generated task definitions.
            SqlParameter[] params = new SqlParameter[18];
            if (jobInfo.getId() == null) {
                // Ids come from DB.genLongId and are stored as decimal strings, so the caller's
                // JobInfo keeps the generated id.
                long jobId = DB.genLongId("T_SCH_JOB");
                jobInfo.setId(String.valueOf(jobId));
            }

            if (jobInfo.getlName() == null) {
                // Jobs without a name get the localized resource text, so each job gets at least
                // the locale rows that resource yields.
                jobInfo.setlName(ResManager.getLocaleString("自动生成", "DbJobDao_0", "bos-schedule-message"));
            }

            if (jobInfo.getJobType() == null) {
                jobInfo.setJobType(JobType.BIZ);
            }

            // A run-by user id of 0 is treated as unset and becomes 100.
            if (jobInfo.getRunByUserId() == 0L) {
                jobInfo.setRunByUserId(100L);
            }

            if (jobInfo.getNumber() == null) {
                // The number is "JOB" plus a random double times 10000 as Java formats it, e.g. a
                // draw of 0.25 gives "JOB2500.0".
                jobInfo.setNumber("JOB" + new SecureRandom().nextDouble() * 10000.0D);
            }

            if (StringUtils.isBlank(jobInfo.getTaskClassname())) {
                // A blank class name is replaced by a single space rather than left empty.
                jobInfo.setTaskClassname(" ");
            }

            // Non-concurrent jobs with no strategy get "1"; slot 13 writes "1" for any remaining
            // null strategy too.
            if (!jobInfo.isRunConcurrently() && StringUtils.isBlank(jobInfo.getStrategy())) {
                jobInfo.setStrategy("1");
            }

            params[0] = new SqlParameter(":FID", Types.VARCHAR, jobInfo.getId());
            params[1] = new SqlParameter(":FJOBTYPE", Types.VARCHAR, jobInfo.getJobType().name());
            params[2] = new SqlParameter(":FTASKCLASSNAME", Types.VARCHAR, jobInfo.getTaskClassname());
            params[3] = new SqlParameter(":FRUNBYUSERID", Types.BIGINT, jobInfo.getRunByUserId());
            if (jobInfo.getParams() != null) {
                String paramStr = SerializationUtils.toJsonString(jobInfo.getParams());
                params[4] = new SqlParameter(":FPARAMS", Types.VARCHAR, paramStr);
            } else {
                // Null params are stored as an empty string, which get skips when deserializing.
                params[4] = new SqlParameter(":FPARAMS", Types.VARCHAR, "");
            }

            params[5] = new SqlParameter(":FNUMBER", Types.VARCHAR, jobInfo.getNumber());
            params[6] = new SqlParameter(":FSTATUS", Types.VARCHAR, jobInfo.isEnable() ? "1" : "0");
            params[7] = new SqlParameter(":FTIMEOUT", Types.INTEGER, jobInfo.getTimeout());
            params[8] = new SqlParameter(":FRUNBYORGID", Types.BIGINT, jobInfo.getRunByOrgId());
            // getRunByLang().toString() throws for a null language, before any insert is
            // attempted.
            params[9] = new SqlParameter(":FRUNBYLANG", Types.VARCHAR, jobInfo.getRunByLang().toString());
            params[10] = new SqlParameter(":FTASKDEFINEID", Types.VARCHAR, jobInfo.getTaskDefineId());
            params[11] = new SqlParameter(":FCONCURRENT", Types.VARCHAR, jobInfo.isRunConcurrently() ? "1" : "0");
            params[12] = new SqlParameter(":FRETRYTIME", Types.INTEGER, jobInfo.getRetryTime());
            params[13] = new SqlParameter(":FSTRATEGY", Types.VARCHAR, jobInfo.getStrategy() == null ? "1" : jobInfo.getStrategy());
            // The context and timestamp are shared by the job row and any generated task
            // definition, so both get identical creator and times.
            RequestContext rc = RequestContext.get();
            Timestamp now = new Timestamp(System.currentTimeMillis());
            params[14] = new SqlParameter(":FCREATORID", Types.BIGINT, rc.getCurrUserId());
            params[15] = new SqlParameter(":FCREATETIME", Types.TIMESTAMP, now);
            // New rows record modifier 0 but a modify time equal to the create time.
            params[16] = new SqlParameter(":FMODIFIERID", Types.BIGINT, 0L);
            params[17] = new SqlParameter(":FMODIFYTIME", Types.TIMESTAMP, now);
            paramss.add(params);
            LocaleString lName = jobInfo.getlName();
            if (lName != null) {
                // One T_SCH_JOB_L row per locale entry, each with a fresh Uuid16 primary key,
                // keyed to the job's FID.
                for (Map.Entry<String, String> entry : lName.entrySet()) {
                    String locale = entry.getKey();
                    String localeName = entry.getValue();
                    SqlParameter[] lparams = new SqlParameter[]{new SqlParameter(":FID", Types.VARCHAR, jobInfo.getId()), new SqlParameter(":FPKID", Types.VARCHAR, Uuid16.create().toString()), new SqlParameter(":FLOCALEID", Types.VARCHAR, locale), new SqlParameter(":FNAME", Types.VARCHAR, localeName)};
                    lparamss.add(lparams);
                }
            }

            // Allocated for every job but added to the batch only in the branch below.
            SqlParameter[] taskDefparams = new SqlParameter[8];
            // BIZ jobs without a task definition get one generated and linked
            if (JobType.BIZ == jobInfo.getJobType() && StringUtils.isBlank(jobInfo.getTaskDefineId())) {
                if (taskDefparamss == null) {
                    taskDefparamss = new ArrayList<>(jobArray.length);
                }
                // A non-null taskDefineSql marks that at least one definition was generated, which
                // gates its batch insert.
                taskDefineSql = "INSERT INTO T_SCH_TASKDEFINE (FID,FCLASSNAME,FNUMBER,FAPPID,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME) VALUES (?, ?, ?, ?,?,?,?,?)";
                String taskDefinedId = String.valueOf(DB.genLongId("T_SCH_TASKDEFINE"));
                taskDefparams[0] = new SqlParameter(":FID", Types.VARCHAR, taskDefinedId);
                // Replacing slot 10 after params was added to paramss still takes effect, since
                // the list holds the same array. The JobInfo's own task define id stays blank;
                // only the inserted row carries the new id.
                params[10] = new SqlParameter(":FTASKDEFINEID", Types.VARCHAR, taskDefinedId);
                taskDefparams[1] = new SqlParameter(":FCLASSNAME", Types.VARCHAR, jobInfo.getTaskClassname());
                taskDefparams[2] = new SqlParameter(":FNUMBER", Types.VARCHAR, jobInfo.getNumber());
                String appId = jobInfo.getAppId();
                // A blank app id falls back to "bos" for the generated definition.
                taskDefparams[3] = new SqlParameter(":FAPPID", Types.VARCHAR, StringUtils.isBlank(appId) ? "bos" : appId);
                taskDefparams[4] = new SqlParameter(":FCREATORID", Types.BIGINT, rc.getCurrUserId());
                taskDefparams[5] = new SqlParameter(":FCREATETIME", Types.TIMESTAMP, now);
                taskDefparams[6] = new SqlParameter(":FMODIFIERID", Types.BIGINT, 0L);
                taskDefparams[7] = new SqlParameter(":FMODIFYTIME", Types.TIMESTAMP, now);
                taskDefparamss.add(taskDefparams);
            }
        }

        String lSQL = "INSERT INTO T_SCH_JOB_L (FID,FPKID,FLOCALEID,FNAME) VALUES (?, ?, ?, ?) ";
        boolean isSuccess = true;
        try (TXHandle handle = TX.requiresNew()) {
            try {
                // Definitions are inserted before the jobs that reference them; jobs then names
                // follow in the same transaction.
                if (StringUtils.isNotBlank(taskDefineSql)) {
                    DB.executeBatch(Sch_Route, taskDefineSql, taskDefparamss);
                }

                DB.executeBatch(Sch_Route, strSQL, paramss);
                DB.executeBatch(Sch_Route, lSQL, lparamss);
            } catch (Exception ex) {
                log.error(ex);
                handle.markRollback();
                throw new KDException(BosErrorCode.sQL, new Object[]{ex});
            }
        }

        return isSuccess;
    }

    /**
     * Writes FTASKTRACE '0', which get reads as false, with the same modifier stamping,
     * rollback-to-false handling and cache refresh as disableJob.
     */
    public boolean disableTaskTrace(String jobId) {
        if (!StringUtils.isBlank(jobId) && jobId.trim().length() != 0) {
            String strSQL = "UPDATE T_SCH_JOB SET FTASKTRACE = '0',FMODIFIERID = ?, FMODIFYTIME = ? WHERE FID= ? ";
            RequestContext rc = RequestContext.get();
            Timestamp now = new Timestamp(System.currentTimeMillis());
            SqlParameter[] params = new SqlParameter[]{new SqlParameter(":FMODIFIERID", Types.BIGINT, rc.getCurrUserId()), new SqlParameter(":FMODIFYTIME", Types.TIMESTAMP, now), new SqlParameter(":FID", Types.VARCHAR, jobId)};
            try (TXHandle handle = TX.requiresNew()) {
                try {
                    boolean result = DB.execute(Sch_Route, strSQL, params);
                    if (result) {
                        this.updateDataEntityCache(new Object[]{jobId});
                    }

                    return result;
                } catch (Exception ex) {
                    log.error(ex);
                    handle.markRollback();
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Writes FTASKTRACE '1', which get reads as true; otherwise identical to disableTaskTrace.
     */
    public boolean enableTaskTrace(String jobId) {
        if (!StringUtils.isBlank(jobId) && jobId.trim().length() != 0) {
            String strSQL = "UPDATE T_SCH_JOB SET FTASKTRACE = '1',FMODIFIERID = ?, FMODIFYTIME = ? WHERE FID= ? ";
            RequestContext rc = RequestContext.get();
            Timestamp now = new Timestamp(System.currentTimeMillis());
            SqlParameter[] params = new SqlParameter[]{new SqlParameter(":FMODIFIERID", Types.BIGINT, rc.getCurrUserId()), new SqlParameter(":FMODIFYTIME", Types.TIMESTAMP, now), new SqlParameter(":FID", Types.VARCHAR, jobId)};
            try (TXHandle handle = TX.requiresNew()) {
                try {
                    boolean result = DB.execute(Sch_Route, strSQL, params);
                    if (result) {
                        this.updateDataEntityCache(new Object[]{jobId});
                    }

                    return result;
                } catch (Exception ex) {
                    log.error(ex);
                    handle.markRollback();
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Returns the subset of the given ids that exist in T_SCH_JOB, using one IN query. Duplicate
     * input ids collapse in the result. Null or empty input returns an immutable empty set without
     * querying.
     */
    public Set<String> isExist(String[] jobIds) {
        if (jobIds != null && jobIds.length != 0) {
            List<SqlParameter> params = new ArrayList<>(jobIds.length);
            StringBuilder strSQL = new StringBuilder("SELECT FID FROM T_SCH_JOB WHERE FID in ( ");

            // One placeholder per id: three ids build "FID in ( ?,?,?,", and the trailing comma is
            // cut before ")" is appended.
            for (String jobId : jobIds) {
                strSQL.append("?,");
                params.add(new SqlParameter(":FID", Types.VARCHAR, jobId));
            }

            strSQL.setLength(strSQL.length() - 1);
            strSQL.append(")");
            Set<String> ids = new HashSet<>(6);
            // The DataSet is closed by try-with-resources even if reading a row fails.
            try (DataSet rs = DB.queryDataSet("DbJobDao.isExist", Sch_Route, strSQL.toString(), params.toArray())) {
                while(rs.hasNext()) {
                    Row row = rs.next();
                    ids.add(row.getString("fid"));
                }
            }

            return ids;
        } else {
            return Collections.emptySet();
        }
    }
}
