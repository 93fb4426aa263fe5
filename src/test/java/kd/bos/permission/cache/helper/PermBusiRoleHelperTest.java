/*
 * Runs PermBusiRoleHelper, the group helpers and PermCommonUtil against rows written straight into
 * the permission, user, org and app tables. Each test logs in as user 8000 and builds its own
 * fixture before reading it back. assignments() links business roles to users and user groups.
 * definitions() seeds role definitions, their common roles, function grants and dimension rows,
 * and calls app() for the app those grants point at. Several tests read the same fixture through
 * two entry points and check that they agree, such as the app-entity map from PermCommonUtil and
 * from PermBusiRoleHelper.
 */
package kd.bos.permission.cache.helper;

import static com.google.common.collect.Sets.newHashSet;
import static java.util.Collections.singletonMap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.cache.model.BizRoleUser;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.BusiRole;
import kd.bos.permission.model.perm.Entity;
import kd.bos.permission.model.perm.PermLevelHash;
import kd.bos.permission.model.perm.busirole.BusiRoleBcFuncPerm;
import kd.bos.permission.model.perm.busirole.BusiRoleComRole;
import kd.bos.permission.model.perm.busirole.BusiRoleDimObj;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;

class PermBusiRoleHelperTest {

    /**
     * Maps every element through f into a set, so unordered results can be compared by one
     * projection; elements with the same projection collapse into one string.
     */
    static <T> Set<String> strs(Set<T> items, Function<T, String> f) {
        return items.stream().map(f).collect(Collectors.toSet());
    }

    static void app() {
        // Only app rows whose fid starts with g8 are deleted here, instead of clearing the whole
        // app tables as the other fixtures do with clear().
        TestSupport.insert("DELETE FROM t_meta_bizapp WHERE fid LIKE 'g8%'");
        TestSupport.insert("DELETE FROM t_meta_bizapp_l WHERE fid LIKE 'g8%'");
        // g8app is the app id used by the grant rows in definitions(); its number g8appnum and its
        // fbizcloudid value are what later assertions read back as appNumber and cloudId.
        TestSupport.insert("INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, ftype, fseq) VALUES ('g8app', 'g8appnum', '83bfebc800000bac', '0', 1)");
        TestSupport.insert("INSERT INTO t_meta_bizapp_l (fid, flocaleid, fname) VALUES ('g8app', 'zh_CN', 'App G8')");
    }

    // Role 8001 (G8A): user 801 directly, 802/803 through group 8101; role 8002 (G8B): user 804, group 8102.
    static void assignments() {
        TestSupport.login(8000L);
        // Emptying all six tables leaves users 801 to 804 and groups 8101 and 8102 as the only
        // assignment data the lookups can see.
        TestSupport.clear("t_perm_bizrole", "t_perm_userbizrole", "t_perm_usrgrpbizrole", "t_sec_usergroupstaff", "t_sec_user", "t_sec_user_l");
        TestSupport.insert("INSERT INTO t_perm_bizrole (fid, fnumber) VALUES (8001, 'G8A'), (8002, 'G8B')");
        // The 8001 row carries a start time and 8002's is NULL; assignmentMapsAndRows reads back
        // the 8001 row's start time and its missing end time.
        TestSupport.insert("INSERT INTO t_perm_userbizrole (fbizroleid, fuserid, fstarttime) VALUES (8001, 801, '2024-01-02 03:04:05'), (8002, 804, NULL)");
        TestSupport.insert("INSERT INTO t_perm_usrgrpbizrole (fbizroleid, fusrgrpid) VALUES (8001, 8101), (8002, 8102)");
        // User 801 is both a direct user of 8001 and a member of group 8101, so the union for 8001
        // is three users, not four.
        TestSupport.insert("INSERT INTO t_sec_usergroupstaff (fusergroupid, fuserid) VALUES (8101, 802), (8101, 803), (8101, 801)");
        // Only 801 to 803 get user and name rows; the name checks below concern role 8001 alone.
        TestSupport.insert("INSERT INTO t_sec_user (fid, fnumber) VALUES (801, 'u1'), (802, 'u2'), (803, 'u3')");
        TestSupport.insert("INSERT INTO t_sec_user_l (fid, flocaleid, ftruename) VALUES (801, 'zh_CN', 'U1'), (802, 'zh_CN', 'U2'), (803, 'zh_CN', 'U3')");
    }

