/*
 * Integration tests of DbJobDao against the basedata database. Each test saves jobs through the
 * DAO or seeds rows with plain SQL. It then checks the result through the DAO, through direct
 * queries or through the cached Job entity. The static helpers job, uid, exec, row, count and
 * cached are also imported by DbTaskDAOTest, so changing their signatures breaks both classes.
 * Every id comes from DB.genLongId, so each run works on fresh keys, and no test removes the rows
 * it writes.
 */
package kd.bos.schedule.dao.dbImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.api.SchEntityType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.utils.ErrorProcessUtils;
import kd.bos.schedule.utils.ScheduleDataEntityUtils;

public class DbJobDaoTest {

    /**
     * JUnit 4 builds a new test-class instance for each test method, so every test gets its own
     * DAO.
     */
    private final DbJobDao dao = new DbJobDao();

    @Test
    public void saveFillsDefaultsThatGetReadsBack() {
        // Only the class name and run language are set. Every other value asserted below is a
        // default filled in by save: type BIZ, run-by user 100, a number starting with JOB and a
        // zh_CN name.
        JobInfo job = new JobInfo();
        job.setTaskClassname("demo.Handler");
        job.setRunByLang(Lang.from("zh_CN"));
        // The single-job save assigns the id on the passed object, which is why job.getId() can be
        // used afterwards.
        assertTrue(dao.save(job));

        JobInfo read = dao.get(job.getId());
        assertEquals(job.getId(), read.getId());
        assertEquals(JobType.BIZ, read.getJobType());
        assertEquals(100L, read.getRunByUserId());
        assertTrue(read.getNumber().startsWith("JOB"));
        assertEquals("demo.Handler", read.getTaskClassname());
        assertEquals("自动生成", read.getlName().get("zh_CN"));
    }

    @Test
    public void saveBatchGeneratesDefinitionsForBizJobsOnly() {
        // a and c are BIZ jobs and each gets a generated task definition. b is REALTIME with no
        // class name, and reads back with no definition, no app id and a class name of one space.
        JobInfo a = job(JobType.BIZ, "a.A"), b = job(JobType.REALTIME, null), c = job(JobType.BIZ, "c.C");
        LocaleString names = new LocaleString();
        names.setItem("zh_CN", "甲");
        names.setItem("en_US", "A");
        a.setlName(names);
        a.setRunConcurrently(false);
        // An empty strategy reads back as "1", the same value b gets with no strategy set at all.
        a.setStrategy("");
        a.setEnable(false);
        a.setRetryTime(2);
        a.setParams(Collections.singletonMap("k", "v"));
        a.setRunByLang(Lang.en_US);
        c.setAppId("app1");
        assertTrue(dao.save(new JobInfo[]{a, b, c}));
        JobInfo ra = dao.get(a.getId()), rb = dao.get(b.getId());
        // a set no app id, so its definition falls back to "bos". c keeps the "app1" it set.
        assertEquals("bos", ra.getAppId());
        assertEquals("a.A", ra.getTaskClassname());
        // The generated definition reuses the job's own number as its FNUMBER.
        assertEquals(a.getNumber(), row("SELECT FNUMBER FROM T_SCH_TASKDEFINE WHERE FID = ?",
            ra.getTaskDefineId()).getString("FNUMBER"));
        assertEquals(names, ra.getlName());
        // false flags survive the batch save, while b, with no flags set, reads back enabled and
        // concurrent.
        assertFalse(ra.isEnable() || ra.isRunConcurrently());
        assertEquals("1", ra.getStrategy());
        assertEquals(2, ra.getRetryTime());
        assertEquals("v", ra.getParams().get("k"));
        assertEquals(Lang.en_US, ra.getRunByLang());
        assertEquals("app1", dao.get(c.getId()).getAppId());
        assertEquals(JobType.REALTIME, rb.getJobType());
        assertNull(rb.getTaskDefineId());
        assertNull(rb.getAppId());
        assertEquals(" ", rb.getTaskClassname());
        assertEquals("1", rb.getStrategy());
        assertTrue(rb.isEnable() && rb.isRunConcurrently());
    }

