/*
 * Builds lookup data for permission items (the perm_permitem entity): id-keyed number/name maps
 * from the business-data cache, id/number/name-keyed maps from direct queries, and a filtered flat
 * list of permission items with their cloud, app and entity. The list path joins clouds, apps,
 * entities and item rows into one data set and splits it by cloud. It hands the batches to the
 * shared two-thread pool, where each worker applies blacklist, disabled, deploy-status, admin-app
 * and tree-visibility rules. It then merges the workers' results by a cloud|app|entity|item key.
 * The remaining helpers parse a permission node string and test whether items are referenced in
 * perm_functionperm.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.req.permitem.GetPlainPermItemListReq;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 查询权限点
 *
 */
public class PermItemHelper {

    private static final Log logger = LogFactory.getLog(PermItemHelper.class);

    /**
     * One pool shared by every call to getPlainPermItemList across all threads; with two workers,
     * batches beyond two wait in the queue until a worker is free.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("PermItemHelper", 2);

    /**
     * 查询所有权限点
     *
     * @return 返回所有权限点信息缓存
     */
    @SdkInternal
    public static Map<String, Map<String, String>> getAllPermItemInfoMap() {
        // A null filter loads every permission item from the cache; the map keys are the item ids
        // and are cast to String below, so a non-String key would throw ClassCastException.
        Map<Object, DynamicObject> dynMap = BusinessDataServiceHelper.loadFromCache("perm_permitem", "id, number, name", null);
        // Returns an empty mutable map rather than null, so callers can iterate the result without
        // a null check.
        if (CollectionUtils.isEmpty(dynMap)) {
            return new HashMap<>(1);
        }
        Map<String, Map<String, String>> resultMap = new HashMap<>(dynMap.size());
        Map<String, String> valueMap = null;
        for (Map.Entry<Object, DynamicObject> dyn : dynMap.entrySet()) {
            String id = (String) dyn.getKey();
            DynamicObject value = dyn.getValue();
            valueMap = new HashMap<>(2);
            // A cached id with no object still gets an entry with empty number and name, so every
            // id from the cache appears in the result.
            if (null == value) {
                valueMap.put("number", "");
                valueMap.put("name", "");
                resultMap.put(id, valueMap);
                continue;
            }
            String number = value.getString("number");
            // Null or empty values are stored as "", so the inner maps never hold null.
            valueMap.put("number", StringUtils.isEmpty(number) ? "" : number);

            String name = value.getString("name");
            valueMap.put("name", StringUtils.isEmpty(name) ? "" : name);
            resultMap.put(id, valueMap);
        }
        return resultMap;
    }

    /**
     * 根据权限点id集合或者空集，查询符合条件的或者所有权限点信息
     */
    @SdkInternal
    public static Map<String, PermItem> getPermItemMap(Set<String> permItemIdSet) {
        // When the id set is null or empty no filter is added, and the query returns every
        // permission item, not an empty result.
        List<QFilter> qFilterList = new ArrayList<>(10);
        if (null != permItemIdSet && !permItemIdSet.isEmpty()) {
            qFilterList.add(new QFilter("id", "in", permItemIdSet));
        }
        // Unlike the cache-based methods, this reads the current data through
        // QueryServiceHelper.query.
        DynamicObjectCollection doc = QueryServiceHelper.query("perm_permitem", "id, name, number",
                qFilterList.toArray(new QFilter[qFilterList.size()]));
        if (CollectionUtils.isEmpty(doc)) {
            return new HashMap<>(1);
        }
        PermItem one = null;
        Map<String, PermItem> map = new HashMap<>(doc.size());
        for (DynamicObject dyn : doc) {
            one = new PermItem();
            String id = dyn.getString("id");
            String name = dyn.getString("name");
            String number = dyn.getString("number");

            one.setPermItemId(id);
            one.setPermItemName(name);
            one.setPermItemNumber(number);
            // If the query yields the same id twice, the later row replaces the earlier PermItem.
            map.put(id, one);
        }
        return map;
    }

    /**
     * 查询所有权限点id-名字对照关系
     *
     * @return 返回所有权限点信息缓存
     */
    public static Map<String, String> getAllPermItemIdNameMap() {
        // Same cache load as getAllPermItemInfoMap; only name and number are read from each
        // object.
        Map<Object, DynamicObject> dynMap = BusinessDataServiceHelper.loadFromCache("perm_permitem", "id, number, name", null);
        if (CollectionUtils.isEmpty(dynMap)) {
            return new HashMap<>(1);
        }
        Map<String, String> map = new HashMap<>(dynMap.size());
        for (Map.Entry<Object, DynamicObject> dyn : dynMap.entrySet()) {
            String id = (String) dyn.getKey();
            DynamicObject value = dyn.getValue();
            if (null == value) {
                map.put(id, "");
                continue;
            }
            String name = value.getString("name");
            String number = value.getString("number");
            // The name falls back to the number when the name is empty, e.g. name "" and number
            // "p01" gives "p01"; if both are empty the stored value is whatever the number holds,
            // possibly null.
            map.put(id, StringUtils.isEmpty(name) ? number : name);
        }
        return map;
    }

