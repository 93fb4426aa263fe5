/*
 * Checks the upgrade that copies permission grants from one form's perm item to another. setUp
 * logs in, empties the six grant tables and the admin-scheme and metadata tables, then seeds
 * grants of item view on old_bill before each test calls AppendPermItemAuthUpgradeUtil.upgrade
 * with mapping rows. Results are read back by counting rows with count. All tests share one
 * database through TestSupport, so setUp has to reset it before each test.
 */
package kd.bos.permission.cache.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.permission.cache.TestSupport;

class AppendPermItemAuthUpgradeUtilTest {
    /**
     * App id written into every seeded grant's app column; OTHER_APP is given only to third_bill,
     * which places that form in a different app.
     */
    private static final String APP = "83bfebc8000037ac";
    private static final String OTHER_APP = "0XWTKVOQW+ML";
    /**
     * The six grant tables the copy must reach: setUp clears each one, and
     * grantsCopiedToTheNewItem checks each for a copied row.
     */
    private static final String[] TABLES = {"t_perm_admingroupfunperm", "t_perm_userpermdetail", "t_perm_disfunperm",
        "t_perm_rolepermdetial", "t_perm_bizroleperm", "t_perm_bizroledisperm"};

    @BeforeEach
    void setUp() {
        TestSupport.login(8501L);
        TestSupport.clear(TABLES);
        // Cleared as well, so entity design, main entity info and admin scheme rows added by one
        // test do not carry into the next.
        TestSupport.clear("t_perm_adminschemedetail", "t_meta_entitydesign", "t_meta_mainentityinfo");
        // grants of item "view" on old_bill: one row in each table
        TestSupport.insert("INSERT INTO t_perm_admingroupfunperm (fid, fusergroupid, fappid, fentitynum, fpermitemid) VALUES (1, 11, ?, 'old_bill', 'view')", APP);
        TestSupport.insert("INSERT INTO t_perm_userpermdetail (fid, fentryid, fuserid, fdimtype, fdimid, fisincludesub, fpermitemid, fentitytypeid, fbizappid) "
                + "VALUES ('u1', 'ue1', 5, 'bos_org', 10, '1', 'view', 'old_bill', ?)", APP);
        TestSupport.insert("INSERT INTO t_perm_disfunperm (fid, fentryid, fuserid, forgid, fpermitemid, fentitytypeid, fbizappid, fdimtype, fisincludesuborg) "
                + "VALUES ('d1', 'de1', 5, 10, 'view', 'old_bill', ?, 'bos_org', '0')", APP);
        // Two role rows, r1 and r2, both hold view; r2 also gets show on new_bill below, which
        // tests that the copy does not duplicate an existing grant.
        TestSupport.insert("INSERT INTO t_perm_rolepermdetial (fid, fentryid, froleid, fpermitemid, fentitytypeid, fbizappid, fcontrolmode, finheritmode) "
                + "VALUES ('rp', 're1', 'r1', 'view', 'old_bill', ?, '1', '1'), ('rp', 're2', 'r2', 'view', 'old_bill', ?, '1', '1')", APP, APP);
        for (String t : new String[] {"t_perm_bizroleperm", "t_perm_bizroledisperm"}) {
            TestSupport.insert("INSERT INTO " + t + " (fid, fentryid, fpermitemid, fentitytypeid, fbizappid, fseq) VALUES (7, 71, 'view', 'old_bill', ?, 1)", APP);
        }
        // r2 already holds the new item
        TestSupport.insert("INSERT INTO t_perm_rolepermdetial (fid, fentryid, froleid, fpermitemid, fentitytypeid, fbizappid) VALUES ('rp', 're3', 'r2', 'show', 'new_bill', ?)", APP);
        // The same item on a different form, with no app, so the copy has to match on the form as
        // well as the item.
        TestSupport.insert("INSERT INTO t_perm_disfunperm (fid, fpermitemid, fentitytypeid) VALUES ('d2', 'view', 'other_bill')");
    }

