/*
 * Tests how OperationRuleObjCache finds the enabled operation rule of an app, entity and operation
 * for a user. The rule comes back as a DataRule or as a QFilter, and its localized name is written
 * to the tips buffer. Each test calls reset to empty the rule, exception, role, group and bill
 * tables, then uses rule to write the three linked rows of each rule. The tests also cover users
 * who are excepted from a rule, the caching of found and missing results, org compare types that
 * turn into the user's org ids, the script form, and the check of which bill records may run an
 * operation.
 */
package kd.bos.permission.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.permission.api.DataRule;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

class OperationRuleObjCacheTest {
    private static final String ENTITY = "demo_orgbill";
    /**
     * A filter row of billno = B1; as a QFilter it prints "billno = 'B1'".
     */
    private static final String BILLNO_B1 = "{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"=\",\"value\":[{\"value\":\"B1\"}]}]}";

    // Logs user 7001 in with empty rule tables; returns the id of the app the entity belongs to.
    private static String reset() {
        TestSupport.login(7001L);
        TestSupport.clear("t_perm_operationrule", "t_perm_operationrule_l", "t_perm_operationruleobj", "t_perm_exceptuser", "t_perm_oprexrole",
            "t_perm_oprexusrgrp", "t_perm_director", "t_perm_userrole", "t_perm_usrgrprole", "t_perm_userbizrole", "t_sec_usergroupstaff",
            "t_sec_userposition", "t_demo_orgbill");
        // Rules must name this app id for the entity, or lookups in that app do not find them.
        return BizAppServiceHelp.getAppIdByFormNum(ENTITY);
    }

    // Rule ruleId ("rule <id>", localized "name <id>") on the operation, enabled for the entity in the app by rule object objId.
    private static void rule(String objId, String ruleId, String appId, String op, String json) {
        // The rule row holds the operation and filter, and the rule object row enables it for the
        // app and entity. Lookups report the localized name "name <id>" rather than the fname
        // "rule <id>".
        TestSupport.insert("INSERT INTO t_perm_operationrule (fid, fname, foperationkey, frule, fenabled) VALUES (?, ?, ?, ?, '1')", ruleId, "rule " + ruleId, op, json);
        TestSupport.insert("INSERT INTO t_perm_operationrule_l (fpkid, fid, fname, flocaleid) VALUES (?, ?, ?, 'zh_CN')", ruleId + "l", ruleId, "name " + ruleId);
        TestSupport.insert("INSERT INTO t_perm_operationruleobj (fid, fbizappid, fentitytypeid, fobjenabled, foperationruleid) VALUES (?, ?, ?, '1', ?)", objId, appId, ENTITY, ruleId);
    }

    private static String orgRule(String compareType) {
        // The value list is empty, so only the compare type decides the result; the tests expect
        // it to become an "org.id in (...)" filter.
        return "{\"filterRow\":[{\"fieldName\":\"org.name\",\"compareType\":\"" + compareType + "\",\"value\":[]}]}";
    }

    private static Object query(long userId, String app, String op, boolean qFilter) {
        // A new tips buffer is passed and thrown away, for tests that do not read it.
        return OperationRuleObjCache.queryOperationRule(userId, app, ENTITY, op, new StringBuilder(), qFilter);
    }

    // J15: the enabled rule of an app, entity and operation, as DataRule and as QFilter
    @Test
    void ruleOfAnOperation() {
        String app = reset();
        rule("o1", "r1", app, "audit", BILLNO_B1);
        rule("o2", "r2", "otherapp", "submit", BILLNO_B1);

        // The buffer starts as "old" and holds only "name r1" after the call, so the name replaces
        // the text rather than being appended.
        StringBuilder tips = new StringBuilder("old");
        DataRule dataRule = (DataRule) OperationRuleObjCache.queryOperationRule(7001L, app, ENTITY, "audit", tips, false);
        assertEquals("r1", dataRule.getId());
        assertEquals("name r1", dataRule.getName());
        assertEquals(BILLNO_B1, dataRule.getFilterConditionJson());
        assertEquals("name r1", tips.toString());
        // A null user still gets the filter, and the second call leaves the tips unchanged.
        assertEquals("billno = 'B1'", OperationRuleObjCache.queryOperationRule(null, app, ENTITY, "audit", tips, true).toString());
        assertEquals("name r1", tips.toString());
        // r2 belongs to another app and operation, so submit in this app has no rule, and both
        // forms return null.
        assertNull(query(7001L, app, "submit", false));
        assertNull(query(7001L, app, "submit", true));
    }

