package kd.bos.permission.cache.util;

import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.extplugin.PluginCall;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.ext.IPermCtrlTypeExt;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.model.CustomPermServInfo;
import kd.bos.permission.model.perm.resp.permctrltype.GetTreeShowFormCtrlTypeResp;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.session.SessionQuery;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

public class PermCommonUtil {

    private static Log logger = LogFactory.getLog(PermCommonUtil.class);

    /**
     * Two threads shared by every call, so a load with more than two batches queues the extra
     * ones.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Perm_PermCommonUtil_Pool", 2);

    /**
     * 获取所有登录用户的userId<br>
     * 
     * @return allLoginUserIds
     */
    @SdkInternal
    public static Set<Long> getAllLoginUserIds() {
        Set<Long> allLoginUserIds = new HashSet<>(8);
        String accountId = RequestContext.get().getAccountId();
        String[] parameters = {"userId"};
        List<Map<String, String>> sessions = SessionQuery.getAllSessions(accountId, parameters);
        for (Map<String, String> map : sessions) {
            // The set merges several sessions of the same user. Long.valueOf throws if a session
            // has no numeric userId.
            allLoginUserIds.add(Long.valueOf(map.get("userId")));
        }

        return allLoginUserIds;
    }


    /**
     * 校验新增时间段的有效性：开始时间早于结束时间。
     * 
     * @param startTime
     * @param endTime
     * @return true表示通过校验
     */
    @SdkInternal
    public static boolean isValidateTimeInput(Date startTime, Date endTime) {
        // A null bound gives false, and so do equal start and end times.
        if (startTime == null || endTime == null) {
            return false;
        }
        return startTime.before(endTime);
    }

    /**
     * 判断两个时间段是否交叉：交叉返回true 不交叉则false
     * 
     * @param startTime1
     * @param endTime1
     * @param startTime2
     * @param endTime2
     * @return true表示交叉，false表示不交叉
     */
    @SdkInternal
    public static boolean isTimeCross(Date startTime1, Date endTime1, Date startTime2,
            Date endTime2) {
        // 四种交叉用例：
        if (startTime1.before(startTime2) && endTime1.after(startTime2) ||
                startTime1.before(endTime2) && endTime1.after(endTime2)) {
            return true;
        }
        return startTime2.before(startTime1) && endTime2.after(startTime1) ||
                startTime2.before(endTime1) && endTime2.after(endTime1);
    }

    /**
     * 当传递的date的毫秒部分大于500时，将date减去500毫秒
     * 
     * @param date
     * @return date
     */
    @SdkInternal
    public static Date processDateMilSecPart(Date date) {
        // Changes the passed Date in place and returns the same instance. Example: a milliseconds
        // part of 700 becomes 200, while 500 exactly is left unchanged. For dates before 1970, %
        // gives a value that is not positive, so they are never changed.
        long milliseconds = date.getTime();
        long mod = milliseconds % 1000;
        if (mod > 500) {
            milliseconds = milliseconds - 500;
            date.setTime(milliseconds);
        }

        return date;
    }


