/*
 * Works out, for each user and application, the IDs of menus the user must not see, and caches
 * them. getUserNoPermMenuByBatchApp first reads the user's cached JSON map of app ID to hidden
 * menu IDs. For the apps not yet cached, it gathers the user's admin flags, the enabled admin
 * scheme and the user's granted app+entity+permission-item strings into one shared parameter map.
 * It then runs loadIntoCacheBatch once per app and writes the merged map back under the bare user
 * ID. loadIntoCacheBatch applies early exits for super administrators, all-user apps, admins in
 * system apps, isCosmicUser users and super users. Otherwise it matches each menu against the
 * grants, adds admin-only menus, and lets computeSeniorMenu hide parents whose children are all
 * hidden. The removal methods drop this cache and the related per-user caches by user prefix or
 * entirely.
 */
package kd.bos.permission.cache;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.MenuHelper;
import kd.bos.permission.cache.util.AdminUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * <p>
 * <strong>用户无权限菜单缓存，关系如下:</strong><br/>
 * <i>行</i>坐标表示<strong>用户</strong>;<br/>
 * <i>列</i>坐标表示<strong>应用</strong>;<br/>
 * <i>矩阵交叉区</i>就是<strong>无权限菜单</strong>ID集合；<br/>
 * </p>
 *
 */
@SdkInternal
public class UserMenuCache {
    private static Log logger = LogFactory.getLog(UserMenuCache.class);
    /**
	 * <b>bos-permission-cache模块使用自定义线程池</b><br/>
	 * 提交任务时传递RequestContext.get()
	 */
	public static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_UserMenuCache", 10);
	
    /**
     * 超级管理员类型
     */
    public static final String ADMINTYPE_SUPERADMIN = "10";
    /**
     * Sentinel stored instead of an empty list, so that a cached "nothing hidden" result is told
     * apart from a missing entry; getCache turns it back into an empty list.
     */
    public static final String DATA_HASLOADED = "DATA_LOADED";
    
    /**
     * App ID compared in loadIntoCacheBatch to add or drop a fixed menu and the old admin menu set
     * for that app.
     */
    public static final String BASE_ID = "83bfebc8000037ac";

    /**
     * 写到缓存中
     * @param userId
     * @param appId
     * @param menuIds
     */
    public static void putCache(Long userId, String appId, List<String> menuIds) {
        // Uses the default expiry from CacheMrg; the key becomes userId + "_" + appId, for example
        // 42_appA.
        putCache(userId, appId, menuIds, CacheMrg.getExpireTime());
    }
    
    /**
     * 写到缓存中
     * @param userId
     * @param appId
     * @param menuIds
     * @param remainExpireTime
     */
    @Deprecated
    public static void putCache(Long userId, String appId, List<String> menuIds, int remainExpireTime) {
    	/**
    	 * 按用户+应用缓存无权限菜单，空列表写入已加载标记
    	 */
        CacheMrg.putCache(CacheMrg.getType4UserMenu(), userId + "_" + appId, CollectionUtils.isEmpty(menuIds) ? DATA_HASLOADED : SerializationUtils.toJsonString(menuIds), remainExpireTime);
    }
    
    /**
     * 根据用户ID和应用ID获取菜单列表
     * @param pUserID
     * @param pAppId
     * @return
     */
	@Deprecated
    public static List<String> getCache(Long pUserID, String pAppId) {
        // The per-app key userId_appId differs from the per-user map that
        // getUserNoPermMenuByBatchApp stores under the bare user ID; the computation below fills
        // both entries.
        String userMenuJson = CacheMrg.getCache(CacheMrg.getType4UserMenu(), pUserID + "_" + pAppId);
        // The sentinel means the list was computed and was empty, so no recomputation happens
        // until the entry expires.
        if (DATA_HASLOADED.equals(userMenuJson)) {
            return new ArrayList<>(1);
        } else if (StringUtils.isEmpty(userMenuJson)) {
            // Cache miss: compute through the batch method for this single app, then store the
            // result under the per-app key.
            List<String> resultList = new ArrayList<>(8);
            int queryRemainExpireTime = UserAppPermService.getAppCacheExp(pUserID);
            // A zero expiry from UserAppPermService means none is known, so the CacheMrg default
            // is used instead.
            int remainExpireTime = 0 == queryRemainExpireTime ? CacheMrg.getExpireTime() : queryRemainExpireTime;
            //获取用户存在无权限的菜单map
            Map<String, Set<String>> userNoPermMenuByBatchApp = getUserNoPermMenuByBatchApp(pUserID, Sets.newHashSet(pAppId));
            // An empty batch result is still cached, as the sentinel, so repeated misses for this
            // user and app are not recomputed.
            if(null == userNoPermMenuByBatchApp || userNoPermMenuByBatchApp.isEmpty()){
            	putCache(pUserID, pAppId, resultList, remainExpireTime);
            	return resultList;
            }
            // The set comes from a HashSet, so the order of the returned list follows hashing, not
            // menu order.
            Set<String> menuIdSet = userNoPermMenuByBatchApp.get(pAppId);
    		if(null != menuIdSet && !menuIdSet.isEmpty()){
                // The non-empty result is stored as a JSON list and returned as a new ArrayList.
                resultList = new ArrayList<>(menuIdSet);
                putCache(pUserID, pAppId, resultList, remainExpireTime);
        		return resultList;
    		}
    		// The app is absent from the batch result or maps to no menus, so the sentinel is
    		// cached and an empty list is returned.
    		putCache(pUserID, pAppId, resultList, remainExpireTime);
        	return resultList;
        } else {
            // Hit: the stored JSON array is read back as a raw list of strings.
            return (List<String>) SerializationUtils.fromJsonString(userMenuJson, List.class);
        }
    }
    
