/*
 * Hands role lookup for a user in an organisation to RoleCache.getRoleInfos. Its private helpers
 * join the user id, org id and an optional org function with underscores, so user 5 and org 7 give
 * "5_7".
 */
package kd.bos.permission.cache;

import java.util.List;

import kd.bos.permission.api.RoleInfo;
import kd.sdk.annotation.SdkInternal;

/**
 * 用户相关的缓存操作
 */
@SdkInternal
public class UserCache {

	private static String buildCacheKey(long userId, long orgId) {
		return String.format("%s_%s", userId, orgId);
	}

	private static String buildCacheKey(long userId, long orgId, String orgFunc) {
		return String.format("%s_%s_%s", userId, orgId, orgFunc);
	}


	/**
	 * 从缓存或数据库中获取用户在某个组织下的所有角色
	 * 走角色缓存
	 */
	@Deprecated
	public static List<RoleInfo> getUserRoles(long userId, long orgId) {
		return RoleCache.getRoleInfos(userId, orgId);
	}
}
