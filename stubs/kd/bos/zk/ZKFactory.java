// Stand-in for the host platform's ZooKeeper client factory: one started Curator client per connect string.
package kd.bos.zk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

public class ZKFactory {

    private static final int CONNECT_WAIT_SECONDS = 15;

    private static final Map<String, CuratorFramework> clients = new ConcurrentHashMap<>();

    // Accepts "host:port[,host:port][/root][?options]", optionally behind "zookeeper://"; connects to the hosts.
    public static CuratorFramework getZKClient(String connect) {
        if (connect == null || connect.trim().isEmpty()) {
            throw new IllegalArgumentException("ZooKeeper connect string not set");
        }
        return clients.computeIfAbsent(connect, ZKFactory::connect);
    }

    // The root path part of a config URL, ending with "/" ("/" when it has none).
    public static String getZkRootPath(String url) {
        String rest = stripScheme(url == null ? "" : url);
        int q = rest.indexOf('?');
        if (q >= 0) {
            rest = rest.substring(0, q);
        }
        int slash = rest.indexOf('/');
        String path = slash >= 0 ? rest.substring(slash) : "/";
        return path.endsWith("/") ? path : path + "/";
    }

    private static CuratorFramework connect(String connect) {
        String hosts = stripScheme(connect.trim());
        int end = hosts.length();
        for (char c : new char[] {'/', '?'}) {
            int i = hosts.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        CuratorFramework client = CuratorFrameworkFactory.newClient(hosts.substring(0, end), new ExponentialBackoffRetry(1000, 3));
        client.start();
        boolean connected;
        try {
            connected = client.blockUntilConnected(CONNECT_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            connected = false;
        }
        if (!connected) {
            client.close();
            throw new IllegalStateException("ZooKeeper not reachable: " + connect);
        }
        return client;
    }

    private static String stripScheme(String url) {
        int i = url.indexOf("://");
        return i >= 0 ? url.substring(i + 3) : url;
    }
}
