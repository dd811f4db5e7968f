/*
 * Collects execution-machine metrics in public static state and renders them as JSON for display.
 * The metrics are throughput and enqueue/dequeue counters, a per-message-type thread pool status,
 * and per-type local queue sizes. threadPoolStatus holds one ThreadPoolStatusItem per accessible
 * message type. getThreadPoolStatus and buildThreadPoolStatus both fill it when it is empty, each
 * under a lock on the map itself. buildStatusJson builds the thread pool status before the queue
 * sizes, because the queue sizes are taken only for the keys of threadPoolStatus. getMqManagerInfo
 * asks the MQ manager extension for the schedule queue listing.
 */
package kd.bos.schedule.next.observable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.extension.ExtensionFactory;
import kd.bos.eye.api.mq.MqMgr;
import kd.bos.eye.util.ApiResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.QueueManager;
import kd.bos.resource.balancer.Configs;
import kd.bos.resource.balancer.KDThreadPoolFactory;
import kd.bos.resource.balancer.allocator.ResourceBalanceController;
import kd.bos.schedule.ScheduleConst;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.message.ReadyTasks;
import kd.bos.schedule.message.RunningTasks;
import kd.bos.schedule.zk.ZkConfig;

/**
 * 执行机观测指标：
 * 入队任务数、出队任务数、吞吐量
 * 每种处理机的队列，每种线程池的状况
 */
public class ExeMachineObservableInfo {

    private static final String V_HOST = "vhost";
    private static final String MQ_TYPE_KEY = "type";
    private static final String RABBIT_MQ = "rabbitmq";
    private static final String EXEMACHINE_KEY = "observable-exemachine";
    private static final DistributeSessionlessCache exeMachineCache = CacheFactory
            .getCommonCacheFactory().getDistributeSessionlessCache(EXEMACHINE_KEY, new DistributeCacheHAPolicy(true, true));
    private static final Log logger = LogFactory.getLog(ExeMachineObservableInfo.class);
    /**
     * Extensions are looked up by MQ type name, as returned by QueueManager.getMQType.
     */
    private static ExtensionFactory<MqMgr> mqMgrExtensionFactory = ExtensionFactory.getExtensionFacotry(MqMgr.class);

    // 最近一小时执行任务数
    public static AtomicLong throughPutOneHour = new AtomicLong(0L);
    public static String instanceId;
    // 最近一分钟入队任务数
    public static AtomicLong inQueueOneMin = new AtomicLong(0L);

    // 最近一分钟出队任务数
    public static AtomicLong outQueueOneMin = new AtomicLong(0L);

    public static AtomicLong mqFunction = new AtomicLong(0L);

    public static boolean isError = false;

    //Schedule队列状态
    public static Map<String, String> exeMachineLocalQueueStatus = new LinkedHashMap<>();


    /**
     * Insertion-ordered map keyed by message type. It is also the lock object that guards its own
     * one-time filling.
     */
    public static Map<MessageType, ThreadPoolStatusItem> threadPoolStatus = new LinkedHashMap<>();


    /**
     * 创建返回前端的json
     *
     * @return json
     */
    public static String buildStatusJson() {
        HashMap<String, Object> result = new HashMap<>(2);
        // The AtomicLong counters are put in as objects, so their values are read when
        // toJSONString runs, not when they are added.
        result.put("throughPutOneHour", throughPutOneHour);
        result.put("inQueueOneMin", inQueueOneMin);
        result.put("instanceId", instanceId);
        result.put("outQueueOneMin", outQueueOneMin);
        result.put("mqFunction", mqFunction);

        // 线程池的最大数、执行中数等
        result.put("threadPoolStatus", buildThreadPoolStatus());
        // 队列数量
        exeMachineLocalQueueStatus = getExeMachineLocalQueueStatus();
        result.put("exeMachineLocalQueueStatus", exeMachineLocalQueueStatus);
        return JSON.toJSONString(result);
    }


    /**
     * 尝试获取消息队列（MQ Manager）信息
     *
     * @return MQ Manager 信息
     */
    @SuppressWarnings("unchecked")
    private static JSONObject getMqManagerInfo() {
        ApiResponse response = new ApiResponse();
        String mqType = "";
        JSONObject data;
        Properties prop = new Properties();
        try {

            // mq.server holds properties-format text, and only its vhost entry is used. If the
            // property is missing, StringReader throws, which is caught below, and the method
            // returns null.
            String property = System.getProperty("mq.server");
            StringReader reader = new StringReader(property);
            prop.load(reader);
            String vhost = prop.getProperty(V_HOST);
            // The fixed region string only selects the MQ type, which picks the extension used
            // below.
            mqType = QueueManager.getMQType("NotExistRegion##@@!!");

            // Requests page 1 with page size 1 of the queues matching "schedule", sorted on
            // messages_ready, so at most one queue entry is requested.
            HashMap<String, String> params = new HashMap<>(2);
            params.put("action", "queues");
            params.put("page", "1");
            params.put("name", "schedule");
            params.put("sort", "messages_ready");
            params.put("asc", "des");
            params.put("page_size", "1");
            params.put("vhost", vhost);

            data = mqMgrExtensionFactory.getExtension(mqType).process(params);
            // Adds the vhost to the returned data so the display can show which virtual host was
            // queried.
            data.put(V_HOST, vhost);
            return data;
        } catch (Exception e) {
            logger.error("Schedule***MqMgrHandlerError:", e);
        }
        return null;
    }


