/*
 * Tests of AdminUserCache.updateAdminChargeOrgs, which adds orgs to, or removes them from, the org
 * rows of admins who manage a given parent org. setUp clears the tables and logs in user 7101. It
 * turns the old admin model off with a '0' switch row and builds an org tree: orgs 500, 501 and
 * 502 sit in view 15 with parent 500, and 503 sits in view 1 only. Each test seeds admin rows,
 * calls the update, and compares the table read back through rows().
 */
package kd.bos.permission.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class AdminUserCacheChargeOrgsTest {
    @BeforeEach
    void setUp() {
        TestSupport.clear("t_perm_oldadminenable", "t_org_structure", "t_perm_admingroupbizunit", "t_perm_admingrouporg",
                "t_perm_admin", "t_perm_adminbizentry");
        TestSupport.login(7101L);
        // The switch is cached, so its cache is cleared before the row is written; otherwise a
        // value cached by an earlier test would still apply.
        CacheMrg.clearHasEnableOldAdmin();
        TestSupport.insert("INSERT INTO t_perm_oldadminenable (fid, fenable) VALUES (1, '0')");
        for (long org : new long[] {500, 501, 502}) {
            TestSupport.insert("INSERT INTO t_org_structure (forgid, fviewid, fparentid) VALUES (?, 15, 500)", org);
        }
        // Org 503 is left out of view 15 on purpose: it lets the tests try a parent or child that
        // is missing from that view.
        TestSupport.insert("INSERT INTO t_org_structure (forgid, fviewid, fparentid) VALUES (503, 1, 500)");
    }

    /**
     * Each row becomes "col1|col2", so a whole table compares as one list such as "81|500". The
     * list order comes only from the ORDER BY in the given SQL.
     */
    private static List<String> rows(String sql) {
        return DB.query(DBRoute.permission, sql, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString(1) + "|" + rs.getString(2));
            }
            return list;
        });
    }

    // J05: new orgs under a parent join every admin group that manages the parent, and leave them again
    @Test
    void addAndRemoveOrgsOfAdminGroups() {
        TestSupport.insert("INSERT INTO t_perm_admingroupbizunit (fid, fusergroupid, forgid) VALUES (1, 81, 500)");
        TestSupport.insert("INSERT INTO t_perm_admingroupbizunit (fid, fusergroupid, forgid) VALUES (2, 82, 500)");
        TestSupport.insert("INSERT INTO t_perm_admingroupbizunit (fid, fusergroupid, forgid) VALUES (3, 82, 501)");
        // A cached charge-org value is seeded for the logged-in user so the test can show that the
        // update removes it.
        CacheMrg.putCache(CacheMrg.getType4AdminChargeOrgs(), "7101", "[500]");
        // Groups 81 and 82 both manage 500, so each gains 501 and 502. Group 82 already had 501
        // and gets no second row. Org 999 is not in the tree and is never added.
        assertTrue(AdminUserCache.updateAdminChargeOrgs(500L, Arrays.asList(501L, 502L, 999L), true));
        String sql = "SELECT fusergroupid, forgid FROM t_perm_admingroupbizunit ORDER BY fusergroupid, forgid";
        assertEquals(Arrays.asList("81|500", "81|501", "81|502", "82|500", "82|501", "82|502"), rows(sql));
        assertNull(CacheMrg.getCache(CacheMrg.getType4AdminChargeOrgs(), "7101"));

        // Removal with a null parent and view "15" takes 501 from every group and leaves 500 and
        // 502.
        assertTrue(AdminUserCache.updateAdminChargeOrgs(null, Arrays.asList(501L), "15", false));
        assertEquals(Arrays.asList("81|500", "81|502", "82|500", "82|502"), rows(sql));
    }

    // J05: wrong input is refused without changes
    @Test
    void refusedInput() {
        TestSupport.insert("INSERT INTO t_perm_admingroupbizunit (fid, fusergroupid, forgid) VALUES (1, 81, 500)");
        // When adding, a null parent is refused.
        assertFalse(AdminUserCache.updateAdminChargeOrgs(null, Arrays.asList(501L), true));
        // View "99" has no org rows and is refused.
        assertFalse(AdminUserCache.updateAdminChargeOrgs(500L, Arrays.asList(501L), "99", true));
        // Parent 503 is refused; its only row is in view 1.
        assertFalse(AdminUserCache.updateAdminChargeOrgs(503L, Arrays.asList(501L), true));
        // An empty org list is refused.
        assertFalse(AdminUserCache.updateAdminChargeOrgs(500L, Collections.emptyList(), true));
        // Child 503 is refused because it is not a view-15 child of 500.
        assertFalse(AdminUserCache.updateAdminChargeOrgs(500L, Arrays.asList(503L), true));
        // A count of one row proves that none of the refused calls wrote anything.
        assertEquals(1, rows("SELECT fusergroupid, forgid FROM t_perm_admingroupbizunit").size());
    }

    // J05: the administrative view ("01", view 1) updates the admin groups' org table
    @Test
    void administrativeView() {
        // Org 500 becomes a root of view 1, so 503 is its child in that view.
        TestSupport.insert("INSERT INTO t_org_structure (forgid, fviewid, fparentid) VALUES (500, 1, 0)");
        TestSupport.insert("INSERT INTO t_perm_admingrouporg (fid, fusergroupid, forgid) VALUES (1, 81, 500)");
        // Only 503 is added. Org 501 exists only in view 15 and is skipped for view "01".
        assertTrue(AdminUserCache.updateAdminChargeOrgs(500L, Arrays.asList(503L, 501L), "01", true));
        assertEquals(Arrays.asList("81|500", "81|503"),
                rows("SELECT fusergroupid, forgid FROM t_perm_admingrouporg ORDER BY forgid"));
    }

    // J05: with the old admin model the admins' business unit entries are added and removed
    @Test
    void oldAdminModel() {
        // With no switch row the old admin model reads as on, once the switch cache is cleared on
        // the next line.
        TestSupport.clear("t_perm_oldadminenable");
        CacheMrg.clearHasEnableOldAdmin();
        TestSupport.insert("INSERT INTO t_perm_admin (fid, fuserid) VALUES ('a1', 7101)");
        TestSupport.insert("INSERT INTO t_perm_adminbizentry (fid, fentryid, fbizorgid, fseq) VALUES ('a1', 'e1', 500, 0)");
        assertTrue(AdminUserCache.updateAdminChargeOrgs(500L, Arrays.asList(501L, 502L), true));
        String sql = "SELECT fid, fbizorgid FROM t_perm_adminbizentry ORDER BY fbizorgid";
        assertEquals(Arrays.asList("a1|500", "a1|501", "a1|502"), rows(sql));
        // The parent 500 itself can be removed when it is listed, and 502 goes with it.
        assertTrue(AdminUserCache.updateAdminChargeOrgs(500L, Arrays.asList(500L, 502L), false));
        assertEquals(Arrays.asList("a1|501"), rows(sql));
    }
}
