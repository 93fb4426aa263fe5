/*
 * Tests an upgrade that copies all permission data of one entity from an authorized app to a new
 * app, given triples of source app, entity number and target app. setUp clears the grant tables in
 * TABLES and seeds one grant per table for two entities of APP. counts tallies rows per table for
 * an app/entity pair, and each builds the expected map with the same count for every table. The
 * later tests seed data-rule and operation-rule tables themselves and read the copies back through
 * joins that exclude the source rows.
 */
package kd.bos.permission.cache.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.model.PermResult;

class AppendPermByAppEntNumMapAuthorizeUtilTest {
    private static final String APP = "83bfebc8000037ac";
    private static final String NEW_APP = "0XWTKVOQW+ML";
    // table -> its app column, entity column
    private static final Map<String, String[]> TABLES = new LinkedHashMap<>();

    static {
        for (String t : new String[] {"t_perm_userpermdetail", "t_perm_disfunperm", "t_perm_rolepermdetial", "t_perm_bizroleperm",
            "t_perm_bizroledisperm", "t_perm_fieldpermdetail"}) {
            // These six tables name the app fbizappid and the entity fentitytypeid.
            TABLES.put(t, new String[] {"fbizappid", "fentitytypeid"});
        }
        // The admin scheme detail table pairs fbizappid with fentitynum.
        TABLES.put("t_perm_adminschemedetail", new String[] {"fbizappid", "fentitynum"});
        for (String t : new String[] {"t_perm_admingroupfunperm", "t_perm_userdatarule", "t_perm_userdatarule_prop", "t_perm_roledatarule",
            "t_perm_roledatarule_prop"}) {
            // The admin group and data rule tables use fappid and fentitynum.
            TABLES.put(t, new String[] {"fappid", "fentitynum"});
        }
    }

    @BeforeEach
    void setUp() {
        TestSupport.login(8601L);
        TestSupport.clear(TABLES.keySet().toArray(new String[0]));
        // With the switch table empty, the default tests run without an old-model row.
        TestSupport.clear("t_perm_olddataruleenable");
        grants(APP, "demo_bill");
        grants(APP, "other_bill");
    }

    // one grant of the app on the entity in each table
    private static void grants(String app, String ent) {
        // The entity's first character as a number ('d' is 100, 'o' is 111) keys the two entities'
        // rows apart.
        long k = ent.charAt(0);
        TestSupport.insert("INSERT INTO t_perm_userpermdetail (fid, fentryid, fuserid, fdimtype, fdimid, fisincludesub, fseq, fcontrolmode, fpermitemid, "
                + "fentitytypeid, fbizappid, fsource, fbizroleid) VALUES ('u1', ?, 5, 'bos_org', 10, '1', 1, '1', 'view', ?, ?, 'direct', 0)", k, ent, app);
        TestSupport.insert("INSERT INTO t_perm_disfunperm (fid, fentryid, fuserid, forgid, fpermitemid, fentitytypeid, ffrom, fbizappid, fsource, fbizroleid, "
                + "fdimtype, fisincludesuborg) VALUES (?, 'de', 5, 10, 'view', ?, 0, ?, 'direct', 0, 'bos_org', '0')", k, ent, app);
        TestSupport.insert("INSERT INTO t_perm_rolepermdetial (fid, fentryid, fseq, froleid, fpermitemid, fentitytypeid, fbizappid, fcontrolmode, finheritmode) "
                + "VALUES ('rp', ?, 1, 'r1', 'view', ?, ?, '1', '1')", k, ent, app);
        for (String t : new String[] {"t_perm_bizroleperm", "t_perm_bizroledisperm"}) {
            TestSupport.insert("INSERT INTO " + t + " (fid, fentryid, fseq, fpermitemid, fentitytypeid, fbizappid) VALUES (7, ?, 1, 'view', ?, ?)", k, ent, app);
        }
        TestSupport.insert("INSERT INTO t_perm_fieldpermdetail (fid, fentryid, fseq, fentitytypeid, ffieldname, fcontrolmode, fbizappid) "
                + "VALUES ('fp', ?, 1, ?, 'amount', '10', ?)", k, ent, app);
        TestSupport.insert("INSERT INTO t_perm_adminschemedetail (fentryid, fdetailid, fseq, fbizappid, fentitynum, fpermitemid) VALUES (501, ?, 0, ?, ?, 'view')",
                k, app, ent);
        TestSupport.insert("INSERT INTO t_perm_admingroupfunperm (fid, fusergroupid, fappid, fentitynum, fpermitemid) VALUES (?, 11, ?, ?, 'view')", k, app, ent);
        // Each pair is table, extra columns and their values; the role tables come from replacing
        // "user" in the name, so t_perm_userdatarule_prop becomes t_perm_roledatarule_prop.
        String[][] userRules = {{"t_perm_userdatarule", "fpermitemid", "'view'"}, {"t_perm_userdatarule_prop", "fpropkey, fpropentnum", "'org', 'bos_org'"}};
        for (String[] t : userRules) {
            TestSupport.insert("INSERT INTO " + t[0] + " (fid, fuserid, fappid, fentitynum, " + t[1] + ", fdataruleid, fdimid, fisincludesub, fdimtype, fcreatetime, "
                    + "fcreatorid, fmodifytime, fmodifierid) VALUES (?, 5, ?, ?, " + t[2] + ", 31, 10, '1', 'bos_org', TIMESTAMP '2024-01-02 03:04:05', 1, "
                    + "TIMESTAMP '2024-01-02 03:04:05', 1)", k, app, ent);
            TestSupport.insert("INSERT INTO " + t[0].replace("user", "role") + " (fid, froleid, fappid, fentitynum, " + t[1] + ", fdataruleid) "
                    + "VALUES (?, 'r1', ?, ?, " + t[2] + ", 33)", k, app, ent);
        }
    }

