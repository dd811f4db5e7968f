// Stand-in for the host platform's data set row: column values by name, case-insensitive.
package kd.bos.algo;

import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : String.valueOf(value);
    }

    // Flags are stored as '1'/'0'.
    public boolean getBoolean(String name) {
        return "1".equals(values.get(name));
    }
}

