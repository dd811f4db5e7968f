/*
 * Integration tests of DbTaskDAO on T_SCH_TASK and on the retry rows its status changes touch,
 * using the SQL helpers of DbJobDaoTest. Tests check the stored row and TaskCache apart, because
 * the two diverge. get reads the cache before the row, updateProgress writes only the cache, and
 * finishing statuses clear the cached task. The retry tests build jobs through DbJobDao and
 * DbJobOperation.RetrySaveFailureJobInfo so that each job has a T_SCH_RETRYJOB row. They then
 * drive task statuses and follow that row's FSTATUS.
 */
package kd.bos.schedule.dao.dbImpl;

import static kd.bos.schedule.dao.dbImpl.DbJobDaoTest.count;
import static kd.bos.schedule.dao.dbImpl.DbJobDaoTest.exec;
import static kd.bos.schedule.dao.dbImpl.DbJobDaoTest.row;
import static kd.bos.schedule.dao.dbImpl.DbJobDaoTest.uid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.instance.Instance;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.next.observable.ObservableLogHandler;
import kd.bos.schedule.next.observable.filter.Top5ScheduleTaskNumFilter;
import kd.bos.schedule.next.observable.model.SchTaskNumInfo;
import kd.bos.schedule.zk.ZkConfig;

public class DbTaskDAOTest {

    private final DbTaskDAO dao = new DbTaskDAO();

    @Test
    public void saveFillsDefaultsStoresBatchAndCaches() {
        // A minute in the past, so the stored schedule times can be told apart from the moment of
        // saving.
        long at = System.currentTimeMillis() - 60000L;
        TaskInfo a = task(uid(), uid(), "SCHEDULED"), b = task(uid(), null, "SCHEDULED"), c = task(uid(), null, "X");
        // a routes RAMDOM and b routes SHARDINGTASK, and both set group 5. Only b's group is
        // stored; a's reads back as 0.
        a.setRouteMode("RAMDOM");
        a.setGroupId(5);
        a.setDispachTime(at);
        a.setJobType(JobType.BIZ);
        a.setCanStop(true);
        b.setRouteMode("SHARDINGTASK");
        b.setGroupId(5);
        // b brings its own run-at, instance and message id. a gets this host's address and this
        // instance's id, written onto the object itself.
        b.setRunAt("srv:1");
        b.setInstanceId("i1");
        b.setMessageId("m1");
        b.setScheduleTime(at + 1000L);
        // A dispatch time of 0 leaves FSCHEDULETIME null. Otherwise b's explicit schedule time is
        // stored (at + 1000), and a, having none, stores its dispatch time (at).
        c.setDispachTime(0);
        dao.save(new TaskInfo[]{a, b});
        dao.save(c);
        assertEquals(ZkConfig.getHostIpAddress(), a.getRunAt());
        assertEquals(Instance.getInstanceId(), a.getInstanceId());
        Row ra = taskRow(a.getId()), rb = taskRow(b.getId());
        assertEquals(0L, num(ra, "FGROUPID"));
        // A missing message id is stored as a single space.
        assertEquals(" ", ra.getString("FMESSAGEID"));
        assertEquals(at, time(ra, "FSCHEDULETIME"));
        assertEquals(a.getRunAt(), ra.getString("FRUNAT"));
        assertEquals(a.getInstanceId(), ra.getString("FINSTANCEID"));
        assertEquals("BIZ", ra.getString("FJOBTYPE"));
        assertEquals("1", ra.getString("FCANSTOP"));
        // FNUMBER holds the task's job id.
        assertEquals(a.getJobId(), ra.getString("FNUMBER"));
        assertEquals(5L, num(rb, "FGROUPID"));
        assertEquals("m1", rb.getString("FMESSAGEID"));
        assertEquals(at + 1000L, time(rb, "FSCHEDULETIME"));
        assertEquals("srv:1", rb.getString("FRUNAT"));
        assertEquals("i1", rb.getString("FINSTANCEID"));
        assertNull(taskRow(c.getId()).get("FSCHEDULETIME"));
        // The batch save and the single save both put the task into TaskCache.
        assertEquals(a.getScheduleId(), TaskCache.getTaskInfo(a.getId()).getScheduleId());
        assertNotNull(TaskCache.getTaskInfo(c.getId()));
    }

