/*
 * Checks UserHasPermDimObjCache, which answers on which org ids a user holds a permission item, as
 * a HasPermDimObjResult that is either "all" or a set of ids. setUp logs in user 9001, empties
 * every table the answer is built from and builds a small org tree in views 15 and 16. Helpers
 * then add direct grants, denials, role grants and business role grants, and each case asserts the
 * resulting id set. Further cases cover the per-user cache and its removal, super users, item
 * bindings, the single business role parameter, and the app-wide getUserHasPermDimObjs and
 * getUserOrgs.
 */
package kd.bos.permission.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.permission.api.HasPermDimObjResult;

class UserHasPermDimObjCacheTest {
    /**
     * Every grant helper writes for this user, app, bill and item, so get() reads exactly what
     * they seed.
     */
    static final long USER = 9001L;
    static final String APP = "15=QTSHP67U2";
    static final String BILL = "demo_ctrlbill";
    static final String ITEM = "47150e89000000ac";

    @BeforeEach
    void setUp() {
        // Login comes before the table clearing, so caches from the previous case are gone before
        // any row changes.
        TestSupport.login(USER);
        TestSupport.clear("t_perm_permitem", "t_perm_ctrltype", "t_org_org", "t_org_structure", "t_org_viewschema", "t_perm_userpermdetail",
                "t_perm_userrole", "t_perm_role", "t_perm_rolepermdetial", "t_perm_disfunperm", "t_perm_superuser", "t_perm_userbizrole",
                "t_perm_bizrole", "t_perm_bizroleorg", "t_perm_bizroleperm", "t_perm_bizroledisperm", "t_perm_bizrolecomrole", "t_perm_userdefbizrole",
                "t_perm_usrgrprole", "t_meta_entity");
        // The item row is needed: an item id without a row yields an empty, non-all result, as
        // itemBindingAndSuperUser asserts.
        TestSupport.insert("INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES (?, 'view', 'View')", ITEM);
        // Control type DIM_ORG is tied to bos_org, the value that grant rows carry in fdimtype.
        TestSupport.insert("INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid, fenable, fstatus, fseq) VALUES ('ct1', 'DIM_ORG', 'Org', 'bos_org', '1', 'C', 1)");
        TestSupport.insert("INSERT INTO t_org_viewschema (fid, fnumber) VALUES (15, '15'), (16, '16')");
        // views 15 and 16: 9100 -> (9101 -> 9103, 9102); 9104 is in view 15 only
        long[][] tree = {{9100, 0}, {9101, 9100}, {9102, 9100}, {9103, 9101}, {9104, 9100}};
        for (long[] t : tree) {
            TestSupport.insert("INSERT INTO t_org_org (fid, fenable) VALUES (?, '1')", t[0]);
            TestSupport.insert("INSERT INTO t_org_structure (forgid, fviewid, fparentid) VALUES (?, 15, ?)", t[0], t[1]);
            // 9104 is left out of view 16, so view-16 answers such as get() do not contain it,
            // while the super user's getUserOrgs does.
            if (t[0] != 9104) {
                TestSupport.insert("INSERT INTO t_org_structure (forgid, fviewid, fparentid) VALUES (?, 16, ?)", t[0], t[1]);
            }
        }
    }

    /**
     * includeSub "1" covers the org and its subordinates, "0" the org alone. The database's
     * RANDOM_UUID() gives each row its own entry id.
     */
    private static void grantDirect(long org, String includeSub) {
        TestSupport.insert("INSERT INTO t_perm_userpermdetail (fentryid, fuserid, fbizappid, fentitytypeid, fpermitemid, fdimid, fdimtype, fisincludesub)"
                + " VALUES (RANDOM_UUID(), ?, ?, ?, ?, ?, 'bos_org', ?)", USER, APP, BILL, ITEM, org, includeSub);
    }

    /**
     * Denies the same item on org; with includeSub "1" the whole subtree under org is removed from
     * the answer.
     */
    private static void deny(long org, String includeSub) {
        TestSupport.insert("INSERT INTO t_perm_disfunperm (fid, fuserid, fbizappid, fentitytypeid, fpermitemid, forgid, fdimtype, fisincludesuborg)"
                + " VALUES (RANDOM_UUID(), ?, ?, ?, ?, ?, 'bos_org', ?)", USER, APP, BILL, ITEM, org, includeSub);
    }

