/*
 * Checks the field-permission scheme lookups in FieldPermSchemeHelper, PermRoleHelper and
 * UserHelper against a fixture rebuilt before each test. setUp logs in USER, calls reset, clears
 * the user tables and creates five schemes. It then patches the entity, class and enabled columns
 * of those schemes with raw SQL. Tests add role, group and user assignments through the statically
 * imported data helpers and compare the helper results with expected id sets or joined strings.
 * Ids are gathered into TreeSets so that the comparisons do not depend on return order.
 */
package kd.bos.permission.cache.helper;

import static kd.bos.permission.cache.FieldPermTestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.bos.permission.model.perm.req.field.GetFieldPermSchemeF7Req;
import kd.bos.permission.model.perm.req.field.ComRoleFieldPermSchemeReq;
import kd.bos.servicehelper.QueryServiceHelper;

class FieldPermSchemeHelperTest {
    /**
     * Logged-in user and base for the other user ids in the tests, USER + 1 to USER + 4.
     */
    private static final long USER = 8401L;

    @BeforeEach
    void setUp() {
        TestSupport.login(USER);
        reset();
        TestSupport.clear("t_sec_user", "t_sec_user_l");
        // 1: fields of the sample bill; 2: its plain-field class; 3: fields of another bill; 4: a class the bill lacks; 5: disabled
        scheme(1L, null, "10", "a", "b");
        scheme(2L, FIELD_CLASS, "20");
        scheme(3L, null, "10", "z");
        scheme(4L, "kd.bos.metadata.entity.commonfield.DateField", "10");
        scheme(5L, null, "10", "c");
        // These updates run after all five schemes exist. Scheme 3 moves to other_bill, schemes 2
        // and 4 lose their entity number so that only their field class ties them to a bill, and
        // scheme 5 is disabled.
        TestSupport.insert("UPDATE t_perm_fieldscheme SET fentnum = 'other_bill' WHERE fid = 3");
        TestSupport.insert("UPDATE t_perm_fieldscheme SET fentnum = NULL WHERE fid IN (2, 4)");
        TestSupport.insert("UPDATE t_perm_fieldscheme SET fenable = '0' WHERE fid = 5");
    }

    /**
     * Collects into a TreeSet so that equality with a HashSet or singleton compares contents only.
     */
    private static Set<Long> ids(List<FieldPermScheme> list) {
        return list.stream().map(FieldPermScheme::getId).collect(Collectors.toCollection(TreeSet::new));
    }

    // J36: schemes by id with their fields; an unknown id maps to null
    @Test
    void schemesById() {
        // Id 99 has no scheme but is still requested, to check that an unknown id gets an entry.
        Map<Long, FieldPermScheme> map = FieldPermSchemeHelper.getFpsMap(new HashSet<>(Arrays.asList(1L, 2L, 99L)));
        FieldPermScheme one = map.get(1L);
        // Scheme 1 reports field-from "2" and sensitive "0" along with the fixture's ENT and APP;
        // scheme 2, a class scheme, carries its control class and a null field list instead.
        assertEquals("fps1:scheme 1:2:0:" + ENT + ":" + APP, String.join(":", one.getNumber(), one.getName(), one.getFieldFrom(), one.getSensitive(),
                one.getEntityNumber(), one.getAppId()));
        Set<String> fields = new TreeSet<>();
        one.getFieldPermList().forEach(f -> fields.add(f.getFieldName() + ":" + f.getControlMode()));
        assertEquals("[a:10, b:10]", fields.toString());
        assertEquals(FIELD_CLASS, map.get(2L).getControlFieldType());
        assertNull(map.get(2L).getFieldPermList());
        // containsKey together with get == null shows the unknown id is present with a null value,
        // not left out.
        assertTrue(map.containsKey(99L) && map.get(99L) == null);
        assertTrue(FieldPermSchemeHelper.getFpsMap(Collections.emptySet()).isEmpty());
    }

