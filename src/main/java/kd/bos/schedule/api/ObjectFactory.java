package kd.bos.schedule.api;

/**
 * Gives the storage and sender a JobProcessor works with.
 */
public interface ObjectFactory {

    JobDao getJobDao();

    TaskDao getTaskDao();

    MessageSender getMessageSender();
}
