/*
 * Runs whole jobs end to end: an embedded ZooKeeper test server is started, the schedule ZooKeeper
 * property is pointed at it, and then the executor and the schedule service are started. runJob
 * saves a job and a SCHEDULED task, publishes the BIZJOB message through MQHelper and polls the
 * task store until the task reaches an end status. trace reads the cache trace log of a schedule
 * back as sorted strings. Class setup has to finish before either test, since both rely on the
 * started executor, and class teardown puts the ZooKeeper property back as it was.
 */
package kd.bos.schedule.executor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Map;
import java.util.TreeMap;

import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.api.TaskStatusConstant;
import kd.bos.schedule.dao.dbImpl.DbJobDao;
import kd.bos.schedule.dao.dbImpl.DbTaskDAO;
import kd.bos.schedule.message.JobProcessorTest;
import kd.bos.schedule.message.mq.MQHelper;
import kd.bos.schedule.next.ClientObservableUtils;
import kd.bos.schedule.next.observable.ExeMachineObservableInfo;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;

public class ScheduleExecutorTest {

    /**
     * Value of Schedule.zk.server from before setup, kept so stop can restore it or clear it.
     */
    private static String server;
    private static TestingServer zookeeper;
    private final DbTaskDAO taskDao = new DbTaskDAO();

    @BeforeClass
    public static void start() throws Exception {
        server = System.getProperty("Schedule.zk.server");
        zookeeper = new TestingServer(true);
        // Set before the two start calls so they see the embedded server's address rather than the
        // earlier one.
        System.setProperty("Schedule.zk.server", zookeeper.getConnectString());
        ScheduleExecutor.start();
        ScheduleService.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // A null saved value means the property was absent; System.setProperty rejects null, so it
        // is cleared instead.
        if (server == null) {
            System.clearProperty("Schedule.zk.server");
        } else {
            System.setProperty("Schedule.zk.server", server);
        }
        zookeeper.close();
    }

    /** Saves a job of that schedule and its SCHEDULED task, publishes the job message and waits for the task's end. */
    private TaskInfo runJob(String scheduleId) throws Exception {
        JobInfo job = new JobInfo();
        job.setTaskClassname(JobProcessorTest.CodeHandler.class.getName());
        job.setRunByLang(kd.bos.lang.Lang.from("zh_CN"));
        job.setScheduleId(scheduleId);
        new DbJobDao().save(job);
        TaskInfo task = new TaskInfo();
        task.setId(String.valueOf(DB.genLongId("T_SCH_TASK")));
        task.setJobId(job.getId());
        task.setJobType(job.getJobType());
        task.setStatus(TaskStatusConstant.SCHEDULED);
        taskDao.save(task);
        // Set after the task is saved, so the job inside the published message carries the new
        // task id.
        job.setTaskId(task.getId());
        MessageInfo message = new MessageInfo();
        message.setTaskId(task.getId());
        message.setMessageType(MessageType.BIZJOB);
        message.setTenantId("t");
        message.setAccountId("a");
        message.setJobInfo(job);
        MQHelper.getJobMessagePulisher(message).publish(SerializationUtils.toJsonString(message));

        // Polls every 100 ms, at most 200 times (about 20 s). On timeout it returns the task as it
        // stands, so a hung run fails on the status assertion rather than with an exception.
        for (int i = 0; i < 200 && !TaskStatusConstant.isEnd(taskDao.get(task.getId()).getStatus()); i++) {
            Thread.sleep(100);
        }
        return taskDao.get(task.getId());
    }

    /**
     * Trace keys and values come back as byte arrays; decoding them into a TreeMap gives a sorted
     * key order that can be compared as a string.
     */
    private static Map<String, String> trace(String scheduleId) {
        Map<String, String> m = new TreeMap<>();
        ClientObservableUtils.getTraceLog("t", "a", scheduleId)
                .forEach((k, v) -> m.put(new String((byte[]) k, UTF_8), new String((byte[]) v, UTF_8)));
        return m;
    }

    @Test
    public void publishedJobMessageRunsAndCompletesItsTask() throws Exception {
        // The executor must have registered its own name among the children of the executor server
        // path.
        assertTrue(ActiveKeyValueStore.create().getChildren(ZkConfig.getExecutorServerPath())
                .contains(ZkConfig.getExecutorServerName()));
        // The host part of the registered name (before the colon) must belong to a local,
        // non-loopback network interface.
        InetAddress host = InetAddress.getByName(ZkConfig.getExecutorServerName().split(":")[0]);
        assertTrue(NetworkInterface.getByInetAddress(host) != null && !host.isLoopbackAddress());

        TaskInfo done = runJob(null);
        assertEquals("COMPLETED", done.getStatus());
        assertEquals(100, done.getProgress());
        // runAt records the executor name that took the task.
        assertEquals(ZkConfig.getExecutorServerName(), done.getRunAt());
        assertTrue(ExeMachineObservableInfo.inQueueOneMin.get() > 0 && ExeMachineObservableInfo.outQueueOneMin.get() > 0);
    }

    @Test
    public void anOpenTraceCollectsTheStagesOfItsScheduleTasks() throws Exception {
        // nanoTime makes the schedule id unique, so trace entries from earlier runs cannot mix in.
        String traced = "S" + System.nanoTime();
        ClientObservableUtils.openTrace("t", "a", traced, true);
        String first = runJob(traced).getId();
        // This schedule id only starts with the traced one; it checks that the trace is keyed by
        // the exact id.
        runJob(traced + "other");
        // The trace entry can appear after runJob has already seen the end status, so this waits
        // for the completion key separately.
        for (int i = 0; i < 200 && !trace(traced).containsKey(first + "$completeTaskSuccess"); i++) {
            Thread.sleep(100);
        }
        Map<String, String> log = trace(traced);
        // Exactly three keys. A numeric task id sorts before "ENABLE_TRACE" because digits precede
        // 'E', and "$beginExecuteTask" precedes "$completeTaskSuccess", giving this order.
        assertEquals("[" + first + "$beginExecuteTask, " + first + "$completeTaskSuccess, ENABLE_TRACE]", log.keySet().toString());
        // The values are millisecond-style numbers parsed as longs; the begin stage must not be
        // later than the completion.
        assertTrue(Long.parseLong(log.get(first + "$beginExecuteTask")) <= Long.parseLong(log.get(first + "$completeTaskSuccess")));

        ClientObservableUtils.openTrace("t", "a", traced, false);
        runJob(traced);
        // With the trace closed, the new run adds no entries, and the earlier ones are kept, so
        // the count stays at three.
        assertEquals(3, trace(traced).size());
    }
}
