/*
 * Tests how system-cloud apps are listed and how app cloud membership is decided, using four app
 * rows whose cloud id, type and master id differ. The listings are checked by their fixed trailing
 * ids or numbers and by which test apps appear. The flags choose numbers over ids, append two more
 * base-service numbers, or include extension apps. The two string variants join the same lists
 * with commas, the SQL form with quotes around each entry.
 */
package kd.bos.permission.cache.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.cache.util.PermCommonUtil;

class AdminSchemeHelperSysAppTest {
    /**
     * Cloud id given to sapp1 and sapp3. isInSysCloud later accepts sapp3 by it.
     */
    private static final String SYS_CLOUD = "83bfebc800000bac";

    @BeforeEach
    void setUp() {
        TestSupport.login(2801L);
        TestSupport.insert("DELETE FROM t_meta_bizapp WHERE fid IN ('sapp1', 'sappx', 'sapp3', 'hrapp')");
        PermCommonUtil.isInSysCloud("83bfebc8000037ac"); // the metadata's apps are stored on first use
        // sapp1 is a type 0 app in that cloud. sappx is a type 2 app in another cloud whose master
        // is sapp1. sapp3 is type 1 in the same cloud, and hrapp is type 0 in a third cloud.
        app("sapp1", "sys1", SYS_CLOUD, "0", "sapp1");
        app("sappx", "sys1ext", "other", "2", "sapp1");
        app("sapp3", "sys3", SYS_CLOUD, "1", "sapp3");
        app("hrapp", "hr1", "0PEIU203SX4Y", "0", "hrapp");
    }

    private static void app(String id, String number, String cloud, String type, String master) {
        TestSupport.insert("INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, ftype, fmasterid) VALUES (?, ?, ?, ?, ?)", id, number,
                cloud, type, master);
    }

    private static List<String> tail(List<String> list, int n) {
        // Takes the last n entries. The list must hold at least n, or subList throws
        // IndexOutOfBoundsException.
        return list.subList(list.size() - n, list.size());
    }

    // J28: the system cloud's own apps (type 0) followed by the fixed base service apps, as ids or numbers
    @Test
    void systemCloudApps() {
        List<String> ids = AdminSchemeHelper.queryAllSysApp(false, false);
        assertTrue(ids.contains("sapp1"));
        // Only type 0 apps of the system cloud are listed. Type 1 sapp3, the other-cloud hrapp and
        // the extension sappx are all left out.
        assertFalse(ids.contains("sapp3") || ids.contains("hrapp") || ids.contains("sappx"));
        assertEquals(Arrays.asList("83bfebc8000037ac", "0XWTKVOQW+ML", "18XR3MJ0W0ET", "3CB4=UTSOT52"), tail(ids, 4));
        // The first flag switches to numbers. The second appends "basedata" and "ladder" after the
        // four shared base-service numbers.
        assertEquals(Arrays.asList("base", "secm", "cts", "customize", "basedata", "ladder"),
                tail(AdminSchemeHelper.queryAllSysApp(true, true), 6));
        assertTrue(AdminSchemeHelper.queryAllSysApp(true, true).contains("sys1"));
        assertEquals(tail(PermCommonUtil.getSysCloudApp(), 2), Arrays.asList("0efa1992000000ac", "15=QTSHP67U2"));
        assertEquals(Arrays.asList("base", "secm", "cts", "customize"), AdminSchemeHelper.getSysAppInBaseServCloud(true, false));

        // The third flag pulls in sappx, whose master is sapp1, when listing ids. The numbers list
        // still lacks sys1ext.
        assertTrue(AdminSchemeHelper.queryAllSysApp(false, false, true).contains("sappx"));
        assertFalse(AdminSchemeHelper.queryAllSysApp(true, false, true).contains("sys1ext"));
        String sqlStr = AdminSchemeHelper.queryAllSysAppSqlStr(false, true);
        // Ids are quoted and comma-joined, ending with the same two ids that getSysCloudApp ends
        // with.
        assertTrue(sqlStr.contains("'sapp1',") && sqlStr.endsWith("'0efa1992000000ac','15=QTSHP67U2'"));
        String numbers = AdminSchemeHelper.queryAllSysAppStr(true, false);
        // Numbers are joined with commas and no quotes.
        assertTrue(numbers.contains("sys1,") && numbers.endsWith(",base,secm,cts,customize"));
    }

    // J28: which cloud an app is in
    @Test
    void appClouds() {
        // Cloud membership ignores app type, since type 1 sapp3 counts. 0efa1992000000ac counts
        // without any app row.
        assertTrue(PermCommonUtil.isInSysCloud("sapp3"));
        assertTrue(PermCommonUtil.isInSysCloud("0efa1992000000ac"));
        assertFalse(PermCommonUtil.isInSysCloud("hrapp"));
        assertFalse(PermCommonUtil.isInSysCloud("noapp"));
        assertFalse(PermCommonUtil.isInSysCloud(""));
        assertTrue(PermCommonUtil.inHrCloud("hrapp"));
        assertFalse(PermCommonUtil.inHrCloud("sapp1"));
        assertFalse(PermCommonUtil.inHrCloud(null));
    }
}
