// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity.gray;

public class AppGroupUtils {
    // The app group this instance serves: system property appgroup, default "defaultGroup".
    public static String getCurrentAppGroup() {
        return System.getProperty("appgroup", "defaultGroup");
    }
}
