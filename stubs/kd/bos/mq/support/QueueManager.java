// Stand-in for the host platform's MQ queue registry: the in-memory broker's queues, per region and name.
package kd.bos.mq.support;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.instance.Instance;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;

public class QueueManager {

    private static final Map<String, BrokerQueue> queues = new HashMap<>();

    public static void add(String region, QueueDef queueDef, boolean start) {
        add(region, queueDef.getName(), queueDef, start);
    }

    // Adds and starts the queue of every app deployed on this node, under its real (app) name.
    public static void addWithAppidTags(String region, QueueDef queueDef) {
        String[] appIds = Instance.getAppIds();
        if (appIds == null) {
            return;
        }
        for (String appId : appIds) {
            add(region, getRealQueueNameWithAppid(region, queueDef.getName(), appId), queueDef, true);
        }
    }

    public static String getGroupQueueName(String queueName, String group) {
        return queueName + "_" + group;
    }

    public static String getRealQueueNameWithAppid(String region, String queueName, String appId) {
        return appId + "_" + queueName;
    }

    // The started consumers, keyed "region/queue".
    public static synchronized Map<String, Object> getConsumers() {
        Map<String, Object> started = new HashMap<>();
        for (Map.Entry<String, BrokerQueue> e : queues.entrySet()) {
            Consumer consumer = e.getValue().consumer;
            if (consumer != null && consumer.isStarted()) {
                started.put(e.getKey(), consumer);
            }
        }
        return started;
    }

    public static String getMQType(String region) {
        return "memory";
    }

    // Broker entry used by MQFactory's publishers: the queue is created if it does not exist yet.
    public static void publish(String region, String queueName, Object message) {
        queue(region, queueName).messages.add(message);
    }

    // Starts the queue's first consumer unless one runs already.
    private static synchronized void add(String region, String queueName, QueueDef queueDef, boolean start) {
        BrokerQueue queue = queue(region, queueName);
        if (!start || queueDef.getConsumers().isEmpty() || (queue.consumer != null && queue.consumer.isStarted())) {
            return;
        }
        ConsumerDef def = queueDef.getConsumers().get(0);
        MessageConsumer target;
        try {
            target = (MessageConsumer) Class.forName(def.getClassName()).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create consumer " + def.getClassName(), e);
        }
        queue.consumer = new Consumer(region, queueName, queue.messages, target, def);
        queue.consumer.start();
    }

    static synchronized BrokerQueue queue(String region, String queueName) {
        return queues.computeIfAbsent(region + "/" + queueName, k -> new BrokerQueue());
    }

    static synchronized BrokerQueue find(String region, String queueName) {
        return queues.get(region + "/" + queueName);
    }

    static synchronized BrokerQueue remove(String region, String queueName) {
        return queues.remove(region + "/" + queueName);
    }

    // One queue of the broker: its waiting messages and its consumer, if one was started.
    static class BrokerQueue {
        final LinkedBlockingQueue<Object> messages = new LinkedBlockingQueue<>();
        volatile Consumer consumer;
    }
}
