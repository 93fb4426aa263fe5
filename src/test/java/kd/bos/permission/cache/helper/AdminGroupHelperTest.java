/*
 * Tests admin-group lookups over a four-group tree: 901 is the root, with children 902 and 904,
 * and 903 sits under 902. All groups belong to enabled scheme 25, and 902 and 903 share the name
 * "Sales". setUp rebuilds the groups and the scheme, and each test adds the memberships it needs
 * through members. Later assertions rely on what earlier calls leave behind. The admin cache only
 * reports extra users after isAdminUser has run. The picker call writes root ids into the caller's
 * exclude set. groupPermissionGuard places a stub form view in the session so the permission check
 * can read its page cache.
 */
package kd.bos.permission.cache.helper;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.model.perm.AdmGroup;

class AdminGroupHelperTest {
    @BeforeEach
    void setUp() {
        TestSupport.clear("t_perm_admingroup", "t_perm_admingroup_l", "t_perm_useradmingroup", "t_perm_admingroupadduser",
                "t_perm_adminscheme", "t_perm_admingroupbizunit", "t_perm_admingrouporg", "t_perm_oldadminenable");
        TestSupport.login(2501L);
        // This runs before the '0' row below is inserted, so the old-admin setting comes from this
        // test's row rather than anything CacheMrg kept from an earlier test.
        CacheMrg.clearHasEnableOldAdmin();
        TestSupport.insert("INSERT INTO t_perm_oldadminenable (fid, fenable) VALUES (1, '0')");
        TestSupport.insert("INSERT INTO t_perm_adminscheme (fid, fenable) VALUES (25, '1')");
        // The long numbers mirror the parent links: A is the root, A.B and A.D are its children,
        // and A.B.C sits under A.B.
        group(901, 0, 1, "A", "Root");
        group(902, 901, 2, "A.B", "Sales");
        group(903, 902, 3, "A.B.C", "Sales");
        group(904, 901, 2, "A.D", "Stock");
    }

    private static void group(long id, long parent, int level, String longNumber, String name) {
        // Every group is scheme 25, admin type 20 and not a leaf, and fnumber is set to the long
        // number, so number lookups match strings like "A.D".
        TestSupport.insert("INSERT INTO t_perm_admingroup (fid, fparentid, flevel, flongnumber, fnumber, fname, fadminscheme,"
                + " fadmintype, fisleaf) VALUES (?, ?, ?, ?, ?, ?, 25, 20, '0')", id, parent, level, longNumber, longNumber, name);
        TestSupport.insert("INSERT INTO t_perm_admingroup_l (fid, fpkid, flocaleid, fname) VALUES (?, ?, 'zh_CN', ?)", id,
                "l" + id, name);
    }

    private static void members(String table, long groupId, long... users) {
        // The admin table keys the group as fadmingroupid, while the added-user table uses
        // fusergroupid.
        String column = table.equals("t_perm_useradmingroup") ? "fadmingroupid" : "fusergroupid";
        for (long user : users) {
            // Row ids combine group and user, for example group 902 with user 2501 gives 90201.
            // The ids stay distinct as long as user ids differ in their last two digits within a
            // group.
            TestSupport.insert("INSERT INTO " + table + " (fid, " + column + ", fuserid) VALUES (?, ?, ?)", groupId * 100 + user % 100,
                    groupId, user);
        }
    }

    private static Set<Long> ids(Set<AdmGroup> groups) {
        // Reduces groups to a sorted id set, so assertions compare ids regardless of the AdmGroup
        // objects' equality.
        return groups.stream().map(AdmGroup::getId).collect(Collectors.toCollection(TreeSet::new));
    }

