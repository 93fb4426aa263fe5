// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.orm.util;

// The checks of kd.bos.dataentity.utils.StringUtils.
public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
