/*
 * Checks the read-side lookups of PermRoleHelper against one fixed seed of three roles. It covers
 * role names per language, base rows with list filters, role lists limited to the requested
 * contents, names of assigned users and groups, lookups by id, number or name, the apps and
 * entities a role grants, and role dimension types. Each test first calls roles(), which empties
 * every table it seeds and then fills them again. Assertions compare joined strings or sets built
 * with the shared strs helper, so order is checked only where a list or key order is asserted.
 */
package kd.bos.permission.cache.helper;

import static com.google.common.collect.Sets.newHashSet;
import static java.util.Collections.singletonMap;
import static kd.bos.permission.cache.helper.PermBusiRoleHelperTest.strs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.enums.ComRoleContentEnum;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.req.GetComRoleListReq;

class PermRoleHelperDefinitionTest {

    // Roles g8r1 (R1, system, zh_CN "Role one"), g8r2 (R2, off), g8r3 (R3, zh_CN "Role one"), newest first g8r2, g8r1, g8r3.
    // g8r1: users 831/832 on orgs, group 8131, g8p1 on demo_orgbill and demo_grpbill of g8app (record rp1), admin group
    // 8141; g8r3: user 831 on a user group.
    static void roles() {
        TestSupport.login(8000L);
        // These tables are emptied before seeding so that rows left by other tests cannot reach
        // the assertions. That includes the second roleperm row that one test adds.
        TestSupport.clear("t_perm_role", "t_perm_role_l", "t_perm_userrole", "t_perm_usrgrprole", "t_sec_user", "t_sec_user_l", "t_sec_usergroup",
                "t_sec_usergroup_l", "t_perm_rolepermdetial", "t_perm_roleperm", "t_perm_admingrouprole", "t_perm_admingroup", "t_perm_ctrltype",
                "t_perm_permitem", "t_perm_permitem_l");
        // Reuses the application seed from PermBusiRoleHelperTest. The later expectations of app
        // number g8appnum and app name App G8 rely on it.
        PermBusiRoleHelperTest.app();
        // fissystem is '1' only for g8r1 and NULL for g8r3. g8r2 is the only disabled role, so
        // every enable filter below drops it.
        TestSupport.insert("INSERT INTO t_perm_role (fid, fnumber, fname, fenable, fissystem, fdimtypeid, fmodifytime) VALUES"
                + " ('g8r1', 'R1', 'Base one', '1', '1', 'DIM_ORG', '2024-02-01 00:00:00'), ('g8r2', 'R2', 'Base two', '0', '0', 'DIM_ORG', '2024-03-01 00:00:00'),"
                + " ('g8r3', 'R3', 'Base three', '1', NULL, 'DIM_USRGRP', '2024-01-01 00:00:00')");
        // g8r1 and g8r3 share the same zh_CN name, which is why the name lookup later returns two
        // ids. g8r2 has no zh_CN row, so its base fname is expected instead.
        TestSupport.insert("INSERT INTO t_perm_role_l (fid, flocaleid, fname) VALUES ('g8r1', 'zh_CN', 'Role one'), ('g8r3', 'zh_CN', 'Role one')");
        // The fdimtype of each assignment feeds the assignment-based dimension types: user 832
        // holds only g8r1 on bos_org.
        TestSupport.insert("INSERT INTO t_perm_userrole (fid, froleid, fuserid, fdimtype) VALUES ('a1', 'g8r1', 831, 'bos_org'), ('a2', 'g8r1', 832, 'bos_org'),"
                + " ('a3', 'g8r3', 831, 'bos_usrgrp')");
        TestSupport.insert("INSERT INTO t_sec_user (fid, fnumber, ftruename) VALUES (831, 'ann', 'Ann'), (832, 'bob', 'Bob')");
        // Only Ann has a zh_CN true name, so Bob is expected to fall back to his base true name.
        TestSupport.insert("INSERT INTO t_sec_user_l (fid, flocaleid, ftruename) VALUES (831, 'zh_CN', 'Ann zh')");
        TestSupport.insert("INSERT INTO t_perm_usrgrprole (froleid, fusrgrpid) VALUES ('g8r1', 8131)");
        TestSupport.insert("INSERT INTO t_sec_usergroup (fid, fname) VALUES (8131, 'Grp')");
        TestSupport.insert("INSERT INTO t_sec_usergroup_l (fid, flocaleid, fname) VALUES (8131, 'zh_CN', 'Grp zh')");
        // Both detail rows sit under the same roleperm header rp1 with the same perm item; only
        // the entity differs.
        TestSupport.insert("INSERT INTO t_perm_rolepermdetial (fid, fentryid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES"
                + " ('rp1', 'd1', 'g8r1', 'g8app', 'demo_orgbill', 'g8p1'), ('rp1', 'd2', 'g8r1', 'g8app', 'demo_grpbill', 'g8p1')");
        TestSupport.insert("INSERT INTO t_perm_roleperm (fid, froleid) VALUES ('rp1', 'g8r1')");
        TestSupport.insert("INSERT INTO t_perm_admingrouprole (fid, fadmingroupid, fismodifiable, froleid) VALUES ('ag1', 8141, '1', 'g8r1')");
        TestSupport.insert("INSERT INTO t_perm_admingroup (fid, fnumber) VALUES (8141, 'AG1')");
        // These control types map DIM_ORG to bos_org and DIM_USRGRP to bos_usrgrp for the
        // type-based dimension lookup.
        TestSupport.insert("INSERT INTO t_perm_ctrltype (fid, fnumber, fbizobjectid, fenable) VALUES ('g8ct1', 'DIM_ORG', 'bos_org', '1'), ('g8ct2', 'DIM_USRGRP', 'bos_usrgrp', '1')");
        TestSupport.insert("INSERT INTO t_perm_permitem (fid, fnumber) VALUES ('g8p1', 'view')");
        TestSupport.insert("INSERT INTO t_perm_permitem_l (fid, flocaleid, fname) VALUES ('g8p1', 'zh_CN', 'View zh')");
    }

