package kd.bos.schedule.message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;

/**
 * The messages being processed on this executor, per message type, keyed by task id.
 */
public class RunningTasks {

    private static final Map<MessageType, RunningTasks> INSTANCES = new ConcurrentHashMap<>();

    private final MessageType messageType;

    private final Map<String, MessageInfo> tasks = new ConcurrentHashMap<>();

    private RunningTasks(MessageType messageType) {
        this.messageType = messageType;
    }

    public static RunningTasks getInstance(MessageType messageType) {
        return INSTANCES.computeIfAbsent(messageType, RunningTasks::new);
    }

    public void put(MessageInfo message) {
        tasks.put(message.getTaskId(), message);
    }

    /**
     * Removes the message only if it is the one registered for its task id.
     */
    public void dispose(MessageInfo message) {
        tasks.remove(message.getTaskId(), message);
    }

    public MessageInfo[] getMessageInfos() {
        return tasks.values().toArray(new MessageInfo[0]);
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public int size() {
        return tasks.size();
    }
}
