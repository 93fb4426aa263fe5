/*
 * Checks OrgUserHelper's queries over t_perm_userrole: listing, grouping, counting and formatting
 * a role's or a user's assignments per dimension type. setUp seeds six assignments chosen so that
 * each filter shows. ur4 names a user missing from t_sec_user, ur5 is a user-group dim on an id
 * absent from t_org_org, and ur6 has include-sub flag 2. getByRoleAndDim and the org and user
 * groupings drop ur4 and ur6, while getPURList and the counts return them as raw rows.
 */
package kd.bos.permission.cache.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.common.collect.Sets;

import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.cache.model.PermUserRole;

class OrgUserHelperTest {
    @BeforeEach
    void setUp() {
        TestSupport.login(9900L);
        TestSupport.clear("t_perm_userrole", "t_sec_user", "t_org_org", "t_perm_ctrltype");
        TestSupport.insert("INSERT INTO t_sec_user (fid) VALUES (9901), (9902)");
        TestSupport.insert("INSERT INTO t_org_org (fid, fenable) VALUES (9911, '1'), (9912, '1')");
        TestSupport.insert("INSERT INTO t_perm_ctrltype (fid, fnumber, fbizobjectid, fenable, fstatus, fsystreefilter) VALUES ('o1', 'DIM_ORG', 'bos_org', '1', 'C', '1')");
        userRole("ur1", 9901, "R1", 9911, "bos_org", "1");
        userRole("ur2", 9902, "R1", 9912, "bos_org", "0");
        userRole("ur3", 9901, "R2", 9912, "bos_org", "0");
        userRole("ur4", 9903, "R1", 9911, "bos_org", "1"); // user gone
        userRole("ur5", 9901, "R1", 9921, "bos_usrgrp", "1");
        userRole("ur6", 9902, "R1", 9911, "bos_org", "2"); // flag neither 0 nor 1
    }

    /**
     * Inserts one assignment. fdimtype carries the business object (bos_org or bos_usrgrp), not
     * the control-type number, and the flag is a string, which lets ur6 store 2.
     */
    static void userRole(String id, long user, String role, long org, String dimType, String includeSub) {
        TestSupport.insert("INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype, fisincludesuborg) VALUES (?, ?, ?, ?, ?, ?)",
                id, user, role, org, dimType, includeSub);
    }

    static Set<String> fids(List<PermUserRole> list) {
        return list.stream().map(PermUserRole::getFid).collect(Collectors.toSet());
    }

    // J45: a role's assignments in a dimension; org dims only with existing users and orgs, flags 0/1 only
    @Test
    void byRoleAndDim() {
        // Of R1's org rows, ur4 (no user) and ur6 (flag 2) drop out, leaving ur1 and ur2.
        List<PermUserRole> list = OrgUserHelper.getByRoleAndDim("R1", null, null, null, "bos_org");
        assertEquals(Sets.newHashSet("ur1", "ur2"), fids(list));
        PermUserRole ur1 = list.stream().filter(r -> "ur1".equals(r.getFid())).findFirst().get();
        assertEquals(Long.valueOf(9911L), ur1.getForgid());
        assertEquals("1", ur1.getFisincludesuborg());
        // ur5 stays although t_org_org has no 9921, so the org check applies only to the org dim.
        assertEquals(Sets.newHashSet("ur5"), fids(OrgUserHelper.getByRoleAndDim("R1", null, null, null, "bos_usrgrp")));
        // An empty role id matches every role, which adds R2's ur3.
        assertEquals(Sets.newHashSet("ur1", "ur2", "ur3"), fids(OrgUserHelper.getByRoleAndDim("", null, null, null, "bos_org")));
        // The flag list [0] together with the org list leaves only ur2, since ur1 on 9911 has flag
        // 1.
        assertEquals(Sets.newHashSet("ur2"), fids(OrgUserHelper.getByRoleAndDim("R1", Collections.singletonList("0"), null, Arrays.asList(9911L, 9912L), "bos_org")));
        assertTrue(OrgUserHelper.getByRoleAndDim("R9", null, null, null, "bos_org").isEmpty());
    }

    // J45: a user's assignments, grouped by org
    @Test
    void byUserAndDim() {
        // User 9901's org rows are ur1 and ur3; ur5 is a user-group dim and is left out.
        assertEquals(Sets.newHashSet("ur1", "ur3"), fids(OrgUserHelper.getByUserAndDim(9901L, null, "bos_org")));
        Map<Long, List<PermUserRole>> byOrg = OrgUserHelper.getOrgRoleMapByRoleAndDim(9901L, null, "bos_org");
        assertEquals(Sets.newHashSet(9911L, 9912L), byOrg.keySet());
        // The two-argument overload keys by org id and flag joined with an underscore: ur1 gives
        // 9911_1 and ur3 gives 9912_0.
        Map<String, List<PermUserRole>> byOrgFlag = OrgUserHelper.getOrgRoleMapByRoleAndDim(9901L, "bos_org");
        assertEquals(Sets.newHashSet("9911_1", "9912_0"), byOrgFlag.keySet());
        assertTrue(OrgUserHelper.getOrgRoleMapByRoleAndDim(9999L, null, "bos_org").isEmpty());
    }

