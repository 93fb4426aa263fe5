/*
 * Computes and caches the business application ids a user may see, keyed by user id and app id.
 * getCache normalises the app id and serves a hit either as JSON or as an empty list for the
 * DATA_HASLOADED marker. On a miss it runs loadIntoCache and stores the list with the expiry that
 * loadIntoCache returns. loadIntoCache merges admin permissions, super-user status, apps run in
 * the group, gray-release apps and per-user permission data into one set. The removeCache
 * overloads drop entries by user-id prefix, so all app-id variants for a user go together.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.PermGrayHelper;
import kd.bos.permission.cache.util.AdminUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 用户可见的业务应用列表
 */
@SdkInternal
public class UserAppCache {

    public final static String SYS_CLOUD_ID = "83bfebc800000bac";        //系统云应用ID
    public final static String BASESERVICE_BIZAPPID = "83bfebc8000037ac";//基础服务应用ID
    public final static String CONFIGURATIONTOOL_BIZAPPID = "18XR3MJ0W0ET";//基础服务分组应用（配置工具）应用NUMBER
    public final static String BASEDATA_BIZAPPID = "0efa1992000000ac";//基础资料应用ID
    public final static String SYSTEMMANAGEMENT_BIZAPPID = "18XSXYEL8//U";//基础服务分组应用（系统管理）应用NUMBER

    /**
     * 消息标识，在没有缓存的情况下，判断是否未从数据库中拿到数据（查询表结果为空）。
     * 表示用户没有权限可见的业务应用。
     */
    public static final String DATA_HASLOADED = "DATA_LOADED";

    private static final String PARAMKEY_ALLUSERAPPIDS = "allUserAppIds";

    public static void putCache(Long userId, List<String> appIdList) {
        putCache(userId, appIdList, CacheMrg.getExpireTime());
    }

    public static void putCache(Long userId, List<String> appIdList, int remainExpireTime) {
        // An empty or null list is stored as DATA_HASLOADED, so "loaded but empty" is not mistaken
        // for a cache miss and reloaded on every call.
        // getCache(Long) reads the key userId_null.
        CacheMrg.putCache(CacheMrg.getType4UserApp(), userId + "_null",
                CollectionUtils.isEmpty(appIdList) ? DATA_HASLOADED : SerializationUtils.toJsonString(appIdList),
                remainExpireTime);
    }

    /**
     * Same storage rule as the userId overload, but for a key the caller builds. A null expiry
     * falls back to CacheMrg.getExpireTime().
     */
    public static void putCache(String cacheKey, List<String> appIdList, Integer remainExpireTime) {
        CacheMrg.putCache(CacheMrg.getType4UserApp(), cacheKey,
                CollectionUtils.isEmpty(appIdList) ? DATA_HASLOADED : SerializationUtils.toJsonString(appIdList),
                null == remainExpireTime ? CacheMrg.getExpireTime() : remainExpireTime);
    }

    /**
     * 从缓冲中获取用户可见的”业务应用“列表
     */
    public static List<String> getCache(Long pUserID) {
        return getCache(new GetPermLevelHashReq(pUserID, null, null, true));
    }

    /**
     * 从缓冲中获取用户可见的”业务应用“列表
     */
    public static List<String> getCache(GetPermLevelHashReq req) {
        Long pUserID = req.getUserId();
        // The request is changed so its app id is an id, not an app number, before the id enters
        // the key and is passed to loadIntoCache.
        if (StringUtils.isNotEmpty(req.getAppId())) {
            //若appId可能为应用编码,则转换为应用id
            String realAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(req.getAppId());
            req.setAppId(realAppId);
        }
        String appId = req.getAppId();
        // A null app id becomes the text "null". For example, user 100 with no app gives the key
        // "100_null", the same key putCache(Long, List) writes.
        String cacheKey = pUserID + "_" + appId;
        String userBizAppsJson = CacheMrg.getCache(CacheMrg.getType4UserApp(), cacheKey);
        // The marker means a load already ran and found no apps, so an empty list is returned
        // without reloading.
        if (UserAppCache.DATA_HASLOADED.equals(userBizAppsJson)) {
            return new ArrayList<String>();
        }
        if (StringUtils.isEmpty(userBizAppsJson)) {
            Object[] results = loadIntoCache(req);
            List<String> resultList = (List<String>) results[0];
            Integer remainExpireTime = (Integer) results[1];
            // A null expiry from loadIntoCache makes putCache use the default. Otherwise the
            // user-specific remaining time is kept.
            if (remainExpireTime == null) {
                putCache(cacheKey, resultList, null);
            } else {
                putCache(cacheKey, resultList, remainExpireTime);
            }
            return resultList;
        }
        // The JSON holds app id strings and comes back as a raw List.
        return SerializationUtils.fromJsonString(userBizAppsJson, List.class);
    }

