package kd.bos.permission.cache.util;

import static kd.bos.permission.cache.helper.AppHelperTest.entity;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.cache.helper.AppHelperTest;

class PermCommonUtilCheckPermAppTest {
    // Entities of app A: g7_bill, g7_pubd (published to extension app E), g7_menu (on a menu of
    // all-user app B), g7_listed (checked in B); g7_extent belongs to E.
    private static void entities() {
        AppHelperTest.fourApps();
        for (String e : new String[] {"g7_bill", "g7_pubd", "g7_menu", "g7_listed"}) {
            entity(e, "g7A", null, null);
        }
        entity("g7_extent", "g7E", null, null);
        TestSupport.insert("INSERT INTO t_meta_entity (fnumber, fkey, ftype, fdata) VALUES ('g7_pubd', 'CtrlType', 2, ?)",
                "{\"controlFunction\":true,\"publishApps\":[\"g7E\"]}");
        AppHelperTest.menu("g7m1", "g7b", "g7_menu");
        TestSupport.clear("t_perm_alluserappent");
        TestSupport.insert("INSERT INTO t_perm_alluserappent (fappid, fentitynum) VALUES ('g7B', 'g7_listed')");
    }

    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    // J63: the app whose permission an entity is checked in: the current app when published to it, else the original app
    @Test
    void checkPermAppOfEntities() {
        entities();
        assertEquals(map("g7_pubd", "g7E", "g7_bill", "g7A", "g7_none", null),
                PermCommonUtil.getCheckPermEntityAppMap3("g7E", Arrays.asList("g7_pubd", "g7_bill", "g7_none")));
        assertEquals("g7A", PermCommonUtil.getCheckPermAppId("", "g7_pubd"));
        assertEquals("g7A", PermCommonUtil.getCheckPermAppId("bos", "g7_extent"));
        assertNull(PermCommonUtil.getCheckPermAppId("g7none", "g7_bill"));
    }

    // J63: in an all-user app only the listed entities leave the app
    @Test
    void allUserAppKeepsUnlistedEntities() {
        entities();
        assertEquals(map("g7_bill", "g7B", "g7_listed", "g7A"), PermCommonUtil.getCheckPermEntityAppMap3("g7B", Arrays.asList("g7_bill", "g7_listed")));
    }

    // J63: the older rule: a platform app keeps the entities of its menus
    @Test
    void platformAppKeepsItsMenuEntities() {
        entities();
        assertEquals(map("g7_menu", "g7B", "g7_bill", "g7A", "g7_listed", "g7A"),
                PermCommonUtil.getCheckPermEntityAppMap("g7B", Arrays.asList("g7_menu", "g7_bill", "g7_listed")));
        assertEquals("g7E", PermCommonUtil.getCheckPermAppId_old("g7E", "g7_pubd"));
        assertEquals("g7A", PermCommonUtil.getCheckPermAppId_old("g7E", "g7_menu"));
    }

    // J63: the plain rule: published to the current app or else the original app, whatever the app kind
    @Test
    void publishedOrOriginalApp() {
        entities();
        assertEquals(map("g7_menu", "g7A", "g7_pubd", "g7A"), PermCommonUtil.getCheckPermEntityAppMap2("g7B", Arrays.asList("g7_menu", "g7_pubd")));
        assertEquals("g7E", PermCommonUtil.getCheckPermAppId2("g7E", "g7_pubd"));
        assertTrue(PermCommonUtil.getCheckPermEntityAppMap2("g7none", Collections.singletonList("g7_bill")).isEmpty());
    }

    // J63: all apps that check a form, publish-app lookup and app ids from suspected numbers
    @Test
    void allCheckPermAppsAndAppIds() {
        entities();
        assertEquals(Arrays.asList("g7A", "g7E"), PermCommonUtil.getAllCheckPermAppIds("g7_pubd"));
        assertEquals(Collections.singletonList("g7A"), PermCommonUtil.getAllCheckPermAppIds("g7_extent"));
        assertEquals(map("g7_pubd", "g7E"), PermCommonUtil.getMapInfoFromPublishApp("g7E", Arrays.asList("g7_pubd", "g7_bill")));
        assertEquals("g7A", PermCommonUtil.getAppIdFromSuspectedAppNum("g7a"));
        assertEquals("g7B", PermCommonUtil.getAppIdFromSuspectedAppNum("g7B"));
        assertEquals("bos", PermCommonUtil.getAppIdFromSuspectedAppNum("bos"));
        assertEquals("g7x", PermCommonUtil.getAppIdFromSuspectedAppNum("g7x"));
    }

    // J63: during a gray upgrade an entity without an original app takes the app of the user's gray form
    @Test
    void grayFormGivesTheAppOfAnUnmappedEntity() {
        entities();
        Map<String, Object> param = new HashMap<>();
        param.put("entOriAppIdMap", new HashMap<String, String>());
        assertNull(PermCommonUtil.getCheckPermEntityAppMap3New("g7A", Collections.singletonList("demo_ctrlbill"), param).get("demo_ctrlbill"));
        System.setProperty("appgroup.grayUpgrade", "true");
        System.setProperty("gray.userAppGroup.7001", "ladder=g1");
        try {
            assertEquals("15=QTSHP67U2", PermCommonUtil.getCheckPermEntityAppMap3New("g7A", Collections.singletonList("demo_ctrlbill"), param).get("demo_ctrlbill"));
        } finally {
            System.clearProperty("appgroup.grayUpgrade");
            System.clearProperty("gray.userAppGroup.7001");
        }
    }
}
