/*
 * Tests the presets that write encryption schemes and their localised names to the base database.
 * The first test runs the licence scheme preset and its name preset twice and checks that they
 * create one row each and report nothing. The second test seeds an old standard scheme row and
 * checks that the standard presets set it aside and name each new scheme in every enabled
 * language. Rows are read back as joined strings through rows.
 */
package kd.bos.permission.cache.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.TestSupport;
import kd.bos.service.upgrade.UpgradeResult;

class EncryptionSchemeUpgradeUtilTest {
    /**
     * Runs a query on the base route and collects column 1 of each row in result order; a query
     * with no rows gives an empty list.
     */
    private static List<String> rows(String sql) {
        return DB.query(DBRoute.base, sql, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
            return list;
        });
    }

    // J90: preset the licence scheme and its name, twice
    @Test
    void presetCreatesTheSchemeAndItsNameOnce() {
        TestSupport.login(1L);
        TestSupport.clear("t_perm_encryptionscheme", "t_perm_encryptionscheme_l");
        StringBuilder info = new StringBuilder();
        // Two passes: the second must find the scheme and its name already present and add
        // nothing.
        for (int i = 0; i < 2; i++) {
            assertTrue(EncryptionSchemeUpgradeUtil.preset("licence_scheme", info));
            assertTrue(EncryptionSchemeLangUpgradeUtil.preset("licence_scheme", info));
        }
        // Neither pass writes any message to info.
        assertEquals("", info.toString());
        assertEquals(Collections.singletonList("licence_scheme AES/GCM/NoPadding 128"),
                rows("SELECT fnumber || ' ' || falgorithm || ' ' || flength FROM t_perm_encryptionscheme"));
        assertEquals(Collections.singletonList("zh_CN 许可价签默认加密方案"),
                rows("SELECT flocaleid || ' ' || fname FROM t_perm_encryptionscheme_l"));
    }

    // J90: the standard schemes replace the old fixed-id ones and get a name in every enabled language
    @Test
    void standardSchemesDiscardTheOldOnesAndNameEveryLanguage() {
        // Two languages are enabled, so each new standard scheme is expected to get a name in
        // both.
        System.setProperty("kd.inte.enabledLangs", "zh_CN,en_US");
        TestSupport.login(1L);
        TestSupport.clear("t_perm_encryptionscheme", "t_perm_encryptionscheme_l");
        // A pre-existing STANDARD-SM4-128 row with the ECB algorithm, which the standard preset is
        // expected to displace.
        TestSupport.insert("INSERT INTO t_perm_encryptionscheme (fid, fnumber, falgorithm, flength, fenable) VALUES (100001, 'STANDARD-SM4-128', 'SM4/ECB', '128', '1')");
        UpgradeResult result = new UpgradeResult();
        assertTrue(EncryptionSchemeStandardUpgradeUtil.preset(result, null));
        assertTrue(EncryptionSchemeStandardLangUpgradeUtil.preset(result, null));
        // The name preset runs twice, and the second run must add no extra names.
        assertTrue(EncryptionSchemeStandardLangUpgradeUtil.preset(result, null));

        // The old row is kept as STANDARD-SM4-128-DISPOSAL with fenable 2, while a new
        // STANDARD-SM4-128 row uses GCM. The name check below gives the disposal scheme no names.
        assertEquals(Arrays.asList("STANDARD-AES-256 AES/GCM/NoPadding 256 1", "STANDARD-SM4-128 SM4/GCM/NoPadding 128 1",
                        "STANDARD-SM4-128-DISPOSAL SM4/ECB 128 2"),
                rows("SELECT fnumber || ' ' || falgorithm || ' ' || flength || ' ' || fenable FROM t_perm_encryptionscheme ORDER BY fnumber"));
        assertEquals(Arrays.asList("STANDARD-AES-256 en_US Standard AES-256 Encryption Scheme", "STANDARD-AES-256 zh_CN 标准AES-256加密方案",
                        "STANDARD-SM4-128 en_US Standard SM4-128 Encryption Scheme", "STANDARD-SM4-128 zh_CN 标准SM4-128加密方案"),
                rows("SELECT s.fnumber || ' ' || l.flocaleid || ' ' || l.fname FROM t_perm_encryptionscheme_l l"
                        + " JOIN t_perm_encryptionscheme s ON s.fid = l.fid ORDER BY 1"));
    }
}
