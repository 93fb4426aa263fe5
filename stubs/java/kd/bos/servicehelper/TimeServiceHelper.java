// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }
}
