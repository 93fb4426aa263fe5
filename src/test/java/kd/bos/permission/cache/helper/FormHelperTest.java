/*
 * Checks the entity and form metadata lookups in FormHelper and PermCommonUtil. The entities()
 * fixture builds on AppHelperTest's fourApps and entity, then patches the design tables with raw
 * SQL: it gives g7_child a parent, makes g7_base's form a BaseFormModel, adds runtime names for
 * g7_bill and adds a form g7_billform on g7_bill. Most tests call entities() first and read
 * results as maps, and rows() drains a DataSet into a key-to-value map. entityFields and
 * runtimeEntityNames instead log in and use the metadata of perm_admin, bos_user and
 * demo_ctrlbill, or runtime rows they insert themselves.
 */
package kd.bos.permission.cache.helper;

import static kd.bos.permission.cache.helper.AppHelperTest.entity;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.cache.util.PermCommonUtil;

class FormHelperTest {
    // g7_bill (app A, runtime name) with its extension g7_billx (app E), g7_base (app B, no name),
    // g7_child inheriting g7_bill, and a form g7_billform showing g7_bill.
    private static void entities() {
        AppHelperTest.fourApps();
        entity("g7_bill", "g7A", null, "Bill");
        entity("g7_billx", "g7E", "g7_bill", "Bill ext");
        entity("g7_base", "g7B", null, null);
        entity("g7_child", "g7A", null, "Child");
        // Entity design ids are the number plus "_d" and form design ids the number plus "_f";
        // pointing g7_child_d's parent at g7_bill_d is what makes g7_child inherit g7_bill.
        TestSupport.insert("UPDATE t_meta_entitydesign SET fparentid = 'g7_bill_d' WHERE fid = 'g7_child_d'");
        TestSupport.insert("UPDATE t_meta_formdesign SET fmodeltype = 'BaseFormModel' WHERE fid = 'g7_base_f'");
        // Later tests expect "Bill RT" as g7_bill's default and ja_JP name, and "Bill EN" for
        // en_US.
        TestSupport.insert("INSERT INTO t_meta_mainentityinfo_l (fid, flocaleid, fname) VALUES ('g7_bill', 'zh_CN', 'Bill RT'), ('g7_bill', 'en_US', 'Bill EN')");
        // This form row's fentityid is g7_bill_d, so the form-number lookups resolve g7_billform
        // to g7_bill.
        TestSupport.insert("INSERT INTO t_meta_formdesign (fid, fnumber, fentityid, fbizappid, fmodeltype) VALUES ('g7_billform_f', 'g7_billform', 'g7_bill_d', 'g7A', 'BillFormModel')");
    }

    /**
     * try-with-resources closes the DataSet once it has been read; a repeated key keeps the last
     * value.
     */
    private static Map<String, String> rows(DataSet ds, String key, String value) {
        Map<String, String> map = new HashMap<>();
        try (DataSet d = ds) {
            for (Row r : d) {
                map.put(r.getString(key), r.getString(value));
            }
        }
        return map;
    }

    // J38: forms to their entity's original app, from the metadata or else the runtime table
    @Test
    void formsToOriginalApp() {
        entities();
        entity("g7_extapp", "g7E", null, null);
        Map<String, Object> para = new HashMap<>();
        // The caller's map arrives pre-seeded with g7_cached -> g7_base and is passed as
        // perm_formEntityNumMap. The input list repeats g7_billform and includes the unknown
        // g7_none.
        Map<String, String> formEnt = new HashMap<>(Collections.singletonMap("g7_cached", "g7_base"));
        para.put("entityNumList", Arrays.asList("g7_billform", "g7_extapp", "demo_ctrlbill", "g7_none", "g7_billform", "g7_cached"));
        para.put("perm_formEntityNumMap", formEnt);
        Map<String, String> apps = FormHelper.getAppIdByFormNum(para);
        // Results are keyed by entity number, so g7_billform shows up as g7_bill. g7_extapp,
        // created under g7E, is expected under g7A.
        assertEquals("g7A", apps.get("g7_bill"));
        assertEquals("g7A", apps.get("g7_extapp"));
        assertEquals("15=QTSHP67U2", apps.get("demo_ctrlbill"));
        // g7_none is dropped, and the size of 4 shows the repeated g7_billform is counted once;
        // g7_cached is answered through its seeded entity g7_base.
        assertFalse(apps.containsKey("g7_none"));
        assertEquals("g7B", apps.get("g7_base"));
        assertEquals(4, apps.size());
        // The helper also writes the resolved g7_billform -> g7_bill back into the caller's map.
        assertEquals("g7_bill", formEnt.get("g7_billform"));
        assertTrue(FormHelper.getAppIdByFormNum(Collections.<String>emptyList()).isEmpty());
        assertEquals("g7B", FormHelper.getAppIdByFormNum(Collections.singletonList("g7_base")).get("g7_base"));
    }