    /**
     * 获取用户在多个应用下的无权限菜单id
     * 
     * @param userId
     * @param appIdSet 批量appId
     * @return Map<appId,Set<menuId>>
     */
	@Deprecated
	public static Map<String, Set<String>> getUserNoPermMenuByBatchApp(Long userId, Set<String> appIdSet) {
		// Start time used only by the debug timing logs below.
		long start = System.currentTimeMillis();
		Map<String, Set<String>> map = new HashMap<String, Set<String>>(8);
		try {
            // A null user or an empty request gives an empty map and touches no cache.
            if(null == userId || null == appIdSet || appIdSet.isEmpty()) {
            	return map;
            }
            //过滤空的appId
            appIdSet.removeIf(appId -> StringUtils.isEmpty(appId));
            // removeIf above changes the caller's set in place; if every ID was empty, nothing is
            // left to compute.
            if(null == appIdSet || appIdSet.isEmpty()) {
            	return map;
            }
            // 读取已缓存的用户无权限菜单
            String type4UserMenu = CacheMrg.getType4UserMenu();
            // The whole per-user map lives under the bare user ID, unlike getCache's userId_appId
            // key.
            String cacheKey = String.valueOf(userId);
            // Read through a per-thread memo so several calls in one request thread do not hit the
            // cache service repeatedly.
            String userMenuJson = getCachedUserMenuJson(type4UserMenu, cacheKey);
            Set<String> cachedAppIdSet = new HashSet<String>(8);
            if (StringUtils.isNotEmpty(userMenuJson)) {
            	// 反序列化
            	Map<String, Set<String>> existCacheMap = new ObjectMapper().readValue(userMenuJson, new TypeReference<HashMap<String, Set<String>>>(){});
            	// Every cached app is copied into the result, so the returned map can hold more
            	// apps than were requested.
            	if(null != existCacheMap && !existCacheMap.isEmpty()){
            		// 转集合
	        		cachedAppIdSet = existCacheMap.keySet();
            		//并集
	        		for (Map.Entry<String, Set<String>> mm : existCacheMap.entrySet()) {
	        			map.put(mm.getKey(), mm.getValue());
	            	}
            	}
            }
            // 差集去掉已命中缓存的appId
            Set<String> needQueryAppIdSet = Sets.difference(appIdSet, cachedAppIdSet);
            // Every requested app was already cached, so none of the costly setup below runs.
            if (CollectionUtils.isEmpty(needQueryAppIdSet)) {
            	return map;
            }
            // Holds every per-user and per-scheme input that loadIntoCacheBatch and its helpers
            // read, built once so that each app's computation reuses it; the entries must be in
            // place before the first per-app call.
            Map<String, Object> paramMap = new HashMap<String, Object>(8);

            // 是否启用旧版本管理员
            boolean enableOldAdmin = PermCommonUtil.hasEnableOldAdmin();
            paramMap.put("enableOldAdmin", enableOldAdmin);
            // The old-admin switch decides which admin cache type holds this user's admin info.
            String type4Admin = enableOldAdmin ? CacheMrg.getType4AdminUserOld() : CacheMrg.getType4AdminGroupUser();
            paramMap.put("type4Admin", type4Admin);
            
            // 从管理员缓存获取管理员信息
            String strAdminInfo = CacheMrg.getCache(type4Admin, String.valueOf(userId));
            paramMap.put("strAdminInfo", strAdminInfo);
            
            // 旧版本管理员标记
            String type4HasEnableOldAdmin = CacheMrg.getType4HasEnableOldAdmin();
            paramMap.put("type4HasEnableOldAdmin", type4HasEnableOldAdmin);
            
            // adminType is computed from the entries already placed in paramMap, so those puts
            // must come first.
            AdminType adminType = AdminUserCache.getAdminTypeWithParaMap(Long.toString(userId), paramMap);
            paramMap.put("adminType", adminType);
            PermissionService permService = (PermissionService) ServiceFactory.getService(PermissionService.class);
            // The same check runs three times with an empty type, Administrator and
            // ADMINTYPE_SUPERADMIN, giving three independent flags that later steps read by name.
            boolean isAdminUser = permService.isAdminUserWithParaMap(userId, "", paramMap);
            paramMap.put("isAdminUser", isAdminUser);
            boolean isAdmintype = permService.isAdminUserWithParaMap(userId, AdminType.Administrator, paramMap);;
            paramMap.put("isAdmintype", isAdmintype);
            
            boolean isSuperAdmin = permService.isAdminUserWithParaMap(userId, ADMINTYPE_SUPERADMIN, paramMap);;
            paramMap.put("isSuperAdmin", isSuperAdmin);
            
            boolean isCosmic = PermCommonUtil.isCosmicUser(userId);
            paramMap.put("isCosmic", isCosmic);
            
            boolean isSuperUser = PermCommonUtil.isSuperUser(userId);
            paramMap.put("isSuperUser", isSuperUser);
            
        	// App IDs of all-user apps that still need permission checks; other all-user apps skip
        	// menu calculation.
        	List<String> checkPermAllUserAppIdList = PermCommonUtil.getCheckPermAllUserAppIdList();
        	paramMap.put("checkPermAllUserAppIdList", checkPermAllUserAppIdList);
            //读取启用的管理方案
        	DynamicObject adminScheme =
					BusinessDataServiceHelper.loadSingleFromCache("perm_adminscheme", "id,entryentity.admintype",
							new QFilter[] { new QFilter("enable", "=", Boolean.TRUE) });
			// An enabled admin scheme is required here; its id decides the super-admin-strategy
			// flag.
			long adminSchemeId = adminScheme.getLong("id");
			boolean isSuperAdminStrategy = (adminSchemeId == PermHelperConst.SUPERADMIN_STRATEGY_ID.longValue());
			paramMap.put("isSuperAdminStrategy", isSuperAdminStrategy);
			
			DynamicObjectCollection adminTypes = adminScheme.getDynamicObjectCollection("entryentity");
			// True when the enabled scheme lists exactly one admin type; together with the
			// strategy flag it controls several fixed menu IDs in loadIntoCacheBatch.
			boolean onlyOneAdmin = (adminTypes.size() == 1);
			paramMap.put("onlyOneAdmin", onlyOneAdmin);
            
			boolean allowAdminBizOperate = AdminUtil.isAllowAdminBizOperate();
			paramMap.put("allowAdminBizOperate", allowAdminBizOperate);
			
        	List<String> allUserAppIds = PermCommonUtil.getAllUserAppIds();
        	paramMap.put("allUserAppIds", allUserAppIds);
        	
        	boolean isSingleBizRole = PermCommonUtil.isEnableSingleBizRole();
            paramMap.put("isSingleBizRole", isSingleBizRole);
            
            // 加载未命中缓存应用的菜单
            Map<String, List<AppMenuInfo>> appIdMenuRuntimeListMap = MenuHelper.getAppIdMenuRuntimeListMap(needQueryAppIdSet);
            // Menus are loaded only for the apps that missed the cache; loadIntoCacheBatch looks
            // up each app's list here.
            paramMap.put("appIdMenuRuntimeListMap", appIdMenuRuntimeListMap);
            logger.debug("\n{}-耗时，{}ms", "getUserNoPermMenuByBatchApp_before_getUserAppEntPermItemStrSet",System.currentTimeMillis() - start);
            // 获取用户应用实体权限项 用户直接授权+角色授权
            Map<String, Set<String>> userAppEntPermItemStrSetMap = getUserAppEntPermItemStrSet(userId, isSingleBizRole);
            // Both keys are always present in the returned map, so the lookup never returns null;
            // only the set matching the mode has content.
            Set<String> userAppEntPermItemStrSet = isSingleBizRole ? userAppEntPermItemStrSetMap.get("singleBizRoleUserAppntPermItemStrSet") : userAppEntPermItemStrSetMap.get("notSingleBizRoleUserAppntPermItemStrSet");
            paramMap.put("userAppEntPermItemStrSet", userAppEntPermItemStrSet);
            logger.debug("\n{}-耗时，{}ms", "getUserNoPermMenuByBatchApp_after_getUserAppEntPermItemStrSet",System.currentTimeMillis() - start);
            Map<String, List<String>> allUserAppIdEntNumMap = PermCommonUtil.getCheckPermAllUserAppEntMap();
            paramMap.put("allUserAppIdEntNumMap", allUserAppIdEntNumMap);
            paramMap.put("userId", userId);

        	// An empty set is passed; the resulting extension-to-original app map is stored for
        	// the helpers.
        	Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<String>(1));
        	paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
        	
        	// 表单到实体映射，仅本次计算使用
        	Map<String, String> perm_formEntityNumMap = new HashMap<>(8);
        	// A fresh map per call, so form-to-entity lookups made in this computation are not
        	// shared with other calls.
        	paramMap.put("perm_formEntityNumMap", perm_formEntityNumMap);
            int queryRemainExpireTime = UserAppPermService.getAppCacheExp(userId);
            // Same expiry rule as getCache: zero falls back to the CacheMrg default.
            int minTime = 0 == queryRemainExpireTime ? CacheMrg.getExpireTime() : queryRemainExpireTime;
            
            logger.debug("\n{}-耗时，{}ms", "getUserNoPermMenuByBatchApp_before_second_needQueryAppIdSet",System.currentTimeMillis() - start);
            // 再次获取缓存
            String userMenuJsonAgain = getCachedUserMenuJson(type4UserMenu, cacheKey);
            if(StringUtils.isNotEmpty(userMenuJsonAgain)){
            	// 反序列化
            	Map<String, Set<String>> existCacheMap = new ObjectMapper().readValue(userMenuJsonAgain, new TypeReference<HashMap<String, Set<String>>>(){});
            	if(null != existCacheMap && !existCacheMap.isEmpty()){
            		//转集合
            		Set<String> againCachedAppIdSet = existCacheMap.keySet();
            		//并集
            		for (Map.Entry<String, Set<String>> mm : existCacheMap.entrySet()) {
            			map.put(mm.getKey(), mm.getValue());
	            	}
            		// 差集去掉已命中缓存的appId
            		needQueryAppIdSet = Sets.difference(needQueryAppIdSet, againCachedAppIdSet);
            	}
            }
            // Everything still missing was filled by the second read.
            if(CollectionUtils.isEmpty(needQueryAppIdSet)){
            	return map;
            }
            // 逐个计算未命中缓存的appId
            for (String appId : needQueryAppIdSet) {
				// loadIntoCacheBatch reads the current app from this entry, so it is overwritten
				// before each call and the map must not be shared with another thread during the
				// loop.
				paramMap.put("appId", appId);
	            Object[] results = loadIntoCacheBatch(paramMap);
	            // Only the first element of the result array is used; the second is null in every
	            // return of loadIntoCacheBatch.
	            List<String> menuIds = (List<String>) results[0];
	            Set<String> menuIdSet = new HashSet<>(menuIds);
	            map.put(appId, menuIdSet);
			}
            // 重新全量写入缓存
            CacheMrg.putCache(type4UserMenu, cacheKey, SerializationUtils.toJsonString(map), minTime);
            
            // Once written, the full map, including apps copied from the earlier reads, replaces
            // the per-user entry with the expiry found above.
            logger.debug("\n{}-耗时，{}ms", "getUserNoPermMenuByBatchApp_after_second_needQueryAppIdSet",System.currentTimeMillis() - start);
        } catch (Exception e) {
        	// Any failure, including JSON parsing and service errors, is logged with the user and
        	// app IDs.
        	logger.warn("UserMenuCache.getUserNoPermMenuByBatchApp error, userId:{}, appIdSet:{}", userId, JSON.toJSONString(appIdSet), e);
    		// Rethrown as a business exception with error code "0" and the original message, so
    		// callers get no partial map.
    		throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
		return map;
	}
    
