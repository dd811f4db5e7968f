/*
 * Registers and locates the scheduler's message queues in the "schedule" MQ region: one task queue
 * per job message type, a task-status queue and a job-dispatch queue, each named with the
 * scheduler's root path as prefix. The start methods register consumers. The publisher getters
 * build a matching queue definition and return a publisher, routing job messages by app id and
 * gray group when app-split MQ is on. A static block attaches a group-change listener for three
 * job types. When the node's gray state changes, that listener waits for the type's queues to
 * drain, re-registers or stops consumers and deletes gray queues, using registedGrayJobConsumers
 * to know which consumer class to re-register.
 */
package kd.bos.schedule.message.mq;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.AppGroup;
import kd.bos.instance.Instance;
import kd.bos.instance.MainGroupChangeListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.ConfigForInitConsumer;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.ConsumerSupport;
import kd.bos.mq.support.MQGrayManager;
import kd.bos.mq.support.QueueManager;
import kd.bos.mservice.endpoint.EndPointDispatchServiceHelper;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.message.AbstractService;
import kd.bos.schedule.message.rpc.RPCHelper;
import kd.bos.schedule.utils.AppUtils;
import kd.bos.schedule.utils.ScheduleGrayGroup;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.threads.ThreadPools;

import org.apache.zookeeper.CreateMode;

public class MQHelper {

    /**
     * Consumer class name placed on the queue definitions built for publishing job messages, in
     * both app-split and shared-queue modes.
     */
    public final static String EXECUTOR_CUSTOMER_CLASS = "kd.bos.schedule.executor.SchExecutorMessageCustomer";

    private static final Log log = LogFactory.getLog(MQHelper.class);

    public static final String SCHEDULE_MQ_REGION = "schedule";
    public static final String SCHEDULE_MQ_TASK = "schedule_task";
    public static final String SCHEDULE_MQ_STATUS = "schedule_status";
    public static final String SCHEDULE_MQ_JOBDISPATCH = "schedule_job_dispatch";

    /**
     * Multi-language templates; "MqTips" formats the log line written when a per-app task queue is
     * registered, with the message type as %1$s and the comma-joined app ids as %2$s.
     */
    private static final Map<String, MultiLangEnumBridge> sampleParamMap = new HashMap<>();

    /**
     * Distributed cache shared across nodes; waitForOldStdQueueFinished records in it which
     * standard queues were already seen without consumers for the current group, so later passes
     * skip them.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

    /**
     * Message type to consumer class name, filled only when registerJobConsumer runs in app-split
     * mode with gray mode on; grayToProductionNode reads it to re-register that type with gray
     * mode off and removes the entry when finished.
     */
    private static Map<MessageType, String> registedGrayJobConsumers = new EnumMap<>(MessageType.class);

    /**
     * Cache region key under which each drained standard queue name maps to the group name that
     * recorded it.
     */
    private static String SCHEDULE_FINISHEDSTDQUEUE_CACHEKEY = "schedule_gray_finishedstdqueue";

    static {
        sampleParamMap.put("MqTips", new MultiLangEnumBridge(
                "创建-按应用划分的MQ队列--当前被创建的消息类型为:%1$s,当前应用节点如下：%2$s",
                "MQHelper_0", "bos-schedule-message"));
        // Listeners are registered once, on class initialization, so only business, workflow and
        // real-time job types get gray-upgrade handling; each listener instance keeps its own
        // state flags.
        ScheduleGrayGroup.registGroupListener(new ScheduleMQGroupChangeListener(MessageType.BIZJOB));
        ScheduleGrayGroup.registGroupListener(new ScheduleMQGroupChangeListener(MessageType.WorkFlowJOB));
        ScheduleGrayGroup.registGroupListener(new ScheduleMQGroupChangeListener(MessageType.REALTIMEJOB));
    }

    /**
     * The public entry always asks for gray mode; a gray queue name is still chosen only when
     * buildQueueDef finds app split on and this node gray for one of its apps.
     */
    public static void startJobMessageConsumer(MessageType jobMessageType, String consumerClazz) {
        registerJobConsumer(jobMessageType, consumerClazz, true);
    }