    // biz role 77 of the user on org 9101 with subordinates
    private static void bizRole() {
        TestSupport.insert("INSERT INTO t_perm_bizrole (fid, fenable) VALUES (77, '1')");
        TestSupport.insert("INSERT INTO t_perm_userbizrole (fuserid, fbizroleid) VALUES (?, 77)", USER);
        TestSupport.insert("INSERT INTO t_perm_bizroleorg (fid, fentryid, forgid, fdimtype, fisincludesuborg) VALUES (77, 1, 9101, 'bos_org', '1')");
    }

    // the item granted (table bizroleperm) or denied (bizroledisperm) by biz role 77
    private static void bizRoleItem(String table) {
        // Role id 77 and entry id 1 match the org row that bizRole writes.
        TestSupport.insert("INSERT INTO t_perm_" + table + " (fid, fentryid, fbizappid, fentitytypeid, fpermitemid) VALUES (77, 1, ?, ?, ?)", APP, BILL, ITEM);
    }

    /**
     * Uses view 16, so 9104 never appears. needFilterOrgView decides whether a full-view grant
     * comes back as "all" or as the explicit ids.
     */
    private static HasPermDimObjResult get(boolean needFilterOrgView) {
        return UserHasPermDimObjCache.getAllHasPermDimObjs(USER, "DIM_ORG", "16", needFilterOrgView, APP, BILL, ITEM);
    }

    /**
     * Compared as a set, since the order of the ids is not asserted.
     */
    private static Set<Long> ids(HasPermDimObjResult r) {
        return new HashSet<>(r.getHasPermDimObjs());
    }

    // J20: dim objects where a user holds a perm item: direct grant with subordinates, role grant, denial removed
    @Test
    void grantsFromDirectAndRoleLessDenials() {
        // 9101 with subordinates gives 9101 and 9103, role r1 adds 9102 alone, and the denial of
        // 9103 alone removes it, leaving {9101, 9102}.
        grantDirect(9101L, "1");
        TestSupport.insert("INSERT INTO t_perm_role (fid, fenable) VALUES ('r1', '1')");
        TestSupport.insert("INSERT INTO t_perm_rolepermdetial (fentryid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES ('e1', 'r1', ?, ?, ?)", APP, BILL, ITEM);
        TestSupport.insert("INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype, fisincludesuborg) VALUES ('ur1', ?, 'r1', 9102, 'bos_org', '0')", USER);
        deny(9103L, "0");

        HasPermDimObjResult r = UserHasPermDimObjCache.getAllHasPermDimObjs(USER, "DIM_ORG", APP, BILL, ITEM);
        assertFalse(r.hasAllDimObjPerm());
        assertEquals(set(9101L, 9102L), ids(r));
        // An empty entity number yields null rather than an empty result.
        assertNull(UserHasPermDimObjCache.getAllHasPermDimObjs(USER, "DIM_ORG", APP, "", ITEM));
    }

    // J20: the root granted with subordinates is the whole view; "all" only without view filtering and without denials
    @Test
    void rootGrantCoversTheView() {
        grantDirect(9100L, "1");
        assertTrue(get(false).hasAllDimObjPerm());
        // With view filtering on, the same root grant comes back as the four ids of view 16
        // instead of "all".
        HasPermDimObjResult filtered = get(true);
        assertFalse(filtered.hasAllDimObjPerm());
        assertEquals(set(9100L, 9101L, 9102L, 9103L), ids(filtered));
        // Logging in again drops the cached answer so the denial added next is seen.
        TestSupport.login(USER);
        // Denying 9101 with subordinates removes 9101 and 9103 and leaves {9100, 9102}; with a
        // denial present the answer is no longer "all".
        deny(9101L, "1");
        HasPermDimObjResult denied = get(false);
        assertFalse(denied.hasAllDimObjPerm());
        assertEquals(set(9100L, 9102L), ids(denied));
    }

