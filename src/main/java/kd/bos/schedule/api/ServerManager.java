package kd.bos.schedule.api;

import java.util.List;

/**
 * The master's view of the registered executors.
 */
public interface ServerManager {

    List<ExecutorServerInfo> queryExecutorServerStatus();
}
