/*
 * Checks how the entity-map helper saves, reads, applies and deletes rows of t_perm_entitymap.
 * Each test logs in a fixed user and empties the table first. It then calls saveCheckPermEntMap
 * with a flag that the tests use for saving (true) or deleting (false). A result code of 0 means
 * accepted and 1 means refused, and the stored rows are read back by a direct query. The first
 * test also reads the maps back through the helper's lookups and checks how changeCheckPermEntity
 * rewrites an entity/app pair.
 */
package kd.bos.permission.cache.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.model.SaveEntityMapInfo;

class EntityMapHelperTest {
    /**
     * Each row is formatted as "src/srcapp->tar/tarapp:description", with "@" appended only when
     * fcreatetime is set, so the expected strings also check that a save stamped a creation time.
     * ORDER BY fsrcentity fixes the list order, which puts demo_admbill before demo_grpbill.
     */
    private static List<String> rows() {
        return DB.query(DBRoute.permission, "SELECT fsrcentity, fsrcapp, ftarentity, ftarapp, fdescription, fcreatetime FROM t_perm_entitymap ORDER BY fsrcentity",
            new Object[0], rs -> {
                List<String> list = new java.util.ArrayList<>();
                while (rs.next()) {
                    // A null description comes back from getString as null and is concatenated as
                    // the text "null", as in "demo_admbill/A1->demo_orgbill/A2:null@".
                    list.add(rs.getString(1) + "/" + rs.getString(2) + "->" + rs.getString(3) + "/" + rs.getString(4) + ":" + rs.getString(5) + (rs.getTimestamp(6) == null ? "" : "@"));
                }
                return list;
            });
    }

    /**
     * Builds a mapping from app A1 to app A2 with no description, so tests only vary the two
     * entity numbers.
     */
    private static SaveEntityMapInfo map(String src, String tar) {
        return new SaveEntityMapInfo(src, "A1", tar, "A2", null);
    }

    // J35: saved mappings are read back and applied; a mapped source, a stored target or a stored source as target can't be mapped again; deletes remove their rows
    @Test
    void savedMappingsAreReadAppliedAndDeleted() {
        TestSupport.login(3501L);
        TestSupport.clear("t_perm_entitymap");

        // Both mappings point at the same target, demo_orgbill, and the code 0 shows that one
        // target may have several sources.
        assertEquals(0, EntityMapHelper.saveCheckPermEntMap(Arrays.asList(new SaveEntityMapInfo("demo_grpbill", "A1", "demo_orgbill", "A2", "one"),
            map("demo_admbill", "demo_orgbill")), true).getCode());
        assertEquals(Arrays.asList("demo_admbill/A1->demo_orgbill/A2:null@", "demo_grpbill/A1->demo_orgbill/A2:one@"), rows());
        assertEquals(new HashSet<>(Arrays.asList("demo_grpbill/A1->demo_orgbill/A2:one", "demo_admbill/A1->demo_orgbill/A2:null")),
            EntityMapHelper.getAllCheckPermEntityMap().stream().map(x -> x.getSrcEntityNum() + "/" + x.getSrcAppId() + "->" + x.getTarEntityNum()
                + "/" + x.getTarAppId() + ":" + x.getDescription()).collect(Collectors.toSet()));
        assertEquals(new HashSet<>(Arrays.asList("demo_grpbill", "demo_admbill")), EntityMapHelper.getAllCheckPermSrcEntities());
        // A mapped source is replaced by its stored target entity and app; an unmapped pair comes
        // back unchanged. When an explicit empty list is passed as the third argument, even a
        // mapped source is returned unchanged.
        assertArrayEquals(new String[] {"demo_orgbill", "A2"}, EntityMapHelper.changeCheckPermEntity("demo_grpbill", "A1"));
        assertArrayEquals(new String[] {"demo_notebill", "A1"}, EntityMapHelper.changeCheckPermEntity("demo_notebill", "A1"));
        assertArrayEquals(new String[] {"demo_grpbill", "A1"}, EntityMapHelper.changeCheckPermEntity("demo_grpbill", "A1", Collections.emptyList()));

        // All three saves are refused: demo_grpbill is already a source, demo_orgbill is a stored
        // target used as a source, and demo_grpbill, a stored source, is used as a target. The row
        // count of 2 shows that none of them wrote anything.
        assertEquals(1, EntityMapHelper.saveCheckPermEntMap(Collections.singletonList(map("demo_grpbill", "demo_ctrlbill")), true).getCode());
        assertEquals(1, EntityMapHelper.saveCheckPermEntMap(Collections.singletonList(map("demo_orgbill", "demo_ctrlbill")), true).getCode());
        assertEquals(1, EntityMapHelper.saveCheckPermEntMap(Collections.singletonList(map("demo_ctrlbill", "demo_grpbill")), true).getCode());
        assertEquals(2, rows().size());

        // With the flag false the call deletes, and only the matching demo_grpbill row goes.
        assertEquals(0, EntityMapHelper.saveCheckPermEntMap(Collections.singletonList(map("demo_grpbill", "demo_orgbill")), false).getCode());
        assertEquals(Collections.singletonList("demo_admbill/A1->demo_orgbill/A2:null@"), rows());
        // A delete that gives only the target, with null source fields, still removes the
        // remaining row for that target; its result code is not checked.
        EntityMapHelper.saveCheckPermEntMap(Collections.singletonList(new SaveEntityMapInfo(null, null, "demo_orgbill", null, null)), false);
        assertTrue(rows().isEmpty());
    }

    // J35: an empty list, a missing entity or a self mapping is refused and writes nothing; a delete with nothing stored answers ok
    @Test
    void invalidMappingsAreRefused() {
        TestSupport.login(3501L);
        TestSupport.clear("t_perm_entitymap");

        // Deleting while the table is empty still answers 0.
        assertEquals(0, EntityMapHelper.saveCheckPermEntMap(Collections.singletonList(map("e_old", "e_tar")), false).getCode());
        assertEquals(1, EntityMapHelper.saveCheckPermEntMap(Collections.emptyList(), true).getCode());
        // One valid mapping and one with an empty target are sent together, and the whole batch is
        // refused; the empty table at the end shows the valid one was not written either.
        assertEquals(1, EntityMapHelper.saveCheckPermEntMap(Arrays.asList(map("e_ok", "e_tar"), map("e_src", "")), true).getCode());
        assertEquals(1, EntityMapHelper.saveCheckPermEntMap(Collections.singletonList(map("e_same", "e_same")), true).getCode());
        assertTrue(rows().isEmpty());
    }
}
