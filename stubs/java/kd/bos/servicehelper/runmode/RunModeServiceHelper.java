// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.servicehelper.runmode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

// The run mode is the setting kd.runmode.code (an int, 0 when unset). Its blacklist is the rows of
// T_META_EntityBlackList with that FPRODUCT: a row with an entity number hides that entity, a row
// with an app number and no entity hides the whole app.
public class RunModeServiceHelper {
    public static int getRunModeCode() {
        return Integer.getInteger("kd.runmode.code", 0);
    }

    // The blacklisted entities, keyed "appNumber.entityNumber", valued by the entity number.
    public static Map<String, String> getAllEntityBlacklist() {
        return DB.query(DBRoute.meta, "select fappnum, fentitynum from t_meta_entityblacklist where fproduct = ?"
                + " and fentitynum is not null and fentitynum <> ''", new Object[]{getRunModeCode()}, rs -> {
                    Map<String, String> map = new HashMap<>();
                    while (rs.next()) {
                        map.put(rs.getString(1) + "." + rs.getString(2), rs.getString(2));
                    }
                    return map;
                });
    }

    // The ids of the blacklisted apps, comma-separated ("" when none).
    public static String getAppIdFromBlacklist() {
        List<String> ids = DB.queryColumn(DBRoute.meta, "select distinct b.fid from t_meta_entityblacklist a"
                + " inner join t_meta_bizapp b on b.fnumber = a.fappnum"
                + " where a.fproduct = ? and (a.fentitynum is null or a.fentitynum = '')",
                new Object[]{getRunModeCode()}, String.class);
        return String.join(",", ids);
    }
}
