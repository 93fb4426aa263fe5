/*
 * Checks how PermCommonUtil reads entity control types from t_meta_entity and derives
 * per-dimension flags and grant-tree show status from them. setUp logs in, refills the meta table
 * with seven CtrlType rows that cover each dimension variant plus one row with empty data, adds a
 * single DIM_ORG control type, and only then clears the local caches. The tests read the parsed
 * map, prove it is served from cache until the cache is cleared, and check how the dimension
 * parameters decide which entities count as controlled or shown.
 */
package kd.bos.permission.cache.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.common.collect.Sets;

import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.TestSupport;

class PermCommonUtilCtrlTypeTest {
    @BeforeEach
    void setUp() {
        TestSupport.login(9004L);
        TestSupport.clear("t_meta_entity", "t_perm_ctrltype");
        // Variants: ct_a org plus forbidDataPerm, ct_b user groups, ct_c empty dimension, ct_d
        // function control off, ct_e neither field, ct_f DIM_NULL.
        ctrl("ct_a", "{\"dimension\":\"DIM_ORG\",\"controlFunction\":true,\"forbidDataPerm\":true}");
        ctrl("ct_b", "{\"dimension\":\"DIM_USRGRP\",\"controlFunction\":true}");
        ctrl("ct_c", "{\"dimension\":\"\",\"controlFunction\":true}");
        ctrl("ct_d", "{\"dimension\":\"DIM_ORG\",\"controlFunction\":false}");
        ctrl("ct_e", "{\"emptyObject\":true}");
        ctrl("ct_f", "{\"dimension\":\"DIM_NULL\",\"controlFunction\":true}");
        // Empty data, so ct_g never reaches the parsed map, which is why readers return six keys,
        // not seven.
        ctrl("ct_g", "");
        // Only DIM_ORG exists as a control type, which the tree-status checks rely on.
        TestSupport.insert("INSERT INTO t_perm_ctrltype (fid, fnumber, fbizobjectid, fenable, fstatus, fsystreefilter) VALUES ('t1', 'DIM_ORG', 'bos_org', '1', 'C', '1')");
        // Clearing must come after the inserts: the parsed control types are cached locally, as
        // permControlTypes shows, so a cache left by an earlier test would hide these rows.
        CacheMrg.clearAllLocalCache();
    }

    /**
     * Rows are stored with key CtrlType and type 2, the form every reader in these tests looks
     * for.
     */
    static void ctrl(String entity, String json) {
        TestSupport.insert("INSERT INTO t_meta_entity (fnumber, fkey, ftype, fdata) VALUES (?, 'CtrlType', 2, ?)", entity, json);
    }

