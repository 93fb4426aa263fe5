/*
 * Runs PermItemHelper's permission-item lookups and the flat cloud-app-entity-item list that
 * getPlainPermItemList builds, plus PermCommonUtil's item-id check. items() seeds three items and
 * one entity binding; tree() adds a cloud, three apps, entity designs and form links on top of
 * those rows. keys() reduces a list to app|entity|item strings so the results can be compared as
 * sets.
 */
package kd.bos.permission.cache.helper;

import static com.google.common.collect.Sets.newHashSet;
import static kd.bos.permission.cache.helper.PermBusiRoleHelperTest.strs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.req.permitem.GetPlainPermItemListReq;

class PermItemHelperTest {

    // Items g8p1 (localized name), g8p2 (no name), g8p3 (same number as g8p2); g8p1 bound to demo_orgbill.
    static void items() {
        TestSupport.login(8000L);
        TestSupport.clear("t_perm_permitem", "t_perm_permitem_l", "t_perm_functionperm");
        // g8p2 and g8p3 share the number edit, and g8p2 has neither a name nor a localized row.
        TestSupport.insert("INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES ('g8p1', 'view', 'View'), ('g8p2', 'edit', NULL), ('g8p3', 'edit', 'Edit')");
        TestSupport.insert("INSERT INTO t_perm_permitem_l (fid, flocaleid, fname) VALUES ('g8p1', 'zh_CN', 'View zh'), ('g8p3', 'zh_CN', 'Edit zh')");
        // Only g8p1 is bound to an entity, which is what checkPermItemUsed looks at below.
        TestSupport.insert("INSERT INTO t_perm_functionperm (fentitytypeid, fpermitemid) VALUES ('demo_orgbill', 'g8p1')");
    }

    // J49: all items by id with number and name (names falling back to numbers), and ids by number
    @Test
    void allItemMaps() {
        items();
        Map<String, Map<String, String>> info = PermItemHelper.getAllPermItemInfoMap();
        // g8p1's name is its localized one and g8p2's comes back empty; all three items are
        // present.
        assertEquals("view|View zh||3", info.get("g8p1").get("number") + "|" + info.get("g8p1").get("name") + "|" + info.get("g8p2").get("name") + "|" + info.size());
        Map<String, String> names = PermItemHelper.getAllPermItemIdNameMap();
        // In this map g8p2's missing name falls back to its number, while g8p3 uses its localized
        // name.
        assertEquals("edit|Edit zh", names.get("g8p2") + "|" + names.get("g8p3"));
        assertEquals("view", PermItemHelper.getAllPermItemIdNumberMap().get("g8p1"));
        Map<String, String> numIds = PermItemHelper.getAllPermItemNumberIdMap();
        assertEquals("g8p1", numIds.get("view"));
        // Which of g8p2 and g8p3 ends up under edit is not fixed, so either is accepted; the
        // shared number leaves only two keys.
        assertTrue(newHashSet("g8p2", "g8p3").contains(numIds.get("edit")));
        assertEquals(2, numIds.size());
    }

