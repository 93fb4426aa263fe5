// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.login.service;

import java.util.List;

public interface SessionComService {
    boolean removeSessionByUserId(List<String> userIds, String logoutDesc, boolean flag);
}
