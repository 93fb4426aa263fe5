/*
 * Works out the function permissions a user gets through business roles, by querying the
 * permission database. calcBizRoleIds chooses the roles. In single-business-role mode it takes
 * only the selected role. Otherwise it takes the enabled roles assigned directly (within their
 * validity window when time checks are on) and those assigned through user groups. getPermItems
 * and getDisPermItems turn those roles into granted and disabled permission items, which the menu
 * methods match against menu rows through UserAppPermService. getDimObjs reads the roles'
 * dimension objects, optionally narrowed by an SQL condition written against the alias p.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 用户通过业务角色获得的功能权限（业务角色的权限项、关联通用角色的权限项、业务角色禁用的权限项及业务角色的维度对象）
 */
@SdkInternal
public class BizRoleFunPermService {

    /**
     * Three placeholders in the order app, entity, permission item, on alias p; callers bind the
     * three values once for each time the condition appears in the built SQL.
     */
    private static final String PERM_ITEM_COND = "p.fbizappid = ? and p.fentitytypeid = ? and p.fpermitemid = ?";

    /**
     * 用户的启用业务角色：直接分配的（启用时效时只取有效期内的）及所在用户组分配的
     */
    public static Set<Long> getUserBizRoleIDs(Long userId) {
        Set<Long> ids = new HashSet<>(8);
        // A null user gives an empty set without a query.
        if (userId == null) {
            return ids;
        }
        // Read once before the query, so every row of this scan is judged by the same setting.
        boolean checkTime = PermCommonUtil.isEnableValidateTime();
        String sql = "select ub.fbizroleid, ub.fstarttime, ub.fendtime from t_perm_userbizrole ub"
            + " inner join t_perm_bizrole b on b.fid = ub.fbizroleid where ub.fuserid = ? and b.fenable = '1'";
        DB.query(DBRoute.permission, sql, new Object[] {userId}, rs -> {
            while (rs.next()) {
                // With time checks off, every enabled direct assignment counts; with them on, only
                // rows whose start and end timestamps pass isInValidateTime.
                if (!checkTime || PermCommonUtil.isInValidateTime(rs.getTimestamp("fstarttime"), rs.getTimestamp("fendtime"))) {
                    ids.add(rs.getLong("fbizroleid"));
                }
            }
            return null;
        });
        // Group-assigned roles get no time check, and the set merges a role reached both directly
        // and through a group.
        ids.addAll(getUserUsrGrpBizRoleIDs(userId));
        return ids;
    }

    /**
     * 用户所在用户组分配的启用业务角色
     */
    public static Set<Long> getUserUsrGrpBizRoleIDs(Long userId) {
        Set<Long> ids = new HashSet<>(8);
        if (userId == null) {
            return ids;
        }
        // distinct collapses a role that the user reaches through several groups.
        String sql = "select distinct ugb.fbizroleid from t_perm_usrgrpbizrole ugb"
            + " inner join t_sec_usergroupstaff ugs on ugs.fusergroupid = ugb.fusrgrpid"
            + " inner join t_perm_bizrole b on b.fid = ugb.fbizroleid where ugs.fuserid = ? and b.fenable = '1'";
        DB.query(DBRoute.permission, sql, new Object[] {userId}, rs -> {
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return null;
        });
        return ids;
    }

    /**
     * 业务角色授予用户的权限项串（应用ID+实体编码+权限项ID）
     */
    public static Set<String> getUserAppEntPermItemStrSet(Long userId) {
        return UserAppPermService.toPermItemStrSet(getPermItems(userId));
    }

    /**
     * 菜单行（菜单ID、应用ID、实体编码、权限项ID）中业务角色授予了权限的菜单ID
     */
    public static Set<String> hasPermMenuList(Long userId, List<Object[]> menuAppEntityPermList) {
        return UserAppPermService.filterMenus(menuAppEntityPermList, getUserAppEntPermItemStrSet(userId));
    }

    /**
     * 菜单行（菜单ID、应用ID、实体编码、权限项ID）中被业务角色禁用的菜单ID
     */
    public static Set<String> hasDisPermMenuList(Long userId, List<Object[]> menuAppEntityPermList) {
        return UserAppPermService.filterMenus(menuAppEntityPermList, UserAppPermService.toPermItemStrSet(getDisPermItems(userId)));
    }

    /**
     * 授予该权限项的业务角色的维度对象：维度对象ID -> 是否包含下级
     */
    public static Map<Long, Boolean> getHasPermOrgs(Long userId, String appId, String entityNum, String permItemId, String dimEntNum) {
        // grantsPerm places PERM_ITEM_COND in two subqueries, so the three values are passed
        // twice, filling six placeholders in order.
        return getDimObjs(calcBizRoleIds(userId), dimEntNum, grantsPerm(PERM_ITEM_COND), appId, entityNum, permItemId, appId, entityNum, permItemId);
    }

    /**
     * 禁用该权限项的业务角色的维度对象：维度对象ID -> 是否包含下级
     */
    public static Map<Long, Boolean> getHasDisPermOrgs(Long userId, String appId, String entityNum, String permItemId, String dimEntNum) {
        // Only the business roles' own disabled items are checked, with no common-role branch, so
        // the three values are bound once.
        return getDimObjs(calcBizRoleIds(userId), dimEntNum, "o.fid in (select p.fid from t_perm_bizroledisperm p where " + PERM_ITEM_COND + ")",
            appId, entityNum, permItemId);
    }