    // J45: a role's assignments grouped by org (with or without the flag) and by user
    @Test
    void roleGroupings() {
        // ur7 puts user 9902 on org 9911 with flag 0, so 9911 now appears under two flag keys.
        userRole("ur7", 9902, "R1", 9911, "bos_org", "0");
        // ur4 and ur6 are absent, so 9911_1 holds only ur1.
        assertEquals(Sets.newHashSet("9911_1", "9911_0", "9912_0"), OrgUserHelper.getOrgUserMapByRoleAndDim("R1", "bos_org").keySet());
        // Restricting to org 9911 gives one key, holding ur1 and ur7.
        Map<Long, List<PermUserRole>> byOrg = OrgUserHelper.getOrgUserMapByRoleAndDim("R1", Collections.singletonList(9911L), "bos_org");
        assertEquals(Sets.newHashSet("ur1", "ur7"), fids(byOrg.get(9911L)));
        assertEquals(1, byOrg.size());
        // Grouped by user, 9902 holds ur2 and ur7; ur6 stays out because of its flag.
        Map<Long, List<PermUserRole>> byUser = OrgUserHelper.getUserOrgMapByRoleAndDim("R1", "bos_org");
        assertEquals(Sets.newHashSet("ur2", "ur7"), fids(byUser.get(9902L)));
        assertEquals(Sets.newHashSet(9902L), OrgUserHelper.getUserOrgMapByRoleAndDim("R1", Collections.singletonList(9902L), "bos_org").keySet());
    }

    // J45: distinct dim ids and user ids of a role
    @Test
    void dimAndUserIdSets() {
        // With no role and the list [9912], only 9912 comes back, so the list filters dim ids.
        assertEquals(Sets.newHashSet(9911L, 9912L), OrgUserHelper.getDimIdSet("R1", null, "bos_org"));
        assertEquals(Sets.newHashSet(9912L), OrgUserHelper.getDimIdSet(null, Collections.singletonList(9912L), "bos_org"));
        // 9903 has no user row and is left out of R1's users.
        assertEquals(Sets.newHashSet(9901L, 9902L), OrgUserHelper.getUserIdSet("R1", null, "bos_org"));
        assertEquals(Sets.newHashSet(9901L), OrgUserHelper.getUserIdSet("R1", Collections.singletonList(9901L), "bos_usrgrp"));
    }

    // J45: batch query: the role (or user) set is required, the other conditions are alternatives
    @Test
    void purList() {
        // With the required role set and nothing else, all of R1's rows return, ur4 and ur6
        // included, so this query checks neither users nor flags.
        assertEquals(Sets.newHashSet("ur1", "ur2", "ur4", "ur5", "ur6"), fids(OrgUserHelper.getPURList(Sets.newHashSet("R1"), null, null, null, null, true)));
        // User 9903 and dim type bos_usrgrp are alternatives: ur4 matches the first and ur5 the
        // second.
        assertEquals(Sets.newHashSet("ur4", "ur5"), fids(OrgUserHelper.getPURList(Sets.newHashSet("R1"), null, Sets.newHashSet(9903L), null, Sets.newHashSet("bos_usrgrp"), true)));
        assertEquals(Sets.newHashSet("ur3"), fids(OrgUserHelper.getPURList(Sets.newHashSet("R2"), null, null, Sets.newHashSet(9912L), null, true)));
        // false makes the user set the required one, so all of 9901's rows return.
        assertEquals(Sets.newHashSet("ur1", "ur3", "ur5"), fids(OrgUserHelper.getPURList(null, null, Sets.newHashSet(9901L), null, null, false)));
        // User 9901 is required and either role R2 or dim 9921 may match. ur3 and ur5 qualify; ur1
        // (R1 on 9911) does not.
        assertEquals(Sets.newHashSet("ur3", "ur5"), fids(OrgUserHelper.getPURList(Sets.newHashSet("R2"), null, Sets.newHashSet(9901L), Sets.newHashSet(9921L), null, false)));
        // An empty required set gives an empty list, not every row.
        assertTrue(OrgUserHelper.getPURList(new HashSet<>(), null, null, null, null, true).isEmpty());
    }

