/*
 * Checks how UserBizRoleCache picks a user's business role. It considers the enabled roles
 * assigned directly or through a user group, a selection set at runtime, and the default stored in
 * t_perm_userdefbizrole. It also covers what happens when that default is no longer valid.
 * bizRoles gives user 19001 enabled roles 1901 and 1902 and disabled role 1903. Later steps rely
 * on login clearing the cache so that changed rows are read again.
 */
package kd.bos.permission.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class UserBizRoleCacheTest {
    // User 19001: enabled 1901 and disabled 1903 directly, enabled 1902 through group 1990.
    private static void bizRoles() {
        // Also empties the stored defaults, so a default left by an earlier case cannot steer the
        // selection.
        TestSupport.clear("t_perm_bizrole", "t_perm_userbizrole", "t_perm_usrgrpbizrole", "t_sec_usergroupstaff", "t_perm_userdefbizrole");
        TestSupport.insert("insert into t_perm_bizrole (fid, fenable) values (1901, '1'), (1902, '1'), (1903, '0')");
        TestSupport.insert("insert into t_perm_userbizrole (fuserid, fbizroleid) values (19001, 1901), (19001, 1903)");
        TestSupport.insert("insert into t_perm_usrgrpbizrole (fusrgrpid, fbizroleid) values (1990, 1902)");
        TestSupport.insert("insert into t_sec_usergroupstaff (fusergroupid, fuserid) values (1990, 19001)");
    }

    /**
     * Reads the stored default straight from the table, bypassing the cache; returns null when no
     * row exists.
     */
    private static String storedDefault(long userId) {
        return DB.query(DBRoute.permission, "select fbizroleid from t_perm_userdefbizrole where fuserid = ?",
                new Object[]{userId}, rs -> rs.next() ? rs.getString(1) : null);
    }

    // J19: user's selected/default business role
    @Test
    void selectedRoleFallsBackToTheStoredDefaultThenToAnyAssignedRole() {
        TestSupport.login(19001L);
        bizRoles();
        // Disabled 1903 is left out, and 1902 arrives through group 1990.
        assertEquals(new HashSet<>(Arrays.asList(1901L, 1902L)), new HashSet<>(UserBizRoleCache.getUserBizRoles(19001L)));
        // With no stored default either assigned role may be chosen, so only membership is
        // asserted.
        assertTrue(Arrays.asList("1901", "1902").contains(UserBizRoleCache.getSelBizRole(19001L)));

        UserBizRoleCache.setUserDefBizRole(19001L, 1902L);
        assertEquals("1902", storedDefault(19001L));
        // Logging in again clears the cache so the stored default 1902 is read from the table.
        TestSupport.login(19001L);
        assertEquals("1902", UserBizRoleCache.getSelBizRole(19001L));
        // The runtime selection replaces the default without a new login.
        UserBizRoleCache.setSelBizRole(19001L, 1901L);
        assertEquals("1901", UserBizRoleCache.getSelBizRole(19001L));

        // Without a new login, the selected 1901 loses its assignment and the answer falls back to
        // the stored default 1902.
        TestSupport.insert("delete from t_perm_userbizrole where fbizroleid = 1901");
        assertEquals("1902", UserBizRoleCache.getSelBizRole(19001L));
        // User 0 and a user without roles both get an empty string rather than null.
        assertEquals("", UserBizRoleCache.getSelBizRole(0L));
        assertEquals("", UserBizRoleCache.getSelBizRole(19999L));
    }

    // J19: a default that is no longer assigned is dropped
    @Test
    void unassignedDefaultIsDeletedAndAnotherRoleIsOffered() {
        TestSupport.login(19001L);
        bizRoles();
        // 1903 is disabled, so getDefSelBizRole offers an assigned role and the stored row is
        // deleted.
        UserBizRoleCache.setUserDefBizRole(19001L, 1903L);
        assertTrue(Arrays.asList("1901", "1902").contains(UserBizRoleCache.getDefSelBizRole(19001L)));
        assertEquals(null, storedDefault(19001L));

        // Stored again, and after a new login the offer still avoids 1903, but this time the
        // stored row is expected to remain.
        UserBizRoleCache.setUserDefBizRole(19001L, 1903L);
        TestSupport.login(19001L);
        assertTrue(Arrays.asList("1901", "1902").contains(UserBizRoleCache.getDefSelBizRole(19001L)));
        assertEquals("1903", storedDefault(19001L));
    }

    // J19: no role at all is remembered as loaded
    @Test
    void userWithoutRolesGetsEmptyAndIsMarkedLoaded() {
        TestSupport.login(19002L);
        bizRoles();
        // The empty answer for user 19002 is cached as PERM_DATA_LOADED under key 19002, so the
        // role inserted next stays unseen while that entry lasts.
        assertEquals("", UserBizRoleCache.getSelBizRole(19002L));
        assertEquals("PERM_DATA_LOADED", CacheMrg.getCache(CacheMrg.getType4UserBizRoleSel(), "19002"));
        TestSupport.insert("insert into t_perm_userbizrole (fuserid, fbizroleid) values (19002, 1901)");
        assertEquals("", UserBizRoleCache.getSelBizRole(19002L));
    }
}
