package kd.bos.schedule.api;

/**
 * Strategy of a non-concurrent job when its previous task still runs. "1" (serial: skip while the
 * previous one runs) is the default DbJobDao.save stores; cover stops the previous task instead.
 */
public enum StrategyType {
    COVERBEFORETASK("2");

    private final String value;

    StrategyType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
