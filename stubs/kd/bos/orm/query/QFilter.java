// Stand-in for the host platform's query filter: a field compared with a value ("=" only).
package kd.bos.orm.query;

public class QFilter {

    private final String property;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        if (!"=".equals(cp)) {
            throw new IllegalArgumentException("Only \"=\" filters are supported: " + cp);
        }
        this.property = property;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }
}
