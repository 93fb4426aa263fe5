/*
 * Tests how PermCommonUtil decides which forms and entities bind function permissions. Each test
 * seeds metadata rows that link a form number to an entity number, then asserts on lookups by form
 * number, entity number and permission item. forms() must run before any binding check, because it
 * logs in, resets the metadata and rewrites the demo rows. The menu test also adds
 * function-permission rows, which the lookup reads per entity and returns through the map it is
 * given.
 */
package kd.bos.permission.cache.util;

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

import org.junit.jupiter.api.Test;

import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.cache.helper.AppHelperTest;

class PermCommonUtilFuncPermBindTest {
    // Forms g7_ctrlform, g7_noteform and g7_orgform show the metadata file's demo_ctrlbill (controls
    // functions, has items), demo_notebill (does not control functions) and demo_orgbill (no items).
    private static void forms() {
        // Logging in and resetting the metadata come before the inserts, so the lookups below run
        // in this user's session against the rows written here.
        TestSupport.login(7001L);
        AppHelperTest.resetMeta();
        // Clears demo_ entity rows that earlier tests may have left, so each entity number is
        // reached only through the design rows written below.
        TestSupport.insert("DELETE FROM t_meta_entity WHERE fnumber LIKE 'demo_%'");
        // Each pair is {form number, entity number}. For example, form design g7_ctrlform_f points
        // to entity design g7_ctrlform_d, which carries the number demo_ctrlbill.
        for (String[] f : new String[][] {{"g7_ctrlform", "demo_ctrlbill"}, {"g7_noteform", "demo_notebill"}, {"g7_orgform", "demo_orgbill"}}) {
            TestSupport.insert("INSERT INTO t_meta_entitydesign (fid, fnumber) VALUES (?, ?)", f[0] + "_d", f[1]);
            TestSupport.insert("INSERT INTO t_meta_formdesign (fid, fnumber, fentityid) VALUES (?, ?, ?)", f[0] + "_f", f[0], f[0] + "_d");
        }
    }

    // J65: a form binds function permissions when its entity controls functions and has permission items
    @Test
    void formBindsFunctionPerms() {
        forms();
        // The form number resolves to demo_ctrlbill through the design rows, and the next line
        // shows that the entity number itself is accepted too.
        assertTrue(PermCommonUtil.hasBindingFunctionPerm("g7_ctrlform"));
        assertTrue(PermCommonUtil.hasBindingFunctionPerm("demo_ctrlbill"));
        assertFalse(PermCommonUtil.hasBindingFunctionPerm("g7_noteform"));
        assertFalse(PermCommonUtil.hasBindingFunctionPerm("g7_orgform"));
        // An empty number matches no entity and gives false rather than an error.
        assertFalse(PermCommonUtil.hasBindingFunctionPerm(""));
        // With an item id, the result is true only for an item the entity has. A form whose entity
        // does not control functions is false whatever the item.
        assertTrue(PermCommonUtil.hasBindingFunctionPerm("g7_ctrlform", "479581238db736dd"));
        assertFalse(PermCommonUtil.hasBindingFunctionPerm("g7_ctrlform", "4715e1f1000000ac"));
        assertFalse(PermCommonUtil.hasBindingFunctionPerm("g7_noteform", "47150e89000000ac"));
        // A null item id gives false and does not throw.
        assertFalse(PermCommonUtil.hasBindingFunctionPerm("g7_ctrlform", null));
    }

    // J65: of menu forms, the entities that control functions and have function permission rows
    @Test
    void menuFormsWithBoundPerms() {
        forms();
        TestSupport.insert("DELETE FROM t_perm_functionperm WHERE fentitytypeid LIKE 'demo_%'");
        // demo_notebill gets a p1 row as well, so the assertions can show that having rows is not
        // enough when the entity does not control functions.
        TestSupport.insert("INSERT INTO t_perm_functionperm (fentitytypeid, fpermitemid) VALUES ('demo_ctrlbill', 'p1'), ('demo_ctrlbill', 'p2'), ('demo_notebill', 'p1')");
        Map<String, Set<String>> items = new HashMap<>();
        // g7_noteform's entity does not control functions, g7_orgform's entity has no items, and
        // g7_none has no design row, so only demo_ctrlbill is returned. The items map is filled as
        // a side effect, keyed by entity number.
        List<String> bound = PermCommonUtil.getHasBindPermFormNums(Arrays.asList("g7_ctrlform", "g7_noteform", "g7_orgform", "g7_none"), items);
        assertEquals(Collections.singletonList("demo_ctrlbill"), bound);
        assertEquals(new HashSet<>(Arrays.asList("p1", "p2")), items.get("demo_ctrlbill"));
        // Only the entity that passes gets an entry; the rejected demo_notebill leaves no p1 entry
        // behind.
        assertEquals(1, items.size());
        Map<String, Object> param = new HashMap<>();
        // The menu_formEntityNumMap parameter supplies the form-to-entity mapping directly.
        // Mapping the form to demo_notebill therefore yields nothing.
        param.put("menu_formEntityNumMap", Collections.singletonMap("anyform", "demo_notebill"));
        assertTrue(PermCommonUtil.getHasBindPermFormNums(Collections.singletonList("anyform"), null, param).isEmpty());
        // A null form list gives an empty list and does not throw.
        assertTrue(PermCommonUtil.getHasBindPermFormNums(null).isEmpty());
    }

    // J65: entities with their metadata permission items
    @Test
    void entitiesWithTheirPermItems() {
        TestSupport.login(7001L);
        Map<String, Set<String>> items = new HashMap<>();
        // The duplicate demo_ctrlbill appears once in the result. demo_orgbill is kept with an
        // empty item set, so this lookup does not filter on whether an entity has items.
        List<String> nums = PermCommonUtil.hasBindFuncPermFormNums(Arrays.asList("demo_ctrlbill", "demo_orgbill", "demo_ctrlbill"), items);
        assertEquals(new HashSet<>(Arrays.asList("demo_ctrlbill", "demo_orgbill")), new HashSet<>(nums));
        assertEquals(2, nums.size());
        assertEquals(new HashSet<>(Arrays.asList("47150e89000000ac", "479581238db736dd")), items.get("demo_ctrlbill"));
        assertTrue(items.get("demo_orgbill").isEmpty());
        // A null list gives an empty result here as well.
        assertTrue(PermCommonUtil.hasBindFuncPermFormNums(null).isEmpty());
    }
}
