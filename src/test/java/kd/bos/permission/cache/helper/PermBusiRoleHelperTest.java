package kd.bos.permission.cache.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.cache.model.BizRoleUg;
import kd.bos.permission.cache.model.BizRoleUser;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.PermLevelHash;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;

class PermBusiRoleHelperTest {

    static Set<String> set(String... s) {
        return new HashSet<>(Arrays.asList(s));
    }

    static Set<Long> ids(Long... s) {
        return new HashSet<>(Arrays.asList(s));
    }

    // Role 8001 (number G8A): user 801 directly, users 802/803 through group 8101; role 8002 (G8B): user 804.
    static void assignments() {
        TestSupport.login(8000L);
        TestSupport.clear("t_perm_bizrole", "t_perm_bizrole_l", "t_perm_userbizrole", "t_perm_usrgrpbizrole", "t_sec_usergroupstaff",
                "t_sec_user", "t_sec_user_l");
        TestSupport.insert("INSERT INTO t_perm_bizrole (fid, fnumber, fname, fenable) VALUES (8001, 'G8A', 'Role A', '1'), (8002, 'G8B', 'Role B', '0')");
        TestSupport.insert("INSERT INTO t_perm_userbizrole (fbizroleid, fuserid, fstarttime, fendtime) VALUES (8001, 801, '2024-01-02 03:04:05', NULL), (8002, 804, NULL, NULL)");
        TestSupport.insert("INSERT INTO t_perm_usrgrpbizrole (fbizroleid, fusrgrpid) VALUES (8001, 8101), (8002, 8102)");
        TestSupport.insert("INSERT INTO t_sec_usergroupstaff (fusergroupid, fuserid) VALUES (8101, 802), (8101, 803), (8101, 801)");
        for (long u = 801; u <= 804; u++) {
            TestSupport.insert("INSERT INTO t_sec_user (fid, fnumber, ftruename, fenable) VALUES (?, ?, ?, '1')", u, "u" + u, "User " + u);
            TestSupport.insert("INSERT INTO t_sec_user_l (fid, flocaleid, ftruename) VALUES (?, 'zh_CN', ?)", u, "User " + u);
        }
    }

    // J46: users of a business role, direct and through user groups
    @Test
    void usersOfBizRole() {
        assignments();
        assertEquals(ids(801L, 802L, 803L), PermBusiRoleHelper.getUserIds(8001L));
        assertEquals(Arrays.asList(801L, 802L, 803L), PermCommonUtil.getUserByBizRole("8001"));
        List<User> users = PermBusiRoleHelper.getUserList(8001L, "zh_CN");
        assertEquals(set("User 801", "User 802", "User 803"), users.stream().map(User::getFtruename).collect(Collectors.toSet()));
        assertTrue(PermBusiRoleHelper.getUserIds(8999L).isEmpty());
        assertTrue(PermBusiRoleHelper.getUserList(null, "zh_CN").isEmpty());
    }

    // J46: user-role map keyed by id or number; an unknown key type keys nothing
    @Test
    void userIdSetMapKeys() {
        assignments();
        Map<String, Set<Long>> byNum = PermBusiRoleHelper.getUserIdSetMap(set("G8A", "G8B"), "number");
        assertEquals(ids(801L, 802L, 803L), byNum.get("G8A"));
        assertEquals(ids(804L), byNum.get("G8B"));
        assertEquals(2, byNum.size());
        assertEquals(ids(804L), PermBusiRoleHelper.getUserIdSetMap(set("8002"), "id").get("8002"));
        assertTrue(PermBusiRoleHelper.getUserIdSetMap(set("G8A"), "name").isEmpty());
    }

    // J46: direct assignments with their validity dates, group links filtered by role and group
    @Test
    void directAndGroupAssignments() {
        assignments();
        Set<BizRoleUser> direct = PermBusiRoleHelper.getBizRoleUserSet(8001L);
        assertEquals(1, direct.size());
        BizRoleUser one = direct.iterator().next();
        assertEquals(801L, one.getFuserid());
        assertEquals(Timestamp.valueOf("2024-01-02 03:04:05").getTime(), one.getFstarttime().getTime());
        assertNull(one.getFendtime());
        assertEquals(2, PermBusiRoleHelper.getBizRoleUgSet(null, 0L).size());
        Set<BizRoleUg> ug = PermBusiRoleHelper.getBizRoleUgSet(8002L, null);
        assertEquals(8102L, ug.iterator().next().getUsrGrpId());
        assertTrue(PermBusiRoleHelper.getBizRoleUgSet(8001L, 8102L).isEmpty());
    }

