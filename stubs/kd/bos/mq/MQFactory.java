// Stand-in for the host platform's MQ publisher factory: publishers of the in-memory broker.
package kd.bos.mq;

import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.QueueManager;

public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queueName) {
        return new QueuePublisher(region, queueName);
    }

    // Publishes on the queue that QueueDef's name gets for that app (QueueManager.getRealQueueNameWithAppid).
    public MessagePublisher $createPublisherWithAppid(String region, QueueDef queueDef, String appId) {
        return new QueuePublisher(region, QueueManager.getRealQueueNameWithAppid(region, queueDef.getName(), appId));
    }

    private static class QueuePublisher implements MessagePublisher {

        private final String region;
        private final String queueName;

        QueuePublisher(String region, String queueName) {
            this.region = region;
            this.queueName = queueName;
        }

        @Override
        public void publish(Object message) {
            QueueManager.publish(region, queueName, message);
        }
    }
}
