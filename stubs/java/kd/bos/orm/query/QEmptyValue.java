// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.orm.query;

import java.io.Serializable;

// The "empty" value: "= QEmptyValue.value" matches null, blank text and 0.
public final class QEmptyValue implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {
    }

    @Override
    public String toString() {
        return "QEmptyValue";
    }
}
