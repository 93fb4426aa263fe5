// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.dataentity;

// A positional SQL parameter: the name is a label only, the value binds to the next "?".
public class SqlParameter {
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.dbType = dbType;
        this.value = value;
    }

    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }
}