    // J36: the users a scheme reaches: through enabled roles (held directly or by groups) and directly
    @Test
    void usersOfSchemes() {
        // USER holds r1 directly and USER + 1 holds it through group 951, while USER + 2 holds r2,
        // which the next lines disable. USER + 3 has scheme 1 directly and USER + 4 has only
        // scheme 3. The expected set therefore leaves out USER + 2 (disabled role) and USER + 4
        // (other scheme).
        userRole(USER, "r1", 10L, "1");
        groupRole(951L, USER + 1, "r1", 10L, "1");
        userRole(USER + 2, "r2", 10L, "1");
        role("r2", "0");
        roleScheme("r1", 1L);
        roleScheme("r2", 1L);
        userScheme(USER + 3, 1L, 10L, "0");
        userScheme(USER + 4, 3L, 10L, "0");
        assertEquals(new HashSet<>(Arrays.asList(USER, USER + 1, USER + 3)), FieldPermSchemeHelper.getUserIdSet(Collections.singleton(1L)));
        // A null id set yields an empty result rather than an error.
        assertTrue(FieldPermSchemeHelper.getUserIdSet(null).isEmpty());
    }

    // J36: enabled schemes offered for an entity: by-field ones of the entity, by-class ones whose class it has
    @Test
    void schemesOfferedForEntity() {
        // With field-from "2" only scheme 1 is offered: scheme 3 belongs to other_bill and scheme
        // 5 is disabled. Field-from "1" with no app offers scheme 2, whose class the bill has.
        assertEquals(Collections.singleton(1L), ids(FieldPermSchemeHelper.getFieldPermSchemes(new GetFieldPermSchemeF7Req(APP, ENT, "2", null))));
        assertEquals(Collections.singleton(2L), ids(FieldPermSchemeHelper.getFieldPermSchemes(new GetFieldPermSchemeF7Req(null, ENT, "1", null))));
        // The fourth argument lists ids to exclude; excluding scheme 1 leaves nothing. An empty
        // entity number also gives an empty list.
        assertTrue(FieldPermSchemeHelper.getFieldPermSchemes(new GetFieldPermSchemeF7Req(APP, ENT, "2", Collections.singleton(1L))).isEmpty());
        assertTrue(FieldPermSchemeHelper.getFieldPermSchemes(new GetFieldPermSchemeF7Req(APP, "", "2", null)).isEmpty());
    }

    // J36: the filters select the entity's enabled schemes of the given sensitivity, less the excluded ones
    @Test
    void filtersOfSchemesForEntity() {
        scheme(6L, null, "10", "d");
        // After this update only the new scheme 6 is sensitive and every other scheme is marked
        // '0'.
        TestSupport.insert("UPDATE t_perm_fieldscheme SET fsensitive = CASE WHEN fid = 6 THEN '1' ELSE '0' END");
        // Non-sensitive filters select 1 and 2. The third argument holds scheme ids as strings to
        // exclude, so passing "1" leaves only 2. The sensitive flag selects only 6, and an empty
        // entity number gives no filters at all.
        assertEquals(new TreeSet<>(Arrays.asList(1L, 2L)), schemeIds(FieldPermSchemeHelper.getFpsQfilter(ENT, false, null)));
        assertEquals(Collections.singleton(2L), schemeIds(FieldPermSchemeHelper.getFpsQfilter(ENT, false, Collections.singleton("1"))));
        assertEquals(Collections.singleton(6L), schemeIds(FieldPermSchemeHelper.getFpsQfilter(ENT, true, null)));
        assertTrue(FieldPermSchemeHelper.getFpsQfilter("", false, null).isEmpty());
    }

    /**
     * Runs the filters as a query on perm_fieldscheme, so the tests check what the filters select
     * rather than how they are built.
     */
    private static Set<Long> schemeIds(List<QFilter> filters) {
        Set<Long> ids = new TreeSet<>();
        for (DynamicObject o : QueryServiceHelper.query("perm_fieldscheme", "id", filters.toArray(new QFilter[0]))) {
            ids.add(o.getLong("id"));
        }
        return ids;
    }

