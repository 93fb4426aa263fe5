package kd.bos.permission.cache.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.permission.model.perm.req.ComRoleEnableChangeReq;

class PermRoleHelperSnapshotTest {

    static final Timestamp NOW = new Timestamp(System.currentTimeMillis());

    static Set<String> set(String... s) {
        return new HashSet<>(Arrays.asList(s));
    }

    static <T> Set<String> strs(Set<T> items, Function<T, String> f) {
        return items.stream().map(f).collect(Collectors.toSet());
    }

    static List<Object[]> rows(Object[]... rows) {
        return Arrays.asList(rows);
    }

    // Roles g8r1 and g8r2 (no permissions); no data-rule model switch row, so the new model is on.
    static void roles() {
        TestSupport.login(8000L);
        TestSupport.clear("t_perm_role", "t_perm_roleperm", "t_perm_rolepermdetial", "t_perm_admingrouprole", "t_perm_rolefieldperm", "t_perm_fieldperm",
                "t_perm_fieldpermdetail", "t_perm_rolefieldscheme", "t_perm_fieldscheme", "t_perm_roledatarule", "t_perm_roledatarule_prop",
                "t_perm_olddataruleenable", "t_perm_roledatarules", "t_perm_datarules", "t_perm_datarules_l", "t_perm_datarules_entry",
                "t_perm_datarule", "t_perm_datarule_l", "t_perm_datarule_entry", "t_perm_datarule_prop");
        TestSupport.insert("INSERT INTO t_perm_role (fid, fnumber, fenable) VALUES ('g8r1', 'R1', '1'), ('g8r2', 'R2', '1')");
    }

    // J54: function permissions and admin groups of roles, as keyed strings and as items
    @Test
    void functionAndAdminGroupSnapshot() {
        roles();
        TestSupport.insert("INSERT INTO t_perm_rolepermdetial (fid, fentryid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES"
                + " ('rp1', 'd1', 'g8r1', 'app', 'ent1', 'p1'), ('rp1', 'd2', 'g8r1', 'app', 'ent2', 'p1')");
        TestSupport.insert("INSERT INTO t_perm_admingrouprole (fid, fadmingroupid, fismodifiable, froleid) VALUES ('ag1', 8141, '1', 'g8r1'), ('ag2', 8142, '0', 'g8r1')");
        Map<String, Object> perm = PermRoleHelper.queryRolePermMap(set("g8r1", "g8r2"));
        Map<String, Set<String>> funcs = (Map<String, Set<String>>) perm.get("roleIdFuncPermMap");
        assertEquals(set("app|ent1|p1|d1", "app|ent2|p1|d2"), funcs.get("g8r1"));
        assertEquals(set("null|null|null|null"), funcs.get("g8r2"));
        assertEquals(set("d2"), ((Map<String, Set<String>>) perm.get("roleRolePermDetailFentryidMap")).get("g8r1|app|ent2|p1"));
        assertEquals(set("rp1"), ((Map<String, Set<String>>) perm.get("roleRolePermFidMap")).get("g8r1"));
        Map<String, Set<kd.bos.permission.model.perm.PermItem>> items = PermRoleHelper.getFuncPermSetMap(set("g8r1", "g8r2"), perm);
        assertEquals(set("ent1", "ent2"), strs(items.get("g8r1"), kd.bos.permission.model.perm.PermItem::getEntityNumber));
        assertFalse(items.containsKey("g8r2"));
        assertEquals(set("d1", "d2"), strs(PermRoleHelper.getRoleFuncPermSetMap(set("g8r1"), null).get("g8r1"), ComRoleFuncPerm::getEntryId));
        assertTrue(((Map<?, ?>) PermRoleHelper.queryRolePermMap(null).get("roleIdFuncPermMap")).isEmpty());
        Map<String, Object> adm = PermRoleHelper.queryAdmGrpMap(set("g8r1"));
        assertEquals("ag2", ((Map<String, String>) adm.get("roleIdAdmGrpId2FidMap")).get("g8r1|8142"));
        Set<ComRoleAdminGrp> grps = PermRoleHelper.getComRoleAdminGrpSetMap(set("g8r1"), adm).get("g8r1");
        assertEquals(set("8141:true", "8142:false"), strs(grps, x -> x.getAdminGroupId() + ":" + x.isModifiable()));
    }

