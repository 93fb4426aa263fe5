/*
 * Checks how PermCommonUtil turns data rules into QFilters and scripts, replaces "my permitted"
 * rows with the user's dimension ids, validates conditions and collapses conditions on referenced
 * fields into id lists. rule writes a one-row condition in stored JSON, condition parses it, and
 * single and result wrap rules in stub DataRuleSingleResult and DataRuleResult objects. reset logs
 * the user in and rebuilds the control types, perm item, org views, orgs and org structure, and
 * grant adds permission rows for that user and item. Most tests call reset first because the
 * expected strings depend on those rows.
 */
package kd.bos.permission.cache.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.DataRuleResult;
import kd.bos.permission.api.DataRuleSingleResult;
import kd.bos.permission.cache.TestSupport;

class PermCommonUtilDataRuleTest {
    /**
     * LADDER and BASE are passed as app ids, both to grant and to the methods under test; ITEM is
     * the perm item id that reset inserts and grant refers to.
     */
    private static final long USER = 6701L;
    private static final String CTRL_BILL = "demo_ctrlbill";
    private static final String LADDER = "15=QTSHP67U2";
    private static final String BASE = "83bfebc8000037ac";
    private static final String ITEM = "47150e89000000ac";

    // A one-row filter condition in its stored JSON form.
    static String rule(String field, String compareType, String... values) {
        // Example: rule("billno", "in", "B1", "B2") gives
        // {"filterRow":[{"fieldName":"billno","compareType":"in","value":[{"value":"B1"},{"value":"B2"}]}]};
        // with no values the value array is empty, as for the "my permitted" rows. Values go in
        // unescaped, so they must hold no quotes.
        StringBuilder sb = new StringBuilder("{\"filterRow\":[{\"fieldName\":\"" + field + "\",\"compareType\":\"" + compareType + "\",\"value\":[");
        for (int i = 0; i < values.length; i++) {
            sb.append(i > 0 ? "," : "").append("{\"value\":\"").append(values[i]).append("\"}");
        }
        return sb.append("]}]}").toString();
    }

    private static FilterCondition condition(String field, String compareType, String... values) {
        // Parsing the same JSON keeps conditions in the shape the stored rules have.
        return SerializationUtils.fromJsonString(rule(field, compareType, values), FilterCondition.class);
    }

    /**
     * Each stub rule names exactly one dimension object, with its include-subordinates flag.
     */
    private static DataRuleSingleResult single(String json, long dimObjId, boolean includeSub) {
        return new DataRuleSingleResult() {
            public String getFilterJson() {
                return json;
            }

            public Map<Long, Boolean> getDimObjIncludeSubInfo() {
                return Collections.singletonMap(dimObjId, includeSub);
            }
        };
    }

    /**
     * With no rules the list is empty, which the null and noResultFilter cases below use.
     */
    private static DataRuleResult result(QFilter noResultFilter, boolean needDimCtrl, DataRuleSingleResult... rules) {
        return new DataRuleResult() {
            public QFilter getNoResultFilter() {
                return noResultFilter;
            }

            public boolean isNeedDimCtrl() {
                return needDimCtrl;
            }

            public List<DataRuleSingleResult> getSingleResultList() {
                return Arrays.asList(rules);
            }
        };
    }

    // User USER with org 100000 as root of the admin view "01", org view "15" holding only 100001, and control types for orgs and user groups.
    private static void reset() {
        TestSupport.login(USER);
        TestSupport.clear("t_perm_ctrltype", "t_perm_permitem", "t_perm_userpermdetail", "t_sec_usergroup", "t_org_viewschema", "t_org_structure", "t_org_org");
        TestSupport.insert("INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES (?, 'view', 'View')", ITEM);
        TestSupport.insert("INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid, fenable, fstatus, fseq, fmyhasright_dr) VALUES "
            + "('ct1', 'DIM_ORG', 'Org', 'bos_org', '1', 'C', 1, '1'), ('ct2', 'DIM_USRGRP', 'Group', 'bos_usrgrp', '1', 'C', 2, '1')");
        // View 1 has number 01 and view 15 number 15.
        TestSupport.insert("INSERT INTO t_org_viewschema (fid, fnumber) VALUES (1, '01'), (15, '15')");
        TestSupport.insert("INSERT INTO t_org_org (fid, fenable) VALUES (100000, '1'), (100001, '1'), (100002, '1')");
        // 100000 is a root (parent 0) in view 1 and 100001 sits in view 15; 100002 has no
        // structure row.
        TestSupport.insert("INSERT INTO t_org_structure (forgid, fviewid, fparentid) VALUES (100000, 1, 0), (100001, 15, 0)");
    }

