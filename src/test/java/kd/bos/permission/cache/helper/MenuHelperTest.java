/*
 * Checks MenuHelper's lookups of app menus and of the entities behind their forms, and
 * PermCommonUtil's search for menus whose form has no tie to a deployed system-cloud app. menus
 * builds one shared fixture through AppHelperTest's static helpers: five menus over four forms,
 * with one form designed in system-cloud app g7S, one published to it through t_perm_bizobjapp,
 * and one with no design row.
 */
package kd.bos.permission.cache.helper;

import static kd.bos.permission.cache.helper.AppHelperTest.entity;
import static kd.bos.permission.cache.helper.AppHelperTest.menu;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.AppMenuInfo;
import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.cache.util.PermCommonUtil;

class MenuHelperTest {
    // Menus of app A (number g7a) on forms g7_bill, g7_pub, g7_sys (designed in system-cloud app S)
    // and g7_nodesign; app B has a menu on g7_bill too.
    private static void menus() {
        AppHelperTest.fourApps();
        // MERGE with KEY (fid) inserts the cloud row or updates the row already holding that id,
        // so a second call does not fail on the key.
        TestSupport.insert("MERGE INTO t_meta_bizcloud (fid, fnumber) KEY (fid) VALUES ('83bfebc800000bac', 'SYS')");
        AppHelperTest.app("g7S", "g7s", null, "83bfebc800000bac", "0", "0", null);
        // g7S gets deploy status 2 after it is created, and notPublishedMenus expects forms tied
        // to it to count as published.
        TestSupport.insert("UPDATE t_meta_bizapp SET fdeploystatus = '2' WHERE fid = 'g7S'");
        entity("g7_bill", "g7A", null, null);
        entity("g7_pub", "g7A", null, null);
        entity("g7_sys", "g7S", null, null);
        menu("g7m1", "g7a", "g7_bill");
        menu("g7m2", "g7a", "g7_pub");
        menu("g7m3", "g7a", "g7_sys");
        menu("g7m4", "g7a", "g7_nodesign");
        menu("g7m5", "g7b", "g7_bill");
        TestSupport.insert("INSERT INTO t_perm_bizobjapp (fbizappid, fbizobjid) VALUES ('g7S', 'g7_pub')");
    }

    // J42: the menus of each app, and the entities behind menu forms
    @Test
    void appMenusAndTheirEntities() {
        menus();
        // The map is keyed by app id g7A, while each menu reports the app number g7a. All four of
        // app A's menus come back, including the one on g7_nodesign.
        Map<String, List<AppMenuInfo>> byApp = MenuHelper.getAppIdMenuRuntimeListMap(Collections.singleton("g7A"));
        assertEquals(4, byApp.get("g7A").size());
        assertEquals("g7a", byApp.get("g7A").get(0).getAppId());
        assertEquals(1, byApp.size());
        assertEquals(new HashSet<>(Arrays.asList("g7_bill", "g7_pub", "g7_sys", "g7_nodesign")),
                new HashSet<>(PermCommonUtil.getFormNumFromMenuMeta(byApp.get("g7A"))));
        // g7_nodesign has no design row and drops out, leaving two form-to-entity entries.
        Map<String, String> formEnt = MenuHelper.getMenuFormNum2EntNumMap(new HashSet<>(Arrays.asList("g7_bill", "g7_sys", "g7_nodesign")));
        assertEquals("g7_bill", formEnt.get("g7_bill"));
        assertEquals(2, formEnt.size());
        assertEquals(Collections.singletonMap("g7_bill", "g7_bill"), MenuHelper.getMenuFormNum2EntNumMap(null, "g7B"));
        // Duplicates in the requested list collapse, and g7_pub is not a menu form of g7B, so one
        // number remains. An empty app id gives an empty set.
        assertEquals(Collections.singleton("g7_bill"), MenuHelper.getMenuEntNums("g7B", Arrays.asList("g7_bill", "g7_pub", "g7_bill")));
        assertTrue(MenuHelper.getMenuEntNums("", Collections.singletonList("g7_bill")).isEmpty());
    }

    // J42: menus of an app whose form is neither designed in nor published to a deployed system-cloud app
    @Test
    void notPublishedMenus() {
        menus();
        // g7m2's form is published to g7S, g7m3's is designed in g7S, g7m4's has no design row,
        // and g7m5 belongs to app B, so only g7m1 remains.
        assertEquals(Collections.singletonList("g7m1"), PermCommonUtil.getNotPublishedMenuIdByAppNum("g7a"));
        assertTrue(PermCommonUtil.getNotPublishedMenuIdByAppNum("g7x").isEmpty());
    }
}
