/*
 * Works out, for one user, which permission items of an entity the user holds, and caches the
 * answer as a JSON map. The public checks go through getMultiPermItemInfos. It keeps one result
 * per request in ThreadCache and otherwise reads a map from CacheMrg under a key made by
 * buildCacheKey. On a miss, getHasPermItems builds the map: first it tries shortcuts (no function
 * control, super user, an app open to all users, admin rights), then it runs ban and grant queries
 * in parallel on a shared fixed pool, waiting for each group before merging. The bill-view check
 * merges the answers of several apps, while the list-view check asks one app.
 */
package kd.bos.permission.cache;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.extension.ConcurrentHashSet;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.AdminUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * <p>按用户缓存其对某一实体各权限项的校验结果，value:{key:permItem, value:true/false}
 */
@SdkInternal
public class BatchCheckPermCache {

    private static Log logger = LogFactory.getLog(BatchCheckPermCache.class);

    /**
     * Fixed pool of eight threads shared by every caller. Each getHasPermItems call submits up to
     * six queries here and blocks until they finish, so concurrent checks compete for these
     * threads.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("BatchCheckPermCache_CachedThreadPool", 8);

    /**
     * Admin type code passed to isAdminUser in getHasPermItems to pick out super admins, whose
     * business operations may be blocked.
     */
    private static final String ADMINTYPE_SUPERADMIN = "10";
    private static final String SPLIT = "_";
    /**
     * buildCacheKey passes this value to getPermOrgFuncId for the main dimension and LISTFORMVIEW
     * for the assist dimension.
     */
    public static final String BILLFORMVIEW = "1";
    public static final String LISTFORMVIEW = "2";

    /**
     * 获取cache key
     *
     * @param isList      是否列表视图
     * @param userId      用戶id
     * @param dimId       维度
     * @param assistDimId 辅助维度
     * @param appId       应用id
     * @param formNum     表單編碼
     * @return key
     */
    public static String buildCacheKey(boolean isList, long userId, long dimId, long assistDimId, String appId,
            String formNum) {
        // The form number is resolved to its entity, so the dimension comes from the entity's
        // permission control type rather than from the form.
        String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
        PermissionControlType permissionControlType = FormHelper.getPermissionControlType(entityNum);
        String dimension = permissionControlType.getDimension();
        // 列表视图按扭权限不区分维度
        // 单据视图按扭权限需要区分维度
        if (!isList && (dimId != 0 || assistDimId != 0) && !"DIM_NULL".equals(dimension)
                && !StringUtils.isEmpty(dimension)) {
            // For an org dimension, each id is kept only if the org has the function returned for
            // its view type; otherwise it becomes 0. Example: user 100, app a1, form f1, dimId 5
            // lacking the function and assistDimId 7 having it give 100_a1_f1_0_7. If both lack
            // it, the key ends in _0_0, which the callers read as no permission for any item.
            if ("DIM_ORG".equals(dimension)) {
                String dimOrgViewType = PermCommonUtil.getPermOrgFuncId(entityNum, BILLFORMVIEW);
                String assistDimOrgViewType = PermCommonUtil.getPermOrgFuncId(entityNum, LISTFORMVIEW);
                if (!OrgUnitServiceHelper.checkOrgFunction(dimId, dimOrgViewType)) {
                    dimId = 0;
                }
                if (!OrgUnitServiceHelper.checkOrgFunction(assistDimId, assistDimOrgViewType)) {
                    assistDimId = 0;
                }
            }
            // Bill view with a dimension in use appends both ids; ids of non-org dimension types
            // stay as passed in.
            return userId + SPLIT + appId + SPLIT + formNum
                    + SPLIT + dimId + SPLIT + assistDimId;
        }
        // List view, both ids zero, or an entity without a dimension all share one key per user,
        // app and form, for example 100_a1_f1.
        return userId + SPLIT + appId + SPLIT + formNum;
    }

    /**
     * 多权限项get方法，提取公共接口
     *
     * @param pUserId
     * @param pAppId
     * @param pFormNum
     * @return
     */
    public static Map<String, Boolean> getMultiPermItemInfos(long pUserId, String pAppId, String pFormNum) {
        // The key joins account, user, app and form and is scoped to the current request by
        // ThreadCache, so repeated checks in one request run the loader once.
        String key = String.format("%s%s%s%s%s", "getMultiPermItemInfos_",
                RequestContext.get().getAccountId(), pUserId, pAppId, pFormNum);
        // The result is wrapped in a map so that a null from the loader is still cached: the
        // wrapper stays empty and the get below returns null.
        Map<String, Map<String, Boolean>> threadCacheMap = (Map<String, Map<String, Boolean>>) ThreadCache.get(key,
                () -> {
                    Map<String, Map<String, Boolean>> map = new HashMap<String, Map<String, Boolean>>(8);
                    // 调用方法获取
                    Map<String, Boolean> multiPermItemInfosNoThreadCache = getMultiPermItemInfosNoThreadCache(pUserId,
                            pAppId, pFormNum);
                    if (null == multiPermItemInfosNoThreadCache) {
                        return map;
                    }
                    map.put("multiPermItemInfosNoThreadCache", multiPermItemInfosNoThreadCache);
                    return map;
                });
        // Returns null when the loader returned null; callers handle that case themselves.
        return threadCacheMap.get("multiPermItemInfosNoThreadCache");
    }