    /**
     * Each grant gets a random entry id and does not include subordinates.
     */
    private static void grant(String appId, String entity, long dimId, String dimType) {
        TestSupport.insert("INSERT INTO t_perm_userpermdetail (fentryid, fuserid, fbizappid, fentitytypeid, fpermitemid, fdimid, fdimtype, fisincludesub)"
            + " VALUES (RANDOM_UUID(), ?, ?, ?, ?, ?, ?, '0')", USER, appId, entity, ITEM, dimId, dimType);
    }

    // J67: a user's data rule results become one QFilter: each rule within its orgs, data outside all of them open
    @Test
    void dataRuleResultBecomesOneFilter() {
        reset();
        DataRuleResult drr = result(null, true, single(rule("billno", "=", "B1"), 100001L, false), single(rule("billno", "=", "B2"), 100002L, false));

        // Traced: both rules are limited to their own org through org or assistorg, ORed, and data
        // whose org and assistorg lie outside 100001 and 100002 stays open.
        assertEquals("(((billno = 'B1' and (org = 100001 or assistorg = 100001)) or (billno = 'B2' and (org = 100002 or assistorg = 100002)))"
            + " or (org not in (100001,100002) and assistorg not in (100001,100002)))",
            PermCommonUtil.convertDataRuleResultToQFilter(drr, USER, LADDER, CTRL_BILL).toString());
        // a rule on the root org with its subordinates covers every org: no limit, nothing left open
        drr = result(null, true, single(rule("billno", "=", "B1"), 100000L, true), single(rule("billno", "=", "B2"), 100002L, false));
        // B1 loses its org limit and the open branch disappears, while B2 keeps its own.
        assertEquals("(billno = 'B1' or (billno = 'B2' and (org = 100002 or assistorg = 100002)))",
            PermCommonUtil.convertDataRuleResultToQFilter(drr, USER, LADDER, CTRL_BILL).toString());
        drr = result(null, false, single(rule("billno", "=", "B1"), 100001L, false), single(rule("billno", "=", "B2"), 100002L, false));
        // With needDimCtrl false, rules are just ORed without any org terms.
        assertEquals("(billno = 'B1' or billno = 'B2')", PermCommonUtil.convertDataRuleResultToQFilter(drr, USER, LADDER, CTRL_BILL).toString());
        assertEquals("billno = 'B1' or (billno = 'B2')", PermCommonUtil.convertDataRuleResultToScript(drr, USER, LADDER, CTRL_BILL));

        QFilter none = new QFilter("id", "=", -1L);
        // A noResultFilter is returned as the very same instance, ahead of any rule.
        assertSame(none, PermCommonUtil.convertDataRuleResultToQFilter(result(none, true), USER, LADDER, CTRL_BILL));
        // No rules and no noResultFilter give null, as does a null result.
        assertNull(PermCommonUtil.convertDataRuleResultToQFilter(result(null, true), USER, LADDER, CTRL_BILL));
        assertNull(PermCommonUtil.convertDataRuleResultToQFilter(null, USER, LADDER, CTRL_BILL));
    }

    // J67: the dimension-limited script names the dimension fields by id
    @Test
    void dataRuleResultBecomesOneScript() {
        reset();
        DataRuleResult drr = result(null, true, single(rule("billno", "=", "B1"), 100001L, false));

        assertEquals("billno = 'B1' and (org.id = 100001 or (assistorg.id = 100001) ) or (org.id not in (100001)  and (assistorg.id not in(100001)))",
            PermCommonUtil.convertDataRuleResultToScript(drr, USER, LADDER, CTRL_BILL));
    }

    // J67: rule JSON and conditions become QFilters and scripts; an empty rule gives null
    @Test
    void ruleJsonBecomesFilterAndScript() {
        TestSupport.login(USER);
        MainEntityType type = EntityMetadataCache.getDataEntityType(CTRL_BILL);

        // like wraps the value in % on both sides.
        assertEquals("billno like '%B%'", PermCommonUtil.getQFilterFromEntNumRuleJson(CTRL_BILL, rule("billno", "like", "B")).toString());
        assertNull(PermCommonUtil.getQFilterFromEntNumRuleJson(CTRL_BILL, ""));
        assertEquals("billno in ('B1','B2')", PermCommonUtil.getQFilterFromEntNumFilterCondition(CTRL_BILL, condition("billno", "in", "B1", "B2")).toString());
        assertEquals("billno in ('B1','B2')", PermCommonUtil.getDataRuleScriptFromJson(type, rule("billno", "in", "B1", "B2")));
        assertEquals("billno = 'B3'", PermCommonUtil.getDataRuleScriptFromFilterCond(type, condition("billno", "=", "B3")));
        assertNull(PermCommonUtil.getDataRuleScriptFromJson(type, null));
        assertNull(PermCommonUtil.getDataRuleScriptFromFilterCond(type, null));
    }