    /**
     * 获取处理机的消息队列状况
     *
     * @return 执行机消息队列情况 Map
     */
    private static Map<String, String> getExeMachineLocalQueueStatus() {
        // Only the BIZJOB, REALTIMEJOB and WorkFlowJOB keys present in threadPoolStatus are
        // reported. Each value is a queue length as a string; 12 ready BIZJOB tasks give BIZJOB ->
        // "12".
        Map<String, String> queueStatus = new LinkedHashMap<>();

        Integer taskSize = null;
        Set<MessageType> messageTypes = threadPoolStatus.keySet();
        for (MessageType value : messageTypes) {
            if (MessageType.BIZJOB == value ||
                    MessageType.REALTIMEJOB == value ||
                    MessageType.WorkFlowJOB == value) {
                // With pigeon mode and schedule resource balancing both on, the length comes from
                // the balancer work queue of the named pool. That pool is obtained or created with
                // both sizes set to the configured thread count. Otherwise the length comes from
                // the ReadyTasks instance for the type.
                if (ZkConfig.isPigeon() && Configs.isScheduleResourceBalanceEnable()) {
                    int threadSize = ZkConfig.getMaxNumOfWorkThread(value);
                    String poolName = ScheduleConst.getThreadPoolName(value);
                    ResourceBalanceController resCtl
                            = KDThreadPoolFactory.getOrCreate(poolName, threadSize, threadSize)
                            .getResourceBalanceController();

                    // Counted per account, so this branch needs a request context holding the
                    // current account id.
                    taskSize = resCtl.getWorkQueue().size(RequestContext.get().getAccountId());
                } else {
                    taskSize = ReadyTasks.getInstance(value).getTaskSize();
                }
                queueStatus.put(value.name(), String.valueOf(taskSize));
            }
        }
        return queueStatus;
    }


    /**
     * 获取线程池状态
     *
     * @return 线程池状态的Map
     */
    public static Map<MessageType, ThreadPoolStatusItem> getThreadPoolStatus() {
        // Shares the map's lock with buildThreadPoolStatus, so the two cannot fill the map at the
        // same time. Callers receive the live shared map itself.
        synchronized (ExeMachineObservableInfo.threadPoolStatus) {
            List<MessageType> accessJobMsgType = ZkConfig.getAccessJobMsgType();
            // Filled only while empty: one item per accessible message type, with max threads from
            // ZkConfig and zeroed counters. Later ZkConfig changes are not picked up by items that
            // already exist.
            if (ExeMachineObservableInfo.threadPoolStatus.size() == 0) {
                for (MessageType messageType : accessJobMsgType) {
                    ThreadPoolStatusItem threadPoolStatusItem = new ThreadPoolStatusItem();
                    threadPoolStatusItem.setMaxNum(ZkConfig.getMaxNumOfWorkThread(messageType));
                    threadPoolStatusItem.setRunningNum(0);
                    threadPoolStatusItem.setThreadError(new AtomicInteger(0));
                    threadPoolStatusItem.setThreadTaskSuccess(new AtomicInteger(0));
                    threadPoolStatusItem.setThreadTaskSuccessFunc(0L);
                    ExeMachineObservableInfo.threadPoolStatus.put(messageType, threadPoolStatusItem);
                }
            }
            return ExeMachineObservableInfo.threadPoolStatus;
        }
    }


