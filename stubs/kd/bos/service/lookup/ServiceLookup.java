// Stand-in for the host platform's service lookup: the app that serves an app id, from system properties.
package kd.bos.service.lookup;

public class ServiceLookup {

    // Property service.appid.<serviceName>, else the name itself (the app serves itself).
    public static String getServiceAppId(String serviceName) {
        return System.getProperty("service.appid." + serviceName, serviceName);
    }
}
