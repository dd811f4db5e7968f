/*
 * Collects run-time statistics for an executor machine from observable events and publishes them
 * into static counters on ExeMachineObservableInfo. Those counters are hourly throughput,
 * one-minute push and pop counts for the local ready queue, the hourly average MQ consumption
 * time, and per-message-type hourly thread success and error counts with the average task run
 * time. handle(ObservableModel) routes each event by its classify string to a counting method.
 * Each counting method compares a stored window start with the current time and either adds to the
 * counter or starts a new window. init must run first, and the periodic submitData rolls windows
 * over even when no events arrive.
 */
package kd.bos.schedule.next.observable.filter;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.next.observable.ExeMachineObservableInfo;
import kd.bos.schedule.next.observable.model.ObservableModel;
import kd.bos.schedule.utils.ScheduleSortUtils;
import kd.bos.schedule.zk.ZkConfig;

import org.joda.time.DateTime;

/**
 * 执行机运行状态统计Filter
 */
public class ExecutorServerStatusFilter extends AbstractObservableDataFilter {

    private static final Log logger = LogFactory.getLog(ExecutorServerStatusFilter.class);

    /**
     * 线程池计算task执行成功次数
     */
    private static final String THREAD_TASK_SUCCESS = "threadTaskSuccess";
    /**
     * 线程池计算task执行异常次数
     */
    private static final String THREAD_TASK_ERROR = "threadError";

    /**
     * 上一次执行机统计吞吐量的时间
     */
    private DateTime hourTaskSuccessStartTime;

    /**
     * 上一次执行机统计入队
     */
    private DateTime minPushQueueStartTime;

    /**
     * 上一次执行机统计出队
     */
    private DateTime minPopQueueStartTime;

    /**
     * 上一次统计MQ消费函数时间
     */
    private DateTime hourReceiveMessageStartTime;

    /**
     * 总共消费消息时间
     */
    private Long receiveAllTime = 0L;

    /**
     * 消费消息次数
     */
    private Long receiveTimes = 0L;

    /**
     * Task执行耗时统计，key：messageType，value：累计耗时与次数
     */
    private Map<MessageType, ThreadTaskSuccessFuncItem> threadTaskSuccessFuncMap;
    /**
     * 小时统计执行机线程成功/异常次数，key：messageType，value：统计起始时间
     */
    private Map<MessageType, ThreadSuccessOrThreadErrorOneHourItem> threadSuccessOrThreadErrorOneHour;

    /**
     * Dispatches on the model's classify string, and unknown values fall to default and do
     * nothing. Every Throwable is caught and logged, so a payload of the wrong shape (a failed
     * cast or unboxing) loses only that one event and never reaches the caller.
     */
    public void handle(ObservableModel model) {
        try {
            switch (model.getClassfiy()) {
            case "taskSuccess":
                Object data = model.getData();
                // Counts only when the payload is a MessageType and one of BIZJOB, REALTIMEJOB or
                // WorkFlowJOB. Other types and payloads are skipped without a log. One event moves
                // both the overall hourly throughput and that type's hourly success count.
                if (data instanceof MessageType) {
                    MessageType messageType = (MessageType) data;
                    if (MessageType.BIZJOB == messageType || MessageType.REALTIMEJOB == messageType
                        || MessageType.WorkFlowJOB == messageType) {
                        this.countIncTaskSuccess();
                        this.countIncThreadDataTaskSuccessOneHour(messageType);
                    }
                }
                break;
            case "pushLocalReadyQueue":
                this.countIncPushQueue();
                break;
            case "popLocalReadyQueue":
                this.countIncPopQueue();
                break;
            // The payload is expected to be a Map holding a Long under "receiveMessageTime". A
            // payload that is not a Map is ignored.
            case "receiveMessage":
                // 统计消息消费平均时间
                this.mqFunctionCount(model.getData());
                break;
            case "receiveMessageError":
                // 统计消息消费时间后，继续按线程执行异常统计
                this.mqFunctionCount(model.getData());
            case "threadPoolError":
                // 线程执行异常
                this.countIncThreadDataTaskThreadErrorOneHour(model.getData());
                break;
            // The payload is expected to be a Map with a MessageType under "messageType" and a
            // Long under "time".
            case "taskSuccessTime":
                // Task执行时间
                this.countIncThreadTaskSuccessFuncOneHour(model.getData());
                break;
            default:
                break;
            }

        } catch (Throwable t) {
            logger.error("ERROR schedule***ExecutorServerStatusFilter error", t);
        }
    }

