// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.servicehelper.operation;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.OrmSql;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

// Deletes the matching rows with their localized texts, entries and multi-basedata values.
public class DeleteServiceHelper {
    public static void delete(String entityName, QFilter[] filters) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entityName);
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject o : QueryServiceHelper.query(entityName, "id", filters)) {
            ids.add(o.get("id"));
        }
        if (ids.isEmpty()) {
            return;
        }
        DBRoute route = OrmSql.route(t);
        String in = " IN (" + OrmSql.marks(ids.size()) + ")";
        Object[] params = ids.toArray();
        for (EntryType et : t.getEntryTypes()) {
            SaveServiceHelper.deleteRows(route, et, " WHERE " + et.getFkColumn() + in, params);
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof MulBasedataProp) {
                DB.execute(route, "DELETE FROM " + p.getAlias() + " WHERE fid" + in, params);
            }
        }
        SaveServiceHelper.deleteRows(route, t, " WHERE " + t.getPkColumn() + in, params);
    }
}
