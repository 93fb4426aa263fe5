package kd.bos.permission.cache.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.model.perm.PermLevelHash;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;

class PermRoleHelperRoleInfoTest {

    static Set<String> set(String... s) {
        return new HashSet<>(Arrays.asList(s));
    }

    static <K, V> Map<K, V> map(K k1, V v1, K k2, V v2) {
        Map<K, V> m = new HashMap<>();
        m.put(k1, v1);
        m.put(k2, v2);
        return m;
    }

    // User 821: role g8r1 on org 100 and disabled role g8r3 on org 300 (with subs) directly; through group 8121
    // role g8r2 on org 100 with subs and g8r1 on org 200. g8r1 grants p1, g8r2 p2 on appA/ent1 and p1 on appB/ent2.
    static void roles() {
        TestSupport.login(8000L);
        TestSupport.clear("t_perm_role", "t_perm_userrole", "t_perm_usrgrprole", "t_sec_usergroupstaff", "t_perm_rolepermdetial",
                "t_bas_sysparaconsole", "t_bas_sysparameter", "t_org_structure");
        TestSupport.insert("INSERT INTO t_perm_role (fid, fenable) VALUES ('g8r1', '1'), ('g8r2', '1'), ('g8r3', '0')");
        TestSupport.insert("INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fisincludesuborg, fdimtype) VALUES"
                + " ('a1', 821, 'g8r1', 100, '0', 'bos_org'), ('a2', 821, 'g8r3', 300, '1', 'bos_org'), ('a3', 822, 'g8r2', 400, '1', 'bos_org')");
        TestSupport.insert("INSERT INTO t_perm_usrgrprole (fusrgrpid, froleid, fdimid, fincludesub, fdimtype) VALUES"
                + " (8121, 'g8r2', 100, '1', 'bos_org'), (8121, 'g8r1', 200, '0', 'bos_org')");
        TestSupport.insert("INSERT INTO t_sec_usergroupstaff (fusergroupid, fuserid) VALUES (8121, 821)");
        TestSupport.insert("INSERT INTO t_perm_rolepermdetial (fentryid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES"
                + " ('d1', 'g8r1', 'appA', 'ent1', 'p1'), ('d2', 'g8r2', 'appA', 'ent1', 'p2'), ('d3', 'g8r2', 'appB', 'ent2', 'p1'), ('d4', 'g8r3', 'appA', 'ent1', 'p3')");
    }

    static Map<String, Object> query(String queryType, Object... keyValues) {
        Map<String, Object> param = new HashMap<>();
        param.put("queryType", queryType);
        param.put("userId", 821L);
        param.put("enable", "1");
        param.put("selectTPermRole", "1");
        param.put("selectTSecUserGroupStaff", "1");
        for (int i = 0; i < keyValues.length; i += 2) {
            param.put((String) keyValues[i], keyValues[i + 1]);
        }
        return PermRoleHelper.getCommRoleInfoMap(param);
    }

    // J52: a user's enabled common roles, own and through groups, narrowed by app or by side
    @Test
    void roleIdsOfUser() {
        roles();
        assertEquals(set("g8r1", "g8r2"), query("getRoleIdSet").get("roleIdSet"));
        assertEquals(set("g8r2"), query("getRoleIdSet", "appId", "appB", "selectTPermRolePermDetail", "1").get("roleIdSet"));
        assertEquals(set("g8r1"), query("getRoleIdSet", "type", 1).get("roleIdSet"));
        assertEquals(set("g8r2", "g8r1"), query("getRoleIdSet", "type", 2).get("roleIdSet"));
        assertEquals(new HashSet<>(), query("getRoleIdSet", "userId", 829L).get("roleIdSet"));
    }

    // J52: dims of the user's roles; including subordinates wins over not including them
    @Test
    void dimsAndIncludeSub() {
        roles();
        Map<String, Object> dims = query("getDimIncludeSubInfo");
        assertEquals(new HashSet<>(Arrays.asList(100L, 200L)), dims.get("allDimIdSet"));
        assertEquals(new HashSet<>(Arrays.asList(100L)), dims.get("includesubDimIdSet"));
        assertEquals(map(100L, true, 200L, false), dims.get("dimIdIncludesubMap"));
        assertEquals(map(100L, "1", 200L, "0"), dims.get("dimIdIncludesubStrMap"));
        Map<String, Map<Long, Boolean>> perRole = (Map<String, Map<Long, Boolean>>) query("getRoleDimIncludeSubMap").get("roleDimIncludeSubMap");
        assertEquals(map(100L, false, 200L, false), perRole.get("g8r1"));
        assertEquals(java.util.Collections.singletonMap(100L, true), perRole.get("g8r2"));
        assertEquals(2, perRole.size());
    }