    /**
     * 统计task执行异常的次数
     * 
     * @param data
     */
    private void countIncThreadDataTaskThreadErrorOneHour(Object data) {
        // Payloads that are not a MessageInfo, and message types other than the three job types,
        // leave every counter unchanged.
        if (data instanceof MessageInfo) {
            MessageInfo messageInfo = (MessageInfo) data;
            MessageType messageType = messageInfo.getMessageType();
            if (MessageType.BIZJOB == messageType || MessageType.REALTIMEJOB == messageType
                    || MessageType.WorkFlowJOB == messageType) {
                ExeMachineObservableInfo.ThreadPoolStatusItem threadPoolStatus =
                        ExeMachineObservableInfo.getThreadPoolStatus().get(messageType);
                // A type seen here for the first time gets a zeroed status item, with its max
                // thread count read from ZkConfig. The item is stored in the shared map, so from
                // then on the check loop in submitData also visits this type.
                if (threadPoolStatus == null) {
                    threadPoolStatus = new ExeMachineObservableInfo.ThreadPoolStatusItem();
                    threadPoolStatus.setRunningNum(0);
                    threadPoolStatus.setThreadError(new AtomicInteger(0));
                    threadPoolStatus.setThreadTaskSuccess(new AtomicInteger(0));
                    threadPoolStatus.setThreadTaskSuccessFunc(0L);
                    threadPoolStatus.setMaxNum(ZkConfig.getMaxNumOfWorkThread(messageType));
                    ExeMachineObservableInfo.getThreadPoolStatus().put(messageType, threadPoolStatus);
                }
                ThreadSuccessOrThreadErrorOneHourItem hourStartTimeMap =
                        threadSuccessOrThreadErrorOneHour.get(messageType);
                // A type missing from the map gets an item started now and stored. That puts this
                // event in the current hour, so it takes the increment branch below.
                if (hourStartTimeMap == null) {
                    hourStartTimeMap = new ThreadSuccessOrThreadErrorOneHourItem();
                    hourStartTimeMap.setThreadTaskSuccessTime(DateTime.now());
                    hourStartTimeMap.setThreadTaskErrorTime(DateTime.now());
                    threadSuccessOrThreadErrorOneHour.put(messageType, hourStartTimeMap);
                }
                // Only the error timestamp is read, so a type's error window and success window
                // roll over independently of each other.
                DateTime hourStartTime = hourStartTimeMap.getThreadTaskErrorTime();
                boolean isSameHour = ScheduleSortUtils.isSameHour(hourStartTime);
                // Within the same hour the shared count goes up, for example from 4 to 5. The
                // first error after the hour changes replaces the count with a new
                // AtomicInteger(1), so that error counts itself, and moves the window start to
                // now.
                if (isSameHour) {
                    AtomicInteger threadDataCount = threadPoolStatus.getThreadError();
                    threadDataCount.incrementAndGet();
                    // This writes back the same AtomicInteger that was just incremented, so the
                    // shared item already holds the new value before this call.
                    threadPoolStatus.setThreadError(threadDataCount);
                } else {
                    threadPoolStatus.setThreadError(new AtomicInteger(1));
                    hourStartTimeMap.setThreadTaskErrorTime(DateTime.now());
                    threadSuccessOrThreadErrorOneHour.put(messageType, hourStartTimeMap);
                    logger.info("Schedule***executor thread messageType = {},countType = {}, reset,time = {}",
                            messageType, THREAD_TASK_ERROR, DateTime.now());
                }
            }
        }

    }

