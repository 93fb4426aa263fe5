/*
 * Tests an upgrade that appends new items to admin scheme entries and also grants each item to
 * admin groups that already hold function permissions. It reuses details, row and SYS_APP from
 * AppendPermByAddNewEntUpgradeUtilTest, and funPerms lists admin group grants in the same
 * "group|app|entity|item" form.
 */
package kd.bos.permission.cache.util;

import static kd.bos.permission.cache.util.AppendPermByAddNewEntUpgradeUtilTest.SYS_APP;
import static kd.bos.permission.cache.util.AppendPermByAddNewEntUpgradeUtilTest.details;
import static kd.bos.permission.cache.util.AppendPermByAddNewEntUpgradeUtilTest.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.permission.cache.TestSupport;

class AppendPermByAdminUpgradeUtilTest {
    private static List<String> funPerms() {
        return AdminSchemeDetailUpgradeUtilTest.column("SELECT fusergroupid || '|' || fappid || '|' || fentitynum || '|' || fpermitemid"
                + " FROM t_perm_admingroupfunperm ORDER BY fusergroupid, fappid, fentitynum, fpermitemid");
    }

    // J82: a new item goes to the scheme entries lacking it and to every admin group that holds function perms
    @Test
    void grantsNewItemToSchemeAndAdminGroups() {
        TestSupport.login(8201L);
        TestSupport.clear("t_perm_adminschemedetail", "t_perm_admingroup", "t_perm_admingroupfunperm");
        TestSupport.insert("INSERT INTO t_perm_adminschemedetail (fentryid, fdetailid, fbizappid, fentitynum, fpermitemid)"
                + " VALUES (8201, 1, ?, 'bd_new', 'item1')", SYS_APP);
        // Three groups; 823 holds no function permissions and so receives nothing.
        TestSupport.insert("INSERT INTO t_perm_admingroup (fid, flevel) VALUES (821, 1), (822, 2), (823, 2)");
        // Group 822 already has bd_new/item1, so it does not get a second copy.
        TestSupport.insert("INSERT INTO t_perm_admingroupfunperm (fid, fusergroupid, fappid, fentitynum, fpermitemid)"
                + " VALUES (1, 821, ?, 'bd_a', 'item0'), (2, 821, ?, 'bd_b', 'item0'), (3, 822, ?, 'bd_new', 'item1')",
                SYS_APP, SYS_APP, SYS_APP);

        // The otherapp item adds no scheme detail but is still granted to groups; the third item,
        // with an empty entity and no entry array, adds nothing anywhere.
        List<Object[]> items = Arrays.asList(new Object[] {SYS_APP, "bd_new", "item1", new Long[] {8201L, 8202L}},
                new Object[] {"otherapp", "bd_x", "item2", new Long[] {8201L}}, new Object[] {SYS_APP, "", "item3"});
        assertTrue(AppendPermByAdminUpgradeUtil.upgrade(items, null).isSuccess());
        // Entry 8201 already had item1, so only 8202 gets a new row.
        assertEquals(Arrays.asList(row(8201, SYS_APP, "bd_new", "item1"), row(8202, SYS_APP, "bd_new", "item1")), details());
        // Groups 821 and 822 both gain otherapp/bd_x/item2, and 821 also gains bd_new/item1.
        assertEquals(Arrays.asList(row(821, SYS_APP, "bd_a", "item0"), row(821, SYS_APP, "bd_b", "item0"),
                row(821, SYS_APP, "bd_new", "item1"), row(821, "otherapp", "bd_x", "item2"), row(822, SYS_APP, "bd_new", "item1"),
                row(822, "otherapp", "bd_x", "item2")), funPerms());
    }
}
