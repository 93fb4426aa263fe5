// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {
    // The request's account id, "" with no request context.
    public static String getAcctId() {
        RequestContext rc = RequestContext.get();
        return rc == null || rc.getAccountId() == null ? "" : rc.getAccountId();
    }
}
