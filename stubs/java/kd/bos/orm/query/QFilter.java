// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

// A condition "property cp value" on an entity's property path, with further conditions joined
// by and/or in order: a.and(b).or(c) means ((a and b) or c). and/or change this filter and return it.
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    // A copy where each single condition c is replaced by fn(c), the and/or structure kept.
    public QFilter trans(Function<QFilter, QFilter> fn) {
        QFilter leaf = fn.apply(new QFilter(property, cp, value));
        QFilter result = leaf.copy();
        for (Object[] n : nests) {
            result.nests.add(new Object[] {n[0], ((QFilter) n[1]).trans(fn)});
        }
        return result;
    }

    QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (Object[] n : nests) {
            c.nests.add(new Object[] {n[0], ((QFilter) n[1]).copy()});
        }
        return c;
    }

    public String toSerializedString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp).append(' ');
        appendValue(sb, value);
        for (Object[] n : nests) {
            sb.insert(0, '(').append(' ').append(n[0]).append(' ').append(((QFilter) n[1]).toSerializedString()).append(')');
        }
        return sb.toString();
    }

    private static void appendValue(StringBuilder sb, Object v) {
        if (v instanceof Collection || v instanceof Object[]) {
            sb.append('(');
            int i = 0;
            for (Object o : v instanceof Collection ? (Collection<?>) v : java.util.Arrays.asList((Object[]) v)) {
                sb.append(i++ > 0 ? "," : "");
                appendValue(sb, o);
            }
            sb.append(')');
        } else if (v instanceof String) {
            sb.append('\'').append(((String) v).replace("'", "''")).append('\'');
        } else {
            sb.append(v);
        }
    }

    @Override
    public String toString() {
        return toSerializedString();
    }
}
