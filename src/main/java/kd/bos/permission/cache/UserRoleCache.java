/*
 * Finds a user's enabled general roles that apply to one organization, including roles assigned on
 * a superior organization with sub-organizations included. It builds a query map for
 * PermRoleHelper.getCommRoleInfoMap, widening the organization filter with superiors from
 * OrgUnitServiceHelper and the dimension filter with UserAppPermService.dimTypes. It then filters
 * the returned map of role to dimension to include-sub flag.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.permission.api.RoleInfo;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 用户在组织上的通用角色，含在上级组织上分配且包含下级的角色
 */
@SdkInternal
public class UserRoleCache {

    /**
     * 用户在该组织上、或在其上级组织（按职能orgFunc）上分配且包含下级的启用通用角色；组织ID为0时不限组织，dimension为空时不限维度类型
     */
    public static List<RoleInfo> getUserRolesIncludeSuperior(long userId, long orgId, String orgFunc, String dimension) {
        Map<String, Object> param = new HashMap<>(8);
        param.put("queryType", "getRoleDimIncludeSubMap");
        param.put("userId", userId);
        param.put("enable", "1");
        param.put("selectTPermRole", "1");
        param.put("selectTSecUserGroupStaff", "1");
        if (orgId != 0L) {
            List<Long> orgIds = new ArrayList<>(8);
            orgIds.add(orgId);
            // Superiors are looked up only when orgFunc is given. Otherwise only the organization
            // itself is queried.
            List<Long> superiorOrgIds = StringUtils.isEmpty(orgFunc) ? null : OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunc, orgId);
            if (superiorOrgIds != null) {
                orgIds.addAll(superiorOrgIds);
            }
            param.put("dimIdList", orgIds);
        }
        List<String> dimTypes = UserAppPermService.dimTypes(dimension);
        if (!dimTypes.isEmpty()) {
            param.put("dimTypeList", dimTypes);
        }
        Map<String, Map<Long, Boolean>> roleDimMap = (Map<String, Map<Long, Boolean>>) PermRoleHelper.getCommRoleInfoMap(param).get("roleDimIncludeSubMap");
        List<RoleInfo> roles = new ArrayList<>(8);
        if (roleDimMap == null) {
            return roles;
        }
        // Iterating through a TreeMap orders the roles by ID string, so the output order is
        // deterministic.
        for (Map.Entry<String, Map<Long, Boolean>> entry : new TreeMap<>(roleDimMap).entrySet()) {
            Map<Long, Boolean> dimIncludeSub = entry.getValue();
            // A role qualifies if orgId is 0, if it is assigned directly on orgId, or if any of
            // its returned dimensions includes subordinates. For example, a role whose only entry
            // is a parent organization with false is dropped, while the same entry with true
            // passes.
            if (orgId == 0L || dimIncludeSub.containsKey(orgId) || dimIncludeSub.containsValue(Boolean.TRUE)) {
                RoleInfo role = new RoleInfo();
                role.setId(entry.getKey());
                roles.add(role);
            }
        }
        return roles;
    }
}
