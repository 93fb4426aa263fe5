/*
 * Builds a fixture of two entities of app g7A, both published to app g7B, where g7_bill has menus
 * and g7_pub has none. It then checks that PublishNoMenuAuthorizeUtil.getList reports only g7_pub.
 * Each row is a string map with the entity, its home app and cloud, and the app and cloud it was
 * published to. An optional set of cloud ids narrows the list.
 */
package kd.bos.permission.cache.util;

import static kd.bos.permission.cache.helper.AppHelperTest.entity;
import static kd.bos.permission.cache.helper.AppHelperTest.menu;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.cache.helper.AppHelperTest;

class PublishNoMenuAuthorizeUtilTest {
    // Entities g7_bill and g7_pub of app A (cloud g7c1), both published to app B (cloud g7c2);
    // B has a menu on g7_bill, app C one on g7_bill as well.
    static void published() {
        AppHelperTest.fourApps();
        AppHelperTest.cloud("g7c1", "G7C1", "Cloud one");
        AppHelperTest.cloud("g7c2", "G7C2", "Cloud two");
        entity("g7_bill", "g7A", null, "Bill");
        entity("g7_pub", "g7A", null, "Pub");
        TestSupport.insert("INSERT INTO t_meta_bizunitrelform (fbizappid, fformid) VALUES ('g7A', 'g7_bill_d'), ('g7A', 'g7_pub_d')");
        TestSupport.insert("INSERT INTO t_perm_bizobjapp (fbizappid, fbizobjid) VALUES ('g7B', 'g7_bill'), ('g7B', 'g7_pub')");
        menu("g7m1", "g7b", "g7_bill");
        // g7_bill gets menus, so g7_pub is the one entity expected to lack a menu.
        menu("g7m2", "g7c", "g7_bill");
        TestSupport.insert("INSERT INTO t_meta_menuruntime_l (fid, flocaleid, fname) VALUES ('g7m2', 'zh_CN', 'Bills of C')");
    }

    /**
     * Keeps only rows whose entNum starts with g7, so entities of other data do not change the
     * counts; a row without entNum would fail here.
     */
    static List<Map<String, String>> ours(List<Map<String, String>> rows) {
        return rows.stream().filter(r -> r.get("entNum").startsWith("g7")).collect(Collectors.toList());
    }

    // J79: entities published to an app that has no menu for them, with their original app and cloud
    @Test
    void publishedWithoutMenu() {
        published();
        List<Map<String, String>> rows = ours(PublishNoMenuAuthorizeUtil.getList(null));
        assertEquals(1, rows.size());
        Map<String, String> row = rows.get(0);
        assertEquals("g7_pub", row.get("entNum"));
        assertEquals("Pub", row.get("entName"));
        assertEquals("g7A", row.get("appId"));
        assertEquals("Cloud one", row.get("cloudName"));
        assertEquals("g7B", row.get("publishNoMenuAppId"));
        assertEquals("G7C2", row.get("publishNoMenuCloudNumber"));
        assertEquals("Design B", row.get("publishNoMenuAppName"));
        // The cloud filter matches the entity's own cloud g7c1, not the cloud g7c2 it was
        // published to; an unknown cloud empties the whole list, not just this fixture's rows.
        assertEquals(1, ours(PublishNoMenuAuthorizeUtil.getList(Collections.singleton("g7c1"))).size());
        assertTrue(ours(PublishNoMenuAuthorizeUtil.getList(Collections.singleton("g7c2"))).isEmpty());
        assertTrue(PublishNoMenuAuthorizeUtil.getList(Collections.singleton("g7none")).isEmpty());
    }
}
