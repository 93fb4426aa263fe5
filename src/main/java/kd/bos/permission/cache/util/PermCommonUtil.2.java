package kd.bos.permission.cache.util;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.model.UserPermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

public class PermCommonUtil {

    /**
     * @Description 根据appId和实体编号列表获取实体所属的应用id
     * @param curAppId 当前应用id
     * @param entityNums 实体列表
     * @param paramMap 参数集合
     * @return java.util.Map<java.lang.String,java.lang.String>
     */
    @SdkInternal
    public static Map<String, String> getCheckPermEntityAppMapNew(String curAppId, List<String> entityNums, Map<String, Object> paramMap) {
        Map<String, String> result = null;
        Map<String, String> entOriAppIdMap=null;
        Map<String, String> extAppOrgnlAppMap = null;
        if (null == paramMap) {
            //扩展应用和原始应用
            extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<String>(1));
            Map<String, Object> paramMap2 = new HashMap<>(8);
            paramMap2.put("entityNumList", entityNums);
            paramMap2.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
            // An empty map is passed when the caller gave no parameters, so FormHelper always
            // receives the key.
            paramMap2.put("perm_formEntityNumMap", new HashMap<>(0));
            entOriAppIdMap = FormHelper.getAppIdByFormNum(paramMap2);
        } else {
            //扩展应用和原始应用
            if (null == paramMap.get("extAppOrgnlAppMap")) {
                extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<String>(1));
            } else {
                extAppOrgnlAppMap = (Map<String, String>)paramMap.get("extAppOrgnlAppMap");
            }
            //形态编号和所属应用（不处理扩展应用和原始应用数据）
            if (null == paramMap.get("entOriAppIdMap")) {
                Map<String, Object> paramMap2 = new HashMap<>(8);
                paramMap2.put("entityNumList", entityNums);
                paramMap2.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
                // Only this method hands perm_formEntityNumMap to FormHelper.
                // getCheckPermEntityAppMap2New leaves it out of its lookup.
                Map<String, String> perm_formEntityNumMap = null == paramMap.get("perm_formEntityNumMap") ? new HashMap<>(0) : (Map<String, String>)paramMap.get("perm_formEntityNumMap");
                paramMap2.put("perm_formEntityNumMap", perm_formEntityNumMap);
                entOriAppIdMap = FormHelper.getAppIdByFormNum(paramMap2);
            } else {
                entOriAppIdMap = (Map<String, String>)paramMap.get("entOriAppIdMap");
            }
        }

        //如果当前应用为空或者所属顶级宿主应用为bos，则认为实体所属应用为实体的原始应用
        if (StringUtils.isEmpty(curAppId) || "bos".equals(curAppId)) {
            // entityNums must not be null here, because size() is called before the null check
            // below, which therefore only guards the empty case.
            result = new HashMap<>(entityNums.size());
            if (null != entityNums && !entityNums.isEmpty()) {
                for (String entityNum : entityNums) {
                    // An entity missing from entOriAppIdMap is still put into the result, with a
                    // null app id.
                    String appId = entOriAppIdMap.get(entityNum);
                    result.put(entityNum, appId);
                }
            }
        } else {
            //存放未发布到当前应用的实体编号
            List<String> noPublishEntityNums = new ArrayList<String>(10);
            //第一步，如果是发布实体，则实体编号和所属应用的关系是 实体编号 -> 应用编号 -> 当前应用编号
            Map<String, String> _result = getMapInfoFromPublishApp(curAppId, entityNums);
            if (_result != null && !_result.isEmpty()) {
                result = _result;
            } else {
                result = new HashMap<String, String>();
            }
            //第二步，1-原始应用可见（上述逻辑已经加载到result中）；2-扩展应用若平台服务化，则应用可见，需要获取当前应用上挂的所有菜单，判断是否含有实体编号所在form的菜单；3-发布到当前应用叫的应用实体
            AppInfo appInfo = AppHelper.getMetaAppInfo(curAppId);
            //普通应用或者已属于发布到当前应用列表的实体
            if (appInfo != null && !appInfo.isAllUserApp()) {
                for (String tempEntityNum : entityNums) {
                    if (!result.containsKey(tempEntityNum)) {
                        noPublishEntityNums.add(tempEntityNum);
                    }
                }
            } else {
                // 该应用为平台应用
                List<AppMenuInfo> appMenus = AppMetadataCache.getAppMenusInfoByAppId(curAppId);
                // Menu form ids are gathered once, so all of them are converted to entity numbers
                // in a single lookup instead of one per entity.
                List<String> formNumsFromMenu = new ArrayList<String>(8);
                String formNumFromMenu = null;
                for (AppMenuInfo appMenu : appMenus) {
                    formNumFromMenu = appMenu.getFormId();
                    if (StringUtils.isEmpty(formNumFromMenu)) {
                        continue;
                    }
                    formNumsFromMenu.add(formNumFromMenu);
                }
                String entityNumFromFormId = null;
                Map<String, String> formNumAndEntNumMap = getEntityNumsByFormNums(formNumsFromMenu);
                boolean ifFound = false;
                for (String tempEntityNum : entityNums) {
                    if (!result.containsKey(tempEntityNum)) {
                        //循环菜单
                        ifFound = false;
                        // For every entity not yet mapped, all menus are scanned again, so the
                        // cost grows with entities times menus.
                        for (AppMenuInfo appMenu : appMenus) {
                            formNumFromMenu = appMenu.getFormId();
                            if (StringUtils.isEmpty(formNumFromMenu)) {
                                continue;
                            }
                            //转为实体编号
                            entityNumFromFormId = formNumAndEntNumMap.get(formNumFromMenu);
                            if (StringUtils.isEmpty(entityNumFromFormId)) {
                                continue;
                            }
                            //找到菜单包含的实体
                            if (tempEntityNum.equals(entityNumFromFormId)) {
                                ifFound = true;
                                break;
                            }
                        }
                        // An entity reached through a menu of the current app is mapped to
                        // curAppId itself, not to its original app.
                        if (ifFound) {
                            //若平台应用包含该实体，则加入到结果集中
                            result.put(tempEntityNum, curAppId);
                        } else {
                            //平台应用菜单未包含该实体，且实体尚未发布到当前应用
                            noPublishEntityNums.add(tempEntityNum);
                        }
                    }
                }
            }
            //第三步,对于既不是发布实体，也不是当前服务化应用，则该实体所属应用不变
            if (noPublishEntityNums.isEmpty()) {
                return result;
            }

            // Fallback to the original app. The value is null when the entity is absent from
            // entOriAppIdMap.
            for (String entityNum : noPublishEntityNums) {
                String appId = entOriAppIdMap.get(entityNum);
                result.put(entityNum, appId);
            }
        }
        return result;
    }

    /**
     * 功能描述: 根据应用ID和实体编号列表返回实体编号与应用ID的MAP
     * @param curAppId 当前应用ID
     * @param entityNums 实体编号列表
     * @return Map<String, String> 实体编号与应用ID的MAP
     */
    @SdkInternal
    public static Map<String, String> getCheckPermEntityAppMap2(String curAppId, List<String> entityNums) {
        return getCheckPermEntityAppMap2(curAppId, entityNums, null);
    }

    /**
     * 功能描述: 根据应用ID和实体编号列表返回实体编号与应用ID的MAP
     * @param curAppId 当前应用ID
     * @param entityNums 实体编号列表
     * @param entOriAppIdMap 实体编号与应用ID关系集合
     * @return Map<String, String> 实体编号与应用ID的MAP
     */
    @Deprecated
    @SdkInternal
    public static Map<String, String> getCheckPermEntityAppMap2(String curAppId, List<String> entityNums, Map<String, String> entOriAppIdMap) {
        Map<String, Object> paramMap = new HashMap<>(8);
        // entOriAppIdMap may be null. getCheckPermEntityAppMap2New then computes it itself,
        // because it tests the value, not the key.
        paramMap.put("entOriAppIdMap", entOriAppIdMap);
        //扩展应用和原始应用
        Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<String>(1));
        paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
        return getCheckPermEntityAppMap2New(curAppId, entityNums, paramMap);
    }

    /**
     * 功能描述: 根据应用ID和实体编号列表返回实体编号与应用ID的MAP
     *
     * @param curAppId   当前应用ID
     * @param entityNums 实体编号列表
     * @param paramMap   参数集合
     * @return Map<String, String> 实体编号与应用ID的MAP
     */
    @SdkInternal
    public static Map<String, String> getCheckPermEntityAppMap2New(String curAppId, List<String> entityNums, Map<String, Object> paramMap) {
        Map<String, String> result = null;
        Map<String, String> entOriAppIdMap=null;
        Map<String, String> extAppOrgnlAppMap = null;
        if (null == paramMap) {
            //扩展应用和原始应用
            extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<String>(1));
            Map<String, Object> paramMap2 = new HashMap<>(8);
            paramMap2.put("entityNumList", entityNums);
            paramMap2.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
            entOriAppIdMap = FormHelper.getAppIdByFormNum(paramMap2);
        } else {
            //扩展应用和原始应用
            if (null == paramMap.get("extAppOrgnlAppMap")) {
                extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<String>(1));
            } else {
                extAppOrgnlAppMap = (Map<String, String>)paramMap.get("extAppOrgnlAppMap");
            }
            //形态编号和所属应用（不处理扩展应用和原始应用数据）
            if (null == paramMap.get("entOriAppIdMap")) {
                Map<String, Object> paramMap2 = new HashMap<>(8);
                paramMap2.put("entityNumList", entityNums);
                paramMap2.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
                entOriAppIdMap = FormHelper.getAppIdByFormNum(paramMap2);
            } else {
                entOriAppIdMap = (Map<String, String>)paramMap.get("entOriAppIdMap");
            }
        }
        //如果当前应用为空或者所属顶级宿主应用为bos，则认为实体所属应用为实体的原始应用
        if (StringUtils.isEmpty(curAppId) || "bos".equals(curAppId)) {
            // As in getCheckPermEntityAppMapNew, entityNums must be non-null because size() runs
            // before the null check.
            result = new HashMap<String, String>(entityNums.size());
            if (null != entityNums && !entityNums.isEmpty()) {
                for (String entityNum : entityNums) {
                    String appId = entOriAppIdMap.get(entityNum);
                    result.put(entityNum, appId);
                }
            }
        } else {
            //存放未发布到当前应用的实体编号
            List<String> noPublishEntityNums = new ArrayList<String>();
            //第一步，如果是发布实体，则实体编号和所属应用的关系是 实体编号 -> 应用编号 -> 当前应用编号
            Map<String, String> _result = getMapInfoFromPublishApp(curAppId, entityNums);
            if (_result != null && !_result.isEmpty()) {
                result = _result;
            } else {
                result = new HashMap<String, String>();
            }
            //第二步，未发布到当前应用的实体记录下来
            AppInfo appInfo = AppHelper.getMetaAppInfo(curAppId);
            // When curAppId has no app info, unpublished entities are never collected, so the
            // result holds only entities published to curAppId.
            if (appInfo != null) {
                for (String tempEntityNum : entityNums) {
                    if (!result.containsKey(tempEntityNum)) {
                        noPublishEntityNums.add(tempEntityNum);
                    }
                }
            }
            //第三步,对于不是发布实体的，则该实体所属应用不变
            if (noPublishEntityNums.isEmpty()) {
                // Every entity is published to curAppId, so no original-app lookup is needed.
                return result;
            }
            for (String entityNum : noPublishEntityNums) {
                String appId = entOriAppIdMap.get(entityNum);
                result.put(entityNum, appId);
            }
        }
        return result;
    }

    /**
     * 功能描述:返回扩展应用和原始应用的关系MAP，key为扩展应用，value为原始应用
     * @return Map<String, String> 扩展应用和原始应用映射集合
     */
    @SdkInternal
    @Deprecated
    public static Map<String, String> getExtAppAndOrgnlAppRel() {
        return AppHelper.getExtAppAndOrgnlAppRel(new HashSet<String>(1));
    }

    /**
     * 功能描述:返回扩展应用和原始应用的关系MAP，key为扩展应用，value为原始应用
     * @param appId 应用ID
     * @return Map<String, String> 扩展应用和原始应用映射集合
     */
    @SdkInternal
    @Deprecated
    public static Map<String, String> getExtAppAndOrgnlAppRel(String appId) {
        return AppHelper.getExtAppAndOrgnlAppRel(appId);
    }

    /**
     * 功能描述: 根据一组应用ID获取相对应的扩展应用ID
     * @param appIds 应用ID编号集合
     * @return List<String> 扩展应用ID集合
     */
    @SdkInternal
    public static List<String> getExtAppByAppId(List<String> appIds) {
        List<String> result = new ArrayList<String>(10);
        // 过滤条件
        QFilter[] qFilters = null;
        if (!CollectionUtils.isEmpty(appIds)) {
            // Matches both the listed apps themselves and apps whose masterid is one of them, so
            // the given ids also appear in the result when they exist. With a null or empty list
            // no filter is built.
            qFilters = new QFilter[] {new QFilter("id", "in", appIds).or("masterid", "in", appIds)};
        }
        Map<Object, DynamicObject> appInfoMap =
            BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "id, masterid", qFilters);
        String id;
        for (DynamicObject dObj : appInfoMap.values()) {
            id = dObj.getString("id");
            result.add(id);
        }
        return result;
    }
    
    /**
     * 功能描述: 根据应用ID和实体编号列表返回实体编号与应用ID的MAP，此方法关注发布实体
     * @param appId 应用ID
     * @param entityNums 实体编号列表
     * @return Map<String, String> 实体编号与应用ID的MAP
     */
    @SdkInternal
    public static Map<String, String> getMapInfoFromPublishApp(String appId, List<String> entityNums) {
        Map<String, String> result = new HashMap<String, String>(16);
        PermissionControlType pct;
        List<String> publishApps;
        // entityNums must not be null. Entities with no permission control type or no publish apps
        // are skipped, and every value put is appId itself.
        for (String entityNum : entityNums) {
            pct = FormHelper.getPermissionControlType(entityNum);
            if (pct == null) {
                continue;
            }
            publishApps = pct.getPublishApps();
            if (publishApps == null || publishApps.size() == 0) {
                continue;
            }
            if (publishApps.contains(appId)) {
                result.put(entityNum, appId);
            }
        }
        return result;
    }

    /**
     * 查询当前用户直接/角色/业务角色相关的权限信息
     */
    @SdkInternal
    public static Map<String, Map<String, Set<String>>> getUserPermWithNoOrg(Long userId) {
        return getUserPermWithNoOrg(userId, null);
    }

    /**
     * 查询当前用户直接/角色/业务角色相关的权限信息
     */
    @SdkInternal
    public static Map<String, Map<String, Set<String>>> getUserPermWithNoOrg(Long userId, String pAppId) {
        return getUserPermWithNoOrg(userId, pAppId, null);
    }

    /**
     * 查询当前用户直接/角色/业务角色相关的权限信息
     * @return UserPermResult
     */
    @SdkInternal
    public static UserPermResult getUserPermInfo(Long userId) {
        return getUserPermInfo(userId, null);
    }

    /**
     * 查询当前用户直接/角色/业务角色相关的权限信息
     * @return UserPermResult
     */
    @SdkInternal
    public static UserPermResult getUserPermInfo(Long userId, String pAppId) {
        return getUserPermInfo(userId, pAppId, null);
    }

    /**
     * 查询当前用户直接/角色/业务角色相关的权限信息，并计算最近的角色生效/失效剩余时间
     * @return UserPermResult
     */
    @SdkInternal
    public static UserPermResult getUserPermInfo(Long userId, String pAppId, Map<String, String> formNumEntityNumMap) {
        UserPermResult upr = new UserPermResult();
        Map<String, Map<String, Set<String>>> userPermInfoMap = getUserPermWithNoOrg(userId, pAppId, formNumEntityNumMap);
        upr.setUserPermInfoMap(userPermInfoMap);
        // Only assignments to enabled roles count toward the next role effective or expiry time.
        StringBuilder sbQueryCommonRoleClosestTimeSql = new StringBuilder(" select ur.fstarttime, ur.fendtime ")
                .append(" from t_perm_userrole ur ")
                .append(" inner join t_perm_role r on (ur.froleid = r.fid and r.fenable = '1') ")
                .append(" where ur.fuserid = ? ");
        // closestTime starts at the default end time and only ever moves earlier. Only role dates
        // strictly after now and before the current closest time can replace it.
        Date closestTime = getDefaultEndTime();
        Date now = new Date();
        try (DataSet queryComRoleClosestTimeDS = DB.queryDataSet("queryComRoleClosestTimeDS", DBRoute.permission,
                sbQueryCommonRoleClosestTimeSql.toString(), new Object[] {userId})) {
            while(queryComRoleClosestTimeDS.hasNext()) {
                Row row = queryComRoleClosestTimeDS.next();
                Date startTime = row.getDate("fstarttime");
                Date endTime = row.getDate("fendtime");
                // Start and end dates are checked the same way, so the order of the two tests does
                // not change the result. Example: now 10:00, end 12:00, start 11:00 gives 11:00
                // either way. Null dates and dates at or before now are ignored.
                if (null != endTime && endTime.before(closestTime) && endTime.after(now)) {
                    closestTime = endTime;
                }
                if (null != startTime && startTime.before(closestTime) && startTime.after(now)) {
                    closestTime = startTime;
                }
            }
        }
        // Business roles share the same closestTime as ordinary roles, so the result is the
        // earliest future boundary across both role kinds.
        StringBuilder sbQueryBizRoleClosestTimeSql = new StringBuilder(" select ubr.fstarttime, ubr.fendtime ")
                .append(" from t_perm_userbizrole ubr ")
                .append(" inner join t_perm_bizrole br on (ubr.fbizroleid = br.fid and br.fenable = '1') ")
                .append(" where ubr.fuserid = ? ");
        try (DataSet queryBizRoleClosestTimeDS = DB.queryDataSet("queryBizRoleClosestTimeDS", DBRoute.permission,
                sbQueryBizRoleClosestTimeSql.toString(), new Object[] {userId})) {
            while(queryBizRoleClosestTimeDS.hasNext()) {
                Row row = queryBizRoleClosestTimeDS.next();
                Date startTime = row.getDate("fstarttime");
                Date endTime = row.getDate("fendtime");
                if (null != endTime && endTime.before(closestTime) && endTime.after(now)) {
                    closestTime = endTime;
                }
                if (null != startTime && startTime.before(closestTime) && startTime.after(now)) {
                    closestTime = startTime;
                }
            }
        }
        // Date.getYear() counts from 1900, so 1099 is the year 2999. A closest time still in that
        // year leaves the remaining expire time unset.
        if (closestTime.getYear() != 1099) {
            //计算剩余过期时间
            int remainExpireTime = calcRemainExpireTime(new Date(), closestTime);
            upr.setRemainExpireTime(remainExpireTime);
        }
        return upr;
    }

    @SdkInternal
    private static Map<String, Object> getEntityNumDsAndSqlInEntNumMap(Map<String, String> formNumEntityNumMap) {
        Map<String, Object> map = new HashMap<>(2);
        map.put("sqlIn_EntNum", null);
        map.put("entityNumDs", null);
        // 实体列表
        String sqlIn_EntNum = null;
        
        // The Algo key is derived from this class name, so every call uses the same key.
        String algoKey = PermCommonUtil.class.getName() + ".getUserPermWithNoOrg_entityNumHs";
        Algo algo = Algo.create(algoKey);
        RowMeta rowMeta = new RowMeta(new String[] {"ht_entNum"}, new DataType[] {DataType.StringType});
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);

        // Both the SQL IN text and the in-memory data set are built from the same map values, so
        // they always list the same entity numbers.
        if ((formNumEntityNumMap != null) && !formNumEntityNumMap.isEmpty()) {
            StringBuilder sb = new StringBuilder("(");
            // 将form编号转为实体编号列表
            for (String entityNum : formNumEntityNumMap.values()) {
                sb.append(" '").append(entityNum).append("',");
                // 内存表
                builder.append(new Object[] {entityNum});
            }
            // Replaces the trailing comma with the closing bracket. Example: values a and b give
            // "( 'a', 'b')".
            sb.setCharAt(sb.lastIndexOf(","), ')');
            sqlIn_EntNum = sb.toString();
            map.put("sqlIn_EntNum", sb.toString());
        }

        // entityNumDs stays null when no entity numbers were given. getUserPermDS only touches it
        // when sqlIn_EntNum is non-empty.
        if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
            map.put("entityNumDs", builder.build());
        }
        return map;
    }

    @SdkInternal
    private static Map<String, Object> getAppEntRelDS2_3Map(String sqlIn_EntNum, String pAppId, Map<String, Map<String, Set<String>>> appEntityPermMap,
        Long userId, DataSet entityNumDs) {
        Map<String, Object> map = new HashMap<>(2);
        map.put("appEntRelDS2", null);
        map.put("appEntRelDS3", null);
        // 直接关联到用户的权限信息
        try (DataSet userPermDS = getUserDirectPermDS(sqlIn_EntNum, pAppId, userId, entityNumDs, map)) {
            Row row;
            String appId;
            String entityNum;
            String permItemId;
            while (userPermDS.hasNext()) {
                row = userPermDS.next();
                // 业务应用编号
                appId = row.getString("upd_appid");
                // 实体编号
                entityNum = row.getString("upd_entnum");
                // 权限项编码
                permItemId = row.getString("upd_permitemid");
                // 若有一项为空，则该数据不处理
                if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(permItemId)) {
                    // Rows lacking an app, entity or permission item are dropped, so none of the
                    // map keys or set entries is empty.
                    continue;
                }
                // The map is grouped as app id, then entity number, then permission item ids.
                // Repeated rows collapse in the set.
                appEntityPermMap.computeIfAbsent(appId, k -> new HashMap<>(16)).computeIfAbsent(entityNum, k -> new HashSet<>())
                    .add(permItemId);
            }
        }
        return map;
    }

    @SdkInternal
    private static DataSet getUserDirectPermDS(String sqlIn_EntNum, String pAppId, Long userId, DataSet entityNumDs, Map<String, Object> map) {
        // 直接关联到用户的权限信息
        DataSet userPermDS = getUserPermDS(sqlIn_EntNum, userId, entityNumDs);

        // 指定了应用时关联应用下的实体
        if (StringUtils.isNotEmpty(pAppId)) {
            // 应用下的实体
            DataSet appEntRelDS1 = queryAppEntNums(pAppId);
            // Two copies of the app entity data set are taken before the join below uses
            // appEntRelDS1 itself, so callers get usable sets in appEntRelDS2 and appEntRelDS3.
            map.put("appEntRelDS2", appEntRelDS1.copy());
            map.put("appEntRelDS3", appEntRelDS1.copy());
            // 左连接应用下的实体
            return userPermDS.join(appEntRelDS1, JoinType.LEFT).on("upd_entnum", "ent_num")
                .select(new String[] {"upd_appid", "upd_entnum", "upd_permitemid"}, new String[] {"ent_id", "ent_num"}).finish();
        }
        return userPermDS;
    }
    
    @SdkInternal
    private static DataSet getUserPermDS(String sqlIn_EntNum, Long userId, DataSet entityNumDs) {
        // 关联直接查看用户权限就可以获取到用户权限相关的权限绑定信息
        StringBuilder sbUserPermSql = new StringBuilder();
        sbUserPermSql.append(" SELECT DISTINCT fbizappid upd_appid, fentitytypeid upd_entnum, fpermitemid upd_permitemid");
        // In SQL, the comparisons with ' ' are false for null columns and exclude empty values.
        // Only rows with a positive fdimid are read.
        sbUserPermSql.append(" FROM t_perm_userpermdetail WHERE fuserid = ? and fbizappid > ' ' and fentitytypeid > ' ' and fpermitemid > ' ' and fdimid > 0 ");
        DataSet userPermDS = DB.queryDataSet("PermCommonUtil.getAppEntRelDS2_3Map", DBRoute.permission, sbUserPermSql.toString(), new Object[] {userId});
        if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
            // Keeps only permission rows whose entity number appears in entityNumDs, the same
            // entities as in sqlIn_EntNum.
            userPermDS =
                userPermDS.hashJoin(entityNumDs.toHashTable("ht_entNum"), "upd_entnum", new String[0])
                    .selectLeftFields(new String[] {"upd_appid", "upd_entnum", "upd_permitemid"}).finish();
        }
        return userPermDS;
    }
}
