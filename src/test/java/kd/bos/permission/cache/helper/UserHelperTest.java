/*
 * Tests how UserHelper finds a user's common roles and their validity times, how it caches them,
 * and how it resets passwords and ends sessions. Role fixtures for user 59001 are written through
 * userRole and commonRoles, mixing direct assignments with one group assignment and one disabled
 * role. Times are built relative to now by inDays. Each time assertion allows two seconds, because
 * the expected value is computed again later. The password test uses SessionQuery, the login local
 * cache and the password-wrong counter to check what a reset clears for each user, and it restores
 * the system property it sets.
 */
package kd.bos.permission.cache.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

import kd.bos.login.utils.LocalCacheUtils;
import kd.bos.login.utils.StrategeUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.cache.UserCache;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermCommonUtilSwitchTest;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.session.SessionQuery;

class UserHelperTest implements PermCommonUtilSwitchTest.DropsParams {
    private static final long DAY = 86_400_000L;

    private static Timestamp inDays(double days) {
        // Now is truncated to a whole second before the offset is added; for example, inDays(0.5)
        // is that second plus 43,200,000 ms.
        return new Timestamp(System.currentTimeMillis() / 1000 * 1000 + (long) (days * DAY));
    }

    private static Set<String> set(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    private static void userRole(String roleId, long orgId, String includeSub, Timestamp start, Timestamp end) {
        // Every row is for user 59001 on a DIM_ORG dim; the fid joins role and org, so r2 can hold
        // two rows, r2_200 and r2_100.
        TestSupport.insert("insert into t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype, fisincludesuborg, fstarttime, fendtime)"
                + " values (?, 59001, ?, ?, 'DIM_ORG', ?, ?, ?)", roleId + "_" + orgId, roleId, orgId, includeSub, start, end);
    }

    // User 59001: r1 (org 100, with sub), r2 (org 200), disabled r3 (org 100) directly; r4 (org 300) through group 5901.
    private static void commonRoles(Timestamp r2End, Timestamp r4Start) {
        // r2's end and r4's start are passed in, so one fixture serves both the plain test and the
        // validity-time test.
        TestSupport.clear("t_perm_role", "t_perm_userrole", "t_perm_usrgrprole", "t_sec_usergroupstaff");
        TestSupport.insert("insert into t_perm_role (fid, fenable) values ('r1', '1'), ('r2', '1'), ('r3', '0'), ('r4', '1')");
        userRole("r1", 100, "1", null, null);
        userRole("r2", 200, "0", null, r2End);
        userRole("r3", 100, "1", null, null);
        TestSupport.insert("insert into t_sec_usergroupstaff (fusergroupid, fuserid) values (5901, 59001)");
        TestSupport.insert("insert into t_perm_usrgrprole (fusrgrpid, froleid, fdimid, fdimtype, fincludesub, fstarttime)"
                + " values (5901, 'r4', 300, 'DIM_ORG', '0', ?)", r4Start);
    }

    // J59: a user's common roles & validity
    @Test
    void commonRolesOfAUserComeFromUserAndGroupAssignments() {
        TestSupport.login(59001L);
        commonRoles(null, null);
        // r3 is disabled and dropped; r4 comes through group 5901.
        assertEquals(set("r1", "r2", "r4"), UserHelper.getCommRoleIds(59001L, "DIM_ORG", null, null, null));
        // Org 100 leaves r1 alone, since r3 on the same org is disabled.
        assertEquals(set("r1"), UserHelper.getCommRoleIds(59001L, "DIM_ORG", Collections.singletonList(100L), null, null));
        // Only r1 and the disabled r3 carry include-sub '1'.
        assertEquals(set("r1"), UserHelper.getCommRoleIds(59001L, "DIM_ORG", null, "1", null));
        // Dim 300 is held only by r4, through group 5901.
        assertEquals(set("r4"), UserHelper.getCommRoleIds(59001L, "bos_objecttype", Collections.singletonList(300L), null, null));
        assertTrue(UserHelper.getCommRoleIds(59999L, "DIM_ORG", null, null, null).isEmpty());
        // The user cache for org 100 also returns r1 alone.
        assertEquals(Collections.singletonList("r1"),
                UserCache.getUserRoles(59001L, 100L).stream().map(r -> r.getId()).collect(Collectors.toList()));
    }

    // J59: the user's own common roles are cached per user
    @Test
    void justCommonRolesAreCachedUntilTheCacheIsCleared() {
        TestSupport.login(59001L);
        commonRoles(null, null);
        assertEquals(set("r1", "r2", "r4"), UserHelper.getJustCommRoleIdSetByUserId(59001L));
        TestSupport.insert("update t_perm_role set fenable = '0' where fid = 'r2'");
        // Disabling r2 in the table does not show yet, because the set is served from the cache.
        assertEquals(set("r1", "r2", "r4"), UserHelper.getJustCommRoleIdSetByUserId(59001L));
        CacheMrg.clearAllCache();
        // After the clear, the set is rebuilt and r2 is gone.
        assertEquals(set("r1", "r4"), UserHelper.getJustCommRoleIdSetByUserId(59001L));
    }

    // J59: with validity time on, expired and not yet started assignments do not count
    @Test
    void validityTimeDropsExpiredAndFutureAssignments() {
        TestSupport.login(59001L);
        // r2 ended a day ago and r4 starts in a day.
        commonRoles(inDays(-1), inDays(1));
        PermCommonUtilSwitchTest.saveParams("{\"enablepermvalidatetime\":true}");
        // With the switch on, r2 and r4 are both dropped and only r1 stays.
        assertEquals(set("r1"), UserHelper.getJustCommRoleIdSetByUserId(59001L));
        TestSupport.login(59001L);
        TestSupport.clear("t_bas_sysparameter");
        // With the saved parameters cleared, all three roles come back.
        assertEquals(set("r1", "r2", "r4"), UserHelper.getJustCommRoleIdSetByUserId(59001L));
    }

    // J59: the earliest future start and end among the user's enabled common roles
    @Test
    void earliestPendingStartAndEndOfEnabledRoles() {
        TestSupport.login(59001L);
        TestSupport.clear("t_perm_role", "t_perm_userrole");
        TestSupport.insert("insert into t_perm_role (fid, fenable) values ('r1', '1'), ('r2', '1'), ('r3', '0')");
        userRole("r1", 100, "1", inDays(2), inDays(9));
        userRole("r2", 200, "0", inDays(1), inDays(5));
        userRole("r2", 100, "0", inDays(-1), inDays(-0.5));
        userRole("r3", 100, "1", inDays(0.5), inDays(3));
        // Starts still ahead are +2 (r1), +1 (r2 on 200) and +0.5 (r3). r3 is disabled, and the r2
        // row on 100 started yesterday, so the earliest is +1.
        assertEquals(inDays(1).getTime(), UserHelper.getCommRoleMinStartTimeByUserId(59001L, null, null, null).getTime(), 2000);
        // Org 100 with include-sub '1' keeps only r1, giving +2.
        assertEquals(inDays(2).getTime(), UserHelper.getCommRoleMinStartTimeByUserId(59001L, "DIM_ORG", Collections.singletonList(100L), "1").getTime(), 2000);
        // Ends still ahead among enabled rows are +9 and +5. The r2 row on 100 ended half a day
        // ago, and r3's +3 is ignored because r3 is disabled, so the result is +5.
        assertEquals(inDays(5).getTime(), UserHelper.getCommRoleMinEndTimeByUserId(59001L, null, null, null).getTime(), 2000);
        // Orgs 100 and 300 leave r1's +9, since the r2 row on 100 has already ended.
        assertEquals(inDays(9).getTime(), UserHelper.getCommRoleMinEndTimeByUserId(59001L, null, Arrays.asList(100L, 300L), null).getTime(), 2000);
        assertNull(UserHelper.getCommRoleMinStartTimeByUserId(59999L, null, null, null));
        // No row has include-sub '9', so the result is null.
        assertNull(UserHelper.getCommRoleMinEndTimeByUserId(59001L, "DIM_ORG", null, "9"));
    }

    private static void session(String id, String account, long userId) {
        // A session carries the account id and the user id, both as strings.
        Map<String, String> attrs = new HashMap<>();
        attrs.put("accountId", account);
        attrs.put("userId", String.valueOf(userId));
        SessionQuery.addSession(id, attrs);
    }

    private static String password(long userId) {
        // The stored password is read straight from t_sec_user; the result is null when the user
        // has no row.
        return DB.query(DBRoute.base, "select fpassword from t_sec_user where fid = ?", new Object[]{userId},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    // J60: reset passwords, sessions
    @Test
    void resetPasswordLogsOutTheResetUsersAndReportsFailures() {
        TestSupport.login(60000L);
        TestSupport.clear("t_sec_user");
        // Sessions left by earlier runs are dropped, so the login-user set starts from these
        // fixtures only.
        SessionQuery.removeSessions("100", Arrays.asList("60001", "60002", "60009"));
        TestSupport.insert("insert into t_sec_user (fid, fenable, fnumber, fpassword) values (60001, '1', 'u1', 'old'), (60002, '1', 'u2', 'old')");
        session("s60001", "100", 60001L);
        session("s60001b", "100", 60001L);
        session("s60009", "100", 60009L);
        // 60001 has two sessions in account 100 and one in another account; 60009 has a session
        // but no user row.
        session("s60001x", "other", 60001L);
        // The cache key is the user name given to User below, followed by s_login_password.
        LocalCacheUtils.put("u1name" + "s_login_password", "x");
        Account account = new Account("100", "tenant");
        // One wrong password is recorded, so the reset's clearing of the counter can be seen
        // below.
        StrategeUtils.addPasswordWrongTimes(account, "60001", "WEB");
        // Only ids with a session count, and 60002 has none yet.
        assertEquals(new HashSet<>(Arrays.asList(60001L, 60009L)), PermCommonUtil.getAllLoginUserIds());

        Map<Long, User> users = new HashMap<>();
        users.put(60001L, new User(60001L, "Ann", "u1", null, null, "u1name"));
        users.put(60009L, new User(60009L, "Ghost", "u9", null, null, "u9name"));
        // The reset uses this initial password; the property is cleared in finally so other tests
        // do not see it.
        System.setProperty(UserServiceHelper.INIT_PASSWORD, "Init#1");
        try {
            PermResult result = UserHelper.resetPssw(users);
            assertFalse(result.isSuccess());
            // 60009 has no user row, so the reset fails and names it in the message by its name
            // and number.
            assertTrue(result.getMsg().contains("Ghost  u9"));
            // 60001's password becomes the SHA-256 hex of the initial password.
            assertEquals(DigestUtils.sha256Hex("Init#1"), password(60001L));
            // All of 60001's sessions are gone, while the failed 60009 keeps its own.
            assertEquals(Collections.singleton(60009L), PermCommonUtil.getAllLoginUserIds());
            // The login-password cache entry under 60001's user name is removed.
            assertNull(LocalCacheUtils.get("u1names_login_password"));
            // The wrong-password counter was reset, so a new miss counts as 1.
            assertEquals(1, StrategeUtils.addPasswordWrongTimes(account, "60001", "WEB"));

            users.remove(60009L);
            users.put(60002L, new User(60002L, "Bob", "u2", null, null, "u2name"));
            assertTrue(UserHelper.resetPssw(users).isSuccess());
            // Two users reset to the same initial password store the same value.
            assertEquals(password(60001L), password(60002L));
        } finally {
            System.clearProperty(UserServiceHelper.INIT_PASSWORD);
        }
        // An empty map is reported as a failure, as is an empty id set for logout.
        assertFalse(UserHelper.resetPssw(new HashMap<>()).isSuccess());
        assertFalse(UserHelper.removeSessionByUserId(Collections.emptySet(), "x").isSuccess());
        // Logging out 60009 removes the last session left.
        assertTrue(UserHelper.removeSessionByUserId(Collections.singleton(60009L), "x").isSuccess());
        assertTrue(PermCommonUtil.getAllLoginUserIds().isEmpty());
    }

    // J60: the switch that resets to the initial password
    @Test
    void resetToInitialPasswordSwitch() {
        TestSupport.login(60000L);
        TestSupport.clear("t_perm_resetinitpwd");
        // With no row in the table, the switch is off.
        assertFalse(PermCommonUtil.permResetInitPwd());
        TestSupport.insert("insert into t_perm_resetinitpwd (fid, freset) values (1, '1')");
        assertTrue(PermCommonUtil.permResetInitPwd());
        TestSupport.insert("update t_perm_resetinitpwd set freset = '0' where fid = 1");
        // Each call reads the table again, so the update to '0' shows at once.
        assertFalse(PermCommonUtil.permResetInitPwd());
    }
}
