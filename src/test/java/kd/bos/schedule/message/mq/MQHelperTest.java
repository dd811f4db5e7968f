/*
 * Checks how MQHelper names queues, starts consumers and reacts to gray-upgrade group changes,
 * against an embedded ZooKeeper, with system properties switching between modes. Each test sets
 * properties through set, which remembers the first earlier value per key; tearDown first waits
 * for listener threads to end and then restores those values. Rec, Next and Hold add what they
 * receive to the static GOT queue, and Hold also blocks on GATE to keep one message in flight.
 * Consumers are found in QueueManager's map under region plus queue name. A queue name is built
 * from the zk path with '/' and '.' turned into '_', then "_schedule_task_" and the message type,
 * with an optional app prefix and a group or host suffix.
 */
package kd.bos.schedule.message.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.curator.test.TestingServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.instance.AppGroup;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.QueueManager;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;

public class MQHelperTest {

    /**
     * Shared by all tests and never cleared, so each test uses payload strings of its own.
     */
    static final Queue<String> GOT = new ConcurrentLinkedQueue<>();
    /**
     * Count of one: once opened, it stays open for the rest of the run.
     */
    static final CountDownLatch GATE = new CountDownLatch(1);
    private static TestingServer zk;
    /**
     * First earlier value of each property set in the current test; null means it was unset.
     */
    private final Map<String, String> saved = new HashMap<>();

    public static class Rec implements MessageConsumer {
        @Override
        public void onMessage(Object message, String id, boolean resend, MessageAcker acker) {
            GOT.add(String.valueOf(message));
        }
    }

    public static class Next implements MessageConsumer {
        @Override
        public void onMessage(Object message, String id, boolean resend, MessageAcker acker) {
            GOT.add("next:" + message);
        }
    }

    public static class Hold extends Rec {
        @Override
        public void onMessage(Object message, String id, boolean resend, MessageAcker acker) {
            super.onMessage(message, id, resend, acker);
            try {
                // Holds the consumer thread for up to 60 s, or until GATE opens, after recording
                // the message.
                GATE.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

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
        set("schedule.upgrade.wait.oldqueuetofinish", "3");
        set("schedule.upgrade.wait.grayqueuetofinish", "3");
    }

    @After
    public void tearDown() {
        // Runs before the properties are restored, so no listener thread is still running while
        // they change.
        idle();
        saved.forEach((k, v) -> set(k, v));
    }

    private void set(String key, String value) {
        // putIfAbsent keeps the value from before the first change, even when a test sets the same
        // key twice.
        saved.putIfAbsent(key, System.getProperty(key));
        // System.setProperty rejects null, so a null value means clearing the key.
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        // Checks every 20 ms and fails once 60 s have passed; an interrupt is turned into an
        // unchecked exception.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60); !condition.getAsBoolean(); ) {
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

    // Waits until the listeners' one-time threads have ended.
    private static void idle() {
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t ->
                t.getName().equals("Sch_grayToProductionNode") || t.getName().equals("BOSSchedule-productionToEliminateNode")));
    }

    private static Consumer consumer(String queue) {
        // Cast to Consumer so tests can call $$stop on the instance.
        return (Consumer) QueueManager.getConsumers().get(MQHelper.SCHEDULE_MQ_REGION + "/" + queue);
    }

    private static boolean started(String queue) {
        return consumer(queue) != null;
    }

    private static boolean logged(String text) {
        return Log.recentLines().stream().anyMatch(l -> l.text.contains(text));
    }

    private static MessageInfo msg(MessageType type, String appId, JobType jobType) {
        JobInfo job = new JobInfo();
        job.setAppId(appId);
        job.setJobType(jobType);
        MessageInfo m = new MessageInfo();
        m.setMessageType(type);
        m.setJobInfo(job);
        return m;
    }

    @Test
    public void plainJobQueueJoinsPublisherAndConsumer() {
        set("Schedule.zk.path", "/t.mq/plain");
        MQHelper.startJobMessageConsumer(MessageType.BIZJOB, Rec.class.getName());
        // Worked name: path "/t.mq/plain" becomes "_t_mq_plain", and "_schedule_task_" plus BIZJOB
        // completes the queue name, with no app prefix because app split is off.
        assertTrue(started("_t_mq_plain_schedule_task_BIZJOB"));
        MQHelper.getJobMessagePulisher(msg(MessageType.BIZJOB, "a1", JobType.BIZ)).publish("p1");
        // Without app split, the publisher list for a message holds a single publisher.
        List<MessagePublisher> list = MQHelper.getJobMessagePulisherList(msg(MessageType.BIZJOB, "a1", JobType.BIZ));
        assertEquals(1, list.size());
        list.get(0).publish("p2");
        waitFor(() -> GOT.contains("p1") && GOT.contains("p2"));

        set("mq.consumer.register", "false");
        try {
            MQHelper.startJobMessageConsumer(MessageType.REALTIMEJOB, Rec.class.getName());
            fail("consumers are off");
        } catch (RuntimeException expected) {
            assertFalse(started("_t_mq_plain_schedule_task_REALTIMEJOB"));
        }
    }