    /**
     * 统计task执行成功的次数
     *
     * @param messageType
     */
    private void countIncThreadDataTaskSuccessOneHour(MessageType messageType) {
        // Called only from handle, after the job-type check, so no type filter is repeated here.
        ExeMachineObservableInfo.ThreadPoolStatusItem threadPoolStatus =
                ExeMachineObservableInfo.getThreadPoolStatus().get(messageType);
        if (threadPoolStatus == null) {
            threadPoolStatus = new ExeMachineObservableInfo.ThreadPoolStatusItem();
            threadPoolStatus.setRunningNum(0);
            threadPoolStatus.setThreadError(new AtomicInteger(0));
            threadPoolStatus.setThreadTaskSuccess(new AtomicInteger(0));
            threadPoolStatus.setThreadTaskSuccessFunc(0L);
            threadPoolStatus.setMaxNum(ZkConfig.getMaxNumOfWorkThread(messageType));
            ExeMachineObservableInfo.getThreadPoolStatus().put(messageType, threadPoolStatus);
        }
        ThreadSuccessOrThreadErrorOneHourItem hourStartTimeMap =
                threadSuccessOrThreadErrorOneHour.get(messageType);
        // A type missing from the map gets an item started now and stored. That puts this event
        // in the current hour, so it takes the increment branch below.
        if (hourStartTimeMap == null) {
            hourStartTimeMap = new ThreadSuccessOrThreadErrorOneHourItem();
            hourStartTimeMap.setThreadTaskSuccessTime(DateTime.now());
            hourStartTimeMap.setThreadTaskErrorTime(DateTime.now());
            threadSuccessOrThreadErrorOneHour.put(messageType, hourStartTimeMap);
        }
        // Reads the success timestamp, which is independent of the error timestamp used by
        // countIncThreadDataTaskThreadErrorOneHour.
        DateTime hourStartTime = hourStartTimeMap.getThreadTaskSuccessTime();
        boolean isSameHour = ScheduleSortUtils.isSameHour(hourStartTime);
        if (isSameHour) {
            AtomicInteger threadDataCount = threadPoolStatus.getThreadTaskSuccess();
            threadDataCount.incrementAndGet();
            threadPoolStatus.setThreadTaskSuccess(threadDataCount);
        } else {
            // On the first success after the hour changes, the count restarts at 1 to include this
            // event, and the success window start moves to now.
            threadPoolStatus.setThreadTaskSuccess(new AtomicInteger(1));
            hourStartTimeMap.setThreadTaskSuccessTime(DateTime.now());
            threadSuccessOrThreadErrorOneHour.put(messageType, hourStartTimeMap);
            logger.info("Schedule***executor thread messageType = {},countType = {}, reset,time = {}",
                    messageType, THREAD_TASK_SUCCESS, DateTime.now());
        }
    }

    /**
     * 统计线程执行成功Task的运行时间
     *
     * @param data
     */
    private void countIncThreadTaskSuccessFuncOneHour(Object data) {
        // Payloads that are not a Map are ignored. A value of another type under "messageType" or
        // "time" fails the cast, and handle catches and logs that.
        if (data instanceof Map) {
            Map<String, Object> taskSuccessMap = (Map<String, Object>) data;
            MessageType messageType = (MessageType) taskSuccessMap.get("messageType");
            Long taskSuccessTime = (Long) taskSuccessMap.get("time");
            // A missing "messageType" gives null, which matches none of the three types, so the
            // event is skipped.
            if (MessageType.BIZJOB == messageType || MessageType.REALTIMEJOB == messageType
                    || MessageType.WorkFlowJOB == messageType) {
                ThreadTaskSuccessFuncItem typeThreadTaskSuccessTime =
                        threadTaskSuccessFuncMap.get(messageType);
                // Types that init did not prepare, because they were not in ZkConfig's access
                // list, get their accumulator created here on first use.
                if (typeThreadTaskSuccessTime == null) {
                    typeThreadTaskSuccessTime = new ThreadTaskSuccessFuncItem();
                    typeThreadTaskSuccessTime.setStartTime(DateTime.now());
                    typeThreadTaskSuccessTime.setAllTime(new AtomicLong(0));
                    typeThreadTaskSuccessTime.setCount(new AtomicInteger(0));
                    threadTaskSuccessFuncMap.put(messageType, typeThreadTaskSuccessTime);
                }
                DateTime typeThreadTSTStartTime = typeThreadTaskSuccessTime.getStartTime();
                ExeMachineObservableInfo.ThreadPoolStatusItem threadPoolStatus =
                        ExeMachineObservableInfo.getThreadPoolStatus().get(messageType);
                // Creates the same zeroed status item as the count methods, so whichever event
                // arrives first for a type registers it.
                if (threadPoolStatus == null) {
                    threadPoolStatus = new ExeMachineObservableInfo.ThreadPoolStatusItem();
                    threadPoolStatus.setMaxNum(ZkConfig.getMaxNumOfWorkThread(messageType));
                    threadPoolStatus.setRunningNum(0);
                    threadPoolStatus.setThreadError(new AtomicInteger(0));
                    threadPoolStatus.setThreadTaskSuccess(new AtomicInteger(0));
                    threadPoolStatus.setThreadTaskSuccessFunc(0L);
                    ExeMachineObservableInfo.getThreadPoolStatus().put(messageType, threadPoolStatus);
                }
                // Example: runs of 200 and 400 in one hour give a sum of 600 and a count of 2, so
                // 300 is published. Integer division truncates, so runs of 100, 100 and 101
                // publish 301 / 3 = 100.
                if (ScheduleSortUtils.isSameHour(typeThreadTSTStartTime)) {
                    // 获取
                    AtomicLong typeThreadTSTAllTime = typeThreadTaskSuccessTime.getAllTime();
                    AtomicInteger typeThreadTSTCount = typeThreadTaskSuccessTime.getCount();

                    typeThreadTSTAllTime.getAndAdd(taskSuccessTime);
                    typeThreadTSTCount.incrementAndGet();
                    // The count was incremented just before, so the divisor is at least 1 here.
                    long threadTaskSuccessFunc = typeThreadTSTAllTime.get() / typeThreadTSTCount.get();
                    threadPoolStatus.setThreadTaskSuccessFunc(threadTaskSuccessFunc);
                    ExeMachineObservableInfo.getThreadPoolStatus().put(messageType, threadPoolStatus);

                    //放回
                    typeThreadTaskSuccessTime.setAllTime(typeThreadTSTAllTime);
                    typeThreadTaskSuccessTime.setCount(typeThreadTSTCount);
                } else {
                    // The run time of the event that finds the window expired is not added. The
                    // published average drops to 0, and the new window starts empty until the next
                    // event in the same hour.
                    threadPoolStatus.setThreadTaskSuccessFunc(0L);
                    typeThreadTaskSuccessTime.setAllTime(new AtomicLong(0));
                    typeThreadTaskSuccessTime.setCount(new AtomicInteger(0));
                    typeThreadTaskSuccessTime.setStartTime(DateTime.now());
                    logger.info("Schedule***executor threadTaskSuccessFunc, messageType = {}, reset, time = {}",
                            messageType.name(), DateTime.now());
                }
            }
        }
    }

