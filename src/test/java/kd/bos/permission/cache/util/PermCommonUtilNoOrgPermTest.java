/*
 * Tests how PermCommonUtil builds a user's function permissions without org scope, as a map of app
 * to entity to permission item ids. grants() writes one fixture for user 23101 that spans roles,
 * direct grants, forbidden items and a business role; each test logs in and calls it before
 * asking. The business-role tests turn on the single-business-role switch through
 * PermCommonUtilSwitchTest.saveParams, and the DropsParams interface clears it after each test.
 * The last tests cover how long a result holds and the check of one item against a prepared map.
 */
package kd.bos.permission.cache.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.permission.cache.BatchCheckPermCacheTest;
import kd.bos.permission.cache.TestSupport;

class PermCommonUtilNoOrgPermTest implements PermCommonUtilSwitchTest.DropsParams {
    private static final String APP = "15=QTSHP67U2";
    private static final String BILL = "demo_expbill";
    private static final String NOTE = "demo_notebill";
    private static final String VIEW = "47150e89000000ac";
    private static final String NEW = "4715a0df000000ac";
    private static final String EDIT = "47156aff000000ac";
    private static final String DEL = "4715e1f1000000ac";

    /**
     * Builds the one-app, one-entity shape that the lookups return, so results can be compared as
     * whole maps.
     */
    private static Map<String, Map<String, Set<String>>> perms(String entity, String... items) {
        return Collections.singletonMap(APP, Collections.singletonMap(entity, new HashSet<>(Arrays.asList(items))));
    }

    // User 23101: role r231 (view, edit on the bill, view on the note), disabled role r23x (delete), a direct grant
    // (new) and one without a dimension (delete); edit is forbidden to the user. Business role 2311 is selected.
    private static void grants() {
        // Clears every grant table first, so only this fixture decides the results.
        TestSupport.clear(BatchCheckPermCacheTest.GRANT_TABLES);
        TestSupport.insert("insert into t_perm_role (fid, fenable) values ('r231', '1'), ('r23x', '0')");
        TestSupport.insert("insert into t_perm_userrole (fid, fuserid, froleid, forgid) values ('u231', 23101, 'r231', 1), ('u23x', 23101, 'r23x', 1)");
        // Detail p4 belongs to the disabled role r23x, so its delete grant must not count.
        TestSupport.insert("insert into t_perm_rolepermdetial (fentryid, froleid, fbizappid, fentitytypeid, fpermitemid) values ('p1', 'r231', ?, ?, ?),"
                + " ('p2', 'r231', ?, ?, ?), ('p3', 'r231', ?, ?, ?), ('p4', 'r23x', ?, ?, ?)", APP, BILL, VIEW, APP, BILL, EDIT, APP, NOTE, VIEW, APP, BILL, DEL);
        TestSupport.insert("insert into t_perm_userpermdetail (fentryid, fuserid, fdimid, fbizappid, fentitytypeid, fpermitemid)"
                + " values ('d1', 23101, 1, ?, ?, ?), ('d2', 23101, 0, ?, ?, ?)", APP, BILL, NEW, APP, BILL, DEL);
        TestSupport.insert("insert into t_perm_disfunperm (fid, fuserid, fbizappid, fentitytypeid, fpermitemid) values ('x1', 23101, ?, ?, ?)", APP, BILL, EDIT);
        TestSupport.insert("insert into t_perm_bizrole (fid, fenable) values (2311, '1')");
        TestSupport.insert("insert into t_perm_userbizrole (fuserid, fbizroleid) values (23101, 2311)");
        TestSupport.insert("insert into t_perm_bizroleperm (fid, fentryid, fbizappid, fentitytypeid, fpermitemid) values (2311, 1, ?, ?, ?), (2311, 2, ?, ?, ?)",
                APP, BILL, EDIT, APP, BILL, NEW);
        TestSupport.insert("insert into t_perm_bizroledisperm (fid, fentryid, fbizappid, fentitytypeid, fpermitemid) values (2311, 3, ?, ?, ?)", APP, BILL, NEW);
        TestSupport.insert("insert into t_perm_bizrolecomrole (fid, fentryid, froleid) values (2311, 4, 'r231')");
    }