    // J46: users of a business role, direct and through user groups
    @Test
    void usersOfBizRole() {
        assignments();
        // Direct users {801} joined with the members of group 8101 {802, 803, 801} give {801, 802,
        // 803}.
        assertEquals(newHashSet(801L, 802L, 803L), PermBusiRoleHelper.getUserIds(8001L));
        // The role id is passed as a string and a list comes back; the expected list is in
        // ascending id order, so the order is checked too.
        assertEquals(Arrays.asList(801L, 802L, 803L), PermCommonUtil.getUserByBizRole("8001"));
        // Names are compared as a set, so the order of the returned User rows does not matter.
        assertEquals(newHashSet("U1", "U2", "U3"), strs(new HashSet<>(PermBusiRoleHelper.getUserList(8001L, "zh_CN")), User::getFtruename));
        // A role with no links gives an empty set rather than null.
        assertTrue(PermBusiRoleHelper.getUserIds(8999L).isEmpty());
        assertTrue(PermBusiRoleHelper.getUserList(null, "zh_CN").isEmpty());
    }

    // J46: user-role map keyed by id or number (an unknown key type keys nothing); direct rows with dates; group links
    @Test
    void assignmentMapsAndRows() {
        assignments();
        // With "number" the map is keyed by role number; G8A's set comes from direct and group
        // links together.
        Map<String, Set<Long>> byNum = PermBusiRoleHelper.getUserIdSetMap(newHashSet("G8A", "G8B"), "number");
        assertEquals(newHashSet(801L, 802L, 803L), byNum.get("G8A"));
        assertEquals(newHashSet(804L), byNum.get("G8B"));
        // With "id" the key is the id as a string, "8002", not a Long.
        assertEquals(newHashSet(804L), PermBusiRoleHelper.getUserIdSetMap(newHashSet("8002"), "id").get("8002"));
        assertTrue(PermBusiRoleHelper.getUserIdSetMap(newHashSet("G8A"), "name").isEmpty());
        // 8001 has exactly one direct row (user 801), so the first element of the set is that row.
        BizRoleUser one = PermBusiRoleHelper.getBizRoleUserSet(8001L).iterator().next();
        assertEquals(801L, one.getFuserid());
        // Compared through getTime(), so only the instant matters, not the date type returned.
        assertEquals(Timestamp.valueOf("2024-01-02 03:04:05").getTime(), one.getFstarttime().getTime());
        assertNull(one.getFendtime());
        // A null role id and a group id of 0 filter nothing here: both links, 8001-8101 and
        // 8002-8102, come back.
        assertEquals(2, PermBusiRoleHelper.getBizRoleUgSet(null, 0L).size());
        // A null group id filters only by role, so 8002 yields its single link to 8102.
        assertEquals(8102L, PermBusiRoleHelper.getBizRoleUgSet(8002L, null).iterator().next().getUsrGrpId());
        // Both filters apply together; 8001 is linked to 8101, not 8102, so no row matches.
        assertTrue(PermBusiRoleHelper.getBizRoleUgSet(8001L, 8102L).isEmpty());
    }

