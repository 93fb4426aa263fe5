/*
 * Tests PermCommonUtil's org lookups: enabled org ids, a view schema id by number, and localized
 * org function names by number. It also tests getBaseDataDynMap, which loads base-data objects per
 * kind from the id sets in a request. Each test logs in and clears the tables it seeds, so the
 * results depend only on its own rows.
 */
package kd.bos.permission.cache.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.common.collect.Sets;

import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.model.perm.req.common.GetBaseDataDynMapReq;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;

class PermCommonUtilOrgTest {
    // J44: enabled org ids, a view's id by number, org function names by number
    @Test
    void orgsViewsAndFunctions() {
        TestSupport.login(9008L);
        TestSupport.clear("t_org_org", "t_org_viewschema", "t_org_biz", "t_org_biz_l");
        TestSupport.insert("INSERT INTO t_org_org (fid, fenable) VALUES (9801, '1'), (9802, '0'), (9803, '1')");
        // Org 9802 has fenable '0' and is left out. The lists are compared as sets, so their order
        // is not checked.
        assertEquals(Sets.newHashSet(9801L, 9803L), new HashSet<>(PermCommonUtil.getAllOrgIds()));
        TestSupport.insert("INSERT INTO t_org_viewschema (fid, fnumber) VALUES (9811, 'sales'), (9812, 'buy')");
        assertEquals(Long.valueOf(9812L), PermCommonUtil.getViewIdByNumber("buy"));
        // An unknown view number gives null rather than an exception.
        assertNull(PermCommonUtil.getViewIdByNumber("nosuch"));
        TestSupport.insert("INSERT INTO t_org_biz (fid, fnumber) VALUES (9821, '02'), (9822, '03')");
        TestSupport.insert("INSERT INTO t_org_biz_l (fid, flocaleid, fname) VALUES (9821, 'zh_CN', 'Sales'), (9822, 'zh_CN', 'Purchase')");
        // "09" has no t_org_biz row, so it is absent from the result. The name "Sales" comes from
        // the zh_CN row of t_org_biz_l.
        Map<String, String> names = PermCommonUtil.getPermOrgFuncNameMap(Sets.newHashSet("02", "09"));
        assertEquals(java.util.Collections.singletonMap("02", "Sales"), names);
        // A null number set gives an empty map.
        assertTrue(PermCommonUtil.getPermOrgFuncNameMap(null).isEmpty());
    }

    // J44: base-data objects by id per kind (entities by number); kinds asked for with no ids are empty
    @Test
    void baseDataDynMap() {
        TestSupport.login(9008L);
        TestSupport.clear("t_org_org", "t_org_org_l", "t_perm_permitem", "t_perm_permitem_l", "t_meta_entityobject");
        TestSupport.insert("INSERT INTO t_org_org (fid, fenable, fnumber) VALUES (9801, '1', 'O1')");
        TestSupport.insert("INSERT INTO t_perm_permitem (fid, fnumber) VALUES ('pi9', 'view')");
        TestSupport.insert("INSERT INTO t_meta_entityobject (fid, fnumber) VALUES ('eo9', 'demo_grpbill')");
        GetBaseDataDynMapReq req = new GetBaseDataDynMapReq();
        // Org 9899 has no row, so only 9801 appears as a key of the org map.
        req.setOrgIdSet(Sets.newHashSet(9801L, 9899L));
        req.setPermItemIdSet(Sets.newHashSet("pi9"));
        req.setEntNumSet(Sets.newHashSet("demo_grpbill"));
        GetBaseDataDynMapResp resp = PermCommonUtil.getBaseDataDynMap(req);
        assertEquals(Sets.newHashSet(9801L), resp.getOrgDynMap().keySet());
        assertEquals("O1", resp.getOrgDynMap().get(9801L).getString("number"));
        assertEquals("view", resp.getPermItemDynMap().get("pi9").getString("number"));
        // Entity objects are keyed by their number, here demo_grpbill, while orgs and permission
        // items are keyed by id.
        assertEquals("eo9", resp.getEntDynMap().get("demo_grpbill").getString("id"));
        // The request sets no user, admin group or common role ids, and those maps come back
        // empty, not null.
        assertTrue(resp.getUserDynMap().isEmpty() && resp.getAdmGrpDynMap().isEmpty() && resp.getComRoleDynMap().isEmpty());
    }
}
