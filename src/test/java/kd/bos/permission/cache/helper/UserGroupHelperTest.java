/*
 * Tests UserGroupHelper, plus one UserHelper lookup, against two user groups that groups()
 * rewrites before each test. Members come from t_sec_usergroupstaff with a from-type. Group
 * details join the group standard and its zh_CN names. Role assignments come from
 * t_perm_usrgrprole with dim type, dim id and include-sub flag. The last test follows rights from
 * three sources: the group's own roles, the common roles inside a business role the group holds,
 * and that business role's own grants.
 */
package kd.bos.permission.cache.helper;

import static com.google.common.collect.ImmutableMap.of;
import static com.google.common.collect.Sets.newHashSet;
import static kd.bos.permission.cache.helper.PermBusiRoleHelperTest.strs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.cache.helper.callable.GetUserIdsByGroupIds;
import kd.bos.permission.cache.model.UgRoleDim;
import kd.bos.permission.cache.model.log.UsrGrpUser;

class UserGroupHelperTest {

    // Groups 8201 (G1, standard 8211; users 841, 842) and 8202 (G2; users 842, 843). 8201 holds g8r1 on org 100 with subs
    // and g8r2 on org 200; 8202 holds g8r1 on user group 300 and business role 8221 (common role g8r3, own grant app2/ent3).
    // g8r1 grants app/ent1, g8r3 app/ent2. Only org 100 exists.
    static void groups() {
        TestSupport.login(8000L);
        TestSupport.clear("t_sec_usergroup", "t_sec_usergroup_l", "t_sec_usrgrpstd", "t_sec_usrgrpstd_l", "t_sec_usergroupstaff", "t_perm_usrgrprole",
                "t_perm_usrgrpbizrole", "t_perm_bizrole", "t_perm_bizrolecomrole", "t_perm_bizroleperm", "t_perm_rolepermdetial", "t_org_org");
        TestSupport.insert("INSERT INTO t_sec_usergroup (fid, fnumber, fusrgrpstdid) VALUES (8201, 'G1', 8211), (8202, 'G2', NULL)");
        TestSupport.insert("INSERT INTO t_sec_usergroup_l (fid, flocaleid, fname) VALUES (8201, 'zh_CN', 'Group 1'), (8202, 'zh_CN', 'Group 2')");
        TestSupport.insert("INSERT INTO t_sec_usrgrpstd (fid, fnumber) VALUES (8211, 'STD')");
        TestSupport.insert("INSERT INTO t_sec_usrgrpstd_l (fid, flocaleid, fname) VALUES (8211, 'zh_CN', 'Standard')");
        // User 842 belongs to both groups, with from-type '1' in 8201 and '2' in 8202; the counts
        // and pairs below depend on this overlap.
        TestSupport.insert("INSERT INTO t_sec_usergroupstaff (fusergroupid, fuserid, ffromtype) VALUES (8201, 841, '1'), (8201, 842, '1'), (8202, 842, '2'), (8202, 843, '1')");
        TestSupport.insert("INSERT INTO t_perm_usrgrprole (fusrgrpid, froleid, fdimid, fdimtype, fincludesub) VALUES (8201, 'g8r1', 100, 'bos_org', '1'),"
                + " (8201, 'g8r2', 200, 'bos_org', '0'), (8202, 'g8r1', 300, 'bos_usrgrp', '1')");
        TestSupport.insert("INSERT INTO t_perm_usrgrpbizrole (fusrgrpid, fbizroleid) VALUES (8202, 8221)");
        TestSupport.insert("INSERT INTO t_perm_bizrole (fid, fnumber) VALUES (8221, 'B1')");
        TestSupport.insert("INSERT INTO t_perm_bizrolecomrole (fid, fentryid, froleid) VALUES (8221, 82211, 'g8r3')");
        TestSupport.insert("INSERT INTO t_perm_bizroleperm (fid, fentryid, fbizappid, fentitytypeid) VALUES (8221, 82212, 'app2', 'ent3')");
        TestSupport.insert("INSERT INTO t_perm_rolepermdetial (fentryid, froleid, fbizappid, fentitytypeid) VALUES ('d1', 'g8r1', 'app', 'ent1'), ('d2', 'g8r3', 'app', 'ent2')");
        // Only org 100 exists, so of the two bos_org assignments only the one on org 100 can pass
        // an org check.
        TestSupport.insert("INSERT INTO t_org_org (fid, fnumber, fenable) VALUES (100, 'ORG100', '1')");
    }

