/*
 * Checks UserMenuCache: which menu ids of an app are hidden from a user, how hidden sets are
 * cached per user and app, and which function permission items a user holds without org.
 * menusAndGrants seeds menus whose ids all start with g3m_, together with their design rows,
 * function bindings, an admin scheme and role r22. removeMenus deletes those rows after each case,
 * and hidden keeps only g3m_ ids, so other menus in the database do not change the sets.
 * mixedGrants gives user 23001 grants from a common role, a direct grant and a business role.
 */
package kd.bos.permission.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

import kd.bos.permission.cache.util.PermCommonUtilSwitchTest;

class UserMenuCacheTest implements PermCommonUtilSwitchTest.DropsParams {
    private static final String APP = "15=QTSHP67U2";
    private static final String BILL = "demo_expbill";
    private static final String VIEW = "47150e89000000ac";
    private static final String NEW = "4715a0df000000ac";
    private static final String DEL = "4715e1f1000000ac";
    private static final String BASEDATA = "0efa1992000000ac";

    /**
     * Places the menu in app number ladder. parentId is another menu id, or the app id for
     * top-level menus.
     */
    private static void menu(String id, String parentId, String formId, String permission, String params) {
        menu("ladder", id, parentId, formId, permission, params);
    }

    private static void menu(String appNumber, String id, String parentId, String formId, String permission, String params) {
        // fseq is fixed at 90 and the param type at ListShowParameter. params carries flags such
        // as administratorOnlyUse as a JSON string.
        TestSupport.insert("insert into t_meta_menuruntime (fid, fappid, fparentid, fformid, fpermission, fparamtype, fparams, fseq)"
                + " values (?, ?, ?, ?, ?, 'ListShowParameter', ?, 90)", id, appNumber, parentId, formId, permission, params);
    }

