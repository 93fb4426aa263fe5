/*
 * Exercises PermRoleHelper.getCommRoleInfoMap, getGetHasPermDimObj and getPermLevelHash against
 * one seed of user, group and role permission rows. Requests are plain parameter maps. params()
 * always starts from user 821 and enable "1" and then overlays the given pairs. query() adds the
 * query type and the table-selection flags before reading one key of the result. Later pairs
 * override earlier ones, which is how a test swaps the user or clears a key with null.
 */
package kd.bos.permission.cache.helper;

import static com.google.common.collect.ImmutableMap.of;
import static com.google.common.collect.Sets.newHashSet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.model.perm.PermLevelHash;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;

class PermRoleHelperRoleInfoTest {

    // User 821: role g8r1 on org 100 and disabled g8r3 on org 300 (with subs) directly; through group 8121 g8r2 on org
    // 100 with subs and g8r1 on org 200; user 822: g8r2 on org 400. g8r1 grants appA/ent1/p1, g8r2 appA/ent1/p2 and appB/ent2/p1.
    static void roles() {
        TestSupport.login(8000L);
        // Clearing the system parameter tables leaves validity time off unless a test writes that
        // switch itself.
        TestSupport.clear("t_perm_role", "t_perm_userrole", "t_perm_usrgrprole", "t_sec_usergroupstaff", "t_perm_rolepermdetial",
                "t_bas_sysparaconsole", "t_bas_sysparameter", "t_org_structure");
        // g8r3 is disabled, so its direct assignment to 821 on org 300 never counts under enable
        // "1".
        TestSupport.insert("INSERT INTO t_perm_role (fid, fenable) VALUES ('g8r1', '1'), ('g8r2', '1'), ('g8r3', '0')");
        TestSupport.insert("INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fisincludesuborg, fdimtype) VALUES"
                + " ('a1', 821, 'g8r1', 100, '0', 'bos_org'), ('a2', 821, 'g8r3', 300, '1', 'bos_org'), ('a3', 822, 'g8r2', 400, '1', 'bos_org')");
        TestSupport.insert("INSERT INTO t_perm_usrgrprole (fusrgrpid, froleid, fdimid, fincludesub, fdimtype) VALUES"
                + " (8121, 'g8r2', 100, '1', 'bos_org'), (8121, 'g8r1', 200, '0', 'bos_org')");
        // This membership puts 821 in group 8121, bringing in g8r2 on org 100 with subs and g8r1
        // on org 200.
        TestSupport.insert("INSERT INTO t_sec_usergroupstaff (fusergroupid, fuserid) VALUES (8121, 821)");
        TestSupport.insert("INSERT INTO t_perm_rolepermdetial (fentryid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES"
                + " ('d1', 'g8r1', 'appA', 'ent1', 'p1'), ('d2', 'g8r2', 'appA', 'ent1', 'p2'), ('d3', 'g8r2', 'appB', 'ent2', 'p1'), ('d4', 'g8r3', 'appA', 'ent1', 'p3')");
    }

