package kd.bos.permission.cache;

import static kd.bos.permission.cache.FieldPermTestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.model.PermRes;
import kd.bos.permission.model.perm.req.field.FieldControlRules2RuleReq;
import kd.bos.permission.model.perm.req.field.GetFieldControlRulesReq;

class FieldPermissionCacheTest {
    private static final long USER = 8101L;

    @BeforeEach
    void setUp() {
        TestSupport.login(USER);
        reset();
    }

    // a field permission of one field given to the user on an org
    private static void userFieldPerm(String fieldPermId, long orgId, String includeSub, String field, String mode) {
        detail(fieldPermId, field, mode);
        TestSupport.insert("INSERT INTO t_perm_userfieldperm (fid, fdimtype, ffieldpermid, forgid, fuserid) VALUES (?, 'DIM_ORG', ?, ?, ?)",
                fieldPermId + orgId, fieldPermId, orgId, USER);
        TestSupport.insert("MERGE INTO t_perm_userperm (fid, fisincludesuborg, fuserid) KEY (fid) VALUES ('up', ?, ?)", includeSub, USER);
    }

    private static void userRole(String roleId, long orgId, String includeSub) {
        FieldPermTestData.userRole(USER, roleId, orgId, includeSub);
    }

    // "id:inheritMode:cannot-read:cannot-write" of each rule, sorted
    private static String rules(Collection<FieldControlRule> list) {
        TreeSet<String> out = new TreeSet<>();
        if (list != null) {
            list.forEach(r -> out.add(r.getId() + ":" + r.getInheritMode() + ":" + fields(r)));
        }
        return out.toString();
    }

    private static String fields(FieldControlRule r) {
        return r == null ? null : new TreeSet<>(r.getCanNotReadFields()) + ":" + new TreeSet<>(r.getCanNotWriteFields());
    }

    // J12: a role's field rules with their inherit modes; another entity's rows do not count
    @Test
    void roleFieldRules() {
        roleFieldPerm("r1", "fp1", "1");
        roleFieldPerm("r1", "fp2", "0");
        detail("fp1", "a", "10");
        detail("fp1", "b", "20");
        detail("fp2", "c", "10");
        detail("fp2", "x", "30");
        TestSupport.insert("INSERT INTO t_perm_fieldpermdetail (fid, fentryid, fbizappid, fcontrolmode, fentitytypeid, ffieldname) "
                + "VALUES ('fp2', 'other', ?, '10', 'other_ent', 'z')", APP);
        assertEquals("[fp1:1:[a]:[b], fp2:0:[c]:[]]", rules(FieldPermissionCache.getFieldRule("r1", "1", APP, ENT)));
        assertEquals("[]", rules(FieldPermissionCache.getFieldRule("noRole", "1", APP, ENT)));
        assertEquals("[]", rules(FieldPermissionCache.getFieldRule("noRole", "1", APP, ENT)));
    }

    // J12: a user's own field perms on an org: the org itself, or a superior org when the user includes suborgs
    @Test
    void userFieldRulesByOrg() {
        userFieldPerm("fp1", 10L, "1", "a", "10");
        userFieldPerm("fp2", 100L, "1", "b", "20");
        assertEquals("[fp1:null:[a]:[], fp2:null:[]:[b]]", rules(FieldPermissionCache.getFieldRule(USER + "_100", "0", APP, ENT)));
        assertEquals("[fp1:null:[a]:[]]", rules(FieldPermissionCache.getFieldRule(USER + "_10", "0", APP, ENT)));
        assertEquals("[fp1:null:[a]:[], fp2:null:[]:[b]]", rules(FieldPermissionCache.getFieldRule(USER + "_0", "0", APP, ENT)));

        TestSupport.insert("UPDATE t_perm_userperm SET fisincludesuborg = '0'");
        FieldPermissionCache.removeCache(USER, 100L, "0");
        assertEquals("[fp2:null:[]:[b]]", rules(FieldPermissionCache.getFieldRule(USER + "_100", "0", APP, ENT)));
    }

