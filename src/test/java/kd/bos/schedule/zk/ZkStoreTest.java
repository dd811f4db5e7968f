package kd.bos.schedule.zk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.CreateMode;
import org.junit.*;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.ExecutorServerInfo;
import kd.bos.schedule.redis.RedisStore;

public class ZkStoreTest {

    private static final String[] KEYS = {"Schedule.zk.server", "Schedule.zk.path", "Schedule.zk.support",
        "Schedule.message.mode"};
    private static TestingServer server;
    private final Map<String, String> saved = new HashMap<>();
    private String root;

    @BeforeClass
    public static void startZk() throws Exception {
        server = new TestingServer(true);
    }

    @AfterClass
    public static void stopZk() throws Exception {
        server.close();
    }

    @Before
    public void setUp() {
        for (String k : KEYS) {
            saved.put(k, System.getProperty(k));
        }
        System.setProperty("Schedule.zk.server", server.getConnectString());
        root = "/tkv" + System.nanoTime();
        System.setProperty("Schedule.zk.path", root);
        System.clearProperty("Schedule.message.mode");
    }

    @After
    public void restore() {
        saved.forEach((k, v) -> {
            if (v == null) {
                System.clearProperty(k);
            } else {
                System.setProperty(k, v);
            }
        });
    }

    public static String info(String name, String... apps) {
        ExecutorServerInfo i = new ExecutorServerInfo();
        i.setName(name);
        i.setAppIds(new HashSet<>(Arrays.asList(apps)));
        return SerializationUtils.toJsonString(i);
    }

    static void await(BooleanSupplier c) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!c.getAsBoolean()) {
            assertTrue("not reached in 20 s", System.nanoTime() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void createGivesTheStoreTheSettingsAskFor() {
        System.setProperty("Schedule.zk.support", "true");
        assertTrue(ActiveKeyValueStore.create() instanceof ZkStore);
        System.setProperty("Schedule.zk.support", "false");
        assertTrue(ActiveKeyValueStore.create() instanceof RedisStore);
    }

    @Test
    public void pathsAndValues() throws Exception {
        ZkStore s = ZkStore.create();
        String p = root + "/a/b";
        s.ensureExisted(p, "v1");
        s.ensureExisted(p, "v2");
        assertEquals("v1", s.read(p, null));
        s.write(p, "v3");
        assertArrayEquals("v3".getBytes(UTF_8), s.readByte(p, null));
        s.setData(p, "v4");
        assertEquals("v4", new String(s.getData(p, null, null), UTF_8));
        CountDownLatch fired = new CountDownLatch(1);
        s.read(p, (CuratorWatcher) e -> fired.countDown());
        s.write(p, "v5", CreateMode.PERSISTENT);
        assertTrue(fired.await(20, TimeUnit.SECONDS));
        assertEquals("v5", s.read(p, null));

        s.write(root + "/w", "x");
        assertEquals(0, s.exists(root + "/w").getEphemeralOwner());
        String seq = s.create(root + "/q/n-", "d", CreateMode.EPHEMERAL_SEQUENTIAL);
        assertTrue(seq, seq.matches(root + "/q/n-\\d{10}"));
        assertNotEquals(0, s.exists(seq).getEphemeralOwner());
        assertNull(s.create(p, "again", CreateMode.PERSISTENT));
        assertEquals(root + "/e", s.create(root + "/e", CreateMode.PERSISTENT));
        s.writeChildren(root + "/c", "k", "cv", CreateMode.EPHEMERAL);
        assertEquals(Collections.singletonList("k"), s.getChildren(root + "/c"));
        assertNotEquals(0, s.exists(root + "/c/k").getEphemeralOwner());
        assertEquals("cv", s.read(root + "/c/k", null));
        s.delete(p);
        assertNull(s.exists(p));
    }

    @Test
    public void missingPathsReadNullAndRefusalsThrow() {
        ZkStore s = ZkStore.create();
        String m = root + "/missing";
        assertNull(s.read(m, null));
        assertNull(s.readByte(m, null));
        assertNull(s.exists(m));
        s.delete(m);
        s.write(root + "/child", "c");
        for (Runnable r : new Runnable[] {() -> s.getData(m, null, null), () -> s.getChildren(m),
            () -> s.delete(root)}) {
            try {
                r.run();
                fail();
            } catch (KDException expected) {
            }
        }
    }

    @Test
    public void executorMapsLeaveOutOfflineExecutorsAndMqMaster() {
        ZkStore s = ZkStore.create();
        String ex = ZkConfig.getExecutorServerPath();
        s.write(ex + "/A", info("A", "app1", "app2"));
        s.write(ex + "/B", info("B", "app1"));
        s.write(ex + "/M", info("M", "app1"));
        s.write(ex + "/C", info("C", "app2"));
        s.write(ex + "/O", "\u0001" + info("O", "app1"));
        s.write(ZkConfig.getMasterServerPath(), "M");
        s.initAppIdExeServerMap();
        Map<String, ? extends Map<ExecutorServerInfo, Integer>> byApp = s.getAppIdExeServerMap();
        assertEquals(new HashSet<>(Arrays.asList("app1", "app2")), byApp.keySet());
        assertEquals(names("A", "B", "M"), names(byApp.get("app1").keySet()));
        assertEquals(names(0, 1, 2), new HashSet<>(byApp.get("app1").values()));
        assertEquals(names("A", "C"), names(byApp.get("app2").keySet()));

        s.initAppIdExeServerMap("app1");
        assertEquals(names("A", "B"), s.getExeServerMap().keySet());
        assertEquals(names(0, 1), new HashSet<>(s.getExeServerMap().values()));
        s.initAppIdExeServerMap("app2");
        assertEquals(names("A", "C"), s.getExeServerMap().keySet());

        System.setProperty("Schedule.message.mode", "RPC");
        ZkStore other = ZkStore.create();
        other.initAppIdExeServerMap("app1");
        assertEquals(names("A", "B", "M"), other.getExeServerMap().keySet());
    }

    @SafeVarargs
    public static <T> Set<T> names(T... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    public static Set<String> names(Set<ExecutorServerInfo> infos) {
        Set<String> r = new HashSet<>();
        infos.forEach(i -> r.add(i.getName()));
        return r;
    }

    static Set<String> app1(ZkStore s) {
        Map<ExecutorServerInfo, Integer> m = s.getAppIdExeServerMap().get("app1");
        return m == null ? Collections.emptySet() : names(m.keySet());
    }

    @Test
    public void listenerRebuildsTheAppMapWhenExecutorsComeAndGo() throws Exception {
        ZkStore s = ZkStore.create();
        String ex = ZkConfig.getExecutorServerPath();
        s.executorServerStatusListener();
        assertNotNull(s.exists(ex));
        ZkStore other = ZkStore.create();
        other.writeChildren(ex, "A", info("A", "app1"), CreateMode.EPHEMERAL);
        await(() -> names("A").equals(app1(s)));
        other.writeChildren(ex, "B", info("B", "app1"), CreateMode.EPHEMERAL);
        await(() -> names("A", "B").equals(app1(s)));
        other.delete(ex + "/A");
        await(() -> names("B").equals(app1(s)));
        other.delete(ex + "/B");
        await(() -> s.getAppIdExeServerMap().isEmpty());
    }
}
