/*
 * Exercises JobProcessor directly on the test thread, bypassing the queue. run optionally saves a
 * task row with a chosen initial status, wraps the job in a message, runs a JobProcessor with
 * CodeHandler and then polls T_SCH_TASK until the status is an end status. CodeHandler records
 * every task id it receives in the shared ran set and throws according to the job's "code"
 * parameter. Tests therefore read both whether the handler ran and which status and status
 * description the task ended in. The task-status consumer is started once before any test.
 */
package kd.bos.schedule.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Types;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.StrategyType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.api.TaskStatusConstant;
import kd.bos.schedule.dao.dbImpl.DbJobDao;
import kd.bos.schedule.dao.dbImpl.DbTaskDAO;
import kd.bos.schedule.dao.dbImpl.TaskCache;
import kd.bos.schedule.executor.ExecutorObjectFactory;
import kd.bos.schedule.message.mq.MQHelper;

public class JobProcessorTest {

    /**
     * Static and concurrent so that every handler instance, whichever thread runs it, records into
     * one set. Task ids are freshly generated, so the set is never cleared between tests.
     */
    static final Set<String> ran = ConcurrentHashMap.newKeySet();

    /** Throws what the job's "code" parameter names: FAIL, or a KDException error code. */
    public static class CodeHandler implements MessageHandler {
        @Override
        public void handle(MessageInfo message) {
            // Recorded before any throw, so a failing run still counts as having reached the
            // handler.
            ran.add(message.getTaskId());
            // job(null) never sets params, so a null map has to be handled here.
            Object code = message.fetchJobInfo().getParams() == null ? null : message.fetchJobInfo().getParams().get("code");
            if ("FAIL".equals(code)) {
                throw new IllegalStateException("boom");
            }
            // Any other code becomes a KDException carrying that string as its error code; the
            // processor maps it to an end status.
            if (code != null) {
                throw new KDException(new ErrorCode((String) code, "by handler"));
            }
        }
    }

    private final DbJobDao jobDao = new DbJobDao();
    private final DbTaskDAO taskDao = new DbTaskDAO();

    @BeforeClass
    public static void startMaster() {
        MQHelper.startTaskStatusConsumer("kd.bos.schedule.server.messagecustomer.TaskStatusMessageCustomer");
    }

    static JobInfo job(String code) {
        JobInfo job = new JobInfo();
        job.setTaskClassname(CodeHandler.class.getName());
        job.setRunByLang(Lang.from("zh_CN"));
        if (code != null) {
            job.setParams(Collections.<String, Object>singletonMap("code", code));
        }
        return job;
    }

    /**
     * A null initialStatus saves no task row at all. A job with no type is saved as BIZ. Returns
     * the generated task id.
     */
    private String run(JobInfo job, MessageType type, String initialStatus) throws InterruptedException {
        String taskId = String.valueOf(DB.genLongId("T_SCH_TASK"));
        if (initialStatus != null) {
            TaskInfo task = new TaskInfo();
            task.setId(taskId);
            task.setJobId(job.getId());
            task.setJobType(job.getJobType() == null ? JobType.BIZ : job.getJobType());
            task.setStatus(initialStatus);
            taskDao.save(task);
        }
        job.setTaskId(taskId);
        MessageInfo message = new MessageInfo();
        message.setTaskId(taskId);
        message.setMessageType(type);
        message.setJobInfo(job);
        JobProcessor processor = new JobProcessor();
        processor.setMessage(message);
        processor.setObjectFactory(new ExecutorObjectFactory());
        processor.setHandler(new CodeHandler());
        processor.run();
        // Same polling bound as elsewhere: 200 steps of 100 ms, about 20 s.
        for (int i = 0; i < 200 && !TaskStatusConstant.isEnd(status(taskId)[0]); i++) {
            Thread.sleep(100);
        }
        return taskId;
    }

    /**
     * Returns {status, status description} for the task; both are null when no row exists.
     */
    static String[] status(String taskId) {
        return DB.query(DBRoute.basedata, "SELECT FSTATUS, FSTATUSDESC FROM T_SCH_TASK WHERE FID = ?",
                new SqlParameter[] { new SqlParameter(":FID", Types.VARCHAR, taskId) },
                rs -> rs.next() ? new String[] { rs.getString(1), rs.getString(2) } : new String[2]);
    }

    @Test
    public void deletedOrDisabledScheduleOrJobSkipsWithoutRunningTheHandler() throws Exception {
        String enabledSchedule = String.valueOf(DB.genLongId("T_SCH_SCHEDULE"));
        String disabledSchedule = String.valueOf(DB.genLongId("T_SCH_SCHEDULE"));
        // One enabled ('1') and one disabled ('0') schedule row.
        DB.execute(DBRoute.basedata, "INSERT INTO T_SCH_SCHEDULE (FID, FSTATUS) VALUES (?, '1'), (?, '0')", new SqlParameter[] {
                new SqlParameter(":FID", Types.VARCHAR, enabledSchedule), new SqlParameter(":FID", Types.VARCHAR, disabledSchedule) });
        JobInfo disabledJob = job(null);
        disabledJob.setEnable(false);
        jobDao.save(disabledJob);
        // Each row is {schedule id, job, expected description}. "404" is never inserted, so it
        // reads as a deleted schedule. An unsaved job under the enabled schedule reads as a
        // deleted job. The saved disabled job gives the job-disabled case.
        Object[][] cases = { { "404", job(null), "SKIP_BY_SCH_DEL" }, { disabledSchedule, job(null), "SKIP_BY_SCH_DISABLE" },
                { enabledSchedule, job(null), "SKIP_BY_JOB_DEL" }, { enabledSchedule, disabledJob, "SKIP_BY_JOB_DISABLE" } };
        for (Object[] c : cases) {
            JobInfo job = (JobInfo) c[1];
            job.setScheduleId((String) c[0]);
            job.setFromScheduler(true);
            // Only jobs without an id get one; that id comes from the sequence and never reaches
            // the job table.
            if (job.getId() == null) {
                job.setId(String.valueOf(DB.genLongId("T_SCH_JOB")));
            }
            String taskId = run(job, MessageType.BIZJOB, "SCHEDULED");
            // The expected description doubles as the assertion message, so a failure names its
            // case.
            assertEquals((String) c[2], "SKIP", status(taskId)[0]);
            assertEquals(c[2], status(taskId)[1]);
            assertFalse(ran.contains(taskId));
        }
    }

