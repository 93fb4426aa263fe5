/*
 * Tests the permission switches and limits that PermCommonUtil reads from three sources: the
 * permission app's parameter row, the old-admin and old-data-rule setting tables, and licence
 * system properties. saveParams replaces the parameter row with the given JSON and is also used by
 * other test classes, while DropsParams clears the parameters after each test. The first read
 * after a login is kept until the next login, so tests log in again after saveParams when the new
 * values must be seen. The old-admin switch stays cached until CacheMrg clears it.
 */
package kd.bos.permission.cache.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.license.LicenseServiceImpl;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.TestSupport;

public class PermCommonUtilSwitchTest {
    private static final String PERM_APP = "83bfebc8000037ac";

    /** Test classes that set switches drop them after each test, so that no other test sees them. */
    public interface DropsParams {
        @AfterEach
        default void dropParams() {
            TestSupport.clear("t_bas_sysparameter", "t_perm_oldadminenable", "t_perm_olddataruleenable");
        }
    }

    @AfterEach
    void dropSwitches() {
        // An empty anonymous implementation lets this class reuse the same cleanup without
        // implementing the interface.
        new DropsParams() { }.dropParams();
    }

    // The permission app's parameters (root org 0: no org structure, view type 15), replaced by this JSON.
    public static void saveParams(String json) {
        // Clearing t_org_structure as well removes any org structure. The console row ties the
        // parameter to PERM_APP and the bos_base_parameter form, and the parameter row sits under
        // org 0 with view type 15.
        TestSupport.clear("t_bas_sysparaconsole", "t_bas_sysparameter", "t_org_structure");
        TestSupport.insert("insert into t_bas_sysparaconsole (fid, fappid, fformid) values ('pc1', ?, 'bos_base_parameter')", PERM_APP);
        TestSupport.insert("insert into t_bas_sysparameter (fid, fparamid, forgid, fviewtypeid, fdata) values ('sp1', 'pc1', 0, '15', ?)", json);
    }

    // J66: permission switches & params
    @Test
    void switchesAndLimitsComeFromThePermissionAppParameters() {
        TestSupport.login(66001L);
        // Values may be JSON booleans or strings: the string "false" reads as off and "true" as
        // on.
        saveParams("{\"enablepermlog\":true,\"enableautomatch\":\"false\",\"authoritychangenotice\":\"true\",\"admin_level_limit\":12}");
        assertTrue(PermCommonUtil.isEnablePermLog());
        assertTrue(PermCommonUtil.isEnableAuthorityChangeNotice());
        assertFalse(PermCommonUtil.isEnableOverAllAutoMatch());
        // isenablesinglebizrole is absent from the JSON and reads as false.
        assertFalse(PermCommonUtil.isEnableSingleBizRole());
        assertNull(PermCommonUtil.getParameterFromCache("nosuchkey"));
        // The saved 12 comes back as 8, so the limit read here is held to 8.
        assertEquals(8, PermCommonUtil.getAdminLevelLimit());

        // Logging in again drops the values already read. With the rows cleared, the switch falls
        // back to off and the limit to 5.
        TestSupport.login(66001L);
        TestSupport.clear("t_bas_sysparaconsole", "t_bas_sysparameter");
        assertFalse(PermCommonUtil.isEnablePermLog());
        assertEquals(5, PermCommonUtil.getAdminLevelLimit());
    }

    // J66: a parameter is read once per request
    @Test
    void parametersAreReadOncePerRequest() {
        TestSupport.login(66002L);
        saveParams("{\"admin_level_limit\":3,\"enableforcedatarule\":true}");
        assertEquals(3, PermCommonUtil.getAdminLevelLimit());
        assertTrue(PermCommonUtil.isEnableForceUseDataRule());
        saveParams("{\"admin_level_limit\":6}");
        // The limit stays 3 because it was already read under this login. After the next login it
        // becomes 6, and enableforcedatarule, now absent, reads false.
        assertEquals(3, PermCommonUtil.getAdminLevelLimit());
        TestSupport.login(66002L);
        assertEquals(6, PermCommonUtil.getAdminLevelLimit());
        assertFalse(PermCommonUtil.isEnableForceUseDataRule());
    }

    // J66: the KMS public key is saved among the permission app's parameters
    @Test
    void kmsPublicKeyIsSavedBesideTheOtherParameters() {
        TestSupport.login(66003L);
        saveParams("{\"enablepermlog\":true}");
        // With no key saved, the result is the empty string, not null.
        assertEquals("", PermCommonUtil.getKmsPublicKey());
        PermCommonUtil.saveKmsPublicKey("PUBKEY-1");
        TestSupport.login(66003L);
        // After the next login the saved key is read back and enablepermlog is still on, so saving
        // the key kept the other parameters in the same row.
        assertEquals("PUBKEY-1", PermCommonUtil.getKmsPublicKey());
        assertTrue(PermCommonUtil.isEnablePermLog());
    }

