// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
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

// Turns property paths of an entity type ("id", "org.number", "entryentity.user.id", "x_id"; a
// number stands for itself, as in "1 = 1") and
// QFilters into one SQL SELECT over the entity's table (alias t0), joining the referenced,
// localized (_l, current language), entry and multi-basedata tables that the paths need.
public class OrmSql {
    private final MainEntityType type;
    private final String lang = LocaleString.currentLang();
    // path key -> {alias, join clause}; the _l joins (keys ending in #l) hold the language parameter
    private final Map<String, String[]> joins = new LinkedHashMap<>();

    public OrmSql(MainEntityType type) {
        this.type = type;
    }

    // The route of the main entity type that t is or belongs to.
    public static DBRoute route(DynamicObjectType t) {
        while (!(t instanceof MainEntityType) && t.getParent() instanceof DynamicObjectType) {
            t = (DynamicObjectType) t.getParent();
        }
        return DBRoute.of(t instanceof MainEntityType ? ((MainEntityType) t).getDBRouteKey() : "basedata");
    }

    // "?, ?, ?" for n parameters.
    public static String marks(int n) {
        return String.join(", ", Collections.nCopies(n, "?"));
    }

    // A resolved path: its SQL expression and the kind of value it holds (text, long, int,
    // decimal, boolean, date, localetext).
    public static class Col {
        public final String expr;
        public final String kind;

        Col(String expr, String kind) {
            this.expr = expr;
            this.kind = kind;
        }
    }

