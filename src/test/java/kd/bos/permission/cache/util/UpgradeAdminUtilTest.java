/*
 * Seeds an old admin tree with one enabled scheme and admin type, runs UpgradeAdminUtil.upgrade,
 * and checks the admin groups, members, ranges, names and switch it writes. The call takes a mode,
 * a message builder and a source type, and returns whether it succeeded. A NEW run migrates, after
 * which a CONTINUE run finds nothing more to do. Setups without a source type or without exactly
 * one enabled scheme fail with a message and an operation-log row. rows() flattens a query into
 * strings so whole results compare at once.
 */
package kd.bos.permission.cache.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.TestSupport;

class UpgradeAdminUtilTest {
    // Old admins OA1 (user 8202, tagged with type 50 of enabled scheme 8201) > OA2 (user 8203, with a business unit,
    // an admin org, an app and a co-manager).
    private static void oldAdmins() {
        TestSupport.login(8201L);
        // Clears every table the migration reads or writes, including the operation log counted in
        // the last test.
        TestSupport.clear("t_perm_oldadminenable", "t_perm_adminscheme", "t_perm_adminschemeentry", "t_perm_admintype", "t_perm_useradmintag",
                "t_perm_admin", "t_perm_adminbizentry", "t_perm_adminorgentry", "t_perm_adminappentry", "t_perm_othermanageuser",
                "t_perm_admingroup", "t_perm_admingroup_l", "t_perm_useradmingroup", "t_perm_admingroupbizunit", "t_perm_admingrouporg",
                "t_perm_admingroupapp", "t_perm_admingroupadduser", "t_perm_admingroupfunperm", "t_sec_user", "t_sec_user_l", "t_org_structure",
                "t_log_operation");
        // Scheme 8201 is the only enabled one and lists admin type 50.
        TestSupport.insert("INSERT INTO t_perm_adminscheme (fid, fenable, fstatus) VALUES (8201, '1', 'C')");
        TestSupport.insert("INSERT INTO t_perm_adminschemeentry (fid, fentryid, fadmintype) VALUES (8201, 8211, 50)");
        TestSupport.insert("INSERT INTO t_perm_admintype (fid, fenable, fstatus) VALUES (50, '1', 'C')");
        TestSupport.insert("INSERT INTO t_perm_useradmintag (fid, fadmintag, fuserid) VALUES (8221, '50', 8202)");
        // OA2 is the leaf child of OA1; the tree is kept by parent id and level.
        TestSupport.insert("INSERT INTO t_perm_admin (fid, fuserid, fadmintype, fparentid, flevel, fisleaf) VALUES ('OA1', 8202, 50, '0', 1, '0'), ('OA2', 8203, 50, 'OA1', 2, '1')");
        TestSupport.insert("INSERT INTO t_sec_user (fid, fnumber) VALUES (8202, 'u8202'), (8203, 'u8203')");
        TestSupport.insert("INSERT INTO t_sec_user_l (fid, flocaleid, ftruename) VALUES (8202, 'zh_CN', 'Top'), (8203, 'zh_CN', 'Sub')");
        // Org 100001 sits in view 15 and 100002 in view 1; business unit 100009 has no structure
        // row and is expected to be dropped.
        TestSupport.insert("INSERT INTO t_org_structure (forgid, fviewid) VALUES (100001, 15), (100002, 1)");
        TestSupport.insert("INSERT INTO t_perm_adminbizentry (fid, fentryid, fbizorgid) VALUES ('OA2', 'B1', 100001), ('OA2', 'B2', 100009)");
        TestSupport.insert("INSERT INTO t_perm_adminorgentry (fid, fentryid, fadminorgid) VALUES ('OA2', 'O1', 100002)");
        TestSupport.insert("INSERT INTO t_perm_adminappentry (fid, fentryid, fappid) VALUES ('OA2', 'A1', 'APP1')");
        TestSupport.insert("INSERT INTO t_perm_othermanageuser (fid, fuserid) VALUES ('OA2', 8204)");
    }

