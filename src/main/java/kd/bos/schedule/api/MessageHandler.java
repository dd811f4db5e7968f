package kd.bos.schedule.api;

/**
 * A job's code: handles one task message.
 */
public interface MessageHandler {

    void handle(MessageInfo message);
}
