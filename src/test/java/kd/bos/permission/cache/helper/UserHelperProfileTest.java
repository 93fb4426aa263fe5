/*
 * Tests the UserHelper lookups for user profiles, jobs, types and the user picker, against three
 * users that users() rewrites before each test while logged in as 851. Profiles join t_sec_user
 * with the zh_CN names. Types come from t_sec_usertypes with their localized names. Jobs come from
 * t_sec_userposition with an optional localized position. Unknown ids are left out of lists and
 * maps, while a user with no types still gets an entry with an empty set.
 */
package kd.bos.permission.cache.helper;

import static com.google.common.collect.ImmutableMap.of;
import static com.google.common.collect.Sets.newHashSet;
import static kd.bos.permission.cache.helper.PermBusiRoleHelperTest.strs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.cache.helper.callable.GetUserByIds;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.model.perm.user.PermUser;

class UserHelperProfileTest {

    // Users 851 (Ann, locked, disabled by 852), 852 (Bob, forbidden, off), 853 (Cid, type '2'); 851 and 852 have
    // types 't1' and 't2'. 851 works in department 1 (main job, localized position) and 2 (part time), 852 part time only.
    static void users() {
        TestSupport.login(851L);
        TestSupport.clear("t_sec_user", "t_sec_user_l", "t_sec_usertypes", "t_sec_usertype", "t_sec_usertype_l", "t_sec_userposition", "t_sec_userposition_l");
        // 851 is locked and was disabled by 852 at a set time; 852 is disabled and forbidden; 853
        // has user type '2' and no flags.
        TestSupport.insert("INSERT INTO t_sec_user (fid, fnumber, ftruename, fenable, fphone, femail, fusername, fislocked, fisforbidden, fuserdisablerid,"
                + " fuserdisabletime, fusertype) VALUES (851, 'ann', 'Ann', '1', '111', 'a@x', 'ann1', '1', '0', 852, '2024-01-02 03:04:05', '1'),"
                + " (852, 'bob', 'Bob', '0', NULL, NULL, 'bob1', '0', '1', NULL, NULL, '1'), (853, 'cid', 'Cid', '1', NULL, NULL, 'cid1', NULL, NULL, NULL, NULL, '2')");
        TestSupport.insert("INSERT INTO t_sec_user_l (fid, flocaleid, ftruename) VALUES (851, 'zh_CN', 'Ann zh'), (852, 'zh_CN', 'Bob zh'), (853, 'zh_CN', 'Cid zh')");
        TestSupport.insert("INSERT INTO t_sec_usertype (fid, fnumber) VALUES ('t1', 'T1'), ('t2', 'T2')");
        TestSupport.insert("INSERT INTO t_sec_usertype_l (fid, flocaleid, fname) VALUES ('t1', 'zh_CN', 'Staff'), ('t2', 'zh_CN', 'Admin')");
        TestSupport.insert("INSERT INTO t_sec_usertypes (fid, fbasedataid) VALUES (851, 't1'), (851, 't2'), (852, 't1')");
        TestSupport.insert("INSERT INTO t_sec_userposition (fid, fentryid, fdptid, fispartjob, fposition) VALUES (851, 8511, 1, '0', 'Clerk'),"
                + " (851, 8512, 2, '1', 'Helper'), (852, 8521, 3, '1', 'Guard')");
        // The zh_CN position of entry 8512 is a single blank, and 852's entry has no zh_CN row at
        // all.
        TestSupport.insert("INSERT INTO t_sec_userposition_l (fentryid, flocaleid, fposition) VALUES (8511, 'zh_CN', 'Clerk zh'), (8512, 'zh_CN', ' ')");
    }

    // J58: user profiles by id, with flags, disabler and disable time
    @Test
    void userProfiles() throws Exception {
        users();
        // 859 has no user row, so it is left out of the list.
        List<User> list = UserHelper.getUserListBySet(newHashSet(851L, 852L, 859L), "zh_CN");
        Map<Long, User> byId = list.stream().collect(Collectors.toMap(User::getFid, x -> x));
        assertEquals(newHashSet(851L, 852L), byId.keySet());
        User ann = byId.get(851L);
        // The true name comes from the zh_CN row and the other fields from t_sec_user; the
        // disabler id is 852.
        assertEquals("Ann zh|ann|111|a@x|ann1|1|0|852", String.join("|", ann.getFtruename(), ann.getFnumber(), ann.getFphone(), ann.getFemail(),
                ann.getFusername(), ann.getFislocked(), ann.getFisforbidden(), String.valueOf(ann.getFuserdisablerid())));
        assertEquals(Timestamp.valueOf("2024-01-02 03:04:05"), ann.getFuserdisabletime());
        assertEquals("0|1", byId.get(852L).getFislocked() + "|" + byId.get(852L).getFisforbidden());
        // 852 has no disable time, so it reads as null.
        assertNull(byId.get(852L).getFuserdisabletime());
        assertTrue(UserHelper.getUserListBySet(null, "zh_CN").isEmpty());
        Map<Long, User> map = UserHelper.getUserInfoMapByIds(newHashSet(853L), "zh_CN", true);
        // Passing true fills the localized name holder, whose locale value is the zh_CN name.
        assertEquals("Cid zh", map.get(853L).getFtruenameLv().getLocaleValue());
        // Only 852 is forbidden, and it is mapped to its localized name.
        assertEquals(Collections.singletonMap(852L, "Bob zh"), UserHelper.getForbiddeName(list));
        CountDownLatch latch = new CountDownLatch(1);
        // The callable loads the users and counts the latch down, so a caller can wait on it.
        assertEquals(1, ((List<User>) new GetUserByIds(newHashSet(853L), latch, "zh_CN").call()).size());
        assertEquals(0, latch.getCount());
    }