    private static List<String> rows(String sql) {
        return DB.query(DBRoute.permission, sql, null, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                // Columns are joined by |, and a SQL NULL comes out as the text null.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                list.add(row.toString());
            }
            return list;
        });
    }

    // J86: old admins become admin groups of the enabled scheme, keeping tree, members and ranges; the switch turns to new
    @Test
    void oldAdminsBecomeAdminGroups() {
        oldAdmins();
        StringBuilder info = new StringBuilder();
        // Mode NEW with source type 2; on failure the info text becomes the assertion message.
        assertTrue(UpgradeAdminUtil.upgrade(UpgradeAdminUtil.UPGRADE_MODE_NEW, info, 2), info.toString());
        List<String> groups = rows("SELECT g.foldadminid, g.flevel, p.foldadminid, g.fisleaf, g.fadmintype, g.fadminscheme, g.fname"
                + " FROM t_perm_admingroup g LEFT JOIN t_perm_admingroup p ON p.fid = g.fparentid ORDER BY g.foldadminid");
        // Groups record the old admin's user id, not OA1 or OA2. They keep level, leaf flag, type
        // 50 and scheme 8201, and are named by the user's true name plus 分组; the top group has no
        // parent.
        assertEquals("[8202|1|null|0|50|8201|Top分组, 8203|2|8202|1|50|8201|Sub分组]", groups.toString());
        // Each old admin's user becomes the member of the group made from that admin.
        assertEquals("[8202|8202, 8203|8203]", rows("SELECT u.fuserid, g.foldadminid FROM t_perm_useradmingroup u"
                + " JOIN t_perm_admingroup g ON g.fid = u.fadmingroupid ORDER BY u.fuserid").toString());
        // A join that limits a range table to the group made from user 8203.
        String ofSub = " x JOIN t_perm_admingroup g ON g.fid = x.fusergroupid AND g.foldadminid = '8203'";
        // Of the two business units only 100001 remains.
        assertEquals("[100001]", rows("SELECT forgid FROM t_perm_admingroupbizunit" + ofSub).toString());
        assertEquals("[100002]", rows("SELECT forgid FROM t_perm_admingrouporg" + ofSub).toString());
        assertEquals("[APP1]", rows("SELECT fappid FROM t_perm_admingroupapp" + ofSub).toString());
        assertEquals("[8204]", rows("SELECT x.fuserid FROM t_perm_admingroupadduser" + ofSub).toString());
        // Names are written for both en_US and zh_CN.
        assertEquals("[en_US|Sub group, en_US|Top group, zh_CN|Sub分组, zh_CN|Top分组]",
                rows("SELECT flocaleid, fname FROM t_perm_admingroup_l ORDER BY flocaleid, fname").toString());
        // The old-admin switch row fid 1 is turned off.
        assertEquals("[0]", rows("SELECT fenable FROM t_perm_oldadminenable WHERE fid = 1").toString());
        // a rerun for a tenant already on the new admins stops at once
        assertTrue(UpgradeAdminUtil.upgrade(UpgradeAdminUtil.UPGRADE_MODE_CONTINUE, info, 1));
        assertTrue(info.toString().endsWith("已经是新管理员。"));
        // The rerun adds no groups.
        assertEquals(2, rows("SELECT fid FROM t_perm_admingroup").size());
    }

    // J86: an incremental rerun adds only top admins not yet migrated
    @Test
    void incrementalRunSkipsMigratedAdmins() {
        oldAdmins();
        assertTrue(UpgradeAdminUtil.upgrade(UpgradeAdminUtil.UPGRADE_MODE_NEW, null, 2));
        StringBuilder info = new StringBuilder();
        // After the NEW run, CONTINUE reports through info that no top admin is left, and the
        // group count stays 2.
        assertTrue(UpgradeAdminUtil.upgrade(UpgradeAdminUtil.UPGRADE_MODE_CONTINUE, info, 2));
        assertEquals("当前没有需要升级的顶级管理员，请核实。", info.toString());
        assertEquals(2, rows("SELECT fid FROM t_perm_admingroup").size());
    }

    // J86: no source type, or not exactly one enabled scheme, fails and leaves the old admins on
    @Test
    void upgradeNeedsASourceAndOneScheme() {
        oldAdmins();
        StringBuilder info = new StringBuilder();
        // A null source type is refused with its own message.
        assertFalse(UpgradeAdminUtil.upgrade(UpgradeAdminUtil.UPGRADE_MODE_NEW, info, null));
        assertEquals("来源类型不能为空。", info.toString());
        // A second enabled scheme makes the setup invalid; with no scheme at all, a different
        // message is given.
        TestSupport.insert("INSERT INTO t_perm_adminscheme (fid, fenable, fstatus) VALUES (8202, '1', 'C')");
        info.setLength(0);
        assertFalse(UpgradeAdminUtil.upgrade(UpgradeAdminUtil.UPGRADE_MODE_CONTINUE, info, 2));
        assertEquals("当前用户配置的管理员策略不合法。", info.toString());
        TestSupport.clear("t_perm_adminscheme");
        info.setLength(0);
        assertFalse(UpgradeAdminUtil.upgrade(UpgradeAdminUtil.UPGRADE_MODE_CONTINUE, info, 2));
        assertEquals("当前用户暂未配置管理员策略。", info.toString());
        // All three failures leave the old-admin switch on, and each writes one operation-log row.
        assertEquals("[1]", rows("SELECT fenable FROM t_perm_oldadminenable WHERE fid = 1").toString());
        assertEquals(3, rows("SELECT fid FROM t_log_operation").size());
    }
}
