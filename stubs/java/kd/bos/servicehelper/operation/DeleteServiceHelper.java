// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

// Deletes the matching rows with their localized texts, entries and multi-basedata values.
public class DeleteServiceHelper {
    public static void delete(String entityName, QFilter[] filters) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entityName);
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query(entityName, "id", filters)) {
            if (!ids.contains(o.get("id"))) {
                ids.add(o.get("id"));
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        DBRoute route = DBRoute.of(t.getDBRouteKey());
        StringBuilder in = new StringBuilder(" IN (?");
        for (int i = 1; i < ids.size(); i++) {
            in.append(", ?");
        }
        in.append(')');
        Object[] params = ids.toArray();
        for (EntryType et : t.getEntryTypes()) {
            if (SaveServiceHelper.hasLocalized(et)) {
                DB.execute(route, "DELETE FROM " + et.getAlias() + "_l WHERE " + et.getPkColumn() + " IN (SELECT " + et.getPkColumn()
                        + " FROM " + et.getAlias() + " WHERE " + et.getFkColumn() + in + ")", params);
            }
            DB.execute(route, "DELETE FROM " + et.getAlias() + " WHERE " + et.getFkColumn() + in, params);
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof MulBasedataProp) {
                DB.execute(route, "DELETE FROM " + p.getAlias() + " WHERE fid" + in, params);
            }
        }
        if (SaveServiceHelper.hasLocalized(t)) {
            DB.execute(route, "DELETE FROM " + t.getAlias() + "_l WHERE " + t.getPkColumn() + in, params);
        }
        DB.execute(route, "DELETE FROM " + t.getAlias() + " WHERE " + t.getPkColumn() + in, params);
    }
}
