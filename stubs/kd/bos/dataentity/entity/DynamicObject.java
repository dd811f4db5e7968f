// Stand-in for the host platform's data entity: an entity row's values by field name.
package kd.bos.dataentity.entity;

import java.util.Map;

public class DynamicObject {

    private final Map<String, Object> values;

    public DynamicObject(Map<String, Object> values) {
        this.values = values;
    }

    // Flags are stored as '1'/'0'.
    public boolean getBoolean(String field) {
        return "1".equals(values.get(field));
    }

    // 0 for NULL.
    public int getInt(String field) {
        Object value = values.get(field);
        return value == null ? 0 : ((Number) value).intValue();
    }
}
