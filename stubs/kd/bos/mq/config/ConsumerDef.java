// Stand-in for the host platform's MQ consumer definition (class to instantiate, ack mode, threads).
package kd.bos.mq.config;

public class ConsumerDef {

    private String className;
    private boolean autoAck;
    private int concurrency = 1;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setAutoAck(boolean autoAck) {
        this.autoAck = autoAck;
    }

    public int getConcurrency() {
        return concurrency;
    }

    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }
}