    // J15: listed users, holders of an excepted role, members of an excepted group or of a group holding such a role get no rule
    @Test
    void exceptedUsersGetNoRule() {
        String app = reset();
        rule("o1", "r1", app, "audit", BILLNO_B1);
        TestSupport.insert("INSERT INTO t_perm_exceptuser (fid, foperationruleobjid, fuserid) VALUES ('x1', 'o1', 7101)");
        TestSupport.insert("INSERT INTO t_perm_oprexrole (fid, foperationruleobjid, froleid) VALUES ('x2', 'o1', 'roleX')");
        TestSupport.insert("INSERT INTO t_perm_oprexusrgrp (fid, foperationruleobjid, fusergroupid) VALUES ('x3', 'o1', 91)");
        // 7102 holds roleX directly, 7104 is in group 92, which holds roleX, and 7103 is in the
        // excepted group 91. 7105 holds roleY and is in group 93; neither is excepted, so 7105
        // still gets r1.
        TestSupport.insert("INSERT INTO t_perm_userrole (fid, froleid, fuserid) VALUES ('ur1', 'roleX', 7102), ('ur2', 'roleY', 7105)");
        TestSupport.insert("INSERT INTO t_perm_usrgrprole (fid, fusrgrpid, froleid) VALUES ('gr1', 92, 'roleX')");
        TestSupport.insert("INSERT INTO t_sec_usergroupstaff (fusergroupid, fuserid) VALUES (91, 7103), (92, 7104), (93, 7105)");

        for (long user : new long[] {7101L, 7102L, 7103L, 7104L}) {
            assertNull(query(user, app, "audit", false), "user " + user);
            // An excepted user gets an always-true QFilter ("1 = 1"), while an operation with no
            // rule gives null.
            assertEquals("1 = 1", query(user, app, "audit", true).toString(), "user " + user);
        }
        assertEquals("r1", ((DataRule) query(7105L, app, "audit", false)).getId());
    }

    // J15: a loaded rule, and a missing one, stay cached per key until the cache type is removed
    @Test
    void rulesAreCachedUntilRemoved() {
        String app = reset();
        rule("o1", "r1", app, "audit", BILLNO_B1);
        assertEquals("r1", ((DataRule) query(7001L, app, "audit", false)).getId());
        assertNull(query(7001L, app, "submit", false));

        // With the rule tables emptied, audit still answers from the cache, and submit stays null
        // because the missing result was cached too.
        TestSupport.clear("t_perm_operationrule", "t_perm_operationrule_l", "t_perm_operationruleobj");
        rule("o2", "r2", app, "submit", BILLNO_B1);
        assertEquals("billno = 'B1'", query(7001L, app, "audit", true).toString());
        assertNull(query(7001L, app, "submit", true));

        // Once the cache type is cleared, both keys reload from the tables: audit now has no rule
        // and submit finds r2.
        OperationRuleObjCache.removeAllCache();
        assertNull(query(7001L, app, "audit", false));
        assertEquals("r2", ((DataRule) query(7001L, app, "submit", false)).getId());
    }

    // J15: "my department" and "my charged department" rows become the user's org ids, the latter with the rule's director orgs
    @Test
    void orgCompareTypesBecomeTheUsersOrgs() {
        String app = reset();
        rule("o1", "r1", app, "audit", orgRule("112"));
        rule("o2", "r2", app, "submit", orgRule("106"));
        // User 7001 is in charge of 100001 but not of 100002. Director rows make 7001 director of
        // 100003 under o2; the row for user 7002 does not count for 7001.
        TestSupport.insert("INSERT INTO t_sec_userposition (fid, fentryid, fdptid, fisincharge) VALUES (7001, 1, 100001, '1'), (7001, 2, 100002, '0')");
        TestSupport.insert("INSERT INTO t_perm_director (fid, foperationruleobjid, fdirectorid, forgid) VALUES ('d1', 'o2', 7001, 100003), ('d2', 'o2', 7002, 100004)");

        // Compare type 112 yields every department of the user, 100001 and 100002.
        assertEquals(Arrays.asList(100001L, 100002L), inValues(query(7001L, app, "audit", true).toString()));
        // Compare type 106 yields only the department the user is in charge of (100001) plus the
        // director org of rule object o2 (100003).
        assertEquals(Arrays.asList(100001L, 100003L), inValues(query(7001L, app, "submit", true).toString()));
        // The script path has no user argument and gives the same ids for the logged-in user 7001.
        assertEquals(Arrays.asList(100001L, 100003L), inValues(OperationRuleObjCache.getSpecialDataPermScript(app, ENTITY, "submit", null)));
        // User 7003 has no positions, so the list holds only -1 rather than being empty.
        assertEquals(Collections.singletonList(-1L), inValues(query(7003L, app, "audit", true).toString()));
    }

    // The sorted ids of a filter text "org.id in (...)".
    private static List<Long> inValues(String filter) {
        assertTrue(filter.startsWith("org.id in ("), filter);
        List<Long> ids = new ArrayList<>();
        // The text between the first "(" and the last ")" is split on commas. The ids are sorted
        // so that the order the cache emits them in does not matter.
        for (String s : filter.substring(filter.indexOf('(') + 1, filter.lastIndexOf(')')).split(",")) {
            ids.add(Long.valueOf(s.trim()));
        }
        Collections.sort(ids);
        return ids;
    }