    // J54: field permissions and field permission schemes of roles
    @Test
    void fieldPermissionSnapshot() {
        roles();
        TestSupport.insert("INSERT INTO t_perm_rolefieldperm (fid, froleid, ffieldpermid) VALUES ('rf1', 'g8r1', 'fp1'), ('rf2', 'g8r2', 'fp2')");
        TestSupport.insert("INSERT INTO t_perm_fieldperm (fid, fnumber) VALUES ('fp1', 'FP1'), ('fp2', 'FP2')");
        TestSupport.insert("INSERT INTO t_perm_fieldpermdetail (fid, fentryid, fbizappid, fentitytypeid, ffieldname, fcontrolmode) VALUES"
                + " ('fp1', 'fe1', 'app', 'ent1', 'amount', '1'), ('fp1', 'fe2', 'app', 'ent1', 'amount', '2')");
        TestSupport.insert("INSERT INTO t_perm_rolefieldscheme (froleid, fappid, fentnum, ffieldpermschemeid) VALUES ('g8r1', 'app', 'ent1', 8151), ('g8r1', 'app', 'ent2', 8152)");
        TestSupport.insert("INSERT INTO t_perm_fieldscheme (fid, fnumber, fsensitive) VALUES (8151, 'FS1', '1')");
        Map<String, Object> field = PermRoleHelper.queryRoleFieldPermMap(set("g8r1", "g8r2"));
        assertEquals(set("app|ent1|amount|1", "app|ent1|amount|2"), ((Map<String, Set<String>>) field.get("roleIdFieldPermMap")).get("g8r1"));
        assertEquals(set("fe1", "fe2"), ((Map<String, Set<String>>) field.get("fieldPermDetailEntryIdMap")).get("g8r1|app|ent1|amount"));
        Map<String, Set<FieldPerm>> perms = PermRoleHelper.getFieldPermSetMap(set("g8r1", "g8r2"), field);
        assertEquals(set("amount:1", "amount:2"), strs(perms.get("g8r1"), x -> x.getFieldName() + ":" + x.getControlMode()));
        assertFalse(perms.containsKey("g8r2"));
        Map<String, Set<kd.bos.permission.model.perm.FieldPermScheme>> fps = PermRoleHelper.getFpsSetMap(set("g8r1"));
        assertEquals(set("8151:ent1:1", "8152:ent2:null"), strs(fps.get("g8r1"), x -> x.getId() + ":" + x.getEntityNumber() + ":" + x.getSensitive()));
    }

    // Old model: role g8r1 -> rule set 8172 -> entry for app/ent1 rule 8174 -> item p1 with detail rule 8176, and a
    // property org/bos_org with the same detail rule.
    static void legacyRules() {
        TestSupport.insert("INSERT INTO t_perm_roledatarules (fid, fdatarulesid, froleid) VALUES (8171, 8172, 'g8r1')");
        TestSupport.insert("INSERT INTO t_perm_datarules (fid, fnumber) VALUES (8172, 'RS')");
        TestSupport.insert("INSERT INTO t_perm_datarules_entry (fentryid, fid, fbizappid, fentitynum, fdataruleid) VALUES (8173, 8172, 'app', 'ent1', 8174)");
        TestSupport.insert("INSERT INTO t_perm_datarule (fid, fisdetail, fbizappid, fentitynum) VALUES (8174, '0', 'app', 'ent1'), (8176, '1', 'app', 'ent1')");
        TestSupport.insert("INSERT INTO t_perm_datarule_entry (fentryid, fid, fpermitemid, fdataruleid) VALUES (8175, 8174, 'p1', 8176)");
        TestSupport.insert("INSERT INTO t_perm_datarule_prop (fentryid, fid, fpropkey, fpropentnum, fdataruleid) VALUES (8177, 8174, 'org', 'bos_org', 8176)");
    }

    // J54: data rules of roles in the old multi-table model
    @Test
    void legacyDataRuleSnapshot() {
        roles();
        TestSupport.insert("INSERT INTO t_perm_olddataruleenable (fid, fenable, fisnewmodel) VALUES (1, '1', '0')");
        TestSupport.login(8000L);
        legacyRules();
        Map<String, Object> dr = PermRoleHelper.queryRoleDrMap(set("g8r1"));
        assertEquals(set("app|ent1|p1|8176"), ((Map<String, Set<String>>) dr.get("roleAppEntPermItemDrIdMap")).get("g8r1"));
        assertEquals(set("8171"), ((Map<String, Set<String>>) dr.get("roleDataRulesFidMap")).get("g8r1"));
        assertEquals(set("8175"), ((Map<String, Set<String>>) dr.get("dataRuleEntryFentryIdMap")).get("g8r1|app|ent1|p1|8176"));
        assertEquals(8176L, PermRoleHelper.getNewDrPermSetMap(set("g8r1"), dr).get("g8r1").iterator().next().getDataRuleId());
        NewDrPrPerm prop = PermRoleHelper.getNewDrPrPermSetMap(set("g8r1"), null).get("g8r1").iterator().next();
        assertEquals("org|bos_org|8176", prop.getPropKey() + "|" + prop.getPropEntNum() + "|" + prop.getDataRuleId());
    }

