/*
 * Exercises IsoDimHelper and the dimension parts of PermCommonUtil against control-type,
 * entity-design, org and user-group tables that each test reseeds through TestSupport. setUp gives
 * five control types: c3 to c5 each differ from c1 and c2 in one property (tree filter, enable
 * flag, model type), so each method's filtering can be read off which numbers survive. Only c1 has
 * a localized name. Later tests add orgs and groups through org and group, or a further control
 * type through unknownDimObject. Most results are compared as sets of numbers, ids or flattened
 * strings, so order is checked only where a list is compared with a list.
 */
package kd.bos.permission.cache.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.common.collect.Sets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.exception.KDBizException;
import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class IsoDimHelperTest {
    @BeforeEach
    void setUp() {
        // Every test runs as user 9002. The tables are cleared first so that rows from other tests
        // cannot leak into the key sets and counts below.
        TestSupport.login(9002L);
        TestSupport.clear("t_perm_ctrltype", "t_perm_ctrltype_l", "t_meta_entitydesign", "t_org_org", "t_org_org_l", "t_sec_usergroup", "t_sec_usergroup_l");
        // control types: seq, number, business object, tree filter, enable, status
        ctrlType("c1", 1, "DIM_ORG", "bos_org", "1", "1", "C");
        ctrlType("c2", 2, "DIM_USRGRP", "bos_usrgrp", "1", "1", "C");
        // c3 differs from c1 and c2 only by tree filter 0, c4 only by being disabled, and c5
        // (below) only by its bill model.
        ctrlType("c3", 3, "DIM_USER", "bos_user", "0", "1", "C");
        ctrlType("c4", 4, "DIM_OFF", "bos_usertype", "1", "0", "C");
        ctrlType("c5", 5, "DIM_BILL", "demo_grpbill", "1", "1", "C");
        // Only c1 gets a zh_CN row. permCtrlTypeList then falls back to c2's fname column, while
        // the name lookups give an empty string for c4.
        TestSupport.insert("INSERT INTO t_perm_ctrltype_l (fid, flocaleid, fname) VALUES ('c1', 'zh_CN', 'Org (zh)')");
        // The four base-data objects get BaseFormModel design rows and demo_grpbill gets
        // BillFormModel. This keeps DIM_BILL out of the base-data lists, while the maps by object,
        // number and id still hold it.
        for (String e : new String[] {"bos_org", "bos_usrgrp", "bos_user", "bos_usertype"}) {
            TestSupport.insert("INSERT INTO t_meta_entitydesign (fid, fnumber, fmodeltype) VALUES (?, ?, 'BaseFormModel')", e, e);
        }
        TestSupport.insert("INSERT INTO t_meta_entitydesign (fid, fnumber, fmodeltype) VALUES ('demo_grpbill', 'demo_grpbill', 'BillFormModel')");
    }

    /**
     * Inserts one t_perm_ctrltype row and derives fname as the number plus " name", so c2's
     * fallback name reads "DIM_USRGRP name".
     */
    static void ctrlType(String id, int seq, String number, String bizObj, String treeFilter, String enable, String status) {
        TestSupport.insert("INSERT INTO t_perm_ctrltype (fid, fseq, fnumber, fname, fbizobjectid, fsystreefilter, fenable, fstatus) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                id, seq, number, number + " name", bizObj, treeFilter, enable, status);
    }

    /**
     * Collects the numbers into a set, so the assertions ignore the order in which the helper
     * returns them.
     */
    static Set<String> numbers(List<PermCtrlType> list) {
        return list.stream().map(PermCtrlType::getNumber).collect(Collectors.toSet());
    }

    // J39: enabled, confirmed control types of base-data objects on the system tree, named in the user's language
    @Test
    void permCtrlTypeList() {
        // The first request argument is the tree filter. With {"1"}, c3 (filter 0), c4 (disabled)
        // and c5 (bill model) all drop out, leaving DIM_ORG and DIM_USRGRP.
        List<PermCtrlType> list = IsoDimHelper.getPermCtrlTypeList(new PermCtrlTypeReq(Sets.newHashSet("1"), null, null, null, null));
        assertEquals(Sets.newHashSet("DIM_ORG", "DIM_USRGRP"), numbers(list));
        Map<String, String> names = list.stream().collect(Collectors.toMap(PermCtrlType::getNumber, PermCtrlType::getName));
        assertEquals("Org (zh)", names.get("DIM_ORG"));
        assertEquals("DIM_USRGRP name", names.get("DIM_USRGRP"));
        // A null request drops the tree filter, so DIM_USER comes back while c4 and c5 still stay
        // out.
        assertEquals(Sets.newHashSet("DIM_ORG", "DIM_USRGRP", "DIM_USER"), numbers(IsoDimHelper.getPermCtrlTypeList(null)));
        // DIM_ORG and DIM_USER are both asked for by number, yet only DIM_USER returns. A business
        // object in the fourth set therefore removes its control type even when its number is
        // asked for.
        PermCtrlTypeReq req = new PermCtrlTypeReq(null, null, null, Sets.newHashSet("bos_org"), null);
        req.setNumberSet(Sets.newHashSet("DIM_ORG", "DIM_USER"));
        assertEquals(Sets.newHashSet("DIM_USER"), numbers(IsoDimHelper.getPermCtrlTypeList(req)));
        // An unmatched value in the third set yields an empty list; the filter is not ignored.
        assertTrue(IsoDimHelper.getPermCtrlTypeList(new PermCtrlTypeReq(null, null, Sets.newHashSet("nosuch"), null, null)).isEmpty());
    }

    // J39: the maps by business object, number and id take any model type; the number set honours its filters
    @Test
    void permCtrlTypeMaps() {
        PermCtrlTypeReq treeOnly = new PermCtrlTypeReq(Sets.newHashSet("1"), null, null, null, null);
        // Unlike the list, these maps keep demo_grpbill, whose design row is BillFormModel. c3 is
        // still out by its tree filter and c4 by its enable flag.
        assertEquals(Sets.newHashSet("bos_org", "bos_usrgrp", "demo_grpbill"), IsoDimHelper.getEntPermCtrlTypeMap(treeOnly).keySet());
        Map<String, PermCtrlType> byNumber = IsoDimHelper.getBigPermCtrlTypeMap(treeOnly);
        assertEquals("bos_usrgrp", byNumber.get("DIM_USRGRP").getBizobjectid());
        // Keyed by fid: c1, c2 and c5.
        assertEquals(Sets.newHashSet("c1", "c2", "c5"), IsoDimHelper.getPermCtrlTypeMap(treeOnly).keySet());
        assertEquals(Sets.newHashSet("DIM_ORG", "DIM_USRGRP", "DIM_BILL"), IsoDimHelper.getPermCtrlTypeNumberSet(Sets.newHashSet("1"), null));
        // Asking for DIM_USER and DIM_OFF by number with no tree filter gives DIM_USER only, since
        // DIM_OFF's row c4 is disabled.
        assertEquals(Sets.newHashSet("DIM_USER"), IsoDimHelper.getPermCtrlTypeNumberSet(null, Sets.newHashSet("DIM_USER", "DIM_OFF")));
        // Keyed by business object, with each value a row map. fname holds the zh_CN name, and the
        // disabled bos_usertype has no entry.
        Map<String, Map<String, Object>> byObj = IsoDimHelper.getPermCtrlTypeMap("zh_CN");
        assertEquals("Org (zh)", byObj.get("bos_org").get("fname"));
        assertFalse(byObj.containsKey("bos_usertype"));
    }

    // J39: a dim type is valid by number or business object, when known and not the all-objects type
    @Test
    void validateDimTypeAndNames() {
        // c6 points at bos_objecttype, the object that validateDimType and addDimTypeFilter reject
        // below.
        ctrlType("c6", 6, "DIM_ALL", "bos_objecttype", "1", "1", "C");
        // Both numbers and business objects are keys, each mapped to the business object, so one
        // lookup serves either form. permCtrlTypeBigMap maps back from object to number.
        Map<String, String> map = IsoDimHelper.permCtrlTypeMap();
        assertEquals("bos_usrgrp", map.get("DIM_USRGRP"));
        assertEquals("bos_usrgrp", map.get("bos_usrgrp"));
        assertEquals("DIM_USRGRP", IsoDimHelper.permCtrlTypeBigMap().get("bos_usrgrp"));
        // With a null map the helper still recognizes DIM_ORG. bos_usertype passes against the map
        // even though its control type c4 is disabled.
        assertTrue(IsoDimHelper.validateDimType("DIM_ORG", null));
        assertTrue(IsoDimHelper.validateDimType("bos_usertype", map));
        // DIM_ALL is a known number, but its object is bos_objecttype, so it fails just like an
        // unknown number or an empty string.
        assertFalse(IsoDimHelper.validateDimType("DIM_ALL", map));
        assertFalse(IsoDimHelper.validateDimType("DIM_NONE", map));
        assertFalse(IsoDimHelper.validateDimType("", map));
        assertEquals("Org (zh)", IsoDimHelper.getCtrlTypeName("bos_org"));
        // c4 has no zh_CN row yet, and the expected result is an empty string rather than its
        // fname "DIM_OFF name".
        assertEquals("", IsoDimHelper.getCtrlTypeName("bos_usertype"));
        // Once c4 gets a zh_CN row, the lookup by number returns that name even though c4 is
        // disabled. An unknown number gives an empty string.
        TestSupport.insert("INSERT INTO t_perm_ctrltype_l (fid, flocaleid, fname) VALUES ('c4', 'zh_CN', 'Off (zh)')");
        assertEquals("Off (zh)", IsoDimHelper.getPermCtrlTypeName("DIM_OFF"));
        assertEquals("", IsoDimHelper.getPermCtrlTypeName("DIM_NONE"));
    }

    // J39: number, name or business object may not repeat another control type; the max seq is 0 on no rows
    @Test
    void checkPropRepeatAndMaxSeq() {
        // A new perm_ctrltype object with no id is checked against the five seeded rows.
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("perm_ctrltype");
        dyn.set("number", "DIM_NEW");
        dyn.set("name", "New");
        dyn.set("bizobjectid", "bos_org_biz");
        // bos_org_biz matches no seeded business object, and DIM_NEW and New match no number or
        // name, so the check succeeds.
        assertTrue(IsoDimHelper.checkPropRepeat(dyn).isSuccess());
        // bos_usrgrp is c2's business object, so the check now fails.
        dyn.set("bizobjectid", "bos_usrgrp");
        assertFalse(IsoDimHelper.checkPropRepeat(dyn).isSuccess());
        // With c2's own id set, the only matching row is the object itself, and the check passes
        // again.
        dyn.set("id", "c2");
        assertTrue(IsoDimHelper.checkPropRepeat(dyn).isSuccess());
        // The highest fseq among c1 to c5 is 5. With the table cleared the result is 0, not null
        // or an exception.
        assertEquals(5, IsoDimHelper.getMaxSeq());
        TestSupport.clear("t_perm_ctrltype");
        assertEquals(0, IsoDimHelper.getMaxSeq());
    }

    // J39: org dims, dim type filters and whether a business object may be granted on the system tree
    @Test
    void dimTypeChecks() {
        // An empty string counts as an org dim for checkOrgDim but not for checkOrgDimMulti. Both
        // accept bos_org, and checkOrgDim also accepts the number DIM_ORG.
        assertTrue(IsoDimHelper.checkOrgDim("DIM_ORG") && IsoDimHelper.checkOrgDim("bos_org") && IsoDimHelper.checkOrgDim(""));
        assertFalse(IsoDimHelper.checkOrgDim("DIM_USRGRP") || IsoDimHelper.checkOrgDimMulti(""));
        assertTrue(IsoDimHelper.checkOrgDimMulti("bos_org"));
        // addDimTypeFilter accepts an ordinary business object but rejects bos_objecttype and
        // null.
        assertTrue(IsoDimHelper.addDimTypeFilter("bos_usrgrp"));
        assertFalse(IsoDimHelper.addDimTypeFilter("bos_objecttype") || IsoDimHelper.addDimTypeFilter(null));
        // checkAuthInSysTree accepts an empty string. bos_user fails on c3's tree filter 0.
        // demo_grpbill fails even with tree filter 1; its only difference from c1 and c2 is its
        // BillFormModel design row.
        assertTrue(IsoDimHelper.checkAuthInSysTree("bos_usrgrp") && IsoDimHelper.checkAuthInSysTree(""));
        assertFalse(IsoDimHelper.checkAuthInSysTree("bos_user"));
        assertFalse(IsoDimHelper.checkAuthInSysTree("demo_grpbill"));
    }

    /**
     * Adds an enabled org with a zh_CN name row; getDimMap reads that name back as dimName.
     */
    static void org(long id, String number, String name) {
        TestSupport.insert("INSERT INTO t_org_org (fid, fenable, fnumber, fname) VALUES (?, '1', ?, ?)", id, number, name);
        TestSupport.insert("INSERT INTO t_org_org_l (fid, flocaleid, fname) VALUES (?, 'zh_CN', ?)", id, name);
    }

    /**
     * Adds a user group whose name exists only in its zh_CN row.
     */
    static void group(long id, String number, String name) {
        TestSupport.insert("INSERT INTO t_sec_usergroup (fid, fnumber) VALUES (?, ?)", id, number);
        TestSupport.insert("INSERT INTO t_sec_usergroup_l (fid, flocaleid, fname) VALUES (?, 'zh_CN', ?)", id, name);
    }

    /**
     * Flattens each Dim to number/name/type so that one map equality checks all three fields; for
     * example, org 9201 becomes o1/Org one/bos_org.
     */
    static Map<Long, String> names(Map<Long, Dim> dims) {
        Map<Long, String> m = new HashMap<>();
        dims.forEach((k, v) -> m.put(k, v.getDimNumber() + "/" + v.getDimName() + "/" + v.getDimType()));
        return m;
    }

    // J40: dim objects of a type by id, or all of them when no ids are given
    @Test
    void dimMapByType() {
        org(9201L, "o1", "Org one");
        org(9202L, "o2", "Org two");
        group(9301L, "g1", "Group one");
        group(9302L, "g2", "Group two");
        Map<Long, String> expected = new HashMap<>();
        expected.put(9201L, "o1/Org one/bos_org");
        // Unknown id 9999 is left out of the map rather than mapped to null.
        assertEquals(expected, names(IsoDimHelper.getDimMap(Arrays.asList(9201L, 9999L), "bos_org")));
        expected.put(9202L, "o2/Org two/bos_org");
        // A null id list returns every org of the type.
        assertEquals(expected, names(IsoDimHelper.getDimMap(null, "bos_org")));
        assertEquals(Collections.singletonMap(9302L, "g2/Group two/bos_usrgrp"), names(IsoDimHelper.getDimMap(Collections.singletonList(9302L), "bos_usrgrp")));
        // An empty id list behaves like null and returns both groups, not an empty map.
        assertEquals(2, IsoDimHelper.getDimMap(Collections.emptyList(), "bos_usrgrp").size());
        // An empty type yields an empty map even for an existing org id.
        assertTrue(IsoDimHelper.getDimMap(Collections.singletonList(9201L), "").isEmpty());
    }

    // J40: dim objects grouped by id, number or name (objects sharing a name share the key)
    @Test
    void dimSetMapsByKey() {
        // Two groups share the name Same, so grouping by name gathers both ids under one key.
        group(9301L, "g1", "Same");
        group(9302L, "g2", "Same");
        group(9303L, "g3", "Other");
        Map<String, Set<kd.bos.permission.model.perm.Dim>> byName = IsoDimHelper.getDimSetMap(Sets.newHashSet("Same"), "name", "bos_usrgrp");
        assertEquals(Sets.newHashSet(9301L, 9302L), byName.get("Same").stream().map(kd.bos.permission.model.perm.Dim::getDimId).collect(Collectors.toSet()));
        assertEquals(1, byName.size());
        // With null values, every group comes back, keyed by number.
        assertEquals(Sets.newHashSet("g1", "g2", "g3"), IsoDimHelper.getDimSetMap(null, "number", "bos_usrgrp").keySet());
        // Id keys are strings, so the query value and the resulting key are the string 9303.
        assertEquals(Sets.newHashSet("9303"), IsoDimHelper.getDimSetMap(Sets.newHashSet("9303"), "id", "bos_usrgrp").keySet());
        // getDimDynSetMap groups the same way but returns DynamicObject rows, whose name field the
        // next assertion reads.
        Map<String, Set<DynamicObject>> dyn = IsoDimHelper.getDimDynSetMap(Sets.newHashSet("g1", "g3"), "number", "bos_usrgrp");
        assertEquals(Sets.newHashSet("g1", "g3"), dyn.keySet());
        assertEquals("Same", dyn.get("g1").iterator().next().getString("name"));
        // getDimDynMapByDs keys the rows by Long id rather than by string.
        assertEquals("Other", IsoDimHelper.getDimDynMapByDs(Collections.singletonList(9303L), "bos_usrgrp").get(9303L).getString("name"));
    }

    // J40: select props and field flags come from the base-data type; a missing type or empty request fails
    @Test
    void dimSelectPropsAndFieldFlags() {
        // The select list for bos_org_biz is its number and name columns joined by a comma. A null
        // type gives an empty string.
        assertEquals("fnumber,fname", IsoDimHelper.getDimSelectProps("bos_org_biz"));
        assertEquals("", IsoDimHelper.getDimSelectProps(null));
        // Each requested field known to the type maps to its column, with id mapping to id. The
        // unknown field other is dropped.
        Map<String, String> flags = IsoDimHelper.getFieldFlagMap("bos_org_biz", Sets.newHashSet("id", "number", "name", "other"));
        Map<String, String> expected = new HashMap<>();
        expected.put("id", "id");
        expected.put("number", "fnumber");
        expected.put("name", "fname");
        assertEquals(expected, flags);
        // A null field set and an unknown entity both raise KDBizException instead of returning
        // empty results.
        assertThrows(KDBizException.class, () -> IsoDimHelper.getFieldFlagMap("bos_org", null));
        assertThrows(KDBizException.class, () -> IsoDimHelper.getDimSelectProps("no_such_entity"));
    }

    /**
     * Reads the entity type's dim-type field. The cast throws ClassCastException if that property
     * is not an ItemClassTypeProp.
     */
    static ItemClassTypeProp dimTypeProp(MainEntityType type) {
        return (ItemClassTypeProp) type.getProperty("itemclasstypefield");
    }

    /**
     * Adds an enabled, tree-filtered control type c7 whose business object bos_nometa has a
     * BaseFormModel design row. The tests that call it show where bos_nometa drops out: it is
     * absent from the rewritten item types but present among the built control's base entity ids.
     */
    static void unknownDimObject() {
        ctrlType("c7", 7, "DIM_GONE", "bos_nometa", "1", "1", "C");
        TestSupport.insert("INSERT INTO t_meta_entitydesign (fid, fnumber, fmodeltype) VALUES ('bos_nometa', 'bos_nometa', 'BaseFormModel')");
    }

    // J41: a clone of the entity type gets the control types as the dim-type field's types; the original stays
    @Test
    void reWriteMultiBasedataType() {
        unknownDimObject();
        // The cached type's dim-type field starts with bos_org and bos_user, and the later
        // assertions show this instance is left as it was.
        MainEntityType original = EntityMetadataCache.getDataEntityType("perm_userrole_multype");
        GetEntityTypeEventArgs args = new GetEntityTypeEventArgs(original);
        // The event then carries a new entity type whose field lists bos_org and bos_usrgrp;
        // bos_user, demo_grpbill and bos_nometa are left out.
        IsoDimHelper.reWriteMultiBasedataType(args, "itemclasstypefield", null);
        ItemClassTypeProp rewritten = dimTypeProp(args.getNewEntityType());
        assertNotSame(original, args.getNewEntityType());
        assertEquals(Sets.newHashSet("bos_org", "bos_usrgrp"), new HashSet<>(rewritten.getBaseEntityIds()));
        // The item types follow the order of the base entity ids, so the two compare equal as
        // lists.
        assertEquals(rewritten.getBaseEntityIds(), new java.util.ArrayList<>(rewritten.getItemTypes().keySet()));
        assertEquals("Org (zh)", rewritten.getItemTypes().get("bos_org").getDisplayName().toString());
        // There is one combo item for each remaining control type, two here.
        assertEquals(2, rewritten.getComboItems().size());
        assertEquals(Arrays.asList("bos_org", "bos_user"), dimTypeProp(original).getBaseEntityIds());
        MainEntityType copy = (MainEntityType) original.clone();
        // A field name the type lacks leaves the copy unchanged and throws nothing.
        IsoDimHelper.rewriteMainEntityType("nosuchfield", null, copy);
        assertEquals(Arrays.asList("bos_org", "bos_user"), dimTypeProp(copy).getBaseEntityIds());
        GetEntityTypeEventArgs wrongField = new GetEntityTypeEventArgs(original);
        // A field that is not a dim-type field raises KDException, and no new entity type is set
        // on the event.
        assertThrows(kd.bos.exception.KDException.class, () -> IsoDimHelper.reWriteMultiBasedataType(wrongField, "role", null));
        assertTrue(wrongField.getNewEntityType() == null);
    }

    // J41: entry dim-type fields of a clone get every known control type and become editable; no request field, same type
    @Test
    void newEntityTypeForEntryDimFields() {
        unknownDimObject();
        MainEntityType original = EntityMetadataCache.getDataEntityType("demo_ctrlbill");
        // The map names the entry dimentry and its dim-type field dimtype. In the enhanced type
        // that field becomes editable and gets bos_org and bos_usrgrp, while the original keeps
        // bos_org alone.
        MainEntityType enhanced = PermCommonUtil.getNewEntityType(original, Collections.singletonMap("dimentry", "dimtype"));
        ItemClassTypeProp prop = (ItemClassTypeProp) ((EntryProp) enhanced.getProperty("dimentry")).getItemType().getProperty("dimtype");
        assertTrue(prop.isEditable());
        assertEquals(Sets.newHashSet("bos_org", "bos_usrgrp"), prop.getItemTypes().keySet());
        ItemClassTypeProp old = (ItemClassTypeProp) ((EntryProp) original.getProperty("dimentry")).getItemType().getProperty("dimtype");
        assertEquals(Sets.newHashSet("bos_org"), old.getItemTypes().keySet());
        // An empty map returns the very same instance, not a copy.
        assertSame(original, PermCommonUtil.getNewEntityType(original, new HashMap<>()));
        // With the control types cleared, the original instance comes back even though a field is
        // named.
        TestSupport.clear("t_perm_ctrltype");
        assertSame(original, PermCommonUtil.getNewEntityType(original, Collections.singletonMap("dimentry", "dimtype")));
    }

    // J41: a dim-type control lists the tree's control types (all of them on a report page); unknown objects get no choice
    @Test
    void buildDimTypeItemClassType() {
        unknownDimObject();
        kd.bos.form.field.ItemClassTypeEdit edit = new kd.bos.form.field.ItemClassTypeEdit();
        edit.setProperty(dimTypeProp((MainEntityType) EntityMetadataCache.getDataEntityType("perm_userrole_multype").clone()));
        PermCommonUtil.buildDimTypeItemClassType(edit);
        // bos_nometa reaches the base entity ids but gets no combo item; only bos_org and
        // bos_usrgrp are offered.
        assertEquals(Sets.newHashSet("bos_org", "bos_usrgrp", "bos_nometa"), new HashSet<>(((ItemClassTypeProp) edit.getProperty()).getBaseEntityIds()));
        assertEquals(Sets.newHashSet("bos_org", "bos_usrgrp"), edit.getComboItems().stream().map(c -> c.getValue()).collect(Collectors.toSet()));
        // Sets a ReportView proxy whose every method returns null. With a report view, the rebuilt
        // control offers three combo items instead of two.
        edit.setView((kd.bos.mvc.report.ReportView) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {kd.bos.mvc.report.ReportView.class}, (p, m, a) -> null));
        PermCommonUtil.buildDimTypeItemClassType(edit);
        assertEquals(3, edit.getComboItems().size());
    }
}