    // Roles 8001 (G8A), 8002 (G8B, off, no zh_CN name), 8003 (G8C, blank flag); common roles g8r1 (on, grants demo_grpbill)
    // and g8r2 (off) on 8001, g8r1 on 8002; 8001 grants g8p1 on demo_orgbill in g8app and has org 81 with subs.
    static void definitions() {
        TestSupport.login(8000L);
        TestSupport.clear("t_perm_bizrole", "t_perm_bizrole_l", "t_perm_bizrolecomrole", "t_perm_role", "t_perm_role_l", "t_perm_rolepermdetial",
                "t_perm_bizroleperm", "t_perm_bizroledisperm", "t_perm_bizroleorg", "t_perm_permitem", "t_perm_ctrltype", "t_org_org");
        app();
        // The three fenable values '1', '0' and ' ' give three cases: getBusiRoleBaseMap leaves
        // out 8002 and keeps 8003 but reports it disabled.
        TestSupport.insert("INSERT INTO t_perm_bizrole (fid, fnumber, fname, fenable, fcreatetime) VALUES (8001, 'G8A', 'Base A', '1', '2024-05-06 07:08:09'),"
                + " (8002, 'G8B', 'Base B', '0', NULL), (8003, 'G8C', 'Base C', ' ', NULL)");
        // 8001 and 8003 share the zh_CN name "Name A", so a lookup by that name returns two roles.
        // 8002 has no localized row, so its zh_CN name falls back to its fname "Base B".
        TestSupport.insert("INSERT INTO t_perm_bizrole_l (fid, flocaleid, fname) VALUES (8001, 'zh_CN', 'Name A'), (8003, 'zh_CN', 'Name A'), (8001, 'en_US', 'A')");
        // g8r2 is disabled and has no localized name, so it reads back with a null name.
        TestSupport.insert("INSERT INTO t_perm_role (fid, fnumber, fenable) VALUES ('g8r1', 'R1', '1'), ('g8r2', 'R2', '0')");
        TestSupport.insert("INSERT INTO t_perm_role_l (fid, flocaleid, fname) VALUES ('g8r1', 'zh_CN', 'Role one')");
        TestSupport.insert("INSERT INTO t_perm_bizrolecomrole (fid, fentryid, froleid) VALUES (8001, 80011, 'g8r1'), (8001, 80012, 'g8r2'), (8002, 80021, 'g8r1')");
        // This grant belongs to common role g8r1, so business roles reach demo_grpbill only
        // through their link to g8r1.
        TestSupport.insert("INSERT INTO t_perm_rolepermdetial (fentryid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES ('g8d1', 'g8r1', 'g8app', 'demo_grpbill', 'g8p1')");
        TestSupport.insert("INSERT INTO t_perm_bizroleperm (fid, fentryid, fbizappid, fentitytypeid, fpermitemid) VALUES (8001, 80013, 'g8app', 'demo_orgbill', 'g8p1')");
        // 8001's org dimension includes sub-orgs ('1'); 8002's user-group row has a NULL include
        // flag, which dimensionTypes expects to read as false.
        TestSupport.insert("INSERT INTO t_perm_bizroleorg (fid, fentryid, fdimtype, forgid, fisincludesuborg) VALUES (8001, 80014, 'bos_org', 81, '1'), (8002, 80022, 'bos_usrgrp', 82, NULL)");
        TestSupport.insert("INSERT INTO t_perm_permitem (fid, fnumber) VALUES ('g8p1', 'g8view')");
        // The control types map dimension objects to type numbers; DIM_ORG is the type number
        // later read back for bos_org.
        TestSupport.insert("INSERT INTO t_perm_ctrltype (fid, fnumber, fbizobjectid, fenable) VALUES ('g8ct1', 'DIM_ORG', 'bos_org', '1'), ('g8ct2', 'DIM_USRGRP', 'bos_usrgrp', '1')");
        // Only org 81 gets a row, and its number ORG81 is what the dim object of 8001 reports.
        TestSupport.insert("INSERT INTO t_org_org (fid, fnumber, fenable) VALUES (81, 'ORG81', '1')");
    }