    // J45: assignments through the ORM, grouped by role, user, dim and dim type
    @Test
    void byDimAndOtherMap() {
        userRole("ur7", 9901, "R1", 9911, "bos_org", "0");
        // Keys join role, user, dim id and dim type with @@. The flag is not part of the key, so
        // ur1 and ur7 share one.
        Map<String, List<kd.bos.dataentity.entity.DynamicObject>> map = OrgUserHelper.getByDimAndOtherMap(Sets.newHashSet("R1"), null, null, null, Sets.newHashSet("bos_org"));
        // ur4 keeps its key although user 9903 is missing, while ur6 (flag 2) has no key.
        assertEquals(Sets.newHashSet("R1@@9901@@9911@@bos_org", "R1@@9902@@9912@@bos_org", "R1@@9903@@9911@@bos_org"), map.keySet());
        assertEquals(2, map.get("R1@@9901@@9911@@bos_org").size());
        // The second set filters flags: flag 0, user 9901 and dim 9912 together match only ur3.
        assertEquals(Sets.newHashSet("R2@@9901@@9912@@bos_org"), OrgUserHelper.getByDimAndOtherMap(null, Sets.newHashSet("0"), Sets.newHashSet(9901L), Sets.newHashSet(9912L), null).keySet());
        assertTrue(OrgUserHelper.getByDimAndOtherMap(Sets.newHashSet("R9"), null, null, null, null).isEmpty());
    }

    // J45: counts of a role's assignments and of a user's, all dims or one
    @Test
    void counts() {
        // These count raw rows. R1 has ur1, ur2, ur4, ur5 and ur6, and user 9901 has ur1, ur3 and
        // ur5. No match gives 0 rather than null.
        assertEquals(Long.valueOf(5L), OrgUserHelper.getCountByRoleId("R1", null));
        assertEquals(Long.valueOf(1L), OrgUserHelper.getCountByRoleId("R1", "bos_usrgrp"));
        assertEquals(Long.valueOf(3L), OrgUserHelper.getCountByUserId(9901L, null));
        assertEquals(Long.valueOf(0L), OrgUserHelper.getCountByUserId(9999L, "bos_org"));
    }

    // J45: dims a role is assigned on (per dim type, existing orgs only for org dims) and its users on tree dim types
    @Test
    void roleAssignDimAndUser() {
        // DIM_ORG resolves to bos_org, and both 9911 and 9912 have org rows. Set equality ignores
        // the LinkedHashSet's order.
        Map<String, Set<Long>> dims = OrgUserHelper.getRoleAssignDim("R1", "DIM_ORG");
        assertEquals(Collections.singletonMap("bos_org", new java.util.LinkedHashSet<>(Arrays.asList(9911L, 9912L))), dims);
        // Adding DIM_USRGRP with tree filter 0 lets R1's user-group dim 9921 be found, even though
        // 9921 is not an org.
        TestSupport.insert("INSERT INTO t_perm_ctrltype (fid, fnumber, fbizobjectid, fenable, fstatus, fsystreefilter) VALUES ('o2', 'DIM_USRGRP', 'bos_usrgrp', '1', 'C', '0')");
        assertEquals(Collections.singletonMap("bos_usrgrp", Collections.singleton(9921L)), OrgUserHelper.getRoleAssignDim("R1", "DIM_USRGRP"));
        assertTrue(OrgUserHelper.getRoleAssignDim("", "DIM_ORG").isEmpty());
        // With false, all of R1's users return, 9903 included although it has no user row.
        assertEquals(Sets.newHashSet(9901L, 9902L, 9903L), OrgUserHelper.getRoleAssignUser("R1", false));
        // ur8 adds user 9904 on org 9999, which has no org row. With true, 9904 is left out, while
        // 9903, whose org 9911 exists, stays.
        userRole("ur8", 9904, "R1", 9999, "bos_org", "1");
        assertEquals(Sets.newHashSet(9901L, 9902L, 9903L), OrgUserHelper.getRoleAssignUser("R1", true));
        assertTrue(OrgUserHelper.getRoleAssignUser(null, false).isEmpty());
    }

    // J45: dim-user (or dim-role) strings of the assignments matching the given sets
    @Test
    void dimUserStrSet() {
        // Strings read dimType$dimId$userId; on org 9912 these come from ur2 and ur3.
        assertEquals(Sets.newHashSet("bos_org$9912$9901", "bos_org$9912$9902"),
                OrgUserHelper.getDimUserStrSet(null, Sets.newHashSet("bos_org"), Sets.newHashSet(9912L), null, false));
        // true puts the role id last instead of the user, so 9901's three rows give three strings.
        assertEquals(Sets.newHashSet("bos_org$9911$R1", "bos_org$9912$R2", "bos_usrgrp$9921$R1"),
                OrgUserHelper.getDimUserStrSet(null, null, null, Sets.newHashSet(9901L), true));
        // Role R1 with dim type bos_usrgrp matches only ur5, giving one string.
        assertEquals(Sets.newHashSet("bos_usrgrp$9921$9901"), OrgUserHelper.getDimUserStrSet(Sets.newHashSet("R1"), Sets.newHashSet("bos_usrgrp"), null, null, false));
    }
}