    /**
     * 查询所有权限点id-number对照关系
     *
     * @return 返回所有权限点信息缓存
     */
    @SdkInternal
    public static Map<String, String> getAllPermItemIdNumberMap() {
        // Only id and number are loaded, since the name is not needed here.
        Map<Object, DynamicObject> dynMap = BusinessDataServiceHelper.loadFromCache("perm_permitem", "id, number", null);
        if (CollectionUtils.isEmpty(dynMap)) {
            return new HashMap<>(1);
        }
        Map<String, String> map = new HashMap<>(dynMap.size());
        for (Map.Entry<Object, DynamicObject> dyn : dynMap.entrySet()) {
            String id = (String) dyn.getKey();
            DynamicObject value = dyn.getValue();
            if (null == value) {
                map.put(id, "");
                continue;
            }
            String number = value.getString("number");
            // An empty or null number is stored as "", so every cached id maps to a non-null
            // string.
            map.put(id, StringUtils.isEmpty(number) ? "" : number);
        }
        return map;
    }

    /**
     * 查询所有权限点number-id对照关系
     *
     * @return 返回所有权限点number-id对照关系
     */
    @SdkInternal
    public static Map<String, String> getAllPermItemNumberIdMap() {
        // Builds the inverse of getAllPermItemIdNumberMap from the same cache load.
        Map<Object, DynamicObject> dynMap = BusinessDataServiceHelper.loadFromCache("perm_permitem", "id, number", null);
        if (CollectionUtils.isEmpty(dynMap)) {
            return new HashMap<>(1);
        }
        Map<String, String> map = new HashMap<>(dynMap.size());
        for (Map.Entry<Object, DynamicObject> dyn : dynMap.entrySet()) {
            Object idObj = dyn.getKey();
            DynamicObject value = dyn.getValue();
            // Unlike the id-keyed maps, entries with a null id or a null object are dropped rather
            // than mapped to "".
            if (null == idObj || null == value) {
                continue;
            }
            String number = value.getString("number");
            // Items without a number cannot serve as a key and are skipped.
            if (StringUtils.isEmpty(number)) {
                continue;
            }
            // If two ids share one number, the entry met later in the cache map's iteration order
            // wins.
            map.put(number, String.valueOf(idObj));
        }
        return map;
    }

    /**
     * 获取角色权限点范围
     *
     * @param paraMap 可选参数：dimension,dimDiffHide,curDimNullShow,FormShowParam_ShowForSpecialUser
     * @return 权限点信息
     */
    @SdkInternal
    public static List<kd.bos.permission.cache.model.permbase.PermItem> getPlainPermItemList(Map<String, Object> paraMap) {
        // Adapts the loose parameter map into the typed request; a missing dimension or
        // special-user flag becomes "", while the two hide/show flags stay null; each value is
        // cast to String, so a non-String value throws ClassCastException.
        GetPlainPermItemListReq req = new GetPlainPermItemListReq();
        if (null != paraMap) {
            req.setDimType(null == paraMap.get("dimension") ? "" : (String) paraMap.get("dimension"));
            req.setDimDiffHide(null == paraMap.get("dimDiffHide") ? null : (String) paraMap.get("dimDiffHide"));
            req.setCurDimNullShow(null == paraMap.get("curDimNullShow") ? null : (String) paraMap.get("curDimNullShow"));
            req.setFspShowForSpecialUser(null == paraMap.get("FormShowParam_ShowForSpecialUser") ? "" : (String) paraMap.get("FormShowParam_ShowForSpecialUser"));
        }
        // With a null paraMap the request keeps its default values, and the typed overload does
        // all the work.
        List<PermItem> plainPermItemList = getPlainPermItemList(req);
        if (null == plainPermItemList || plainPermItemList.isEmpty()) {
            return new ArrayList<>(1);
        }
        // Converts each result to the cache-model PermItem; the empty case returns a new mutable
        // list.
        return plainPermItemList.stream().map(x -> map2PermItem(x)).collect(Collectors.toList());
    }