    // Roles 8001 (G8A) and 8002 (G8B, disabled, no zh_CN name row); common roles g8r1 (enabled) and g8r2 (disabled)
    // linked to 8001; 8001 grants item g8p1 on demo_orgbill in app g8app, g8r1 grants demo_grpbill.
    static void definitions() {
        TestSupport.login(8000L);
        TestSupport.clear("t_perm_bizrole", "t_perm_bizrole_l", "t_perm_bizrolecomrole", "t_perm_role", "t_perm_role_l", "t_perm_rolepermdetial",
                "t_perm_bizroleperm", "t_perm_bizroledisperm", "t_perm_bizroleorg", "t_perm_permitem", "t_perm_permitem_l", "t_perm_ctrltype",
                "t_org_org", "t_org_org_l");
        TestSupport.insert("DELETE FROM t_meta_bizapp WHERE fid LIKE 'g8%'");
        TestSupport.insert("DELETE FROM t_meta_bizapp_l WHERE fid LIKE 'g8%'");
        TestSupport.insert("INSERT INTO t_perm_bizrole (fid, fnumber, fname, fenable, fcreatetime) VALUES (8001, 'G8A', 'Base A', '1', '2024-05-06 07:08:09'),"
                + " (8002, 'G8B', 'Base B', '0', NULL), (8003, 'G8C', 'Base C', ' ', NULL)");
        TestSupport.insert("INSERT INTO t_perm_bizrole_l (fid, flocaleid, fname) VALUES (8001, 'zh_CN', 'Name A'), (8003, 'zh_CN', 'Name A'), (8001, 'en_US', 'Eng A')");
        TestSupport.insert("INSERT INTO t_perm_role (fid, fnumber, fenable) VALUES ('g8r1', 'R1', '1'), ('g8r2', 'R2', '0')");
        TestSupport.insert("INSERT INTO t_perm_role_l (fid, flocaleid, fname) VALUES ('g8r1', 'zh_CN', 'Role one')");
        TestSupport.insert("INSERT INTO t_perm_bizrolecomrole (fid, fentryid, froleid) VALUES (8001, 80011, 'g8r1'), (8001, 80012, 'g8r2'), (8002, 80021, 'g8r1')");
        TestSupport.insert("INSERT INTO t_perm_rolepermdetial (fentryid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES ('g8d1', 'g8r1', 'g8app', 'demo_grpbill', 'g8p1')");
        TestSupport.insert("INSERT INTO t_perm_bizroleperm (fid, fentryid, fbizappid, fentitytypeid, fpermitemid) VALUES (8001, 80013, 'g8app', 'demo_orgbill', 'g8p1')");
        TestSupport.insert("INSERT INTO t_perm_bizroleorg (fid, fentryid, fdimtype, forgid, fisincludesuborg) VALUES (8001, 80014, 'bos_org', 81, '1'), (8002, 80022, 'bos_usrgrp', 82, NULL)");
        TestSupport.insert("INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES ('g8p1', 'g8view', 'View')");
        TestSupport.insert("INSERT INTO t_perm_ctrltype (fid, fnumber, fbizobjectid, fenable) VALUES ('g8ct1', 'DIM_ORG', 'bos_org', '1'), ('g8ct2', 'DIM_USRGRP', 'bos_usrgrp', '1')");
        TestSupport.insert("INSERT INTO t_org_org (fid, fnumber, fenable) VALUES (81, 'ORG81', '1')");
        TestSupport.insert("INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, ftype, fseq) VALUES ('g8app', 'g8appnum', '83bfebc800000bac', '0', 1)");
        TestSupport.insert("INSERT INTO t_meta_bizapp_l (fid, flocaleid, fname) VALUES ('g8app', 'zh_CN', 'App G8')");
    }

    // J47: role names and base rows in the request language
    @Test
    void roleMapsByLanguage() {
        definitions();
        Map<Long, Map<String, Object>> roles = PermBusiRoleHelper.getRoleMap(Arrays.asList(8001L, 8002L, 8999L), "zh_CN");
        assertEquals("Name A", roles.get(8001L).get("fname"));
        assertEquals("Base B", roles.get(8002L).get("fname"));
        assertEquals("G8B", roles.get(8002L).get("fnumber"));
        assertEquals(2, roles.size());
        assertTrue(PermBusiRoleHelper.getRoleMap(null, "zh_CN").isEmpty());
        Map<Long, kd.bos.permission.model.perm.BusiRole> base = PermBusiRoleHelper.getBusiRoleBaseMap(null, null);
        assertEquals(ids(8001L, 8003L), base.keySet());
        assertTrue(base.get(8001L).isEnable());
        assertFalse(base.get(8003L).isEnable());
        assertEquals(Timestamp.valueOf("2024-05-06 07:08:09").getTime(), base.get(8001L).getCreateTime().getTime());
        assertEquals(ids(8003L), PermBusiRoleHelper.getBusiRoleBaseMap(ids(8002L, 8003L), null).keySet());
        Map<String, Long> numIds = PermBusiRoleHelper.getNumIdMap(set("G8A", "G8B", "NONE"));
        assertEquals(8001L, numIds.get("G8A"));
        assertEquals(2, numIds.size());
    }