    @Test
    public void saveReportsTaskCreate() {
        RequestContext previous = RequestContext.get();
        // Starts the observability handler in master mode so that save reports a task-created
        // event. The finally block stops it and restores the caller's request context.
        ObservableLogHandler.start("master");
        try {
            // an account of its own, so only this save's event counts for it
            RequestContextCreator.createBatch("t-db", uid(), "1");
            TaskInfo t = task(uid(), uid(), "SCHEDULED");
            t.setJobType(JobType.BIZ);
            dao.save(t);
            // The top list holds exactly this account's one schedule, with a count of 1.
            List<SchTaskNumInfo> top = Top5ScheduleTaskNumFilter._getSchTaskNumList();
            assertEquals(1, top.size());
            assertEquals(t.getScheduleId(), top.get(0).getScheduleId());
            assertEquals(1, top.get(0).getNum());
        } finally {
            ObservableLogHandler.stop();
            RequestContext.copyAndSet(previous);
        }
    }

    @Test
    public void getReadsCacheFirstThenTheRowWithItsErrorReason() {
        TaskInfo a = task(uid(), uid(), "SCHEDULED"), b = task(uid(), null, "BEGIN"), c = task(uid(), null, "X");
        a.setData("cached");
        a.setJobType(JobType.REALTIME);
        a.setMessageId("m");
        a.setGroupId(3);
        dao.save(new TaskInfo[]{a, b, c});
        // The row changes behind the cache, and get still answers the cached "cached".
        exec("UPDATE T_SCH_TASK SET FDATA = 'row' WHERE FID = ?", a.getId());
        assertEquals("cached", dao.get(a.getId()).getData());
        // The seeded error row is joined in as the failure reason once the cache no longer holds
        // the task.
        exec("INSERT INTO T_SCH_ERRORJOB (FTASKID, FERRORREASON) VALUES (?, 'why')", a.getId());
        TaskCache.clearCache(a.getId());
        TaskCache.clearCache(c.getId());
        TaskInfo r = dao.get(a.getId());
        assertEquals("row", r.getData());
        assertEquals("why", r.getFailureReason());
        assertEquals(JobType.REALTIME, r.getJobType());
        assertEquals(3L, r.getGroupId());
        assertEquals("m", r.getMessageId());
        assertEquals(a.getScheduleId(), r.getScheduleId());
        assertEquals(a.getDispachTime(), r.getDispachTime());
        assertNull(dao.get(uid()).getId());
        // The list form returns tasks in the requested order, here c, b, a.
        List<String> ids = Arrays.asList(c.getId(), b.getId(), a.getId());
        List<TaskInfo> list = dao.get(ids);
        assertEquals(ids, list.stream().map(TaskInfo::getId).collect(Collectors.toList()));
        assertEquals("row", list.get(2).getData());
        // A null id list gives an empty list.
        assertTrue(dao.get((List<String>) null).isEmpty());
    }

    @Test
    public void updateStatusGuardsReadyAndBegin() {
        TaskInfo a = task(uid(), null, "SCHEDULED"), b = task(uid(), null, "SCHEDULED");
        TaskInfo c = task(uid(), null, "ABORTED"), d = task(uid(), null, "ABORTED");
        dao.save(new TaskInfo[]{a, b, c, d});
        String id = a.getId();
        // SCHEDULED to READY succeeds and stamps this executor's name as run-at, in the row and in
        // what get returns.
        assertTrue(dao.updateStatus(id, "READY"));
        assertEquals(ZkConfig.getExecutorServerName(), taskRow(id).getString("FRUNAT"));
        assertEquals(ZkConfig.getExecutorServerName(), dao.get(id).getRunAt());
        // A task already READY refuses READY again.
        assertFalse(dao.updateStatus(id, "READY"));
        // BEGIN stamps FRUNTIME, and get then shows a positive run time.
        assertTrue(dao.updateStatus(id, "BEGIN"));
        assertNotNull(taskRow(id).get("FRUNTIME"));
        assertEquals("BEGIN", dao.get(id).getStatus());
        assertTrue(dao.get(id).getRunTime() > 0);
        // A BEGIN task refuses both BEGIN and READY, and the row stays BEGIN.
        assertFalse(dao.updateStatus(id, "BEGIN") || dao.updateStatus(id, "READY"));
        assertEquals("BEGIN", taskRow(id).getString("FSTATUS"));
        // READY is not required before BEGIN. ABORTED tasks accept READY and BEGIN.
        assertTrue(dao.updateStatus(b.getId(), "BEGIN") && dao.updateStatus(c.getId(), "READY"));
        assertTrue(dao.updateStatus(d.getId(), "BEGIN"));
    }