    // J49: items by id set, or grouped by id/number/name (an unknown key type groups nothing); name, validity, use
    @Test
    void itemLookups() {
        items();
        // The unknown id g8none is dropped.
        assertEquals(newHashSet("g8p1:view"), strs(new HashSet<>(PermItemHelper.getPermItemMap(newHashSet("g8p1", "g8none")).values()),
                x -> x.getPermItemId() + ":" + x.getPermItemNumber()));
        // An empty id set returns all three items.
        assertEquals(3, PermItemHelper.getPermItemMap(Collections.emptySet()).size());
        assertEquals(newHashSet("g8p2", "g8p3"), strs(PermItemHelper.getPermItemMap(newHashSet("edit"), "number").get("edit"), x -> x.getPermItemId()));
        // "name" groups by localized name.
        assertEquals(newHashSet("Edit zh"), PermItemHelper.getPermItemMap(newHashSet("Edit zh"), "name").keySet());
        // An unknown key type such as code gives an empty map.
        assertTrue(PermItemHelper.getPermItemMap(newHashSet("view"), "code").isEmpty());
        assertEquals("View zh", PermItemHelper.getPermItemNameById("g8p1"));
        // An unknown id gives an empty string, not null.
        assertEquals("", PermItemHelper.getPermItemNameById("g8none"));
        // g8p2 counts as valid although it has no name and no binding.
        assertTrue(PermCommonUtil.isValidPermItemId("g8p2"));
        assertFalse(PermCommonUtil.isValidPermItemId("g8none"));
        // The result is true when any id in the set is bound; the unknown id does not change that.
        assertTrue(PermItemHelper.checkPermItemUsed(newHashSet("g8p1", "g8none")));
        // g8p2 has no binding row, so it is unused.
        assertFalse(PermItemHelper.checkPermItemUsed(newHashSet("g8p2")));
    }

    // J49: app, entity and item parsed from an "entity|item@app#..." tree node
    @Test
    void permItemNodeParts() {
        // The entity is read before |, the item between | and @, and the app between @ and #.
        Map<String, String> aep = PermItemHelper.getAEPFromPermItemNode("demo_orgbill|g8p1@g8app#cloud");
        assertEquals("g8app|demo_orgbill|g8p1", aep.get("appId") + "|" + aep.get("entNum") + "|" + aep.get("permItemId"));
        // Without a # part the app id comes back empty.
        assertEquals("", PermItemHelper.getAEPFromPermItemNode("demo_orgbill|g8p1@g8app").get("appId"));
        // A null node gives empty strings instead of failing.
        assertEquals("", PermItemHelper.getAEPFromPermItemNode(null).get("entNum"));
    }

    // Cloud g8c -> app g8app (deployed) -> g8e1 (demo_orgbill, item g8p1), g8e2 (demo_grpbill, g8p1/g8p3); g8app2 not deployed;
    // app g8app3 (deployed) reaches g8e4 (demo_admbill, g8p3) only as its published app.
    static void tree() {
        items();
        TestSupport.clear("t_meta_entitydesign", "t_meta_entitydesign_l", "t_meta_bizunitrelform", "t_perm_bizobjapp", "t_meta_mainentityinfo");
        for (String t : new String[] {"t_meta_bizapp", "t_meta_bizapp_l", "t_meta_bizcloud", "t_meta_bizcloud_l"}) {
            TestSupport.insert("DELETE FROM " + t + " WHERE fid LIKE 'g8%'");
        }
        TestSupport.insert("INSERT INTO t_meta_bizcloud (fid, fnumber, fseq) VALUES ('g8c', 'G8C', 7)");
        TestSupport.insert("INSERT INTO t_meta_bizcloud_l (fid, flocaleid, fname) VALUES ('g8c', 'zh_CN', 'Cloud G8')");
        // g8app and g8app3 have deploy status '2' and appear in the list; g8app2 has '1' and its
        // forms do not. Every app has falluserapp '0'.
        TestSupport.insert("INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, ftype, fseq, fdeploystatus, falluserapp, fcreatedate) VALUES"
                + " ('g8app', 'g8appnum', 'g8c', '0', 3, '2', '0', CURRENT_TIMESTAMP), ('g8app2', 'g8appnum2', 'g8c', '0', 4, '1', '0', CURRENT_TIMESTAMP),"
                + " ('g8app3', 'g8appnum3', 'g8c', '0', 5, '2', '0', CURRENT_TIMESTAMP)");
        TestSupport.insert("INSERT INTO t_meta_bizapp_l (fid, flocaleid, fname) VALUES ('g8app', 'zh_CN', 'App G8'), ('g8app2', 'zh_CN', 'App G8 two')");
        TestSupport.insert("INSERT INTO t_meta_entitydesign (fid, fnumber, fmodeltype, fistemplate) VALUES ('g8e1', 'demo_orgbill', 'BillFormModel', '0'),"
                + " ('g8e2', 'demo_grpbill', 'BillFormModel', '0'), ('g8e3', 'g8other', 'BillFormModel', '0'), ('g8e4', 'demo_admbill', 'BillFormModel', '0')");
        TestSupport.insert("INSERT INTO t_meta_entitydesign_l (fid, flocaleid, fname) VALUES ('g8e1', 'zh_CN', 'Org bill')");
        // g8app2's form g8e3 (g8other) is bound to g8p1, but no row for it is expected because
        // g8app2 is not deployed.
        TestSupport.insert("INSERT INTO t_meta_bizunitrelform (fbizappid, fformid) VALUES ('g8app', 'g8e1'), ('g8app', 'g8e2'), ('g8app2', 'g8e3')");
        TestSupport.insert("INSERT INTO t_perm_functionperm (fentitytypeid, fpermitemid) VALUES ('demo_grpbill', 'g8p1'), ('demo_grpbill', 'g8p3'), ('g8other', 'g8p1'), ('demo_admbill', 'g8p3')");
        // demo_admbill is tied to g8app3 only here, not through a form link.
        TestSupport.insert("INSERT INTO t_perm_bizobjapp (fbizappid, fbizobjid) VALUES ('g8app3', 'demo_admbill')");
    }

