/*
 * Tests BatchCheckPermCache, which returns a map from each function permission item of a form to
 * true or false for a user. grants() rebuilds the grant tables in GRANT_TABLES for user 11001 with
 * one grant per source. The expected maps show VIEW still true although VIEW is also forbidden
 * directly. Tests call TestSupport.login again before a check that must not reuse the previous
 * request's answer. nextRequest starts a request that keeps the shared caches, which is how cached
 * results are told apart from per-request ones. Switch tests change parameters through
 * PermCommonUtilSwitchTest.saveParams.
 */
package kd.bos.permission.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.permission.cache.util.PermCommonUtilSwitchTest;

public class BatchCheckPermCacheTest implements PermCommonUtilSwitchTest.DropsParams {
    private static final String APP = "15=QTSHP67U2";
    private static final String BILL = "demo_expbill";
    private static final String VIEW = "47150e89000000ac";
    private static final String NEW = "4715a0df000000ac";
    private static final String EDIT = "47156aff000000ac";
    private static final String DEL = "4715e1f1000000ac";
    /** The tables a user's function permissions come from, with the permission app's parameters. */
    public static final String[] GRANT_TABLES = {"t_perm_superuser", "t_perm_useradmingroup", "t_perm_admin", "t_perm_role",
        "t_perm_userrole", "t_perm_usrgrprole", "t_perm_rolepermdetial", "t_perm_userpermdetail", "t_perm_disfunperm", "t_perm_bizrole",
        "t_perm_userbizrole", "t_perm_usrgrpbizrole", "t_perm_bizroleperm", "t_perm_bizroledisperm", "t_perm_bizrolecomrole",
        "t_sec_usergroupstaff", "t_bas_sysparameter"};

    /**
     * Arguments come in pairs of item id and flag. Boolean.valueOf gives false for anything but
     * "true" in any case. An odd count throws ArrayIndexOutOfBoundsException on the missing flag.
     */
    private static Map<String, Boolean> expect(String... itemFlags) {
        Map<String, Boolean> map = new HashMap<>();
        for (int i = 0; i < itemFlags.length; i += 2) {
            map.put(itemFlags[i], Boolean.valueOf(itemFlags[i + 1]));
        }
        return map;
    }