    // J52: perm items of enabled roles on an app/entity, and role holders; validity time drops expired rows
    @Test
    void permItemsUsersAndValidity() {
        roles();
        assertEquals(set("p1", "p2"), query("getPermItemIdSet", "appId", "appA", "entityNum", "ent1", "selectTPermRolePermDetail", "1").get("permItemIdSet"));
        Map<String, Object> users = query("getUserIdSet", "userId", null, "roleIdList", Arrays.asList("g8r2"));
        assertEquals(new HashSet<>(Arrays.asList(821L, 822L)), users.get("userIdSet"));
        TestSupport.insert("UPDATE t_perm_usrgrprole SET fendtime = DATEADD('DAY', -1, CURRENT_TIMESTAMP) WHERE froleid = 'g8r2'");
        TestSupport.insert("INSERT INTO t_bas_sysparaconsole (fid, fappid, fformid) VALUES ('pc1', '83bfebc8000037ac', 'p')");
        TestSupport.insert("INSERT INTO t_bas_sysparameter (fid, fparamid, forgid, fviewtypeid, fdata) VALUES ('sp1', 'pc1', 0, '15', '{\"enablepermvalidatetime\":true}')");
        TestSupport.login(8000L);
        assertEquals(set("g8r1"), query("getRoleIdSet").get("roleIdSet"));
    }

    static Map<String, Object> dimParam(Object... keyValues) {
        Map<String, Object> param = new HashMap<>();
        param.put("userId", 821L);
        param.put("enable", "1");
        param.put("enableValidateTime", false);
        param.put("needQueryRpd", true);
        param.put("dimTypeSet", set("bos_org"));
        for (int i = 0; i < keyValues.length; i += 2) {
            param.put((String) keyValues[i], keyValues[i + 1]);
        }
        return param;
    }

    // J52: dims where the user holds an item through enabled roles, or any item when no role filter is asked
    @Test
    void dimObjectsOfAnItem() {
        roles();
        assertEquals(map(100L, "0", 200L, "0"), PermRoleHelper.getGetHasPermDimObj(dimParam("appId", "appA", "entityNum", "ent1", "permItemId", "p1")));
        assertEquals(java.util.Collections.singletonMap(100L, "1"), PermRoleHelper.getGetHasPermDimObj(dimParam("appId", "appA", "permItemId", "p2")));
        assertEquals(map(100L, "1", 200L, "0"), PermRoleHelper.getGetHasPermDimObj(dimParam("needQueryRpd", false)));
        assertTrue(PermRoleHelper.getGetHasPermDimObj(dimParam("appId", "appA", "permItemId", "p9")).isEmpty());
        assertTrue(PermRoleHelper.getGetHasPermDimObj(dimParam("needQueryRpd", false, "dimTypeSet", set("bos_usrgrp"))).isEmpty());
    }

    // J52: app@@entity@@item -> dimType@@dim@@includeSub from the user's and the groups' enabled roles
    @Test
    void permLevelHashOfUser() {
        roles();
        PermLevelHash hash = PermRoleHelper.getPermLevelHash(new GetPermLevelHashReq(821L, "appA", null, false));
        assertTrue(hash.isHasIncludeSub());
        assertEquals(map("appA@@ent1@@p1", set("bos_org@@100@@0", "bos_org@@200@@0"), "appA@@ent1@@p2", set("bos_org@@100@@1")), hash.getFuncDimMap());
        PermLevelHash appB = PermRoleHelper.getPermLevelHash(new GetPermLevelHashReq(821L, "appB", null, false));
        assertEquals(java.util.Collections.singletonMap("appB@@ent2@@p1", set("bos_org@@100@@1")), appB.getFuncDimMap());
        PermLevelHash none = PermRoleHelper.getPermLevelHash(new GetPermLevelHashReq(829L, "appA", null, false));
        assertFalse(none.isHasIncludeSub());
        assertTrue(none.getFuncDimMap().isEmpty());
    }
}
