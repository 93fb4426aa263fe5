package kd.bos.permission.cache;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SuperUserCacheTest {
    // J17: is user a super user
    @Test
    void superUserComesFromTheTableAndIsCached() {
        TestSupport.login(1001L);
        TestSupport.clear("t_perm_superuser");
        TestSupport.insert("INSERT INTO t_perm_superuser (fuserid) VALUES (?)", 1001L);

        assertTrue(SuperUserCache.isSuperUser(1001L));
        assertFalse(SuperUserCache.isSuperUser(2002L));
        assertFalse(SuperUserCache.isSuperUser(0L));

        // the answer is cached: a row removed without clearing the cache still counts
        TestSupport.clear("t_perm_superuser");
        TestSupport.login(1001L);
        SuperUserCache.putCache("1001");
        assertTrue(SuperUserCache.isSuperUser(1001L));
        SuperUserCache.removeCache("1001");
        TestSupport.login(1001L);
        assertFalse(SuperUserCache.isSuperUser(1001L));
    }

    // J17: a failure answers no
    @Test
    void withoutRequestContextTheAnswerIsNo() {
        kd.bos.context.RequestContext.set(null);
        assertFalse(SuperUserCache.isSuperUser(1001L));
    }
}
