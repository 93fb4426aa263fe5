// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.OrmSql;

// Apps, clouds and menus as stored in t_meta_bizapp(_l), t_meta_bizcloud(_l) and
// t_meta_menuruntime(_l), the tables the platform's SQL reads; the "clouds" and "apps" of the
// metadata file are written there (and to t_meta_appruntime(_l)) on first use where missing.
public class AppMetadataCache {
    private static volatile boolean seeded;

    private static final String APP_SQL = "SELECT a.fid, a.fnumber, b.fname, a.fbizcloudid, a.fseq, a.falluserapp FROM t_meta_bizapp a"
            + " LEFT JOIN t_meta_bizapp_l b ON b.fid = a.fid AND b.flocaleid = ?";
    // The columns menu(rs) reads, from its second on.
    private static final String MENU_COLUMNS = " m.fid, m.fappid, m.fparentid, m.fformid, m.fpermission, m.fparamtype, m.fparams FROM t_meta_menuruntime m";

    // By app number.
    public static Map<String, AppInfo> getAllAppInfo() {
        seed();
        return DB.query(DBRoute.meta, APP_SQL + " ORDER BY a.fseq, a.fnumber", new Object[] {LocaleString.currentLang()}, rs -> {
            Map<String, AppInfo> map = new LinkedHashMap<>();
            while (rs.next()) {
                AppInfo a = app(rs);
                map.put(a.getAppId(), a);
            }
            return map;
        });
    }

    // By app id or number; null when there is no such app.
    public static AppInfo getAppInfo(String idOrNumber) {
        seed();
        return DB.query(DBRoute.meta, APP_SQL + " WHERE a.fid = ? OR a.fnumber = ? ORDER BY a.fid", new Object[] {LocaleString.currentLang(), idOrNumber, idOrNumber},
                rs -> rs.next() ? app(rs) : null);
    }

    public static String getAppNumberById(String appId) {
        AppInfo a = getAppInfo(appId);
        return a == null ? null : a.getAppId();
    }

    // Menus by app id.
    public static Map<String, List<AppMenuInfo>> getAllAppMenus() {
        seed();
        return DB.query(DBRoute.meta, "SELECT b.fid," + MENU_COLUMNS + " INNER JOIN t_meta_bizapp b ON b.fnumber = m.fappid ORDER BY b.fid, m.fseq, m.fid", null, rs -> {
            Map<String, List<AppMenuInfo>> map = new LinkedHashMap<>();
            while (rs.next()) {
                map.computeIfAbsent(rs.getString(1), k -> new ArrayList<>()).add(menu(rs));
            }
            return map;
        });
    }

    // The menus of an app given by id or number.
    public static List<AppMenuInfo> getAppMenusInfoByAppId(String idOrNumber) {
        AppInfo a = getAppInfo(idOrNumber);
        if (a == null) {
            return new ArrayList<>();
        }
        return DB.query(DBRoute.meta, "SELECT NULL," + MENU_COLUMNS + " WHERE m.fappid = ? ORDER BY m.fseq, m.fid", new Object[] {a.getAppId()}, rs -> {
            List<AppMenuInfo> list = new ArrayList<>();
            while (rs.next()) {
                list.add(menu(rs));
            }
            return list;
        });
    }

    private static AppInfo app(ResultSet rs) throws java.sql.SQLException {
        String name = rs.getString(3);
        return new AppInfo(rs.getString(1), rs.getString(2), name == null ? new LocaleString() : new LocaleString(name), rs.getString(4),
                rs.getObject(5) == null ? null : rs.getShort(5), "1".equals(String.valueOf(rs.getString(6)).trim()));
    }

    private static AppMenuInfo menu(ResultSet rs) throws java.sql.SQLException {
        AppMenuInfo m = new AppMenuInfo();
        m.setId(rs.getString(2));
        m.setAppId(rs.getString(3));
        m.setParentId(rs.getString(4));
        m.setFormId(rs.getString(5));
        m.setPermission(rs.getString(6));
        m.setParamType(rs.getString(7));
        m.setParams(rs.getString(8));
        return m;
    }

    // Writes the metadata file's clouds, apps and menus that the tables lack (by id).
    public static void seed() {
        if (seeded) {
            return;
        }
        // The file is read before this lock is taken: its first read (under its own lock) calls here.
        EntityMetadataCache.data();
        synchronized (AppMetadataCache.class) {
            if (seeded) {
                return;
            }
            for (Map<String, Object> c : list(EntityMetadataCache.data().get("clouds"))) {
                if (insert("t_meta_bizcloud", c.get("id"), "fnumber, fseq", c.get("number"), c.get("seq"))) {
                    insertName("t_meta_bizcloud_l", "fid", c.get("id"), c.get("name"));
                }
            }
            for (Map<String, Object> a : list(EntityMetadataCache.data().get("apps"))) {
                boolean all = Boolean.TRUE.equals(a.get("isAllUserApp"));
                if (insert("t_meta_bizapp", a.get("id"), "fnumber, fbizcloudid, fseq, falluserapp, ftype, fmasterid, fdeploystatus",
                        a.get("number"), a.get("cloudId"), a.get("seq"), all ? "1" : "0", a.getOrDefault("type", "0"), a.get("id"), "1")) {
                    insertName("t_meta_bizapp_l", "fid", a.get("id"), a.get("name"));
                }
                // The runtime rows name their app by number, as the app names of the library read them.
                if (insert("t_meta_appruntime", a.get("id"), "fappid, falluserapp", a.get("number"), all ? "1" : "0")) {
                    insertName("t_meta_appruntime_l", "fappid", a.get("number"), a.get("name"));
                }
                for (Map<String, Object> m : list(a.get("menus"))) {
                    if (insert("t_meta_menuruntime", m.get("id"), "fappid, fparentid, fformid, fpermission, fparamtype, fparams, fopentype, fseq",
                            a.get("number"), m.get("parentId"), m.get("formId"), m.get("permission"), m.get("paramType"), m.get("params"),
                            m.get("openType"), m.get("seq"))) {
                        insertName("t_meta_menuruntime_l", "fid", m.get("id"), m.get("name"));
                    }
                }
            }
            seeded = true;
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object o) {
        return o instanceof List ? (List<Map<String, Object>>) o : new ArrayList<>();
    }

    private static boolean insert(String table, Object id, String columns, Object... values) {
        if (DB.query(DBRoute.meta, "SELECT 1 FROM " + table + " WHERE fid = ?", new Object[] {id}, ResultSet::next)) {
            return false;
        }
        Object[] params = new Object[values.length + 1];
        params[0] = id;
        System.arraycopy(values, 0, params, 1, values.length);
        DB.execute(DBRoute.meta, "INSERT INTO " + table + " (fid, " + columns + ") VALUES (" + OrmSql.marks(params.length) + ")", params);
        return true;
    }

    private static void insertName(String table, String keyColumn, Object id, Object name) {
        if (name != null) {
            DB.execute(DBRoute.meta, "INSERT INTO " + table + " (" + keyColumn + ", flocaleid, fname) VALUES (?, ?, ?)", new Object[] {id, "zh_CN", name});
        }
    }
}
