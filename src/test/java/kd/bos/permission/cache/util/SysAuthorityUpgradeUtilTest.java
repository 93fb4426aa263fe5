/*
 * Seeds one grant of each kind in app SYS and another in app APPX, runs
 * SysAuthorityUpgradeUtil.upgrade and reads the tables back. Without a tenant.createDate property,
 * the run sets the sysauthority key of parameter SP1 to false and keeps its other keys. It also
 * removes the SYS grants, leaves the APPX ones and writes one operation-log row. With that
 * property set to an older date, nothing changes. data() must run first in each test, since it
 * logs in and clears every table in TABLES.
 */
package kd.bos.permission.cache.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.TestSupport;

class SysAuthorityUpgradeUtilTest {
    /**
     * App id whose grants the upgrade is expected to remove.
     */
    private static final String SYS = "83bfebc8000037ac";
    /**
     * Every table seeded or checked; data() empties them all so each test starts from the same
     * rows.
     */
    private static final String[] TABLES = {"t_perm_userpermdetail", "t_perm_userperm", "t_perm_fieldpermdetail", "t_perm_userfieldperm",
        "t_perm_rolefieldperm", "t_perm_datapermentry", "t_perm_disfunperm", "t_perm_rolepermdetial", "t_perm_datarule_prop",
        "t_perm_datarule_entry", "t_perm_datarule", "t_perm_datarules_entry", "t_perm_roledatarule", "t_perm_roledatarule_prop",
        "t_perm_bizroleperm", "t_perm_bizroledisperm", "t_bas_sysparaconsole", "t_bas_sysparameter", "t_log_operation"};

    // One grant of each kind in app `app`; n numbers the rows.
    private static void grants(int n, String app) {
        // Grant ids are G1 and G2, with U and R prefixes for the user and role field permissions;
        // the data-rule tables are keyed by n itself.
        String id = "G" + n;
        TestSupport.insert("INSERT INTO t_perm_userperm (fid, fuserid) VALUES (?, 8001)", id);
        TestSupport.insert("INSERT INTO t_perm_userpermdetail (fid, fentryid, fbizappid) VALUES (?, ?, ?)", id, id, app);
        TestSupport.insert("INSERT INTO t_perm_userfieldperm (ffieldpermid, fuserid) VALUES (?, 8001)", "U" + id);
        TestSupport.insert("INSERT INTO t_perm_rolefieldperm (fid, ffieldpermid) VALUES (?, ?)", id, "R" + id);
        // Two detail rows per call: one for the user field permission and one for the role one.
        TestSupport.insert("INSERT INTO t_perm_fieldpermdetail (fid, fentryid, fbizappid) VALUES (?, ?, ?), (?, ?, ?)", "U" + id, "U" + id, app, "R" + id, "R" + id, app);
        TestSupport.insert("INSERT INTO t_perm_datapermentry (fid, fbizappid) VALUES (?, ?)", id, app);
        TestSupport.insert("INSERT INTO t_perm_disfunperm (fid, fbizappid) VALUES (?, ?)", id, app);
        TestSupport.insert("INSERT INTO t_perm_rolepermdetial (fid, fentryid, fbizappid) VALUES (?, ?, ?)", id, id, app);
        TestSupport.insert("INSERT INTO t_perm_datarule (fid) VALUES (?)", n);
        TestSupport.insert("INSERT INTO t_perm_datarule_entry (fid, fentryid) VALUES (?, ?)", n, n);
        TestSupport.insert("INSERT INTO t_perm_datarule_prop (fid, fentryid) VALUES (?, ?)", n, n);
        TestSupport.insert("INSERT INTO t_perm_datarules_entry (fentryid, fdataruleid, fbizappid) VALUES (?, ?, ?)", n, n, app);
        TestSupport.insert("INSERT INTO t_perm_roledatarule (fid, fappid) VALUES (?, ?)", n, app);
        TestSupport.insert("INSERT INTO t_perm_roledatarule_prop (fid, fappid) VALUES (?, ?)", n, app);
        TestSupport.insert("INSERT INTO t_perm_bizroleperm (fentryid, fbizappid) VALUES (?, ?)", n, app);
        TestSupport.insert("INSERT INTO t_perm_bizroledisperm (fentryid, fbizappid) VALUES (?, ?)", n, app);
    }

    private static void data() {
        TestSupport.login(8001L);
        TestSupport.clear(TABLES);
        TestSupport.insert("INSERT INTO t_bas_sysparaconsole (fid, fformid) VALUES ('PC1', 'bos_base_parameter')");
        // The JSON holds the switch plus an unrelated key a, so the test can see that only the
        // switch is rewritten.
        TestSupport.insert("INSERT INTO t_bas_sysparameter (fid, forgid, fviewtypeid, fparamid, fdata) VALUES ('SP1', 100000, '15', 'PC1', '{\"a\":1,\"sysauthority\":true}')");
        grants(1, SYS);
        grants(2, "APPX");
    }

    // rows of a table, with an optional WHERE after its name
    private static int count(String table) {
        // Gives -1 if the count query returns no row.
        return DB.query(DBRoute.permission, "SELECT COUNT(*) FROM " + table, null, rs -> rs.next() ? rs.getInt(1) : -1);
    }

    private static JSONObject param() {
        // The parameter is read over the basedata route, unlike the grant tables.
        return JSONObject.parseObject(DB.query(DBRoute.basedata, "SELECT fdata FROM t_bas_sysparameter WHERE fid = 'SP1'", null,
                rs -> rs.next() ? rs.getString(1) : null));
    }

    // J85: the system-authority switch is turned off and every grant in system apps is removed
    @Test
    void systemAppGrantsArePurged() throws Exception {
        data();
        StringBuilder info = new StringBuilder();
        assertTrue(SysAuthorityUpgradeUtil.upgrade(info));
        assertEquals(Boolean.FALSE, param().get("sysauthority"));
        assertEquals(1, param().get("a"));
        for (String table : TABLES) {
            // Tables ending in fieldperm are skipped; every other t_perm_ table keeps just the
            // APPX row, except t_perm_fieldpermdetail, which keeps the U and R details of G2.
            if (table.startsWith("t_perm_") && !table.endsWith("fieldperm")) {
                assertEquals(table.equals("t_perm_fieldpermdetail") ? 2 : 1, count(table), table);
            }
        }
        assertEquals(1, count("t_perm_userperm WHERE fid = 'G2'"));
        assertEquals(1, count("t_log_operation"));
        assertTrue(info.toString().endsWith("finish"));
    }

    // J85: tenants older than the feature are left alone
    @Test
    void oldTenantIsLeftAlone() throws Exception {
        data();
        // Cleared in finally so later tests see no create date.
        System.setProperty("tenant.createDate", "2022-01-01");
        try {
            // A null info builder is accepted, and the run still reports success.
            assertTrue(SysAuthorityUpgradeUtil.upgrade(null));
        } finally {
            System.clearProperty("tenant.createDate");
        }
        assertEquals(Boolean.TRUE, param().get("sysauthority"));
        assertEquals(2, count("t_perm_disfunperm"));
        assertEquals(0, count("t_log_operation"));
    }
}