    /**
     * 按线程缓存用户无权限菜单json，避免同一线程内重复读取
     * @param type4UserMenu
     * @param cacheKey
     */
    @Deprecated
	private static String getCachedUserMenuJson(String type4UserMenu, String cacheKey) {
    	// The key includes the account ID, cache type and cache key, so different tenants, users
    	// and types get separate per-thread memos.
    	String threadCacheKey = String.format("%s%s%s%s", "getCachedUserMenuJson_", RequestContext.get().getAccountId(), type4UserMenu,cacheKey);
    	// A miss is stored as an empty string, so a missing entry is also memoized for the thread,
    	// and the caller's isNotEmpty check treats it as absent.
    	Map<String,String> threadCacheMap = ThreadCache.get(threadCacheKey, () -> {
    		Map<String,String> map = new HashMap<String, String>(8);
    		String userMenuJson = CacheMrg.getCache(type4UserMenu, cacheKey);
    		if (StringUtils.isEmpty(userMenuJson)) {
    			map.put("getCachedUserMenuJson", "");
    			return map;
    		}
    		map.put("getCachedUserMenuJson", userMenuJson);
    		return map;
    	});
    	// Returns the cached JSON, or an empty string on a miss.
    	return threadCacheMap.get("getCachedUserMenuJson");
    }

    /**
     * 清除用户相关所有无权限菜单缓存
     * @param userId 用户id
     */
    public static void removeCache(Long userId) {
        // Clearing by the user ID prefix removes both the bare user key and the userId_appId keys
        // written by getCache.
        CacheMrg.clearCacheByPrekey(CacheMrg.getType4UserMenu(), String.valueOf(userId));

        // 清除用户可用实体
        CacheMrg.clearCacheByPrekey(CacheMrg.getType4UsableEntities(), String.valueOf(userId));
        
        //清除用户拥有的业务角色
        CacheMrg.clearCacheByPrekey(CacheMrg.getType4UserOwnBusiRoleIds(), String.valueOf(userId));
        //清除用户拥有的公共角色
        CacheMrg.clearCacheByPrekey(CacheMrg.getType4UserOwnCommRoleIds(), String.valueOf(userId));
        //清除用户仅拥有的公共角色
        CacheMrg.clearCacheByPrekey(CacheMrg.getType4UserOwnJustCommRoleIds(), String.valueOf(userId));

        // The admin-charge-users type is cleared by the same user prefix.
        CacheMrg.clearCacheByPrekey(CacheMrg.getTypeAdminChargeUsers(), String.valueOf(userId));
    }

    // 清除所有用户的菜单相关缓存
    public static void removeUserMenuAllCache() {
    	// Clears each type completely, for every user, covering the same six types that
    	// removeCache clears per user.
    	CacheMrg.clearCache(CacheMrg.getType4UserMenu());
    	CacheMrg.clearCache(CacheMrg.getType4UsableEntities());
    	CacheMrg.clearCache(CacheMrg.getType4UserOwnBusiRoleIds());
    	CacheMrg.clearCache(CacheMrg.getType4UserOwnCommRoleIds());
    	CacheMrg.clearCache(CacheMrg.getType4UserOwnJustCommRoleIds());
    	CacheMrg.clearCache(CacheMrg.getTypeAdminChargeUsers());
    }
    
    /**
     * 固定返回空的无权限菜单列表
     * @param userId
     * @param appId
     * @return
     */
    public static Object[] loadIntoCache(Long userId, String appId) {
        // Ignores both arguments and returns an empty list with a null second element.
        return new Object[]{new ArrayList<String>(0), null};
    }