    private static Map<String, Integer> counts(String app, String ent) {
        Map<String, Integer> out = new LinkedHashMap<>();
        // One count query per table using that table's app and entity columns; a missing result
        // counts as 0.
        TABLES.forEach((table, cols) -> out.put(table, DB.query(DBRoute.permission,
                "select count(*) from " + table + " where " + cols[0] + " = ? and " + cols[1] + " = ?", new Object[] {app, ent},
                rs -> rs.next() ? rs.getInt(1) : 0)));
        return out;
    }

    private static Map<String, Integer> each(int n) {
        Map<String, Integer> out = new LinkedHashMap<>();
        TABLES.keySet().forEach(t -> out.put(t, n));
        return out;
    }

    /**
     * Returns a modifiable ArrayList rather than the fixed-size Arrays.asList view.
     */
    private static List<Object[]> triples(Object[]... rows) {
        return new ArrayList<>(Arrays.asList(rows));
    }

    // J83: every grant of the entity in the authorized app is copied to the new app, once
    @Test
    void grantsOfEntityCopiedToNewApp() {
        PermResult res = AppendPermByAppEntNumMapAuthorizeUtil.upgrade(triples(new Object[] {APP, "demo_bill", NEW_APP}), new StringBuilder());
        assertTrue(res.isSuccess());
        // Exactly one row per table for demo_bill in the new app, and none for other_bill.
        assertEquals(each(1), counts(NEW_APP, "demo_bill"));
        assertEquals(each(0), counts(NEW_APP, "other_bill"));
        String copied = DB.query(DBRoute.permission, "select fuserid || ':' || fdimid || ':' || fdataruleid || ':' || fcreatetime from t_perm_userdatarule "
                + "where fappid = ?", new Object[] {NEW_APP}, rs -> rs.next() ? rs.getString(1) : null);
        // The copied user rule keeps the source's user 5, dim 10, rule 31 and create time.
        assertEquals("5:10:31:2024-01-02 03:04:05", copied);

        // A second run, with a null report, still succeeds and adds no duplicate, and the source
        // keeps its single row.
        assertTrue(AppendPermByAppEntNumMapAuthorizeUtil.upgrade(triples(new Object[] {APP, "demo_bill", NEW_APP}), null).isSuccess());
        assertEquals(each(1), counts(NEW_APP, "demo_bill"));
        assertEquals(each(1), counts(APP, "demo_bill"));
    }

    // J83: no triples is a failure; malformed or blank triples are skipped
    @Test
    void emptyAndMalformedInput() {
        // An empty triple list is a failure.
        assertFalse(AppendPermByAppEntNumMapAuthorizeUtil.upgrade(new ArrayList<>(), null).isSuccess());
        // A two-element triple, an empty entity and a null source app are each skipped, and the
        // run succeeds without writing.
        assertTrue(AppendPermByAppEntNumMapAuthorizeUtil.upgrade(triples(new Object[] {APP, "demo_bill"}, new Object[] {APP, "", NEW_APP},
                new Object[] {null, "demo_bill", NEW_APP}), null).isSuccess());
        assertEquals(each(0), counts(NEW_APP, "demo_bill"));
    }