    /**
     * 转换为缓存模型的权限点
     */
    @SdkInternal
    private static kd.bos.permission.cache.model.permbase.PermItem map2PermItem(PermItem p) {
        // Copies the fourteen cloud, app, entity and permission item fields one by one, sequence
        // numbers included.
        kd.bos.permission.cache.model.permbase.PermItem item = new kd.bos.permission.cache.model.permbase.PermItem();
        item.setCloudId(p.getCloudId());
        item.setCloudNumber(p.getCloudNumber());
        item.setCloudName(p.getCloudName());
        item.setCloudSeq(p.getCloudSeq());
        item.setAppId(p.getAppId());
        item.setAppNumber(p.getAppNumber());
        item.setAppName(p.getAppName());
        item.setAppSeq(p.getAppSeq());
        item.setEntityId(p.getEntityId());
        item.setEntityNumber(p.getEntityNumber());
        item.setEntityName(p.getEntityName());

        item.setPermItemId(p.getPermItemId());
        item.setPermItemNumber(p.getPermItemNumber());
        item.setPermItemName(p.getPermItemName());
        return item;
    }

    /**
     * 获取角色权限点范围
     *
     * @return 权限点信息
     */
    @SdkInternal
    public static List<PermItem> getPlainPermItemList(GetPlainPermItemListReq req) {
        // The request must not be null; every setting below is read from it.
        String dimType = req.getDimType();
        boolean showForSpecial = false;
        String showForSpecialUser = req.getFspShowForSpecialUser();
        // Only the exact string "true" enables it; otherwise the workers drop rows whose app is
        // not among the current user's admin-charge apps.
        if ("true".equals(showForSpecialUser)) {
            showForSpecial = true;
        }
        //表单在树上的展示情况 此处获取是为了去掉无效的 避免在函数里频繁查询
        Map<String, String> formShowOnTreeStatusMap = new HashMap<>(8);
        // getFormShowOnTreeStatusMap below fills formShowOnTreeStatusMap in place from these
        // parameters; the map is then read-only in the workers.
        Map<String, Object> formShowOnTreeStatusParaMap = new HashMap<>(8);
        //0.获取实际的维度规则编码数组
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
        //1.获取表单在树上的展示情况
        formShowOnTreeStatusParaMap.put("dimension", suitableDimType[0]);
        // The flags are passed as they stand, null included.
        formShowOnTreeStatusParaMap.put("dimDiffHide", req.getDimDiffHide());
        formShowOnTreeStatusParaMap.put("curDimNullShow", req.getCurDimNullShow());
        PermCommonUtil.getFormShowOnTreeStatusMap(formShowOnTreeStatusParaMap, formShowOnTreeStatusMap);
        //2.获取标品黑名单
        ProductSettingService service = ((ProductSettingService) ServiceFactory.getService(ProductSettingService.class));
        // The emptiness flag is computed once here so each worker row can skip the list lookup
        // when there is no standard blacklist.
        List<String> formNumsFromStdBlackList = service.getFormBlackList();
        boolean formNumsFromStdBlackListIsEmpty = true;
        if (formNumsFromStdBlackList != null && !formNumsFromStdBlackList.isEmpty()) {
            formNumsFromStdBlackListIsEmpty = false;
        }
        //增加应用ID的黑名单
        List<String> appIdsInBlackList = (null != service.getAppIdBlackList() && !service.getAppIdBlackList().isEmpty()) ? service.getAppIdBlackList() : new ArrayList<>(1);
        //3.获取当前用户管理的应用
        Long curUserId = RequestContext.get().getCurrUserId();
        // Admin-charge apps of the current user; the workers only consult it when showForSpecial
        // is false.
        List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(curUserId);
        //4.判断是否开启系统管理员分配详细权限
        boolean enableSysAuthority = PermCommonUtil.isEnableSysAuthority();
        //5.获取系统云应用
        List<String> sysCloudApp = AdminSchemeHelper.queryAllSysApp(false, false);
        //6.黑名单里面的运行模式的应用id
        String appIdBlackList = StringUtils.isEmpty(RunModeServiceHelper.getAppIdFromBlacklist()) ? "" : RunModeServiceHelper.getAppIdFromBlacklist();
        // Entity exclusions and the required deploy status, consumed by the app and entity data
        // set queries below.
        Map<String, Object> paraMap = wrapParamMap();
        // The capacities are only sizing hints; detailMap deduplicates rows across all batches
        // before they are copied into itemList.
        List<PermItem> itemList = new ArrayList<>(1280);
        Map<String, PermItem> detailMap = new HashMap<>(1280);
        // Try-with-resources closes every data set here, including on the early returns further
        // down.
        try (DataSet cloudDataSet = CloudHelper.getCloudDataSet(enableSysAuthority);) {
            try (
                    DataSet appDataSet = AppHelper.getAppDataSet(paraMap);
                    DataSet entDataSet = FormHelper.getEntDataSet(paraMap);
                    DataSet permItemDataSet = getPermItemDataSet();
            ) {
                // 关联云、应用、实体、权限点
                // cloud -> app -> ent -> permItem
                try (DataSet cloudAppDs = cloudDataSet.join(appDataSet)
                        .on("cloudId", "fbizcloudid").select(new String[]{"cloudId", "cloudNum", "cloudName", "cseq"},
                                new String[]{"oriAppId", "oriAppNum", "appName",
                                        "falluserapp", "fdeploystatus", "aseq"})
                        .finish().distinct()) {
                    // Step two attaches entities by original app id, keeping all cloud and app
                    // columns.
                    try (DataSet cloudAppEntDs = cloudAppDs
                            .join(entDataSet).on("oriAppId", "oriAppId")
                            .select(new String[]{"cloudId", "cloudNum", "cloudName", "cseq",
                                            "oriAppId", "oriAppNum", "appName",
                                            "falluserapp", "fdeploystatus", "aseq"},
                                    new String[]{"oriEntId", "oriEntNum", "entName"})
                            .finish().distinct()) {

                        // Step three attaches permission items by entity number;
                        // getPermItemDataSet yields one row per function-permission record, so
                        // distinct collapses repeats.
                        try (DataSet finalDs = cloudAppEntDs.join(permItemDataSet)
                                .on("oriEntNum", "funcpermEntnum")
                                .select(new String[]{"cloudId", "cloudNum", "cloudName", "cseq",
                                                "oriAppId", "oriAppNum", "appName",
                                                "falluserapp", "fdeploystatus", "aseq",
                                                "oriEntId", "oriEntNum", "entName"},
                                        new String[]{"permItemId", "permItemNum", "permItemName"})
                                .finish().distinct();) {

                            // These lookups are done once here and shared by all workers through
                            // the parameter maps.
                            Map<String, Set<String>> allUserAppEntMap = AppHelper.getAllUserAppEntMap();
                            Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
                            // Precomputed emptiness flags let workers skip set lookups and avoid
                            // null dereferences on these sets.
                            boolean cloudSetNotEmpty = (null != disabledCloudIds && !disabledCloudIds.isEmpty());

                            Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
                            boolean appSetNotEmpty = (null != disabledAppIds && !disabledAppIds.isEmpty());
                            // Suffix appended to an entity number when the entity name is blank.
                            String name_is_empty = ConstantsHelper.getNameIsEmpty();
                            Set<String> filterAppNumSet = req.getFilterAppNumSet();
                            boolean filterAppNumSetNotEmpty = (null != filterAppNumSet && !filterAppNumSet.isEmpty());
                            Set<String> filterEntNumSet = req.getFilterEntNumSet();
                            boolean filterEntNumSetNotEmpty = (null != filterEntNumSet && !filterEntNumSet.isEmpty());
                            // When true, returnFieldSet must not be null, since workers call
                            // contains on it for every row.
                            boolean returnByField = req.isReturnByField();
                            Set<String> returnFieldSet = req.getReturnFieldSet();

                            try {
                                // 按云拆分数据集
                                DataSet[] dataSets = finalDs.splitByGroup(new String[]{"cloudId"});
                                // Each element holds the rows of one cloud, so results from
                                // different batches never share a key prefix.
                                int length = dataSets.length;
                                // 计算批次数，每批交给一个线程处理
                                final int m = SqlUtil.getBatchCount(10, length);
                                // Spreads the per-cloud data sets over m lists; each list becomes
                                // one task.
                                List<List<DataSet>> listAvg = ListUtil.averageAssign(Arrays.asList(dataSets), m);
                                List<Future> futureList = new ArrayList<>(m);
                                for (List<DataSet> dataSetList : listAvg) {
                                    // Each task gets its own parameter map, but the collections
                                    // inside are the same instances for all tasks; the workers
                                    // only read them.
                                    Map<String, Object> callacleParamMap = new HashMap<>(16);
                                    callacleParamMap.put("data", dataSetList);
                                    callacleParamMap.put("appIdBlackList", appIdBlackList);
                                    callacleParamMap.put("appIdsInBlackList", appIdsInBlackList);
                                    callacleParamMap.put("adminChargeApps", adminChargeApps);
                                    callacleParamMap.put("formShowOnTreeStatusMap", formShowOnTreeStatusMap);
                                    callacleParamMap.put("formNumsFromStdBlackListIsEmpty", formNumsFromStdBlackListIsEmpty);
                                    callacleParamMap.put("formNumsFromStdBlackList", formNumsFromStdBlackList);
                                    callacleParamMap.put("allUserAppEntMap", allUserAppEntMap);
                                    callacleParamMap.put("enableSysAuthority", enableSysAuthority);
                                    callacleParamMap.put("sysCloudApp", sysCloudApp);
                                    callacleParamMap.put("showForSpecial", showForSpecial);
                                    callacleParamMap.put("disabledCloudIds", disabledCloudIds);
                                    callacleParamMap.put("cloudSetNotEmpty", cloudSetNotEmpty);
                                    callacleParamMap.put("disabledAppIds", disabledAppIds);
                                    callacleParamMap.put("appSetNotEmpty", appSetNotEmpty);
                                    callacleParamMap.put("name_is_empty", name_is_empty);
                                    callacleParamMap.put("filterAppNumSet", filterAppNumSet);
                                    callacleParamMap.put("filterAppNumSetNotEmpty", filterAppNumSetNotEmpty);
                                    callacleParamMap.put("filterEntNumSet", filterEntNumSet);
                                    callacleParamMap.put("filterEntNumSetNotEmpty", filterEntNumSetNotEmpty);
                                    callacleParamMap.put("returnByField", returnByField);
                                    callacleParamMap.put("returnFieldSet", returnFieldSet);
                                    // The callable closes each data set it iterates.
                                    futureList.add(pool.submit(wrapDetailParamCallable(callacleParamMap)));
                                }

                                // Futures are awaited in submission order; any failure (a worker's
                                // KDBizException arriving as ExecutionException, or an interrupt)
                                // jumps to the catch below, which discards all partial results and
                                // returns an empty list.
                                for (Future future : futureList) {
                                    Map<String, Object> futureMap = (Map<String, Object>) future.get();
                                    Map<String, PermItem> itemEntNameMap = (Map<String, PermItem>) futureMap.get("itemEntNameMap");
                                    // Keys start with the cloud id, so maps from different batches
                                    // never overwrite each other here.
                                    detailMap.putAll(itemEntNameMap);
                                }
                            } catch (Exception fe) {
                                logger.warn("PermItemHelper.getPlainPermItemList future error", fe);
                                return new ArrayList<>(0);
                            }

                            // Returns the empty list itself when no row survived the filters.
                            if (detailMap.isEmpty()) {
                                return itemList;
                            } else {
                                itemList.addAll(detailMap.values());
                            }
                        }
                    }
                }
            }
        }
        return itemList;
    }

