/*
 * Turns each raw MQ message into a queued job. It parses the JSON into a MessageInfo and
 * instantiates the handler class named by its job. It then wraps both, with the acker, in a
 * JobProcessor and hands that to the ReadyTasks pool of the message type, keyed by account. The
 * message is acked here only when the handler cannot be created, and both paths report the receive
 * time to the observers.
 */
package kd.bos.schedule.executor;

import java.util.Collections;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.message.JobProcessor;
import kd.bos.schedule.message.ReadyTasks;
import kd.bos.schedule.next.observable.util.SchObservableCollectData;

/**
 * The MQ consumer of job messages (MQHelper.EXECUTOR_CUSTOMER_CLASS): each message runs in a
 * JobProcessor on the work pool of its message type, with the handler class the job names.
 */
public class SchExecutorMessageCustomer implements MessageConsumer {

    private static final Log log = LogFactory.getLog(SchExecutorMessageCustomer.class);

    /**
     * One factory instance is shared by every processor this consumer creates.
     */
    private static final ExecutorObjectFactory objectFactory = new ExecutorObjectFactory();

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        // Taken first, so the reported time covers parsing, handler creation and queueing.
        long received = System.currentTimeMillis();
        MessageInfo info = SerializationUtils.fromJsonString((String) message, MessageInfo.class);
        info.setMessageMQId(messageId);
        MessageHandler handler;
        try {
            // The named class needs an accessible no-argument constructor; a missing class or
            // failed construction lands in the catch below.
            handler = (MessageHandler) Class.forName(info.fetchJobInfo().getTaskClassname()).newInstance();
        } catch (ReflectiveOperationException e) {
            log.error("Schedule***cannot create the job handler, taskId=" + info.getTaskId(), e);
            // Acked rather than left pending, since a retry would meet the same unbuildable class.
            acker.ack(messageId);
            collectReceiveTime(info, "receiveMessageError", received);
            return;
        }
        JobProcessor processor = new JobProcessor();
        processor.setMessage(info);
        processor.setAcker(acker);
        processor.setObjectFactory(objectFactory);
        processor.setHandler(handler);
        // execute only queues the job, so the reported time ends at queueing, not at completion;
        // on this path the acker travels with the processor.
        ReadyTasks.getInstance(info.getMessageType()).execute(processor, info.getAccountId());
        collectReceiveTime(info, "receiveMessage", received);
    }

    /**
     * Reports the milliseconds since receipt under the given event kind; e.g. received at 1000 and
     * reported at 1035 gives receiveMessageTime 35.
     */
    private static void collectReceiveTime(MessageInfo info, String classfiy, long received) {
        SchObservableCollectData.collectData(info.getTenantId(), info.getAccountId(), "Client", classfiy,
                Collections.<String, Object>singletonMap("receiveMessageTime", System.currentTimeMillis() - received));
    }
}