    public Col resolve(String path) {
        if (path.trim().matches("\\d+")) {
            return new Col(path.trim(), "long");
        }
        String[] parts = path.trim().split("\\.");
        DynamicObjectType cur = type;
        String alias = "t0";
        String prefix = "";
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            boolean last = i == parts.length - 1;
            if (part.equalsIgnoreCase(cur.getPkName())) {
                return new Col(alias + "." + cur.getPkColumn(), pkKind(cur));
            }
            DynamicProperty p = cur.getProperty(part);
            if (p == null && part.endsWith("_id") && cur.getProperty(part.substring(0, part.length() - 3)) != null) {
                DynamicProperty base = cur.getProperty(part.substring(0, part.length() - 3));
                if (base instanceof EntryProp || base instanceof MulBasedataProp) {
                    p = base;
                    parts[i] = base.getName();
                    i--;
                    continue;
                }
                return column(alias, base, cur);
            }
            if (p == null && cur instanceof MainEntityType) {
                EntryType owner = entryOwning((MainEntityType) cur, part);
                if (owner != null) {
                    alias = join(prefix + owner.getName(), alias, cur, owner);
                    prefix = prefix + owner.getName() + ".";
                    cur = owner;
                    i--;
                    continue;
                }
            }
            if (p == null) {
                throw new KDBizException("Property " + path + " is not in entity type " + type.getName() + ".");
            }
            String key = prefix + part;
            if (p instanceof EntryProp) {
                EntryType et = (EntryType) ((EntryProp) p).getItemType();
                alias = join(key, alias, cur, et);
                cur = et;
                prefix = key + ".";
                if (last) {
                    return new Col(alias + "." + cur.getPkColumn(), pkKind(cur));
                }
            } else if (p instanceof MulBasedataProp) {
                MulBasedataProp mp = (MulBasedataProp) p;
                String ja = addJoin(key, " LEFT JOIN " + mp.getAlias() + " %s ON %s.fid = " + alias + "." + cur.getPkColumn());
                MainEntityType ref = EntityMetadataCache.getDataEntityType(mp.getBaseEntityId());
                if (last || isPkTail(parts, i, ref)) {
                    return new Col(ja + ".fbasedataid", pkKind(ref));
                }
                alias = addJoin(key + "#ref", " LEFT JOIN " + ref.getAlias() + " %s ON %s." + ref.getPkColumn() + " = " + ja + ".fbasedataid");
                cur = ref;
                prefix = key + ".";
            } else if (p instanceof BasedataProp || p instanceof RefBillProp) {
                String refId = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : ((RefBillProp) p).getBillEntityId();
                MainEntityType ref = EntityMetadataCache.exists(refId) ? EntityMetadataCache.getDataEntityType(refId) : null;
                if (last || ref == null || isPkTail(parts, i, ref)) {
                    if (!last && ref == null && !"id".equals(parts[i + 1])) {
                        throw new KDBizException("Entity type " + refId + " of " + path + " is not in the metadata.");
                    }
                    return column(alias, p, cur);
                }
                alias = addJoin(key, " LEFT JOIN " + ref.getAlias() + " %s ON %s." + ref.getPkColumn() + " = " + alias + "." + p.getAlias());
                cur = ref;
                prefix = key + ".";
            } else {
                if (!last) {
                    throw new KDBizException("Property " + path + " of entity type " + type.getName() + " has no sub-properties.");
                }
                return column(alias, p, cur);
            }
        }
        throw new KDBizException("Property path " + path + " is incomplete.");
    }

    private static boolean isPkTail(String[] parts, int i, DynamicObjectType ref) {
        return i == parts.length - 2 && parts[i + 1].trim().equalsIgnoreCase(ref.getPkName());
    }

    private static EntryType entryOwning(MainEntityType t, String name) {
        String base = name.endsWith("_id") ? name.substring(0, name.length() - 3) : name;
        for (EntryType et : t.getEntryTypes()) {
            if (et.getProperty(name) != null || et.getProperty(base) != null) {
                return et;
            }
        }
        return null;
    }

    private String join(String key, String ownerAlias, DynamicObjectType owner, EntryType et) {
        return addJoin(key, " LEFT JOIN " + et.getAlias() + " %s ON %s." + et.getFkColumn() + " = " + ownerAlias + "." + owner.getPkColumn());
    }

    // A join clause template with %s for its alias; one join per key.
    private String addJoin(String key, String template) {
        String[] j = joins.get(key);
        if (j == null) {
            String a = "j" + joins.size();
            j = new String[] {a, template.replace("%s", a)};
            joins.put(key, j);
        }
        return j[0];
    }

    private Col column(String alias, DynamicProperty p, DynamicObjectType owner) {
        if (p instanceof FieldProp && ((FieldProp) p).isLocalized()) {
            String a = addJoin(alias + "#l", " LEFT JOIN " + owner.getAlias() + "_l %s ON %s." + owner.getPkColumn() + " = "
                    + alias + "." + owner.getPkColumn() + " AND %s.flocaleid = ?");
            return new Col(a + "." + p.getAlias(), "localetext");
        }
        String kind = p instanceof FieldProp ? ((FieldProp) p).getType() : "text";
        if (p instanceof BasedataProp && EntityMetadataCache.exists(((BasedataProp) p).getBaseEntityId())) {
            kind = pkKind(EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId()));
        }
        return new Col(alias + "." + p.getAlias(), kind);
    }

    public static String pkKind(DynamicObjectType t) {
        DynamicProperty pk = t.getProperty(t.getPkName());
        return pk instanceof FieldProp ? ((FieldProp) pk).getType() : "long";
    }

    public String from() {
        StringBuilder sb = new StringBuilder(" FROM ").append(type.getAlias()).append(" t0");
        for (String[] j : joins.values()) {
            sb.append(j[1]);
        }
        return sb.toString();
    }

    // The language parameters of the joins; they come before the WHERE parameters.
    public List<Object> joinParams() {
        List<Object> params = new ArrayList<>();
        for (String key : joins.keySet()) {
            if (key.endsWith("#l")) {
                params.add(lang);
            }
        }
        return params;
    }

    public String where(QFilter[] filters, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(condition(f, params));
                }
            }
        }
        return sb.toString();
    }

    private String condition(QFilter f, List<Object> params) {
        String s = leaf(f, params);
        for (Object[] n : f.nests) {
            s = "(" + s + " " + n[0].toString().toUpperCase() + " " + condition((QFilter) n[1], params) + ")";
        }
        return s;
    }

    private String leaf(QFilter f, List<Object> params) {
        Col c = resolve(f.getProperty());
        Object v = f.getValue();
        boolean text = "text".equals(c.kind) || "localetext".equals(c.kind);
        String empty = text ? "(" + c.expr + " IS NULL OR TRIM(" + c.expr + ") = '')"
                : "long".equals(c.kind) || "int".equals(c.kind) || "decimal".equals(c.kind) ? "(" + c.expr + " IS NULL OR " + c.expr + " = 0)"
                : c.expr + " IS NULL";
        switch (f.getCP()) {
            case "=":
                if (v == null || v instanceof QEmptyValue) {
                    return v == null ? c.expr + " IS NULL" : empty;
                }
                params.add(toColumn(c.kind, v));
                return c.expr + " = ?";
            case "!=":
            case "<>":
                if (v == null || v instanceof QEmptyValue) {
                    return v == null ? c.expr + " IS NOT NULL" : "NOT " + empty;
                }
                params.add(toColumn(c.kind, v));
                return c.expr + " <> ?";
            case ">":
            case ">=":
            case "<":
            case "<=":
                params.add(toColumn(c.kind, v));
                return c.expr + " " + f.getCP() + " ?";
            case "in":
            case "not in": {
                Collection<?> values = v instanceof Collection ? (Collection<?>) v
                        : v instanceof Object[] ? Arrays.asList((Object[]) v) : Collections.singletonList(v);
                if (values.isEmpty()) {
                    return "in".equals(f.getCP()) ? "1 = 0" : "1 = 1";
                }
                for (Object o : values) {
                    params.add(toColumn(c.kind, o));
                }
                return c.expr + ("in".equals(f.getCP()) ? " IN (" : " NOT IN (") + marks(values.size()) + ")";
            }
            case "like":
            case "not like":
                params.add(String.valueOf(v));
                return c.expr + ("like".equals(f.getCP()) ? " LIKE ?" : " NOT LIKE ?");
            case "ftlike":
                params.add("%" + v + "%");
                return c.expr + " LIKE ?";
            case "is null":
                return text ? empty : c.expr + " IS NULL";
            case "is not null":
                return text ? "NOT " + empty : c.expr + " IS NOT NULL";
            default:
                throw new KDBizException("Compare operator " + f.getCP() + " is not supported.");
        }
    }

    // A value as a column of the kind stores it: objects as their primary key, localized texts as
    // the current text, booleans as '1'/'0'.
    public static Object toColumn(String kind, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if ("boolean".equals(kind) && v != null) {
            String s = v.toString().trim();
            return "true".equalsIgnoreCase(s) || "1".equals(s) ? "1" : "0";
        }
        return v;
    }

    // "a.b [as] x" -> {path, label}; the label is the alias or the path as written.
    public static List<String[]> fields(String selectFields) {
        List<String[]> list = new ArrayList<>();
        if (selectFields == null) {
            return list;
        }
        for (String f : selectFields.split(",")) {
            String[] w = f.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            String label = w.length >= 3 && "as".equalsIgnoreCase(w[1]) ? w[2] : w.length == 2 ? w[1] : w[0];
            list.add(new String[] {w[0], label});
        }
        return list;
    }

    public String orderBy(String orderBy) {
        StringBuilder sb = new StringBuilder();
        if (orderBy != null) {
            for (String o : orderBy.split(",")) {
                String[] w = o.trim().split("\\s+");
                if (!w[0].isEmpty()) {
                    sb.append(sb.length() == 0 ? " ORDER BY " : ", ").append(resolve(w[0]).expr);
                    if (w.length > 1 && "desc".equalsIgnoreCase(w[1])) {
                        sb.append(" DESC");
                    }
                }
            }
        }
        return sb.toString();
    }

    // A column value as the property's kind: '1'/'0' -> Boolean, numbers -> Long/Integer.
    public static Object read(String kind, Object v) {
        if (v == null) {
            return null;
        }
        switch (kind) {
            case "boolean":
                return v instanceof Boolean ? v : "1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim());
            case "long":
                return v instanceof Number ? (Object) ((Number) v).longValue() : v.toString().trim().isEmpty() ? null : Long.valueOf(v.toString().trim());
            case "int":
                return v instanceof Number ? (Object) ((Number) v).intValue() : v.toString().trim().isEmpty() ? null : Integer.valueOf(v.toString().trim());
            default:
                return v;
        }
    }
}
