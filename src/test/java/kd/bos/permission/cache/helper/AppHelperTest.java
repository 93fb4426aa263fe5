/*
 * Tests AppHelper and the app lookups of PermCommonUtil over metadata tables seeded with a small
 * set of apps. The public static seeding helpers are also used by CloudHelperTest. Each test
 * starts with fourApps, which logs in, removes earlier "g7" rows and writes apps A, E, B and C.
 * Tests then add clouds, runtimes, entities, menus or all-user entries and assert the ids, names,
 * numbers and flags returned. The assertions expect extension apps (fmasterid set) to fold into
 * their original app in most lookups.
 */
package kd.bos.permission.cache.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.cache.model.permbase.App;
import kd.bos.permission.cache.util.PermCommonUtil;

public class AppHelperTest {
    // Rows of these tests have ids starting with "g7". The metadata file's apps are seeded first, so
    // they are not written again later; only this test's rows are removed.
    public static void resetMeta() {
        AppMetadataCache.getAllAppInfo();
        for (String t : new String[] {"t_meta_bizapp", "t_meta_bizapp_l", "t_meta_appruntime", "t_meta_bizcloud", "t_meta_bizcloud_l", "t_meta_menuruntime",
                "t_meta_menuruntime_l", "t_meta_entitydesign", "t_meta_entitydesign_l", "t_meta_formdesign", "t_meta_mainentityinfo", "t_meta_mainentityinfo_l"}) {
            TestSupport.insert("DELETE FROM " + t + " WHERE fid LIKE 'g7%'");
        }
        // These tables key their rows by app id or number rather than fid, so they are deleted
        // through that column.
        TestSupport.insert("DELETE FROM t_meta_appruntime_l WHERE fappid LIKE 'g7%'");
        TestSupport.insert("DELETE FROM t_meta_bizunitrelform WHERE fbizappid LIKE 'g7%'");
        TestSupport.insert("DELETE FROM t_perm_bizobjapp WHERE fbizappid LIKE 'g7%'");
        TestSupport.insert("DELETE FROM t_meta_entity WHERE fnumber LIKE 'g7%'");
    }

    /**
     * fseq is the id's length, so "g7A" gets seq 3, as the appMap and getAppSeqStr checks expect.
     * A null name writes no localized row, which leaves the app without a name.
     */
    public static void app(String id, String number, String masterId, String cloudId, String type, String allUser, String name) {
        TestSupport.insert("INSERT INTO t_meta_bizapp (fid, fnumber, fmasterid, fbizcloudid, ftype, falluserapp, fseq, fdeploystatus, fcreatedate, finheritpath)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, '1', CURRENT_TIMESTAMP, ?)", id, number, masterId, cloudId, type, allUser, id.length(), id);
        if (name != null) {
            TestSupport.insert("INSERT INTO t_meta_bizapp_l (fid, flocaleid, fname) VALUES (?, 'zh_CN', ?)", id, name);
        }
    }

    public static void cloud(String id, String number, String zhName) {
        // fseq is the number's length: "G7C22" gives 5, which CloudHelperTest reads back as the
        // cloud seq.
        TestSupport.insert("INSERT INTO t_meta_bizcloud (fid, fnumber, fseq) VALUES (?, ?, ?)", id, number, number.length());
        TestSupport.insert("INSERT INTO t_meta_bizcloud_l (fid, flocaleid, fname) VALUES (?, 'zh_CN', ?)", id, zhName);
    }

    public static void runtime(String appId, String appNumber, String allUser, String name) {
        // The runtime row's fid is the app id, while fappid and the localized runtime name are
        // keyed by the app number.
        TestSupport.insert("INSERT INTO t_meta_appruntime (fid, fappid, falluserapp) VALUES (?, ?, ?)", appId, appNumber, allUser);
        if (name != null) {
            TestSupport.insert("INSERT INTO t_meta_appruntime_l (fappid, flocaleid, fname) VALUES (?, 'zh_CN', ?)", appNumber, name);
        }
    }