    private static void registerJobConsumer(MessageType jobMessageType, String consumerClazz, boolean enableGrayModel) {
        // The base name is schedule_task_<TYPE> before buildQueueName adds the root prefix, so
        // publishers and consumers of one type compute the same name.
        String queueName = buildQueueName(SCHEDULE_MQ_TASK + "_" + jobMessageType.name());
        try {
            //只有消息消费者启动后，才创建调度队列，否则不创建
            checkMq();
            // In app-split mode the definition is added with app-id tags, giving per-app queues;
            // otherwise a single shared queue is added with gray mode forced off. Any failure,
            // including a disabled consumer from checkMq, is logged and rethrown as a
            // RuntimeException naming the message type.
            if (ZkConfig.isMqAppSplit()) {
                String[] appIds = Instance.getAppIds();
                log.info("Schedule***" + String.format(sampleParamMap.get("MqTips").loadKDString(), jobMessageType.name(), appIds == null ? "" : String.join(",", appIds)));
                QueueDef queueDef = buildQueueDef(queueName, consumerClazz, jobMessageType, enableGrayModel);
                QueueManager.addWithAppidTags(SCHEDULE_MQ_REGION, queueDef);

                //添加平滑升级
                if (enableGrayModel) {
                    // Remembering the class lets the gray listener later re-register this type
                    // with enableGrayModel false, which yields the standard queue names.
                    registedGrayJobConsumers.put(jobMessageType, consumerClazz);
                }
                log.info("/*ScheduleQueueTagName*/ " + queueDef.getName());
            } else {
                // Status and dispatch starters pass the same TRUE third argument, whereas the
                // publisher getters pass false when adding their definitions.
                QueueManager.add(SCHEDULE_MQ_REGION, buildQueueDef(queueName, consumerClazz, jobMessageType, false), Boolean.TRUE);
            }
        } catch (Throwable t) {
            log.error("Schedule***startJobMessageConsumer error, queueName:" + queueName, t);
            throw new RuntimeException(String.format("mq registerJobConsumer fail,messageType:%s", jobMessageType.name()), t);
        }

    }

    public static void startTaskStatusConsumer(String consumerClazz) {
        QueueManager.add(SCHEDULE_MQ_REGION, buildQueueDef(MQHelper.buildQueueName(SCHEDULE_MQ_STATUS), consumerClazz, false), Boolean.TRUE);
    }

    public static void startJobDispatchComsumer(String consumerClazz) {
        QueueManager.add(SCHEDULE_MQ_REGION,
                buildQueueDef(MQHelper.buildQueueName(SCHEDULE_MQ_JOBDISPATCH), consumerClazz, false),
                Boolean.TRUE);
    }

    /**
     * In app-split mode the job's app id is first mapped to its routing app id, and the definition
     * carries that app id with no gray flag. If the job resolves to a gray group, the name is
     * replaced by that group's queue name, so gray jobs reach the gray consumers' queue. Otherwise
     * the shared queue definition is added, with flag false, before a simple publisher is created
     * on it by name.
     */
    public static MessagePublisher getJobMessagePulisher(MessageInfo message) {
        MessagePublisher publisher = null;

        String queueName = buildQueueName(SCHEDULE_MQ_TASK + "_" + message.getMessageType().name());
        if (ZkConfig.isMqAppSplit()) {
            JobInfo jobInfo = message.fetchJobInfo();
            String appId = AppUtils.getRealRouteAppIdByAppId(jobInfo.getAppId(), message.getMessageType());
            // Logged only for trace-enabled jobs whose routing app id differs from their own,
            // compared ignoring case.
            if (!StringUtils.equalsIgnoreCase(appId, jobInfo.getAppId()) && jobInfo.isTaskTrace()) {
                log.info("Schedule***message send appId is update,source appId = {}, target appId = {}",jobInfo.getAppId(), appId);
            }
            // Null type and a false gray flag keep the standard name here; gray routing is decided
            // per job just below rather than by this node's own group.
            QueueDef queueDef = buildQueueDef(queueName, EXECUTOR_CUSTOMER_CLASS, null, false, appId);
            //灰度向灰度路由发信号
            String group = ScheduleGrayGroup.getJobAppGourp(jobInfo, message.getMessageType());
            if (StringUtils.isNotBlank(group)) {
                String groupQueueName = QueueManager.getGroupQueueName(queueName, group);
                queueDef.setName(groupQueueName);
                ScheduleGrayGroup.logInfo("Schedule***schedule-gray-route:" + group + ",jobinfo:" + SerializationUtils.toJsonString(jobInfo));
            }
            publisher = MQFactory.get().$createPublisherWithAppid(SCHEDULE_MQ_REGION, queueDef, appId);

            if (log.isDebugEnabled()) {
                log.debug("Schedule***taskId:{} => queueDefName:{},appId:{}", message.getTaskId(), queueDef.getName(), appId);
            }

        } else {
            QueueManager.add(SCHEDULE_MQ_REGION, buildQueueDef(queueName, EXECUTOR_CUSTOMER_CLASS, false), false);
            publisher = MQFactory.get().createSimplePublisher(SCHEDULE_MQ_REGION, queueName);
        }
        return publisher;
    }

