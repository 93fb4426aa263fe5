/*
 * Tests the lookups that find a custom permission service row by app id or by scenario id, against
 * a service table that is emptied before each test. Each test seeds rows with serv, then calls the
 * static CustomPermServInfo lookups and checks the fields they return. nextRequest puts a fresh
 * request context for the same account in place, so any later answer must come from the shared
 * cache rather than the table. Order matters: rows inserted after a first lookup are not expected
 * to be seen.
 */
package kd.bos.permission.cache.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.permission.cache.TestSupport;

class CustomPermServInfoTest {
    /**
     * The tests expect lookups for this id to report app number "base", a value this file never
     * inserts, so it comes from data outside the seeded table.
     */
    private static final String BASE_APP = "83bfebc8000037ac";

    @BeforeEach
    void setUp() {
        // Login runs before the clear, so each test starts with a known user context and an empty
        // service table.
        TestSupport.login(7501L);
        TestSupport.clear("t_perm_custpermserv");
    }

    /**
     * fisand is always '1', the method name is "m" plus id and the service name is "serv" plus id,
     * so serv(3, ...) yields method "m3" as checked below; an appId of a single space marks the
     * tenant-wide row.
     */
    private static void serv(long id, String appId, long scenarioId, String factory, String skip) {
        TestSupport.insert("INSERT INTO t_perm_custpermserv (fid, fappid, fisand, fisskip, fmethodname, fscenarioid, fservappnum, "
                + "fservfactory, fservname) VALUES (?, ?, '1', ?, 'm" + id + "', ?, 'servapp', ?, 'serv" + id + "')",
                id, appId, skip, scenarioId, factory);
    }

    // a new request of the same account, the shared cache kept
    private static void nextRequest() {
        // Same user and account ids as the test login, so only per-request state is new and
        // anything cached for the account stays visible.
        RequestContext ctx = new RequestContext();
        ctx.setUserId("7501");
        ctx.setAccountId("100");
        ctx.setLang(Lang.zh_CN);
        RequestContext.set(ctx);
    }

    // J75: an app's own service, else the tenant-wide one; no app id gives none
    @Test
    void serviceOfAppOrTenantDefault() {
        serv(1L, BASE_APP, 0L, "appFactory", "1");
        // The blank-app row is the fallback for an app without a row of its own; its skip flag "0"
        // reads back as false and its app id as "".
        serv(2L, " ", 0L, "globalFactory", "0");

        CustomPermServInfo own = CustomPermServInfo.getCustPermServInfo(BASE_APP, new HashMap<>());
        assertEquals("appFactory", own.getServiceFactory());
        assertEquals("serv1", own.getServiceName());
        assertEquals("base", own.getAppNum());
        assertEquals(BASE_APP, own.getAppId());
        assertEquals("servapp", own.getServAppNum());
        assertTrue(own.isSkipPlatformImp());
        assertTrue(own.isAnd());

        CustomPermServInfo global = CustomPermServInfo.getCustPermServInfo("otherApp", new HashMap<>());
        assertEquals("globalFactory", global.getServiceFactory());
        assertFalse(global.isSkipPlatformImp());
        assertEquals("", global.getAppId());

        // Empty and null app ids return null without falling back to the tenant-wide row.
        assertNull(CustomPermServInfo.getCustPermServInfo("", new HashMap<>()));
        assertNull(CustomPermServInfo.getCustPermServInfo((String) null, new HashMap<>()));
    }

    // J75: found and not-found answers are kept in the shared cache for later requests
    @Test
    void answersAreCachedAcrossRequests() {
        serv(1L, BASE_APP, 0L, "appFactory", "1");
        // No global row exists yet, so "otherApp" finds nothing, and this null answer is cached as
        // well.
        assertNull(CustomPermServInfo.getCustPermServInfo("otherApp", new HashMap<>()));
        assertEquals("appFactory", CustomPermServInfo.getCustPermServInfo(BASE_APP, new HashMap<>()).getServiceFactory());

        // The table changes under the cache: the app row is removed and a global row appears, so
        // the answers below can only come from the cache.
        TestSupport.clear("t_perm_custpermserv");
        serv(2L, " ", 0L, "globalFactory", "0");
        nextRequest();
        // Still null although a global row now exists, which shows the earlier not-found answer
        // was reused.
        assertNull(CustomPermServInfo.getCustPermServInfo("otherApp", new HashMap<>()));
        CustomPermServInfo cached = CustomPermServInfo.getCustPermServInfo(BASE_APP, new HashMap<>());
        assertEquals("appFactory", cached.getServiceFactory());
        assertEquals("base", cached.getAppNum());
    }

    // J75: the scenario service; no scenario id gives none
    @Test
    void serviceOfScenario() {
        serv(3L, " ", 1L, "scenFactory", "0");
        CustomPermServInfo info = CustomPermServInfo.getCustPermServInfo(1L);
        assertEquals("scenFactory", info.getServiceFactory());
        assertEquals("m3", info.getMethodName());
        assertEquals(Long.valueOf(1L), info.getScenarioid());
        // Scenario id 0 and null are both treated as no scenario and give null.
        assertNull(CustomPermServInfo.getCustPermServInfo(0L));
        assertNull(CustomPermServInfo.getCustPermServInfo((Long) null));

        TestSupport.clear("t_perm_custpermserv");
        // The test expects a fresh login to drop the cached scenario answer, so this lookup sees
        // the empty table and returns null.
        TestSupport.login(7501L);
        assertNull(CustomPermServInfo.getCustPermServInfo(1L));
    }
}
