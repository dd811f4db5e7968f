// Stand-in for the host platform's MQ consumer interface: the in-memory broker delivers each message to it.
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
