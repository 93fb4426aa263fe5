// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        if (values != null) {
            Collections.addAll(params, values);
        }
        return this;
    }

    // Writes "<col> IN (?,?,...)"; an empty list gives "<col> IN (NULL)", which matches nothing.
    public SqlBuilder appendIn(String col, Object[] values) {
        sql.append(col).append(" IN (");
        if (values == null || values.length == 0) {
            sql.append("NULL");
        } else {
            for (int i = 0; i < values.length; i++) {
                sql.append(i == 0 ? "?" : ",?");
                params.add(values[i]);
            }
        }
        sql.append(')');
        return this;
    }

    public SqlBuilder appendIn(String col, Collection<?> values) {
        return appendIn(col, values == null ? null : values.toArray());
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql + " " + params;
    }
}
