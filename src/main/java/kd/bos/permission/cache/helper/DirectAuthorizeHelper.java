/*
 * Reads permissions granted straight to users: function permission rows from t_perm_userpermdetail
 * and field permission schemes from t_perm_userfieldscheme. The detail queries share DETAIL_SQL
 * and permItem, which skips rows missing any of app, entity or item. The dimension queries share
 * DIM_SQL and queryDimIncludeSub, which narrows by dimension type and folds repeated dimension
 * rows into one include-sub flag. Field schemes are expanded in two passes, per field and per
 * field category, into UserDimFieldPerm entries. Menu checks reuse UserAppPermService.filterMenus.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.cache.UserAppPermService;
import kd.bos.permission.model.perm.UserDimFieldPerm;
import kd.bos.permission.model.perm.req.field.GetUserDimFieldPermReq;
import kd.bos.permission.model.perm.resp.field.GetUserDimFieldPermResp;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 直接授权给用户的权限（t_perm_userpermdetail 功能权限维度明细、t_perm_userfieldscheme 字段权限方案）
 */
@SdkInternal
public class DirectAuthorizeHelper {

    /**
     * Only rows with a positive dimension ID count here, and each query built on this base appends
     * its own user filter.
     */
    private static final String DETAIL_SQL = "select fuserid, fbizappid, fentitytypeid, fpermitemid from t_perm_userpermdetail where fdimid > 0";

    /**
     * Column order matters: queryDimIncludeSub reads the dimension ID from column 1 and the
     * include-sub flag from column 2.
     */
    private static final String DIM_SQL = "select fdimid, fisincludesub from t_perm_userpermdetail where fdimid > 0 and fuserid = ?";

    /**
     * 直接授予用户的权限项串，按用户分组：用户ID -> 应用ID+实体编码+权限项ID
     */
    public static Map<String, Set<String>> getUserAppEntPermItemStrMap(Object userIds) {
        Map<String, Set<String>> map = new HashMap<>(8);
        // Accepts either one ID or a collection of IDs. Nulls are filtered out, and when no IDs
        // are left no query runs.
        Collection<?> ids = userIds instanceof Collection ? (Collection<?>) userIds : Collections.singleton(userIds);
        List<Object> params = ids.stream().filter(Objects::nonNull).collect(Collectors.toList());
        if (params.isEmpty()) {
            return map;
        }
        DB.query(DBRoute.permission, new SqlBuilder().append(DETAIL_SQL).appendIn(" and fuserid", params), rs -> {
            while (rs.next()) {
                String[] item = permItem(rs);
                if (item != null) {
                    // Keys are the user ID as a string, which is why hasPermMenuList looks the
                    // result up with String.valueOf(userId).
                    map.computeIfAbsent(String.valueOf(rs.getLong("fuserid")), k -> new HashSet<>(16)).add(item[0] + item[1] + item[2]);
                }
            }
            return null;
        });
        return map;
    }

    /**
     * 直接授予用户的权限项：应用ID -> 实体编码 -> 权限项ID列表
     */
    public static Map<String, Map<String, List<String>>> getUserPermDetailByUser(Long userId) {
        Map<String, Map<String, List<String>>> map = new HashMap<>(8);
        if (userId == null) {
            return map;
        }
        DB.query(DBRoute.permission, DETAIL_SQL + " and fuserid = ?", new Object[] {userId}, rs -> {
            while (rs.next()) {
                String[] item = permItem(rs);
                if (item != null) {
                    // Item IDs keep their first-seen order, and the contains check drops
                    // duplicates.
                    List<String> permItemIds = map.computeIfAbsent(item[0], k -> new HashMap<>(8)).computeIfAbsent(item[1], k -> new ArrayList<>(4));
                    if (!permItemIds.contains(item[2])) {
                        permItemIds.add(item[2]);
                    }
                }
            }
            return null;
        });
        return map;
    }

    /**
     * 菜单行（菜单ID、应用ID、实体编码、权限项ID）中直接授予了用户权限的菜单ID
     */
    public static Set<String> hasPermMenuList(Long userId, List<Object[]> menuAppEntityPermList) {
        // A null user leaves no IDs to query, so the lookup of the text null falls back to the
        // empty set and no menus match.
        return UserAppPermService.filterMenus(menuAppEntityPermList,
            getUserAppEntPermItemStrMap(userId).getOrDefault(String.valueOf(userId), Collections.emptySet()));
    }