	/**
	 * 
	 * <p>
	 * 计算用户在单个应用下的无权限菜单，结果第一个元素为菜单id列表
	 * </p>
	 * @param paramMap
	 * @return
	 */
    @Deprecated
    private static Object[] loadIntoCacheBatch(Map<String, Object> paramMap) {
    	// Every input comes from the shared paramMap; userId and appId must have been put there by
    	// the caller.
    	Long userId = (Long) paramMap.get("userId");
    	String appId = (String) paramMap.get("appId");
        AppInfo appInfo = null;
    	String cloudId = null;
        List<AppMenuInfo> menuList = null;
    	try {
    		// If the app's metadata or its menu list cannot be read, the app counts as having no
    		// hidden menus instead of failing the batch.
    		appInfo = AppHelper.getMetaAppInfo(appId);
        	cloudId = appInfo.getCloudId();
        	Map<String, List<AppMenuInfo>> appIdMenuRuntimeListMap = (Map<String, List<AppMenuInfo>>) paramMap.get("appIdMenuRuntimeListMap");
        	
			menuList =  appIdMenuRuntimeListMap.get(appId);
		} catch (Exception e) {
			logger.warn("获取应用及其菜单缓存信息异常", e);
			return new Object[]{new ArrayList<String>(0), null};
		}
        // An app without menus has nothing to hide.
        if (menuList == null || menuList.isEmpty()) {
            return new Object[]{new ArrayList<String>(0), null};
        }
        
        int menuListSize = menuList.size();
        List<String> noPermMenuIds = new ArrayList<>(menuListSize);
        
        // These three flags feed the fixed-ID rules here and the reversals just before
        // computeSeniorMenu.
        boolean isSuperAdminStrategy = (boolean) paramMap.get("isSuperAdminStrategy");
    	boolean onlyOneAdmin =  (boolean) paramMap.get("onlyOneAdmin");
    	boolean isSuperAdmin =  (boolean) paramMap.get("isSuperAdmin");
    	
    	// For example, a super admin under a scheme that is neither the super-admin strategy nor
    	// single-type keeps this menu; every other user has it hidden.
    	if(BASE_ID.equals(appId) && (!isSuperAdmin || isSuperAdminStrategy || onlyOneAdmin)){
        	noPermMenuIds.add("1376969428704443392");
        }
    	// Same rule as above, applied to a second app ID and its own fixed menu.
    	if("0XWTKVOQW+ML".equals(appId) && (!isSuperAdmin || isSuperAdminStrategy || onlyOneAdmin)){
        	noPermMenuIds.add("1707868004299057152");
        }
        
        boolean allowAdminBizOperate = (boolean) paramMap.get("allowAdminBizOperate");
    	//超级管理员不允许业务操作时，除指定云外隐藏应用下全部菜单
    	if(isSuperAdmin && !allowAdminBizOperate && !cloudId.equals("83bfebc800000bac") && !cloudId.equals("0QLCSO6KKZC9")){
            for (AppMenuInfo menuInfo: menuList) {
            	noPermMenuIds.add(menuInfo.getId());
            }
            // 用户id为1的用户在指定云下保留该菜单
            Long administratorUserId = 1L;
            // User ID 1 in the named cloud gets this one menu back from the hide-all list.
            if(userId.equals(administratorUserId) && cloudId.equals("83bfebc8000008ac")){
            	noPermMenuIds.remove("1716859565947162624");
            }
            return new Object[]{noPermMenuIds, null};
    	}
    	
    	/**
    	 * 全用户应用不在需校验权限的应用列表中时，不再计算菜单权限
    	 */
		boolean isAllUserApp = appInfo.isAllUserApp();
		// All-user apps not listed for checking return only the fixed IDs added above.
		if (isAllUserApp) {
			// An empty or missing list means no all-user app is checked.
			List<String> checkPermAllUserAppIdList = (List<String>) paramMap.get("checkPermAllUserAppIdList");
			if(CollectionUtils.isEmpty(checkPermAllUserAppIdList) || !checkPermAllUserAppIdList.contains(appId)){
				return new Object[]{noPermMenuIds, null};
			}
		}
        
    	List<String> adminNoPermMenuIds = null;
        boolean isAdminUser = (boolean) paramMap.get("isAdminUser");
        // Admin-specific rules apply only when an admin user opens an app in the system cloud or
        // the admin domain.
        if (isAdminUser && (PermCommonUtil.isInSysCloud(appId) || PermCommonUtil.isAdminDomainApp(appId))) {
        	//缓存中获取某个管理员无权限菜单
            adminNoPermMenuIds = AdminPermCache.getAdminNoPermMenuIds(userId, appId, paramMap);
            if (adminNoPermMenuIds != null && !adminNoPermMenuIds.isEmpty()) {
                noPermMenuIds.addAll(adminNoPermMenuIds);
            }
            // A super admin without business rights stops here with the admin list plus parents
            // whose children are all hidden.
            if(isSuperAdmin && !allowAdminBizOperate){
        		computeSeniorMenu(appId, menuList, noPermMenuIds);
        		return new Object[]{noPermMenuIds, null};
            }
            // Removing what was just added undoes its effect on the list, so admin hiding is
            // applied later through the intersection instead.
            if (adminNoPermMenuIds != null) {
                noPermMenuIds.removeAll(adminNoPermMenuIds);
            }
        }
        
        // Menus kept visible for users flagged by isCosmicUser; non-cosmic users have them hidden
        // in the matching app.
        List<String> cosmicMenus = new ArrayList<String>(8);
        cosmicMenus.add("0Z=XT1146SQH");
        cosmicMenus.add("0Z=YK8U6WG1=");
        cosmicMenus.add("0Z=YKU9=29GP");
        
        // This extra menu is exempted and hidden by the same rules only when the scheme is neither
        // the super-admin strategy nor single-type.
        if(!isSuperAdminStrategy && !onlyOneAdmin) {
        	cosmicMenus.add("1723414273201329152");
        }

        // The BASE_ID counterpart of cosmicMenus, built from PermCommonUtil constants plus one
        // conditional ID.
        List<String> oldCosmicMenus = new ArrayList<String>(8);
        oldCosmicMenus.add(PermCommonUtil.MENUID_VIRTUAL_ADMIN);
        oldCosmicMenus.add(PermCommonUtil.MENUID_ADMINTYPE);
        oldCosmicMenus.add(PermCommonUtil.MENUID_ADMIN_PERM);
        if(!isSuperAdminStrategy && !onlyOneAdmin) {
        	oldCosmicMenus.add("1376833233034946560");
        }
        
    	boolean isCosmic = (boolean) paramMap.get("isCosmic");
        // A cosmic user sees only the cosmicMenus entries in any app, and every other menu is
        // hidden with no permission matching.
        if (isCosmic) {
            for (AppMenuInfo appMenuInfo : menuList) {
                String menuId = appMenuInfo.getId();
                if (cosmicMenus.contains(menuId)) {
                    continue;
                }
                noPermMenuIds.add(menuId);
            }
            return new Object[]{noPermMenuIds, null};
        }
        
        // Non-cosmic users have the exempt set hidden in the app it belongs to.
        if("0XWTKVOQW+ML".equals(appId)) {
        	noPermMenuIds.addAll(cosmicMenus);
        }else if(BASE_ID.equals(appId)) {
        	noPermMenuIds.addAll(oldCosmicMenus) ;
        }
        
    	//超级用户的屏蔽菜单
    	List<String> superUserDisMenuList = getSuperUserDisMenuList(userId, appId, menuList, adminNoPermMenuIds, paramMap);
        // The super-user list is given the same app-specific IDs, plus the fixed menu, because the
        // super-user return below ignores noPermMenuIds.
        if("0XWTKVOQW+ML".equals(appId)) {
        	superUserDisMenuList.addAll(cosmicMenus);
        	superUserDisMenuList.add("1707868004299057152");
        }else if(BASE_ID.equals(appId)) {
        	superUserDisMenuList.addAll(oldCosmicMenus) ;
        	superUserDisMenuList.add("1376969428704443392");
        }
        
        boolean isSuperUser = (boolean) paramMap.get("isSuperUser");
        // A super user's result is built only from superUserDisMenuList plus parents; the grant
        // matching below is skipped.
        if(isSuperUser){
        	//补上子菜单全部无权限的父菜单
        	computeSeniorMenu(appId, menuList, superUserDisMenuList);
        	return new Object[]{superUserDisMenuList, null};
        }
        
        // Menus marked in their params as usable only by admins or super admins that this user is
        // not.
        List<String> adminDisMenuList = adminDisMenuList(userId, menuList, paramMap);
        
        List<String> allMenuFormNums = PermCommonUtil.getFormNumFromMenuMeta(menuList);
        
        // Stored in paramMap so the PermCommonUtil helpers called next can read it.
        Map<String, String> menu_formEntityNumMap = PermCommonUtil.getEntityNumsByFormNums(allMenuFormNums);
        paramMap.put("menu_formEntityNumMap", menu_formEntityNumMap);
        
        Map<String, Set<String>> entityPermItemMap = new HashMap<>();
        // entityPermItemMap starts empty and is read in the loop below; nothing else in this
        // method writes to it, so this call fills it with each entity's bound permission items.
        List<String> hasBindingPermEntNums = PermCommonUtil.getHasBindPermFormNums(allMenuFormNums, entityPermItemMap, paramMap);
        
        // Maps each entity to the app ID whose grants are checked for it, which becomes the app
        // part of the match string.
        Map<String, String> checkPermEntityAppMap = PermCommonUtil.getCheckPermEntityAppMap3New(appId, hasBindingPermEntNums, paramMap);
        
        // Each row is {menuId, check app ID, entity number, permission item ID}, which
        // getFinalHasPermMenuSet joins into a match string.
        List<Object[]> menuAppEntityPermList = new ArrayList<>(64);
        
        /**
         * 需要校验权限的菜单id
         */
        Set<String> needCheckPermMenuId = new HashSet<>(8);
        String parameterType;
        // Every menu that passes the form, entity and binding checks gets a row, but only menus
        // whose item is bound are eligible for hiding.
        for (AppMenuInfo appMenuInfo : menuList) {
            String menuId = appMenuInfo.getId();
            String formNum = appMenuInfo.getFormId();
            // Menus without a form cannot be tied to an entity, so they are never hidden by
            // permission matching.
            if(StringUtils.isEmpty(formNum)){
            	//有表单编号才参与权限计算
            	continue;
            }
            String entityNum = menu_formEntityNumMap.get(formNum);
            // A form with no entity is logged and skipped, and the menu stays visible by this
            // rule.
            if (entityNum == null || StringUtils.isEmpty(entityNum)) {
            	// 表单%1$s找不到对应实体
            	logger.warn(String.format(ResManager.loadKDString("表单%1$s找不到对应实体", "UserMenuCache_0", "bos-permission-cache"), formNum));
            	continue;
            }
            
            //跳过未绑定权限的实体
            if (!hasBindingPermEntNums.contains(entityNum)) {
                // Entities without bound permissions do not restrict their menus.
                continue;
            }
            
            String permItemId = appMenuInfo.getPermission();
            parameterType = appMenuInfo.getParamType();
			/**
			 * 菜单未设置权限项时，按参数类型给默认权限项
			 */
            
            if(StringUtils.isEmpty(permItemId)){
				// List, report and form parameter types default to the first ID; bill and base
				// types default to the second; any other type falls back to the first.
				if("ListShowParameter".equalsIgnoreCase(parameterType) 
						|| "ReportShowParameter".equalsIgnoreCase(parameterType)
						|| "FormShowParameter".equalsIgnoreCase(parameterType)){
					permItemId = "47150e89000000ac";
    			}
    			else if("BillShowParameter".equalsIgnoreCase(parameterType) 
    					|| "BaseShowParameter".equalsIgnoreCase(parameterType)){
    				permItemId = "47156aff000000ac";
    			}
    			else {
					permItemId = "47150e89000000ac";
				}
            }
            
            // A menu needs a check only if its entity has the chosen item bound; for example, a
            // bill menu with the default item is checked only if the entity binds that item.
            Set<String> bindingPermItemIds = entityPermItemMap.get(entityNum);
            //实体绑定了该权限项的菜单需要校验权限
            if(bindingPermItemIds != null && !bindingPermItemIds.isEmpty() && bindingPermItemIds.contains(permItemId)) {
            	needCheckPermMenuId.add(menuId);
            }
            
            // A missing check app gives null here, which String.valueOf turns into "null" in the
            // match string.
            Object[] menuAppEntityPermObj = {menuId, checkPermEntityAppMap.get(entityNum), entityNum, permItemId};
            menuAppEntityPermList.add(menuAppEntityPermObj);

        }

        
        
        /**
         *  全用户应用中不在校验实体列表内的实体，其菜单直接视为有权限
		 */
        Set<String> hasPermMenuIdsInCheckPermAllUserApp = new HashSet<>(16);
    	// An all-user app whose check-entity list is non-empty and lacks this entity does not
    	// restrict the menu.
    	List<String> allUserAppIds = (List<String>) paramMap.get("allUserAppIds");
    	Map<String, List<String>> allUserAppIdEntNumMap = (Map<String, List<String>>) paramMap.get("allUserAppIdEntNumMap");
    	Iterator<Object[]> iterator = menuAppEntityPermList.iterator();
    	while (iterator.hasNext()) {
    		Object[] menuAppEntityPermObj = iterator.next();
			String menuId = (String)menuAppEntityPermObj[0];
			String checkPermAppId = (String)menuAppEntityPermObj[1];
			String menuEntityNum = (String)menuAppEntityPermObj[2];
			// Rows with no check app, or whose app is not an all-user app, stay for normal
			// matching.
			if(StringUtils.isEmpty(checkPermAppId) || !allUserAppIds.contains(checkPermAppId)){
				continue;
			}
			List<String> checkPermEntityNums = allUserAppIdEntNumMap.get(checkPermAppId);
			// For example, app X lists entities [a, b]; a menu on entity c is counted as permitted
			// and its row is dropped so that it is not matched again.
			if(!CollectionUtils.isEmpty(checkPermEntityNums) && !checkPermEntityNums.contains(menuEntityNum)){
	            hasPermMenuIdsInCheckPermAllUserApp.add(menuId);
	            iterator.remove();
			}
		}
        
        Set<String> userAppEntPermItemStrSet = (Set<String>) paramMap.get("userAppEntPermItemStrSet");
        // Menus whose app+entity+item string the user holds, plus the all-user exemptions above.
        Set<String> finalHasPermMenuSet = getFinalHasPermMenuSet(menuAppEntityPermList, hasPermMenuIdsInCheckPermAllUserApp,  userAppEntPermItemStrSet);
        
        
        // What is left in needCheckPermMenuId are menus whose bound item the user does not hold.
        needCheckPermMenuId.removeAll(finalHasPermMenuSet);
        
        // When an admin list exists and is non-empty, the result becomes its intersection with the
        // unpermitted menus, and entries added earlier in this method are not carried over; for
        // example, admin {A, B} and needCheck {B, C} give [B].
        if (adminNoPermMenuIds != null) {
	        int adminNoPermMenuIdsSize = adminNoPermMenuIds.size();
			if(adminNoPermMenuIdsSize > 0) {
		        List<String> interSectResult = new ArrayList<String>(adminNoPermMenuIdsSize);
		        for (String adminNoPermMenuId : adminNoPermMenuIds) {
					if(needCheckPermMenuId.contains(adminNoPermMenuId)){
						interSectResult.add(adminNoPermMenuId);
					}
				}
		        noPermMenuIds = interSectResult;
			}
        }else {
        	// Non-admins, or admins outside system and admin-domain apps, have every unpermitted
        	// menu hidden.
        	noPermMenuIds.addAll(needCheckPermMenuId);
        }
        
        // Lists may now hold duplicates; computeSeniorMenu uses contains, so duplicates do not
        // change its result.
        noPermMenuIds.addAll(adminDisMenuList);

        noPermMenuIds.addAll(superUserDisMenuList);
        
        // Reverses the fixed hiding for a super admin in a multi-type scheme that is not the
        // super-admin strategy, matching the condition used when the ID was added.
        if("0XWTKVOQW+ML".equals(appId) && isSuperAdmin && !isSuperAdminStrategy && !onlyOneAdmin) {
        	noPermMenuIds.remove("1707868004299057152");
        }
        if(BASE_ID.equals(appId) && isSuperAdmin && !isSuperAdminStrategy && !onlyOneAdmin) {
        	noPermMenuIds.remove("1376969428704443392");
        }
        // Runs last, so that parents are judged against the complete hidden list.
        computeSeniorMenu(appId, menuList, noPermMenuIds);
        return new Object[]{noPermMenuIds, null};
    }
    
