/*
 * Tracks a user's selected business role and default business role. The selection lives only in
 * the cache; the default lives in the cache and in the perm_userdefbizrole entity. Before a cached
 * role is trusted, bizRoleStillAssign checks it against current assignments. getSelBizRole falls
 * back to getDefSelBizRole, which tries the cached default, then the stored default, then the
 * first of the user's assigned roles.
 */
package kd.bos.permission.cache;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 与用户业务角色相关的缓存
 */
@SdkInternal
public class UserBizRoleCache {

	private static final String PERM_USERDEFBIZROLE_ENTITY = "perm_userdefbizrole";
	private static final String BIZROLE = "bizrole";

	//存储用户操作的业务角色表ID
	public static void setSelBizRole(Long pUserId, Long pBizRoleId) {
		// A user id that is null or 0, or a null role id, is ignored.
		if (pUserId == null || pUserId == 0 
				|| pBizRoleId == null ) {
			return;
		}
		String cacheType = CacheMrg.getType4UserBizRoleSel();
		CacheMrg.putCache(cacheType, pUserId.toString(), pBizRoleId.toString());
	}

	public static String getSelBizRole(Long pUserId) {
		if (pUserId == null || pUserId == 0) {
			return "";
		}
		
        String cacheType = CacheMrg.getType4UserBizRoleSel();
        String cache = CacheMrg.getCache(cacheType, pUserId.toString());
        if (!StringUtils.isEmpty(cache)) {
			// The marker is cached when no role was found, so the lookup is not repeated until the
			// entry is replaced or cleared.
			if( "PERM_DATA_LOADED".equals(cache) ) {
				return "";
			}

			//判断业务角色是否分配
			if( bizRoleStillAssign(pUserId, Long.valueOf(cache)) ) {
				return cache;
			}
		}
		
		//加载数据
		cache = getDefSelBizRole(pUserId);
		if( StringUtils.isNotEmpty(cache)) {
			CacheMrg.putCache(cacheType, pUserId.toString(), cache);
		} else {
			CacheMrg.putCache(cacheType, pUserId.toString(), "PERM_DATA_LOADED");
		}
		return cache;
	}

	public static void setUserDefBizRole(Long pUserId, Long pBizRoleId) {
		if (pUserId == null || pUserId == 0
				|| pBizRoleId == null) {
			return;
		}
		String cacheType = CacheMrg.getType4UserBizRoleDef();
		CacheMrg.putCache(cacheType, pUserId.toString(), pBizRoleId.toString());

		// The user's existing rows are deleted before the save, so the user keeps a single stored
		// default.
		QFilter[] qFilters = {new QFilter("user","=",pUserId)};
		DeleteServiceHelper.delete(PERM_USERDEFBIZROLE_ENTITY, qFilters);

		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(PERM_USERDEFBIZROLE_ENTITY);
		dynamicObject.set( "user", pUserId );
		dynamicObject.set( BIZROLE, pBizRoleId );
		SaveServiceHelper.save( new DynamicObject[]{dynamicObject} );
	}

	//判断用户业务角色是否分配
	private static boolean bizRoleStillAssign(Long pUserId, Long pBizRoleId) {
		QFilter userFilter = new QFilter("user", "=", pUserId);
		QFilter bizRoleFilter = new QFilter(BIZROLE, "=", pBizRoleId);
		QFilter enableFilter = new QFilter("bizrole.enable", "=", "1");
		QFilter[] filters = {userFilter, bizRoleFilter, enableFilter};
		// A role counts as assigned if the user holds it directly and the role is enabled, or if
		// one of the user's user groups grants it.
		boolean userHasBizrole = BusinessDataServiceHelper.loadSingleFromCache("perm_userbizrole", filters) != null;
		Set<Long> userUsrGrpBizRoleIDs = BizRoleFunPermService.getUserUsrGrpBizRoleIDs(pUserId);
		return userHasBizrole || userUsrGrpBizRoleIDs.contains(pBizRoleId);
	}

	public static String getDefSelBizRole(Long pUserId) {
		if (pUserId == null || pUserId == 0) {
			return "";
		}
		String cacheType = CacheMrg.getType4UserBizRoleDef();
		String cache = CacheMrg.getCache(cacheType, pUserId.toString());
		if (!StringUtils.isEmpty(cache)) {
			//判断业务角色是否分配
			if (bizRoleStillAssign(pUserId, Long.valueOf(cache)) ) {
				return cache;
			}
			//如果角色已经不在所属的业务角色中了，就清除缓存和数据库数据
			CacheMrg.clearCache(CacheMrg.getType4UserBizRoleSel(), pUserId.toString());
			CacheMrg.clearCache(cacheType, pUserId.toString());
			QFilter userFilter = new QFilter("user", "=", pUserId);
			QFilter bizRoleFilter = new QFilter(BIZROLE, "=", Long.valueOf(cache));
			QFilter[] qFilters = {userFilter, bizRoleFilter};
			DeleteServiceHelper.delete(PERM_USERDEFBIZROLE_ENTITY, qFilters);
		}

		//从DB里面获取默认值
		cache = getDefBizRoleFromDB(pUserId);
		if (!cache.equals("") && (bizRoleStillAssign(pUserId, Long.valueOf(cache)) )) {
			// A valid stored default is saved again, which rewrites the cache and replaces the
			// stored row.
			setUserDefBizRole(pUserId, Long.valueOf(cache) );
			return cache;
		}

		List<Long> userBizRoleIds = getUserBizRoles(pUserId);
		if (CollectionUtils.isEmpty(userBizRoleIds) )
			return "";
		// This fallback is neither cached nor stored here. Which role comes first follows the
		// iteration order of the set from getUserBizRoleIDs.
		String defBizRoleId = userBizRoleIds.get(0).toString();
		return defBizRoleId;
	}

	public static List<Long> getUserBizRoles(Long pUserId) {
		Set<Long> userBizRoles = BizRoleFunPermService.getUserBizRoleIDs(pUserId);
		return new LinkedList<>(userBizRoles);
	}

	private static String getDefBizRoleFromDB(Long pUserId) {
		QFilter[] filters = {new QFilter("user","=",pUserId)};
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(PERM_USERDEFBIZROLE_ENTITY, filters);
		if (dynamicObject != null) {
			Long bizRoleId = (Long) dynamicObject.get("bizrole.id");
			return bizRoleId.toString();
		}
		return "";
	}
}
