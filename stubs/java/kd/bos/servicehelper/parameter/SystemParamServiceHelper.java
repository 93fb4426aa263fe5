// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;

// An app's parameters are one JSON object in t_bas_sysparameter.fdata, in the row of the app's
// parameter form (t_bas_sysparaconsole, by fappid), the org (forgid) and the view type (fviewtypeid).
public class SystemParamServiceHelper {
    // The app's parameters; null when none are saved for that org and view type.
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        String paramId = consoleId(param.getAppId());
        if (paramId == null) {
            return null;
        }
        String data = DB.query(DBRoute.base, "select fdata from t_bas_sysparameter where fparamid = ? and forgid = ?"
                + " and fviewtypeid = ?", new Object[]{paramId, orgId(param), param.getViewType()},
                rs -> rs.next() ? rs.getString(1) : null);
        return data == null || data.isEmpty() ? null : new HashMap<>(JSON.parseObject(data));
    }

    // Adds the values to the app's saved parameters (the row is created when missing).
    public static void saveAppParameter(AppParam param, HashMap<String, Object> values) {
        String paramId = consoleId(param.getAppId());
        if (paramId == null) {
            throw new KDBizException("no parameter form is registered for app " + param.getAppId());
        }
        Map<String, Object> data = loadAppParameterFromCache(param);
        if (data == null) {
            DB.execute(DBRoute.base, "insert into t_bas_sysparameter (fid, fparamid, forgid, fviewtypeid, fdata)"
                    + " values (?, ?, ?, ?, ?)", new Object[]{DB.genStringId("t_bas_sysparameter"), paramId, orgId(param),
                    param.getViewType(), JSON.toJSONString(values)});
            return;
        }
        data.putAll(values);
        DB.execute(DBRoute.base, "update t_bas_sysparameter set fdata = ? where fparamid = ? and forgid = ?"
                + " and fviewtypeid = ?", new Object[]{JSON.toJSONString(data), paramId, orgId(param),
                param.getViewType()});
    }

    private static String consoleId(String appId) {
        return DB.query(DBRoute.base, "select fid from t_bas_sysparaconsole where fappid = ? order by fid",
                new Object[]{appId}, rs -> rs.next() ? rs.getString(1) : null);
    }

    private static long orgId(AppParam param) {
        Object orgId = param.getOrgId();
        return orgId == null ? 0L : Long.parseLong(String.valueOf(orgId));
    }
}