    /**
     * 混编权限，最终提供有权限菜单ids
     * @param menuAppEntityPermList
     * @param hasPermMenuIdsInCheckPermAllUserApp
     * @param userAppEntPermItemStrSet
     * @return
     */
    @Deprecated
    private static Set<String> getFinalHasPermMenuSet(List<Object[]> menuAppEntityPermList, Set<String> hasPermMenuIdsInCheckPermAllUserApp, Set<String> userAppEntPermItemStrSet){
    	// For example, the row {m1, appA, bill_x, p1} matches when the granted set contains
    	// "appAbill_xp1".
    	Set<String> menuSet = new HashSet<>(8);
    	for (int i = 0; i < menuAppEntityPermList.size(); i++) {
			Object[] objects = menuAppEntityPermList.get(i);
			String app = String.valueOf(objects[1]);
			String ent = String.valueOf(objects[2]);
			String perm = String.valueOf(objects[3]);
			if(userAppEntPermItemStrSet.contains(app+ent+perm)){
				menuSet.add(String.valueOf(objects[0]));
			}
		}
    	// All-user exemptions count as permitted even without a matching grant.
    	menuSet.addAll(hasPermMenuIdsInCheckPermAllUserApp);
    	return menuSet;
    }
    
    
    /**
     * 获取用户拥有权限项Set（页面点），注意：并不包含返回字段和数据权限下发的字段列
     * @param userId
     * @return 按是否启用单业务角色区分的权限项字符串集合
     * 
     */
    public static Map<String, Set<String>> getUserFunPermInfoWithoutDim(Long userId) {
        // Only the key matching the current single-business-role setting has content; the other
        // maps to an empty set.
        boolean enableSingleBizRole = PermCommonUtil.isEnableSingleBizRole();
        Map<String, Set<String>> userAppEntPermItemStrSet = getUserAppEntPermItemStrSet(userId, enableSingleBizRole);
		return userAppEntPermItemStrSet;
    }
    
    
	/**
	 * 获取混编权限的Map
	 * @param userId
	 * @return
	 */
    @Deprecated
	private static Map<String, Set<String>> getUserAppEntPermItemStrSet(Long userId, boolean isSingleBizRole) {
		// Both keys are put up front, so callers get a set, possibly empty, for either key even on
		// failure.
		Map<String, Set<String>> map = new HashMap<String, Set<String>>(8);
		Set<String> singleBizRoleUserAppntPermItemStrSet = new HashSet<>(8);
		Set<String> notSingleBizRoleUserAppntPermItemStrSet = new HashSet<>(8);
		map.put("singleBizRoleUserAppntPermItemStrSet", singleBizRoleUserAppntPermItemStrSet);
		map.put("notSingleBizRoleUserAppntPermItemStrSet", notSingleBizRoleUserAppntPermItemStrSet);
		try {
	        if (!isSingleBizRole) {
	        	// In mixed mode the grants come from business roles, direct user authorization and
	        	// common roles, joined into one set.
	        	long start = System.currentTimeMillis();
	        	//业务角色混编权限
	            Set<String> bizRolePermMenuSet = BizRoleFunPermService.getUserAppEntPermItemStrSet(userId);
	        	logger.debug("\n{}-耗时，{}ms", "bizRolePermMenuSet",System.currentTimeMillis() - start);
	            
	            //用户直接授权
	    		Callable<Map<String, Set<String>>> userDirectFunPermMenuSetCallable = new Callable<Map<String, Set<String>>>() {
	            	public Map<String, Set<String>> call() throws Exception {
	                    return DirectAuthorizeHelper.getUserAppEntPermItemStrMap(Sets.newHashSet(userId));
	                }
	            };
	            // The request context is passed so the pooled task runs as the calling user and
	            // tenant.
	            Future<Map<String, Set<String>>> userDirectFunPermMenuSetFuture = pool.submit(userDirectFunPermMenuSetCallable, RequestContext.get());
	    		
	    		//通用角色授权
	    		Callable<Set<String>> comRoleFunPermMenuSetCallable = new Callable<Set<String>>() {
	            	public Set<String> call() throws Exception {
						Set<String> userAppEntPermItemStrSet = CommRoleFunPermService.getUserAppEntPermItemStrSet(userId);
	                    return userAppEntPermItemStrSet;
	                }
	            };
	            Future<Set<String>> comRoleFunPermMenuSetFuture = pool.submit(comRoleFunPermMenuSetCallable, RequestContext.get());

	    		// Blocks until the direct-authorization lookup finishes; its map is keyed by the
	    		// user ID as a string.
	    		Map<String, Set<String>> userDirectFunPermMenuSetMap = userDirectFunPermMenuSetFuture.get();
	    		logger.debug("\n{}-耗时，{}ms", "userDirectFunPermMenuSetMap",System.currentTimeMillis() - start);
	    		Set<String> userDirectFunPermMenuSet = userDirectFunPermMenuSetMap.get(String.valueOf(userId));
	    		// A missing or empty entry becomes an empty set so that addAll cannot fail.
	    		userDirectFunPermMenuSet = (null != userDirectFunPermMenuSet && !userDirectFunPermMenuSet.isEmpty()) ? userDirectFunPermMenuSet : Collections.emptySet();
	    		
	    		notSingleBizRoleUserAppntPermItemStrSet.addAll(userDirectFunPermMenuSet);
	    		
	    		// Blocks for the common-role task, which has been running in parallel.
	    		Set<String> comRoleFunPermMenuSet = comRoleFunPermMenuSetFuture.get();
	    		logger.debug("\n{}-耗时，{}ms", "comRoleFunPermMenuSet",System.currentTimeMillis() - start);
	    		
	    		notSingleBizRoleUserAppntPermItemStrSet.addAll(comRoleFunPermMenuSet);
	    		notSingleBizRoleUserAppntPermItemStrSet.addAll(bizRolePermMenuSet);
				
	    		logger.debug("\n{}-耗时，{}ms", "notSingleBizRoleUserAppntPermItemStrSet",System.currentTimeMillis() - start);
	    		map.put("notSingleBizRoleUserAppntPermItemStrSet", notSingleBizRoleUserAppntPermItemStrSet);
			}
	        else {
        		//业务角色混编权限
	            Set<String> bizRolePermMenuSet = BizRoleFunPermService.getUserAppEntPermItemStrSet(userId);
	            // In single-business-role mode only business-role grants count.
	            singleBizRoleUserAppntPermItemStrSet.addAll(bizRolePermMenuSet);
				map.put("singleBizRoleUserAppntPermItemStrSet", singleBizRoleUserAppntPermItemStrSet);
			}
		} catch (Exception e) {
			// A failure is logged and the sets filled so far are returned, so grants not yet
			// gathered simply do not match and their menus count as unpermitted.
			logger.warn(e);
		}
		return map;
	}
	
