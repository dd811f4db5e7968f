// Stand-in for the host platform's MQ consumer switch: property mq.consumer.register (default true).
package kd.bos.mq.support;

public class ConfigForInitConsumer {

    public static boolean isConsumerEnable() {
        return Boolean.parseBoolean(System.getProperty("mq.consumer.register", "true"));
    }
}
