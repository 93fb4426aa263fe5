/*
 * Checks UpgradeRoleDimTypeUtil.upgrade against seeded permission tables. It seeds roles, their
 * granted forms and control types, runs the upgrade, and then reads back each role's dimension
 * type and number. Every role starts with the marker type 'OLD', so any role that still shows
 * 'OLD' afterwards was skipped.
 */
package kd.bos.permission.cache.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.TestSupport;

class UpgradeRoleDimTypeUtilTest {
    /**
     * Seeds a role whose number equals its id. When a form is given, the role also gets a grant
     * row 'P'+id whose detail entry 'E'+id names that form; with null, the role has no granted
     * form.
     */
    private static void role(String id, String entity) {
        TestSupport.insert("INSERT INTO t_perm_role (fid, fnumber, fdimtypeid) VALUES (?, ?, 'OLD')", id, id);
        if (entity != null) {
            TestSupport.insert("INSERT INTO t_perm_roleperm (fid, froleid) VALUES (?, ?)", "P" + id, id);
            TestSupport.insert("INSERT INTO t_perm_rolepermdetial (fid, fentryid, fentitytypeid) VALUES (?, ?, ?)", "P" + id, "E" + id, entity);
        }
    }

    private static Map<String, String> dimTypes() {
        // Pairs each role's type with its number as "type/number", so the assertion also shows
        // that the upgrade leaves fnumber untouched.
        return DB.query(DBRoute.permission, "SELECT fid, fdimtypeid, fnumber FROM t_perm_role", null, rs -> {
            Map<String, String> map = new HashMap<>();
            while (rs.next()) {
                map.put(rs.getString(1), rs.getString(2) + "/" + rs.getString(3));
            }
            return map;
        });
    }

    // J89: a role takes the control type of the dimension of its granted form; DIM_NULL and unknown forms count as orgs
    @Test
    void rolesTakeTheDimensionOfTheirForms() {
        TestSupport.login(8101L);
        TestSupport.clear("t_perm_role", "t_perm_roleperm", "t_perm_rolepermdetial", "t_perm_ctrltype");
        TestSupport.insert("INSERT INTO t_perm_ctrltype (fid, fnumber) VALUES ('CTORG', 'DIM_ORG'), ('CTGRP', 'DIM_USRGRP')");
        // Deleting before inserting lets the test run again on the same database.
        TestSupport.insert("DELETE FROM t_meta_entity WHERE fnumber IN ('demo_rolegrp', 'demo_rolenull')");
        TestSupport.insert("INSERT INTO t_meta_entity (fnumber, fkey, ftype, fdata) VALUES ('demo_rolegrp', 'CtrlType', 2, ?), ('demo_rolenull', 'CtrlType', 2, ?)",
                "{\"dimension\":\"DIM_USRGRP\",\"controlFunction\":true}", "{\"dimension\":\"DIM_NULL\",\"controlFunction\":true}");
        role("R1", "demo_rolegrp");
        // This test inserts no metadata row for demo_admbill.
        role("R2", "demo_admbill");
        role("R3", "demo_rolenull");
        role("R5", "nosuchform");
        // Without a grant, R4 must keep 'OLD'.
        role("R4", null);
        StringBuilder info = new StringBuilder();
        assertTrue(UpgradeRoleDimTypeUtil.upgrade(info));
        Map<String, String> expected = new HashMap<>();
        expected.put("R1", "CTGRP/R1");
        expected.put("R2", "CTORG/R2");
        expected.put("R3", "CTORG/R3");
        expected.put("R4", "OLD/R4");
        expected.put("R5", "CTORG/R5");
        assertEquals(expected, dimTypes());
        // The report names each upgraded role followed by a comma.
        assertTrue(info.toString().contains("R1,"));
    }

    // J89: without roles nothing is done
    @Test
    void noRolesNothingToDo() {
        TestSupport.login(8101L);
        // With t_perm_role empty, upgrade still returns true and writes only the fixed message
        // that no roles have assigned permissions.
        TestSupport.clear("t_perm_role");
        StringBuilder info = new StringBuilder();
        assertTrue(UpgradeRoleDimTypeUtil.upgrade(info));
        assertEquals("没有已分配权限的角色", info.toString());
    }
}
