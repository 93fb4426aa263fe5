// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.orm.util;

import java.util.Map;

// The checks of kd.bos.util.CollectionUtils, and the same for maps.
public class CollectionUtils extends kd.bos.util.CollectionUtils {
    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }
}
