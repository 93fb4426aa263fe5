/*
 * Tests an upgrade that appends new entity/permission-item details to admin scheme entries that
 * lack them. Each input item is an Object[] of app id, entity number, item id and a Long[] of
 * entry ids. setUp seeds three entries and two details, and details lists every detail row as
 * "entry|app|entity|item" in sorted order, so expected rows can be built with row. The static
 * members are reused by AppendPermByAdminUpgradeUtilTest.
 */
package kd.bos.permission.cache.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.permission.cache.TestSupport;

class AppendPermByAddNewEntUpgradeUtilTest {
    static final String SYS_APP = "83bfebc8000037ac";
    static final long THREE = 586840171824022528L;

    @BeforeEach
    void setUp() {
        TestSupport.login(8101L);
        TestSupport.clear("t_perm_adminschemeentry", "t_perm_adminschemedetail", "t_perm_admindomainrange");
        TestSupport.insert("INSERT INTO t_perm_adminschemeentry (fid, fentryid, fadmintype) VALUES (?, 8101, 10), (?, 8102, 20),"
                + " (810, 8103, 30)", THREE, THREE);
        // Entries 8101 and 8103 already hold bd_new/item1.
        TestSupport.insert("INSERT INTO t_perm_adminschemedetail (fentryid, fdetailid, fbizappid, fentitynum, fpermitemid)"
                + " VALUES (8101, 1, ?, 'bd_new', 'item1'), (8103, 2, ?, 'bd_new', 'item1')", SYS_APP, SYS_APP);
    }

    static List<String> details() {
        return AdminSchemeDetailUpgradeUtilTest.column("SELECT fentryid || '|' || fbizappid || '|' || fentitynum || '|' || fpermitemid"
                + " FROM t_perm_adminschemedetail ORDER BY fentryid, fbizappid, fentitynum, fpermitemid");
    }

    static String row(long entryId, String app, String entity, String item) {
        return entryId + "|" + app + "|" + entity + "|" + item;
    }

    // J81: a new system-cloud entity/item is added to the given scheme entries that lack it
    @Test
    void appendsMissingDetails() {
        Long[] entries = {8101L, 8102L};
        // Blank app, null item id, an empty array, a null element, an item without its entry array
        // and an app other than SYS_APP add nothing; only item1 for 8102 (8101 already has it) and
        // item2 for 8102 are added.
        List<Object[]> items = Arrays.asList(new Object[] {SYS_APP, "bd_new", "item1", entries},
                new Object[] {SYS_APP, "bd_new", "item2", new Long[] {8102L}}, new Object[] {"", "bd_new", "item3", entries},
                new Object[] {SYS_APP, "bd_new", null, entries}, new Object[0], null, new Object[] {SYS_APP, "bd_new", "item4"},
                new Object[] {"otherapp", "bd_new", "item5", entries});
        assertTrue(AppendPermByAddNewEntUpgradeUtil.upgrade(items, new StringBuilder()).isSuccess());
        assertEquals(Arrays.asList(row(8101, SYS_APP, "bd_new", "item1"), row(8102, SYS_APP, "bd_new", "item1"),
                row(8102, SYS_APP, "bd_new", "item2"), row(8103, SYS_APP, "bd_new", "item1")),
                details());
        // A null item list with a null report builder still succeeds.
        assertTrue(AppendPermByAddNewEntUpgradeUtil.upgrade(null, null).isSuccess());
    }

    // J81: an app of an admin domain gets details only for entities in the domain's range
    @Test
    void adminDomainAppOnlyForItsEntities() {
        // The range row limits domapp to entity bd_dom.
        TestSupport.insert("INSERT INTO t_perm_admindomainrange (fid, fappid, fentitynum) VALUES (1, 'domapp', 'bd_dom')");
        Long[] entries = {8102L};
        AppendPermByAddNewEntUpgradeUtil.upgrade(Arrays.asList(new Object[] {"domapp", "bd_dom", "item1", entries},
                new Object[] {"domapp", "bd_other", "item1", entries}), null);
        // bd_dom is added for entry 8102 although domapp is not SYS_APP, while bd_other, outside
        // the range, gets no row.
        assertEquals(Arrays.asList(row(8101, SYS_APP, "bd_new", "item1"), row(8102, "domapp", "bd_dom", "item1"),
                row(8103, SYS_APP, "bd_new", "item1")), details());
    }

    // J81: a failing item is reported and stops the run; the items before it stay added
    @Test
    void failingItemStopsTheRun() {
        Long[] entries = {8102L};
        // A 120-character entity number that makes its item fail.
        String tooLong = String.join("", Collections.nCopies(120, "x"));
        StringBuilder info = new StringBuilder();
        assertThrows(KDBizException.class, () -> AppendPermByAddNewEntUpgradeUtil.upgrade(Arrays.asList(
                new Object[] {SYS_APP, "bd_a", "item1", entries}, new Object[] {SYS_APP, tooLong, "item1", entries},
                new Object[] {SYS_APP, "bd_b", "item1", entries}), info));
        // The report names the failing entity as "entNum：" followed by the number, with a
        // full-width colon.
        assertTrue(info.toString().contains("entNum：" + tooLong));
        // bd_a, written before the failure, stays; bd_b, after it, is never added.
        assertEquals(Arrays.asList(row(8101, SYS_APP, "bd_new", "item1"), row(8102, SYS_APP, "bd_a", "item1"),
                row(8103, SYS_APP, "bd_new", "item1")), details());
    }
}