    @Test
    public void updateStatusEndStampsTimesKeepsDescriptionAndClearsCache() {
        JobInfo job = DbJobDaoTest.job(JobType.BIZ, "x.X");
        // x's job exists, while gone's job id matches no job row.
        new DbJobDao().save(job);
        TaskInfo a = task(uid(), null, "SCHEDULED"), b = task(uid(), null, "SCHEDULED"), c = task(uid(), null, "BEGIN");
        TaskInfo s = task(uid(), null, "BEGIN"), x = task(job.getId(), null, "BEGIN"), gone = task(uid(), null, "BEGIN");
        x.setJobType(JobType.BIZ);
        gone.setJobType(JobType.BIZ);
        dao.save(new TaskInfo[]{a, b, c, s, x, gone});
        // COMPLETED sets progress 100, end time and a cost of at least 1 for a run far shorter
        // than a second, and drops the cached task.
        assertTrue(dao.updateStatus(a.getId(), "BEGIN") && dao.updateStatus(a.getId(), "COMPLETED"));
        Row r = taskRow(a.getId());
        assertEquals(100L, num(r, "FPROGRESS"));
        assertNotNull(r.get("FENDTIME"));
        assertTrue(num(r, "FCOSTTIME") >= 1L);
        assertNull(TaskCache.getTaskInfo(a.getId()));
        // FAILED straight from SCHEDULED stamps neither end time nor cost.
        assertTrue(dao.updateStatus(b.getId(), "FAILED"));
        assertNull(taskRow(b.getId()).get("FENDTIME"));
        assertNull(taskRow(b.getId()).get("FCOSTTIME"));
        TaskCache.clearCache(c.getId());
        // The run time is set 125300 ms back, and the cost must be at least 125 and under 10000,
        // so FCOSTTIME counts seconds.
        dao.updateRuntime(c.getId(), System.currentTimeMillis() - 125300L);
        assertTrue(dao.updateStatus(c.getId(), "TIMEOUT"));
        long cost = num(taskRow(c.getId()), "FCOSTTIME");
        assertTrue(cost >= 125L && cost < 10000L);
        // The three-argument form stores its text in FSTATUSDESC. ABORTED also drops x's cached
        // task.
        assertTrue(dao.updateStatus(s.getId(), "SKIP", "skipped") && dao.updateStatus(x.getId(), "ABORTED", "gone"));
        assertEquals("skipped", taskRow(s.getId()).getString("FSTATUSDESC"));
        assertEquals("gone", taskRow(x.getId()).getString("FSTATUSDESC"));
        assertNull(TaskCache.getTaskInfo(x.getId()));
        // a task whose job row is gone is aborted all the same
        assertTrue(dao.updateStatus(gone.getId(), "ABORTED"));
    }

