/*
 * The executor writes status, progress, run location and custom data for each task through these
 * methods. The example reads task rows and stores new ones through them.
 */
package kd.bos.schedule.api;

import java.util.List;
import java.util.Map;

/**
 * Storage of tasks: their status, progress, where they run and their custom data.
 */
public interface TaskDao {

    /**
     * Fetches several tasks in one call by id list.
     */
    List<TaskInfo> get(List<String> taskIds);

    void save(TaskInfo taskInfo);

    /**
     * Returns whether the update was taken; ExecutorObjectFactory uses this result to decide
     * whether to record the run location.
     */
    boolean updateStatus(String taskId, String status);

    boolean updateStatus(String taskId, String status, String statusDesc);

    void setStop(String taskId);

    void updateProgress(String taskId, int progress);

    void updateProgress(String taskId, int progress, String desc, Map<String, Object> customData);

    /**
     * Records the server, instance and trace a task runs at; called only after a status update
     * that succeeded.
     */
    void updateRunAt(String taskId, String serverName, String instanceId, String traceId);

    void updateCustomData(String taskId, Map<String, Object> customData);
}