    // J38: form -> entity mappings
    @Test
    void formToEntity() {
        entities();
        TestSupport.insert("INSERT INTO t_meta_formdesign (fid, fnumber, fentityid) VALUES ('g7_lone_f', 'g7_lone', 'g7_nodesign')");
        // g7_lone's form points at g7_nodesign, an entity design that does not exist.
        // getFormEntNumMap omits it, while getEntityNumByFormNum falls back to the form number
        // itself.
        assertEquals(Collections.singletonMap("g7_billform", "g7_bill"), FormHelper.getFormEntNumMap(new HashSet<>(Arrays.asList("g7_billform", "g7_lone"))));
        Map<String, String> byForm = FormHelper.getEntityNumByFormNum(Arrays.asList("g7_billform", "g7_lone"));
        assertEquals("g7_bill", byForm.get("g7_billform"));
        assertEquals("g7_lone", byForm.get("g7_lone"));
        assertEquals("g7_bill", PermCommonUtil.getEntityNumByFormNum("g7_billform"));
        // Unknown g7_none is omitted here as well.
        assertEquals(Collections.singletonMap("g7_billform", "g7_bill"), PermCommonUtil.getEntityNumsByFormNums(Arrays.asList("g7_billform", "g7_none")));
    }

    // J38: extension entities to their original, and entity infos folded onto originals
    @Test
    void extensionEntitiesFoldOntoOriginals() {
        entities();
        // An extension design id maps to its original's id, and a non-extension id maps to itself.
        Map<String, String> extToOri = FormHelper.getExtEntIdAndOriEntIdMap(new HashSet<>(Arrays.asList("g7_billx_d", "g7_base_d")));
        assertEquals("g7_bill_d", extToOri.get("g7_billx_d"));
        assertEquals("g7_base_d", extToOri.get("g7_base_d"));
        assertEquals("g7_bill", FormHelper.getExtEntIdAndOriEntNumMap().get("g7_billx_d"));
        // With a null argument every original is returned. The name prefers the runtime "Bill RT"
        // and falls back to the number for the unnamed g7_base, and the extension g7_billx_d is
        // absent.
        Map<String, Map<String, Object>> byId = FormHelper.getEntDesignInfo(null);
        assertEquals("Bill RT", byId.get("g7_bill_d").get("name"));
        assertEquals("g7_base", byId.get("g7_base_d").get("name"));
        assertFalse(byId.containsKey("g7_billx_d"));
        assertEquals("g7_bill_d", FormHelper.getEntDesignInfoWithNumKey(null).get("g7_bill").get("id"));
        Map<String, String> ori = rows(FormHelper.getEntOriDS(null), "oriEntId", "oriEntNum");
        assertEquals("g7_bill", ori.get("g7_bill_d"));
        assertFalse(ori.containsKey("g7_billx_d"));
    }

    // J38: entity -> apps from form links and published apps, all-user apps only for listed entities
    @Test
    void entityAppsFromLinksAndPublishing() {
        entities();
        // Clears the g7 function-permission rows and the all-user app entities first, so that only
        // the rows inserted below count.
        TestSupport.insert("DELETE FROM t_perm_functionperm WHERE fdentitytypeid LIKE 'g7%'");
        TestSupport.clear("t_perm_alluserappent");
        TestSupport.insert("INSERT INTO t_meta_bizunitrelform (fbizappid, fformid) VALUES ('g7A', 'g7_bill_d'), ('g7B', 'g7_base_d'), ('g7B', 'g7_bill_d'), ('g7A', 'g7_child_d')");
        TestSupport.insert("INSERT INTO t_perm_bizobjapp (fbizappid, fbizobjid) VALUES ('g7C', 'g7_bill')");
        TestSupport.insert("INSERT INTO t_perm_alluserappent (fappid, fentitynum) VALUES ('g7B', 'g7_base')");
        TestSupport.insert("INSERT INTO t_perm_functionperm (fdentitytypeid, fentitytypeid, fpermitemid) VALUES ('g7_bill_d', 'g7_bill', 'p1'), ('g7_base_d', 'g7_base', 'p1')");
        Map<String, Set<String>> entApps = FormHelper.getEntAppMap();
        // g7_bill_d gets g7A from its form link and g7C from t_perm_bizobjapp, but not its g7B
        // link. g7_base_d's g7B also appears in t_perm_alluserappent. g7_child_d has no
        // function-permission row and gets no entry.
        assertEquals(new HashSet<>(Arrays.asList("g7A", "g7C")), entApps.get("g7_bill_d"));
        assertEquals(Collections.singleton("g7B"), entApps.get("g7_base_d"));
        assertNull(entApps.get("g7_child_d"));
    }