    /**
     * Wraps the single publisher in a list; the null check leaves the list empty if no publisher
     * is returned.
     */
    public static List<MessagePublisher> getJobMessagePulisherList(MessageInfo message) {
        List<MessagePublisher> publisherList = new ArrayList<>(4);
        MessagePublisher publisher = getJobMessagePulisher(message);
        if (publisher != null) {
            publisherList.add(publisher);
        }
        return publisherList;
    }

    private static String buildQueueName(String queueName) {
        // The prefix comes from the system property Schedule.zk.path, falling back to ZkConfig's
        // root path. Example: root "/kd/schedule" and "schedule_status" give
        // "/kd/schedule_schedule_status", which the final replace turns into
        // "_kd_schedule_schedule_status".
        String zkPath = System.getProperty("Schedule.zk.path", ZkConfig.getScheduleRootPath());
        if (zkPath == null) {
            // A missing root is reported as a ZooKeeper configuration KDException, so no queue
            // name is produced without the prefix.
            throw new KDException(BosErrorCode.configZookeepConfig,
                    new Object[]{"schedule Schedule.zk.path not configured."});
        }
        String envQueue = null;
        if (AbstractService.RunMode.Dev == ZkConfig.getRunMode()) {
            String ipAddress = AbstractService.getHostIpAddress();
            envQueue = String.format("%s_%s_%s", zkPath, queueName, ipAddress);
        } else {
            envQueue = String.format("%s_%s", zkPath, queueName);
        }
        return envQueue.replaceAll("[./]", "_");
    }

    public static MessagePublisher getTaskStausPulisher() {
        // Adds the status queue definition naming the server-side status consumer, then creates a
        // simple publisher on the same built name.
        QueueManager.add(SCHEDULE_MQ_REGION,
                buildQueueDef(buildQueueName(SCHEDULE_MQ_STATUS), "kd.bos.schedule.server.messagecustomer.TaskStatusMessageCustomer", false),
                false);
        return MQFactory.get().createSimplePublisher(MQHelper.SCHEDULE_MQ_REGION, buildQueueName(SCHEDULE_MQ_STATUS));
    }

    public static MessagePublisher getJobDispaterPulisher() {
        // Same pattern as the status publisher, for the job-dispatch queue and its asynchronous
        // dispatcher consumer.
        QueueManager.add(SCHEDULE_MQ_REGION,
                buildQueueDef(buildQueueName(SCHEDULE_MQ_JOBDISPATCH),
                        "kd.bos.schedule.server.messagecustomer.AsynJobMessageDispatcher", false),
                false);
        return MQFactory.get().createSimplePublisher(MQHelper.SCHEDULE_MQ_REGION,
                buildQueueName(SCHEDULE_MQ_JOBDISPATCH));
    }

    private static QueueDef buildQueueDef(String queueName, String className, boolean supportGrayQueue) {
        return buildQueueDef(queueName, className, null, supportGrayQueue);
    }

    private static QueueDef buildQueueDef(String queueName, String className, MessageType type, boolean supportGrayQueue) {
        return buildQueueDef(queueName, className, type, supportGrayQueue, null);
    }

