/*
 * Tests PermCommonUtil's user checks (which users are robots, whether a user is enabled, whether a
 * user counts as a cosmic user) and the user-type names it builds from t_sec_usertype and its
 * localized names. userType() writes a type together with its zh_CN name. The name lookups by id
 * string and the combo keep only enabled types.
 */
package kd.bos.permission.cache.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboEdit;
import kd.bos.permission.cache.TestSupport;

class PermCommonUtilUserTypeTest {
    private static void userType(String id, String number, String name, String enable, String preset) {
        TestSupport.insert("insert into t_sec_usertype (fid, fnumber, fenable, fispreset) values (?, ?, ?, ?)", id, number, enable, preset);
        TestSupport.insert("insert into t_sec_usertype_l (fid, flocaleid, fname) values (?, 'zh_CN', ?)", id, name);
    }

    // J62: robot/enabled/cosmic & user-type checks
    @Test
    void robotsAndDisabledUsersAreRefused() {
        TestSupport.login(62001L);
        TestSupport.clear("t_sec_usertypes", "t_sec_user");
        // User 62001 holds types '6' and '1', user 62002 holds only '1', and user 62003 holds only
        // '6'.
        TestSupport.insert("insert into t_sec_usertypes (fid, fbasedataid) values (62001, '6'), (62001, '1'), (62002, '1'), (62003, '6')");
        TestSupport.insert("insert into t_sec_user (fid, fenable, fnumber) values (62001, '1', 'u1'), (62002, '0', 'u2')");
        // The users holding type '6' come back, including 62001 even though it also holds type
        // '1'.
        assertEquals(new HashSet<>(Arrays.asList(62001L, 62003L)), new HashSet<>(PermCommonUtil.getRobotIds()));
        // For a user in that set the check throws, with the given text as the message; for 62002
        // it returns quietly.
        assertEquals("robot", assertThrows(KDBizException.class, () -> PermCommonUtil.checkRobots(62003L, "robot")).getMessage());
        PermCommonUtil.checkRobots(62002L, "robot");

        PermCommonUtil.checkUserEnable(62001L, "disabled");
        // User 62002 has fenable '0', so the check throws with the given message; the enabled
        // 62001 passes.
        assertEquals("disabled", assertThrows(KDBizException.class, () -> PermCommonUtil.checkUserEnable(62002L, "disabled")).getMessage());
        assertTrue(PermCommonUtil.isCosmicUser(10L));
        assertFalse(PermCommonUtil.isCosmicUser(62001L));
    }

    // J62: user-type names come from the enabled user types, presets first
    @Test
    void userTypeNamesComeFromEnabledTypesOnly() {
        TestSupport.login(62004L);
        TestSupport.clear("t_sec_usertype", "t_sec_usertype_l");
        userType("6", "b06", "Robot", "1", "0");
        userType("1", "a01", "Staff", "1", "1");
        userType("2", "a02", "Guest", "1", "0");
        userType("7", "a07", "Old", "0", "0");
        // Type 7 is disabled, which leaves three entries.
        assertEquals(3, PermCommonUtil.getBosUserTypeMap().size());
        // The id string is split on commas. The assertions expect spaces to be ignored, empty
        // parts and the repeated 1 to add nothing, and disabled 7 to be dropped, leaving Staff and
        // Robot.
        assertEquals(new HashSet<>(Arrays.asList("Staff", "Robot")), PermCommonUtil.getUserTypeNameSetByIdStr("1, 7,,6,1"));
        // An id string naming only a disabled type gives the empty string.
        assertEquals("", PermCommonUtil.getUserTypeNameStrByIdStr("7"));
        assertEquals("Guest", PermCommonUtil.getUserTypeNameStrByIdStr("2"));
        assertTrue(PermCommonUtil.getUserTypeNameSetByIdStr("").isEmpty());

        ComboEdit combo = new ComboEdit();
        PermCommonUtil.buildUserTypeMulCombo(combo);
        List<String> values = combo.getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList());
        // The preset type 1 comes first, then 2 and 6; disabled type 7 is absent.
        assertEquals(Arrays.asList("1", "2", "6"), values);
        // The caption is the type's localized name.
        assertEquals("Staff", combo.getComboItems().get(0).getCaption().toString());
    }
}
