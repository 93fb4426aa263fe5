/*
 * Tests DrHelper: which users and rule sets reach a data rule under the new and old role data-rule
 * models, rule lookups by id and flags, diffs of rule assignments into update, delete and add
 * lists, and deletion of a role's rule links. A final case covers the "my permitted" compare
 * types. reset logs in, clears TABLES and seeds three roles, each held by one user. oldModelRows
 * adds the composite rules and rule sets. longs and set build sorted Long sets, so comparisons
 * ignore row order.
 */
package kd.bos.permission.cache.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.filter.CompareType;
import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;

class DrHelperTest {
    /**
     * Every table the reset and seeding code writes, cleared by reset so rows from other tests do
     * not leak in.
     */
    private static final String[] TABLES = {"t_perm_datarule", "t_perm_datarule_l", "t_perm_datarule_entry", "t_perm_datarule_prop",
        "t_perm_datarules", "t_perm_datarules_l", "t_perm_datarules_entry", "t_perm_roledatarules", "t_perm_roledatarule",
        "t_perm_roledatarule_prop", "t_perm_userdatarule", "t_perm_userdatarule_prop", "t_perm_role", "t_perm_userrole",
        "t_perm_olddataruleenable"};

    // Fresh tables; newModel false writes the switch row that turns the role data rule new model off.
    private static void reset(boolean newModel) {
        TestSupport.login(3301L);
        TestSupport.clear(TABLES);
        if (!newModel) {
            TestSupport.insert("INSERT INTO t_perm_olddataruleenable (fid, fenable, fisnewmodel) VALUES (1, '0', '0')");
        }
        // rA (user 11) and rC (user 15) are enabled, but rB (user 12) is not, so user 12 never
        // appears in expected user sets.
        TestSupport.insert("INSERT INTO t_perm_role (fid, fenable) VALUES ('rA', '1'), ('rB', '0'), ('rC', '1')");
        TestSupport.insert("INSERT INTO t_perm_userrole (fid, froleid, fuserid) VALUES ('ur1', 'rA', 11), ('ur2', 'rB', 12), ('ur3', 'rC', 15)");
    }

    // Old model: rule 501 sits in composite rule 601 (entry) and 602 (prop), which rule sets 701 and 702 hold.
    private static void oldModelRows() {
        TestSupport.insert("INSERT INTO t_perm_datarule_entry (fid, fentryid, fdataruleid) VALUES (601, 1, 501)");
        TestSupport.insert("INSERT INTO t_perm_datarule_prop (fid, fentryid, fdataruleid) VALUES (602, 2, 501)");
        TestSupport.insert("INSERT INTO t_perm_datarule (fid, fnumber) VALUES (601, 'C1'), (602, 'C2'), (603, 'C3')");
        TestSupport.insert("INSERT INTO t_perm_datarules (fid, fnumber) VALUES (701, 'S1'), (702, 'S2')");
        TestSupport.insert("INSERT INTO t_perm_datarules_entry (fid, fentryid, fdataruleid) VALUES (701, 1, 601), (702, 2, 602)");
        // rB and rC both hold rule set 702. Composite rule 603 is in no set, so it survives the
        // old-model delete.
        TestSupport.insert("INSERT INTO t_perm_roledatarules (fid, froleid, fdatarulesid) VALUES (1, 'rA', 701), (2, 'rB', 702), (3, 'rC', 702)");
    }

    private static Set<Long> longs(String sql) {
        return DB.query(DBRoute.permission, sql, new Object[0], rs -> {
            Set<Long> set = new TreeSet<>();
            while (rs.next()) {
                set.add(rs.getLong(1));
            }
            return set;
        });
    }

    private static Set<Long> set(Long... ids) {
        return new TreeSet<>(Arrays.asList(ids));
    }