    // J20: a denial of the root with subordinates leaves nothing, whatever is granted
    @Test
    void rootDeniedWithSubordinatesDeniesAll() {
        grantDirect(9101L, "1");
        // The root denial with subordinates also removes the granted 9101 subtree.
        deny(9100L, "1");
        HasPermDimObjResult r = get(true);
        assertFalse(r.hasAllDimObjPerm());
        assertTrue(r.getHasPermDimObjs().isEmpty());
    }

    // J20: the answer is cached per user until that user's entries are removed
    @Test
    void resultIsCachedUntilRemoved() {
        grantDirect(9102L, "0");
        assertEquals(set(9102L), ids(get(true)));
        // Added without clearing, so the cached {9102} is still returned.
        grantDirect(9103L, "0");
        assertEquals(set(9102L), ids(get(true)));
        // Drops only this user's entries, and the next read reloads {9102, 9103}.
        UserHasPermDimObjCache.removeCache(USER);
        assertEquals(set(9102L, 9103L), ids(get(true)));
        // loading by the six-argument form fills what the six-argument cache read finds
        UserHasPermDimObjCache.removeAllCache();
        assertNull(UserHasPermDimObjCache.getCache(USER, "DIM_ORG", "16", APP, BILL, ITEM));
        UserHasPermDimObjCache.loadIntoCache(USER, "DIM_ORG", "16", APP, BILL, ITEM);
        // A cached value maps the dimension number to a serialized result, decoded here with
        // HasPermDimObjResultImpl.fromSerializeStr.
        assertEquals(set(9102L, 9103L), ids(kd.bos.permission.api.HasPermDimObjResultImpl.fromSerializeStr(
                UserHasPermDimObjCache.getCache(USER, "DIM_ORG", "16", APP, BILL, ITEM).get("DIM_ORG"))));
    }

    // J20: unknown items grant nothing; entities or items without a function-perm binding grant all; super users hold all
    @Test
    void itemBindingAndSuperUser() {
        // nosuchitem has no row in t_perm_permitem, so no org is granted and the result is not
        // "all".
        HasPermDimObjResult unknown = UserHasPermDimObjCache.getAllHasPermDimObjs(USER, "DIM_ORG", APP, BILL, "nosuchitem");
        assertFalse(unknown.hasAllDimObjPerm());
        assertTrue(unknown.getHasPermDimObjs().isEmpty());
        TestSupport.insert("INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES ('4715a0df000000ac', 'edit', 'Edit')");
        // demo_grpbill with the edit item, and perm_role with the view item, each answer "all"
        // although the user has no grant rows.
        assertTrue(UserHasPermDimObjCache.getAllHasPermDimObjs(USER, "DIM_ORG", APP, "demo_grpbill", "4715a0df000000ac").hasAllDimObjPerm());
        assertTrue(UserHasPermDimObjCache.getAllHasPermDimObjs(USER, "DIM_ORG", APP, "perm_role", ITEM).hasAllDimObjPerm());
        // The seeded bill with the view item still depends on grants, so without any it is not
        // "all".
        assertFalse(get(true).hasAllDimObjPerm());
        TestSupport.insert("INSERT INTO t_perm_superuser (fuserid) VALUES (?)", USER);
        // Logging in again drops the cached non-super answer so the super user row takes effect.
        TestSupport.login(USER);
        assertTrue(get(true).hasAllDimObjPerm());
    }

    // J20: business roles grant their orgs (subordinates expanded); their denial removes them
    @Test
    void businessRoleGrantAndDenial() {
        bizRole();
        bizRoleItem("bizroleperm");
        // Role 77 covers 9101 with subordinates, which gives {9101, 9103}.
        assertEquals(set(9101L, 9103L), ids(get(true)));
        TestSupport.clear("t_perm_bizroleperm");
        grantDirect(9101L, "1");
        // A direct grant on 9101 with subordinates plus role 77's denial of the item leaves
        // nothing: the denial outweighs the direct grant.
        bizRoleItem("bizroledisperm");
        TestSupport.login(USER);
        assertTrue(get(true).getHasPermDimObjs().isEmpty());
    }