    // J37: entity names by language, runtime names first
    @Test
    void entityNames() {
        entities();
        Map<String, String> all = PermCommonUtil.getAllEntNumAndNameMap();
        assertEquals("Bill RT", all.get("g7_bill"));
        assertEquals("g7_base", all.get("g7_base"));
        // The form g7_billform is reported under its entity g7_bill with the en_US name. The size
        // of 1 shows g7_child, which has no en_US name, gets no entry, and ja_JP, which has no
        // row, falls back to "Bill RT".
        Map<String, String> en = FormHelper.getEntityNameMap(Arrays.asList("g7_billform", "g7_child"), "en_US");
        assertEquals("Bill EN", en.get("g7_bill"));
        assertEquals(1, en.size());
        assertEquals("Bill RT", FormHelper.getEntityNameMap(Collections.singletonList("g7_bill"), "ja_JP").get("g7_bill"));
        // Only g7_child comes back; the unnamed g7_base is left out.
        assertEquals("Child", FormHelper.getEntityInfoMap(new HashSet<>(Arrays.asList("g7_child", "g7_base"))).get("g7_child").getEntityName());
        assertEquals(1, FormHelper.getEntityInfoMap(new HashSet<>(Arrays.asList("g7_child", "g7_base"))).size());
    }

    // J37: model types, inheritance and design-time search
    @Test
    void modelTypesInheritanceAndSearch() {
        entities();
        Map<String, String> types = FormHelper.getEntNumModelTypeMap(new HashSet<>(Arrays.asList("g7_bill", "g7_base")));
        assertEquals("BaseFormModel", types.get("g7_base"));
        assertEquals("BillFormModel", types.get("g7_bill"));
        assertTrue(FormHelper.getDistinctModelTypeSet().containsAll(Arrays.asList("BaseFormModel", "BillFormModel")));
        // The list holds the entity first and then its inheritor g7_child; an empty number gives
        // an empty list.
        assertEquals(Arrays.asList("g7_bill", "g7_child"), FormHelper.getInheritedEntity("g7_bill", true));
        assertTrue(FormHelper.getInheritedEntity("", true).isEmpty());
        // The input numbers are expanded with their inheritors, so g7_bill brings in g7_child.
        assertEquals(new HashSet<>(Arrays.asList("g7_bill", "g7_child", "g7_base")), FormHelper.getIgnoreRefEntNumSet(new String[] {"g7_bill", "g7_base"}));
        // Originals are listed and the extension g7_billx is not.
        assertTrue(FormHelper.getAllOriAppNum().contains("g7_bill"));
        assertFalse(FormHelper.getAllOriAppNum().contains("g7_billx"));
        // The search for "Bill" finds only g7_bill, under its design name "Bill". The search for
        // "g7_b" with the second flag true and model type BaseFormModel returns g7_bill, g7_billx
        // and g7_base.
        Map<String, String> found = rows(FormHelper.getEntDsOfDesign("Bill", false, true, "0", null, null, "0", null), "designEntNum", "designEntName");
        assertEquals(Collections.singletonMap("g7_bill", "Bill"), found);
        found = rows(FormHelper.getEntDsOfDesign("g7_b", true, false, null, null, Collections.singleton("BaseFormModel"), null, null), "designEntNum", "designEntName");
        assertEquals(new HashSet<>(Arrays.asList("g7_bill", "g7_billx", "g7_base")), found.keySet());
    }

