// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.orm.query;

// Compare operators for QFilter.
public final class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";
    public static final String not_in = "not in";
    public static final String like = "like";

    private QCP() {
    }
}
