// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.orm.query;

import java.io.Serializable;

// A filter value on a multi-basedata field: the referenced entity and the value to match.
public class MultiBaseDataFilterValue implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String baseDataName;
    private final Object value;

    public MultiBaseDataFilterValue(String baseDataName, Object value) {
        this.baseDataName = baseDataName;
        this.value = value;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public Object getValue() {
        return value;
    }
}
