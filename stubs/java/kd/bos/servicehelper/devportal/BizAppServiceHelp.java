// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.servicehelper.devportal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

// Business apps as t_meta_bizapp / t_meta_appruntime hold them.
public class BizAppServiceHelp {
    // Every app (bos_devportal_bizapp), with its id and number.
    public static DynamicObjectCollection getAllBizApps() {
        return QueryServiceHelper.query("bos_devportal_bizapp", "id, number", new QFilter[0]);
    }

    // The ids of all apps.
    public static List<String> getSysAppsId() {
        return DB.queryColumn(DBRoute.meta, "select fid from t_meta_bizapp order by fid", new Object[0], String.class);
    }

    // The id of the app the form belongs to (FormMetadataCache); null when it has none.
    public static String getAppIdByFormNum(String formNum) {
        String appNumber = FormMetadataCache.getFormConfig(formNum).getBizAppNumber();
        if (appNumber == null || appNumber.isEmpty()) {
            return null;
        }
        return DB.query(DBRoute.meta, "select fid from t_meta_bizapp where fnumber = ?", new Object[]{appNumber},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    // An all-user app has falluserapp '1'; a non-empty runtime value overrides the design value.
    public static boolean isAllUserApp(String appId) {
        return DB.query(DBRoute.meta, "select a.falluserapp, b.falluserapp from t_meta_bizapp a"
                + " left join t_meta_appruntime b on a.fid = b.fid where a.fid = ?", new Object[]{appId}, rs -> {
                    if (!rs.next()) {
                        return false;
                    }
                    String runtime = rs.getString(2);
                    String flag = runtime == null || runtime.isEmpty() ? rs.getString(1) : runtime;
                    return "1".equals(flag);
                });
    }
}