	/**
	 * 获取有权限的菜单ids
	 * @param userId
	 * @param menuAppEntityPermList 菜单、应用、实体、权限项列表
	 * @param hasPermMenuIdsInCheckPermAllUserApp 全用户应用中直接有权限的菜单
	 * @return
	 */
	private static Set<String> getFinalHasPermMenuSet(Long userId, List<Object[]> menuAppEntityPermList, Set<String> hasPermMenuIdsInCheckPermAllUserApp, Map<String, Object> paraMap) {
		
		// The mode comes from the map when present; otherwise it is read from PermCommonUtil.
		boolean isSingleBizRole = null != paraMap && null != paraMap.get("isSingleBizRole") ? (boolean) paraMap.get("isSingleBizRole") :  PermCommonUtil.isEnableSingleBizRole();
		
    	Callable<Set<String>> userDirectFunPermMenuSetCallable = new Callable<Set<String>>() {
        	public Set<String> call() throws Exception {
                return DirectAuthorizeHelper.hasPermMenuList(userId, menuAppEntityPermList);
            }
        };
        // Four lookups go to the pool while business-role grants are computed on this thread; each
        // receives the same row list.
        Future<Set<String>> userDirectFunPermMenuSetFuture = pool.submit(userDirectFunPermMenuSetCallable, RequestContext.get());
        
        //通用角色授权
		Callable<Set<String>> comRoleFunPermMenuSetCallable = new Callable<Set<String>>() {
        	public Set<String> call() throws Exception {
                return CommRoleFunPermService.hasPermMenuList(userId, menuAppEntityPermList);
            }
        };
        Future<Set<String>> comRoleFunPermMenuSetFuture = pool.submit(comRoleFunPermMenuSetCallable, RequestContext.get());
        
        
        //用户直接禁用
        Callable<Set<String>> userDirectDisPermMenuSetCallable = new Callable<Set<String>>() {
        	public Set<String> call() throws Exception {
        		Set<String> userAppEntPermItemStrSet = UserDirectFunPermService.hasDisPermMenuList(userId, menuAppEntityPermList);
                return userAppEntPermItemStrSet;
            }
        };
        Future<Set<String>> userDirectDisPermMenuSetFuture = pool.submit(userDirectDisPermMenuSetCallable, RequestContext.get());
        
        //业务角色禁用
        Callable<Set<String>> bizRoleDisPermMenuSetCallable = new Callable<Set<String>>() {
        	public Set<String> call() throws Exception {
                Set<String> userAppEntPermItemStrSet = BizRoleFunPermService.hasDisPermMenuList(userId, menuAppEntityPermList);
                return userAppEntPermItemStrSet;
            }
        };
        Future<Set<String>> bizRoleDisPermMenuSetFuture = pool.submit(bizRoleDisPermMenuSetCallable, RequestContext.get());
        
        //业务角色有权限的菜单
        Set<String> bizRolePermMenuSet = BizRoleFunPermService.hasPermMenuList(userId, menuAppEntityPermList);
        
        Set<String> finalHasPermMenuSet = new HashSet<>(64);
        try {
        	Set<String> allHasPermMenuSet = new HashSet<>(64);
        	// The business-role deny set is awaited first because both modes filter by it.
        	Set<String> bizRoleDisPermMenuSet = bizRoleDisPermMenuSetFuture.get();
	        allHasPermMenuSet.addAll(bizRolePermMenuSet);
	        allHasPermMenuSet.addAll(hasPermMenuIdsInCheckPermAllUserApp);
		    // In single-business-role mode the direct, common-role and direct-deny futures are
		    // never awaited and their results are ignored.
		    if(!isSingleBizRole) {
	    		Set<String> userDirectFunPermMenuSet = userDirectFunPermMenuSetFuture.get();
	    		Set<String> comRoleFunPermMenuSet = comRoleFunPermMenuSetFuture.get();
	        	Set<String> userDirectDisPermMenuSet = userDirectDisPermMenuSetFuture.get();
	        	allHasPermMenuSet.addAll(userDirectFunPermMenuSet);
	        	allHasPermMenuSet.addAll(comRoleFunPermMenuSet);
				//去掉被禁用的菜单
		        finalHasPermMenuSet = allHasPermMenuSet.stream().filter(x -> !userDirectDisPermMenuSet.contains(x) && !bizRoleDisPermMenuSet.contains(x)).collect(Collectors.toSet());
			}
		    else {
		    	//去掉被禁用的菜单
		        finalHasPermMenuSet = allHasPermMenuSet.stream().filter(x -> !bizRoleDisPermMenuSet.contains(x)).collect(Collectors.toSet());
			}
		} catch (Exception e) {
			// On failure the result stays as the empty set created above unless the filter had
			// already been assigned.
			logger.warn(e);
		}
        return finalHasPermMenuSet;
    }

