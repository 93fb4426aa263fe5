/*
 * Tests the diff of two lists of user-group role dimensions, done once by the single-threaded
 * logCompare and once by the pooled logCompareMutiThread, each returning "del", "add" and "update"
 * lists. dim builds the records and dimIds reduces a result list to its dimension ids, so the two
 * compares can be checked against each other regardless of order.
 */
package kd.bos.permission.cache.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

class UgRoleDimTest {

    /**
     * The dim type is always "DIM_ORG", so records here differ only by group, role, dim id,
     * include-sub flag and name.
     */
    private static UgRoleDim dim(long usrGrp, String role, long dimId, String includeSub, String name) {
        UgRoleDim one = new UgRoleDim();
        one.setUsrGrpId(usrGrp);
        one.setRoleId(role);
        one.setDimId(dimId);
        one.setDimType("DIM_ORG");
        one.setIncludeSub(includeSub);
        one.setDimName(name);
        return one;
    }

    /**
     * Takes Object because the pooled compare returns Map<String, Object>; the casts to List and
     * UgRoleDim fail on anything else.
     */
    private static Set<Long> dimIds(Object list) {
        Set<Long> ids = new HashSet<>();
        for (Object o : (List<?>) list) {
            ids.add(((UgRoleDim) o).getDimId());
        }
        return ids;
    }

    // J74: removed and added group role dimensions; a changed name alone is no change
    @Test
    void logCompareSplitsDeletedAndAdded() {
        List<UgRoleDim> pre = Arrays.asList(dim(1, "r1", 10, "1", "A"), dim(1, "r1", 11, "1", "B"), dim(1, "r1", 12, "0", "C"));
        List<UgRoleDim> after = Arrays.asList(dim(1, "r1", 10, "1", "A renamed"), dim(1, "r1", 12, "1", "C"), dim(1, "r2", 13, "1", "D"));
        Map<String, List<UgRoleDim>> diff = UgRoleDim.logCompare(pre, after);
        // Dim 11 vanished and dim 12 changed its include-sub flag from "0" to "1", so 12 counts as
        // both deleted and added; dim 10 changed only its name and is in neither list, and dim 13
        // is new under role r2.
        assertEquals(new HashSet<>(Arrays.asList(11L, 12L)), dimIds(diff.get("del")));
        assertEquals(new HashSet<>(Arrays.asList(12L, 13L)), dimIds(diff.get("add")));
        assertTrue(diff.get("update").isEmpty());
        // A null previous list counts as empty, so all three records are additions.
        assertEquals(3, UgRoleDim.logCompare(null, pre).get("add").size());
    }

    // J74: the pooled compare over many dimensions gives the same diff as the plain one; its edge cases
    @Test
    void multiThreadCompareOverSeveralBatches() {
        List<UgRoleDim> pre = new ArrayList<>();
        List<UgRoleDim> after = new ArrayList<>();
        // Of 40 previous dims, those with i divisible by 3 (3, 6, ..., 39, thirteen of them) are
        // left out of after, giving 13 deletions.
        for (long i = 1; i <= 40; i++) {
            pre.add(dim(2, "r1", i, "1", "n" + i));
            if (i % 3 != 0) {
                after.add(dim(2, "r1", i, "1", "n" + i));
            }
        }
        // Ten new dims, 41 to 50, give 10 additions.
        for (long i = 41; i <= 50; i++) {
            after.add(dim(2, "r1", i, "0", "n" + i));
        }
        Map<String, Object> diff = UgRoleDim.logCompareMutiThread(pre, after);
        Map<String, List<UgRoleDim>> plain = UgRoleDim.logCompare(pre, after);
        assertEquals(13, ((List<?>) diff.get("del")).size());
        assertEquals(dimIds(plain.get("del")), dimIds(diff.get("del")));
        assertEquals(dimIds(plain.get("add")), dimIds(diff.get("add")));
        assertEquals(10, ((List<?>) diff.get("add")).size());
        assertTrue(((List<?>) diff.get("update")).isEmpty());
        // empty inputs give three empty lists; a null record fails the whole compare
        diff = UgRoleDim.logCompareMutiThread(Collections.emptyList(), Collections.emptyList());
        assertEquals(3, diff.size());
        assertTrue(((List<?>) diff.get("del")).isEmpty());
        // A single null record in the previous list makes the pooled compare throw KDBizException
        // rather than skip it.
        assertThrows(KDBizException.class,
                () -> UgRoleDim.logCompareMutiThread(Arrays.asList(dim(1, "r", 1, "1", "a"), null), Collections.emptyList()));
    }
}
