// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.OrmSql;
import kd.bos.orm.query.QFilter;

// Loads entity objects: the selected properties (all when none are named), referenced objects
// with their own fields, localized texts with every language, entries and multi-basedata values.
// The "FromCache" variants read the database as the others do.
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entityName);
        List<DynamicObject> list = build(t, ids(t, filters, orderBy), selection(t, selectProperties), 0);
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        DynamicObject[] a = load(entityName, selectProperties, new QFilter[] {pkFilter(entityName, pk)});
        return a.length == 0 ? null : a[0];
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] a = load(entityName, selectProperties, filters);
        return a.length == 0 ? null : a[0];
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : load(entityName, selectProperties, filters)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName, null);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName, selectProperties);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    private static QFilter pkFilter(String entityName, Object pk) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entityName);
        return new QFilter(t.getPkName(), "=", OrmSql.read(OrmSql.pkKind(t), pk));
    }

    private static List<Object> ids(MainEntityType t, QFilter[] filters, String orderBy) {
        OrmSql q = new OrmSql(t);
        List<Object> params = new ArrayList<>();
        String where = q.where(filters, params);
        String order = q.orderBy(orderBy);
        params.addAll(0, q.joinParams());
        String sql = "SELECT t0." + t.getPkColumn() + q.from() + where + (order.isEmpty() ? " ORDER BY t0." + t.getPkColumn() : order);
        String kind = OrmSql.pkKind(t);
        return DB.query(OrmSql.route(t), sql, params.toArray(), rs -> {
            Set<Object> ids = new LinkedHashSet<>();
            while (rs.next()) {
                ids.add(OrmSql.read(kind, rs.getObject(1)));
            }
            return new ArrayList<>(ids);
        });
    }

    // Property name -> selected sub-properties (entries only); null selects everything.
    private static Map<String, Set<String>> selection(MainEntityType t, String selectProperties) {
        List<String[]> fields = OrmSql.fields(selectProperties);
        if (fields.isEmpty() || "*".equals(fields.get(0)[0])) {
            return null;
        }
        Map<String, Set<String>> sel = new HashMap<>();
        for (String[] f : fields) {
            String[] parts = f[0].split("\\.");
            String head = name(t, parts[0]);
            IDataEntityProperty p = t.getProperty(head);
            if (p == null) {
                for (EntryType et : t.getEntryTypes()) {
                    if (et.getProperty(name(et, parts[0])) != null) {
                        sel.computeIfAbsent(et.getName(), k -> new LinkedHashSet<>()).add(name(et, parts[0]));
                        p = et.getProperty(name(et, parts[0]));
                    }
                }
                if (p == null) {
                    throw new KDBizException("Property " + f[0] + " is not in entity type " + t.getName() + ".");
                }
            } else if (p instanceof EntryProp) {
                sel.computeIfAbsent(head, k -> new LinkedHashSet<>()).add(parts.length > 1 ? name(((EntryProp) p).getItemType(), parts[1]) : "*");
            } else {
                sel.computeIfAbsent(head, k -> new LinkedHashSet<>());
            }
        }
        return sel;
    }

    // "x_id" names the reference x.
    private static String name(DynamicObjectType t, String n) {
        return t.getProperty(n) == null && n.endsWith("_id") && t.getProperty(n.substring(0, n.length() - 3)) != null
                ? n.substring(0, n.length() - 3) : n;
    }

    private static boolean selected(Map<String, Set<String>> sel, IDataEntityProperty p) {
        return sel == null || sel.containsKey(p.getName());
    }

    // Objects of type t for the keys, in key order. depth 0 loads entries, multi-basedata and
    // references with their fields; referenced objects (depth 1), and references whose row is
    // missing, are objects holding only the key. An empty key (null, blank, 0) is no reference.
    private static List<DynamicObject> build(DynamicObjectType t, List<Object> ids, Map<String, Set<String>> sel, int depth) {
        Map<Object, DynamicObject> objs = rows(t, t.getPkColumn(), ids, sel, depth, null);
        List<DynamicObject> list = new ArrayList<>();
        for (Object id : ids) {
            if (objs.get(id) != null) {
                list.add(objs.get(id));
            }
        }
        if (depth > 0 || list.isEmpty()) {
            return list;
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp && selected(sel, p)) {
                EntryType et = (EntryType) ((EntryProp) p).getItemType();
                Set<String> sub = sel == null ? null : sel.get(p.getName());
                Map<String, Set<String>> esel = null;
                if (sub != null && !sub.contains("*")) {
                    esel = new HashMap<>();
                    for (String s : sub) {
                        esel.put(s, Collections.emptySet());
                    }
                }
                Map<Object, List<DynamicObject>> byOwner = new HashMap<>();
                rows(et, et.getFkColumn(), ids, esel, 0, byOwner);
                for (DynamicObject o : list) {
                    DynamicObjectCollection c = new DynamicObjectCollection(et);
                    c.addAll(byOwner.getOrDefault(o.getPkValue(), Collections.emptyList()));
                    o.set(p.getName(), c);
                }
            } else if (p instanceof MulBasedataProp && selected(sel, p)) {
                mulBasedata(t, (MulBasedataProp) p, list);
            }
        }
        return list;
    }

    // Rows of t's table whose keyColumn is one of keys, by primary key; with byOwner they are also
    // grouped by the key column (entries by their owner).
    private static Map<Object, DynamicObject> rows(DynamicObjectType t, String keyColumn, Collection<Object> keys,
            Map<String, Set<String>> sel, int depth, Map<Object, List<DynamicObject>> byOwner) {
        Map<Object, DynamicObject> objs = new LinkedHashMap<>();
        if (keys.isEmpty()) {
            return objs;
        }
        List<DynamicProperty> cols = new ArrayList<>();
        List<FieldProp> localized = new ArrayList<>();
        for (IDataEntityProperty ip : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.getName().equals(t.getPkName()) || !selected(sel, p) || p instanceof EntryProp || p instanceof MulBasedataProp) {
                continue;
            }
            if (p instanceof FieldProp && ((FieldProp) p).isLocalized()) {
                localized.add((FieldProp) p);
            } else if (p.getAlias() != null) {
                cols.add(p);
            }
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(t.getPkColumn()).append(", ").append(keyColumn);
        for (DynamicProperty p : cols) {
            sql.append(", ").append(p.getAlias());
        }
        sql.append(" FROM ").append(t.getAlias()).append(" WHERE ").append(keyColumn).append(" IN (" + OrmSql.marks(keys.size()) + ")");
        if (t.getProperty("seq") != null) {
            sql.append(" ORDER BY ").append(t.getProperty("seq").getAlias()).append(", ").append(t.getPkColumn());
        } else {
            sql.append(" ORDER BY ").append(t.getPkColumn());
        }
        String pkKind = OrmSql.pkKind(t);
        Map<String, Set<Object>> refIds = new HashMap<>();
        DBRoute route = OrmSql.route(t);
        DB.query(route, sql.toString(), keys.toArray(), rs -> {
            while (rs.next()) {
                DynamicObject o = new DynamicObject(t);
                Object pk = OrmSql.read(pkKind, rs.getObject(1));
                o.set(t.getPkName(), pk);
                for (int i = 0; i < cols.size(); i++) {
                    DynamicProperty p = cols.get(i);
                    Object v = rs.getObject(i + 3);
                    if (p instanceof FieldProp) {
                        o.set(p.getName(), OrmSql.read(((FieldProp) p).getType(), v));
                    } else if (refType(p) != null) {
                        v = OrmSql.read(OrmSql.pkKind(refType(p)), v);
                        v = v == null || v.toString().trim().isEmpty() || "0".equals(v.toString()) ? null : v;
                        o.set(p.getName(), v);
                        if (v != null) {
                            refIds.computeIfAbsent(p.getName(), k -> new LinkedHashSet<>()).add(v);
                        }
                    } else {
                        o.set(p.getName(), v);
                    }
                }
                objs.put(pk, o);
                if (byOwner != null) {
                    byOwner.computeIfAbsent(keys.iterator().next() instanceof Long ? (Object) rs.getLong(2) : rs.getString(2),
                            k -> new ArrayList<>()).add(o);
                }
            }
            return null;
        });
        if (objs.isEmpty()) {
            return objs;
        }
        if (!localized.isEmpty()) {
            for (DynamicObject o : objs.values()) {
                for (FieldProp p : localized) {
                    o.set(p.getName(), new OrmLocaleValue());
                }
            }
            StringBuilder lsql = new StringBuilder("SELECT ").append(t.getPkColumn()).append(", flocaleid");
            for (FieldProp p : localized) {
                lsql.append(", ").append(p.getAlias());
            }
            lsql.append(" FROM ").append(t.getAlias()).append("_l WHERE ").append(t.getPkColumn()).append(" IN (" + OrmSql.marks(objs.size()) + ")");
            DB.query(route, lsql.toString(), objs.keySet().toArray(), rs -> {
                while (rs.next()) {
                    DynamicObject o = objs.get(OrmSql.read(pkKind, rs.getObject(1)));
                    if (o != null) {
                        for (int i = 0; i < localized.size(); i++) {
                            ((OrmLocaleValue) o.get(localized.get(i).getName())).put(rs.getString(2).trim(), rs.getString(i + 3));
                        }
                    }
                }
                return null;
            });
        }
        for (Map.Entry<String, Set<Object>> e : refIds.entrySet()) {
            MainEntityType rt = refType(t.getProperty(e.getKey()));
            Map<Object, DynamicObject> refs = new HashMap<>();
            if (depth == 0) {
                for (DynamicObject r : build(rt, new ArrayList<>(e.getValue()), null, depth + 1)) {
                    refs.put(r.getPkValue(), r);
                }
            }
            for (DynamicObject o : objs.values()) {
                Object id = o.get(e.getKey());
                if (id != null) {
                    DynamicObject r = refs.get(id);
                    if (r == null) {
                        r = new DynamicObject(rt);
                        r.set(rt.getPkName(), id);
                    }
                    o.set(e.getKey(), r);
                }
            }
        }
        return objs;
    }

    private static void mulBasedata(DynamicObjectType t, MulBasedataProp p, List<DynamicObject> owners) {
        MainEntityType rt = EntityMetadataCache.getDataEntityType(p.getBaseEntityId());
        DynamicObjectType itemType = new DynamicObjectType(p.getName(), p.getAlias(), p.getDisplayName());
        itemType.addProperty(new BasedataProp("fbasedataid", "fbasedataid", null, p.getBaseEntityId()));
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        for (DynamicObject o : owners) {
            DynamicObjectCollection c = new DynamicObjectCollection(itemType);
            o.set(p.getName(), c);
            byPk.put(o.getPkValue(), o);
        }
        String sql = "SELECT fid, fbasedataid FROM " + p.getAlias() + " WHERE fid IN (" + OrmSql.marks(byPk.size()) + ") ORDER BY fid, fbasedataid";
        String ownerKind = OrmSql.pkKind(t);
        String refKind = OrmSql.pkKind(rt);
        Map<Object, List<Object>> refIdsByOwner = DB.query(OrmSql.route(t), sql, byPk.keySet().toArray(), rs -> {
            Map<Object, List<Object>> m = new LinkedHashMap<>();
            while (rs.next()) {
                m.computeIfAbsent(OrmSql.read(ownerKind, rs.getObject(1)), k -> new ArrayList<>()).add(OrmSql.read(refKind, rs.getObject(2)));
            }
            return m;
        });
        Set<Object> all = new LinkedHashSet<>();
        refIdsByOwner.values().forEach(all::addAll);
        Map<Object, DynamicObject> refs = new HashMap<>();
        for (DynamicObject r : build(rt, new ArrayList<>(all), null, 1)) {
            refs.put(r.getPkValue(), r);
        }
        for (Map.Entry<Object, List<Object>> e : refIdsByOwner.entrySet()) {
            for (Object id : e.getValue()) {
                if (refs.get(id) != null) {
                    DynamicObject item = new DynamicObject(itemType);
                    item.set("fbasedataid", refs.get(id));
                    byPk.get(e.getKey()).getDynamicObjectCollection(p.getName()).add(item);
                }
            }
        }
    }

    // The entity type a reference property points to; null for other properties or unknown entities.
    private static MainEntityType refType(IDataEntityProperty p) {
        String id = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : p instanceof RefBillProp ? ((RefBillProp) p).getBillEntityId() : null;
        return id != null && EntityMetadataCache.exists(id) ? EntityMetadataCache.getDataEntityType(id) : null;
    }
}
