package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 用户通过业务角色获得的功能权限（业务角色的权限项、关联通用角色的权限项、业务角色禁用的权限项及业务角色的维度对象）
 */
@SdkInternal
public class BizRoleFunPermService {

    private static final String PERM_SUB_SQL = "(o.fid in (select p.fid from t_perm_bizroleperm p where p.fbizappid = ? and p.fentitytypeid = ? and p.fpermitemid = ?)"
        + " or o.fid in (select c.fid from t_perm_bizrolecomrole c inner join t_perm_role r on r.fid = c.froleid and r.fenable = '1'"
        + " inner join t_perm_rolepermdetial d on d.froleid = c.froleid where d.fbizappid = ? and d.fentitytypeid = ? and d.fpermitemid = ?))";

    /**
     * 用户的启用业务角色：直接分配的（启用时效时只取有效期内的）及所在用户组分配的
     */
    public static Set<Long> getUserBizRoleIDs(Long userId) {
        Set<Long> ids = new HashSet<>(8);
        if (userId == null) {
            return ids;
        }
        boolean checkTime = PermCommonUtil.isEnableValidateTime();
        String sql = "select ub.fbizroleid, ub.fstarttime, ub.fendtime from t_perm_userbizrole ub"
            + " inner join t_perm_bizrole b on b.fid = ub.fbizroleid where ub.fuserid = ? and b.fenable = '1'";
        DB.query(DBRoute.permission, sql, new Object[] {userId}, rs -> {
            while (rs.next()) {
                if (!checkTime || PermCommonUtil.isInValidateTime(rs.getTimestamp("fstarttime"), rs.getTimestamp("fendtime"))) {
                    ids.add(rs.getLong("fbizroleid"));
                }
            }
            return null;
        });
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
        List<Object> params = new ArrayList<>(6);
        params.add(appId);
        params.add(entityNum);
        params.add(permItemId);
        params.add(appId);
        params.add(entityNum);
        params.add(permItemId);
        return getDimObjs(calcBizRoleIds(userId), dimEntNum, PERM_SUB_SQL, params);
    }

    /**
     * 禁用该权限项的业务角色的维度对象：维度对象ID -> 是否包含下级
     */
    public static Map<Long, Boolean> getHasDisPermOrgs(Long userId, String appId, String entityNum, String permItemId, String dimEntNum) {
        List<Object> params = new ArrayList<>(3);
        params.add(appId);
        params.add(entityNum);
        params.add(permItemId);
        String cond = "o.fid in (select p.fid from t_perm_bizroledisperm p where p.fbizappid = ? and p.fentitytypeid = ? and p.fpermitemid = ?)";
        return getDimObjs(calcBizRoleIds(userId), dimEntNum, cond, params);
    }

    /**
     * 用户业务角色的维度对象；指定应用时只取在该应用下有权限项的业务角色：维度对象ID -> 是否包含下级
     */
    public static Map<Long, Boolean> getUserHasPermDimObjs(long userId, String appId, String dimType) {
        List<Object> params = new ArrayList<>(2);
        String cond = null;
        if (StringUtils.isNotEmpty(appId)) {
            cond = "(o.fid in (select p.fid from t_perm_bizroleperm p where p.fbizappid = ?)"
                + " or o.fid in (select c.fid from t_perm_bizrolecomrole c inner join t_perm_role r on r.fid = c.froleid and r.fenable = '1'"
                + " inner join t_perm_rolepermdetial d on d.froleid = c.froleid where d.fbizappid = ?))";
            params.add(appId);
            params.add(appId);
        }
        return getDimObjs(calcBizRoleIds(userId), dimType, cond, params);
    }

    /**
     * 计算权限用的业务角色：启用单一业务角色时只取用户当前选择的业务角色
     */
    private static Set<Long> calcBizRoleIds(Long userId) {
        if (userId == null) {
            return new HashSet<>(1);
        }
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
        if (bizRoleIds.isEmpty()) {
            return new ArrayList<>(1);
        }
        String in = UserAppPermService.placeholders(bizRoleIds.size());
        String sql = "select fbizappid, fentitytypeid, fpermitemid from t_perm_bizroleperm where fid in (" + in + ")"
            + " union select d.fbizappid, d.fentitytypeid, d.fpermitemid from t_perm_bizrolecomrole c"
            + " inner join t_perm_role r on r.fid = c.froleid and r.fenable = '1'"
            + " inner join t_perm_rolepermdetial d on d.froleid = c.froleid where c.fid in (" + in + ")";
        List<Object> params = new ArrayList<>(bizRoleIds);
        params.addAll(bizRoleIds);
        return UserAppPermService.queryPermItems(sql, params.toArray());
    }

    /**
     * 业务角色禁用的权限项（应用ID、实体编码、权限项ID）
     */
    static List<String[]> getDisPermItems(Long userId) {
        Set<Long> bizRoleIds = calcBizRoleIds(userId);
        if (bizRoleIds.isEmpty()) {
            return new ArrayList<>(1);
        }
        String sql = "select fbizappid, fentitytypeid, fpermitemid from t_perm_bizroledisperm where fid in ("
            + UserAppPermService.placeholders(bizRoleIds.size()) + ")";
        return UserAppPermService.queryPermItems(sql, bizRoleIds.toArray());
    }

    private static Map<Long, Boolean> getDimObjs(Set<Long> bizRoleIds, String dimType, String cond, List<Object> condParams) {
        Map<Long, Boolean> dimObjs = new HashMap<>(16);
        if (bizRoleIds.isEmpty()) {
            return dimObjs;
        }
        List<Object> params = new ArrayList<>(bizRoleIds);
        StringBuilder sql = new StringBuilder("select o.forgid, o.fisincludesuborg from t_perm_bizroleorg o where o.fid in (")
            .append(UserAppPermService.placeholders(bizRoleIds.size())).append(")");
        List<String> dimTypes = UserAppPermService.dimTypes(dimType);
        if (!dimTypes.isEmpty()) {
            sql.append(" and o.fdimtype in (").append(UserAppPermService.placeholders(dimTypes.size())).append(")");
            params.addAll(dimTypes);
        }
        if (cond != null) {
            sql.append(" and ").append(cond);
            params.addAll(condParams);
        }
        DB.query(DBRoute.permission, sql.toString(), params.toArray(), rs -> {
            while (rs.next()) {
                long dimObjId = rs.getLong(1);
                boolean includeSub = "1".equals(rs.getString(2));
                dimObjs.merge(dimObjId, includeSub, Boolean::logicalOr);
            }
            return null;
        });
        return dimObjs;
    }
}
