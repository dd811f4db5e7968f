package kd.bos.schedule.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.CreateMode;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.ThreadLocals;

public class ScheduleGrayGroupTest {

    private static TestingServer zk;
    private final Map<String, String> saved = new HashMap<>();

    @BeforeClass
    public static void startZk() throws Exception {
        zk = new TestingServer(true);
    }

    @AfterClass
    public static void stopZk() throws Exception {
        zk.close();
    }

    @Before
    public void setUp() {
        set("Schedule.zk.server", zk.getConnectString());
        set("Schedule.zk.path", "/t.sgg");
        set("grayUpgrade", "true");
        ScheduleGrayGroup.endInit();
        ScheduleGrayGroup.startConfigListener();
        // The product-number map is due once the clock has moved on.
        long now = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() > now);
    }

    @After
    public void tearDown() {
        ScheduleGrayGroup.stopConfigListener();
        saved.forEach(ConfigurationUtil::setProperty);
        ThreadLocals.release();
    }

    private void set(String key, String value) {
        saved.putIfAbsent(key, System.getProperty(key));
        ConfigurationUtil.setProperty(key, value);
    }

    private static void waitFor(BooleanSupplier condition) {
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20); !condition.getAsBoolean(); ) {
            if (System.nanoTime() > end) {
                fail("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // Account acct, app gray in groups GA and GB (active in those given), main group GM,
    // product numbers V1 -> GA and V2 -> GB.
    private void grayApp(String acct, String app, String... active) {
        RequestContextCreator.createBatch("t", acct, "1");
        set("appGroup.graying." + app, "GA,GB");
        set("appGroup.graying." + app + "." + acct, "GA");
        set("appGroup.main." + app, "GM");
        set("mc.grayAppGroups", "{\"V1\":{\"" + app + "\":\"GA\"},\"V2\":{\"" + app + "\":\"GB\"}}");
        ScheduleGrayGroup.grayNodeStatu.put(app, new HashSet<>(Arrays.asList(active)));
    }

    private static void row(String group, String app, String scheduleId, String ver) {
        DB.execute(DBRoute.of("sys"), "insert into t_sch_graysetting (fgroup, fappnumber, fscheduleid, fiswholeapp, fgrayver) values (?, ?, ?, ?, ?)",
                new SqlParameter[] {new SqlParameter(":FGROUP", Types.VARCHAR, group), new SqlParameter(":FAPPNUMBER", Types.VARCHAR, app),
                    new SqlParameter(":FSCHEDULEID", Types.VARCHAR, scheduleId), new SqlParameter(":FISWHOLEAPP", Types.CHAR, scheduleId == null ? "1" : "0"),
                    new SqlParameter(":FGRAYVER", Types.VARCHAR, ver)});
    }

    private static int rows(String group) {
        return DB.query(DBRoute.of("sys"), "select count(*) from t_sch_graysetting where fgroup = ?",
                new SqlParameter[] {new SqlParameter(":FGROUP", Types.VARCHAR, group)}, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    private static JobInfo job(String app, String scheduleId, JobType type) {
        JobInfo job = new JobInfo();
        job.setAppId(app);
        job.setJobType(type);
        job.setScheduleId(scheduleId);
        job.setFromScheduler(scheduleId != null);
        return job;
    }

    private static String route(String app, String scheduleId) {
        return ScheduleGrayGroup.getJobAppGourp(job(app, scheduleId, JobType.BIZ), MessageType.BIZJOB);
    }

    @Test
    public void scheduledJobTakesTheScheduleGroupOverTheAppGroup() {
        grayApp("sga", "ga1", "GA", "GB");
        row("GA", "ga1", "sa1", "V1");
        row("GB", "ga1", null, "V2");
        assertEquals("GA", route("ga1", "sa1"));
        assertEquals("GB", route("ga1", "sa2"));
    }

    @Test
    public void scheduledRoutingRules() {
        grayApp("sgb", "gb1", "GB");
        row("GA", "gb1", "sb1", "V1");
        row("GB", "gb1", null, "V2");
        // Only groups where the app is active count.
        assertEquals("GB", route("gb1", "sb1"));
        ScheduleGrayGroup.grayNodeStatu.put("gb1", Collections.singleton("GA"));
        assertNull(route("gb1", "sb2"));
        ScheduleGrayGroup.grayNodeStatu.put("gb1", Collections.singleton("GB"));
        set("appGroup.main.gb1", "GB");
        assertNull(route("gb1", "sb1"));
        ScheduleGrayGroup.updateGrayInstance("{\"gb1\":\"GS\"}");
        assertEquals("GS", route("gb1", "sb1"));
        set("appGroup.main.gb1", "GM");
        set("appGroup.graying.gb1.sgb", null);
        assertEquals("GS", route("gb1", "sb1"));
        set("schedule.gray.accountcheck.enable", "false");
        assertEquals("GB", route("gb1", "sb1"));
        set("appGroup.graying.gb1", null);
        assertNull(route("gb1", "sb1"));
        assertEquals("GB", ScheduleGrayGroup.getJobAppGourp(job("gb1", "sb1", JobType.BIZ)));
        set("appGroup.main.gb1", "GB");
        assertNull(ScheduleGrayGroup.getJobAppGourp(job("gb1", "sb1", JobType.BIZ)));
        set("grayUpgrade", "false");
        assertNull(route("gb1", "sb1"));
    }

    @Test
    public void workflowAndRealtimeJobsStayInTheGrayNodesGroup() {
        grayApp("sgc", "gc1");
        set("appIds", "gc1");
        set("appGroup", "GA");
        for (JobType type : new JobType[] {JobType.REALTIME, JobType.WORKFLOW}) {
            assertEquals("GA", ScheduleGrayGroup.getJobAppGourp(job("gc1", null, type), MessageType.REALTIMEJOB));
            assertEquals("GA", ScheduleGrayGroup.getJobAppGourp(job("gc1", null, type)));
        }
        assertNull(ScheduleGrayGroup.getJobAppGourp(job("gc1", null, JobType.BIZ), MessageType.BIZJOB));
        set("appGroup.graying.gc1.sgc", null);
        assertNull(ScheduleGrayGroup.getJobAppGourp(job("gc1", null, JobType.REALTIME), MessageType.REALTIMEJOB));
        assertNull(ScheduleGrayGroup.getJobAppGourp(job("gc1", null, JobType.REALTIME)));
        set("appGroup.graying.gc1.sgc", "GA");
        set("appGroup", "GM");
        assertNull(ScheduleGrayGroup.getJobAppGourp(job("gc1", null, JobType.REALTIME), MessageType.REALTIMEJOB));
        assertNull(ScheduleGrayGroup.getJobAppGourp(job("gc1", null, JobType.REALTIME)));
    }

    @Test
    public void settingsReloadPerAccountAndProductNumbersAfterTheInterval() {
        grayApp("sgd", "gd1", "GA", "GB");
        assertNull(route("gd1", "sd1"));
        row("GA", "gd1", "sd1", "V1");
        assertNull(route("gd1", "sd1"));
        ScheduleGrayGroup.updateGrayConfig("{\"accountId\":\"sgd-other\"}");
        assertNull(route("gd1", "sd1"));
        ScheduleGrayGroup.updateGrayConfig("{\"accountId\":\"sgd\"}");
        assertEquals("GA", route("gd1", "sd1"));

        set("mc.grayAppGroups", "{\"V1\":{\"gd1\":\"GB\"}}");
        assertEquals("GA", route("gd1", "sd1"));
        set("schedule.gray.mcdata.interval", "0");
        waitFor(() -> "GB".equals(route("gd1", "sd1")));
    }

    @Test
    public void settingsThatFailToLoadAreReadAgainOnTheNextJob() {
        grayApp("sgj", "gj1", "GA", "GB");
        row("GA", "gj1", "sj1", "V1");
        DB.execute(DBRoute.of("sys"), "alter table t_sch_graysetting alter column fgrayver rename to fgrayver_x", new SqlParameter[0]);
        try {
            assertNull(route("gj1", "sj1"));
        } finally {
            DB.execute(DBRoute.of("sys"), "alter table t_sch_graysetting alter column fgrayver_x rename to fgrayver", new SqlParameter[0]);
        }
        assertEquals("GA", route("gj1", "sj1"));
    }

    @Test
    public void productNumbersKeepServingWhileTheyAreRefreshed() throws Exception {
        grayApp("sgk", "gk1", "GA", "GB");
        row("GA", "gk1", "sk1", "V1");
        assertEquals("GA", route("gk1", "sk1"));
        // The console's login answers only when released, so a refresh stays in progress.
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer mc = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mc.createContext("/", ex -> {
            entered.countDown();
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        mc.start();
        Thread refresh = new Thread(() -> {
            RequestContextCreator.createBatch("t", "sgk", "1");
            route("gk1", "sk1");
        });
        try {
            set("mc.server.url", "http://127.0.0.1:" + mc.getAddress().getPort());
            set("schedule.gray.mcdata.interval", "0");
            refresh.start();
            assertTrue(entered.await(20, TimeUnit.SECONDS));
            set("schedule.gray.mcdata.interval", "900000");
            assertEquals("GA", route("gk1", "sk1"));
        } finally {
            release.countDown();
            refresh.join();
            mc.stop(0);
        }
    }

    @Test
    public void stopGrayDeletesTheGroupsSettingsAndSpreadsTheChange() {
        grayApp("sge", "ge1", "GA");
        row("GDEL", "ge1", "se1", "V1");
        row("GKEEP", "ge1", "se2", "V1");
        assertEquals("GA", route("ge1", "se1"));
        ScheduleGrayGroup.stopGray(Collections.singletonMap("group", "GKEEP"));
        assertEquals(1, rows("GKEEP"));

        set("schedule.gray.upgrade.cleargrayconfig", "true");
        ScheduleGrayGroup.stopGray(Collections.singletonMap("group", "GDEL"));
        assertEquals(0, rows("GDEL"));
        // The config listener applies the change message and deletes it.
        waitFor(() -> route("ge1", "se1") == null && ActiveKeyValueStore.create().getChildren(ZkConfig.getGrayChangedMessagePath()).isEmpty());

        set("Schedule.zk.support", "false");
        ActiveKeyValueStore.create().write(ZkConfig.getMasterServerPath(), "127.0.0.1");
        ScheduleGrayGroup.stopGray(Collections.singletonMap("group", "GKEEP"));
        assertEquals(0, rows("GKEEP"));
        assertTrue(ScheduleService.received.stream().anyMatch(m -> m.startsWith("grayChanged:") && m.contains("\"accountId\":\"sge\"")));
        ActiveKeyValueStore.create().delete(ZkConfig.getMasterServerPath());
    }

    @Test
    public void configListenerMirrorsSwitchingNodesUntilStopped() throws Exception {
        RequestContextCreator.createBatch("t", "sgf", "1");
        ActiveKeyValueStore store = ActiveKeyValueStore.create();
        String node = ZkConfig.getGrayInstanceChangingPath() + "/BIZJOB/nodeF";
        store.write(node, "{\"gf1\":\"GS\"}", CreateMode.PERSISTENT);
        waitFor(() -> "GS".equals(route("gf1", "sf1")));
        store.delete(node);
        waitFor(() -> route("gf1", "sf1") == null);

        ScheduleGrayGroup.stopConfigListener();
        String msgs = ZkConfig.getGrayChangedMessagePath();
        store.write(msgs + "/chg_", "{\"accountId\":\"sgf\"}", CreateMode.PERSISTENT_SEQUENTIAL);
        Thread.sleep(1000);
        assertEquals(1, store.getChildren(msgs).size());
        ScheduleGrayGroup.startConfigListener();
        waitFor(() -> store.getChildren(msgs).isEmpty());
    }

    @Test
    public void switchingMapReplacedByUpdateGrayInstanceServesBizJobsOnly() {
        RequestContextCreator.createBatch("t", "sgh", "1");
        ScheduleGrayGroup.updateGrayInstance("{\"gh1\":\"GS\",\"gh3\":\"defaultGroup\"}");
        assertEquals("GS", route("gh1", "sh1"));
        assertNull(route("gh3", "sh1"));
        assertNull(ScheduleGrayGroup.getJobAppGourp(job("gh1", "sh1", JobType.BIZ), MessageType.REALTIMEJOB));
        ScheduleGrayGroup.updateGrayInstance("{\"gh2\":\"GT\"}");
        assertNull(route("gh1", "sh1"));
        assertEquals("GT", route("gh2", "sh1"));
    }

    @Test
    public void realtimeJobsOfLocalAppsAreNotDispatchedRemotelyOnAGrayNode() {
        set("appGroup", "GX");
        assertFalse(ScheduleGrayGroup.canRemoteDispatch(JobType.REALTIME, "imp-exp"));
        assertTrue(ScheduleGrayGroup.canRemoteDispatch(JobType.REALTIME, "gx1"));
        assertTrue(ScheduleGrayGroup.canRemoteDispatch(JobType.BIZ, "imp-exp"));
        set("schedule.gray.localdispatch.appids", "gx1");
        assertFalse(ScheduleGrayGroup.canRemoteDispatch(JobType.REALTIME, "gx1"));
        set("schedule.gray.localdispatch.appids", "");
        assertTrue(ScheduleGrayGroup.canRemoteDispatch(JobType.REALTIME, "gx1"));
        set("schedule.gray.localdispatch.appids", null);
        set("appGroup", null);
        assertTrue(ScheduleGrayGroup.canRemoteDispatch(JobType.REALTIME, "imp-exp"));
        set("appGroup", "GX");
        set("grayUpgrade", "false");
        assertTrue(ScheduleGrayGroup.canRemoteDispatch(JobType.REALTIME, "imp-exp"));
    }
}