    // J47: business roles looked up by id, number or localized name
    @Test
    void rolesByIdNumberOrName() {
        definitions();
        Map<String, Set<kd.bos.permission.model.perm.BusiRole>> byName = PermBusiRoleHelper.getRoleIdOrNumOrNameBusiRoleMap(set("Name A"), "name");
        assertEquals(ids(8001L, 8003L), byName.get("Name A").stream().map(kd.bos.permission.model.perm.BusiRole::getId).collect(Collectors.toSet()));
        Map<String, Set<kd.bos.permission.model.perm.BusiRole>> byId = PermBusiRoleHelper.getRoleIdOrNumOrNameBusiRoleMap(set("8002"), "id");
        assertEquals("G8B", byId.get("8002").iterator().next().getNumber());
        assertEquals(1, byId.size());
        assertEquals(set("G8A", "G8C"), PermBusiRoleHelper.getRoleIdOrNumOrNameBusiRoleMap(set("G8A", "G8C"), "number").keySet());
    }

    // J47: common roles linked to business roles; only enabled ones count as the role's common roles
    @Test
    void linkedCommonRoles() {
        definitions();
        Map<String, Set<kd.bos.permission.model.perm.busirole.BusiRoleComRole>> byNum = PermBusiRoleHelper.getComRoleSetMap(set("G8A"), "number");
        Map<String, String> names = byNum.get("G8A").stream().collect(Collectors.toMap(x -> x.getComRoleId(), x -> String.valueOf(x.getComRoleName())));
        assertEquals("Role one", names.get("g8r1"));
        assertEquals("null", names.get("g8r2"));
        assertEquals(1, byNum.size());
        assertEquals(set("g8r1"), PermBusiRoleHelper.getCommRoleIdSet(ids(8001L)));
        assertTrue(PermBusiRoleHelper.getCommRoleIdSet(null).isEmpty());
        assertEquals(set("G8A", "G8B"), PermBusiRoleHelper.getComRoleIdBizRoleNumMap(set("g8r1")).get("g8r1"));
        Map<Long, Set<String>> viaOrm = PermBusiRoleHelper.getBusiRoleComRoleIdSetMap(ids(8001L, 8003L));
        assertEquals(set("g8r1", "g8r2"), viaOrm.get(8001L));
        assertEquals(1, viaOrm.size());
    }

    // J47: function permissions with app and item numbers, and app -> entities from both sources
    @Test
    void functionPermsAndEntities() {
        definitions();
        kd.bos.permission.model.perm.busirole.BusiRoleBcFuncPerm perm = PermBusiRoleHelper.getBcFuncPermSetMap(set("8001"), "id").get("8001").iterator().next();
        assertEquals("g8appnum", perm.getAppNumber());
        assertEquals("g8view", perm.getPermItemNumber());
        assertEquals("demo_orgbill", perm.getEntityNumber());
        assertTrue(PermBusiRoleHelper.getDisFuncPermSetMap(set("8001"), "id").isEmpty());
        Map<String, Map<String, List<String>>> appEnt = PermBusiRoleHelper.getAppEntityByBizRole(set("G8A", "G8C"), "number");
        assertEquals(set("demo_orgbill", "demo_grpbill"), new HashSet<>(appEnt.get("G8A").get("g8app")));
        assertTrue(appEnt.get("G8C").isEmpty());
        assertEquals(appEnt.get("G8A"), PermCommonUtil.getAppEntityByBizRole(8001L));
        assertTrue(PermBusiRoleHelper.getAppEntityByBizRole(set("G8A"), "").isEmpty());
    }