    @Test
    public void getJoinsDefinitionNotifySettingsAndRouteMode() {
        String def = uid();
        // A definition row with its own class and app, which j points to through setTaskDefineId
        // below.
        exec("INSERT INTO T_SCH_TASKDEFINE (FID, FCLASSNAME, FAPPID) VALUES (?, 'def.Cls', 'app2')", def);
        JobInfo j = job(JobType.BIZ, "own.Cls"), plain = job(JobType.WORKFLOW, "own.Cls");
        j.setTaskDefineId(def);
        dao.save(new JobInfo[]{j, plain});
        // The notify row is keyed by the job id. Its '1' and '0' columns come back as booleans,
        // and FJOBPRINCIPAL comes back as a long.
        exec("INSERT INTO T_SCH_JOB_N (FID, FFAILNOTIFY, FSUCCESSNOTIFY, FABORTED, FOVERTIME, FNOTIFYTYPE, FJOBPRINCIPAL,"
            + " FCAPTION) VALUES (?, '1', '0', '1', '1', 'mail', 7, 'cap')", j.getId());
        // FRUNMODE '1' reads as SHARDINGBROADCAST and '2' as SHARDINGTASK.
        exec("UPDATE T_SCH_JOB SET FTASKTRACE = '1', FCANSTOP = '1', FRUNMODE = '1' WHERE FID = ?", j.getId());
        JobInfo r = dao.get(j.getId());
        // The definition's class and app win over the job's own "own.Cls".
        assertEquals("def.Cls", r.getTaskClassname());
        assertEquals("app2", r.getAppId());
        assertTrue(r.isFailNotify() && !r.isSuccessNotify() && r.isAborted() && r.isOverTime());
        assertTrue(r.isTaskTrace() && r.getCanStop());
        assertEquals("mail", r.getNotifyType());
        assertEquals(7L, r.getJobPrincipal());
        assertEquals("cap", r.getCaption());
        assertEquals(RouteMode.SHARDINGBROADCAST, r.getRouteMode());
        exec("UPDATE T_SCH_JOB SET FRUNMODE = '2' WHERE FID = ?", j.getId());
        assertEquals(RouteMode.SHARDINGTASK, dao.get(j.getId()).getRouteMode());
        // A job with no definition and no notify row keeps its own class, and every flag reads
        // false.
        JobInfo p = dao.get(plain.getId());
        assertEquals("own.Cls", p.getTaskClassname());
        assertFalse(p.isFailNotify() || p.isAborted() || p.isOverTime() || p.isTaskTrace() || p.getCanStop());
        // An unknown id gives a JobInfo whose fields are null, not a null result.
        JobInfo none = dao.get(uid());
        assertNull(none.getId());
        assertNull(none.getlName());
    }

    @Test
    public void isExistFindsSavedIdsAndSkipsBlank() {
        JobInfo a = job(JobType.BIZ, "x.X"), b = job(JobType.BIZ, "x.X");
        dao.save(new JobInfo[]{a, b});
        String missing = uid();
        assertTrue(dao.isExist(a.getId()));
        // Blank and null ids answer false.
        assertFalse(dao.isExist(missing) || dao.isExist(" ") || dao.isExist((String) null));
        // The array form returns the set of ids found. Duplicates collapse and unknown ids drop
        // out, so {a, missing, b, a} gives {a, b}.
        assertEquals(new HashSet<>(Arrays.asList(a.getId(), b.getId())),
            dao.isExist(new String[]{a.getId(), missing, b.getId(), a.getId()}));
        assertTrue(dao.isExist(new String[0]).isEmpty());
    }

    @Test
    public void statusAndTraceSwitchesRefreshTheCachedJob() {
        JobInfo j = job(JobType.BIZ, "x.X");
        dao.save(j);
        String id = j.getId();
        // A freshly saved job is already in the entity cache, with status true and tasktrace
        // false.
        assertTrue(cached(id).getBoolean("status") && !cached(id).getBoolean("tasktrace"));
        // Each switch returns true and changes both the cached entity and the stored row; get
        // reads the row through the DAO.
        assertTrue(dao.disableJob(id));
        assertFalse(cached(id).getBoolean("status"));
        assertFalse(dao.get(id).isEnable());
        assertTrue(dao.enableTaskTrace(id));
        assertTrue(cached(id).getBoolean("tasktrace"));
        assertTrue(dao.enableJob(id));
        assertTrue(cached(id).getBoolean("status"));
        assertTrue(dao.disableTaskTrace(id));
        assertFalse(cached(id).getBoolean("tasktrace"));
        // All four switches return false for an unknown, blank or null id.
        assertFalse(dao.enableJob(uid()) || dao.disableJob(" ") || dao.enableTaskTrace(null)
            || dao.disableTaskTrace(uid()));
    }

    @Test
    public void deleteRemovesJobNamesAndCachedEntity() {
        JobInfo j = job(JobType.BIZ, "x.X");
        dao.save(j);
        String id = j.getId();
        assertNotNull(cached(id));
        assertTrue(dao.delete(id));
        assertFalse(dao.isExist(id));
        // The job's localized names in T_SCH_JOB_L go with it.
        assertEquals(0, count("T_SCH_JOB_L WHERE FID = ?", id));
        assertNull(cached(id));
        // A second delete of the same id returns false, as does a blank id.
        assertFalse(dao.delete(id) || dao.delete(" "));
    }

    @Test
    public void isBOSAppChecksTheAppCloud() {
        String bos = uid(), other = uid();
        // One app carries the cloud id that isBOSApp accepts and the other carries a different
        // one.
        exec("INSERT INTO T_META_APPRUNTIME (FAPPID, FCLOUDID) VALUES (?, '18Y30L1D2HS4'), (?, 'other')", bos, other);
        assertTrue(dao.isBOSApp(bos));
        // An app with no runtime row is not a BOS app.
        assertFalse(dao.isBOSApp(other) || dao.isBOSApp(uid()));
    }

