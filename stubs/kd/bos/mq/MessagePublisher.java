// Stand-in for the host platform's MQ publisher: puts messages on a queue of the in-memory broker.
package kd.bos.mq;

public interface MessagePublisher {

    void publish(Object message);
}
