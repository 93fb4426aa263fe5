/*
 * Covers PermRoleHelper's snapshot queries and its batch writers for role function permissions,
 * field permissions, data rules and admin groups. Each test reseeds two roles without permissions.
 * It then either inserts rows by SQL and reads them back as keyed-string maps and model sets, or
 * writes through funcPerm2DB, fieldPerm2DB, DR2DB, DR_NewModel2DB and adminGrp2DB and checks the
 * result with the read methods. The writers take lists of Object[] rows for inserts and updates
 * and id sets for deletes, with null for every part not used. A map from the queryXxxMap methods
 * can be passed to the set builders; passing null instead still returns data read from the tables.
 */
package kd.bos.permission.cache.helper;

import static com.google.common.collect.Sets.newHashSet;
import static java.util.Collections.singletonMap;
import static kd.bos.permission.cache.helper.PermBusiRoleHelperTest.strs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.req.ComRoleEnableChangeReq;

class PermRoleHelperSnapshotTest {

    /**
     * One timestamp is shared by all create and modify columns of the written rows.
     */
    static final Timestamp NOW = new Timestamp(System.currentTimeMillis());

    static List<Object[]> rows(Object[]... rows) {
        return Arrays.asList(rows);
    }

    /**
     * The query maps keep Map<String, Set<String>> values under fixed string keys, hence the
     * unchecked cast.
     */
    static Set<String> get(Map<String, Object> map, String key, String subKey) {
        return ((Map<String, Set<String>>) map.get(key)).get(subKey);
    }

