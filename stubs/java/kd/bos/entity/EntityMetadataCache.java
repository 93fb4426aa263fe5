// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.LogFactory;

// The entity types of metadata/entities.json, plus those of the file or classpath resource named
// by the system property kd.metadata.extra (its entities, forms, apps and clouds are added to and
// override the first file's).
public class EntityMetadataCache {
    private static final String EXTRA_PROPERTY = "kd.metadata.extra";
    private static volatile Map<String, Object> data;
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static Map<String, Object> data() {
        if (data == null) {
            synchronized (EntityMetadataCache.class) {
                if (data == null) {
                    // In this stub every entity type is built from this JSON file, plus the
                    // optional extra one, on first use. The platform's own cache reads its
                    // deployed metadata instead, so tables, keys and properties here match the
                    // real ones only as far as the file is written to match them.
                    Map<String, Object> d = read("metadata/entities.json");
                    String extra = System.getProperty(EXTRA_PROPERTY);
                    if (extra != null && !extra.trim().isEmpty()) {
                        Map<String, Object> x = read(extra.trim());
                        for (Map.Entry<String, Object> e : x.entrySet()) {
                            Object old = d.get(e.getKey());
                            if (old instanceof Map && e.getValue() instanceof Map) {
                                ((Map<String, Object>) old).putAll((Map<String, Object>) e.getValue());
                            } else if (old instanceof List && e.getValue() instanceof List) {
                                ((List<Object>) old).addAll((List<Object>) e.getValue());
                            } else {
                                d.put(e.getKey(), e.getValue());
                            }
                        }
                    }
                    data = d;
                    try {
                        AppMetadataCache.seed();
                    } catch (RuntimeException e) {
                        LogFactory.getLog(EntityMetadataCache.class).warn("apps of the metadata file not written: " + e.getMessage());
                    }
                }
            }
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> read(String resource) {
        try {
            File f = new File(resource);
            try (InputStream in = f.isFile() ? new FileInputStream(f)
                    : EntityMetadataCache.class.getClassLoader().getResourceAsStream(resource)) {
                if (in == null) {
                    throw new IllegalStateException("metadata file not found: " + resource);
                }
                return new ObjectMapper().readValue(in, LinkedHashMap.class);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read metadata " + resource + ": " + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> section(String name) {
        Object s = data().get(name);
        return s instanceof Map ? (Map<String, Object>) s : Collections.emptyMap();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> entityDef(String number) {
        Object d = number == null ? null : section("entities").get(number);
        return d instanceof Map ? (Map<String, Object>) d : null;
    }

    public static boolean exists(String number) {
        return entityDef(number) != null;
    }

    public static MainEntityType getDataEntityType(String number) {
        Map<String, Object> def = entityDef(number);
        if (def == null) {
            throw new KDBizException("Entity type " + number + " is not in the metadata.");
        }
        return TYPES.computeIfAbsent(number, n -> build(n, def));
    }

    // A CtrlType row of t_meta_entity (JSON) comes first, then the metadata file's permCtrl; null
    // when neither has one.
    public static PermissionControlType getPermissionControlType(String number) {
        String json;
        try {
            json = DB.query(DBRoute.meta, "select fdata from t_meta_entity where fnumber = ? and fkey = 'CtrlType' and ftype = ?",
                    new Object[] {number, RuntimeMetaType.PermissionControlType.getValue()}, rs -> rs.next() ? rs.getString(1) : null);
        } catch (RuntimeException e) {
            json = null;
        }
        if (json != null && !json.trim().isEmpty()) {
            return SerializationUtils.fromJsonString(json, PermissionControlType.class);
        }
        Map<String, Object> def = entityDef(number);
        return def == null || def.get("permCtrl") == null ? null : getDataEntityType(number).getPermissionControlType();
    }

    @SuppressWarnings("unchecked")
    public static Set<String> getPermissionItems(String number) {
        Map<String, Object> def = entityDef(number);
        Object items = def == null ? null : def.get("permItems");
        return items instanceof List ? new LinkedHashSet<>((List<String>) items) : new LinkedHashSet<>();
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getDataEntityOperate(String number) {
        Map<String, Object> def = entityDef(number);
        Object ops = def == null ? null : def.get("operations");
        return ops instanceof List ? new ArrayList<>((List<Map<String, Object>>) ops) : new ArrayList<>();
    }

    // The number of the app each entity belongs to, null when unknown.
    public static String[] getBizAppNumbers(String[] numbers) {
        String[] result = new String[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            Map<String, Object> def = entityDef(numbers[i]);
            result[i] = def == null ? null : (String) def.get("bizApp");
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static MainEntityType build(String number, Map<String, Object> def) {
        String table = (String) def.get("table");
        LocaleString caption = new LocaleString((String) def.getOrDefault("name", number));
        String kind = (String) def.getOrDefault("kind", "bill");
        MainEntityType t = "basedata".equals(kind) ? new BasedataEntityType(number, table, caption)
                : "query".equals(kind) ? new QueryEntityType(number, table, caption) : new MainEntityType(number, table, caption);
        if (t instanceof BasedataEntityType) {
            ((BasedataEntityType) t).setNumberProperty((String) def.getOrDefault("numberProperty", "number"));
            ((BasedataEntityType) t).setNameProperty((String) def.getOrDefault("nameProperty", "name"));
        }
        t.setDBRouteKey((String) def.getOrDefault("route", "basedata"));
        t.setMainOrg((String) def.get("mainOrg"));
        if (def.get("permCtrl") != null) {
            t.setPermissionControlType(SerializationUtils.fromJsonString(SerializationUtils.toJsonString(def.get("permCtrl")), PermissionControlType.class));
        }
        String[] pk = ((String) def.getOrDefault("pk", "fid long")).trim().split("\\s+");
        addProperties(t, pk[0], pk.length > 1 ? pk[1] : "long", (Map<String, Object>) def.get("props"));
        Object entries = def.get("entries");
        if (entries instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) entries).entrySet()) {
                Map<String, Object> ed = (Map<String, Object>) e.getValue();
                EntryType et = new EntryType(e.getKey(), (String) ed.get("table"), new LocaleString((String) ed.getOrDefault("name", e.getKey())),
                        (String) ed.getOrDefault("fk", pk[0]));
                et.setParent(t);
                String[] epk = ((String) ed.getOrDefault("pk", "fentryid long")).trim().split("\\s+");
                addProperties(et, epk[0], epk.length > 1 ? epk[1] : "long", (Map<String, Object>) ed.get("props"));
                t.addProperty(new EntryProp(e.getKey(), et.getDisplayName(), et));
            }
        }
        return t;
    }

    private static void addProperties(DynamicObjectType t, String pkColumn, String pkType, Map<String, Object> props) {
        t.setPrimaryKey("id", pkColumn);
        t.addProperty("long".equals(pkType) ? new LongProp.Pk("id", pkColumn, new LocaleString("ID"))
                : new FieldProp.Pk("id", pkColumn, new LocaleString("ID"), "text"));
        if (props != null) {
            for (Map.Entry<String, Object> e : props.entrySet()) {
                t.addProperty(property(e.getKey(), e.getValue()));
            }
        }
    }

    // A property given as "type column [target]" or as an object with those keys (and caption,
    // orgFunc, viewScheme, orgProp).
    @SuppressWarnings("unchecked")
    private static DynamicProperty property(String name, Object spec) {
        Map<String, Object> m;
        if (spec instanceof Map) {
            m = (Map<String, Object>) spec;
        } else {
            String[] s = spec.toString().trim().split("\\s+");
            m = new LinkedHashMap<>();
            m.put("type", s[0]);
            m.put("column", s.length > 1 ? s[1] : "f" + name);
            if (s.length > 2) {
                m.put("ref", s[2]);
            }
        }
        String type = (String) m.get("type");
        String column = (String) m.get("column");
        String ref = (String) m.get("ref");
        LocaleString caption = new LocaleString((String) m.getOrDefault("caption", name));
        switch (type) {
            case "long":
                return new LongProp(name, column, caption);
            case "basedata": {
                BasedataProp p = new BasedataProp(name, column, caption, ref);
                p.setOrgProp((String) m.get("orgProp"));
                return p;
            }
            case "org": {
                OrgProp p = new OrgProp(name, column, caption, ref == null ? "bos_org" : ref);
                p.setOrgFunc((String) m.get("orgFunc"));
                p.setOrgViewScheme(m.get("viewScheme") == null ? null : new OrgViewSchemeProp((String) m.get("viewScheme")));
                return p;
            }
            case "billtype":
                return new BillTypeProp(name, column, caption, ref);
            case "refbill":
                return new RefBillProp(name, column, caption, ref);
            case "flex":
                return new FlexProp(name, column, caption);
            case "mulbasedata": {
                MulBasedataProp p = new MulBasedataProp(name, column, caption, ref);
                p.setOrgFunc((String) m.get("orgFunc"));
                p.setOrgProp((String) m.get("orgProp"));
                return p;
            }
            case "itemclasstype":
                return new ItemClassTypeProp(name, column, caption, ref == null ? new ArrayList<>() : Arrays.asList(ref.split(",")));
            default:
                return new FieldProp(name, column, caption, type);
        }
    }
}
