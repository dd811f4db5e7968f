/*
 * Announces this executor and then opens its inputs. It builds an ExecutorServerInfo with the
 * server name, app ids and accepted message types, and writes it under the executor path. Only
 * afterwards does it start one MQ consumer per accepted type, the observable filters and the
 * gray-group listener.
 */
package kd.bos.schedule.executor;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.zookeeper.CreateMode;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.instance.Instance;
import kd.bos.schedule.api.ExecutorServerInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.message.mq.MQHelper;
import kd.bos.schedule.next.observable.ObservableLogHandler;
import kd.bos.schedule.utils.ScheduleGrayGroup;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.schedule.zk.ZkStore;

/**
 * The executor's start, called by the host: registers this executor, then starts its listeners
 * and a job consumer per accepted message type.
 */
public class ScheduleExecutor {

    public static void start() {
        ExecutorServerInfo info = new ExecutorServerInfo();
        info.setName(ZkConfig.getExecutorServerName());
        String[] appIds = Instance.getAppIds();
        // With no app ids the executor registers an empty set rather than null.
        info.setAppIds(appIds == null ? Collections.<String>emptySet() : new HashSet<>(Arrays.asList(appIds)));
        Map<String, Object> detail = new HashMap<>();
        detail.put("AccessJobMsgType", SerializationUtils.toJsonString(ZkConfig.getAccessJobMsgType()));
        info.setDetail(detail);
        ActiveKeyValueStore store = ActiveKeyValueStore.create();
        // Written in ZooKeeper's ephemeral mode as a child named after the server, so the entry
        // lasts only as long as the store's session.
        store.writeChildren(ZkConfig.getExecutorServerPath(), info.getName(),
                SerializationUtils.toJsonString(info), CreateMode.EPHEMERAL);
        // The status listener exists only on the ZooKeeper-backed store, hence the check before
        // the cast.
        if (ZkConfig.isSupportZk()) {
            ((ZkStore) store).executorServerStatusListener();
        }
        for (MessageType type : ZkConfig.getAccessJobMsgType()) {
            MQHelper.startJobMessageConsumer(type, MQHelper.EXECUTOR_CUSTOMER_CLASS);
        }
        // Starts only the filters whose type is "executor".
        ObservableLogHandler.start("executor");
        ScheduleGrayGroup.startConfigListener();
    }
}
