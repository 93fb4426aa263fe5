/*
 * Tests the registry of user ids whose permissions are being edited: additions merge, deletions
 * ignore unknown ids, null lists change nothing, and only the registry's own clear empties it.
 */
package kd.bos.permission.cache.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.TestSupport;

class UserHelperEditingTest {
    // J61: users being edited are added, removed and cleared in one registry
    @Test
    void editingUsersRegistry() {
        TestSupport.login(7601L);
        // The registry is emptied first so that ids left by another test cannot leak into the
        // assertions.
        CacheMrg.clearType4EditingPermUserId();
        assertTrue(UserHelper.getEditingPermUserId().isEmpty());
        UserHelper.addEditingPermUserId(Arrays.asList("7601", "7602"));
        // 7602 is added twice but kept once.
        UserHelper.addEditingPermUserId(Arrays.asList("7602", "7603"));
        // A null list changes nothing.
        UserHelper.addEditingPermUserId(null);
        assertEquals(new HashSet<>(Arrays.asList("7601", "7602", "7603")), UserHelper.getEditingPermUserId());
        // 7699 was never added, so deleting it has no effect; deleting null does nothing either.
        UserHelper.delEditingPermUserId(Arrays.asList("7602", "7699"));
        UserHelper.delEditingPermUserId(null);
        assertEquals(new HashSet<>(Arrays.asList("7601", "7603")), UserHelper.getEditingPermUserId());
        // the registry outlives a clear of all permission caches, but not its own clear
        CacheMrg.clearAllCache();
        // Both remaining ids, 7601 and 7603, are still present.
        assertEquals(2, UserHelper.getEditingPermUserId().size());
        CacheMrg.clearType4EditingPermUserId();
        assertTrue(UserHelper.getEditingPermUserId().isEmpty());
    }
}