    // An entity design "<number>_d" with its form "<number>_f" (form number = entity number); an
    // original one (no master) also gets its runtime row keyed by number.
    public static void entity(String number, String appId, String masterNumber, String name) {
        String model = "BillFormModel";
        // An extension design gets ftype "1" and fmasterid masterNumber + "_d". An original gets
        // ftype "0" and a null master.
        TestSupport.insert("INSERT INTO t_meta_entitydesign (fid, fnumber, fbizappid, fmasterid, ftype, fistemplate, fmodeltype, fcreatedate, finheritpath)"
                + " VALUES (?, ?, ?, ?, ?, '0', ?, CURRENT_TIMESTAMP, ?)", number + "_d", number, appId, masterNumber == null ? null : masterNumber + "_d",
                masterNumber == null ? "0" : "1", model, number);
        if (name != null) {
            TestSupport.insert("INSERT INTO t_meta_entitydesign_l (fid, flocaleid, fname) VALUES (?, 'zh_CN', ?)", number + "_d", name);
        }
        TestSupport.insert("INSERT INTO t_meta_formdesign (fid, fnumber, fentityid, fbizappid, fmodeltype) VALUES (?, ?, ?, ?, ?)", number + "_f", number, number + "_d", appId, model);
        if (masterNumber == null) {
            TestSupport.insert("INSERT INTO t_meta_mainentityinfo (fid, fbizappid, fdentityid, fistemplate, fmodeltype) VALUES (?, ?, ?, '0', ?)", number, appId, number + "_d", model);
        }
    }

    public static void menu(String id, String appNumber, String formId) {
        // The menu's parent is the app number, so the form hangs directly under that app's menu.
        TestSupport.insert("INSERT INTO t_meta_menuruntime (fid, fappid, fparentid, fformid, fseq) VALUES (?, ?, ?, ?, 1)", id, appNumber, appNumber, formId);
    }

    // A = original with runtime name, E = extension of A, B = all-user original without runtime
    // row, C = type 2 app without a name.
    public static void fourApps() {
        TestSupport.login(7001L);
        resetMeta();
        app("g7A", "g7a", null, "g7c1", "0", "0", "Design A");
        app("g7E", "g7e", "g7A", "g7c1", "0", "0", "Ext A");
        // B's master id is the empty string rather than null, so "no master" is covered both ways.
        // C is type "2" and has no name.
        app("g7B", "g7b", "", "g7c2", "0", "1", "Design B");
        app("g7C", "g7c", null, "g7c2", "2", "0", null);
        runtime("g7A", "g7a", "0", "Runtime A");
    }

    // J29: app names per original app, the runtime name before the design name
    @Test
    void appNamesFoldExtensionsAndPreferRuntimeNames() {
        fourApps();
        // Expected: A takes its runtime name, E is folded into A and absent, C has no name so its
        // number "g7c" is used, and there are 3 entries in all.
        Map<String, String> names = AppHelper.getAllAppIdNameMap(new HashSet<>(Arrays.asList("g7A", "g7E", "g7B", "g7C")));
        assertEquals("Runtime A", names.get("g7A"));
        assertEquals("Design B", names.get("g7B"));
        assertEquals("g7c", names.get("g7C"));
        assertFalse(names.containsKey("g7E"));
        assertEquals(3, names.size());
        assertTrue(AppHelper.getAllAppIdNameMap(Collections.singleton("g7none")).isEmpty());
        // another language falls back to the zh_CN name
        TestSupport.login(7001L).setLang(Lang.en_US);
        assertEquals("Design B", AppHelper.getAllAppIdNameMap(Collections.singleton("g7B")).get("g7B"));
    }

