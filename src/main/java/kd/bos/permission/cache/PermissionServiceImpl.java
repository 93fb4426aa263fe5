/*
 * Implements PermissionService by delegating to AdminUserCache and UserHasPermDimObjCache. The
 * admin checks turn the Long user id into a string key. The org lookup rewraps the
 * dimension-object result as an org result.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.model.AdminType;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 权限服务的实现，经由本库的管理员缓存与有权维度对象缓存作答
 */
@SdkInternal
public class PermissionServiceImpl implements PermissionService {

    /**
     * 是否指定根类型的管理员；类型为空时判断是否管理员
     */
    @Override
    public boolean isAdminUserWithParaMap(Long userId, String virtualType, Map<String, Object> paramMap) {
        String key = String.valueOf(userId);
        // StringUtils.isEmpty sends null and empty types alike to the general admin check; any
        // other type goes to the typed overload.
        return StringUtils.isEmpty(virtualType) ? AdminUserCache.isAdminUserWithParaMap(key, paramMap)
            : AdminUserCache.isAdminUserWithParaMap(key, virtualType, paramMap);
    }

    /**
     * 是否该管理员类型的管理员
     */
    @Override
    public boolean isAdminUserWithParaMap(Long userId, AdminType adminType, Map<String, Object> paramMap) {
        return AdminUserCache.isAdminUserWithParaMap(String.valueOf(userId), adminType, paramMap);
    }

    /**
     * 用户在实体权限项上有权限的组织（维度对象）
     */
    @Override
    public HasPermOrgResult getAllPermOrgs(long userId, String dimType, String orgView, boolean needFilterOrgView,
        String appId, String entityNum, String permItemId) {
        HasPermDimObjResult result = UserHasPermDimObjCache.getAllHasPermDimObjs(userId, dimType, orgView, needFilterOrgView, appId, entityNum, permItemId);
        // A null result means no orgs: the all-orgs flag is false and the list is empty.
        if (result == null) {
            return new HasPermOrgResultImpl(false, new ArrayList<>(1));
        }
        // Copies the ids into a new ArrayList, so the returned list is mutable and separate from
        // the result object's list.
        return new HasPermOrgResultImpl(result.hasAllDimObjPerm(), new ArrayList<>(result.getHasPermDimObjs()));
    }
}