    // J37: fields of an entity's metadata: names, base data, entries and key types
    @Test
    void entityFields() {
        TestSupport.login(7001L);
        Map<String, Object> fields = FormHelper.getAllFields("perm_admin");
        assertFalse(FormHelper.getFiledName("user", fields).isEmpty());
        // An unknown field gives an empty string, not null.
        assertEquals("", FormHelper.getFiledName("nofield", fields));
        assertTrue(FormHelper.getAllFields("g7_unknown").isEmpty());
        assertEquals("", FormHelper.getEntityFieldName(new HashMap<>(), "g7_unknown", "user"));
        assertTrue(FormHelper.isBaseData("perm_admin", "user"));
        assertFalse(FormHelper.isBaseData("perm_admin", "level"));
        assertEquals("bizlist.bizorg", FormHelper.getFLFieldKey("perm_admin", "bizorg"));
        // For bos_user the string key "1001" is converted to the Long 1001; for perm_admin it
        // stays a string.
        assertEquals(Collections.singleton(1001L), FormHelper.getEntPriKeyV("bos_user", Collections.singleton((Object) "1001")));
        assertEquals(Collections.singleton((Object) "1001"), FormHelper.getEntPriKeyV("perm_admin", Collections.singleton((Object) "1001")));
        assertEquals(new HashSet<>(Arrays.asList("user", "id")), PermCommonUtil.getEntityUserFieldMap("perm_admin").keySet());
        assertTrue(PermCommonUtil.getEntityBaseDataField("perm_admin").keySet().containsAll(Arrays.asList("user", "parent", "entry_app.app", "bizlist.bizorg", "id")));
        Set<String> bigintRefs = new HashSet<>();
        for (String[] f : PermCommonUtil.getEntityBaseDataFieldInfo("perm_admin")) {
            bigintRefs.add(f[0] + ":" + f[2]);
        }
        assertEquals(new HashSet<>(Arrays.asList("user:bos_user", "bizlist.bizorg:bos_org", "entry_adminorg.adminorg:bos_org")), bigintRefs);
        assertTrue(PermCommonUtil.getEntityUserFieldMap("").isEmpty());
        assertEquals("bizlist.bizorg", FormHelper.getEntityFieldNameMultiEnt(new HashMap<>(), "perm_admin", "bizorg"));
        // An unknown field gives the string "null" here, unlike the empty string from
        // getEntityFieldName.
        assertEquals("null", FormHelper.getEntityFieldNameMultiEnt(new HashMap<>(), "perm_admin", "nofield"));
        // field keys by field class; an entity without metadata is skipped
        Map<String, Map<String, Set<String>>> byClass = FormHelper.getEntityItemClassFieldMap(new LinkedHashSet<>(Arrays.asList("perm_admin", "g7_none", "demo_ctrlbill")));
        assertTrue(byClass.get("perm_admin").get(BasedataField.class.getName()).contains("user"));
        assertTrue(byClass.get("perm_admin").get(Field.class.getName()).contains("level"));
        // An entity without metadata stays in the result as a key with an empty map.
        assertTrue(byClass.get("g7_none").isEmpty());
        assertTrue(byClass.get("demo_ctrlbill").get(BasedataField.class.getName()).contains("group"));
    }

    // J37: runtime entity names and search
    @Test
    void runtimeEntityNames() {
        TestSupport.login(7001L);
        // Removes earlier g7 runtime rows so that only the two inserted below match the g7_rt
        // prefix.
        TestSupport.insert("DELETE FROM t_meta_entityobject WHERE fid LIKE 'g7%'");
        TestSupport.insert("DELETE FROM t_meta_entityobject_l WHERE fid LIKE 'g7%'");
        TestSupport.insert("INSERT INTO t_meta_entityobject (fid, fnumber) VALUES ('g7_rt1', 'g7_rt1'), ('g7_rt2', 'g7_rt2')");
        TestSupport.insert("INSERT INTO t_meta_entityobject_l (fid, flocaleid, fname) VALUES ('g7_rt1', 'zh_CN', 'Runtime one'), ('g7_rt2', 'zh_CN', 'Other')");
        assertEquals("Runtime one", FormHelper.getAllEntNumAndNameRuntimeMap().get("g7_rt1"));
        // With the flag false the text matches names ("Runtime" finds g7_rt1, "g7_rt" finds
        // nothing). With the flag true it matches numbers, so "g7_rt" finds both rows.
        assertEquals(Collections.singletonMap("g7_rt1", "Runtime one"), FormHelper.getEntNumNameMapOfRuntime("Runtime", false, null));
        assertEquals(2, FormHelper.getEntNumNameMapOfRuntime("g7_rt", true, null).size());
        assertTrue(FormHelper.getEntNumNameMapOfRuntime("g7_rt", false, null).isEmpty());
        assertEquals("Runtime one", FormHelper.getFormName("g7_rt1"));
        // An empty form number still yields a non-empty name.
        assertFalse(FormHelper.getFormName("").isEmpty());
        // With key type "number" each entity number maps to a collection of entity infos carrying
        // the runtime name. An empty set with key type "other" gives an empty map.
        assertEquals("Other", FormHelper.getEntMap(Collections.singleton("g7_rt2"), "number").get("g7_rt2").iterator().next().getEntityName());
        List<String> none = Collections.emptyList();
        assertTrue(FormHelper.getEntMap(new HashSet<>(none), "other").isEmpty());
    }
}