    @Test
    public void aStoppedConsumerLeavesItsQueueToTheNextOne() {
        set("Schedule.zk.path", "/t.mq/stop");
        String q = "_t_mq_stop_schedule_task_BIZJOB";
        MQHelper.startJobMessageConsumer(MessageType.BIZJOB, Rec.class.getName());
        // The first consumer is stopped before anything is published, so all four messages wait in
        // the queue. They must all reach Next (prefixed "next:"), and none may reach Rec.
        consumer(q).$$stop();
        MessagePublisher publisher = MQHelper.getJobMessagePulisher(msg(MessageType.BIZJOB, "a1", JobType.BIZ));
        for (int i = 0; i < 4; i++) {
            publisher.publish("stop" + i);
        }
        MQHelper.startJobMessageConsumer(MessageType.BIZJOB, Next.class.getName());
        waitFor(() -> GOT.containsAll(Arrays.asList("next:stop0", "next:stop1", "next:stop2", "next:stop3")));
        assertFalse(GOT.stream().anyMatch(m -> m.startsWith("stop")));
    }

    @Test
    public void statusAndDispatchQueuesCarryTheHostInDevMode() {
        set("Schedule.zk.path", "/t.mq/dev");
        set("Schedule.run.mode", "Dev");
        set("Schedule.host.ip", "127.0.0.1");
        MQHelper.startTaskStatusConsumer(Rec.class.getName());
        MQHelper.startJobDispatchComsumer(Rec.class.getName());
        assertTrue(started("_t_mq_dev_schedule_status_127_0_0_1"));
        assertTrue(started("_t_mq_dev_schedule_job_dispatch_127_0_0_1"));
        MQHelper.getTaskStausPulisher().publish("s1");
        MQHelper.getJobDispaterPulisher().publish("d1");
        waitFor(() -> GOT.contains("s1") && GOT.contains("d1"));
    }

    @Test
    public void appSplitQueuesAreTaggedPerAppAndGrayJobsGoToTheGroupQueue() {
        set("Schedule.zk.path", "/t.mq/split");
        set("Schedule.mq.appsplit", "true");
        set("appIds", "a1,a2");
        set("appSplit", "true");
        String q = "_t_mq_split_schedule_task_";
        MQHelper.startJobMessageConsumer(MessageType.BIZJOB, Rec.class.getName());
        // With app split on, each app id prefixes the name with "a1_" or "a2_"; the base already
        // starts with '_', hence the double underscore.
        assertTrue(started("a1_" + q + "BIZJOB") && started("a2_" + q + "BIZJOB"));

        set("grayUpgrade", "true");
        set("appGroup", "GRS");
        set("appGroup.graying.a2", "GRS");
        set("schedule.gray.accountcheck.enable", "false");
        MQHelper.startJobMessageConsumer(MessageType.REALTIMEJOB, Rec.class.getName());
        assertTrue(started("a1_" + q + "REALTIMEJOB_GRS") && started("a2_" + q + "REALTIMEJOB_GRS"));
        assertFalse(started("a2_" + q + "REALTIMEJOB"));

        set("Schedule.route.custom", "true");
        set("service.appid.x1", "a2");
        MQHelper.getJobMessagePulisher(msg(MessageType.BIZJOB, "x1", JobType.BIZ)).publish("r1");
        MQHelper.getJobMessagePulisher(msg(MessageType.REALTIMEJOB, "x1", JobType.REALTIME)).publish("g1");
        waitFor(() -> GOT.contains("r1") && GOT.contains("g1"));
    }

    @Test
    public void grayToProductionMovesTheNodeToTheStandardQueue() {
        set("Schedule.zk.path", "/t.mq/sw");
        set("Schedule.mq.appsplit", "true");
        set("appIds", "a1");
        set("appSplit", "true");
        set("grayUpgrade", "true");
        String std = "a1__t_mq_sw_schedule_task_BIZJOB";
        // The gray queue is the standard name plus the group suffix.
        String gray = std + "_GRW";
        MQHelper.startJobMessageConsumer(MessageType.BIZJOB, Rec.class.getName());
        Consumer old = consumer(std);
        set("appGroup", "GRW");
        set("appGroup.graying.a1", "GRW");
        MQHelper.startJobMessageConsumer(MessageType.BIZJOB, Rec.class.getName());
        assertTrue(started(gray));

        // Afterwards a marker under the gray-instance-changing path, keyed by message type and
        // instance id, holds the app-to-group JSON while the switch is pending.
        AppGroup.fireGrayToProductionNode("a1", "GRW");
        String marker = ZkConfig.getGrayInstanceChangingPath() + "/BIZJOB/" + Instance.getInstanceId();
        waitFor(() -> String.valueOf(ActiveKeyValueStore.create().read(marker, null)).contains("\"a1\":\"GRW\""));
        // The old production node still consumes the standard queue: the switch waits.
        waitFor(() -> logged(std + ",consumer_count=1"));
        assertTrue(started(gray));
        old.$$stop();
        waitFor(() -> started(std) && !started(gray) && ActiveKeyValueStore.create().exists(marker) == null);
        assertNotSame(old, consumer(std));
    }