    private static QueueDef buildQueueDef(String queueName, String className, MessageType type, boolean supportGrayQueue, String appid) {
        // Every definition gets autoAck false, concurrency from ZkConfig, setDuration(true) and
        // transactional false. The app id is set only when non-empty.
        ConsumerDef consumerDef = new ConsumerDef();
        consumerDef.setClassName(className);
        consumerDef.setAutoAck(false);
        int concurrency = ZkConfig.getMqConsumeConcurrency();
        consumerDef.setConcurrency(concurrency);

        QueueDef queueDef = new QueueDef();
        queueDef.setDuration(true);
        queueDef.setName(queueName);
        if (StringUtils.isNotEmpty(appid)) {
            queueDef.setAppid(appid);
        }

        //灰度升级时，当前节点存在灰度应用则使用分组队列
        String curGrop = AppGroup.getCurAppGroup();
        String[] appids = Instance.getAppIds();
        // The gray name applies only when gray support is requested, the current group is
        // non-blank, app split is on and at least one app id exists. The first app for which this
        // node is a gray node switches the name to the current group's queue name, and the loop
        // stops there.
        if (supportGrayQueue && StringUtils.isNotBlank(curGrop) && Instance.isAppSplit() && appids != null && appids.length > 0) {
            for (String appId : appids) {
                //应用存在灰度节点
                if (AppGroup.isCurrentGrayNode(appId)) {
                    String groupQueueName = QueueManager.getGroupQueueName(queueName, curGrop);
                    ScheduleGrayGroup.logInfo(String.format("Schedule***schedule.queue.groupinfo ,  curGroup=%s,groupname=%s ", curGrop, groupQueueName));
                    queueDef.setName(groupQueueName);
                    break;
                }
            }
        }

        queueDef.setTransactional(false);
        // A blank class name leaves the definition without a consumer list.
        if (StringUtils.isNotBlank(className))
            queueDef.setConsumers(Arrays.asList(consumerDef));

        return queueDef;
    }


    /**
     * Splits the comma-separated system property registedAppIds into a set, so duplicates
     * collapse; when the property is unset it returns an immutable empty set.
     */
    private static Set<String> getRegistedAppids() {
        String strAppIds = System.getProperty("registedAppIds");
        Set<String> appIdSet = null;
        if (strAppIds != null) {
            String[] arrayAppids = strAppIds.split(",");
            appIdSet = new HashSet<>(Arrays.asList(arrayAppids));
        } else {
            appIdSet = Collections.emptySet();
        }
        return appIdSet;
    }

    /**
     * Throws a checked Exception when MQ consumers are disabled on this node, which makes
     * registerJobConsumer fail before any queue is added.
     */
    private static void checkMq() throws Exception {
        if (!ConfigForInitConsumer.isConsumerEnable()) {
            throw new Exception("Schedule***mq server is not running,this node is not scheduled");
        }
    }

    /**
     * One instance per message type. Each *Changing flag is a getAndSet guard against concurrent
     * runs, cleared in finally only by the run that set it, and each *Changed flag marks
     * completion so later notifications are ignored. Both transitions run on a pool thread so the
     * notifying caller is not blocked.
     */
    static class ScheduleMQGroupChangeListener implements MainGroupChangeListener {

        private MessageType type;

        private AtomicBoolean isGrayNodeChanging = new AtomicBoolean(false);
        private AtomicBoolean isGrayNodeChanged = new AtomicBoolean(false);
        private AtomicBoolean isProNodeChanging = new AtomicBoolean(false);
        private AtomicBoolean isProNodeChanged = new AtomicBoolean(false);

        public ScheduleMQGroupChangeListener(MessageType type) {
            this.type = type;
        }

        /**
         * 类型正式转废弃通知
         * 监听到废弃应用节点时没法判断此区组是灰度节点，还是正式节点，只有被通知的节点自身是灰度节点，就可以停掉自己（灰度转废弃场景)
         *
         * @param group
         */
        @Override
        public void productionToEliminateNode(String appId, String group) {
            //异步处理
            ThreadPools.executeOnce("BOSSchedule-productionToEliminateNode", () -> {
                // Records that this run set the guard, so a run that returns because another is
                // active does not clear that other run's flag.
                boolean locked = false;
                try {
                    try {
                        // Fixed 3-second pause before checking state; an interrupt only cuts the
                        // pause short.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        //
                    }
                    log.info("正式转废弃节点   begin");
                    //防止重复处理
                    if (isProNodeChanging.getAndSet(true)) {
                        log.info("Schedule***当前节点正在处理正式转废弃节点，不重复处理");
                        return;
                    }
                    locked = true;
                    if (isProNodeChanged.get()) {
                        log.info("Schedule***正式转废弃节点已完成，不重复处理");
                        return;
                    }
                    // Nodes that do not deploy the notified app ignore the signal;
                    // isProNodeChanged stays false, so a later signal is still handled.
                    if (!ConsumerSupport.isNeedDeploy(appId)) {
                        log.info(String.format("Schedule***当前节点未部署该应用,非灰度节点转正式节点,当前group=%s,收到信号  app=%s,group=%s", AppGroup.getCurAppGroup(), appId, group));
                        return;
                    }

                    // Snapshot of all registered consumers; with gray false,
                    // waitForSchConsumeFinish picks this type's schedule-region consumers whose
                    // queue names lack the current group and returns them once drained or on
                    // timeout.
                    Map<String, Object> consumers = QueueManager.getConsumers();
                    List<Object> noFinished = new ArrayList<>(consumers.values());
                    //检查schedule消息发送完毕
                    List<Consumer> needStopConsumers = waitForSchConsumeFinish(noFinished, false);
                    //反注册consumer
                    for (Consumer needStopConsumer : needStopConsumers) {
                        try {
                            log.info("Schedule***开始反注册consumer, queue is " + needStopConsumer.getQueueName());
                            // A failing stop is logged and the remaining consumers are still
                            // stopped; completion is marked even if some stops failed.
                            needStopConsumer.$$stop();
                        } catch (Exception e) {
                            log.error("Schedule***反注册 err,queue is " + needStopConsumer.getQueueName(), e);
                            continue;
                        }
                    }
                    isProNodeChanged.set(true);
                }
                finally {
                    if (locked) {
                        isProNodeChanging.set(false);
                    }
                }

            });

        }


