// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.util;

public class StringUtils {
    public static String getEmpty() {
        return "";
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotNull(String s) {
        return s != null;
    }
}