    // J53: role names in a language, and base rows newest first, filtered like the role list; ids by number
    @Test
    void roleMapAndBaseRows() {
        roles();
        // g8none has no role row, so the map holds just two entries. g8r2 falls back to its base
        // name, and g8r1's fissystem '1' comes back as true.
        Map<String, Map<String, Object>> map = PermRoleHelper.getRoleMap(Arrays.asList("g8r1", "g8r2", "g8none"), "zh_CN");
        assertEquals("Role one|Base two|true", map.get("g8r1").get("fname") + "|" + map.get("g8r2").get("fname") + "|" + map.get("g8r1").get("fissystem"));
        assertEquals(2, map.size());
        // With no id set and no request, every role is returned. The key list itself is asserted,
        // so the map must keep newest-first modify order.
        Map<String, ComRole> base = PermRoleHelper.getComRoleBaseMap(null, null);
        assertEquals(Arrays.asList("g8r2", "g8r1", "g8r3"), new ArrayList<>(base.keySet()));
        assertEquals("Role one|true|false", base.get("g8r1").getName() + "|" + base.get("g8r1").isSystem() + "|" + base.get("g8r2").isEnable());
        GetComRoleListReq req = new GetComRoleListReq();
        // g8r1 matches "one" by either name, but g8r3 matches only through its zh_CN "Role one".
        // g8r2 fails both the name filter and the enable filter.
        req.setName("one");
        req.setEnable(true);
        assertEquals(newHashSet("g8r1", "g8r3"), PermRoleHelper.getComRoleBaseMap(null, req).keySet());
        req.setDimTypeId("DIM_USRGRP");
        // The id set and both filters combine: g8r1 is dropped because its dimension type is
        // DIM_ORG.
        assertEquals(newHashSet("g8r3"), PermRoleHelper.getComRoleBaseMap(newHashSet("g8r1", "g8r3"), req).keySet());
        // Unknown number R9 is simply absent from the map rather than mapped to null.
        assertEquals(singletonMap("R3", "g8r3"), PermRoleHelper.getRoleNumIdMap(newHashSet("R3", "R9")));
    }