    // Roles g8r1 and g8r2 without permissions; no data-rule model switch row, so the new model is on.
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
        // Both detail rows share header rp1 and item p1 but differ in entity, giving two distinct
        // keyed strings.
        TestSupport.insert("INSERT INTO t_perm_rolepermdetial (fid, fentryid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES"
                + " ('rp1', 'd1', 'g8r1', 'app', 'ent1', 'p1'), ('rp1', 'd2', 'g8r1', 'app', 'ent2', 'p1')");
        TestSupport.insert("INSERT INTO t_perm_admingrouprole (fid, fadmingroupid, fismodifiable, froleid) VALUES ('ag1', 8141, '1', 'g8r1'), ('ag2', 8142, '0', 'g8r1')");
        Map<String, Object> perm = PermRoleHelper.queryRolePermMap(newHashSet("g8r1", "g8r2"));
        // Each string is app|entity|item|entryId.
        assertEquals(newHashSet("app|ent1|p1|d1", "app|ent2|p1|d2"), get(perm, "roleIdFuncPermMap", "g8r1"));
        // g8r2 has no detail rows, yet it is expected to get an entry holding one all-null string.
        assertEquals(newHashSet("null|null|null|null"), get(perm, "roleIdFuncPermMap", "g8r2"));
        // The reverse map is keyed role|app|entity|item and gives the detail entry ids.
        assertEquals(newHashSet("d2"), get(perm, "roleRolePermDetailFentryidMap", "g8r1|app|ent2|p1"));
        Map<String, Set<kd.bos.permission.model.perm.PermItem>> items = PermRoleHelper.getFuncPermSetMap(newHashSet("g8r1", "g8r2"), perm);
        assertEquals(singletonMap("g8r1", newHashSet("ent1", "ent2")), singletonMap("g8r1", strs(items.get("g8r1"), x -> x.getEntityNumber())));
        // The all-null placeholder does not become an item, so g8r2 is absent.
        assertFalse(items.containsKey("g8r2"));
        // With a null snapshot the builder reads the tables itself.
        assertEquals(newHashSet("d1", "d2"), strs(PermRoleHelper.getRoleFuncPermSetMap(newHashSet("g8r1"), null).get("g8r1"), x -> x.getEntryId()));
        Map<String, Object> adm = PermRoleHelper.queryAdmGrpMap(newHashSet("g8r1"));
        // This map is keyed role|adminGroupId and gives the fid of the admin group role row.
        assertEquals("ag2", ((Map<String, String>) adm.get("roleIdAdmGrpId2FidMap")).get("g8r1|8142"));
        // fismodifiable '1' and '0' come back as true and false.
        assertEquals(newHashSet("8141:true", "8142:false"), strs(PermRoleHelper.getComRoleAdminGrpSetMap(newHashSet("g8r1"), adm).get("g8r1"),
                x -> x.getAdminGroupId() + ":" + x.isModifiable()));
    }

    // J54: field permissions and field permission schemes of roles
    @Test
    void fieldPermissionSnapshot() {
        roles();
        // g8r2 is linked to fp2, which has no detail rows.
        TestSupport.insert("INSERT INTO t_perm_rolefieldperm (fid, froleid, ffieldpermid) VALUES ('rf1', 'g8r1', 'fp1'), ('rf2', 'g8r2', 'fp2')");
        TestSupport.insert("INSERT INTO t_perm_fieldperm (fid, fnumber) VALUES ('fp1', 'FP1'), ('fp2', 'FP2')");
        // The same field appears with two control modes, and both are kept as separate entries.
        TestSupport.insert("INSERT INTO t_perm_fieldpermdetail (fid, fentryid, fbizappid, fentitytypeid, ffieldname, fcontrolmode) VALUES"
                + " ('fp1', 'fe1', 'app', 'ent1', 'amount', '1'), ('fp1', 'fe2', 'app', 'ent1', 'amount', '2')");
        // Only scheme 8151 gets a t_perm_fieldscheme row; 8152 is linked to the role but has none.
        TestSupport.insert("INSERT INTO t_perm_rolefieldscheme (froleid, fappid, fentnum, ffieldpermschemeid) VALUES ('g8r1', 'app', 'ent1', 8151), ('g8r1', 'app', 'ent2', 8152)");
        TestSupport.insert("INSERT INTO t_perm_fieldscheme (fid, fnumber, fsensitive) VALUES (8151, 'FS1', '1')");
        Map<String, Object> field = PermRoleHelper.queryRoleFieldPermMap(newHashSet("g8r1", "g8r2"));
        assertEquals(newHashSet("app|ent1|amount|1", "app|ent1|amount|2"), get(field, "roleIdFieldPermMap", "g8r1"));
        // This map is keyed role|app|entity|field and gives the detail entry ids.
        assertEquals(newHashSet("fe1", "fe2"), get(field, "fieldPermDetailEntryIdMap", "g8r1|app|ent1|amount"));
        assertEquals(newHashSet("amount:1", "amount:2"), strs(PermRoleHelper.getFieldPermSetMap(newHashSet("g8r1"), field).get("g8r1"), x -> x.getFieldName() + ":" + x.getControlMode()));
        // A field permission without details leaves the role out of the set map.
        assertFalse(PermRoleHelper.getFieldPermSetMap(newHashSet("g8r2"), field).containsKey("g8r2"));
        // 8152 is still expected in the set, with a null sensitive value, since it has no scheme
        // row.
        assertEquals(newHashSet("8151:ent1:1", "8152:ent2:null"), strs(PermRoleHelper.getFpsSetMap(newHashSet("g8r1")).get("g8r1"),
                x -> x.getId() + ":" + x.getEntityNumber() + ":" + x.getSensitive()));
    }

    // J54, J55: old-model data rule chain written table by table and read back per role; entries deleted by entry id
    @Test
    void legacyDataRules() {
        roles();
        // fisnewmodel '0' puts the data rules on the old model for the writes and reads below.
        TestSupport.insert("INSERT INTO t_perm_olddataruleenable (fid, fenable, fisnewmodel) VALUES (1, '1', '0')");
        TestSupport.login(8000L);
        Object[] rule = {8174L, 8174L, "D0", "app", "ent1", "", "0", NOW, 8000L, NOW, 8000L, "C", "1", "", "", "Rule", "", ""};
        Object[] detail = rule.clone();
        detail[0] = 8176L;
        detail[6] = "1";
        // The rows link g8r2 through rule set 8172 and its entry 8173 to rule 8174, whose entry
        // 8175 carries item p1 and rule 8176, plus prop row 8177. The two delete sets are null
        // here.
        PermRoleHelper.DR2DB(rows(rule, detail), rows(new Object[] {8174L, "zh_CN", "Rule", "", "l1"}), rows(new Object[] {8175L, 8174L, 1, "p1", "", "", 8176L}),
                rows(new Object[] {8174L, 8177L, "org", 8176L, "bos_org", 1}), rows(new Object[] {8172L, 8172L, "RS", "C", "1", NOW, 8000L, NOW, 8000L, "Set", 0L}),
                rows(new Object[] {8172L, "zh_CN", "Set", "l2"}), rows(new Object[] {8173L, 8172L, 1, "app", "ent1", 8174L}),
                rows(new Object[] {8171L, 8172L, "g8r2", NOW, 8000L, NOW, 8000L}), null, null);
        Map<String, Object> dr = PermRoleHelper.queryRoleDrMap(newHashSet("g8r2"));
        // The item key ends with rule 8176, which is reached through the rule entry, not rule
        // 8174.
        assertEquals(newHashSet("app|ent1|p1|8176"), get(dr, "roleAppEntPermItemDrIdMap", "g8r2"));
        assertEquals(newHashSet("8175"), get(dr, "dataRuleEntryFentryIdMap", "g8r2|app|ent1|p1|8176"));
        assertEquals(newHashSet("8176"), strs(PermRoleHelper.getNewDrPermSetMap(newHashSet("g8r2"), dr).get("g8r2"), x -> "" + x.getDataRuleId()));
        // With a null snapshot the prop rules are read directly: prop org on bos_org with rule
        // 8176.
        assertEquals(newHashSet("org|bos_org|8176"), strs(PermRoleHelper.getNewDrPrPermSetMap(newHashSet("g8r2"), null).get("g8r2"),
                x -> x.getPropKey() + "|" + x.getPropEntNum() + "|" + x.getDataRuleId()));
        // Only the two delete sets are given, removing rule entry 8175 and prop row 8177.
        PermRoleHelper.DR2DB(null, null, null, null, null, null, null, null, newHashSet("8175"), newHashSet("8177"));
        // With the entry and prop rows gone, both reads are empty even though the rule and set
        // rows remain.
        assertTrue(PermRoleHelper.getNewDrPermSetMap(newHashSet("g8r2"), null).isEmpty());
        assertTrue(PermRoleHelper.getNewDrPrPermSetMap(newHashSet("g8r2"), null).isEmpty());
    }

    // J55: role function permissions inserted, updated and deleted
    @Test
    void functionPermissionWrites() {
        roles();
        // The first list holds the header rp9 for g8r2 and the second its detail rows d91 and d92;
        // the update and delete parts are null.
        PermRoleHelper.funcPerm2DB(rows(new Object[] {"rp9", "g8r2", NOW, 8000L, NOW, 8000L}),
                rows(new Object[] {"rp9", "d91", 1, "0", "p1", "0", "ent1", "app", "g8r2"}, new Object[] {"rp9", "d92", 2, "0", "p2", "0", "ent1", "app", "g8r2"}),
                null, null, null);
        // The update row rewrites entry d92, named in its last column, to app2/ent3/p3, while d91
        // is deleted.
        PermRoleHelper.funcPerm2DB(null, null, rows(new Object[] {"app2", "ent3", "p3", "g8r2", "d92"}), newHashSet("d91"), null);
        assertEquals(newHashSet("d92:app2|ent3|p3"), strs(PermRoleHelper.getRoleFuncPermSetMap(newHashSet("g8r2"), null).get("g8r2"),
                x -> x.getEntryId() + ":" + x.getAppId() + "|" + x.getEntityNumber() + "|" + x.getPermItemId()));
        // rp9 is g8r2's only header, so the lookup returns it without throwing.
        assertEquals(singletonMap("g8r2", "rp9"), PermRoleHelper.getRoleIdRolePermIdMap(newHashSet("g8r2")));
        // The three-argument form receives d92. After it and the rp9 delete below, the role has
        // neither a header nor items.
        PermRoleHelper.funcPerm2DB(null, null, newHashSet("d92"));
        PermRoleHelper.funcPerm2DB(null, null, null, null, newHashSet("rp9"));
        assertTrue(PermRoleHelper.getRoleIdRolePermIdMap(newHashSet("g8r2")).isEmpty());
        assertTrue(PermRoleHelper.getFuncPermSetMap(newHashSet("g8r2"), null).isEmpty());
    }

    // J55: role field permissions inserted and deleted
    @Test
    void fieldPermissionWrites() {
        roles();
        // One write inserts header fp9, its link rf9 to g8r2 and two details fe91 and fe92.
        PermRoleHelper.fieldPerm2DB(rows(new Object[] {"fp9", "FP9"}), rows(new Object[] {"rf9", "g8r2", "fp9"}),
                rows(new Object[] {"fe91", "fp9", 1, "ent1", "amount", "1", "app"}, new Object[] {"fe92", "fp9", 2, "ent1", "price", "2", "app"}), null, null, null);
        // Only detail fe91 is deleted, leaving price at mode 2.
        PermRoleHelper.fieldPerm2DB(null, null, null, null, null, newHashSet("fe91"));
        assertEquals(newHashSet("price:2"), strs(PermRoleHelper.getFieldPermSetMap(newHashSet("g8r2"), null).get("g8r2"), x -> x.getFieldName() + ":" + x.getControlMode()));
        // The header, the link and the remaining detail are deleted together.
        PermRoleHelper.fieldPerm2DB(null, null, null, newHashSet("fp9"), newHashSet("rf9"), newHashSet("fe92"));
        assertTrue(((Map<?, ?>) PermRoleHelper.queryRoleFieldPermMap(newHashSet("g8r2")).get("roleFieldPermFidMap")).isEmpty());
    }

    // J55: new-model data rules of a role, by item and by property, written and deleted by key
    @Test
    void newModelDataRuleWrites() {
        roles();
        // One item rule row and one prop rule row are written for g8r2.
        PermRoleHelper.DR_NewModel2DB(rows(new Object[] {8181L, "g8r2", "app", "ent1", "p1", 8182L, 8000L, NOW}),
                rows(new Object[] {8183L, "g8r2", "app", "ent1", "org", "bos_org", 8184L, 8000L, NOW}), null, null);
        assertEquals(newHashSet("app|ent1|p1|8182"), strs(PermRoleHelper.getNewDrPermSetMap(newHashSet("g8r2"), null).get("g8r2"),
                x -> x.getAppId() + "|" + x.getEntityNumber() + "|" + x.getPermItemId() + "|" + x.getDataRuleId()));
        assertEquals(newHashSet("org|bos_org|8184"), strs(PermRoleHelper.getNewDrPrPermSetMap(newHashSet("g8r2"), null).get("g8r2"),
                x -> x.getPropKey() + "|" + x.getPropEntNum() + "|" + x.getDataRuleId()));
        // Deletes are keyed by role, app, entity and item or prop. Prop "other" matches no row, so
        // the org prop row stays, hence size 1.
        PermRoleHelper.DR_NewModel2DB(null, null, rows(new Object[] {"g8r2", "app", "ent1", "p1"}), rows(new Object[] {"g8r2", "app", "ent1", "other"}));
        assertTrue(PermRoleHelper.getNewDrPermSetMap(newHashSet("g8r2"), null).isEmpty());
        assertEquals(1, PermRoleHelper.getNewDrPrPermSetMap(newHashSet("g8r2"), null).get("g8r2").size());
    }

    // J55: admin groups of a role written and deleted; roles disabled and enabled by the current user
    @Test
    void adminGroupWritesAndEnableChange() {
        roles();
        // A fourth column of "0" is read back as not modifiable.
        PermRoleHelper.adminGrp2DB(rows(new Object[] {"ag9", 8149L, "g8r2", "0"}), null);
        assertEquals(newHashSet("8149:false"), strs(PermRoleHelper.getComRoleAdminGrpSetMap(newHashSet("g8r2"), null).get("g8r2"), x -> x.getAdminGroupId() + ":" + x.isModifiable()));
        PermRoleHelper.adminGrp2DB(null, newHashSet("ag9"));
        assertTrue(PermRoleHelper.getComRoleAdminGrpSetMap(newHashSet("g8r2"), null).isEmpty());
        ComRoleEnableChangeReq req = new ComRoleEnableChangeReq();
        req.setRoleIdSet(newHashSet("g8r1", "g8r2"));
        // Without setEnable, the first change is expected to disable both roles; the second
        // re-enables only g8r1.
        PermRoleHelper.enableChange(req);
        req.setRoleIdSet(newHashSet("g8r1"));
        req.setEnable(true);
        PermRoleHelper.enableChange(req);
        Map<String, ComRole> base = PermRoleHelper.getComRoleBaseMap(newHashSet("g8r1", "g8r2"), null);
        // g8r2 was changed only by the first call, and its modifier is expected to be the
        // logged-in user 8000.
        assertEquals("true|false|8000", base.get("g8r1").isEnable() + "|" + base.get("g8r2").isEnable() + "|" + base.get("g8r2").getModifierId());
    }
}