    /**
     * 消费次数，负责计算当前MQ消息消费函数运行时间
     *
     * @param data
     */
    private void mqFunctionCount(Object data) {
        // Non-Map payloads are ignored. The sums live in instance fields, so the average covers
        // every message this filter has seen since the window started.
        if (data instanceof Map) {
            Map<String, Object> observableData = (Map<String, Object>) data;
            // 更新信息
            Long receiveMessageTime = (Long) observableData.get("receiveMessageTime");
            // Example: consumption times of 30, 40 and 50 in one hour give receiveAllTime 120 and
            // receiveTimes 3, so 40 is published.
            if (ScheduleSortUtils.isSameHour(hourReceiveMessageStartTime)) {
                // 累加
                receiveAllTime = receiveAllTime + receiveMessageTime;
                receiveTimes++;
                // 统计消息消费时间平均值
                long mqFunction = receiveAllTime / receiveTimes;
                // A new AtomicLong replaces the static field instead of setting the old one, so
                // code still holding the old object keeps seeing the old average.
                ExeMachineObservableInfo.mqFunction = new AtomicLong((long) Math.floor(mqFunction));
            } else {
                // 重置
                receiveAllTime = 0L;
                receiveTimes = 0L;
                hourReceiveMessageStartTime = DateTime.now();
                ExeMachineObservableInfo.mqFunction = new AtomicLong(0);
                logger.info("Schedule***executor mqFunctionCount reset,time = {}", hourReceiveMessageStartTime);
            }
        }

    }

    /**
     * Hourly throughput covers all three job types together. Unlike the reset in checkLocalData,
     * which starts from 0, this reset starts at 1 because the triggering task is counted.
     */
    private void countIncTaskSuccess() {
        if (ScheduleSortUtils.isSameHour(hourTaskSuccessStartTime)) {
            ExeMachineObservableInfo.throughPutOneHour.incrementAndGet();
        } else {
            ExeMachineObservableInfo.throughPutOneHour = new AtomicLong(1);
            hourTaskSuccessStartTime = DateTime.now();
            logger.info("Schedule***executor taskSuccessCount reset,time = {}", hourTaskSuccessStartTime);
        }
    }

