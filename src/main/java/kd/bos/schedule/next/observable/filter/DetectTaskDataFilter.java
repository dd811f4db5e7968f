/*
 * Turns the two stage events into small JSON records and writes each one as a field of a per-task
 * hash in a shared distributed cache. handle queues the record and flushes the queue at once. The
 * periodic submit and stop drain whatever another thread left behind. getDetectTaskData reads the
 * same hash back through the same key builder, so any node can see what executors recorded.
 */
package kd.bos.schedule.next.observable.filter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.ScheduleInfo;
import kd.bos.schedule.next.observable.model.ObservableModel;
import kd.bos.schedule.zk.ZkConfig;

/**
 * Records the stages a detect task goes through on an executor (executeTask, completeTask), one
 * hash per tenant, account and task id in the shared cache, kept for a day.
 */
public class DetectTaskDataFilter extends AbstractObservableDataFilter {

    private static final Log logger = LogFactory.getLog(DetectTaskDataFilter.class);

    private static final String CACHE_KEY = "observable-DetectTaskDataFilter";

    /**
     * 24 × 3600 = 86400 seconds, used for both the stage hash and the copy under setCacheKey.
     */
    private static final int EXPIRE_SECONDS = 24 * 3600;

    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(CACHE_KEY, new DistributeCacheHAPolicy(true, true));

    /**
     * Stage records not yet written: {cache key, stage, record JSON}.
     */
    private final Queue<String[]> pending = new ConcurrentLinkedQueue<>();

    @Override
    public void handle(ObservableModel model) {
        String stage = model.getClassfiy();
        // Every other event kind is ignored.
        if (!"executeTask".equals(stage) && !"completeTask".equals(stage)) {
            return;
        }
        // For these two stages the payload must be a ScheduleInfo carrying its JobInfo.
        JobInfo jobInfo = ((ScheduleInfo) model.getData()).getJobInfo();
        // The ordered JSONObject keeps insertion order, so the record reads time, scheduleId,
        // jobId, executor.
        JSONObject record = new JSONObject(true);
        record.put("time", System.currentTimeMillis());
        record.put("scheduleId", jobInfo.getScheduleId());
        record.put("jobId", jobInfo.getId());
        record.put("executor", ZkConfig.getExecutorServerName());
        String key = getCacheKey(model.getTenantId(), model.getAccountId(), jobInfo.getTaskId());
        // The stage is the hash field, so a repeated stage replaces the earlier record; e.g. two
        // executeTask events leave only the later one.
        pending.add(new String[] {key, stage, record.toJSONString()});
        // Flushing right away writes the record on the reporting thread instead of waiting for the
        // next submit round.
        submitData();
    }

    @Override
    public void init() {
        // Drops records left from an earlier run before the filter is started.
        pending.clear();
        logger.info("Schedule***DetectTaskDataFilter init success");
    }

    @Override
    void submitData() {
        String[] item;
        // poll removes each item as it is taken, so concurrent drains never write the same record
        // twice.
        while ((item = pending.poll()) != null) {
            cache.hset(item[0], bytes(item[1]), bytes(item[2]), EXPIRE_SECONDS);
        }
    }

    /**
     * The stages recorded for a task, as JSON {"taskId":..,"stages":{stage:{time,..}}}; also put
     * under setCacheKey, when given, for a caller that picks it up later.
     */
    public static String getDetectTaskData(String tenantId, String accountId, String taskId, String setCacheKey) {
        Map<byte[], byte[]> fields = cache.hgetAll(getCacheKey(tenantId, accountId, taskId));
        JSONObject stages = new JSONObject(true);
        // Each field becomes one entry of stages, keyed by stage name and holding the parsed
        // record.
        for (Map.Entry<byte[], byte[]> field : fields.entrySet()) {
            stages.put(new String(field.getKey(), StandardCharsets.UTF_8),
                    JSON.parseObject(new String(field.getValue(), StandardCharsets.UTF_8)));
        }
        JSONObject result = new JSONObject(true);
        result.put("taskId", taskId);
        result.put("stages", stages);
        String json = result.toJSONString();
        // With a null setCacheKey the result is only returned.
        if (setCacheKey != null) {
            cache.put(setCacheKey, json, EXPIRE_SECONDS, TimeUnit.SECONDS);
        }
        return json;
    }

    private static String getCacheKey(String tenantId, String accountId, String taskId) {
        // E.g. tenant t1, account a1 and task 42 give
        // "observable-DetectTaskDataFilter&&t1&&a1&&42v1". The version is appended to the task id
        // with no separator, and a changed version leaves older hashes unread.
        return CACHE_KEY + "&&" + tenantId + "&&" + accountId + "&&" + taskId + getCacheKeyVersion();
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
