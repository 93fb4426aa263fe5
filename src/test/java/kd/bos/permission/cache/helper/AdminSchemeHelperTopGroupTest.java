/*
 * Checks that AdminSchemeHelper.initTopAdminGroup creates a level-1 admin group for each admin
 * type of a scheme that lacks one and has a user tagged with that type, and links that user to the
 * new group with localized names. It also checks that the helper creates nothing when the old
 * admin model is on or no scheme id is given. Before each test, setUp rebuilds one fixed dataset.
 * The rows helper flattens query results into pipe-joined strings, so a whole result set is
 * compared with one assertEquals.
 */
package kd.bos.permission.cache.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.TestSupport;

class AdminSchemeHelperTopGroupTest {
    @BeforeEach
    void setUp() {
        TestSupport.clear("t_perm_adminscheme", "t_perm_adminschemeentry", "t_perm_useradmintag", "t_perm_admingroup",
                "t_perm_admingroup_l", "t_perm_useradmingroup", "t_perm_oldadminenable");
        // Only the user ids this class uses are deleted, so other rows in the shared user tables
        // stay.
        TestSupport.insert("DELETE FROM t_sec_user WHERE fid IN (1, 20, 30, 2702)");
        TestSupport.insert("DELETE FROM t_sec_user_l WHERE fid IN (1, 20, 30, 2702)");
        TestSupport.login(1L);
        // The cached flag is dropped before the switch row is written, so the helper reads fenable
        // '0' here rather than a value left by earlier code.
        CacheMrg.clearHasEnableOldAdmin();
        TestSupport.insert("INSERT INTO t_perm_oldadminenable (fid, fenable) VALUES (1, '0')");
        // Scheme 271 has entries for admin types 10, 20 and 40. Type 10 already has a top group,
        // user 20 carries tag "20", and user 30's tag "30" matches no entry. So only type 20
        // should gain a group; type 40 has no tagged user.
        TestSupport.insert("INSERT INTO t_perm_adminscheme (fid, fenable) VALUES (271, '1')");
        TestSupport.insert("INSERT INTO t_perm_adminschemeentry (fid, fentryid, fadmintype) VALUES (271, 2711, 10), (271, 2712, 20),"
                + " (271, 2713, 40)");
        TestSupport.insert("INSERT INTO t_perm_admingroup (fid, fadminscheme, flevel, fadmintype, fnumber) VALUES (2791, 271, 1, 10, 'top10')");
        user(20, "20", "Virtual 20", "Admin Twenty");
        user(30, "30", "Virtual 30", "Admin Thirty");
    }

    /**
     * Inserts an enabled user numbered "u" + id with a zh_CN and an en_US name, plus an admin-tag
     * row whose fid equals the user id.
     */
    private static void user(long id, String tag, String zhName, String enName) {
        TestSupport.insert("INSERT INTO t_sec_user (fid, fnumber, fenable, ftruename) VALUES (?, ?, '1', ?)", id, "u" + id, zhName);
        TestSupport.insert("INSERT INTO t_sec_user_l (fid, flocaleid, ftruename) VALUES (?, 'zh_CN', ?), (?, 'en_US', ?)", id, zhName,
                id, enName);
        TestSupport.insert("INSERT INTO t_perm_useradmintag (fid, fadmintag, fuserid) VALUES (?, ?, ?)", id, tag, id);
    }

    /**
     * Always reads three columns per row. Queries that only need a row count repeat fid to fill
     * the three slots.
     */
    private static List<String> rows(String sql) {
        return DB.query(DBRoute.permission, sql, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
            }
            return list;
        });
    }

    // J27: a scheme's admin type without a top group and with a bound virtual user gets one, with that user in it
    @Test
    void createsMissingTopGroups() {
        AdminSchemeHelper.initTopAdminGroup(271L);
        // The expected result is the seeded type-10 group plus a new type-20 group, both at level
        // 1 in scheme 271. User 20 is linked with parent id 0. The en_US name is the user's
        // English name plus " group", and the zh_CN name is the zh name plus a fixed suffix.
        assertEquals(Arrays.asList("10|1|271", "20|1|271"),
                rows("SELECT fadmintype, flevel, fadminscheme FROM t_perm_admingroup ORDER BY fadmintype"));
        assertEquals(Arrays.asList("20|20|0"), rows("SELECT ug.fuserid, g.fadmintype, g.fparentid FROM t_perm_useradmingroup ug"
                + " JOIN t_perm_admingroup g ON g.fid = ug.fadmingroupid"));
        assertEquals(Arrays.asList("en_US|Admin Twenty group|20", "zh_CN|Virtual 20分组|20"), rows("SELECT l.flocaleid, l.fname,"
                + " g.fadmintype FROM t_perm_admingroup_l l JOIN t_perm_admingroup g ON g.fid = l.fid ORDER BY l.flocaleid"));

        // A second run on the same scheme must not add another group, so the count stays at 2.
        AdminSchemeHelper.initTopAdminGroup(271L);
        assertEquals(2, rows("SELECT fid, fid, fid FROM t_perm_admingroup").size());
    }

    // J27: nothing is made with the old admin model or without a scheme id
    @Test
    void nothingWithOldAdminModelOrNoScheme() {
        AdminSchemeHelper.initTopAdminGroup(0L);
        AdminSchemeHelper.initTopAdminGroup(null);
        // With fenable set to '1' and the cache cleared again, the call with 271 below runs under
        // the old admin model. Only the seeded type-10 group should remain, with no user links.
        TestSupport.insert("UPDATE t_perm_oldadminenable SET fenable = '1'");
        CacheMrg.clearHasEnableOldAdmin();
        AdminSchemeHelper.initTopAdminGroup(271L);
        assertTrue(rows("SELECT fid, fid, fid FROM t_perm_useradmingroup").isEmpty());
        assertEquals(1, rows("SELECT fid, fid, fid FROM t_perm_admingroup").size());
    }
}