    // J29: app lookups by number, type, cloud and key type
    @Test
    void appLookupsByNumberTypeAndCloud() {
        fourApps();
        // The unknown number "g7x" is dropped, leaving one entry.
        assertEquals("g7A", AppHelper.getAppNumIdMap(new HashSet<>(Arrays.asList("g7a", "g7x"))).get("g7a"));
        assertEquals(1, AppHelper.getAppNumIdMap(new HashSet<>(Arrays.asList("g7a", "g7x"))).size());
        Map<String, String> idNum = AppHelper.getAllAppIdNumberMap();
        assertEquals("g7b", idNum.get("g7B"));
        // The type "2" app C is missing from the id-to-number map.
        assertFalse(idNum.containsKey("g7C"));
        assertEquals("g7B", AppHelper.getAllAppNumberIdMap(null).get("g7b"));
        // When a map is passed, it is inverted instead of queried, so {i: n} becomes {n: i}. A
        // null argument loads all apps.
        assertEquals(Collections.singletonMap("n", "i"), AppHelper.getAllAppNumberIdMap(Collections.singletonMap("i", "n")));
        // Only B comes back for cloud g7c2; C shares that cloud but is type "2".
        Set<String> cloudApps = AppHelper.getOriAppSet(Collections.singleton("g7c2")).stream().map(App::getAppNumber).collect(Collectors.toSet());
        assertEquals(Collections.singleton("g7b"), cloudApps);
        Map<String, App> appMap = AppHelper.getAppMap(new HashSet<>(Arrays.asList("g7A", "g7C")));
        // getAppMap gives A its design name, unlike getAllAppIdNameMap, which prefers the runtime
        // name.
        assertEquals("Design A", appMap.get("g7A").getAppName());
        assertEquals(3, appMap.get("g7A").getAppSeq());
        assertFalse(appMap.containsKey("g7C"));
        // The key type "name" groups apps by their name. An unknown key type such as "other"
        // yields an empty map.
        Map<String, Set<kd.bos.permission.model.perm.App>> byName = AppHelper.getAppMap(Collections.singleton("Design B"), "name");
        assertEquals("g7B", byName.get("Design B").iterator().next().getAppId());
        assertTrue(AppHelper.getAppMap(Collections.singleton("g7B"), "other").isEmpty());
        Map<String, Object> para = new HashMap<>();
        // getAppInfoMap reads the wanted ids from the "appIdSet" entry of the parameter map.
        para.put("appIdSet", new HashSet<>(Arrays.asList("g7A", "g7B")));
        Map<String, Map<String, Object>> info = AppHelper.getAppInfoMap(para);
        assertEquals("g7b", info.get("g7B").get("number"));
        assertEquals(2, info.size());
    }

    // J29: the current app from its number, else from the form's app; seq text
    @Test
    void currentAppFromNumberOrForm() {
        fourApps();
        // A known app number wins whatever the form is. An unknown number with a form gives "".
        assertEquals("g7B", AppHelper.getCurAppId("anyform", "g7b"));
        assertEquals("", AppHelper.getCurAppId("perm_role", "g7unknown"));
        entity("g7_bill", "g7B", null, null);
        // With no app number, the app comes from the form's entity: g7_bill belongs to B.
        assertEquals("g7B", AppHelper.getCurAppId("g7_bill", null));
        assertNull(AppHelper.getMetaAppInfo("g7unknown"));
        Map<String, AppInfo> all = AppMetadataCache.getAllAppInfo();
        // Arguments are the app info map, a default and an app number. Known "g7b" gives its seq
        // "3", an unknown number gives the default "9", and an empty default gives "0".
        assertEquals("3", AppHelper.getAppSeqStr(all, "9", "g7b"));
        assertEquals("9", AppHelper.getAppSeqStr(all, "9", "g7unknown"));
        assertEquals("0", AppHelper.getAppSeqStr(all, "", "g7unknown"));
    }

    // J29: one DataSet row per original app
    @Test
    void appDataSetFoldsExtensions() {
        fourApps();
        Map<String, Row> rows = new HashMap<>();
        // The DataSet is closed by try-with-resources. Keying by oriAppId shows one row per
        // original, with E absent.
        try (DataSet ds = AppHelper.getAppDataSet(null)) {
            for (Row r : ds) {
                rows.put(r.getString("oriAppId"), r);
            }
        }
        assertFalse(rows.containsKey("g7E"));
        assertEquals("g7a", rows.get("g7A").getString("oriAppNum"));
        assertEquals("g7c1", rows.get("g7A").getString("fbizcloudid"));
        assertEquals("1", rows.get("g7B").getString("falluserapp"));
        assertEquals("Design B", rows.get("g7B").getString("appName"));
    }