    @SdkInternal
    private static Map<String, Object> wrapParamMap() {
        // The two entries built here feed AppHelper.getAppDataSet and FormHelper.getEntDataSet.
        Map<String, Object> paraMap = new HashMap<>(8);
        // 需要排除的实体编码
        Set<String> entNumNotInSet = new HashSet<>(8);
        Long curUserId = RequestContext.get().getCurrUserId();
        List<String> formnums = null;
        // Only for a cosmic user are the admin-excluded entities added to the exclusion set.
        if (PermCommonUtil.isCosmicUser(curUserId)) {
            // 后台管理员不显示的实体列表
            formnums = PermCommonUtil.getAdminPermExcludedEntities();
        }
        if (null != formnums && !formnums.isEmpty()) {
            entNumNotInSet.addAll(formnums);
        }

        // 运行模式黑名单里的实体
        Map<String, String> formBlackMap = RunModeServiceHelper.getAllEntityBlacklist();
        if (null != formBlackMap && !formBlackMap.isEmpty()) {
            // The blacklist map's values are taken as entity numbers to exclude; duplicates
            // collapse in the set.
            entNumNotInSet.addAll(formBlackMap.values());
        }
        paraMap.put("entNumNotInSet", entNumNotInSet);
        // 应用部署状态
        paraMap.put("fdeploystatus", "2");

        return paraMap;
    }

