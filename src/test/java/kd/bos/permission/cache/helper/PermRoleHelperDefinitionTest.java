package kd.bos.permission.cache.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.enums.ComRoleContentEnum;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.permission.model.perm.req.GetComRoleListReq;

class PermRoleHelperDefinitionTest {

    static Set<String> set(String... s) {
        return new HashSet<>(Arrays.asList(s));
    }

    // Roles g8r1 (R1, system, zh_CN name "Role one"), g8r2 (R2, disabled), g8r3 (R3, zh_CN name "Role one"), latest
    // modified first: g8r2, g8r1, g8r3. g8r1: users 831/832 on orgs, group 8131, items g8p1 on demo_orgbill and
    // demo_grpbill of app g8app (record rp1), admin group 8141; g8r3: user 831 on a user group dim.
    static void roles() {
        TestSupport.login(8000L);
        TestSupport.clear("t_perm_role", "t_perm_role_l", "t_perm_userrole", "t_perm_usrgrprole", "t_sec_user", "t_sec_user_l", "t_sec_usergroup",
                "t_sec_usergroup_l", "t_perm_rolepermdetial", "t_perm_roleperm", "t_perm_admingrouprole", "t_perm_admingroup", "t_perm_ctrltype",
                "t_perm_permitem", "t_perm_permitem_l");
        TestSupport.insert("DELETE FROM t_meta_bizapp WHERE fid LIKE 'g8%'");
        TestSupport.insert("DELETE FROM t_meta_bizapp_l WHERE fid LIKE 'g8%'");
        TestSupport.insert("INSERT INTO t_perm_role (fid, fnumber, fname, fenable, fissystem, fdimtypeid, fmodifytime) VALUES"
                + " ('g8r1', 'R1', 'Base one', '1', '1', 'DIM_ORG', '2024-02-01 00:00:00'), ('g8r2', 'R2', 'Base two', '0', '0', 'DIM_ORG', '2024-03-01 00:00:00'),"
                + " ('g8r3', 'R3', 'Base three', '1', NULL, 'DIM_USRGRP', '2024-01-01 00:00:00')");
        TestSupport.insert("INSERT INTO t_perm_role_l (fid, flocaleid, fname) VALUES ('g8r1', 'zh_CN', 'Role one'), ('g8r3', 'zh_CN', 'Role one')");
        TestSupport.insert("INSERT INTO t_perm_userrole (fid, froleid, fuserid, fdimtype, forgid) VALUES ('a1', 'g8r1', 831, 'bos_org', 1),"
                + " ('a2', 'g8r1', 832, 'bos_org', 2), ('a3', 'g8r3', 831, 'bos_usrgrp', 8131)");
        TestSupport.insert("INSERT INTO t_sec_user (fid, fnumber, ftruename, fenable) VALUES (831, 'ann', 'Ann', '1'), (832, 'bob', 'Bob', '1')");
        TestSupport.insert("INSERT INTO t_sec_user_l (fid, flocaleid, ftruename) VALUES (831, 'zh_CN', 'Ann zh')");
        TestSupport.insert("INSERT INTO t_perm_usrgrprole (froleid, fusrgrpid, fdimid) VALUES ('g8r1', 8131, 1)");
        TestSupport.insert("INSERT INTO t_sec_usergroup (fid, fnumber, fname) VALUES (8131, 'G1', 'Grp')");
        TestSupport.insert("INSERT INTO t_sec_usergroup_l (fid, flocaleid, fname) VALUES (8131, 'zh_CN', 'Grp zh')");
        TestSupport.insert("INSERT INTO t_perm_rolepermdetial (fid, fentryid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES"
                + " ('rp1', 'd1', 'g8r1', 'g8app', 'demo_orgbill', 'g8p1'), ('rp1', 'd2', 'g8r1', 'g8app', 'demo_grpbill', 'g8p1')");
        TestSupport.insert("INSERT INTO t_perm_roleperm (fid, froleid) VALUES ('rp1', 'g8r1')");
        TestSupport.insert("INSERT INTO t_perm_admingrouprole (fid, fadmingroupid, fismodifiable, froleid) VALUES ('ag1', 8141, '1', 'g8r1')");
        TestSupport.insert("INSERT INTO t_perm_admingroup (fid, fnumber) VALUES (8141, 'AG1')");
        TestSupport.insert("INSERT INTO t_perm_ctrltype (fid, fnumber, fbizobjectid, fenable) VALUES ('g8ct1', 'DIM_ORG', 'bos_org', '1'), ('g8ct2', 'DIM_USRGRP', 'bos_usrgrp', '1')");
        TestSupport.insert("INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES ('g8p1', 'view', 'View')");
        TestSupport.insert("INSERT INTO t_perm_permitem_l (fid, flocaleid, fname) VALUES ('g8p1', 'zh_CN', 'View zh')");
        TestSupport.insert("INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, ftype, fseq) VALUES ('g8app', 'g8appnum', '83bfebc800000bac', '0', 1)");
        TestSupport.insert("INSERT INTO t_meta_bizapp_l (fid, flocaleid, fname) VALUES ('g8app', 'zh_CN', 'App G8')");
    }

