package kd.bos.permission.cache.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

class StrUtilTest {
    @Test
    void compressThenUncompressGivesTheTextBack() {
        String text = "权限缓存 permission cache, 管理员组 [1,2,3]";
        String packed = StrUtil.compress(text);
        assertEquals(text, StrUtil.uncompress(packed));
        assertEquals("", StrUtil.compress(""));
        assertNull(StrUtil.uncompress(null));
    }

    @Test
    void uncompressOfTextThatIsNotGzipBase64Fails() {
        assertThrows(KDBizException.class, () -> StrUtil.uncompress("not a compressed string"));
    }
}
