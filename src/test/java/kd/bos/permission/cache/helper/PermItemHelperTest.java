package kd.bos.permission.cache.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.req.permitem.GetPlainPermItemListReq;

class PermItemHelperTest {

    static Set<String> set(String... s) {
        return new HashSet<>(Arrays.asList(s));
    }

    // Items g8p1 (localized name), g8p2 (no name), g8p3 (same number as g8p2); g8p1 bound to demo_orgbill.
    static void items() {
        TestSupport.login(8000L);
        TestSupport.clear("t_perm_permitem", "t_perm_permitem_l", "t_perm_functionperm");
        TestSupport.insert("INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES ('g8p1', 'view', 'View'), ('g8p2', 'edit', NULL), ('g8p3', 'edit', 'Edit')");
        TestSupport.insert("INSERT INTO t_perm_permitem_l (fid, flocaleid, fname) VALUES ('g8p1', 'zh_CN', 'View zh'), ('g8p3', 'zh_CN', 'Edit zh')");
        TestSupport.insert("INSERT INTO t_perm_functionperm (fentitytypeid, fpermitemid) VALUES ('demo_orgbill', 'g8p1')");
    }

    // J49: all items by id with number and name, names falling back to numbers
    @Test
    void allItemMaps() {
        items();
        Map<String, Map<String, String>> info = PermItemHelper.getAllPermItemInfoMap();
        assertEquals("view", info.get("g8p1").get("number"));
        assertEquals("View zh", info.get("g8p1").get("name"));
        assertEquals("", info.get("g8p2").get("name"));
        assertEquals(3, info.size());
        Map<String, String> names = PermItemHelper.getAllPermItemIdNameMap();
        assertEquals("edit", names.get("g8p2"));
        assertEquals("Edit zh", names.get("g8p3"));
        assertEquals("view", PermItemHelper.getAllPermItemIdNumberMap().get("g8p1"));
        Map<String, String> numIds = PermItemHelper.getAllPermItemNumberIdMap();
        assertEquals("g8p1", numIds.get("view"));
        assertTrue(set("g8p2", "g8p3").contains(numIds.get("edit")));
        assertEquals(2, numIds.size());
    }

    // J49: items by id set, or grouped by id/number/name; an unknown key type groups nothing
    @Test
    void itemsByKeys() {
        items();
        Map<String, PermItem> byId = PermItemHelper.getPermItemMap(set("g8p1", "g8none"));
        assertEquals("view", byId.get("g8p1").getPermItemNumber());
        assertEquals(1, byId.size());
        assertEquals(3, PermItemHelper.getPermItemMap(Collections.emptySet()).size());
        Map<String, Set<PermItem>> byNum = PermItemHelper.getPermItemMap(set("edit"), "number");
        assertEquals(set("g8p2", "g8p3"), byNum.get("edit").stream().map(PermItem::getPermItemId).collect(Collectors.toSet()));
        assertEquals(set("Edit zh"), PermItemHelper.getPermItemMap(set("Edit zh"), "name").keySet());
        assertTrue(PermItemHelper.getPermItemMap(set("view"), "code").isEmpty());
    }

    // J49: one item's name, validity and use by an entity
    @Test
    void singleItemChecks() {
        items();
        assertEquals("View zh", PermItemHelper.getPermItemNameById("g8p1"));
        assertEquals("", PermItemHelper.getPermItemNameById("g8none"));
        assertTrue(PermCommonUtil.isValidPermItemId("g8p2"));
        assertFalse(PermCommonUtil.isValidPermItemId("g8none"));
        assertTrue(PermItemHelper.checkPermItemUsed(new HashSet<>(Arrays.asList("g8p1", "g8none"))));
        assertFalse(PermItemHelper.checkPermItemUsed(new HashSet<>(Arrays.asList("g8p2"))));
    }

    // J49: app, entity and item parsed from an "entity|item@app#..." tree node
    @Test
    void permItemNodeParts() {
        Map<String, String> aep = PermItemHelper.getAEPFromPermItemNode("demo_orgbill|g8p1@g8app#cloud");
        assertEquals("g8app", aep.get("appId"));
        assertEquals("demo_orgbill", aep.get("entNum"));
        assertEquals("g8p1", aep.get("permItemId"));
        assertEquals("", PermItemHelper.getAEPFromPermItemNode("demo_orgbill|g8p1@g8app").get("appId"));
        assertEquals("", PermItemHelper.getAEPFromPermItemNode(null).get("entNum"));
    }

