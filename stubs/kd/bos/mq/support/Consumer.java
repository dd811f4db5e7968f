// Stand-in for the host platform's MQ consumer handle: delivers a queue's messages on the broker's threads.
package kd.bos.mq.support;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;

public class Consumer {

    private static final Log log = LogFactory.getLog(Consumer.class);

    // A message leaves the queue when delivered and is never redelivered, so an ack has nothing to do.
    private static final MessageAcker ACKER = messageId -> { };

    private final String region;
    private final String queueName;
    private final BlockingQueue<Object> messages;
    private final MessageConsumer target;
    private final int concurrency;
    private final ExecutorService workers;
    private volatile boolean started;

    Consumer(String region, String queueName, BlockingQueue<Object> messages, MessageConsumer target, ConsumerDef def) {
        this.region = region;
        this.queueName = queueName;
        this.messages = messages;
        this.target = target;
        this.concurrency = def.getConcurrency();
        AtomicInteger n = new AtomicInteger();
        this.workers = Executors.newFixedThreadPool(concurrency, r -> {
            Thread t = new Thread(r, "mq-" + queueName + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    void start() {
        started = true;
        for (int i = 0; i < concurrency; i++) {
            workers.execute(this::deliverLoop);
        }
    }

    private void deliverLoop() {
        while (started) {
            Object message;
            try {
                message = messages.poll(200, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            }
            if (message == null) {
                continue;
            }
            // Stopped during the poll: the message stays on the queue for the consumer that runs next.
            if (!started) {
                messages.add(message);
                return;
            }
            try {
                target.onMessage(message, UUID.randomUUID().toString(), false, ACKER);
            } catch (Throwable t) {
                log.error("consumer of " + region + "/" + queueName + " failed on a message", t);
            }
        }
    }

    public String getQueueName() {
        return queueName;
    }

    public String getRegion() {
        return region;
    }

    public boolean isStarted() {
        return started;
    }

    // Stops delivery; a message already handed to the consumer finishes.
    public void $$stop() {
        started = false;
        workers.shutdown();
    }
}