        /**
         * 灰度节点转正式节点
         *
         * @param group
         */
        @Override
        public void grayToProductionNode(String app, String group) {
            //异步处理
            ThreadPools.executeOnce("Sch_grayToProductionNode", () -> {
                boolean registedZknode = false;
                // Ephemeral ZooKeeper node per message type and instance, marking this instance as
                // switched to production; ZooKeeper removes it if the session ends.
                final String zkPath = ZkConfig.getGrayInstanceChangingPath() + "/" + type.name() + "/" + Instance.getInstanceId();
                boolean locked = false;
                try {
                    log.info("Schedule***灰度转正式节点   begin");
                    if (isGrayNodeChanging.getAndSet(true)) {
                        log.info("Schedule***当前节点正在处理灰度转正式节点，不重复处理");
                        return;
                    }
                    locked = true;
                    if (isGrayNodeChanged.get()) {
                        log.info("Schedule***灰度转正式节点已完成，不重复处理");
                        return;
                    }

                    // This and the next early return leave isGrayNodeChanged false, so a later
                    // notification is processed again.
                    if (!ConsumerSupport.isNeedDeploy(app)) {
                        log.info(String.format("Schedule***当前节点未部署该应用,非灰度节点转正式节点,当前group=%s,收到信号  app=%s,group=%s", AppGroup.getCurAppGroup(), app, group));
                        return;
                    }

                    String[] appIds = Instance.getAppIds();
                    if (appIds == null || appIds.length == 0)
                        return;
                    //稍作延迟
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                    }

                    //第一步：在zk上标注此节点已为正式节点
                    Map<String, String> cacheData = new HashMap<>(appIds.length);
                    // Each deployed app id maps to the notified group; apps [a, b] with group g1
                    // give {"a":"g1","b":"g1"}, written as JSON.
                    for (String it : appIds) {
                        cacheData.put(it, group);
                    }
                    // Without direct ZooKeeper access the same map is sent over RPC to the
                    // master's ScheduleService; registedZknode then stays false, so no delete is
                    // attempted later.
                    if (ZkConfig.isSupportZk()) {
                        ActiveKeyValueStore.create().write(zkPath, SerializationUtils.toJsonString(cacheData), CreateMode.EPHEMERAL);
                        registedZknode = true;
                    } else {
                        //call bos-schedule-server to write zk
                        String masterRpcIp = RPCHelper.getMasterRpcIp();
                        EndPointDispatchServiceHelper.invoke(masterRpcIp, "kd.bos.schedule.server.ScheduleService", "grayInstanceChanged", new Object[]{SerializationUtils.toJsonString(cacheData)});
                    }

                    log.info("Sch_grayToProductionNode wait app = " + SerializationUtils.toJsonString(cacheData));
                    /*
                     * 等待schedule-gray 和 schedule 队列里的的消息发送完毕
                     */
                    //未注册队列信息
                    if (registedGrayJobConsumers.get(type) == null) {
                        isGrayNodeChanged.set(true);
                        return;
                    }
                    //1、检测老的标准通道是否注册了消费者，且所有队列消息全部消费完毕?,消费者数量>0,开始重注册consumer，将数据转入灰度consumer，灰度通道执行
                    waitForOldStdQueueFinished();
                    //2、重新注册schedule consumer
                    log.info("Schedule***灰度转正式节点，重新注册schedule consumer");
                    try {
                        // Re-registration with gray mode off gives standard queue names; an error
                        // is only logged so the gray consumers are still drained and stopped.
                        registerJobConsumer(type, registedGrayJobConsumers.get(type), false);
                    } catch (Throwable t) {
                        log.error("Schedule***startJobMessageConsumer error, msg:" + t.getMessage());
                    }
                    //3、在ZK上注销当前节点已变更为正式节点（此队列已被注册完毕）。
                    if (registedZknode) {
                        // The marker is removed once the new consumers are registered; clearing
                        // the flag keeps finally from deleting it again.
                        ActiveKeyValueStore.create().delete(zkPath);
                        registedZknode = false;
                    }
                    Map<String, Object> consumers = QueueManager.getConsumers();
                    List<Object> noFinished = new ArrayList<>(consumers.values());
                    //4、灰度的通道，检测队列里的标准消息是否清空完毕
                    List<Consumer> needStopConsumers = waitForSchConsumeFinish(noFinished, true);

                    for (Consumer needStopConsumer : needStopConsumers) {
                        try {
                            log.info("Schedule***开始反注册consumer, queue is " + needStopConsumer.getQueueName());
                            needStopConsumer.$$stop();
                        } catch (Exception e) {
                            log.error("Schedule***反注册 err,queue is " + needStopConsumer.getQueueName(), e);
                            continue;
                        }
                    }
                    //释放灰度调度队列
                    releaseGrayQueueWhenFinished();
                    // Removing the entry makes any later run for this type stop at the null check
                    // above.
                    registedGrayJobConsumers.remove(type);
                    isGrayNodeChanged.set(true);
                } catch (Exception e) {
                    // Any exception leaves isGrayNodeChanged false, so a later notification
                    // retries the whole transition.
                    log.error("Schedule***schedule灰度转正式异常，msg:" + e.getMessage(), e);
                } finally {
                    if (locked) {
                        isGrayNodeChanging.set(false);
                    }
                    log.info("Schedule***灰度转正式节点   end");
                    //注销当前节点
                    if (registedZknode) {
                        // Deletes the marker if the run ended before step 3 removed it.
                        ActiveKeyValueStore.create().delete(zkPath);
                    }
                }
            });
        }