    // J23: direct and role grants of enabled roles, less the forbidden items
    @Test
    void userPermsAreDirectAndRoleGrantsLessForbiddenItems() {
        TestSupport.login(23101L);
        grants();
        Map<String, Map<String, Set<String>>> all = PermCommonUtil.getUserPermWithNoOrg(23101L);
        // For the bill, r231 gives view and edit, and d1 adds new. Edit is forbidden to the user,
        // and neither delete counts, so view and new remain.
        assertEquals(new HashSet<>(Arrays.asList(VIEW, NEW)), all.get(APP).get(BILL));
        assertEquals(Collections.singleton(VIEW), all.get(APP).get(NOTE));
        // The single-entry map narrows the result to the note entity.
        assertEquals(perms(NOTE, VIEW), PermCommonUtil.getUserPermWithNoOrg(23101L, null, Collections.singletonMap("f", NOTE)));
        TestSupport.insert("insert into t_perm_disfunperm (fid, fuserid, fbizappid, fentitytypeid, fpermitemid) values ('x2', 23101, ?, ?, ?)", APP, NOTE, VIEW);
        // Forbidding the note's only item leaves nothing, and the result is an empty map rather
        // than one holding an empty set.
        assertTrue(PermCommonUtil.getUserPermWithNoOrg(23101L, null, Collections.singletonMap("f", NOTE)).isEmpty());
        assertTrue(PermCommonUtil.getUserPermWithNoOrg(23999L).isEmpty());
        // Only the direct grant with a dimension, d1's new, is returned, and it comes as a list;
        // d2 and the role grants are excluded.
        assertEquals(Collections.singletonMap(APP, Collections.singletonMap(BILL, Collections.singletonList(NEW))),
                PermCommonUtil.getUserPermDetailByUser(23101L));
    }

    // J23: with a single business role, its own and its common roles' grants less its forbidden items
    @Test
    void singleBusinessRoleGivesItsGrantsLessItsForbiddenItems() {
        TestSupport.login(23101L);
        grants();
        PermCommonUtilSwitchTest.saveParams("{\"isenablesinglebizrole\":true}");
        // With the switch on, the bill's items come from business role 2311: its own edit and new,
        // plus view and edit from its common role r231. Its forbidden new is removed, and the
        // user's forbidden edit does not remove edit here, so view and edit remain.
        assertEquals(new HashSet<>(Arrays.asList(VIEW, EDIT)), PermCommonUtil.getUserPermWithNoOrg(23101L).get(APP).get(BILL));
        TestSupport.login(23102L);
        // User 23102 has no business role, so the result is empty.
        assertTrue(PermCommonUtil.getUserPermWithNoOrg(23102L).isEmpty());
    }

    // J23: a single business role's own items count when no app is given
    @Test
    void singleBusinessRoleOwnItemsCountWithoutApp() {
        TestSupport.login(23101L);
        grants();
        // Adds edit on the note as one of the business role's own items; together with r231's view
        // on the note, the expected set is view and edit.
        TestSupport.insert("insert into t_perm_bizroleperm (fid, fentryid, fbizappid, fentitytypeid, fpermitemid) values (2311, 5, ?, ?, ?)", APP, NOTE, EDIT);
        PermCommonUtilSwitchTest.saveParams("{\"isenablesinglebizrole\":true}");
        assertEquals(new HashSet<>(Arrays.asList(VIEW, EDIT)), PermCommonUtil.getUserPermWithNoOrg(23101L).get(APP).get(NOTE));
    }

    // J23: the result also tells how long it holds: until the nearest future role start or end
    @Test
    void userPermInfoExpiresAtTheNearestRoleBoundary() {
        TestSupport.login(23101L);
        grants();
        // While no role has a start or end time, the remaining time is 0.
        assertEquals(0, PermCommonUtil.getUserPermInfo(23101L).getRemainExpireTime());
        long now = System.currentTimeMillis();
        // The role ends in two hours and the business role starts in one, so the nearest boundary
        // is 3600 seconds away. The range allows for the seconds that pass before the call.
        TestSupport.insert("update t_perm_userrole set fendtime = ? where fid = 'u231'", new Timestamp(now + 7_200_000L));
        TestSupport.insert("update t_perm_userbizrole set fstarttime = ?", new Timestamp(now + 3_600_000L));
        int remain = PermCommonUtil.getUserPermInfo(23101L).getRemainExpireTime();
        assertTrue(remain > 3590 && remain <= 3600, String.valueOf(remain));
        // The direct grant d1 is untouched by the role times, so new stays in the bill's items.
        assertTrue(PermCommonUtil.getUserPermInfo(23101L).getUserPermInfoMap().get(APP).get(BILL).contains(NEW));
    }

    // J23: checking one item against such a map
    @Test
    void itemIsPermittedWhenUnboundOrInTheMap() {
        Map<String, String> entityApp = Collections.singletonMap(BILL, APP);
        Map<String, Map<String, Set<String>>> perms = perms(BILL, VIEW);
        // View is in the map, so it is permitted, while delete is not in it and is refused.
        assertTrue(PermCommonUtil.hasPermInSpecificMap(BILL, VIEW, perms, entityApp));
        assertFalse(PermCommonUtil.hasPermInSpecificMap(BILL, DEL, perms, entityApp));
        // With a null map, an item not bound to the entity is permitted, but view is refused.
        assertTrue(PermCommonUtil.hasPermInSpecificMap(BILL, "notbound", null, entityApp));
        assertFalse(PermCommonUtil.hasPermInSpecificMap(BILL, VIEW, null, entityApp));
        // When the entity is mapped to an app with no entry in the map, the item is refused.
        assertFalse(PermCommonUtil.hasPermInSpecificMap(BILL, VIEW, perms, Collections.singletonMap(BILL, "otherapp")));
    }
}
