// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

// A data row of an entity type: property name -> value. References are DynamicObjects, entries
// and multi-basedata values DynamicObjectCollections, localized texts LocaleStrings. Only the
// properties that were loaded or set are held; save/update write exactly those.
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(MainEntityType type, Object pk) {
        this(type);
        set(type.getPkName(), pk);
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public Map<String, Object> values() {
        return values;
    }

    // A property of the type or held here; "x_id" when x is.
    public boolean containsProperty(String name) {
        if (values.containsKey(name) || type != null && type.getProperty(name) != null) {
            return true;
        }
        return name.endsWith("_id") && containsProperty(name.substring(0, name.length() - 3));
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return values.get(type == null ? "id" : type.getPkName());
    }

    // Exact names first, then paths ("org.number"), then "x_id" for the id of reference x.
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id") && values.containsKey(name.substring(0, name.length() - 3))) {
            Object v = values.get(name.substring(0, name.length() - 3));
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        }
        IDataEntityProperty p = type == null ? null : type.getProperty(name);
        if (p instanceof EntryProp || p instanceof MulBasedataProp) {
            DynamicObjectCollection c = new DynamicObjectCollection(p instanceof EntryProp ? ((EntryProp) p).getItemType() : null);
            values.put(name, c);
            return c;
        }
        return null;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        BigDecimal d = number(get(name));
        return d == null ? 0L : d.longValue();
    }

    public int getInt(String name) {
        BigDecimal d = number(get(name));
        return d == null ? 0 : d.intValue();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
