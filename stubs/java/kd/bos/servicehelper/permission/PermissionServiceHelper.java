// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.servicehelper.permission;

import java.util.HashMap;
import java.util.List;

import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.model.AdminType;

// The platform's client of the permission service; the permission cache library answers.
public class PermissionServiceHelper {
    public static void clearAllCache() {
        CacheMrg.clearAllCache();
    }

    public static List<String> getAdminChargeApps(Long userId) {
        return AdminPermCache.getAdminChargeApps(userId, null);
    }

    // null when the user is no administrator.
    public static AdminType getAdminType(long userId) {
        return AdminUserCache.getAdminTypeWithParaMap(String.valueOf(userId), new HashMap<>());
    }

    public static boolean isAdminUser(long userId) {
        return AdminUserCache.isAdminUserWithParaMap(String.valueOf(userId), new HashMap<>());
    }

    // Whether the user is an administrator of this root type ("10" system, "20" business).
    public static boolean isAdminUser(long userId, String virtualType) {
        return AdminUserCache.isAdminUserWithParaMap(String.valueOf(userId), virtualType, new HashMap<>());
    }

    public static boolean isAdminUser(long userId, AdminType adminType) {
        return AdminUserCache.isAdminUserWithParaMap(String.valueOf(userId), adminType, new HashMap<>());
    }
}