    // J20: with single business role on, only the selected role's orgs count (view 15), and its denial wins
    @Test
    void singleBusinessRole() {
        // Turned on before seeding; the finally block turns it off so other cases run in normal
        // mode.
        setSingleBizRole(true);
        try {
            bizRole();
            bizRoleItem("bizroleperm");
            // In this mode the direct grant on 9102 is ignored, and only role 77's {9101, 9103}
            // remains.
            grantDirect(9102L, "0");
            assertEquals(set(9101L, 9103L), ids(get(true)));
            bizRoleItem("bizroledisperm");
            TestSupport.login(USER);
            assertTrue(get(true).getHasPermDimObjs().isEmpty());
        } finally {
            setSingleBizRole(false);
        }
    }

    // J20: removing a few users clears only their entries; more than 50 clear the whole region
    @Test
    void removeCacheByUserBatch() {
        // Keys follow userId_dim_view_filter_app_entity_item, the same key the seven-argument
        // getCache reads.
        java.util.Map<String, String> v = java.util.Collections.singletonMap("DIM_ORG", "x");
        UserHasPermDimObjCache.putCache("1_DIM_ORG_15_true_a_e_i", v);
        UserHasPermDimObjCache.putCache("2_DIM_ORG_15_true_a_e_i", v);
        // A one-user list clears only user 1's key; user 2's entry stays.
        UserHasPermDimObjCache.removeCache(java.util.Collections.singletonList(1L));
        assertNull(UserHasPermDimObjCache.getCache(1L, "DIM_ORG", "15", true, "a", "e", "i"));
        assertEquals(v, UserHasPermDimObjCache.getCache(2L, "DIM_ORG", "15", true, "a", "e", "i"));
        java.util.List<Long> many = new java.util.ArrayList<>();
        // 51 ids, 100 through 150, is more than 50, so the whole region is cleared. That includes
        // user 2's key, although it is not in the list.
        for (long i = 100; i < 151; i++) {
            many.add(i);
        }
        UserHasPermDimObjCache.removeCache(many);
        assertNull(UserHasPermDimObjCache.getCache(2L, "DIM_ORG", "15", true, "a", "e", "i"));
    }

    // J21: all orgs a user holds: direct grants of any app, role grants, biz role orgs; subordinates from view 15
    @Test
    void userHasPermDimObjsOfAllSources() {
        // The direct grant on 9101 with subordinates gives 9101 and 9103. The assignment of r1 on
        // 9102 counts even though r1 has no permission rows.
        grantDirect(9101L, "1");
        TestSupport.insert("INSERT INTO t_perm_role (fid, fenable) VALUES ('r1', '1')");
        TestSupport.insert("INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype, fisincludesuborg) VALUES ('ur1', ?, 'r1', 9102, 'bos_org', '0')", USER);
        HasPermDimObjResult r = UserHasPermDimObjCache.getUserHasPermDimObjs(USER, "DIM_ORG");
        assertFalse(r.hasAllDimObjPerm());
        assertEquals(set(9101L, 9102L, 9103L), ids(r));
        assertEquals(set(9101L, 9102L, 9103L), new HashSet<>(UserHasPermDimObjCache.getUserOrgs(USER)));
        // User 0 gets an empty set, not "all".
        assertTrue(UserHasPermDimObjCache.getUserHasPermDimObjs(0L, "DIM_ORG").getHasPermDimObjs().isEmpty());
    }