    @Test
    public void grayToProductionTellsTheMasterOnceAndOnlyWhereDeployed() {
        set("Schedule.zk.path", "/t.mq/master");
        set("Schedule.zk.support", "false");
        set("appIds", "a1");
        // Gives the listener a master address to report to; ZooKeeper support is switched off for
        // this test.
        ActiveKeyValueStore.create().write(ZkConfig.getMasterServerPath(), "127.0.0.1");
        MQHelper.ScheduleMQGroupChangeListener listener = new MQHelper.ScheduleMQGroupChangeListener(MessageType.WorkFlowJOB);
        // "zz" is not among appIds, so this call must report nothing.
        listener.grayToProductionNode("zz", "GTN");
        idle();
        listener.grayToProductionNode("a1", "GTM");
        listener.grayToProductionNode("a1", "GTP");
        // Two changes are fired back to back; together they must reach the master exactly once,
        // and the later GTO change after that must not be reported.
        waitFor(() -> told("GTM") + told("GTP") > 0);
        idle();
        listener.grayToProductionNode("a1", "GTO");
        idle();
        assertEquals(1, told("GTM") + told("GTP"));
        assertEquals(0, told("GTN") + told("GTO"));
        // Removes the master entry so no later test sees it.
        ActiveKeyValueStore.create().delete(ZkConfig.getMasterServerPath());
    }

    private static long told(String group) {
        // Counts the exact messages ScheduleService recorded for a1 moving into the given group.
        return ScheduleService.received.stream().filter(m -> m.equals("grayInstanceChanged:{\"a1\":\"" + group + "\"}")).count();
    }

    @Test
    public void productionToEliminateStopsTheScheduleConsumers() {
        set("Schedule.zk.path", "/t.mq/el");
        set("appIds", "a1");
        MQHelper.startJobMessageConsumer(MessageType.BIZJOB, Rec.class.getName());
        assertTrue(started("_t_mq_el_schedule_task_BIZJOB"));
        // Eliminating a1's node must stop its BIZJOB consumer.
        AppGroup.fireProductionToEliminateNode("a1", "GRE");
        waitFor(() -> !started("_t_mq_el_schedule_task_BIZJOB"));
    }

    @Test
    public void eliminateWaitsForTheQueueToDrainActsOnceAndOnlyWhereDeployed() {
        set("Schedule.zk.path", "/t.mq/dr");
        set("appIds", "a1");
        set("Schedule.mq.consume.concurrency", "1");
        String biz = "_t_mq_dr_schedule_task_BIZJOB";
        String rt = "_t_mq_dr_schedule_task_REALTIMEJOB";
        MQHelper.startJobMessageConsumer(MessageType.BIZJOB, Hold.class.getName());
        MQHelper.startJobMessageConsumer(MessageType.REALTIMEJOB, Rec.class.getName());
        MessagePublisher publisher = MQHelper.getJobMessagePulisher(msg(MessageType.BIZJOB, "a1", JobType.BIZ));
        publisher.publish("h1");
        publisher.publish("h2");
        waitFor(() -> GOT.contains("h1"));

        MQHelper.ScheduleMQGroupChangeListener listener = new MQHelper.ScheduleMQGroupChangeListener(MessageType.BIZJOB);
        // "zz" is not deployed here, so the REALTIMEJOB consumer must keep running, as checked
        // once the listener threads are idle.
        new MQHelper.ScheduleMQGroupChangeListener(MessageType.REALTIMEJOB).productionToEliminateNode("zz", "GRD");
        listener.productionToEliminateNode("a1", "GRD");
        // The log reports one message left (h2), and the consumer stays up while the queue is not
        // empty. Opening GATE lets h2 through, and only then does the consumer stop.
        waitFor(() -> logged("queue is " + biz + " , count = 1"));
        assertTrue(started(biz));
        GATE.countDown();
        waitFor(() -> !started(biz) && GOT.contains("h2"));
        idle();
        assertTrue(started(rt));

        // A restarted consumer survives a second elimination for the same app and group: the
        // change is acted on only once.
        MQHelper.startJobMessageConsumer(MessageType.BIZJOB, Rec.class.getName());
        listener.productionToEliminateNode("a1", "GRD");
        idle();
        assertTrue(started(biz));
    }
}
