// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.instance;

public class AppGroup {
    /** Whether apps are being upgraded group by group (gray upgrade): system property appgroup.grayUpgrade, default false. */
    public static boolean isGrayUpgrade() {
        return Boolean.getBoolean("appgroup.grayUpgrade");
    }
}
