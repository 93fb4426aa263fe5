/*
 * Tests the operation-log writers of PermCommonUtil and the log-number and copy-table readers of
 * PermLogUtil. login() sets a login IP and empties t_log_operation. lastLog() reads back the ten
 * COLUMNS in order and asserts there is exactly one row, so each log test calls login() first and
 * writes a single entry. The last test checks that log numbers come from one increasing counter,
 * and that a copy-table row found by log id is returned as a map keyed by field name.
 */
package kd.bos.permission.cache.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.TestSupport;

class PermCommonUtilLogTest {
    /**
     * This column order fixes the row indexes the tests use: 3 is the operation key, 4 the
     * operation name, 5 the description, 7 the status and 9 the client IP.
     */
    private static final String COLUMNS = "fuserid, fbizappid, fbizobjid, fopkey, fopname, fopdescription, foptime, fstatus, fkeyword, fclientip";

    private static void login() {
        // Entries that are given an empty IP, or use the short form, take this login IP.
        TestSupport.login(7901L).setLoginIP("127.0.0.9");
        TestSupport.clear("t_log_operation");
    }

    private static Object[] lastLog() {
        // Rows come back ordered by fid, and the single-row check below makes the returned row the
        // only entry in the table.
        List<Object[]> rows = DB.query(DBRoute.log, "SELECT " + COLUMNS + " FROM t_log_operation ORDER BY fid", null, rs -> {
            List<Object[]> list = new java.util.ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[10];
                // JDBC columns are numbered from 1, so array slot i is read from column i + 1.
                for (int i = 0; i < 10; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                list.add(row);
            }
            return list;
        });
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    // J71: an operation log names the form's operation, the given app and the formatted description
    @Test
    void operationLogIsWritten() {
        login();
        Date time = new Timestamp(1700000000000L);
        // The bridge's two %s placeholders are filled with r1 and u1 in order, which gives the
        // stored description; "old text" is not stored. The status "1" and keyword "B001" go into
        // fstatus and fkeyword. The app column holds the value the code resolves from the last
        // argument.
        PermCommonUtil.addLog("save", "bos_billtpl", "B001", "1", null, null, new MultiLangEnumBridge("授权%s给%s", "k", "s"),
                new String[] {"r1", "u1"}, "old text", time, "127.0.0.1", "secm");
        assertArrayEquals(new Object[] {7901L, "0XWTKVOQW+ML", "bos_billtpl", "save", "保存", "授权r1给u1", time, "1", "B001", "127.0.0.1"},
                lastLog());
    }

    // J71: an unknown operation takes the button's name; without a description bridge the plain text stays
    @Test
    void buttonNameAndPlainDescription() {
        login();
        // nosuchop is not an operation the form knows, so the entry takes the button key btn_x and
        // the button bridge's text. With no description bridge, "plain" is stored as given, the
        // empty IP falls back to the login IP, and the null status stays null.
        PermCommonUtil.addLog("nosuchop", "bos_billtpl", null, null, "btn_x", new MultiLangEnumBridge("按钮", "k", "s"), null,
                new String[] {"a"}, "plain", null, "", "nosuchapp");
        Object[] row = lastLog();
        assertEquals("btn_x", row[3]);
        assertEquals("按钮", row[4]);
        assertEquals("plain", row[5]);
        assertEquals("127.0.0.9", row[9]);
        assertNull(row[7]);
    }

    // J71: the short form takes the login IP and no operation
    @Test
    void shortFormUsesTheLoginIp() {
        login();
        // The first argument is not stored as the operation key, which stays null, while "desc"
        // becomes the description.
        PermCommonUtil.addLog("ignored", "desc", "bos_billtpl", null);
        Object[] row = lastLog();
        assertNull(row[3]);
        assertEquals("desc", row[5]);
        assertEquals("127.0.0.9", row[9]);
    }

    // J71: log numbers run on from one counter; a copy table row is read by log id
    @Test
    void logNumbersAndCopiedInfo() {
        TestSupport.login(7901L);
        // The three numbers come from one counter. If first is "100", the next two are "101" and
        // "102", compared after parsing as long.
        String first = PermLogUtil.getPermLogFnumber();
        String[] next = PermLogUtil.getPermLogFnumbers(2);
        assertEquals(Long.parseLong(first) + 1, Long.parseLong(next[0]));
        assertEquals(Long.parseLong(first) + 2, Long.parseLong(next[1]));
        // CREATE IF NOT EXISTS followed by clear lets the test run again on a database that
        // already has the table.
        TestSupport.insert("CREATE TABLE IF NOT EXISTS t_demo_permlogcopy (fperm_logid VARCHAR(36), fname VARCHAR(50), fnumber VARCHAR(50))");
        TestSupport.clear("t_demo_permlogcopy");
        TestSupport.insert("INSERT INTO t_demo_permlogcopy VALUES ('7902', 'n1', 'x1'), ('7903', 'n2', 'x2')");
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("name", "fname");
        fields.put("number", "fnumber");
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("name", "n2");
        expected.put("number", "x2");
        // The result keys are the field map's keys, and each value comes from the named column of
        // the row whose fperm_logid is 7903.
        assertEquals(expected, PermLogUtil.selectSingleFromInfo(fields, 7903L, "t_demo_permlogcopy"));
        // A log id with no row gives an empty map, while an empty field map gives null.
        assertEquals(Collections.emptyMap(), PermLogUtil.selectSingleFromInfo(fields, 7999L, "t_demo_permlogcopy"));
        assertNull(PermLogUtil.selectSingleFromInfo(Collections.emptyMap(), 7903L, "t_demo_permlogcopy"));
    }
}