    /**
     * Duplicate ids collapse in the set.
     */
    private static Set<String> items(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    // User 11001: VIEW through common role r11, NEW granted directly, EDIT through business role 1101;
    // VIEW and DEL are also forbidden to the user directly.
    private static void grants() {
        // Clearing every grant table first makes each test start from exactly these rows, with no
        // parameters left by another test.
        TestSupport.clear(GRANT_TABLES);
        TestSupport.insert("insert into t_perm_role (fid, fenable) values ('r11', '1')");
        // The role assignment is tied to org 100000.
        TestSupport.insert("insert into t_perm_userrole (fid, fuserid, froleid, forgid) values ('ur11', 11001, 'r11', 100000)");
        TestSupport.insert("insert into t_perm_rolepermdetial (fentryid, froleid, fbizappid, fentitytypeid, fpermitemid)"
                + " values ('rp11', 'r11', ?, ?, ?)", APP, BILL, VIEW);
        TestSupport.insert("insert into t_perm_userpermdetail (fentryid, fuserid, fdimid, fbizappid, fentitytypeid, fpermitemid)"
                + " values ('up11', 11001, 100000, ?, ?, ?)", APP, BILL, NEW);
        TestSupport.insert("insert into t_perm_bizrole (fid, fenable) values (1101, '1')");
        TestSupport.insert("insert into t_perm_userbizrole (fuserid, fbizroleid) values (11001, 1101)");
        TestSupport.insert("insert into t_perm_bizroleperm (fid, fentryid, fbizappid, fentitytypeid, fpermitemid)"
                + " values (1101, 110101, ?, ?, ?)", APP, BILL, EDIT);
        // One statement inserts two rows. The six parameters fill app, bill and item for each row
        // in order.
        TestSupport.insert("insert into t_perm_disfunperm (fid, fuserid, fbizappid, fentitytypeid, fpermitemid) values"
                + " ('df1', 11001, ?, ?, ?), ('df2', 11001, ?, ?, ?)", APP, BILL, VIEW, APP, BILL, DEL);
    }

    // J11: batch check a user's perm items on a form
    @Test
    void itemsGrantedByRoleDirectOrBusinessRoleAreTrueOthersFalse() {
        TestSupport.login(11001L);
        grants();
        // All four items of BILL appear. DEL is false because no role, direct grant or business
        // role gives it.
        assertEquals(expect(VIEW, "true", NEW, "true", EDIT, "true", DEL, "false"),
                BatchCheckPermCache.getMultiPermItemInfos(11001L, APP, BILL));
        // An item id the form does not know comes back true.
        assertEquals(expect(VIEW, "true", DEL, "false", "nosuchitem", "true"),
                BatchCheckPermCache.checkMultiPermItemInfos(11001L, APP, BILL, items(VIEW, DEL, "nosuchitem")));
        // The form without an app still finds EDIT through the business role.
        assertEquals(expect(EDIT, "true", DEL, "false"),
                BatchCheckPermCache.checkMultiPermItemInfos(11001L, BILL, items(EDIT, DEL)));
        // User 0 has no grants, so every requested item is false.
        assertEquals(expect(VIEW, "false", EDIT, "false"),
                BatchCheckPermCache.checkMultiPermItemInfos(0L, APP, BILL, items(VIEW, EDIT)));
        // An empty item set gives an empty map rather than the full item list.
        assertTrue(BatchCheckPermCache.checkMultiPermItemInfos(11001L, APP, BILL, items()).isEmpty());
    }

    // J11: a list-view check leaves the request's cached answer whole for a later bill-view check
    @Test
    void listViewCheckDoesNotChangeALaterBillViewCheck() {
        TestSupport.login(11001L);
        grants();
        // The first call is a bill-view check without an app. After a new login comes a list-view
        // check with an app. The last call must equal the first, so the list-view call must not
        // change the bill-view result.
        Map<String, Boolean> first = BatchCheckPermCache.checkMultiPermItemInfos(11001L, BILL, items(VIEW, NEW, EDIT, DEL));
        TestSupport.login(11001L);
        BatchCheckPermCache.checkMultiPermItemInfos(11001L, APP, BILL, items(VIEW, NEW));
        assertEquals(first, BatchCheckPermCache.checkMultiPermItemInfos(11001L, BILL, items(VIEW, NEW, EDIT, DEL)));
    }

    // J11: super users and entities without function control pass every item
    @Test
    void superUserAndUncontrolledEntityPassEverything() {
        TestSupport.login(11002L);
        grants();
        // demo_notebill is expected to pass VIEW for 11002, who has no grants yet.
        assertEquals(expect(VIEW, "true"), BatchCheckPermCache.getMultiPermItemInfos(11002L, APP, "demo_notebill"));
        // A super user row makes every item of BILL true, DEL included.
        TestSupport.insert("insert into t_perm_superuser (fuserid) values (11002)");
        assertEquals(expect(VIEW, "true", NEW, "true", EDIT, "true", DEL, "true"),
                BatchCheckPermCache.getMultiPermItemInfos(11002L, APP, BILL));
    }

    // A new request of the same user, keeping the shared caches.
    private static void nextRequest(RequestContext first) {
        // Only user, account and language are copied. Per-request state starts empty while shared
        // caches stay.
        RequestContext next = new RequestContext();
        next.setUserId(first.getUserId());
        next.setAccountId(first.getAccountId());
        next.setLang(first.getLang());
        RequestContext.set(next);
    }

    // J11: results are cached per user, app and entity until the cache is cleared
    @Test
    void resultsStayCachedUntilCleared() {
        RequestContext first = TestSupport.login(11001L);
        grants();
        // This false result for DEL is cached for user, app and entity.
        assertEquals(Boolean.FALSE, BatchCheckPermCache.getMultiPermItemInfos(11001L, APP, BILL).get(DEL));
        TestSupport.insert("insert into t_perm_rolepermdetial (fentryid, froleid, fbizappid, fentitytypeid, fpermitemid)"
                + " values ('rp12', 'r11', ?, ?, ?)", APP, BILL, DEL);
        nextRequest(first);
        // Still false after the new role grant, because the shared cache answers.
        assertEquals(Boolean.FALSE, BatchCheckPermCache.getMultiPermItemInfos(11001L, APP, BILL).get(DEL));
        // Clearing this cache type forces a new read, so DEL turns true.
        CacheMrg.clearCache(CacheMrg.getType4UserHasPermItems());
        nextRequest(first);
        assertEquals(Boolean.TRUE, BatchCheckPermCache.getMultiPermItemInfos(11001L, APP, BILL).get(DEL));
    }

    // J11: with a single business role only the selected business role counts
    @Test
    void singleBusinessRoleModeCountsOnlyTheSelectedRole() {
        TestSupport.login(11001L);
        grants();
        // With a single business role, only EDIT, which came through business role 1101, stays
        // true. VIEW from the common role and NEW from the direct grant become false.
        PermCommonUtilSwitchTest.saveParams("{\"isenablesinglebizrole\":true}");
        assertEquals(expect(VIEW, "false", NEW, "false", EDIT, "true", DEL, "false"),
                BatchCheckPermCache.getMultiPermItemInfos(11001L, APP, BILL));
        TestSupport.login(11001L);
        // Without the user's business role link, EDIT is lost too and every item is false.
        TestSupport.clear("t_perm_userbizrole");
        assertEquals(expect(VIEW, "false", NEW, "false", EDIT, "false", DEL, "false"),
                BatchCheckPermCache.getMultiPermItemInfos(11001L, APP, BILL));
    }

    // J11: with validity time on, an expired business role assignment grants nothing
    @Test
    void expiredBusinessRoleAssignmentGrantsNothing() {
        TestSupport.login(11001L);
        grants();
        PermCommonUtilSwitchTest.saveParams("{\"enablepermvalidatetime\":true}");
        // The window runs from 7,200,000 ms (two hours) ago to 3,600,000 ms (one hour) ago, so it
        // has already ended.
        TestSupport.insert("update t_perm_userbizrole set fstarttime = ?, fendtime = ?",
                new java.sql.Timestamp(System.currentTimeMillis() - 7_200_000L), new java.sql.Timestamp(System.currentTimeMillis() - 3_600_000L));
        assertEquals(Boolean.FALSE, BatchCheckPermCache.getMultiPermItemInfos(11001L, APP, BILL).get(EDIT));
        // A new login keeps the earlier answer out of the next check.
        TestSupport.login(11001L);
        // With the end moved one hour ahead, the assignment is valid again and EDIT returns.
        TestSupport.insert("update t_perm_userbizrole set fendtime = ?", new java.sql.Timestamp(System.currentTimeMillis() + 3_600_000L));
        assertEquals(Boolean.TRUE, BatchCheckPermCache.getMultiPermItemInfos(11001L, APP, BILL).get(EDIT));
    }

    // J11: on a bill form the apps the entity is published to count too: a grant in any of them wins
    @Test
    void billViewAlsoChecksThePublishApps() {
        TestSupport.login(11001L);
        grants();
        // DEL is granted only in another app, so the bill-view check still returns false for it.
        TestSupport.insert("insert into t_perm_rolepermdetial (fentryid, froleid, fbizappid, fentitytypeid, fpermitemid)"
                + " values ('rp13', 'r11', '83bfebc8000037ac', ?, ?)", BILL, DEL);
        assertEquals(expect(DEL, "false", EDIT, "true"), BatchCheckPermCache.checkMultiPermItemInfos(11001L, BILL, items(DEL, EDIT)));
        String ctrl = "{\"dimension\":\"DIM_ORG\",\"controlFunction\":true,\"publishApps\":[\"83bfebc8000037ac\"]}";
        // The CtrlType metadata lists that app under publishApps, so its DEL grant counts after
        // the next login.
        TestSupport.insert("insert into t_meta_entity (fnumber, fkey, ftype, fdata) values (?, 'CtrlType', 2, ?)", BILL, ctrl);
        try {
            TestSupport.login(11001L);
            assertEquals(expect(DEL, "true", EDIT, "true"), BatchCheckPermCache.checkMultiPermItemInfos(11001L, BILL, items(DEL, EDIT)));
        } finally {
            // The metadata row is removed in finally so later tests never see the extra app.
            TestSupport.insert("delete from t_meta_entity where fnumber = ?", BILL);
        }
    }

    // J11: button checks need the no-permission-button switch, and a bill view whose orgs lack the function denies all
    @Test
    void buttonChecksFollowTheSwitchAndTheOrgFunction() {
        TestSupport.login(11001L);
        grants();
        // With the first argument true and the no-permission-button switch off, the result is
        // empty.
        assertTrue(BatchCheckPermCache.getCache4UserHasPermItems(true, 11001L, 0, 0, APP, BILL, new HashMap<>()).isEmpty());
        TestSupport.login(11001L);
        PermCommonUtilSwitchTest.saveParams("{\"enable_nopermbtnhide\":true}");
        assertEquals(expect(VIEW, "true", NEW, "true", EDIT, "true", DEL, "false"),
                BatchCheckPermCache.getCache4UserHasPermItems(true, 11001L, 0, 0, APP, BILL, new HashMap<>()));
        // Org 987654 appears in none of the grants() rows. With it, every item of the bill view is
        // false, including those granted elsewhere.
        assertEquals(expect(VIEW, "false", NEW, "false", EDIT, "false", DEL, "false"),
                BatchCheckPermCache.getCache4UserHasPermItems(false, 11001L, 987654L, 0, APP, BILL, new HashMap<>()));
    }
}
