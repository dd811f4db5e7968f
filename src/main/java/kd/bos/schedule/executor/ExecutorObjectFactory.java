/*
 * One instance serves as both ObjectFactory and MessageSender, so getMessageSender hands back the
 * same object. The two DAOs are created once per instance and shared by every call. send only
 * publishes to the status queue. udpateStorage writes the status to the task table and then the
 * run location.
 */
package kd.bos.schedule.executor;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageSender;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.api.TaskDao;
import kd.bos.schedule.dao.dbImpl.DbJobDao;
import kd.bos.schedule.dao.dbImpl.DbTaskDAO;
import kd.bos.schedule.message.mq.MQHelper;

/**
 * The executor's storage and sender: BEGIN is written to the task table directly, every other
 * status goes to the master on the status queue.
 */
public class ExecutorObjectFactory implements ObjectFactory, MessageSender {

    private final DbJobDao jobDao = new DbJobDao();

    private final DbTaskDAO taskDao = new DbTaskDAO();

    @Override
    public JobDao getJobDao() {
        return jobDao;
    }

    @Override
    public TaskDao getTaskDao() {
        return taskDao;
    }

    @Override
    public MessageSender getMessageSender() {
        // The factory is its own sender, so both share the same taskDao.
        return this;
    }

    @Override
    public void send(MessageInfo message) {
        // Publishes the whole message as JSON and does not touch the task table itself.
        MQHelper.getTaskStausPulisher().publish(SerializationUtils.toJsonString(message));
    }

    @Override
    public boolean udpateStorage(MessageInfo message) {
        // Status and description are written first; if that update is not taken, the run location
        // is left as it was and false is returned.
        boolean ret = taskDao.updateStatus(message.getTaskId(), message.getStatus(), message.getStatusDesc());
        if (ret) {
            taskDao.updateRunAt(message.getTaskId(), message.getTarget(), message.getInstanceId(), message.getTraceId());
        }
        return ret;
    }
}
