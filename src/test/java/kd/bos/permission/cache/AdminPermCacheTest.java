/*
 * Database-backed tests of AdminPermCache: each test first calls base() to clear the admin tables,
 * switch to the new admin model and build the group chain 7201 > 7202 > 7203, then adds
 * memberships, function grants, scheme details, org or app ranges and menus before asserting what
 * the cache returns. ladderMenus binds ITEM and ITEM2 to entity demo_admbill so item checks on it
 * are enforced, and removeMenus deletes the menu rows after every test. Several assertions rely on
 * null versus empty results to tell users with no group apart from admins holding nothing.
 */
package kd.bos.permission.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class AdminPermCacheTest {
    private static final String LADDER = "15=QTSHP67U2";
    /**
     * ITEM and ITEM2 are the two items ladderMenus binds to demo_admbill; an id such as "UNBOUND"
     * has no binding.
     */
    private static final String ITEM = "47150e89000000ac";
    private static final String ITEM2 = "4715a0df000000ac";
    /**
     * Resolved once from the same code "30" that base() and group() write into fadmintype.
     */
    private static final AdminType T30 = AdminType.getAdminType("30");

    // New admin model, one enabled scheme (type 30), groups 7201 (level 1) > 7202 > 7203.
    private static void base(long user) {
        TestSupport.login(user);
        TestSupport.clear("t_perm_oldadminenable", "t_perm_adminscheme", "t_perm_adminschemeentry", "t_perm_adminschemedetail",
                "t_perm_admingroup", "t_perm_useradmingroup", "t_perm_admingroupfunperm", "t_perm_admingroupapp",
                "t_perm_admingroupbizunit", "t_perm_admingrouporg", "t_perm_admindomainrange", "t_perm_admindomain", "t_perm_admin",
                "t_perm_adminappentry", "t_smc_disabledapp");
        // The flag row is written before the cached flag is cleared so the next read reloads '0';
        // without the clear, a '1' cached by the old-model test would keep later tests in the old
        // model.
        TestSupport.insert("INSERT INTO t_perm_oldadminenable (fid, fenable) VALUES (1, '0')");
        CacheMrg.clearHasEnableOldAdmin();
        TestSupport.insert("INSERT INTO t_perm_adminscheme (fid, fenable) VALUES (7001, '1')");
        // Entry 7101 is the type-30 scheme entry that schemePerm attaches every detail row to.
        TestSupport.insert("INSERT INTO t_perm_adminschemeentry (fid, fentryid, fadmintype) VALUES (7001, 7101, 30)");
        // 7201 has parent 0 and level 1, so it heads the chain; tests put a user there for the
        // super-admin cases.
        group(7201, 0, 1);
        group(7202, 7201, 2);
        group(7203, 7202, 3);
    }

    private static void group(long id, long parent, int level) {
        TestSupport.insert("INSERT INTO t_perm_admingroup (fid, fparentid, flevel, fadmintype, fadminscheme, fisdomain) VALUES (?, ?, ?, 30, 7001, '0')",
                id, parent, level);
    }

    private static void member(long user, long group) {
        // fid is built as user * 10000 + group, e.g. user 7301 in group 7203 gives 73017203, so
        // adding the same pair twice repeats the fid.
        TestSupport.insert("INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (?, ?, ?)", user * 10000 + group, user, group);
    }

    private static void funPerm(long group, String app, String entity, String item) {
        // Ids come from key_seq, so the same app, entity and item can be granted to several groups
        // without choosing ids.
        TestSupport.insert("INSERT INTO t_perm_admingroupfunperm (fid, fusergroupid, fappid, fentitynum, fpermitemid) VALUES (NEXT VALUE FOR key_seq, ?, ?, ?, ?)",
                group, app, entity, item);
    }

    // A virtual-admin (scheme detail) grant of admin type 30.
    private static void schemePerm(String app, String entity, String item) {
        TestSupport.insert("INSERT INTO t_perm_adminschemedetail (fentryid, fdetailid, fbizappid, fentitynum, fpermitemid) VALUES (7101, NEXT VALUE FOR key_seq, ?, ?, ?)",
                app, entity, item);
    }

    private static void range(String table, long group, long... orgs) {
        for (long org : orgs) {
            // The table name is spliced into the statement text while group and org are bound;
            // only t_perm_admingroupbizunit and t_perm_admingrouporg are passed.
            TestSupport.insert("INSERT INTO " + table + " (fid, fusergroupid, forgid) VALUES (NEXT VALUE FOR key_seq, ?, ?)", group, org);
        }
    }

    private static void groupApps(long group, String... apps) {
        for (String app : apps) {
            TestSupport.insert("INSERT INTO t_perm_admingroupapp (fid, fusergroupid, fappid) VALUES (NEXT VALUE FOR key_seq, ?, ?)", group, app);
        }
    }

    // Menus of app "ladder" on entity demo_admbill of that app, which binds ITEM and ITEM2.
    private static void ladderMenus(String... menuRows) {
        // Removing earlier rows first lets the helper run more than once without leaving duplicate
        // entity, form or binding rows.
        TestSupport.insert("DELETE FROM t_meta_formdesign WHERE fnumber = 'demo_admbill'");
        TestSupport.insert("DELETE FROM t_meta_entitydesign WHERE fid = 'EDADM'");
        TestSupport.insert("DELETE FROM t_perm_functionperm WHERE fentitytypeid = 'demo_admbill'");
        TestSupport.insert("INSERT INTO t_meta_entitydesign (fid, fnumber, fbizappid) VALUES ('EDADM', 'demo_admbill', ?)", LADDER);
        TestSupport.insert("INSERT INTO t_meta_formdesign (fid, fnumber, fentityid, fbizappid) VALUES ('FDADM', 'demo_admbill', 'EDADM', ?)", LADDER);
        TestSupport.insert("INSERT INTO t_perm_functionperm (fentitytypeid, fpermitemid) VALUES ('demo_admbill', ?), ('demo_admbill', ?)", ITEM, ITEM2);
        // id, permission item, show parameter type, params
        for (int i = 0; i < menuRows.length; i += 4) {
            // Every menu is written with fappid 'ladder', form demo_admbill and the same fseq of
            // 1.
            TestSupport.insert("INSERT INTO t_meta_menuruntime (fid, fappid, fformid, fpermission, fparamtype, fparams, fseq) VALUES (?, 'ladder', 'demo_admbill', ?, ?, ?, 1)",
                    menuRows[i], menuRows[i + 1], menuRows[i + 2], menuRows[i + 3]);
        }
    }

    // other tests read the apps' menus
    @AfterEach
    void removeMenus() {
        // M7307 is deleted by id because its form is perm_admintype, which the form filter alone
        // would not match.
        TestSupport.insert("DELETE FROM t_meta_menuruntime WHERE fformid = 'demo_admbill' OR fid = 'M7307'");
    }

    private static Set<String> set(String... values) {
        // Converts to a HashSet so assertions ignore order and duplicates.
        return new HashSet<>(Arrays.asList(values));
    }

    private static Map<String, Object> oldModel() {
        // Only enableOldAdmin is set; the menu test adds adminType, isAdmintype and isSuperAdmin
        // to the returned map.
        Map<String, Object> map = new HashMap<>();
        map.put("enableOldAdmin", true);
        return map;
    }

    // J06: apps an admin may use come from the nearest group of its chain with function perms
    @Test
    void appsOfAnAdminComeFromItsGroups() {
        base(7301L);
        member(7301, 7203);
        // 7203 holds no grants, so the lookup climbs to 7202; the third expected id is returned
        // although no group grants it.
        funPerm(7202, "APP1", "bill1", ITEM);
        funPerm(7202, "APP2", "bill2", ITEM);
        assertEquals(set("APP1", "APP2", "L+YYPU4WNDE"), new HashSet<>(AdminPermCache.getHasPermAppIds(7301L, null)));
        // 7399 belongs to no group, so the result is an empty list rather than null.
        assertTrue(AdminPermCache.getHasPermAppIds(7399L, null).isEmpty());
    }

    // J06: super admins, groups without perms and the old model take the virtual-admin apps; user 1 gets one more
    @Test
    void virtualAdminAppsStandInWhereGroupsHaveNone() {
        base(7302L);
        schemePerm("VAPP", "bill1", ITEM);
        member(1, 7201);
        member(7302, 7202);
        funPerm(7201, "ROOTAPP", "bill1", ITEM);
        // User 1 sits in the top group 7201, yet ROOTAPP granted there is absent; the result is
        // the scheme app VAPP plus two ids no grant names.
        assertEquals(set("VAPP", "3CW96DYJ=WK3", "L+YYPU4WNDE"), new HashSet<>(AdminPermCache.getHasPermAppIds(1L, null)));
        // 7302's own group 7202 has no grants and ROOTAPP from 7201 is again absent, leaving VAPP
        // and one extra id.
        assertEquals(set("VAPP", "L+YYPU4WNDE"), new HashSet<>(AdminPermCache.getHasPermAppIds(7302L, null)));
        // getAdminHasPermAppIds returns VAPP alone, so the extra id is added only by
        // getHasPermAppIds.
        assertEquals(set("VAPP"), new HashSet<>(AdminPermCache.getAdminHasPermAppIds(7302L)));
        // 7303 has only an old-model admin row and no group membership; the oldModel parameter
        // makes it resolve to the same VAPP set.
        TestSupport.insert("INSERT INTO t_perm_admin (fid, fuserid, fadmintype, ftype) VALUES ('OA7303', 7303, 30, '20')");
        assertEquals(set("VAPP", "L+YYPU4WNDE"), new HashSet<>(AdminPermCache.getHasPermAppIds(7303L, oldModel())));
    }

    // J06: a domain group leaving its domain takes the domain's apps plus the virtual-admin apps
    @Test
    void domainGroupTakesTheDomainApps() {
        base(7304L);
        schemePerm("VAPP", "bill1", ITEM);
        TestSupport.insert("INSERT INTO t_perm_admindomain (fid, fnumber, fenable) VALUES (7501, 'D1', '1')");
        // Domain 7501 is enabled and its range names app DAPP on entity bill1.
        TestSupport.insert("INSERT INTO t_perm_admindomainrange (fid, fentryid, fappid, fentitynum) VALUES (7501, 7502, 'DAPP', 'bill1')");
        // Group 7204 sits under 7201 at level 2 with fisdomain '1' and points at domain 7501.
        TestSupport.insert("INSERT INTO t_perm_admingroup (fid, fparentid, flevel, fadmintype, fadminscheme, fisdomain, fdomainid) VALUES (7204, 7201, 2, 30, 7001, '1', 7501)");
        member(7304, 7204);
        // With T30 passed explicitly the result is DAPP and VAPP, without the extra id that
        // getHasPermAppIds adds.
        assertEquals(set("DAPP", "VAPP"), new HashSet<>(AdminPermCache.getAdminHasPermAppIds(7304L, T30)));
    }

    // J07: menus bound to an item the admin's groups lack are hidden
    @Test
    void menusWithoutTheAdminsItemAreHidden() {
        base(7305L);
        // MA has no item and list type; MB is bound to ITEM2 with list type.
        ladderMenus("MA", null, "ListShowParameter", null, "MB", ITEM2, "ListShowParameter", null);
        member(7305, 7202);
        funPerm(7202, LADDER, "demo_admbill", ITEM);
        // 7202 grants ITEM but not ITEM2, so only MB is hidden while MA stays visible.
        assertEquals(Collections.singletonList("MB"), AdminPermCache.getAdminNoPermMenuIds(7305L, LADDER, null));
        // A non-member and an unknown app both give null, unlike the empty list a member with
        // nothing hidden gets in the base-app test.
        assertNull(AdminPermCache.getAdminNoPermMenuIds(7399L, LADDER, null));
        assertNull(AdminPermCache.getAdminNoPermMenuIds(7305L, "NOAPP", null));
    }

    // J07: the menu's item, or the default item of its show type, is checked; super-admin-only menus are hidden
    @Test
    void menuItemRulesAndSuperAdminOnlyMenus() {
        base(7306L);
        // Removes any row with that id so it can be re-inserted under demo_admbill, where
        // removeMenus deletes it after the test.
        TestSupport.insert("DELETE FROM t_meta_menuruntime WHERE fid = '18XQ/L5XWABD'");
        ladderMenus("M1", ITEM2, "ListShowParameter", null, "M2", null, "BillShowParameter", null,
                "M3", null, "ListShowParameter", "{\"superAdminOnlyUse\":\"true\"}",
                "18XQ/L5XWABD", ITEM2, "ListShowParameter", "{\"superAdminOnlyUse\":\"true\"}");
        member(7306, 7202);
        funPerm(7202, LADDER, "demo_admbill", ITEM);
        // M2's default bill item is not bound to the entity, so it is shown; the admin menu is never hidden
        assertEquals(Arrays.asList("M1", "M3"), AdminPermCache.getAdminNoPermMenuIds(7306L, LADDER, null));
        // the old model checks the virtual-admin grants instead; a super admin sees super-admin-only menus
        schemePerm(LADDER, "demo_admbill", ITEM2);
        Map<String, Object> param = oldModel();
        param.put("adminType", T30);
        param.put("isAdmintype", true);
        param.put("isSuperAdmin", true);
        // M1 is now visible through the ITEM2 scheme grant, and M3 is the only menu still hidden.
        assertEquals(Collections.singletonList("M3"), AdminPermCache.getAdminNoPermMenuIds(7306L, LADDER, param));
    }

    // J07: admins other than 10 never see the fixed admin menus of the base app
    @Test
    void fixedBaseMenusAreHiddenFromOtherAdmins() {
        base(7307L);
        // M7307 is an extra base-app menu on form perm_admintype; it does not appear in the hidden
        // set below.
        TestSupport.insert("INSERT INTO t_meta_menuruntime (fid, fappid, fformid, fseq) VALUES ('M7307', 'base', 'perm_admintype', 9)");
        member(7307, 7202);
        member(10, 7202);
        // 7307 gets the three fixed ids hidden, compared as a set so order does not matter.
        assertEquals(set("/SLXJ2Z=GE0J", "/SLXK+KV6J9S", "/SLXLT9=3VCC"),
                new HashSet<>(AdminPermCache.getAdminNoPermMenuIds(7307L, AdminPermCache.APPID_BASE, null)));
        // User 10 in the same group gets an empty list, not null.
        assertEquals(Collections.emptyList(), AdminPermCache.getAdminNoPermMenuIds(10L, AdminPermCache.APPID_BASE, null));
    }

    // J08: an admin holds the items its group grants; unbound items need no grant
    @Test
    void adminFunctionPermComesFromItsGroup() {
        base(7308L);
        // No menu rows; this only binds ITEM and ITEM2 to demo_admbill so item checks on it apply.
        ladderMenus();
        member(7308, 7203);
        funPerm(7202, LADDER, "demo_admbill", ITEM);
        // ITEM is granted on 7202 and reached by climbing from 7308's group 7203.
        assertTrue(AdminPermCache.checkAdminPerm(7308L, LADDER, "demo_admbill", ITEM));
        // ITEM2 is bound to the entity but granted nowhere in the chain, so the check fails.
        assertFalse(AdminPermCache.checkAdminPerm(7308L, LADDER, "demo_admbill", ITEM2));
        // UNBOUND has no binding on demo_admbill, so no grant is needed and the check passes.
        assertTrue(AdminPermCache.checkAdminPerm(7308L, LADDER, "demo_admbill", "UNBOUND"));
        assertFalse(AdminPermCache.checkAdminPerm(7399L, LADDER, "demo_admbill", ITEM));
        // With ENTITY_ADMIN as the entity, the item check passes even for ITEM2, which the plain
        // check rejected.
        assertTrue(AdminPermCache.checkAdminPermItem(7308L, LADDER, AdminPermCache.ENTITY_ADMIN, ITEM2));
        // Reads 7202's own grants on that entity, giving just ITEM.
        assertEquals(set(ITEM), AdminPermCache.getEntityAdminPerm(7202L, LADDER, "demo_admbill"));
        // Counts only 7203's own rows without climbing; its grant-holding parent does not count,
        // so the result is 0.
        assertEquals(0, AdminPermCache.countEntityAdminGroupPerm(7203L));
    }

    // J08: only the nearest group with grants decides; a chain without grants asks the virtual admin
    @Test
    void groupCheckStopsAtTheNearestGrantingGroup() {
        base(7309L);
        ladderMenus();
        funPerm(7203, LADDER, "bill9", ITEM);
        funPerm(7202, LADDER, "demo_admbill", ITEM);
        schemePerm(LADDER, "demo_admbill", ITEM2);
        // 7203 holds a grant, on bill9, so it decides alone and 7202's demo_admbill grant of ITEM
        // is never reached.
        assertFalse(AdminPermCache.checkAdminGroupHasPermItem(7203L, LADDER, "demo_admbill", ITEM, T30));
        assertTrue(AdminPermCache.checkAdminGroupHasPermItem(7202L, LADDER, "demo_admbill", ITEM, T30));
        // With every grant removed, no group in the chain decides, so the check falls back to the
        // type-30 scheme details.
        TestSupport.clear("t_perm_admingroupfunperm");
        // The scheme grants ITEM2 on demo_admbill, so this passes while ITEM below fails.
        assertTrue(AdminPermCache.checkAdminGroupHasPermItem(7203L, LADDER, "demo_admbill", ITEM2, T30));
        assertFalse(AdminPermCache.checkAdminGroupHasPermItem(7203L, LADDER, "demo_admbill", ITEM, T30));
        // Checks the scheme directly with a null last argument: true for LADDER, false for an app
        // with no detail row.
        assertTrue(AdminSchemeHelper.checkVirtualAdminPerm(T30, LADDER, "demo_admbill", null));
        assertFalse(AdminSchemeHelper.checkVirtualAdminPerm(T30, "NOAPP", "demo_admbill", null));
    }

    // J08: an admin's system perms as maps and as joined keys; none without groups
    @Test
    void adminSysPermMaps() {
        base(7310L);
        member(7310, 7203);
        // 7311 is in 7202, and no group in its chain holds a grant.
        member(7311, 7202);
        funPerm(7203, LADDER, "demo_admbill", ITEM);
        funPerm(7203, LADDER, "demo_admbill", ITEM2);
        funPerm(7203, "OUTAPP", "bill9", ITEM);
        // the host checks the admin first, which loads the user's groups into the cache these calls read
        assertTrue(PermissionServiceHelper.isAdminUser(7310L) && PermissionServiceHelper.isAdminUser(7311L));
        // Nested map of app to entity to item list; 7310's three rows on 7203 give two apps.
        Map<String, Map<String, List<String>>> perm = AdminPermCache.getAdminSysPerm(7310L);
        assertEquals(set(LADDER, "OUTAPP"), perm.keySet());
        assertEquals(set(ITEM, ITEM2), new HashSet<>(perm.get(LADDER).get("demo_admbill")));
        Map<String, Object> two = AdminPermCache.getAdminSysPermTwoMap(7310L);
        // OUTAPP's bill9 grant appears in the nested map above but in neither of the two flat
        // maps.
        assertEquals(Collections.singletonMap(LADDER, set("demo_admbill")), two.get("adminSysAppEntSetMap"));
        assertEquals(Collections.singletonMap("demo_admbill", set(ITEM, ITEM2)), two.get("adminSysEntPermItemSetMap"));
        // Null for a user in no group, but an empty map for 7311, an admin whose chain grants
        // nothing.
        assertNull(AdminPermCache.getAdminSysPerm(7399L));
        assertTrue(AdminPermCache.getAdminSysPerm(7311L).isEmpty());
        // Each key joins app, entity and item with no separator, e.g. "OUTAPPbill9" followed by
        // ITEM.
        assertEquals(set(LADDER + "demo_admbill" + ITEM, LADDER + "demo_admbill" + ITEM2, "OUTAPPbill9" + ITEM),
                AdminPermCache.getAdminFunPermInfoWithoutDim(7310L, null));
        // Once the scheme grants VAPP, 7311's grant-free chain resolves through the scheme, giving
        // one joined key.
        schemePerm("VAPP", "bill1", ITEM);
        assertEquals(set("VAPPbill1" + ITEM), AdminPermCache.getAdminFunPermInfoWithoutDim(7311L, null));
    }

    // J09: an admin's org range is the nearest non-empty range of its chain, per view
    @Test
    void adminOrgRangeClimbsToTheNearestRange() {
        base(7312L);
        member(7312, 7203);
        // Business-unit ranges sit on 7202 and the org range on 7312's own group 7203.
        range("t_perm_admingroupbizunit", 7202, 100001L, 100002L);
        range("t_perm_admingrouporg", 7203, 100003L);
        // With view "15", 7203 has no rows in the business-unit table, so the lookup climbs to
        // 7202 and finds 100001 and 100002.
        HasPermOrgResult bizUnits = AdminPermCache.getAdminChargeOrgRange(7312L, "15");
        assertFalse(bizUnits.hasAllOrgPerm());
        assertEquals(set("100001", "100002"), strings(bizUnits.getHasPermOrgs()));
        // With view "01" the org table is read, where 7203 itself holds 100003, so no climbing
        // happens.
        assertEquals(Collections.singletonList(100003L), AdminPermCache.getAdminChargeOrgRange(7312L, "01").getHasPermOrgs());
        // A non-member gets a result with no full-range flag and an empty list, not null.
        HasPermOrgResult none = AdminPermCache.getAdminChargeOrgRange(7399L, "15");
        assertFalse(none.hasAllOrgPerm());
        assertTrue(none.getHasPermOrgs().isEmpty());
    }

    // J09: super admins and chains without any range hold all orgs; a broken chain throws
    @Test
    void fullOrgRangeAndBrokenChains() {
        base(7313L);
        member(7313, 7201);
        member(7314, 7202);
        // 7313 sits in the top group, so it holds every org without any range rows.
        assertTrue(AdminPermCache.getAdminChargeOrgRange(7313L, "15").hasAllOrgPerm());
        // No group in 7314's chain has range rows, so it too holds every org.
        assertTrue(AdminPermCache.getAdminChargeOrgRange(7314L, "15").hasAllOrgPerm());
        // Parent 7299 does not exist, so climbing from group 7205 cannot reach a top group and the
        // lookup throws.
        TestSupport.insert("INSERT INTO t_perm_admingroup (fid, fparentid, flevel, fadmintype, fadminscheme) VALUES (7205, 7299, 2, 30, 7001)");
        member(7315, 7205);
        assertThrows(KDBizException.class, () -> AdminPermCache.getAdminChargeOrgRange(7315L, "15"));
    }

    // J10: an admin's app range is the nearest group app range; a chain without one means all apps
    @Test
    void adminAppRangeComesFromGroupApps() {
        base(7316L);
        member(7316, 7203);
        member(7317, 7202);
        // App ranges sit only on 7202; 7203 has none of its own.
        groupApps(7202, LADDER, "0XWTKVOQW+ML");
        // Checking both users first loads their groups into the cache the range calls read.
        assertTrue(PermissionServiceHelper.isAdminUser(7316L) && PermissionServiceHelper.isAdminUser(7317L));
        // 7316 climbs from 7203 to 7202 and gets both apps.
        assertEquals(set(LADDER, "0XWTKVOQW+ML"), new HashSet<>(AdminPermCache.getAdminChargeAppRange(7316L)));
        assertTrue(AdminPermCache.getAdminChargeAppRange(7399L).isEmpty());
        // Marks the second app disabled; getAdminApps then drops it while the range above still
        // listed it.
        TestSupport.insert("INSERT INTO t_smc_disabledapp (fappid) VALUES ('0XWTKVOQW+ML')");
        AdminAppResult apps = AdminPermCache.getAdminApps(7316L);
        assertEquals(Collections.singletonList(LADDER), apps.getAppIds());
        TestSupport.clear("t_perm_admingroupapp");
        // With no app ranges left, 7317's range covers all apps; containsAll only asserts two of
        // them, since the list may hold more.
        assertTrue(AdminPermCache.getAdminChargeAppRange(7317L).containsAll(Arrays.asList(LADDER, AdminPermCache.APPID_BASE)));
    }

    // J10: in the old model an admin without app entries inherits its parent admin's apps
    @Test
    void oldModelChargeAppsComeFromTheParentAdmin() {
        base(7318L);
        // Switches to the old model; the cached flag from base() must be cleared again or the '0'
        // it saw would stay in use.
        TestSupport.insert("UPDATE t_perm_oldadminenable SET fenable = '1'");
        CacheMrg.clearHasEnableOldAdmin();
        // OA2 for user 7318 is a child of OA1 for user 7319.
        TestSupport.insert("INSERT INTO t_perm_admin (fid, fuserid, fadmintype, ftype, fparentid) VALUES ('OA1', 7319, 30, '20', NULL), ('OA2', 7318, 30, '20', 'OA1')");
        // Only OA1 has an app entry, so 7318 can get LADDER only through its parent.
        TestSupport.insert("INSERT INTO t_perm_adminappentry (fid, fentryid, fappid) VALUES ('OA1', 'OE1', ?)", LADDER);
        assertEquals(Collections.singletonList(LADDER), AdminPermCache.getAdminChargeApps(7318L, null));
        // A user with no old-model admin row gets an empty list, not null.
        assertTrue(AdminPermCache.getAdminChargeApps(7399L, null).isEmpty());
    }

    /**
     * Turns Long ids into strings so they compare with a set built by set(); order and duplicates
     * are dropped.
     */
    private static Set<String> strings(List<Long> ids) {
        Set<String> set = new HashSet<>();
        for (Long id : ids) {
            set.add(String.valueOf(id));
        }
        return set;
    }
}

