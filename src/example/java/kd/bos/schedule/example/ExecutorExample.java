/*
 * Starts an in-process ZooKeeper, points the scheduler at it, then starts the executor and after
 * it the master service. Two jobs then run one after the other, and the error-job row count is
 * printed at the end. runJob does the master's side of each run: it stores the job and a SCHEDULED
 * task, publishes the job message, then polls the task row until it reaches an end status or about
 * 20 seconds pass. The system property is set before both start calls, and each runJob blocks
 * until its task finishes or the wait runs out.
 */
package kd.bos.schedule.example;

import java.util.Map;

import org.apache.curator.test.TestingServer;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.api.TaskStatusConstant;
import kd.bos.schedule.dao.dbImpl.DbJobDao;
import kd.bos.schedule.dao.dbImpl.DbTaskDAO;
import kd.bos.schedule.executor.ScheduleExecutor;
import kd.bos.schedule.message.mq.MQHelper;
import kd.bos.schedule.server.ScheduleService;

/**
 * Runs one executor in this JVM and does the host's and the master's part around it: two jobs, one
 * whose handler completes and one whose handler throws, each printed as its final task row.
 */
public class ExecutorExample {

    /**
     * Returns normally, so the executor's handle call sees no exception for this job.
     */
    public static class CompletingHandler implements MessageHandler {
        @Override
        public void handle(MessageInfo message) {
            System.out.println("handler ran for task " + message.getTaskId());
        }
    }

    /**
     * Throws on every call, so each run of this job ends with an exception from handle.
     */
    public static class FailingHandler implements MessageHandler {
        @Override
        public void handle(MessageInfo message) {
            throw new IllegalStateException("the job's work failed");
        }
    }

    public static void main(String[] args) throws Exception {
        // TestingServer(true) starts at once; try-with-resources closes it once the block ends.
        try (TestingServer zookeeper = new TestingServer(true)) {
            // Points the scheduler's ZooKeeper setting at the test server; it must come before the
            // start calls below.
            System.setProperty("Schedule.zk.server", zookeeper.getConnectString());
            ScheduleExecutor.start();
            ScheduleService.start();
            System.out.println(runJob(CompletingHandler.class));
            System.out.println(runJob(FailingHandler.class));
            // Read after both jobs, so the count includes any error rows left by the failing job.
            System.out.println("error-job rows: " + DB.query(DBRoute.basedata,
                    "SELECT COUNT(*) FROM T_SCH_ERRORJOB", new SqlParameter[0], rs -> rs.next() ? rs.getInt(1) : 0));
        }
        // Exit ends the JVM even if the started services still hold running threads.
        System.exit(0);
    }

    /** Saves a job and its SCHEDULED task as the master would, publishes the job message, waits for the end. */
    static Map<String, Object> runJob(Class<? extends MessageHandler> handler) throws InterruptedException {
        // No id is set here; job.getId() is read only after save below.
        JobInfo job = new JobInfo();
        job.setTaskClassname(handler.getName());
        job.setRunByLang(Lang.from("zh_CN"));
        new DbJobDao().save(job);

        TaskInfo task = new TaskInfo();
        // Task ids are strings, so the generated long id is turned into text.
        task.setId(String.valueOf(DB.genLongId("T_SCH_TASK")));
        task.setJobId(job.getId());
        task.setJobType(job.getJobType());
        // SCHEDULED is not an end status, so the poll loop below waits for the executor to move it
        // on.
        task.setStatus(TaskStatusConstant.SCHEDULED);
        task.setDispachTime(System.currentTimeMillis());
        DbTaskDAO taskDao = new DbTaskDAO();
        taskDao.save(task);

        // The job copy that travels in the message carries the task id as well as the message
        // itself.
        job.setTaskId(task.getId());
        MessageInfo message = new MessageInfo();
        message.setTaskId(task.getId());
        message.setMessageType(MessageType.BIZJOB);
        message.setJobInfo(job);
        // Sent as JSON, so on the receiving side getJobInfo holds a JSONObject or String until
        // fetchJobInfo parses it.
        MQHelper.getJobMessagePulisher(message).publish(SerializationUtils.toJsonString(message));

        // Up to 200 checks 100 ms apart, about 20 s in all; if no end status comes, the row is
        // still read and returned as it stands.
        for (int i = 0; i < 200 && !TaskStatusConstant.isEnd(taskDao.get(task.getId()).getStatus()); i++) {
            Thread.sleep(100);
        }
        return DB.query(DBRoute.basedata, "SELECT FID, FSTATUS, FPROGRESS, FCOSTTIME, FRUNAT FROM T_SCH_TASK WHERE FID = ?",
                new SqlParameter[] { new SqlParameter(":FID", java.sql.Types.VARCHAR, task.getId()) }, rs -> {
                    // LinkedHashMap keeps the SELECT's column order when the row is printed.
                    Map<String, Object> row = new java.util.LinkedHashMap<>();
                    // If no row matches, an empty map is returned.
                    if (rs.next()) {
                        for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                            row.put(rs.getMetaData().getColumnName(c), rs.getObject(c));
                        }
                    }
                    return row;
                });
    }
}