    @Test
    public void updateStatusFollowsRetryRowGroupRules() {
        // A job allowing two retries, routed RAMDOM, in group 9, with a batch of one. It has a
        // retry row with status "1".
        JobInfo u = retryJob(2, RouteMode.RAMDOM, 9, 1);
        TaskInfo[] ut = tasks(u, "RAMDOM", 2);
        // BEGIN on a task sets the row to "0", COMPLETED sets it to "2", and ABORTED of the job's
        // other task returns it to "1".
        assertTrue(dao.updateStatus(ut[0].getId(), "BEGIN"));
        assertEquals("0", retryRow(u).getString("FSTATUS"));
        dao.updateStatus(ut[0].getId(), "COMPLETED");
        assertEquals("2", retryRow(u).getString("FSTATUS"));
        dao.updateStatus(ut[1].getId(), "ABORTED");
        assertEquals("1", retryRow(u).getString("FSTATUS"));
        // a job without retries leaves its row alone
        JobInfo none = retryJob(0, RouteMode.RAMDOM, 0, 1);
        dao.updateStatus(tasks(none, "RAMDOM", 1)[0].getId(), "BEGIN");
        // The row keeps the "1" written by RetrySaveFailureJobInfo.
        assertEquals("1", retryRow(none).getString("FSTATUS"));
        // a sharded group completes only when all of its batch has
        JobInfo g = retryJob(2, RouteMode.SHARDINGTASK, 7, 2);
        TaskInfo[] gt = tasks(g, "SHARDINGTASK", 2);
        assertTrue(dao.updateStatus(gt[0].getId(), "BEGIN") && dao.updateStatus(gt[1].getId(), "BEGIN"));
        // A SHARDINGTASK job's retry row has FRUNMODE "2".
        assertEquals("2", retryRow(g).getString("FRUNMODE"));
        assertEquals("0", retryRow(g).getString("FSTATUS"));
        dao.updateStatus(gt[0].getId(), "COMPLETED");
        // With a batch of two, one completion sets the row to "1", and only the second sets it to
        // "2".
        assertEquals("1", retryRow(g).getString("FSTATUS"));
        dao.updateStatus(gt[1].getId(), "COMPLETED");
        assertEquals("2", retryRow(g).getString("FSTATUS"));
        // another grouped row: BEGIN with no retries left fails it, COMPLETED restores the job's retries
        JobInfo o = retryJob(3, RouteMode.RAMDOM, 4, 1);
        TaskInfo[] ot = tasks(o, null, 1);
        // Leaves no retries while the row is marked running.
        exec("UPDATE T_SCH_RETRYJOB SET FRETRYTIME = 0, FSTATUS = '0' WHERE FJOBID = ?", o.getId());
        dao.updateStatus(ot[0].getId(), "BEGIN");
        assertEquals("1", retryRow(o).getString("FSTATUS"));
        dao.updateStatus(ot[0].getId(), "COMPLETED");
        assertEquals("2", retryRow(o).getString("FSTATUS"));
        // FRETRYTIME goes back to the job's 3.
        assertEquals("3", retryRow(o).getString("FRETRYTIME"));
    }

    @Test
    public void stopFlagAndProgressStoredAs99() {
        TaskInfo t = task(uid(), null, "BEGIN");
        dao.save(t);
        String id = t.getId();
        assertFalse(dao.isStop(id));
        dao.setStop(id);
        assertTrue(dao.isStop(id));
        // Progress, description and data reach only the cached task, so the row's FPROGRESS is
        // still 0.
        dao.updateProgress(id, 40, "half", Collections.singletonMap("k", 1));
        TaskInfo cached = dao.get(id);
        assertEquals(40, cached.getProgress());
        assertEquals("half", cached.getStatusDesc());
        assertTrue(cached.getData().contains("\"k\""));
        assertEquals(0L, num(taskRow(id), "FPROGRESS"));
        // A progress of 100 is written as 99 to both the cache and the row; in these tests a
        // stored 100 comes from COMPLETED or from updatesWriteTheirColumns.
        dao.updateProgress(id, 100);
        assertEquals(99, dao.get(id).getProgress());
        assertEquals(99L, num(taskRow(id), "FPROGRESS"));
    }

    @Test
    public void updatesWriteTheirColumns() {
        TaskInfo t = task(uid(), null, "READY");
        dao.save(t);
        String id = t.getId();
        long run = System.currentTimeMillis() - 5000L;
        dao.updateRunAt(id, "srv:9", "ins9", "trace9");
        dao.updateCustomData(id, Collections.singletonMap("a", 1));
        dao.updateRuntime(id, run);
        dao.updateEndTime(id, run + 2000L);
        Row r = taskRow(id);
        assertEquals("srv:9", r.getString("FRUNAT"));
        assertEquals("ins9", r.getString("FINSTANCEID"));
        assertEquals("trace9", r.getString("FTRACEID"));
        // updateRunAt also moves this READY task to BEGIN, besides setting run-at, instance and
        // trace id.
        assertEquals("BEGIN", r.getString("FSTATUS"));
        assertTrue(r.getString("FDATA").contains("\"a\""));
        assertEquals(run, time(r, "FRUNTIME"));
        assertEquals(run + 2000L, time(r, "FENDTIME"));
        // The task was saved READY with no progress set, yet after these calls the row shows 100.
        assertEquals(100L, num(r, "FPROGRESS"));
    }

