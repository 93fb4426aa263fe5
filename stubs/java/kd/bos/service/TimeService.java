// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.service;

import java.util.Date;

/** The clock that filter building reads "now" from: this machine's clock. */
public class TimeService {
    public Date getCurrentSystemTime() {
        return new Date();
    }
}