    // J30: extension apps to their original app, cached until refreshed
    @Test
    void extensionToOriginalRelation() {
        fourApps();
        // Each original also maps to itself, so A appears as well as E → A.
        Map<String, String> rel = AppHelper.getExtAppAndOrgnlAppRel("g7E");
        assertEquals("g7A", rel.get("g7E"));
        assertEquals("g7A", rel.get("g7A"));
        assertEquals("g7B", PermCommonUtil.getExtAppAndOrgnlAppRel().get("g7B"));
        // F is added after the relation map was loaded. G's master is a single blank.
        app("g7F", "g7f", "g7B", null, "0", "0", null);
        app("g7G", "g7g", " ", null, "0", "0", null);
        // The no-argument call still returns the earlier map without F. Passing true reloads it
        // and finds F → B.
        assertNull(AppHelper.getExtAppAndOrgnlAppRel().get("g7F"));
        assertEquals("g7B", AppHelper.getExtAppAndOrgnlAppRel(null, true).get("g7F"));
        Map<String, Set<String>> ori2Ext = AppHelper.getOri2ExtAppIdMap(Collections.singleton("g7A"));
        assertEquals(new HashSet<>(Arrays.asList("g7A", "g7E")), ori2Ext.get("g7A"));
        assertEquals(1, ori2Ext.size());
        // getAppId expands E to its original and all of its extensions.
        assertEquals(new HashSet<>(Arrays.asList("g7A", "g7E")), AppHelper.getAppId(Collections.singleton("g7E")));
        assertEquals(new HashSet<>(Arrays.asList("g7B", "g7F")), new HashSet<>(PermCommonUtil.getExtAppByAppId(Collections.singletonList("g7B"))));
        Map<String, String> oriDs = new HashMap<>();
        try (DataSet ds = AppHelper.getAppIdOriMapDataSet(null)) {
            for (Row r : ds) {
                oriDs.put(r.getString("appId"), r.getString("oriAppId"));
            }
        }
        assertEquals("g7A", oriDs.get("g7E"));
        // G's blank master counts as none, so G is its own original.
        assertEquals("g7G", oriDs.get("g7G"));
    }

    // J31: apps with their cloud
    @Test
    void appCloudLookups() {
        fourApps();
        // Only g7c1 gets a cloud row; B and C point to g7c2, which has none.
        cloud("g7c1", "G7C1", "Cloud one");
        Map<String, DynamicObject> all = AppHelper.getAllCloudMap();
        assertEquals("G7C1", all.get("g7A").getString("bizcloud.number"));
        // The value is "cloudId|cloudNumber|cloudName". F has no cloud, so each part prints as
        // "null".
        assertEquals("g7c1|G7C1|Cloud one", AppHelper.getAppCloudInfo(new QFilter[] {new QFilter("id", "=", "g7E")}).get("g7E"));
        app("g7F", "g7f", null, null, "0", "0", null);
        assertEquals("null|null|null", AppHelper.getAppCloudInfo(new QFilter[] {new QFilter("id", "=", "g7F")}).get("g7F"));
        Map<String, DynamicObject> some = AppHelper.getCloudMap(Arrays.asList("g7A", "g7B"));
        // Both apps are returned even though B's cloud g7c2 has no cloud row.
        assertEquals(2, some.size());
        assertEquals("Cloud one", some.get("g7A").getString("bizcloud.name"));
        Map<String, String> cloudIds = AppHelper.getCloudAppIdMap(new HashSet<>(Arrays.asList("g7A", "g7C")));
        assertEquals("g7c1", cloudIds.get("g7A"));
        // This map includes the type "2" app C, taking the cloud id from the app row.
        assertEquals("g7c2", cloudIds.get("g7C"));
        assertEquals(2, cloudIds.size());
    }

