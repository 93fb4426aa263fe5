// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.dc.utils;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;

public class AccountUtils {
    /** The account with this id, of the current request's tenant; null for a blank id. */
    public static Account getAccountById(String accountId) {
        if (accountId == null || accountId.trim().isEmpty()) {
            return null;
        }
        RequestContext ctx = RequestContext.get();
        return new Account(accountId, ctx == null ? null : ctx.getTenantId());
    }
}