    // J25: admins and added users of admin groups, and a group's superiors by long number
    @Test
    void membersAndSuperiors() {
        members("t_perm_useradmingroup", 902, 2501, 2502);
        members("t_perm_admingroupadduser", 902, 2503);
        members("t_perm_admingroupadduser", 904, 2504);
        // Only rows in t_perm_useradmingroup count as admins. The added user 2503 is left out.
        assertEquals(new HashSet<>(Arrays.asList(2501L, 2502L)), AdminGroupHelper.getAdminUserIds(902L));
        // Admins are not inherited: 903 sits under 902 yet has none.
        assertTrue(AdminGroupHelper.getAdminUserIds(903L).isEmpty());
        // With true the added users are merged in, so 904, which has only an added user, still
        // gets an entry.
        Map<Long, Set<Long>> withAdded = AdminGroupHelper.getAdmGrpUserIdSetMap(new HashSet<>(Arrays.asList(902L, 904L)), true);
        assertEquals(new HashSet<>(Arrays.asList(2501L, 2502L, 2503L)), withAdded.get(902L));
        assertEquals(Collections.singleton(2504L), withAdded.get(904L));
        assertEquals(Collections.singleton(2503L), AdminGroupHelper.getAdmOrgAddUserIds(902L));

        // Superiors follow the long-number prefixes, A.B.C giving A and A.B. Root 901 has none and
        // gets no entry at all.
        Map<Long, Set<Long>> supers = AdminGroupHelper.getGrpIdAllSuper(new HashSet<>(Arrays.asList(903L, 901L)), false);
        assertEquals(new HashSet<>(Arrays.asList(901L, 902L)), supers.get(903L));
        assertNull(supers.get(901L));
        // Passing true adds the group itself to its superiors.
        assertEquals(new HashSet<>(Arrays.asList(901L, 902L, 903L)),
                AdminGroupHelper.getGrpIdAllSuper(Collections.singleton(903L), true).get(903L));
        assertEquals(new HashSet<>(Arrays.asList(901L, 902L, 903L, 904L)), AdminGroupHelper.getAllAdminGrpIdSet());
    }

    // J25: an admin's extra users are the added users of the groups cached for the admin
    @Test
    void adminExtraUsers() {
        members("t_perm_useradmingroup", 902, 2501);
        members("t_perm_useradmingroup", 904, 2501);
        members("t_perm_admingroupadduser", 902, 2503);
        members("t_perm_admingroupadduser", 904, 2504);
        members("t_perm_admingroupadduser", 903, 2505);
        // This call comes before isAdminUser, and the empty result shows the extra users are not
        // there until that call fills the cache.
        assertTrue(AdminPermCache.getAdminExtraUser(2501L).isEmpty());
        assertTrue(AdminUserCache.isAdminUser("2501"));
        // Only added users of 2501's own groups 902 and 904 count. 2505, added under 903, is left
        // out even though 903 is a child of 902.
        assertEquals(new TreeSet<>(Arrays.asList(2503L, 2504L)), new TreeSet<>(AdminPermCache.getAdminExtraUser(2501L)));
    }

    // J25: group details, and groups looked up by id, number or name
    @Test
    void groupInfoAndLookups() {
        AdmGroup sales = AdminGroupHelper.getAdmGroupInfoMap(Collections.singleton(902L)).get(902L);
        assertEquals("Sales", sales.getName());
        assertEquals(Long.valueOf(901), sales.getParent());
        assertEquals(Integer.valueOf(2), sales.getLevel());
        assertEquals(Long.valueOf(25), sales.getAdminScheme());
        assertEquals(4, AdminGroupHelper.getAdmGroupMap().size());

        // Lookup by name groups every match under one key, so both "Sales" groups come back.
        assertEquals(new TreeSet<>(Arrays.asList(902L, 903L)),
                ids(AdminGroupHelper.getAdminGrpMap(Collections.singleton("Sales"), "name").get("Sales")));
        // "X" matches no number, and the test only checks the entry for "A.D".
        assertEquals(Collections.singleton(904L),
                ids(AdminGroupHelper.getAdminGrpMap(new HashSet<>(Arrays.asList("A.D", "X")), "number").get("A.D")));
        // The "id" lookup keys results by the id string as passed.
        assertEquals(Collections.singleton("903"), AdminGroupHelper.getAdminGrpMap(Collections.singleton("903"), "id").keySet());
        // An unknown lookup type gives an empty map.
        assertTrue(AdminGroupHelper.getAdminGrpMap(Collections.singleton("903"), "other").isEmpty());

        // Of the two "Sales" groups, 902 wins because its number A.B sorts before A.B.C.
        assertEquals(Long.valueOf(902), AdminGroupHelper.getNumSmallest(Collections.singleton("Sales")).getId());
        // Both an unmatched name and a null set give null rather than throwing.
        assertNull(AdminGroupHelper.getNumSmallest(Collections.singleton("None")));
        assertNull(AdminGroupHelper.getNumSmallest(null));
    }

