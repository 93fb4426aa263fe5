/*
 * Checks PermGrayHelper's gray app and form lookups against the apps from
 * AppHelperTest.fourApps(). The first test looks up apps with the system property
 * appgroup.grayUpgrade unset and then set, and clears it in a finally block. The second passes its
 * own gray list, which is searched alongside the app metadata.
 */
package kd.bos.permission.cache.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.AppInfo;
import kd.bos.form.FormConfig;

class PermGrayHelperTest {
    // J48: gray apps and forms come from the metadata service only during a gray upgrade
    @Test
    void grayAppsAndFormsDuringGrayUpgrade() {
        AppHelperTest.fourApps();
        // With the property unset, both the list and the lookup by number come back empty.
        assertTrue(PermGrayHelper.loadGrayAppInfoList().isEmpty());
        assertNull(PermGrayHelper.findGrayAppInfoByNum("g7a"));
        System.setProperty("appgroup.grayUpgrade", "true");
        try {
            assertTrue(PermGrayHelper.isGrayUpgrade());
            assertEquals("g7A", PermGrayHelper.findGrayAppInfoByNum("g7a").getId());
            assertEquals("g7b", PermGrayHelper.findGrayAppInfoById("g7B").getAppId());
            assertNull(PermGrayHelper.findGrayAppInfoByNum("g7none"));
            // An empty id gives null.
            assertNull(PermGrayHelper.findGrayAppInfoById(""));
        } finally {
            // Clearing in finally keeps a failed assertion from leaving gray mode on for later
            // tests.
            System.clearProperty("appgroup.grayUpgrade");
        }
        // Forms are read here with the property already cleared; an empty group name returns an
        // empty list.
        List<FormConfig> forms = PermGrayHelper.loadGrayFormConfigList("group1");
        FormConfig adminGroup = forms.stream().filter(f -> "perm_admingroup".equals(f.getEntityTypeId())).findFirst().get();
        assertEquals("base", adminGroup.getBizAppNumber());
        assertTrue(PermGrayHelper.loadGrayFormConfigList("").isEmpty());
    }

    // J48: an app missing from the app metadata is looked up in the given gray list by number or by id
    @Test
    void appMissingFromMetadataIsFoundInTheGrayList() {
        AppHelperTest.fourApps();
        AppInfo gray = new AppInfo("g7Z", "g7z", new LocaleString("Gray"), null, null, false);
        // A null entry in the list is passed over without failing.
        List<AppInfo> list = Arrays.asList(null, gray);
        // The same number returns the app with the flag true and null with it false.
        assertEquals(gray, PermGrayHelper.findGrayAppInfo("g7z", list, true));
        assertNull(PermGrayHelper.findGrayAppInfo("g7z", list, false));
        assertEquals(gray, PermGrayHelper.findGrayAppInfoById("g7Z", list));
        // g7a is not in the list but exists in the app metadata, so it is still found.
        assertEquals("g7A", PermGrayHelper.findGrayAppInfoByNum("g7a", list).getId());
        assertNull(PermGrayHelper.findGrayAppInfoByNum("g7z", null));
    }
}
