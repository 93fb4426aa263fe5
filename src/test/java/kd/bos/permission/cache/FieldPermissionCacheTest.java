package kd.bos.permission.cache;

import static kd.bos.permission.cache.FieldPermTestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

    private static void userFieldPerm(String fieldPermId, long orgId, String includeSub) {
        TestSupport.insert("INSERT INTO t_perm_userfieldperm (fid, fdimtype, ffieldpermid, forgid, fuserid) VALUES (?, 'DIM_ORG', ?, ?, ?)",
                fieldPermId + orgId, fieldPermId, orgId, USER);
        TestSupport.insert("MERGE INTO t_perm_userperm (fid, fisincludesuborg, fuserid) KEY (fid) VALUES ('up', ?, ?)", includeSub, USER);
    }

    private static void userRole(String roleId, long orgId, String includeSub) {
        FieldPermTestData.userRole(USER, roleId, orgId, includeSub);
    }

    // "id:inheritMode:cannot-read:cannot-write" of each rule, sorted
    static Set<String> rules(List<FieldControlRule> list) {
        Set<String> out = new TreeSet<>();
        if (list != null) {
            for (FieldControlRule r : list) {
                out.add(r.getId() + ":" + r.getInheritMode() + ":" + new TreeSet<>(r.getCanNotReadFields()) + ":" + new TreeSet<>(r.getCanNotWriteFields()));
            }
        }
        return out;
    }

    static String fields(FieldControlRule r) {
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

        assertEquals(new TreeSet<>(Arrays.asList("fp1:1:[a]:[b]", "fp2:0:[c]:[]")),
                rules(FieldPermissionCache.getFieldRule("r1", "1", APP, ENT)));
        assertTrue(rules(FieldPermissionCache.getFieldRule("noRole", "1", APP, ENT)).isEmpty());
        assertTrue(rules(FieldPermissionCache.getFieldRule("noRole", "1", APP, ENT)).isEmpty());
    }

    // J12: a user's own field perms on an org: the org itself, or a superior org when the user includes suborgs
    @Test
    void userFieldRulesByOrg() {
        userFieldPerm("fp1", 10L, "1");
        userFieldPerm("fp2", 100L, "1");
        detail("fp1", "a", "10");
        detail("fp2", "b", "20");
        assertEquals(new TreeSet<>(Arrays.asList("fp1:null:[a]:[]", "fp2:null:[]:[b]")),
                rules(FieldPermissionCache.getFieldRule(USER + "_100", "0", APP, ENT)));
        assertEquals(new TreeSet<>(Arrays.asList("fp1:null:[a]:[]")),
                rules(FieldPermissionCache.getFieldRule(USER + "_10", "0", APP, ENT)));
        assertEquals(2, rules(FieldPermissionCache.getFieldRule(USER + "_0", "0", APP, ENT)).size());

        TestSupport.insert("UPDATE t_perm_userperm SET fisincludesuborg = '0'");
        FieldPermissionCache.removeCache(USER, 100L, "0");
        assertEquals(new TreeSet<>(Arrays.asList("fp2:null:[]:[b]")),
                rules(FieldPermissionCache.getFieldRule(USER + "_100", "0", APP, ENT)));
    }

    // J12: the roles a user holds on an org or, including suborgs, on a superior of it
    @Test
    void fieldRulesOfUserRolesOnOrg() {
        userRole("r1", 10L, "1");
        userRole("r2", 10L, "0");
        roleFieldPerm("r1", "fp1", "1");
        roleFieldPerm("r2", "fp2", "1");
        detail("fp1", "a", "10");
        detail("fp2", "b", "10");
        assertEquals(new TreeSet<>(Arrays.asList("fp1:1:[a]:[]")),
                rules(FieldPermissionCache.getFieldRuleNew(USER + "_100", "1", APP, ENT)));
        assertEquals(2, rules(FieldPermissionCache.getFieldRuleNew(USER + "_10", "1", APP, ENT)).size());
    }

    // J12: rules stay cached until their cache entries are removed
    @Test
    void cachedRulesAndTheirRemoval() {
        roleFieldPerm("r1", "fp1", "1");
        detail("fp1", "a", "10");
        assertEquals(1, rules(FieldPermissionCache.getFieldRule("r1", "1", APP, ENT)).size());
        detail("fp1", "b", "10");
        roleFieldPerm("r1", "fp2", "1");
        detail("fp2", "c", "20");
        assertEquals(new TreeSet<>(Arrays.asList("fp1:1:[a]:[]")), rules(FieldPermissionCache.getFieldRule("r1", "1", APP, ENT)));

        FieldPermissionCache.removeCache("fp1");
        assertEquals(new TreeSet<>(Arrays.asList("fp1:1:[a, b]:[]")), rules(FieldPermissionCache.getFieldRule("r1", "1", APP, ENT)));
        FieldPermissionCache.removeRoleFieldPerm("r1");
        assertEquals(2, rules(FieldPermissionCache.getFieldRule("r1", "1", APP, ENT)).size());

        TestSupport.clear("t_perm_fieldpermdetail");
        FieldPermissionCache.removeAllCache();
        assertTrue(rules(FieldPermissionCache.getFieldRule("r1", "1", APP, ENT)).isEmpty());
        assertNull(FieldPermissionCache.reloadFieldCache("fp1", APP, ENT));
    }

    // J13: the user's and the roles' field perms summed; a field both hidden and read-only by different grants stays read-only
    @Test
    void summedRuleOfUserAndRoles() {
        userFieldPerm("fp1", 10L, "1");
        userRole("r1", 100L, "0");
        roleFieldPerm("r1", "fp2", "1");
        detail("fp1", "a", "10");
        detail("fp1", "b", "20");
        detail("fp2", "c", "10");
        detail("fp2", "b", "10");
        assertEquals("[a, c]:[b]", fields(FieldPermissionCache.getFieldRulesSum(USER, APP, ENT)));
        assertNull(FieldPermissionCache.getFieldRulesSum(USER + 1, APP, ENT));

        TestSupport.clear("t_perm_fieldpermdetail");
        TestSupport.login(USER);
        assertNull(FieldPermissionCache.getFieldRulesSum(USER, APP, ENT));
    }

    // J13: the summed rule is cached and read back from its cached form
    @Test
    void summedRuleIsCached() {
        userFieldPerm("fp1", 10L, "1");
        detail("fp1", "a", "10");
        assertEquals("[a]:[]", fields(FieldPermissionCache.getFieldRulesSum(USER, APP, ENT)));
        detail("fp1", "b", "20");
        assertEquals("[a]:[]", fields(FieldPermissionCache.getFieldRulesSum(USER, APP, ENT)));
    }

    // J13: the user's rule on an org joined with those of the roles held there or above with suborgs
    @Test
    void controlRuleOfUserOnOrg() {
        userFieldPerm("fp1", 100L, "0");
        userRole("r1", 10L, "1");
        userRole("r2", 10L, "0");
        roleFieldPerm("r1", "fp2", "1");
        roleFieldPerm("r2", "fp3", "1");
        detail("fp1", "a", "10");
        detail("fp2", "b", "20");
        detail("fp3", "c", "20");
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
        userFieldPerm("fp1", 10L, "0");
        userFieldPerm("fp2", 100L, "0");
        detail("fp1", "a", "10");
        detail("fp2", "b", "20");
        Map<Long, FieldControlRule> all = FieldPermissionCache.getAllFieldControlRule(USER, APP, ENT);
        Map<Long, String> out = new TreeMap<>();
        all.forEach((org, r) -> out.put(org, fields(r)));
        assertEquals("{10=[a]:[], 100=[]:[b]}", out.toString());
        assertEquals(2, FieldPermissionCache.getAllFieldControlRule(USER, APP, ENT).size());
        assertNull(FieldPermissionCache.getAllFieldControlRule(USER + 1, APP, ENT));
    }

    // J13: a tenant's custom field permission service answers instead; when it fails the tables answer
    @Test
    void customServiceReplacesSummedRule() {
        userFieldPerm("fp1", 10L, "1");
        detail("fp1", "a", "10");
        TestSupport.insert("INSERT INTO t_perm_custpermserv (fid, fappid, fisand, fisskip, fscenarioid, fservappnum, fservfactory, fservname) "
                + "VALUES (1, ?, '0', '1', 0, 'base', ?, 'fixed')", APP, CustomFieldService.class.getName());
        assertEquals("[]:[custom]", fields(FieldPermissionCache.getFieldRulesSum(USER, APP, ENT)));

        TestSupport.insert("UPDATE t_perm_custpermserv SET fservname = 'failing'");
        TestSupport.login(USER);
        assertEquals("[a]:[]", fields(FieldPermissionCache.getFieldRulesSum(USER, APP, ENT)));
    }

    // user 8101 on the sample bill: own scheme on org 10 with suborgs (a hidden), a role there too (c read-only),
    // a role on org 100 alone (b read-only)
    private static void dimFieldPerms() {
        TestSupport.insert("MERGE INTO t_org_org (fid, fenable) KEY (fid) VALUES (1, '1'), (10, '1'), (100, '1')");
        scheme(1L, null, "10", "a");
        userScheme(USER, 1L, 10L, "1");
        userRole("rv", 10L, "1");
        roleFieldPerm("rv", "fpv", "1");
        detail("fpv", "c", "20");
        userRole("ru", 100L, "0");
        roleFieldPerm("ru", "fpu", "1");
        detail("fpu", "b", "20");
    }

    private static GetFieldControlRulesReq ruleReq(long userId, long dimId) {
        GetFieldControlRulesReq req = new GetFieldControlRulesReq();
        req.setUserId(userId);
        req.setAppId(APP);
        req.setEntNum(ENT);
        req.setDimId(dimId);
        return req;
    }

    // J14: the user's field rules per org, own and role rules of the same scope merged, with the suborgs they reach
    @Test
    void fieldControlRulesPerOrg() {
        dimFieldPerms();
        Set<String> dtos = new TreeSet<>();
        for (FieldControlRuleDto d : FieldPermissionCache.getFieldControlRules(USER, APP, ENT).getFieldControlRuleDtos()) {
            dtos.add(d.getDimType() + ":" + d.getMainOrgId() + ":" + d.getIncludeSubOrg() + ":" + fields(d.getFieldControlRule())
                    + (d.getIncludeSubOrg() ? ":" + d.getSubOrgId() : ""));
        }
        assertEquals(new TreeSet<>(Arrays.asList("DIM_ORG:10:true:[a]:[c]:[100]", "DIM_ORG:100:false:[]:[b]")), dtos);
        assertTrue(FieldPermissionCache.getFieldControlRules(USER + 1, APP, ENT).getFieldControlRuleDtos().isEmpty());
    }

    // J14: the rule for rows of one org: its own rules and those of orgs above it that include suborgs
    @Test
    void fieldControlRuleOfOneOrg() {
        dimFieldPerms();
        assertEquals("[a]:[b, c]", fields(FieldPermissionCache.getFieldControlRule(ruleReq(USER, 100L))));
        assertEquals("[a]:[c]", fields(FieldPermissionCache.getFieldControlRule(ruleReq(USER, 10L))));
        assertEquals("[]:[]", fields(FieldPermissionCache.getFieldControlRule(ruleReq(USER, 1L))));
        // cached per org
        TestSupport.clear("t_perm_userfieldscheme");
        assertEquals("[a]:[b, c]", fields(FieldPermissionCache.getFieldControlRule(ruleReq(USER, 100L))));
    }

    // J14: rules keyed by the rows' primary keys, matched on each row's main org; no rules gives empty rules
    @Test
    void rulesOfBillRows() {
        dimFieldPerms();
        MainEntityType bill = EntityMetadataCache.getDataEntityType(ENT);
        DynamicObjectCollection doc = new DynamicObjectCollection(bill);
        long[][] rows = {{1L, 100L}, {2L, 10L}, {3L, 1L}};
        for (long[] r : rows) {
            DynamicObject row = new DynamicObject(bill, r[0]);
            row.set("org", new DynamicObject(EntityMetadataCache.getDataEntityType("bos_org"), r[1]));
            doc.add(row);
        }
        FieldControlRules2RuleReq req = new FieldControlRules2RuleReq();
        req.setDoc(doc);
        req.setMainOrg("org");
        req.setFieldControlRules(FieldPermissionCache.getFieldControlRules(USER, APP, ENT));
        PermRes<Map<String, FieldControlRule>> res = FieldPermissionCache.fieldControlRules2RuleMap(req);
        assertEquals(0, res.getCode());
        Map<String, String> out = new TreeMap<>();
        res.getData().forEach((pk, r) -> out.put(pk, fields(r)));
        assertEquals("{1=[a]:[b, c], 2=[a]:[c], 3=[]:[]}", out.toString());

        req.setFieldControlRules(null);
        assertEquals("[]:[]", fields(FieldPermissionCache.fieldControlRules2RuleMap(req).getData().get("1")));
        req.setDoc(null);
        assertTrue(FieldPermissionCache.fieldControlRules2RuleMap(req).getData().isEmpty());
    }

    // J14: on an entity of another dimension, rows match by their dimension field; dimension 0 takes every rule
    @Test
    void rulesOfRowsByDimensionField() {
        FieldControlRules rules = new FieldControlRules();
        rules.getFieldControlRuleDtos().add(dto("DIM_X", 5L, "p"));
        rules.getFieldControlRuleDtos().add(dto("DIM_X", 6L, "q"));
        rules.getFieldControlRuleDtos().add(dto("DIM_ORG", 5L, "r"));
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
        Map<String, FieldControlRule> map = FieldPermissionCache.fieldControlRules2RuleMap(req).getData();
        assertEquals("[p]:[]", fields(map.get("1")));
        assertEquals("[p, q]:[]", fields(map.get("0")));
    }

    private static FieldControlRuleDto dto(String dimType, long dimId, String hidden) {
        FieldControlRule rule = new FieldControlRule();
        rule.setCanNotReadFields(new HashSet<>(Arrays.asList(hidden)));
        rule.setCanNotWriteFields(new HashSet<>());
        FieldControlRuleDto dto = new FieldControlRuleDto();
        dto.setDimType(dimType);
        dto.setMainOrgId(dimId);
        dto.setFieldControlRule(rule);
        return dto;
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
