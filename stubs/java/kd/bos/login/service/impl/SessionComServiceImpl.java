// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.login.service.impl;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.SessionComService;
import kd.bos.session.SessionQuery;

public class SessionComServiceImpl implements SessionComService {
    private static final Log LOG = LogFactory.getLog(SessionComServiceImpl.class);

    // Ends the users' sessions in the current account and logs why; the flag is not used here.
    public boolean removeSessionByUserId(List<String> userIds, String logoutDesc, boolean flag) {
        int removed = SessionQuery.removeSessions(RequestContext.get().getAccountId(), userIds);
        LOG.info("{} sessions of users {} ended: {}", removed, userIds, logoutDesc);
        return true;
    }
}