    // J12: the roles a user holds on an org or, including suborgs, on a superior of it
    @Test
    void fieldRulesOfUserRolesOnOrg() {
        userRole("r1", 10L, "1");
        userRole("r2", 10L, "0");
        roleField("r1", "fp1", "a", "10");
        roleField("r2", "fp2", "b", "10");
        assertEquals("[fp1:1:[a]:[]]", rules(FieldPermissionCache.getFieldRuleNew(USER + "_100", "1", APP, ENT)));
        assertEquals("[fp1:1:[a]:[], fp2:1:[b]:[]]", rules(FieldPermissionCache.getFieldRuleNew(USER + "_10", "1", APP, ENT)));
    }

    // J12: rules stay cached until their cache entries are removed
    @Test
    void cachedRulesAndTheirRemoval() {
        roleField("r1", "fp1", "a", "10");
        assertEquals("[fp1:1:[a]:[]]", rules(FieldPermissionCache.getFieldRule("r1", "1", APP, ENT)));
        detail("fp1", "b", "10");
        roleField("r1", "fp2", "c", "20");
        assertEquals("[fp1:1:[a]:[]]", rules(FieldPermissionCache.getFieldRule("r1", "1", APP, ENT)));
        FieldPermissionCache.removeCache("fp1");
        assertEquals("[fp1:1:[a, b]:[]]", rules(FieldPermissionCache.getFieldRule("r1", "1", APP, ENT)));
        FieldPermissionCache.removeRoleFieldPerm("r1");
        assertEquals("[fp1:1:[a, b]:[], fp2:1:[]:[c]]", rules(FieldPermissionCache.getFieldRule("r1", "1", APP, ENT)));
        // removing the role's cache also drops the cached details of its field permissions
        detail("fp1", "d", "20");
        FieldPermissionCache.removeRoleFieldPerm("r1");
        assertEquals("[fp1:1:[a, b]:[d], fp2:1:[]:[c]]", rules(FieldPermissionCache.getFieldRule("r1", "1", APP, ENT)));

        TestSupport.clear("t_perm_fieldpermdetail");
        FieldPermissionCache.removeAllCache();
        assertEquals("[]", rules(FieldPermissionCache.getFieldRule("r1", "1", APP, ENT)));
        assertNull(FieldPermissionCache.reloadFieldCache("fp1", APP, ENT));
    }

    // J13: the user's and the roles' field perms summed (a field hidden by one grant, read-only by another, stays read-only), then cached
    @Test
    void summedRuleOfUserAndRoles() {
        userFieldPerm("fp1", 10L, "1", "a", "10");
        detail("fp1", "b", "20");
        userRole("r1", 100L, "0");
        roleField("r1", "fp2", "c", "10");
        detail("fp2", "b", "10");
        assertEquals("[a, c]:[b]", fields(FieldPermissionCache.getFieldRulesSum(USER, APP, ENT)));
        assertNull(FieldPermissionCache.getFieldRulesSum(USER + 1, APP, ENT));
        TestSupport.clear("t_perm_fieldpermdetail");
        assertEquals("[a, c]:[b]", fields(FieldPermissionCache.getFieldRulesSum(USER, APP, ENT)));
        TestSupport.login(USER);
        assertNull(FieldPermissionCache.getFieldRulesSum(USER, APP, ENT));
    }

    // J13: the user's rule on an org joined with those of the roles held there or above with suborgs
    @Test
    void controlRuleOfUserOnOrg() {
        userFieldPerm("fp1", 100L, "0", "a", "10");
        userRole("r1", 10L, "1");
        userRole("r2", 10L, "0");
        roleField("r1", "fp2", "b", "20");
        roleField("r2", "fp3", "c", "20");
        FieldControlRule rule = FieldPermissionCache.getFieldControlRule(USER, 100L, APP, ENT);
        assertEquals("[a]:[b]", fields(rule));
        assertNull(rule.getId());
        assertEquals("[a]:[b]", fields(FieldPermissionCache.getFieldControlRule(USER, 100L, APP, ENT)));
        assertEquals("[]:[b, c]", fields(FieldPermissionCache.getFieldControlRule(USER, 10L, APP, ENT)));
        assertNull(FieldPermissionCache.getFieldControlRule(USER, 1L, APP, ENT));
    }

