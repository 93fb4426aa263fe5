/*
 * Checks that PermRoleHelper.getUserDimFieldPermResp collects a user's field permissions per
 * dimension from roles held directly, through user groups and through business roles, using the
 * fixture builders of FieldPermTestData. Each test logs in as USER and resets the fixture tables
 * first. perms() flattens each response into sorted "user:dim:includeSub:field:mode" strings, so a
 * whole result is compared in one assertion.
 */
package kd.bos.permission.cache.helper;

import static kd.bos.permission.cache.FieldPermTestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.cache.UserBizRoleCache;
import kd.bos.permission.model.perm.UserDimFieldPerm;
import kd.bos.permission.model.perm.req.field.GetUserDimFieldPermReq;

class PermRoleHelperFieldPermTest {
    private static final long USER = 8201L;

    @BeforeEach
    void setUp() {
        // The reset runs before each test so that roles and schemes from one test never add perms
        // to the next.
        TestSupport.login(USER);
        reset();
    }

    /**
     * Only the user id, APP and ENT are set; returnType is passed through unchanged. The user id
     * set is a mutable HashSet.
     */
    private static GetUserDimFieldPermReq req(long userId, Integer returnType) {
        return new GetUserDimFieldPermReq(new HashSet<>(Collections.singleton(userId)), Collections.singleton(APP),
                Collections.singleton(ENT), null, null, null, null, returnType);
    }

    // "user:dimId:includeSub:field:mode" of each perm
    private static Set<String> perms(GetUserDimFieldPermReq req) {
        Set<String> out = new TreeSet<>();
        // A fresh HashMap goes into each call, so nothing carries over from one call to the next.
        for (UserDimFieldPerm p : PermRoleHelper.getUserDimFieldPermResp(req, new HashMap<>()).getUdfpSet()) {
            out.add(p.getUserId() + ":" + p.getDimId() + ":" + p.getIncludeSub() + ":" + p.getFieldName() + ":" + p.getControlMode());
        }
        return out;
    }

    // a role with a field permission (field <role>_d), a field scheme (<role>_f) and a field-class scheme
    private static void roleWithAllKinds(String roleId, long schemeId) {
        // The field permission gives field "<role>_d" at mode 10. The first scheme gives
        // "<role>_f" at mode 20.
        roleField(roleId, "fp" + roleId, roleId + "_d", "10");
        scheme(schemeId, null, "20", roleId + "_f");
        // The field-class scheme is expected to contribute billno and amount, both at mode 10, as
        // the expected set below shows.
        scheme(schemeId + 1, FIELD_CLASS, "10");
        roleScheme(roleId, schemeId);
        roleScheme(roleId, schemeId + 1);
    }

    // J56: a user's field perms per dimension from roles held directly, through groups and through business roles
    @Test
    void fieldPermsFromEveryKindOfRoleHolding() {
        // The dimension id and include-sub flag differ per holding, so each role's four perms land
        // under their own dimension: ru on 10 with subs, rg on 20 without, and so on.
        userRole(USER, "ru", 10L, "1");
        groupRole(901L, USER, "rg", 20L, "0");
        bizRole(701L, USER, 0L, "rb", 30L, "1");
        bizRole(702L, USER, 902L, "rgb", 40L, "0");
        roleWithAllKinds("ru", 11L);
        roleWithAllKinds("rg", 21L);
        roleWithAllKinds("rb", 31L);
        roleWithAllKinds("rgb", 41L);
        // Another user holding ru must not add perms for USER.
        userRole(USER + 1, "ru", 10L, "1");
        userRole(USER, "rx", 100L, "1");
        roleWithAllKinds("rx", 51L);
        // rx is marked disabled, so its perms on dimension 100 must not appear even though USER
        // holds it directly.
        role("rx", "0");

        Set<String> expected = new TreeSet<>();
        for (String[] r : new String[][] {{"ru", "10", "true"}, {"rg", "20", "false"}, {"rb", "30", "true"}, {"rgb", "40", "false"}}) {
            String dim = USER + ":" + r[1] + ":" + r[2] + ":";
            expected.addAll(Arrays.asList(dim + r[0] + "_d:10", dim + r[0] + "_f:20", dim + "billno:10", dim + "amount:10"));
        }
        assertEquals(expected, perms(req(USER, 1)));
        // A user who holds no role gets an empty set.
        assertTrue(perms(req(USER + 2, 1)).isEmpty());
        // With returnType 2 the same holdings give an empty udfp set.
        assertTrue(PermRoleHelper.getUserDimFieldPermResp(req(USER, 2), new HashMap<>()).getUdfpSet().isEmpty());
    }

    // J56: with single business role on, a lone user's business-role perms come from the selected business role only
    @Test
    void singleBusinessRoleLimitsBusinessRolePerms() {
        bizRole(711L, USER, 0L, "rb1", 10L, "1");
        bizRole(712L, USER, 0L, "rb2", 100L, "0");
        roleField("rb1", "fp1", "a", "10");
        roleField("rb2", "fp2", "b", "20");
        // Without the parameter both business roles count: one perm each, so 2.
        assertEquals(2, perms(req(USER, 1)).size());

        // These two rows switch the single-business-role parameter on for APP.
        TestSupport.insert("INSERT INTO t_bas_sysparaconsole (fid, fappid, fformid) VALUES ('pc1', ?, 'bos_base_parameter')", APP);
        TestSupport.insert("INSERT INTO t_bas_sysparameter (fid, fparamid, forgid, fviewtypeid, fdata) VALUES ('sp1', 'pc1', 0, '15', ?)",
                "{\"isenablesinglebizrole\":true}");
        TestSupport.login(USER);
        // After selecting 712, only rb2's perm remains: dimension 100, no subs, field b, mode 20.
        UserBizRoleCache.setSelBizRole(USER, 712L);
        assertEquals(Collections.singleton(USER + ":100:false:b:20"), perms(req(USER, 1)));
    }
}