    @Test
    public void writeErrorJobInfoRecordsFailureAndRetryRow() {
        // Three jobs allow two retries and one allows none. None of them is saved, so retryJob
        // sets their ids itself.
        JobInfo j = retryJob(2), timeout = retryJob(2), unrecorded = retryJob(2), noRetry = retryJob(0);
        // A retry record of -1 keeps this job's failure out of T_SCH_RETRYJOB.
        unrecorded.setRetryRecord(-1);
        dao.writeErrorJobInfo(ErrorProcessUtils.buildErrorJobInfo(j, new IllegalStateException("boom")));
        assertTrue(row("SELECT FERRORREASON FROM T_SCH_ERRORJOB WHERE FTASKID = ? AND FJOBID = ?", j.getTaskId(),
            j.getId()).getString("FERRORREASON").contains("boom"));
        // The retry row is keyed by schedule and job. Its status is "1", the job's two retries are
        // copied in, and its run mode is "0".
        Row r = row("SELECT * FROM T_SCH_RETRYJOB WHERE FSCHEDULEID = ? AND FJOBID = ?", j.getScheduleId(), j.getId());
        assertEquals("1", r.getString("FSTATUS"));
        assertEquals("2", r.getString("FRETRYTIME"));
        assertEquals("0", r.getString("FRUNMODE"));
        // A TimeoutException, a -1 retry record and zero retries each still write an error row,
        // but none of them writes a retry row.
        dao.writeErrorJobInfo(ErrorProcessUtils.buildErrorJobInfo(timeout, new TimeoutException()));
        dao.writeErrorJobInfo(ErrorProcessUtils.buildErrorJobInfo(unrecorded, new IllegalStateException()));
        dao.writeErrorJobInfo(ErrorProcessUtils.buildErrorJobInfo(noRetry, new IllegalStateException()));
        for (JobInfo skipped : new JobInfo[]{timeout, unrecorded, noRetry}) {
            assertEquals(1, count("T_SCH_ERRORJOB WHERE FJOBID = ?", skipped.getId()));
            assertEquals(0, count("T_SCH_RETRYJOB WHERE FJOBID = ?", skipped.getId()));
        }
        // the row is the one DbTaskDAO.RetryJobStatusUpdate finds for a task of the job
        TaskInfo t = new TaskInfo();
        t.setId(j.getTaskId());
        t.setJobId(j.getId());
        t.setScheduleId(j.getScheduleId());
        new DbTaskDAO().save(t);
        // COMPLETED moves that row's status from "1" to "2".
        new DbTaskDAO().RetryJobStatusUpdate(t.getId(), "COMPLETED");
        assertEquals("2", row("SELECT FSTATUS FROM T_SCH_RETRYJOB WHERE FJOBID = ?", j.getId()).getString("FSTATUS"));
    }

    /**
     * Leaves the id null, so the DAO's save assigns one. DbTaskDAOTest uses this helper to build
     * its jobs.
     */
    static JobInfo job(JobType type, String taskClass) {
        JobInfo j = new JobInfo();
        j.setJobType(type);
        j.setTaskClassname(taskClass);
        j.setRunByLang(Lang.zh_CN);
        return j;
    }

    /**
     * Sets job, schedule and task ids up front, because these jobs reach writeErrorJobInfo without
     * ever being saved.
     */
    private static JobInfo retryJob(int retries) {
        JobInfo j = job(JobType.BIZ, "x.X");
        j.setId(uid());
        j.setScheduleId(uid());
        j.setTaskId(uid());
        j.setRetryTime(retries);
        return j;
    }

    /**
     * Loads only the status and tasktrace fields of the cached Job entity. It gives null once the
     * job is deleted.
     */
    static DynamicObject cached(String jobId) {
        return ScheduleDataEntityUtils.getInvoker().loadSingleFromCache(SchEntityType.Job, jobId, "status,tasktrace");
    }

    /**
     * Serves both for new ids and for ids that match no row.
     */
    static String uid() {
        return String.valueOf(DB.genLongId("test"));
    }

    /**
     * Binds every argument as VARCHAR under one name, in argument order. Callers pass only
     * strings, one for each ? placeholder.
     */
    static void exec(String sql, Object... args) {
        SqlParameter[] params = new SqlParameter[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = new SqlParameter(":p", Types.VARCHAR, args[i]);
        }
        DB.update(DBRoute.basedata, sql, params);
    }

    /**
     * Returns the first row, or null when the query matches nothing.
     */
    static Row row(String sql, Object... args) {
        DataSet ds = DB.queryDataSet("test", DBRoute.basedata, sql, args);
        return ds.hasNext() ? ds.next() : null;
    }

    /**
     * The argument is the text after FROM, e.g. "T_SCH_JOB_L WHERE FID = ?". The count is read
     * from the alias N.
     */
    static int count(String from, Object... args) {
        return ((Number) row("SELECT COUNT(*) N FROM " + from, args).get("N")).intValue();
    }
}