    @Test
    public void serialJobSkipsWhileAnotherTaskHoldsItsLock() throws Exception {
        JobInfo job = job(null);
        job.setRunConcurrently(false);
        jobDao.save(job);
        // The lock uses the same key the processor computes for the job, and tryLock(0) takes it
        // at once. The processor then finds it held, and try-with-resources releases it
        // afterwards.
        try (DLock other = DLock.create(JobProcessor.getJobLockKey(job), "another task")) {
            assertTrue(other.tryLock(0L));
            String taskId = run(job, MessageType.BIZJOB, "SCHEDULED");
            assertEquals("SKIP", status(taskId)[0]);
            assertEquals("SKIP_RUNORDER_SERIAL", status(taskId)[1]);
            assertFalse(ran.contains(taskId));
        }
    }

    @Test
    public void coverStrategyStopsThePreviousTaskAndRunsTheNewOne() throws Exception {
        JobInfo job = job(null);
        job.setRunConcurrently(false);
        job.setStrategy(StrategyType.COVERBEFORETASK.getValue());
        jobDao.save(job);
        String previous = String.valueOf(DB.genLongId("T_SCH_TASK"));
        // Registers a made-up earlier task under the job's lock key. The cover strategy must stop
        // it, run the new task and leave the new task id in the cache.
        TaskCache.putTaskId(JobProcessor.getJobLockKey(job), previous);
        String taskId = run(job, MessageType.BIZJOB, "SCHEDULED");
        assertTrue(taskDao.isStop(previous));
        assertTrue(ran.contains(taskId));
        assertEquals("COMPLETED", status(taskId)[0]);
        assertEquals(taskId, TaskCache.getTaskId(JobProcessor.getJobLockKey(job)));
    }

    @Test
    public void handlerErrorsEndInTheirStatus() throws Exception {
        // Error code to expected end status; "OTHER" stands for any code without its own mapping
        // and ends as FAILED.
        String[][] cases = { { "TASK_STOPED_BY_USER", "ABORTED" }, { "TASK_SKIP", "SKIP" }, { "TASK_TIMEOUT", "TIMEOUT" }, { "OTHER", "FAILED" } };
        for (String[] c : cases) {
            JobInfo job = job(c[0]);
            jobDao.save(job);
            assertEquals(c[0], c[1], status(run(job, MessageType.BIZJOB, "SCHEDULED"))[0]);
        }
        // The realtime job gets an id but is never saved here. The test still expects it to exist
        // afterwards, along with exactly one T_SCH_ERRORJOB row for the task.
        JobInfo realtime = job("FAIL");
        realtime.setJobType(JobType.REALTIME);
        realtime.setId(String.valueOf(DB.genLongId("T_SCH_JOB")));
        String taskId = run(realtime, MessageType.REALTIMEJOB, "SCHEDULED");
        assertEquals("FAILED", status(taskId)[0]);
        assertTrue(jobDao.isExist(realtime.getId()));
        int errors = DB.query(DBRoute.basedata, "SELECT COUNT(*) FROM T_SCH_ERRORJOB WHERE FTASKID = ?",
                new SqlParameter[] { new SqlParameter(":FTASKID", Types.VARCHAR, taskId) }, rs -> rs.next() ? rs.getInt(1) : 0);
        assertEquals(1, errors);
    }

    @Test
    public void taskThatBeginMayNotTakeIsDropped() throws Exception {
        JobInfo job = job(null);
        jobDao.save(job);
        // The task is already COMPLETED before the run, so the processor must not take it: the
        // handler never sees it and the status stays unchanged.
        String taskId = run(job, MessageType.BIZJOB, "COMPLETED");
        assertFalse(ran.contains(taskId));
        assertEquals("COMPLETED", status(taskId)[0]);
    }

    @Test
    public void broadcastStoresItsTaskAndWorkflowDeletesItsJob() throws Exception {
        JobInfo broadcast = job(null);
        jobDao.save(broadcast);
        // No task row exists beforehand, yet a COMPLETED row is expected afterwards.
        String taskId = run(broadcast, MessageType.BROADCASTJOB, null);
        assertTrue(ran.contains(taskId));
        assertEquals("COMPLETED", status(taskId)[0]);

        JobInfo workflow = job(null);
        workflow.setJobType(JobType.WORKFLOW);
        jobDao.save(workflow);
        assertEquals("COMPLETED", status(run(workflow, MessageType.WorkFlowJOB, "SCHEDULED"))[0]);
        // After a successful run the workflow job must no longer exist.
        assertFalse(jobDao.isExist(workflow.getId()));
    }
}
