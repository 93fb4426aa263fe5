// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
