/*
 * Exercises the static ClientObservableUtils helpers against an embedded ZooKeeper, the database
 * and the distributed cache. Class setup saves four properties and points the schedule ZooKeeper
 * server, the schedule path and configUrl at the embedded server, with the per-run ID in the
 * paths. Class teardown restores those properties. After each test, appSplit is restored and
 * ObservableLogHandler is stopped. The helpers build saved SCHEDULED tasks, messages for tenant
 * "t" and account "a", and jobs with fresh ids, and they turn trace logs and executor lists into
 * sorted values for exact comparison.
 */
package kd.bos.schedule.next;

import static java.nio.charset.StandardCharsets.UTF_8;
import static kd.bos.schedule.next.ClientObservableUtils.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Types;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.instance.Instance;
import kd.bos.lang.Lang;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ExecutorServerInfo;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.dao.dbImpl.DbTaskDAO;
import kd.bos.schedule.executor.ExecutorObjectFactory;
import kd.bos.schedule.message.JobProcessor;
import kd.bos.schedule.next.observable.ObservableLogHandler;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.zk.ZKFactory;

public class ClientObservableUtilsTest {

    /**
     * Base-36 nanoTime, so ZooKeeper paths and database ids from different runs do not collide.
     */
    private static final String ID = Long.toString(System.nanoTime(), 36);
    private static final String[] KEYS = {"Schedule.zk.server", "Schedule.zk.path", "configUrl", "appSplit"};
    private static final Map<String, String> saved = new HashMap<>();
    private static TestingServer zk;
    private final DbTaskDAO taskDao = new DbTaskDAO();

    @BeforeClass
    public static void startZk() throws Exception {
        for (String k : KEYS) {
            saved.put(k, System.getProperty(k));
        }
        zk = new TestingServer(true);
        System.setProperty("Schedule.zk.server", zk.getConnectString());
        System.setProperty("Schedule.zk.path", "/obsc" + ID);
        System.setProperty("configUrl", zk.getConnectString() + "/eye" + ID);
    }

    @AfterClass
    public static void stopZk() throws Exception {
        for (String k : KEYS) {
            restore(k);
        }
        zk.close();
    }

    @After
    public void reset() {
        restore("appSplit");
        ObservableLogHandler.stop();
    }

    private static void restore(String k) {
        if (saved.get(k) == null) {
            System.clearProperty(k);
        } else {
            System.setProperty(k, saved.get(k));
        }
    }

    private static byte[] b(String s) {
        return s.getBytes(UTF_8);
    }

    private static String trace(String sch) {
        Map<String, String> m = new TreeMap<>();
        // Decodes the byte-array trace entries into a TreeMap, whose toString gives keys in sorted
        // order.
        getTraceLog("t", "a", sch).forEach((k, v) -> m.put(new String((byte[]) k, UTF_8), new String((byte[]) v, UTF_8)));
        return m.toString();
    }

    /**
     * Also sets the job's task id, so message(job) has to be built after this call.
     */
    private TaskInfo task(JobInfo job) {
        TaskInfo t = new TaskInfo();
        t.setId(String.valueOf(DB.genLongId("T_SCH_TASK")));
        t.setJobId(job.getId());
        t.setJobType(job.getJobType());
        t.setStatus("SCHEDULED");
        t.setDispachTime(System.currentTimeMillis());
        taskDao.save(t);
        job.setTaskId(t.getId());
        return t;
    }

    private static MessageInfo message(JobInfo job) {
        MessageInfo m = new MessageInfo();
        m.setTaskId(job.getTaskId());
        m.setMessageType(MessageType.BIZJOB);
        m.setTenantId("t");
        m.setAccountId("a");
        m.setJobInfo(job);
        return m;
    }

    private static JobInfo job(JobType type) {
        JobInfo job = new JobInfo();
        job.setId("j" + DB.genLongId("T_SCH_JOB"));
        job.setJobType(type);
        job.setTaskClassname(Object.class.getName());
        job.setRunByLang(Lang.from("zh_CN"));
        return job;
    }

    private static Set<String> names(List<ExecutorServerInfo> list) {
        return list.stream().map(ExecutorServerInfo::getName).collect(Collectors.toCollection(TreeSet::new));
    }

    private static Set<String> set(String... s) {
        return new TreeSet<>(Arrays.asList(s));
    }

