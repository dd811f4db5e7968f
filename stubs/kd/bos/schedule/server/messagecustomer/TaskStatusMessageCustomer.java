// Stand-in for the master server's status consumer: applies each task status message to the task table.
package kd.bos.schedule.server.messagecustomer;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.dao.dbImpl.DbTaskDAO;

public class TaskStatusMessageCustomer implements MessageConsumer {

    private static final DbTaskDAO taskDao = new DbTaskDAO();

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        apply((String) message);
        acker.ack(messageId);
    }

    // Writes the status that the message (MessageInfo JSON) carries to its task.
    public static void apply(String message) {
        MessageInfo info = SerializationUtils.fromJsonString(message, MessageInfo.class);
        taskDao.updateStatus(info.getTaskId(), info.getStatus(), info.getStatusDesc());
    }
}