    /**
     * 删除用户的可见的业务应用的缓存
     */
    public static void removeCache(Long userId) {
        // Clears every key that starts with the user id text, removing the entries for all of that
        // user's app ids at once.
        CacheMrg.clearCacheByPrekey(CacheMrg.getType4UserApp(), String.valueOf(userId));
    }

    /**
     * 清除所有用户可见的业务应用缓存
     */
    public static void removeUserAppCache() {
        CacheMrg.clearCache(CacheMrg.getType4UserApp());
    }

    public static void removeCache(Long[] arrUserIds) {
        // Null or empty input does nothing.
        if (arrUserIds == null || arrUserIds.length == 0) {
            return;
        }
        // clear cache related to key
        String[] strUserId = new String[arrUserIds.length];
        for (int i = 0; i < arrUserIds.length; i++) {
            strUserId[i] = String.valueOf(arrUserIds[i]);
        }
        for (String userIdStr : strUserId) {
            CacheMrg.clearCacheByPrekey(CacheMrg.getType4UserApp(), userIdStr);
        }
    }

    public static void removeCache(List<Long> userIds) {
        // The list itself must not be null, since toArray is called on it directly.
        Long[] arrUserIds = userIds.toArray(new Long[0]);
        //调用公用方法
        removeCache(arrUserIds);
    }

    /**
     * 加载用户可见的”业务应用“列表
     */
    @Deprecated
    public static Object[] loadIntoCache(Long pUserID) {
        return loadIntoCache(new GetPermLevelHashReq(pUserID, null, null, true));
    }

