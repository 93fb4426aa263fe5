// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.metadata.dao;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;

// Design metadata ids: an entity of the metadata file is its own id; others are the fid of their
// t_meta_entitydesign / t_meta_formdesign row.
public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        if (EntityMetadataCache.exists(number)) {
            return number;
        }
        String table = category == MetaCategory.Form ? "t_meta_formdesign" : "t_meta_entitydesign";
        return DB.query(DBRoute.meta, "SELECT fid FROM " + table + " WHERE fnumber = ?", new Object[] {number}, rs -> rs.next() ? rs.getString(1) : null);
    }

    // The entity metadata of a design id whose entity the metadata file describes; null otherwise.
    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        String number = EntityMetadataCache.exists(id) ? id
                : DB.query(DBRoute.meta, "SELECT e.fnumber FROM t_meta_entitydesign e WHERE e.fid = ? UNION ALL"
                        + " SELECT e.fnumber FROM t_meta_formdesign f INNER JOIN t_meta_entitydesign e ON e.fid = f.fentityid WHERE f.fid = ?",
                        new Object[] {id, id}, rs -> rs.next() ? rs.getString(1) : null);
        return number != null && EntityMetadataCache.exists(number) ? new EntityMetadata(id, EntityMetadataCache.getDataEntityType(number)) : null;
    }
}
