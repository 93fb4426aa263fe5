/*
 * Merges a user's function permissions from business roles, direct grants and general roles into a
 * map of app ID to entity number to permission item IDs, then subtracts the items marked as
 * disabled. It also works out how long such a result may be cached, from the time windows of the
 * user's role assignments. Permission items travel as three-element string arrays (app ID, entity
 * number, permission item ID). addPermItem builds these arrays, toPermItemStrSet flattens them to
 * concatenated strings, and filterMenus matches menu rows against those strings. dimTypes expands
 * one dimension type into itself plus up to two suitable types, for use in dimension filters
 * elsewhere.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 用户的应用功能权限（直接授权、通用角色、业务角色合并，去掉禁用的权限项）
 */
@SdkInternal
public class UserAppPermService {

    /**
     * 用户有权限的应用、实体、权限项（不区分组织）：应用ID -> 实体编码 -> 权限项ID；启用单一业务角色时只按当前业务角色计算
     */
    public static Map<String, Map<String, Set<String>>> getAppPermWithOutOrg(Long userId) {
        Map<String, Map<String, Set<String>>> map = new HashMap<>(16);
        if (userId == null) {
            return map;
        }
        // Business role items are always included. Copying them into an ArrayList lets the direct
        // and general role items be appended below.
        List<String[]> granted = new ArrayList<>(BizRoleFunPermService.getPermItems(userId));
        // Disabled items are stored as lists because arrays compare by identity. Arrays.asList
        // gives value equality, so a disabled {app, entity, item} matches any granted array with
        // the same three strings.
        Set<List<String>> denied = new HashSet<>(8);
        BizRoleFunPermService.getDisPermItems(userId).forEach(item -> denied.add(Arrays.asList(item)));
        // When single business role is enabled, direct grants, general roles and directly disabled
        // items are all skipped. Only business role grants and business role disabled items then
        // count.
        if (!PermCommonUtil.isEnableSingleBizRole()) {
            DirectAuthorizeHelper.getUserPermDetailByUser(userId).forEach((appId, entMap) -> entMap.forEach(
                (entNum, permItemIds) -> permItemIds.forEach(permItemId -> granted.add(new String[] {appId, entNum, permItemId}))));
            granted.addAll(CommRoleFunPermService.getPermItems(userId));
            UserDirectFunPermService.getDisPermItems(userId).forEach(item -> denied.add(Arrays.asList(item)));
        }
        for (String[] item : granted) {
            // Denial wins across sources. For example, {a1, e1, p1} granted by a general role and
            // also disabled directly leaves p1 out under e1, and a1 has no key at all if nothing
            // else was added for it.
            if (!denied.contains(Arrays.asList(item))) {
                map.computeIfAbsent(item[0], k -> new HashMap<>(16)).computeIfAbsent(item[1], k -> new HashSet<>(8)).add(item[2]);
            }
        }
        return map;
    }

    /**
     * 用户有权限的应用ID；请求指定了应用时只看该应用
     */
    public static Set<String> getAppPermWithOutOrg(GetPermLevelHashReq req) {
        // The key set is copied, so retainAll does not alter the computed map. When an app ID is
        // given, the result is either that one ID or empty.
        Set<String> appIds = new HashSet<>(getAppPermWithOutOrg(req.getUserId()).keySet());
        if (StringUtils.isNotEmpty(req.getAppId())) {
            appIds.retainAll(Collections.singleton(req.getAppId()));
        }
        return appIds;
    }

