package kd.bos.schedule.utils;

import org.joda.time.DateTime;

/**
 * Time-window checks of the observability counters.
 */
public class ScheduleSortUtils {

    /**
     * Whether the time lies in the current clock hour (in its own time zone).
     */
    public static boolean isSameHour(DateTime time) {
        return time != null && time.hourOfDay().roundFloorCopy()
            .isEqual(DateTime.now(time.getZone()).hourOfDay().roundFloorCopy());
    }

    /**
     * Whether the time lies in the current clock minute.
     */
    public static boolean isSameMinute(DateTime time) {
        return time != null && time.minuteOfHour().roundFloorCopy()
            .isEqual(DateTime.now(time.getZone()).minuteOfHour().roundFloorCopy());
    }
}
