/*
 * Checks NotOriPublishAppFormAuthorizeUtil.getList, which lists forms placed on a menu of an app
 * that neither owns nor publishes the form's entity. It reuses the fixture from
 * PublishNoMenuAuthorizeUtilTest.published, adds one more menu entry for the same form, and uses
 * ours to keep only this fixture's rows before checking them.
 */
package kd.bos.permission.cache.util;

import static kd.bos.permission.cache.util.PublishNoMenuAuthorizeUtilTest.ours;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.permission.cache.TestSupport;

class NotOriPublishAppFormAuthorizeUtilTest {
    // J79: forms on a menu of an app that neither owns nor publishes their entity
    @Test
    void menuFormsOutsideOriginalAndPublishedApps() {
        PublishNoMenuAuthorizeUtilTest.published();
        TestSupport.insert("INSERT INTO t_meta_menuruntime_l (fid, flocaleid, fname) VALUES ('g7m3', 'zh_CN', 'More bills')");
        // A second menu entry puts g7_bill under app g7c again, so the row's menuName joins both
        // menu names.
        TestSupport.insert("INSERT INTO t_meta_menuruntime (fid, fappid, fparentid, fformid, fseq) VALUES ('g7m3', 'g7c', 'g7c', 'g7_bill', 2)");
        List<Map<String, String>> rows = ours(NotOriPublishAppFormAuthorizeUtil.getList(null));
        assertEquals(1, rows.size());
        Map<String, String> row = rows.get(0);
        assertEquals("g7_bill", row.get("entNum"));
        assertEquals("g7A", row.get("appId"));
        assertEquals("Design A", row.get("appName"));
        assertEquals("g7c1", row.get("cloudId"));
        assertEquals("g7C", row.get("menuAppId"));
        assertEquals("G7C2", row.get("menuCloudNumber"));
        // The joined names may come in either order, so both orders are accepted.
        assertTrue("Bills of C、More bills".equals(row.get("menuName")) || "More bills、Bills of C".equals(row.get("menuName")));
        // Passing the id g7c2 leaves none of this fixture's rows, and an unknown id gives an empty
        // list even before ours filters it.
        assertTrue(ours(NotOriPublishAppFormAuthorizeUtil.getList(Collections.singleton("g7c2"))).isEmpty());
        assertTrue(NotOriPublishAppFormAuthorizeUtil.getList(Collections.singleton("g7none")).isEmpty());
    }
}