    static Set<String> keys(List<? extends kd.bos.permission.cache.model.permbase.PermItem> list) {
        return strs(new HashSet<>(list), x -> x.getAppId() + "|" + x.getEntityNumber() + "|" + x.getPermItemId());
    }

    // J50: the cloud -> app -> entity -> item rows a grant UI shows; deployed apps only, admins' apps unless shown to all
    @Test
    void plainPermItemTree() {
        tree();
        Map<String, Object> para = new HashMap<>();
        // With this flag the deployed apps are listed; the empty map below returns nothing from
        // the same fixture.
        para.put("FormShowParam_ShowForSpecialUser", "true");
        List<kd.bos.permission.cache.model.permbase.PermItem> list = PermItemHelper.getPlainPermItemList(para);
        // g8p2 appears nowhere because it has no entity binding.
        assertEquals(newHashSet("g8app|demo_orgbill|g8p1", "g8app|demo_grpbill|g8p1", "g8app|demo_grpbill|g8p3", "g8app3|demo_admbill|g8p3"), keys(list));
        // The cloud, app, entity and item names are read from their localized rows.
        assertTrue(strs(new HashSet<>(list), x -> x.getCloudName() + "|" + x.getAppName() + "|" + x.getEntityName() + "|" + x.getPermItemName())
                .contains("Cloud G8|App G8|Org bill|View zh"));
        assertTrue(PermItemHelper.getPlainPermItemList(new HashMap<>()).isEmpty());
    }

    // J50: filters by entity or app and answers only the asked fields
    @Test
    void plainPermItemFilters() {
        tree();
        GetPlainPermItemListReq req = new GetPlainPermItemListReq();
        req.setFspShowForSpecialUser("true");
        req.setFilterEntNumSet(newHashSet("demo_grpbill"));
        // Returning by field fills only the fields in the set, so the app id and item name read
        // back as null.
        req.setReturnByField(true);
        req.setReturnFieldSet(newHashSet("permItemId", "entityNumber"));
        assertEquals(newHashSet("null|demo_grpbill|g8p1|null", "null|demo_grpbill|g8p3|null"), strs(new HashSet<>(PermItemHelper.getPlainPermItemList(req)),
                x -> x.getAppId() + "|" + x.getEntityNumber() + "|" + x.getPermItemId() + "|" + x.getPermItemName()));
        req.setReturnByField(false);
        // No row passes both filters: g8appnum2 is the app that is not deployed, and demo_grpbill
        // is not linked to it.
        req.setFilterAppNumSet(newHashSet("g8appnum2"));
        assertTrue(PermItemHelper.getPlainPermItemList(req).isEmpty());
    }
}