    // J57: members of groups, and the groups of a user
    @Test
    void membersOfGroups() throws Exception {
        groups();
        // The set merges 842, who is in both groups, into one entry.
        assertEquals(newHashSet(841L, 842L, 843L), UserGroupHelper.getUserListBySet(newHashSet(8201L, 8202L)));
        // This lookup returns one entry per membership row, so 842 is counted twice and the size
        // is 4, not 3.
        assertEquals(4, UserGroupHelper.getUserIdsByGroupIds(newHashSet(8201L, 8202L)).size());
        // The callable returns the member ids of the groups it was built with, here 842 and 843 of
        // group 8202.
        assertEquals(newHashSet(842L, 843L), new HashSet<>((List<Long>) new GetUserIdsByGroupIds(newHashSet(8202L)).call()));
        // A null group set gives an empty set, and an unknown group id gives an empty result.
        assertTrue(UserGroupHelper.getUserListBySet(null).isEmpty());
        assertTrue(UserGroupHelper.getUserIdsByGroupIds(newHashSet(8999L)).isEmpty());
        assertEquals(newHashSet(8201L, 8202L), UserHelper.getUsrGrpId(842L));
        // The user id is read from the map under the key userId.
        assertEquals(newHashSet(8202L), UserGroupHelper.getUsrGrpIdSet(Collections.singletonMap("userId", 843L)));
        // A null group set means all groups, so 842 shows up once per group, each with its own
        // from-type.
        assertEquals(newHashSet("8201:1", "8202:2"), strs(UserGroupHelper.getUsrGrpUserList(null, newHashSet(842L)), x -> x.getUsrGrpId() + ":" + x.getFromType()));
        // Restricting to group 8201 leaves only 842, since 843 is a member of 8202 alone.
        assertEquals(1, UserGroupHelper.getUsrGrpUserList(newHashSet(8201L), newHashSet(842L, 843L)).size());
    }

    // J57: groups with their standard, and groups by id, number or name
    @Test
    void groupInfo() {
        groups();
        // Unknown group 8999 gets no entry, so the map has size 2.
        Map<Long, UsrGrpUser> info = UserGroupHelper.getUsrGrpInfoMapByIds(newHashSet(8201L, 8202L, 8999L));
        UsrGrpUser g1 = info.get(8201L);
        assertEquals("Group 1|G1|8211|Standard", g1.getUsrGrpName() + "|" + g1.getUsrGrpNumber() + "|" + g1.getUsrGrpStdId() + "|" + g1.getUsrGrpStdDesc());
        // Group 8202 has no standard, so its standard description is null.
        assertEquals("null|2", info.get(8202L).getUsrGrpStdDesc() + "|" + info.size());
        // Lookup by number keys the result by the number given and carries the standard's number
        // and name.
        assertEquals(newHashSet("STD|Standard"), strs(UserGroupHelper.getUsrGrpMap(newHashSet("G1"), "number").get("G1"), x -> x.getUsrGrpStdNum() + "|" + x.getUsrGrpStdName()));
        // By name, the zh_CN group name is the key; by id, the key is the id as a string.
        assertEquals(newHashSet("8202"), strs(UserGroupHelper.getUsrGrpMap(newHashSet("Group 2"), "name").get("Group 2"), x -> "" + x.getUserGroupId()));
        assertEquals(newHashSet("8201"), UserGroupHelper.getUsrGrpMap(newHashSet("8201"), "id").keySet());
    }

    static Set<String> roleIds(List<UgRoleDim> list) {
        return strs(new HashSet<>(list), UgRoleDim::getRoleId);
    }

