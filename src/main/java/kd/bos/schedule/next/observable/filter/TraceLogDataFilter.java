/*
 * Works directly in handle and buffers nothing. It takes the task and schedule id from either a
 * TaskInfo or a MessageInfo payload and reads the schedule's ENABLE_TRACE flag. It writes a stage
 * field only when that flag reads OPEN. init and submitData do nothing, so the inherited stop
 * writes nothing either.
 */
package kd.bos.schedule.next.observable.filter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.next.observable.model.ObservableModel;

/**
 * Collects the trace log of a schedule (ClientObservableUtils.openTrace and getTraceLog): while the
 * schedule's trace is open, each stage of one of its tasks adds the field "taskId$stage" with the
 * time of the event, in the same cache region, key and expiry that openTrace uses.
 */
public class TraceLogDataFilter extends AbstractObservableDataFilter {

    /**
     * Only these six event kinds are traced; any other returns at once.
     */
    private static final Set<String> STAGES = new HashSet<>(Arrays.asList("beginExecuteTask",
            "completeTaskSuccess", "skipTask", "abortTaskByUser", "timeoutTask", "abortTaskByReboot"));

    /**
     * Passed with each write as the trace key's expiry in seconds.
     */
    private static final int EXPIRE_SECONDS = 180;

    private static final DistributeSessionlessCache traceCache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("observable-tracelog", new DistributeCacheHAPolicy(true, true));

    @Override
    public void handle(ObservableModel model) {
        if (!STAGES.contains(model.getClassfiy())) {
            return;
        }
        String taskId;
        String scheduleId;
        if (model.getData() instanceof TaskInfo) {
            TaskInfo task = (TaskInfo) model.getData();
            taskId = task.getId();
            scheduleId = task.getScheduleId();
        } else {
            MessageInfo message = (MessageInfo) model.getData();
            JobInfo job = message.fetchJobInfo();
            taskId = message.getTaskId();
            scheduleId = job == null ? null : job.getScheduleId();
        }
        // Without a schedule id there is no trace key to look up, so the event is dropped.
        if (StringUtils.isBlank(scheduleId)) {
            return;
        }
        // E.g. tenant t1, account a1 and schedule s9 give the key "t1$a1$s9".
        String key = model.getTenantId() + "$" + model.getAccountId() + "$" + scheduleId;
        byte[] flag = traceCache.hget(key, bytes("ENABLE_TRACE"));
        if (flag != null && "OPEN".equals(new String(flag, StandardCharsets.UTF_8))) {
            // E.g. task 42 at stage skipTask writes the field "42$skipTask" with the current
            // millis; a repeated stage overwrites it.
            traceCache.hset(key, bytes(taskId + "$" + model.getClassfiy()),
                    bytes(String.valueOf(System.currentTimeMillis())), EXPIRE_SECONDS);
        }
    }

    @Override
    public void init() {
    }

    @Override
    void submitData() {
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