    // J15: a rule on a field the entity no longer has fails, naming the rule
    @Test
    void ruleOnAMissingFieldFails() {
        String app = reset();
        rule("o1", "r1", app, "audit", "{\"filterRow\":[{\"fieldName\":\"gone\",\"compareType\":\"=\",\"value\":[{\"value\":\"B1\"}]}]}");

        // Building the QFilter fails on the unknown field "gone", and the message carries the
        // rule's localized name.
        KDBizException e = assertThrows(KDBizException.class, () -> query(7001L, app, "audit", true));
        assertTrue(e.getMessage().contains("name r1"), e.getMessage());
    }

    // J15: the rule as a script for the current user; "1=1" without a rule or for an excepted user
    @Test
    void specialDataPermScript() {
        String app = reset();
        rule("o1", "r1", app, "audit", BILLNO_B1);
        StringBuilder tips = new StringBuilder();

        // The second call repeats the same script and tips. The script's always-true form is "1=1"
        // without spaces, unlike the QFilter's "1 = 1".
        assertEquals("billno = 'B1'", OperationRuleObjCache.getSpecialDataPermScript(app, ENTITY, "audit", tips));
        assertEquals("name r1", tips.toString());
        assertEquals("billno = 'B1'", OperationRuleObjCache.getSpecialDataPermScript(app, ENTITY, "audit", tips));
        assertEquals("name r1", tips.toString());
        assertEquals("1=1", OperationRuleObjCache.getSpecialDataPermScript(app, ENTITY, "submit", tips));
        // The exception row takes effect here without clearing the cache first.
        TestSupport.insert("INSERT INTO t_perm_exceptuser (fid, foperationruleobjid, fuserid) VALUES ('x1', 'o1', 7001)");
        assertEquals("1=1", OperationRuleObjCache.getSpecialDataPermScript(app, ENTITY, "audit", tips));
    }

    // J16: which records may run an operation under the rules of every app that reaches the form
    @Test
    void recordsThatMayRunAnOperation() {
        String app = reset();
        rule("o1", "r1", app, "audit", BILLNO_B1);
        TestSupport.insert("INSERT INTO t_demo_orgbill (fid, fbillno) VALUES (1, 'B1'), (2, 'B2'), (3, 'B3')");
        StringBuilder tips = new StringBuilder();

        // Only bill 1 has billno B1, so it alone may run audit. Save has no rule, so every bill
        // may run it.
        assertEquals(expect(true, false, false), OperationRuleObjCache.checkOperationRule(7001L, ENTITY, "audit", Arrays.asList(1L, 2L, 3L), tips));
        assertEquals("name r1", tips.toString());
        assertEquals(expect(true, true, true), OperationRuleObjCache.checkOperationRule(7001L, ENTITY, "save", Arrays.asList(1L, 2L, 3L), null));
        // A null user or an empty id list gives an empty map.
        assertTrue(OperationRuleObjCache.checkOperationRule(null, ENTITY, "audit", Arrays.asList(1L, 2L), null).isEmpty());
        assertTrue(OperationRuleObjCache.checkOperationRule(7001L, ENTITY, "audit", Collections.emptyList(), null).isEmpty());

        // an all-user app whose menu opens the form: its rule is joined by or, and without one it restricts nothing
        TestSupport.insert("INSERT INTO t_meta_menuruntime (fid, fappid, fformid) VALUES ('m_j16', 'basedata', ?)", ENTITY);
        // These rows tie the form and entity to the entity's app, while the menu row above opens
        // the form from app 'basedata'.
        TestSupport.insert("INSERT INTO t_meta_formdesign (fid, fnumber, fentityid, fbizappid) VALUES ('f_j16', ?, 'e_j16', ?)", ENTITY, app);
        TestSupport.insert("INSERT INTO t_meta_entitydesign (fid, fnumber, fbizappid) VALUES ('e_j16', ?, ?)", ENTITY, app);
        try {
            // With no rule in that app, joining by or lets every record pass.
            assertEquals(expect(true, true, true), OperationRuleObjCache.checkOperationRule(7001L, ENTITY, "audit", Arrays.asList(1L, 2L, 3L), null));
            rule("o2", "r2", "0efa1992000000ac", "audit", BILLNO_B1.replace("B1", "B2"));
            // The cache must be cleared, or the earlier cached result would hide r2.
            OperationRuleObjCache.removeAllCache();
            // B1 or B2 now passes, so only bill 3 is refused.
            assertEquals(expect(true, true, false), OperationRuleObjCache.checkOperationRule(7001L, ENTITY, "audit", Arrays.asList(1L, 2L, 3L), null));
        } finally {
            // reset does not clear these metadata tables, so the rows are deleted here even when
            // an assertion fails.
            TestSupport.insert("DELETE FROM t_meta_menuruntime WHERE fid = 'm_j16'");
            TestSupport.insert("DELETE FROM t_meta_formdesign WHERE fid = 'f_j16'");
            TestSupport.insert("DELETE FROM t_meta_entitydesign WHERE fid = 'e_j16'");
        }
    }

    private static Map<Object, Boolean> expect(boolean one, boolean two, boolean three) {
        // Keys are Long so that the map equals the one checkOperationRule returns for the ids 1L,
        // 2L and 3L.
        Map<Object, Boolean> map = new HashMap<>();
        map.put(1L, one);
        map.put(2L, two);
        map.put(3L, three);
        return map;
    }
}
