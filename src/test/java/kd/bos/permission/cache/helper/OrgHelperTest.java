/*
 * Checks OrgHelper's lookups against org, structure, view-schema and pattern tables cleared before
 * each test. setUp seeds two enabled orgs sharing the name Shared and a disabled third. The
 * assertions therefore show that lookups by id, number or name keep the disabled org, that
 * grouping by name merges the first two, and that views and patterns are matched on the rows each
 * test adds.
 */
package kd.bos.permission.cache.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.common.collect.Sets;

import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.cache.model.Org;
import kd.bos.permission.model.perm.Dim;

class OrgHelperTest {
    @BeforeEach
    void setUp() {
        TestSupport.login(9005L);
        TestSupport.clear("t_org_org", "t_org_org_l", "t_org_structure", "t_org_viewschema", "t_org_pattern", "t_org_pattern_l");
        org(9401L, "A1", "Shared", true);
        org(9402L, "A2", "Shared", true);
        org(9403L, "A3", "Third", false);
    }

    /**
     * Writes the name both to t_org_org and to the zh_CN row, and stores the enabled flag as "1"
     * or "0".
     */
    static void org(long id, String number, String name, boolean enabled) {
        TestSupport.insert("INSERT INTO t_org_org (fid, fnumber, fname, fenable) VALUES (?, ?, ?, ?)", id, number, name, enabled ? "1" : "0");
        TestSupport.insert("INSERT INTO t_org_org_l (fid, flocaleid, fname) VALUES (?, 'zh_CN', ?)", id, name);
    }

    static Set<Long> dimIds(Set<Dim> dims) {
        return dims.stream().map(Dim::getDimId).collect(Collectors.toSet());
    }

    // J44: orgs by id with number and name; unknown ids left out, no ids no query
    @Test
    void orgMapByIds() {
        // 9403 is returned although it is disabled; 9999 has no row and is left out.
        Map<Long, Org> map = OrgHelper.getOrgMap(Arrays.asList(9401L, 9403L, 9999L));
        assertEquals(Sets.newHashSet(9401L, 9403L), map.keySet());
        assertEquals("A3", map.get(9403L).getOrgNumber());
        assertEquals("Shared", map.get(9401L).getOrgName());
        // A null id list yields an empty map, not all orgs. The cast selects the List overload.
        assertTrue(OrgHelper.getOrgMap((java.util.List<Long>) null).isEmpty());
        assertEquals(3, OrgHelper.getAllOrgMap().size());
        // The name map is keyed by the id as a string.
        assertEquals("Third", OrgHelper.getAllOrgNameMap().get("9403"));
    }

    // J44: orgs grouped by the asked key; orgs sharing a name share it; an unknown key type groups nothing
    @Test
    void orgMapByKeyType() {
        // Both Shared orgs land in one set under that name.
        Map<String, Set<Dim>> byName = OrgHelper.getOrgMap(Sets.newHashSet("Shared"), "name");
        assertEquals(Sets.newHashSet("Shared"), byName.keySet());
        assertEquals(Sets.newHashSet(9401L, 9402L), dimIds(byName.get("Shared")));
        assertEquals(Sets.newHashSet("A1", "A3"), OrgHelper.getOrgMap(Sets.newHashSet("A1", "A3"), "number").keySet());
        assertEquals(Sets.newHashSet("9402"), OrgHelper.getOrgMap(Sets.newHashSet("9402"), "id").keySet());
        // Null values with the id key type return all three orgs, the disabled one included.
        assertEquals(3, OrgHelper.getOrgMap(null, "id").size());
        // code is not a key type, so even a matching number groups nothing.
        assertTrue(OrgHelper.getOrgMap(Sets.newHashSet("A1"), "code").isEmpty());
    }

    // J44: orgs of the admin (01) and business unit (15) views together
    @Test
    void orgIdsOfViews0115() {
        // Views 1 and 15 carry numbers 01 and 15. 9401 sits in both views but appears once, and
        // 9403, found only in view 16, is left out.
        TestSupport.insert("INSERT INTO t_org_viewschema (fid, fnumber) VALUES (1, '01'), (15, '15'), (16, '16')");
        TestSupport.insert("INSERT INTO t_org_structure (forgid, fviewid, fparentid) VALUES (9401, 1, 0), (9402, 15, 0), (9401, 15, 0), (9403, 16, 0)");
        assertEquals(Sets.newHashSet(9401L, 9402L), OrgHelper.getOrgIdSet0115());
    }

    // J44: a view found by number first, then by id; neither gives two empty strings
    @Test
    void suitableViewId() {
        TestSupport.insert("INSERT INTO t_org_viewschema (fid, fnumber) VALUES (15, '16'), (16, 'bu')");
        // The result is {number, id}. "16" is view 15's number and also view 16's id, and the
        // number match wins, giving {16, 15}. "15" matches no number but is view 15's id, giving
        // the same pair. "bu" is view 16's number.
        assertArrayEquals(new String[] {"16", "15"}, OrgHelper.getSuitableViewId("16"));
        assertArrayEquals(new String[] {"16", "15"}, OrgHelper.getSuitableViewId("15"));
        assertArrayEquals(new String[] {"bu", "16"}, OrgHelper.getSuitableViewId("bu"));
        // No match, and an empty input, both give two empty strings rather than null.
        assertArrayEquals(new String[] {"", ""}, OrgHelper.getSuitableViewId("nosuch"));
        assertArrayEquals(new String[] {"", ""}, OrgHelper.getSuitableViewId(""));
    }

    // J44: org patterns by id, with their pattern type
    @Test
    void orgPatterns() {
        TestSupport.insert("INSERT INTO t_org_pattern (fid, fnumber, fpatterntype) VALUES (9501, 'P1', '1'), (9502, 'P2', '2')");
        TestSupport.insert("INSERT INTO t_org_pattern_l (fid, flocaleid, fname) VALUES (9501, 'zh_CN', 'Company')");
        // Patterns are keyed by id as a string. 9502 has no localized row but is still returned
        // with its pattern type.
        assertEquals("Company", OrgHelper.getOrgPatternMap().get("9501").getName());
        assertEquals("2", OrgHelper.getOrgPatternMap().get("9502").getPatternType());
        Map<String, String> types = OrgHelper.getOrgPatternTypeMap();
        assertEquals("1", types.get("9501"));
        assertEquals(2, types.size());
    }
}
