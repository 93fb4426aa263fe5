/*
 * Tests which admin scheme is enabled, its admin types, and the virtual admin users tagged with
 * those types. It also covers group-based admin types, contact binding and who counts as
 * administrator. setUp enables scheme 261 (types 10 and 20) and disables 262 (type 30), and only
 * entries 2611 and 2621 have details. Users 2601 to 2603 carry tags "10", "20 " and "30". Under an
 * ordinary scheme only types with details select users. Under the super scheme every entry selects
 * users and entity filters are ignored.
 */
package kd.bos.permission.cache.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.cache.util.AdminUtil;
import kd.bos.permission.cache.util.PermCommonUtil;

class AdminSchemeHelperTest {
    /**
     * Scheme id that, once enabled, makes isSuperAdminStrategy true.
     */
    private static final long SUPER_SCHEME = 586817719983145984L;

    @BeforeEach
    void setUp() {
        TestSupport.clear("t_perm_adminscheme", "t_perm_adminschemeentry", "t_perm_adminschemedetail", "t_perm_useradmintag",
                "t_perm_admingroup", "t_perm_useradmingroup", "t_perm_oldadminenable");
        TestSupport.insert("DELETE FROM t_sec_user WHERE fid BETWEEN 2601 AND 2609");
        TestSupport.insert("DELETE FROM t_sec_user_u WHERE fid BETWEEN 2601 AND 2609");
        TestSupport.login(2601L);
        TestSupport.insert("INSERT INTO t_perm_adminscheme (fid, fenable, fisallowbizoperate) VALUES (261, '1', '1'), (262, '0', '0')");
        // Entry 2611 (type 10) has detail bd_x and entry 2621 (type 30) has bd_y. Entry 2612 (type
        // 20) has no details.
        TestSupport.insert("INSERT INTO t_perm_adminschemeentry (fid, fentryid, fadmintype) VALUES (261, 2611, 10), (261, 2612, 20),"
                + " (262, 2621, 30)");
        TestSupport.insert("INSERT INTO t_perm_adminschemedetail (fentryid, fdetailid, fbizappid, fentitynum, fpermitemid)"
                + " VALUES (2611, 1, 'app1', 'bd_x', 'item1'), (2621, 2, 'app1', 'bd_y', 'item1')");
        for (long u = 2601; u <= 2603; u++) {
            // Each user gets phone "13" plus the id and a blank email, so only the phone counts as
            // a contact at first.
            TestSupport.insert("INSERT INTO t_sec_user (fid, fnumber, fenable, fphone, femail) VALUES (?, ?, '1', ?, ' ')", u,
                    "u" + u, "13" + u);
            TestSupport.insert("INSERT INTO t_sec_user_u (fid, fusername) VALUES (?, ?)", u, "name" + u);
            // 2602's tag has a trailing blank. The assertions below show it still matches "20".
            TestSupport.insert("INSERT INTO t_perm_useradmintag (fid, fadmintag, fuserid) VALUES (?, ?, ?)", u,
                    u == 2601 ? "10" : u == 2602 ? "20 " : "30", u);
        }
    }

    private static void group(long id, long scheme, int level, long adminType, long... users) {
        TestSupport.insert("INSERT INTO t_perm_admingroup (fid, fadminscheme, flevel, fadmintype) VALUES (?, ?, ?, ?)",
                id, scheme, level, adminType);
        for (long user : users) {
            // Membership ids are the group id times ten plus the user's last digit, for example
            // 2691 and 2601 give 26911.
            TestSupport.insert("INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (?, ?, ?)", id * 10 + user % 10,
                    user, id);
        }
    }

