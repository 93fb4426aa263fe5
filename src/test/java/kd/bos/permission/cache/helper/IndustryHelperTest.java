/*
 * Checks IndustryHelper.getAllIndustryInfo against the industry table and its localized-name
 * table, first with both emptied and then with two seeded industries, one of them named in two
 * locales.
 */
package kd.bos.permission.cache.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.permission.cache.TestSupport;

class IndustryHelperTest {
    // J44: every industry's id and name in the user's language
    @Test
    void allIndustryInfo() {
        TestSupport.login(9007L);
        TestSupport.clear("t_meta_industry", "t_meta_industry_l");
        // With both tables cleared, the helper is expected to return an empty map rather than
        // null.
        assertTrue(IndustryHelper.getAllIndustryInfo().isEmpty());
        TestSupport.insert("INSERT INTO t_meta_industry (fid, fnumber) VALUES (9701, 'I1'), (9702, 'I2')");
        TestSupport.insert("INSERT INTO t_meta_industry_l (fid, flocaleid, fname) VALUES (9701, 'zh_CN', 'Retail'), (9702, 'zh_CN', 'Mining'), (9702, 'en_US', 'Mining EN')");
        // The login is repeated after seeding. The expected map holds only the zh_CN names, so
        // 9702 maps to Mining and its en_US row plays no part.
        TestSupport.login(9007L);
        Map<Long, String> expected = new HashMap<>();
        expected.put(9701L, "Retail");
        expected.put(9702L, "Mining");
        assertEquals(expected, IndustryHelper.getAllIndustryInfo());
    }
}