    /**
     * Builds the display map of thread pool status per message type name, seeding threadPoolStatus
     * first when it is still empty.
     */
    private static Map<String, Map<String, Object>> buildThreadPoolStatus() {
        synchronized (threadPoolStatus) {
            // Read under the lock on every call, but used only to size the result and to seed an
            // empty map.
            List<MessageType> accessJobMsgType = ZkConfig.getAccessJobMsgType();
            Map<String, Map<String, Object>> buildThreadPoolStatus
                    = new LinkedHashMap<>(accessJobMsgType.size());

            //只初始化一次，后续不再初始化
            if (threadPoolStatus.size() == 0) {
                // On the seeding call the result reports the counters as the string "0" and reads
                // runningNum from RunningTasks, then returns immediately. Later calls report
                // numeric counter values from the stored items.
                for (MessageType messageType : accessJobMsgType) {
                    Map<String, Object> buildThreadPoolStatusItem = new HashMap<>();
                    buildThreadPoolStatusItem.put("maxNum", ZkConfig.getMaxNumOfWorkThread(messageType));
                    buildThreadPoolStatusItem.put("runningNum", RunningTasks.getInstance(messageType).size());
                    buildThreadPoolStatusItem.put("threadError", "0");
                    buildThreadPoolStatusItem.put("threadTaskSuccess", "0");
                    buildThreadPoolStatusItem.put("threadTaskSuccessTime", "0");
                    buildThreadPoolStatus.put(messageType.name(), buildThreadPoolStatusItem);

                    ThreadPoolStatusItem threadPoolStatusItem = new ThreadPoolStatusItem();
                    threadPoolStatusItem.setMaxNum(ZkConfig.getMaxNumOfWorkThread(messageType));
                    threadPoolStatusItem.setRunningNum(0);
                    threadPoolStatusItem.setThreadError(new AtomicInteger(0));
                    threadPoolStatusItem.setThreadTaskSuccess(new AtomicInteger(0));
                    threadPoolStatusItem.setThreadTaskSuccessFunc(0L);
                    threadPoolStatus.put(messageType, threadPoolStatusItem);
                }
                return buildThreadPoolStatus;
            }

            // maxNum and the counters come from each stored item, but runningNum is read live from
            // RunningTasks instead of the item's runningNum field.
            for (Map.Entry<MessageType, ThreadPoolStatusItem> entry : threadPoolStatus.entrySet()) {
                ThreadPoolStatusItem threadPoolStatusItem = entry.getValue();
                MessageType messageType = entry.getKey();
                Map<String, Object> buildThreadPoolStatusItem = new HashMap<>(5);
                buildThreadPoolStatusItem.put("maxNum", threadPoolStatusItem.getMaxNum());
                buildThreadPoolStatusItem.put("runningNum", RunningTasks.getInstance(messageType).size());
                buildThreadPoolStatusItem.put("threadError", threadPoolStatusItem.getThreadError().get());
                buildThreadPoolStatusItem.put("threadTaskSuccess", threadPoolStatusItem.getThreadTaskSuccess().get());
                buildThreadPoolStatusItem.put("threadTaskSuccessTime", threadPoolStatusItem.getThreadTaskSuccessFunc());
                buildThreadPoolStatus.put(messageType.name(), buildThreadPoolStatusItem);
                // Also logs, at info level on every call, the task ids running for each type that
                // has any, skipping null slots. For example, two running tasks log size 2 followed
                // by both ids.
                RunningTasks runningTasks = RunningTasks.getInstance(messageType);
                MessageInfo[] messageInfos = runningTasks.getMessageInfos();
                if (messageInfos != null && messageInfos.length > 0) {
                    List<String> taskIds = new ArrayList<>(messageInfos.length);
                    for (MessageInfo messageInfo : messageInfos) {
                        if (messageInfo != null) {
                            taskIds.add(messageInfo.getTaskId());
                        }
                    }
                    logger.info("Schedule***RunningTask[{}].size: {},data:{}",
                            runningTasks.getMessageType(), taskIds.size(), taskIds);
                }
            }
            return buildThreadPoolStatus;
        }

    }


    /**
     * Mutable status holder for one message type. The two counters are AtomicInteger objects that
     * can be incremented through their getters without replacing them. maxNum and
     * threadTaskSuccessFunc are boxed values replaced by their setters, and buildThreadPoolStatus
     * reports threadTaskSuccessFunc under the key threadTaskSuccessTime.
     */
    public static class ThreadPoolStatusItem {
        private Integer maxNum;
        private Integer runningNum;
        private AtomicInteger threadError;
        private AtomicInteger threadTaskSuccess;
        private Long threadTaskSuccessFunc;


        public Integer getMaxNum() {
            return maxNum;
        }

        public void setMaxNum(Integer maxNum) {
            this.maxNum = maxNum;
        }

        public Integer getRunningNum() {
            return runningNum;
        }

        public void setRunningNum(Integer runningNum) {
            this.runningNum = runningNum;
        }

        public AtomicInteger getThreadError() {
            return threadError;
        }

        public void setThreadError(AtomicInteger threadError) {
            this.threadError = threadError;
        }

        public AtomicInteger getThreadTaskSuccess() {
            return threadTaskSuccess;
        }

        public void setThreadTaskSuccess(AtomicInteger threadTaskSuccess) {
            this.threadTaskSuccess = threadTaskSuccess;
        }

        public Long getThreadTaskSuccessFunc() {
            return threadTaskSuccessFunc;
        }

        public void setThreadTaskSuccessFunc(Long threadTaskSuccessFunc) {
            this.threadTaskSuccessFunc = threadTaskSuccessFunc;
        }
    }


}
