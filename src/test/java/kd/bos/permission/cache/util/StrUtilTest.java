/*
 * Checks that StrUtil.compress and uncompress round-trip text and how they handle empty, null and
 * foreign input. It also checks ListUtil's even splitting and SQL literal lists, and
 * PermVerifyUtil.getExistMapByNum against t_perm_role. The last test logs in and seeds one enabled
 * role, so that one asked number exists and one does not.
 */
package kd.bos.permission.cache.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.permission.cache.TestSupport;

class StrUtilTest {
    // J78: compress and uncompress give the text back
    @Test
    void compressThenUncompressGivesTheTextBack() {
        // Chinese mixed with ASCII checks that multi-byte characters survive the round trip.
        String text = "权限缓存 permission cache, 管理员组 [1,2,3]";
        String packed = StrUtil.compress(text);
        assertEquals(text, StrUtil.uncompress(packed));
        // Empty compresses to empty, and null uncompresses to null.
        assertEquals("", StrUtil.compress(""));
        assertNull(StrUtil.uncompress(null));
    }

    // J78: uncompress of text that is not such a string fails
    @Test
    void uncompressOfTextThatIsNotGzipBase64Fails() {
        assertThrows(KDBizException.class, () -> StrUtil.uncompress("not a compressed string"));
    }

    // J78: the first size % n parts get one more element; quotes are escaped in SQL lists
    @Test
    void averageAssignAndSqlList() {
        // 7 % 3 = 1, so the first part takes 3 and the rest 2: [1,2,3], [4,5], [6,7].
        List<List<Integer>> parts = ListUtil.averageAssign(Arrays.asList(1, 2, 3, 4, 5, 6, 7), 3);
        assertEquals(Arrays.asList(3, 2, 2), parts.stream().map(List::size).collect(Collectors.toList()));
        assertEquals(Arrays.asList(4, 5), parts.get(1));
        // Each value is quoted and comma-joined, and o'k becomes 'o''k'.
        assertEquals("'a','o''k'", ListUtil.getSqlList(Arrays.asList("a", "o'k")));
    }

    // J78: which numbers of a basedata entity exist
    @Test
    void existMapByNumber() {
        TestSupport.login(1L);
        TestSupport.clear("t_perm_role");
        TestSupport.insert("INSERT INTO t_perm_role (fid, fnumber, fenable) VALUES ('r1', 'clerk', '1')");
        Map<String, Boolean> expected = new HashMap<>();
        expected.put("clerk", true);
        expected.put("nobody", false);
        // Every asked number gets a key, true only if a role row has that fnumber; an empty entity
        // name gives an empty map, and demo_orgbill throws KDBizException.
        assertEquals(expected, PermVerifyUtil.getExistMapByNum("perm_role", new HashSet<>(Arrays.asList("clerk", "nobody"))));
        assertEquals(new HashMap<>(), PermVerifyUtil.getExistMapByNum("", new HashSet<>(Arrays.asList("clerk"))));
        assertThrows(KDBizException.class, () -> PermVerifyUtil.getExistMapByNum("demo_orgbill", new HashSet<>(Arrays.asList("x"))));
    }
}