    /**
     * 用户业务角色的维度对象；指定应用时只取在该应用下有权限项的业务角色：维度对象ID -> 是否包含下级
     */
    public static Map<Long, Boolean> getUserHasPermDimObjs(long userId, String appId, String dimType) {
        // An empty app means no permission condition: every dimension object of the roles of that
        // type is returned.
        if (StringUtils.isEmpty(appId)) {
            return getDimObjs(calcBizRoleIds(userId), dimType, null);
        }
        // The one-placeholder condition appears in both subqueries of grantsPerm, so appId is
        // bound twice.
        return getDimObjs(calcBizRoleIds(userId), dimType, grantsPerm("p.fbizappid = ?"), appId, appId);
    }

    /**
     * 计算权限用的业务角色：启用单一业务角色时只取用户当前选择的业务角色
     */
    private static Set<Long> calcBizRoleIds(Long userId) {
        if (userId == null) {
            return new HashSet<>(1);
        }
        // In single-role mode only the selected role counts, even when the user holds others. With
        // no selection the set is empty, and every lookup built on it here returns an empty
        // result.
        if (PermCommonUtil.isEnableSingleBizRole()) {
            Set<Long> ids = new HashSet<>(1);
            String selBizRoleId = UserBizRoleCache.getSelBizRole(userId);
            if (StringUtils.isNotEmpty(selBizRoleId)) {
                ids.add(Long.valueOf(selBizRoleId));
            }
            return ids;
        }
        return getUserBizRoleIDs(userId);
    }

    /**
     * 业务角色授予的权限项（应用ID、实体编码、权限项ID），含关联的启用通用角色的权限项
     */
    static List<String[]> getPermItems(Long userId) {
        Set<Long> bizRoleIds = calcBizRoleIds(userId);
        // With no roles it returns early and skips the common-role lookup.
        if (bizRoleIds.isEmpty()) {
            return new ArrayList<>(1);
        }
        // Starts from the items of the common roles linked to these business roles, then adds the
        // business roles' own items to the same list through addPermItem.
        List<String[]> items = CommRoleFunPermService.getRolePermItems(PermBusiRoleHelper.getCommRoleIdSet(bizRoleIds));
        PermBusiRoleHelper.getBcFuncPermSetMap(toIdStrs(bizRoleIds), "id").values().forEach(perms -> perms.forEach(
            perm -> UserAppPermService.addPermItem(items, perm.getAppId(), perm.getEntityNumber(), perm.getPermItemId())));
        return items;
    }

    /**
     * 业务角色禁用的权限项（应用ID、实体编码、权限项ID）
     */
    static List<String[]> getDisPermItems(Long userId) {
        Set<Long> bizRoleIds = calcBizRoleIds(userId);
        List<String[]> items = new ArrayList<>(16);
        if (!bizRoleIds.isEmpty()) {
            PermBusiRoleHelper.getDisFuncPermSetMap(toIdStrs(bizRoleIds), "id").values().forEach(perms -> perms.forEach(
                perm -> UserAppPermService.addPermItem(items, perm.getAppId(), perm.getEntityNumber(), perm.getPermItemId())));
        }
        return items;
    }

    private static Set<String> toIdStrs(Set<Long> ids) {
        return ids.stream().map(String::valueOf).collect(Collectors.toSet());
    }

    /**
     * 条件：业务角色 o 自身或经启用的通用角色授予了满足 permCond（权限项表别名 p）的权限项
     */
    private static String grantsPerm(String permCond) {
        // Matches business role o when its own permission rows satisfy permCond, or when an
        // enabled common role linked to it has detail rows that do. Both subqueries name their
        // permission table p, so one condition fits both.
        return "(o.fid in (select p.fid from t_perm_bizroleperm p where " + permCond + ")"
            + " or o.fid in (select c.fid from t_perm_bizrolecomrole c inner join t_perm_role r on r.fid = c.froleid and r.fenable = '1'"
            + " inner join t_perm_rolepermdetial p on p.froleid = c.froleid where " + permCond + "))";
    }

    /**
     * 业务角色在该维度类型（为空时不限）上、满足条件 cond（为空时不限）的维度对象：维度对象ID -> 是否包含下级
     */
    private static Map<Long, Boolean> getDimObjs(Set<Long> bizRoleIds, String dimType, String cond, Object... condParams) {
        Map<Long, Boolean> dimObjs = new HashMap<>(16);
        // No roles means no query and an empty map.
        if (bizRoleIds.isEmpty()) {
            return dimObjs;
        }
        SqlBuilder sql = new SqlBuilder().append("select o.forgid, o.fisincludesuborg from t_perm_bizroleorg o where").appendIn(" o.fid", bizRoleIds);
        // An empty list from dimTypes leaves the dimension type unfiltered.
        List<String> dimTypes = UserAppPermService.dimTypes(dimType);
        if (!dimTypes.isEmpty()) {
            sql.appendIn(" and o.fdimtype", dimTypes);
        }
        // A null cond skips both the clause and its parameters.
        if (cond != null) {
            sql.append(" and " + cond, condParams);
        }
        DB.query(DBRoute.permission, sql, rs -> {
            while (rs.next()) {
                // An object granted by several roles is true if any of its rows includes
                // subordinates; for example, rows (100, '0') and (100, '1') give 100 -> true.
                dimObjs.merge(rs.getLong(1), "1".equals(rs.getString(2)), Boolean::logicalOr);
            }
            return null;
        });
        return dimObjs;
    }
}
