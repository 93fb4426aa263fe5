// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.dataentity.utils;

public class ArrayUtils {
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }
}