    // J32: all-user apps, the runtime flag before the design flag, and their checked entities
    @Test
    void allUserAppsAndTheirCheckedEntities() {
        fourApps();
        // C's runtime row sets the all-user flag to "1" while its design flag stays "0".
        runtime("g7C", "g7c", "1", null);
        TestSupport.clear("t_perm_alluserappent");
        // B lists perm_role and perm_admin for checking, and C lists perm_role. These form the
        // per-app entity sets read back below.
        TestSupport.insert("INSERT INTO t_perm_alluserappent (fappid, fentitynum) VALUES ('g7B', 'perm_role'), ('g7B', 'perm_admin'), ('g7C', 'perm_role')");
        assertTrue(PermCommonUtil.getAllUserAppIds().containsAll(Arrays.asList("g7B", "g7C")));
        assertFalse(PermCommonUtil.getAllUserAppIds().contains("g7A"));
        Map<String, Set<String>> appEnt = AppHelper.getAllUserAppEntMap();
        assertEquals(new HashSet<>(Arrays.asList("perm_role", "perm_admin")), appEnt.get("g7B"));
        assertEquals(2, appEnt.size());
        assertEquals(new HashSet<>(Arrays.asList("g7B", "g7C")), new HashSet<>(PermCommonUtil.getCheckPermAllUserAppIdList()));
        assertEquals(new HashSet<>(Arrays.asList("perm_role", "perm_admin")), PermCommonUtil.getCheckPermAllUserEntNumSet());
        assertEquals(2, PermCommonUtil.getCheckPermAllUserAppEntMap().get("g7B").size());
        // all-user app: true unless the entity is listed for checking; other apps: false
        assertFalse(PermCommonUtil.checkPermInAllUserApp("g7B", "perm_role"));
        assertTrue(PermCommonUtil.checkPermInAllUserApp("g7B", "perm_user"));
        assertFalse(PermCommonUtil.checkPermInAllUserApp("g7A", "perm_user"));
    }

    // J32: an all-user app skips the check of its own and its menus' entities, not of listed ones
    @Test
    void allUserAppSkipsCheckOfItsOwnEntities() {
        fourApps();
        // g7_own and g7_listed belong to B. g7_menu belongs to A but sits on a B menu. g7_pub is
        // published to B through its CtrlType data. g7_other has no link to B.
        entity("g7_own", "g7B", null, null);
        entity("g7_listed", "g7B", null, null);
        entity("g7_menu", "g7A", null, null);
        entity("g7_other", "g7A", null, null);
        entity("g7_pub", "g7A", null, null);
        menu("g7m1", "g7b", "g7_menu");
        TestSupport.insert("INSERT INTO t_meta_entity (fnumber, fkey, ftype, fdata) VALUES ('g7_pub', 'CtrlType', 2, '{\"publishApps\":[\"g7B\"]}')");
        TestSupport.clear("t_perm_alluserappent");
        TestSupport.insert("INSERT INTO t_perm_alluserappent (fappid, fentitynum) VALUES ('g7B', 'g7_listed')");
        assertTrue(AppHelper.notNeedCheckPermForEntityInApp("g7B", "g7_own"));
        // The app can also be given by its number.
        assertTrue(AppHelper.notNeedCheckPermForEntityInApp("g7b", "g7_menu"));
        assertTrue(AppHelper.notNeedCheckPermForEntityInApp("g7B", "g7_pub"));
        assertFalse(AppHelper.notNeedCheckPermForEntityInApp("g7B", "g7_listed"));
        assertFalse(AppHelper.notNeedCheckPermForEntityInApp("g7B", "g7_other"));
        // A is not an all-user app, so even its own entity needs a check. An empty app id also
        // gives false.
        assertFalse(AppHelper.notNeedCheckPermForEntityInApp("g7A", "g7_menu"));
        assertFalse(AppHelper.notNeedCheckPermForEntityInApp("", "g7_own"));
    }
}