    private static Set<String> set(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    // Menus of app ladder: p1 {v (view), n (new)}, p2 {d (delete)}, a (view, admins only), free (no function control),
    // def (no item set: the list default, view). User 22001 holds view on the bill through role r22.
    private void menusAndGrants() {
        TestSupport.clear(BatchCheckPermCacheTest.GRANT_TABLES);
        TestSupport.clear("t_perm_adminscheme", "t_perm_adminschemeentry");
        TestSupport.insert("insert into t_perm_adminscheme (fid, fenable) values (22, '1')");
        // Enabled admin scheme 22 with two entries; the first case shows that without an enabled
        // scheme the menu lookup throws.
        TestSupport.insert("insert into t_perm_adminschemeentry (fid, fentryid, fadmintype) values (22, 2201, 1), (22, 2202, 2)");
        removeMenus();
        // Design rows link each bill's form to its entity.
        TestSupport.insert("insert into t_meta_entitydesign (fid, fnumber) values ('g3m_e1', ?), ('g3m_e2', 'demo_notebill')", BILL);
        TestSupport.insert("insert into t_meta_formdesign (fid, fnumber, fentityid) values ('g3m_f1', ?, 'g3m_e1'),"
                + " ('g3m_f2', 'demo_notebill', 'g3m_e2')", BILL);
        // Bindings: demo_expbill has view, new and delete, and demo_notebill has view.
        TestSupport.insert("insert into t_perm_functionperm (fid, fentitytypeid, fpermitemid) values ('g3m_b1', ?, ?), ('g3m_b2', ?, ?),"
                + " ('g3m_b3', ?, ?), ('g3m_b4', 'demo_notebill', ?)", BILL, VIEW, BILL, NEW, BILL, DEL, VIEW);
        menu("g3m_p1", APP, null, null, null);
        menu("g3m_v", "g3m_p1", BILL, VIEW, null);
        menu("g3m_n", "g3m_p1", BILL, NEW, null);
        menu("g3m_p2", APP, null, null, null);
        menu("g3m_d", "g3m_p2", BILL, DEL, null);
        menu("g3m_a", APP, BILL, VIEW, "{\"administratorOnlyUse\":\"true\"}");
        // g3m_free opens demo_notebill, on which no user holds a grant, yet it is not in any
        // hidden set asserted here.
        menu("g3m_free", APP, "demo_notebill", VIEW, null);
        menu("g3m_def", APP, BILL, null, null);
        menu("g3m_x", APP, BILL, VIEW, "{\"administratorOnlyUseExcSuperUser\":\"true\"}");
        // A menu under app number basedata with the BASEDATA id, used to check that this app hides
        // nothing.
        menu("basedata", "g3m_bd", BASEDATA, BILL, NEW, null);
        TestSupport.insert("insert into t_perm_role (fid, fenable) values ('r22', '1')");
        TestSupport.insert("insert into t_perm_userrole (fid, fuserid, froleid, forgid) values ('ur22', 22001, 'r22', 100000)");
        TestSupport.insert("insert into t_perm_rolepermdetial (fentryid, froleid, fbizappid, fentitytypeid, fpermitemid)"
                + " values ('rp22', 'r22', ?, ?, ?)", APP, BILL, VIEW);
    }

    @AfterEach
    void removeMenus() {
        // Deletes by the g3m_ prefix so only rows this class wrote are removed. menusAndGrants
        // also calls it before seeding.
        for (String table : new String[] {"t_meta_menuruntime", "t_meta_entitydesign", "t_meta_formdesign", "t_perm_functionperm"}) {
            TestSupport.insert("delete from " + table + " where fid like 'g3m_%'");
        }
    }

    private static Set<String> hidden(long userId) {
        return hidden(userId, APP);
    }

    private static Set<String> hidden(long userId, String appId) {
        // Also asks for the empty app id, then keeps only the g3m_ ids of the requested app.
        Map<String, Set<String>> byApp = UserMenuCache.getUserNoPermMenuByBatchApp(userId, set(appId, ""));
        return byApp.get(appId).stream().filter(id -> id.startsWith("g3m_")).collect(Collectors.toSet());
    }

    // J22: menus hidden from a user per app
    @Test
    void menusWithoutPermissionAndTheirEmptyParentsAreHidden() {
        TestSupport.login(22001L);
        menusAndGrants();
        // User 22001 holds view only, so n, d and the admin menus a and x are hidden, and so is
        // p2, whose only child d is hidden. p1 stays for its visible v, and def stays as it
        // defaults to view.
        assertEquals(set("g3m_n", "g3m_d", "g3m_p2", "g3m_a", "g3m_x"), hidden(22001L));
        // User 22999 holds nothing, so v, def and their parent p1 are hidden as well; free stays
        // visible.
        assertEquals(set("g3m_v", "g3m_n", "g3m_d", "g3m_p2", "g3m_a", "g3m_x", "g3m_def", "g3m_p1"), hidden(22999L));
        // An empty app id alone, or a null user, gives an empty map.
        assertTrue(UserMenuCache.getUserNoPermMenuByBatchApp(22001L, new HashSet<>(Collections.singleton(""))).isEmpty());
        assertTrue(UserMenuCache.getUserNoPermMenuByBatchApp(null, set(APP)).isEmpty());
        // No enabled admin scheme: the failure is raised, not answered and cached as "nothing hidden".
        TestSupport.insert("update t_perm_adminscheme set fenable = '0'");
        assertThrows(KDBizException.class, () -> UserMenuCache.getCache(22004L, APP));
        // After the throw nothing is cached under key 22004_ plus the app id.
        assertNull(CacheMrg.getCache(CacheMrg.getType4UserMenu(), "22004_" + APP));
    }

    // J22: a super user loses only the menus kept for admins other than super users; all-user apps hide nothing
    @Test
    void superUserSeesAllButAdminExceptSuperUserMenusAndAllUserAppsHideNothing() {
        TestSupport.login(22002L);
        menusAndGrants();
        TestSupport.insert("insert into t_perm_superuser (fuserid) values (22002)");
        // The super user keeps everything except g3m_x, the administratorOnlyUseExcSuperUser menu.
        assertEquals(set("g3m_x"), hidden(22002L));
        // For the BASEDATA app, even a user without grants has nothing hidden.
        assertTrue(hidden(22999L, BASEDATA).isEmpty());
    }

    // J22: with a single business role only its grants open menus
    @Test
    void singleBusinessRoleModeOpensOnlyItsMenus() {
        TestSupport.login(22001L);
        menusAndGrants();
        PermCommonUtilSwitchTest.saveParams("{\"isenablesinglebizrole\":true}");
        TestSupport.insert("insert into t_perm_bizrole (fid, fenable) values (2201, '1')");
        TestSupport.insert("insert into t_perm_userbizrole (fuserid, fbizroleid) values (22001, 2201)");
        TestSupport.insert("insert into t_perm_bizroleperm (fid, fentryid, fbizappid, fentitytypeid, fpermitemid) values (2201, 220101, ?, ?, ?)",
                APP, BILL, NEW);
        // In single role mode r22's view grant no longer counts. Role 2201's new item opens g3m_n
        // and so keeps p1, while v and def are hidden.
        assertEquals(set("g3m_v", "g3m_d", "g3m_p2", "g3m_a", "g3m_x", "g3m_def"), hidden(22001L));
    }

    // J22: hidden menus are cached per user and app until the user's entries are removed
    @Test
    void hiddenMenusAreCachedPerUser() {
        TestSupport.login(22001L);
        menusAndGrants();
        hidden(22001L);
        // Besides the per-app entries keyed userId_appId, the cache holds an entry under the bare
        // user id that lists app ids and menu ids.
        String cached = CacheMrg.getCache(CacheMrg.getType4UserMenu(), "22001");
        assertTrue(cached.contains(APP) && cached.contains("g3m_n"));
        assertTrue(UserMenuCache.getCache(22001L, APP).contains("g3m_d"));
        // Clears both the bare user entry and the userId_appId entries.
        UserMenuCache.removeCache(22001L);
        assertNull(CacheMrg.getCache(CacheMrg.getType4UserMenu(), "22001"));
        assertNull(CacheMrg.getCache(CacheMrg.getType4UserMenu(), "22001_" + APP));

        // An empty list put for a user and app reads back empty.
        UserMenuCache.putCache(22003L, APP, Collections.emptyList());
        assertTrue(UserMenuCache.getCache(22003L, APP).isEmpty());
        // Empties the whole user menu cache type.
        UserMenuCache.removeUserMenuAllCache();
        assertTrue(CacheMrg.getMapByType(CacheMrg.getType4UserMenu()).isEmpty());
    }

    // User 23001: common role r23 (view), direct grant (new), business role 2301 (edit, and delete through its
    // common role r23b); disabled role r23x (new on the note bill).
    private static void mixedGrants() {
        TestSupport.clear(BatchCheckPermCacheTest.GRANT_TABLES);
        TestSupport.insert("insert into t_perm_role (fid, fenable) values ('r23', '1'), ('r23b', '1'), ('r23x', '0')");
        TestSupport.insert("insert into t_perm_userrole (fid, fuserid, froleid, forgid) values ('ur23', 23001, 'r23', 1), ('ur23x', 23001, 'r23x', 1)");
        // r23x grants new on demo_notebill but is disabled, so its item must not appear.
        TestSupport.insert("insert into t_perm_rolepermdetial (fentryid, froleid, fbizappid, fentitytypeid, fpermitemid) values"
                + " ('rp23', 'r23', ?, ?, ?), ('rp23b', 'r23b', ?, ?, ?), ('rp23x', 'r23x', ?, 'demo_notebill', ?)", APP, BILL, VIEW, APP, BILL, DEL, APP, NEW);
        TestSupport.insert("insert into t_perm_userpermdetail (fentryid, fuserid, fdimid, fbizappid, fentitytypeid, fpermitemid)"
                + " values ('up23', 23001, 1, ?, ?, ?)", APP, BILL, NEW);
        TestSupport.insert("insert into t_perm_bizrole (fid, fenable) values (2301, '1')");
        TestSupport.insert("insert into t_perm_userbizrole (fuserid, fbizroleid) values (23001, 2301)");
        TestSupport.insert("insert into t_perm_bizroleperm (fid, fentryid, fbizappid, fentitytypeid, fpermitemid) values (2301, 230101, ?, ?, '47156aff000000ac')",
                APP, BILL);
        // Business role 2301 brings in r23b's delete through its common role link.
        TestSupport.insert("insert into t_perm_bizrolecomrole (fid, fentryid, froleid) values (2301, 230102, 'r23b')");
    }

    // J23: a user's perm items without org
    @Test
    void permItemsWithoutOrgMixDirectRoleAndBusinessRoleGrants() {
        TestSupport.login(23001L);
        mixedGrants();
        Map<String, Set<String>> info = UserMenuCache.getUserFunPermInfoWithoutDim(23001L);
        // Each entry joins app id, entity number and item id with no separator.
        assertEquals(set(APP + BILL + VIEW, APP + BILL + NEW, APP + BILL + "47156aff000000ac", APP + BILL + DEL),
                info.get("notSingleBizRoleUserAppntPermItemStrSet"));
        // Outside single role mode every item lands in the not-single set, and the single set is
        // empty.
        assertTrue(info.get("singleBizRoleUserAppntPermItemStrSet").isEmpty());
        // User 23999 has no grants and gets an empty set under the key, not a missing key.
        assertTrue(UserMenuCache.getUserFunPermInfoWithoutDim(23999L).get("notSingleBizRoleUserAppntPermItemStrSet").isEmpty());

        // In single role mode only business role 2301's own item and r23b's delete remain. r23's
        // view and the direct grant's new drop out.
        PermCommonUtilSwitchTest.saveParams("{\"isenablesinglebizrole\":true}");
        // Logging in again drops info cached before the parameter change.
        TestSupport.login(23001L);
        assertEquals(set(APP + BILL + "47156aff000000ac", APP + BILL + DEL),
                UserMenuCache.getUserFunPermInfoWithoutDim(23001L).get("singleBizRoleUserAppntPermItemStrSet"));
    }
}