    // Cloud g8c -> app g8app (deployed) -> entities g8e1 (demo_orgbill, item g8p1) and g8e2 (demo_grpbill, items g8p1/g8p3)
    static void tree() {
        items();
        TestSupport.clear("t_meta_entitydesign", "t_meta_entitydesign_l", "t_meta_bizunitrelform", "t_perm_bizobjapp", "t_meta_mainentityinfo",
                "t_meta_mainentityinfo_l");
        for (String t : new String[] {"t_meta_bizapp", "t_meta_bizapp_l", "t_meta_bizcloud", "t_meta_bizcloud_l"}) {
            TestSupport.insert("DELETE FROM " + t + " WHERE fid LIKE 'g8%'");
        }
        TestSupport.insert("INSERT INTO t_meta_bizcloud (fid, fnumber, fseq) VALUES ('g8c', 'G8C', 7)");
        TestSupport.insert("INSERT INTO t_meta_bizcloud_l (fid, flocaleid, fname) VALUES ('g8c', 'zh_CN', 'Cloud G8')");
        TestSupport.insert("INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, ftype, fseq, fdeploystatus, falluserapp, fcreatedate) VALUES"
                + " ('g8app', 'g8appnum', 'g8c', '0', 3, '2', '0', CURRENT_TIMESTAMP), ('g8app2', 'g8appnum2', 'g8c', '0', 4, '1', '0', CURRENT_TIMESTAMP)");
        TestSupport.insert("INSERT INTO t_meta_bizapp_l (fid, flocaleid, fname) VALUES ('g8app', 'zh_CN', 'App G8'), ('g8app2', 'zh_CN', 'App G8 two')");
        TestSupport.insert("INSERT INTO t_meta_entitydesign (fid, fnumber, fmodeltype, fistemplate, fbizappid) VALUES ('g8e1', 'demo_orgbill', 'BillFormModel', '0', 'g8app'),"
                + " ('g8e2', 'demo_grpbill', 'BillFormModel', '0', 'g8app'), ('g8e3', 'g8other', 'BillFormModel', '0', 'g8app2')");
        TestSupport.insert("INSERT INTO t_meta_entitydesign_l (fid, flocaleid, fname) VALUES ('g8e1', 'zh_CN', 'Org bill')");
        TestSupport.insert("INSERT INTO t_meta_bizunitrelform (fbizappid, fformid) VALUES ('g8app', 'g8e1'), ('g8app', 'g8e2'), ('g8app2', 'g8e3')");
        TestSupport.insert("INSERT INTO t_perm_functionperm (fentitytypeid, fpermitemid) VALUES ('demo_grpbill', 'g8p1'), ('demo_grpbill', 'g8p3'), ('g8other', 'g8p1')");
    }

    static Set<String> keys(List<? extends kd.bos.permission.cache.model.permbase.PermItem> list) {
        return list.stream().map(x -> x.getAppId() + "|" + x.getEntityNumber() + "|" + x.getPermItemId()).collect(Collectors.toSet());
    }

    // J50: the cloud -> app -> entity -> item rows a grant UI shows; deployed apps only, admins' apps unless shown to all
    @Test
    void plainPermItemTree() {
        tree();
        Map<String, Object> para = new HashMap<>();
        para.put("FormShowParam_ShowForSpecialUser", "true");
        List<kd.bos.permission.cache.model.permbase.PermItem> list = PermItemHelper.getPlainPermItemList(para);
        assertEquals(set("g8app|demo_orgbill|g8p1", "g8app|demo_grpbill|g8p1", "g8app|demo_grpbill|g8p3"), keys(list));
        kd.bos.permission.cache.model.permbase.PermItem org = list.stream().filter(x -> "demo_orgbill".equals(x.getEntityNumber())).findFirst().get();
        assertEquals("Cloud G8", org.getCloudName());
        assertEquals("App G8", org.getAppName());
        assertEquals("Org bill", org.getEntityName());
        assertEquals("View zh", org.getPermItemName());
        assertTrue(PermItemHelper.getPlainPermItemList(new HashMap<>()).isEmpty());
    }

    // J50: filters by entity and answers only the asked fields
    @Test
    void plainPermItemFilters() {
        tree();
        GetPlainPermItemListReq req = new GetPlainPermItemListReq();
        req.setFspShowForSpecialUser("true");
        req.setFilterEntNumSet(set("demo_grpbill"));
        req.setReturnByField(true);
        req.setReturnFieldSet(set("permItemId", "entityNumber"));
        List<PermItem> list = PermItemHelper.getPlainPermItemList(req);
        assertEquals(set("null|demo_grpbill|g8p1", "null|demo_grpbill|g8p3"),
                list.stream().map(x -> x.getAppId() + "|" + x.getEntityNumber() + "|" + x.getPermItemId()).collect(Collectors.toSet()));
        assertEquals(null, list.get(0).getPermItemName());
        req.setReturnByField(false);
        req.setFilterAppNumSet(set("g8appnum2"));
        assertTrue(PermItemHelper.getPlainPermItemList(req).isEmpty());
    }
}
