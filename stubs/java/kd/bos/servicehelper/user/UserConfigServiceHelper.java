// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.servicehelper.user;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

// Personal settings of users: t_sec_userconfig (platform_schema.sql), one row per user and key.
public class UserConfigServiceHelper {
    public static void clearSetting(Long userId, String key) {
        DB.execute(DBRoute.base, "delete from t_sec_userconfig where fuserid = ? and fkey = ?", new Object[]{userId, key});
    }
}