    // J67: validation refuses a field the entity lacks; "my permitted" rows pass without reading permissions
    @Test
    void validationChecksTheFields() {
        reset();

        // A field the entity lacks makes validation throw KDBizException.
        assertThrows(KDBizException.class, () -> PermCommonUtil.validateFilterCondition(CTRL_BILL, condition("gone", "=", "x")));
        FilterCondition fc = condition("group.name", "perm_myhasright_bos_usrgrp");
        PermCommonUtil.validateFilterCondition(CTRL_BILL, fc);
        // Validation rewrites the row in place: the name field becomes the id field with compare
        // type 17.
        assertEquals("group.id 17 [999]", row(fc));
    }

    // J67: "my permitted" rows become the dimension ids the user holds the item on; org ids are kept to the field's org view
    @Test
    void myPermittedRowsBecomeTheUsersDimensionIds() {
        reset();
        // Two user-group grants under LADDER for demo_grpbill, then two org grants under BASE for
        // demo_orgbill.
        grant(LADDER, "demo_grpbill", 91L, "bos_usrgrp");
        grant(LADDER, "demo_grpbill", 92L, "bos_usrgrp");
        grant(BASE, "demo_orgbill", 100001L, "bos_org");
        grant(BASE, "demo_orgbill", 100002L, "bos_org");
        MainEntityType grpBill = EntityMetadataCache.getDataEntityType("demo_grpbill");

        FilterCondition fc = PermCommonUtil.replaceMyHasRight(LADDER, grpBill, condition("group.name", "perm_myhasright_bos_usrgrp"), true);
        // The granted group ids 91 and 92 replace the name row.
        assertEquals("group.id 17 [91, 92]", row(fc));
        // The description ends with the control type name Group inserted by reset.
        assertEquals("我有权的Group", fc.getFilterRow().get(0).getCompareTypeDesc());
        // bos_user has no control type here, so the row comes back unchanged, with no values.
        assertEquals("group.name perm_myhasright_bos_user []", row(PermCommonUtil.replaceMyHasRight(LADDER, grpBill, condition("group.name", "perm_myhasright_bos_user"), true)));
        // Of the two granted orgs only 100001 stays, the one placed in view 15 by reset.
        assertEquals("org.id in (100001)", PermCommonUtil.getQFilterFromFilterCondition(BASE, EntityMetadataCache.getDataEntityType("demo_orgbill"),
            condition("org.name", "perm_myhasright_bos_org")).toString());
        TestSupport.clear("t_perm_userpermdetail");
        TestSupport.login(USER);
        // With no grants left the row holds the single value -1 rather than an empty list.
        assertEquals("group.id 17 [-1]", row(PermCommonUtil.replaceMyHasRight(LADDER, grpBill, condition("group.name", "perm_myhasright_bos_usrgrp"), true)));
    }

    // The first row as "field compareType [sorted values]".
    private static String row(FilterCondition fc) {
        SimpleFilterRow r = fc.getFilterRow().get(0);
        List<String> values = new ArrayList<>();
        for (FilterValue v : r.getValue()) {
            values.add(v.getValue());
        }
        // Sorting keeps the comparison independent of the order the method returns ids in.
        Collections.sort(values);
        return r.getFieldName() + " " + r.getCompareType() + " " + values;
    }

    // J67: property collapse turns a condition on a referenced entity's field into an id list
    @Test
    void propertyCollapseTurnsReferencedFieldsIntoIds() {
        reset();
        // Numbers g1 and g1x are distinct, so equality on g1 matches only 91, while the list form
        // matches 91 and 93.
        TestSupport.insert("INSERT INTO t_sec_usergroup (fid, fname, fnumber) VALUES (91, 'G1', 'g1'), (92, 'G2', 'g2'), (93, 'G3', 'g1x')");

        assertEquals("(group in (91) and billno = 'x')",
            PermCommonUtil.convertQFilter("demo_grpbill", new QFilter("group.number", "=", "g1").and(new QFilter("billno", "=", "x"))).toString());
        // != turns into not in over the matching ids.
        assertEquals("group not in (91)", PermCommonUtil.convertQFilter("demo_grpbill", new QFilter("group.number", "!=", "g1")).toString());
        assertEquals("group not in (91,93)", PermCommonUtil.convertQFilter("demo_grpbill", new QFilter("group.number", "not in", Arrays.asList("g1", "g1x"))).toString());
        // A null filter gives null.
        assertNull(PermCommonUtil.convertQFilter("demo_grpbill", null));
    }
}