    // J47: dimension types from forms (via each entity's control type) and from assigned dims
    @Test
    void dimensionTypes() {
        definitions();
        Map<String, Set<String>> all = PermBusiRoleHelper.getRoleDimTypeSetMap(set("8001", "8002"), true, true);
        assertEquals(set("bos_org", "bos_usrgrp"), all.get("8001"));
        assertEquals(set("bos_usrgrp"), all.get("8002"));
        assertTrue(PermBusiRoleHelper.getRoleDimTypeSetMap(set("8001"), false, false).isEmpty());
        assertEquals(set("bos_org"), PermBusiRoleHelper.getRoleDimTypeSetMap(set("8001"), true, false).get("8001"));
        Map<String, Map<String, Set<kd.bos.permission.model.perm.Entity>>> orgOnly = PermBusiRoleHelper.getRoleDimTypeEntityMap(set("8001"), set("bos_org"));
        kd.bos.permission.model.perm.Entity ent = orgOnly.get("8001").get("bos_org").iterator().next();
        assertEquals("demo_orgbill", ent.getEntityNumber());
        assertEquals("g8appnum", ent.getAppNumber());
        assertEquals(1, orgOnly.get("8001").size());
        Map<String, Set<kd.bos.permission.model.perm.busirole.BusiRoleDimObj>> dims = PermBusiRoleHelper.getDimObjSetMap(set("G8A", "G8B"), "number");
        kd.bos.permission.model.perm.busirole.BusiRoleDimObj org = dims.get("G8A").iterator().next();
        assertEquals("ORG81", org.getDimNum());
        assertEquals("DIM_ORG", org.getDimTypeBig());
        assertTrue(org.getIncludeSub());
        assertFalse(dims.get("G8B").iterator().next().getIncludeSub());
    }

    // J47: business role groups by number
    @Test
    void roleGroupsByNumber() {
        TestSupport.login(8000L);
        TestSupport.clear("t_perm_bizrolegroup", "t_perm_bizrolegroup_l");
        TestSupport.insert("INSERT INTO t_perm_bizrolegroup (fid, fnumber) VALUES ('g8g1', 'GRP'), ('g8g2', 'GRP'), ('g8g3', 'OTHER')");
        TestSupport.insert("INSERT INTO t_perm_bizrolegroup_l (fid, flocaleid, fname) VALUES ('g8g1', 'zh_CN', 'Group one')");
        Map<String, Set<kd.bos.permission.model.perm.busirole.BusiRoleGroup>> map = BusiRoleGroupHelper.getNumberGroupMap(set("GRP"));
        assertEquals(set("g8g1", "g8g2"), map.get("GRP").stream().map(x -> x.getId()).collect(Collectors.toSet()));
        assertEquals(1, map.size());
        assertEquals(set("GRP", "OTHER"), BusiRoleGroupHelper.getNumberGroupMap(null).keySet());
    }

    // J52: app@@entity@@item -> dims of business roles, through enabled common roles, own grants and denials
    @Test
    void businessRolePermLevelHashes() {
        definitions();
        TestSupport.insert("INSERT INTO t_perm_rolepermdetial (fentryid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES ('g8d2', 'g8r2', 'g8app', 'demo_orgbill', 'g8p2')");
        TestSupport.insert("INSERT INTO t_perm_bizroledisperm (fid, fentryid, fbizappid, fentitytypeid, fpermitemid) VALUES (8002, 80023, 'g8app', 'demo_orgbill', 'g8p1')");
        PermLevelHash com = PermBusiRoleHelper.getCommRolePermLevelHash(new GetPermLevelHashReq(null, "g8app", ids(8001L), false));
        assertTrue(com.isHasIncludeSub());
        assertEquals(Collections.singletonMap("g8app@@demo_grpbill@@g8p1", set("bos_org@@81@@1")), com.getFuncDimMap());
        PermLevelHash bc = PermBusiRoleHelper.getBcPermLevelHash(new GetPermLevelHashReq(null, null, ids(8001L, 8002L), false));
        assertEquals(Collections.singletonMap("g8app@@demo_orgbill@@g8p1", set("bos_org@@81@@1")), bc.getFuncDimMap());
        assertTrue(PermBusiRoleHelper.getBcPermLevelHash(new GetPermLevelHashReq(null, "other", ids(8001L), false)).getFuncDimMap().isEmpty());
        GetPermLevelHashReq dis = new GetPermLevelHashReq(null, "g8app", ids(8002L), false);
        assertTrue(PermBusiRoleHelper.getDisPermLevelHash(dis).getFuncDimMap().isEmpty());
        dis.setJustPermItem(true);
        PermLevelHash disItems = PermBusiRoleHelper.getDisPermLevelHash(dis);
        assertEquals(Collections.singletonMap("g8app@@demo_orgbill@@g8p1", new HashSet<>()), disItems.getFuncDimMap());
        assertFalse(disItems.isHasIncludeSub());
        assertTrue(PermBusiRoleHelper.getCommRolePermLevelHash(new GetPermLevelHashReq(null, "g8app", ids(8002L, 8003L), true)).getFuncDimMap().containsKey("g8app@@demo_grpbill@@g8p1"));
        assertTrue(PermBusiRoleHelper.getCommRolePermLevelHash(new GetPermLevelHashReq(null, "g8app", null, false)).getFuncDimMap().isEmpty());
    }
}