    // J47: role names and base rows in the request language; roles by number or localized name
    @Test
    void roleMapsByLanguage() {
        definitions();
        // 8999 has no row, so the map holds two entries.
        Map<Long, Map<String, Object>> roles = PermBusiRoleHelper.getRoleMap(Arrays.asList(8001L, 8002L, 8999L), "zh_CN");
        // 8001's name comes from its zh_CN row; 8002 has none and falls back to the base name
        // "Base B", with its number beside it.
        assertEquals("Name A|Base B|G8B", roles.get(8001L).get("fname") + "|" + roles.get(8002L).get("fname") + "|" + roles.get(8002L).get("fnumber"));
        assertEquals(2, roles.size());
        // Without filters, disabled 8002 is left out while 8003 with a blank flag stays.
        Map<Long, BusiRole> base = PermBusiRoleHelper.getBusiRoleBaseMap(null, null);
        assertEquals(newHashSet(8001L, 8003L), base.keySet());
        assertEquals("Name A|true|false", base.get(8001L).getName() + "|" + base.get(8001L).isEnable() + "|" + base.get(8003L).isEnable());
        assertEquals(Timestamp.valueOf("2024-05-06 07:08:09").getTime(), base.get(8001L).getCreateTime().getTime());
        // 8002 stays out even when asked for by id.
        assertEquals(newHashSet(8003L), PermBusiRoleHelper.getBusiRoleBaseMap(newHashSet(8002L, 8003L), null).keySet());
        // An unknown number such as NONE is left out of the map rather than mapped to null.
        assertEquals(singletonMap("G8A", 8001L), PermBusiRoleHelper.getNumIdMap(newHashSet("G8A", "NONE")));
        // "name" matches the localized name, so "Name A" maps to both 8001 and 8003.
        assertEquals(newHashSet("8001", "8003"), strs(PermBusiRoleHelper.getRoleIdOrNumOrNameBusiRoleMap(newHashSet("Name A"), "name").get("Name A"), x -> "" + x.getId()));
        assertEquals(newHashSet("G8B"), PermBusiRoleHelper.getRoleIdOrNumOrNameBusiRoleMap(newHashSet("G8B"), "number").keySet());
    }

    // J47: common roles linked to business roles; only enabled ones count as the role's common roles
    @Test
    void linkedCommonRoles() {
        definitions();
        // The linked set includes disabled g8r2; with no localized row its name is null.
        Map<String, Set<BusiRoleComRole>> byNum = PermBusiRoleHelper.getComRoleSetMap(newHashSet("G8A"), "number");
        assertEquals(newHashSet("g8r1:Role one", "g8r2:null"), strs(byNum.get("G8A"), x -> x.getComRoleId() + ":" + x.getComRoleName()));
        assertEquals(1, byNum.size());
        // Only the enabled g8r1 counts here; disabled g8r2 is dropped.
        assertEquals(newHashSet("g8r1"), PermBusiRoleHelper.getCommRoleIdSet(newHashSet(8001L)));
        // The reverse map lists every business role linked to g8r1, including G8B, which is
        // disabled.
        assertEquals(newHashSet("G8A", "G8B"), PermBusiRoleHelper.getComRoleIdBizRoleNumMap(newHashSet("g8r1")).get("g8r1"));
        // Both common roles of 8001 come back whether enabled or not; 8003 has no links and gets
        // no key.
        assertEquals(singletonMap(8001L, newHashSet("g8r1", "g8r2")), PermBusiRoleHelper.getBusiRoleComRoleIdSetMap(newHashSet(8001L, 8003L)));
    }

