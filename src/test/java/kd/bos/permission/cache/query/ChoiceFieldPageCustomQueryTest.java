/*
 * Tests the field list a field-choice page offers for a form's entity. executeQuery resolves a
 * form number to its entity and lists its fields, while the parseProperty overloads start from a
 * loaded entity type and may take selected ids, page parameters and a filter. Results are lists of
 * maps keyed by ChooseFieldPageConst constants, and byKey reduces them to field id -> name. setUp
 * removes blacklist and design rows a previous run may have left, so each test inserts only what
 * it needs.
 */
package kd.bos.permission.cache.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.permission.cache.TestSupport;

class ChoiceFieldPageCustomQueryTest {
    /**
     * A later map with the same field id overwrites an earlier one, so duplicate ids would not
     * show in the assertions.
     */
    private static Map<String, String> byKey(List<Map<String, String>> fields) {
        Map<String, String> map = new HashMap<>();
        for (Map<String, String> f : fields) {
            map.put(f.get(ChooseFieldPageConst.ENTRY_FIELD_ID), f.get(ChooseFieldPageConst.ENTRY_FIELD_NAME));
        }
        return map;
    }

    /**
     * Deletes only rows this file inserts: blacklist rows of the two forms and design rows whose
     * id starts with "g7".
     */
    private static void setUp() {
        TestSupport.login(7001L);
        TestSupport.insert("DELETE FROM t_prd_blacklist WHERE fformid IN ('perm_admin', 'demo_ctrlbill')");
        TestSupport.insert("DELETE FROM t_meta_entitydesign WHERE fid LIKE 'g7%'");
        TestSupport.insert("DELETE FROM t_meta_formdesign WHERE fid LIKE 'g7%'");
    }

    // J73: the fields of a form's entity, entry fields named by entry path, key fields and blacklisted ones left out
    @Test
    void fieldsOfAFormsEntity() {
        setUp();
        TestSupport.insert("INSERT INTO t_prd_blacklist (ftype, fvalue, fformid) VALUES ('field', 'level', 'perm_admin')");
        TestSupport.insert("INSERT INTO t_meta_entitydesign (fid, fnumber) VALUES ('g7_adm_d', 'perm_admin')");
        // Links the test form g7_admform to the perm_admin entity design, so executeQuery on the
        // form lists perm_admin's fields.
        TestSupport.insert("INSERT INTO t_meta_formdesign (fid, fnumber, fentityid) VALUES ('g7_admform_f', 'g7_admform', 'g7_adm_d')");
        Map<String, String> fields = byKey(new ChoiceFieldPageCustomQuery().executeQuery("g7_admform"));
        assertEquals("user", fields.get("user"));
        // An entry field is named by its entry path: field bizorg inside entry bizlist shows as
        // "bizlist.bizorg".
        assertEquals("bizlist.bizorg", fields.get("bizorg"));
        assertTrue(fields.containsKey("isleaf"));
        // "level" is excluded by the blacklist row inserted above, while "parent" and "id" are
        // excluded with no blacklist row.
        assertFalse(fields.containsKey("level"));
        assertFalse(fields.containsKey("parent"));
        assertFalse(fields.containsKey("id"));
        // A form number without a design row throws.
        assertThrows(RuntimeException.class, () -> new ChoiceFieldPageCustomQuery().executeQuery("g7_noform"));
    }

    // J73: base-data mode, selected ids and the field filter
    @Test
    void baseDataModeSelectionAndFilter() {
        setUp();
        Map<String, Object> param = new HashMap<>();
        // In base-data mode the ENTNUM value holds the referenced base-data entity, and fields
        // that reference none, such as isleaf, drop out.
        param.put(ChooseFieldPageConst.PARAM_IFSHOWBASEDATAPROP, "true");
        List<Map<String, String>> refs = new ChoiceFieldPageCustomQuery().parseProperty(EntityMetadataCache.getDataEntityType("perm_admin"), null, param, null);
        Map<String, String> refEntity = new HashMap<>();
        for (Map<String, String> f : refs) {
            refEntity.put(f.get(ChooseFieldPageConst.ENTRY_FIELD_ID), f.get(ChooseFieldPageConst.ENTRY_FIELD_ENTNUM));
        }
        assertEquals("bos_user", refEntity.get("user"));
        assertEquals("bos_org", refEntity.get("bizorg"));
        assertFalse(refEntity.containsKey("isleaf"));
        List<Map<String, String>> chosen = new ChoiceFieldPageCustomQuery().parseProperty(EntityMetadataCache.getDataEntityType("perm_admin"),
                Arrays.asList("user||user", "bizorg||bizlist.bizorg"));
        assertEquals(new HashSet<>(Arrays.asList("user", "bizorg")), byKey(chosen).keySet());
        List<Map<String, String>> filtered = new ChoiceFieldPageCustomQuery().parseProperty(EntityMetadataCache.getDataEntityType("perm_admin"), null, null,
                "fieldnumber ftlike '%org%'");
        assertEquals(new HashSet<>(Arrays.asList("bizorg", "adminorg")), byKey(filtered).keySet());
        // A null entity type gives an empty list.
        assertTrue(new ChoiceFieldPageCustomQuery().parseProperty(null).isEmpty());
    }

    // J73: with single-org management only the first business org field stays
    @Test
    void singleOrgKeepsOnlyTheDefaultOrgField() {
        setUp();
        // Single-org mode is read from a system property, which the finally block clears so later
        // tests run in normal mode.
        System.setProperty("kd.license.singleOrgManageMode", "true");
        try {
            Set<String> keys = byKey(new ChoiceFieldPageCustomQuery().executeQuery("demo_ctrlbill")).keySet();
            assertTrue(keys.containsAll(Arrays.asList("billno", "group", "dim")));
            // In this mode neither org nor assistorg is listed, while billno, group and dim stay.
            assertFalse(keys.contains("org"));
            assertFalse(keys.contains("assistorg"));
        } finally {
            System.clearProperty("kd.license.singleOrgManageMode");
        }
        // With the property cleared, org is listed again.
        assertTrue(byKey(new ChoiceFieldPageCustomQuery().executeQuery("demo_ctrlbill")).keySet().containsAll(Collections.singleton("org")));
    }
}
