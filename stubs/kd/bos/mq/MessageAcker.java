// Stand-in for the host platform's MQ acknowledgement handle, given with each delivered message.
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);
}