    // J83: a grant that cannot be read fails the upgrade before anything is written
    @Test
    void unreadableGrantWritesNothing() {
        // A null role id makes this grant unreadable; each(0) below shows no table received a
        // copy.
        TestSupport.insert("UPDATE t_perm_userpermdetail SET fbizroleid = NULL WHERE fentitytypeid = 'demo_bill'");
        StringBuilder info = new StringBuilder();
        assertFalse(AppendPermByAppEntNumMapAuthorizeUtil.upgrade(triples(new Object[] {APP, "demo_bill", NEW_APP}), info).isSuccess());
        assertEquals(each(0), counts(NEW_APP, "demo_bill"));
    }
    // J83: with the old role data rule model, the entity's summary rules are copied as new rules of the new app, with their conditions
    @Test
    void oldModelRoleDataRulesCopiedAsNewRules() {
        TestSupport.clear("t_perm_datarules_entry", "t_perm_datarule", "t_perm_datarule_l", "t_perm_datarule_entry", "t_perm_datarule_prop");
        // A row with enable '1' and new-model '0' puts the upgrade on the old role data rule
        // model.
        TestSupport.insert("INSERT INTO t_perm_olddataruleenable (fid, fenable, fisnewmodel) VALUES (1, '1', '0')");
        // Summary entry 900 points demo_bill in APP at rule 41.
        TestSupport.insert("INSERT INTO t_perm_datarules_entry (fentryid, fid, fseq, fbizappid, fentitynum, fdataruleid) VALUES (1, 900, 1, ?, 'demo_bill', 41)", APP);
        TestSupport.insert("INSERT INTO t_perm_datarule (fid, fmasterid, fnumber, fbizappid, fentitynum, frule, fisdetail, fcreatorid, fmodifierid, fstatus, "
                + "fenable, fdescription, frule_tag, fname, fapplyscope, fcloudid) VALUES (41, 41, 'dr41', ?, 'demo_bill', '{}', '0', 1, 1, 'C', '1', 'd', "
                + "'t', 'n', 's', 'c')", APP);
        // Rule 41's entry row (rule id 42) and prop row (rule id 43) should be copied under the
        // new rule.
        TestSupport.insert("INSERT INTO t_perm_datarule_entry (fentryid, fid, fseq, fpermitemid, fopkey, foptype, fdataruleid) VALUES (2, 41, 1, 'view', 'k', 't', 42)");
        TestSupport.insert("INSERT INTO t_perm_datarule_prop (fid, fentryid, fpropkey, fdataruleid, fpropentnum, fseq) VALUES (41, 3, 'org', 43, 'bos_org', 1)");

        assertTrue(AppendPermByAppEntNumMapAuthorizeUtil.upgrade(triples(new Object[] {APP, "demo_bill", NEW_APP}), null).isSuccess());
        // Joins the new app's summary entries to a rule other than 41 and its entry and prop rows;
        // "dr41:42:org:900" means number kept, entry rule id 42, prop key org, summary fid 900.
        String copied = DB.query(DBRoute.permission, "select r.fnumber || ':' || re.fdataruleid || ':' || rp.fpropkey || ':' || e.fid from t_perm_datarules_entry e "
                + "join t_perm_datarule r on r.fid = e.fdataruleid and r.fbizappid = e.fbizappid join t_perm_datarule_entry re on re.fid = r.fid "
                + "join t_perm_datarule_prop rp on rp.fid = r.fid where e.fbizappid = ? and r.fid <> 41", new Object[] {NEW_APP},
                rs -> rs.next() ? rs.getString(1) : null);
        assertEquals("dr41:42:org:900", copied);
        // the copy keeps the source rule's name, also in its language row
        assertEquals("n:n", DB.query(DBRoute.permission, "select r.fname || ':' || l.fname from t_perm_datarule r join t_perm_datarule_l l on l.fid = r.fid "
                + "where r.fbizappid = ?", new Object[] {NEW_APP}, rs -> rs.next() ? rs.getString(1) : null));
    }
    // J83: the entity's operation rules are copied to the new app with their rule objects, directors and exceptions
    @Test
    void operationRulesCopiedWithTheirObjects() {
        TestSupport.clear("t_perm_operationrule", "t_perm_operationrule_l", "t_perm_operationruleobj", "t_perm_director", "t_perm_exceptuser",
                "t_perm_oprexusrgrp", "t_perm_oprexrole");
        TestSupport.insert("INSERT INTO t_perm_operationrule (fid, fbizappid, fentitytypeid, fenabled, fispublic, fispreset, fname, foperationkey, "
                + "foperationtype, frule, fdescription) VALUES ('or1', ?, 'demo_bill', '1', '0', '0', 'only own', 'audit', 'audit', '{}', 'desc')", APP);
        TestSupport.insert("INSERT INTO t_perm_operationruleobj (fid, fbizappid, fentitytypeid, fobjenabled, foperationruleid, fseq) "
                + "VALUES ('ob1', ?, 'demo_bill', '1', 'or1', 1)", APP);
        // Director, excepted user, excepted group and excepted role all hang off rule object ob1.
        TestSupport.insert("INSERT INTO t_perm_director (fid, fdirectorid, foperationruleobjid, forgid) VALUES ('di1', 77, 'ob1', 10)");
        TestSupport.insert("INSERT INTO t_perm_exceptuser (fid, foperationruleobjid, fuserid) VALUES ('eu1', 'ob1', 78)");
        TestSupport.insert("INSERT INTO t_perm_oprexusrgrp (fid, foperationruleobjid, fusergroupid) VALUES ('eg1', 'ob1', 79)");
        TestSupport.insert("INSERT INTO t_perm_oprexrole (fid, foperationruleobjid, froleid) VALUES ('er1', 'ob1', 'r9')");

        assertTrue(AppendPermByAppEntNumMapAuthorizeUtil.upgrade(triples(new Object[] {APP, "demo_bill", NEW_APP}), null).isSuccess());
        // Finds the new rule by excluding 'or1' and needs one of each child row on its new object;
        // "only own:77:10:78:79:r9" means name, director, org, user, group and role all carried
        // over.
        String copied = DB.query(DBRoute.permission, "select r.fname || ':' || d.fdirectorid || ':' || d.forgid || ':' || u.fuserid || ':' || g.fusergroupid "
                + "|| ':' || x.froleid from t_perm_operationrule r join t_perm_operationruleobj o on o.foperationruleid = r.fid and o.fbizappid = r.fbizappid "
                + "join t_perm_director d on d.foperationruleobjid = o.fid join t_perm_exceptuser u on u.foperationruleobjid = o.fid "
                + "join t_perm_oprexusrgrp g on g.foperationruleobjid = o.fid join t_perm_oprexrole x on x.foperationruleobjid = o.fid "
                + "where r.fbizappid = ? and r.fid <> 'or1'", new Object[] {NEW_APP}, rs -> rs.next() ? rs.getString(1) : null);
        assertEquals("only own:77:10:78:79:r9", copied);
    }
    // J83: a rule object already in the new app is not copied, and the next object keeps its own new id and directors
    @Test
    void presentRuleObjectDoesNotShiftNextObjectsId() {
        TestSupport.clear("t_perm_operationrule", "t_perm_operationrule_l", "t_perm_operationruleobj", "t_perm_director", "t_perm_exceptuser",
                "t_perm_oprexusrgrp", "t_perm_oprexrole");
        for (int n = 1; n <= 2; n++) {
            // Two public rules, or1 and or2, each with one object and one director, 77 and 78.
            TestSupport.insert("INSERT INTO t_perm_operationrule (fid, fbizappid, fentitytypeid, fenabled, fispublic, fispreset, fname, foperationkey, "
                    + "foperationtype, frule, fdescription) VALUES (?, ?, 'demo_bill', '1', '1', '0', 'pub', 'audit', 'audit', '{}', 'd')", "or" + n, APP);
            TestSupport.insert("INSERT INTO t_perm_operationruleobj (fid, fbizappid, fentitytypeid, fobjenabled, foperationruleid, fseq) "
                    + "VALUES (?, ?, 'demo_bill', '1', ?, ?)", "ob" + n, APP, "or" + n, n);
            TestSupport.insert("INSERT INTO t_perm_director (fid, fdirectorid, foperationruleobjid, forgid) VALUES (?, ?, ?, 10)", "di" + n, 76 + n, "ob" + n);
        }
        // Object nb1 already exists in the new app for or1, so or1's object is not copied.
        TestSupport.insert("INSERT INTO t_perm_operationruleobj (fid, fbizappid, fentitytypeid, fobjenabled, foperationruleid, fseq) "
                + "VALUES ('nb1', ?, 'demo_bill', '1', 'or1', 1)", NEW_APP);

        assertTrue(AppendPermByAppEntNumMapAuthorizeUtil.upgrade(triples(new Object[] {APP, "demo_bill", NEW_APP}), null).isSuccess());
        String directors = DB.query(DBRoute.permission, "select listagg(d.fdirectorid, ',') from t_perm_operationruleobj o join t_perm_director d "
                + "on d.foperationruleobjid = o.fid where o.fbizappid = ? and o.foperationruleid = 'or2'", new Object[] {NEW_APP},
                rs -> rs.next() ? rs.getString(1) : null);
        // or2's copied object has only director 78; a shifted id would have given it 77 or
        // nothing.
        assertEquals("78", directors);
        // the present object's directors are not copied onto an object that is never written
        assertEquals(0, (int) DB.query(DBRoute.permission, "select count(*) from t_perm_director d where not exists "
                + "(select 1 from t_perm_operationruleobj o where o.fid = d.foperationruleobjid)", null, rs -> rs.next() ? rs.getInt(1) : -1));
    }
}