        /**
         * 等待队列处理完毕
         *
         * @param gray
         */
        private List<Consumer> waitForSchConsumeFinish(List<Object> consumers, boolean gray) {
            List<Consumer> needStopConsumers = new ArrayList<>(16);
            int times = 0;
            List<Consumer> scheduleConsumers = new ArrayList<>(16);
            //区分灰度与废弃
            String possibleGroup = AppGroup.getCurAppGroup();
            if (StringUtils.isBlank(possibleGroup) || StringUtils.equals("defaultGroup", possibleGroup)) {
                possibleGroup = null;
            }

            for (Object it : consumers) {
                Consumer consumer = (Consumer) it;
                // Matching requires the schedule region, a started consumer, and a queue name
                // containing the type name, ignoring case.
                if (StringUtils.equals(SCHEDULE_MQ_REGION, consumer.getRegion()) && consumer.isStarted() && StringUtils.containsIgnoreCase(consumer.getQueueName(), type.name())) {
                    //当前未有灰度节点，则直接去等待老的schedule队列消息处理完毕
                    if (!gray && AppGroup.isGrayUpgrade() && !ScheduleGrayGroup.isGrayUpgrade()) {
                        scheduleConsumers.add(consumer);
                        continue;
                    }
                    if (gray && StringUtils.isNotBlank(possibleGroup) && StringUtils.contains(consumer.getQueueName(), possibleGroup)) {
                        log.info("Schedule***need check gray consumer " + consumer.getQueueName());
                        scheduleConsumers.add(consumer);
                    } else if (!gray && (StringUtils.isBlank(possibleGroup) || !StringUtils.contains(consumer.getQueueName(), possibleGroup))) {
                        log.info("Schedule***need check std consumer " + consumer.getQueueName());
                        scheduleConsumers.add(consumer);
                    }
                }
            }
            //类型通道是否还存在未消费完毕的消息
            MQGrayManager mqGrayManager = MQGrayManager.get(SCHEDULE_MQ_REGION);
            // Each pass walks the list backwards so remove(i) does not shift unvisited entries,
            // then sleeps 10 seconds. A consumer leaves the list when its queue reports zero
            // messages, or, when gray is false, when the count fails. With the default 3600 the
            // loop runs at most 3602 passes, about ten hours; whatever remains is then returned
            // for stopping anyway.
            do {
                int size = scheduleConsumers.size();
                for (int i = size - 1; i >= 0; i--) {
                    Consumer consumer = scheduleConsumers.get(i);
                    String region = consumer.getRegion();
                    String queueName = consumer.getQueueName();
                    try {
                        //1、应用没有切换灰度节点： 直接注销：
                        //2、应用存在切换灰度节点： 等待schedule与schedule-gray队列都消费完毕
                        if (!gray && AppGroup.isGrayUpgrade() && !ScheduleGrayGroup.isGrayUpgrade()) {
                            //不需要处理
                            scheduleConsumers.remove(i);
                            needStopConsumers.add(consumer);
                            continue;
                        }
                        try {
                            long messageCount = mqGrayManager.messageCount(region, queueName);
                            log.info(String.format("Schedule***queue is %s , count = %s", queueName, messageCount));
                            if (messageCount == 0) {
                                scheduleConsumers.remove(i);
                                needStopConsumers.add(consumer);
                            }

                        } catch (Exception e) {
                            //发生报错时，非灰度通道直接注销，灰度通道继续等待
                            if (!gray) {
                                scheduleConsumers.remove(i);
                                needStopConsumers.add(consumer);
                            }
                            log.error(String.format("Schedule***sch_messagecount error, queue=%s,region=%s", queueName, region), e);
                        }
                    } catch (Exception e) {
                        log.error("Schedule***schedule_productionToEliminateNode, queue: " + queueName, e);
                    }
                }
                if (scheduleConsumers.isEmpty()) {
                    return needStopConsumers;
                }
                try {
                    TimeUnit.SECONDS.sleep(10);
                } catch (InterruptedException e) {
                }
            } while (times++ <= Integer.getInteger("schedule.upgrade.wait.oldqueuetofinish", 3600));
            log.info("Schedule***sch_messagecount timeout, unregister all queue");
            needStopConsumers.addAll(scheduleConsumers);
            return needStopConsumers;
        }

