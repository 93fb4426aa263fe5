/*
 * Tests the PermCommonUtil readers of blacklists and controlled-entity lists. Each test seeds rows
 * whose values start with g7, on top of AppHelperTest.fourApps or a TestSupport login, calls a
 * reader and checks which app ids, cloud ids, entity numbers or field keys come back. The last
 * test registers Factory as a custom permission service. System properties are set inside
 * try/finally and cleared afterwards.
 */
package kd.bos.permission.cache.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.cache.helper.AppHelperTest;

public class PermCommonUtilBlackListTest {
    // The custom service that getImplCfgCtrlAppList calls through DispatchService.
    public static class Factory {
        public static Object getService(String name) {
            return "ctrlApps".equals(name) ? new Factory() : null;
        }

        public Map<String, Map<String, List<String>>> ctrlApps() {
            // One app, g7A, controls form g7_bill with an empty list under it.
            return Collections.singletonMap("g7A", Collections.singletonMap("g7_bill", Collections.<String>emptyList()));
        }
    }

    // J72: the run mode's entity blacklist by app id
    @Test
    void runModeBlackListByApp() {
        AppHelperTest.fourApps();
        TestSupport.insert("DELETE FROM t_meta_entityblacklist WHERE fappnum LIKE 'g7%'");
        // Rows by app number: g7a twice with product 0, g7b only under product 5, g7zz and g7c
        // with product 0, and one g7a row with no entity.
        TestSupport.insert("INSERT INTO t_meta_entityblacklist (fappnum, fentitynum, fproduct) VALUES ('g7a', 'g7_e1', 0), ('g7a', 'g7_e2', 0),"
                + " ('g7b', 'g7_e3', 5), ('g7zz', 'g7_e4', 0), ('g7a', NULL, 0), ('g7c', 'g7_e5', 0)");
        Map<String, Set<String>> black = PermCommonUtil.getRunModeBlackList_AppEntMap();
        // App number g7a is returned under app id g7A, and the g7a row with a NULL entity adds
        // nothing to the set.
        assertEquals(new HashSet<>(Arrays.asList("g7_e1", "g7_e2")), black.get("g7A"));
        // g7b's only row belongs to product 5, so g7B is absent while no run mode is set.
        assertFalse(black.containsKey("g7B"));
        // The g7zz and g7c rows are gathered under the null key, so neither number maps to an app
        // id here.
        assertTrue(black.get(null).containsAll(Arrays.asList("g7_e4", "g7_e5")));
        // Run mode 5 picks up the product-5 row; the finally block clears the property so that
        // later reads see no run mode.
        System.setProperty("kd.runmode.code", "5");
        try {
            assertEquals(Collections.singleton("g7_e3"), PermCommonUtil.getRunModeBlackList_AppEntMap().get("g7B"));
        } finally {
            System.clearProperty("kd.runmode.code");
        }
    }

    // J72: the product center's app, cloud and field blacklists; overall controlled base data; fixed empty lists
    @Test
    void productBlackListsAndOverallControlledEntities() {
        TestSupport.login(7001L);
        TestSupport.insert("DELETE FROM t_prd_blacklist WHERE fvalue LIKE 'g7%'");
        // Each ftype sends its values to a different reader, and the field rows also name their
        // form.
        TestSupport.insert("INSERT INTO t_prd_blacklist (ftype, fvalue, fformid) VALUES ('app', 'g7A', NULL), ('cloud', 'g7c1', NULL),"
                + " ('field', 'g7f1', 'g7_bill'), ('field', 'g7f2', 'g7_other')");
        assertTrue(PermCommonUtil.getAppIdsFromStdBlackList().contains("g7A"));
        // The cloud value is not returned as an app id.
        assertFalse(PermCommonUtil.getAppIdsFromStdBlackList().contains("g7c1"));
        assertTrue(PermCommonUtil.getCloudIdsFromStdBlackList().contains("g7c1"));
        assertEquals(Collections.singletonList("g7f1"), PermCommonUtil.getFieldKeysFromStdBlackList("g7_bill"));
        TestSupport.clear("t_perm_overallprop");
        // The empty entity id is dropped, which leaves two entries.
        TestSupport.insert("INSERT INTO t_perm_overallprop (fentityid) VALUES ('g7_bd1'), ('g7_bd2'), ('')");
        assertEquals(new HashSet<>(Arrays.asList("g7_bd1", "g7_bd2")), new HashSet<>(PermCommonUtil.getOverAllCtrlBdEntNums()));
        // The size check also rules out duplicates, which the set comparison above would hide.
        assertEquals(2, PermCommonUtil.getOverAllCtrlBdEntNums().size());
        // Both lists are expected to be empty whatever data is seeded.
        assertTrue(PermCommonUtil.getImpleConfigBlack().isEmpty());
        assertTrue(PermCommonUtil.getAdminPermExcludedEntities().isEmpty());
    }

    // J72: the custom scope config comes from the scenario-1 service; none or a failing one gives null
    @Test
    void customControlledAppsFromTheScenarioService() {
        TestSupport.login(7001L);
        TestSupport.clear("t_perm_custpermserv");
        // With no service row, the config is null.
        assertNull(PermCommonUtil.getImplCfgCtrlAppList());
        // A scenario 1 row names Factory's class as the factory and ctrlApps as both the service
        // and the method.
        TestSupport.insert("INSERT INTO t_perm_custpermserv (fid, fscenarioid, fservappnum, fservfactory, fservname, fmethodname) VALUES (7001, 1, 'g7a', ?, 'ctrlApps', 'ctrlApps')",
                Factory.class.getName());
        TestSupport.login(7001L);
        assertEquals(Collections.singleton("g7_bill"), PermCommonUtil.getImplCfgCtrlAppList().get("g7A").keySet());
        // After the rename, getService returns null and the reader gives null instead of throwing.
        TestSupport.insert("UPDATE t_perm_custpermserv SET fservname = 'missing' WHERE fid = 7001");
        TestSupport.login(7001L);
        assertNull(PermCommonUtil.getImplCfgCtrlAppList());
    }
}