    // J25: a user's groups of the enabled scheme; the picker list leaves out the root groups
    @Test
    void userGroupsAndPicker() {
        members("t_perm_useradmingroup", 903, 2501);
        members("t_perm_useradmingroup", 904, 2501);
        // Keys are the numbers of the groups 2501 administers.
        assertEquals(new HashSet<>(Arrays.asList("A.B.C", "A.D")), AdminGroupHelper.getAdmGrpMap(2501L, "number").keySet());
        assertTrue(AdminGroupHelper.getAdmGrpMap(2502L, "number").isEmpty());
        TestSupport.clear("t_perm_adminscheme");
        // With no scheme row left, no scheme is enabled, and the same user's groups no longer
        // count.
        assertTrue(AdminGroupHelper.getAdmGrpMap(2501L, "number").isEmpty());

        Set<Long> exclude = new HashSet<>(Collections.singleton(904L));
        // 904 is excluded by the caller and root 901 is left out, leaving 902 and 903, which share
        // the single key "Sales".
        assertEquals(Collections.singleton("Sales"), AdminGroupHelper.getAdmGrpF7Map("name", exclude).keySet());
        // The call writes the root id into the caller's exclude set, so the set grows from {904}
        // to {901, 904}.
        assertEquals(new HashSet<>(Arrays.asList(901L, 904L)), exclude);
    }

    // J25: the business unit or org range of admin groups
    @Test
    void bizUnitOrOrgRange() {
        TestSupport.insert("INSERT INTO t_perm_admingroupbizunit (fid, fusergroupid, forgid) VALUES (1, 902, 10), (2, 902, 11), (3, 904, 12)");
        TestSupport.insert("INSERT INTO t_perm_admingrouporg (fid, fusergroupid, forgid) VALUES (1, 902, 20)");
        // "15" reads t_perm_admingroupbizunit, returning 902's two org ids.
        assertEquals(Collections.singletonMap(902L, new HashSet<>(Arrays.asList(10L, 11L))),
                AdminGroupHelper.getBizunitOrOrgRangeMap("15", Collections.singleton(902L)));
        // With both arguments null the result has two groups. That matches the bizunit rows for
        // 902 and 904, not the org table, which holds only 902.
        assertEquals(2, AdminGroupHelper.getBizunitOrOrgRangeMap(null, null).size());
        // "01" reads t_perm_admingrouporg, and a null id set takes every group in it.
        assertEquals(Collections.singletonMap(902L, Collections.singleton(20L)), AdminGroupHelper.getBizunitOrOrgRangeMap("01", null));
    }

    // J25: a page may edit a visible group only when it is not one of its superiors; view any visible one
    @Test
    void groupPermissionGuard() {
        Map<String, String> cache = new HashMap<>();
        // The page cache stores JSON-like id arrays: 901 is a superior of the current user, and
        // 901 and 902 are visible.
        cache.put("superiorGroupIds", "[901]");
        cache.put("adminGroupCanSee", "[901,902]");
        // The check finds its view by page id in the session, so "page25" must be registered here
        // before the calls below.
        SessionManager.getCurrent().put("page25", view(cache::get));
        assertDoesNotThrow(() -> AdminGroupHelper.checkUserAdminGroupPerm("page25", 902L, "no", OperationStatus.EDIT));
        assertDoesNotThrow(() -> AdminGroupHelper.checkUserAdminGroupPerm("page25", 901L, "no", OperationStatus.VIEW));
        // Editing superior 901 fails, and the exception message is exactly the text passed in.
        assertEquals("no", assertThrows(KDBizException.class,
                () -> AdminGroupHelper.checkUserAdminGroupPerm("page25", 901L, "no", OperationStatus.EDIT)).getMessage());
        // 903 is not visible, an unknown page id has no view, and id 0 matches nothing, so each of
        // these throws.
        assertThrows(KDBizException.class, () -> AdminGroupHelper.checkUserAdminGroupPerm("page25", 903L, "no", OperationStatus.VIEW));
        assertThrows(KDBizException.class, () -> AdminGroupHelper.checkUserAdminGroupPerm("other", 902L, "no", OperationStatus.VIEW));
        assertThrows(KDBizException.class, () -> AdminGroupHelper.checkUserAdminGroupPerm("page25", 0L, "no", OperationStatus.VIEW));
        cache.remove("adminGroupCanSee");
        // Without the visible list even 902 cannot be viewed.
        assertThrows(KDBizException.class, () -> AdminGroupHelper.checkUserAdminGroupPerm("page25", 902L, "no", OperationStatus.VIEW));
    }

    private static IFormView view(IPageCache pageCache) {
        // Minimal view whose only real behaviour is returning the page cache. cache::get can serve
        // as the IPageCache because that interface has a single abstract method.
        return new IFormView() {
            @Override
            public void activate() {
            }

            @Override
            public IPageCache getPageCache() {
                return pageCache;
            }

            @Override
            public IFormView getViewNoPlugin(String pageId) {
                return null;
            }

            @Override
            public void sendFormAction(IFormView view) {
            }
        };
    }
}