    @Test
    public void deletesByJobAndBySchedule() throws InterruptedException {
        String j1 = uid(), j2 = uid(), s = uid(), ja = uid(), jb = uid(), sc = uid();
        dao.save(new TaskInfo[]{task(j1, null, "X"), task(j1, s, "X"), task(j2, s, "X"), task(ja, null, "X"),
            task(jb, null, "X"), task(jb, uid(), "X")});
        // j1 has two tasks, one of them on schedule s, and both go. That leaves j2's task as the
        // only one on s.
        assertEquals(2, dao.deleteTaskByJobId(j1));
        assertEquals(1, dao.deleteTaskByScheduleId(s));
        // A blank job id and a null schedule id each delete nothing.
        assertEquals(0, dao.deleteTaskByJobId(" ") + dao.deleteTaskByScheduleId(null));
        // Links schedule sc to job jb. Deleting by sc then removes all of jb's tasks, including
        // one whose own schedule id is a different one.
        exec("INSERT INTO T_SCH_SCHEDULE (FID, FJOBID) VALUES (?, ?)", sc, jb);
        dao.asynDeleteTaskByJobId(ja);
        dao.asynDeleteTaskByScheduleId(sc);
        // The deletes run asynchronously, so the loop polls every 50 ms and fails after 20
        // seconds.
        long end = System.currentTimeMillis() + 20000L;
        while (count("T_SCH_TASK WHERE FJOBID IN (?, ?)", ja, jb) > 0) {
            assertTrue("tasks not deleted", System.currentTimeMillis() < end);
            Thread.sleep(50L);
        }
    }

    /**
     * The batch size is passed as the job's execute time. RetrySaveFailureJobInfo writes the job's
     * retry row, which starts at status "1".
     */
    private JobInfo retryJob(int retries, RouteMode mode, long group, int batch) {
        JobInfo j = DbJobDaoTest.job(JobType.BIZ, "x.X");
        j.setRetryTime(retries);
        j.setRouteMode(mode);
        j.setGroupId(group);
        j.setExecuteTime(batch);
        j.setScheduleId(uid());
        new DbJobDao().save(j);
        DbJobOperation.RetrySaveFailureJobInfo(j);
        return j;
    }

    /**
     * Builds n SCHEDULED tasks that share the job's schedule, group and the given route mode, and
     * saves them as one batch.
     */
    private TaskInfo[] tasks(JobInfo j, String routeMode, int n) {
        TaskInfo[] ts = new TaskInfo[n];
        for (int i = 0; i < n; i++) {
            ts[i] = task(j.getId(), j.getScheduleId(), "SCHEDULED");
            ts[i].setGroupId(j.getGroupId());
            ts[i].setRouteMode(routeMode);
        }
        dao.save(ts);
        return ts;
    }

    private static Row retryRow(JobInfo j) {
        return row("SELECT * FROM T_SCH_RETRYJOB WHERE FSCHEDULEID = ? AND FJOBID = ?", j.getScheduleId(), j.getId());
    }

    /**
     * Each task gets a fresh id and a dispatch time of now.
     */
    private static TaskInfo task(String jobId, String scheduleId, String status) {
        TaskInfo t = new TaskInfo();
        t.setId(uid());
        t.setJobId(jobId);
        t.setScheduleId(scheduleId);
        t.setStatus(status);
        t.setDispachTime(System.currentTimeMillis());
        return t;
    }

    private static Row taskRow(String id) {
        return row("SELECT * FROM T_SCH_TASK WHERE FID = ?", id);
    }

    /**
     * Reads any numeric column type as a long.
     */
    private static long num(Row r, String column) {
        return ((Number) r.get(column)).longValue();
    }

    /**
     * Reads a timestamp column as epoch milliseconds.
     */
    private static long time(Row r, String column) {
        return ((Timestamp) r.get(column)).getTime();
    }
}
