/*
 * Answers questions about admin-group schemes (business-unit schemes) by reading permission,
 * base-data and app metadata through raw SQL and ORM queries, and also writes admin-group and user
 * data. Most lookups start from the one scheme flagged as enabled, resolved by getCurEnableScheme,
 * and fall back to it when a caller passes null or 0. Admin types are stored as tags that may
 * carry a trailing space, so queries match both forms and results are keyed by the trimmed tag.
 * Two results are memoised per thread in ThreadCache under keys built from the account id and the
 * call arguments. initTopAdminGroup writes top-level admin groups and their members.
 */
package kd.bos.permission.cache.helper;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class AdminSchemeHelper {
    /**
     * Shared by all static methods to log failed lookups and debug traces of contact checks.
     */
    private static Log logger = LogFactory.getLog(AdminSchemeHelper.class);
    
    /**
     * Prefix of the ThreadCache key for queryAllSysApp results; the same string is reused as the
     * only key inside the cached map.
     */
    private static final String KEY_PREFIX_QUER_ALL_SYS_Y = "queryAllSysApp_";
    
    /**
     * Prefix of the ThreadCache key for getVirtualAdminPerm results; like the prefix above, it
     * also serves as the single key inside the cached map.
     */
    private static final String KEY_PREFIX_GET_VIR_Y = "getVirtualAdminPerm_";
    
    /**
     * 获取当前正在启用的业务单元方案ID
     * @return Long
     */
    public static Long getCurEnableSchemeId(){
        
        // Returns the id of the enabled scheme or 0L, so callers test for 0 rather than null to
        // detect that no scheme is enabled.
        DynamicObject curEnableScheme = getCurEnableScheme();
        
        if(null == curEnableScheme){
            return 0L;
        }
        
        return curEnableScheme.getLong("id");
    }
    
    /**
     * 获取当前用户在所传入（当前正在启用）业务单元方案的所属管理员组的管理员类型
     * @param 业务单元方案ID可以不传，若不传，则说明是当前用户在当前正在启用业务单元方案中的所属管理员类型
     * @return Long
     */
    public static Long getCurUserSchemeAdminType(Long curEnableSchemeId){
        
        Long userId = RequestContext.get().getCurrUserId();
        // A null argument means the enabled scheme is used, and getCurEnableSchemeId yields 0 when
        // none is enabled, which the check below turns into an error.
        curEnableSchemeId = null == curEnableSchemeId ? AdminSchemeHelper.getCurEnableSchemeId() : curEnableSchemeId;
        
        // 没有可用的业务单元方案，视为数据异常
        if(null == curEnableSchemeId || Objects.equals(0L, curEnableSchemeId)){
            throw new KDBizException(ResManager.loadKDString("管理员组数据异常或元数据异常，请联系管理员或重新升级管理员数据。", "AdminSchemeHelper_0", "bos-permission-cache", new Object[0]));
        }
        
        // 获取管理员类型
        QFilter[] filters = {
                new QFilter("user.id", "=", userId).and("usergroup.adminscheme.id", "=", curEnableSchemeId)
                };
        
        // Loads the membership rows linking the current user to admin groups of that scheme; only
        // the first row is read below.
        DynamicObject[] userAdminGroup = BusinessDataServiceHelper.load("perm_useradmingroup", "user,usergroup", filters);
        
        Long adminType = null;
        
        try {
            // An empty result makes index 0 throw, and a missing usergroup makes the get fail;
            // both land in the catch and surface as the same business exception as a missing
            // scheme.
            adminType = (Long)userAdminGroup[0].getDynamicObject("usergroup").get("admintype.id");
            
            return adminType;
        } catch (Exception e) {
            logger.warn("AdminSchemeHelper.getCurUserSchemeAdminType, 获取用户所属管理员组失败：", e);
            throw new KDBizException(ResManager.loadKDString("管理员组数据异常或元数据异常，请联系管理员或重新升级管理员数据。", "AdminSchemeHelper_0", "bos-permission-cache", new Object[0]));
        } 
    }
    
    /**
     * 获取非平台管理员和其他类型管理员的成员
     * @param 业务单元方案ID
     * @param 管理员类型
     * @return Set<Long> 用户ID的Set
     */
    public static Set<Long> getTransAndOtherAdminTypeUserIds(Long adminSchemeId,Long adminType) {
        // Filled by the anonymous handler below, which returns null; the set, not the query
        // result, carries the answer.
        Set<Long> userIds = new HashSet<Long>(8);
        
        // Keeps users of groups whose type differs from adminType, plus users of top-level (flevel
        // 1) groups of that type; e.g. with adminType 2, members of level-2 groups of type 2 are
        // left out. DISTINCT and the set both drop users found in several groups.
        String schemeFilterSql = " SELECT DISTINCT uap.fuserid FROM t_perm_useradmingroup uap "
                + " INNER JOIN t_perm_admingroup ug ON uap.fadmingroupid = ug.fid "
                + " WHERE ug.fadminscheme = ? AND (ug.fadmintype != ? or (ug.fadmintype = ? and ug.flevel = 1)) ";
        
        // The same adminType is bound twice, once for each placeholder that refers to it.
        DB.query(DBRoute.base, schemeFilterSql, new Object[] {adminSchemeId,adminType,adminType}, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while(rs.next()) {
                    Long userId = rs.getLong("fuserid");
                    userIds.add(userId);
                }
                return null;
            }
        });
        
        return userIds;
    }
    
    /**
     * 获取当前正在启用的业务单元方案
     */
    public static DynamicObject getCurEnableScheme(){
        
        // Reads only id and name; callers take the id with getLong("id").
        DynamicObject enableScheme = 
            BusinessDataServiceHelper.loadSingle("perm_adminscheme", "id, name", new QFilter[] { new QFilter("enable", "=", Boolean.TRUE) });
        
        return enableScheme;
    }
    
    /**
     * 获取当前（系统正在启用的）方案下面的所有管理员类型
     * @param schemeId 业务单元方案ID。可为null：当为null时，即查询当前正在启用的业务单元方案
     * @return Set<String> 管理员类型
     */
    public static Set<String> getCurEnableSchemeAdminTypeSet(Long schemeId){
        
        Set<String> set = new HashSet<String>(8);
        
        // Null or 0 both mean use the enabled scheme; with no enabled scheme, an empty set is
        // returned and no query runs.
        if(null == schemeId || Objects.equals(0L, schemeId)){
            
            DynamicObject curEnableScheme = getCurEnableScheme();
            
            if(null == curEnableScheme){
                return set;
            }
            
            schemeId = curEnableScheme.getLong("id");
            
            if(null == schemeId || Objects.equals(0L, schemeId)){
                return set;
            }
        }
        
        // Each scheme entry row contributes its admin type as a string, so duplicates collapse in
        // the set and the type text is kept as stored.
        try (DataSet dataSet = DB.queryDataSet("AdminSchemeHelper.getCurEnableSchemeAdminTypeSet", DBRoute.basedata,
                "select fadmintype from t_perm_adminschemeentry where fid = ? ", new Object[] { schemeId })) {
            
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                set.add(row.getString("fadmintype"));
            }
        }
        
        return set;
    }
    
    /**
     * 获取管理员类型对应的管理员类型名称，包含虚拟用户
     * @param adminTagSet 管理员类型Set
     * @return Map<String, String> key: 管理员类型，value: 管理员类型名称
     */
    public static Map<String, String> getAdminTypeUserNameMap(Set<String> adminTagSet){
        
        // A null or empty input returns an empty map without touching the database.
        if (adminTagSet != null && !adminTagSet.isEmpty()) {
            
            StringBuilder sql = new StringBuilder("select uat.fadmintag,uu.fusername ").
                    append("from t_perm_useradmintag uat ").
                    append("join t_sec_user_u uu on uat.fuserid = uu.fid ").
                    append("where uat.fadmintag in ");
            
            List<Object> paramList = new ArrayList<>(adminTagSet.size() * 2);
            StringBuilder whereStr = new StringBuilder("(");
            for (String adminTag : adminTagSet) {
                // 同时匹配原值与尾部带空格的值
                whereStr.append("?,?,");
                paramList.add(adminTag);
                paramList.add(adminTag + ' ');
            }
            // Removes the trailing comma left by the loop before closing the in-list.
            whereStr.deleteCharAt(whereStr.length() - 1).append(")");
            sql.append(whereStr);
            
            return DB.query(DBRoute.basedata, sql.toString(), paramList.toArray(), resultSet -> {
                Map<String, String> result = new HashMap<>(8);
                while (resultSet.next()) {
                    // Keys are trimmed so both stored forms of a tag land on one key; if a tag has
                    // several users, the last row read wins.
                    result.put(resultSet.getString("fadmintag").trim(),resultSet.getString("fusername"));
                }
                return result;
            });
            
        }else{
            return new HashMap<>(8);
        }
    }
    
    /**
     * 校验管理权限
     * @param adminType
     * @param appId
     * @param entityNum
     * @param permItemSet
     * @return boolean
     */
    public static boolean checkVirtualAdminPerm(AdminType adminType, String appId, String entityNum,Set<String> permItemSet) {
        // 不是系统后台应用、管理控制台应用，直接返回false
        if (!PermCommonUtil.isInSysCloud(appId) && !PermCommonUtil.isAdminDomainApp(appId)) {
            // Only apps in the system cloud or the admin-domain set are governed by the scheme;
            // all other apps are refused without a query.
            return false;
        }
        // 超级管理员策略下，如果是系统后台应用，所有界面直接返回true
        boolean superAdminStrategy = PermCommonUtil.isSuperAdminStrategy();
        // The super-admin shortcut covers only system-cloud apps; admin-domain apps still go
        // through the scheme query below.
        if (superAdminStrategy && PermCommonUtil.isInSysCloud(appId)) {
            return true;
        }
        
        // Counts detail rows of the enabled scheme that grant this admin type the given app and
        // entity, with an optional permission-item filter.
        StringBuilder sql = new StringBuilder();
        sql.append(" select count(1) cnt from t_perm_adminscheme ads");
        sql.append(" inner join t_perm_adminschemeentry ent on (ads.fid = ent.fid)");
        sql.append(" inner join t_perm_adminschemedetail dtl on(ent.fentryid = dtl.fentryid)");
        sql.append(" where ads.fenable = '1'");
        sql.append(" and ent.fadmintype = ? ");
        sql.append(" and dtl.fbizappid = ? ");
        sql.append(" and dtl.fentitynum = ? ");
        
        List<Object> paramList = new ArrayList<>(8);
        // The admin type's string form is parsed as a Long, so it must print as a number or a
        // NumberFormatException escapes.
        paramList.add(new SqlParameter(":fadmintype", Types.BIGINT, Long.valueOf(adminType.toString())));
        paramList.add(new SqlParameter(":fbizappid", Types.VARCHAR, appId));
        paramList.add(new SqlParameter(":fentitynum", Types.VARCHAR, entityNum));
        // With a null or empty item set no item filter is added, so any permission item on the
        // entity is enough to pass.
        if (!CollectionUtils.isEmpty(permItemSet)) {
            StringBuilder inStr = new StringBuilder();
            // One placeholder per item, appended in the same order as the parameters, so
            // positional binding lines up after the three fixed ones.
            for (String permItem : permItemSet) {
                if (inStr.length() > 0) {
                    inStr.append(",");
                }
                inStr.append("?");
                paramList.add(new SqlParameter(":fpermitemid", Types.VARCHAR, permItem));
            }
            sql.append(" and dtl.fpermitemid in (").append(inStr).append(")");
        }
        
        Boolean exists = DB.query(DBRoute.permission, sql.toString(),
                paramList.toArray(), new ResultSetHandler<Boolean>() {
                    @Override
                    public Boolean handle(ResultSet rs) throws SQLException {
                        if (rs.next()) {
                            int count = rs.getInt("cnt");
                            // Any count of 1 or more grants access; a missing row or a count of 0
                            // falls through to FALSE.
                            if (count >= 1) {
                                return Boolean.TRUE;
                            }
                        }
                        return Boolean.FALSE;
                    }
                });
        return exists;
    }

    /**
     * 批量校验单据管理权限
     * @param adminType
     * @param appId
     * @param entityNum
     * @param permItemSet
     * @return Set<String> 有权限的权限项
     */
    public static Set<String> batchCheckVirtualAdminPerm(AdminType adminType, String appId,String entityNum, Set<String> permItemSet) {
        // An empty or null request yields an empty set and skips both the strategy check and the
        // query.
        if (CollectionUtils.isEmpty(permItemSet)){
            return new HashSet<>(0);
        }

        boolean superAdminStrategy = PermCommonUtil.isSuperAdminStrategy();
        // Unlike checkVirtualAdminPerm, there is no app-category check here; under the super-admin
        // strategy the caller's own set instance is returned unchanged.
        if (superAdminStrategy){
            // 超级管理员策略下直接返回所有权限项
            return permItemSet;
        }
        
        // Selects every detail row of the enabled scheme matching type, app, entity and one of the
        // requested items, so the result is the granted subset of permItemSet.
        StringBuilder sql = new StringBuilder();
        sql.append(" select dtl.fpermitemid permitemid from t_perm_adminscheme ads");
        sql.append(" inner join t_perm_adminschemeentry ent on (ads.fid = ent.fid)");
        sql.append(" inner join t_perm_adminschemedetail dtl on(ent.fentryid = dtl.fentryid)");
        sql.append(" where ads.fenable = '1'");
        sql.append(" and ent.fadmintype = ? ");
        sql.append(" and dtl.fbizappid = ? ");
        sql.append(" and dtl.fentitynum = ? ");
        
        // Sized for the three fixed parameters plus one per permission item.
        List<Object> paramList = new ArrayList<>(permItemSet.size() + 3);
        paramList.add(new SqlParameter(":fadmintype", Types.BIGINT, Long.valueOf(adminType.toString())));
        paramList.add(new SqlParameter(":fbizappid", Types.VARCHAR, appId));
        paramList.add(new SqlParameter(":fentitynum", Types.VARCHAR, entityNum));
        // Placeholders and parameters are added in the same loop so their order matches.
        StringBuilder inStr = new StringBuilder();
        for (String permItem : permItemSet) {
            if (inStr.length() > 0) {
                inStr.append(",");
            }
            inStr.append("?");
            paramList.add(new SqlParameter(":fpermitemid", Types.VARCHAR, permItem));
        }
        sql.append(" and dtl.fpermitemid in (").append(inStr).append(")");

        // Duplicate detail rows for the same item collapse into one entry in the returned set.
        return DB.query(DBRoute.permission, sql.toString(), paramList.toArray(), new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                Set<String> result = new HashSet<>(16);
                 while (rs.next()) {
                     String permItemId = rs.getString("permitemid");
                     result.add(permItemId);
                 }
                return result;
            }
        });
    }
    
    /**
     * 判断业务单元方案下是否所有虚拟管理员都绑定了联系方式：手机号或邮箱
     * @param adminSchemeId
     * @return boolean
     */
    public static boolean isAllVirAdminBindedContact(Long adminSchemeId) {
        // A null or 0 scheme id is treated as having no virtual admins and returns false.
        if (null != adminSchemeId && 0L != adminSchemeId) {
            Set<Long> userIdSet = new HashSet<>(8);
            StringBuilder sql = new StringBuilder();
            sql.append("select a.fuserid from t_perm_useradmintag a ");
            // The entry's admin type is compared both as is and with a trailing space appended,
            // matching tags stored in either form.
            sql.append(" inner join t_perm_adminschemeentry b on (a.fadmintag = b.fadmintype || '' or a.fadmintag = b.fadmintype || ' ') ");
            sql.append(" where b.fid = ? ");
            
            DB.query(DBRoute.permission, sql.toString(), new Object[] { adminSchemeId }, new ResultSetHandler<Void>() {
                @Override
                public Void handle(ResultSet rs) throws SQLException {
                    while(rs.next()) {
                        userIdSet.add(rs.getLong("fuserid"));
                    }
                    return null;
                }
            });
            
            logger.debug("AdminSchemeHelper_isAllVirAdminBindedContact:adminScheme_userId:" + userIdSet);
            
            // A scheme with no tagged users gives false, not true, so the check only passes when
            // at least one virtual admin exists.
            if (CollectionUtils.isEmpty(userIdSet)) {
                // 业务单元方案下没有虚拟管理员
                return false;
            }
            
            // Loads phone and email for the tagged users in the request's language; an empty
            // result also gives false.
            List<User> userInfoByIds = UserHelper.getUserInfoByIds(userIdSet, RequestContext.get().getLang().toString());
            logger.debug("AdminSchemeHelper_isAllVirAdminBindedContact, userInfoByIds:{}",
                CollectionUtils.isEmpty(userInfoByIds) ? "" : JSON.toJSONString(userInfoByIds));
            if (CollectionUtils.isEmpty(userInfoByIds)) {
                // 不存在该用户
                return false;
            }
            
            // Looks for any user whose trimmed phone and trimmed email are both empty; e.g. a user
            // with only an email passes, one with neither fails the whole scheme.
            Optional<User> first = userInfoByIds.stream().filter(
                x -> StringUtils.isEmpty(x.getFphone().trim()) && StringUtils.isEmpty(x.getFemail().trim())).findFirst();

            if (first.isPresent()) {
                return false;
            }
            
            return true;
        } else {
            return false;
        }
    }

    /**
     * 查询基础服务云、业务支撑服务云、系统服务云和平台云(数据中心、研发中心、部署中心、运维中心)下所有已发布的应用
     * @param returnNum 是否返回应用标识，否：返回应用号
     * @param includeSpecificApp 是否包含指定应用
     * @return String 其内存放的为应用的Id，如下" '97TKO6TDPGMT','83FT3NC+ES-J' "返回，基础服务云，业务支撑服务云
     */
    public static String queryAllSysAppSqlStr(boolean returnNum, boolean includeSpecificApp) {
        // Delegates with includeExt false, so extension apps are never added through this
        // overload.
        return queryAllSysAppSqlStr(returnNum, includeSpecificApp, false);
    }
    
    public static String queryAllSysAppSqlStr(boolean returnNum, boolean includeSpecificApp, boolean includeExt) {
        // Goes through the thread-cached lookup, so repeated calls in one request reuse the list.
        List<String> allSysAppList = queryAllSysApp(returnNum, includeSpecificApp, includeExt);
        if (allSysAppList == null || allSysAppList.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for(String appUniqueId : allSysAppList) {
            // Empty ids are skipped so the output never contains an empty quoted value.
            if (StringUtils.isEmpty(appUniqueId)) {
                continue;
            }
            
            if(sb.length() != 0) {
                sb.append(",");
            }
            // Each id is wrapped in single quotes and separated by commas, e.g. [a, b] gives
            // 'a','b', ready to drop into an SQL in-list.
            sb.append("'").append(appUniqueId).append("'");
        }
        
        return sb.toString();
    }
    
    
    /**
     * 查询基础服务云、业务支撑服务云、系统服务云和平台云(数据中心、研发中心、部署中心、运维中心)下所有已发布的应用
     * @param returnNum 是否返回应用标识，否：返回应用号
     * @param includeSpecificApp 是否包含指定应用
     * @return String 其内存放的为应用的Id，如下" '97TKO6TDPGMT','83FT3NC+ES-J' "返回，基础服务云，业务支撑服务云，系统服务云，平台云
     */
    public static String queryAllSysAppStr(boolean returnNum, boolean includeSpecificApp) {
        
        // Calls the uncached two-argument lookup and joins the ids with commas without quotes,
        // unlike queryAllSysAppSqlStr.
        List<String> queryAllSysApp = AdminSchemeHelper.queryAllSysApp(returnNum,includeSpecificApp);
        
        String finalAppStr = String.join(",", queryAllSysApp);
        
        return finalAppStr;
    }
    
    /**
     * 查询基础服务云、业务支撑服务云、系统服务云和平台云(数据中心、研发中心、部署中心、运维中心)下所有已发布的应用
     * @param returnNum 是否返回应用标识，否：返回应用号
     * @param includeSpecificApp 是否包含指定应用
     * @return List<String> 其内存放的为应用的Id，如下" '97TKO6TDPGMT','83FT3NC+ES-J' "返回，基础服务云，业务支撑服务云
     */
    public static List<String> queryAllSysApp(boolean returnNum, boolean includeSpecificApp) {
        List<String> finalList = new ArrayList<>(8);
        
        List<String> appInSysServCloud = new ArrayList<>(8);
        
        /* 系统服务云的代码为 83bfebc800000bac */
        try {
            // Reads apps from the app cache filtered by a fixed cloud id and type "0", fetching
            // both id and number so either form can be returned.
            Map<Object, DynamicObject> appMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp","id, number",
                    new QFilter[] { new QFilter("bizcloud", "=", "83bfebc800000bac"), new QFilter("type", "=", "0") });
            if (appMap != null && !appMap.isEmpty()) {
                for (DynamicObject appObj : appMap.values()) {
                    if (returnNum) {
                        appInSysServCloud.add(appObj.getString("number"));
                    } else {
                        appInSysServCloud.add(appObj.getString("id"));
                    }
                }
            }
        } catch (Exception e) {
            // On any failure the empty list is returned, so the fixed apps added below are left
            // out as well.
            logger.warn(e);
            return finalList;
        }

        // Cloud apps come first, then the fixed list from getSysAppInBaseServCloud; the result is
        // a list and may repeat an app found in both.
        finalList.addAll(appInSysServCloud);
        
        List<String> appInBaseServCloud = getSysAppInBaseServCloud(returnNum, includeSpecificApp);
        finalList.addAll(appInBaseServCloud);
        
        return finalList;
    }
    

    /**
     * 查询基础服务云、业务支撑服务云、系统服务云和平台云(数据中心、研发中心、部署中心、运维中心)下所有已发布的应用
     * @param returnNum 是否返回应用标识，否：返回应用号
     * @param includeSpecificApp 是否包含指定应用
     * @param includeExt 是否包含扩展应用
     * @return List<String> 其内存放的为应用的Id，如下" '97TKO6TDPGMT','83FT3NC+ES-J' "返回，基础服务云，业务支撑服务云
     */
    public static List<String> queryAllSysApp(boolean returnNum, boolean includeSpecificApp, boolean includeExt) {
        
        // The key combines the prefix, account id and all three flags, so each flag combination is
        // cached separately per account within the thread.
        String key =
            String.format("%s%s%s%s%s", KEY_PREFIX_QUER_ALL_SYS_Y, RequestContext.get().getAccountId(), returnNum, includeSpecificApp, includeExt);
        
        // ThreadCache runs the supplier only when the key is absent; wrapping the list in a map
        // lets a null list be cached as an empty map, in which case the get below returns null.
        Map<String, List<String>> threadCacheMap = (Map<String, List<String>>)ThreadCache.get(key, () -> {
            Map<String, List<String>> map = new HashMap<>(8);
            
            List<String> list = queryAllSysAppPri(returnNum, includeSpecificApp, includeExt);
            
            if (null == list) {
                return map;
            }
            
            map.put(KEY_PREFIX_QUER_ALL_SYS_Y, list);
            return map;
        });
        return threadCacheMap.get(KEY_PREFIX_QUER_ALL_SYS_Y);
    }
    
    private static List<String> queryAllSysAppPri(boolean returnNum, boolean includeSpecificApp, boolean includeExt) {
        // Starts from the uncached two-argument lookup, which never returns null.
        List<String> finalList = queryAllSysApp(returnNum, includeSpecificApp);
        // Extension apps are added only in id mode; in number mode the base list is returned even
        // when includeExt is true.
        if (returnNum) {
            // 返回应用标识时不补充扩展应用，直接返回
            return finalList;
        }
        if (includeExt) {
            if (finalList != null && !finalList.isEmpty()) {
                // Maps each original app id to its extension app ids; a null or empty map leaves
                // the list untouched, duplicates included.
                Map<String, Set<String>> ori2ExtAppIdMap = AppHelper.getOri2ExtAppIdMap(new HashSet<>(finalList));
                Set<String> finalSet = new HashSet<>(finalList);
                if (ori2ExtAppIdMap != null && !ori2ExtAppIdMap.isEmpty()) {
                    for (String appId : finalList) {
                        if (StringUtils.isEmpty(appId)) {
                            continue;
                        }
                        Set<String> extAppIds = ori2ExtAppIdMap.get(appId);
                        if (extAppIds == null || extAppIds.isEmpty()) {
                            continue;
                        }
                        // Merging into a set removes duplicates, but the rebuilt list then follows
                        // HashSet order rather than the original order.
                        finalSet.addAll(extAppIds);
                    }
                    finalList = new ArrayList<>(finalSet);
                }
            }

        }
        
        return finalList;
    }
    
    
    /**
     * 获取业务支撑服务云的应用
     * @param returnNum 是否返回应用标识，否：返回应用号
     * @param includeSpecificApp 是否包含指定应用
     */
    public static List<String> getSysAppInBaseServCloud(boolean returnNum, boolean includeSpecificApp){
        
        List<String> list = new ArrayList<>();
        
        // Both branches list the same apps in the same positions, one by app number and one by app
        // id, so the flag chooses the form of identifier.
        if(returnNum){// 返回应用标识，即appNum
            list.add("base");
            list.add("secm");
            list.add("cts");
            list.add("customize");
            // 云平台应用，产品应用
            if (includeSpecificApp) {
                //bos平台应用
                list.add("basedata");
                //EMC上云应用
                list.add("ladder");
            }
        }else {
            list.add("83bfebc8000037ac");// bos
            list.add("0XWTKVOQW+ML");// secm
            list.add("18XR3MJ0W0ET");// cts
            list.add("3CB4=UTSOT52");// customize
            // 云平台应用，产品应用
            if (includeSpecificApp) {
                // bos平台应用
                list.add("0efa1992000000ac");
                // EMC上云应用
                list.add("15=QTSHP67U2");
            }
        }
        
        return list;
    }
    
    /**
     * 获取对应的虚拟管理员权限信息，获取到的权限信息为最外层业务单元下所拥的权限信息
     * 
     * @param adminType
     * @param mustQueryFunpermSet 是否必须查询出功能权限点Set。true:查询出来；
     * @return AdmGrpHasPermResp
     */
    public static AdmGrpHasPermResp getVirtualAdminPerm(AdminType adminType, boolean mustQueryFunpermSet) {
        
        // Cached per thread for each account, admin type and flag, so one request reads the scheme
        // detail at most once per combination.
        String key = String.format("%s%s%s%s", KEY_PREFIX_GET_VIR_Y, RequestContext.get().getAccountId(), adminType.toString(), mustQueryFunpermSet);
        
        // As in queryAllSysApp, the single-entry map lets an empty result be cached without
        // running the query again.
        Map<String, AdmGrpHasPermResp> threadCacheMap = (Map<String, AdmGrpHasPermResp>)ThreadCache.get(key, () -> {
            Map<String, AdmGrpHasPermResp> map = new HashMap<>(8);
            
            AdmGrpHasPermResp admGrpHasPermResp = getVirtualAdminPermPri(adminType, mustQueryFunpermSet);
            
            if (null == admGrpHasPermResp) {
                return map;
            }
            
            map.put(KEY_PREFIX_GET_VIR_Y, admGrpHasPermResp);
            return map;
        });
        
        return threadCacheMap.get(KEY_PREFIX_GET_VIR_Y);
    }
    
    /**
     * 获取对应的虚拟管理员权限信息，获取到的权限信息为最外层业务单元下所拥的权限信息
     */
    private static AdmGrpHasPermResp getVirtualAdminPermPri(AdminType adminType, boolean mustQueryFunpermSet) {
        
        AdmGrpHasPermResp resp = new AdmGrpHasPermResp();
        
        boolean superAdminStrategy = PermCommonUtil.isSuperAdminStrategy();
        
        // Stays empty when mustQueryFunpermSet is false, so callers that skip the query get an
        // empty set, not null.
        Set<AdmGrpFunperm> funpermSet = new HashSet<AdmGrpFunperm>(8);

        if (mustQueryFunpermSet) {
            // Reads every detail row of the enabled scheme for this admin type, across all apps
            // and entities.
            StringBuilder sql = new StringBuilder();
            sql.append(" select dtl.fbizappid, dtl.fentitynum, dtl.fpermitemid from t_perm_adminscheme ads");
            sql.append(" inner join t_perm_adminschemeentry ent on ads.fid = ent.fid");
            sql.append(" inner join t_perm_adminschemedetail dtl on ent.fentryid = dtl.fentryid");
            sql.append(" where ads.fenable = '1'");
            sql.append(" and ent.fadmintype = ? ");
            
            DB.query(DBRoute.permission, sql.toString(),
                    new Object[] { Long.valueOf(adminType.toString()) }, new ResultSetHandler<Void>() {
                        @Override
                        public Void handle(ResultSet rs) throws SQLException {
                            AdmGrpFunperm one = null;
                            while (rs.next()) {
                                // Only the app id, entity number and permission item id are
                                // filled; every other constructor argument is null.
                                one = new AdmGrpFunperm(null, null, null, null, rs.getString("fbizappid"), null, null,
                                rs.getString("fentitynum"), null, rs.getString("fpermitemid"), null, null);
                                funpermSet.add(one);
                            }
                            return null;
                        }
                    });
        }
        
        resp.setFunpermSet(funpermSet);
        // The strategy does not change the set; it only marks that every function permission is
        // granted, and both branches return the same response object.
        if (superAdminStrategy) {
            // 超级管理员策略下拥有所有功能权限
            resp.setHasAllFunperm(true);
            return resp;
        }
        
        return resp;
    }
    
    /**
     * 获取用户绑定的管理员类型
     * @return Map<String, Set<Long>>  key:管理员类型(去除首尾空格后)
     *                                           ，value: 用户Id Set
     */
    private static Map<String, Set<Long>> getAdminTagUserIdSetMap(){
        
        // Built on each call from every row of perm_useradmintags; nothing is cached.
        Map<String, Set<Long>> adminTagUserIdSetMap = new HashMap<String, Set<Long>>(8);
        
        try (DataSet ds2 = QueryServiceHelper.queryDataSet("AdminSchemeHelper.getAdminTagUserIdSetMap",
                "perm_useradmintags", "admintag, user", null, "")) {
            while (ds2.hasNext()) {
                Row row = ds2.next();
                String admintag = row.getString("admintag");
                
                // Rows with an empty tag are skipped, so such users never appear under any tag.
                if (StringUtils.isEmpty(admintag)) {
                    continue;
                }
                
                Long userId = row.getLong("user");
                // Trimming makes "3" and "3 " share one key, so users tagged in either form end up
                // in one set.
                adminTagUserIdSetMap.computeIfAbsent(admintag.trim(), k ->new HashSet<Long>(8)).add(userId);
            }
        }
        
        return adminTagUserIdSetMap;
    }
    
    /**
     * 查询当前方案下，管理员类型对应的用户集合Map
     * 
     * @param adminTagTypeSet 管理员类型Set，传入null，说明查询该方案下所有管理员类型对应的用户信息
     * @param entNumSet 业务实体标识Set，传入null，说明查询该方案所有业务实体对应的管理员类型的用户集合信息
     * @param adminSchemeId 方案标识
     * @return Map<Long, User> Key:用户Id，value:用户信息。
     */
    public static Map<Long, User> getUserMapOfCurSchemTag(Set<String> adminTagTypeSet, Set<String> entNumSet, Long adminSchemeId) {
        
        List<Object> paramList = new ArrayList<Object>(6);
        
        Map<String, Set<Long>> adminTagUserIdSetMap = AdminSchemeHelper.getAdminTagUserIdSetMap();
        
        StringBuilder sql1 = new StringBuilder();
        sql1.append("select a.fadmintype ");
        sql1.append(" from t_perm_adminschemeentry a ");
        
        // Null means the enabled scheme; with none enabled, 0 is used and the query finds no
        // entries.
        Long enableAdminSchemeId = null == adminSchemeId ? AdminSchemeHelper.getCurEnableSchemeId() : adminSchemeId;

        // For this one scheme id the detail join is omitted, so all of its entries are read and
        // entNumSet has no effect.
        if (586817719983145984L != enableAdminSchemeId.longValue()) {
            sql1.append(" join t_perm_adminschemedetail b on a.fentryid = b.fentryid ");
        }
        
        sql1.append(" where a.fid = ? ");
        // The scheme id is bound first, matching the order of the where clause, before any entity
        // numbers appended by wrapInParam.
        paramList.add(enableAdminSchemeId);

        if (586817719983145984L != enableAdminSchemeId.longValue()) {
            if (null != entNumSet && !entNumSet.isEmpty()) {
                String inStr = SqlUtil.wrapInParam(entNumSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);
                // The entity in-list is added only when wrapInParam returns non-empty text.
                if (StringUtils.isNotEmpty(inStr)) {
                    sql1.append(" and b.fentitynum in (").append(inStr).append(") ");
                }
            }
        }
        
        Set<Long> userIdSet = new HashSet<Long>(8);
        
        // The join can repeat an admin type once per matching detail row; the user set below
        // absorbs the repeats.
        try (DataSet ds1 = DB.queryDataSet("AdminSchemeHelper.getUserMapOfCurSchemTag",
                DBRoute.permission, sql1.toString(), paramList.toArray(new Object[paramList.size()]))) {
            while (ds1.hasNext()) {
                Row row = ds1.next();
                String fadmintype = row.getString("fadmintype");
                
                if (StringUtils.isEmpty(fadmintype)) {
                    continue;
                }
                
                String fadmintypeTrim = fadmintype.trim();
                
                // Stored types are trimmed before the lookup and the filter, matching the trimmed
                // keys of getAdminTagUserIdSetMap.
                Set<Long> uIdSet = adminTagUserIdSetMap.get(fadmintypeTrim);
                
                if (null != uIdSet && !uIdSet.isEmpty()) {
                    // A null or empty adminTagTypeSet accepts every type; otherwise only listed
                    // trimmed types add their users.
                    if (null != adminTagTypeSet && !adminTagTypeSet.isEmpty()) {
                        if (adminTagTypeSet.contains(fadmintypeTrim)) {
                            userIdSet.addAll(uIdSet);
                        }
                    } else {
                        userIdSet.addAll(uIdSet);
                    }
                }
            }
        }
        
        if (null != userIdSet && !userIdSet.isEmpty()) {
            // Ends with a map from user id to user info in the request's language, or an empty map
            // when no user matched.
            return UserHelper.getUserInfoMapByIds(userIdSet, RequestContext.get().getLang().name());
        } else {
            return new HashMap<Long, User>(0);
        }
    }
    
    /**
     * 根据方案绑定的管理员类型set，批量更新管理员用户的启用状态
     * 
     * @param adminTagTypeSet 管理员类型Set，传入null，说明查询该方案下所有管理员类型对应的用户信息
     * @param enableStr 启用属性
     * @param adminSchemeId 方案标识
     */
    public static void updateUserEnableStatus(Set<String> adminTagTypeSet, String enableStr, Long adminSchemeId) {
        
        // Passes null for entities, so all entries of the scheme count and only adminTagTypeSet
        // narrows which types' users are updated.
        Map<Long, User> userMapOfCurSchemTag = AdminSchemeHelper.getUserMapOfCurSchemTag(adminTagTypeSet, null, adminSchemeId);
        
        if (null == userMapOfCurSchemTag || userMapOfCurSchemTag.isEmpty()) {
            return;
        }
        
        Set<Long> userIdSet = userMapOfCurSchemTag.keySet();
        
        if (null != userIdSet && !userIdSet.isEmpty()) {
            
            List<Object> paramList = new ArrayList<Object>(6);
            
            StringBuilder sql = new StringBuilder();
            // The enable value is the first parameter, so it is added before wrapInParam appends
            // the user ids for the in-list.
            sql.append("update t_sec_user set fenable = ? where 1=1 ");
            
            paramList.add(enableStr);
            
            String inStr = SqlUtil.wrapInParam(userIdSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);
            if (StringUtils.isNotEmpty(inStr)) {
                sql.append(" and fid in (").append(inStr).append(") ");
            }
            
            // Runs on the base-data route, where the user table lives, while the user lookup above
            // reads the permission route.
            DB.execute(DBRoute.basedata, sql.toString(), paramList.toArray(new Object[paramList.size()]));
        }
    }
    
    /**
     * 为方案中尚无顶级管理员组的管理员类型生成对应的顶级管理员组及成员
     * @param adminschemeId 
     */
    public static void initTopAdminGroup(Long adminschemeId) {
        
        boolean enableOldAdmin = PermCommonUtil.hasEnableOldAdmin();
        
        // Nothing is generated in old-admin mode or without a scheme id.
        if (enableOldAdmin || null == adminschemeId || Objects.equals(0L, adminschemeId)) {
            // 启用了旧管理员模式 || 业务单元方案标识为空
            return;
        }
        
        Set<String> adminTypeSet = new HashSet<>(8);
        
        // Collects the admin types listed in the scheme's entries as strings.
        try (DataSet ds = QueryServiceHelper.queryDataSet("AdminSchemeHelper.initTopAdminGroup",
                "perm_adminscheme", "entryentity.admintype", 
                new QFilter[] {new QFilter("id", "=", adminschemeId)}, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                adminTypeSet.add(row.getString("entryentity.admintype"));
            }
            
        }
        
        if (null == adminTypeSet || adminTypeSet.isEmpty()) {
            return;
        }
        
        Set<String> admGrpAdminTypeSet = new HashSet<>(8);
        // Finds which of those types already have a level-1 group in the scheme; the types are
        // turned into Integers for the filter, so each must be numeric.
        DataSet dataSet = QueryServiceHelper
                .queryDataSet("AdminSchemeHelper.initTopAdminGroup", "perm_admingroup", "admintype",
                        new QFilter[] {new QFilter("adminscheme", "=", adminschemeId), 
                                new QFilter("admintype", "in", adminTypeSet.stream().map(x -> Integer.valueOf(x)).collect(Collectors.toSet())),
                                new QFilter("level", "=", 1) }, null)
                .distinct();
        try (DataSet ds2 = dataSet) {
            while (ds2.hasNext()) {
                Row row = ds2.next();
                admGrpAdminTypeSet.add(row.getString("admintype"));
            }
        }
        
        // The Guava view holds the scheme types still lacking a top-level group; only these get a
        // new group.
        Sets.SetView<String> difference = Sets.difference(adminTypeSet, admGrpAdminTypeSet);
        
        if (null == difference || difference.isEmpty()) {
            return;
        }
        
        Map<String, Set<Long>> adminTagUserIdSetMap = AdminSchemeHelper.getAdminTagUserIdSetMap();
        
        // User info is fetched in one batch for every tagged user, plus ids 1, 2 and 3.
        Set<Long> userIds = adminTagUserIdSetMap.values().stream().flatMap(x -> x.stream()).collect(Collectors.toSet());
        userIds.add(1L);
        userIds.add(2L);
        userIds.add(3L);
        
        RequestContext requestContext = RequestContext.get();
        
        String langStr = requestContext.getLang().name();
        
        Map<Long, User> userInfoMap = UserHelper.getUserInfoMapByIds(userIds, langStr,true);
        
        List<DynamicObject> dynList = new ArrayList<>(10);
        
        Map<Long, Set<Long>> admGrpUserIdMap = new HashMap<Long, Set<Long>>(8);
        
        // One id is reserved per missing type; idx advances only when a group is built, so ids are
        // used in order and any surplus stays unused.
        long[] newAdgFidArr = DB.genLongIds("t_perm_admingroup", difference.size());
        
        int idx = 0;
        
        Date curTime = new Date();
        long currUserId = requestContext.getCurrUserId();
        String fz = ConstantsHelper.getFz();
        
        // Types without tagged users are skipped and get no group.
        for (String adminType : difference) {
            
            Set<Long> userIdSet = adminTagUserIdSetMap.get(adminType);
            
            if (null == userIdSet || userIdSet.isEmpty()) {
                continue;
            }
            
            DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("perm_admingroup");
            long fid = newAdgFidArr[idx];
            dyn.set("id", fid);
            dyn.set("masterid", fid);
            
            // The number is the current time to the millisecond followed by idx, and the same
            // value is used as the long number of a root node.
            String fnumber = getFnumber(idx); 
            
            dyn.set("number", fnumber);
            dyn.set("level", 1);
            dyn.set("longnumber", fnumber);
            dyn.set("isleaf", "1"); // 是叶子节点
            dyn.set("parent", 0L); // 无父节点
            dyn.set("enable", "1"); // 启用
            dyn.set("status", "C");// 状态正常

            dyn.set("creator", currUserId);
            dyn.set("createtime", curTime);
            
            dyn.set("modifier", currUserId);
            dyn.set("modifytime", curTime);

            Long adminTypeL = Long.valueOf(adminType);
            
            // The admin type value is used as a user id here, so the group name comes from the
            // virtual user with that id.
            User adminTypeVirtualUser = userInfoMap.get(adminTypeL);
            
            LocaleString localeString = new LocaleString(langStr, new LocaleString(adminTypeVirtualUser.getFtruename() + fz));
            // For a non-English session the English name falls back from en_US to GLang to zh_CN,
            // then gets " group" appended.
            if (!Objects.equals(langStr, "en_US")) {
                OrmLocaleValue ftruenameLv = adminTypeVirtualUser.getFtruenameLv();
                // en_US
                String ftruename_enUS = ftruenameLv.get("en_US");
                // GLang
                String ftruename_GLang = ftruenameLv.get("GLang");
                // zh_CN
                String ftruename_zh_CN = ftruenameLv.get("zh_CN");
                String ftruename = StringUtils.isEmpty(ftruename_enUS) ? (StringUtils.isEmpty(ftruename_GLang) ? ftruename_zh_CN : ftruename_GLang) : ftruename_enUS;
                
                localeString.put("en_US", ftruename + " group");
            }
            
            dyn.set("name", localeString);
            
            dyn.set("adminscheme", adminschemeId);
            dyn.set("admintype", Integer.valueOf(adminType));
            
            dynList.add(dyn);
            
            // Takes the first user of the tag's HashSet, so which tagged user joins is not fixed
            // when several share a tag.
            User user = userInfoMap.get(userIdSet.stream().findFirst().get());
            Long userId = user.getFid();
            // The group gets that user and the virtual user with the type's id; if both are the
            // same id, the set keeps one.
            admGrpUserIdMap.computeIfAbsent(fid, k ->new HashSet<Long>(8)).add(userId);
            admGrpUserIdMap.computeIfAbsent(fid, k ->new HashSet<Long>(8)).add(adminTypeL);
            
            idx++;
        }
        
        // Groups are saved before the membership rows below, which point at the new group ids.
        if (dynList.size() > 0) {
            SaveServiceHelper.save(dynList.toArray(new DynamicObject[dynList.size()]));
        }
        
        List<DynamicObject> ugDynList = new ArrayList<>(10);
        
        if (null != admGrpUserIdMap && !admGrpUserIdMap.isEmpty()) {
            // One perm_useradmingroup row is created for each user of each new group, and all rows
            // are saved in one batch.
            for (Map.Entry<Long, Set<Long>> admGrpUserId : admGrpUserIdMap.entrySet()) {
                Set<Long> value = admGrpUserId.getValue();
                for (Long uid : value) {
                    DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("perm_useradmingroup");
                    dyn.set("user", uid);
                    dyn.set("usergroup", admGrpUserId.getKey());
                    
                    ugDynList.add(dyn);
                }
            }
            
            if (ugDynList.size() > 0) {
                SaveServiceHelper.save(ugDynList.toArray(new DynamicObject[ugDynList.size()]));
            }
        }
    }

    private static String getFnumber(int i) {
        // The pattern gives a 17-digit timestamp, to which the index is appended, e.g. index 2
        // adds a final "2".
        DateTimeFormatter fmTime = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
        LocalDateTime now = LocalDateTime.now();
        return now.format(fmTime) + i;
    }

    /**
     * 获取含有明细的业务单元方案分录Id Set
     * 
     * @return Set<Long>
     */
    public static Set<Long> getNotOneBigSchemeEntryIdSet() {
        
        StringBuilder sb = new StringBuilder();
        // Counts detail rows per scheme entry across all schemes, enabled or not.
        sb.append("select b.fentryid, count(*) num from t_perm_adminscheme a ");
        sb.append(" inner join t_perm_adminschemeentry b on b.fid = a.fid ");
        // Because of the inner join, only entries with at least one detail row appear, each with a
        // count of 1 or more.
        sb.append(" inner join t_perm_adminschemedetail c on c.fentryid  = b.fentryid ");
        sb.append(" group by b.fentryid ");
        
        return DB.query(DBRoute.basedata, sb.toString(), new ResultSetHandler<Set<Long>>() {
            
            @Override
            public Set<Long> handle(ResultSet rs) throws Exception {
                
                Set<Long> fentryIdSet = new HashSet<>(8);
                
                while(rs.next()) {
                    int num = rs.getInt("num");
                    
                    // For an entry with 3 detail rows num is 3 and its id is kept; since every row
                    // returned has num of at least 1, every returned entry is included.
                    if (num > 0) {
                        fentryIdSet.add(rs.getLong("fentryid"));
                    }
                }
                
                return fentryIdSet;
            }
        });
    }
    
}