    // The user 821 and enabled roles, then the given keys and values.
    static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> param = new HashMap<>();
        param.put("userId", 821L);
        param.put("enable", "1");
        // Arguments are read as key/value pairs; an odd count makes keyValues[i + 1] run past the
        // end and throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            param.put((String) keyValues[i], keyValues[i + 1]);
        }
        return param;
    }

    static Object query(String queryType, String resultKey, Object... keyValues) {
        Map<String, Object> param = params("queryType", queryType, "selectTPermRole", "1", "selectTSecUserGroupStaff", "1");
        // The second params() call puts userId 821 and enable back before overlaying the caller's
        // pairs. A caller's userId therefore wins, as with 829L below.
        param.putAll(params(keyValues));
        return PermRoleHelper.getCommRoleInfoMap(param).get(resultKey);
    }

    // J52: a user's enabled common roles, own and through groups, narrowed by app or by side; holders of roles
    @Test
    void roleIdsAndUsers() {
        roles();
        // g8r1 is held both directly and through the group, and g8r2 only through the group;
        // disabled g8r3 is excluded.
        assertEquals(newHashSet("g8r1", "g8r2"), query("getRoleIdSet", "roleIdSet"));
        // Only g8r2 has detail rows on appB; the detail table is joined only when its select flag
        // is given.
        assertEquals(newHashSet("g8r2"), query("getRoleIdSet", "roleIdSet", "appId", "appB", "selectTPermRolePermDetail", "1"));
        // type 1 yields only g8r1, the enabled role 821 holds directly; type 2 yields both roles
        // held through group 8121.
        assertEquals(newHashSet("g8r1"), query("getRoleIdSet", "roleIdSet", "type", 1));
        assertEquals(newHashSet("g8r2", "g8r1"), query("getRoleIdSet", "roleIdSet", "type", 2));
        // A user with no holdings gets an empty set rather than null.
        assertEquals(newHashSet(), query("getRoleIdSet", "roleIdSet", "userId", 829L));
        // Setting userId to null removes the user filter. g8r2 is held by 822 directly and by 821
        // through the group.
        assertEquals(newHashSet(821L, 822L), query("getUserIdSet", "userIdSet", "userId", null, "roleIdList", Arrays.asList("g8r2")));
    }

    // J52: dims of the user's roles, including subordinates winning over not; items of enabled roles on an app/entity
    @Test
    void dimsAndItems() {
        roles();
        // Org 300 is missing because only disabled g8r3 is assigned on it.
        assertEquals(newHashSet(100L, 200L), query("getDimIncludeSubInfo", "allDimIdSet"));
        // Org 100 is held without subs through g8r1 and with subs through g8r2. Include-sub wins,
        // so 100 is marked true.
        assertEquals(newHashSet(100L), query("getDimIncludeSubInfo", "includesubDimIdSet"));
        assertEquals(of(100L, true, 200L, false), query("getDimIncludeSubInfo", "dimIdIncludesubMap"));
        assertEquals(of(100L, "1", 200L, "0"), query("getDimIncludeSubInfo", "dimIdIncludesubStrMap"));
        // Per role nothing is merged: g8r1 keeps 100 without subs even though g8r2 includes subs
        // there.
        assertEquals(of("g8r1", of(100L, false, 200L, false), "g8r2", of(100L, true)), query("getRoleDimIncludeSubMap", "roleDimIncludeSubMap"));
        // p1 comes from g8r1 and p2 from g8r2; p3 is granted only by disabled g8r3.
        assertEquals(newHashSet("p1", "p2"), query("getPermItemIdSet", "permItemIdSet", "appId", "appA", "entityNum", "ent1", "selectTPermRolePermDetail", "1"));
    }

    // J52: with validity time on, expired assignments do not count
    @Test
    void validityTimeDropsExpiredRoles() {
        roles();
        // Moves the end time of g8r2's group assignment to a day in the past.
        TestSupport.insert("UPDATE t_perm_usrgrprole SET fendtime = DATEADD('DAY', -1, CURRENT_TIMESTAMP) WHERE froleid = 'g8r2'");
        TestSupport.insert("INSERT INTO t_bas_sysparaconsole (fid, fappid, fformid) VALUES ('pc1', '83bfebc8000037ac', 'p')");
        // This parameter row turns on validity-time checking.
        TestSupport.insert("INSERT INTO t_bas_sysparameter (fid, fparamid, forgid, fviewtypeid, fdata) VALUES ('sp1', 'pc1', 0, '15', '{\"enablepermvalidatetime\":true}')");
        TestSupport.login(8000L);
        // With the expired group assignment dropped, only g8r1 remains.
        assertEquals(newHashSet("g8r1"), query("getRoleIdSet", "roleIdSet"));
    }

    // J52: dims where the user holds an item through enabled roles, or any item when no role filter is asked
    @Test
    void dimObjectsOfAnItem() {
        roles();
        Map<String, Object> base = params("enableValidateTime", false, "needQueryRpd", true, "dimTypeSet", newHashSet("bos_org"));
        base.putAll(params("appId", "appA", "entityNum", "ent1", "permItemId", "p1"));
        // Each call receives a copy, so the next step starts from base as built here, whatever the
        // helper does with its argument. p1 on appA/ent1 comes only from g8r1, on orgs 100 and 200
        // without subs.
        assertEquals(of(100L, "0", 200L, "0"), PermRoleHelper.getGetHasPermDimObj(new HashMap<>(base)));
        // params() also re-puts userId and enable, which is harmless. The entity is cleared, and
        // p2 is granted only by g8r2, on org 100 with subs.
        base.putAll(params("entityNum", null, "permItemId", "p2"));
        assertEquals(of(100L, "1"), PermRoleHelper.getGetHasPermDimObj(new HashMap<>(base)));
        base.put("permItemId", "p9");
        // No detail row has p9, so nothing is returned.
        assertTrue(PermRoleHelper.getGetHasPermDimObj(new HashMap<>(base)).isEmpty());
        base.put("needQueryRpd", false);
        // Without the detail query, every dimension of the user's enabled roles comes back, with
        // 100 marked "1" because include-sub wins.
        assertEquals(of(100L, "1", 200L, "0"), PermRoleHelper.getGetHasPermDimObj(new HashMap<>(base)));
        base.put("dimTypeSet", newHashSet("bos_usrgrp"));
        // No enabled role of 821 is assigned on bos_usrgrp, so the map is empty.
        assertTrue(PermRoleHelper.getGetHasPermDimObj(base).isEmpty());
    }

    // J52: app@@entity@@item -> dimType@@dim@@includeSub from the user's and the groups' enabled roles
    @Test
    void permLevelHashOfUser() {
        roles();
        PermLevelHash hash = PermRoleHelper.getPermLevelHash(new GetPermLevelHashReq(821L, "appA", null, false));
        // The flag is true because g8r2 reaches 821 through the group with subs on org 100.
        assertTrue(hash.isHasIncludeSub());
        // Keys are app@@entity@@item and values dimType@@dim@@includeSub. p3 is absent because
        // only disabled g8r3 grants it.
        assertEquals(of("appA@@ent1@@p1", newHashSet("bos_org@@100@@0", "bos_org@@200@@0"), "appA@@ent1@@p2", newHashSet("bos_org@@100@@1")), hash.getFuncDimMap());
        // For appB only g8r2's p1 on ent2 applies, on org 100 with subs.
        assertEquals(of("appB@@ent2@@p1", newHashSet("bos_org@@100@@1")), PermRoleHelper.getPermLevelHash(new GetPermLevelHashReq(821L, "appB", null, false)).getFuncDimMap());
        // A user with no holdings gets a hash with the flag off and an empty map.
        PermLevelHash none = PermRoleHelper.getPermLevelHash(new GetPermLevelHashReq(829L, "appA", null, false));
        assertFalse(none.isHasIncludeSub());
        assertTrue(none.getFuncDimMap().isEmpty());
    }
}