	/**
	 * 子菜单全部无权限时，把父菜单也加入无权限菜单
	 * @param menuList
	 * @param noPermMenuIds
	 */
    @Deprecated
    private static void computeSeniorMenu(String appId, List<AppMenuInfo> menuList, List<String> noPermMenuIds) {
   		// menuMap lists children per parent and menuNodeMap gives each child's parent; menus whose
   		// parent is empty or the app itself are top level and appear in neither map.
   		Map<String, List<String>> menuMap = new HashMap<String, List<String>>(menuList.size());
   		Map<String, String> menuNodeMap = new HashMap<String, String>(menuList.size());
        for (AppMenuInfo menuInfo : menuList) {
            String id = menuInfo.getId();
            String parentId = menuInfo.getParentId();
            if (!StringUtils.isEmpty(parentId) && !parentId.equals(appId)) {
            	menuMap.computeIfAbsent(parentId, k-> new ArrayList<>()).add(id);
            	menuNodeMap.put(id, parentId);
            }
        }
		if (menuMap.size() > 0) {
			for (Map.Entry<String, List<String>> entry : menuMap.entrySet()) {
				String menuId = entry.getKey();
				List<String> menuIdList = entry.getValue();
				// Hidden children are removed from the child lists in place, so an empty list
				// means every child is hidden.
				Iterator<String> iterator = menuIdList.iterator();
				while (iterator.hasNext()) {
					String childMenuId = iterator.next();
					if (noPermMenuIds.contains(childMenuId)) {
						iterator.remove();
					}
				}
				// For example, parent P with children a and b, both hidden, makes P hidden.
				if (menuIdList.isEmpty()) {
					noPermMenuIds.add(menuId);
					// Only one further level is checked here; higher ancestors are reached only if
					// their own entry is visited later in the loop.
					String parentId = menuNodeMap.get(menuId);
					if (StringUtils.isEmpty(parentId)) {
						continue;
					}
					
					// For example, if P is the only child of G, G is hidden too.
					menuIdList = menuMap.get(parentId);
					if(menuIdList != null && !menuIdList.isEmpty()) {
						Iterator<String> iterator1 = menuIdList.iterator();
						while (iterator1.hasNext()) {
							String childMenuId = iterator1.next();
							if (noPermMenuIds.contains(childMenuId)) {
								iterator1.remove();
							}
						}
						if (menuIdList.isEmpty()) {
							noPermMenuIds.add(parentId);
						}
					}
				}
			}
		}
	}

