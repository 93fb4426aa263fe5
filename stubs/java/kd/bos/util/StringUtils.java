// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.util;

// The checks of kd.bos.dataentity.utils.StringUtils, and two more.
public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
    public static String getEmpty() {
        return "";
    }

    public static boolean isNotNull(String s) {
        return s != null;
    }
}
