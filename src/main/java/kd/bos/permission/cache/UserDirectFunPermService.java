package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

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
        return UserAppPermService.filterMenus(menuAppEntityPermList, UserAppPermService.toPermItemStrSet(getDisPermItems(userId)));
    }

    /**
     * 对用户禁用的权限项（应用ID、实体编码、权限项ID），不区分维度
     */
    static List<String[]> getDisPermItems(Long userId) {
        if (userId == null) {
            return new ArrayList<>(1);
        }
        String sql = "select fbizappid, fentitytypeid, fpermitemid from t_perm_disfunperm where fuserid = ?";
        return UserAppPermService.queryPermItems(sql, new Object[] {userId});
    }
}