    /**
     * Counts rows for one form and item. The admin group table keeps the form in fentitynum and
     * the other tables use fentitytypeid. The lambda returns 0 when the query gives no row.
     */
    private static int count(String table, String entity, String item) {
        String entityColumn = table.equals("t_perm_admingroupfunperm") ? "fentitynum" : "fentitytypeid";
        return DB.query(DBRoute.permission, "select count(*) from " + table + " where " + entityColumn + " = ? and fpermitemid = ?",
                new Object[] {entity, item}, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    /**
     * Wraps one mapping row in a mutable list, the shape upgrade takes. The varargs let a test
     * pass four or five elements, nulls included.
     */
    private static List<Object[]> mapping(Object... row) {
        return new ArrayList<>(Collections.singletonList(row));
    }

    // J84: every grant of the old form's item is copied to the new form's item, once
    @Test
    void grantsCopiedToTheNewItem() {
        assertTrue(AppendPermItemAuthUpgradeUtil.upgrade(mapping("old_bill", "view", "new_bill", "show"), new StringBuilder()).isSuccess());
        for (String table : TABLES) {
            // Role detail expects 2: r1's copied grant plus the show row r2 already had, so r2
            // receives no second copy.
            assertEquals(table.equals("t_perm_rolepermdetial") ? 2 : 1, count(table, "new_bill", "show"), table);
        }
        // The user grant's user, dimension and include-sub flag are carried over: the seeded 5, 10
        // and '1' join to "5:10:1".
        String copied = DB.query(DBRoute.permission, "select fuserid || ':' || fdimid || ':' || fisincludesub from t_perm_userpermdetail where fentitytypeid = 'new_bill'",
                rs -> rs.next() ? rs.getString(1) : null);
        assertEquals("5:10:1", copied);
        // Copying leaves the source grant on old_bill in place.
        assertEquals(1, count("t_perm_disfunperm", "old_bill", "view"));

        // A second run with a null info builder must add nothing, so the counts below match those
        // above.
        AppendPermItemAuthUpgradeUtil.upgrade(mapping("old_bill", "view", "new_bill", "show"), null);
        for (String table : TABLES) {
            assertEquals(table.equals("t_perm_rolepermdetial") ? 2 : 1, count(table, "new_bill", "show"), table);
        }
        // A null mapping list is accepted as success, and so is a row whose target form is null.
        assertTrue(AppendPermItemAuthUpgradeUtil.upgrade(null, null).isSuccess());
        assertTrue(AppendPermItemAuthUpgradeUtil.upgrade(mapping("old_bill", "view", null, "show"), null).isSuccess());
        assertEquals(0, count("t_perm_bizroleperm", "new_bill", "view"));
    }

    // J84: admin scheme entries get the new item for each app of a platform cloud holding the new form
    @Test
    void adminSchemeEntriesGetTheNewItem() {
        TestSupport.insert("INSERT INTO t_meta_entitydesign (fid, fnumber, fbizappid) VALUES ('ed1', 'new_bill', ?)", APP);
        // This row has no source form or item, but its fifth element lists admin scheme entry ids,
        // so show on new_bill is added to entries 501 and 502. The second call repeats 501 and
        // must not duplicate it.
        AppendPermItemAuthUpgradeUtil.upgrade(mapping(null, null, "new_bill", "show", new Long[] {501L, 502L}), null);
        AppendPermItemAuthUpgradeUtil.upgrade(mapping(null, null, "new_bill", "show", new Long[] {501L}), null);
        String rows = DB.query(DBRoute.permission, "select listagg(fentryid || ':' || fbizappid, ',') within group (order by fentryid) "
                + "from t_perm_adminschemedetail where fentitynum = 'new_bill' and fpermitemid = 'show'", rs -> rs.next() ? rs.getString(1) : null);
        // There is one row per entry, each carrying the app from new_bill's entity design row.
        assertEquals("501:" + APP + ",502:" + APP, rows);
        // No source grant is given, so no role grant is created.
        assertEquals(0, count("t_perm_bizroleperm", "new_bill", "show"));
    }

    // J84: forms of different apps are refused; that row's writes roll back, earlier rows stay
    @Test
    void formsOfDifferentAppsAreRefused() {
        // old_bill and new_bill share APP and third_bill is in OTHER_APP, so only the second
        // mapping row crosses apps.
        TestSupport.insert("INSERT INTO t_meta_mainentityinfo (fid, fbizappid) VALUES ('old_bill', ?), ('new_bill', ?), ('third_bill', ?)", APP, APP, OTHER_APP);
        List<Object[]> list = new ArrayList<>(Arrays.asList(new Object[] {"old_bill", "view", "new_bill", "show"},
                new Object[] {"old_bill", "view", "third_bill", "show"}));
        StringBuilder info = new StringBuilder();
        // The second row throws, and its target form's number is written into info.
        assertThrows(KDBizException.class, () -> AppendPermItemAuthUpgradeUtil.upgrade(list, info));
        assertTrue(info.toString().contains("third_bill"));
        // The first row's copy stays, while the refused row's writes are rolled back.
        assertEquals(1, count("t_perm_bizroleperm", "new_bill", "show"));
        assertEquals(0, count("t_perm_bizroleperm", "third_bill", "show"));
    }
}