    // J53: role names in a language, and base rows newest first, filtered like the role list
    @Test
    void roleMapAndBaseRows() {
        roles();
        Map<String, Map<String, Object>> map = PermRoleHelper.getRoleMap(Arrays.asList("g8r1", "g8r2", "g8none"), "zh_CN");
        assertEquals("Role one", map.get("g8r1").get("fname"));
        assertEquals("Base two", map.get("g8r2").get("fname"));
        assertEquals(Boolean.TRUE, map.get("g8r1").get("fissystem"));
        assertEquals(2, map.size());
        Map<String, ComRole> base = PermRoleHelper.getComRoleBaseMap(null, null);
        assertEquals(Arrays.asList("g8r2", "g8r1", "g8r3"), new ArrayList<>(base.keySet()));
        assertTrue(base.get("g8r1").isSystem());
        assertFalse(base.get("g8r2").isEnable());
        assertEquals(Timestamp.valueOf("2024-02-01 00:00:00").getTime(), base.get("g8r1").getModifyTime().getTime());
        GetComRoleListReq req = new GetComRoleListReq();
        req.setName("one");
        req.setEnable(true);
        assertEquals(set("g8r1", "g8r3"), PermRoleHelper.getComRoleBaseMap(null, req).keySet());
        req.setDimTypeId("DIM_USRGRP");
        assertEquals(set("g8r3"), PermRoleHelper.getComRoleBaseMap(set("g8r1", "g8r3"), req).keySet());
        Map<String, String> numIds = PermRoleHelper.getRoleNumIdMap(set("R1", "R3", "R9"));
        assertEquals("g8r3", numIds.get("R3"));
        assertEquals(2, numIds.size());
        assertTrue(PermRoleHelper.getRoleNumIdMap(null).isEmpty());
    }

    // J53: the role list with the asked contents only
    @Test
    void roleListWithContents() {
        roles();
        GetComRoleListReq req = new GetComRoleListReq();
        req.setComRoleIdSet(set("g8r1", "g8r2"));
        req.setEnable(true);
        req.setQueryRangeSet(set(ComRoleContentEnum.BASE.getType(), ComRoleContentEnum.FUNC.getType(), ComRoleContentEnum.ADMINGROUP.getType()));
        List<ComRole> list = PermRoleHelper.getList(req);
        assertEquals(1, list.size());
        ComRole one = list.get(0);
        assertEquals("Role one", one.getName());
        assertEquals(set("demo_orgbill", "demo_grpbill"), one.getFuncPermSet().stream().map(PermItem::getEntityNumber).collect(Collectors.toSet()));
        assertEquals("8141", one.getComRoleAdminGrpSet().iterator().next().getAdminGroupId());
        req.setQueryRangeSet(set(ComRoleContentEnum.FIELD.getType()));
        ComRole bare = PermRoleHelper.getList(req).get(0);
        assertEquals("g8r1", bare.getId());
        assertNull(bare.getName());
        assertNull(bare.getFuncPermSet());
        req.setNumber("R2");
        assertTrue(PermRoleHelper.getList(req).isEmpty());
    }

    // J53: names of the users and user groups a role is assigned to, in the request language
    @Test
    void assignedUserAndGroupNames() {
        roles();
        assertEquals(set("Ann zh", "Bob"), PermRoleHelper.getComRoleIdAssignedUTrueNameMap(set("g8r1")).get("g8r1"));
        assertEquals(Arrays.asList("Bob", "Ann zh"), PermRoleHelper.getComRoleIdAssignedUTrueNameListMap(set("g8r1"), null, "u.fnumber desc").get("g8r1"));
        Map<String, List<String>> top = PermRoleHelper.getComRoleIdAssignedUTrueNameListMap(set("g8r1", "g8r3"), 1, "u.fnumber desc");
        assertEquals(Collections.singletonMap("g8r1", Arrays.asList("Bob")), top);
        assertEquals(set("Grp zh"), PermRoleHelper.getComRoleIdAssignedUgNameMap(set("g8r1")).get("g8r1"));
        assertTrue(PermRoleHelper.getComRoleIdAssignedUgNameMap(set("g8r3")).isEmpty());
    }

    // J53: roles looked up by id, number or name; all numbers and names to ids
    @Test
    void rolesByKeys() {
        roles();
        Map<String, Set<ComRole>> byName = PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(set("Role one"), "name");
        assertEquals(set("g8r1", "g8r3"), byName.get("Role one").stream().map(ComRole::getId).collect(Collectors.toSet()));
        assertEquals("R2", PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(set("g8r2"), "id").get("g8r2").iterator().next().getNumber());
        assertTrue(PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(set("R1"), "code").isEmpty());
        Map<String, Object> all = PermRoleHelper.getAllRoleNumOrNameIdSetMap();
        assertEquals(set("g8r1", "g8r3"), ((Map<String, Set<String>>) all.get("roleNameIdSetMap")).get("Role one"));
        assertEquals(set("g8r2"), ((Map<String, Set<String>>) all.get("roleNumberIdSetMap")).get("R2"));
        assertEquals(set("g8r1", "g8r3"), PermRoleHelper.getRoleDynMap(set("g8r1", "g8r3", "g8none")).keySet());
    }

