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

    // Accepts "host:port[,host:port][/root]" and connects to the hosts; paths stay absolute.
    public static CuratorFramework getZKClient(String connect) {
        return clients.computeIfAbsent(connect, ZKFactory::connect);
    }

    // The root path of a config URL, ending with "/" ("/" when it has none).
    public static String getZkRootPath(String url) {
        int slash = url.indexOf('/');
        return slash < 0 ? "/" : url.substring(slash) + "/";
    }

    private static CuratorFramework connect(String connect) {
        int slash = connect.indexOf('/');
        String hosts = slash < 0 ? connect : connect.substring(0, slash);
        CuratorFramework client = CuratorFrameworkFactory.newClient(hosts, new ExponentialBackoffRetry(1000, 3));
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
}
