/*
 * Mutable holder pairing a schedule id with its task count; until set, the id is null and the
 * count is 0.
 */
package kd.bos.schedule.next.observable.model;

/**
 * A schedule and its number of tasks.
 */
public class SchTaskNumInfo {

    private String scheduleId;

    private int num;

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }
}