    // J53: the role list with the asked contents only
    @Test
    void roleListWithContents() {
        roles();
        GetComRoleListReq req = new GetComRoleListReq();
        req.setComRoleIdSet(newHashSet("g8r1", "g8r2"));
        // Of the two ids asked for, only g8r1 is enabled, hence the single result.
        req.setEnable(true);
        req.setQueryRangeSet(newHashSet(ComRoleContentEnum.BASE.getType(), ComRoleContentEnum.FUNC.getType(), ComRoleContentEnum.ADMINGROUP.getType()));
        List<ComRole> list = PermRoleHelper.getList(req);
        assertEquals(1, list.size());
        assertEquals("Role one", list.get(0).getName());
        assertEquals(newHashSet("demo_orgbill", "demo_grpbill"), strs(list.get(0).getFuncPermSet(), x -> x.getEntityNumber()));
        assertEquals(newHashSet("8141"), strs(list.get(0).getComRoleAdminGrpSet(), x -> x.getAdminGroupId()));
        // When only FIELD is requested, name and function perms stay unfilled: the id is set,
        // while name and funcPermSet remain null.
        req.setQueryRangeSet(newHashSet(ComRoleContentEnum.FIELD.getType()));
        ComRole bare = PermRoleHelper.getList(req).get(0);
        assertEquals("g8r1|null|null", bare.getId() + "|" + bare.getName() + "|" + bare.getFuncPermSet());
        // With number R2, g8r1 fails the number filter and g8r2 fails the enable filter, so
        // nothing is left.
        req.setNumber("R2");
        assertTrue(PermRoleHelper.getList(req).isEmpty());
    }

    // J53: names of the users and user groups a role is assigned to, in the request language
    @Test
    void assignedUserAndGroupNames() {
        roles();
        // Ann is expected under her zh_CN name and Bob under his base name, since he has no
        // localized row.
        assertEquals(newHashSet("Ann zh", "Bob"), PermRoleHelper.getComRoleIdAssignedUTrueNameMap(newHashSet("g8r1")).get("g8r1"));
        // With limit 1 and bob sorting before ann under fnumber descending, the expected map holds
        // only g8r1 with Bob, and g8r3 gets no entry.
        assertEquals(singletonMap("g8r1", Arrays.asList("Bob")), PermRoleHelper.getComRoleIdAssignedUTrueNameListMap(newHashSet("g8r1", "g8r3"), 1, "u.fnumber desc"));
        assertEquals(newHashSet("Grp zh"), PermRoleHelper.getComRoleIdAssignedUgNameMap(newHashSet("g8r1")).get("g8r1"));
        // g8r3 has no t_perm_usrgrprole row, so the whole map is empty rather than holding an
        // empty set.
        assertTrue(PermRoleHelper.getComRoleIdAssignedUgNameMap(newHashSet("g8r3")).isEmpty());
    }

    // J53: roles looked up by id, number or name; all numbers and names to ids; role objects by id
    @Test
    void rolesByKeys() {
        roles();
        // The "name" key type matches localized names, so the single name maps to two roles.
        assertEquals(newHashSet("g8r1", "g8r3"), strs(PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(newHashSet("Role one"), "name").get("Role one"), ComRole::getId));
        assertEquals(newHashSet("R2"), strs(PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(newHashSet("g8r2"), "id").get("g8r2"), ComRole::getNumber));
        // A key type outside id, number and name, such as "code", yields an empty map.
        assertTrue(PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(newHashSet("R1"), "code").isEmpty());
        Map<String, Object> all = PermRoleHelper.getAllRoleNumOrNameIdSetMap();
        // The result nests two maps under fixed string keys, hence the unchecked cast; the shared
        // zh_CN name maps to both roles.
        assertEquals(newHashSet("g8r1", "g8r3"), ((Map<String, Set<String>>) all.get("roleNameIdSetMap")).get("Role one"));
        assertEquals(newHashSet("g8r2"), ((Map<String, Set<String>>) all.get("roleNumberIdSetMap")).get("R2"));
        // Ids without a role row, like g8none, are left out of the result.
        assertEquals(newHashSet("g8r1", "g8r3"), PermRoleHelper.getRoleDynMap(newHashSet("g8r1", "g8r3", "g8none")).keySet());
    }

