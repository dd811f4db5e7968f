package kd.bos.schedule.zk;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.message.AbstractService;

/**
 * The scheduler's settings, read from system properties on every call so they can change at run
 * time. Paths of the key-value store all sit under the root path.
 */
public class ZkConfig {

    private static final String KEY_ROOT_PATH = "Schedule.zk.path";
    private static final String KEY_ZK_SERVER = "Schedule.zk.server";
    private static final String KEY_SUPPORT_ZK = "Schedule.zk.support";
    private static final String KEY_MESSAGE_MODE = "Schedule.message.mode";
    private static final String KEY_PIGEON = "Schedule.pigeon";
    private static final String KEY_MQ_APP_SPLIT = "Schedule.mq.appsplit";
    private static final String KEY_RUN_MODE = "Schedule.run.mode";
    private static final String KEY_WORK_THREAD = "Schedule.workthread.num";
    private static final String KEY_MQ_CONCURRENCY = "Schedule.mq.consume.concurrency";
    private static final String KEY_ACCESS_JOB_MSG_TYPE = "Schedule.access.jobmsgtype";
    private static final String KEY_EXECUTOR_NAME = "Schedule.executor.name";
    private static final String KEY_HOST_IP = "Schedule.host.ip";
    private static final String KEY_ROUTE_TO_CUSTOM = "Schedule.route.custom";

    // This JVM's process id, the part of the default executor name that tells JVMs on one host apart.
    private static final String PROCESS_ID = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];

    // This machine's address, the default of Schedule.host.ip.
    private static final String LOCAL_ADDRESS = localAddress();

    public static String getScheduleRootPath() {
        return System.getProperty(KEY_ROOT_PATH, "/kd/schedule");
    }

    /**
     * Node holding the master's name.
     */
    public static String getMasterServerPath() {
        return getScheduleRootPath() + "/masterServer";
    }

    /**
     * Parent of one node per executor (ExecutorServerInfo JSON, keyed by executor name).
     */
    public static String getExecutorServerPath() {
        return getScheduleRootPath() + "/executorServers";
    }

    /**
     * Parent of the per-message-type nodes of instances switching from gray to production.
     */
    public static String getGrayInstanceChangingPath() {
        return getScheduleRootPath() + "/grayInstanceChanging";
    }

    /**
     * Parent of the sequential gray-config change messages.
     */
    public static String getGrayChangedMessagePath() {
        return getScheduleRootPath() + "/grayChangedMessages";
    }

    /**
     * ZooKeeper connect string, e.g. "127.0.0.1:2181" (may end in a chroot path).
     */
    public static String getZkServer() {
        return System.getProperty(KEY_ZK_SERVER, "127.0.0.1:2181");
    }

    /**
     * The hosts of the connect string, without any chroot path.
     */
    public static String getHosts() {
        String server = getZkServer();
        int slash = server.indexOf('/');
        return slash < 0 ? server : server.substring(0, slash);
    }

    public static boolean isSupportZk() {
        return Boolean.parseBoolean(System.getProperty(KEY_SUPPORT_ZK, "true"));
    }

    /**
     * "MQ" when jobs travel through the message queue (the master then takes no tasks).
     */
    public static String getMessageMode() {
        return System.getProperty(KEY_MESSAGE_MODE, "MQ");
    }

    public static boolean isPigeon() {
        return Boolean.parseBoolean(System.getProperty(KEY_PIGEON, "false"));
    }

    public static boolean isMqAppSplit() {
        return Boolean.parseBoolean(System.getProperty(KEY_MQ_APP_SPLIT, "false"));
    }

    /**
     * Dev gives each host its own queues; any value other than "Dev" (ignoring case) is Product.
     */
    public static AbstractService.RunMode getRunMode() {
        return "Dev".equalsIgnoreCase(System.getProperty(KEY_RUN_MODE))
            ? AbstractService.RunMode.Dev : AbstractService.RunMode.Product;
    }

    public static int getNumOfWorkThread() {
        return Math.max(1, Integer.getInteger(KEY_WORK_THREAD, 10));
    }

    /**
     * Size of one message type's work pool; defaults to getNumOfWorkThread().
     */
    public static int getMaxNumOfWorkThread(MessageType messageType) {
        return Math.max(1, Integer.getInteger(KEY_WORK_THREAD + "." + messageType.name(), getNumOfWorkThread()));
    }

    public static int getMqConsumeConcurrency() {
        return Math.max(1, Integer.getInteger(KEY_MQ_CONCURRENCY, 4));
    }

    /**
     * The job message types this executor takes, from a comma list of MessageType names.
     */
    public static List<MessageType> getAccessJobMsgType() {
        String value = System.getProperty(KEY_ACCESS_JOB_MSG_TYPE, "BIZJOB,REALTIMEJOB,WorkFlowJOB");
        List<MessageType> types = new ArrayList<>();
        for (String name : value.split(",")) {
            types.add(MessageType.valueOf(name.trim()));
        }
        return types;
    }

    /**
     * This executor's name: the property, else host address + ":" + this JVM's process id.
     */
    public static String getExecutorServerName() {
        return System.getProperty(KEY_EXECUTOR_NAME, getHostIpAddress() + ":" + PROCESS_ID);
    }

    public static String getHostIpAddress() {
        return System.getProperty(KEY_HOST_IP, LOCAL_ADDRESS);
    }

    // The host name's address, or where that is loopback the first IPv4 address of an interface that is up.
    private static String localAddress() {
        try {
            InetAddress local = InetAddress.getLocalHost();
            if (local.isLoopbackAddress()) {
                for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                        if (nic.isUp() && address instanceof Inet4Address && !address.isLoopbackAddress()) {
                            return address.getHostAddress();
                        }
                    }
                }
            }
            return local.getHostAddress();
        } catch (IOException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    /**
     * Whether app ids are translated to their service app ids when routing.
     */
    public static boolean isRouteToCustom() {
        return Boolean.parseBoolean(System.getProperty(KEY_ROUTE_TO_CUSTOM, "false"));
    }
}