    // J58: department and position of users: all positions or the main job only, localized when set
    @Test
    void positions() {
        users();
        Map<Long, User> main = UserHelper.getUPIFullJobMapByIds(newHashSet(851L, 852L), "zh_CN");
        // 851's main job is in department 1, with the zh_CN position in place of 'Clerk' and a
        // part-time flag of '0'.
        assertEquals("1|Clerk zh|0", main.get(851L).getDpId() + "|" + main.get(851L).getPosition() + "|" + main.get(851L).getFispartjob());
        // 852 holds only a part-time job, so the main-job map has no entry for it.
        assertEquals(1, main.size());
        Map<Long, User> any = UserHelper.getUserPositionInfoMapByIds(newHashSet(852L), "zh_CN");
        // The any-job lookup takes 852's part-time post; with no zh_CN row, the base 'Guard' is
        // used.
        assertEquals("3|Guard|8521", any.get(852L).getDpId() + "|" + any.get(852L).getPosition() + "|" + any.get(852L).getPositionEntryId());
        // After 851's main job is removed, its part-time post remains; the blank zh_CN value gives
        // way to the base 'Helper', and the main-job lookup now finds nothing.
        TestSupport.insert("DELETE FROM t_sec_userposition WHERE fentryid = 8511");
        assertEquals("Helper", UserHelper.getUserPositionInfoMapByIds(newHashSet(851L), "zh_CN").get(851L).getPosition());
        assertTrue(UserHelper.getUPIFullJobMapByIds(newHashSet(851L), "zh_CN").isEmpty());
    }

    // J58: user objects, types, enable flags, counts and lookups by id, number or name
    @Test
    void userLookups() {
        users();
        Map<Object, DynamicObject> dyn = UserHelper.getUserDynMap(newHashSet(851L, 853L));
        assertEquals(newHashSet(851L, 853L), dyn.keySet());
        // The two type names are joined with a full-width semicolon, in either order.
        assertTrue(newHashSet("Staff；Admin", "Admin；Staff").contains(UserHelper.getUserTypesStr(dyn.get(851L))));
        // A user without types yields an empty string.
        assertEquals("", UserHelper.getUserTypesStr(dyn.get(853L)));
        // 853 has no types but still gets an entry with an empty set.
        assertEquals(of(851L, newHashSet("t1", "t2"), 852L, newHashSet("t1"), 853L, newHashSet()), UserHelper.getUserTypeMap(newHashSet(851L, 852L, 853L)));
        // 859 is unknown and gets no entry; 852, stored with fenable '0', maps to false.
        assertEquals(of(851L, true, 852L, false), UserHelper.getUserEnableMap(newHashSet(851L, 852L, 859L)));
        // The enabled users are 851 and 853; a set in the second argument removes those ids from
        // the result.
        assertEquals(newHashSet(851L, 853L), UserHelper.getUserIdSet("1", null));
        assertEquals(newHashSet(851L), UserHelper.getUserIdSet("1", newHashSet(853L)));
        // With 851 in the set, the count is 2 of the three users.
        assertEquals(2L, UserHelper.getUserCount(null, newHashSet(851L)));
        assertEquals(newHashSet("853"), strs(UserHelper.getUserMap(newHashSet("Cid zh"), "name").get("Cid zh"), x -> "" + x.getFid()));
        // By id, the keys are the given strings, and 859 is left out.
        assertEquals(newHashSet("851", "852"), UserHelper.getUserMap(newHashSet("851", "852", "859"), "id").keySet());
        // By number, 'bob' is matched and the localized name is returned.
        assertEquals(newHashSet("Bob zh"), strs(UserHelper.getUserMap(newHashSet("bob"), "number").get("bob"), User::getFtruename));
    }

    // J58: user picker filters: exclusions (and self), enable and forbidden flags, user types, admin range
    @Test
    void userPicker() {
        users();
        // While logged in as 851, with the fifth flag on and {"1"} as the sixth argument, only Cid
        // is offered.
        assertEquals(newHashSet("Cid zh"), strs(UserHelper.getF7Users(false, null, null, null, true, newHashSet("1"), null, null), PermUser::getName));
        // 853 is excluded by id, and {"1"} in the seventh place leaves only 852.
        assertEquals(newHashSet("852"), strs(UserHelper.getF7Users(false, null, null, newHashSet(853L), false, null, newHashSet("1"), null), x -> "" + x.getId()));
        // Excluding 852, with the fifth flag on and {"1"} in the last place, leaves only 853.
        assertEquals(newHashSet("853"), strs(UserHelper.getF7Users(false, null, null, newHashSet(852L), true, null, null, newHashSet("1")), x -> "" + x.getId()));
        // With the fifth flag off and no filter sets, nothing is offered.
        assertTrue(UserHelper.getF7Users(false, null, null, null, false, null, null, null).isEmpty());
        assertTrue(UserHelper.getF7Users(true, Boolean.TRUE, "x", null, false, newHashSet("1"), null, null).isEmpty());
        // The filter builder yields a list of one filter for these arguments.
        assertEquals(1, UserHelper.getUserF7QfilterList(false, null, null, null, true, null, null, null).size());
    }
}