    @Test
    public void openTraceStartsAFreshTraceAndCloseKeepsItsFields() {
        String sch = "s" + ID;
        // Same cache name and "t$a$" key form that the trace helpers use.
        kd.bos.cache.DistributeSessionlessCache c = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("observable-tracelog", new DistributeCacheHAPolicy(true, true));
        // A stale field from before: opening must drop it and leave only ENABLE_TRACE=OPEN.
        // Closing later sets CLOSE and keeps the fields written in between.
        c.hset("t$a$" + sch, b("old"), b("1"));
        openTrace("t", "a", sch, true);
        assertEquals("{ENABLE_TRACE=OPEN}", trace(sch));
        c.hset("t$a$" + sch, b("step"), b("2"));
        openTrace("t", "a", sch, false);
        assertEquals("{ENABLE_TRACE=CLOSE, step=2}", trace(sch));
    }

    @Test
    public void detectTaskGoesToTheMasterAndAFailedSendMarksTheTaskFailed() throws Exception {
        ScheduleService.start();
        JobInfo sent = job(JobType.DETECT);
        TaskInfo detect = task(sent);
        MessageInfo completed = message(sent);
        completed.setStatus("COMPLETED");
        // While the service's master entry exists, the task of the sent COMPLETED detect message
        // ends as COMPLETED.
        sendDetectTask(completed);
        assertEquals("COMPLETED", taskDao.get(detect.getId()).getStatus());

        ActiveKeyValueStore store = ActiveKeyValueStore.create();
        // With the master entry deleted, sending has to throw, mark the task FAILED and write
        // exactly one error row for that task and job.
        store.delete(ZkConfig.getMasterServerPath());
        JobInfo lost = job(JobType.DETECT);
        TaskInfo t = task(lost);
        assertThrows(IllegalStateException.class, () -> sendDetectTask(message(lost)));
        assertEquals("FAILED", taskDao.get(t.getId()).getStatus());
        int errors = DB.query(DBRoute.of("sys"), "SELECT COUNT(*) FROM T_SCH_ERRORJOB WHERE FTASKID = ? AND FJOBID = ?",
                new SqlParameter[] {new SqlParameter(":t", Types.VARCHAR, t.getId()), new SqlParameter(":j", Types.VARCHAR, lost.getId())},
                rs -> rs.next() ? rs.getInt(1) : 0);
        assertEquals(1, errors);
        assertThrows(UnsupportedOperationException.class, () -> sendDelayTask(message(lost)));
    }

    @Test
    public void executorsAreFilteredByAccessTypeAndRouteApp() {
        ActiveKeyValueStore store = ActiveKeyValueStore.create();
        // Rows are {name, app id, accepted message types}. e1 takes BIZJOB only, e2 has an empty
        // list and e3 sets no list at all.
        String[][] regs = {{"e1", "app1", "[\"BIZJOB\"]"}, {"e2", "bos", "[]"}, {"e3", "app2", null}};
        for (String[] r : regs) {
            ExecutorServerInfo info = new ExecutorServerInfo();
            info.setName(r[0]);
            info.setAppIds(Collections.singleton(r[1]));
            if (r[2] != null) {
                info.getDetail().put("AccessJobMsgType", r[2]);
            }
            store.write(ZkConfig.getExecutorServerPath() + "/" + r[0], SerializationUtils.toJsonString(info));
        }
        JobInfo job = job(JobType.BIZ);
        job.setAppId("app1");
        assertEquals(set("e1", "e2", "e3"), names(queryExecutorServerStatus()));
        assertEquals(set("e1", "e2", "e3"), names(queryExecutorServerStatus("app1")));
        // With the access-type filter on, a BIZ job keeps e1 (lists BIZJOB) and e3 (no list) and
        // drops e2, whose empty list accepts nothing.
        assertEquals(set("e1", "e3"), names(queryExecutorServerStatus(job, true)));

        System.setProperty("appSplit", "true");
        // With app split on, only the executor registered for app1 answers an app1 query.
        assertEquals(set("e1"), names(queryExecutorServerStatus("app1")));
        // Adds a runtime row for a fresh app id with a fixed cloud id; routing that app then leads
        // to e2, the "bos" executor, and the access filter removes it again.
        DB.execute(DBRoute.of("sys"), "INSERT INTO T_META_APPRUNTIME (FAPPID, FCLOUDID) VALUES (?, '83bfebc8000008ac')",
                new SqlParameter[] {new SqlParameter(":a", Types.VARCHAR, "bosx" + ID)});
        job.setAppId("bosx" + ID);
        assertEquals(set("e2"), names(queryExecutorServerStatus(job, false)));
        assertEquals(set(), names(queryExecutorServerStatus(job, true)));
    }