        /**
         * Logs and wraps any failure in a KDException; waitForOldStdQueueFinished then drops that
         * app from its wait list.
         */
        private long getConsumerCount(MQGrayManager manager, String region, String queueName) throws KDException {
            try {
                return manager.consumerCount(SCHEDULE_MQ_REGION, queueName);
            } catch (Exception e) {
                log.error(String.format("Schedule***getConsumerCount.err,region=%s,queue=%s", region, queueName), e);
                throw new KDException(BosErrorCode.bOS, String.format("getConsumerCount.err,region=%s,queue=%s", region, queueName), e);
            }
        }

        /**
         * 检测老的标准通道是否注册了消费者，且所有队列消息全部消费完毕?,消费者数量>0,开始重注册consumer，将数据转入灰度consumer，灰度通道执行
         */
        private void waitForOldStdQueueFinished() {
            // Default 900 passes, read from the same property as waitForSchConsumeFinish but with
            // a different default.
            int maxTimeout = Integer.getInteger("schedule.upgrade.wait.oldqueuetofinish", 900);
            MQGrayManager mqGrayManager = MQGrayManager.get(SCHEDULE_MQ_REGION);
            // appIds is non-empty here because grayToProductionNode returns earlier when it is
            // null or empty.
            String[] appIds = Instance.getAppIds();
            //当前灰度节点
            String curAppGroup = AppGroup.getCurAppGroup();
            List<String> todoStdAppIds = new ArrayList<>(appIds.length);
            Collections.addAll(todoStdAppIds, appIds);
            int size = appIds.length;
            int times = 0;
            while (size > 0) {
                Iterator<String> appIterator = todoStdAppIds.iterator();
                while (appIterator.hasNext()) {
                    String appId = appIterator.next();
                    String standardDefName = buildQueueName(SCHEDULE_MQ_TASK + "_" + type.name());
                    String stdQueueNameWithAppId = QueueManager.getRealQueueNameWithAppid(SCHEDULE_MQ_REGION, standardDefName, appId);
                    try {
                        log.debug(String.format("Schedule***获取标准队列consumer,region=%s ,queue=%s", SCHEDULE_MQ_REGION, stdQueueNameWithAppId));
                        long consumerCount = getConsumerCount(mqGrayManager, SCHEDULE_MQ_REGION, stdQueueNameWithAppId);
                        log.info(String.format("Schedule***queue=%s,consumer_count=%s", stdQueueNameWithAppId, consumerCount));

                        // A cached value equal to the current group means this queue was already
                        // seen without consumers for this group, so the app is done immediately.
                        String data = (String) cache.get(SCHEDULE_FINISHEDSTDQUEUE_CACHEKEY, stdQueueNameWithAppId);
                        if (StringUtils.equals(data, curAppGroup)) {
                            size--;
                            appIterator.remove();
                            continue;
                        }

                        // No consumers means the old standard consumers are gone; the result is
                        // cached under the queue name for maxTimeout so later passes and nodes
                        // skip it.
                        if (consumerCount <= 0) {
                            size--;
                            appIterator.remove();
                            ScheduleGrayGroup.logInfo(String.format("Schedule***standard queue consumer==0,region=%s ,queue=%s", SCHEDULE_MQ_REGION, stdQueueNameWithAppId));
                            cache.put(SCHEDULE_FINISHEDSTDQUEUE_CACHEKEY, stdQueueNameWithAppId, String.valueOf(curAppGroup), maxTimeout);
                            continue;
                        }
                        // Parks 5,000,000,000 ns, i.e. 5 seconds, per app that still has
                        // consumers, so one pass can take 5 seconds times the number of waiting
                        // apps.
                        LockSupport.parkNanos(1000 * 1000 * 1000L * 5);
                    } catch (Exception e) {
                        log.error("Schedule***sch_getConsumerCount error", e);
                        //老化队列轮询，不中断。不影响新队列。
                        size--;
                        appIterator.remove();
                        LockSupport.parkNanos(1000 * 1000 * 1000L * 5);
                    }
                }
                // The pass counter is checked after each full pass, so the loop ends after just
                // over maxTimeout passes even if some apps still have consumers.
                if (times++ > maxTimeout) {
                    log.info("Schedule***wait oldqueuetofinish timeout");
                    break;
                }
            }
        }

