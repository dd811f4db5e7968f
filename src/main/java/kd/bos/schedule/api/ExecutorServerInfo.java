/*
 * Holds an executor's name, the app ids it serves and a free-form detail map. Identity rests on
 * the name alone.
 */
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * An executor as registered in the key-value store; infos with equal names are the same executor.
 */
public class ExecutorServerInfo {

    private String name;
    /**
     * Both collections start empty rather than null; the setters may replace them with any map or
     * set.
     */
    private Set<String> appIds = new HashSet<>();
    private Map<String, Object> detail = new HashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<String> getAppIds() {
        return appIds;
    }

    public void setAppIds(Set<String> appIds) {
        this.appIds = appIds;
    }

    public Map<String, Object> getDetail() {
        return detail;
    }

    public void setDetail(Map<String, Object> detail) {
        this.detail = detail;
    }

    /**
     * Only name counts: infos with different appIds or detail are equal, and two infos with null
     * names are equal too.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ExecutorServerInfo && Objects.equals(name, ((ExecutorServerInfo) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