    // J55: role function permissions inserted, updated and deleted
    @Test
    void functionPermissionWrites() {
        roles();
        PermRoleHelper.funcPerm2DB(rows(new Object[] {"rp9", "g8r2", NOW, 8000L, NOW, 8000L}),
                rows(new Object[] {"rp9", "d91", 1, "0", "p1", "0", "ent1", "app", "g8r2"}, new Object[] {"rp9", "d92", 2, "0", "p2", "0", "ent1", "app", "g8r2"}),
                null, null, null);
        PermRoleHelper.funcPerm2DB(null, null, rows(new Object[] {"app2", "ent3", "p3", "g8r2", "d92"}), set("d91"), null);
        Set<ComRoleFuncPerm> perms = PermRoleHelper.getRoleFuncPermSetMap(set("g8r2"), null).get("g8r2");
        assertEquals(set("d92:app2|ent3|p3"), strs(perms, x -> x.getEntryId() + ":" + x.getAppId() + "|" + x.getEntityNumber() + "|" + x.getPermItemId()));
        assertEquals(Collections.singletonMap("g8r2", "rp9"), PermRoleHelper.getRoleIdRolePermIdMap(set("g8r2")));
        PermRoleHelper.funcPerm2DB(null, null, set("d92"));
        PermRoleHelper.funcPerm2DB(null, null, null, null, set("rp9"));
        assertTrue(PermRoleHelper.getRoleIdRolePermIdMap(set("g8r2")).isEmpty());
        assertTrue(PermRoleHelper.getFuncPermSetMap(set("g8r2"), null).isEmpty());
    }

    // J55: role field permissions inserted and deleted
    @Test
    void fieldPermissionWrites() {
        roles();
        PermRoleHelper.fieldPerm2DB(rows(new Object[] {"fp9", "FP9"}), rows(new Object[] {"rf9", "g8r2", "fp9"}),
                rows(new Object[] {"fe91", "fp9", 1, "ent1", "amount", "1", "app"}, new Object[] {"fe92", "fp9", 2, "ent1", "price", "2", "app"}), null, null, null);
        assertEquals(set("amount:1", "price:2"), strs(PermRoleHelper.getFieldPermSetMap(set("g8r2"), null).get("g8r2"), x -> x.getFieldName() + ":" + x.getControlMode()));
        PermRoleHelper.fieldPerm2DB(null, null, null, null, null, set("fe91"));
        assertEquals(set("price:2"), strs(PermRoleHelper.getFieldPermSetMap(set("g8r2"), null).get("g8r2"), x -> x.getFieldName() + ":" + x.getControlMode()));
        PermRoleHelper.fieldPerm2DB(null, null, null, set("fp9"), set("rf9"), set("fe92"));
        assertTrue(((Map<?, ?>) PermRoleHelper.queryRoleFieldPermMap(set("g8r2")).get("roleFieldPermFidMap")).isEmpty());
    }

    // J55: new-model data rules of a role, by item and by property, written and deleted by key
    @Test
    void newModelDataRuleWrites() {
        roles();
        PermRoleHelper.DR_NewModel2DB(rows(new Object[] {8181L, "g8r2", "app", "ent1", "p1", 8182L, 8000L, NOW}),
                rows(new Object[] {8183L, "g8r2", "app", "ent1", "org", "bos_org", 8184L, 8000L, NOW}), null, null);
        NewDrPerm rule = PermRoleHelper.getNewDrPermSetMap(set("g8r2"), null).get("g8r2").iterator().next();
        assertEquals("app|ent1|p1|8182", rule.getAppId() + "|" + rule.getEntityNumber() + "|" + rule.getPermItemId() + "|" + rule.getDataRuleId());
        NewDrPrPerm prop = PermRoleHelper.getNewDrPrPermSetMap(set("g8r2"), null).get("g8r2").iterator().next();
        assertEquals("org|bos_org|8184", prop.getPropKey() + "|" + prop.getPropEntNum() + "|" + prop.getDataRuleId());
        PermRoleHelper.DR_NewModel2DB(null, null, rows(new Object[] {"g8r2", "app", "ent1", "p1"}), rows(new Object[] {"g8r2", "app", "ent1", "other"}));
        assertTrue(PermRoleHelper.getNewDrPermSetMap(set("g8r2"), null).isEmpty());
        assertEquals(1, PermRoleHelper.getNewDrPrPermSetMap(set("g8r2"), null).get("g8r2").size());
    }