    @Test
    public void logQueryFindsTheKeptLinesByTraceAndKeyword() {
        String kw = "kw" + ID;
        TraceIdUtil.setCurrentTraceId("tr" + ID);
        for (int i = 0; i < 3; i++) {
            LogFactory.getLog("obs").warn(kw + " {}", i);
        }
        // All three lines carry the keyword; with no trace id and no count, all three come back.
        assertEquals(3, logQuery(null, null, kw).size());
        // With the trace id and a count of "2", two lines come back, and the second is "kw 2", the
        // last one logged.
        JSONArray two = logQuery("tr" + ID, "2", kw);
        assertEquals(2, two.size());
        assertEquals(kw + " 2", two.getJSONObject(1).getString("message"));
        assertEquals(0, logQuery("other", "", kw).size());
        // A count that is not a number yields null rather than an empty array.
        assertNull(logQuery(null, "many", kw));
    }

    @Test
    public void nodeInfoListsMonitorNodesByShowNameThenStartTime() throws Exception {
        CuratorFramework c = ZKFactory.getZKClient(System.getProperty("configUrl"));
        String root = "/eye" + ID + "/" + Instance.getClusterName() + "/runtime/monitor/nodes/";
        String[] nodes = {"{\"showAppName\":\"b\",\"startTimestamp\":1}",
            "{\"appName\":\"z\",\"showAppName\":\"a\",\"startTimestamp\":5}", "{\"showAppName\":\"a\",\"startTimestamp\":2}"};
        for (int i = 0; i < nodes.length; i++) {
            c.create().creatingParentsIfNeeded().forPath(root + "n" + i, b(nodes[i]));
        }
        Map data = getNodeInfo();
        List<EyeNodeInfo> list = (List<EyeNodeInfo>) data.get("appNameList");
        // Sorted by show name, then start time: "a2", "a5", "b1". The node whose appName is "z" is
        // listed under its show name "a".
        assertEquals("a2 a5 b1", list.stream().map(n -> n.getAppName() + n.getStartTimestamp()).collect(Collectors.joining(" ")));
        assertEquals(Instance.getClusterName(), data.get("clusterName"));
    }

    @Test
    public void statusCountsAndDetectStagesAreReadBack() {
        ObservableLogHandler.start("executor");
        JobInfo detect = job(JobType.DETECT);
        task(detect);
        JobProcessor p = new JobProcessor();
        p.setMessage(message(detect));
        p.setObjectFactory(new ExecutorObjectFactory());
        // A no-op handler, so the detect job completes without a task class.
        p.setHandler(m -> { });
        p.run();
        String json = getDetectTaskData("t", "a", detect.getTaskId(), "k" + ID);
        JSONObject data = JSONObject.parseObject(json);
        assertEquals(detect.getTaskId(), data.getString("taskId"));
        JSONObject stages = data.getJSONObject("stages");
        assertEquals(set("executeTask", "completeTask"), new TreeSet<>(stages.keySet()));
        assertEquals(detect.getId(), stages.getJSONObject("completeTask").getString("jobId"));
        // The returned JSON must also be stored in the filter cache under the given key.
        assertEquals(json, CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("observable-DetectTaskDataFilter", new DistributeCacheHAPolicy(true, true)).get("k" + ID));

        JSONObject status = getExecutorServerStatus("127.0.0.1");
        assertTrue(status.getJSONObject("threadPoolStatus").containsKey("BIZJOB"));
        assertTrue(getTodayTaskStatusNum().keySet()
                .containsAll(Arrays.asList("COMPLETED", "ABORTED", "FAILED", "TIMEOUT", "SKIP")));
        Map<String, Map<Integer, Integer>> byType = getTodayTaskJobTypeNum();
        assertEquals(set("BIZ", "WORKFLOW", "REALTIME"), byType.keySet());
        // One entry per hour so far today: at 14:xx that is 15. The delta of 1 allows for the hour
        // changing during the test.
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1, byType.get("BIZ").size(), 1);
    }

    @Test
    public void convertTypeMapsJobAndMessageTypes() {
        assertEquals(MessageType.REALTIMEJOB, convertType(JobType.REALTIME));
        assertEquals(MessageType.BIZJOB, convertType(JobType.BIZ));
        // The mapping is not symmetric: DETECT goes to BIZJOB, and BROADCASTJOB comes back as BIZ.
        assertEquals(MessageType.BIZJOB, convertType(JobType.DETECT));
        assertEquals(MessageType.WorkFlowJOB, convertType(JobType.WORKFLOW));
        assertEquals(JobType.BIZ, convertType(MessageType.BIZJOB));
        assertEquals(JobType.REALTIME, convertType(MessageType.REALTIMEJOB));
        assertEquals(JobType.WORKFLOW, convertType(MessageType.WorkFlowJOB));
        assertEquals(JobType.BIZ, convertType(MessageType.BROADCASTJOB));
    }
}