    /**
     * Returns two elements: the visible app ids as a list, and either an Integer remaining expiry
     * or null to request the default expiry. For the fixed user id 0xAL it returns one preset app
     * id without any lookups.
     */
    public static Object[] loadIntoCache(GetPermLevelHashReq req) {
        Set<String> bizAppIdSet = new HashSet<>();
        Long pUserID = req.getUserId();
        if (pUserID.equals(0xAL)) {
            bizAppIdSet.add("0XWTKVOQW+ML");
            return new Object[]{new ArrayList<String>(bizAppIdSet), null};
        }

        String adminType_superAdmin = "10";
        PermissionService permService = ServiceFactory.getService(PermissionService.class);
        // The map carries the admin mode, cache types, cached admin info and group-run app ids.
        // isAdminUserWithParaMap and AdminPermCache.getHasPermAppIds share these values.
        Map<String, Object> paramMap = new HashMap<>(8);
        boolean enableOldAdmin = PermCommonUtil.hasEnableOldAdmin();
        paramMap.put("enableOldAdmin", enableOldAdmin);
        //管理员组管理员缓存/旧子系统管理员
        String type4Admin = enableOldAdmin ? CacheMrg.getType4AdminUserOld() : CacheMrg.getType4AdminGroupUser();
        paramMap.put("type4Admin", type4Admin);
        String strAdminInfo = CacheMrg.getCache(type4Admin, String.valueOf(pUserID));
        paramMap.put("strAdminInfo", strAdminInfo);
        String type4HasEnableOldAdmin = CacheMrg.getType4HasEnableOldAdmin();
        paramMap.put("type4HasEnableOldAdmin", type4HasEnableOldAdmin);
        //集团下运行的应用
        List<String> allUserAppIds = PermCommonUtil.getAllUserAppIds();
        paramMap.put("allUserAppIds", allUserAppIds);
        boolean enableSysAuthority = PermCommonUtil.isEnableSysAuthority();
        //系统云下的应用
        List<String> allSysAppIds = AdminSchemeHelper.queryAllSysApp(false, false);
        // An empty admin type asks whether the user is any kind of admin. The later call with "10"
        // asks the narrower super-admin question.
        boolean isAdminUser = permService.isAdminUserWithParaMap(pUserID, "", paramMap);
        if (isAdminUser) {
            List<String> adminHasPermAppIds = AdminPermCache.getHasPermAppIds(pUserID, paramMap);
            bizAppIdSet.addAll(adminHasPermAppIds);
            //超级管理员且不允许管理员操作业务数据时，仅返回管理员有权限的应用
            boolean bizAdmin = permService.isAdminUserWithParaMap(pUserID, adminType_superAdmin, paramMap);
            // A super admin who may not operate on business data sees only the apps from admin
            // permissions, with the default expiry.
            if (bizAdmin && !AdminUtil.isAllowAdminBizOperate()) {
                return new Object[]{new ArrayList<String>(bizAppIdSet), null};
            }
        } else {
            //若未开启或无系统级管理员权限，那么排除系统云的应用
            if (!enableSysAuthority && allSysAppIds != null && !allSysAppIds.isEmpty()) {
                // The removal is made on allUserAppIds itself, which later steps also add from. As
                // a result, a non-admin without system authority gets no system cloud apps from
                // that list.
                allUserAppIds.removeAll(allSysAppIds);
            }
        }

        boolean superUser = SuperUserCache.isSuperUser(pUserID);
        //超级管理员默认返回所有应用的id
        if (superUser) {
            // A super user gets every application id and skips the permission-data lookups further
            // down.
            List<String> allAppIdSet = BizAppServiceHelp.getSysAppsId();
            //未开启或开启但是无系统云权限，那么排除系统云的应用
            if (!enableSysAuthority && allSysAppIds != null && !allSysAppIds.isEmpty()) {
                // Without system authority, system cloud apps are dropped here. For an admin, the
                // group-run apps are then added back in full, because the admin branch did not
                // filter them.
                allAppIdSet.removeAll(allSysAppIds);
                //如果是管理员用户，那么集团下运行的应用也可见
                if (isAdminUser) {
                    allAppIdSet.addAll(allUserAppIds);
                }
            }
            bizAppIdSet.addAll(allAppIdSet);
            //对灰度环境下的应用也需要处理
            //使用全链路灰度获取当前用户的参量
            Map<String, String> map = GrayStrategy.getUserAppGroup(RequestContext.get().getUserId(),
                    RequestContext.get().getAccountId());
            List<String> grayAppNums = new ArrayList<>();
            //如果有全链路灰度的参量值
            if (map != null && !map.isEmpty()) {
                //获取应用编码
                grayAppNums.addAll(map.keySet());
            }
            //遍历灰度编码
            for (String grayAppNum : grayAppNums) {
                //获取灰度测试的appInfo
                AppInfo grayAppInfo = PermGrayHelper.findGrayAppInfoByNum(grayAppNum);

                //若当前appnum压根不是灰度、不做任何处理
                if (grayAppInfo == null) {
                    // A gray app number that resolves to no gray AppInfo is skipped. Each one that
                    // resolves adds its gray app id.
                    continue;
                }

                bizAppIdSet.add(grayAppInfo.getId());
            }
            // Super-user results return a null expiry, so the default expiry applies.
            return new Object[]{new ArrayList<String>(bizAppIdSet), null};
        }

        // Reached by non-super users and by admins who may operate on business data. The group-run
        // apps are visible to both.
        bizAppIdSet.addAll(allUserAppIds);

        boolean justPermItem = req.isJustPermItem();
        // Both branches take app ids from permission data without org scope. One uses the keys of
        // the per-app permission map; the other uses a set built for the request.
        if (justPermItem) {
            //超级管理员和工作台管理员都不是，加载单据、列表权限维度信息
            Map<String, Map<String, Set<String>>> curUserHasPermInfoMap =
                    UserAppPermService.getAppPermWithOutOrg(pUserID);
            if (null != curUserHasPermInfoMap && !curUserHasPermInfoMap.isEmpty()) {
                Set<String> userBizApps = curUserHasPermInfoMap.keySet();
                bizAppIdSet.addAll(userBizApps);
            }
        } else {
            Set<String> userBizApps = UserAppPermService.getAppPermWithOutOrg(req);
            if (null != userBizApps && !userBizApps.isEmpty()) {
                bizAppIdSet.addAll(userBizApps);
            }
        }
        int remainExpireTime = UserAppPermService.getAppCacheExp(pUserID);
        // A zero from getAppCacheExp means there is no user-specific expiry. It maps to null so
        // the caller uses the default.
        if (remainExpireTime == 0) {
            return new Object[]{new ArrayList<String>(bizAppIdSet), null};
        } else {
            return new Object[]{new ArrayList<String>(bizAppIdSet), remainExpireTime};
        }
    }

    public static void removeUserAppConfig(Long userId) {
        // Clears the user's "appPersonalList" setting; it does not touch the user-app cache.
        UserConfigServiceHelper.clearSetting(userId, "appPersonalList");
    }
}