    // J66: the system authority switch, when off, is on unless the base parameters name it
    @Test
    void sysAuthorityIsOnUnlessTheBaseParametersTurnItOff() {
        TestSupport.login(66004L);
        saveParams("{\"sysauthority\":true}");
        assertTrue(PermCommonUtil.isEnableSysAuthority());
        TestSupport.login(66004L);
        saveParams("{}");
        // Empty JSON still reads as on; only an explicit false, as below, turns the switch off.
        assertTrue(PermCommonUtil.isEnableSysAuthority());
        TestSupport.login(66004L);
        saveParams("{\"sysauthority\":false}");
        assertFalse(PermCommonUtil.isEnableSysAuthority());
    }

    // J66: the old-admin switch defaults to on and is cached until cleared
    @Test
    void oldAdminSwitchDefaultsOnAndIsCached() {
        TestSupport.login(66005L);
        TestSupport.clear("t_perm_oldadminenable");
        // With no settings row, the switch is on.
        assertTrue(PermCommonUtil.hasEnableOldAdmin());
        TestSupport.insert("insert into t_perm_oldadminenable (fid, fenable) values (1, '0')");
        // The row now says '0', but the cached true is still returned.
        assertTrue(PermCommonUtil.hasEnableOldAdmin());
        CacheMrg.clearHasEnableOldAdmin();
        // Once the cache is cleared, the '0' in the row is read and the switch is off.
        assertFalse(PermCommonUtil.hasEnableOldAdmin());
        assertFalse(PermCommonUtil.hasEnableOldAdmin(Collections.singletonMap("type4HasEnableOldAdmin", "BS_PERM_OTHER_100")));
        // The map names the cache type, and the result is stored there as the string "false" under
        // the key hasEnableOldAdmin.
        assertEquals("false", CacheMrg.getCache("BS_PERM_OTHER_100", "hasEnableOldAdmin"));
    }

    // J66: the data-rule switches and their defaults without a settings row
    @Test
    void dataRuleSwitchesHaveTheirOwnDefaults() {
        TestSupport.login(66006L);
        TestSupport.clear("t_perm_olddataruleenable");
        // With no settings row, the old data rule and the new model are on and property collapse
        // is off.
        assertTrue(PermCommonUtil.hasEnableOldDataRule());
        assertTrue(PermCommonUtil.hasEnableRoleDataRuleNewModel());
        assertFalse(PermCommonUtil.hasEnablePropCollapse());
        // Each column drives its own switch: fenable '0' turns the old data rule off, and the two
        // '1' columns turn the other switches on.
        TestSupport.insert("insert into t_perm_olddataruleenable (fid, fenable, fisnewmodel, fpropcollapse) values (1, '0', '1', '1')");
        assertFalse(PermCommonUtil.hasEnableOldDataRule());
        assertTrue(PermCommonUtil.hasEnableRoleDataRuleNewModel());
        assertTrue(PermCommonUtil.hasEnablePropCollapse());
        TestSupport.insert("update t_perm_olddataruleenable set fenable = '1', fisnewmodel = '0' where fid = 1");
        // The update is seen without clearing any cache or logging in again, unlike the old-admin
        // switch.
        assertTrue(PermCommonUtil.hasEnableOldDataRule());
        assertFalse(PermCommonUtil.hasEnableRoleDataRuleNewModel());
    }

    // J66: licence mode switches
    @Test
    void licenceModeDecidesProductAndSingleOrgSwitches() {
        try {
            System.setProperty(LicenseServiceImpl.MODE_TYPE, "2");
            System.setProperty(LicenseServiceImpl.SINGLE_ORG, "true");
            // Mode 2 counts as a galaxy product and enables the product setting, and the
            // single-org property is read as on.
            assertTrue(PermCommonUtil.isGalaxyProduct());
            assertTrue(PermCommonUtil.isEnableProductSetting());
            assertTrue(PermCommonUtil.isSingleOrg());
            System.setProperty(LicenseServiceImpl.MODE_TYPE, "4");
            // Mode 4 also counts as a galaxy product.
            assertTrue(PermCommonUtil.isGalaxyProduct());
            System.setProperty(LicenseServiceImpl.MODE_TYPE, "3");
            System.setProperty(LicenseServiceImpl.SINGLE_ORG, "false");
            // Mode 3 is neither a galaxy product nor enables the product setting.
            assertFalse(PermCommonUtil.isGalaxyProduct());
            assertFalse(PermCommonUtil.isEnableProductSetting());
            assertFalse(PermCommonUtil.isSingleOrg());
        } finally {
            // Clearing both properties in finally keeps them from reaching other tests even when
            // an assertion fails.
            System.clearProperty(LicenseServiceImpl.MODE_TYPE);
            System.clearProperty(LicenseServiceImpl.SINGLE_ORG);
        }
    }
}