    private static Map<String, Boolean> getMultiPermItemInfosNoThreadCache(long pUserId, String pAppId,
            String pFormNum) {
        // 权限缓存 key:{userid_appid_entitynum} VALUE={权限项:是否有权限}
        // 实体编码
        String entityNum = "";
        // 真实应用编码
        String realAppId = "";
        // 传入参数验证
        try {
            // Any failure resolving the entity or the app id is logged and yields an empty map.
            // The list-view check then denies every requested item, while the bill-view merge
            // leaves the items at their default of true.
            entityNum = FormMetadataCache.getFormConfig(pFormNum).getEntityTypeId();
            realAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);
        } catch (Exception e) {
            logger.warn(e);
            return new HashMap<>(8);
        }
        // 转换为校验权限的应用id
        String checkPermAppId = PermCommonUtil.getCheckPermAppId(realAppId, entityNum);
        // Starts empty; it is filled either with every item denied or with the cached or loaded
        // map.
        Map<String, Boolean> result = new HashMap<String, Boolean>(8);
        String cacheType = CacheMrg.getType4UserHasPermItems();
        // 列表视图，不区分维度 key:userId_appId_entityNum
        String cacheKey = BatchCheckPermCache.buildCacheKey(true, pUserId, 0L, 0L, checkPermAppId, entityNum);
        // 维度和辅助维度都不具备对应的组织职能时视为无权
        if (cacheKey.contains("_0_0")) {
            // When this branch runs, every permission item of the entity is denied, not just the
            // requested ones.
            Set<String> permItemIds = new HashSet<>(EntityMetadataCache.getPermissionItems(entityNum));
            for (String permItemId : permItemIds) {
                result.put(permItemId, Boolean.FALSE);
            }
            BatchCheckPermCache.logger.warn(
                    "neither dim nor assistDim own the correct orgViewType. So it doesn't have perm :" + result.keySet());
            return result;
        }
        // 将权限id和对应的值放入map存入到缓存之中
        String cache = CacheMrg.getCache(cacheType, cacheKey);
        // A hit is the JSON map written by an earlier miss. On a miss the map is computed with
        // zero dimension ids and written back under the same key.
        if (StringUtils.isNotEmpty(cache)) {
            result = SerializationUtils.fromJsonString(cache, Map.class);
        } else {
            // loadFromDB4UserHasPermItems returns null for an empty form, a zero user or an empty
            // app; that null is passed to toJsonString and is also returned.
            result = loadFromDB4UserHasPermItems(true, pUserId, 0, 0, checkPermAppId, pFormNum);
            // 写入缓存
            CacheMrg.putCache(cacheType, cacheKey, SerializationUtils.toJsonString(result));
        }
        return result;
    }

    /**
     * 多权限项单据视图check接口
     *
     * @param pUserId
     * @param pFormNum
     * @param pPermItems
     * @return
     */
    public static Map<String, Boolean> checkMultiPermItemInfos(long pUserId, String pFormNum, Set<String> pPermItems) {
        // Bill-view check that also consults the apps whose menus bind the form.
        return checkMultiPermItemInfos(pUserId, pFormNum, pPermItems, true);
    }

    /**
     * 多权限项单据视图check接口
     *
     * @param pUserId
     * @param pFormNum
     * @param pPermItems
     * @param pNeedCheckMenuApp 是否需要检测绑定菜单所在的应用
     * @return
     */
    public static Map<String, Boolean> checkMultiPermItemInfos(long pUserId, String pFormNum, Set<String> pPermItems,
            boolean pNeedCheckMenuApp) {
        Map<String, Boolean> result = new HashMap<String, Boolean>(8);
        // Null or empty input gives an empty map rather than an error.
        if (pPermItems == null || pPermItems.isEmpty()) {
            return result;
        }
        Set<String> allCheckPermAppIds = new HashSet<String>(8);
        // 实体编码
        String entityNum = "";
        // 传入参数验证
        try {
            // If the form cannot be resolved, every requested item is denied.
            entityNum = FormMetadataCache.getFormConfig(pFormNum).getEntityTypeId();
        } catch (Exception e) {
            logger.warn(e);
            for (String permItemId : pPermItems) {
                result.put(permItemId, Boolean.FALSE);
            }
            return result;
        }
        // 实体所属的原始应用
        Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel();
        String originalAppId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
        originalAppId = extAppOrgnlAppMap.get(originalAppId);
        allCheckPermAppIds.add(originalAppId);
        PermissionControlType permissionControlType = FormHelper.getPermissionControlType(entityNum);
        List<String> publishAppIds = permissionControlType.getPublishApps();
        //判断是否为空
        if (publishAppIds != null && !publishAppIds.isEmpty()) {
            allCheckPermAppIds.addAll(publishAppIds);
        }
        // The menu lookup flattens every app's menus and keeps those bound to pFormNum; the match
        // uses the form number, not the entity number.
        if (pNeedCheckMenuApp) {
            // 菜单绑定的应用
            Map<String, List<AppMenuInfo>> allAppMenus = AppMetadataCache.getAllAppMenus();
            // （1）通过表单编码找到绑定了此表单的菜单数据
            List<AppMenuInfo> appMenuInfoList = allAppMenus.values().stream().flatMap(x -> x.stream())
                    .collect(Collectors.toList()).stream().filter(x -> Objects.equals(pFormNum, x.getFormId()))
                    .collect(Collectors.toList());

            Set<String> menuAppIds = new HashSet<String>(8);
            if (null != appMenuInfoList && !appMenuInfoList.isEmpty()) {
                // （2）取出菜单绑定的应用
                Set<String> appNumSet = appMenuInfoList.stream().filter(x -> StringUtils.isNotEmpty(x.getAppId()))
                        .map(x -> x.getAppId()).collect(Collectors.toSet());
                for (String appNum : appNumSet) {
                    // （3）获取对应应用主键
                    AppInfo appInfo = AppHelper.getMetaAppInfo(appNum);
                    if (null == appInfo) {
                        continue;
                    }
                    menuAppIds.add(appInfo.getId());
                }
            }
            allCheckPermAppIds.addAll(menuAppIds);
        }
        // Records whether some app has already decided an item, so that a later false cannot
        // override an earlier decision.
        Map<String, Boolean> hasSetPermItemFlag = new HashMap<>(32);
        // 默认全部有权，并标记为尚未设置
        for (String permItemId : pPermItems) {
            result.put(permItemId, Boolean.TRUE);
            hasSetPermItemFlag.put(permItemId, Boolean.FALSE);
        }
        // 任一应用下有权即有权，否则取首个返回该权限项的应用的结果
        for (String checkPermAppId : allCheckPermAppIds) {
            // Apps come from a HashSet, so their order is not fixed. A true from any app wins, a
            // false is kept only if no app has decided the item yet, and an item no app returns
            // stays true. Example: requested {A,B}; app X returns A:false, app Y returns A:true,
            // and no app returns B: both A and B end true. entityNum is passed where a form number
            // is expected, and each app gets its own request-scoped entry.
            Map<String, Boolean> multiResult = getMultiPermItemInfos(pUserId, checkPermAppId, entityNum);
            if (multiResult == null) {
                // The log call is wrapped so that a failure while building the message cannot stop
                // the loop.
                try {
                    logger.warn(new StringBuilder("BatchCheckPermCache.checkMultiPermItemInfos return null:")
                            .append("pUserId:").append(pUserId).append(", checkPermAppId:").append(checkPermAppId)
                            .append(", entityNum: ").append(entityNum).toString());
                } catch (Exception e) {
                    logger.warn(e);
                }
                continue;
            }
            Iterator<Map.Entry<String, Boolean>> iterator = multiResult.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Boolean> entry = iterator.next();
                String tempPermItemId = entry.getKey();
                Boolean hasPermFlag = entry.getValue();
                // Items the app returns but the caller did not ask for are ignored.
                if (!pPermItems.contains(tempPermItemId)) {
                    continue;
                }
                Boolean hasSetFlag = hasSetPermItemFlag.get(tempPermItemId);
                // True is written even if the item was already decided, which lets a later app
                // upgrade an earlier false.
                if (Boolean.TRUE.equals(hasPermFlag)) {
                    result.put(tempPermItemId, Boolean.TRUE);
                    hasSetPermItemFlag.put(tempPermItemId, Boolean.TRUE);
                    continue;
                }
                // Only the first decision can be a false; further falses for the same item change
                // nothing.
                if (Boolean.FALSE.equals(hasSetFlag)) {
                    result.put(tempPermItemId, hasPermFlag);
                    hasSetPermItemFlag.put(tempPermItemId, Boolean.TRUE);
                }
            }
        }
        return result;
    }

    /**
     * 多权限项列表视图check接口
     *
     * @param pUserId
     * @param pAppId
     * @param pFormNum
     * @param pPermItems
     * @return
     */
    public static Map<String, Boolean> checkMultiPermItemInfos(long pUserId, String pAppId, String pFormNum,
            Set<String> pPermItems) {
        // List-view check against a single app, without dimensions.
        Map<String, Boolean> result = new HashMap<String, Boolean>(8);
        if (pPermItems == null || pPermItems.isEmpty()) {
            return result;
        }
        // 先取出所有
        Map<String, Boolean> multiResult = getMultiPermItemInfos(pUserId, pAppId, pFormNum);
        // 判断是否为空
        boolean emptyCheckPermResult = multiResult == null || multiResult.isEmpty();
        // A null or empty answer is replaced by an empty map, so the copy and the loop below need
        // no null checks.
        if (emptyCheckPermResult) {
            multiResult = new HashMap<String, Boolean>(8);
        }

        // An empty or missing answer denies every requested item; otherwise requested items the
        // answer does not mention default to true. Example: requested {A,B} with answer
        // {A:false,C:true} gives {A:false,B:true}.
        for (String permItemId : pPermItems) {
            if (emptyCheckPermResult) {
                result.put(permItemId, Boolean.FALSE);
            } else {
                result.put(permItemId, Boolean.TRUE);
            }
        }
        //移除多余的
        multiResult = new HashMap<String, Boolean>(multiResult);
        Iterator<Map.Entry<String, Boolean>> iterator = multiResult.entrySet().iterator();
        // Entries that were not requested are removed from a copy of multiResult, so the map that
        // getMultiPermItemInfos caches for the request stays whole.
        while (iterator.hasNext()) {
            Map.Entry<String, Boolean> entry = iterator.next();
            String tempPermItemId = entry.getKey();
            if (!pPermItems.contains(tempPermItemId)) {
                iterator.remove();
            }
        }
        // Cached values overwrite the defaults only for requested items, because all other entries
        // were removed above.
        result.putAll(multiResult);
        return result;
    }

    /**
     * Builds the app-relation parameters itself from the form number alone and then delegates to
     * the overload that takes them.
     */
    @Deprecated
    public static Map<String, Boolean> getCache4UserHasPermItems(boolean isList, long userId, long dimId,
            long assistDimId, String appId,
            String formNum) {
        // 扩展应用与原始应用的对应关系
        Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
        Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
        // The entity-to-app map is built for formNum only; both maps go into paramMap under the
        // names the delegate reads.
        extAppAndOrgnlAppRelParamMap.put("entityNumList", Lists.newArrayList(formNum));
        extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
        // 获取实体和应用编码对应关系
        Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);

        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("entOriAppIdMap", entOriAppIdMap);
        paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
        return getCache4UserHasPermItems(isList, userId, dimId, assistDimId, appId, formNum, paramMap);
    }

    public static Map<String, Boolean> getCache4UserHasPermItems(boolean isList, long userId, long dimId,
            long assistDimId, String appId, String formNum,
            Map<String, Object> paramMap) {
        // When hiding of buttons without permission is switched off, an empty map is returned and
        // no check runs.
        boolean enableNoPermBtnHide = PermCommonUtil.isEnableNoPermBtnHide();
        if (!enableNoPermBtnHide) {
            return new HashMap<>(8);
        }

        String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
        String realAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // The app id is resolved in two steps: from a possibly app-number value to an id, then to
        // the app under which the entity's permission is checked, using the prepared maps.
        realAppId = PermCommonUtil.getCheckPermAppId(realAppId, entityNum, paramMap);
        Map<String, Boolean> result = new HashMap<String, Boolean>(8);
        String cacheType = CacheMrg.getType4UserHasPermItems();
        // Unlike getMultiPermItemInfos, this path uses the view flag and dimension ids, so
        // different org ids get different cache entries.
        String cacheKey = buildCacheKey(isList, userId, dimId, assistDimId, realAppId, entityNum);
        // 维度和辅助维度都不具备对应的组织职能时视为无权
        if (cacheKey.contains("_0_0")) {
            Set<String> permItemIds = new HashSet<>(EntityMetadataCache.getPermissionItems(entityNum));
            for (String permItemId : permItemIds) {
                result.put(permItemId, Boolean.FALSE);
            }
            logger.warn(
                    "neither dim nor assistDim own the correct orgViewType. So it doesn't have perm :" + result.keySet());
            return result;
        }
        String cache = CacheMrg.getCache(cacheType, cacheKey);
        if (StringUtils.isNotEmpty(cache)) {
            result = SerializationUtils.fromJsonString(cache, Map.class);
        } else {
            // isList and the dimension ids shape only the key; the loaded map does not depend on
            // them.
            result = loadFromDB4UserHasPermItems(isList, userId, dimId, assistDimId, realAppId, formNum);
            // 写入缓存
            CacheMrg.putCache(cacheType, cacheKey, SerializationUtils.toJsonString(result));
        }
        return result;
    }

    /**
     * Always returns a new empty map; none of its arguments are read.
     */
    public static Map<String, Boolean> getCache4UserHasPermBtns(boolean isList, long userId, long dimId,
            long assistDimId, String appId, String formNum) {
        Map<String, Boolean> result = new HashMap<String, Boolean>(8);
        return result;
    }

    private static Map<String, Boolean> loadFromDB4UserHasPermItems(boolean isList, long userId, long dimId,
            long assistDimId, String appId,
            String formNum) {
        // Only the user, app and form reach getHasPermItems; the view flag and the dimension ids
        // go unused.
        Map<String, Boolean> result = null;
        result = getHasPermItems(userId, appId, formNum);
        return result;
    }

    /**
     * Writes the map as JSON under the given cache type and key, in the format the readers in this
     * class parse back.
     */
    public static void putCache(String cacheType, String cacheKey, Map<String, Boolean> value) {
        String jsonString = SerializationUtils.toJsonString(value);
        CacheMrg.putCache(cacheType, cacheKey, jsonString);
    }

    /**
     * 权限预校验：实体无需校验功能权限、超级用户或全员可用应用时全部有权；返回null表示需要继续校验
     *
     * @param userId      当前用户
     * @param appId       当前应用
     * @param entityNum   当前页面对应的实体
     * @param permItemIds 权限项id
     * @return
     */
    private static Map<String, Boolean> preCheckPerm(long userId, String appId, String entityNum,
            Set<String> permItemIds) {
        Map<String, Boolean> result = new HashMap<String, Boolean>(8);
        // Returns a map of all true when the entity has no function control, or an empty map when
        // it has no items. Returns null when neither the super-user rule nor the all-user-app rule
        // applies. The exception is a cosmic user opening perm_admintype or perm_adminscheme, who
        // is granted every item.
        PermissionControlType permControl = FormHelper.getPermissionControlType(entityNum);
        if (!permControl.isControlFunction() || CollectionUtils.isEmpty(permItemIds)) {
            logger.warn("entity: " + entityNum + " needn't check permission or it doesn't bind any permission item.");
            for (String permItemId : permItemIds) {
                result.put(permItemId, Boolean.TRUE);
            }
            return result;
        }
        // A super user, or an entity checked in an app open to all users, skips every admin and
        // role query.
        if (!SuperUserCache.isSuperUser(userId) && !PermCommonUtil.checkPermInAllUserApp(appId, entityNum)) {
            if (PermCommonUtil.isCosmicUser(userId)
                    && (entityNum.equals("perm_admintype") || entityNum.equals("perm_adminscheme"))) {
                for (String permItemId : permItemIds) {
                    result.put(permItemId, Boolean.TRUE);
                }
                return result;
            }
            // Null tells getHasPermItems to go on with the admin and role checks.
            return null;
        }
        for (String permItemId : permItemIds) {
            result.put(permItemId, Boolean.TRUE);
        }
        logger.warn("user: " + userId + " is superUser or current entity: " + entityNum + " is in allUserApp.");
        return result;
    }

    /**
     *
     * @param adminId 管理员Id
     * @param appId  应用id
     * @param entityNum 实体编码
     * @param permItems 权限项id
     * @param result 最终返回的结果
     * @param infoMessage 预留日志信息
     */
    private static void preCheckAdminPerm(long adminId, String appId, String entityNum, Set<String> permItems,
            Map<String, Boolean> result, StringBuilder infoMessage) {
        // Mutates both permItems and result: granted items are set true and removed from
        // permItems, and each item left at the end is set false. On return, permItems therefore
        // holds exactly the items this method denied.
        AdminType adminType = PermissionServiceHelper.getAdminType(adminId);
        boolean hasAllCurEntPerm = false;
        // In the group mode, rights come from the admin's groups in the admin-group cache; in the
        // old mode, only the virtual admin scheme check applies.
        if (!PermCommonUtil.hasEnableOldAdmin()) {  // 平台启用老方式，则采用老方式鉴权
            //获取管理员的所属管理员组对应的权限，判断权限分配内容是否包含当前权限项，若是，权限通过
            String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), adminId + "");
            // A missing or empty cache entry grants nothing here, so every item ends as false
            // below.
            if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equals(adminInfoStr)) {
                Map<String, String> adminInfo = SerializationUtils.fromJsonString(adminInfoStr, Map.class);
                // The group field is itself a JSON set of ids. Each group is checked in turn and
                // can only add grants to what earlier groups gave.
                Set<Long> adminGroupIds = SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
                for (Long adminGroupId : adminGroupIds) {
                    int entityAdminGroupPermNum = 0;
                    //管理员组是树状的，此处要向上判断父管理员组是否分配了权限
                    DynamicObject adminGroup = BusinessDataServiceHelper
                            .loadSingleFromCache(adminGroupId, "perm_admingroup", "id, parent, level");
                    long currentGroupId = adminGroupId;
                    long level = adminGroup.getLong("level");
                    //父管理员组
                    long parent = adminGroup.getLong("parent.id");
                    // Walks up from the group while its level is above 1, stopping at the first
                    // group with a non-zero count. Example: a level-3 group counting 0 moves to
                    // its level-2 parent; if that parent also counts 0, the loop moves to the
                    // level-1 parent and exits without counting it, so the count stays 0 and the
                    // virtual scheme check runs.
                    while (level > 1) {
                        //判断当前管理员组是否分配了权限
                        entityAdminGroupPermNum = AdminPermCache.countEntityAdminGroupPerm(currentGroupId);
                        if (entityAdminGroupPermNum != 0) {
                            break;
                        }
                        adminGroup = BusinessDataServiceHelper.loadSingleFromCache(parent, "perm_admingroup",
                                "id, parent, level");
                        currentGroupId = parent;
                        level = adminGroup.getLong("level");
                        parent = adminGroup.getLong("parent.id");
                    }
                    if (entityAdminGroupPermNum != 0) {
                        // Rights are read from the group where the walk stopped, which may be an
                        // ancestor rather than the admin's own group.
                        Set<String> adminGroupPerm = AdminPermCache
                                .getEntityAdminPerm(currentGroupId, appId, entityNum);
                        for (String permItemId : adminGroupPerm) {
                            result.put(permItemId, Boolean.TRUE);
                            permItems.remove(permItemId);
                        }
                        String info = "user: " + adminId + " has admin perm from adminGroup: " + adminGroupPerm;
                        infoMessage.append(info).append("\r\n");
                    } else {
                        // With no group rights found, the virtual admin scheme decides, limited to
                        // the items still pending.
                        Set<String> hasPermItemIds = AdminSchemeHelper
                                .batchCheckVirtualAdminPerm(adminType, appId, entityNum, permItems);
                        for (String permItemId : hasPermItemIds) {
                            result.put(permItemId, Boolean.TRUE);
                        }
                        permItems.removeAll(hasPermItemIds);
                    }
                }
            }
        } else {
            Set<String> hasPermItemIds = AdminSchemeHelper
                    .batchCheckVirtualAdminPerm(adminType, appId, entityNum, permItems);
            for (String permItemId : hasPermItemIds) {
                result.put(permItemId, Boolean.TRUE);
            }
            permItems.removeAll(hasPermItemIds);
        }
        // Runs in both modes, so every requested item ends with an entry.
        for (String permItemId : permItems) {
            //剩余的都无权
            result.put(permItemId, Boolean.FALSE);
        }
        String info = "user: " + adminId + " is admin and has current entity's all permission.";
        infoMessage.append(info).append("\r\n");
    }

    /**
     * 获取用户对表单各权限项的权限，返回值情况：true表示有权限，false表示无权限
     *
     * @param userId  用戶id
     * @param appId   應用編碼
     * @param formNum 表單編碼
     * @return 权限项及是否有权
     */
    private static Map<String, Boolean> getHasPermItems(long userId, String appId, String formNum) {
        // 校验表单编码是否有效
        if (StringUtils.isEmpty(formNum)) {
            // These guards return null rather than an empty map. The list-view check then denies
            // every item, while the bill-view check logs and skips that app.
            logger.warn("formNum is null.");
            return null;
        }
        // 校验用户是否有效
        if (userId == 0) {
            logger.warn("userId is null or userId is 0.");
            return null;
        }
        // 校验应用是否有效
        if (StringUtils.isEmpty(appId)) {
            logger.warn("appId is null.");
            return null;
        }
        // 返回值：用户对各个功能点的权限
        Map<String, Boolean> result = new HashMap<String, Boolean>(8);
        // 根据表单编码，获取实体编码
        String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
        // 根据实体编码，获取权限项
        Set<String> permItems = new HashSet<String>(EntityMetadataCache.getPermissionItems(entityNum));
        // 获取校验权限的应用
        String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
        // 0.预校验权限：无需校验、超级用户或全员可用应用时，直接返回全部有权
        Map<String, Boolean> preCheckMap = preCheckPerm(userId, checkPermAppId, entityNum, permItems);
        // A non-null pre-check result is final, and no query runs.
        if (preCheckMap != null) {
            return preCheckMap;
        }
        // Collects a trace for logging; the pool tasks below append to it as well.
        StringBuilder infoMessage = new StringBuilder();
        // 1.预校验管理员权限：若是超级管理员但不能操作业务，则只按管理员权限判断
        if (PermissionServiceHelper.isAdminUser(userId) && PermCommonUtil
                .needCheckAdminPerm(checkPermAppId, entityNum)) {
            // permItems is a copy of the entity's item list, so the removals made here do not
            // alter the metadata cache. For ordinary admins, the false entries written here are
            // provisional: later grants overwrite them, while admin grants stay true.
            preCheckAdminPerm(userId, checkPermAppId, entityNum, permItems, result, infoMessage);
            // A super admin barred from business operations gets admin rights only. The items left
            // in permItems are denied, and the role queries are skipped.
            if (PermissionServiceHelper.isAdminUser(userId, ADMINTYPE_SUPERADMIN)
                    && !AdminUtil.isAllowAdminBizOperate()) {
                int size = permItems.size();
                Set<String> hasAdminPermIds = new HashSet<>(8);
                Set<String> hasNotAdminPermIds = new HashSet<>(size);
                // Items whose result is already true are moved from permItems into
                // hasAdminPermIds; the items that remain are denied below.
                permItems.removeIf(permItemId1 -> {
                    for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                        String curPermItemId = entry.getKey();
                        if (StringUtils.isEmpty(curPermItemId)) {
                            continue;
                        }
                        Boolean hasPerm = entry.getValue();
                        if (Boolean.TRUE.equals(hasPerm) && curPermItemId.equals(permItemId1)) {
                            hasAdminPermIds.add(permItemId1);
                            return true;
                        }
                    }
                    return false;
                });
                for (String permItemId : permItems) {
                    //剩余的都无权
                    result.put(permItemId, Boolean.FALSE);
                    hasNotAdminPermIds.add(permItemId);
                }
                String info =
                        "user: " + userId + "is superAdmin and doesn't allow to operate biz. hasAdminPerm: " + hasAdminPermIds
                                .toString()
                                + " doesn't have adminPerm: " + hasNotAdminPermIds.toString();
                infoMessage.append(info).append("\r\n");
                logger.warn(infoMessage.toString());
                return result;
            }
        }
        // If admin rights covered every item, nothing is left to query.
        if (permItems.isEmpty()) {
            logger.warn(infoMessage.toString());
            return result;
        }
        // 是否单业务身份
        boolean isSingleBizRole = PermCommonUtil.isEnableSingleBizRole();
        String bizRoleId = null;
        if (isSingleBizRole) {
            // An empty selected business role denies every remaining item. Otherwise its id is
            // appended to the SQL so that only that role counts.
            bizRoleId = UserBizRoleCache.getSelBizRole(userId);
            if ("".equals(bizRoleId)) {
                for (String permItemId : permItems) {
                    // 全部无权
                    result.put(permItemId, Boolean.FALSE);
                }
                String info = "single bizrole is enable and user: " + userId + " doesn't have any default bizrole.";
                infoMessage.append(info).append("\r\n");
                logger.warn(infoMessage.toString());
                return result;
            }
        }
        // Copied into a final variable so that the anonymous Callables can read it.
        final String finalBizRoleId = bizRoleId;
        // 是否启用业务角色和用户绑定时效
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        // 被拒绝的权限项
        Set<String> forbidPermItemIdSet = new ConcurrentHashSet(8);
        // 被分配的权限项
        Set<String> assignedPermItemIdSet = new ConcurrentHashSet(8);
        // SQL 参数
        Object[] params = {userId, checkPermAppId, entityNum};
        // params fills the three placeholders of a single select; params2 repeats them for the two
        // selects joined by union.
        Object[] params2 = {userId, checkPermAppId, entityNum, userId, checkPermAppId, entityNum};
        // 查询被用户禁用的权限项
        Future<Void> directDisPerm = null;
        // Bans given directly to the user are read only when single-bizrole mode is off.
        if (!isSingleBizRole) {
            Callable<Void> queryDirectDisPerm = new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    // 根据人员执行禁用操作的权限项 t_perm_disfunperm
                    StringBuilder sql = new StringBuilder();
                    sql.append("select dp.fpermitemid as permitem ")
                            .append("from t_perm_disfunperm dp ")
                            .append("where dp.fuserid = ? and dp.fbizappid = ? and dp.fentitytypeid = ? ");
                    // Several tasks run at once, so each adds its rows to the shared concurrent
                    // set and logs through appendInfo.
                    DB.query(DBRoute.basedata, sql.toString(), params, r -> {
                        Set<String> list = new HashSet<>(8);
                        while (r.next()) {
                            list.add(r.getString("permitem"));
                        }
                        forbidPermItemIdSet.addAll(list);
                        String info = "user: " + userId + " has disPerm in directDisPerm: " + list;
                        appendInfo(infoMessage, info);
                        return Boolean.TRUE;
                    });
                    return null;
                }

            };
            // Submitted before the bizrole ban query so that both bans are read in parallel.
            directDisPerm = pool.submit(queryDirectDisPerm);
        }

        // 根据业务身份统一禁用的权限项 t_perm_bizroledisperm
        Callable<Void> queryBizRoleDisPerm = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                StringBuilder sql = new StringBuilder();
                // Bans come from business roles bound to the user directly or through a user
                // group, for the checked app and entity.
                sql.append("select bdp.fpermitemid as permitem ")
                        .append("from t_perm_bizroledisperm bdp ")
                        .append("join t_perm_userbizrole ub on bdp.fid = ub.fbizroleid ")
                        .append("where ub.fuserid = ? and bdp.fbizappid = ? and bdp.fentitytypeid = ? ");
                // The role id is appended as text instead of being bound as a parameter.
                if (isSingleBizRole) {
                    sql.append(" and ub.fbizroleid = ").append(finalBizRoleId);
                }
                // The validity window is appended before the union, so it filters only the
                // directly bound roles; roles reached through user groups are not time-checked.
                if (enableValidateTime) {
                    sql.append(" and (")
                            /* 业务身份和用户关系设置了开始和结束时间,
                             * 则判断当前时间是否在生效和失效时间内
                             */
                            .append("now() between ub.fstarttime and ub.fendtime")
                            //如果没设置生效和失效时间,则允许操作
                            .append(" or (ub.fstarttime is null and  ub.fendtime is null)")
                            //如果设置了生效时间,没设置失效时间,并且当前时间在生效时间之后，则允许操作
                            .append(" or  (now() >= ub.fstarttime and ub.fendtime is null)")
                            /* 如果设置了失效时间，
                             * 没设置生效时间,并且当前时间小于等于失效时间，则允许操作
                             */
                            .append(" or (ub.fstarttime is null and now() <=  ub.fendtime )) ");
                }
                sql.append(" union ")
                        .append("select bdp.fpermitemid as permitem ")
                        .append("from t_perm_bizroledisperm bdp ")
                        .append("join t_perm_usrgrpbizrole ugb on (bdp.fid = ugb.fbizroleid) ")
                        .append("join t_sec_usergroupstaff ugs on (ugs.fusergroupid=ugb.fusrgrpid) ")
                        .append("where ugs.fuserid = ? and bdp.fbizappid = ? and bdp.fentitytypeid = ? ");
                if (isSingleBizRole) {
                    sql.append(" and ugb.fbizroleid = ").append(finalBizRoleId);
                }
                DB.query(DBRoute.basedata, sql.toString(), params2, r -> {
                    Set<String> list = new HashSet<>(8);
                    while (r.next()) {
                        list.add(r.getString("permitem"));
                    }
                    forbidPermItemIdSet.addAll(list);
                    String info = "user: " + userId + " has disPerm in bizroleDisPerm: " + list;
                    appendInfo(infoMessage, info);
                    return Boolean.TRUE;
                });
                return null;
            }
        };
        Future<Void> bizRoleDisPerm = pool.submit(queryBizRoleDisPerm);
        // In single-bizrole mode only the bizrole ban query runs and directDisPerm stays null, so
        // its wait is guarded. An exception from a ban query is only logged, and the items it
        // would have banned are treated as not forbidden.
        // 单业务身份只查询业务角色禁用的权限
        if (!isSingleBizRole) {
            waitQuietly(directDisPerm);
        }
        waitQuietly(bizRoleDisPerm);
        // 排除禁用的权限项
        Sets.SetView<String> excludeForbidSet = Sets.difference(permItems, forbidPermItemIdSet);
        Future<Void> directPerm = null;
        Future<Void> rolePerm = null;
        // Direct grants and role grants are read only when single-bizrole mode is off.
        if (!isSingleBizRole) {
            // 根据人员执行分配操作的权限项
            Callable<Void> queryDirectPerm = new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    StringBuilder sql = new StringBuilder();
                    sql.append("select fpermitemid as permitem");
                    sql.append(" from t_perm_userpermdetail");
                    // Only rows with a dimension id above zero count as direct grants.
                    sql.append(" where fuserid = ? and fbizappid = ? and fentitytypeid = ? and fdimid > 0 ");
                    DB.query(DBRoute.basedata, sql.toString(), params, r -> {
                        Set<String> list = new HashSet<>(8);
                        while (r.next()) {
                            list.add(r.getString("permitem"));
                        }
                        assignedPermItemIdSet.addAll(list);
                        String info = "user: " + userId + " has perm in directPerm: " + list;
                        appendInfo(infoMessage, info);
                        return Boolean.TRUE;
                    });
                    return null;
                }

            };
            directPerm = pool.submit(queryDirectPerm);

            // 根据人员执行分配操作的角色和关联的角色执行分配的权限项
            Callable<Void> queryRolePerm = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // Role grants come from PermRoleHelper with these query settings; an empty
                    // answer map or an empty permItemIdSet adds nothing.
                    Map<String, Object> commParam = new HashMap<>(8);
                    commParam.put("queryType", "getPermItemIdSet");
                    commParam.put("userId", userId);
                    commParam.put("appId", checkPermAppId);
                    commParam.put("entityNum", entityNum);
                    commParam.put("enable", "1");
                    commParam.put("selectTSecUserGroupStaff", "1");
                    commParam.put("selectTPermRolePermDetail", "1");
                    commParam.put("selectTPermRole", "1");
                    // 角色分配操作
                    Map<String, Object> commRoleInfoMap = PermRoleHelper.getCommRoleInfoMap(commParam);
                    if (CollectionUtils.isEmpty(commRoleInfoMap)) {
                        return null;
                    }
                    Set<String> comPermItemIdSet = (Set<String>) commRoleInfoMap.get("permItemIdSet");
                    if (CollectionUtils.isEmpty(comPermItemIdSet)) {
                        return null;
                    }
                    assignedPermItemIdSet.addAll(comPermItemIdSet);
                    String info = "user: " + userId + " has perm in rolePerm: " + comPermItemIdSet;
                    appendInfo(infoMessage, info);
                    return null;
                }

            };
            rolePerm = pool.submit(queryRolePerm);
        }
        // 人员及其用户组绑定的业务身份关联的功能权限
        Callable<Void> queryBizroleFuncPerm = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                StringBuilder sql = new StringBuilder();
                // Grants come from business roles bound to the user directly or through a user
                // group, with the same role and time filters as the ban query.
                sql.append("select bp.fpermitemid as permitem ")
                        .append("from t_perm_userbizrole ub ")
                        .append("join t_perm_bizroleperm bp on bp.fid = ub.fbizroleid ")
                        .append("where ub.fuserid = ? and bp.fbizappid = ? and bp.fentitytypeid = ? ");
                if (isSingleBizRole) {
                    sql.append(" and ub.fbizroleid = ").append(finalBizRoleId);
                }
                if (enableValidateTime) {
                    sql.append(" and (")
                            /* 业务身份和用户关系设置了开始和结束时间,
                             * 则判断当前时间是否在生效和失效时间内
                             */
                            .append("now() between ub.fstarttime and ub.fendtime")
                            //如果没设置生效和失效时间,则允许操作
                            .append(" or (ub.fstarttime is null and  ub.fendtime is null)")
                            //如果设置了生效时间,没设置失效时间,并且当前时间在生效时间之后，则允许操作
                            .append(" or  (now() >= ub.fstarttime and ub.fendtime is null)")
                            /* 如果设置了失效时间，
                             * 没设置生效时间,并且当前时间小于等于失效时间，则允许操作
                             */
                            .append(" or (ub.fstarttime is null and now() <=  ub.fendtime )) ");
                }
                sql.append(" union ")
                        .append("select bp.fpermitemid as permitem ")
                        .append("from t_perm_bizroleperm bp ")
                        .append("join t_perm_usrgrpbizrole ugb on (bp.fid = ugb.fbizroleid) ")
                        .append("join t_sec_usergroupstaff ugs on (ugs.fusergroupid=ugb.fusrgrpid) ")
                        .append("where ugs.fuserid = ? and bp.fbizappid = ? and bp.fentitytypeid = ? ");
                if (isSingleBizRole) {
                    sql.append(" and ugb.fbizroleid = ").append(finalBizRoleId);
                }
                DB.query(DBRoute.basedata, sql.toString(), params2, r -> {
                    Set<String> list = new HashSet<>(8);
                    while (r.next()) {
                        list.add(r.getString("permitem"));
                    }
                    assignedPermItemIdSet.addAll(list);
                    String info = "user: " + userId + " has perm in bizroleFuncPerm: " + list;
                    appendInfo(infoMessage, info);
                    return Boolean.TRUE;
                });
                return null;
            }
        };
        Future<Void> bizRoleFuncPerm = pool.submit(queryBizroleFuncPerm);
        // 人员及其用户组绑定的业务身份中包含的角色对应的功能权限
        Callable<Void> queryBizroleHasRolePerm = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                StringBuilder sql = new StringBuilder();
                // Grants of ordinary roles contained in the user's business roles, limited to
                // roles whose enable flag is '1'.
                sql.append("select rpd.fpermitemid as permitem ")
                        .append("from t_perm_userbizrole ub ")
                        .append("join t_perm_bizrolecomrole bc on bc.fid = ub.fbizroleid ")
                        .append("join t_perm_role r on bc.froleid = r.fid ")
                        .append("join t_perm_rolepermdetial rpd on rpd.froleid = r.fid ")
                        .append("where r.fenable = '1' ")
                        .append("and ub.fuserid = ? and rpd.fbizappid = ? and rpd.fentitytypeid = ? ");
                if (isSingleBizRole) {
                    sql.append(" and ub.fbizroleid = ").append(finalBizRoleId);
                }
                if (enableValidateTime) {
                    sql.append(" and (")
                            /* 业务身份和用户关系设置了开始和结束时间,
                             * 则判断当前时间是否在生效和失效时间内
                             */
                            .append("now() between ub.fstarttime and ub.fendtime")
                            //如果没设置生效和失效时间,则允许操作
                            .append(" or (ub.fstarttime is null and  ub.fendtime is null)")
                            //如果设置了生效时间,没设置失效时间,并且当前时间在生效时间之后，则允许操作
                            .append(" or  (now() >= ub.fstarttime and ub.fendtime is null)")
                            /* 如果设置了失效时间，
                             * 没设置生效时间,并且当前时间小于等于失效时间，则允许操作
                             */
                            .append(" or (ub.fstarttime is null and now() <=  ub.fendtime )) ");
                }
                sql.append(" union ")
                        .append("select rpd.fpermitemid as permitem ")
                        .append("from t_perm_bizrolecomrole bc ")
                        .append("join t_perm_usrgrpbizrole ugb on bc.fid = ugb.fbizroleid ")
                        .append("join t_sec_usergroupstaff ugs on (ugs.fusergroupid=ugb.fusrgrpid) ")
                        .append("join t_perm_role r on bc.froleid = r.fid ")
                        .append("join t_perm_rolepermdetial rpd on rpd.froleid = r.fid ")
                        .append("where r.fenable = '1' ")
                        .append("and ugs.fuserid = ? and rpd.fbizappid = ? and rpd.fentitytypeid = ? ");
                if (isSingleBizRole) {
                    sql.append(" and ugb.fbizroleid = ").append(finalBizRoleId);
                }
                DB.query(DBRoute.basedata, sql.toString(), params2, r -> {
                    Set<String> list = new HashSet<>(8);
                    while (r.next()) {
                        list.add(r.getString("permitem"));
                    }
                    assignedPermItemIdSet.addAll(list);
                    String info = "user: " + userId + " has perm in bizRoleHasRolePerm: " + list;
                    appendInfo(infoMessage, info);
                    return Boolean.TRUE;
                });
                return null;
            }
        };
        Future<Void> bizRoleHasRolePerm = pool.submit(queryBizroleHasRolePerm);
        // Waits on every grant task before the merge; a failed task simply contributes no grants.
        // The set of items neither banned nor granted is a lazy view, evaluated only in the loops
        // below once all tasks are done.
        if (!isSingleBizRole) {
            waitQuietly(rolePerm);
            waitQuietly(directPerm);
        }
        waitQuietly(bizRoleFuncPerm);
        waitQuietly(bizRoleHasRolePerm);
        // 查询有哪些是没有被分配的权限项
        Sets.SetView<String> excludeForbidAndAssignedSet = Sets.difference(excludeForbidSet, assignedPermItemIdSet);
        // 对被分配的权限项,放入有权限map中
        for (String permItemId : assignedPermItemIdSet) {
            // Grants are written first and can include items outside permItems, because the
            // queries filter only by app and entity. An item that is also banned stays true, since
            // the ban loop skips keys already present.
            result.put(permItemId, Boolean.TRUE);
        }
        //然后对被禁用的权限,放入没有权限map中，但是不应该覆盖之前已经设置的有权限
        for (String permItemId : forbidPermItemIdSet) {
            // Example: items {A,B,C}, bans {B} and grants {A} give A true, B false and C false; if
            // B were also granted, it would be true.
            if (!result.containsKey(permItemId)) {
                result.put(permItemId, Boolean.FALSE);
            }
        }
        //没分配的权限项标记无权限
        for (String permItemId : excludeForbidAndAssignedSet) {
            // These items are false in any case; the loop makes sure items that were never
            // mentioned still get an entry.
            result.put(permItemId, Boolean.FALSE);
        }
        if (null != excludeForbidAndAssignedSet && !excludeForbidAndAssignedSet.isEmpty()) {
            String info =
                    "these permitems which have not been assigned are now seen to be NOperm: " + excludeForbidAndAssignedSet;
            infoMessage.append(info).append("\r\n");
        }
        // The trace is logged at debug level here, while the earlier returns log it as a warning.
        logger.debug(infoMessage.toString());
        return result;
    }

    // The pool tasks log into one shared builder, so appends are serialised.
    private static void appendInfo(StringBuilder infoMessage, String info) {
        synchronized (infoMessage) {
            infoMessage.append(info).append("\r\n");
        }
    }

    /**
     * Blocks until the task finishes. Any exception, including an interruption, is logged and
     * swallowed, so the caller merges whatever the sets hold at that point.
     */
    private static void waitQuietly(Future<Void> future) {
        try {
            future.get();
        } catch (Exception e) {
            logger.warn("PreOpenPagePermission: " + e.getMessage());
        }
    }
}
