package kd.bos.algo;

import java.util.Date;
import java.util.Map;

/**
 * Stand-in for the kd.bos platform's data set row; columns are read by name, ignoring case.
 */
public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String column) {
        return values.get(column);
    }

    public String getString(String column) {
        Object value = values.get(column);
        return value == null ? null : value.toString();
    }

    public Long getLong(String column) {
        Object value = values.get(column);
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    public Integer getInteger(String column) {
        Long value = getLong(column);
        return value == null ? null : value.intValue();
    }

    public Date getDate(String column) {
        return (Date) values.get(column);
    }

    public Boolean getBoolean(String column) {
        Object value = values.get(column);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }
}
