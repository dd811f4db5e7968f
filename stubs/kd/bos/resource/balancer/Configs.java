// Stand-in for the host platform's resource-balancer settings: property schedule.resource.balance (default false).
package kd.bos.resource.balancer;

public class Configs {

    public static boolean isScheduleResourceBalanceEnable() {
        return Boolean.getBoolean("schedule.resource.balance");
    }
}
