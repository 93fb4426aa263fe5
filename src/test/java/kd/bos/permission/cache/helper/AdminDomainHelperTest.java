/*
 * Tests that admin-domain range rows (domain id, app, entity, perm item) become per-domain app
 * sets, global app and entity ranges, and per-domain function-perm records. setUp rebuilds two
 * enabled domains and four range rows before each test. Every assertion depends on those four
 * rows. domainFunPerms adds app, entity and perm-item metadata rows so the records can carry
 * numbers and names.
 */
package kd.bos.permission.cache.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;

class AdminDomainHelperTest {
    @BeforeEach
    void setUp() {
        // The metadata deletes use the ids that domainFunPerms inserts, so a row left by an
        // earlier run cannot collide with that test's inserts.
        TestSupport.clear("t_perm_admindomain", "t_perm_admindomainrange", "t_perm_permitem", "t_perm_permitem_l");
        TestSupport.insert("DELETE FROM t_meta_bizapp WHERE fid IN ('dapp1', 'dapp2')");
        TestSupport.insert("DELETE FROM t_meta_bizapp_l WHERE fid IN ('dapp1', 'dapp2')");
        TestSupport.insert("DELETE FROM t_meta_entityobject WHERE fid IN ('bd_d1', 'bd_d2')");
        TestSupport.insert("DELETE FROM t_meta_entityobject_l WHERE fid IN ('bd_d1', 'bd_d2')");
        TestSupport.login(2401L);
        // Domain 241 gets three ranges and 242 gets one, giving apps {dapp1, dapp2} and entities
        // {bd_d1, bd_d2} across both domains.
        TestSupport.insert("INSERT INTO t_perm_admindomain (fid, fnumber, fenable) VALUES (241, 'hr', '1'), (242, 'fi', '1')");
        range(241, "dapp1", "bd_d1", "item1");
        range(241, "dapp1", "bd_d2", "item1");
        range(241, "dapp2", "bd_d2", "item1");
        range(242, "dapp2", "bd_d2", "item1");
    }

    /**
     * The range row's fid is the domain id, so one domain with several ranges repeats the same
     * fid.
     */
    private static void range(long domainId, String app, String entity, String item) {
        TestSupport.insert("INSERT INTO t_perm_admindomainrange (fid, fappid, fentitynum, fpermitemid) VALUES (?, ?, ?, ?)",
                domainId, app, entity, item);
    }

    // J24: apps of admin domains, and whether an app or entity is under domain control
    @Test
    void domainApps() {
        // Domain 241 spans dapp1 and dapp2, and its duplicate dapp1 rows collapse into one set
        // entry.
        Map<Long, Set<String>> apps = AdminDomainHelper.getDomainIdAppIdSetMap(Collections.singleton(241L));
        assertEquals(Collections.singletonMap(241L, new HashSet<>(Arrays.asList("dapp1", "dapp2"))), apps);
        // A null id set returns every domain that has ranges, here 241 and 242.
        assertEquals(2, AdminDomainHelper.getDomainIdAppIdSetMap(null).size());
        // An id with no range rows gets no map entry, so the map is empty rather than holding an
        // empty set.
        assertTrue(AdminDomainHelper.getDomainIdAppIdSetMap(Collections.singleton(249L)).isEmpty());

        assertEquals(new HashSet<>(Arrays.asList("dapp1", "dapp2")), PermCommonUtil.getAdminDomainAppIds());
        assertTrue(PermCommonUtil.isAdminDomainApp("dapp2"));
        assertFalse(PermCommonUtil.isAdminDomainApp("dapp3"));
        assertFalse(PermCommonUtil.isAdminDomainApp(""));
        assertEquals(new HashSet<>(Arrays.asList("bd_d1", "bd_d2")), PermCommonUtil.getDomainChargeEntityRange());
        // dapp1 and bd_d2 both appear in the range rows. Swapping in an unknown entity or an
        // unknown app makes the check false.
        assertTrue(PermCommonUtil.needCheckAdminPerm("dapp1", "bd_d2"));
        assertFalse(PermCommonUtil.needCheckAdminPerm("dapp1", "bd_other"));
        assertFalse(PermCommonUtil.needCheckAdminPerm("dapp3", "bd_d2"));
    }

    // J24: the function perms of domains, named from the app, entity and perm item, under the given admin group
    @Test
    void domainFunPerms() {
        TestSupport.insert("INSERT INTO t_meta_bizapp (fid, fnumber) VALUES ('dapp1', 'app1')");
        TestSupport.insert("INSERT INTO t_meta_bizapp_l (fid, flocaleid, fname) VALUES ('dapp1', 'zh_CN', 'App one')");
        TestSupport.insert("INSERT INTO t_meta_entityobject (fid, fnumber) VALUES ('bd_d1', 'bd_d1')");
        TestSupport.insert("INSERT INTO t_meta_entityobject_l (fid, flocaleid, fname) VALUES ('bd_d1', 'zh_CN', 'Doc one')");
        TestSupport.insert("INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES ('item1', 'view', 'View')");
        TestSupport.insert("INSERT INTO t_perm_permitem_l (fid, flocaleid, fname) VALUES ('item1', 'zh_CN', 'View')");
        AdmGroup group = new AdmGroup(902L, "A.B", "Sales");
        Map<Long, Set<AdmGrpFunperm>> map = AdminDomainHelper.getDomainIdAdmGrpFunpermSetMap(Collections.singleton(241L), group);
        assertEquals(Collections.singleton(241L), map.keySet());
        // One record per range row of 241, so three records even though all three share item1.
        assertEquals(3, map.get(241L).size());
        // bd_d1 occurs in only one range of 241, so the filter finds exactly one record.
        AdmGrpFunperm one = map.get(241L).stream().filter(p -> "bd_d1".equals(p.getEntNum())).findFirst().get();
        assertEquals(Arrays.asList(241L, 902L, "Sales", "dapp1", "app1", "App one", "Doc one", "item1", "view", "View"),
                Arrays.asList(one.getDomainId(), one.getAdmGrpId(), one.getAdmGrpName(), one.getAppId(), one.getAppNumber(),
                        one.getAppName(), one.getEntName(), one.getPermItemId(), one.getPermItemNumber(), one.getPermItemName()));
        // Domain 242 has a single range, so next() is deterministic. With a null group the group
        // id stays null, but the app and entity are still filled even though dapp2 has no metadata
        // rows.
        AdmGrpFunperm noGroup = AdminDomainHelper.getDomainIdAdmGrpFunpermSetMap(Collections.singleton(242L), null)
                .get(242L).iterator().next();
        assertEquals(Arrays.asList(null, "dapp2", "bd_d2"), Arrays.asList(noGroup.getAdmGrpId(), noGroup.getAppId(), noGroup.getEntNum()));
    }
}
