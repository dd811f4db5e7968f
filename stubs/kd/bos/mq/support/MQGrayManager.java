// Stand-in for the host platform's MQ queue inspection used in gray upgrades, over the in-memory broker.
package kd.bos.mq.support;

public class MQGrayManager {

    // One broker serves every region; each method names the region it asks about.
    private static final MQGrayManager INSTANCE = new MQGrayManager();

    public static MQGrayManager get(String region) {
        return INSTANCE;
    }

    // Messages waiting in the queue (not yet delivered).
    public long messageCount(String region, String queueName) {
        QueueManager.BrokerQueue queue = QueueManager.find(region, queueName);
        return queue == null ? 0 : queue.messages.size();
    }

    public long consumerCount(String region, String queueName) {
        QueueManager.BrokerQueue queue = QueueManager.find(region, queueName);
        return queue != null && queue.consumer != null && queue.consumer.isStarted() ? 1 : 0;
    }

    public void deleteQueue(String region, String queueName) {
        QueueManager.BrokerQueue queue = QueueManager.remove(region, queueName);
        if (queue != null && queue.consumer != null) {
            queue.consumer.$$stop();
        }
    }
}
