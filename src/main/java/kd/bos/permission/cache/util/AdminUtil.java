/*
 * Reads super-admin settings: whether the enabled admin scheme allows business operations, and
 * which user id is the administrator, with the old-admin switch choosing the table the
 * administrator is read from.
 */
package kd.bos.permission.cache.util;

import java.sql.ResultSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkInternal;

/**
 * 控制台权限控制辅助类
 *
 * @Description 控制台权限控制辅助类
 *
 */
@SdkInternal
public class AdminUtil {
    private static final String ENTITY_ADMINSCHEME = "perm_adminscheme";

    private static final String PROP_ISALLOWBIZOPERATE = "isallowbizoperate";

    /**
     * 超级管理员是否允许业务操作
     *
     * @return true:允许  false:不允许
     */
    public static boolean isAllowAdminBizOperate() {
        // Stays false when no scheme has enable set to true.
        boolean result = false;

        // 获取生效的超级管理指定方案
        DynamicObject enableScheme = BusinessDataServiceHelper.loadSingle(ENTITY_ADMINSCHEME,
                PROP_ISALLOWBIZOPERATE, new QFilter[] { new QFilter("enable", "=", true) });
        if (enableScheme != null) {
            result = enableScheme.getBoolean(PROP_ISALLOWBIZOPERATE);
        }

        return result;
    }

    /**
     * 获取超级管理员用户ID
     */
    public static Long getAdministrator() {
        DynamicObject enableAdmin = BusinessDataServiceHelper.loadSingle("perm_oldadminenable", "enable_admin",
                new QFilter[]{});
        // The enable_admin flag on perm_oldadminenable decides between the tag-table lookup and
        // the admin-group lookup.
        boolean enable = enableAdmin.getBoolean("enable_admin");
        if(enable) {
            // Reads the user from the row with fid 1 of t_perm_useradmintag, and returns null when
            // that row is missing.
            return DB.query(DBRoute.permission, "select fuserid from t_perm_useradmintag where fid = 1",
                    new ResultSetHandler<Long>() {
                        @Override
                        public Long handle(ResultSet resultSet) throws Exception {
                            if(resultSet.next()) {
                                return resultSet.getLong("fuserid");
                            } else {
                                return null;
                            }
                        }
                    });
        } else {
            // Looks at users in level-1 admin groups of enabled admin schemes and returns the
            // first user id that is not 1.
            return DB.query(DBRoute.permission, "select fuserid from t_perm_useradmingroup where fadmingroupid in (select fid from t_perm_admingroup " +
                            "where flevel = 1 and fadminscheme in (select fid from t_perm_adminscheme where fenable = '1'));",
                    new ResultSetHandler<Long>() {
                        @Override
                        public Long handle(ResultSet resultSet) throws Exception {
                            while(resultSet.next()) {
                                long fuserid = resultSet.getLong("fuserid");
                                if(fuserid != 1L) {
                                    return fuserid;
                                }
                            }
                            // Returns 1 when no rows are found or only user 1 is found. For
                            // example, rows 1 and 42 give 42, and a single row 1 gives 1.
                            return 1L;
                        }
                    });
        }
    }
}
