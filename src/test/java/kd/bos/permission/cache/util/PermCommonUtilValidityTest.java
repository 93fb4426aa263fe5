/*
 * Checks the validity-time helpers of PermCommonUtil against a fixed instant T0. at() builds
 * instants a given number of seconds away from T0, so each boundary case is exact. The tests cover
 * whether an instant lies inside or after a start/end window, and the seconds of cache life left
 * before an end. They also cover the default end time, millisecond trimming, overlap of two
 * ranges, and the rule violations listed by checkValidateTime.
 */
package kd.bos.permission.cache.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.TestSupport;

class PermCommonUtilValidityTest implements PermCommonUtilSwitchTest.DropsParams {
    /**
     * Whole seconds since the epoch (millisecond part 0), which the getTime() % 1000 checks below
     * rely on.
     */
    private static final Date T0 = new Date(1_700_000_000_000L);

    /**
     * Negative values give earlier instants: at(-10) is 10 000 ms before T0.
     */
    private static Date at(long secondsFromT0) {
        return new Date(T0.getTime() + secondsFromT0 * 1000L);
    }

    // J68: validity-time arithmetic
    @Test
    void validityWindowIsOpenOnBothEndsAndExpiryOnlyLooksAtTheEnd() {
        // The window excludes both ends: a start or end equal to T0 does not contain T0.
        assertTrue(PermCommonUtil.isInValidateTime(T0, at(-10), at(10)));
        assertFalse(PermCommonUtil.isInValidateTime(T0, T0, at(10)));
        assertFalse(PermCommonUtil.isInValidateTime(T0, at(-10), T0));
        // A null bound leaves that side open, but a start after T0 still fails with no end.
        assertTrue(PermCommonUtil.isInValidateTime(T0, null, at(1)));
        assertFalse(PermCommonUtil.isInValidateTime(T0, at(1), null));
        assertTrue(PermCommonUtil.isInValidateTime(T0, null, null));

        // Only the end matters: an end equal to T0 is not expired, a null end never expires, and a
        // null start changes nothing.
        assertTrue(PermCommonUtil.isExpireTime(T0, at(-20), at(-1)));
        assertFalse(PermCommonUtil.isExpireTime(T0, at(5), T0));
        assertFalse(PermCommonUtil.isExpireTime(T0, at(-20), null));
        assertTrue(PermCommonUtil.isExpireTime(T0, null, at(-1)));
        // This overload compares against the real clock, so the end is put an hour past the
        // current time.
        assertTrue(PermCommonUtil.isInValidateTime(at(-3600), new Date(System.currentTimeMillis() + 3_600_000L)));
    }

    // J68: validity-time arithmetic
    @Test
    void remainingSecondsAreCappedAtTheCacheExpiry() {
        int max = CacheMrg.getExpireTime();
        // 90.5 s remain and the result is 90, so partial seconds are dropped.
        assertEquals(90, PermCommonUtil.calcRemainExpireTime(T0, new Date(T0.getTime() + 90_500L)));
        // Remaining time above the cache expiry, past, zero, or from a null end in the
        // one-argument form all give max.
        assertEquals(max, PermCommonUtil.calcRemainExpireTime(T0, at(max + 1L)));
        assertEquals(max, PermCommonUtil.calcRemainExpireTime(T0, at(-1)));
        assertEquals(max, PermCommonUtil.calcRemainExpireTime(T0, T0));
        assertEquals(max, PermCommonUtil.calcRemainExpireTime(null));
    }

    // J68: validity-time arithmetic
    @Test
    void defaultEndTimeIsTheLastSecondOf2999() {
        Date end = PermCommonUtil.getDefaultEndTime();
        Calendar c = Calendar.getInstance();
        c.setTime(end);
        assertEquals(2999, c.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, c.get(Calendar.MONTH));
        assertEquals(31, c.get(Calendar.DAY_OF_MONTH));
        // 23*3600 + 59*60 + 59 = 86 399 seconds after midnight.
        assertEquals(23 * 3600 + 59 * 60 + 59, c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND));
        assertTrue(c.get(Calendar.MILLISECOND) <= 500);
        // With T0 on a whole second, a millisecond part of 700 comes back as 200, while exactly
        // 500 is kept.
        assertEquals(200, PermCommonUtil.processDateMilSecPart(new Date(T0.getTime() + 700)).getTime() % 1000);
        assertEquals(500, PermCommonUtil.processDateMilSecPart(new Date(T0.getTime() + 500)).getTime() % 1000);
    }

    // J68: validity-time arithmetic
    @Test
    void timeRangesCrossOnlyWhenTheyOverlapStrictly() {
        assertTrue(PermCommonUtil.isTimeCross(at(0), at(10), at(5), at(20)));
        assertTrue(PermCommonUtil.isTimeCross(at(5), at(20), at(0), at(10)));
        assertTrue(PermCommonUtil.isTimeCross(at(0), at(30), at(5), at(10)));
        assertTrue(PermCommonUtil.isTimeCross(at(0), at(10), at(0), at(10)));
        // Ranges that only touch at 10 s do not cross.
        assertFalse(PermCommonUtil.isTimeCross(at(0), at(10), at(10), at(20)));
        assertFalse(PermCommonUtil.isTimeCross(at(0), at(10), at(11), at(20)));

        // Start must be strictly before end; equal instants or a null start are refused.
        assertTrue(PermCommonUtil.isValidateTimeInput(at(0), at(1)));
        assertFalse(PermCommonUtil.isValidateTimeInput(at(1), at(1)));
        assertFalse(PermCommonUtil.isValidateTimeInput(null, at(1)));
    }

    // J68: validity-time arithmetic
    @Test
    void checkValidateTimeListsEveryBrokenRuleWhenEnabled() {
        // -2.3e12 ms is about 72.9 years before the epoch and 3.3e13 ms about 1045.7 years after
        // it, giving two messages.
        Date before1900 = new Date(-2_300_000_000_000L);
        Date after2999 = new Date(33_000_000_000_000L);
        Map<String, Object> on = new HashMap<>();
        on.put("enableValidateTime", true);
        assertEquals(2, PermCommonUtil.checkValidateTime(before1900, after2999, on).size());
        // Start 5 s and end 1 s after T0 give two messages, the first containing the current-time
        // wording.
        List<String> past = PermCommonUtil.checkValidateTime(at(5), at(1), on);
        assertEquals(2, past.size());
        assertTrue(past.get(0).contains("当前时间"));
        Date future = new Date(System.currentTimeMillis() + 3_600_000L);
        assertTrue(PermCommonUtil.checkValidateTime(T0, future, on).isEmpty());
        // With the flag false nothing is checked.
        on.put("enableValidateTime", false);
        assertTrue(PermCommonUtil.checkValidateTime(at(5), at(1), on).isEmpty());
    }

    // J68: validity-time arithmetic (no flag given: the system parameter decides)
    @Test
    void checkValidateTimeFallsBackToTheSystemParameter() {
        TestSupport.login(68001L);
        PermCommonUtilSwitchTest.saveParams("{\"enablepermvalidatetime\":true}");
        // The empty map has no flag, so the saved enablepermvalidatetime value decides: two
        // messages when true, none when absent.
        assertEquals(2, PermCommonUtil.checkValidateTime(at(5), at(1), Collections.emptyMap()).size());
        TestSupport.login(68001L);
        PermCommonUtilSwitchTest.saveParams("{}");
        assertTrue(PermCommonUtil.checkValidateTime(at(5), at(1), Collections.emptyMap()).isEmpty());
    }
}
