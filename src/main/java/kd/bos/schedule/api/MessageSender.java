package kd.bos.schedule.api;

/**
 * Reports task status: send publishes it, udpateStorage writes it and tells whether it was taken.
 */
public interface MessageSender {

    void send(MessageInfo message);

    boolean udpateStorage(MessageInfo message);
}
