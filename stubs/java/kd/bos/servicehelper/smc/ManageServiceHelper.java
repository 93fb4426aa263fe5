// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.servicehelper.smc;

import java.util.HashSet;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

// Apps and clouds switched off in system management: t_smc_disabledapp / t_smc_disabledcloud
// (platform_schema.sql).
public class ManageServiceHelper {
    public static Set<String> getDisabledAppIds() {
        return ids("select fappid from t_smc_disabledapp");
    }

    public static Set<String> getDisabledCloudIds() {
        return ids("select fcloudid from t_smc_disabledcloud");
    }

    private static Set<String> ids(String sql) {
        return new HashSet<>(DB.queryColumn(DBRoute.meta, sql, new Object[0], String.class));
    }
}