    // J47: function permissions with app and item numbers, and app -> entities from both sources
    @Test
    void functionPermsAndEntities() {
        definitions();
        // 8001 has one direct grant; its app number and item number are resolved from the app and
        // permission-item rows.
        BusiRoleBcFuncPerm perm = PermBusiRoleHelper.getBcFuncPermSetMap(newHashSet("8001"), "id").get("8001").iterator().next();
        assertEquals("g8appnum|demo_orgbill|g8view", perm.getAppNumber() + "|" + perm.getEntityNumber() + "|" + perm.getPermItemNumber());
        // G8A combines its direct grant (demo_orgbill) with the grant of common role g8r1
        // (demo_grpbill), both under app id g8app.
        Map<String, Map<String, List<String>>> appEnt = PermBusiRoleHelper.getAppEntityByBizRole(newHashSet("G8A", "G8C"), "number");
        assertEquals(newHashSet("demo_orgbill", "demo_grpbill"), new HashSet<>(appEnt.get("G8A").get("g8app")));
        // G8C has no grants but still gets a key, holding an empty map.
        assertTrue(appEnt.get("G8C").isEmpty());
        assertEquals(appEnt.get("G8A"), PermCommonUtil.getAppEntityByBizRole(8001L));
    }

    // J47: dimension types from forms (each entity's control type) and from assigned dims; dim objects with numbers
    @Test
    void dimensionTypes() {
        definitions();
        // With both flags set, types from forms and from assigned dimension rows are joined. 8002
        // has only a user-group row and reaches demo_grpbill through g8r1, giving {bos_usrgrp}.
        Map<String, Set<String>> all = PermBusiRoleHelper.getRoleDimTypeSetMap(newHashSet("8001", "8002"), true, true);
        assertEquals(newHashSet("bos_org", "bos_usrgrp"), all.get("8001"));
        assertEquals(newHashSet("bos_usrgrp"), all.get("8002"));
        // With both flags off nothing is collected, and no role keys come back either.
        assertTrue(PermBusiRoleHelper.getRoleDimTypeSetMap(newHashSet("8001"), false, false).isEmpty());
        // With only the first flag set, 8001 yields just bos_org.
        assertEquals(newHashSet("bos_org"), PermBusiRoleHelper.getRoleDimTypeSetMap(newHashSet("8001"), true, false).get("8001"));
        // The second argument keeps only the bos_org type.
        Map<String, Set<Entity>> orgOnly = PermBusiRoleHelper.getRoleDimTypeEntityMap(newHashSet("8001"), newHashSet("bos_org")).get("8001");
        assertEquals(newHashSet("bos_org"), orgOnly.keySet());
        assertEquals(newHashSet("g8appnum|demo_orgbill"), strs(orgOnly.get("bos_org"), x -> x.getAppNumber() + "|" + x.getEntityNumber()));
        // A row whose app has no cloud, read after one whose app has, gets no cloud.
        TestSupport.insert("INSERT INTO t_perm_bizroleperm (fid, fentryid, fbizappid, fentitytypeid, fpermitemid) VALUES (8001, 80015, 'g8none', 'demo_grpbill', 'g8p1')");
        Map<String, Set<Entity>> both = PermBusiRoleHelper.getRoleDimTypeEntityMap(newHashSet("8001"), null).get("8001");
        // g8app's cloud id is its fbizcloudid from app().
        assertEquals(newHashSet("g8app|83bfebc800000bac", "g8none|"), strs(both.get("bos_usrgrp"), x -> x.getAppId() + "|" + x.getCloudId()));
        Map<String, Set<BusiRoleDimObj>> dims = PermBusiRoleHelper.getDimObjSetMap(newHashSet("G8A", "G8B"), "number");
        // The type number comes from the control type whose object is bos_org, and the '1' include
        // flag reads as true.
        assertEquals(newHashSet("ORG81|DIM_ORG|true"), strs(dims.get("G8A"), x -> x.getDimNum() + "|" + x.getDimTypeBig() + "|" + x.getIncludeSub()));
        // The NULL include flag on 8002's row reads as false.
        assertFalse(dims.get("G8B").iterator().next().getIncludeSub());
    }

