package kd.bos.schedule.dao.dbImpl;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.schedule.api.TaskInfo;

/**
 * Tasks in the distributed cache: each task as TaskInfo JSON, its stop flag, and the task that
 * currently holds a job lock key. Entries expire after a day.
 */
public class TaskCache {

    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
        .getDistributeSessionlessCache("schedule", new DistributeCacheHAPolicy(true, true));

    private static final int TIMEOUT_SECONDS = 24 * 3600;
    private static final String TASK_PREFIX = "schedule_task_";
    private static final String STOP_PREFIX = "schedule_task_stop_";
    private static final String LOCK_PREFIX = "schedule_task_lock_";

    public static void putTaskInfo(TaskInfo taskInfo) {
        cache.put(TASK_PREFIX + taskInfo.getId(), JSON.toJSONString(taskInfo), TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * The cached task, or null when it is not cached.
     */
    public static TaskInfo getTaskInfo(String taskId) {
        return JSON.parseObject(cache.get(TASK_PREFIX + taskId), TaskInfo.class);
    }

    /**
     * Merges changed fields (named as TaskInfo's properties; a progress "desc" is the task's
     * statusDesc) into the cached task. An uncached task stays uncached.
     */
    public static synchronized void putTaskMap(String taskId, Map<String, Object> fields) {
        String json = cache.get(TASK_PREFIX + taskId);
        if (json == null) {
            return;
        }
        JSONObject task = JSON.parseObject(json);
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            task.put("desc".equals(field.getKey()) ? "statusDesc" : field.getKey(), field.getValue());
        }
        cache.put(TASK_PREFIX + taskId, task.toJSONString(), TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    public static void clearCache(String taskId) {
        cache.remove(TASK_PREFIX + taskId);
    }

    public static void putStopStatus(String taskId, boolean stop) {
        cache.put(STOP_PREFIX + taskId, String.valueOf(stop), TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Whether the task was asked to stop.
     */
    public static boolean getStopStatus(String taskId) {
        return Boolean.parseBoolean(cache.get(STOP_PREFIX + taskId));
    }

    /**
     * Records the task now running under a job lock key (see JobProcessor.getJobLockKey).
     */
    public static void putTaskId(String lockKey, String taskId) {
        cache.put(LOCK_PREFIX + lockKey, taskId, TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    public static String getTaskId(String lockKey) {
        return cache.get(LOCK_PREFIX + lockKey);
    }
}
