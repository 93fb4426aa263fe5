/*
 * Drives UpgradeRoleDataRuleNewModelUtil.upgrade over the switch row in t_perm_olddataruleenable
 * and the old and new data-rule tables, reading results back as text with rows(). reset() logs in
 * as user 8801, empties the tables and sets the switch; oldModelRows() then adds old-model
 * permissions. Depending on the switch and mode, a run may migrate old role and user rules into
 * detail rules, copy role rule sets into the new model, only flip the switch, or roll back on an
 * unreadable rule. Each successful run ends with the old data rule off and the new model on.
 */
package kd.bos.permission.cache.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.model.PermResult;

class UpgradeRoleDataRuleNewModelUtilTest {
    private static final String APP = "0XWTKVOQW+ML";
    /**
     * A filter on number equal to R1, searched for later in the migrated rules.
     */
    private static final String RULE = "{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"=\",\"value\":[{\"value\":\"R1\"}]}]}";

    // Rows of a query, each as its columns joined by ",", rows joined by ";".
    private static String rows(String sql) {
        // The column count is read once before the rows, and a null column comes out as the text
        // null.
        return DB.query(DBRoute.permission, sql, new Object[0], rs -> {
            StringBuilder sb = new StringBuilder();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                for (int i = 1; i <= n; i++) {
                    sb.append(rs.getString(i)).append(i < n ? "," : ";");
                }
            }
            return sb.toString();
        });
    }

    // The data-rule switch row (old data rule on/off, new model on/off) and empty rule tables.
    private static void reset(String oldDataRule, String newModel) {
        TestSupport.login(8801L);
        TestSupport.clear("t_perm_olddataruleenable", "t_perm_dataperm", "t_perm_datapermentry", "t_perm_roledataperm", "t_perm_userdataperm",
            "t_perm_datarule", "t_perm_datarule_l", "t_perm_roledatarule", "t_perm_roledatarule_prop", "t_perm_userdatarule", "t_perm_roledatarules",
            "t_perm_datarules_entry", "t_perm_datarule_entry", "t_perm_datarule_prop", "t_perm_role", "t_perm_ctrltype");
        // Only row fid 1 is written; the two strings are fenable and fisnewmodel.
        TestSupport.insert("INSERT INTO t_perm_olddataruleenable (fid, fenable, fisnewmodel) VALUES (1, ?, ?)", oldDataRule, newModel);
    }

    // Old model: data permission dp1 (rule on perm_role in APP) held by role rA and user 55; dp2 has no entry.
    private static void oldModelRows(String rule) {
        // Control type DIM_ORG maps to object bos_org, which the migrated user rule is expected to
        // carry as its dimension type.
        TestSupport.insert("INSERT INTO t_perm_ctrltype (fid, fnumber, fbizobjectid, fenable) VALUES ('ct1', 'DIM_ORG', 'bos_org', '1')");
        TestSupport.insert("INSERT INTO t_perm_dataperm (fid) VALUES ('dp1'), ('dp2')");
        TestSupport.insert("INSERT INTO t_perm_datapermentry (fid, fbizappid, fentitytypeid, frule) VALUES ('dp1', ?, 'perm_role', ?)", APP, rule);
        TestSupport.insert("INSERT INTO t_perm_roledataperm (fid, fdatapermid, fisupdate, froleid) VALUES ('rd1', 'dp1', '0', 'rA'), ('rd2', 'dp2', '0', 'rB')");
        TestSupport.insert("INSERT INTO t_perm_userdataperm (fid, fdatapermid, fisupdate, fuserid, forgid, fdimtype, fisincludesuborg) VALUES ('ud1', 'dp1', '0', 55, 100000, 'DIM_ORG', '1')");
    }

    // J88: old data rules of roles and users become detail rules linked in the new model, and the model switches
    @Test
    void oldDataRulesMoveToTheNewModel() throws Exception {
        // Old data rule on, new model off.
        reset("1", "0");
        oldModelRows(RULE);

        PermResult result = UpgradeRoleDataRuleNewModelUtil.upgrade(UpgradeRoleDataRuleNewModelUtil.UPGRADE_MODE_MANUAL);

        assertTrue(result.isSuccess());
        assertEquals("0,1;", rows("SELECT fenable, fisnewmodel FROM t_perm_olddataruleenable"));
        // Two detail rules carry the R1 filter, one for the role and one for the user, both on
        // perm_role in APP.
        assertEquals("perm_role,1," + APP + ";perm_role,1," + APP + ";",
            rows("SELECT fentitynum, fisdetail, fbizappid FROM t_perm_datarule WHERE frule LIKE '%\"fieldName\":\"number\"%\"R1\"%'"));
        // Role rA links to exactly one rule whose number starts with rA, under a fixed permission
        // item id.
        assertEquals("rA," + APP + ",perm_role,47150e89000000ac,1;",
            rows("SELECT r.froleid, r.fappid, r.fentitynum, r.fpermitemid, count(d.fid) FROM t_perm_roledatarule r"
                + " JOIN t_perm_datarule d ON d.fid = r.fdataruleid AND d.fnumber LIKE 'rA_%' GROUP BY r.froleid, r.fappid, r.fentitynum, r.fpermitemid"));
        // User 55 keeps org 100000 and sub-org inclusion, and its DIM_ORG dimension becomes
        // bos_org through ct1.
        assertEquals("55," + APP + ",perm_role,100000,bos_org,1,1;",
            rows("SELECT u.fuserid, u.fappid, u.fentitynum, u.fdimid, u.fdimtype, u.fisincludesub, count(d.fid) FROM t_perm_userdatarule u"
                + " JOIN t_perm_datarule d ON d.fid = u.fdataruleid AND d.fnumber LIKE '55_%' GROUP BY u.fuserid, u.fappid, u.fentitynum, u.fdimid, u.fdimtype, u.fisincludesub"));
        // the link to the entry-less dp2 is cleared; the migrated links are flagged
        assertEquals("rd1,1;", rows("SELECT fid, fisupdate FROM t_perm_roledataperm"));
        assertEquals("ud1,1;", rows("SELECT fid, fisupdate FROM t_perm_userdataperm"));

        // A second manual run still succeeds, returns a message and adds no rules; replace strips
        // the row terminator from the count.
        result = UpgradeRoleDataRuleNewModelUtil.upgrade(UpgradeRoleDataRuleNewModelUtil.UPGRADE_MODE_MANUAL);
        assertTrue(result.isSuccess());
        assertFalse(result.getMsg().isEmpty());
        assertEquals("2", rows("SELECT count(*) FROM t_perm_datarule").replace(";", ""));
    }

    // J88: with new data rules on, role rule sets are copied into the new model; role groups and non-detail rules are left
    @Test
    void roleRuleSetsAreCopiedToTheNewModel() throws Exception {
        reset("0", "0");
        // rA has an ordinary group; rG's group is one whose rule sets are expected to be left
        // alone.
        TestSupport.insert("INSERT INTO t_perm_role (fid, fgroupid) VALUES ('rA', 'g1'), ('rG', '3G8DIP1FPT8X')");
        TestSupport.insert("INSERT INTO t_perm_datarule (fid, fnumber, fisdetail) VALUES (501, 'D1', '1'), (502, 'D2', '1'), (503, 'D3', '0')");
        // Entry 601 links item1 to detail rule 501 and item2 to non-detail rule 503; only the
        // first is expected to be copied.
        TestSupport.insert("INSERT INTO t_perm_datarule_entry (fid, fentryid, fpermitemid, fdataruleid) VALUES (601, 1, 'item1', 501), (601, 2, 'item2', 503)");
        TestSupport.insert("INSERT INTO t_perm_datarule_prop (fid, fentryid, fpropkey, fpropentnum, fdataruleid) VALUES (601, 3, 'org', 'bos_org', 502)");
        // Rule set 701, in APP on perm_role, points to entry 601 and is held by both rA and rG.
        TestSupport.insert("INSERT INTO t_perm_datarules_entry (fid, fentryid, fbizappid, fentitynum, fdataruleid) VALUES (701, 1, ?, 'perm_role', 601)", APP);
        TestSupport.insert("INSERT INTO t_perm_roledatarules (fid, froleid, fdatarulesid, fisupdate) VALUES (1, 'rA', 701, '0'), (2, 'rG', 701, '0')");

        assertTrue(UpgradeRoleDataRuleNewModelUtil.upgrade(UpgradeRoleDataRuleNewModelUtil.UPGRADE_MODE_MANUAL).isSuccess());

        // The creator of the copied row is 8801, the user reset() logged in as.
        assertEquals("rA," + APP + ",perm_role,item1,501,8801;", rows("SELECT froleid, fappid, fentitynum, fpermitemid, fdataruleid, fcreatorid FROM t_perm_roledatarule"));
        // Property rule 502 is copied with its key and entity.
        assertEquals("rA," + APP + ",perm_role,org,bos_org,502;", rows("SELECT froleid, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid FROM t_perm_roledatarule_prop"));
        // Only rA's rule-set link is flagged as updated; rG's stays 0.
        assertEquals("1,1;2,0;", rows("SELECT fid, fisupdate FROM t_perm_roledatarules ORDER BY fid"));
        assertEquals("0,1;", rows("SELECT fenable, fisnewmodel FROM t_perm_olddataruleenable"));
    }

    // J88: a rule that cannot be read rolls the whole migration back and keeps the old model
    @Test
    void aBadRuleRollsBack() throws Exception {
        reset("1", "0");
        // Rule text that is not JSON makes the run fail.
        oldModelRows("not a rule");

        PermResult result = UpgradeRoleDataRuleNewModelUtil.upgrade(UpgradeRoleDataRuleNewModelUtil.UPGRADE_MODE_MANUAL);

        assertFalse(result.isSuccess());
        // Everything is rolled back: the switch is unchanged, no rules are written, and ud1 is not
        // flagged.
        assertEquals("1,0;", rows("SELECT fenable, fisnewmodel FROM t_perm_olddataruleenable"));
        assertEquals("", rows("SELECT fid FROM t_perm_datarule"));
        assertEquals("", rows("SELECT fid FROM t_perm_userdatarule"));
        assertEquals("ud1,0;", rows("SELECT fid, fisupdate FROM t_perm_userdataperm"));
    }

    // J88: an automatic run on a system first installed at version 7 switches without migrating
    @Test
    void automaticRunOnANewSystemOnlySwitches() throws Exception {
        reset("1", "0");
        oldModelRows(RULE);
        // AUTO mode with initial version 7, a system property cleared in finally so other tests do
        // not see it.
        System.setProperty("kd.portal.initialVersion", "7");
        try {
            assertTrue(UpgradeRoleDataRuleNewModelUtil.upgrade(UpgradeRoleDataRuleNewModelUtil.UPGRADE_MODE_AUTO).isSuccess());
        } finally {
            System.clearProperty("kd.portal.initialVersion");
        }
        // The switch flips, but no rules are written and the old links stay unflagged.
        assertEquals("0,1;", rows("SELECT fenable, fisnewmodel FROM t_perm_olddataruleenable"));
        assertEquals("", rows("SELECT fid FROM t_perm_datarule"));
        assertEquals("rd1,0;rd2,0;", rows("SELECT fid, fisupdate FROM t_perm_roledataperm ORDER BY fid"));
    }
}