    // J53: apps and entities a role grants, by entity number or through the ORM; numbers filled in
    @Test
    void appEntityMapsAndPermRecords() {
        roles();
        assertEquals(Collections.singletonMap("g8app", set("demo_orgbill", "demo_grpbill")), PermRoleHelper.getCommRoleAppEntSetMap(set("g8r1", "g8r3")));
        assertEquals(set("demo_orgbill", "demo_grpbill"), PermRoleHelper.getRoleAppEntIdSetMap(set("g8r1")).get("g8r1").get("g8app"));
        Map<String, Map<String, Set<String>>> idMap = PermRoleHelper.getRoleIdAppEntSetMap(set("g8r1", "g8r3"));
        assertEquals(set("demo_orgbill", "demo_grpbill"), idMap.get("g8r1").get("g8app"));
        assertTrue(idMap.get("g8r3").isEmpty());
        ComRoleFuncPerm perm = PermRoleHelper.getRolePermSetMap(set("R1"), "number").get("R1").iterator().next();
        assertEquals("g8appnum", perm.getAppNumber());
        assertEquals("view", perm.getPermItemNumber());
        ComRoleAdminGrp grp = PermRoleHelper.getAdmGrpSetMap(set("g8r1"), "id").get("g8r1").iterator().next();
        assertEquals("AG1", grp.getAdminGroupNumber());
        assertTrue(grp.isModifiable());
        assertEquals(Collections.singletonMap("g8r1", "rp1"), PermRoleHelper.getRoleIdRolePermIdMap(set("g8r1", "g8r3")));
        TestSupport.insert("INSERT INTO t_perm_roleperm (fid, froleid) VALUES ('rp2', 'g8r1')");
        assertThrows(KDBizException.class, () -> PermRoleHelper.getRoleIdRolePermIdMap(set("g8r1")));
    }

    // J53: dimension types of roles, from their forms' control types and from their assignments
    @Test
    void roleDimensionTypes() {
        roles();
        Map<String, Set<String>> both = PermRoleHelper.getRoleDimTypeSetMap(set("g8r1", "g8r3"), true, true);
        assertEquals(set("bos_org", "bos_usrgrp"), both.get("g8r1"));
        assertEquals(set("bos_usrgrp"), both.get("g8r3"));
        assertEquals(set("bos_org"), PermRoleHelper.getRoleDimTypeSetMap(set("g8r1"), true, false).get("g8r1"));
        Map<String, Set<String>> byUser = PermRoleHelper.getRoleDimTypeSetMapByAssined(null, Collections.singleton(832L));
        assertEquals(Collections.singletonMap("g8r1", set("bos_org")), byUser);
        assertTrue(PermRoleHelper.getRoleDimTypeSetMapByAssined(null, null).isEmpty());
        Map<String, Set<kd.bos.permission.model.perm.Entity>> grp = PermRoleHelper.getRoleDimTypeEntityMap(set("g8r1"), set("bos_usrgrp")).get("g8r1");
        assertEquals("demo_grpbill", grp.get("bos_usrgrp").iterator().next().getEntityNumber());
        assertEquals(1, grp.size());
    }

    // J50: one item per function-permission row of a role, with app, entity and item names
    @Test
    void rolePlainPermItems() {
        roles();
        List<kd.bos.permission.cache.model.permbase.PermItem> items = PermRoleHelper.getRolePlainPermItemList("g8r1", null);
        assertEquals(set("demo_orgbill", "demo_grpbill"), items.stream().map(x -> x.getEntityNumber()).collect(Collectors.toSet()));
        kd.bos.permission.cache.model.permbase.PermItem item = items.get(0);
        assertEquals("App G8", item.getAppName());
        assertEquals("View zh", item.getPermItemName());
        assertEquals("rp1", item.getRolepermId());
        assertTrue(PermRoleHelper.getRolePlainPermItemList("g8none", null).isEmpty());
    }

    // J53: common role groups by number
    @Test
    void roleGroupsByNumber() {
        TestSupport.login(8000L);
        TestSupport.clear("t_perm_rolegroup", "t_perm_rolegroup_l");
        TestSupport.insert("INSERT INTO t_perm_rolegroup (fid, fnumber) VALUES ('g8g1', 'GRP'), ('g8g2', 'GRP'), ('g8g3', 'OTHER')");
        TestSupport.insert("INSERT INTO t_perm_rolegroup_l (fid, flocaleid, fname) VALUES ('g8g1', 'zh_CN', 'Group one')");
        Map<String, Set<kd.bos.permission.model.perm.ComRoleGroup>> map = ComRoleGroupHelper.getNumberGroupMap(set("GRP"));
        assertEquals(set("g8g1", "g8g2"), map.get("GRP").stream().map(x -> x.getId()).collect(Collectors.toSet()));
        assertEquals(1, map.size());
        assertEquals(set("GRP", "OTHER"), ComRoleGroupHelper.getNumberGroupMap(null).keySet());
    }
}