    /**
     * Builds a map from alternating key/value pairs; an odd count fails on kv[i + 1] with an index
     * error.
     */
    static Map<String, String> expected(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    // J69: control types of the entities (rows without data left out), all of them cached, or those asked for
    @Test
    void permControlTypes() {
        Map<String, kd.bos.entity.PermissionControlType> all = PermCommonUtil.getPermControlType();
        assertEquals(Sets.newHashSet("ct_a", "ct_b", "ct_c", "ct_d", "ct_e", "ct_f"), all.keySet());
        assertEquals("DIM_USRGRP", all.get("ct_b").getDimension());
        // ct_g is dropped for its empty data and ct_x for having no row, leaving only ct_b.
        assertEquals(Sets.newHashSet("ct_b"), PermCommonUtil.getPermControlType(Sets.newHashSet("ct_b", "ct_g", "ct_x")).keySet());
        TestSupport.clear("t_meta_entity");
        // The table is now empty yet six entries come back, so the result comes from the local
        // cache, not the table.
        assertEquals(6, PermCommonUtil.getPermControlType().size());
        CacheMrg.clearAllLocalCache();
        assertTrue(PermCommonUtil.getPermControlType().isEmpty());
        assertTrue(PermCommonUtil.getPermControlTypeStrMap(Sets.newHashSet("ct_a")).isEmpty());
    }

    // J69: an entity is controlled for a dimension when it controls functions in that dimension (empty or DIM_NULL is org)
    @Test
    void entityCtrlMap() {
        Map<String, Boolean> map = PermCommonUtil.getEntityCtrlMap("DIM_ORG");
        Map<String, Boolean> exp = new HashMap<>();
        // Traced for DIM_ORG: ct_a, ct_c and ct_f are true since empty and DIM_NULL count as org;
        // ct_d is false for controlFunction false, ct_e for lacking fields, ct_b for its other
        // dimension.
        expected("ct_a", "true", "ct_b", "false", "ct_c", "true", "ct_d", "false", "ct_e", "false", "ct_f", "true")
                .forEach((k, v) -> exp.put(k, Boolean.valueOf(v)));
        assertEquals(exp, map);
        assertFalse(PermCommonUtil.getEntityCtrlMap("").containsValue(true));
    }

    // J69: filling a map of controlled entities keeps the values already there and skips a map marked as loaded
    @Test
    void ifCtrlAndMatchDimAndIsControlPerm() {
        Map<String, String> map = expected("ct_a", "false");
        PermCommonUtil.ifCtrlAndMatchDim("DIM_USRGRP", map);
        assertEquals(expected("ct_a", "false", "ct_b", "true", "ct_c", "false", "ct_d", "false", "ct_e", "false", "ct_f", "false"), map);
        // The flag key makes both ifCtrlAndMatchDim and isControlPerm leave the map untouched, so
        // its size stays 1.
        Map<String, String> loaded = expected("flag_hasLoadedFromCache", "1");
        PermCommonUtil.ifCtrlAndMatchDim("DIM_ORG", loaded);
        PermCommonUtil.isControlPerm(loaded);
        assertEquals(1, loaded.size());
        Map<String, String> ctrl = new HashMap<>();
        PermCommonUtil.isControlPerm(ctrl);
        // isControlPerm ignores the dimension and marks only controlFunction: true for ct_a, ct_b,
        // ct_c and ct_f, false for ct_d and ct_e.
        assertEquals(expected("ct_a", "true", "ct_b", "true", "ct_c", "true", "ct_d", "false", "ct_e", "false", "ct_f", "true"), ctrl);
    }

    // J69: grant-tree display of entities: tree control types shown unless hidden by dim rules, others only in their own dim
    @Test
    void formShowOnTreeStatus() {
        Map<String, Object> para = new HashMap<>();
        para.put("dimension", "DIM_ORG");
        Map<String, String> status = new HashMap<>();
        Map<String, Boolean> forbid = new HashMap<>();
        PermCommonUtil.getFormShowOnTreeStatusMap(para, status, forbid);
        // Unlike getEntityCtrlMap, DIM_NULL's ct_f is not shown under DIM_ORG here; the forbid map
        // picks up ct_a's forbidDataPerm.
        assertEquals(expected("ct_a", "true", "ct_b", "false", "ct_c", "true", "ct_d", "false", "ct_e", "false", "ct_f", "false"), status);
        assertEquals(Boolean.TRUE, forbid.get("ct_a"));
        para.put("dimension", "DIM_USRGRP");
        // With DIM_ORG and DIM_NULL in the set and curDimNullShow 1, entities of those dims show
        // under DIM_USRGRP too.
        para.put("permCtrlTypeNumberSet", Sets.newHashSet("DIM_ORG", "DIM_NULL"));
        para.put("curDimNullShow", "1");
        status.clear();
        PermCommonUtil.getFormShowOnTreeStatusMap(para, status);
        assertEquals("true", status.get("ct_a"));
        assertEquals("true", status.get("ct_b"));
        assertEquals("true", status.get("ct_f"));
        // dimDiffHide 1 with curDimNullShow 0 hides the entities of the other dimension and of
        // DIM_NULL.
        para.put("dimDiffHide", "1");
        para.put("curDimNullShow", "0");
        status.clear();
        PermCommonUtil.getFormShowOnTreeStatusMap(para, status);
        assertEquals("false", status.get("ct_a"));
        assertEquals("false", status.get("ct_f"));
        // An empty dimension shows no entity at all.
        para.put("dimension", "");
        status.clear();
        PermCommonUtil.getFormShowOnTreeStatusMap(para, status);
        assertFalse(status.containsValue("true"));
    }
}
