package kd.bos.permission.cache.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.TestSupport;

class EncryptionSchemeUpgradeUtilTest {
    @Test
    void presetCreatesTheSchemeOnceAndKeepsIt() {
        TestSupport.login(1L);
        TestSupport.clear("t_perm_encryptionscheme");
        StringBuilder info = new StringBuilder();
        assertTrue(EncryptionSchemeUpgradeUtil.preset("licence_scheme", info));
        assertTrue(EncryptionSchemeUpgradeUtil.preset("licence_scheme", info));
        assertEquals("", info.toString());
        List<String> rows = DB.query(DBRoute.base, "SELECT falgorithm, flength FROM t_perm_encryptionscheme WHERE fnumber = ?",
                new Object[]{"licence_scheme"}, rs -> {
                    List<String> list = new java.util.ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getString(1) + "/" + rs.getString(2));
                    }
                    return list;
                });
        assertEquals(java.util.Collections.singletonList("AES/GCM/NoPadding/128"), rows);
    }
}