        /**
         * 灰度中转正，灰度的通道，检测队列里的标准消息是否清空完毕
         */
        private void releaseGrayQueueWhenFinished() {
            // For each app, waits until the current group's gray queue for this type has no
            // consumers, then deletes it; the pass limit comes from
            // schedule.upgrade.wait.grayqueuetofinish, default 900.
            int maxTimeout = Integer.getInteger("schedule.upgrade.wait.grayqueuetofinish", 900);
            String[] appIds = Instance.getAppIds();
            List<String> todoAppIds = new ArrayList<>(appIds.length);
            String curGrop = AppGroup.getCurAppGroup();
            MQGrayManager mqGrayManager = MQGrayManager.get(SCHEDULE_MQ_REGION);
            Collections.addAll(todoAppIds, appIds);
            int size = appIds.length;
            int times = 0;
            String queueName = null;
            while (size > 0) {
                Iterator<String> appIterator = todoAppIds.iterator();
                while (appIterator.hasNext()) {
                    String appId = appIterator.next();
                    String standardDefName = buildQueueName(SCHEDULE_MQ_TASK + "_" + type.name());
                    String groupQueueDefName = QueueManager.getGroupQueueName(standardDefName, curGrop);
                    queueName = QueueManager.getRealQueueNameWithAppid(SCHEDULE_MQ_REGION, groupQueueDefName, appId);

                    try {
                        log.info(String.format("Schedule***获取灰度队列consumer,region=%s ,queue=%s", SCHEDULE_MQ_REGION, queueName));
                        long consumerCount = mqGrayManager.consumerCount(SCHEDULE_MQ_REGION, queueName);
                        ScheduleGrayGroup.logInfo(String.format("Schedule***queue=%s,consumer_count=%s", queueName, consumerCount));
                        if (consumerCount <= 0) {
                            size--;
                            appIterator.remove();
                            // Deletion happens only once the consumer count is zero, which follows
                            // the stopping of the gray consumers in grayToProductionNode.
                            mqGrayManager.deleteQueue(SCHEDULE_MQ_REGION, queueName);
                            continue;
                        }
                        LockSupport.parkNanos(1000 * 1000 * 1000L * 5);
                    } catch (Throwable e) {
                        // On error the app is dropped without deleting its queue, and polling
                        // continues for the other apps.
                        log.error(String.format("Schedule***获取灰度队列consumer error,region=%s ,queue=%s", SCHEDULE_MQ_REGION, queueName), new RuntimeException(e));
                        //灰度队列只在轮询，不中断。不影响新队列。
                        size--;
                        appIterator.remove();
                    }

                }
                if (times++ > maxTimeout) {
                    break;
                }
            }
        }
    }
}