    // J13: one rule per org on which the user has field perms
    @Test
    void allControlRulesByOrg() {
        userFieldPerm("fp1", 10L, "0", "a", "10");
        userFieldPerm("fp2", 100L, "0", "b", "20");
        for (int i = 0; i < 2; i++) {
            Map<Long, String> out = new TreeMap<>();
            FieldPermissionCache.getAllFieldControlRule(USER, APP, ENT).forEach((org, r) -> out.put(org, fields(r)));
            assertEquals("{10=[a]:[], 100=[]:[b]}", out.toString());
        }
        assertNull(FieldPermissionCache.getAllFieldControlRule(USER + 1, APP, ENT));
    }

    // J13: a tenant's custom field permission service answers instead; when it fails the tables answer
    @Test
    void customServiceReplacesSummedRule() {
        userFieldPerm("fp1", 10L, "1", "a", "10");
        TestSupport.insert("INSERT INTO t_perm_custpermserv (fid, fappid, fisand, fisskip, fscenarioid, fservappnum, fservfactory, fservname) "
                + "VALUES (1, ?, '0', '1', 0, 'base', ?, 'fixed')", APP, CustomFieldService.class.getName());
        assertEquals("[]:[custom]", fields(FieldPermissionCache.getFieldRulesSum(USER, APP, ENT)));
        TestSupport.insert("UPDATE t_perm_custpermserv SET fservname = 'failing'");
        TestSupport.login(USER);
        assertEquals("[a]:[]", fields(FieldPermissionCache.getFieldRulesSum(USER, APP, ENT)));
    }

    // own scheme on org 10 with suborgs (a hidden), a role there too (c read-only), a role on org 100 alone (b read-only)
    private static void dimFieldPerms() {
        TestSupport.insert("MERGE INTO t_org_org (fid, fenable) KEY (fid) VALUES (1, '1'), (10, '1'), (100, '1')");
        scheme(1L, null, "10", "a");
        userScheme(USER, 1L, 10L, "1");
        userRole("rv", 10L, "1");
        roleField("rv", "fpv", "c", "20");
        userRole("ru", 100L, "0");
        roleField("ru", "fpu", "b", "20");
    }

    private static FieldControlRule ruleOfOrg(long dimId) {
        GetFieldControlRulesReq req = new GetFieldControlRulesReq();
        req.setUserId(USER);
        req.setAppId(APP);
        req.setEntNum(ENT);
        req.setDimId(dimId);
        return FieldPermissionCache.getFieldControlRule(req);
    }

    // J14: the user's field rules per org, own and role rules of the same scope merged, with the suborgs they reach
    @Test
    void fieldControlRulesPerOrg() {
        dimFieldPerms();
        TreeSet<String> dtos = new TreeSet<>();
        for (FieldControlRuleDto d : FieldPermissionCache.getFieldControlRules(USER, APP, ENT).getFieldControlRuleDtos()) {
            dtos.add(d.getDimType() + ":" + d.getMainOrgId() + ":" + fields(d.getFieldControlRule()) + (d.getIncludeSubOrg() ? ":" + d.getSubOrgId() : ""));
        }
        assertEquals("[DIM_ORG:100:[]:[b], DIM_ORG:10:[a]:[c]:[100]]", dtos.toString());
        assertTrue(FieldPermissionCache.getFieldControlRules(USER + 1, APP, ENT).getFieldControlRuleDtos().isEmpty());
    }

    // J14: the rule for rows of one org: its own rules and those of orgs above it that include suborgs; cached per org
    @Test
    void fieldControlRuleOfOneOrg() {
        dimFieldPerms();
        assertEquals("[a]:[b, c]", fields(ruleOfOrg(100L)));
        assertEquals("[a]:[c]", fields(ruleOfOrg(10L)));
        assertEquals("[]:[]", fields(ruleOfOrg(1L)));
        TestSupport.clear("t_perm_userfieldscheme");
        assertEquals("[a]:[b, c]", fields(ruleOfOrg(100L)));
    }