    // J47, J53: business role groups and common role groups by number
    @Test
    void roleGroupsByNumber() {
        TestSupport.login(8000L);
        TestSupport.clear("t_perm_bizrolegroup", "t_perm_rolegroup");
        // Two business-role groups share the number GRP, so that number maps to both ids.
        TestSupport.insert("INSERT INTO t_perm_bizrolegroup (fid, fnumber) VALUES ('g8g1', 'GRP'), ('g8g2', 'GRP'), ('g8g3', 'OTHER')");
        TestSupport.insert("INSERT INTO t_perm_rolegroup (fid, fnumber) VALUES ('g8g4', 'GRP'), ('g8g5', 'OTHER')");
        assertEquals(singletonMap("GRP", newHashSet("g8g1", "g8g2")), singletonMap("GRP", strs(BusiRoleGroupHelper.getNumberGroupMap(newHashSet("GRP")).get("GRP"), x -> x.getId())));
        // A null number set returns every number.
        assertEquals(newHashSet("GRP", "OTHER"), BusiRoleGroupHelper.getNumberGroupMap(null).keySet());
        // Common-role groups come from their own table, so GRP holds only g8g4 there.
        assertEquals(newHashSet("g8g4"), strs(ComRoleGroupHelper.getNumberGroupMap(newHashSet("GRP", "NONE")).get("GRP"), x -> x.getId()));
        assertEquals(newHashSet("GRP", "OTHER"), ComRoleGroupHelper.getNumberGroupMap(null).keySet());
    }

    // J52: app@@entity@@item -> dims of business roles, through enabled common roles, own grants and denials
    @Test
    void businessRolePermLevelHashes() {
        definitions();
        // The extra grant belongs to disabled g8r2; it is absent from the expected map below. The
        // denial row belongs to 8002.
        TestSupport.insert("INSERT INTO t_perm_rolepermdetial (fentryid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES ('g8d2', 'g8r2', 'g8app', 'demo_orgbill', 'g8p2')");
        TestSupport.insert("INSERT INTO t_perm_bizroledisperm (fid, fentryid, fbizappid, fentitytypeid, fpermitemid) VALUES (8002, 80023, 'g8app', 'demo_orgbill', 'g8p1')");
        // Keys are app@@entity@@item; each value pairs the grant with 8001's dimension as
        // type@@id@@include flag, here bos_org@@81@@1. hasIncludeSub is true because that row's
        // flag is '1'.
        PermLevelHash com = PermBusiRoleHelper.getCommRolePermLevelHash(new GetPermLevelHashReq(null, "g8app", newHashSet(8001L), false));
        assertTrue(com.isHasIncludeSub());
        assertEquals(singletonMap("g8app@@demo_grpbill@@g8p1", newHashSet("bos_org@@81@@1")), com.getFuncDimMap());
        // A null app means no app filter; 8002 has no grant of its own, so only 8001's grant
        // appears.
        PermLevelHash bc = PermBusiRoleHelper.getBcPermLevelHash(new GetPermLevelHashReq(null, null, newHashSet(8001L, 8002L), false));
        assertEquals(singletonMap("g8app@@demo_orgbill@@g8p1", newHashSet("bos_org@@81@@1")), bc.getFuncDimMap());
        // An app that matches no grant gives an empty map.
        assertTrue(PermBusiRoleHelper.getBcPermLevelHash(new GetPermLevelHashReq(null, "other", newHashSet(8001L), false)).getFuncDimMap().isEmpty());
        GetPermLevelHashReq dis = new GetPermLevelHashReq(null, "g8app", newHashSet(8002L), false);
        // Without justPermItem the denial of 8002 produces no entry.
        assertTrue(PermBusiRoleHelper.getDisPermLevelHash(dis).getFuncDimMap().isEmpty());
        dis.setJustPermItem(true);
        PermLevelHash disItems = PermBusiRoleHelper.getDisPermLevelHash(dis);
        // With justPermItem set, the denied key appears with an empty dimension set.
        assertEquals(singletonMap("g8app@@demo_orgbill@@g8p1", new HashSet<>()), disItems.getFuncDimMap());
        // No dimension rows contribute, so hasIncludeSub stays false.
        assertFalse(disItems.isHasIncludeSub());
    }
}
