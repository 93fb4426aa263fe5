/*
 * Sets up the host state the permission library needs before each call. login installs a fresh
 * request context for one user and clears every permission cache. clear and insert run raw SQL on
 * the permission database route, so each case starts from known rows.
 */
package kd.bos.permission.cache;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;

/** What the host does before it calls the library in a test: a request context, and clean tables. */
public final class TestSupport {
    private TestSupport() {
    }

    public static RequestContext login(long userId) {
        RequestContext ctx = new RequestContext();
        ctx.setUserId(String.valueOf(userId));
        ctx.setUserName("user" + userId);
        ctx.setAccountId("100");
        ctx.setTenantId("tenant");
        ctx.setOrgId(100000L);
        ctx.setLang(Lang.zh_CN);
        RequestContext.set(ctx);
        CacheMrg.clearAllCache();
        return ctx;
    }

    public static void clear(String... tables) {
        for (String table : tables) {
            DB.execute(DBRoute.permission, "DELETE FROM " + table);
        }
    }

    public static void insert(String sql, Object... params) {
        DB.execute(DBRoute.permission, sql, params);
    }
}
