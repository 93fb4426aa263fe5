package kd.bos.permission.cache.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.SaveEntityMapInfo;

class EntityMapHelperTest {
    private static List<String> rows() {
        return DB.query(DBRoute.permission, "SELECT fsrcentity, fsrcapp, ftarentity, ftarapp, fdescription, fcreatetime FROM t_perm_entitymap ORDER BY fsrcentity",
            new Object[0], rs -> {
                List<String> list = new java.util.ArrayList<>();
                while (rs.next()) {
                    list.add(rs.getString(1) + "/" + rs.getString(2) + "->" + rs.getString(3) + "/" + rs.getString(4) + ":" + rs.getString(5) + (rs.getTimestamp(6) == null ? "" : "@"));
                }
                return list;
            });
    }

    // J35: mappings are stored as given; the checked entity and app stay the source's
    @Test
    void addedMappingsAreStored() {
        TestSupport.login(3501L);
        TestSupport.clear("t_perm_entitymap");

        PermResult result = EntityMapHelper.saveCheckPermEntMap(Arrays.asList(new SaveEntityMapInfo("e_src1", "A1", "e_tar", "A2", "one"),
            new SaveEntityMapInfo("e_src2", "A1", "e_tar", "A2", null)), true);

        assertEquals(0, result.getCode());
        assertEquals(Arrays.asList("e_src1/A1->e_tar/A2:one@", "e_src2/A1->e_tar/A2:null@"), rows());
        assertArrayEquals(new String[] {"e_src1", "A1"}, EntityMapHelper.changeCheckPermEntity("e_src1", "A1"));
        assertTrue(EntityMapHelper.getAllCheckPermSrcEntities().isEmpty());
    }

    // J35: an empty list, a missing entity or a self mapping is refused and writes nothing; deletes find nothing to delete
    @Test
    void invalidMappingsAreRefused() {
        TestSupport.login(3501L);
        TestSupport.clear("t_perm_entitymap");
        TestSupport.insert("INSERT INTO t_perm_entitymap (fid, fsrcentity, fsrcapp, ftarentity, ftarapp) VALUES (1, 'e_old', 'A1', 'e_tar', 'A2')");

        assertEquals(1, EntityMapHelper.saveCheckPermEntMap(Collections.emptyList(), true).getCode());
        assertEquals(1, EntityMapHelper.saveCheckPermEntMap(Arrays.asList(new SaveEntityMapInfo("e_ok", "A1", "e_tar", "A2", null),
            new SaveEntityMapInfo("e_src", "A1", "", "A2", null)), true).getCode());
        assertEquals(1, EntityMapHelper.saveCheckPermEntMap(Collections.singletonList(new SaveEntityMapInfo("e_same", "A1", "e_same", "A2", null)), true).getCode());
        assertEquals(0, EntityMapHelper.saveCheckPermEntMap(Collections.singletonList(new SaveEntityMapInfo("e_old", "A1", "e_tar", "A2", null)), false).getCode());
        assertEquals(Collections.singletonList("e_old/A1->e_tar/A2:null"), rows());
    }
}
