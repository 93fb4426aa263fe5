// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.servicehelper.portal;

// The version the system was first installed at is the setting kd.portal.initialVersion (an int);
// when it is unset no version counts as the initial one.
public class InitailVersionServiceHelper {
    // Whether the system was first installed at this version or a later one.
    public static boolean isInitailVersion(int version) {
        Integer initial = Integer.getInteger("kd.portal.initialVersion");
        return initial != null && initial >= version;
    }
}