    // J57: role assignments of groups by filters (org dims keep existing orgs only), by any of several filters; counts
    @Test
    void groupRoleAssignments() {
        groups();
        // With every filter null and a null type set, all three assignment rows come back,
        // including the one on org 200, which has no t_org_org row.
        List<UgRoleDim> all = UserGroupHelper.getUsrGrpRoleList(null, null, null, null, (Set<String>) null);
        // The order is checked exactly: 300, then 200, then 100.
        assertEquals(Arrays.asList(300L, 200L, 100L), all.stream().map(UgRoleDim::getDimId).collect(Collectors.toList()));
        // Asking for bos_org rows of g8r1 and g8r2 drops the group 8202 row by type and the org
        // 200 row because that org does not exist. One row is left: g8r1 on org 100 with sub-orgs,
        // held by 8201.
        List<UgRoleDim> org = UserGroupHelper.getUsrGrpRoleList(newHashSet("g8r1", "g8r2"), null, null, null, "bos_org");
        assertEquals("g8r1|1|8201|1", org.get(0).getRoleId() + "|" + org.get(0).getIncludeSub() + "|" + org.get(0).getUsrGrpId() + "|" + org.size());
        // With no type filter, include-sub '0', group 8201 and dim 200 pick the g8r2 row.
        assertEquals(newHashSet("g8r2"), roleIds(UserGroupHelper.getUsrGrpRoleList(null, newHashSet("0"), newHashSet(8201L), newHashSet(200L), (Set<String>) null)));
        // g8r2 is assigned only to group 8201, so asking for it with group 8202 returns nothing.
        assertTrue(UserGroupHelper.getPURList(newHashSet("g8r2"), null, newHashSet(8202L), null, null, true).isEmpty());
        // Neither g8r1 row has include-sub '0', yet the row on dim 300 is returned, so matching
        // the dim id alone is enough for that row.
        assertEquals(1, UserGroupHelper.getPURList(newHashSet("g8r1"), newHashSet("0"), null, newHashSet(300L), null, true).size());
        // With only the role given, both g8r1 rows come back, on org 100 and on group 300.
        assertEquals(2, UserGroupHelper.getPURList(newHashSet("g8r1"), null, null, null, null, true).size());
        // The g8r2 row is of type bos_org, not bos_usrgrp, yet it is returned through its group
        // 8201.
        assertEquals(newHashSet("g8r2"), roleIds(UserGroupHelper.getPURList(newHashSet("g8r2"), null, newHashSet(8201L), null, newHashSet("bos_usrgrp"), false)));
        // g8r1 has two assignment rows; group 8201 has two rows in all and none of type
        // bos_usrgrp.
        assertEquals("2|2|0", UserGroupHelper.getCountByRoleId("g8r1") + "|" + UserGroupHelper.getCountByUgId(8201L, null) + "|" + UserGroupHelper.getCountByUgId(8201L, "bos_usrgrp"));
    }

    // J57: the single-type overload without a type answers with the rows of every type
    @Test
    void groupRoleAssignmentsWithoutAType() {
        groups();
        // Casting null to String selects the single-type overload, and both dim types appear in
        // its result.
        assertEquals(newHashSet("bos_org", "bos_usrgrp"), strs(new HashSet<>(UserGroupHelper.getUsrGrpRoleList(null, null, null, null, (String) null)), UgRoleDim::getDimType));
    }

    // J57: roles, business roles and granted app entities of groups from all three sources
    @Test
    void rolesAndEntitiesOfGroups() {
        groups();
        // Only the groups' own common roles are mapped; g8r3, which sits inside business role
        // 8221, is not.
        assertEquals(of(8201L, newHashSet("g8r1", "g8r2"), 8202L, newHashSet("g8r1")), UserGroupHelper.getUsrGrpRoleIdSetMap(newHashSet(8201L, 8202L)));
        // A null group set covers all groups, and only 8202 holds a business role.
        assertEquals(of(8202L, newHashSet(8221L)), UserGroupHelper.getUsrGrpBusiRoleIdSetMap(null));
        Map<Long, Map<String, Set<String>>> appEnt = UserGroupHelper.getUsrGrpIdAppEntSetMap(newHashSet(8201L, 8202L));
        // 8201 gets app/ent1 from g8r1, and g8r2 adds nothing because it has no detail rows. 8202
        // gets app/ent1 from g8r1, app/ent2 from g8r3 through business role 8221, and app2/ent3
        // from that business role's own grant.
        assertEquals(of(8201L, of("app", newHashSet("ent1")), 8202L, of("app", newHashSet("ent1", "ent2"), "app2", newHashSet("ent3"))), appEnt);
    }
}