    /**
     * 计算仅限管理员、超级管理员使用而当前用户不可见的菜单
     * @param menuList 某个应用下的菜单
     * @return
     */
    @Deprecated
    private static List<String> adminDisMenuList(Long userId, List<AppMenuInfo> menuList, Map<String, Object> paramMap) {
		List<String> noPermMenuIds = new ArrayList<>();
        PermissionService permService = (PermissionService) ServiceFactory.getService(PermissionService.class);
        // Flags already in paramMap are reused; otherwise each is looked up through the permission
        // service.
        boolean isAdminType = null != paramMap && null != paramMap.get("isAdmintype") ? (boolean) paramMap.get("isAdmintype") : permService.isAdminUserWithParaMap(userId, AdminType.Administrator, paramMap);
        boolean isSuperAdminType = null != paramMap && null != paramMap.get("isSuperAdmin") ? (boolean) paramMap.get("isSuperAdmin") : permService.isAdminUserWithParaMap(userId, ADMINTYPE_SUPERADMIN, paramMap);
        for (AppMenuInfo appMenuInfo : menuList) {
        	String formNum = appMenuInfo.getFormId();
            if(StringUtils.isEmpty(formNum)){
            	//有表单编号才参与权限计算
            	continue;
            }
			String menuId = appMenuInfo.getId();
			// Menu params are a JSON object whose flags are compared as the string "true".
			String parmName = appMenuInfo.getParams();
			String formId = appMenuInfo.getFormId();
			if(StringUtils.isNotEmpty(parmName)){
				Map parmInfo = SerializationUtils.fromJsonString(parmName, Map.class);
				String isAdminApp = (String)parmInfo.get("administratorOnlyUse");
				// Hidden unless the user holds the Administrator type.
				if("true".equals(isAdminApp) && !isAdminType){
					String adminAppId = appMenuInfo.getId();
					noPermMenuIds.add(adminAppId);
				}
				
				if("bd_ksql_query_function".equals(formId)){
					String tenantId = RequestContext.get().getTenantId();;
					// The per-tenant system property "<tenantId>_queryAnalyzer" controls this
					// form; when unset the menu stays visible, and any value other than "true"
					// hides it from everyone but super admins.
					String isVisible = System.getProperty(tenantId + "_queryAnalyzer");
					if(isVisible != null && !"true".equalsIgnoreCase(isVisible) && !isSuperAdminType){
						noPermMenuIds.add(menuId);
					}
				}
				
				String isSuperAdminApp = (String)parmInfo.get("superAdminOnlyUse");
				// Hidden unless the user is both a super admin and holds the Administrator type;
				// for example, a super admin without that type still loses the menu.
				if("true".equals(isSuperAdminApp) && (!isSuperAdminType || !isAdminType)){
					noPermMenuIds.add(menuId);
				}
			}
		}
        return noPermMenuIds;
	}
	
	/**
	 * Builds the hidden list that a super user gets, also merged for everyone else; it applies the
	 * administratorOnlyUseExcSuperUser flag, the query-analyzer property and, when system
	 * authority is off, the admin list for system apps.
	 */
	@Deprecated
	private static List<String> getSuperUserDisMenuList(Long userId, String appId, List<AppMenuInfo> menuList, List<String> adminNoPermMenuIds, Map<String, Object> paramMap) {
		boolean isadmintype = false;
		// The map value wins when present; otherwise PermissionServiceHelper is asked.
		if(null != paramMap && !paramMap.isEmpty() && null != paramMap.get("isAdmintype")) {
			isadmintype = (boolean) paramMap.get("isAdmintype");
		}
		else {
			isadmintype = PermissionServiceHelper.isAdminUser(userId, AdminType.Administrator);
		}
		List<String> noPermMenuIds = new ArrayList<>();
        for (AppMenuInfo appMenuInfo : menuList) {
            String formNum = appMenuInfo.getFormId();
            if(StringUtils.isEmpty(formNum)){
            	//有表单编号才参与权限计算
            	continue;
            }
			String menuId = appMenuInfo.getId();
			String parmName = appMenuInfo.getParams();
			String formId = appMenuInfo.getFormId();
			if(StringUtils.isNotEmpty(parmName)){
				Map parmInfo = SerializationUtils.fromJsonString(parmName, Map.class);
				String isAdminMenu = (String)parmInfo.get("administratorOnlyUseExcSuperUser");
				// Hidden unless the user holds the Administrator type.
				if("true".equals(isAdminMenu) && !isadmintype){
					noPermMenuIds.add(menuId);
				}
				
				if("bd_ksql_query_function".equals(formId)){
					String tenantId = RequestContext.get().getTenantId();;
					String isVisible = System.getProperty(tenantId + "_queryAnalyzer");
					// Unlike adminDisMenuList, there is no super-admin exemption: any set value
					// other than "true" hides the menu.
					if(isVisible != null && !"true".equalsIgnoreCase(isVisible)){
						noPermMenuIds.add(menuId);
					}
				}
			}
		}
        
        /**
    	 * 未启用系统管理权限时，系统应用沿用管理员无权限菜单
         */
        boolean enableSysAuthority = PermCommonUtil.isEnableSysAuthority();
        // With system authority disabled, system apps reuse the admin's hidden list; for
        // non-admins that list is null, so nothing is added.
        if(!enableSysAuthority) {
					List<String> queryAllSysApp = AdminSchemeHelper.queryAllSysApp(false, false, true);
					if(queryAllSysApp != null && queryAllSysApp.contains(appId) && adminNoPermMenuIds != null) {
						noPermMenuIds.addAll(adminNoPermMenuIds);
					}
        }
		// Callers add app-specific fixed IDs to this list before using it.
		return noPermMenuIds;
	}
	
}