    @SdkInternal
    private static Callable<Map<String, Object>> wrapDetailParamCallable(Map<String, Object> paramMap) {
        // Each task reads its inputs from the parameter map and returns a map whose
        // "itemEntNameMap" holds the surviving items; the "message" entry stays empty.
        return new Callable<Map<String, Object>>() {
            @Override
            public Map<String, Object> call() throws Exception {
                Map<String, Object> map = new HashMap<>(3);
                Map<String, PermItem> itemEntNameMap = new HashMap<>(100);
                map.put("itemEntNameMap", itemEntNameMap);
                map.put("message", "");
                List<DataSet> dataSetList = (List<DataSet>) paramMap.get("data");
                String appIdBlackList = (String) paramMap.get("appIdBlackList");
                List<String> appIdsInBlackList = (List<String>) paramMap.get("appIdsInBlackList");
                List<String> adminChargeApps = (List<String>) paramMap.get("adminChargeApps");

                Map<String, String> formShowOnTreeStatusMap = (Map<String, String>) paramMap.get("formShowOnTreeStatusMap");

                // Unboxing is safe only because getPlainPermItemList always puts every flag; a
                // missing key would throw NullPointerException.
                boolean formNumsFromStdBlackListIsEmpty = (Boolean) paramMap.get("formNumsFromStdBlackListIsEmpty");
                List<String> formNumsFromStdBlackList = (List<String>) paramMap.get("formNumsFromStdBlackList");
                Map<String, Set<String>> allUserAppEntMap = (Map<String, Set<String>>) paramMap.get("allUserAppEntMap");

                boolean enableSysAuthority = (Boolean) paramMap.get("enableSysAuthority");
                List<String> sysCloudApp = (List<String>) paramMap.get("sysCloudApp");
                boolean showForSpecial = (Boolean) paramMap.get("showForSpecial");

                Set<String> disabledCloudIds = (Set<String>) paramMap.get("disabledCloudIds");
                boolean cloudSetNotEmpty = (Boolean) paramMap.get("cloudSetNotEmpty");

                Set<String> disabledAppIds = (Set<String>) paramMap.get("disabledAppIds");
                boolean appSetNotEmpty = (Boolean) paramMap.get("appSetNotEmpty");
                String name_is_empty = (String) paramMap.get("name_is_empty");
                Set<String> filterAppNumSet = (Set<String>) paramMap.get("filterAppNumSet");

                boolean filterAppNumSetNotEmpty = (Boolean) paramMap.get("filterAppNumSetNotEmpty");
                Set<String> filterEntNumSet = (Set<String>) paramMap.get("filterEntNumSet");

                boolean filterEntNumSetNotEmpty = (Boolean) paramMap.get("filterEntNumSetNotEmpty");
                boolean returnByField = (Boolean) paramMap.get("returnByField");
                Set<String> returnFieldSet = (Set<String>) paramMap.get("returnFieldSet");
                try {
                    // The per-cloud data sets of this batch are processed one after another on
                    // this worker thread.
                    for (int i = 0; i < dataSetList.size(); i++) {
                        //遍历数据集
                        try (DataSet dataSet = dataSetList.get(i)) {
                            while (dataSet.hasNext()) {
                                Row row = dataSet.next();
                                String cloudId = row.getString("cloudId");
                                String cloudNum = row.getString("cloudNum");
                                String cloudName = row.getString("cloudName");
                                int cloudSeq = row.getInteger("cseq");

                                String appId = row.getString("oriAppId");
                                int appSeq = row.getInteger("aseq");
                                String appNum = row.getString("oriAppNum");
                                String appName = row.getString("appName");
                                String falluserapp = row.getString("falluserapp");
                                String appDeploystatus = row.getString("fdeploystatus");

                                String entdId = row.getString("oriEntId");
                                String entdNum = row.getString("oriEntNum");
                                String entdName = row.getString("entName");
                                String permItemId = row.getString("permItemId");
                                String permItemNum = row.getString("permItemNum");
                                String permItemName = row.getString("permItemName");

                                // 进行多维度筛选,不能为空,不为可用、黑名单、单据在树上未显示过滤掉
                                if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entdId) || StringUtils.isEmpty(permItemId)) {
                                    continue;
                                }
                                // A filter set only restricts when it is non-empty; a null or
                                // empty set lets every app or entity through.
                                if (filterAppNumSetNotEmpty && !filterAppNumSet.contains(appNum)) {
                                    continue;
                                }
                                if (filterEntNumSetNotEmpty && !filterEntNumSet.contains(entdNum)) {
                                    continue;
                                }
                                // The two admin-group entities are always excluded.
                                if (Objects.equals("perm_admingroup", entdNum)) {
                                    continue;
                                }
                                if (Objects.equals("perm_useradmingroup", entdNum)) {
                                    continue;
                                }
                                //停用的应用、云不显示
                                if (appSetNotEmpty && disabledAppIds.contains(appId)) {
                                    continue;
                                }
                                if (cloudSetNotEmpty && disabledCloudIds.contains(cloudId)) {
                                    continue;
                                }
                                //只显示部署状态为2的应用
                                if (!"2".equals(appDeploystatus)) {
                                    continue;
                                }
                                //黑名单的应用不显示
                                if (appIdBlackList.contains(appId) || appIdsInBlackList.contains(appId)) {
                                    continue;
                                }
                                // Without the special-user flag, only apps the current user
                                // administers are kept.
                                if (showForSpecial == false) {
                                    if (!adminChargeApps.contains(appId)) {
                                        continue;
                                    }
                                }
                                //单据设置不以树形式显示
                                boolean treeShowFlag = true;
                                // Only an explicit "false" hides an entity; entities absent from
                                // the map pass.
                                if ("false".equals(formShowOnTreeStatusMap.get(entdNum))) {
                                    treeShowFlag = false;
                                }
                                if (!treeShowFlag) {
                                    continue;
                                }
                                //标品黑名单
                                if (!formNumsFromStdBlackListIsEmpty) {
                                    if (formNumsFromStdBlackList.contains(entdNum)) {
                                        continue;
                                    }
                                }
                                //未开启系统管理员分配详细权限时，系统云应用不显示
                                boolean sysAppFlag = false;
                                // When the system administrator may not assign detailed
                                // permissions, apps of the system cloud are dropped.
                                if (!enableSysAuthority) {
                                    if (sysCloudApp.contains(appId)) {
                                        sysAppFlag = true;
                                    }
                                }
                                if (sysAppFlag) {
                                    continue;
                                }
                                //1 表示为全员应用，只保留该应用关联的实体
                                if ("1".equals(falluserapp)) {
                                    Set<String> allUserEntNumSet = allUserAppEntMap.get(appId);
                                    if (null == allUserEntNumSet || allUserEntNumSet.isEmpty()) {
                                        continue;
                                    }
                                    if (!allUserEntNumSet.contains(entdNum)) {
                                        continue;
                                    }
                                }

                                PermItem item = new PermItem();
                                // In field mode only the requested fields are set, and the rest
                                // stay at PermItem's defaults.
                                if (returnByField) {
                                    //只填充需要返回的字段
                                    if (returnFieldSet.contains("cloudId")) {
                                        item.setCloudId(cloudId);
                                    }
                                    if (returnFieldSet.contains("cloudSeq")) {
                                        item.setCloudSeq(cloudSeq);
                                    }
                                    if (returnFieldSet.contains("cloudNumber")) {
                                        item.setCloudNumber(cloudNum);
                                    }
                                    if (returnFieldSet.contains("cloudName")) {
                                        item.setCloudName(cloudName);
                                    }
                                    if (returnFieldSet.contains("appId")) {
                                        item.setAppId(appId);
                                    }
                                    if (returnFieldSet.contains("appSeq")) {
                                        item.setAppSeq(appSeq);
                                    }
                                    if (returnFieldSet.contains("appNumber")) {
                                        item.setAppNumber(appNum);
                                    }
                                    if (returnFieldSet.contains("appName")) {
                                        item.setAppName(appName);
                                    }
                                    if (returnFieldSet.contains("entityId")) {
                                        item.setEntityId(entdId);
                                    }
                                    if (returnFieldSet.contains("entityNumber")) {
                                        item.setEntityNumber(entdNum);
                                    }

                                    if (returnFieldSet.contains("entityName")) {
                                        // An empty or single-space entity name is replaced by the
                                        // entity number plus the suffix, e.g. number "bd_x" with
                                        // name " " gives "bd_x" followed by name_is_empty.
                                        if (StringUtils.isEmpty(entdName) || " ".equals(entdName)) {
                                            entdName = entdNum + name_is_empty;
                                        }
                                        item.setEntityName(entdName);
                                    }
                                    if (returnFieldSet.contains("permItemId")) {
                                        item.setPermItemId(permItemId);
                                    }
                                    if (returnFieldSet.contains("permItemNumber")) {
                                        item.setPermItemNumber(permItemNum);
                                    }
                                    if (returnFieldSet.contains("permItemName")) {
                                        item.setPermItemName(permItemName);
                                    }
                                } else {
                                    item.setCloudId(cloudId);
                                    item.setCloudSeq(cloudSeq);
                                    item.setCloudNumber(cloudNum);
                                    item.setCloudName(cloudName);
                                    item.setAppId(appId);
                                    item.setAppSeq(appSeq);
                                    item.setAppNumber(appNum);
                                    item.setAppName(appName);
                                    item.setEntityId(entdId);
                                    item.setEntityNumber(entdNum);

                                    // Same blank-name fallback as in field mode.
                                    if (StringUtils.isEmpty(entdName) || " ".equals(entdName)) {
                                        entdName = entdNum + name_is_empty;
                                    }
                                    item.setEntityName(entdName);
                                    item.setPermItemId(permItemId);

                                    item.setPermItemNumber(permItemNum);
                                    item.setPermItemName(permItemName);
                                }
                                // The key is cloud|app|entity number|item id, e.g.
                                // "c1|a1|bd_x|p1"; a repeated combination replaces the earlier
                                // item.
                                itemEntNameMap.put(cloudId + "|" + appId + "|" + entdNum + "|" + permItemId, item);
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.warn("UserDirectAssignPermTask.wrapDetailParamCallable error.", e);
                    // Any failure is logged and rethrown as KDBizException with code "0", which
                    // future.get delivers to the caller's catch as an ExecutionException.
                    throw new KDBizException(new ErrorCode("0", e.getMessage()));
                }
                return map;
            }
        };
    }

    @SdkInternal
    public static DataSet getPermItemDataSet() {
        // One row per function-permission record: the entity type id as funcpermEntnum plus the
        // item's id, number and name; the same item can appear for several entities or repeat.
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fentitytypeid funcpermEntnum, b.fid permItemId, b.fnumber permItemNum, ");
        // The localized name for the request language wins; a null, empty or single-space
        // localized name falls back to the base name in t_perm_permitem.
        sb.append("case when bL.fname is null or bL.fname = '' or bL.fname = ' ' ");
        sb.append("then b.fname else  bL.fname ");
        sb.append("  end permItemName ");
        sb.append(" from t_perm_functionperm a ");
        sb.append(" inner join t_perm_permitem b on b.fid = a.fpermitemid ");
        // The left join keeps items that have no row for the current locale.
        sb.append(" left join t_perm_permitem_l bL on (bL.fid = b.fid and bL.flocaleid = ?) ");

        // The single bind parameter is the current request language's enum name; the caller owns
        // the returned DataSet and must close it.
        return DB.queryDataSet(PermItemHelper.class.getName(), DBRoute.basedata, sb.toString(),
                new Object[]{RequestContext.get().getLang().name()});
    }


    /**
     * 根据id 直接查询权限点名称
     */
    public static String getPermItemNameById(String permItemId) {
        DynamicObject permitem = null;
        try {
            // A failing cache load is logged and treated like a missing item.
            permitem = BusinessDataServiceHelper.loadSingleFromCache(permItemId, "perm_permitem");
        } catch (Exception e) {
            logger.warn(e);
        }
        // An unknown id or a failed load yields "" rather than null.
        if (null == permitem) {
            return "";
        }
        // Returns the locale value of the multilingual name field.
        return permitem.getLocaleString("name").getLocaleValue();
    }


    /**
     * 从permitemnode里面，即 实体编码|权限点id@应用id#... 里，获取appId，entNum,permItemId三个字段
     */
    @SdkInternal
    public static Map<String, String> getAEPFromPermItemNode(String permItemNode) {
        // All three keys are always present and start empty, so callers can read them without null
        // checks.
        Map<String, String> map = new HashMap<>(3);
        map.put("appId", "");
        map.put("entNum", "");
        map.put("permItemId", "");
        if (StringUtils.isEmpty(permItemNode)) {
            return map;
        }
        // Input must contain '|', '@' and '#'; otherwise all three values stay empty.
        if (permItemNode.indexOf('|') == -1 || permItemNode.indexOf('@') == -1 || permItemNode.indexOf('#') == -1) {
            return map;
        }
        String[] split = permItemNode.split("@");
        if (null == split || 0 == split.length) {
            return map;
        }
        //第二个里面[0,index)为应用id
        map.put("appId", split[1].substring(0, split[1].indexOf("#")));
        //第一个里面为 实体编码|权限点id
        String[] split1 = split[0].split("\\|");
        if (null == split1 || 0 == split1.length) {
            return map;
        } else {
            map.put("entNum", split1[0]);
            map.put("permItemId", split1[1]);
            return map;
        }
    }

    //抽离公共部分查询权限点是否有在角色中被使用
    @SdkInternal
    public static boolean checkPermItemUsed(Set<Object> permItemIdSet) {
        //检查是否有在角色中被使用
        boolean existPermItem = QueryServiceHelper.exists("perm_functionperm", new QFilter[]{new QFilter("permitem", "in", permItemIdSet)});
        if (existPermItem) {
            return true;
        }
        return false;
    }

    @SdkInternal
    public static Map<String, Set<PermItem>> getPermItemMap(Set<String> idOrNumberOrNameSet, String keyType) {
        // keyType ("id", "number" or "name") picks both the filter field and the grouping key of
        // the result.
        Map<String, Set<PermItem>> map = new HashMap<>(8);
        List<QFilter> qFilterList = new ArrayList<>(10);
        // With a null or empty set no filter is added and all items are queried; with any other
        // keyType no filter is added either.
        if (null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("id", keyType)) {
            qFilterList.add(new QFilter("id", "in", idOrNumberOrNameSet));
        }
        if (null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("number", keyType)) {
            qFilterList.add(new QFilter("number", "in", idOrNumberOrNameSet));
        }
        if (null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("name", keyType)) {
            qFilterList.add(new QFilter("name", "in", idOrNumberOrNameSet));
        }

        // The DataSet is closed when the loop ends or a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "PermItemHelper.getPermItemMap",
                "perm_permitem",
                "id, number, name",
                qFilterList.toArray(new QFilter[qFilterList.size()]),
                ""
        )) {
            PermItem one = null;
            while (ds.hasNext()) {
                Row row = ds.next();
                one = new PermItem();
                String id = row.getString("id");
                String number = row.getString("number");
                String name = row.getString("name");

                one.setPermItemId(id);
                one.setPermItemNumber(number);
                one.setPermItemName(name);
                // keyType can match at most one of these branches, so each row is added to a
                // single group; an unknown keyType leaves the map empty.
                if (Objects.equals("id", keyType)) {
                    map.computeIfAbsent(String.valueOf(id), k -> new HashSet<>()).add(one);
                }
                if (Objects.equals("name", keyType)) {
                    // Grouping uses sets because several items can share a name or number, e.g.
                    // two items named "Save" both land under "Save".
                    map.computeIfAbsent(name, k -> new HashSet<>()).add(one);
                } else if (Objects.equals("number", keyType)) {
                    map.computeIfAbsent(number, k -> new HashSet<>()).add(one);
                }
            }
        }
        return map;
    }

}
