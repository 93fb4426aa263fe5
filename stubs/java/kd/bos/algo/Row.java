// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.algo;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Date;

// One row of a DataSet; fields by name (case-insensitive) or 0-based index.
public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String field) {
        return values[meta.indexOf(field)];
    }

    public String getString(String field) {
        return str(get(field));
    }

    public String getString(int index) {
        return str(values[index]);
    }

    public Long getLong(String field) {
        BigDecimal d = num(get(field));
        return d == null ? null : d.longValue();
    }

    public Integer getInteger(String field) {
        BigDecimal d = num(get(field));
        return d == null ? null : d.intValue();
    }

    // '1'/'0' chars, "true"/"false" and numbers (non-zero is true); null is false.
    public Boolean getBoolean(String field) {
        Object v = get(field);
        if (v == null || v instanceof Boolean) {
            return v != null && (Boolean) v;
        }
        String s = v.toString().trim();
        if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s) || s.isEmpty()) {
            return "true".equalsIgnoreCase(s);
        }
        return num(v).signum() != 0;
    }

    public Date getDate(String field) {
        Object v = get(field);
        if (v == null || v instanceof Date) {
            return (Date) v;
        } else if (v instanceof LocalDateTime) {
            return java.sql.Timestamp.valueOf((LocalDateTime) v);
        } else if (v instanceof LocalDate) {
            return java.sql.Date.valueOf((LocalDate) v);
        } else if (v instanceof OffsetDateTime) {
            return Date.from(((OffsetDateTime) v).toInstant());
        } else if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return java.sql.Timestamp.valueOf(v.toString().trim());
    }

    private static String str(Object v) {
        return v == null ? null : v.toString();
    }

    private static BigDecimal num(Object v) {
        if (v == null) {
            return null;
        } else if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        } else if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        } else if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
