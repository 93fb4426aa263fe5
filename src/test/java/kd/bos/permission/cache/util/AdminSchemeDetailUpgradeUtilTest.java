/*
 * Tests an upgrade that rewrites admin scheme details so each entity carries one row per
 * permission item of that entity. detail seeds a row, and column reads the first column of a query
 * as strings; other upgrade tests in this package reuse column. The upgrade writes its report into
 * a StringBuilder, which may be null, and returns true; an empty report means nothing was
 * reported.
 */
package kd.bos.permission.cache.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.TestSupport;

class AdminSchemeDetailUpgradeUtilTest {
    /**
     * The four item ids demo_expbill is expected to have after the rebuild, in the order LISTAGG
     * sorts them.
     */
    private static final String EXP_ITEMS = "47150e89000000ac,47156aff000000ac,4715a0df000000ac,4715e1f1000000ac";

    /**
     * Every seeded row has seq 3 and the same app, so the checks below can see seq being reset and
     * rows being replaced.
     */
    private static void detail(long entryId, long detailId, String entity, String item) {
        TestSupport.insert("INSERT INTO t_perm_adminschemedetail (fentryid, fdetailid, fbizappid, fentitynum, fpermitemid, fseq)"
                + " VALUES (?, ?, '15=QTSHP67U2', ?, ?, 3)", entryId, detailId, entity, item);
    }

    static List<String> column(String sql) {
        return DB.query(DBRoute.permission, sql, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
            return list;
        });
    }

    // J80: details are rebuilt as one row per entity item; preset schemes' details are numbered from 1
    @Test
    void rebuildsDetailsFromEntityItems() {
        TestSupport.login(8001L);
        TestSupport.clear("t_perm_adminschemeentry", "t_perm_adminschemedetail");
        // Two scheme entries, 8001 and 8011; only 8001's detail ids are checked for numbering from
        // 1.
        TestSupport.insert("INSERT INTO t_perm_adminschemeentry (fid, fentryid, fadmintype) VALUES (586817719983145984, 8001, 10),"
                + " (801, 8011, 20)");
        detail(8001, 90001, "demo_expbill", "47150e89000000ac");
        // old_item is not among demo_expbill's items, so the rebuild drops it.
        detail(8001, 90002, "demo_expbill", "old_item");
        detail(8001, 90003, "demo_grpbill", "47150e89000000ac");
        detail(8011, 90004, "demo_expbill", "47150e89000000ac");
        // An entity with no items: after the upgrade, entry 8011 holds only demo_expbill rows.
        detail(8011, 90005, "bd_without_items", "x");
        // A cached admin-group-user value for 8001, which the upgrade is expected to remove.
        CacheMrg.putCache(CacheMrg.getType4AdminGroupUser(), "8001", "{}");

        StringBuilder info = new StringBuilder();
        assertTrue(AdminSchemeDetailUpgradeUtil.upgrade(info));
        assertEquals("", info.toString());
        assertEquals(Arrays.asList("demo_expbill:" + EXP_ITEMS, "demo_grpbill:47150e89000000ac"),
                column("SELECT fentitynum || ':' || LISTAGG(fpermitemid, ',') WITHIN GROUP (ORDER BY fpermitemid) FROM"
                        + " t_perm_adminschemedetail WHERE fentryid = 8001 GROUP BY fentitynum ORDER BY fentitynum"));
        // Four demo_expbill rows plus one demo_grpbill row give detail ids 1 to 5.
        assertEquals(Arrays.asList("1", "2", "3", "4", "5"),
                column("SELECT fdetailid FROM t_perm_adminschemedetail WHERE fentryid = 8001 ORDER BY fdetailid"));
        assertEquals(Arrays.asList("demo_expbill:" + EXP_ITEMS), column("SELECT fentitynum || ':' || LISTAGG(fpermitemid, ',')"
                + " WITHIN GROUP (ORDER BY fpermitemid) FROM t_perm_adminschemedetail WHERE fentryid = 8011 GROUP BY fentitynum"));
        // Every rewritten row has seq 0.
        assertEquals(Arrays.asList("0"), column("SELECT DISTINCT fseq FROM t_perm_adminschemedetail"));
        assertNull(CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), "8001"));
    }

    // J80: when no detail's entity has perm items the details are left as they are
    @Test
    void keepsDetailsWhenNoEntityHasItems() {
        TestSupport.login(8001L);
        TestSupport.clear("t_perm_adminschemeentry", "t_perm_adminschemedetail");
        TestSupport.insert("INSERT INTO t_perm_adminschemeentry (fid, fentryid, fadmintype) VALUES (586840171824022528, 8002, 10)");
        detail(8002, 90001, "bd_without_items", "x");
        // When no entity has items the upgrade still returns true, and the row with id 90001 stays
        // as it was.
        assertTrue(AdminSchemeDetailUpgradeUtil.upgrade(null));
        assertEquals(Arrays.asList("90001"), column("SELECT fdetailid FROM t_perm_adminschemedetail"));
    }
}
