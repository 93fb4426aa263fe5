/*
 * Tests how PermRoleHelper and PermCommonUtil find the users behind common roles, using a fixture
 * that holders() writes fresh before each test. A role can reach a user in four ways: directly,
 * through a user group, through a business role that contains it, or through a group holding that
 * business role. Each test checks which of these paths a lookup follows. User 812 is the only
 * disabled user and also holds the business role directly, so it shows both the enabled-only
 * filters and how duplicate paths merge into one set entry.
 */
package kd.bos.permission.cache.helper;

import static com.google.common.collect.Sets.newHashSet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.PermCommonUtil;

class PermRoleHelperUsersTest {

    // Common role g8r1: users 811 and 812 (disabled) directly, group 8111 (813, 814); business role 8011 holding g8r1:
    // user 815 directly and group 8112 (816). Role g8r2: user 817 directly.
    static void holders() {
        TestSupport.login(8000L);
        // t_bas_sysparameter is cleared along with the role and user tables, so no system
        // parameter left by another test is in force for these lookups.
        TestSupport.clear("t_perm_role", "t_perm_userrole", "t_perm_usrgrprole", "t_sec_usergroupstaff", "t_perm_bizrolecomrole", "t_perm_userbizrole",
                "t_perm_usrgrpbizrole", "t_sec_user", "t_sec_user_l", "t_bas_sysparameter");
        TestSupport.insert("INSERT INTO t_perm_role (fid, fnumber, fenable) VALUES ('g8r1', 'R1', '1'), ('g8r2', 'R2', '1')");
        TestSupport.insert("INSERT INTO t_perm_userrole (fid, froleid, fuserid, forgid) VALUES ('u1', 'g8r1', 811, 1), ('u2', 'g8r1', 812, 1), ('u3', 'g8r2', 817, 1)");
        TestSupport.insert("INSERT INTO t_perm_usrgrprole (froleid, fusrgrpid, fdimid) VALUES ('g8r1', 8111, 1)");
        TestSupport.insert("INSERT INTO t_sec_usergroupstaff (fusergroupid, fuserid) VALUES (8111, 813), (8111, 814), (8112, 816)");
        TestSupport.insert("INSERT INTO t_perm_bizrolecomrole (fid, fentryid, froleid) VALUES (8011, 80111, 'g8r1')");
        TestSupport.insert("INSERT INTO t_perm_userbizrole (fbizroleid, fuserid) VALUES (8011, 815), (8011, 812)");
        TestSupport.insert("INSERT INTO t_perm_usrgrpbizrole (fbizroleid, fusrgrpid) VALUES (8011, 8112)");
        for (long u = 811; u <= 817; u++) {
            // Every user from 811 to 817 gets a base row and a zh_CN row; only 812 is stored with
            // fenable '0', which the enabled-only lookups below rely on.
            TestSupport.insert("INSERT INTO t_sec_user (fid, fnumber, ftruename, fenable) VALUES (?, ?, ?, ?)", u, "u" + u, "User " + u, u == 812 ? "0" : "1");
            TestSupport.insert("INSERT INTO t_sec_user_l (fid, flocaleid, ftruename) VALUES (?, 'zh_CN', ?)", u, "User " + u);
        }
    }

    // J51: every user a common role reaches: directly, by group, by business role and its groups
    @Test
    void allHoldersOfCommonRole() {
        holders();
        Map<String, Set<Long>> map = PermRoleHelper.getRoleUserIdSetMap(newHashSet("g8r1", "g8r2", "g8none"));
        // g8r1 reaches six users by all four paths; 812 comes both directly and through business
        // role 8011 but appears once.
        assertEquals(newHashSet(811L, 812L, 813L, 814L, 815L, 816L), map.get("g8r1"));
        assertEquals(newHashSet(817L), map.get("g8r2"));
        // A role with no holders has no key in the map, not an empty set.
        assertNull(map.get("g8none"));
        // The influenced users of both roles are the union of the two map entries: the six for
        // g8r1 plus 817.
        assertEquals(newHashSet(811L, 812L, 813L, 814L, 815L, 816L, 817L), new HashSet<>(PermCommonUtil.getInfluencedUserByRole(Arrays.asList("g8r1", "g8r2"))));
        Set<String> names = PermRoleHelper.getUserList("g8r2", "zh_CN").stream().map(User::getFtruename).collect(Collectors.toSet());
        assertEquals(newHashSet("User 817"), names);
        // A blank role id gives an empty list, and a null role set gives an empty map.
        assertTrue(PermRoleHelper.getUserList("", "zh_CN").isEmpty());
        assertTrue(PermRoleHelper.getRoleUserIdSetMap(null).isEmpty());
    }

    // J51: users holding the role as user or group member; the enabled ones per role
    @Test
    void userAndGroupHolders() {
        holders();
        // Only direct and group holders count here: 815 and 816, who come through business role
        // 8011, are missing, while the disabled 812 stays.
        assertEquals(newHashSet(811L, 812L, 813L, 814L), PermRoleHelper.getUserIds(newHashSet("g8r1")));
        Map<String, Set<Long>> enabled = PermRoleHelper.getEnableUserIdMap(newHashSet("g8r1", "g8r2"));
        // The enabled variant drops 812, so g8r1 keeps 811 and the group members 813 and 814.
        assertEquals(newHashSet(811L, 813L, 814L), enabled.get("g8r1"));
        assertEquals(newHashSet(817L), enabled.get("g8r2"));
        assertEquals(newHashSet(811L, 813L, 814L, 817L), PermRoleHelper.getEnableUserIds(newHashSet("g8r1", "g8r2")));
        // getUserByRole gives the same enabled direct-and-group set for a single role.
        assertEquals(newHashSet(811L, 813L, 814L), new HashSet<>(PermCommonUtil.getUserByRole("g8r1")));
        assertTrue(PermRoleHelper.getUserIds(Collections.emptySet()).isEmpty());
    }

    // J51: users reaching a role through business roles only, enabled ones apart; direct count
    @Test
    void businessRoleHoldersAndCount() {
        holders();
        // Only users holding business role 8011 directly count, which are 812 and 815; 816, a
        // member of group 8112 that holds 8011, is left out.
        assertEquals(newHashSet(812L, 815L), PermRoleHelper.getBusiRoleUserIdsByCommRoleIds(newHashSet("g8r1")));
        // Of those two, 812 is disabled, leaving 815.
        assertEquals(newHashSet(815L), PermRoleHelper.getBusiRoleEnableUserIdsByCommRoleIds(newHashSet("g8r1")));
        assertTrue(PermRoleHelper.getBusiRoleUserIdsByCommRoleIds(newHashSet("g8r2")).isEmpty());
        // The count covers direct user rows only, u1 and u2 for g8r1, so it is 2 and not the six
        // holders found above.
        assertEquals(2L, PermRoleHelper.getCountByRoleId("g8r1"));
        assertEquals(0L, PermRoleHelper.getCountByRoleId("g8none"));
    }
}