    /**
     * 统计1分钟入队
     */
    private void countIncPushQueue() {
        // Same pattern on a one-minute window. A reset starts at 1 for the triggering push and,
        // unlike the hourly counters, writes no log.
        if (ScheduleSortUtils.isSameMinute(minPushQueueStartTime)) {
            ExeMachineObservableInfo.inQueueOneMin.incrementAndGet();
        } else {
            ExeMachineObservableInfo.inQueueOneMin = new AtomicLong(1);
            minPushQueueStartTime = DateTime.now();
        }
    }

    /**
     * 统计1分钟出队
     */
    private void countIncPopQueue() {
        // Mirrors countIncPushQueue for pops from the local ready queue, with its own minute
        // window start.
        if (ScheduleSortUtils.isSameMinute(minPopQueueStartTime)) {
            ExeMachineObservableInfo.outQueueOneMin.incrementAndGet();
        } else {
            ExeMachineObservableInfo.outQueueOneMin = new AtomicLong(1);
            minPopQueueStartTime = DateTime.now();
        }
    }

    /**
     * Plain payloads are ignored. All counting goes through handle(ObservableModel).
     */
    @Override
    public void handle(Object data) {
        return;
    }

    /**
     * Sets every window start to now and builds the per-type maps. Before this runs those maps are
     * null, so the type-based counting in handle would throw, and its catch would only log the
     * error.
     */
    public void init() {
        try {
            hourTaskSuccessStartTime = DateTime.now();
            minPopQueueStartTime = DateTime.now();
            minPushQueueStartTime = DateTime.now();
            hourReceiveMessageStartTime = DateTime.now();
            // Only the configured access job types get entries here. Any other type is added
            // later, on first use, by the counting methods.
            List<MessageType> accessJobMsgType = ZkConfig.getAccessJobMsgType();
            threadTaskSuccessFuncMap = new HashMap<MessageType, ThreadTaskSuccessFuncItem>(accessJobMsgType.size());
            threadSuccessOrThreadErrorOneHour =
                    new HashMap<MessageType, ThreadSuccessOrThreadErrorOneHourItem>(accessJobMsgType.size());
            for (MessageType messageType : accessJobMsgType) {
                ThreadTaskSuccessFuncItem threadTaskSuccessFuncItem = new ThreadTaskSuccessFuncItem();
                threadTaskSuccessFuncItem.setStartTime(DateTime.now());
                threadTaskSuccessFuncItem.setAllTime(new AtomicLong(0));
                threadTaskSuccessFuncItem.setCount(new AtomicInteger(0));
                threadTaskSuccessFuncMap.put(messageType, threadTaskSuccessFuncItem);
                // 记录线程池任务成功和失败次数
                ThreadSuccessOrThreadErrorOneHourItem threadSuccessOrThreadErrorOneHourItem =
                        new ThreadSuccessOrThreadErrorOneHourItem();
                threadSuccessOrThreadErrorOneHourItem.setThreadTaskSuccessTime(DateTime.now());
                threadSuccessOrThreadErrorOneHourItem.setThreadTaskErrorTime(DateTime.now());
                threadSuccessOrThreadErrorOneHour.put(messageType, threadSuccessOrThreadErrorOneHourItem);
            }
            // Copies this node's instance id into the shared static alongside the counters.
            ExeMachineObservableInfo.instanceId = Instance.getInstanceId();
            logger.info("Schedule***ExecutorServerStatusFilter init success");
        } catch (Throwable t) {
            logger.error("Schedule***ExecutorServerStatusFilter init error", t);
        }
    }