    // J33: users of a data rule under the new model: enabled roles holding it, plus direct assignments
    @Test
    void usersOfADataRuleUnderTheNewModel() {
        reset(true);
        TestSupport.insert("INSERT INTO t_perm_roledatarule (fid, froleid, fdataruleid) VALUES (1, 'rA', 501), (2, 'rB', 501)");
        TestSupport.insert("INSERT INTO t_perm_roledatarule_prop (fid, froleid, fdataruleid) VALUES (1, 'rC', 501)");
        TestSupport.insert("INSERT INTO t_perm_userdatarule (fid, fuserid, fdataruleid) VALUES (1, 13, 501), (2, 16, 502)");
        TestSupport.insert("INSERT INTO t_perm_userdatarule_prop (fid, fuserid, fdataruleid) VALUES (1, 14, 501)");

        // rA's link gives 11, disabled rB's link is skipped, rC's property link gives 15, and the
        // direct assignments give 13 and 14. User 16 holds 502, not 501. So the result is {11, 13,
        // 14, 15}.
        assertEquals(set(11L, 13L, 14L, 15L), new TreeSet<>(DrHelper.getUserIdList(501L)));
        assertTrue(DrHelper.getUserIdList(0L).isEmpty());
        assertTrue(DrHelper.getUserIdList(null).isEmpty());
    }

    // J33: under the old model roles reach a rule through rule sets, by entry or by property
    @Test
    void usersAndRuleSetsOfADataRuleUnderTheOldModel() {
        reset(false);
        oldModelRows();
        // This new-model link is ignored under the old model, which is why rule 999 yields no
        // users.
        TestSupport.insert("INSERT INTO t_perm_roledatarule (fid, froleid, fdataruleid) VALUES (1, 'rA', 999)");

        // 501 sits in composite 601 by entry and 602 by property, and these sit in sets 701 and
        // 702. The users come from 701 via rA (11) and 702 via rC (15); rB is disabled.
        assertEquals(set(701L, 702L), new TreeSet<>(DrHelper.getDataRulesId(501L)));
        assertEquals(set(11L, 15L), new TreeSet<>(DrHelper.getUserIdList(501L)));
        assertTrue(DrHelper.getUserIdList(999L).isEmpty());
        // rX matches nothing. rA maps to set 701, and rC maps to composite 602 through set 702. rA
        // and rC are the 2 keys.
        Map<String, Object> map = DrHelper.getDrRulesIdAndRule0IdSetMap(new HashSet<>(Arrays.asList("rA", "rC", "rX")));
        assertEquals(set(701L), ((Map<?, ?>) map.get("roleIdRulesIdSetMap")).get("rA"));
        assertEquals(set(602L), ((Map<?, ?>) map.get("roleIdRule0IdSetMap")).get("rC"));
        assertEquals(2, ((Map<?, ?>) map.get("roleIdRule0IdSetMap")).size());
    }

    // J33: rule lookups by id, detail flag, language and compare type
    @Test
    void dataRuleLookups() {
        reset(true);
        // 501 to 503 are detail rules. 503 has a null rule, and 504 is not a detail rule. In the
        // localized rows, 501's zh_CN name is empty, 502's is "local2", and 503 has only an en_US
        // row.
        TestSupport.insert("INSERT INTO t_perm_datarule (fid, fnumber, fname, fentitynum, fisdetail, frule) VALUES "
            + "(501, 'D1', 'base1', 'e1', '1', '{\"compareType\":\"67\"}'), (502, 'D2', 'base2', 'e2', '1', '{\"compareType\":\"670\"}'),"
            + " (503, 'D3', 'base3', 'e3', '1', null), (504, 'D4', 'base4', 'e4', '0', '{\"compareType\":\"67\"}')");
        TestSupport.insert("INSERT INTO t_perm_datarule_l (fid, fpkid, flocaleid, fname) VALUES (501, 'l1', 'zh_CN', ''), (502, 'l2', 'zh_CN', 'local2'), (503, 'l3', 'en_US', 'x')");

        // The missing id 505 is simply left out.
        Map<Long, Map<String, Object>> byId = DrHelper.getDataRuleMap(Arrays.asList(502L, 504L, 505L));
        assertEquals(set(502L, 504L), new TreeSet<>(byId.keySet()));
        assertEquals("e4", byId.get(504L).get("fentitynum"));
        assertEquals("D2", byId.get(502L).get("fnumber"));
        assertTrue(DrHelper.getDataRuleMap(Collections.emptyList()).isEmpty());
        assertEquals(set(501L, 502L, 503L), new TreeSet<>(DrHelper.getAllDrDetailFidSet()));
        Map<Long, Map<String, Object>> details = DrHelper.getAllDrDetailMap();
        // 503 is absent here even though it is a detail id. 501's empty localized name gives way
        // to the base name "base1".
        assertEquals(set(501L, 502L), new TreeSet<>(details.keySet()));
        assertEquals("base1", details.get(501L).get("fname"));
        assertEquals("local2", details.get(502L).get("fname"));
        // Only D1 matches: 502's "670" is a different value, and 504 has "67" but fisdetail '0'.
        assertEquals(Collections.singleton("D1"), DrHelper.getUsedDrNumFirst4SetByCompareType("67"));
    }