    /**
     * 用户直接授权的明细行数
     */
    public static int queryDirectAssignPermSize(Long userId) {
        // Counts every detail row of the user, including rows with a dimension ID of 0 or below,
        // which the DETAIL_SQL and DIM_SQL queries exclude.
        return DB.query(DBRoute.permission, "select count(1) from t_perm_userpermdetail where fuserid = ?", new Object[] {userId},
            rs -> rs.next() ? rs.getInt(1) : 0);
    }

    /**
     * 直接授予用户该权限项的维度对象：维度对象ID -> 是否包含下级
     */
    public static Map<Long, Boolean> getUserPermDimIncludeMap(Long userId, String dimType, String appId, String entityNum, String permItemId) {
        // Binds the user, app, entity and item to the four placeholders in that order. The type
        // filter comes from dimType and its suitable types.
        SqlBuilder sql = new SqlBuilder().append(DIM_SQL + " and fbizappid = ? and fentitytypeid = ? and fpermitemid = ?",
            userId, appId, entityNum, permItemId);
        return queryDimIncludeSub(sql, UserAppPermService.dimTypes(dimType));
    }

    /**
     * 用户直接授权的维度对象（参数 userId、dimTypeInfo、appId），结果 allDimObjs 全部维度对象、includeSubDimObjs 包含下级的维度对象
     */
    public static Map<String, Object> getDimIncludeSubInfoMap(Map<String, Object> param) {
        // The user ID from param binds the DIM_SQL placeholder. An empty appId leaves the query
        // spanning all apps.
        SqlBuilder sql = new SqlBuilder().append(DIM_SQL, param.get("userId"));
        String appId = (String) param.get("appId");
        if (StringUtils.isNotEmpty(appId)) {
            sql.append(" and fbizappid = ?", appId);
        }
        String[] dimTypeInfo = (String[]) param.get("dimTypeInfo");
        // Unlike UserAppPermService.dimTypes, dimTypeInfo is used as given: every non-empty entry
        // is kept, no suitable types are added, and an empty set means no type filter.
        Set<String> dimTypes = new LinkedHashSet<>(4);
        if (dimTypeInfo != null) {
            for (String dimType : dimTypeInfo) {
                if (StringUtils.isNotEmpty(dimType)) {
                    dimTypes.add(dimType);
                }
            }
        }
        Map<Long, Boolean> dimIncludeSub = queryDimIncludeSub(sql, dimTypes);
        Set<Long> includeSubDimObjs = new HashSet<>(8);
        dimIncludeSub.forEach((dimId, includeSub) -> {
            if (includeSub) {
                includeSubDimObjs.add(dimId);
            }
        });
        Map<String, Object> result = new HashMap<>(2);
        // allDimObjs holds every dimension found, and includeSubDimObjs holds the subset whose
        // merged flag is true.
        result.put("allDimObjs", new HashSet<>(dimIncludeSub.keySet()));
        result.put("includeSubDimObjs", includeSubDimObjs);
        return result;
    }

