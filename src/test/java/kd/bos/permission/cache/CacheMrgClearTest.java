/*
 * Tests CacheMrg's clear methods and PermCommonUtil.cancelShowForm. The tests check which cache
 * regions clearAllCache empties and which survive, and that the old-admin switch has its own
 * cache. They also check that clearAllLocalCache removes keys per language, and that shown-form
 * rights are cancelled only when a system parameter turns the authority change notice on. Each
 * test logs in user 3001 first.
 */
package kd.bos.permission.cache;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermLocalCacheUtil;

class CacheMrgClearTest {
    // J03: clearAllCache empties every listed region and keeps the three regions it does not list
    @Test
    void clearAllCacheKeepsUnlistedRegions() {
        TestSupport.login(3001L);
        CacheMrg.putCache(CacheMrg.getType4Role(), "r1", "x");
        CacheMrg.putCache(CacheMrg.getType4AdminGroupUser(), "3001", "{}");
        CacheMrg.putCache(CacheMrg.getType4EditingPermUserId(), "3001", "1");
        CacheMrg.putCache(CacheMrg.getType4UserRoleDim(), "3001", "1");
        CacheMrg.clearAllCache();
        assertNull(CacheMrg.getCache(CacheMrg.getType4Role(), "r1"));
        assertNull(CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), "3001"));
        // Editing-user and user-role-dim entries survive clearAllCache.
        assertEquals("1", CacheMrg.getCache(CacheMrg.getType4EditingPermUserId(), "3001"));
        assertEquals("1", CacheMrg.getCache(CacheMrg.getType4UserRoleDim(), "3001"));

        // The editing-user region is emptied only by its own clear method.
        CacheMrg.clearType4EditingPermUserId();
        assertNull(CacheMrg.getCache(CacheMrg.getType4EditingPermUserId(), "3001"));
        // An entity name that does not exist must not throw.
        assertDoesNotThrow(() -> CacheMrg.clearDataEntityCache("no_such_entity"));
    }

    // J03: the old-admin switch stays cached until clearHasEnableOldAdmin
    @Test
    void oldAdminSwitchIsReadAgainAfterItsClear() {
        TestSupport.login(3001L);
        TestSupport.clear("t_perm_oldadminenable");
        // Clearing the switch cache before the insert makes the next read see the '0' row, which
        // reads as false.
        CacheMrg.clearHasEnableOldAdmin();
        TestSupport.insert("INSERT INTO t_perm_oldadminenable (fid, fenable) VALUES (1, '0')");
        assertFalse(PermCommonUtil.hasEnableOldAdmin());
        TestSupport.clear("t_perm_oldadminenable");
        // clearAllCache does not reset the switch, so the old false value is still returned after
        // the row is gone.
        CacheMrg.clearAllCache();
        assertFalse(PermCommonUtil.hasEnableOldAdmin());
        CacheMrg.clearHasEnableOldAdmin();
        // Once its own cache is cleared, the empty table reads as true.
        assertTrue(PermCommonUtil.hasEnableOldAdmin());
    }

    // J03: the local cache loses its permission keys (the entity-id key of the current language only)
    @Test
    void clearAllLocalCache() {
        TestSupport.login(3001L);
        CacheConfigInfo info = new CacheConfigInfo();
        // The entity-id key is a prefix, an underscore and a language code.
        String entOrIds = CacheMrg.LOCALCACHEKEY_GETENTORIDS + "_";
        PermLocalCacheUtil.putLocalCache(CacheMrg.LOCALCACHEKEY_GETAPPIDBYFORMNUM, "a", info);
        PermLocalCacheUtil.putLocalCache(entOrIds + "zh_CN", "b", info);
        PermLocalCacheUtil.putLocalCache(entOrIds + "en_US", "c", info);
        CacheMrg.clearAllLocalCache();
        assertNull(PermLocalCacheUtil.getLocalCacheByKey(CacheMrg.LOCALCACHEKEY_GETAPPIDBYFORMNUM, info));
        assertNull(PermLocalCacheUtil.getLocalCacheByKey(entOrIds + "zh_CN", info));
        // Only the zh_CN key, the language this test expects after login, is removed. The en_US
        // value survives.
        assertEquals("c", PermLocalCacheUtil.getLocalCacheByKey(entOrIds + "en_US", info));
    }

    // J03: shown-form rights are cancelled only when the authority change notice is on
    @Test
    void cancelShowForm() {
        TestSupport.login(3001L);
        // Without parameter rows the authority change notice is off.
        TestSupport.clear("t_bas_sysparaconsole", "t_bas_sysparameter", "t_org_structure");
        List<Long> users = Arrays.asList(3001L, 3002L);
        Map<String, String> entity = Collections.singletonMap("entity", "bd_a");
        users.forEach(u -> {
            FormConfigFactory.putShowFormRights(u, "bd_a");
            FormConfigFactory.putShowFormDataRights(u, entity);
        });
        // With the notice off, even a true last argument leaves 3001's form right in place.
        PermCommonUtil.cancelShowForm(users, null, true);
        assertEquals(1, FormConfigFactory.getShowFormRights(3001L).size());

        TestSupport.insert("INSERT INTO t_bas_sysparaconsole (fid, fappid, fformid) VALUES ('pc1', '83bfebc8000037ac', 'f')");
        // The parameter row belongs to console pc1 and turns authoritychangenotice on.
        TestSupport.insert("INSERT INTO t_bas_sysparameter (fid, fparamid, forgid, fviewtypeid, fdata) VALUES "
                + "('sp1', 'pc1', 0, '15', '{\"authoritychangenotice\":true}')");
        // A new request comes before the next call so the fresh parameter is read.
        TestSupport.login(3001L);
        // A null entity list clears shown-form rights and leaves data rights.
        PermCommonUtil.cancelShowForm(Collections.singletonList(3001L), null, false);
        assertTrue(FormConfigFactory.getShowFormRights(3001L).isEmpty());
        assertEquals(1, FormConfigFactory.getShowFormDataRights(3001L).size());
        // With an entity list, 3002 loses both its data rights and its form rights.
        PermCommonUtil.cancelShowForm(users, Collections.singletonList(entity), false);
        assertTrue(FormConfigFactory.getShowFormDataRights(3002L).isEmpty());
        assertTrue(FormConfigFactory.getShowFormRights(3002L).isEmpty());
        // The parameter rows are removed so later tests start with the notice off.
        TestSupport.clear("t_bas_sysparaconsole", "t_bas_sysparameter");
    }
}
