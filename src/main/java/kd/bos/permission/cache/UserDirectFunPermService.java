/*
 * Reads the function permission items disabled for a user from t_perm_disfunperm and, through
 * UserAppPermService helpers, maps them onto menu rows. The same item list is what
 * UserAppPermService subtracts from granted permissions.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.sdk.annotation.SdkInternal;

/**
 * 直接授予用户的功能权限中被禁用的部分（t_perm_disfunperm）
 */
@SdkInternal
public class UserDirectFunPermService {

    /**
     * 菜单行（菜单ID、应用ID、实体编码、权限项ID）中对用户禁用的菜单ID
     */
    public static Set<String> hasDisPermMenuList(Long userId, List<Object[]> menuAppEntityPermList) {
        // The disabled triples are flattened to concatenated strings and matched against columns 1
        // to 3 of each menu row.
        return UserAppPermService.filterMenus(menuAppEntityPermList, UserAppPermService.toPermItemStrSet(getDisPermItems(userId)));
    }

    /**
     * 对用户禁用的权限项（应用ID、实体编码、权限项ID），不区分维度
     */
    static List<String[]> getDisPermItems(Long userId) {
        List<String[]> items = new ArrayList<>(16);
        // A null user yields an empty list without a query. Rows with any empty column are dropped
        // by addPermItem.
        if (userId != null) {
            DB.query(DBRoute.permission, "select fbizappid, fentitytypeid, fpermitemid from t_perm_disfunperm where fuserid = ?",
                new Object[] {userId}, rs -> {
                    while (rs.next()) {
                        UserAppPermService.addPermItem(items, rs.getString(1), rs.getString(2), rs.getString(3));
                    }
                    return null;
                });
        }
        return items;
    }
}
