// Stand-in for the host platform's MQ queue definition (name, owning app, consumers).
package kd.bos.mq.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Queue definition that the in-memory broker reads: QueueManager uses its name and its first
 * consumer definition.
 */
public class QueueDef {

    private String name;
    private String appid;
    private boolean duration;
    private boolean transactional;
    private List<ConsumerDef> consumers = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setDuration(boolean duration) {
        this.duration = duration;
    }

    public void setTransactional(boolean transactional) {
        this.transactional = transactional;
    }

    public List<ConsumerDef> getConsumers() {
        return consumers;
    }

    public void setConsumers(List<ConsumerDef> consumers) {
        this.consumers = consumers;
    }
}