    // J53: apps and entities a role grants, by SQL or through the ORM, numbers filled in; perm record and admin groups
    @Test
    void appEntityMapsAndPermRecords() {
        roles();
        // The app-to-entities map is merged across all given roles; g8r3 grants nothing and adds
        // nothing.
        assertEquals(singletonMap("g8app", newHashSet("demo_orgbill", "demo_grpbill")), PermRoleHelper.getCommRoleAppEntSetMap(newHashSet("g8r1", "g8r3")));
        assertEquals(newHashSet("demo_orgbill", "demo_grpbill"), PermRoleHelper.getRoleAppEntIdSetMap(newHashSet("g8r1")).get("g8r1").get("g8app"));
        Map<String, Map<String, Set<String>>> idMap = PermRoleHelper.getRoleIdAppEntSetMap(newHashSet("g8r1", "g8r3"));
        assertEquals(newHashSet("demo_orgbill", "demo_grpbill"), idMap.get("g8r1").get("g8app"));
        // Unlike the merged map, the per-role map keeps g8r3 with an empty inner map.
        assertTrue(idMap.get("g8r3").isEmpty());
        // This lookup goes by role number R1. The app number comes from the app seed and the item
        // number from t_perm_permitem.
        assertEquals(newHashSet("g8appnum|view"), strs(PermRoleHelper.getRolePermSetMap(newHashSet("R1"), "number").get("R1"), x -> x.getAppNumber() + "|" + x.getPermItemNumber()));
        assertEquals(newHashSet("AG1|true"), strs(PermRoleHelper.getAdmGrpSetMap(newHashSet("g8r1"), "id").get("g8r1"), x -> x.getAdminGroupNumber() + "|" + x.isModifiable()));
        // g8r3 has no roleperm header, so it is absent from the map.
        assertEquals(singletonMap("g8r1", "rp1"), PermRoleHelper.getRoleIdRolePermIdMap(newHashSet("g8r1", "g8r3")));
        // A second header for g8r1 makes its roleperm id ambiguous, and the lookup below is
        // expected to throw KDBizException.
        TestSupport.insert("INSERT INTO t_perm_roleperm (fid, froleid) VALUES ('rp2', 'g8r1')");
        assertThrows(KDBizException.class, () -> PermRoleHelper.getRoleIdRolePermIdMap(newHashSet("g8r1")));
    }

    // J53: dimension types of roles, from their forms' control types and from their assignments
    @Test
    void roleDimensionTypes() {
        roles();
        // Using both sources, g8r1 is expected to get bos_usrgrp as well as the bos_org that its
        // DIM_ORG type and its assignments give. g8r3 gets only bos_usrgrp.
        Map<String, Set<String>> both = PermRoleHelper.getRoleDimTypeSetMap(newHashSet("g8r1", "g8r3"), true, true);
        assertEquals(newHashSet("bos_org", "bos_usrgrp"), both.get("g8r1"));
        assertEquals(newHashSet("bos_usrgrp"), both.get("g8r3"));
        // Using only the first source, g8r1 has just bos_org.
        assertEquals(newHashSet("bos_org"), PermRoleHelper.getRoleDimTypeSetMap(newHashSet("g8r1"), true, false).get("g8r1"));
        // With no role ids and user 832, only g8r1's bos_org assignment is found.
        assertEquals(singletonMap("g8r1", newHashSet("bos_org")), PermRoleHelper.getRoleDimTypeSetMapByAssined(null, newHashSet(832L)));
        // Filtering to bos_usrgrp keeps only demo_grpbill, and size 1 shows the bos_org entry is
        // not carried along.
        Map<String, Set<kd.bos.permission.model.perm.Entity>> grp = PermRoleHelper.getRoleDimTypeEntityMap(newHashSet("g8r1"), newHashSet("bos_usrgrp")).get("g8r1");
        assertEquals(singletonMap("bos_usrgrp", newHashSet("demo_grpbill")), singletonMap("bos_usrgrp", strs(grp.get("bos_usrgrp"), x -> x.getEntityNumber())));
        assertEquals(1, grp.size());
    }

    // J50: one item per function-permission row of a role, with app, entity and item names
    @Test
    void rolePlainPermItems() {
        roles();
        // One item is expected per detail row, both under rp1. App name and item name come from
        // the app seed and the zh_CN perm item row.
        List<kd.bos.permission.cache.model.permbase.PermItem> items = PermRoleHelper.getRolePlainPermItemList("g8r1", null);
        assertEquals(newHashSet("demo_orgbill|App G8|View zh|rp1", "demo_grpbill|App G8|View zh|rp1"),
                strs(new HashSet<>(items), x -> x.getEntityNumber() + "|" + x.getAppName() + "|" + x.getPermItemName() + "|" + x.getRolepermId()));
        // A role with no detail rows yields an empty list, not null.
        assertTrue(PermRoleHelper.getRolePlainPermItemList("g8none", null).isEmpty());
    }
}
