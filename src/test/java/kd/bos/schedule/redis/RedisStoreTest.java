package kd.bos.schedule.redis;

import static kd.bos.schedule.zk.ZkStoreTest.info;
import static kd.bos.schedule.zk.ZkStoreTest.names;
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.*;

import org.junit.*;

import kd.bos.schedule.api.ExecutorServerInfo;

public class RedisStoreTest {

    private static final String[] KEYS = {"Schedule.zk.path", "Schedule.message.mode",
        "Schedule.monitor.selfcheck.timeinterval"};
    private final Map<String, String> saved = new HashMap<>();
    private String root;

    @Before
    public void setUp() {
        for (String k : KEYS) {
            saved.put(k, System.getProperty(k));
        }
        root = "/tkvr" + System.nanoTime();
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

    @Test
    public void pathsAndValues() {
        RedisStore s = RedisStore.create();
        String p = root + "/p";
        s.ensureExisted(p, "v1");
        s.ensureExisted(p, "v2");
        assertEquals("v1", s.read(p, null));
        s.write(p, "v2");
        assertArrayEquals("v2".getBytes(RedisStore.CHARSET), s.readByte(p, null));
        s.write(p, "v3", null);
        assertEquals("v3", new String(s.getData(p, null, null), RedisStore.CHARSET));
        assertEquals("v4", s.create(p, "v4", null));
        assertNull(s.create(p, null));
        assertEquals("v4", s.read(p, null));
        s.setData(p, "值");
        assertEquals("值", s.read(p, null));
        assertTrue(s.exists(p));
        s.delete(p);
        s.delete(p);
        assertFalse(s.exists(p));
        assertNull(s.read(p, null));

        String c = root + "/c";
        assertTrue(s.getChildren(c).isEmpty());
        s.writeChildren(c, "k1", "a", null);
        s.writeChildren(c, "k2", "b", null);
        assertEquals(names("k1", "k2"), new HashSet<>(s.getChildren(c)));
        Map<String, String> data = new HashMap<>();
        data.put("k1", "a");
        data.put("k2", "b");
        assertEquals(data, s.getChildrenData(c, null));
        s.deleteChildren(c, "k1");
        assertEquals(Collections.singletonMap("k2", "b"), s.getChildrenData(c, null));
        s.deleteChildren(c, "k2");
        assertFalse(s.exists(c));
    }

    @Test
    public void executorMapsLeaveOutMqMaster() {
        RedisStore s = RedisStore.create();
        s.initAppIdExeServerMap();
        s.initAppIdExeServerMap("app1");
        assertTrue(s.getAppIdExeServerMap().isEmpty() && s.getExeServerMap().isEmpty());
        String ex = RedisConfig.getExecutorServerPath();
        s.writeChildren(ex, "A", info("A", "app1", "app2"), null);
        s.writeChildren(ex, "B", info("B", "app1"), null);
        s.writeChildren(ex, "M", info("M", "app1"), null);
        s.writeChildren(ex, "C", info("C", "app2"), null);
        s.write(RedisConfig.getMasterServerPath(), "M");
        s.initAppIdExeServerMap();
        Map<String, ? extends Map<ExecutorServerInfo, Integer>> byApp = s.getAppIdExeServerMap();
        assertEquals(names("app1", "app2"), byApp.keySet());
        assertEquals(names("A", "B", "M"), names(byApp.get("app1").keySet()));
        assertEquals(names(0, 1, 2), new HashSet<>(byApp.get("app1").values()));
        assertEquals(names("A", "C"), names(byApp.get("app2").keySet()));

        s.initAppIdExeServerMap("app1");
        assertEquals(names("A", "B"), s.getExeServerMap().keySet());
        assertEquals(names(0, 1), new HashSet<>(s.getExeServerMap().values()));
        s.initAppIdExeServerMap("app2");
        assertEquals(names("A", "C"), s.getExeServerMap().keySet());

        System.setProperty("Schedule.message.mode", "RPC");
        RedisStore other = RedisStore.create();
        other.initAppIdExeServerMap("app1");
        assertEquals(names("A", "B", "M"), other.getExeServerMap().keySet());
    }

    // RedisConfig reads its settings once at class load, so a fresh loader loads it under ours.
    @Test
    public void redisConfigPathsAndSelfCheck() throws Exception {
        System.setProperty("Schedule.monitor.selfcheck.timeinterval", "7");
        URL classes = RedisConfig.class.getProtectionDomain().getCodeSource().getLocation();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, null)) {
            Class<?> c = Class.forName(RedisConfig.class.getName(), true, loader);
            assertEquals(root + "/masterServerBgTimePath", c.getMethod("getmasterServerBgTimePath").invoke(null));
            Method nodes = c.getDeclaredMethod("getMasterServerNodesPath");
            nodes.setAccessible(true);
            assertEquals(root + "/masterServerNodes", nodes.invoke(null));
            assertEquals(7, c.getMethod("getSelfCheck").invoke(null));
        }
    }
}