    /**
     * 获取所有实体的name、number
     *
     * @return
     */
    public static Map<String, String> getAllEntNumAndNameMap() {
        // Names are in the language of the current request.
        return FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());

    }

    private static Object getPermControlType_objectLock = new Object();

    /**
     * 获取数据权限控制类型。 获取数据格式：entityNumber=object 如：feeclaimbill=object
     * 
     * 
     * @return Map<entityNum,PermissionControlType>
     */
    @SdkInternal
    public static Map<String, PermissionControlType> getPermControlType() {
        try {
            CacheConfigInfo info = new CacheConfigInfo();
            info.setTimeout(86400);
            info.setMaxItemSize(100000);

            String cacheKey = "BS_PERM_GETPERMCONTROLTYPE";
            Object localCacheV = PermLocalCacheUtil.getLocalCacheByKey(cacheKey, info);
            if (null != localCacheV) {
                return (Map<String, PermissionControlType>)localCacheV;
            }

            // Double-checked lookup: the cache is read again inside the lock, so when the entry is
            // missing only the first waiting thread runs the full query, and the others get the
            // map it stored.
            synchronized (getPermControlType_objectLock) {
                localCacheV = PermLocalCacheUtil.getLocalCacheByKey(cacheKey, info);
                if (null == localCacheV) {
                    // Passing null adds no fnumber filter, so every entity's control type is
                    // loaded and cached under one key.
                    Map<String, PermissionControlType> resultMap = getPermControlType(null);
                    PermLocalCacheUtil.putLocalCache(cacheKey, resultMap, info);
                    return resultMap;
                }

                return (Map<String, PermissionControlType>)localCacheV;
            }
        } catch (Exception e) {
            logger.debug("PermCommonUtil.getPermControlType() error.", e);
            // Any cache failure falls back to an uncached full load, so callers always get a map,
            // which may be empty, and never an exception from here.
            return getPermControlType(null);
        }
    }

    /**
     * 获取数据权限控制类型。 获取数据格式：entityNumber=object 如：feeclaimbill=object
     * 
     * @param entNumSet
     * @return Map<entityNum,PermissionControlType>
     */
    @SdkInternal
    public static Map<String, PermissionControlType> getPermControlType(Set<String> entNumSet) {
        final long start = System.currentTimeMillis();
        Map<String, PermissionControlType> map = new ConcurrentHashMap<>(8);
        List<Map<String, String>> list = null;

        try {
            StringBuilder sql = new StringBuilder();
            sql.append(
                "select fnumber, fdata from t_meta_entity where fkey = 'CtrlType' and FTYPE = ")
                .append(RuntimeMetaType.PermissionControlType.getValue());
            Object[] params = new Object[0];
            // A null or empty set means no fnumber filter. Otherwise each number is bound as a
            // placeholder, e.g. three numbers give "in (?,?,?)" with three params.
            if (null != entNumSet && !entNumSet.isEmpty()) {
                // 实体编码以参数方式传入
                String entNumSetStr = entNumSet.stream().map(s -> "?").collect(Collectors.joining(","));
                sql.append(" and fnumber in (").append(entNumSetStr).append(") ");
                params = entNumSet.toArray();
            }
            try (DataSet queryDs = DB.queryDataSet(
                    "kd.bos.permission.cache.util.PermCommonUtil.getPermControlType", DBRoute.meta,
                    sql.toString(), params)) {

                Map<String, String> oneMap = null;
                // The list stays null when no rows come back, so the parse step is skipped and an
                // empty map is returned.
                if (queryDs.hasNext()) {
                    list = new ArrayList<Map<String, String>>(2560);
                    while (queryDs.hasNext()) {
                        Row row = queryDs.next();
                        oneMap = new HashMap<String, String>(2);
                        String entityNum = row.getString("FNUMBER");
                        String fdata = row.getString("FDATA");

                        oneMap.put("entityNum", entityNum);
                        oneMap.put("fdata", fdata);
                        list.add(oneMap);
                    }
                }
            }
        } catch (Exception e) {
            // Query errors are only logged. Rows read before the failure are still parsed, so the
            // result can be partial.
            logger.warn("PermCommonUtil-getPermControlType ds error", e);
        }

        try {
            if (!CollectionUtils.isEmpty(list)) {
                getFinalMapAndRebuildEntNumSet(list, map);
            }
        } catch (Exception e) {
            logger.warn("PermCommonUtil-getPermControlType error", e);
        }

        logger.debug("\n{}-耗时，{}ms", "getPermControlType", (System.currentTimeMillis() - start));
        return map;
    }

    @SdkInternal
    private static void getFinalMapAndRebuildEntNumSet(List<Map<String, String>> list,
            Map<String, PermissionControlType> map) throws Exception {
        try {
            int batchSize = 2000;
            // 计算有多少次批处理
            int m = SqlUtil.getBatchCount(batchSize, list.size());
            // 指定批量处理任务的总数
            CountDownLatch countDownLatch = new CountDownLatch(m);
            List<Future<Map<String, Object>>> futureList = new LinkedList<>();

            List<List<Map<String, String>>> listAvg = ListUtil.averageAssign(list, m);
            for (int i = 0; i < listAvg.size(); i++) {
                List<Map<String, String>> schemeList = listAvg.get(i);
                futureList.add(pool.submit(new Callable<Map<String, Object>>() {
                    @Override
                    public Map<String, Object> call() throws Exception {
                        try {
                            Map<String, Object> schemeResultMap = new HashMap<String, Object>(2);
                            int schemeSize = schemeList.size();
                            Map<String, PermissionControlType> scheme_map =
                                new ConcurrentHashMap<>(schemeSize);
                            PermissionControlType pct = null;
                            for (Map<String, String> schemeMap : schemeList) {
                                String entityNum = schemeMap.get("entityNum");
                                String fdata = schemeMap.get("fdata");
                                // Rows with an empty fdata are skipped, so those entities are
                                // absent from the result, not mapped to a default.
                                if (StringUtils.isNotEmpty(fdata)) {
                                    pct = SerializationUtils.fromJsonString(fdata,
                                        PermissionControlType.class);
                                    scheme_map.put(entityNum, pct);
                                }
                            }

                            schemeResultMap.put("scheme_map", scheme_map);
                            return schemeResultMap;
                        } catch (Exception e) {
                            logger.warn("PermCommonUtil.getFinalMapAndRebuildEntNumSet.call error.",
                                e);
                            throw new Exception(
                                "PermCommonUtil.getFinalMapAndRebuildEntNumSet.call error.");
                        } finally {
                            if (null != countDownLatch) {
                                // Counting down in finally releases the latch even when a batch
                                // throws, so the await below cannot hang on a failed batch.
                                countDownLatch.countDown();
                            }
                        }
                    }
                }));
            }

            // After the await, every future is done and get returns without blocking. A failed
            // batch makes get throw; this is caught below, and the map keeps only the batches
            // merged before it.
            countDownLatch.await();

            for (Future<Map<String, Object>> listFuture : futureList) {
                Map<String, Object> part = listFuture.get();
                Map<String, PermissionControlType> scheme_map =
                    (Map<String, PermissionControlType>)part.get("scheme_map");
                map.putAll(scheme_map);
            }


        } catch (Exception e) {
            logger.warn("PermCommonUtil.getFinalMapAndRebuildEntNumSet error", e);
        }
    }

    /**
     * 始终返回空map
     * 
     * @param entNumSet 未使用
     * @return Map<entityNum,code>
     */
    @SdkInternal
    public static Map<String, String> getPermControlTypeStrMap(Set<String> entNumSet) {
        // The argument is never read.
        Map<String, String> resultMap = new HashMap<>(1);

        return resultMap;
    }

    /**
     * 维度匹配标识置为true.
     * 
     * @param dimension
     * @param ifControlMap 实体控制类型map
     */
    public static void ifCtrlAndMatchDim(String dimension, Map<String, String> ifControlMap) {

        // A non-empty marker entry means the map was already filled, and it is left unchanged.
        if (StringUtils.isNotEmpty(ifControlMap.get("flag_hasLoadedFromCache"))) {
            return;
        }

        Map<String, PermissionControlType> permControlTypeMap = PermCommonUtil.getPermControlType();
        for (Map.Entry<String, PermissionControlType> entry : permControlTypeMap.entrySet()) {
            String entityNum = entry.getKey();
            PermissionControlType permControl = entry.getValue();
            if (permControl.isEmptyObject()) {
                ifControlMap.put(entityNum, "false");
                continue;
            }
            // Entities already present in the map keep their value, and only missing ones are
            // computed. Entities with an empty control object are always overwritten to "false"
            // above.
            String ifControl = ifControlMap.get(entityNum);
            if (StringUtils.isEmpty(ifControl)) {
                ifControlMap.put(entityNum, "true");
                // 是否控制数据权限
                boolean isCtrlFunction = permControl.isControlFunction();
                // 数据权限控制维度
                String curDim = permControl.getDimension();
                // Empty or DIM_NULL becomes DIM_ORG. After this curDim is never DIM_NULL, so the
                // check below only compares it with dimension.
                if (StringUtils.isEmpty(curDim) || "DIM_NULL".equals(curDim)) {
                    // 控制维度为空或DIM_NULL时默认是DIM_ORG
                    curDim = "DIM_ORG";
                }
                if (StringUtils.isEmpty(dimension)) {
                    ifControlMap.put(entityNum, "false");
                } else {
                    if (isCtrlFunction) {
                        if (!"DIM_NULL".equals(curDim) && !curDim.equals(dimension)) {
                            // 身份维度跟数据权限控制维度不一致
                            ifControlMap.put(entityNum, "false");
                        }
                    } else {
                        // 不控制数据权限
                        ifControlMap.put(entityNum, "false");
                    }
                }
            }
        }
    }

    /**
     * 获取各实体是否受权限控制。
     * 
     * @param dimension
     * @return Map<entityNum,受控制标识>
     */
    @SdkInternal
    public static Map<String, Boolean> getEntityCtrlMap(String dimension) {
        Map<String, PermissionControlType> permControlTypeMap = PermCommonUtil.getPermControlType();
        // No control types loaded gives an empty map, not null.
        if (CollectionUtils.isEmpty(permControlTypeMap)) {
            return new HashMap<>(1);
        }
        Map<String, Boolean> map = new HashMap<>(permControlTypeMap.size());
        for (Map.Entry<String, PermissionControlType> entry : permControlTypeMap.entrySet()) {
            String entityNum = entry.getKey();
            // Starts as controlled and is downgraded to FALSE by the checks below. Example: curDim
            // DIM_ORG with dimension DIM_USER and control on gives FALSE.
            map.put(entityNum, Boolean.TRUE);
            PermissionControlType permControl = entry.getValue();
            if (permControl.isEmptyObject()) {
                map.put(entityNum, Boolean.FALSE);
                continue;
            }
            String curDim = permControl.getDimension();
            if (StringUtils.isEmpty(curDim) || "DIM_NULL".equals(curDim)) {
                // 控制维度为空或DIM_NULL时默认是DIM_ORG
                curDim = "DIM_ORG";
            }
            if (StringUtils.isEmpty(dimension)) {
                map.put(entityNum, Boolean.FALSE);
                continue;
            }
            // 是否控制数据权限
            boolean isCtrlFunction = permControl.isControlFunction();
            if (isCtrlFunction) {
                if (!"DIM_NULL".equals(curDim) && !curDim.equals(dimension)) {
                    // 身份维度跟数据权限控制维度不一致
                    map.put(entityNum, Boolean.FALSE);
                }
            } else {
                // 不控制数据权限
                map.put(entityNum, Boolean.FALSE);
            }
        }
        return map;
    }


    /**
     * 实体是否受控。
     * 
     * 
     * @param ifControlMap 实体受控制标识map，结果写入其中
     */
    @SdkInternal
    public static void isControlPerm(Map<String, String> ifControlMap) {
        // Same marker rule as ifCtrlAndMatchDim. This variant ignores dimension and looks only at
        // isControlFunction.
        if (StringUtils.isNotEmpty(ifControlMap.get("flag_hasLoadedFromCache"))) {
            return;
        }

        Map<String, PermissionControlType> permControlTypeMap = PermCommonUtil.getPermControlType();
        for (Map.Entry<String, PermissionControlType> entry : permControlTypeMap.entrySet()) {
            String entityNum = entry.getKey();

            PermissionControlType permControl = entry.getValue();
            if (permControl.isEmptyObject()) {
                ifControlMap.put(entityNum, "false");
                continue;
            }
            String ifControl = ifControlMap.get(entityNum);
            if (StringUtils.isEmpty(ifControl)) {
                ifControlMap.put(entityNum, "true");
                // 数据权限控制
                boolean isCtrlFunction = permControl.isControlFunction();
                if (!isCtrlFunction) {
                    ifControlMap.put(entityNum, "false");
                }
            }
        }
    }
    
    @SdkInternal
    public static void getFormShowOnTreeStatusMap(Map<String, Object> formShowOnTreeStatusParaMap,
            Map<String, String> formShowOnTreeStatusMap) {
        getFormShowOnTreeStatusMap(formShowOnTreeStatusParaMap, formShowOnTreeStatusMap, null);
    }

    /**
     * 实体在菜单树上是否显示。数据权限是否不做实体迭代。
     * 
     * @param formShowOnTreeStatusParaMap 参数：当前身份维度等
     * @param formShowOnTreeStatusMap 所有实体在菜单树上是否显示数据
     * @param entForbidDataPermTreeMap 所有实体是否不做实体迭代
     */
    @SdkInternal
    public static void getFormShowOnTreeStatusMap(Map<String, Object> formShowOnTreeStatusParaMap,
            Map<String, String> formShowOnTreeStatusMap,
            Map<String, Boolean> entForbidDataPermTreeMap) {

        // 已从缓存加载则不再处理
        if (StringUtils.isNotEmpty(formShowOnTreeStatusMap.get("flag_hasLoadedFromCache"))) {
            return;
        }

        // 当前身份维度
        String dimension = (String)formShowOnTreeStatusParaMap.get("dimension");
        // 不同维度的单据是否隐藏 默认为否
        String dimDiffHide = null == formShowOnTreeStatusParaMap.get("dimDiffHide") ? "0"
            : (String)formShowOnTreeStatusParaMap.get("dimDiffHide");
        // 维度为空的单据是否显示 默认为是
        String curDimNullShow = null == formShowOnTreeStatusParaMap.get("curDimNullShow") ? "1"
            : (String)formShowOnTreeStatusParaMap.get("curDimNullShow");
        // 权限项控制类型,默认为“单据权限”
        Set<String> permCtrlTypeNumberSet = null == formShowOnTreeStatusParaMap
                .get("permCtrlTypeNumberSet")
                ? IsoDimHelper.getPermCtrlTypeNumberSet(Sets.newHashSet(new String[] {"1"}), null)
                : (Set<String>)formShowOnTreeStatusParaMap.get("permCtrlTypeNumberSet");

        Map<String, PermissionControlType> permControlTypeMap = PermCommonUtil.getPermControlType();

        // 树上显示的控制类型集合
        GetTreeShowFormCtrlTypeResp treeShowFormCtrlTypeResp = getTreeShowFormCtrlType(dimension);
        Set<String> treeShowFormCtrlTypeSet = treeShowFormCtrlTypeResp.getDimTypeSet();

        for (Map.Entry<String, PermissionControlType> entry : permControlTypeMap.entrySet()) {
            String entityNum = entry.getKey();
            PermissionControlType permControl = entry.getValue();
            String formShowOnTreeStatus = getFormShowOnTreeStatus(entityNum, permControl, dimension, dimDiffHide,
                curDimNullShow, permCtrlTypeNumberSet, entForbidDataPermTreeMap, treeShowFormCtrlTypeSet);
            formShowOnTreeStatusMap.put(entityNum, formShowOnTreeStatus);
        }
    }

    /**
     * 通过扩展插件获取树上显示的实体控制类型
     */
    private static GetTreeShowFormCtrlTypeResp getTreeShowFormCtrlType(String dimension) {
        // The first non-null plugin result wins. No result, or any exception, gives a response
        // built with null.
        try {
            PluginProxy<IPermCtrlTypeExt> pluginProxy = PluginProxy.create((String)null,
                IPermCtrlTypeExt.class, "kd.bos.permission.api.ext.IPermCtrlTypeExt", null);
            PluginCall<IPermCtrlTypeExt, GetTreeShowFormCtrlTypeResp> call = ext -> {
                return _lambda$getTreeShowFormCtrlType$17(dimension, ext);
            };
            List<GetTreeShowFormCtrlTypeResp> pluginResults = pluginProxy.callReplaceIfPresent(call);
            if (null != pluginResults && !pluginResults.isEmpty()) {
                // removeIf changes the list the plugin proxy returned.
                pluginResults.removeIf(x -> null == x);
                if (null != pluginResults && !pluginResults.isEmpty()) {
                    return pluginResults.get(0);
                }
            }
        } catch (Exception e) {
            logger.warn("PermCommonUtil.getTreeShowFormCtrlType error.", e);
        }
        return new GetTreeShowFormCtrlTypeResp(null);
    }

    /**
     * 根据权限控制信息获取一个实体在菜单树上是否显示
     * 
     * @param formNum 实体标识
     * @param permControl 实体权控类型
     * @param dimension 当前身份维度
     * @param dimDiffHide 不同维度的单据是否隐藏
     * @param curDimNullShow 维度为空的单据是否显示
     * @param permCtrlTypeNumberSet 权限项控制类型
     * @param entForbidDataPermTreeMap 所有实体是否不做实体迭代
     * @param treeShowFormCtrlTypeSet 树上显示的控制类型集合
     * @return 是否显示
     */
    @SdkInternal
    private static String getFormShowOnTreeStatus(String formNum, PermissionControlType permControl,
            String dimension, String dimDiffHide, String curDimNullShow, Set<String> permCtrlTypeNumberSet,
            Map<String, Boolean> entForbidDataPermTreeMap, Set<String> treeShowFormCtrlTypeSet) {
        // Recorded before any early return, so every entity gets an entry even when it is not
        // shown on the tree.
        if (null != entForbidDataPermTreeMap) {
            entForbidDataPermTreeMap.put(formNum, permControl.isForbidDataPerm());
        }

        if (StringUtils.isEmpty(dimension)) {
            return "false";
        }
        if (permControl.isEmptyObject()) {
            return "false";
        }

        boolean isCtrlFunction = permControl.isControlFunction();
        if (!isCtrlFunction) {
            return "false";
        }

        String curDim = permControl.getDimension();
        // Unlike the other methods here, an empty control dimension means "show", and DIM_NULL is
        // not mapped to DIM_ORG.
        if (StringUtils.isEmpty(curDim)) {
            // 控制维度为空时显示
            return "true";
        } else {
            // 条件控制
            if (permCtrlTypeNumberSet != null && permCtrlTypeNumberSet.contains(curDim)) {
                // 权限项控制维度=="DIM_NULL" 时按curDimNullShow决定是否显示
                if (Objects.equals("1", curDimNullShow) && "DIM_NULL".equals(curDim)) {
                    // This branch is taken when the control dimension is one of the
                    // permission-item control types. A curDimNullShow other than "0" or "1" falls
                    // through to the dimDiffHide check.
                    return "true";
                }
                if (Objects.equals("0", curDimNullShow) && "DIM_NULL".equals(curDim)) {
                    return "false";
                }
                if (Objects.equals("1", dimDiffHide) && !curDim.equals(dimension)) {
                    return "false";
                }
            } else {
                // 不在树上显示的控制类型集合中则不显示
                if (null != treeShowFormCtrlTypeSet && !treeShowFormCtrlTypeSet.contains(curDim)) {
                    // A null set skips this filter, so every dimension passes this check.
                    return "false";
                }
                // 非条件控制 权限项控制维度=="DIM_NULL" 时
                if ("DIM_NULL".equals(curDim)) {
                    return "false";
                }
                // 权限项控制维度!=当前维度
                if (!curDim.equals(dimension)) {
                    return "false";
                }
            }

        }
        // Example: curDim DIM_ORG in permCtrlTypeNumberSet with dimension DIM_USER gives "true"
        // when dimDiffHide is "0", and "false" when it is "1".
        return "true";
    }

    public static void showMesIfUserIsNotAdmin(PreOpenFormEventArgs e) {
        long userId = RequestContext.get().getCurrUserId();
        boolean isAdmin = PermissionServiceHelper.isAdminUser(userId);
        boolean isCosmic = PermCommonUtil.isCosmicUser(userId);
        // The non-short-circuit & means both checks always run. The open is cancelled only when
        // the user is neither an admin nor a cosmic user.
        if (!isAdmin & !isCosmic) {
            e.setCancel(true);
            e.setCancelMessage(ConstantsHelper.getAdminCannotUseDesc());
        }
    }

    /**
     * 检查实体是否排除在全员应用的按用户权控之外<br>
     * 
     * @param appId
     * @param entityNum
     * @return true:说明实体不在清单里面
     */
    @SdkInternal
    public static boolean checkPermInAllUserApp(String appId, String entityNum) {
        boolean isAllUserApp = false;
        if (StringUtils.isEmpty(appId)) {
            // An empty appId is resolved from the entity number.
            appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
        }
        try {
            AppInfo appInfo = AppHelper.getMetaAppInfo(appId);
            isAllUserApp = appInfo.isAllUserApp();
        } catch (Exception e) {
            // If reading app metadata throws, the all-user flag comes from BizAppServiceHelp.
            isAllUserApp = BizAppServiceHelp.isAllUserApp(appId);
        }

        // Returns true for an all-user app unless the entity is in that app's list. Apps that are
        // not all-user apps always give false.
        if (isAllUserApp) {
            Map<String, List<String>> checkPermAllUserAppEntMap = getCheckPermAllUserAppEntMap();
            List<String> checkPermEntNums = checkPermAllUserAppEntMap.get(appId);
            if (checkPermEntNums == null || checkPermEntNums.isEmpty()) {
                return true;
            } else if (checkPermEntNums.contains(entityNum)) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * 验证权限项ID是否有效。
     * 
     * 
     * @param permItemId 权限项Id
     * @return boolean (true为有效，否则为无效。)
     */
    @SdkInternal
    public static boolean isValidPermItemId(String permItemId) {
        DynamicObject permItemObj = null;
        boolean z;
        try {
            // 从缓存加载权限项
            permItemObj =
                BusinessDataServiceHelper.loadSingleFromCache(permItemId, "perm_permitem");
            // A missing cached item and a lookup exception both give false, but they are logged
            // with different messages.
            z = (permItemObj != null);
        } catch (Exception e) {
            logger.warn("PermCommonUtil.isValidPermItemId() occur Exception!", e);
            return false;
        }
        boolean result = z;
        if (!result) {
            logger.warn("PermCommonUtil.isValidPermItemId(): permItemId is not valid !");
        }
        return result;
    }

    /**
     * 从定制的实现类中获取定制的主业务组织被控制的应用集合。
     * 
     * @return 主业务组织被控应用, map<appId, fullNumMap<entityNum, empty>>
     */
    @SuppressWarnings("unchecked")
    @SdkInternal
    public static Map<String, Map<String, List<String>>> getImplCfgCtrlAppList() {
        Map<String, Map<String, List<String>>> result = null;
        CustomPermServInfo custPermServInfo = CustomPermServInfo.getCustPermServInfo(1L);
        if (custPermServInfo == null) {
            // Null, not an empty map, when no custom service is configured. Callers must handle
            // null.
            return null;
        }
        String servAppNum = custPermServInfo.getServAppNum();
        String servFactory = custPermServInfo.getServiceFactory();
        String servName = custPermServInfo.getServiceName();
        String methodName = custPermServInfo.getMethodName();
        Object customResult = null;
        try {
            DispatchService service = ServiceLookup.lookup(DispatchService.class, servAppNum);
            customResult = service.invoke(servFactory, servName, methodName);
            // Any failure in lookup, invoke or the cast leaves result null.
            result = (Map<String, Map<String, List<String>>>)customResult;
        } catch (Exception e) {
            // DO NOTHING
        }
        return result;
    }

    /**
     * 已废弃，返回空map
     * 
     * @return 空map
     */
    @Deprecated
    @SdkInternal
    public static Map<String, Object> getImpleConfigBlack() {
        Map<String, Object> blackMap = new HashMap<>();
        return blackMap;
    }

    /**
     * 获取where in条件表达式中的参数部分。例如 'aaa','bbb'
     * 
     * @param params 字符串类型的参数列表
     * @return 如果参数为空则返回空串，否则返回形如 'param1','param2','param3'的字符串
     */
    @SdkInternal
    public static String getInSqlExprByStrParam(List<String> params) {
        if (!CollectionUtils.isEmpty(params)) {
            StringBuilder sb = new StringBuilder();
            for (String param : params) {
                // Each value is wrapped in single quotes, e.g. ["aaa","bbb"] becomes 'aaa','bbb'.
                // An empty or null list gives "".
                sb.append('\'').append(param).append('\'').append(',');
            }
            if (sb.length() > 1) {
                sb.deleteCharAt(sb.length() - 1); // 除去末尾多余逗号
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * 获取需要增加权控的全员应用Id清单
     * 
     * @return
     */
    @SdkInternal
    public static List<String> getCheckPermAllUserAppIdList() {
        List<String> result = new ArrayList<>(8);
        try {
            // distinct returns each app id once, even when an app has several entities.
            String sql = "select distinct fappid from t_perm_alluserappent";
            result = DB.query(DBRoute.permission, sql, rs -> {
                List<String> resultList = new ArrayList<>(16);
                while (rs.next()) {
                    resultList.add(rs.getString("fappid"));
                }
                return resultList;
            });
        } catch (Exception e) {
            // On failure the empty list created above is returned.
            logger.warn(e);
        }
        return result;
    }
}