    /**
     * 直接分配给用户的字段权限方案（按字段及按字段分类）展开成用户维度字段权限；entItemClassFieldMap 为空时按实体加载字段分类
     */
    public static GetUserDimFieldPermResp getUserDimFieldPermResp(GetUserDimFieldPermReq req, Map<String, Map<String, Set<String>>> entItemClassFieldMap) {
        // Both queries share this select list, so newUserDimFieldPerm can read columns 1 to 6 by
        // position. Column 7 is the field name or category, and column 8 is the control mode.
        String select = "select a.fuserid, a.fappid, a.fentnum, a.fdimtype, a.fdimid, a.fincludesub, ";
        String from = " from t_perm_userfieldscheme a inner join t_perm_fieldscheme e on e.fid = a.ffieldpermschemeid";
        Set<UserDimFieldPerm> udfpSet = new HashSet<>(16);
        // 按字段设置的方案
        String fieldSql = select + "f.ffieldname, f.fcontrolmode" + from + " inner join t_perm_fieldschemed f on f.fid = e.fid where e.ffieldfrom = '2'";
        DB.query(DBRoute.permission, schemeFilter(fieldSql, req), rs -> {
            while (rs.next()) {
                udfpSet.add(newUserDimFieldPerm(rs, rs.getString(7), rs.getString(8)));
            }
            return null;
        });
        // 按字段分类设置的方案
        String typeSql = select + "e.fcontrolfieldtype, e.fcontrolmode" + from + " where e.ffieldfrom = '1'";
        DB.query(DBRoute.permission, schemeFilter(typeSql, req), rs -> {
            while (rs.next()) {
                String entityNum = rs.getString(3);
                String fieldType = rs.getString(7);
                if (StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(fieldType)) {
                    continue;
                }
                // entItemClassFieldMap is filled from the request's entities the first time a
                // category row needs it, and only while it is still empty. The caller's map is
                // changed in that case, so it must be mutable.
                if (entItemClassFieldMap.isEmpty() && req.getEntityNumSet() != null && !req.getEntityNumSet().isEmpty()) {
                    entItemClassFieldMap.putAll(FormHelper.getEntityItemClassFieldMap(req.getEntityNumSet()));
                }
                // An entity or category missing from the map produces no entries. For example,
                // category C on entity E expands to one entry per field listed under E and then C.
                Map<String, Set<String>> classFieldMap = entItemClassFieldMap.get(entityNum);
                Set<String> fieldNames = classFieldMap == null ? null : classFieldMap.get(fieldType);
                if (fieldNames != null) {
                    for (String fieldName : fieldNames) {
                        udfpSet.add(newUserDimFieldPerm(rs, fieldName, rs.getString(8)));
                    }
                }
            }
            return null;
        });
        GetUserDimFieldPermResp resp = new GetUserDimFieldPermResp();
        // Entries are returned only when returnType is 1. Any other value yields an empty set,
        // though both queries have still run.
        resp.setUdfpSet(Objects.equals(1, req.getReturnType()) ? udfpSet : new HashSet<>(1));
        return resp;
    }

    private static UserDimFieldPerm newUserDimFieldPerm(ResultSet rs, String fieldName, String controlMode) throws SQLException {
        UserDimFieldPerm one = new UserDimFieldPerm();
        one.setUserId(rs.getLong(1));
        one.setAppId(rs.getString(2));
        one.setEntityNumber(rs.getString(3));
        one.setDimType(rs.getString(4));
        one.setDimId(rs.getLong(5));
        // Column 6 is the include-sub flag, read through isTrue.
        one.setIncludeSub(isTrue(rs.getString(6)));
        one.setFieldName(fieldName);
        one.setControlMode(controlMode);
        return one;
    }

    /**
     * 启用的字段权限方案，按请求中给出的用户、应用、实体、维度类型、维度对象过滤
     */
    private static SqlBuilder schemeFilter(String sql, GetUserDimFieldPermReq req) {
        // A request set that is null or empty adds no condition, so an empty request matches every
        // enabled scheme.
        SqlBuilder filtered = new SqlBuilder().append(sql + " and e.fenable = '1'");
        appendIn(filtered, "a.fuserid", req.getUserIdSet());
        appendIn(filtered, "a.fappid", req.getAppIdSet());
        appendIn(filtered, "a.fentnum", req.getEntityNumSet());
        appendIn(filtered, "a.fdimtype", req.getDimTypeSet());
        appendIn(filtered, "a.fdimid", req.getDimIdSet());
        return filtered;
    }

    private static Map<Long, Boolean> queryDimIncludeSub(SqlBuilder sql, Collection<String> dimTypes) {
        // An empty type collection adds no condition, so all dimension types are kept.
        appendIn(sql, "fdimtype", dimTypes);
        return DB.query(DBRoute.permission, sql, rs -> {
            Map<Long, Boolean> map = new HashMap<>(16);
            while (rs.next()) {
                // Several rows for one dimension merge with logical OR. For example, rows (100, 0)
                // and (100, 1) give 100 mapped to true.
                map.merge(rs.getLong(1), isTrue(rs.getString(2)), Boolean::logicalOr);
            }
            return map;
        });
    }

    private static String[] permItem(ResultSet rs) throws SQLException {
        String appId = rs.getString("fbizappid");
        String entityNum = rs.getString("fentitytypeid");
        String permItemId = rs.getString("fpermitemid");
        // Rows missing any of the three values return null, and both callers skip them.
        if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(permItemId)) {
            return null;
        }
        return new String[] {appId, entityNum, permItemId};
    }

    private static void appendIn(SqlBuilder sql, String column, Collection<?> values) {
        if (values != null && !values.isEmpty()) {
            sql.appendIn(" and " + column, values);
        }
    }

    private static boolean isTrue(String flag) {
        // Anything other than 1 or true in any case, null included, counts as false.
        return "1".equals(flag) || "true".equalsIgnoreCase(flag);
    }
}
