package kd.bos.permission.cache.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UpgradeDataRuleUtilTest {
    // J87: the old data-rule upgrade is retired: every mode reports done and writes nothing
    @Test
    void retiredUpgradeAlwaysSucceeds() throws Exception {
        StringBuilder info = new StringBuilder();
        assertTrue(UpgradeDataRuleUtil.forceUpgrade(info));
        assertTrue(UpgradeDataRuleUtil.upgrade(UpgradeDataRuleUtil.UPGRADE_MODE_AUTO, info));
        assertTrue(UpgradeDataRuleUtil.upgrade(-1, null));
        assertEquals("", info.toString());
    }
}