    private static String enable(long userId) {
        // Returns the stored enable flag, or null when the user row is absent.
        return DB.query(DBRoute.basedata, "SELECT fenable FROM t_sec_user WHERE fid = ?", new Object[] {userId},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    // J26: the enabled scheme, its admin types, and the virtual admin users of types with details
    @Test
    void enabledSchemeAndItsVirtualAdmins() {
        assertEquals(Long.valueOf(261), AdminSchemeHelper.getCurEnableSchemeId());
        assertEquals(new HashSet<>(Arrays.asList("10", "20")), AdminSchemeHelper.getCurEnableSchemeAdminTypeSet(null));
        assertEquals(Collections.singleton("30"), AdminSchemeHelper.getCurEnableSchemeAdminTypeSet(262L));
        // Only type 10 has details in 261, so only 2601 is returned and 2602 (type 20) is not.
        assertEquals(Collections.singleton(2601L), AdminSchemeHelper.getUserMapOfCurSchemTag(null, null, null).keySet());
        // bd_y belongs to scheme 262's type 30, giving 2603. Against the current scheme 261 the
        // same entity finds nobody.
        assertEquals(Collections.singleton(2603L), AdminSchemeHelper.getUserMapOfCurSchemTag(null, Collections.singleton("bd_y"), 262L).keySet());
        assertTrue(AdminSchemeHelper.getUserMapOfCurSchemTag(null, Collections.singleton("bd_y"), null).isEmpty());
        // Entries with details are collected across both schemes, whether enabled or not.
        assertEquals(new HashSet<>(Arrays.asList(2611L, 2621L)), AdminSchemeHelper.getNotOneBigSchemeEntryIdSet());

        // Null arguments mean the current scheme's users: 2601 is disabled and 2602, whose type
        // has no details, is untouched.
        AdminSchemeHelper.updateUserEnableStatus(null, "0", null);
        assertEquals(Arrays.asList("0", "1"), Arrays.asList(enable(2601), enable(2602)));

        TestSupport.clear("t_perm_adminscheme");
        // With no enabled scheme the id falls back to 0, and asking for scheme 0 gives no types.
        assertEquals(Long.valueOf(0), AdminSchemeHelper.getCurEnableSchemeId());
        assertTrue(AdminSchemeHelper.getCurEnableSchemeAdminTypeSet(0L).isEmpty());
    }

    // J26: under the super admin scheme every entry counts (without details), filtered by trimmed tag
    @Test
    void superAdminSchemeTakesEveryEntry() {
        TestSupport.insert("UPDATE t_perm_adminscheme SET fenable = '0'");
        TestSupport.insert("INSERT INTO t_perm_adminscheme (fid, fenable) VALUES (?, '1')", SUPER_SCHEME);
        TestSupport.insert("INSERT INTO t_perm_adminschemeentry (fid, fentryid, fadmintype) VALUES (?, 2631, 10), (?, 2632, 20)",
                SUPER_SCHEME, SUPER_SCHEME);
        assertTrue(PermCommonUtil.isSuperAdminStrategy());
        // Both entries count without details, and 2602's tag "20 " is trimmed to match type 20.
        assertEquals(new HashSet<>(Arrays.asList(2601L, 2602L)), AdminSchemeHelper.getUserMapOfCurSchemTag(null, null, null).keySet());
        // The entity filter bd_none matches no detail but is ignored under this scheme, so the tag
        // alone decides.
        assertEquals(Collections.singleton(2602L),
                AdminSchemeHelper.getUserMapOfCurSchemTag(Collections.singleton("20"), Collections.singleton("bd_none"), null).keySet());
        // Only users tagged "20" are disabled, so 2601 stays enabled.
        AdminSchemeHelper.updateUserEnableStatus(Collections.singleton("20"), "0", SUPER_SCHEME);
        assertEquals(Arrays.asList("1", "0"), Arrays.asList(enable(2601), enable(2602)));
    }

    // J26: the current user's admin type in the scheme; no group or no enabled scheme is a data error
    @Test
    void currentUserSchemeAdminType() {
        group(2691, 261, 1, 10, 2601);
        // 2601 belongs to a type 10 group of the enabled scheme 261, which also shows 261 is not
        // the super scheme.
        assertEquals(Long.valueOf(10), AdminSchemeHelper.getCurUserSchemeAdminType(null));
        assertFalse(PermCommonUtil.isSuperAdminStrategy());
        TestSupport.login(2602L);
        // 2602 has no admin group, and scheme 0 does not exist. Both cases throw instead of
        // returning null.
        assertThrows(KDBizException.class, () -> AdminSchemeHelper.getCurUserSchemeAdminType(261L));
        assertThrows(KDBizException.class, () -> AdminSchemeHelper.getCurUserSchemeAdminType(0L));
    }

    // J26: members of other types and of the top group of the given type
    @Test
    void transAndOtherAdminTypeUsers() {
        group(2691, 261, 1, 10, 2601);
        group(2692, 261, 2, 10, 2602);
        group(2693, 261, 2, 20, 2603);
        group(2694, 262, 2, 20, 2604);
        // 2601 comes from the level 1 group of type 10, and 2603 from the other type 20 in scheme
        // 261. 2602 (level 2, type 10) and 2604 (scheme 262) are left out.
        assertEquals(new HashSet<>(Arrays.asList(2601L, 2603L)), AdminSchemeHelper.getTransAndOtherAdminTypeUserIds(261L, 10L));
    }

    // J26: user names of admin tags (a stored tag may carry one trailing blank), and bound contacts
    @Test
    void tagUserNamesAndContacts() {
        Map<String, String> expected = new HashMap<>();
        expected.put("10", "name2601");
        expected.put("20", "name2602");
        // "40" has no tagged user and gets no entry.
        assertEquals(expected, AdminSchemeHelper.getAdminTypeUserNameMap(new HashSet<>(Arrays.asList("10", "20", "40"))));
        assertTrue(AdminSchemeHelper.getAdminTypeUserNameMap(null).isEmpty());

        // Scheme 261's virtual admins, 2601 and 2602, both start with a phone.
        assertTrue(AdminSchemeHelper.isAllVirAdminBindedContact(261L));
        TestSupport.insert("UPDATE t_sec_user SET fphone = ' ' WHERE fid = 2602");
        // A blank phone with a blank email counts as unbound.
        assertFalse(AdminSchemeHelper.isAllVirAdminBindedContact(261L));
        TestSupport.insert("UPDATE t_sec_user SET femail = 'a@b.c' WHERE fid = 2602");
        // An email alone is enough to count as bound.
        assertTrue(AdminSchemeHelper.isAllVirAdminBindedContact(261L));
        // Unknown scheme 263 and id 0 give false rather than true.
        assertFalse(AdminSchemeHelper.isAllVirAdminBindedContact(263L));
        assertFalse(AdminSchemeHelper.isAllVirAdminBindedContact(0L));
    }

    // J26: whether the super admin may do business operations, and who the super admin is
    @Test
    void adminUtil() {
        // Comes from the enabled scheme's fisallowbizoperate flag, which is '1' for 261.
        assertTrue(AdminUtil.isAllowAdminBizOperate());
        TestSupport.insert("INSERT INTO t_perm_oldadminenable (fid, fenable) VALUES (1, '0')");
        group(2691, 261, 1, 10, 1, 2605);
        group(2692, 261, 2, 10, 2606);
        // With old-admin mode off, the member of the top group is chosen. User 1 shares that group
        // with 2605 but loses to it.
        assertEquals(Long.valueOf(2605), AdminUtil.getAdministrator());
        TestSupport.insert("DELETE FROM t_perm_useradmingroup WHERE fuserid = 2605");
        // Once 2605 is removed, user 1 is the only member left and is returned.
        assertEquals(Long.valueOf(1), AdminUtil.getAdministrator());
        TestSupport.insert("UPDATE t_perm_oldadminenable SET fenable = '1'");
        TestSupport.insert("INSERT INTO t_perm_useradmintag (fid, fadmintag, fuserid) VALUES (1, '1', 2607)");
        // With old-admin mode on, the user tagged "1" is returned instead.
        assertEquals(Long.valueOf(2607), AdminUtil.getAdministrator());

        TestSupport.insert("UPDATE t_perm_adminscheme SET fisallowbizoperate = '0'");
        assertFalse(AdminUtil.isAllowAdminBizOperate());
        TestSupport.clear("t_perm_adminscheme");
        // With no enabled scheme the answer is false.
        assertFalse(AdminUtil.isAllowAdminBizOperate());
    }
}