    /**
     * Runs the roll-over checks, so that with no incoming events the counters still drop to 0 once
     * their window expires instead of showing stale values. The event paths reset to 1 because
     * they count their own event; these checks reset to 0.
     */
    @Override
    void submitData() {
        try {
            // 根据 messageType 查看 ThreadPoolStatusItem 中 threadError数量 （重点重置 Key）
            // 根据 messageType 查看 ThreadPoolStatusItem 中 threadTaskSuccess（重点重置 Key）
            // 检测threadTaskSuccessFuncMap是否需要重置
            Map<MessageType, ExeMachineObservableInfo.ThreadPoolStatusItem> threadPoolStatus =
                    ExeMachineObservableInfo.getThreadPoolStatus();
            // The key set comes from the shared status map, so only types already registered by a
            // counting method are checked.
            Set<MessageType> messageTypes = threadPoolStatus.keySet();
            if (!CollectionUtils.isEmpty(messageTypes)) {
                for (MessageType messageType : messageTypes) {
                    this.checkThreadPoolErrorCount(messageType);
                    this.checkThreadPoolSuccessCount(messageType);
                    this.checkThreadPoolTaskTime(messageType);
                }
            }
            // 根据 hourTaskSuccessStartTime ，判断运行结束后，是否更新数据
            // 根据 minPushQueueStartTime，minPopQueueStartTime 判断运行结束后，是否更新数据
            this.checkLocalData();
        } catch (Throwable t) {
            logger.error("Schedule***checkLocalData error!", t);
        }
        // Logged at debug level after each run, including runs that failed inside the try.
        logger.debug("Schedule***exeMachineReportTime = {}", DateTime.now());
    }

    /**
     * 判断是否重置 threadTaskSuccess 小时次数
     */
    private void checkThreadPoolSuccessCount(MessageType messageType) {
        // The key comes from the status map's own key set, so this lookup finds the item
        // registered for that type.
        ExeMachineObservableInfo.ThreadPoolStatusItem threadPoolStatus =
                ExeMachineObservableInfo.getThreadPoolStatus().get(messageType);
        ThreadSuccessOrThreadErrorOneHourItem hourStartTimeMap =
                threadSuccessOrThreadErrorOneHour.get(messageType);
        // A type with no window entry is left alone, because there is no start time to compare.
        if (hourStartTimeMap != null) {
            DateTime hourStartTime = hourStartTimeMap.getThreadTaskSuccessTime();
            boolean isSameHour = ScheduleSortUtils.isSameHour(hourStartTime);
            if (!isSameHour) {
                // Resets to 0, not 1, because no event is being counted here, and moves the
                // success window start to now.
                threadPoolStatus.setThreadTaskSuccess(new AtomicInteger(0));
                hourStartTimeMap.setThreadTaskSuccessTime(DateTime.now());
                threadSuccessOrThreadErrorOneHour.put(messageType, hourStartTimeMap);
                logger.debug("Schedule***executor thread messageType = {},countType = {}, reset,time = {}",
                        messageType.name(), THREAD_TASK_SUCCESS, DateTime.now());
            }
        }
    }

    /**
     * 判断是否重置 threadError 小时次数
     */
    private void checkThreadPoolErrorCount(MessageType messageType) {
        // Same roll-over as checkThreadPoolSuccessCount, but driven by the separate error
        // timestamp and resetting the error count.
        ExeMachineObservableInfo.ThreadPoolStatusItem threadPoolStatus =
                ExeMachineObservableInfo.getThreadPoolStatus().get(messageType);
        ThreadSuccessOrThreadErrorOneHourItem hourStartTimeMap =
                threadSuccessOrThreadErrorOneHour.get(messageType);
        if (hourStartTimeMap != null) {
            DateTime hourStartTime = hourStartTimeMap.getThreadTaskErrorTime();
            boolean isSameHour = ScheduleSortUtils.isSameHour(hourStartTime);
            if (!isSameHour) {
                threadPoolStatus.setThreadError(new AtomicInteger(0));
                hourStartTimeMap.setThreadTaskErrorTime(DateTime.now());
                threadSuccessOrThreadErrorOneHour.put(messageType, hourStartTimeMap);
                logger.debug("Schedule***executor thread messageType = {},countType = {}, reset,time = {}",
                        messageType.name(), THREAD_TASK_ERROR, DateTime.now());
            }
        }
    }

    /**
     * 判断是否要重置Task时间窗口平均执行/消费时间次数
     */
    private void checkThreadPoolTaskTime(MessageType messageType) {
        // A type with no accumulator in threadTaskSuccessFuncMap is skipped.
        ThreadTaskSuccessFuncItem typeThreadTaskSuccessTime =
                threadTaskSuccessFuncMap.get(messageType);
        if (typeThreadTaskSuccessTime != null) {
            DateTime typeThreadTSTStartTime = typeThreadTaskSuccessTime.getStartTime();
            if (!ScheduleSortUtils.isSameHour(typeThreadTSTStartTime)) {
                ExeMachineObservableInfo.ThreadPoolStatusItem threadPoolStatus =
                        ExeMachineObservableInfo.getThreadPoolStatus().get(messageType);
                // Clears the published average together with the sums and count, matching the
                // reset in countIncThreadTaskSuccessFuncOneHour, so a new hour never mixes in old
                // run times.
                threadPoolStatus.setThreadTaskSuccessFunc(0L);
                typeThreadTaskSuccessTime.setAllTime(new AtomicLong(0));
                typeThreadTaskSuccessTime.setCount(new AtomicInteger(0));
                typeThreadTaskSuccessTime.setStartTime(DateTime.now());
                logger.debug("Schedule***executor threadTaskSuccessFunc, messageType = {}, reset, time = {}",
                        messageType.name(), DateTime.now());
            }
        }
    }