    // J33: a replaced rule pairs into an update; the rest are deletes (id 0) and adds (old id "0")
    @Test
    void compareNewDrPermPairsReplacedRules() {
        NewDrPerm kept = drPerm("A", "E", "P1", 1L);
        // The first set is old and the second is new. kept is in both and unchanged. P2 moves from
        // rule 101 to 205, giving one update whose id is 205 and whose name holds the old id
        // "101". P3 exists only in the old set, giving a delete with id 0 and name "102". F/P1
        // exists only in the new set, giving an add named "0".
        Map<String, List<NewDrPerm>> diff = DrHelper.compareNewDrPerm(
            new HashSet<>(Arrays.asList(kept, drPerm("A", "E", "P2", 101L), drPerm("A", "E", "P3", 102L))),
            new HashSet<>(Arrays.asList(kept, drPerm("A", "E", "P2", 205L), drPerm("A", "F", "P1", 7L))));

        NewDrPerm update = diff.get("updateList").get(0);
        assertEquals(1, diff.get("updateList").size());
        assertEquals(205L, update.getDataRuleId());
        assertEquals("101", update.getDataRuleName());
        NewDrPerm del = diff.get("delList").get(0);
        assertEquals(1, diff.get("delList").size());
        assertEquals("P3", del.getPermItemId());
        assertEquals(0L, del.getDataRuleId());
        assertEquals("102", del.getDataRuleName());
        assertEquals(1, diff.get("addList").size());
        assertEquals("0", diff.get("addList").get(0).getDataRuleName());
    }

    // J33: property rules pair by app, entity, property key and property entity
    @Test
    void compareNewDrPrPermPairsByProperty() {
        Map<String, List<NewDrPrPerm>> diff = DrHelper.compareNewDrPrPerm(
            new HashSet<>(Arrays.asList(prPerm("org", "bos_org", 3L), prPerm("group", "bos_usrgrp", 4L))),
            new HashSet<>(Arrays.asList(prPerm("org", "bos_org", 8L), prPerm("group", "bos_user", 4L))));

        assertEquals(1, diff.get("updateList").size());
        assertEquals("3", diff.get("updateList").get(0).getDataRuleName());
        assertEquals("bos_usrgrp", diff.get("delList").get(0).getPropEntNum());
        assertEquals(0L, diff.get("delList").get(0).getDataRuleId());
        assertEquals("bos_user", diff.get("addList").get(0).getPropEntNum());
    }

    // J34: under the new model only the given roles' rule links go
    @Test
    void deleteRoleDataRulesUnderTheNewModel() {
        reset(true);
        TestSupport.insert("INSERT INTO t_perm_roledatarule (fid, froleid, fdataruleid) VALUES (1, 'rA', 501), (2, 'rB', 501), (3, 'rC', 502)");
        TestSupport.insert("INSERT INTO t_perm_roledatarule_prop (fid, froleid, fdataruleid) VALUES (1, 'rA', 501), (2, 'rC', 503)");

        // Only rA's and rB's links go, from both tables. rC's rows (fid 3 and prop fid 2) remain.
        // The empty set removes nothing.
        DrHelper.delByComRoleIdSet(new HashSet<>(Arrays.asList("rA", "rB")));
        DrHelper.delByComRoleIdSet(Collections.emptySet());

        assertEquals(set(3L), longs("SELECT fid FROM t_perm_roledatarule"));
        assertEquals(set(2L), longs("SELECT fid FROM t_perm_roledatarule_prop"));
    }

