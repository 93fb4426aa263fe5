/*
 * Checks CacheMrg, which names per-account cache regions and stores string values under keys
 * inside them. Each test logs a user in first so a request context with an account exists. The
 * tests cover region names, put and get, clearing by key prefix, and the marker that records a key
 * as loaded without storing data.
 */
package kd.bos.permission.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;

class CacheMrgTest {
    // J01: tenant cache regions
    @Test
    void cacheRegionsCarryTheAccountAndNeedOne() {
        TestSupport.login(1001L);
        // The region name is the fixed prefix plus "_" and the account of the current context, so
        // it ends in "_100" here.
        assertEquals("BS_PERM_ROLE_100", CacheMrg.getType4Role());
        assertEquals("BS_PERM_SUPERUSER_100", CacheMrg.getType4SuperUser());
        assertEquals("BS_PERM_X_100", CacheMrg.getType("BS_PERM_X"));
        assertTrue(CacheMrg.getAllCacheTypes().containsKey(CacheMrg.getType4UserMenu()));

        // With an empty account no region name can be built, and asking for one throws.
        RequestContext.get().setAccountId("");
        assertThrows(RuntimeException.class, CacheMrg::getType4Role);
    }

    // J02: generic cache access
    @Test
    void putGetAndClearByPrefix() {
        TestSupport.login(1001L);
        String type = CacheMrg.getType4UserApp();
        CacheMrg.putCache(type, "1001_a", "x");
        CacheMrg.putCache(type, "1001_b", "y");
        CacheMrg.putCache(type, "2002_a", "z");
        assertEquals("x", CacheMrg.getCache(type, "1001_a"));
        // The map holds all three keys, including the one of user 2002.
        assertEquals(3, CacheMrg.getMapByType(type).size());

        // Only keys starting with "1001_" go, so "2002_a" is left, and the empty prefix then lists
        // every remaining key.
        CacheMrg.clearCacheByPrekey(type, "1001_");
        assertNull(CacheMrg.getCache(type, "1001_a"));
        assertEquals(Arrays.asList("2002_a"), CacheMrg.getCacheKeyListByPrefixKey(type, ""));

        CacheMrg.clearCache(type);
        assertTrue(CacheMrg.getMapByType(type).isEmpty());
    }

    // J02: the loaded marker
    @Test
    void loadedMarkerIsLoadedButNotData() {
        TestSupport.login(1001L);
        String type = CacheMrg.getType4User();
        // The value stored here is only a marker: isLoaded accepts it and isData rejects it, while
        // a missing key reads as not loaded and any other string, such as "1", counts as data.
        CacheMrg.loaded(type, "k");
        String value = CacheMrg.getCache(type, "k");
        assertTrue(CacheMrg.isLoaded(value));
        assertFalse(CacheMrg.isData(value));
        assertTrue(CacheMrg.isNotLoaded(CacheMrg.getCache(type, "missing")));
        assertTrue(CacheMrg.isData("1"));
    }
}