    /**
     * 判断是否需要重置统计
     */
    private void checkLocalData() {
        // Throughput resets to 0 here, whereas countIncTaskSuccess resets it to 1 because it
        // counts the triggering task.
        if (!ScheduleSortUtils.isSameHour(hourTaskSuccessStartTime)) {
            ExeMachineObservableInfo.throughPutOneHour = new AtomicLong(0);
            hourTaskSuccessStartTime = DateTime.now();
            logger.info("Schedule***executor taskSuccessCount reset,time = {}", hourTaskSuccessStartTime);
        }
        // 重置1分钟入队计数
        if (!ScheduleSortUtils.isSameMinute(minPushQueueStartTime)) {
            ExeMachineObservableInfo.inQueueOneMin = new AtomicLong(0L);
            minPushQueueStartTime = DateTime.now();
        }
        // 重置1分钟出队计数
        if (!ScheduleSortUtils.isSameMinute(minPopQueueStartTime)) {
            ExeMachineObservableInfo.outQueueOneMin = new AtomicLong(0L);
            minPopQueueStartTime = DateTime.now();
        }
        // Only the published average and the window start are reset here.
        if (!ScheduleSortUtils.isSameHour(hourReceiveMessageStartTime)) {
            ExeMachineObservableInfo.mqFunction = new AtomicLong(0L);
            hourReceiveMessageStartTime = DateTime.now();
            logger.info("Schedule***executor mqFunctionCount reset,time = {}", hourReceiveMessageStartTime);
        }
    }

    /**
     * Takes the JSON string built from the shared static counters and parses it into a new
     * JSONObject. Later counter changes therefore do not appear in the returned object.
     */
    public static JSONObject getExecutorServerStatus(String ip) {
        String serverStatusContent = ExeMachineObservableInfo.buildStatusJson();
        return SerializationUtils.fromJsonString(serverStatusContent, JSONObject.class);
    }

    /**
     * Returns the shared immutable empty map from Collections, through an unchecked raw type, so
     * callers cannot add to it.
     */
    @Deprecated
    public static Map<String, JSONObject> getExecutorServerStatus() {
        return Collections.EMPTY_MAP;
    }

    /**
     * Accumulator for one message type: the window start, the summed task run time and the task
     * count. Their quotient is what gets published as threadTaskSuccessFunc.
     */
    private static class ThreadTaskSuccessFuncItem {
        private DateTime startTime;
        private AtomicLong allTime;
        private AtomicInteger count;

        public DateTime getStartTime() {
            return startTime;
        }

        public void setStartTime(DateTime startTime) {
            this.startTime = startTime;
        }

        public AtomicLong getAllTime() {
            return allTime;
        }

        public void setAllTime(AtomicLong allTime) {
            this.allTime = allTime;
        }

        public AtomicInteger getCount() {
            return count;
        }

        public void setCount(AtomicInteger count) {
            this.count = count;
        }
    }

    /**
     * Separate success and error window starts for one message type, so each count can expire and
     * reset independently of the other.
     */
    private static class ThreadSuccessOrThreadErrorOneHourItem {
        private DateTime threadTaskSuccessTime;
        private DateTime threadTaskErrorTime;

        public DateTime getThreadTaskSuccessTime() {
            return threadTaskSuccessTime;
        }

        public void setThreadTaskSuccessTime(DateTime threadTaskSuccessTime) {
            this.threadTaskSuccessTime = threadTaskSuccessTime;
        }

        public DateTime getThreadTaskErrorTime() {
            return threadTaskErrorTime;
        }

        public void setThreadTaskErrorTime(DateTime threadTaskErrorTime) {
            this.threadTaskErrorTime = threadTaskErrorTime;
        }
    }

}
