/*
 * Loads example/data.sql into the permission database, then, for users 9001 to 9003, installs a
 * request context and prints what the permission caches report: admin and super-user flags, apps,
 * hidden menus of one app, permission items on an expense bill entity and the field rule on an org
 * bill entity. Each user's lookups run only after login has replaced the previous context. Every
 * collection is copied into a TreeSet or TreeMap before printing, so entries always appear in
 * sorted order.
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.BatchCheckPermCache;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserMenuCache;

// Does the host's part (tables filled, a request context set) and asks the library about three users.
// Run from the project root: see README.md.
public class PermExample {
    /**
     * App key used three ways: as the only requested app for hidden menus, as the key that picks
     * that app's entry out of the returned map, and for the expense bill item lookup.
     */
    private static final String LADDER_APP = "15=QTSHP67U2";
    /**
     * App key passed only to the field rule lookup.
     */
    private static final String BASE_APP = "83bfebc8000037ac";
    /**
     * Org id placed on every request context and also passed to the field rule lookup.
     */
    private static final long ORG = 100000L;

    @SuppressWarnings("deprecation")
    public static void main(String[] args) throws Exception {
        // The path is relative, so it resolves against the working directory.
        String data = new String(Files.readAllBytes(Paths.get("example/data.sql")), StandardCharsets.UTF_8);
        // The (?m) flag makes ^ and $ match at each line, so only whole lines starting with -- are
        // removed. The text is then split on every semicolon, so the script may use semicolons
        // only as statement ends.
        for (String sql : data.replaceAll("(?m)^--.*$", "").split(";")) {
            // Skips blank pieces, such as the one after the final semicolon.
            if (!sql.trim().isEmpty()) {
                DB.execute(DBRoute.permission, sql.trim());
            }
        }
        String[] names = {"admin", "super user", "clerk"};
        for (int i = 0; i < names.length; i++) {
            // Ids 9001, 9002 and 9003 pair with the names by index.
            long userId = 9001L + i;
            // Runs before any lookup, so every call below is made under a context naming this
            // user.
            login(userId);
            System.out.println("== user " + userId + " (" + names[i] + ")");
            System.out.println("admin:        " + AdminUserCache.isAdminUser(String.valueOf(userId)));
            System.out.println("super user:   " + SuperUserCache.isSuperUser(userId));
            System.out.println("apps:         " + new TreeSet<>(UserAppCache.getCache(userId)));
            // Asks about one app only, then takes that app's entry out of the per-app result map.
            System.out.println("hidden menus: " + new TreeSet<>(UserMenuCache.getUserNoPermMenuByBatchApp(userId,
                    new HashSet<>(Collections.singletonList(LADDER_APP))).get(LADDER_APP)));
            System.out.println("expense bill: " + new TreeMap<>(BatchCheckPermCache.getMultiPermItemInfos(userId, LADDER_APP, "demo_expbill")));
            // A null result means the user has no field rule on this entity, and the line prints
            // none.
            FieldControlRule rule = FieldPermissionCache.getFieldControlRule(userId, ORG, BASE_APP, "demo_orgbill");
            System.out.println("field rule:   " + (rule == null ? "none" : "cannot read " + new TreeSet<>(rule.getCanNotReadFields())
                    + ", cannot write " + new TreeSet<>(rule.getCanNotWriteFields())));
        }
    }

    /**
     * Builds a fresh context with the user id, account 100, the example org and the zh_CN
     * language, then installs it with RequestContext.set. This replaces the context left by the
     * previous user.
     */
    private static void login(long userId) {
        RequestContext ctx = new RequestContext();
        ctx.setUserId(String.valueOf(userId));
        ctx.setAccountId("100");
        ctx.setOrgId(ORG);
        ctx.setLang(Lang.zh_CN);
        RequestContext.set(ctx);
    }
}