    // J36: a role's schemes per entity and app, newest number first; schemes with their roles; roles with their schemes
    @Test
    void schemesOfRoles() {
        role("r1", "1");
        role("r2", "1");
        roleScheme("r1", 1L);
        roleScheme("r1", 2L);
        roleScheme("r2", 1L);
        ComRoleFieldPermSchemeReq req = new ComRoleFieldPermSchemeReq();
        req.setRoleIdSet(Collections.singleton("r1"));
        // r1 links schemes 1 and 2, both listed under the key ENT@APP as [2, 1]. Adding field-from
        // "2" to the request keeps only scheme 1, and a request with no role ids gives an empty
        // map.
        assertEquals("{" + ENT + "@" + APP + "=[2, 1]}", PermRoleHelper.getEntAppIdFpsIdSetMap(req).toString());
        req.setFieldFromSet(Collections.singleton("2"));
        assertEquals("{" + ENT + "@" + APP + "=[1]}", PermRoleHelper.getEntAppIdFpsIdSetMap(req).toString());
        assertTrue(PermRoleHelper.getEntAppIdFpsIdSetMap(new ComRoleFieldPermSchemeReq()).isEmpty());

        Set<String> roles = new TreeSet<>();
        // Keyed by scheme id; each role entry carries the role id, the role name as the fixture
        // stores it, and the scheme number.
        PermRoleHelper.getFpsComRoleMap(Collections.singleton(1L)).get(1L).forEach(r -> roles.add(r.getRoleId() + ":" + r.getRoleName() + ":" + r.getNumber()));
        assertEquals(new TreeSet<>(Arrays.asList("r1:r1 name:fps1", "r2:r2 name:fps1")), roles);

        // r3 has no schemes and is left out of the result instead of being mapped to an empty set.
        Map<String, Set<FieldPermScheme>> byRole = PermRoleHelper.getFpsSetMap(new HashSet<>(Arrays.asList("r1", "r2", "r3")));
        assertEquals(new TreeSet<>(Arrays.asList(1L, 2L)), ids(new ArrayList<>(byRole.get("r1"))));
        assertEquals(ENT, byRole.get("r2").iterator().next().getEntityNumber());
        assertFalse(byRole.containsKey("r3"));
    }

    // J36: users of schemes with their names, and users' scheme assignments with their dimensions
    @Test
    void schemesOfUsers() {
        TestSupport.insert("INSERT INTO t_sec_user (fid, fnumber, ftruename) VALUES (?, 'u1', 'base name')", USER);
        // USER has a base name in t_sec_user and a zh_CN name in t_sec_user_l; the expected
        // "Zhang" shows that the localized name is reported.
        TestSupport.insert("INSERT INTO t_sec_user_l (fid, flocaleid, ftruename) VALUES (?, 'zh_CN', 'Zhang')", USER);
        userScheme(USER, 1L, 10L, "1");
        userScheme(USER, 2L, 100L, "0");
        // USER + 1 is also assigned scheme 1 but has no t_sec_user row, and the joined string
        // expects only USER's entry.
        userScheme(USER + 1, 1L, 10L, "0");
        assertEquals("u1:Zhang:fps1", UserHelper.getFpsUserMap(Collections.singleton(1L)).get(1L)
                .stream().map(u -> u.getUserNumber() + ":" + u.getUserName() + ":" + u.getNumber()).collect(Collectors.joining(",")));
        Set<String> assigned = new TreeSet<>();
        UserHelper.getFpsSetMap(Collections.singleton(USER)).get(USER)
                .forEach(s -> assigned.add(s.getId() + ":" + s.getDimType() + ":" + s.getDimId() + ":" + s.getIncludeSub()));
        // Each assignment reports the scheme id, dimension type bos_org, and the dimension id and
        // include-sub flag given to userScheme. For example, userScheme(USER, 2L, 100L, "0")
        // becomes "2:bos_org:100:0".
        assertEquals(new TreeSet<>(Arrays.asList("1:bos_org:10:1", "2:bos_org:100:0")), assigned);
        assertTrue(UserHelper.getFpsSetMap(null).isEmpty());
    }
}