    /**
     * 用户权限缓存的有效秒数：到最近一个未来的角色、业务角色生效或失效时间为止，无时间限制时返回0（由调用方取默认时长）
     */
    public static int getAppCacheExp(Long userId) {
        if (userId == null) {
            return 0;
        }
        // Collects the start and end times of the user's assignments to enabled general roles,
        // both direct and through user groups, and to enabled business roles. The three user ID
        // arguments fill the three placeholders in order.
        String sql = "select ur.fstarttime, ur.fendtime from t_perm_userrole ur"
            + " inner join t_perm_role r on r.fid = ur.froleid and r.fenable = '1' where ur.fuserid = ?"
            + " union all select ugr.fstarttime, ugr.fendtime from t_perm_usrgrprole ugr"
            + " inner join t_sec_usergroupstaff ugs on ugs.fusergroupid = ugr.fusrgrpid"
            + " inner join t_perm_role r on r.fid = ugr.froleid and r.fenable = '1' where ugs.fuserid = ?"
            + " union all select ub.fstarttime, ub.fendtime from t_perm_userbizrole ub"
            + " inner join t_perm_bizrole b on b.fid = ub.fbizroleid and b.fenable = '1' where ub.fuserid = ?";
        Date now = new Date();
        Date closest = DB.query(DBRoute.permission, sql, new Object[] {userId, userId, userId}, rs -> {
            Date min = null;
            while (rs.next()) {
                for (Date time : new Date[] {rs.getTimestamp(1), rs.getTimestamp(2)}) {
                    // Keeps the earliest time that is still in the future, across both columns of
                    // all rows. For example, at 10:00 the rows (09:00, 12:00) and (11:00, null)
                    // give 11:00, the next moment at which an assignment changes state.
                    if (time != null && time.after(now) && (min == null || time.before(min))) {
                        min = time;
                    }
                }
            }
            return min;
        });
        // With no future boundary the result is 0. Otherwise PermCommonUtil.calcRemainExpireTime
        // computes the remaining time from now to that boundary.
        return closest == null ? 0 : PermCommonUtil.calcRemainExpireTime(now, closest);
    }

    /**
     * 三项都不为空时把权限项（应用ID、实体编码、权限项ID）加入 items
     */
    static void addPermItem(Collection<String[]> items, String appId, String entNum, String permItemId) {
        if (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(entNum) && StringUtils.isNotEmpty(permItemId)) {
            items.add(new String[] {appId, entNum, permItemId});
        }
    }

    /**
     * Joins each triple without a separator. These strings match only strings built in the same
     * app, entity, item order, as filterMenus and DirectAuthorizeHelper build them.
     */
    static Set<String> toPermItemStrSet(Collection<String[]> items) {
        Set<String> strs = new HashSet<>(items.size() * 2);
        for (String[] item : items) {
            strs.add(item[0] + item[1] + item[2]);
        }
        return strs;
    }

    /**
     * 菜单行（菜单ID、应用ID、实体编码、权限项ID）中权限项串在 permItemStrs 内的菜单ID
     */
    public static Set<String> filterMenus(List<Object[]> menuAppEntityPermList, Set<String> permItemStrs) {
        Set<String> menuIds = new HashSet<>(16);
        // A null row list or an empty string set returns an empty set at once. permItemStrs itself
        // must be non-null.
        if (menuAppEntityPermList == null || permItemStrs.isEmpty()) {
            return menuIds;
        }
        for (Object[] row : menuAppEntityPermList) {
            // Columns 1 to 3 of each row are concatenated, starting from String.valueOf, so a null
            // value becomes the text null rather than throwing.
            if (permItemStrs.contains(String.valueOf(row[1]) + row[2] + row[3])) {
                menuIds.add(String.valueOf(row[0]));
            }
        }
        return menuIds;
    }

    /**
     * 维度类型及其适用的维度类型编码与实体编码（去空去重）
     */
    public static List<String> dimTypes(String dimType) {
        Set<String> types = new LinkedHashSet<>(4);
        // An empty or null dimType yields an empty list. The shown callers treat an empty list as
        // no dimension type filter.
        if (StringUtils.isNotEmpty(dimType)) {
            types.add(dimType);
            String[] suitable = PermCommonUtil.getSuitableDimType(dimType);
            // At most the first two suitable types are used, and empty ones are skipped. The
            // LinkedHashSet keeps dimType first and drops repeats, so dimType X with suitable
            // types {X, Y, Z} gives [X, Y].
            for (int i = 0; i < 2 && i < suitable.length; i++) {
                if (StringUtils.isNotEmpty(suitable[i])) {
                    types.add(suitable[i]);
                }
            }
        }
        return new ArrayList<>(types);
    }
}
