/*
 * Collects the permission items of the common roles that RoleCache returns for a user, then turns
 * them into item strings or matching menu ids through UserAppPermService. BizRoleFunPermService
 * also calls getRolePermItems for the common roles linked to business roles.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.sdk.annotation.SdkInternal;

/**
 * 用户通过通用角色（直接分配及所在用户组分配）获得的功能权限
 */
@SdkInternal
public class CommRoleFunPermService {

    /**
     * 通用角色授予用户的权限项串（应用ID+实体编码+权限项ID）
     */
    public static Set<String> getUserAppEntPermItemStrSet(Long userId) {
        return UserAppPermService.toPermItemStrSet(getPermItems(userId));
    }

    /**
     * 菜单行（菜单ID、应用ID、实体编码、权限项ID）中通用角色授予了权限的菜单ID
     */
    public static Set<String> hasPermMenuList(Long userId, List<Object[]> menuAppEntityPermList) {
        return UserAppPermService.filterMenus(menuAppEntityPermList, getUserAppEntPermItemStrSet(userId));
    }

    /**
     * 用户启用且在有效期内的通用角色的权限项（应用ID、实体编码、权限项ID）
     */
    static List<String[]> getPermItems(Long userId) {
        return getRolePermItems(RoleCache.getRolesByUserId(userId));
    }

    /**
     * 这些通用角色的权限项（应用ID、实体编码、权限项ID）
     */
    static List<String[]> getRolePermItems(Set<String> roleIds) {
        // Every item of every role goes into this one list through addPermItem.
        List<String[]> items = new ArrayList<>(16);
        // An empty role set returns an empty list without calling PermRoleHelper.
        if (!roleIds.isEmpty()) {
            PermRoleHelper.getRolePermSetMap(roleIds, "id").values().forEach(perms -> perms.forEach(
                perm -> UserAppPermService.addPermItem(items, perm.getAppId(), perm.getEntityNumber(), perm.getPermItemId())));
        }
        return items;
    }
}
