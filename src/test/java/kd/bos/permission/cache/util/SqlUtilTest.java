/*
 * Exercises SqlUtil's batched inserts and deletes on t_perm_userperm through the permission route,
 * plus its batch-count, search-text and id-lookup helpers. setUp logs in and empties the table
 * before each test. rows() builds parameter arrays for INSERT, and ids() reads back the sorted fid
 * set that the checks compare against. A sync insert is one transaction whose failure is thrown or
 * swallowed by a flag, while async inserts commit each batch alone.
 */
package kd.bos.permission.cache.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.TestSupport;

class SqlUtilTest {
    private static final String INSERT = "INSERT INTO t_perm_userperm (fid, fisincludesuborg, fuserid) VALUES (?, ?, ?)";

    @BeforeEach
    void setUp() {
        TestSupport.login(7701L);
        TestSupport.clear("t_perm_userperm");
    }

    /**
     * Each id must be u followed by digits: u3 becomes {"u3", "1", 3L}, the number going to
     * fuserid; any other form fails in Long.valueOf.
     */
    private static List<Object[]> rows(String... ids) {
        List<Object[]> rows = new ArrayList<>();
        for (String id : ids) {
            rows.add(new Object[] {id, "1", Long.valueOf(id.substring(1))});
        }
        return rows;
    }

    private static Set<String> ids() {
        // A TreeSet, so results compare equal to the expected TreeSets whatever the row order.
        return DB.query(DBRoute.permission, "select fid from t_perm_userperm", rs -> {
            Set<String> set = new TreeSet<>();
            while (rs.next()) {
                set.add(rs.getString(1));
            }
            return set;
        });
    }

    // J77: rows inserted in batches, then ids deleted in batches
    @Test
    void insertThenDeleteInBatches() {
        // Five rows in batches of 2 run as batches of 2, 2 and 1.
        SqlUtil.syncInsert(rows("u1", "u2", "u3", "u4", "u5"), INSERT, 2, DBRoute.permission, true);
        assertEquals(new TreeSet<>(Arrays.asList("u1", "u2", "u3", "u4", "u5")), ids());
        SqlUtil.syncDel(Arrays.asList("u1", "u2", "u4"), "delete from t_perm_userperm", "fid", 2, DBRoute.permission);
        assertEquals(new TreeSet<>(Arrays.asList("u3", "u5")), ids());
        // An empty id list deletes nothing.
        SqlUtil.syncDel(Collections.emptyList(), "delete from t_perm_userperm", "fid", 2, DBRoute.permission);
        assertEquals(2, ids().size());
    }

    // J77: one failing batch rolls back every batch of a sync insert; the error is thrown only if asked
    @Test
    void syncInsertIsOneTransaction() {
        // The existing u4 makes batch [u3, u4] fail, and batch [u1, u2] is rolled back too,
        // leaving only u4.
        TestSupport.insert(INSERT, "u4", "1", 4L);
        assertThrows(KDBizException.class,
                () -> SqlUtil.syncInsert(rows("u1", "u2", "u3", "u4"), INSERT, 2, DBRoute.permission, true));
        assertEquals(Collections.singleton("u4"), ids());
        // With the flag false the failure is swallowed, but the rollback still happens.
        assertDoesNotThrow(() -> SqlUtil.syncInsert(rows("u1", "u2", "u3", "u4"), INSERT, 2, DBRoute.permission, false));
        assertEquals(Collections.singleton("u4"), ids());
    }

    // J77: async batches commit on their own; a failing one is reported by asyncInsertThrowE only
    @Test
    void asyncInsertCommitsPerBatch() {
        // Batch [u1, u2] commits; [u3, u4] fails as a whole, so u3 is lost with it.
        TestSupport.insert(INSERT, "u4", "1", 4L);
        assertThrows(KDBizException.class,
                () -> SqlUtil.asyncInsertThrowE(rows("u1", "u2", "u3", "u4"), INSERT, 2, DBRoute.permission));
        assertEquals(new TreeSet<>(Arrays.asList("u1", "u2", "u4")), ids());
        // asyncInsert keeps [u5, u6] and drops [u7, u4] without throwing.
        assertDoesNotThrow(() -> SqlUtil.asyncInsert(rows("u5", "u6", "u7", "u4"), INSERT, 2, DBRoute.permission));
        assertEquals(new TreeSet<>(Arrays.asList("u1", "u2", "u4", "u5", "u6")), ids());
        assertDoesNotThrow(() -> SqlUtil.asyncInsert(new ArrayList<>(), INSERT, 2, DBRoute.permission));
    }

    // J77: long ids and async deletes, over several batches
    @Test
    void deleteByLongIdsAndAsync() {
        // A null batch size is accepted.
        SqlUtil.syncInsert(rows("u1", "u2", "u3", "u4", "u5"), INSERT, null, DBRoute.permission, true);
        // Deletes by the numeric fuserid column, ids 1 to 3 in two batches.
        SqlUtil.syncDelLong(Arrays.asList(1L, 2L, 3L), "delete from t_perm_userperm", "fuserid", 2, DBRoute.permission);
        assertEquals(new TreeSet<>(Arrays.asList("u4", "u5")), ids());
        SqlUtil.asyncDelThrowE(Arrays.asList("u4", "u5"), "delete from t_perm_userperm", "fid", 1, DBRoute.permission);
        assertTrue(ids().isEmpty());
        // A failing async delete surfaces as KDBizException.
        assertThrows(KDBizException.class,
                () -> SqlUtil.asyncDelThrowE(Arrays.asList("x"), "delete from t_no_such_table", "fid", 1, DBRoute.permission));
    }

    // J77: batch count rounds up and refuses a zero batch or size
    @Test
    void batchCount() {
        // Batch size comes first: 10 rows in batches of 3 is 3.33, rounded up to 4; batches of 2
        // give 5.
        assertEquals(4, SqlUtil.getBatchCount(3, 10));
        assertEquals(5, SqlUtil.getBatchCount(2, 10));
        assertThrows(KDBizException.class, () -> SqlUtil.getBatchCount(0, 10));
        assertThrows(KDBizException.class, () -> SqlUtil.getBatchCount(3, 0));
    }

    // J77: search text with % or ' or only / and _ is refused
    @Test
    void searchText() {
        // The empty string passes, and _ is accepted next to other characters.
        assertTrue(SqlUtil.checkSearchText("abc_1"));
        assertTrue(SqlUtil.checkSearchText(""));
        assertFalse(SqlUtil.checkSearchText("a%b"));
        assertFalse(SqlUtil.checkSearchText("it's"));
        assertFalse(SqlUtil.checkSearchText("/__"));
    }

    // J77: ids of an entity under filters; no entity gives no ids
    @Test
    void idSetOfEntity() {
        SqlUtil.syncInsert(rows("u1", "u2", "u3"), INSERT, null, DBRoute.permission, true);
        // Filter user > 1 on perm_userperm matches the rows with fuserid 2 and 3; an empty entity
        // name gives an empty set even with null filters.
        assertEquals(new HashSet<>(Arrays.asList("u2", "u3")),
                SqlUtil.getIdSet("perm_userperm", Collections.singletonList(new QFilter("user", ">", 1L))));
        assertTrue(SqlUtil.getIdSet("", null).isEmpty());
    }
}
