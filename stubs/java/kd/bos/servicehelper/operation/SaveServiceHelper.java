// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.servicehelper.operation;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.OrmSql;

// Writes the properties each object holds (those loaded or set) to the entity's tables: new rows
// get an id from DB.genLongId/genStringId when theirs is empty or 0; entry collections replace the
// stored entry rows (rows no longer in the collection are deleted).
public class SaveServiceHelper {
    public static void save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            write(o, (MainEntityType) o.getDataEntityType(), null, null, true);
        }
    }

    // Only existing rows are written.
    public static void update(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            write(o, (MainEntityType) o.getDataEntityType(), null, null, false);
        }
    }

    private static void write(DynamicObject o, DynamicObjectType t, String fkColumn, Object fk, boolean insert) {
        DBRoute route = OrmSql.route(t);
        Object pk = o.getPkValue();
        boolean exists = false;
        if (isEmptyKey(pk)) {
            pk = "long".equals(OrmSql.pkKind(t)) ? (Object) DB.genLongId(t.getAlias()) : DB.genStringId(t.getAlias());
            o.set(t.getPkName(), pk);
        } else {
            exists = DB.query(route, "SELECT 1 FROM " + t.getAlias() + " WHERE " + t.getPkColumn() + " = ?", new Object[] {pk}, ResultSet::next);
        }
        if (!exists && !insert) {
            return;
        }
        Map<String, Object> values = o.values();
        List<String> cols = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (IDataEntityProperty ip : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (!values.containsKey(p.getName()) || p.getName().equals(t.getPkName()) || p instanceof EntryProp
                    || p instanceof MulBasedataProp || p.getAlias() == null || p instanceof FieldProp && ((FieldProp) p).isLocalized()) {
                continue;
            }
            cols.add(p.getAlias());
            params.add(OrmSql.toColumn(p instanceof FieldProp ? ((FieldProp) p).getType() : null, values.get(p.getName())));
        }
        if (exists) {
            if (!cols.isEmpty()) {
                params.add(pk);
                DB.execute(route, "UPDATE " + t.getAlias() + " SET " + String.join(" = ?, ", cols) + " = ? WHERE " + t.getPkColumn() + " = ?", params.toArray());
            }
        } else {
            cols.add(0, t.getPkColumn());
            params.add(0, pk);
            if (fkColumn != null) {
                cols.add(1, fkColumn);
                params.add(1, fk);
            }
            DB.execute(route, "INSERT INTO " + t.getAlias() + " (" + String.join(", ", cols) + ") VALUES (" + OrmSql.marks(cols.size()) + ")", params.toArray());
        }
        for (IDataEntityProperty ip : t.getProperties()) {
            if (!values.containsKey(ip.getName())) {
                continue;
            }
            if (ip instanceof FieldProp && ((FieldProp) ip).isLocalized()) {
                writeLocalized(route, t, (FieldProp) ip, pk, values.get(ip.getName()));
            } else if (ip instanceof MulBasedataProp) {
                DB.execute(route, "DELETE FROM " + ip.getAlias() + " WHERE fid = ?", new Object[] {pk});
                for (DynamicObject item : (DynamicObjectCollection) values.get(ip.getName())) {
                    DB.execute(route, "INSERT INTO " + ip.getAlias() + " (fid, fbasedataid) VALUES (?, ?)",
                            new Object[] {pk, OrmSql.toColumn(null, item.get("fbasedataid"))});
                }
            } else if (ip instanceof EntryProp) {
                EntryType et = (EntryType) ((EntryProp) ip).getItemType();
                DynamicObjectCollection rows = (DynamicObjectCollection) values.get(ip.getName());
                List<Object> keep = new ArrayList<>();
                keep.add(pk);
                for (DynamicObject e : rows) {
                    if (!isEmptyKey(e.getPkValue())) {
                        keep.add(e.getPkValue());
                    }
                }
                deleteRows(route, et, " WHERE " + et.getFkColumn() + " = ?"
                        + (keep.size() == 1 ? "" : " AND " + et.getPkColumn() + " NOT IN (" + OrmSql.marks(keep.size() - 1) + ")"), keep.toArray());
                int seq = 1;
                for (DynamicObject e : rows) {
                    if (et.getProperty("seq") != null && e.values().get("seq") == null && isEmptyKey(e.getPkValue())) {
                        e.set("seq", seq);
                    }
                    seq++;
                    write(e, et, et.getFkColumn(), pk, true);
                }
            }
        }
    }

    private static boolean isEmptyKey(Object pk) {
        return pk == null || pk.toString().trim().isEmpty() || "0".equals(pk.toString().trim());
    }

    // Deletes the rows of t's table that the where clause picks, with their localized texts.
    static void deleteRows(DBRoute route, DynamicObjectType t, String where, Object[] params) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof FieldProp && ((FieldProp) p).isLocalized()) {
                DB.execute(route, "DELETE FROM " + t.getAlias() + "_l WHERE " + t.getPkColumn() + " IN (SELECT " + t.getPkColumn()
                        + " FROM " + t.getAlias() + where + ")", params);
                break;
            }
        }
        DB.execute(route, "DELETE FROM " + t.getAlias() + where, params);
    }

    // One _l row per language: (fpkid, key, flocaleid, column).
    private static void writeLocalized(DBRoute route, DynamicObjectType t, FieldProp p, Object pk, Object v) {
        LocaleString ls = v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
        String table = t.getAlias() + "_l";
        for (Map.Entry<String, String> e : ls.entrySet()) {
            Object[] key = {pk, e.getKey()};
            boolean exists = DB.query(route, "SELECT 1 FROM " + table + " WHERE " + t.getPkColumn() + " = ? AND flocaleid = ?", key, ResultSet::next);
            if (exists) {
                DB.execute(route, "UPDATE " + table + " SET " + p.getAlias() + " = ? WHERE " + t.getPkColumn() + " = ? AND flocaleid = ?",
                        new Object[] {e.getValue(), pk, e.getKey()});
            } else {
                DB.execute(route, "INSERT INTO " + table + " (fpkid, " + t.getPkColumn() + ", flocaleid, " + p.getAlias() + ") VALUES (?, ?, ?, ?)",
                        new Object[] {DB.genStringId(table), pk, e.getKey(), e.getValue()});
            }
        }
    }
}
