/*
 * Works out what an administrator user may reach: business apps, menus to hide, whether a function
 * permission is held, the org range and the app range. Most paths read a per-user cache entry,
 * stored under CacheMrg's admin-group-user type, holding a JSON map whose "group" value is itself
 * a JSON set of admin group ids. getAdminHasPermAppIds(Long, AdminType) is the only method here
 * that fills that entry from the database. The other readers treat a miss or "{}" as "no groups",
 * so they see groups only after that entry has been written. A group whose own setting is empty is
 * replaced by its nearest ancestor with one, stopping before level 1, and an empty result falls
 * back to the virtual admin configuration for the admin type. When the old admin model is enabled,
 * the group logic is bypassed in favour of the virtual admin or the perm_admin records.
 */
package kd.bos.permission.cache;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.helper.AdminDomainHelper;
import kd.bos.permission.cache.helper.AdminGroupHelper;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class AdminPermCache {

    private static final Log logger = LogFactory.getLog(AdminPermCache.class);

    /**
     * App id for which getAdminNoPermMenuIds hides three fixed admin-related menus from every
     * admin id other than 10.
     */
    public static final String APPID_BASE  = "83bfebc8000037ac";
    /**
     * One of the three cloud ids returned by getAdminGroupChargeClouds.
     */
    public static final String SYSCLOUDID    = "83bfebc800000bac";
    public static final String HRCLOUDID    = "0PEIU203SX4Y";
    /**
     * Admin type code passed to the isAdminUser checks to ask whether a user is a super
     * administrator. It is the same text the cache loader writes as "adminRootType" for a level-1
     * group.
     */
    public static final String ADMINTYPE_SUPERADMIN = "10";
    /**
     * Entity number for which checkAdminPermItem grants access at once, before any binding or
     * group lookup.
     */
    public static final String ENTITY_ADMIN = "perm_admin_edit";

    /**
     * Passes a null parameter map, so enableOldAdmin is resolved through PermCommonUtil instead of
     * being supplied by the caller.
     */
    @Deprecated
    public static List<String> getHasPermAppIds(Long pUserID) {
        return getHasPermAppIds(pUserID, null);
    }

    /**
     * 获取用户具有权限的业务应用
     *
     * @param pUserID
     * @param paramMap 可包含 key-enableOldAdmin 是否启用旧管理模型
     * @return
     */
    public static List<String> getHasPermAppIds(Long pUserID , Map<String, Object> paramMap) {
        // Only the user whose id equals this value gets the extra app id appended near the end of
        // the method.
        Long administratorUserId = 1L;
        PermissionService permService = (PermissionService) ServiceFactory.getService(PermissionService.class);
        // 不是管理员用户
        if (!permService.isAdminUserWithParaMap(pUserID,"",paramMap))
            return new ArrayList<>();

        // 判断管理员类型
        AdminType adminType = AdminUserCache.getAdminTypeWithParaMap(String.valueOf(pUserID), paramMap);
        // Both checks must agree. The service must report an admin, and the cached admin type must
        // be non-null and not NotAdmin; otherwise an empty list comes back.
        if (adminType == null || adminType == AdminType.NotAdmin) {
            return new ArrayList<>();
        }

        List<String> hasPermAppIds = new ArrayList<String>(100);
        // A value under "enableOldAdmin" in paramMap wins over the PermCommonUtil lookup, so a
        // caller can work it out once for many calls. The cast means the value must be a Boolean.
        boolean enableOldAdmin = null != paramMap && null != paramMap.get("enableOldAdmin") ? (boolean) paramMap.get("enableOldAdmin") : PermCommonUtil.hasEnableOldAdmin(paramMap);

        //未启用旧管理模型时，按管理员组计算
        if (!enableOldAdmin)
        {
            // The second service call, with type "10", separates super administrators, who get the
            // virtual admin apps, from group-based administrators.
            if (permService.isAdminUserWithParaMap(pUserID, ADMINTYPE_SUPERADMIN, paramMap)) {
                // 超级管理员走虚拟管理员
                hasPermAppIds = getVirtualAdminHasPermAppIds(adminType);
            } else {
                // 其他管理员
                hasPermAppIds = getAdminHasPermAppIds(pUserID, adminType);
            }
        }
        else
            hasPermAppIds = getVirtualAdminHasPermAppIds(adminType);

        // 系统管理员用户额外追加应用
        if (pUserID.equals(administratorUserId)) {
            // Appended without a contains check, unlike the id below, so it is added even if a
            // query already returned it.
            hasPermAppIds.add("3CW96DYJ=WK3");
        }

        // Every admin who reaches this point gets this app id, and the contains check keeps it to
        // a single copy.
        if (!hasPermAppIds.contains("L+YYPU4WNDE")) {
            hasPermAppIds.add("L+YYPU4WNDE");
        }
        return hasPermAppIds;
    }

    /**
     * 获取用户具有权限的业务应用
     *
     * @param userId
     * @param adminType
     * @return
     */
    public static List<String> getAdminHasPermAppIds(Long userId, AdminType adminType) {

        // The cache type key shared by every method here that reads or writes the per-user admin
        // group entry.
        String type = CacheMrg.getType4AdminGroupUser();
        List<String> hasPermAppIds = new ArrayList<String>(100);

        //1 获取管理员的管理员组
        String adminInfoStr = CacheMrg.getCache(type, userId + "");
        Set<Long> userAdminGroupIds;
        // An entry of "{}" is treated like a miss here: the query runs again and rewrites the
        // entry. The read-only methods elsewhere take "{}" to mean "no groups".
        if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equals(adminInfoStr)) {
            Map<String, String> adminInfo = (Map<String, String>) SerializationUtils.fromJsonString(adminInfoStr, Map.class);
            // The "group" value is a JSON string nested inside the outer JSON map, so it needs a
            // second parse.
            userAdminGroupIds = (Set<Long>) SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
        } else {
            // 缓存未命中时查询用户所在的管理员组并写入缓存；不存在管理员组时也缓存'{}'
            String newSql = " SELECT uap.fuserid, uap.fadmingroupid, ug.flevel, ug.fadmintype FROM t_perm_useradmingroup uap  " +
                    "INNER JOIN t_perm_admingroup ug ON uap.fadmingroupid = ug.fid  " +
                    "INNER JOIN t_perm_adminscheme sch ON sch.fid = ug.fadminscheme  " +
                    "WHERE uap.fuserid = ? AND sch.fenable = '1' ORDER BY ug.flevel ";
            // Only groups whose admin scheme is enabled are joined, and rows are ordered by level
            // so the shallowest group comes first.
            userAdminGroupIds = DB.query(DBRoute.permission, newSql, new Object[]{userId}, new ResultSetHandler<Set<Long>>() {

                @Override
                public Set<Long> handle(ResultSet rs) throws SQLException {
                    Map<String, String> adminInfo = new HashMap<>(16);
                    Set<String> userIds = new HashSet<>(16);
                    Set<Long> adminGroupIds = new HashSet<>(16);
                    String adminRootType;
                    String userID = "";
                    // Every row has the same user id, because the query filters on one user. Each
                    // row adds its group id, but only the first row passes the userIds check and
                    // sets the type fields. For example, rows (group 5, level 2, type X) and
                    // (group 9, level 3, type Y) give group {5,9}, adminRootType "20" and
                    // adminType X.
                    while (rs.next()) {
                        userID = rs.getString("FUSERID");
                        Long adminGroupId = rs.getLong("FADMINGROUPID");
                        adminGroupIds.add(adminGroupId);

                        if (userIds.contains(userID)) {
                            continue;
                        }
                        userIds.add(userID);

                        // A level-1 group is recorded as root type "10", and any deeper level as
                        // "20".
                        if (rs.getLong("FLEVEL") == 1L) {
                            adminRootType = "10";
                        } else {
                            adminRootType = "20";
                        }

                        String adminType = rs.getString("FADMINTYPE");
                        adminInfo.put("adminRootType", adminRootType);
                        adminInfo.put("adminType", adminType);
                    }
                    // With no rows, "group" is left out and the map is empty. The empty map is
                    // what gets cached, and the empty group set is returned, so the loop below
                    // does nothing.
                    if (adminGroupIds.size() > 0) {
                        adminInfo.put("group", SerializationUtils.toJsonString(adminGroupIds));
                    }
                    // The cache is written inside the handler, before the result is returned, so a
                    // later read by the other methods sees this user's groups.
                    CacheMrg.putCache(type, userId + "", SerializationUtils.toJsonString(adminInfo));
                    return adminGroupIds;
                }
            });
        }
        // The set removes duplicate app ids when several groups, or the virtual fallback, return
        // the same app.
        Set<String> appIds = new HashSet<String>(100);
        for (Long adminGroupId : userAdminGroupIds) {

            // 管理员组对应的业务应用
            Set<String> adminGroupIdBizAppIds = null;

            // isdomain and domain_id are read once from the starting group. The walk below keeps
            // comparing the parents it reaches against these starting values.
            DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup", "id,parent,level, isdomain, domain_id");
            //若管理组不存在，则直接跳过
            if(adminGroup == null){
                continue;
            }
            long level = adminGroup.getLong("level");
            long parentId = adminGroup.getLong("parent.id");
            Boolean isdomain = adminGroup.getBoolean("isdomain");
            long domainId = adminGroup.getLong("domain_id");
            // 当应用范围为空时, 自动递归到该级的上一级管理员组，根节点不参与
            while (level > 1 && CollectionUtils.isEmpty(adminGroupIdBizAppIds)) {

                // Queries the group loaded last. After each failed step this is the parent, so the
                // walk climbs one level per pass until a non-empty app set turns up or level 1 is
                // reached.
                adminGroupIdBizAppIds = getEntityAdminHasPermAppIds(adminGroup.getLong("id"));
                if (CollectionUtils.isEmpty(adminGroupIdBizAppIds)) {
                    // The walk moves to the parent. Level and parent id are replaced, but isdomain
                    // and domainId still describe the starting group.
                    adminGroup = BusinessDataServiceHelper.loadSingleFromCache(parentId, "perm_admingroup", "id,parent,level, isdomain, domain_id");
                    level = adminGroup.getLong("level");
                    parentId = adminGroup.getLong("parent.id");

                    // 由域内管理员组递归到域之外时，取域的应用范围
                    Boolean p_isdomain = adminGroup.getBoolean("isdomain");
                    // A domain group that climbs to a parent outside any domain takes its domain's
                    // app range plus the virtual admin apps. That set is non-empty whenever the
                    // virtual admin has apps, so it normally ends the walk. For example, a domain
                    // group at level 3 with no function permission whose parent is not a domain
                    // group gets the domain apps at the first step up.
                    if(null != isdomain && isdomain && (null == p_isdomain ||  !p_isdomain ) ){
                        Set<Long> set = new HashSet<>(1);
                        set.add(domainId);
                        Map<Long, Set<String>> domainIdAppIdSetMap = AdminDomainHelper.getDomainIdAppIdSetMap(set);
                        // A domain with no entry in the map yields a new empty set, which then
                        // holds only the virtual admin apps.
                        adminGroupIdBizAppIds = null == domainIdAppIdSetMap.get(domainId) ? new HashSet<>(0) : domainIdAppIdSetMap.get(domainId);
                        //追加虚拟管理员的应用
                        adminGroupIdBizAppIds.addAll(getVirtualAdminHasPermAppIds(adminType));
                    }
                }
            }

            // A group at level 1 never enters the walk, so its set stays null and it always takes
            // the virtual admin apps from the else branch.
            if (!CollectionUtils.isEmpty(adminGroupIdBizAppIds)) {
                appIds.addAll(adminGroupIdBizAppIds);
            } else {
                appIds.addAll(getVirtualAdminHasPermAppIds(adminType));
            }
        }
        // hasPermAppIds is still the empty list created at the top, so this always copies the
        // collected app ids, in the set's iteration order.
        if (CollectionUtils.isEmpty(hasPermAppIds)) {
            hasPermAppIds.addAll(appIds);

        }
        return hasPermAppIds;
    }

    /**
     * 获取用户具有权限的业务应用
     * @param userId
     * @return
     */
    public static List<String> getAdminHasPermAppIds(Long userId)
    {
        // Reads the admin type from the user cache without a parameter map. Null or NotAdmin gives
        // an empty list before any group lookup.
        AdminType adminType = AdminUserCache.getAdminType(userId.toString());

        //不是 管理员用户
        if(adminType == null || adminType == AdminType.NotAdmin )
        {
            return new ArrayList<>();
        }

        return getAdminHasPermAppIds(userId, adminType);
    }

    /**
     * 获取管理员组功能权限所在的业务应用
     *
     * @param adminGroupId
     * @return
     */
    private static Set<String> getEntityAdminHasPermAppIds(Long adminGroupId) {
        StringBuilder sql = new StringBuilder();
        // Distinct app ids of the group's own function-permission rows, read through
        // DBRoute.basedata. The other queries on this table in this class use DBRoute.permission.
        sql.append(" select distinct fappid from t_perm_admingroupfunperm where fusergroupid = ? ");
        return DB.query(DBRoute.basedata, sql.toString(), new Object[]{adminGroupId}, new ResultSetHandler<Set<String>>() {

            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                Set<String> set = new HashSet<String>(100);
                String appId;
                while (rs.next()) {
                    appId = rs.getString("fappid");
                    set.add(appId);
                }
                return set;
            }
        });
    }

    /**
     * 获取虚拟管理员的权限
     *
     * @param adminType
     * @return
     */
    private static List<String> getVirtualAdminHasPermAppIds(AdminType adminType) {
        //若采用超管全拥有策略，则直接获取系统云下的所有应用
        boolean superAdminStrategy = PermCommonUtil.isSuperAdminStrategy();
        // Under the super-admin-owns-all strategy, the admin type is ignored and the full
        // system-cloud app list from AdminSchemeHelper is returned.
        if (superAdminStrategy)
            return AdminSchemeHelper.queryAllSysApp(false, true);
        // Only schemes with fenable = '1' count. The app ids come from the detail rows under the
        // scheme entries for the given admin type.
        StringBuilder sql = new StringBuilder("select distinct dtl.fbizappid from t_perm_adminscheme ads ")
                .append(" inner join t_perm_adminschemeentry ent on (ads.fid = ent.fid) ")
                .append(" inner join t_perm_adminschemedetail dtl on(ent.fentryid = dtl.fentryid) ")
                .append(" where ads.fenable = '1' and ent.fadmintype = ? ");
        // Long.parseLong needs the AdminType's string form to be numeric, otherwise it throws
        // NumberFormatException. Callers check for null and NotAdmin before calling.
        return DB.query(DBRoute.basedata, sql.toString(), new Object[]{new SqlParameter(":fadmintype", java.sql.Types.BIGINT, Long.parseLong(adminType.toString()))}, new ResultSetHandler<List<String>>() {

            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> list = new ArrayList<String>(200);
                String appId;
                while (rs.next()) {
                    appId = rs.getString("fbizappid");
                    list.add(appId);
                }
                return list;
            }
        });
    }

    /**
     * Passes a null parameter map. The full overload then replaces it with an empty map, so every
     * setting is looked up through helper calls.
     */
    @Deprecated
    public static List<String> getAdminNoPermMenuIds(Long adminId, String appId) {
        return getAdminNoPermMenuIds(adminId, appId, null);
    }

    /**
     * 获取管理员无权限的菜单集合
     *
     * @param adminId
     * @param appId
     * @param paramMap isSuperAdminStrategy -- 是否超管策略
     *                 adminType -- 管理员类型
     *                 enableOldAdmin -- 是否启用旧管理模型
     *                 appIdMenuRuntimeListMap -- 应用编码对应的菜单
     *                 isAdmintype -- 是否管理员
     *                 isSuperAdmin -- 是否超级管理员
     * @return
     */
    @Deprecated
    public static List<String> getAdminNoPermMenuIds(Long adminId, String appId, Map<String, Object> paramMap) {


        boolean isSuperAdminStrategy = false;
        if(null == paramMap)
        {
            // From here on paramMap is never null, and an empty map makes paramMapIsEmpty true
            // further down.
            paramMap = new HashMap<>(8);
        }

        // 超管策略
        isSuperAdminStrategy = null == paramMap.get("isSuperAdminStrategy") ? PermCommonUtil.isSuperAdminStrategy() : (boolean) paramMap.get("isSuperAdminStrategy");

        List<String> noPermMenuIds = new ArrayList<String>(100);

        boolean isAdmintype = false;
        //非内置管理员时屏蔽特定菜单
        if (!adminId.equals(10L)) {
            if (APPID_BASE.equals(appId)) {
                List<String> cosmicMenus = new ArrayList<String>(10);
                cosmicMenus.add(PermCommonUtil.MENUID_VIRTUAL_ADMIN);
                cosmicMenus.add(PermCommonUtil.MENUID_ADMINTYPE);
                cosmicMenus.add(PermCommonUtil.MENUID_ADMIN_PERM);
                noPermMenuIds.addAll(cosmicMenus);
            } else if ("0XWTKVOQW+ML".equals(appId)) {
                List<String> cosmicMenus = new ArrayList<String>(10);
                cosmicMenus.add("0Z=XT1146SQH");
                cosmicMenus.add("0Z=YK8U6WG1=");
                cosmicMenus.add("0Z=YKU9=29GP");

                noPermMenuIds.addAll(cosmicMenus);
            }
        }

        //管理员类型，优先使用传参
        AdminType adminType = null == paramMap.get("adminType") ? PermissionServiceHelper.getAdminType(adminId) : (AdminType) paramMap.get("adminType");

        //不是 管理员用户
        if (adminType == null || adminType == AdminType.NotAdmin) {
            // Returns null rather than an empty list for a non-admin, so callers must tell "not an
            // admin" apart from "nothing hidden".
            return null;
        }
        // The app number keys the unpublished-menu lookup and both menu list lookups below.
        String appNum = AppMetadataCache.getAppNumberById(appId);
        AppHelper.getMetaAppInfo(appNum);

        // Apps outside the system cloud and outside the admin domain also give null, so no menu of
        // those apps is hidden by this method.
        if (!PermCommonUtil.isInSysCloud(appId) && !PermCommonUtil.isAdminDomainApp(appId)) {
            return null;
        }

        // Holds permission keys of the form appId + entityNum + permItemId, joined with no
        // separator. This matches the SQL || concatenation in the two entity queries and the
        // checkPermKey built in the menu loop.
        Set<String> hasPermEntityNums = new HashSet<String>(10);

        boolean enableOldAdmin = null != paramMap && null != paramMap.get("enableOldAdmin") ? (boolean)paramMap.get("enableOldAdmin") : PermCommonUtil.hasEnableOldAdmin(paramMap);
        if (!enableOldAdmin)
        {
            // A miss or "{}" leaves hasPermEntityNums empty. Every menu bound to a permission item
            // is then hidden, because no key can match.
            String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), adminId + "");
            if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equals(adminInfoStr)) {
                Map<String, String> adminInfo = (Map<String, String>) SerializationUtils.fromJsonString(adminInfoStr, Map.class);
                Set<Long> adminGroupIds = (Set<Long>) SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
                for (Long adminGroupId : adminGroupIds) {
                    Set<String> adminGroupHasPermEntity = new HashSet<String>(100);
                    DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup", "id, parent, level, isdomain, domain_id");
                    // currentGroupId follows the group whose rows are queried, so each failed step
                    // re-queries the parent rather than the starting group.
                    long currentGroupId = adminGroupId;
                    long level = adminGroup.getLong("level");
                    long parent = adminGroup.getLong("parent.id");
                    Boolean isdomain = adminGroup.getBoolean("isdomain");
                    long domainId = adminGroup.getLong("domain_id");
                    // A level-1 group skips the walk and goes straight to the fallback below.
                    while (level > 1 && CollectionUtils.isEmpty(adminGroupHasPermEntity)) {
                        adminGroupHasPermEntity = getEntityAdminHasPermEntity(currentGroupId);
                        if (CollectionUtils.isEmpty(adminGroupHasPermEntity)) {
                            adminGroup = BusinessDataServiceHelper.loadSingleFromCache(parent, "perm_admingroup", "id, parent, level, isdomain, domain_id");
                            currentGroupId = parent;
                            level = adminGroup.getLong("level");
                            parent = adminGroup.getLong("parent.id");


                            Long adminGroupPkId = adminGroup.getLong("id");
                            // 由域内管理员组递归到域之外时，取域的功能权限
                            Boolean p_isdomain = adminGroup.getBoolean("isdomain");
                            // Boolean.TRUE.equals treats a null isdomain on the starting group as
                            // "not a domain".
                            if(Boolean.TRUE.equals(isdomain) && (null == p_isdomain ||  !p_isdomain ) ){
                                Set<Long> set = new HashSet<>(1);
                                set.add(domainId);

                                // The bean carries the id of the parent reached, which is outside
                                // the domain, and is passed with the domain id to
                                // AdminDomainHelper.
                                AdmGroup adminGroupBean = new AdmGroup(adminGroupPkId, null, null);

                                Map<Long, Set<AdmGrpFunperm>> domainIdAdmGrpFunpermSetMap = AdminDomainHelper.getDomainIdAdmGrpFunpermSetMap(set, adminGroupBean);

                                Set<AdmGrpFunperm> admGrpFunPermBeanSet = domainIdAdmGrpFunpermSetMap.get(domainId);
                                Set<String> domainAdminGrpFunPermStrSet = new HashSet<>(8);
                                // Each domain function permission is turned into the same
                                // concatenated key used by the SQL queries. For example, app "A",
                                // entity "bill" and item "P" give "AbillP".
                                if(admGrpFunPermBeanSet != null && !admGrpFunPermBeanSet.isEmpty()){
                                    for(AdmGrpFunperm admGrpFunpermBean : admGrpFunPermBeanSet){
                                        String tempAppId = admGrpFunpermBean.getAppId();
                                        String entNum = admGrpFunpermBean.getEntNum();
                                        String permItemId = admGrpFunpermBean.getPermItemId();
                                        domainAdminGrpFunPermStrSet.add(tempAppId + entNum + permItemId);
                                    }
                                }
                                adminGroupHasPermEntity = domainAdminGrpFunPermStrSet;
                                // The virtual admin keys are merged in so that a domain group also
                                // holds what the virtual admin of its type holds.
                                adminGroupHasPermEntity.addAll(getVirtualAdminHasPermEntity(adminType.toString()));
                            }
                        }
                    }
                    if (!CollectionUtils.isEmpty(adminGroupHasPermEntity) ) {
                        hasPermEntityNums.addAll(adminGroupHasPermEntity);
                    } else {
                        //超管全拥有策略下仅屏蔽未发布的菜单，否则走虚拟管理员
                        if (isSuperAdminStrategy && PermCommonUtil.isInSysCloud(appId)) {
                            List<String> notPublishedMenuId = PermCommonUtil.getNotPublishedMenuIdByAppNum(appNum);
                            noPermMenuIds.addAll(notPublishedMenuId);
                            return noPermMenuIds;
                        }
                        // Outside the strategy, a group whose walk found nothing falls back to the
                        // virtual admin keys for the admin type.
                        hasPermEntityNums.addAll(getVirtualAdminHasPermEntity(adminType.toString()));
                    }
                }
            }
        } else {
            //超管全拥有策略下仅屏蔽未发布的菜单，否则走虚拟管理员
            if (isSuperAdminStrategy) {
                List<String> notPublishedMenuId = PermCommonUtil.getNotPublishedMenuIdByAppNum(appNum);
                noPermMenuIds.addAll(notPublishedMenuId);
                return noPermMenuIds;
            }
            hasPermEntityNums = getVirtualAdminHasPermEntity(adminType.toString());
        }

        // A caller can pass the menus already loaded for each app number, which skips the metadata
        // cache lookup for this app.
        Map<String, List<AppMenuInfo>> appIdMenuRuntimeListMap = null == paramMap.get("appIdMenuRuntimeListMap") ? new HashMap<>(0) : (Map<String, List<AppMenuInfo>>)paramMap.get("appIdMenuRuntimeListMap");
        List<AppMenuInfo> menuList = null == appIdMenuRuntimeListMap.get(appNum) ? AppMetadataCache.getAppMenusInfoByAppId(appNum) : appIdMenuRuntimeListMap.get(appNum);

        // An app with no menus returns an empty list, and this discards the fixed menu ids
        // collected at the top.
        if (menuList == null || menuList.size() == 0)
            return new ArrayList<>();
        List<String> allMenuFormNums = PermCommonUtil.getFormNumFromMenuMeta(menuList);

        //菜单中绑定了功能权限的单据及其权限项
        Map<String, Set<String>> entityPermItemMap = new HashMap<>(8);
        // entityPermItemMap starts empty and is passed in with the form list. The loop then reads
        // it by entity number to find the permission items bound to each entity.
        List<String> hasBindingPermForms = PermCommonUtil.getHasBindPermFormNums(allMenuFormNums, entityPermItemMap, paramMap);

        // With a null or empty paramMap, the admin checks in the loop go through
        // PermissionServiceHelper. A non-empty map must carry Boolean values under both
        // "isAdmintype" and "isSuperAdmin", or unboxing fails.
        boolean paramMapIsEmpty = CollectionUtils.isEmpty(paramMap);
        // Maps each bound entity to the app id used to build its permission key, which can differ
        // from the menu's app.
        Map<String, String> checkPermEntityAppMap = PermCommonUtil.getCheckPermEntityAppMapNew(appId, hasBindingPermForms, paramMap);

        for (AppMenuInfo appMenuInfo : menuList) {

            String formNum = appMenuInfo.getFormId();
            String menuId = appMenuInfo.getId();

            //无表单的菜单，跳过
            if (StringUtils.isEmpty(formNum))
                continue;
            //在单据结构找不到对应的单据
            String entityNum = PermCommonUtil.getEntityNumByFormNum(formNum);
            // A form that resolves to no entity number is skipped. Such a menu is never hidden by
            // the permission check and never checked for superAdminOnlyUse.
            if (entityNum == null)
                continue;

            //菜单参数
            Map<String, Object> paramInfo = new HashMap<>(16);
            String paramName = appMenuInfo.getParams();
            if (StringUtils.isNotEmpty(paramName)) {
                // Menu parameters are a JSON object. Only the two superAdminOnlyUse flags are
                // read, and they are compared as the string "true".
                paramInfo = (Map<String, Object>) SerializationUtils.fromJsonString(paramName, Map.class);
            }
            String superAdminOnlyUse = (String) paramInfo.get("superAdminOnlyUse");
            String superAdminOnlyUseExcSuperUser = (String) paramInfo.get("superAdminOnlyUseExcSuperUser");

            // Both admin checks are repeated for each menu, although they depend only on adminId
            // and paramMap.
            isAdmintype = paramMapIsEmpty ? PermissionServiceHelper.isAdminUser(adminId, AdminType.Administrator) : (boolean) paramMap.get("isAdmintype");
            boolean issuperadmintype = paramMapIsEmpty ? PermissionServiceHelper.isAdminUser(adminId, ADMINTYPE_SUPERADMIN) : (boolean) paramMap.get("isSuperAdmin");

            // A flagged menu is hidden unless the user is both a super administrator and of the
            // Administrator type. For example, an Administrator who is not a super admin loses it.
            // The loop does not continue here, so the same menu id can be added again by the
            // permission check.
            if (("true".equals(superAdminOnlyUse) || "true".equals(superAdminOnlyUseExcSuperUser))
                    && (!issuperadmintype || !isAdmintype)) {
                noPermMenuIds.add(menuId);
            }

            // 不需要权限
            if (!hasBindingPermForms.contains(entityNum))
                continue;

            //未指定权限项时，按参数类型取默认权限项
            String permItemId = appMenuInfo.getPermission();
            String parameterType = appMenuInfo.getParamType();
            // A menu without its own permission item gets a default by parameter type. List,
            // report, form and any unknown type share one default id, while bill and base-data
            // parameters use the other.
            if (StringUtils.isEmpty(permItemId)) {
                if ("ListShowParameter".equalsIgnoreCase(parameterType) || "ReportShowParameter".equalsIgnoreCase(parameterType)
                        || "FormShowParameter".equalsIgnoreCase(parameterType))
                    permItemId = "47150e89000000ac";
                else if ("BillShowParameter".equalsIgnoreCase(parameterType) || "BaseShowParameter".equalsIgnoreCase(parameterType))
                    permItemId = "47156aff000000ac";
                else
                    permItemId = "47150e89000000ac";
            }

            // 是否有权限
            Set<String> bindingPermItemIds = entityPermItemMap.get(entityNum);
            // An entity that is bound but has no recorded items leaves the menu visible.
            if (CollectionUtils.isEmpty(bindingPermItemIds)) {
                continue;
            }

            // Only a menu whose item is among the entity's bound items is checked. If its key is
            // missing from hasPermEntityNums, the menu is hidden.
            if (bindingPermItemIds.contains(permItemId)) {
                String checkPermAppId = checkPermEntityAppMap.get(entityNum);
                // If the map has no app for this entity, string concatenation puts the text "null"
                // in front, and that key will not match a stored key unless one was built the same
                // way.
                String checkPermKey = checkPermAppId + entityNum + permItemId;
                if (!hasPermEntityNums.contains(checkPermKey)) {
                    noPermMenuIds.add(menuId);
                }
            }
        }
        // This menu id is never reported as hidden on this return path. removeAll drops every
        // occurrence.
        noPermMenuIds.removeAll(Collections.singleton(PermCommonUtil.MENUID_ADMIN));

        return noPermMenuIds;
    }

    /**
     * 获取普通管理员标准业务单据管理权限
     *
     * @param adminGroupId
     * @return
     */
    @Deprecated
    private static Set<String> getEntityAdminHasPermEntity(Long adminGroupId) {
        // Each row is appId, entity number and permission item joined by SQL || with no separator,
        // so the keys match those built in the menu loop.
        String sql = " SELECT DISTINCT fappid||fentitynum||fpermitemid as res FROM t_perm_admingroupfunperm WHERE fusergroupid = " + adminGroupId;
        Set<String> hasPermEntityNums = DB.query(DBRoute.permission, sql, new ResultSetHandler<Set<String>>() {

            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                Set<String> entity = new HashSet<String>(200);
                String entityNum;
                while (rs.next()) {
                    entityNum = rs.getString("res");
                    entity.add(entityNum);
                }
                return entity;
            }
        });
        return hasPermEntityNums;
    }

    /**
     * 获取虚拟管理员的单据权限
     *
     * @param adminType
     */
    @Deprecated
    private static Set<String> getVirtualAdminHasPermEntity(String adminType) {
        // The same key format as the group query, built from the detail rows of enabled schemes
        // for the admin type.
        String sql = new StringBuffer("select distinct dtl.fbizappid||dtl.fentitynum||dtl.fpermitemid as res from t_perm_adminscheme ads ")
                .append(" inner join t_perm_adminschemeentry ent on (ads.fid = ent.fid) ")
                .append(" inner join t_perm_adminschemedetail dtl on(ent.fentryid = dtl.fentryid) ")
                .append(" where ads.fenable = '1' ").append(" and ent.fadmintype = ? ").toString();
        // Long.valueOf needs the admin type's string form to be numeric. getAdminNoPermMenuIds and
        // getAdminFunPermInfoWithoutDim pass AdminType.toString().
        Set<String> hasPermEntityNums = DB.query(DBRoute.basedata, sql, new Object[]{new SqlParameter(":fadmintype", java.sql.Types.BIGINT, Long.valueOf(adminType))}, new ResultSetHandler<Set<String>>() {

            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                Set<String> list = new HashSet<String>(200);
                String res;
                while (rs.next()) {
                    res = rs.getString("res");
                    list.add(res);
                }
                return list;
            }
        });
        return hasPermEntityNums;
    }

    /**
     * 获取是否存在权限,仅检测B行为权限
     * 1. adminId 管理员 Id
     * 2. appId  应用 Id
     * 3. entityNum 表单类型 Id
     *
     * @param adminId
     * @param appId
     * @param entityNum
     * @return
     */
    @Deprecated
    public static boolean checkAdminPerm(Long adminId, String appId, String entityNum) {
        // A null permItemId skips the binding pre-check in the overload, so the decision rests on
        // the app checks and checkAdminPermItem.
        return checkAdminPerm(adminId, appId, entityNum, null);
    }

    public static boolean checkAdminPerm(Long adminId, String appId, String entityNum, String permItemId) {
        // The app id may be replaced by the one that owns the permission check for this entity,
        // and every later step uses the replaced id.
        appId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
        //不为管理员
        if (!PermissionServiceHelper.isAdminUser(adminId)) {
            return false;
        }
        //是否需要检测权限
        if (StringUtils.isNotEmpty(permItemId)) {
            // If the entity does not bind this item, permission is granted at once, before any app
            // or group check.
            boolean isBindingPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum, permItemId);
            if (!isBindingPerm) {
                return true;
            }
        }

        //应用不存在或查询异常时无权限
        try {
            String appNum = AppMetadataCache.getAppNumberById(appId);
            if (appNum == null)
                return false;

            //应用编码数据缺失
            AppInfo appInfo = AppHelper.getMetaAppInfo(appNum);
            if (appInfo == null)
                return false;
        }catch (Exception e)
        {
            return false;
        }

        // Only system-cloud or admin-domain apps go on to the item check, and every other app is
        // denied.
        if (!PermCommonUtil.isInSysCloud(appId) && !PermCommonUtil.isAdminDomainApp(appId)) {
            return false;
        }

        // The item check runs only for an admin user with a known app in the system cloud or admin
        // domain.
        return checkAdminPermItem(adminId, appId, entityNum, permItemId);
    }

    public static boolean checkAdminPermItem(Long adminId, String appId, String entityNum, String permItemId) {

        //管理员编辑单据无需校验B权限,默认具有权限
        if (ENTITY_ADMIN.equals(entityNum))
            return true;

        // An entity without any bound function permission needs no check, so access is granted.
        boolean isBinding = PermCommonUtil.hasBindingFunctionPerm(entityNum);
        //不需要校验B权限
        if (!isBinding)
            return true;


        // The admin type is needed only by the virtual admin checks, which are reached through the
        // old model or through a group whose walk finds no rows.
        AdminType adminType = PermissionServiceHelper.getAdminType(adminId);

        boolean enableOldAdmin = PermCommonUtil.hasEnableOldAdmin();
        //未启用旧管理模型时，按管理员组校验
        if (!enableOldAdmin) {
            // Under the group model, the first group that grants the item decides. A user with no
            // cached groups gets false, with no virtual admin fallback.
            String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), adminId + "");
            if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equals(adminInfoStr)) {
                Map<String, String> adminInfo = (Map<String, String>) SerializationUtils.fromJsonString(adminInfoStr, Map.class);
                Set<Long> adminGroupIds = (Set<Long>) SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
                for (Long adminGroupId : adminGroupIds) {
                    Boolean adminGroupHasPermItem = checkAdminGroupHasPermItem(adminGroupId, appId, entityNum, permItemId, adminType);
                    // Boolean.TRUE.equals handles a null result from the group check as a denial.
                    if (Boolean.TRUE.equals(adminGroupHasPermItem)) {
                        return adminGroupHasPermItem;
                    }
                }
            }
            return false;
        } else {

            // Without a permission item, an empty set is passed to
            // AdminSchemeHelper.checkVirtualAdminPerm.
            Set<String> permItemSet = StringUtils.isEmpty(permItemId) ? new HashSet<>(1) : new HashSet<>(Collections.singletonList(permItemId));

            return AdminSchemeHelper.checkVirtualAdminPerm(adminType, appId, entityNum, permItemSet);
        }
    }

    @Deprecated
    public static Set<String> getAdminGroupChargeClouds() {
        // Returns a new fixed set of three cloud ids on each call.
        Set<String> cloudIds = new HashSet<String>(4);
        cloudIds.add(SYSCLOUDID);
        cloudIds.add("0QLCSO6KKZC9");
        cloudIds.add(HRCLOUDID);
        return cloudIds;
    }

    /**
     * 判断某个管理员组是否有权限
     *
     * @param adminGroupId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @param adminType
     */
    public static Boolean checkAdminGroupHasPermItem(Long adminGroupId, String appId, String entityNum, String permItemId, AdminType adminType) {

        int entityAdminGroupPermNum = 0;
        DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup", "id, parent, level");
        long currentGroupId = adminGroupId;
        // A level-1 group skips the walk, so its count stays 0 and the decision goes to the
        // virtual admin scheme.
        long level = adminGroup.getLong("level");
        long parent = adminGroup.getLong("parent.id");
        // 当管理员权限配置计数为0时，自动递归到该级的上一级管理员
        while (level > 1) {
            // The walk stops at the first group with any function-permission row, even rows for
            // other apps or entities. Such a group is then judged on its own rows, and the virtual
            // fallback is not used. For example, a group holding only rows for entity X is denied
            // entity Y.
            entityAdminGroupPermNum = countEntityAdminGroupPerm(currentGroupId);
            if (entityAdminGroupPermNum != 0) {
                break;
            }
            adminGroup = BusinessDataServiceHelper.loadSingleFromCache(parent, "perm_admingroup", "id, parent, level");
            currentGroupId = parent;
            level = adminGroup.getLong("level");
            parent = adminGroup.getLong("parent.id");
        }
        if (entityAdminGroupPermNum == 0) {
            Set<String> permItemSet = StringUtils.isEmpty(permItemId) ? new HashSet<>(1) : new HashSet<>(Collections.singletonList(permItemId));
            return AdminSchemeHelper.checkVirtualAdminPerm(adminType, appId, entityNum, permItemSet);
        }
        // The exact app, entity and item match is checked on the group where the walk stopped,
        // which may be an ancestor of the starting group.
        boolean entityAdminPerm = checkEntityAdminPerm(currentGroupId, appId, entityNum, permItemId);
        if (entityAdminPerm) {
            return entityAdminPerm;
        }
        return Boolean.FALSE;
    }

    /**
     * 检测管理员组是否关联了对应的B权限
     *
     * @param adminGroupId 管理组
     * @param appId        应用
     * @param entityNum    单据
     * @param permItemId   权限项
     */
    private static boolean checkEntityAdminPerm(Long adminGroupId, String appId, String entityNum, String permItemId) {
        String sql = " SELECT count(0) cnt FROM t_perm_admingroupfunperm WHERE fusergroupid = ? AND fappid = ? AND fentitynum = ? AND fpermitemid = ? ";
        Boolean exists = DB.query(DBRoute.permission, sql, new Object[]{
                new SqlParameter(":fusergroupid", Types.BIGINT, adminGroupId), new SqlParameter(":fappid", Types.VARCHAR, appId),
                new SqlParameter(":fentitynum", Types.VARCHAR, entityNum), new SqlParameter(":fpermitemid", Types.VARCHAR, permItemId)}, new ResultSetHandler<Boolean>() {

            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                int count;
                if (rs.next()) {
                    count = rs.getInt("cnt");
                    // A count of one or more means the group holds this exact app, entity and item
                    // combination.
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
     * 查询管理员组关联的B权限数目
     *
     * @param adminGroupId 管理组内码
     */
    public static int countEntityAdminGroupPerm(Long adminGroupId) {
        // Counts every function-permission row of the group, whatever the app or entity, so any
        // row at all stops the ancestor walk in checkAdminGroupHasPermItem.
        String sql = " SELECT count(0) cnt FROM t_perm_admingroupfunperm WHERE fusergroupid = " + adminGroupId;
        int count = DB.query(DBRoute.permission, sql, new ResultSetHandler<Integer>() {

            @Override
            public Integer handle(ResultSet rs) throws SQLException {
                int count = 0;
                if (rs.next()) {
                    count = rs.getInt("cnt");
                }
                return count;
            }
        });
        return count;
    }

    /**
     * 获取虚拟管理员是否具有对应的权限
     *
     * @param adminType
     */
    @Deprecated
    public static boolean checkVirtualAdminPerm(AdminType adminType, String appId, String entityNum) {
        // Passes a null permission item set and delegates the whole check to AdminSchemeHelper.
        return AdminSchemeHelper.checkVirtualAdminPerm(adminType, appId, entityNum, null);
    }

    /**
     * 获取管理员所在管理员组的附加成员
     *
     * @param userId
     * @return
     */
    public static List<Long> getAdminExtraUser(Long userId) {

        Set<Long> adminGroupExtraUsers = new HashSet<Long>(100);
        // A user with no cached groups gets an empty list, with no query run.
        String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), userId + "");
        if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equals(adminInfoStr)) {
            Map<String, String> adminInfo = (Map<String, String>) SerializationUtils.fromJsonString(adminInfoStr, Map.class);
            Set<Long> adminGroupIds = (Set<Long>) SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
            // The group ids are written straight into an IN list. For example, groups {3, 7} give
            // "IN (3,7," and the trailing comma is removed before the closing parenthesis.
            StringBuilder sql = new StringBuilder().append(" SELECT fuserid FROM t_perm_admingroupadduser WHERE fusergroupid IN (");
            for (Long adminGroupId : adminGroupIds)
                sql.append(adminGroupId).append(',');
            sql.deleteCharAt(sql.length() - 1);
            sql.append(')');
            Set<Long> adminGroupExtraUser = DB.query(DBRoute.permission, sql.toString(), new ResultSetHandler<Set<Long>>() {

                @Override
                public Set<Long> handle(ResultSet rs) throws Exception {
                    Set<Long> userIds = new HashSet<>(100);
                    while (rs.next()) {
                        Long userId = rs.getLong("fuserid");
                        userIds.add(userId);
                    }
                    return userIds;
                }
            });
            adminGroupExtraUsers.addAll(adminGroupExtraUser);
        }
        // The set removes duplicates when a user is an extra member of several groups. List order
        // follows the set's iteration order.
        return new ArrayList<Long>(adminGroupExtraUsers);
    }

    /**
     * 获取用户管理范围（部门或业务单元）
     *
     * @param userId
     * @param viewType
     * @return <是否拥有全部范围，有权限的内码>
     */
    public static HasPermOrgResult getAdminChargeOrgRange(Long userId, String viewType) {

        Map<String, Object> paraMap = new HashMap<>(8);
        // 传入配置，避免后续多次重复查
        paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());

        return getAdminChargeOrgRangeWithParaMap(userId, viewType, paraMap);
    }

    public static HasPermOrgResult getAdminChargeOrgRangeWithParaMap(Long userId, String viewType, Map<String, Object> paraMap) {

        //超级管理员拥有全部范围
        if (AdminUserCache.isAdminUserWithParaMap(userId.toString(), ADMINTYPE_SUPERADMIN, paraMap)) {
            return new HasPermOrgResultImpl(true, new ArrayList<>(1));
        }

        //2 判断 管理员组的组织范围（人员或业务单元）是否在管理范围内
        String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), userId + "");
        // Each way of finding no groups gives the no-range flag with an empty list: a missing or
        // "{}" entry, an empty map, a missing "group" value or an empty id set.
        if (StringUtils.isEmpty(adminInfoStr) || "{}".equals(adminInfoStr)) {
            return new HasPermOrgResultImpl(false, new ArrayList<>(1));
        }

        Map<String, String> adminInfo = (Map<String, String>) SerializationUtils.fromJsonString(adminInfoStr, Map.class);
        if (null == adminInfo || adminInfo.isEmpty()) {
            return new HasPermOrgResultImpl(false, new ArrayList<>(1));
        }
        String group = adminInfo.get("group");
        if (StringUtils.isEmpty(group)) {
            return new HasPermOrgResultImpl(false, new ArrayList<>(1));
        }
        Set<Long> adminGroupIds = (Set<Long>) SerializationUtils.fromJsonString(group, Set.class);
        if (null == adminGroupIds || adminGroupIds.isEmpty()) {
            return new HasPermOrgResultImpl(false, new ArrayList<>(1));
        }

        // The user's groups are extended with all their ancestors, so the batched range lookup
        // below covers every group the parent walk can reach.
        Set<Long> admGroupSetOfUser = new HashSet<>(adminGroupIds.size());
        admGroupSetOfUser.addAll(adminGroupIds);
        // The group map is used for every lookup of level and parent. A group id missing from it
        // throws a KDBizException, both here and in the recursion.
        Map<Long, AdmGroup> DBAdmGroupMap = AdminGroupHelper.getAdmGroupInfoMap(null);
        for (Long groupId : adminGroupIds) {
            appendAdmGroupSetOfUser(admGroupSetOfUser, groupId, DBAdmGroupMap);
        }

        Set<Long> finalOrgRangeSet = new HashSet<>(128);
        // One batched lookup gives the ranges for all the collected groups, keyed by group id, so
        // the walk below runs without per-group queries.
        Map<Long, Set<Long>> bizunitOrOrgRangeMap = AdminGroupHelper.getBizunitOrOrgRangeMap(viewType, admGroupSetOfUser);

        for (Long adminGroupId : adminGroupIds) {

            Set<Long> adminOrgRange = new HashSet<>(100);
            AdmGroup adminGroup = DBAdmGroupMap.get(adminGroupId);
            if (null == adminGroup) {
                // A cached group id missing from the group map is treated as corrupt data and
                // stops the whole call with an exception.
                throw new KDBizException("admingroup：[" + adminGroupId + "] not exists，please check data correctness。");
            }
            long currentGroupId = adminGroupId;
            //从2级开始递归，取第一个不为空的范围
            Integer level = adminGroup.getLevel();
            long parent = adminGroup.getParent();
            // The walk climbs from the group toward the root and stops before level 1, taking the
            // first non-empty range it meets.
            while (level > 1 && CollectionUtils.isEmpty(adminOrgRange)) {
                adminOrgRange = bizunitOrOrgRangeMap.get(currentGroupId);

                //权限范围不为空，退出循环
                if (!CollectionUtils.isEmpty(adminOrgRange)) {
                    break;
                }
                //取上级管理组
                adminGroup = DBAdmGroupMap.get(parent);
                if (null == adminGroup) {
                    throw new KDBizException("admingroup：[" + adminGroupId + "] not exists，please check data correctness。");
                }
                currentGroupId = parent;
                level = adminGroup.getLevel();
                parent = adminGroup.getParent();
            }
            //当最顶级的管理员的业务单元没有填写时，默认全都有权限
            if (CollectionUtils.isEmpty(adminOrgRange)) {
                // One group with no range, including any level-1 group that never enters the walk,
                // gives the whole-range result for the user, whatever the other groups hold. For
                // example, groups A with range {100} and B at level 1 give the all-range flag.
                return new HasPermOrgResultImpl(true, new ArrayList<>(1));
            }

            finalOrgRangeSet.addAll(adminOrgRange);

        }
        // The result is the union of all the groups' ranges, with the all-range flag false.
        return new HasPermOrgResultImpl(false, new ArrayList<>(finalOrgRangeSet));
    }

    /**
     * 递归追加管理员组的所有上级管理员组
     *
     * @param admGroupSetOfUser
     * @param groupId
     * @param DBAdmGroupMap
     */
    private static void appendAdmGroupSetOfUser(Set<Long> admGroupSetOfUser, Long groupId,
                                                Map<Long, AdmGroup> DBAdmGroupMap) {

        // Climbs from groupId to the root, adding each parent id. A parent id of 0 marks the top
        // and is not added. A group missing from the map, or a group whose level is null, throws a
        // KDBizException.
        AdmGroup admGroup = DBAdmGroupMap.get(groupId);
        if (null == admGroup) {
            throw new KDBizException("admingroup：[" + groupId + "] not exists，please check data correctness。");
        }
        Integer level = admGroup.getLevel();
        if (null == level) {
            throw new KDBizException("admingroup：[" + groupId + "] level is null，please check data correctness。");
        }
        Long parentId = admGroup.getParent();
        if (Objects.equals(parentId, 0L)) {
            return;
        }
        admGroupSetOfUser.add(parentId);
        appendAdmGroupSetOfUser(admGroupSetOfUser, parentId, DBAdmGroupMap);
    }

    /**
     * 查询管理员组关联的管理范围
     *
     * @param adminGroupId 管理组内码
     * @param viewType     数据权限维度
     */
    private static Set<Long> getEntityAdminGroupOrgRange(Long adminGroupId, String viewType) {
        // A viewType of "01" reads the org table, and any other value reads the business-unit
        // table.
        String table = null;
        if ("01".equals(viewType))
            table = "t_perm_admingrouporg";

        else
            table = "t_perm_admingroupbizunit";
        String adminOrgRange = " SELECT forgid FROM " + table + " WHERE fusergroupid = " + adminGroupId;
        return DB.query(DBRoute.permission, adminOrgRange, new ResultSetHandler<Set<Long>>() {

            @Override
            public Set<Long> handle(ResultSet rs) throws Exception {
                Set<Long> appRange = new HashSet<>(100);
                while (rs.next()) {
                    Long orgId = rs.getLong("forgid");
                    appRange.add(orgId);
                }
                return appRange;
            }
        });
    }

    /**
     * 获取操作管理员的管理应用列表
     *
     * @param userId
     * @return 有权限的appId集合
     */
    public static List<String> getAdminChargeAppRange(Long userId) {
        // Delegates with a null parameter map.
        return getAdminChargeAppRange(userId, null);
    }

    /**
     * 获取操作管理员的管理应用列表
     *
     * @param userId
     * @return 有权限的appId集合
     */
    public static List<String> getAdminChargeAppRange(Long userId, Map<String, Object> paraMap) {

        Set<String> appRange = new HashSet<>(1000);
        String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), userId + "");

        // A user with no cached groups gets an empty list.
        if (StringUtils.isEmpty(adminInfoStr) || "{}".equals(adminInfoStr)) {
            return new ArrayList<>(appRange);
        }
        Map<String, String> adminInfo = (Map<String, String>) SerializationUtils.fromJsonString(adminInfoStr, Map.class);
        //处理2级管理员的情况，若范围都为空，则默认拥有全部应用
        Set<Long> adminGroupIds = (Set<Long>) SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
        Set<String> adminGroupAppRanges = new HashSet<>(100);
        for (Long adminGroupId : adminGroupIds) {
            Set<String> adminGroupAppRange = new HashSet<>(100);
            DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup", "id, parent, level");
            long currentGroupId = adminGroupId;
            long level = adminGroup.getLong("level");
            long parent = adminGroup.getLong("parent.id");
            // 当应用范围为空时, 自动递归到该级的上一级管理员组，根节点不参与
            while (level > 1 && CollectionUtils.isEmpty(adminGroupAppRange)) {
                // The group's own app range comes from perm_admingroupapp, and an empty result
                // sends the walk to the parent.
                adminGroupAppRange = getEntityAdminGroupAppRange(currentGroupId);
                if (!CollectionUtils.isEmpty(adminGroupAppRange)) {
                    break;
                }
                adminGroup = BusinessDataServiceHelper.loadSingleFromCache(parent, "perm_admingroup", "id, parent, level");
                currentGroupId = parent;
                level = adminGroup.getLong("level");
                parent = adminGroup.getLong("parent.id");
            }
            // One group with no app range, including a level-1 group, ends the loop. It clears the
            // ranges collected so far, so the result is the full business app list. For example,
            // groups with ranges {a} and none give every business app.
            if (CollectionUtils.isEmpty(adminGroupAppRange)) {
                List<String> appRangeList = getVirtualAdminGroupAppRange();
                appRange.addAll(appRangeList);
                adminGroupAppRanges.clear();
                break;
            }
            adminGroupAppRanges.addAll(adminGroupAppRange);
        }
        // When every group has a range, the result is the union of the groups' app ranges, without
        // duplicates.
        appRange.addAll(adminGroupAppRanges);
        return new ArrayList<>(appRange);
    }

    /**
     * 虚拟管理员组时，默认为所有业务应用
     */
    private static List<String> getVirtualAdminGroupAppRange() {
        List<String> appRange = new ArrayList<>(100);
        // Every business app id is returned. A null or empty collection gives an empty list.
        DynamicObjectCollection allBizApps = BizAppServiceHelp.getAllBizApps();
        if (allBizApps == null || allBizApps.isEmpty()) {
            return appRange;
        }
        for (DynamicObject dynamicObject : allBizApps) {
            String appId = dynamicObject.getString("id");
            appRange.add(appId);
        }
        return appRange;
    }

    /**
     * 查询管理员组关联的应用范围
     *
     * @param adminGroupId 管理组内码
     */
    private static Set<String> getEntityAdminGroupAppRange(Long adminGroupId) {
        Set<String> appRange = new HashSet<>(100);
        String entityName = "perm_admingroupapp";
        String selectProperties = "app";
        QFilter[] filters = {new QFilter("usergroup.id", "=", adminGroupId)};
        Map<Object, DynamicObject> adminGroupApps = BusinessDataServiceHelper.loadFromCache(entityName, selectProperties, filters);
        if (adminGroupApps == null || adminGroupApps.size() == 0)
            return appRange;
        for (DynamicObject adminGroupApp : adminGroupApps.values()) {
            // Rows with no app value are skipped.
            if (adminGroupApp == null || adminGroupApp.get("app") == null)
                continue;
            // The app field can be loaded either as a referenced object, whose primary key is
            // taken as the id, or as a plain string id. Both shapes are accepted.
            if (adminGroupApp.get("app") instanceof DynamicObject)
                appRange.add((String) adminGroupApp.getDynamicObject("app").getPkValue());
            else if (adminGroupApp.get("app") instanceof String)
                appRange.add(adminGroupApp.getString("app"));
        }
        return appRange;
    }

    /**
     * 查询管理员组关联的系统级应用范围
     *
     * @param adminGroupId 管理组内码
     */
    private static Set<String> getEntityAdminGroupSysRange(Long adminGroupId) {
        // Distinct app ids among the group's own function-permission rows, with no ancestor walk.
        String appRange = " SELECT DISTINCT fappid FROM t_perm_admingroupfunperm WHERE fusergroupid = " + adminGroupId;
        return DB.query(DBRoute.permission, appRange, new ResultSetHandler<Set<String>>() {

            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> appRange = new HashSet<>(100);
                while (rs.next()) {
                    String appId = rs.getString("fappid");
                    appRange.add(appId);
                }
                return appRange;
            }
        });
    }

    /**
     * 查询管理员组关联的权限项
     *
     * @param adminGroupId 管理组内码
     * @param appId        应用编号
     * @param entityNum    单据
     */
    public static Set<String> getEntityAdminPerm(Long adminGroupId, String appId, String entityNum) {
        // Returns the permission items the group itself holds for one app and entity. An empty set
        // means it holds none and its ancestors are not consulted.
        String sql = " SELECT fpermitemid FROM t_perm_admingroupfunperm WHERE fusergroupid = ? AND fappid = ? AND fentitynum = ? ";
        Set<String> adminGroupPerm = DB.query(DBRoute.permission, sql, new Object[]{new SqlParameter(":fusergroupid", Types.BIGINT, adminGroupId),
                new SqlParameter(":fappid", Types.VARCHAR, appId), new SqlParameter(":fentitynum", Types.VARCHAR, entityNum)}, new ResultSetHandler<Set>() {

            @Override
            public Set handle(ResultSet rs) throws SQLException {
                Set<String> set = new HashSet<String>(8);
                while (rs.next()) {
                    set.add(rs.getString("fpermitemid"));
                }
                return set;
            }
        });
        return adminGroupPerm;
    }

    /**
     * 获取管理员的权限范围
     * null：用户不属于任何管理员组
     * 空：管理员组未配置功能权限
     * 非空：<应用Id, <单据, 权限项集合>>
     *
     * @param userId
     * @return
     */
    public static Map<String, Map<String, List<String>>> getAdminSysPerm(Long userId) {

        // The set keeps the null / empty / non-empty distinction: null for a user with no groups,
        // and empty when any group, after its ancestor walk, has no function permission.
        Set<String> adminSysPermSet = getAdminSysPermSet(userId);
        if (null == adminSysPermSet) {
            return null;
        }
        if (CollectionUtils.isEmpty(adminSysPermSet)) {
            return new HashMap<>(1);
        }
        Map<String, Map<String, List<String>>> result = new HashMap<>(adminSysPermSet.size());

        for (String perm : adminSysPermSet) {
            // Each key has the form appId|entity|item. For example, "A1|bill_x|P9" gives A1 →
            // bill_x → [P9]. A null column arrives as the text "null", because the key was built
            // by string concatenation.
            String[] split = perm.split("\\|");
            String appId = split[0];
            String entityNum = split[1];
            String permItemId = split[2];
            // Items for the same app and entity are gathered into one list. The set has no
            // duplicate keys, so a list holds no duplicate items.
            result.computeIfAbsent(appId, k -> new HashMap<>(16))
                    .computeIfAbsent(entityNum, l -> new ArrayList<>(10)).add(permItemId);
        }

        return result;
    }

    /**
     * 获取管理员的权限范围
     * 属性： 权限中心-系统级别下的权限，Map<String, Object> key-adminSysAppEntSetMap:<应用Id, 管理单据>
     * key-adminSysEntPermItemSetMap:<单据 ,管理的权限项>
     *
     * @param userId
     * @return
     */
    public static Map<String, Object> getAdminSysPermTwoMap(Long userId) {
        // Both result maps are created before the lookup. A user with no groups still gets null,
        // and a user with empty permissions gets the two empty maps.
        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("adminSysAppEntSetMap", new HashMap<String, Set<String>>(8));
        resultMap.put("adminSysEntPermItemSetMap", new HashMap<String, Set<String>>(8));
        Map<String, Map<String, List<String>>> adminSysPerm = getAdminSysPerm(userId);
        if (null == adminSysPerm) {
            return null;
        }

        if (adminSysPerm.isEmpty())
            return resultMap;

        Map<String, Set<String>> adminSysAppEntSetMap = (Map<String, Set<String>>) resultMap.get("adminSysAppEntSetMap");
        Map<String, Set<String>> adminSysEntPermItemSetMap = (Map<String, Set<String>>) resultMap.get("adminSysEntPermItemSetMap");

        // Apps outside the full system-cloud list, and blank app ids, are left out of both maps.
        List<String> sysCloudApp = AdminSchemeHelper.queryAllSysApp(false, true);
        for (Map.Entry<String, Map<String, List<String>>> appEntMap : adminSysPerm.entrySet()) {
            String appId = appEntMap.getKey();
            if (StringUtils.isEmpty(appId) || !sysCloudApp.contains(appId)) {
                continue;
            }
            Map<String, List<String>> entPermItemMap = appEntMap.getValue();
            for (Map.Entry<String, List<String>> entPermItem : entPermItemMap.entrySet()) {
                String entNum = entPermItem.getKey();
                if (StringUtils.isEmpty(entNum)) {
                    continue;
                }
                adminSysAppEntSetMap.computeIfAbsent(appId, k -> new HashSet<>(16)).add(entNum);
                List<String> permItemIdList = entPermItem.getValue();
                // The second map is keyed by entity alone, so items for the same entity number
                // under different apps are merged into one set.
                adminSysEntPermItemSetMap.computeIfAbsent(entNum, k -> new HashSet<>(16)).addAll(permItemIdList);
            }
        }

        return resultMap;
    }

    private static Set<String> getAdminSysPermSet(Long userId) {
        Set<String> adminSysPermSet = new HashSet<>(16);

        String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), userId + "");

        if (StringUtils.isEmpty(adminInfoStr) || "{}".equals(adminInfoStr)) {
            // Null means the user belongs to no admin group, and getAdminSysPerm returns null in
            // turn.
            return null;
        }
        Map<String, String> adminInfo = (Map<String, String>) SerializationUtils.fromJsonString(adminInfoStr, Map.class);
        Set<Long> adminGroupIds = (Set<Long>) SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
        for (Long adminGroupId : adminGroupIds) {
            Set<String> adminGroupSysPerm = new HashSet<>(100);
            DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup", "id, parent, level");
            long currentGroupId = adminGroupId;
            long level = adminGroup.getLong("level");
            long parent = adminGroup.getLong("parent.id");
            // 当功能权限为空时, 自动递归到该级的上一级管理员组，根节点不参与
            while (level > 1 && CollectionUtils.isEmpty(adminGroupSysPerm)) {
                // Each group's own rows are read, and the walk climbs to the parent while they are
                // empty, stopping before level 1.
                adminGroupSysPerm = getEntityAdminGroupSysPerm(currentGroupId);
                if (!CollectionUtils.isEmpty(adminGroupSysPerm)) {
                    break;
                }
                adminGroup = BusinessDataServiceHelper.loadSingleFromCache(parent, "perm_admingroup", "id, parent, level");
                currentGroupId = parent;
                level = adminGroup.getLong("level");
                parent = adminGroup.getLong("parent.id");
            }
            //递归后功能权限仍为空时返回空集合
            if (CollectionUtils.isEmpty(adminGroupSysPerm))
                return new HashSet<>(1);

            adminSysPermSet.addAll(adminGroupSysPerm);
        }
        return adminSysPermSet;
    }

    /**
     * 查询管理员组B权限
     * 元素格式：appId|单据|权限项
     *
     * @param adminGroupId 管理组内码
     */
    private static Set<String> getEntityAdminGroupSysPerm(long adminGroupId) {
        // The three columns are read by position in the handler, so the select order must stay
        // app, entity, item.
        String appRange = " SELECT fappid,fentitynum,fpermitemid FROM t_perm_admingroupfunperm WHERE fusergroupid = " + adminGroupId;
        return DB.query(DBRoute.permission, appRange, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> perms = new HashSet<>(100);
                while (rs.next()) {
                    String appId = rs.getString(1);
                    String entityNum = rs.getString(2);
                    String permItemId = rs.getString(3);
                    // The pipe separator lets getAdminSysPerm split each entry back into its three
                    // parts.
                    perms.add(appId + '|' + entityNum + '|' + permItemId);
                }
                return perms;
            }
        });
    }

    /**
     * 获取管理员功能权限-仅仅功能B权限，无复杂规则权限
     *
     * @param adminUserId
     * @param paramMap    adminType 管理员类型
     * @return
     */
    public static Set<String> getAdminFunPermInfoWithoutDim(Long adminUserId, Map<String, Object> paramMap) {

        Set<String> hasPermFucPermStrs = new HashSet<>(8);

        AdminType adminType = null;
        // A caller-supplied AdminType wins over the helper lookup. The admin type is used only for
        // the virtual fallback.
        if (null != paramMap && null != paramMap.get("adminType")) {
            adminType = (AdminType) paramMap.get("adminType");
        } else {
            adminType = PermissionServiceHelper.getAdminType(adminUserId);
        }

        String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), adminUserId + "");
        if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equals(adminInfoStr)) {
            Map<String, String> adminInfo = (Map<String, String>) SerializationUtils.fromJsonString(adminInfoStr, Map.class);
            Set<Long> adminGroupIds = (Set<Long>) SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
            for (Long adminGroupId : adminGroupIds) {
                Set<String> adminGroupHasPermEntity = new HashSet<String>(100);
                DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup", "id, parent, level");
                long currentGroupId = adminGroupId;
                long level = adminGroup.getLong("level");
                long parent = adminGroup.getLong("parent.id");
                while (level > 1 && CollectionUtils.isEmpty(adminGroupHasPermEntity)) {
                    // Uses the same concatenated keys as getAdminNoPermMenuIds, walking up while
                    // the group's own rows are empty.
                    adminGroupHasPermEntity = getEntityAdminHasPermEntity(currentGroupId);
                    if(!CollectionUtils.isEmpty(adminGroupHasPermEntity)) {
                        break;
                    }

                    adminGroup = BusinessDataServiceHelper.loadSingleFromCache(parent, "perm_admingroup", "id, parent, level");
                    currentGroupId = parent;
                    level = adminGroup.getLong("level");
                    parent = adminGroup.getLong("parent.id");


                }

                // One group that stays empty, including any level-1 group, replaces the whole
                // result with the virtual admin keys and drops the keys gathered from other
                // groups.
                if (CollectionUtils.isEmpty(adminGroupHasPermEntity)) {
                    hasPermFucPermStrs = getVirtualAdminHasPermEntity(adminType.toString());
                    return hasPermFucPermStrs;
                }

                hasPermFucPermStrs.addAll(adminGroupHasPermEntity);
            }
        }
        return hasPermFucPermStrs;

    }

    /**
     * 获取操作管理员能获取的管理应用列表
     *
     * @param userId
     * @return List<String> 应用id
     */
    public static List<String> getAdminChargeApps(Long userId, Map<String, Object> paraMap) {
        // The old-model flag is read once. The new model uses the group app range, and the old
        // model reads the perm_admin records.
        boolean enableOldAdmin = PermCommonUtil.hasEnableOldAdmin();


        List<String> appIDs = new ArrayList<String>();
        DynamicObject admin = null;

        // A non-admin user gets an empty list.
        if (!PermissionServiceHelper.isAdminUser(userId)) {
            return appIDs;
        } else {
            if (!enableOldAdmin) {
                appIDs = getAdminChargeAppRange(userId, paraMap);
            } else {
                //超级管理员返回全部应用
                if (PermissionServiceHelper.isAdminUser(userId, ADMINTYPE_SUPERADMIN)) {
                    DynamicObjectCollection allBizApps = BizAppServiceHelp.getAllBizApps();
                    if (allBizApps == null || allBizApps.isEmpty()) {
                        return appIDs;
                    }

                    Iterator<DynamicObject> iterator = allBizApps.iterator();
                    while (iterator.hasNext()) {
                        DynamicObject dynamicObject = iterator.next();
                        String appID = dynamicObject.getString("id");
                        appIDs.add(appID);
                    }
                    return appIDs;
                } else {
                    try {
                        // Any exception while loading the admin record is logged as a warning and
                        // gives an empty list.
                        admin = BusinessDataServiceHelper.loadSingleFromCache("perm_admin", new QFilter[]{new QFilter("user", "=", userId)});
                        if (admin == null) {
                            return appIDs;
                        }
                    } catch (Exception e) {
                        logger.warn("查询用户ID为" + userId + "的管理员失败", e);
                        return appIDs;
                    }

                    DynamicObjectCollection appCollection = admin.getDynamicObjectCollection("entry_app");
                    if (appCollection == null || appCollection.isEmpty()) {
                        // An admin with no app rows takes the apps of the admin record named by
                        // parent_id, through the private overload that looks admins up by id.
                        String parentID = admin.getString("parent_id");
                        //递归上级
                        return getAdminChargeApps(parentID);
                    } else {
                        Iterator<DynamicObject> iterator = appCollection.iterator();
                        while (iterator.hasNext()) {
                            DynamicObject appRow = iterator.next();
                            String appID = appRow.getString("app_id");
                            appIDs.add(appID);
                        }

                    }
                }
            }

        }
        return appIDs;

    }

    /**
     * Follows the parent_id chain of perm_admin records. It stops at a missing record, an admin
     * whose user is a super administrator (every business app), or the first record with app rows.
     * For example, A with no rows and a parent B holding [x, y] gives [x, y].
     */
    private static List<String> getAdminChargeApps(String adminID) {

        List<String> appIDs = new ArrayList<String>();
        DynamicObject admin = null;

        try {
            admin = BusinessDataServiceHelper.loadSingleFromCache("perm_admin", new QFilter[]{new QFilter("id", "=", adminID)});
            if (admin == null) {
                return appIDs;
            }
        } catch (Exception e) {
            logger.warn("查询ID为" + adminID + "的管理员失败", e);
            return appIDs;
        }

        // The super administrator check runs on the user behind each record in the chain, so
        // reaching a super administrator's record returns every app.
        Long adminUserId = admin.getLong("user_id");

        //超级管理员返回全部应用
        if (PermissionServiceHelper.isAdminUser(adminUserId, ADMINTYPE_SUPERADMIN)) {
            DynamicObjectCollection allBizApps = BizAppServiceHelp.getAllBizApps();
            if (allBizApps == null || allBizApps.isEmpty()) {
                return appIDs;
            }

            Iterator<DynamicObject> iterator = allBizApps.iterator();
            while (iterator.hasNext()) {
                DynamicObject dynamicObject = iterator.next();
                String appID = dynamicObject.getString("id");
                appIDs.add(appID);
            }
            return appIDs;
        }

        DynamicObjectCollection appCollection = admin.getDynamicObjectCollection("entry_app");
        if (appCollection == null || appCollection.isEmpty()) {
            String parentID = admin.getString("parent_id");
            //递归上级
            return getAdminChargeApps(parentID);
        } else {
            Iterator<DynamicObject> iterator = appCollection.iterator();
            while (iterator.hasNext()) {
                DynamicObject appRow = iterator.next();
                String appID = appRow.getString("app_id");
                appIDs.add(appID);
            }
        }

        return appIDs;

    }

    //管理应用中需排除已禁用的应用
    public static AdminAppResult getAdminApps(Long userId) {

        // The parameter map is null, so the flag passed to the new model's range lookup comes from
        // no caller settings.
        List<String> appIds = getAdminChargeApps(userId, null);
        // An empty or null app list gives the false flag, and the list is passed through
        // unchanged.
        if (appIds == null || appIds.isEmpty())
            return new AdminAppResult(false, appIds);

        // Disabled apps are removed from the list, and then blank ids are dropped.
        Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
        if (null != disabledAppIds && !disabledAppIds.isEmpty())
            appIds.removeAll(disabledAppIds);

        //移出app_id为空的脏数据
        appIds.removeIf(k -> StringUtils.isEmpty(k));

        // The flag is true even when the removals leave the list empty.
        return new AdminAppResult(true, appIds);
    }
}