    // J34: under the old model the role's rule sets and their composite rules go with the links
    @Test
    void deleteRoleDataRulesUnderTheOldModel() {
        reset(false);
        oldModelRows();

        // Removing rA drops its link row 1, its set 701 with that set's entry, and composite 601
        // with its entry row. 602 and 603 stay, since they are not in 701.
        DrHelper.delByComRoleIdSet(Collections.singleton("rA"));

        assertEquals(set(2L, 3L), longs("SELECT fid FROM t_perm_roledatarules"));
        assertEquals(set(702L), longs("SELECT fid FROM t_perm_datarules"));
        assertEquals(set(702L), longs("SELECT fid FROM t_perm_datarules_entry"));
        assertEquals(set(602L, 603L), longs("SELECT fid FROM t_perm_datarule"));
        assertEquals(set(), longs("SELECT fid FROM t_perm_datarule_entry"));
        assertEquals(set(602L), longs("SELECT fid FROM t_perm_datarule_prop"));
    }

    // J67: basedata fields whose entity has a "my permitted" control type get that compare type; hidden fields get none
    @Test
    void myPermittedCompareTypesForBasedataFields() {
        TestSupport.login(3301L);
        TestSupport.clear("t_perm_ctrltype", "t_prd_blacklist");
        // DIM_ORG and DIM_USRGRP have fmyhasright_dr '1', and DIM_USER has '0'. The blacklist row
        // hides field assistorg of demo_ctrlbill.
        TestSupport.insert("INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid, fenable, fstatus, fseq, fmyhasright_dr) VALUES "
            + "('ct1', 'DIM_ORG', 'Org', 'bos_org', '1', 'C', 1, '1'), ('ct2', 'DIM_USRGRP', 'Group', 'bos_usrgrp', '1', 'C', 2, '1'),"
            + " ('ct3', 'DIM_USER', 'User', 'bos_user', '1', 'C', 3, '0')");
        TestSupport.insert("INSERT INTO t_prd_blacklist (ftype, fvalue, fformid) VALUES ('field', 'assistorg', 'demo_ctrlbill')");
        Map<String, Set<CompareType>> grid = new HashMap<>();
        GetFilterFieldsParameter parameter = new GetFilterFieldsParameter(EntityMetadataCache.getDataEntityType("demo_ctrlbill"), false);

        DrHelper.addCustomCompareType(grid, parameter);

        // Keys are field keys of demo_ctrlbill. Only the org and group fields receive a type; the
        // blacklisted field receives none.
        assertEquals(new TreeSet<>(Arrays.asList("group", "org")), new TreeSet<>(grid.keySet()));
        CompareType org = grid.get("org").iterator().next();
        // The id is "perm_myhasright_" plus the control type's biz object id. The name is a fixed
        // prefix plus the control type name.
        assertEquals("perm_myhasright_bos_org", org.getId());
        assertEquals("我有权的Org", org.getName().getLocaleValue());
        assertEquals("perm_myhasright_bos_usrgrp", grid.get("group").iterator().next().getId());
        // The same field keys are also registered as custom compare types on the parameter.
        assertEquals(grid.keySet(), parameter.getCustomCompareTypes().keySet());
        // The blacklist row is removed so later code sees no hidden field.
        TestSupport.clear("t_prd_blacklist");
    }

    /**
     * Builds an NewDrPerm keyed by app, entity and permission item, holding the given rule id.
     */
    private static NewDrPerm drPerm(String app, String entity, String item, Long ruleId) {
        NewDrPerm p = new NewDrPerm();
        p.setAppId(app);
        p.setEntityNumber(entity);
        p.setPermItemId(item);
        p.setDataRuleId(ruleId);
        return p;
    }

    /**
     * Builds an NewDrPrPerm with app "A" and entity "E" fixed, so pairing depends only on property
     * key, property entity and rule.
     */
    private static NewDrPrPerm prPerm(String propKey, String propEnt, Long ruleId) {
        NewDrPrPerm p = new NewDrPrPerm();
        p.setAppId("A");
        p.setEntityNumber("E");
        p.setPropKey(propKey);
        p.setPropEntNum(propEnt);
        p.setDataRuleId(ruleId);
        return p;
    }
}