    private static Map<String, String> ruleMap(FieldControlRules2RuleReq req) {
        PermRes<Map<String, FieldControlRule>> res = FieldPermissionCache.fieldControlRules2RuleMap(req);
        assertEquals(0, res.getCode());
        Map<String, String> out = new TreeMap<>();
        res.getData().forEach((pk, r) -> out.put(pk, fields(r)));
        return out;
    }

    // J14: rules keyed by the rows' primary keys, matched on each row's main org; no rules gives empty rules
    @Test
    void rulesOfBillRows() {
        dimFieldPerms();
        MainEntityType bill = EntityMetadataCache.getDataEntityType(ENT);
        DynamicObjectCollection doc = new DynamicObjectCollection(bill);
        for (long[] r : new long[][] {{1L, 100L}, {2L, 10L}, {3L, 1L}}) {
            DynamicObject row = new DynamicObject(bill, r[0]);
            row.set("org", new DynamicObject(EntityMetadataCache.getDataEntityType("bos_org"), r[1]));
            doc.add(row);
        }
        FieldControlRules2RuleReq req = new FieldControlRules2RuleReq();
        req.setDoc(doc);
        req.setMainOrg("org");
        req.setFieldControlRules(FieldPermissionCache.getFieldControlRules(USER, APP, ENT));
        assertEquals("{1=[a]:[b, c], 2=[a]:[c], 3=[]:[]}", ruleMap(req).toString());
        req.setFieldControlRules(null);
        assertEquals("[]:[]", ruleMap(req).get("1"));
        req.setDoc(null);
        assertTrue(ruleMap(req).isEmpty());
    }

    // J14: on an entity of another dimension, rows match by their dimension field; dimension 0 takes every rule
    @Test
    void rulesOfRowsByDimensionField() {
        FieldControlRules rules = new FieldControlRules();
        String[][] dtos = {{"DIM_X", "5", "p"}, {"DIM_X", "6", "q"}, {"DIM_ORG", "5", "r"}};
        for (String[] d : dtos) {
            FieldControlRule rule = new FieldControlRule();
            rule.setCanNotReadFields(new HashSet<>(Arrays.asList(d[2])));
            rule.setCanNotWriteFields(new HashSet<>());
            FieldControlRuleDto dto = new FieldControlRuleDto();
            dto.setDimType(d[0]);
            dto.setMainOrgId(Long.valueOf(d[1]));
            dto.setFieldControlRule(rule);
            rules.getFieldControlRuleDtos().add(dto);
        }
        DynamicObjectCollection doc = new DynamicObjectCollection(null);
        for (long[] r : new long[][] {{1L, 5L}, {0L, 9L}}) {
            DynamicObject row = new DynamicObject(null);
            row.set("id", r[0]);
            row.set("dim_id", r[1]);
            doc.add(row);
        }
        FieldControlRules2RuleReq req = new FieldControlRules2RuleReq();
        req.setDoc(doc);
        req.setDimension("DIM_X");
        req.setDataDimensionField("dim");
        req.setFieldControlRules(rules);
        assertEquals("{0=[p, q]:[], 1=[p]:[]}", ruleMap(req).toString());
    }

    /** A tenant's custom permission service, found by DispatchService through getService. */
    public static class CustomFieldService {
        private final boolean fail;

        private CustomFieldService(boolean fail) {
            this.fail = fail;
        }

        public static Object getService(String name) {
            return new CustomFieldService("failing".equals(name));
        }

        public FieldControlRule getFieldRulesSum(Long userId, String appId, String entityNum, Map<String, Object> param) {
            if (fail) {
                throw new IllegalStateException("custom service down");
            }
            FieldControlRule rule = new FieldControlRule();
            rule.setCanNotReadFields(new HashSet<>());
            rule.setCanNotWriteFields(new HashSet<>(Arrays.asList("custom")));
            return rule;
        }
    }
}