    // J55: old-model data rule chain written table by table, entries deleted by entry id
    @Test
    void legacyDataRuleWrites() {
        roles();
        TestSupport.insert("INSERT INTO t_perm_olddataruleenable (fid, fenable, fisnewmodel) VALUES (1, '1', '0')");
        TestSupport.login(8000L);
        PermRoleHelper.DR2DB(
                rows(new Object[] {8174L, 8174L, "D0", "app", "ent1", "", "0", NOW, 8000L, NOW, 8000L, "C", "1", "", "", "Rule", "", ""},
                        new Object[] {8176L, 8176L, "D1", "app", "ent1", "{}", "1", NOW, 8000L, NOW, 8000L, "C", "1", "", "", "Detail", "", ""}),
                rows(new Object[] {8174L, "zh_CN", "Rule", "", "l1"}),
                rows(new Object[] {8175L, 8174L, 1, "p1", "", "", 8176L}),
                rows(new Object[] {8174L, 8177L, "org", 8176L, "bos_org", 1}),
                rows(new Object[] {8172L, 8172L, "RS", "C", "1", NOW, 8000L, NOW, 8000L, "Set", 0L}),
                rows(new Object[] {8172L, "zh_CN", "Set", "l2"}),
                rows(new Object[] {8173L, 8172L, 1, "app", "ent1", 8174L}),
                rows(new Object[] {8171L, 8172L, "g8r2", NOW, 8000L, NOW, 8000L}), null, null);
        assertEquals(set("app|ent1|p1|8176"), ((Map<String, Set<String>>) PermRoleHelper.queryRoleDrMap(set("g8r2")).get("roleAppEntPermItemDrIdMap")).get("g8r2"));
        assertEquals(1, PermRoleHelper.getNewDrPrPermSetMap(set("g8r2"), null).get("g8r2").size());
        PermRoleHelper.DR2DB(null, null, null, null, null, null, null, null, set("8175"), set("8177"));
        assertTrue(PermRoleHelper.getNewDrPermSetMap(set("g8r2"), null).isEmpty());
        assertTrue(PermRoleHelper.getNewDrPrPermSetMap(set("g8r2"), null).isEmpty());
    }

    // J55: admin groups of a role written and deleted; roles disabled and enabled by the current user
    @Test
    void adminGroupWritesAndEnableChange() {
        roles();
        PermRoleHelper.adminGrp2DB(rows(new Object[] {"ag9", 8149L, "g8r2", "0"}), null);
        assertEquals(set("8149:false"), strs(PermRoleHelper.getComRoleAdminGrpSetMap(set("g8r2"), null).get("g8r2"), x -> x.getAdminGroupId() + ":" + x.isModifiable()));
        PermRoleHelper.adminGrp2DB(null, set("ag9"));
        assertTrue(PermRoleHelper.getComRoleAdminGrpSetMap(set("g8r2"), null).isEmpty());
        ComRoleEnableChangeReq req = new ComRoleEnableChangeReq();
        req.setRoleIdSet(set("g8r1", "g8r2"));
        req.setEnable(false);
        PermRoleHelper.enableChange(req);
        Map<String, kd.bos.permission.model.perm.ComRole> base = PermRoleHelper.getComRoleBaseMap(set("g8r1", "g8r2"), null);
        assertFalse(base.get("g8r1").isEnable());
        assertEquals("8000", base.get("g8r2").getModifierId());
        req.setRoleIdSet(set("g8r1"));
        req.setEnable(true);
        PermRoleHelper.enableChange(req);
        assertTrue(PermRoleHelper.getComRoleBaseMap(set("g8r1"), null).get("g8r1").isEnable());
        assertFalse(PermRoleHelper.getComRoleBaseMap(set("g8r2"), null).get("g8r2").isEnable());
    }
}