    // J21: with an app only grants in that app count; an all-user app and a super user hold all
    @Test
    void userHasPermDimObjsOfAnApp() {
        // The direct grant is in APP and role r1's item is in otherapp, so each app sees only its
        // own org.
        grantDirect(9101L, "0");
        TestSupport.insert("INSERT INTO t_perm_role (fid, fenable) VALUES ('r1', '1')");
        TestSupport.insert("INSERT INTO t_perm_rolepermdetial (fentryid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES ('e1', 'r1', 'otherapp', ?, ?)", BILL, ITEM);
        TestSupport.insert("INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype, fisincludesuborg) VALUES ('ur1', ?, 'r1', 9102, 'bos_org', '0')", USER);
        assertEquals(set(9101L), ids(UserHasPermDimObjCache.getUserHasPermDimObjs(USER, APP, "DIM_ORG")));
        assertEquals(set(9102L), ids(UserHasPermDimObjCache.getUserHasPermDimObjs(USER, "otherapp", "DIM_ORG")));
        // For app id 0efa1992000000ac the answer is "all" without any grant in that app.
        assertTrue(UserHasPermDimObjCache.getUserHasPermDimObjs(USER, "0efa1992000000ac", "DIM_ORG").hasAllDimObjPerm());
        TestSupport.insert("INSERT INTO t_perm_superuser (fuserid) VALUES (?)", USER);
        TestSupport.login(USER);
        // A super user asking with an empty app id gets "all".
        assertTrue(UserHasPermDimObjCache.getUserHasPermDimObjs(USER, "", "DIM_ORG").hasAllDimObjPerm());
        // A super user's getUserOrgs returns all five orgs, 9104 included, so it follows view 15
        // rather than view 16.
        assertEquals(set(9100L, 9101L, 9102L, 9103L, 9104L), new HashSet<>(UserHasPermDimObjCache.getUserOrgs(USER)));
    }

    // J21: objects of other dimensions keep their include-sub flag unexpanded
    @Test
    void userHasPermDimObjsOfOtherDimension() {
        // A second control type, DIM_USRGRP, tied to bos_usrgrp.
        TestSupport.insert("INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid, fenable, fstatus, fseq) VALUES ('ct2', 'DIM_USRGRP', 'Group', 'bos_usrgrp', '1', 'C', 2)");
        TestSupport.insert("INSERT INTO t_perm_userpermdetail (fentryid, fuserid, fbizappid, fentitytypeid, fpermitemid, fdimid, fdimtype, fisincludesub)"
                + " VALUES ('g1', ?, ?, ?, ?, 9100, 'bos_usrgrp', '1')", USER, APP, BILL, ITEM);
        grantDirect(9102L, "0");
        // The group grant on 9100 with includeSub "1" returns only 9100, because subordinates are
        // not expanded for this dimension. The org grant on 9102 belongs to the other dimension
        // and is left out.
        assertEquals(set(9100L), ids(UserHasPermDimObjCache.getUserHasPermDimObjs(USER, "DIM_USRGRP")));
    }

    // J21: with single business role on, only the selected role's orgs count, even for a super user
    @Test
    void userHasPermDimObjsOfSingleBusinessRole() {
        setSingleBizRole(true);
        try {
            bizRole();
            grantDirect(9102L, "0");
            TestSupport.insert("INSERT INTO t_perm_superuser (fuserid) VALUES (?)", USER);
            // Only role 77's {9101, 9103} is expected; the direct 9102 grant and the super user
            // row are both ignored in this mode.
            HasPermDimObjResult r = UserHasPermDimObjCache.getUserHasPermDimObjs(USER, "DIM_ORG");
            assertFalse(r.hasAllDimObjPerm());
            assertEquals(set(9101L, 9103L), ids(r));
        } finally {
            setSingleBizRole(false);
        }
    }

    static Set<Long> set(Long... ids) {
        return new HashSet<>(java.util.Arrays.asList(ids));
    }

    /**
     * With on true, writes the perm_param system parameter with isenablesinglebizrole true for the
     * parameter root org and view 15; with on false it only clears both parameter tables. Either
     * way it then logs in again, so caches built under the old setting are dropped.
     */
    static void setSingleBizRole(boolean on) {
        TestSupport.clear("t_bas_sysparaconsole", "t_bas_sysparameter");
        if (on) {
            TestSupport.insert("INSERT INTO t_bas_sysparaconsole (fid, fappid, fformid) VALUES ('pc1', '83bfebc8000037ac', 'perm_param')");
            TestSupport.insert("INSERT INTO t_bas_sysparameter (fid, fparamid, forgid, fviewtypeid, fdata) VALUES ('sp1', 'pc1', ?, '15', ?)",
                    kd.bos.param.ParameterOrgUtils.getParamRootOrgId(), "{\"isenablesinglebizrole\":true}");
        }
        TestSupport.login(USER);
    }
}
