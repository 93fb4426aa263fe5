/*
 * Checks which app ids UserAppCache returns for a user, built from fixed rows: grants gives user
 * 18001 a role grant, a forbidden item and a direct grant, and each case asserts which apps
 * appear. The cases cover a plain user, an app-filtered request, caching until removal, the loaded
 * marker for an empty list, a super user with and without system authority, and deleting one
 * personal config key. Every case logs in first, which empties the caches, so cached answers from
 * an earlier case do not leak in.
 */
package kd.bos.permission.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.util.PermCommonUtilSwitchTest;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;

class UserAppCacheTest implements PermCommonUtilSwitchTest.DropsParams {
    private static final String LADDER = "15=QTSHP67U2";
    private static final String SECM = "0XWTKVOQW+ML";
    private static final String CTS = "18XR3MJ0W0ET";
    private static final String BASE = "83bfebc8000037ac";
    private static final String BASEDATA = "0efa1992000000ac";

    /**
     * Gives role r18 a permission entry on demo_expbill inside appId, so any user assigned r18
     * gains a grant in that app.
     */
    private static void rolePerm(String entryId, String appId) {
        TestSupport.insert("insert into t_perm_rolepermdetial (fentryid, froleid, fbizappid, fentitytypeid, fpermitemid)"
                + " values (?, 'r18', ?, 'demo_expbill', '47150e89000000ac')", entryId, appId);
    }

    // User 18001: role r18 grants in ladder and cts (cts item forbidden to the user), a direct grant in secm.
    private static void grants() {
        // Empties the shared grant tables listed by BatchCheckPermCacheTest, so rows left by other
        // classes cannot add apps.
        TestSupport.clear(BatchCheckPermCacheTest.GRANT_TABLES);
        TestSupport.insert("insert into t_perm_role (fid, fenable) values ('r18', '1')");
        TestSupport.insert("insert into t_perm_userrole (fid, fuserid, froleid, forgid) values ('ur18', 18001, 'r18', 100000)");
        rolePerm("rp18a", LADDER);
        rolePerm("rp18b", CTS);
        // This forbidden row on CTS cancels the role grant there, which is why CTS is expected to
        // be absent for user 18001.
        TestSupport.insert("insert into t_perm_disfunperm (fid, fuserid, fbizappid, fentitytypeid, fpermitemid)"
                + " values ('df18', 18001, ?, 'demo_expbill', '47150e89000000ac')", CTS);
        TestSupport.insert("insert into t_perm_userpermdetail (fentryid, fuserid, fdimid, fbizappid, fentitytypeid, fpermitemid)"
                + " values ('up18', 18001, 100000, ?, 'perm_role', '47150e89000000ac')", SECM);
    }

    // J18: apps a user can see
    @Test
    void userSeesAllUserAppsAndTheAppsHeHoldsPermissionsIn() {
        TestSupport.login(18001L);
        grants();
        // Expected: BASEDATA without any grant, LADDER through the role and SECM through the
        // direct grant. CTS is dropped by the forbidden item, and BASE is never granted.
        List<String> apps = UserAppCache.getCache(18001L);
        assertTrue(apps.containsAll(Arrays.asList(BASEDATA, LADDER, SECM)));
        assertFalse(apps.contains(CTS));
        assertFalse(apps.contains(BASE));

        // User 18999 has no rows at all, yet BASEDATA is still expected while LADDER is not.
        List<String> none = UserAppCache.getCache(18999L);
        assertTrue(none.contains(BASEDATA));
        assertFalse(none.contains(LADDER));

        // Asking by the app number ladder narrows the list to LADDER plus BASEDATA and leaves out
        // SECM.
        List<String> inLadder = UserAppCache.getCache(new GetPermLevelHashReq(18001L, "ladder", null, false));
        assertTrue(inLadder.containsAll(Arrays.asList(LADDER, BASEDATA)));
        assertFalse(inLadder.contains(SECM));
        // For user id 10 the expected answer is exactly one app, SECM, although no seeded row
        // names that user.
        assertEquals(Collections.singletonList(SECM), UserAppCache.getCache(10L));
    }

