/*
 * Looks up a user's general role IDs by sending a parameter map to
 * PermRoleHelper.getCommRoleInfoMap and reading its roleIdSet entry. Both public methods go
 * through queryRoleIds. getRoleInfos also accepts an optional single-organization filter and turns
 * the IDs into RoleInfo objects in sorted order.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.permission.api.RoleInfo;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.sdk.annotation.SdkInternal;

/**
 * 用户的通用角色（直接分配及所在用户组分配，只含启用且在有效期内的）
 */
@SdkInternal
public class RoleCache {

    /**
     * 用户的全部通用角色ID
     */
    public static Set<String> getRolesByUserId(Long userId) {
        // A null user gets an empty set at once, without building a query.
        if (userId == null) {
            return new HashSet<>(1);
        }
        return queryRoleIds(userId, null);
    }

    /**
     * 用户在某个组织上的通用角色；组织ID为0时不限组织
     */
    public static List<RoleInfo> getRoleInfos(long userId, long orgId) {
        List<RoleInfo> roles = new ArrayList<>(8);
        // The TreeSet sorts the role IDs as strings, so the list order is the same on every call.
        // An orgId of 0 passes a null filter, and queryRoleIds then leaves dimIdList out of the
        // parameter map.
        for (String roleId : new TreeSet<>(queryRoleIds(userId, orgId == 0L ? null : Collections.singletonList(orgId)))) {
            RoleInfo role = new RoleInfo();
            role.setId(roleId);
            roles.add(role);
        }
        return roles;
    }

    private static Set<String> queryRoleIds(Long userId, List<Long> dimIdList) {
        Map<String, Object> param = new HashMap<>(8);
        param.put("queryType", "getRoleIdSet");
        param.put("userId", userId);
        param.put("enable", "1");
        param.put("selectTPermRole", "1");
        if (dimIdList != null) {
            param.put("dimIdList", dimIdList);
        }
        Object roleIds = PermRoleHelper.getCommRoleInfoMap(param).get("roleIdSet");
        // The result is copied into a new HashSet, so callers can change it without touching the
        // set held in the returned map. A missing roleIdSet entry yields an empty set.
        return roleIds == null ? new HashSet<>(1) : new HashSet<>((Set<String>) roleIds);
    }
}
