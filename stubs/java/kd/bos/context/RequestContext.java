// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.context;

import kd.bos.lang.Lang;

/**
 * Who the current request runs for, bound to the thread. The host creates one, fills it and binds it
 * with set(ctx); get() returns null on a thread with none bound. ThreadPool tasks run with the context
 * of the thread that submitted them.
 */
public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String userId;
    private String userName;
    private String accountId;
    private String tenantId;
    private long orgId;
    private Lang lang;
    private String loginIP;
    private String client;

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Binds ctx to the current thread; null unbinds. */
    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }
}