    // J18: the list is cached per user until removed; an empty list is remembered as loaded
    @Test
    void listIsCachedUntilTheUsersEntriesAreRemoved() {
        TestSupport.login(18001L);
        grants();
        assertTrue(UserAppCache.getCache(18001L).contains(LADDER));
        // Removing the role assignment leaves the cached list unchanged until removeCache drops
        // this user's entry.
        TestSupport.clear("t_perm_userrole");
        assertTrue(UserAppCache.getCache(18001L).contains(LADDER));
        UserAppCache.removeCache(Collections.singletonList(18001L));
        assertFalse(UserAppCache.getCache(18001L).contains(LADDER));

        // Putting a null list stores the DATA_HASLOADED marker under key 18002_null. After that,
        // getCache(18002) reads an empty list.
        UserAppCache.putCache("18002_null", null, null);
        assertEquals(UserAppCache.DATA_HASLOADED, CacheMrg.getCache(CacheMrg.getType4UserApp(), "18002_null"));
        assertTrue(UserAppCache.getCache(18002L).isEmpty());
        // Empties the whole user-app cache type, not just one user's entries.
        UserAppCache.removeUserAppCache();
        assertTrue(CacheMrg.getMapByType(CacheMrg.getType4UserApp()).isEmpty());
    }

    // J18: a list put for a user is the one getCache(userId) reads back, without loading
    @Test
    void listPutForAUserIsReadBack() {
        TestSupport.login(18004L);
        // The order is kept: the list reads back as LADDER then CTS.
        UserAppCache.putCache(18004L, Arrays.asList(LADDER, CTS));
        assertEquals(Arrays.asList(LADDER, CTS), UserAppCache.getCache(18004L));
    }

    // J18: a super user sees every app; system-cloud apps only with system authority
    @Test
    void superUserSeesEveryAppButSystemAppsNeedSystemAuthority() {
        TestSupport.login(18003L);
        grants();
        // The super user row opens every app, including BASE and CTS, which the grants alone would
        // not give.
        TestSupport.insert("insert into t_perm_superuser (fuserid) values (18003)");
        List<String> all = UserAppCache.getCache(18003L);
        assertTrue(all.containsAll(Arrays.asList(BASE, CTS, LADDER, BASEDATA)));

        // Logging in again clears the caches, so the list is rebuilt after the parameter change.
        TestSupport.login(18003L);
        // With sysauthority false the super user loses BASE and CTS but keeps LADDER and BASEDATA.
        PermCommonUtilSwitchTest.saveParams("{\"sysauthority\":false}");
        List<String> noSys = UserAppCache.getCache(18003L);
        assertTrue(noSys.containsAll(Arrays.asList(LADDER, BASEDATA)));
        assertFalse(noSys.contains(BASE));
        assertFalse(noSys.contains(CTS));
    }

    // J18: the user's personal app list setting is cleared alone
    @Test
    void removeUserAppConfigClearsOnlyThePersonalAppList() {
        TestSupport.login(18001L);
        TestSupport.clear("t_sec_userconfig");
        // Three rows: two for user 18001 and one appPersonalList row for 18002. Only 18001's
        // appPersonalList row should go, which leaves a count of 2.
        TestSupport.insert("insert into t_sec_userconfig (fuserid, fkey, fsetting) values (18001, 'appPersonalList', 'x'),"
                + " (18001, 'theme', 'y'), (18002, 'appPersonalList', 'z')");
        UserAppCache.removeUserAppConfig(18001L);
        // The count is read on the base route, not the permission route that TestSupport writes
        // to.
        assertEquals(2, (int) DB.query(DBRoute.base, "select count(*) from t_sec_userconfig", new Object[0], rs -> rs.next() ? rs.getInt(1) : -1));
    }
}
