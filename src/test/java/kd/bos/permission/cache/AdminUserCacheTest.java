/*
 * Tests how AdminUserCache decides whether a user is an admin and of which type. setUp logs in
 * user 7001 and turns the old admin model off. It enables scheme 71 with group 711 (level 1, type
 * 10) and group 712 (level 2, type 20). group() and member() insert groups and user-to-group
 * links. The tests cover type lookups, level precedence, disabled schemes, the old model, and the
 * answer cache with its overrides.
 */
package kd.bos.permission.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.permission.model.AdminType;

class AdminUserCacheTest {
    @BeforeEach
    void setUp() {
        TestSupport.clear("t_perm_oldadminenable", "t_perm_adminscheme", "t_perm_adminschemeentry", "t_perm_admingroup",
                "t_perm_useradmingroup", "t_perm_admin");
        TestSupport.login(7001L);
        CacheMrg.clearHasEnableOldAdmin();
        TestSupport.insert("INSERT INTO t_perm_oldadminenable (fid, fenable) VALUES (1, '0')");
        TestSupport.insert("INSERT INTO t_perm_adminscheme (fid, fenable) VALUES (71, '1')");
        // The expected results map a type-10 group to AdminType.Administrator.
        group(711, 71, 1, 10);
        group(712, 71, 2, 20);
    }

    private static void group(long id, long scheme, int level, long adminType) {
        TestSupport.insert("INSERT INTO t_perm_admingroup (fid, fadminscheme, flevel, fadmintype) VALUES (?, ?, ?, ?)",
                id, scheme, level, adminType);
    }

    private static void member(long id, long userId, long groupId) {
        TestSupport.insert("INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (?, ?, ?)", id, userId,
                groupId);
    }

    // J04: which users are admins and of which type, from their admin groups
    @Test
    void adminTypeFromGroups() {
        member(1, 7001, 711);
        member(2, 7002, 712);
        assertTrue(AdminUserCache.isAdminUser("7001"));
        assertEquals(AdminType.Administrator, AdminUserCache.getAdminType("7001"));
        // User 7002's only group has type 20, so the virtual type for "20" comes back as "20".
        assertEquals("20", AdminUserCache.getVirtualType("7002", "20"));
        assertTrue(AdminUserCache.isAdminUser("7002", "20"));
        // For type 10, 7002 is not an admin, because no group of that type holds it.
        assertFalse(AdminUserCache.isAdminUser("7002", "10"));
        assertTrue(AdminUserCache.isAdminUser("7002", AdminType.getAdminType("20")));
        // User 7003 has no membership, so there is no admin flag and the type is null.
        assertFalse(AdminUserCache.isAdminUser("7003"));
        assertNull(AdminUserCache.getAdminType("7003"));
    }

    // J04: the lowest group level decides the type; groups of a disabled scheme count for nothing
    @Test
    void lowestLevelWinsAndDisabledSchemeIgnored() {
        // Scheme 72 is disabled with '0', so group 721 counts for nothing.
        TestSupport.insert("INSERT INTO t_perm_adminscheme (fid, fenable) VALUES (72, '0')");
        group(721, 72, 1, 10);
        // The level-2 membership is inserted first. The level-1 group still decides the type, so
        // insertion order does not matter.
        member(1, 7001, 712);
        member(2, 7001, 711);
        member(3, 7002, 721);
        assertEquals("10", AdminUserCache.getVirtualType("7001", "10"));
        assertEquals(AdminType.Administrator, AdminUserCache.getAdminType("7001"));
        assertFalse(AdminUserCache.isAdminUser("7002"));
    }

    // J04: with the old admin model, t_perm_admin rows count when their type is in an enabled scheme
    @Test
    void oldAdminModel() {
        // Removing the switch row turns the old model on.
        TestSupport.clear("t_perm_oldadminenable");
        // Scheme 71 lists admin type 10, so only t_perm_admin rows of that type count.
        TestSupport.insert("INSERT INTO t_perm_adminschemeentry (fid, fentryid, fadmintype) VALUES (71, 1, 10)");
        TestSupport.insert("INSERT INTO t_perm_admin (fid, fuserid, ftype, fadmintype) VALUES ('a1', 7001, '10', 10)");
        // Row a2 has admin type 30, which no enabled scheme lists.
        TestSupport.insert("INSERT INTO t_perm_admin (fid, fuserid, ftype, fadmintype) VALUES ('a2', 7002, '20', 30)");
        // 7002's group membership is ignored under the old model, so 7002 is not an admin.
        member(1, 7002, 711);
        assertTrue(AdminUserCache.isAdminUser("7001", "10"));
        assertFalse(AdminUserCache.isAdminUser("7002"));
        // A paraMap with enableOldAdmin false makes the check use groups instead, and 7002 counts
        // through group 711.
        Map<String, Object> newModel = new HashMap<>();
        newModel.put("enableOldAdmin", false);
        assertTrue(AdminUserCache.isAdminUserWithParaMap("7002", newModel));
    }

    // J04: answers are cached (also "not an admin") until removed; putCache and strAdminInfo override
    @Test
    void cachedAnswers() {
        // The "not an admin" answer is cached too, so the membership added next is not seen until
        // removeCache.
        assertFalse(AdminUserCache.isAdminUser("7001"));
        member(1, 7001, 711);
        assertFalse(AdminUserCache.isAdminUser("7001"));
        AdminUserCache.removeCache("7001");
        assertTrue(AdminUserCache.isAdminUser("7001"));
        // An empty JSON object put into the cache makes the user a non-admin despite the group
        // rows.
        AdminUserCache.putCache("7001", "{}");
        assertFalse(AdminUserCache.isAdminUser("7001"));
        AdminUserCache.removeAllCache();
        assertTrue(AdminUserCache.isAdminUser("7001"));

        Map<String, Object> paraMap = new HashMap<>();
        // The strAdminInfo JSON gives type 20 even though the groups give 10.
        paraMap.put("strAdminInfo", "{\"adminRootType\":\"20\",\"adminType\":\"20\"}");
        assertEquals("20", AdminUserCache.getVirtualTypeWithParaMap("7001", "20", paraMap));
        // Text that is not JSON still yields "10", the same as the group data.
        paraMap.put("strAdminInfo", "not json");
        assertEquals("10", AdminUserCache.getVirtualTypeWithParaMap("7001", "10", paraMap));
    }
}
