/*
 * Reads and writes permission-role data: which users, user groups and business roles hold a role,
 * which function, field and data-rule permissions each role carries, and which dimensions a user
 * reaches through those roles. Most methods build SQL in a StringBuilder, run it through DB.query
 * or DB.queryDataSet, and fold the rows into maps keyed by role id, user id or a pipe- or
 * @@-joined composite key. getCommRoleInfoMap is the central dispatcher: it creates result
 * containers for one queryType, gets the user side from getUserCommRoleInfoMap and the user-group
 * side from getUsrGrpCommRoleInfoMap, and merges the two. The query*Map methods return pipe-joined
 * strings that the get*SetMap methods split back into model objects, and the *2DB methods write
 * batched inserts, updates and deletes. Two shared pools run parallel work: pool loads role
 * objects in batches, and fieldPermPool runs the twelve field-permission queries of
 * getUserDimFieldPermResp.
 */
package kd.bos.permission.cache.helper;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.PermissionControlType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.UserBizRoleCache;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.model.permbase.App;
import kd.bos.permission.cache.model.permbase.PermItem;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.enums.ComRoleContentEnum;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.ComRoleFieldPermScheme;
import kd.bos.permission.model.perm.Entity;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.PermLevelHash;
import kd.bos.permission.model.perm.UserDimFieldPerm;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.permission.model.perm.req.ComRoleEnableChangeReq;
import kd.bos.permission.model.perm.req.GetComRoleListReq;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;
import kd.bos.permission.model.perm.req.field.ComRoleFieldPermSchemeReq;
import kd.bos.permission.model.perm.req.field.GetUserDimFieldPermReq;
import kd.bos.permission.model.perm.resp.field.GetUserDimFieldPermResp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Role lookup helpers that query role users, role names and role application/entity mappings.
 *
 * Merges role information from the user side and the user-group side into one result map, shaped
 * by the requested query type.
 *
 * Role permission helper with static query methods that load role-related field permission,
 * data rule, property data rule and admin group mappings.
 *
 * Static helpers that turn pipe-delimited cached role permission strings into model objects, and
 * that write role admin-group and data rule rows with batched SQL.
 *
 * Static queries that read role assignments, role permission details and the dimension objects a
 * user holds through user roles and user-group roles. Every query binds its values as parameters,
 * except the user-id list in getRoleDimTypeSetMapByAssined.
 *
 * Builds the SQL that looks up field permissions by user and dimension. Each method covers one way
 * a user gets a role, and every query returns the same eight columns under the same names.
 */
@SdkInternal
public class PermRoleHelper {

    private static Log logger = LogFactory.getLog(PermRoleHelper.class);
    /**
     * Pool with a single thread, used only by getRoleDynMap; because it has one worker, the
     * batches submitted there are loaded one after another rather than at the same time.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Perm_PermRoleHelper_Pool", 1);
    //字段权限及用户维度权限线程池
    private static ThreadPool fieldPermPool = ThreadPools.newFixedThreadPool("Perm_PermRoleHelper_FieldPermPool", 4);

    /**
     * 获取有指定通用角色的业务角色绑定的用户id集合
     * @param roleIdSet 通用角色id集合
     * @return 用户id集合
     */
    public static Set<Long> getBusiRoleUserIdsByCommRoleIds(Set<String> roleIdSet) {
        // A null or empty role set returns a new mutable empty set at once, so no SQL with an
        // empty IN list is ever built.
        if (CollectionUtils.isEmpty(roleIdSet)) {
            return new HashSet<>(1);
        }
        // Each role id becomes one bound parameter; placeholders(params.length) below produces a
        // matching number of question marks, e.g. three ids give "?,?,?".
        Object[] params = roleIdSet.toArray();

        StringBuilder sb = new StringBuilder();
        sb.append("select a.fuserid");
        // Users reach the common role here only through a business role: t_perm_userbizrole links
        // a user to a business role, and t_perm_bizrolecomrole maps that business role to common
        // role ids in froleid. Direct user-role and user-group assignments are not read.
        sb.append(" from t_perm_userbizrole a");
        sb.append(" inner join t_perm_bizrolecomrole b on a.fbizroleid = b.fid");
        sb.append(" where b.froleid in (").append(placeholders(params.length)).append(")");

        // The handler returns Void and writes into this captured set instead; a user who holds
        // several matching business roles is stored once because the set removes duplicates.
        Set<Long> userIdSet = new HashSet<>(8);
        DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    userIdSet.add(rs.getLong("fuserid"));
                }
                return null;
            }
        });
        return userIdSet;
    }

    /**
     * Same lookup as getBusiRoleUserIdsByCommRoleIds, but an extra inner join to t_sec_user keeps
     * only users whose fenable is '1'. A null or empty role set returns an empty set without
     * querying.
     */
    public static Set<Long> getBusiRoleEnableUserIdsByCommRoleIds(Set<String> roleIdSet) {
        if (CollectionUtils.isEmpty(roleIdSet)) {
            return new HashSet<>(1);
        }
        Object[] params = roleIdSet.toArray();

        StringBuilder sb = new StringBuilder();
        sb.append("select a.fuserid");
        sb.append(" from t_perm_userbizrole a");
        sb.append(" inner join t_perm_bizrolecomrole b on a.fbizroleid = b.fid");
        // Being an inner join, this also drops any user id that has no t_sec_user row at all, not
        // only disabled users.
        sb.append(" inner join t_sec_user c on c.fid = a.fuserid");
        sb.append(" where b.froleid in (").append(placeholders(params.length)).append(")");
        sb.append(" and c.fenable = '1' ");

        Set<Long> userIdSet = new HashSet<>(8);
        DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    userIdSet.add(rs.getLong("fuserid"));
                }
                return null;
            }
        });
        return userIdSet;
    }

    /**
     * 获得一组角色关联的用户id的集合
     * @param roleIdSet 角色IDset
     * @return 用户ID set集合，不会为null
     */
    public static Set<Long> getUserIds(Set<String> roleIdSet) {
        if (CollectionUtils.isEmpty(roleIdSet)) {
            return new HashSet<>(1);
        }

        // Instead of its own SQL, this method asks getCommRoleInfoMap; queryType getUserIdSet
        // makes both sides fill userIdSet and roleUserIdSetMap, and leaving out the type key means
        // user roles and user-group roles are both read.
        Map<String, Object> commParam = new HashMap<>(8);
        commParam.put("queryType", "getUserIdSet");
        commParam.put("roleIdList", new ArrayList<>(roleIdSet));
        // The two select flags add the t_sec_usergroupstaff and t_perm_role joins; the user-group
        // query selects c.fuserid, so without the staff join it could not return user ids at all.
        commParam.put("selectTSecUserGroupStaff", "1");
        commParam.put("selectTPermRole", "1");
        Map<String, Object> commRoleInfoMap = PermRoleHelper.getCommRoleInfoMap(commParam);

        // Guards the unchecked cast below; with queryType getUserIdSet the merged map holds a
        // Set<Long> under userIdSet.
        if (CollectionUtils.isEmpty(commRoleInfoMap)) {
            return new HashSet<>(1);
        }

        // The union of users from direct t_perm_userrole rows and from members of user groups that
        // hold the role; unlike getRoleUserIdSetMap, business-role holders are not included.
        Set<Long> userIdSet = (Set<Long>) commRoleInfoMap.get("userIdSet");
        return CollectionUtils.isEmpty(userIdSet) ? new HashSet<>(1) : userIdSet;
    }

    /**
     * 通过\ {@link #getEnableUserIdMap(Set)}获取到的数据为准
     * 获得一组角色关联的启用用户id的集合
     * @param roleIdSet 角色IDset
     * @return 用户ID set集合，不会为null
     */
    @Deprecated
    public static Set<Long> getEnableUserIds(Set<String> roleIdSet) {

        // Flattens the per-role sets into one set, so a user who holds several of the requested
        // roles appears only once.
        Map<String, Set<Long>> enableUserIdMap = getEnableUserIdMap(roleIdSet);
        return CollectionUtils.isEmpty(enableUserIdMap) ? new HashSet<>(1) :
                enableUserIdMap.values().stream().flatMap(x -> x.stream()).collect(Collectors.toSet());
    }

    /**
     * 获得一组角色关联的启用用户id集合 map
     * @param roleIdSet 角色IDset
     * @return 角色对应的关联的启用用户ID set集合
     */
    public static Map<String, Set<Long>> getEnableUserIdMap(Set<String> roleIdSet) {
        if (CollectionUtils.isEmpty(roleIdSet)) {
            return new HashMap<>(1);
        }
        // 过滤启用的用户
        Map<String, Object> commParam = new HashMap<>(8);
        commParam.put("queryType", "getUserIdSet");
        commParam.put("roleIdList", new ArrayList<>(roleIdSet));
        // userEnable adds the condition sc.fenable = ? with the value '1'; the alias sc exists
        // only when selectTSecUser is also set, which is why both keys are put here.
        commParam.put("userEnable", "1");
        commParam.put("selectTSecUserGroupStaff", "1");
        commParam.put("selectTPermRole", "1");
        commParam.put("selectTSecUser", "1");
        Map<String, Object> commRoleInfoMap = PermRoleHelper.getCommRoleInfoMap(commParam);
        if (CollectionUtils.isEmpty(commRoleInfoMap)) {
            return new HashMap<>(1);
        }
        // Per-role user sets already merged from the user side and the user-group side by
        // getCommRoleInfoMap; roles that nobody holds have no key.
        Map<String, Set<Long>> roleUserIdSetMap = (Map<String, Set<Long>>) commRoleInfoMap.get("roleUserIdSetMap");
        return CollectionUtils.isEmpty(roleUserIdSetMap) ? new HashMap<>(1) : roleUserIdSetMap;
    }

    /**
     * 获得该角色关联的用户
     * @param roleId 角色id
     * @return 用户列表
     */
    public static List<User> getUserList(String roleId, String langStr) {
        // A null or empty role id gives an empty list; further down any exception is logged and
        // also becomes an empty list, so a caller cannot tell a failure from a role without users.
        if (StringUtils.isEmpty(roleId)) {
            return new ArrayList<>(1);
        }
        try {
            // Uses the four-source lookup, so users who hold the role only through a business
            // role, directly or through a group, are included here.
            Map<String, Set<Long>> roleUserIdSetMap = getRoleUserIdSetMap(Collections.singleton(roleId));
            // When nobody holds the role the map has no entry and userIdSet is null; that null is
            // passed on to UserHelper.getUserListBySet unchanged.
            Set<Long> userIdSet = roleUserIdSetMap.get(roleId);
            return UserHelper.getUserListBySet(userIdSet , langStr);
        } catch (Exception e) {
            logger.warn("PermRoleHelper.getUserList error", e);
            return new ArrayList<>(1);
        }
    }

    /**
     * 查询角色对应的关联用户Id,其中包括:用户角色表中的数据,还有用户组上关联的角色,还有用户上关联的业务角色,还有用户组上关联的业务角色
     * @param roleIdSet 角色id集合
     * @return 该角色关联的用户id集合
     */
    public static Map<String, Set<Long>> getRoleUserIdSetMap(Set<String> roleIdSet) {
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return new HashMap<>(1);
        }
        // One map is filled by four queries in turn; computeIfAbsent merges each role's users
        // across the queries, so a user reached by several paths is kept once per role.
        final Map<String, Set<Long>> map = new HashMap<>(roleIdSet.size());
        Object[] params = roleIdSet.toArray();
        // The same placeholder list and parameter array serve all four queries, because each of
        // them filters on exactly one froleid IN list with the role ids in the same order.
        String inClause = placeholders(params.length);

        StringBuilder sb = new StringBuilder();
        sb.append("select distinct froleid, fuserid");
        sb.append(" from t_perm_userrole where froleid in (").append(inClause).append(")");

        // First source: direct user-to-role assignments in t_perm_userrole; select distinct
        // removes repeated assignments of one user on several dimensions.
        DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    map.computeIfAbsent(rs.getString("froleid"), k -> new HashSet<>()).add(rs.getLong("fuserid"));
                }
                return null;
            }
        });

        // The builder is cleared and reused; the second source is user groups that hold the role,
        // expanded to their member users through t_sec_usergroupstaff.
        sb.setLength(0);
        sb.append(" select a.froleid, b.fuserid ")
                .append(" from t_perm_usrgrprole a ")
                .append(" inner join t_sec_usergroupstaff b on  b.fusergroupid = a.fusrgrpid ")
                .append(" where a.froleid in (").append(inClause).append(")");

        DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    map.computeIfAbsent(rs.getString("froleid"), k -> new HashSet<>()).add(rs.getLong("fuserid"));
                }
                return null;
            }
        });

        // Third source: users who hold a business role that t_perm_bizrolecomrole maps to the
        // requested common role.
        sb.setLength(0);
        sb.append("select b.froleid, a.fuserid");
        sb.append(" from t_perm_userbizrole a");
        sb.append(" inner join t_perm_bizrolecomrole b on a.fbizroleid = b.fid");
        sb.append(" where b.froleid in (").append(inClause).append(")");

        DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    map.computeIfAbsent(rs.getString("froleid"), k -> new HashSet<>()).add(rs.getLong("fuserid"));
                }
                return null;
            }
        });

        // Fourth source: user groups that hold such a business role, expanded to their members;
        // the role id again comes from t_perm_bizrolecomrole.
        sb.setLength(0);
        sb.append("select b.froleid, d.fuserid");
        sb.append(" from t_perm_usrgrpbizrole a");
        sb.append(" inner join t_sec_usergroupstaff d on d.fusergroupid  = a.fusrgrpid ");
        sb.append(" inner join t_perm_bizrolecomrole b on a.fbizroleid = b.fid");
        sb.append(" where b.froleid in (").append(inClause).append(")");
        DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    map.computeIfAbsent(rs.getString("froleid"), k -> new HashSet<>()).add(rs.getLong("fuserid"));
                }
                return null;
            }
        });

        // Roles with no user in any source have no key, so get returns null for them rather than
        // an empty set.
        return map;
    }

    /**
     * 获取角色详细信息
     * @param roleIdList 角色id集合
     * @param langStr    语言
     * @return Map 角色详细信息
     */
    public static Map<String, Map<String, Object>> getRoleMap(List<String> roleIdList, String langStr) {
        if (CollectionUtils.isEmpty(roleIdList)) {
            return new HashMap<>(1);
        }
        StringBuilder sb = new StringBuilder();
        // aName is the base-table name and bName the name for the requested locale; the left join
        // keeps roles that have no translation row for that locale.
        sb.append("select a.fid, a.fnumber, a.fname aName, b.fname bName, a.fissystem ");
        sb.append(" from t_perm_role a");
        sb.append(" left join t_perm_role_l b on a.fid = b.fid and b.flocaleid=?");
        sb.append(" where a.fid in (").append(placeholders(roleIdList.size())).append(")");

        // The locale placeholder sits in the join condition before the IN list, so it takes index
        // 0 and the role ids follow; for two roles the array is [langStr, id1, id2].
        Object[] params = new Object[1 + roleIdList.size()];
        params[0] = langStr;
        for (int i = 0; i < roleIdList.size(); i++) {
            params[i + 1] = roleIdList.get(i);
        }

        return DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Map<String, Map<String, Object>>>() {
            @Override
            public Map<String, Map<String, Object>> handle(ResultSet rs) throws Exception {
                Map<String, Map<String, Object>> resultMap = new HashMap<>(roleIdList.size());
                Map<String, Object> map = null;
                while (rs.next()) {
                    String fid = rs.getString("fid");
                    String fnumber = rs.getString("fnumber");
                    String aName = rs.getString("aName");
                    String bName = rs.getString("bName");
                    String fissystem = rs.getString("fissystem");
                    // A new map per row; if the query returned the same fid twice, the later map
                    // would replace the earlier one in resultMap.
                    map = new HashMap<>(2);
                    map.put("fnumber", fnumber);
                    // 当前语言的角色名称,取本地化的名称，如果为空，则取默认的字段值。
                    map.put("fname", StringUtils.isEmpty(bName) ? aName : bName);
                    // Only the exact string "1" counts as a system role; null, blank or any other
                    // value gives Boolean.FALSE.
                    map.put("fissystem", "1".equals(fissystem) ? Boolean.TRUE : Boolean.FALSE);

                    // Role ids that have no t_perm_role row are simply absent from the result.
                    resultMap.put(fid, map);
                }
                return resultMap;
            }
        });
    }


    /**
     * 查角色关联用户个数
     * @param roleId 角色id
     * @return 关联用户数
     */
    public static Long getCountByRoleId(String roleId) {
        // Counts rows of t_perm_userrole, not distinct users; a user with several assignment rows
        // for the role is counted once per row, and user-group and business-role holders are not
        // counted.
        String sql = "select count(*) num from t_perm_userrole where froleid = ? ";

        Object[] params = new Object[1];
        params[0] = roleId;

        return DB.query(DBRoute.base, sql, params, new ResultSetHandler<Long>() {
            @Override
            public Long handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    return rs.getLong("num");
                }
                // count(*) always yields one row; the 0 fallback only keeps the returned Long
                // non-null.
                return 0L;
            }
        });
    }

    /**
     * 获取通用角色根据功能权限配置的业务应用与实体编码map
     * @param roleIdSet 角色id集合
     * @return Map key:业务应用id  ,value: 该业务应用下角色权限拥有的实体编码集合
     */
    public static Map<String, Set<String>> getCommRoleAppEntSetMap(Set<String> roleIdSet) {
        if (CollectionUtils.isEmpty(roleIdSet)) {
            return new HashMap<>(1);
        }
        // The result is keyed by app id alone, so entities of different roles under the same app
        // end up in one set; getRoleAppEntIdSetMap keeps the per-role split.
        Object[] params = roleIdSet.toArray();
        StringBuilder rolepermdetailSb = new StringBuilder();
        rolepermdetailSb.append("select distinct fbizappid, fentitytypeid from t_perm_rolepermdetial where froleid in (")
                .append(placeholders(params.length)).append(") ");

        return DB.query(DBRoute.base, rolepermdetailSb.toString(), params, new ResultSetHandler<Map<String, Set<String>>>() {
            @Override
            public Map<String, Set<String>> handle(ResultSet rs) throws Exception {
                // select distinct already removes repeated app and entity pairs; the set
                // additionally merges the entities of one app across rows.
                Map<String, Set<String>> appEntity = new HashMap<>();
                while (rs.next()) {
                    String appId = rs.getString("fbizappid");
                    String entityNum = rs.getString("fentitytypeid");
                    // 获取当前应用id对应的所有模型设置权限的实体编码列表
                    appEntity.computeIfAbsent(appId, k -> new HashSet<>()).add(entityNum);
                }
                return appEntity;
            }
        });
    }

    /**
     * 获取通用角色根据功能权限配置的业务应用与实体id map
     * @param roleIdSet 角色id集合,为空时不按角色过滤
     * @return Map key:通用角色id  ,value : key: 业务应用 value: 该业务应用下该角色所有权限拥有的实体id集合
     */
    public static Map<String, Map<String, Set<String>>> getRoleAppEntIdSetMap(Set<String> roleIdSet) {
        // No role ids means no filter at all, so the query reads the function permissions of every
        // role.
        List<QFilter> filterList = new ArrayList<>(10);
        if (null != roleIdSet && !roleIdSet.isEmpty()) {
            filterList.add(new QFilter("role", "in", roleIdSet));
        }

        // Reads through the perm_rolefuncperm entity with QueryServiceHelper rather than raw SQL;
        // the selected fields role_id, bizapp_id and entity_id become the row columns read below.
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "PermRoleHelper.getRoleAppEntIdSetMap", "perm_rolefuncperm",
                "role_id, bizapp_id, entity_id",
                filterList.toArray(filterList.toArray(new QFilter[filterList.size()])), "");

        // try-with-resources closes the DataSet both on normal return and when reading a row
        // throws.
        try (DataSet ds = dataSet) {
            Map<String, Map<String, Set<String>>> map = new HashMap<>(8);
            while (ds.hasNext()) {
                Row row = ds.next();

                String role_id = row.getString("role_id");
                String bizapp_id = row.getString("bizapp_id");
                String entity_id = row.getString("entity_id");
                // Rows missing any of the three ids are skipped, so no null or empty string
                // becomes a key or an element of the nested maps.
                if (StringUtils.isEmpty(role_id) || StringUtils.isEmpty(bizapp_id) || StringUtils.isEmpty(entity_id)) {
                    continue;
                }
                // 获取当前应用id对应的所有模型设置权限的实体id列表
                map.computeIfAbsent(role_id, k -> new HashMap<>(8))
                        .computeIfAbsent(bizapp_id, k -> new HashSet<>(8)).add(entity_id);
            }
            return map;
        }
    }

    /**
     * 获取通用角色根据功能权限配置的业务应用与实体编码map
     * @param roleIdSet 角色id集合
     * @return Map key: 通用角色id  ,value : key: 业务应用 id   value: 该业务应用下该角色所有权限拥有的实体编码集合
     */
    public static Map<String, Map<String, Set<String>>> getRoleIdAppEntSetMap(Set<String> roleIdSet) {
        // A null or empty role set returns an empty map; otherwise every requested role id
        // receives a key, even a role with no permissions.
        if (CollectionUtils.isEmpty(roleIdSet)) {
            return new HashMap<>(0);
        }
        Map<String, Map<String, Set<String>>> result = new HashMap<>(8);
        // Loads the role's function permission rows keyed by role id; each ComRoleFuncPerm already
        // carries the app id and entity number needed below.
        Map<String, Set<ComRoleFuncPerm>> roleIdPermSetMap = getRolePermSetMap(roleIdSet, "id");

        for (String roleId : roleIdSet) {
            Set<ComRoleFuncPerm> comRoleFuncPerms = roleIdPermSetMap.get(roleId);
            // A requested role with no permission rows is still present in the result, mapped to
            // an empty inner map.
            if (null == comRoleFuncPerms) {
                result.put(roleId, new HashMap<>(1));
                continue;
            }

            // Several permission items on the same app and entity collapse into one entity number
            // in the inner set; e.g. items p1 and p2 on app a1, entity e1 give a1 -> {e1}.
            for (ComRoleFuncPerm one : comRoleFuncPerms) {
                result.computeIfAbsent(roleId, k -> new HashMap<>(8))
                        .computeIfAbsent(one.getAppId(), k -> new HashSet<>(8))
                        .add(one.getEntityNumber());
            }
        }

        return result;
    }

    /**
     * 根据角色id获取该角色对应的实体对象Map
     * @param roleIdSet 角色ID集合
     * @return Map,key:角色ID;value:角色（实体对象）
     */
    public static Map<Object, DynamicObject> getRoleDynMap(Set<String> roleIdSet) {

        try {
            // A null roleIdSet throws a NullPointerException here, which the catch at the end
            // turns into an empty map.
            int size = roleIdSet.size();
            // SqlUtil.getBatchCount decides the number of batches from the id count, with
            // PermHelperConst.CONST_200 as its batch parameter; the latch is sized to that number.
            int m = SqlUtil.getBatchCount(PermHelperConst.CONST_200, size);

            // Every task counts down in its finally block, so await below returns once each batch
            // has ended, whether it succeeded or threw.
            CountDownLatch countDownLatch = new CountDownLatch(m);
            List<Future<Map<Object, DynamicObject>>> futureList = new LinkedList<>();
            List<String> idList = new ArrayList<>(roleIdSet);

            // ListUtil.averageAssign splits the ids into m sublists, and the loop submits one
            // loading task per sublist.
            List<List<String>> listAvg = ListUtil.averageAssign(idList, m);
            for (int i = 0; i < listAvg.size(); i++) {
                List<String> idSchemes = listAvg.get(i);
                // Submitted to the single-thread pool, so the batches run one after another on
                // that worker while the calling thread waits on the latch.
                Future<Map<Object, DynamicObject>> oneList = pool.submit(new Callable<Map<Object, DynamicObject>>() {
                    @Override
                    public Map<Object, DynamicObject> call() throws Exception {
                        try {
                            // Loads only the name and number properties of perm_role for this
                            // batch of ids, read through the cache by
                            // BusinessDataServiceHelper.loadFromCache.
                            QFilter uFilter = new QFilter("id", "in", idSchemes);
                            return BusinessDataServiceHelper.loadFromCache(
                                    "perm_role", "name, number", new QFilter[]{uFilter});
                        } catch (Exception e) {
                            logger.warn("UserHelper.getUserDynMap.call error.", e);
                            // A failed batch is logged and rethrown; the calling thread then gets
                            // it from Future.get as an ExecutionException, and the outer catch
                            // returns an empty map, so one failed batch empties the whole result.
                            throw new KDBizException(new ErrorCode("0", "UserHelper.getUserDynMap.call error."));
                        } finally {
                            if (null != countDownLatch) {
                                countDownLatch.countDown();
                            }
                        }
                    }
                });
                futureList.add(oneList);
            }
            // 主线程等待所有线程池执行完毕
            countDownLatch.await();
            // Batch results are merged in submission order; the keys are the role primary keys as
            // returned by loadFromCache.
            Map<Object, DynamicObject> map = new HashMap<>(size);
            for (Future<Map<Object, DynamicObject>> listFuture : futureList) {
                Map<Object, DynamicObject> part = listFuture.get();
                map.putAll(part);
            }
            return map;
        } catch (Exception e) {
            // Any exception, including an interrupt while waiting on the latch or a failed batch,
            // is logged and an empty map returned.
            logger.warn("UserHelper.getUserDynMap error", e);
            return new HashMap<>(1);
        }
    }

    /**
     * Builds a comma-separated placeholder list, e.g. count 3 gives "?,?,?"; count 0 gives an
     * empty string, so callers check for empty input before using it.
     */
    private static String placeholders(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }

    /**
     * 获取用户、用户组角色信息
     * @param param queryType 查询内容类型 getRoleIdSet获取角色ID，getDimIncludeSubInfo获取维度下含子
     * 信息，getUserIdSet获取用户ID，getPermItemIdSet获取权限项ID，getRoleDimIncludeSubMap获取角色维度含子信息，
     * getPermLevelHash获取权限级别哈希
     * @param param type 查询用户、用户组、用户&用户组 1为用户，2为用户组，为空时为用户&用户组
     * @return 用户、用户组角色信息
     */
    public static Map<String, Object> getCommRoleInfoMap(Map<String, Object> param) {
        // Only the containers of the requested queryType are created below; the rest of the method
        // fills them in place and returns this map.
        Map<String, Object> resultMap = new HashMap<>(8);

        Set<String> roleIdSet = null;

        Set<Long> allDimIdSet = null;
        Set<Long> includesubDimIdSet = null;
        Map<Long, Boolean> dimIdIncludesubMap = null;
        Map<Long, String> dimIdIncludesubStrMap = null;

        Set<Long> userIdSet = null;
        Map<String, Set<Long>> roleUserIdSetMap = null;

        Set<String> permItemIdSet = null;

        // Starts as a throwaway non-null map and is replaced by the map stored in resultMap only
        // when queryType is getRoleDimIncludeSubMap.
        Map<String, Map<Long, Boolean>> roleDimIncludeSubMap = new HashMap<>(1);

        // Stays null unless queryType is getPermLevelHash; the final merge checks for null before
        // filling it.
        PermLevelHash permLevelHash = null;

        String queryType = (String) param.get("queryType");
        // Each container is put into resultMap and read back, so the local variable and the
        // returned entry are the same object; filling the local fills the result.
        if ("getRoleIdSet".equals(queryType)) {
            resultMap.put("roleIdSet", new HashSet<>(8));
            roleIdSet = (Set<String>) resultMap.get("roleIdSet");
        }
        else if ("getDimIncludeSubInfo".equals(queryType)) {
            resultMap.put("allDimIdSet", new HashSet<>(8));
            resultMap.put("includesubDimIdSet", new HashSet<>(8));
            resultMap.put("dimIdIncludesubMap", new HashMap<>(8));
            resultMap.put("dimIdIncludesubStrMap", new HashMap<>(8));
            allDimIdSet = (Set<Long>) resultMap.get("allDimIdSet");
            includesubDimIdSet = (Set<Long>) resultMap.get("includesubDimIdSet");
            dimIdIncludesubMap = (Map<Long, Boolean>) resultMap.get("dimIdIncludesubMap");
            dimIdIncludesubStrMap = (Map<Long, String>) resultMap.get("dimIdIncludesubStrMap");
        }
        else if ("getUserIdSet".equals(queryType)) {
            resultMap.put("userIdSet", new HashSet<>(8));
            userIdSet = (Set<Long>) resultMap.get("userIdSet");

            resultMap.put("roleUserIdSetMap", new HashMap<>(8));
            roleUserIdSetMap = (Map<String, Set<Long>>) resultMap.get("roleUserIdSetMap");
        }
        else if ("getPermItemIdSet".equals(queryType)) {
            resultMap.put("permItemIdSet", new HashSet<>(8));
            permItemIdSet = (Set<String>) resultMap.get("permItemIdSet");
        }
        else if ("getRoleDimIncludeSubMap".equals(queryType)) {
            resultMap.put("roleDimIncludeSubMap", new HashMap<>(8));
            roleDimIncludeSubMap = (Map<String, Map<Long, Boolean>>) resultMap.get("roleDimIncludeSubMap");
        }
        else if ("getPermLevelHash".equals(queryType)) {
            // The PermLevelHash is not stored in resultMap yet; it is filled from both sides and
            // put under the key permLevelHash at the end.
            permLevelHash = new PermLevelHash();
        }

        // The validity-window setting is read once and written into param, so both side queries
        // use the same value; this also changes the caller's param map.
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        param.put("enableValidateTime", enableValidateTime);

        Map<String, Object> userCommRoleInfoMap = new HashMap<>(8);
        Map<String, Object> usrGrpCommRoleInfoMap = new HashMap<>(8);

        //获取用户、用户组权限数据
        Object type = param.get("type");
        // type null reads both sides, Integer 1 only the user side and Integer 2 only the
        // user-group side; type must be an Integer, because any other value, a String "1"
        // included, matches no branch and leaves both side maps empty.
        if (null == type) {
            userCommRoleInfoMap = getUserCommRoleInfoMap(param);
            usrGrpCommRoleInfoMap = getUsrGrpCommRoleInfoMap(param);
        }
        else if (Objects.equals(Integer.valueOf(1), type)) {
            userCommRoleInfoMap = getUserCommRoleInfoMap(param);
        }
        else if (Objects.equals(Integer.valueOf(2), type)) {
            usrGrpCommRoleInfoMap = getUsrGrpCommRoleInfoMap(param);
        }

        // A side map can lack a key, for example when that side was not queried, so each get falls
        // back to an empty set or map before the union.
        if ("getRoleIdSet".equals(queryType)) {
            Set<String> userRoleIdSet = (null == userCommRoleInfoMap.get("roleIdSet")) ? new HashSet<>(1) : (Set<String>) userCommRoleInfoMap.get("roleIdSet");
            Set<String> usrgrpRoleIdSet = (null == usrGrpCommRoleInfoMap.get("roleIdSet")) ? new HashSet<>(1) : (Set<String>) usrGrpCommRoleInfoMap.get("roleIdSet");

            // Union of the user side and the user-group side into the container that is already in
            // resultMap.
            roleIdSet.addAll(userRoleIdSet);
            roleIdSet.addAll(usrgrpRoleIdSet);
        }
        else if ("getDimIncludeSubInfo".equals(queryType)) {
            Set<Long> userAllDimIdSet = (null == userCommRoleInfoMap.get("allDimIdSet")) ? new HashSet<>(1) : (Set<Long>) userCommRoleInfoMap.get("allDimIdSet");
            Set<Long> userIncludesubDimIdSet = (null == userCommRoleInfoMap.get("includesubDimIdSet")) ? new HashSet<>(1) : (Set<Long>) userCommRoleInfoMap.get("includesubDimIdSet");
            Map<Long, Boolean> userDimIdIncludesubMap = (null == userCommRoleInfoMap.get("dimIdIncludesubMap")) ? new HashMap<>(1) : (Map<Long, Boolean>) userCommRoleInfoMap.get("dimIdIncludesubMap");

            Set<Long> usrgrpAllDimIdSet = (null == usrGrpCommRoleInfoMap.get("allDimIdSet")) ? new HashSet<>(1) : (Set<Long>) usrGrpCommRoleInfoMap.get("allDimIdSet");
            Set<Long> usrgrpIncludesubDimIdSet = (null == usrGrpCommRoleInfoMap.get("includesubDimIdSet")) ? new HashSet<>(1) : (Set<Long>) usrGrpCommRoleInfoMap.get("includesubDimIdSet");
            Map<Long, Boolean> usrgrpDimIdIncludesubMap = (null == usrGrpCommRoleInfoMap.get("dimIdIncludesubMap")) ? new HashMap<>(1) : (Map<Long, Boolean>) usrGrpCommRoleInfoMap.get("dimIdIncludesubMap");

            allDimIdSet.addAll(userAllDimIdSet);
            allDimIdSet.addAll(usrgrpAllDimIdSet);

            includesubDimIdSet.addAll(userIncludesubDimIdSet);
            includesubDimIdSet.addAll(usrgrpIncludesubDimIdSet);

            // Merge rule for include-sub: once a dimension maps to TRUE it stays TRUE; otherwise
            // the later value wins. Example: user side dim 10 -> false and group side dim 10 ->
            // true give true, and the reverse order also ends with true.
            for (Map.Entry<Long, Boolean> dimIdIncludesub : userDimIdIncludesubMap.entrySet()) {
                Long dimId = dimIdIncludesub.getKey();
                Boolean includeSub = dimIdIncludesub.getValue();
                if (null != dimIdIncludesubMap.get(dimId) && Boolean.TRUE.equals(dimIdIncludesubMap.get(dimId))) {
                    continue;
                }
                dimIdIncludesubMap.put(dimId, includeSub);
                // The string map mirrors the Boolean map as "1" or "0" and is written only when
                // the Boolean entry is written, so the two maps stay in step.
                dimIdIncludesubStrMap.put(dimId, includeSub ? "1" : "0");
            }
            for (Map.Entry<Long, Boolean> dimIdIncludesub : usrgrpDimIdIncludesubMap.entrySet()) {
                Long dimId = dimIdIncludesub.getKey();
                Boolean includeSub = dimIdIncludesub.getValue();
                if (null != dimIdIncludesubMap.get(dimId) && Boolean.TRUE.equals(dimIdIncludesubMap.get(dimId))) {
                    continue;
                }
                dimIdIncludesubMap.put(dimId, includeSub);
                dimIdIncludesubStrMap.put(dimId, includeSub ? "1" : "0");
            }
        }
        else if ("getUserIdSet".equals(queryType)) {
            Set<Long> userUserIdSet = (null == userCommRoleInfoMap.get("userIdSet")) ? new HashSet<>(1) : (Set<Long>) userCommRoleInfoMap.get("userIdSet");
            Set<Long> usrgrpUserIdSet = (null == usrGrpCommRoleInfoMap.get("userIdSet")) ? new HashSet<>(1) : (Set<Long>) usrGrpCommRoleInfoMap.get("userIdSet");

            userIdSet.addAll(userUserIdSet);
            userIdSet.addAll(usrgrpUserIdSet);

            Map<String, Set<Long>> userRoleUserIdSetMap = (null == userCommRoleInfoMap.get("roleUserIdSetMap")) ? new HashMap<>(1) : (Map<String, Set<Long>>) userCommRoleInfoMap.get("roleUserIdSetMap");
            Map<String, Set<Long>> usrgrpRoleUserIdSetMap = (null == usrGrpCommRoleInfoMap.get("roleUserIdSetMap")) ? new HashMap<>(1) : (Map<String, Set<Long>>) usrGrpCommRoleInfoMap.get("roleUserIdSetMap");

            // Per-role user sets from both sides are unioned; a role found on only one side keeps
            // just that side's users.
            for (Map.Entry<String, Set<Long>> one : userRoleUserIdSetMap.entrySet()) {
                Set<Long> roleUserIdSet = roleUserIdSetMap.computeIfAbsent(one.getKey(), k -> new HashSet<>(8));
                roleUserIdSet.addAll(one.getValue());
            }

            for (Map.Entry<String, Set<Long>> one : usrgrpRoleUserIdSetMap.entrySet()) {
                Set<Long> roleUserIdSet = roleUserIdSetMap.computeIfAbsent(one.getKey(), k -> new HashSet<>(8));
                roleUserIdSet.addAll(one.getValue());
            }
        }
        else if ("getPermItemIdSet".equals(queryType)) {
            Set<String> userPermItemIdSet = (null == userCommRoleInfoMap.get("permItemIdSet")) ? new HashSet<>(1) : (Set<String>) userCommRoleInfoMap.get("permItemIdSet");
            Set<String> usrgrpPermItemIdSet = (null == usrGrpCommRoleInfoMap.get("permItemIdSet")) ? new HashSet<>(1) : (Set<String>) usrGrpCommRoleInfoMap.get("permItemIdSet");

            permItemIdSet.addAll(userPermItemIdSet);
            permItemIdSet.addAll(usrgrpPermItemIdSet);
        }
        else if ("getRoleDimIncludeSubMap".equals(queryType)) {
            Map<String, Map<Long, Boolean>> userRoleDimIncludeSubMap = (null == userCommRoleInfoMap.get("roleDimIncludeSubMap")) ? new HashMap<>(1) : (Map<String, Map<Long, Boolean>>) userCommRoleInfoMap.get("roleDimIncludeSubMap");
            Map<String, Map<Long, Boolean>> usrgrpRoleDimIncludeSubMap = (null == usrGrpCommRoleInfoMap.get("roleDimIncludeSubMap")) ? new HashMap<>(1) : (Map<String, Map<Long, Boolean>>) usrGrpCommRoleInfoMap.get("roleDimIncludeSubMap");

            // Effectively final alias so the lambdas below can capture the container.
            Map<String, Map<Long, Boolean>> finalRoleDimIncludeSubMap = roleDimIncludeSubMap;
            for (Map.Entry<String, Map<Long, Boolean>> dimIdIncludesub : userRoleDimIncludeSubMap.entrySet()) {
                String roleId = dimIdIncludesub.getKey();
                Map<Long, Boolean> dimIncludeSubMap = dimIdIncludesub.getValue();
                // The same TRUE-wins rule per role and dimension: a TRUE value overwrites, a FALSE
                // value is only stored when the pair has no value yet. The side maps hold
                // Boolean.TRUE or Boolean.FALSE, so unboxing v cannot see null.
                dimIncludeSubMap.forEach((k, v) -> {
                    if (v) {
                        finalRoleDimIncludeSubMap.computeIfAbsent(roleId, id -> new HashMap<>())
                            .put(k, v);
                    }
                    else {
                        finalRoleDimIncludeSubMap.computeIfAbsent(roleId, id -> new HashMap<>())
                            .putIfAbsent(k, v);
                    }
                });
            }
            for (Map.Entry<String, Map<Long, Boolean>> dimIdIncludesub : usrgrpRoleDimIncludeSubMap.entrySet()) {
                String roleId = dimIdIncludesub.getKey();
                Map<Long, Boolean> dimIncludeSubMap = dimIdIncludesub.getValue();
                dimIncludeSubMap.forEach((k, v) -> {
                    if (v) {
                        finalRoleDimIncludeSubMap.computeIfAbsent(roleId, id -> new HashMap<>())
                            .put(k, v);
                    }
                    else {
                        finalRoleDimIncludeSubMap.computeIfAbsent(roleId, id -> new HashMap<>())
                            .putIfAbsent(k, v);
                    }
                });
            }
        }
        else if ("getPermLevelHash".equals(queryType)) {
            // A missing side hash becomes an empty PermLevelHash so its getters can be called; the
            // null checks further down cover a null funcDimMap.
            PermLevelHash userRolePermLevelHash = (null == userCommRoleInfoMap.get("permLevelHash")) ? new PermLevelHash() : (PermLevelHash) userCommRoleInfoMap.get("permLevelHash");
            boolean userRoleHasIncludeSub = userRolePermLevelHash.isHasIncludeSub();
            Map<String, Set<String>> userRoleFuncDimMap = userRolePermLevelHash.getFuncDimMap();

            PermLevelHash usrgrpRolePermLevelHash = (null == usrGrpCommRoleInfoMap.get("permLevelHash")) ? new PermLevelHash() : (PermLevelHash) usrGrpCommRoleInfoMap.get("permLevelHash");
            boolean usrgrpRoleHasIncludeSub = usrgrpRolePermLevelHash.isHasIncludeSub();
            Map<String, Set<String>> usrgrpRoleFuncDimMap = usrgrpRolePermLevelHash.getFuncDimMap();

            // Function keys from both sides are unioned; keys look like app@@entity@@permItem and
            // values like dimType@@dimId@@includeSub, as built by getUsrPermLevelHashMap and
            // getUsrGrpPermLevelHashMap.
            Map<String, Set<String>> finalIncludeSubMap = new HashMap<>(8);

            if (null != userRoleFuncDimMap && !userRoleFuncDimMap.isEmpty()) {
                for (Map.Entry<String, Set<String>> userRoleFuncDim : userRoleFuncDimMap.entrySet()) {
                    String key = userRoleFuncDim.getKey();
                    Set<String> value = userRoleFuncDim.getValue();
                    finalIncludeSubMap.computeIfAbsent(key, k -> new HashSet<>(8))
                            .addAll(value);
                }
            }
            if (null != usrgrpRoleFuncDimMap && !usrgrpRoleFuncDimMap.isEmpty()) {
                for (Map.Entry<String, Set<String>> usrgrpRoleFuncDim : usrgrpRoleFuncDimMap.entrySet()) {
                    String key = usrgrpRoleFuncDim.getKey();
                    Set<String> value = usrgrpRoleFuncDim.getValue();
                    finalIncludeSubMap.computeIfAbsent(key, k -> new HashSet<>(8))
                            .addAll(value);
                }
            }

            if (permLevelHash != null) {
                // The merged hash reports include-sub when either side found at least one
                // include-sub assignment.
                permLevelHash.setHasIncludeSub(userRoleHasIncludeSub || usrgrpRoleHasIncludeSub);
                permLevelHash.setFuncDimMap(finalIncludeSubMap);
            }

            // Only this query type stores the key permLevelHash; the other types never set it.
            resultMap.put("permLevelHash", permLevelHash);
        }

        return resultMap;
    }

	/**
	 * User-group side of getCommRoleInfoMap. getPermLevelHash is handed to
	 * getUsrGrpPermLevelHashMap, getRoleIdSet goes through getUsrGrpRoleIdSet, and every other
	 * type builds one dynamic SQL over t_perm_usrgrprole whose joins and conditions are switched
	 * on by keys in param. Only the containers of the requested queryType are created and returned
	 * in a new map.
	 */
	private static Map<String, Object> getUsrGrpCommRoleInfoMap(Map<String, Object> param) {
		String queryType = (String)param.get("queryType");
		if ("getPermLevelHash".equals(queryType)) {
			return getUsrGrpPermLevelHashMap(param);
		} else {
			Map<String, Object> resultMap = new HashMap(8);
			if ("getRoleIdSet".equals(queryType)) {
				// 获取所有人员角色分配的角色ID
				Set<String> usrGrpRoleIdSet = getUsrGrpRoleIdSet(param);
				// When an app, entity or permission item is given, only group roles that also have
				// a matching t_perm_rolepermdetial row are kept.
				if (null != param.get("appId") || null != param.get("entityNum") || null != param.get("permItemId")) {
					Set<String> roleIdByAppEntPermItem = getRoleIdByAppEntPermItem(param);
					// Sets.intersection returns an unmodifiable view over both sets rather than a
					// copy, and that view is what is stored.
					usrGrpRoleIdSet = Sets.intersection(usrGrpRoleIdSet, roleIdByAppEntPermItem);
				}
				resultMap.put("roleIdSet", usrGrpRoleIdSet);
				return resultMap;
			}

			Set<Long> allDimIdSet = null;
			Set<Long> includesubDimIdSet = null;
			Map<Long, Boolean> dimIdIncludesubMap = null;
			Set<Long> userIdSet = null;
			Map<String, Set<Long>> roleUserIdSetMap = null;
			Set<String> permItemIdSet = null;
			Map<String, Map<Long, Boolean>> roleDimIncludeSubMap = null;
			if ("getDimIncludeSubInfo".equals(queryType)) {
				resultMap.put("allDimIdSet", new HashSet<Long>(8));
				resultMap.put("includesubDimIdSet", new HashSet<Long>(8));
				resultMap.put("dimIdIncludesubMap", new HashMap<Long, Boolean>(8));
				allDimIdSet = (Set)resultMap.get("allDimIdSet");
				includesubDimIdSet = (Set)resultMap.get("includesubDimIdSet");
				dimIdIncludesubMap = (Map)resultMap.get("dimIdIncludesubMap");
			} else if ("getUserIdSet".equals(queryType)) {
				resultMap.put("userIdSet", new HashSet<Long>(8));
				userIdSet = (Set)resultMap.get("userIdSet");

				resultMap.put("roleUserIdSetMap", new HashMap<String, Set<Long>>(8));
				roleUserIdSetMap = (Map)resultMap.get("roleUserIdSetMap");
			} else if ("getPermItemIdSet".equals(queryType)) {
				resultMap.put("permItemIdSet", new HashSet<String>(8));
				permItemIdSet = (Set)resultMap.get("permItemIdSet");
			} else if ("getRoleDimIncludeSubMap".equals(queryType)) {
				resultMap.put("roleDimIncludeSubMap", new HashMap<String, Map<Long, Boolean>>(8));
				roleDimIncludeSubMap = (Map)resultMap.get("roleDimIncludeSubMap");
			}

			// From here one SELECT is assembled clause by clause; only the roleIdSet case returned
			// earlier.
			List<Object> paramList = new ArrayList(8);
			StringBuilder sb = new StringBuilder();
			// The column list depends on queryType, and its aliases need the matching joins from
			// param: getUserIdSet reads c.fuserid and so needs selectTSecUserGroupStaff,
			// getPermItemIdSet reads d.fpermitemid and needs selectTPermRolePermDetail.
			if ("getDimIncludeSubInfo".equals(queryType)) {
				sb.append("select distinct a.fdimid, a.fincludesub ");
			} else if ("getUserIdSet".equals(queryType)) {
				sb.append("select distinct a.froleid, c.fuserid ");
			} else if ("getPermItemIdSet".equals(queryType)) {
				sb.append("select distinct d.fpermitemid ");
			} else if ("getRoleDimIncludeSubMap".equals(queryType)) {
				sb.append("select distinct a.froleid, a.fdimid, a.fincludesub ");
			}

			// getCommRoleInfoMap always puts this Boolean into param before calling, so the
			// unboxing cast has a value to read.
			boolean enableValidateTime = (Boolean)param.get("enableValidateTime");
			// The validity columns are selected so the time window of each row can be checked in
			// Java inside the handler.
			if (enableValidateTime) {
				sb.append(", a.fstarttime, a.fendtime ");
			}
			sb.append("from t_perm_usrgrprole a ");
			// Each select key only has to be non-null; its value is never read.
			Object selectTPermRole = param.get("selectTPermRole");
			if (null != selectTPermRole) {
				sb.append("inner join t_perm_role b on b.fid = a.froleid  ");
			}

			Object selectTSecUserGroupStaff = param.get("selectTSecUserGroupStaff");
			if (null != selectTSecUserGroupStaff) {
				sb.append("inner join t_sec_usergroupstaff c on c.fusergroupid = a.fusrgrpid ");
			}

			Object selectTPermRolePermDetail = param.get("selectTPermRolePermDetail");
			if (null != selectTPermRolePermDetail) {
				sb.append("inner join t_perm_rolepermdetial d on d.froleid = a.froleid ");
			}

			Object selectTOrgStructure = param.get("selectTOrgStructure");
			if (null != selectTOrgStructure) {
				sb.append("inner join t_org_structure os on os.forgid = a.fdimid ");
			}

			Object selectTSecUser = param.get("selectTSecUser");
			if (null != selectTSecUser) {
				// The alias sc is joined on c.fuserid, so selectTSecUser works only together with
				// selectTSecUserGroupStaff on this side.
				sb.append("inner join t_sec_user sc on sc.fid = c.fuserid ");
			}

			// where 1=1 lets every later condition start with and, whichever of them are present.
			sb.append("where 1=1 ");
			// Limits the rows to groups that have this user among their staff; the value is bound
			// as a parameter.
			Object userId = param.get("userId");
			if (null != userId) {
				sb.append(" and c.fuserid = ? ");
				paramList.add(userId);
			}

			// Role ids are written into the SQL as a quoted literal list; for roles r1 and r2 the
			// clause reads and a.froleid in ('r1','r2').
			Object roleIdList = param.get("roleIdList");
			if (null != roleIdList) {
				// single quotes are doubled so the values stay inside the SQL string literals
				List<String> roleIds = (List)((List)roleIdList).stream().map(String::valueOf).map(s -> ((String)s).replace("'", "''")).collect(Collectors.toList());
				if (null != roleIds && !roleIds.isEmpty()) {
					String roleIdsStr = String.join("','", roleIds);
					sb.append(" and a.froleid in ('").append(roleIdsStr).append("')");
				}
			}

			Object roleNumberList = param.get("roleNumberList");
			if (null != roleNumberList) {
				List<String> roleNumbers = (List)((List)roleNumberList).stream().map(String::valueOf).map(s -> ((String)s).replace("'", "''")).collect(Collectors.toList());
				if (null != roleNumbers && !roleNumbers.isEmpty()) {
					String roleNumbersStr = String.join("','", roleNumbers);
					// b is t_perm_role, so a roleNumberList filter needs selectTPermRole as well.
					sb.append(" and b.fnumber in ('").append(roleNumbersStr).append("')");
				}
			}

			// Dimension ids are written as quoted literals built with String.valueOf, e.g. ids 5
			// and 7 give in ('5','7').
			List<Long> dimIdList = (List)param.get("dimIdList");
			if (null != dimIdList && !dimIdList.isEmpty()) {
				List<String> dimIds = (List)dimIdList.stream().map(String::valueOf).collect(Collectors.toList());
				if (null != dimIds && !dimIds.isEmpty()) {
					String dimIdsStr = String.join("','", dimIds);
					sb.append(" and a.fdimid in ('").append(dimIdsStr).append("')");
				}
			}

			Object includeSub = param.get("includeSub");
			if (null != includeSub) {
				// The includeSub value is bound and compared with fincludesub exactly as given.
				sb.append(" and a.fincludesub = ? ");
				paramList.add(includeSub);
			}

			List<String> dimTypeList = (List)param.get("dimTypeList");
			if (null != dimTypeList && !dimTypeList.isEmpty()) {
				String dimTypeStr = dimTypeList.stream().map(s -> s.replace("'", "''")).collect(Collectors.joining("','"));
				sb.append(" and a.fdimtype in ('").append(dimTypeStr).append("')");
			}

			Object appId = param.get("appId");
			if (null != appId) {
				// All d conditions need the t_perm_rolepermdetial join that
				// selectTPermRolePermDetail adds.
				sb.append(" and d.fbizappid = ? ");
				paramList.add(appId);
			}

			Object entityNum = param.get("entityNum");
			if (null != entityNum) {
				sb.append(" and d.fentitytypeid = ? ");
				paramList.add(entityNum);
			}

			Object permItemId = param.get("permItemId");
			if (null != permItemId) {
				sb.append(" and d.fpermitemid = ? ");
				paramList.add(permItemId);
			}

			Object orgView = param.get("orgView");
			if (null != orgView) {
				sb.append(" and os.fviewid = ? ");
				// OrgHelper.getSuitableViewId returns an array whose second element is parsed as
				// the view id bound here; the alias os needs selectTOrgStructure.
				String[] suitableViewId = OrgHelper.getSuitableViewId(String.valueOf(orgView));
				paramList.add(Long.valueOf(suitableViewId[1]));
			}

			Object enable = param.get("enable");
			if (null != enable) {
				// b.fenable needs the t_perm_role join, so enable goes together with
				// selectTPermRole.
				sb.append(" and b.fenable = ? ");
				paramList.add(enable);
			}

			Object userEnable = param.get("userEnable");
			if (null != userEnable) {
				sb.append(" and sc.fenable = ? ");
				paramList.add(userEnable);
			}

			Object usrGrpIdSet = param.get("usrGrpIdSet");
			if (null != usrGrpIdSet) {
				// Group ids are converted with String.valueOf and joined without quotes into the
				// IN list.
				Set<String> usrGrpIds = (Set)((Set)usrGrpIdSet).stream().map(String::valueOf).collect(Collectors.toSet());
				if (null != usrGrpIds && !usrGrpIds.isEmpty()) {
					String usrGrpIdStr = String.join(",", usrGrpIds);
					sb.append(" and a.fusrgrpid in (").append(usrGrpIdStr).append(")");
				}
			}

			// Effectively final copies the anonymous handler can capture; those belonging to other
			// query types stay null and are never touched.
			Set<Long> finalAllDimIdSet = allDimIdSet;
			Set<Long> finalIncludesubDimIdSet = includesubDimIdSet;
			Map<Long, Boolean> finalDimIdIncludesubMap = dimIdIncludesubMap;
			Set<Long> finalUserIdSet = userIdSet;
			Map<String, Set<Long>> finalRoleUserIdSetMap = roleUserIdSetMap;
			Set<String> finalPermItemIdSet = permItemIdSet;
			Map<String, Map<Long, Boolean>> finalRoleDimIncludeSubMap = roleDimIncludeSubMap;
			DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Void>() {
				public Void handle(ResultSet rs) throws SQLException {
					// The outer while(true) runs once: the inner loop drains the result set and
					// the return ends both.
					while(true) {
						while(rs.next()) {
							if (enableValidateTime) {
								String startTimeStr = rs.getString("fstarttime");
								String endTimeStr = rs.getString("fendtime");
								// Only the first 19 characters, yyyy-MM-dd HH:mm:ss, are parsed,
								// so fractional seconds are ignored; a non-empty value shorter
								// than 19 characters makes substring throw.
								Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
								Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
								// Rows outside their validity window are skipped; an empty start
								// or end time is passed to isInValidateTime as null.
								if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
									continue;
								}
							}

							if ("getDimIncludeSubInfo".equals(queryType)) {
								Long dimId = rs.getLong("fdimid");
								finalAllDimIdSet.add(dimId);
								String includeSubStr = rs.getString("fincludesub");
								// Normalizes any non-empty value other than "0" to "1"; e.g. "1"
								// gives "1", while null, empty or "0" give "0". The Boolean on the
								// next line is derived from the normalized string.
								includeSubStr = !StringUtils.isEmpty(includeSubStr) && !"0".equals(includeSubStr) ? "1" : "0";
								Boolean includeSub = !StringUtils.isEmpty(includeSubStr) && !"0".equals(includeSubStr) ? Boolean.TRUE : Boolean.FALSE;
								if (Boolean.TRUE.equals(includeSub)) {
									finalIncludesubDimIdSet.add(dimId);
								}

								// TRUE wins: a dimension already marked include-sub keeps that
								// mark even if a later row says otherwise; a FALSE entry can be
								// replaced by a later TRUE.
								if (null != finalDimIdIncludesubMap.get(dimId) && Boolean.TRUE.equals(finalDimIdIncludesubMap.get(dimId))) {
									continue;
								}

								finalDimIdIncludesubMap.put(dimId, includeSub);
								continue;
							}

							if ("getUserIdSet".equals(queryType)) {
								String froleid = rs.getString("froleid");
								long fuserid = rs.getLong("fuserid");
								finalUserIdSet.add(fuserid);
								// Fills both the flat user set and the per-role sets from the same
								// row, so every user id in userIdSet also appears under at least
								// one role.
								finalRoleUserIdSetMap.computeIfAbsent(froleid, k -> new HashSet<>(8)).add(fuserid);
								continue;
							}

							if ("getPermItemIdSet".equals(queryType)) {
								finalPermItemIdSet.add(rs.getString("fpermitemid"));
								continue;
							}

							// Per role and dimension: a TRUE row overwrites, a FALSE row is only
							// stored if the pair is new, so the order of rows does not matter.
							if ("getRoleDimIncludeSubMap".equals(queryType)) {
								String froleid = rs.getString("froleid");
								Long dimId = rs.getLong("fdimid");
								String includeSubStr = rs.getString("fincludesub");
								includeSubStr = !StringUtils.isEmpty(includeSubStr) && !"0".equals(includeSubStr) ? "1" : "0";
								Boolean includeSub = !StringUtils.isEmpty(includeSubStr) && !"0".equals(includeSubStr) ? Boolean.TRUE : Boolean.FALSE;
								if (Boolean.TRUE.equals(includeSub)) {
									finalRoleDimIncludeSubMap.computeIfAbsent(froleid, k -> new HashMap<>(8)).put(dimId, includeSub);
								} else {
									finalRoleDimIncludeSubMap.computeIfAbsent(froleid, k -> new HashMap<>(8)).putIfAbsent(dimId, includeSub);
								}
							}
						}

						return null;
					}
				}
			});
			// The containers were filled by the handler through the captured references, so this
			// map now holds the results.
			return resultMap;
		}
	}

	/**
	 * Role ids a user holds through user groups, limited to enabled roles and to the optional
	 * dimension-type, dimension, include-sub and org-view conditions in param. Returns an empty
	 * set when userId is missing or the user belongs to no group.
	 */
	private static Set<String> getUsrGrpRoleIdSet(Map<String, Object> param) {
		Object userIdObj = param.get("userId");
		if (null == userIdObj) {
			return new HashSet(1);
		} else {
			// userId must be a Long; any other type fails this cast.
			Long userId = (Long)userIdObj;
			// Group membership is resolved first, so the main query can filter directly on the
			// user's group ids.
			Set<Long> usrGrpIdSet = UserHelper.getUsrGrpId(userId);
			if (null != usrGrpIdSet && !usrGrpIdSet.isEmpty()) {
				List<Object> paramList = new ArrayList(8);
				StringBuilder sb = new StringBuilder();
				sb.append("select distinct a.froleid ");
				boolean enableValidateTime = (Boolean)param.get("enableValidateTime");
				if (enableValidateTime) {
					sb.append(", a.fstarttime, a.fendtime ");
				}

				// Starts from t_perm_role so the fixed condition b.fenable = '1' can be applied to
				// every row.
				sb.append(" from t_perm_role b");
				sb.append(" inner join t_perm_usrgrprole a on a.froleid = b.fid");
				Object selectTOrgStructure = param.get("selectTOrgStructure");
				if (null != selectTOrgStructure) {
					sb.append(" inner join t_org_structure os on os.forgid = a.fdimid ");
				}

				sb.append(" where b.fenable ='1' ");
				List<String> dimTypeList = (List)param.get("dimTypeList");
				if (null != dimTypeList && !dimTypeList.isEmpty()) {
					String dimTypeStr = dimTypeList.stream().map(s -> s.replace("'", "''")).collect(Collectors.joining("','"));
					sb.append(" and a.fdimtype in ('").append(dimTypeStr).append("')");
				}

				List<Long> dimIdList = (List)param.get("dimIdList");
				if (null != dimIdList && !dimIdList.isEmpty()) {
					List<String> dimIds = (List)dimIdList.stream().map(String::valueOf).collect(Collectors.toList());
					if (null != dimIds && !dimIds.isEmpty()) {
						// Unlike getUsrGrpCommRoleInfoMap, dimension ids are joined here without
						// quotes, e.g. ids 5 and 7 give in (5,7).
						String dimIdsStr = String.join(",", dimIds);
						sb.append(" and a.fdimid in (").append(dimIdsStr).append(")");
					}
				}

				Object includeSub = param.get("includeSub");
				if (null != includeSub) {
					sb.append(" and a.fincludesub = ? ");
					paramList.add(includeSub);
				}

				List<String> usrGrpIdList = (List)usrGrpIdSet.stream().map(String::valueOf).collect(Collectors.toList());
				String usrGrpIdStr = String.join(",", usrGrpIdList);
				// The group filter is always present; the ids are written without quotes.
				sb.append(" and a.fusrgrpid in(").append(usrGrpIdStr).append(')');
				Object orgView = param.get("orgView");
				if (null != orgView) {
					sb.append(" and os.fviewid = ? ");
					String[] suitableViewId = OrgHelper.getSuitableViewId(String.valueOf(orgView));
					paramList.add(Long.valueOf(suitableViewId[1]));
				}

				// Reads the permission route and returns the set straight from the handler.
				return (Set)DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Set<String>>() {
					public Set<String> handle(ResultSet rs) throws Exception {
						Set<String> set = new HashSet(8);

						while(true) {
							while(rs.next()) {
								if (enableValidateTime) {
									String startTimeStr = rs.getString("fstarttime");
									String endTimeStr = rs.getString("fendtime");
									Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
									Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
									if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
										continue;
									}
								}

								String froleid = rs.getString("froleid");
								set.add(froleid);
							}

							return set;
						}
					}
				});
			} else {
				return new HashSet(1);
			}
		}
	}

	/**
	 * User side of getCommRoleInfoMap: the same queryType dispatch as the user-group side, but
	 * over t_perm_userrole, whose dimension columns are forgid and fisincludesuborg, and with the
	 * list filters bound through placeholders. getPermLevelHash is handed to
	 * getUsrPermLevelHashMap; every other type fills only its own containers.
	 */
	private static Map<String, Object> getUserCommRoleInfoMap(Map<String, Object> param) {
		// 创建结果映射
		Map<String, Object> resultMap = new HashMap<>(8);

		// 初始化roleIdSet为null
		Set<String> roleIdSet = null;
		// 初始化allDimIdSet为null
		Set<Long> allDimIdSet = null;
		// 初始化includesubDimIdSet为null
		Set<Long> includesubDimIdSet = null;
		// 初始化dimIdIncludesubMap为null
		Map<Long, Boolean> dimIdIncludesubMap = null;
		// 初始化userIdSet为null，用于存储用户角色用户中的ID
		Set<Long> userIdSet = null;
		// 初始化roleUserIdSetMap为null，用于存储用户角色用户中的ID及其对应的角色ID
		Map<String, Set<Long>> roleUserIdSetMap = null;
		// 初始化permItemIdSet为null，用于存储permItemId的集合
		Set<String> permItemIdSet = null;
		// 初始化roleDimIncludeSubMap为null，用于存储用户角色用户中的角色ID及其对应的维度ID
		Map<String, Map<Long, Boolean>> roleDimIncludeSubMap = null;

		// 从param中获取queryType，用于确定查询类型
		String queryType = (String) param.get("queryType");
		// Returns before any container or SQL is built.
		if ("getPermLevelHash".equals(queryType)) {
			return getUsrPermLevelHashMap(param);
		} else if ("getRoleIdSet".equals(queryType)) {
			resultMap.put("roleIdSet", new HashSet<>(8));
			roleIdSet = (Set<String>) resultMap.get("roleIdSet");
		} else if ("getDimIncludeSubInfo".equals(queryType)) {
			resultMap.put("allDimIdSet", new HashSet<>(8));
			resultMap.put("includesubDimIdSet", new HashSet<>(8));
			resultMap.put("dimIdIncludesubMap", new HashMap<>(8));
			allDimIdSet = (Set<Long>) resultMap.get("allDimIdSet");
			includesubDimIdSet = (Set<Long>) resultMap.get("includesubDimIdSet");
			dimIdIncludesubMap = (Map<Long, Boolean>) resultMap.get("dimIdIncludesubMap");
		} else if ("getUserIdSet".equals(queryType)) {
			resultMap.put("userIdSet", new HashSet<>(8));
			userIdSet = (Set<Long>) resultMap.get("userIdSet");
			resultMap.put("roleUserIdSetMap", new HashMap<>(8));
			roleUserIdSetMap = (Map<String, Set<Long>>) resultMap.get("roleUserIdSetMap");
		} else if ("getPermItemIdSet".equals(queryType)) {
			resultMap.put("permItemIdSet", new HashSet<>(8));
			permItemIdSet = (Set<String>) resultMap.get("permItemIdSet");
		} else if ("getRoleDimIncludeSubMap".equals(queryType)) {
			resultMap.put("roleDimIncludeSubMap", new HashMap<>(8));
			roleDimIncludeSubMap = (Map<String, Map<Long, Boolean>>) resultMap.get("roleDimIncludeSubMap");
		}

		// 初始化参数列表，用于存储SQL查询参数
		List<Object> paramList = new ArrayList<>(8);
		StringBuilder sb = new StringBuilder();
		// 根据查询类型拼接SQL，构建查询语句
		if ("getRoleIdSet".equals(queryType)) {
			// Unlike the group side, getRoleIdSet is answered by this same generic query rather
			// than by a separate helper.
			sb.append("select distinct ").append("a.froleid ");
		} else if ("getDimIncludeSubInfo".equals(queryType)) {
			// The dimension columns here are forgid and fisincludesuborg, whereas
			// t_perm_usrgrprole uses fdimid and fincludesub.
			sb.append("select distinct ").append("a.forgid, a.fisincludesuborg ");
		} else if ("getUserIdSet".equals(queryType)) {
			sb.append("select distinct ").append("a.froleid, a.fuserid ");
		} else if ("getPermItemIdSet".equals(queryType)) {
			sb.append("select distinct ").append("c.fpermitemid ");
		} else if ("getRoleDimIncludeSubMap".equals(queryType)) {
			sb.append("select distinct ").append("a.froleid, a.forgid, a.fisincludesuborg ");
		}

		// 从param中获取enableValidateTime，用于判断是否启用验证时间
		boolean enableValidateTime = (boolean) param.get("enableValidateTime");
		if (enableValidateTime) {
			sb.append(", a.fstarttime, a.fendtime ");
		}

		// 在SQL语句中添加用户角色表t_perm_userrole
		sb.append("from t_perm_userrole a ");

		// 在SQL语句中添加角色表t_perm_role
		Object selectTPermRole = param.get("selectTPermRole");
		if (null != selectTPermRole) {
			sb.append("inner join t_perm_role b on b.fid = a.froleid  ");
		}

		// 在SQL语句中添加角色权限详细表t_perm_rolepermdetial
		Object selectTPermRolePermDetail = param.get("selectTPermRolePermDetail");
		if (null != selectTPermRolePermDetail) {
			// Alias c is the permission-detail table on this side, while on the group side c is
			// the group staff table.
			sb.append("inner join t_perm_rolepermdetial c on c.froleid = a.froleid  ");
		}

		// 在SQL语句中添加组织结构表t_org_structure
		Object selectTOrgStructure = param.get("selectTOrgStructure");
		if (null != selectTOrgStructure) {
			// On this side the org-structure join uses a.forgid.
			sb.append("inner join t_org_structure os on os.forgid = a.forgid ");
		}

		// 在SQL语句中添加安全用户表t_sec_user
		Object selectTSecUser = param.get("selectTSecUser");
		if (null != selectTSecUser) {
			// sc joins directly on a.fuserid, so userEnable needs only selectTSecUser here.
			sb.append("inner join t_sec_user sc on sc.fid = a.fuserid ");
		}

		sb.append("where 1=1 ");

		// 在SQL语句中添加用户ID条件
		Object userId = param.get("userId");
		if (null != userId) {
			sb.append(" and a.fuserid = ? ");
			paramList.add(userId);
		}
		// 在SQL语句中添加角色ID列表条件（使用占位符绑定参数）
		Object roleIdList = param.get("roleIdList");
		if (null != roleIdList) {
			List<String> roleIds = ((List<Object>) roleIdList).stream().map(String::valueOf).collect(Collectors.toList());
			if (null != roleIds && !roleIds.isEmpty()) {
				// One placeholder per role id, with the ids added to paramList in the same order;
				// three ids give in (?,?,?).
				String roleIdsStr = roleIds.stream().map(roleId -> "?").collect(Collectors.joining(","));
				sb.append(" and a.froleid in (").append(roleIdsStr).append(")");
				// Parameters are appended in clause order, which keeps them aligned with the
				// placeholders in the SQL.
				paramList.addAll(roleIds);
			}
		}
		// 在SQL语句中添加角色编码条件（使用占位符绑定参数）
		Object roleNumberList = param.get("roleNumberList");
		if (null != roleNumberList) {
			List<String> roleNumbers = ((List<Object>) roleNumberList).stream().map(String::valueOf).collect(Collectors.toList());
			if (null != roleNumbers && !roleNumbers.isEmpty()) {
				String roleNumbersStr = roleNumbers.stream().map(roleNumber -> "?").collect(Collectors.joining(","));
				sb.append(" and b.fnumber in (").append(roleNumbersStr).append(")");
				paramList.addAll(roleNumbers);
			}
		}
		// 在SQL语句中添加维度ID列表条件（使用占位符绑定参数）
		List<Long> dimIdList = (List<Long>) param.get("dimIdList");
		if (null != dimIdList && !dimIdList.isEmpty()) {
			List<String> dimIds = dimIdList.stream().map(String::valueOf).collect(Collectors.toList());
			if (null != dimIds && !dimIds.isEmpty()) {
				String dimIdsStr = dimIds.stream().map(dimId -> "?").collect(Collectors.joining(","));
				// Dimension ids are bound as the strings produced by String.valueOf.
				sb.append(" and a.forgid in (").append(dimIdsStr).append(")");
				paramList.addAll(dimIds);
			}
		}
		// 在SQL语句中添加是否包含子维度条件
		Object includeSub = param.get("includeSub");
		if (null != includeSub) {
			sb.append(" and a.fisincludesuborg = ? ");
			paramList.add(includeSub);
		}
		// 在SQL语句中添加维度类型列表条件（使用占位符绑定参数）
		List<String> dimTypeList = (List<String>) param.get("dimTypeList");
		if (null != dimTypeList && !dimTypeList.isEmpty()) {
			String dimTypeStr = dimTypeList.stream().map(dimType -> "?").collect(Collectors.joining(","));
			sb.append(" and a.fdimtype in (").append(dimTypeStr).append(")");
			paramList.addAll(dimTypeList);
		}
		// 在SQL语句中添加应用ID条件
		Object appId = param.get("appId");
		if (null != appId) {
			sb.append(" and c.fbizappid = ? ");
			paramList.add(appId);
		}
		// 在SQL语句中添加实体编码条件
		Object entityNum = param.get("entityNum");
		if (null != entityNum) {
			sb.append(" and c.fentitytypeid = ? ");
			paramList.add(entityNum);
		}
		// 在SQL语句中添加权限项ID条件
		Object permItemId = param.get("permItemId");
		if (null != permItemId) {
			sb.append(" and c.fpermitemid = ? ");
			paramList.add(permItemId);
		}
		// 在SQL语句中添加组织视图条件
		Object orgView = param.get("orgView");
		if (null != orgView) {
			sb.append(" and os.fviewid = ? ");
			// The second element of the array returned by getSuitableViewId is parsed as the view
			// id.
			String[] suitableViewId = OrgHelper.getSuitableViewId(String.valueOf(orgView));
			paramList.add(Long.valueOf(suitableViewId[1]));
		}
		// 在SQL语句中添加启用条件
		Object enable = param.get("enable");
		if (null != enable) {
			sb.append(" and b.fenable = ? ");
			paramList.add(enable);
		}
		// 在SQL语句中添加用户启用条件
		Object userEnable = param.get("userEnable");
		if (null != userEnable) {
			sb.append(" and sc.fenable = ? ");
			paramList.add(userEnable);
		}

		// 定义一个final变量finalRoleIdSet，用于存储角色ID的集合
		Set<String> finalRoleIdSet = roleIdSet;
		// 定义一个final变量finalAllDimIdSet，用于存储所有相关的维度ID集合
		Set<Long> finalAllDimIdSet = allDimIdSet;
		// 定义一个final变量finalIncludesubDimIdSet，用于存储包含子维度的维度ID集合
		Set<Long> finalIncludesubDimIdSet = includesubDimIdSet;
		// 定义一个final变量finalDimIdIncludesubMap，用于存储维度ID与是否包含子维度的映射关系
		Map<Long, Boolean> finalDimIdIncludesubMap = dimIdIncludesubMap;
		// 定义一个final变量finalUserIdSet，用于存储用户ID集合
		Set<Long> finalUserIdSet = userIdSet;
		// 定义一个final变量finalRoleUserIdSetMap，用于存储角色与用户ID集合的映射关系
		Map<String, Set<Long>> finalRoleUserIdSetMap = roleUserIdSetMap;
		// 定义一个final变量finalPermItemIdSet，用于存储权限项ID集合
		Set<String> finalPermItemIdSet = permItemIdSet;
		// 定义一个final变量finalRoleDimIncludeSubMap，用于存储角色与维度ID及是否包含子维度的映射关系
		Map<String, Map<Long, Boolean>> finalRoleDimIncludeSubMap = roleDimIncludeSubMap;

		// Reads from the permission route; the handler writes into the containers through the
		// captured final aliases.
		DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Void>() {

			@Override
			public Void handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					// 根据启用时间是否生效决定下一步操作
					if (enableValidateTime) {
						// 从数据库结果集中获取开始时间和结束时间的字符串
						String startTimeStr = rs.getString("fstarttime");
						String endTimeStr = rs.getString("fendtime");

						// 将开始时间字符串解析为Date对象，如果字符串为空则设为null
						Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");

						// 将结束时间字符串解析为Date对象，如果字符串为空则设为null
						Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");

						// 如果当前时间不在有效时间段内，则跳过该行
						if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
							continue;
						}
					}

					if ("getRoleIdSet".equals(queryType)) {
						finalRoleIdSet.add(rs.getString("froleid"));
					} else if ("getDimIncludeSubInfo".equals(queryType)) {
						Long dimId = rs.getLong("forgid");
						finalAllDimIdSet.add(dimId);
						String includeSubStr = rs.getString("fisincludesuborg");
						// Any value other than empty or "0" becomes "1"; the Boolean is then
						// derived from that normalized string.
						includeSubStr = StringUtils.isEmpty(includeSubStr) || "0".equals(includeSubStr) ? "0" : "1";
						Boolean includeSub = !StringUtils.isEmpty(includeSubStr) && !"0".equals(includeSubStr) ? Boolean.TRUE : Boolean.FALSE;
						if (Boolean.TRUE.equals(includeSub)) {
							finalIncludesubDimIdSet.add(dimId);
						}

						// TRUE wins: once a dimension maps to TRUE, later FALSE rows leave it
						// unchanged.
						if (null != finalDimIdIncludesubMap.get(dimId) && Boolean.TRUE.equals(finalDimIdIncludesubMap.get(dimId))) {
							continue;
						}
						finalDimIdIncludesubMap.put(dimId, includeSub);
					} else if ("getUserIdSet".equals(queryType)) {
						String froleid = rs.getString("froleid");
						long fuserid = rs.getLong("fuserid");
						finalUserIdSet.add(fuserid);
						// Fills both the flat user set and the per-role sets from the same row.
						finalRoleUserIdSetMap.computeIfAbsent(froleid, k -> new HashSet<>(8)).add(fuserid);
					} else if ("getPermItemIdSet".equals(queryType)) {
						finalPermItemIdSet.add(rs.getString("fpermitemid"));
					} else if ("getRoleDimIncludeSubMap".equals(queryType)) {
						String froleid = rs.getString("froleid");
						Long dimId = rs.getLong("forgid");
						String includeSubStr = rs.getString("fisincludesuborg");
						includeSubStr = StringUtils.isEmpty(includeSubStr) || "0".equals(includeSubStr) ? "0" : "1";
						Boolean includeSub = !StringUtils.isEmpty(includeSubStr) && !"0".equals(includeSubStr) ? Boolean.TRUE : Boolean.FALSE;
						if (Boolean.TRUE.equals(includeSub)) {
							// A TRUE row overwrites the pair, a FALSE row is stored only if the
							// pair is new.
							finalRoleDimIncludeSubMap.computeIfAbsent(froleid, k -> new HashMap<>(8)).put(dimId, includeSub);
						} else {
							finalRoleDimIncludeSubMap.computeIfAbsent(froleid, k -> new HashMap<>(8)).putIfAbsent(dimId, includeSub);
						}
					}
				}
				return null;
			}
		});

		// Containers of query types that were not requested are absent from the map, not empty.
		return resultMap;
	}

	/**
	 * Lists one PermItem per t_perm_rolepermdetial row of the role, filled in with cloud, app,
	 * entity and permission-item details from lookup maps loaded once before the loop. A missing
	 * lookup entry leaves those fields unset; no row is dropped.
	 */
	public static List<PermItem> getRolePlainPermItemList(String roleId, String pageId) {
		// 初始化itemList，用于存储处理后的PermItem列表
		List<PermItem> itemList = new ArrayList<>(1280);

		// 构建查询角色权限数据集的键
		String algoKeyPrefix = new StringBuilder().append(PermRoleHelper.class).append(".getPlainPermItemList.").toString();

		// 构建SQL查询语句，查询角色权限细节表的相关信息
 		String sql = "select fbizappid, fentitytypeid, fpermitemid, fentryid, fid from t_perm_rolepermdetial where froleid = ?";
		// 使用algoKeyPrefix和sql查询角色权限数据集
		try (DataSet rolePermDS = DB.queryDataSet(algoKeyPrefix + "rolePermDS", DBRoute.permission, sql, new Object[] { roleId })) {
			// 获取所有的云数据
			Map<String, DynamicObject> allCloudMap = AppHelper.getAllCloudMap();

			// 获取应用信息映射
			Map<String, Map<String, Object>> appInfoMap = AppHelper.getAppInfoMap(new HashMap<>(1));

			// 获取所有权限项信息映射
			Map<String, Map<String, String>> allPermItemInfoMap = PermItemHelper.getAllPermItemInfoMap();

			// 获取实体表单设计信息映射
			Map<String, Map<String, Object>> entDesignInfoWithNumKey = FormHelper.getEntDesignInfoWithNumKey(null);

			// One reference reused across the loop; a new PermItem is created per row, so items
			// already in the list are not changed.
			PermItem item = null;
			while (rolePermDS.hasNext()) {
				// a.读数据
				Row row = rolePermDS.next();
				String appId = row.getString("fbizappid");
				String entNum = row.getString("fentitytypeid");
				String permItemId = row.getString("fpermitemid");
				String rolepermId = row.getString("fid");
				String rolepermDetailId = row.getString("fentryid");

				// b.数据组装
				item = new PermItem();

				// 设置云信息
				DynamicObject cloudObj = allCloudMap.get(appId);
				// An app without an entry in the cloud map leaves the three cloud fields unset.
				if (null != cloudObj) {
					item.setCloudId(cloudObj.getString("bizcloud.id"));
					item.setCloudNumber(cloudObj.getString("bizcloud.number"));
					item.setCloudName(cloudObj.getString("bizcloud.name"));
				}

				// 设置应用ID
				item.setAppId(appId);

				// 根据应用ID从应用信息映射中获取详细信息
				Map<String, Object> appMap = appInfoMap.get(appId);
				if (null != appMap && !appMap.isEmpty()) {
					item.setAppNumber((String) appMap.get("number"));
					item.setAppName((String) appMap.get("name"));
				}

				// 设置实体编号
				item.setEntityNumber(entNum);

				// 根据实体编号从实体设计信息映射中获取详细信息
				Map<String, Object> entMap = entDesignInfoWithNumKey.get(entNum);
				if (null != entMap && !entMap.isEmpty()) {
					item.setEntityId((String) entMap.get("id"));
					item.setEntityName((String) entMap.get("name"));
				}

				// 设置权限项ID
				item.setPermItemId(permItemId);

				// 根据权限项ID从所有权限项信息映射中获取详细信息
				Map<String, String> permItemInfo = allPermItemInfoMap.get(permItemId);
				if (null != permItemInfo && !permItemInfo.isEmpty()) {
					item.setPermItemNumber(permItemInfo.get("number"));
					item.setPermItemName(permItemInfo.get("name"));
				}

				// Keeps the detail row's fid and fentryid so the item can be matched back to the
				// row it came from.
				item.setRolepermId(rolepermId);
				item.setRolepermDetailId(rolepermDetailId);

				// 将组装好的PermItem添加到itemList中
				itemList.add(item);
			}
		}
		// 函数返回处理后的PermItem列表
		return itemList;
	}

	/**
	 * Maps every role number and every role name to the set of role ids that carry it; sets are
	 * used so a value shared by several roles keeps all their ids. Both maps are put into
	 * resultMap before the query and filled in place.
	 */
	public static Map<String, Object> getAllRoleNumOrNameIdSetMap() {
		// 初始化结果集合
		Map<String, Object> resultMap = new HashMap<>(8);

		// 初始化角色代码到ID集合的映射
		Map<String, Set<String>> roleNumberIdSetMap = new HashMap<>(8);

		// 初始化角色名称到ID集合的映射
		Map<String, Set<String>> roleNameIdSetMap = new HashMap<>(8);

		// 将角色代码到ID集合的映射添加到结果集合中
		resultMap.put("roleNumberIdSetMap", roleNumberIdSetMap);

		// 将角色名称到ID集合的映射添加到结果集合中
		resultMap.put("roleNameIdSetMap", roleNameIdSetMap);

		// 查询角色信息数据集
		try (DataSet ds = QueryServiceHelper.queryDataSet("PermRoleHelper.getAllRoleNumOrNameIdSetMap", "perm_role", "id, number, name", null, "")) {
			// No filter is passed, so every perm_role row is read.
			while (ds.hasNext()) {
				Row row = ds.next();
				String id = row.getString("id");
				String number = row.getString("number");
				String name = row.getString("name");
				// A row with a null number or name adds its id under a null key, which HashMap
				// allows.
				roleNumberIdSetMap.computeIfAbsent(number, k -> new HashSet<>()).add(id);
				roleNameIdSetMap.computeIfAbsent(name, k -> new HashSet<>()).add(id);
			}
		}

		return resultMap;
	}

	/**
	 * Loads roles filtered by id, number or name according to keyType and groups them under that
	 * same field. Null or empty input adds no filter and reads every role; an unknown keyType also
	 * adds no filter, and then no branch below stores anything, so the map comes back empty.
	 */
	public static Map<String, Set<ComRole>> getRoleIdOrNumOrNameComRoleMap(Set<String> idOrNumberOrNameSet, String keyType) {
		// 初始化map，用于存储查询结果，键为字符串，值为Set<ComRole>集合
		Map<String, Set<ComRole>> map = new HashMap<>(8);

		// 初始化列表qFilterList，用于存储过滤条件
		List<QFilter> qFilterList = new ArrayList<>(10);

		// 如果idOrNumberOrNameSet非空且不为空集合，并且keyType为"id"，则添加id过滤条件
		if (null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("id", keyType)) {
			qFilterList.add(new QFilter("id", "in", idOrNumberOrNameSet));
		}

		// 如果idOrNumberOrNameSet非空且不为空集合，并且keyType为"number"，则添加number过滤条件
		if (null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("number", keyType)) {
			qFilterList.add(new QFilter("number", "in", idOrNumberOrNameSet));
		}

		// 如果idOrNumberOrNameSet非空且不为空集合，并且keyType为"name"，则添加name过滤条件
		if (null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("name", keyType)) {
			qFilterList.add(new QFilter("name", "in", idOrNumberOrNameSet));
		}

		try (DataSet ds = QueryServiceHelper.queryDataSet("PermRoleHelper.getRoleIdOrNumOrNameComRoleMap", "perm_role", "id, number, name", qFilterList.toArray(new QFilter[qFilterList.size()]), "")) {
			ComRole one = null;
			while (ds.hasNext()) {
				Row row = ds.next();
				one = new ComRole();
				String id = row.getString("id");
				String number = row.getString("number");
				String name = row.getString("name");
				one.setId(id);
				one.setNumber(number);
				one.setName(name);
				// keyType id is handled by its own if and name or number by the if-else that
				// follows; since keyType holds one value, each row is stored under exactly one
				// key.
				if (Objects.equals("id", keyType)) {
					map.computeIfAbsent(id, k -> new HashSet<>()).add(one);
				}
				if (Objects.equals("name", keyType)) {
					map.computeIfAbsent(name, k -> new HashSet<>()).add(one);
				} else if (Objects.equals("number", keyType)) {
					map.computeIfAbsent(number, k -> new HashSet<>()).add(one);
				}
			}
		}

		return map;
	}

	/**
	 * Loads all permission-detail rows of the given roles into four maps that are put into the
	 * result before the query and filled in place. Keys and values are pipe-joined strings;
	 * roleIdFuncPermMap, for example, maps role r1 to entries such as "a1|bd_x|p1|e9", which
	 * getFuncPermSetMap and getRoleFuncPermSetMap split again.
	 */
	public static Map<String, Object> queryRolePermMap(Set<String> roleIdSet) {
		Map<String, Object> map = new HashMap<>(8);

		// 角色ID与角色权限ID的映射
		Map<String, Set<String>> roleRolePermFidMap = new HashMap<>(8);

		// 该Map存储了角色ID、应用ID、实体编码和权限项ID与对应的分录ID的映射关系
		Map<String, Set<String>> roleRolePermDetailFentryidMap = new HashMap<>(8);

		// 该Map存储了角色ID与权限的映射关系，其中权限包含应用ID、实体编码、权限项ID和分录ID
		Map<String, Set<String>> roleIdFuncPermMap = new HashMap<>(8);

		// 角色ID与角色权限分录ID的映射
		Map<String, Set<String>> roleIdFentryIdMap = new HashMap<>(8);

		map.put("roleRolePermFidMap", roleRolePermFidMap);
		map.put("roleRolePermDetailFentryidMap", roleRolePermDetailFentryidMap);
		map.put("roleIdFuncPermMap", roleIdFuncPermMap);
		map.put("roleIdFentryIdMap", roleIdFentryIdMap);

		// Empty input returns the four empty maps, so callers can always read each key.
		if (null == roleIdSet || roleIdSet.isEmpty()) {
			return map;
		}
		// 每个角色ID对应一个占位符
		String roleIdStr = roleIdSet.stream().map(roleId -> "?").collect(Collectors.joining(","));
		StringBuilder sb = new StringBuilder();
		// b.fid is selected twice, as rolepermid and as bfid; the handler uses rolepermid.
		sb.append("select b.fid rolepermid, a.fid afroleid, ");
		sb.append(" b.fid bfid, b.fentryid bfentryid, b.fpermitemid bfpermitemid, b.fentitytypeid bfentitytypeid, b.fbizappid bfbizappid, b.froleid bfroleid ");
		sb.append(" from t_perm_role a ");
		// Left join: a role without detail rows still gives one row whose detail columns are null,
		// and string concatenation turns those into the text "null", e.g. "null|null|null|null".
		sb.append(" left join t_perm_rolepermdetial b on a.fid = b.froleid ");
		sb.append(" where a.fid in (").append(roleIdStr).append(") ");
		DB.query(DBRoute.base, sb.toString(), roleIdSet.toArray(), new ResultSetHandler<Void>() {

			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					String afroleid = rs.getString("afroleid");
					String bfbizappid = rs.getString("bfbizappid");
					String bfentitytypeid = rs.getString("bfentitytypeid");
					String bfpermitemid = rs.getString("bfpermitemid");
					String bfentryid = rs.getString("bfentryid");
					String rolepermid = rs.getString("rolepermid");
					roleRolePermFidMap.computeIfAbsent(afroleid, k -> new HashSet<>(8)).add(rolepermid);
					// Key role|app|entity|permItem, value the set of detail entry ids under that
					// combination.
					roleRolePermDetailFentryidMap.computeIfAbsent(afroleid + "|" + bfbizappid + "|" + bfentitytypeid + "|" + bfpermitemid, k -> new HashSet<>(8)).add(bfentryid);
					roleIdFuncPermMap.computeIfAbsent(afroleid, k -> new HashSet<>(8)).add(bfbizappid + "|" + bfentitytypeid + "|" + bfpermitemid + "|" + bfentryid);
					roleIdFentryIdMap.computeIfAbsent(afroleid, k -> new HashSet<>(8)).add(bfentryid);
				}
				return null;
			}
		});

		return map;
	}

    /**
     * @Description 查询权限集字段权限信息
     * @param roleIdSet 角色
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    public static Map<String, Object > queryRoleFieldPermMap(Set<String > roleIdSet){
        Map<String, Object> map = new HashMap<>(8);
        Map<String, Set<String>> roleFieldPermFidMap = new HashMap<>(8);
        Map<String, Set<String>> fieldPermFidMap = new HashMap<>(8);
        Map<String, Set<String>> roleIdFieldPermDetailEntryIdMap = new HashMap<>(8);
        Map<String, Set<String>> fieldPermDetailEntryIdMap = new HashMap<>(8);
        Map<String, Set<String>> roleIdFieldPermMap = new HashMap<>(8);

        map.put("roleFieldPermFidMap", roleFieldPermFidMap);
        map.put("fieldPermFidMap", fieldPermFidMap);
        map.put("roleIdFieldPermDetailEntryIdMap", roleIdFieldPermDetailEntryIdMap);
        map.put("fieldPermDetailEntryIdMap", fieldPermDetailEntryIdMap);
        map.put("roleIdFieldPermMap", roleIdFieldPermMap);

        // Empty input returns the five empty maps so every key can be read.
        if(null == roleIdSet ||roleIdSet.isEmpty()){
            return map ;
        } else {
            // single quotes are doubled so the ids stay inside the SQL literals
            String roleIdStr = roleIdSet.stream().map(id -> id == null ? null : id.replace("'", "''"))
                    .collect(Collectors.joining("','"));
         /*
          查询角色权限集信息
         */
            StringBuilder sb = new StringBuilder();
            // a is the role-to-field-permission link, b the field permission and c its detail
            // rows; the left joins keep links whose permission or detail is missing, with null
            // columns.
            sb.append("select a.fid afid, a.froleid afroleid, a.ffieldpermid affieldpermid, ");
            sb.append(" b.fid bfid, b.fnumber bfnumber, ");
            sb.append(" c.fentryid cfentryid, c.fid cfid, c.fbizappid cfbizappid, c.fentitytypeid cfentitytypeid, c.ffieldname cffieldname, c.fcontrolmode cfcontrolmode");
            sb.append(" from t_perm_rolefieldperm a  ");
            sb.append(" left join t_perm_fieldperm b on a.ffieldpermid = b.fid ");
            sb.append(" left join t_perm_fieldpermdetail c on c.fid  = b.fid ");
            sb.append(" where a.froleid in ('").append(roleIdStr).append("') ");
            // This overload binds no parameters; the role ids are written into the SQL text as
            // quoted literals.
            DB.query(DBRoute.base, sb.toString(), new ResultSetHandler<Void>() {
                @Override
                public Void handle(ResultSet rs) throws Exception {
                    while (rs.next()) {
                        String afroleid = rs.getString("afroleid");
                        String cfbizappid = rs.getString("cfbizappid");
                        String cfentitytypeid = rs.getString("cfentitytypeid");
                        String cffieldname = rs.getString("cffieldname");
                        String cfentryid = rs.getString("cfentryid");
                        String afid = rs.getString("afid");
                        String bfid = rs.getString("bfid");
                        String cfcontrolmode = rs.getString("cfcontrolmode");
                        roleFieldPermFidMap.computeIfAbsent(afroleid, k->new HashSet<>()).add(afid);
                        fieldPermFidMap.computeIfAbsent(afroleid, k->new HashSet<>()).add(bfid);
                        roleIdFieldPermDetailEntryIdMap.computeIfAbsent(afroleid, k->new HashSet<>()).add(cfentryid);
                        // Key role|app|entity|field, value the detail entry ids for that field.
                        fieldPermDetailEntryIdMap.computeIfAbsent(afroleid + "|" + cfbizappid + "|" + cfentitytypeid + "|" + cffieldname, k->new HashSet<>()).add(cfentryid);
                        // Value app|entity|field|controlMode; getFieldPermSetMap splits it and
                        // accepts exactly four parts.
                        roleIdFieldPermMap.computeIfAbsent(afroleid, k->new HashSet<>()).add(cfbizappid + "|" + cfentitytypeid + "|" + cffieldname + "|" + cfcontrolmode);
                    }
                    return null;
                }
            });
            return map ;
        }
    }

    /**
     * @Description 查询角色权限集的行数据规则信息
     * @param roleIdSet 角色id
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    public static Map<String, Object> queryRoleDrMap(Set<String > roleIdSet){
        Map<String, Object> map = new HashMap<>(8);
        Map<String, Set<String>> roleAppEntPermItemDrIdMap = new HashMap<>(8);
        map.put("roleAppEntPermItemDrIdMap", roleAppEntPermItemDrIdMap);

        // The data-rule model setting decides which tables are read and which keys the result
        // holds: the new model fills only roleAppEntPermItemDrIdMap, the old model also fills
        // seven further maps.
        boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();

        if(hasEnableRoleDataRuleNewModel){
            if(null == roleIdSet || roleIdSet.isEmpty()){
                return map ;
            }
            String roleIdStr = roleIdSet.stream().map(id -> id == null ? null : id.replace("'", "''"))
                    .collect(Collectors.joining("','"));
            StringBuilder sb = new StringBuilder();
            sb.append("select rdr.fid pkid, rdr.froleid roleid, ");
            sb.append(" rdr.fappid appid, rdr.fentitynum entitynum, rdr.fpermitemid permitemid, rdr.fdataruleid dataruleid ");
            sb.append(" from t_perm_roledatarule rdr ");
            sb.append(" where rdr.froleid in ('").append(roleIdStr).append("') ");
            // The parameter array is null, so nothing is bound; the role ids are inline in the
            // SQL.
            DB.query(DBRoute.base, sb.toString(), null, new ResultSetHandler<Void>(){
                @Override
                public Void handle(ResultSet rs) throws Exception {
                    while (rs.next()) {
                        String roleid = rs.getString("roleid");
                        String appid = rs.getString("appid");
                        String entitynum = rs.getString("entitynum");
                        String permitemid = rs.getString("permitemid");
                        // getLong turns a null rule id into 0, so such a row yields a value ending
                        // in "|0".
                        Long dataruleid = rs.getLong("dataruleid");
                        roleAppEntPermItemDrIdMap.computeIfAbsent(roleid, k->new HashSet<>())
                                .add(appid + "|" + entitynum + "|" + permitemid + "|" + dataruleid);
                    }
                    return null;
                }
            });

        } else {
            Map<String, Set<String>> dataRule0FidMap = new HashMap<>(8);
            Map<String, Set<String>> dataRuleL0FpkidMap = new HashMap<>(8);
            Map<String, Set<String>> dataRuleEntryFentryIdMap = new HashMap<>(8);
            Map<String, Set<String>> dataRulesFidMap = new HashMap<>(8);
            Map<String, Set<String>> dataRulesLPkidMap = new HashMap<>(8);
            Map<String, Set<String>> dataRulesEntryEntryidMap = new HashMap<>(8);
            Map<String, Set<String>> roleDataRulesFidMap = new HashMap<>(8);
            map.put("dataRule0FidMap", dataRule0FidMap);
            map.put("dataRuleL0FpkidMap", dataRuleL0FpkidMap);
            map.put("dataRuleEntryFentryIdMap", dataRuleEntryFentryIdMap);
            map.put("dataRulesFidMap", dataRulesFidMap);
            map.put("dataRulesLPkidMap", dataRulesLPkidMap);
            map.put("dataRulesEntryEntryidMap", dataRulesEntryEntryidMap);
            map.put("roleDataRulesFidMap", roleDataRulesFidMap);

            if(null == roleIdSet ||roleIdSet.isEmpty()){
                return map ;
            } else {
                // Locale of the current request, bound to both localized joins below.
                String langStr = RequestContext.get().getLang().name();
                String roleIdStr = roleIdSet.stream().map(id -> id == null ? null : id.replace("'", "''"))
                        .collect(Collectors.joining("','"));
                StringBuilder sb = new StringBuilder();
                sb.append("select a.fid afid, a.fdatarulesid afdatarulesid, a.froleid afroleid, ");
                sb.append(" b.fid bfid, b.fnumber bfnumber, b.fstatus bfstatus, b.fenable bfenable, b.fname bfname, ");
                sb.append(" bL.fid bLfid, bL.flocaleid bLflocaleid, bL.fname bLfname, bL.fpkid bLfpkid, ");
                sb.append(" c.fentryid cfentryid, c.fid cfid, c.fbizappid cfbizappid, c.fentitynum cfentitynum, c.fdataruleid cfdataruleid, ");
                sb.append(" d.fid dfid, d.fnumber dfnumber, d.fbizappid dfbizappid, d.fentitynum dfentitynum, d.fisdetail dfisdetail, d.fstatus dfstatus, d.fenable dfenable, d.fname dfname, ");
                sb.append(" dL.fid dLfid, dL.flocaleid dLflocaleid, dL.fname dLfname, dL.fpkid dLfpkid, ");
                sb.append(" e.fentryid efentryid, e.fid efid, e.fpermitemid efpermitemid, e.fdataruleid efdataruleid, ");
                sb.append(" f.fid ffid ");
                sb.append(" from t_perm_roledatarules a ");
                sb.append(" left join t_perm_datarules b on a.fdatarulesid = b.fid ");
                sb.append(" left join t_perm_datarules_l bL on bL.fid = b.fid and bL.flocaleid = ? ");
                sb.append(" left join t_perm_datarules_entry c on c.fid = b.fid  ");
                // d is a rule whose fisdetail is '0' listed in the rule set, e are its entries,
                // and f is the rule with fisdetail '1' that each entry points to.
                sb.append(" left join t_perm_datarule d on d.fid = c.fdataruleid and d.fisdetail = '0' ");
                sb.append(" left join t_perm_datarule_l dL on dL.fid = d.fid and dL.flocaleid = ? ");
                sb.append(" left join t_perm_datarule_entry e on e.fid = d.fid ");
                sb.append(" left join t_perm_datarule f on f.fid =  e.fdataruleid and f.fisdetail ='1' ");
                sb.append(" where a.froleid in ('").append(roleIdStr).append("') ");
                // The two bound values fill the flocaleid placeholders of the bL and dL joins, in
                // that order.
                DB.query(DBRoute.base, sb.toString(), new Object[]{langStr, langStr}, new ResultSetHandler<Void>() {
                    @Override
                    public Void handle(ResultSet rs) throws Exception {
                        while (rs.next()) {
                            String afroleid = rs.getString("afroleid");
                            String dfbizappid = rs.getString("dfbizappid");
                            String dfentitynum = rs.getString("dfentitynum");
                            String efpermitemid = rs.getString("efpermitemid");
                            String dfid = rs.getString("dfid");
                            String dLfpkid = rs.getString("dLfpkid");
                            String efentryid = rs.getString("efentryid");
                            String bfid = rs.getString("bfid");
                            String bLfpkid = rs.getString("bLfpkid");
                            String cfdataruleid = rs.getString("cfdataruleid");
                            String cfentryid = rs.getString("cfentryid");
                            String afid = rs.getString("afid");
                            String efdataruleid = rs.getString("efdataruleid");
                            String ffid = rs.getString("ffid");
                            // Most keys start with role|app|entity taken from the d rule; columns
                            // left null by the left joins appear as the text "null".
                            String roleAppEntStr = afroleid + "|" + dfbizappid + "|" + dfentitynum;
                            dataRule0FidMap.computeIfAbsent(roleAppEntStr, k->new HashSet<>()).add(dfid);
                            dataRuleL0FpkidMap.computeIfAbsent(roleAppEntStr + "|" + langStr, k->new HashSet<>()).add(dLfpkid);
                            dataRuleEntryFentryIdMap.computeIfAbsent(roleAppEntStr + "|" + efpermitemid + "|" + efdataruleid, k->new HashSet<>()).add(efentryid);
                            dataRulesFidMap.computeIfAbsent(afroleid, k->new HashSet<>()).add(bfid);
                            dataRulesLPkidMap.computeIfAbsent(afroleid + "|" + langStr, k->new HashSet<>()).add(bLfpkid);
                            dataRulesEntryEntryidMap.computeIfAbsent(roleAppEntStr + "|" + cfdataruleid, k->new HashSet<>()).add(cfentryid);
                            roleDataRulesFidMap.computeIfAbsent(afroleid, k->new HashSet<>()).add(afid);
                            // Same four-part value format as the new model,
                            // app|entity|permItem|ruleId, with the rule id taken from f, so
                            // getNewDrPermSetMap reads the results of either model.
                            roleAppEntPermItemDrIdMap.computeIfAbsent(afroleid, k->new HashSet<>()).add(dfbizappid + "|" + dfentitynum + "|" + efpermitemid + "|" + ffid);
                        }
                        return null;
                    }
                });
            }
        }
        return map ;
    }

    /**
     * @Description 查询角色权限集的行数据规则信息: 属性维度.
     * @param roleIdSet 角色id
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    public static Map<String, Object> queryRoleDrPrMap(Set<String > roleIdSet){
        Map<String, Object> map = new HashMap<>(8);
        Map<String, Set<String>> roleAppEntPropDrIdMap = new HashMap<>(8);
        map.put("roleAppEntPropDrIdMap", roleAppEntPropDrIdMap);

        // Same model switch as queryRoleDrMap: the new model reads t_perm_roledatarule_prop only,
        // the old model walks the rule-set tables.
        boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();

        if(hasEnableRoleDataRuleNewModel){
            if(null == roleIdSet || roleIdSet.isEmpty()){
                return map ;
            }
            String roleIdStr = roleIdSet.stream().map(id -> id == null ? null : id.replace("'", "''"))
                    .collect(Collectors.joining("','"));
            StringBuilder sb = new StringBuilder();
            sb.append("select rdrp.fid pkid, rdrp.froleid roleid, ");
            sb.append(" rdrp.fappid appid, rdrp.fentitynum entitynum, rdrp.fpropkey propkey, rdrp.fpropentnum propentnum, rdrp.fdataruleid dataruleid ");
            sb.append(" from t_perm_roledatarule_prop rdrp ");
            sb.append(" where rdrp.froleid in ('").append(roleIdStr).append("') ");
            // No parameters are bound; the role ids are inline.
            DB.query(DBRoute.base, sb.toString(), null, new ResultSetHandler<Void>(){
                @Override
                public Void handle(ResultSet rs) throws Exception {
                    while (rs.next()) {
                        String roleid = rs.getString("roleid");
                        String appid = rs.getString("appid");
                        String entitynum = rs.getString("entitynum");
                        String propkey = rs.getString("propkey");
                        // getLong turns a null rule id into 0.
                        Long dataruleid = rs.getLong("dataruleid");
                        // The value format is app|entity|propKey|propEntNum|dataRuleId, for
                        // example "a1|bd_x|k1|bd_y|123".
                        // getNewDrPrPermSetMap reads all five parts.
                        roleAppEntPropDrIdMap.computeIfAbsent(roleid, k->new HashSet<>())
                                .add(appid + "|" + entitynum + "|" + propkey + "|" + rs.getString("propentnum") + "|" + dataruleid);
                    }
                    return null;
                }
            });
        } else {
            Map<String, Set<String>> dataRule0FidMap = new HashMap<>(8);
            Map<String, Set<String>> dataRuleL0FpkidMap = new HashMap<>(8);
            Map<String, Set<String>> dataRulePropFentryIdMap = new HashMap<>(8);
            Map<String, Set<String>> dataRulesFidMap = new HashMap<>(8);
            Map<String, Set<String>> dataRulesLPkidMap = new HashMap<>(8);
            Map<String, Set<String>> dataRulesEntryEntryidMap = new HashMap<>(8);
            Map<String, Set<String>> roleDataRulesFidMap = new HashMap<>(8);
            map.put("dataRule0FidMap", dataRule0FidMap);
            map.put("dataRuleL0FpkidMap", dataRuleL0FpkidMap);
            map.put("dataRulePropFentryIdMap", dataRulePropFentryIdMap);
            map.put("dataRulesFidMap", dataRulesFidMap);
            map.put("dataRulesLPkidMap", dataRulesLPkidMap);
            map.put("dataRulesEntryEntryidMap", dataRulesEntryEntryidMap);
            map.put("roleDataRulesFidMap", roleDataRulesFidMap);
            if(null == roleIdSet ||roleIdSet.isEmpty()){
                return map ;
            } else {
                String langStr = RequestContext.get().getLang().name();
                String roleIdStr = roleIdSet.stream().map(id -> id == null ? null : id.replace("'", "''"))
                        .collect(Collectors.joining("','"));
                StringBuilder sb = new StringBuilder();
                sb.append("select a.fid afid, a.fdatarulesid afdatarulesid, a.froleid afroleid, ");
                sb.append(" b.fid bfid, b.fnumber bfnumber, b.fstatus bfstatus, b.fenable bfenable, b.fname bfname, ");
                sb.append(" bL.fid bLfid, bL.flocaleid bLflocaleid, bL.fname bLfname, bL.fpkid bLfpkid, ");
                sb.append(" c.fentryid cfentryid, c.fid cfid, c.fbizappid cfbizappid, c.fentitynum cfentitynum, c.fdataruleid cfdataruleid, ");
                sb.append(" d.fid dfid, d.fnumber dfnumber, d.fbizappid dfbizappid, d.fentitynum dfentitynum, d.fisdetail dfisdetail, d.fstatus dfstatus, d.fenable dfenable, d.fname dfname, ");
                sb.append(" dL.fid dLfid, dL.flocaleid dLflocaleid, dL.fname dLfname, dL.fpkid dLfpkid, ");
                sb.append(" e.fentryid efentryid, e.fid efid, e.fpropkey efpropkey, e.fpropentnum efpropentnum, e.fdataruleid efdataruleid, ");
                sb.append(" f.fid ffid ");
                sb.append(" from t_perm_roledatarules a ");
                sb.append(" left join t_perm_datarules b on a.fdatarulesid = b.fid ");
                sb.append(" left join t_perm_datarules_l bL on bL.fid = b.fid and bL.flocaleid = ? ");
                sb.append(" left join t_perm_datarules_entry c on c.fid = b.fid  ");
                sb.append(" left join t_perm_datarule d on d.fid = c.fdataruleid and d.fisdetail = '0' ");
                sb.append(" left join t_perm_datarule_l dL on dL.fid = d.fid and dL.flocaleid = ? ");
                // The only structural difference from queryRoleDrMap: entries come from
                // t_perm_datarule_prop and carry a property key and property entity number instead
                // of a permission item.
                sb.append(" left join t_perm_datarule_prop e on e.fid = d.fid ");
                sb.append(" left join t_perm_datarule f on f.fid =  e.fdataruleid and f.fisdetail ='1' ");
                sb.append(" where a.froleid in ('").append(roleIdStr).append("') ");
                DB.query(DBRoute.base, sb.toString(), new Object[]{langStr, langStr}, new ResultSetHandler<Void>() {
                    @Override
                    public Void handle(ResultSet rs) throws Exception {
                        while (rs.next()) {
                            String afroleid = rs.getString("afroleid");
                            String dfbizappid = rs.getString("dfbizappid");
                            String dfentitynum = rs.getString("dfentitynum");
                            String efpropkey = rs.getString("efpropkey");
                            String efpropentnum = rs.getString("efpropentnum");
                            String dfid = rs.getString("dfid");
                            String dLfpkid = rs.getString("dLfpkid");
                            String efentryid = rs.getString("efentryid");
                            String bfid = rs.getString("bfid");
                            String bLfpkid = rs.getString("bLfpkid");
                            String cfdataruleid = rs.getString("cfdataruleid");
                            String cfentryid = rs.getString("cfentryid");
                            String afid = rs.getString("afid");
                            String efdataruleid = rs.getString("efdataruleid");
                            String ffid = rs.getString("ffid");
                            String roleAppEntStr = afroleid + "|" + dfbizappid + "|" + dfentitynum;
                            dataRule0FidMap.computeIfAbsent(roleAppEntStr, k->new HashSet<>()).add(dfid);
                            dataRuleL0FpkidMap.computeIfAbsent(roleAppEntStr + "|" + langStr, k->new HashSet<>()).add(dLfpkid);
                            // Key role|app|entity|propKey|propEntNum|ruleId, value the property
                            // entry ids.
                            dataRulePropFentryIdMap.computeIfAbsent(roleAppEntStr + "|" + efpropkey + "|" + efpropentnum + "|" + efdataruleid, k->new HashSet<>()).add(efentryid);
                            dataRulesFidMap.computeIfAbsent(afroleid, k->new HashSet<>()).add(bfid);
                            dataRulesLPkidMap.computeIfAbsent(afroleid + "|" + langStr, k->new HashSet<>()).add(bLfpkid);
                            dataRulesEntryEntryidMap.computeIfAbsent(roleAppEntStr + "|" + cfdataruleid, k->new HashSet<>()).add(cfentryid);
                            roleDataRulesFidMap.computeIfAbsent(afroleid, k->new HashSet<>()).add(afid);
                            // Five-part value app|entity|propKey|propEntNum|ruleId, the same
                            // format the new model writes.
                            roleAppEntPropDrIdMap.computeIfAbsent(afroleid, k->new HashSet<>()).add(dfbizappid + "|" + dfentitynum + "|" + efpropkey + "|" + efpropentnum + "|" + ffid);
                        }
                        return null;
                    }
                });
            }
        }
        return map ;
    }

    /**
     * @Description 查询角色的管理员组映射信息
     * @param roleIdSet 角色
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    public static Map<String, Object> queryAdmGrpMap(Set<String > roleIdSet){
        // Three views of t_perm_admingrouprole rows, all put into the result before the query and
        // filled in place; empty input returns them empty.
        Map<String, Object> map = new HashMap<>(8);
        Map<String, Set<String>> roleIdAdminGrpMap = new HashMap<>(8);
        Map<String, Set<String>> roleAdminGrpFidMap = new HashMap<>(8);
        Map<String, String> roleIdAdmGrpId2FidMap = new HashMap<>(8);
        map.put("roleIdAdminGrpMap", roleIdAdminGrpMap);
        map.put("roleAdminGrpFidMap", roleAdminGrpFidMap);
        map.put("roleIdAdmGrpId2FidMap", roleIdAdmGrpId2FidMap);

        if(null == roleIdSet ||roleIdSet.isEmpty()){
            return map ;
        } else {
            String roleIdStr = roleIdSet.stream().map(id -> id == null ? null : id.replace("'", "''"))
                    .collect(Collectors.joining("','"));

            StringBuilder sb = new StringBuilder();
            sb.append("select a.fid afid, a.fadmingroupid afadmingroupid, a.froleid afroleid, a.fismodifiable afismodifiable ");
            sb.append(" from t_perm_admingrouprole a ");
            sb.append(" where a.froleid in ('").append(roleIdStr).append("') ");
            // No parameters are bound; the role ids are inline as quoted literals.
            DB.query(DBRoute.base, sb.toString(), new ResultSetHandler<Void>() {
                        @Override
                        public Void handle(ResultSet rs) throws Exception {
                          while (rs.next()) {
                              String afid = rs.getString("afid");
                              String afadmingroupid = rs.getString("afadmingroupid");
                              String afroleid = rs.getString("afroleid");
                              String afismodifiable = rs.getString("afismodifiable");
                              // Value adminGroupId|modifiable|entryId, split by
                              // getComRoleAdminGrpSetMap.
                              roleIdAdminGrpMap.computeIfAbsent(afroleid, k->new HashSet<>()).add(afadmingroupid + "|" + afismodifiable + "|" + afid);
                              roleAdminGrpFidMap.computeIfAbsent(afroleid + "|" + afadmingroupid + "|" + afismodifiable, k->new HashSet<>()).add(afid);
                              // One link id per role and admin group; a second row for the same
                              // pair replaces the first.
                              roleIdAdmGrpId2FidMap.put(afroleid + "|" + afadmingroupid,afid);
                          }
                          return null;
                        }
                    });
            return map ;
        }
    }

    /**
     * Turns the roleIdFuncPermMap strings into PermItem objects per role, querying through
     * queryRolePermMap only when no preloaded map is passed. Null or empty role ids give an empty
     * map; roles whose entries are all incomplete have no key.
     */
    public static Map<String, Set<kd.bos.permission.model.perm.PermItem>> getFuncPermSetMap(Set<String> roleIdSet, Map<String, Object> rolePermMap){
        if(null != roleIdSet && !roleIdSet.isEmpty()){
            // 获取 用户角色功能权限缓存数据
            if(null == rolePermMap){
                // A caller that already loaded the data passes it to avoid a second query; the
                // passed map must contain roleIdFuncPermMap, or the loop below throws a
                // NullPointerException.
                rolePermMap = queryRolePermMap(roleIdSet);
            }
            // The initial capacity is taken from the number of keys in rolePermMap, not from the
            // role count.
            Map<String, Set<kd.bos.permission.model.perm.PermItem>> map = new HashMap<>(rolePermMap.size());
            Map<String, Set<String>> roleIdFuncPermMap = (Map<String, Set<String>>)rolePermMap.get("roleIdFuncPermMap");
            for(Map.Entry<String, Set<String>> entry : roleIdFuncPermMap.entrySet()){
                String froleid = entry.getKey();
                Set<String> value = entry.getValue();
                if(null != value && !value.isEmpty()){
                    kd.bos.permission.model.perm.PermItem item = null;
                    for(String str : value){
                        String[] split = str.split("\\|");
                        // At least three parts are needed and a fourth, the entry id, is ignored
                        // here; e.g. "a1|bd_x|p1|e9" gives app a1, entity bd_x and item p1.
                        if(null != split && 0 != split.length && split.length >= 3) {
                            String dfbizappid = split[0];
                            String dfentitynum = split[1];
                            String bfpermitemid = split[2];
                            // The text "null" in the item part comes from a role without detail
                            // rows and is skipped together with empty parts.
                            if(StringUtils.isNotEmpty(dfbizappid)
                                    && StringUtils.isNotEmpty(dfentitynum)
                                    && StringUtils.isNotEmpty(bfpermitemid)
                                    && !"null".equals(bfpermitemid)) {
                                item = new kd.bos.permission.model.perm.PermItem();
                                item.setAppId(dfbizappid);
                                item.setEntityNumber(dfentitynum);
                                item.setPermItemId(bfpermitemid);
                                map.computeIfAbsent(froleid, k -> new HashSet<>()).add(item);
                            }
                        }
                    }
                }
            }
            return map;
        }
        return new HashMap<>(1);
    }
    /**
     * Like getFuncPermSetMap, but builds ComRoleFuncPerm objects that keep the entry id, so each
     * string needs exactly four parts and a non-empty entry id.
     */
    public static Map<String, Set<ComRoleFuncPerm>> getRoleFuncPermSetMap(Set<String> roleIdSet, Map<String, Object> rolePermMap){
        if(null != roleIdSet && !roleIdSet.isEmpty()){
            // 获取 用户角色功能权限缓存数据
            if(null == rolePermMap){
                rolePermMap = queryRolePermMap(roleIdSet);
            }
            Map<String, Set<ComRoleFuncPerm>> map = new HashMap<>(rolePermMap.size());
            Map<String, Set<String>> roleIdFuncPermMap = (Map<String, Set<String>>)rolePermMap.get("roleIdFuncPermMap");
            for(Map.Entry<String, Set<String>> entry : roleIdFuncPermMap.entrySet()){
                String froleid = entry.getKey();
                Set<String> value = entry.getValue();
                if(null != value && !value.isEmpty()){
                    ComRoleFuncPerm item = null;
                    for(String str : value){
                        String[] split = str.split("\\|");
                        // Exactly four parts are required; String.split drops trailing empty
                        // strings, so "a|b|c|" yields three parts and is skipped.
                        if(null != split && 0 != split.length && 4 == split.length) {
                            String dfbizappid = split[0];
                            String dfentitynum = split[1];
                            String bfpermitemid = split[2];
                            String bfentryid = split[3];
                            if(StringUtils.isNotEmpty(dfbizappid)
                                    && StringUtils.isNotEmpty(dfentitynum)
                                    && StringUtils.isNotEmpty(bfpermitemid)
                                    && !"null".equals(bfpermitemid)
                                    && StringUtils.isNotEmpty(bfentryid)) {
                                item = new ComRoleFuncPerm();
                                item.setAppId(dfbizappid);
                                item.setEntityNumber(dfentitynum);
                                item.setPermItemId(bfpermitemid);
                                item.setEntryId(bfentryid);
                                map.computeIfAbsent(froleid, k -> new HashSet<>()).add(item);
                            }
                        }
                    }
                }
            }
            return map;
        }
        return new HashMap<>(1);
    }

    /**
     * Field-permission counterpart: splits the app|entity|field|controlMode strings of
     * queryRoleFieldPermMap into FieldPerm objects per role, loading the data itself when none is
     * passed.
     */
    public static Map<String, Set<FieldPerm>> getFieldPermSetMap(Set<String> roleIdSet, Map<String, Object> roleFieldPermMap){
        if(null != roleIdSet && !roleIdSet.isEmpty()){
            // 获取 用户角色字段权限缓存数据
            if(null == roleFieldPermMap){
                roleFieldPermMap = queryRoleFieldPermMap(roleIdSet);
            }
            Map<String, Set<FieldPerm>> map = new HashMap<>(roleFieldPermMap.size());
            Map<String, Set<String>> roleIdFieldPermMap = (Map<String, Set<String>>)roleFieldPermMap.get("roleIdFieldPermMap");
            for(Map.Entry<String, Set<String>> entry : roleIdFieldPermMap.entrySet()){
                String froleid = entry.getKey();
                Set<String> value = entry.getValue();
                if(null != value && !value.isEmpty()){
                    FieldPerm item = null;
                    for(String str : value){
                        String[] split = str.split("\\|");
                        // Exactly four parts are required; a value with an extra pipe in any part
                        // is skipped.
                        if(null != split && 0 != split.length && 4 == split.length) {
                            String dfbizappid = split[0];
                            String dfentitynum = split[1];
                            String fieldName = split[2];
                            String fcontrolmode = split[3];
                            // Links without detail rows produce the text "null"; the check on the
                            // field name drops those entries.
                            if(StringUtils.isNotEmpty(dfbizappid)
                                    && StringUtils.isNotEmpty(dfentitynum)
                                    && StringUtils.isNotEmpty(fieldName)
                                    && StringUtils.isNotEmpty(fcontrolmode)
                                    && !"null".equals(fieldName)) {
                                item = new FieldPerm();
                                item.setAppId(dfbizappid);
                                item.setEntityNumber(dfentitynum);
                                item.setFieldName(fieldName);
                                item.setControlMode(fcontrolmode);
                                map.computeIfAbsent(froleid, k -> new HashSet<>()).add(item);
                            }
                        }
                    }
                }
            }
            return map;
        }
        return new HashMap<>(1);
    }

    /**
     * Field permission schemes linked to each role, with the scheme's sensitive flag taken from a
     * left join; null or empty input returns an empty map without querying.
     */
    public static Map<String,Set<FieldPermScheme>> getFpsSetMap(Set<String> roleIdSet) {
        if (null != roleIdSet && !roleIdSet.isEmpty()) {
            // 单引号转义，防止 SQL 注入
            String roleIdStr = roleIdSet.stream().map(id -> null == id ? null : id.replace("'", "''"))
                    .collect(Collectors.joining("','"));
            StringBuilder sb = new StringBuilder();
            sb.append("select a.froleid, a.ffieldpermschemeid, a.fappid, a.fentnum, b.fsensitive");
            sb.append(" from t_perm_rolefieldscheme a");
            sb.append(" left join t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid");
            sb.append(" where a.froleid in ('").append(roleIdStr).append("') ");
            // No parameters are bound; the role ids are inline as quoted literals.
            return DB.query(DBRoute.base, sb.toString(), new ResultSetHandler<Map<String, Set<FieldPermScheme>>>() {

                @Override
                public Map<String, Set<FieldPermScheme>> handle(ResultSet rs) throws Exception {
                    Map<String, Set<FieldPermScheme>> map = new HashMap<>(8);
                    FieldPermScheme one = null;
                    while (rs.next()) {
                        String froleid = rs.getString("froleid");
                        // getLong turns a null scheme id into 0.
                        Long ffieldpermschemeid = rs.getLong("ffieldpermschemeid");
                        String fappid = rs.getString("fappid");
                        String fentnum = rs.getString("fentnum");
                        String fsensitive = rs.getString("fsensitive");
                        one = new FieldPermScheme();
                        one.setId(ffieldpermschemeid);
                        one.setAppId(fappid);
                        one.setEntityNumber(fentnum);
                        one.setSensitive(fsensitive);
                        map.computeIfAbsent(froleid, k -> new HashSet<>()).add(one);
                    }
                    return map;
                }
            });
        }
        return new HashMap<>(1);
    }
    /**
     * Splits the four-part app|entity|permItem|ruleId strings of queryRoleDrMap into NewDrPerm
     * objects per role; both data-rule models write that format, so either works.
     */
    public static Map<String, Set<NewDrPerm>> getNewDrPermSetMap(Set<String> roleIdSet, Map<String, Object> roleDrMap){
        if(null != roleIdSet && !roleIdSet.isEmpty()){
            // 获取 用户角色数据规则（新模型）缓存数据
            if(null == roleDrMap){
                roleDrMap = queryRoleDrMap(roleIdSet);
            }
            Map<String, Set<NewDrPerm>> map = new HashMap<>(roleDrMap.size());
            Map<String, Set<String>> roleAppEntPermItemDrIdMap = (Map<String, Set<String>>)roleDrMap.get("roleAppEntPermItemDrIdMap");
            for(Map.Entry<String, Set<String>> entry : roleAppEntPermItemDrIdMap.entrySet()){
                String froleid = entry.getKey();
                Set<String> value = entry.getValue();
                if(null != value && !value.isEmpty()){
                    NewDrPerm item = null;
                    for(String str : value){
                        String[] split = str.split("\\|");
                        // Exactly four parts are required, matching the value written by
                        // queryRoleDrMap.
                        if(null != split && 0 != split.length && 4 == split.length) {
                            String dfbizappid = split[0];
                            String dfentitynum = split[1];
                            String efpermitemid = split[2];
                            String ffid = split[3];
                            // Entries whose rule id is empty or the text "null" are skipped.
                            if(StringUtils.isNotEmpty(dfbizappid)
                                    && StringUtils.isNotEmpty(dfentitynum)
                                    && StringUtils.isNotEmpty(efpermitemid)
                                    && StringUtils.isNotEmpty(ffid)
                                    && !"null".equals(ffid)) {
                                item = new NewDrPerm();
                                item.setAppId(dfbizappid);
                                item.setEntityNumber(dfentitynum);
                                item.setPermItemId(efpermitemid);
                                // Long.valueOf throws NumberFormatException on non-numeric text,
                                // e.g. "123" gives 123.
                                item.setDataRuleId(Long.valueOf(ffid));
                                map.computeIfAbsent(froleid, k -> new HashSet<>()).add(item);
                            }
                        }
                    }
                }
            }
            return map;
        }
        return new HashMap<>(1);
    }
    /**
     * Property counterpart of getNewDrPermSetMap: needs exactly five parts, in the format written
     * by queryRoleDrPrMap, and builds NewDrPrPerm objects per role.
     */
    public static Map<String, Set<NewDrPrPerm>> getNewDrPrPermSetMap(Set<String> roleIdSet, Map<String, Object> roleDrPrMap){
        if(null != roleIdSet && !roleIdSet.isEmpty()){
            // 获取 用户角色字段数据规则（新模型）缓存数据
            if(null == roleDrPrMap){
                roleDrPrMap = queryRoleDrPrMap(roleIdSet);
            }
            Map<String, Set<NewDrPrPerm>> map = new HashMap<>(roleDrPrMap.size());
            Map<String, Set<String>> roleAppEntPropDrIdMap = (Map<String, Set<String>>)roleDrPrMap.get("roleAppEntPropDrIdMap");
            for(Map.Entry<String, Set<String>> entry : roleAppEntPropDrIdMap.entrySet()){
                String froleid = entry.getKey();
                Set<String> value = entry.getValue();
                if(null != value && !value.isEmpty()){
                    NewDrPrPerm item = null;
                    for(String str : value){
                        String[] split = str.split("\\|");
                        if(null != split && 0 != split.length && 5 == split.length) {
                            String dfbizappid = split[0];
                            String dfentitynum = split[1];
                            String efpropkey = split[2];
                            String efpropentnum = split[3];
                            String ffid = split[4];
                            if(StringUtils.isNotEmpty(dfbizappid)
                                    && StringUtils.isNotEmpty(dfentitynum)
                                    && StringUtils.isNotEmpty(efpropkey)
                                    && StringUtils.isNotEmpty(efpropentnum)
                                    && StringUtils.isNotEmpty(ffid)
                                    && !"null".equals(ffid)) {
                                item = new NewDrPrPerm();
                                item.setAppId(dfbizappid);
                                item.setEntityNumber(dfentitynum);
                                item.setPropKey(efpropkey);
                                item.setPropEntNum(efpropentnum);
                                // Long.valueOf throws NumberFormatException on non-numeric text.
                                item.setDataRuleId(Long.valueOf(ffid));
                                map.computeIfAbsent(froleid, k -> new HashSet<>()).add(item);
                            }
                        }
                    }
                }
            }
            return map;
        }
        return new HashMap<>(1);
    }
    /**
     * Splits the adminGroupId|modifiable|entryId strings of queryAdmGrpMap into ComRoleAdminGrp
     * objects per role, loading the data itself when no map is passed.
     */
    public static Map<String, Set<ComRoleAdminGrp>> getComRoleAdminGrpSetMap(Set<String> roleIdSet, Map<String, Object> adminGrpMap){
        if(null != roleIdSet && !roleIdSet.isEmpty()){
            // 获取 用户角色管理员组缓存数据
            if(null == adminGrpMap){
                adminGrpMap = queryAdmGrpMap(roleIdSet);
            }
            Map<String, Set<ComRoleAdminGrp>> map = new HashMap<>(adminGrpMap.size());
            Map<String, Set<String>> roleIdAdminGrpMap = (Map<String, Set<String>>)adminGrpMap.get("roleIdAdminGrpMap");
            for(Map.Entry<String, Set<String>> entry : roleIdAdminGrpMap.entrySet()){
                String froleid = entry.getKey();
                Set<String> value = entry.getValue();
                if(null != value && !value.isEmpty()){
                    ComRoleAdminGrp item = null;
                    for(String str : value){
                        String[] split = str.split("\\|");
                        // Three or more parts are accepted and any extra parts ignored.
                        if(null != split && 0 != split.length && split.length >= 3) {
                            String afadmingroupid = split[0];
                            String afismodifiable = split[1]; // 1/0 是否可编辑
                            String afid = split[2];
                            if(StringUtils.isNotEmpty(afadmingroupid)
                                    && StringUtils.isNotEmpty(afismodifiable)) {
                                item = new ComRoleAdminGrp();
                                item.setAdminGroupId(afadmingroupid);
                                item.setRoleId(froleid);
                                // After the non-empty check above, only "0" gives false; "1" or
                                // any other text gives true.
                                item.setModifiable(StringUtils.isEmpty(afismodifiable) || "0".equals(afismodifiable) ? false : true);
                                item.setEntryId(afid);
                                map.computeIfAbsent(froleid, k -> new HashSet<>()).add(item);
                            }
                        }
                    }
                }
            }
            return map;
        }
        return new HashMap<>(1);
    }

    /**
     * Writes admin-group role links: a batch insert of four-value rows, then one delete by fid.
     * Inserts run before deletes, so a fid present in both lists ends up deleted.
     */
    public static void adminGrp2DB(List<Object[]> t_perm_admingrouprole_insertParamList, Set<String> t_perm_admingrouprole_delFIdSet) {
        if(null != t_perm_admingrouprole_insertParamList && !t_perm_admingrouprole_insertParamList.isEmpty()){
            StringBuilder sb = new StringBuilder();
            sb.append("insert into t_perm_admingrouprole (fid, fadmingroupid, froleid, fismodifiable) values");
            // Each Object[] must hold fid, admin group id, role id and the modifiable flag, in
            // this order.
            sb.append("(?,?,?,?)");
            DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_admingrouprole_insertParamList);
        }
        if(null != t_perm_admingrouprole_delFIdSet && !t_perm_admingrouprole_delFIdSet.isEmpty()){
            // The fids to delete are written into the SQL as quoted literals.
            String inStr = t_perm_admingrouprole_delFIdSet.stream().map(id -> null == id ? null : id.replace("'", "''"))
                    .collect(Collectors.joining("','"));
            StringBuilder sb = new StringBuilder()
                    .append("delete from t_perm_admingrouprole where fid in ('").append(inStr).append("')");
            DB.execute(DBRoute.basedata, sb.toString());
        }
    }
    /**
     * Batched writes for the new data-rule model: inserts into t_perm_roledatarule and
     * t_perm_roledatarule_prop, then deletes by role, app, entity and permission item or property
     * key. Inserts run before deletes, so a delete whose key matches a row inserted in the same
     * call removes that row too.
     */
    public static void DR_NewModel2DB(List<Object[]> t_perm_roledatarule_insertParamList,
                               List<Object[]> t_perm_roledatarule_prop_insertParamList,
                               List<Object[]> t_perm_roledatarule_delParamList,
                               List<Object[]> t_perm_roledatarule_prop_delParamList){
        if(null != t_perm_roledatarule_insertParamList && !t_perm_roledatarule_insertParamList.isEmpty()){
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO t_perm_roledatarule ");
            // Each insert row holds eight values in this column order, ending with creator id and
            // create time.
            insertSql.append(" (fid,froleid,fappid,fentitynum,fpermitemid,fdataruleid,fcreatorid,fcreatetime) ");
            insertSql.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?);");
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), t_perm_roledatarule_insertParamList);
        }
        if(null != t_perm_roledatarule_prop_insertParamList && !t_perm_roledatarule_prop_insertParamList.isEmpty()){
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO t_perm_roledatarule_prop ");
            // Each property insert row holds nine values in this column order.
            insertSql.append(" (fid,froleid,fappid,fentitynum,fpropkey,fpropentnum,fdataruleid,fcreatorid,fcreatetime) ");
            insertSql.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?);");
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), t_perm_roledatarule_prop_insertParamList);
        }
        if (null != t_perm_roledatarule_delParamList && !t_perm_roledatarule_delParamList.isEmpty()) {
            StringBuilder delSql = new StringBuilder();
            delSql.append("delete from t_perm_roledatarule ");
            // Each delete row holds four values: role id, app id, entity number, permission item
            // id.
            delSql.append(" where froleid = ? and fappid = ? and fentitynum = ? and fpermitemid = ? ");
            DB.executeBatch(DBRoute.basedata, delSql.toString(), t_perm_roledatarule_delParamList);
        }
        if (null != t_perm_roledatarule_prop_delParamList && !t_perm_roledatarule_prop_delParamList.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("delete from t_perm_roledatarule_prop ");
            // Each property delete row holds role id, app id, entity number and property key.
            insertSql.append(" where froleid = ? and fappid = ? and fentitynum = ? and fpropkey = ? ");
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), t_perm_roledatarule_prop_delParamList);
        }
    }
    /**
     * Batched writes for the older data-rule tables: inserts for rules, their localized names,
     * entries, property entries, rule sets, rule-set names, rule-set entries and role links,
     * followed by deletes of rule entries and property entries by entry id. Each insert list must
     * match its column list position by position.
     */
    @Deprecated
    public static void DR2DB(List<Object[]> t_perm_datarule_insertParamList,
                             List<Object[]> t_perm_dataruleL_insertParamList,
                             List<Object[]> t_perm_datarule_entry_insertParamList,
                             List<Object[]> t_perm_datarule_prop_insertParamList,
                             List<Object[]> t_perm_datarules_insertParamList,
                             List<Object[]> t_perm_datarulesL_insertParamList,
                             List<Object[]> t_perm_datarules_entry_insertParamList,
                             List<Object[]> t_perm_roledatarules_insertParamList,
                             Set<String> t_perm_datarule_entry_delEntryIdSet,
                             Set<String> t_perm_datarule_prop_delEntryIdSet) {
        if(null != t_perm_datarule_insertParamList && !t_perm_datarule_insertParamList.isEmpty()){
            StringBuilder sb = new StringBuilder();
            sb.append("insert into t_perm_datarule (fid, fmasterid, fnumber, fbizappid, fentitynum, frule, fisdetail, fcreatetime, fcreatorid, fmodifytime, fmodifierid, fstatus, fenable, fdescription, frule_tag, fname, fapplyscope, fcloudid) values ");
            // Eighteen placeholders, one per listed column, so each row array holds eighteen
            // values.
            sb.append("(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_datarule_insertParamList);
        }
        if(null != t_perm_dataruleL_insertParamList && !t_perm_dataruleL_insertParamList.isEmpty()){
            StringBuilder sb = new StringBuilder();
            sb.append("insert into t_perm_datarule_l (fid, flocaleid, fname, fdescription, fpkid) values ");
            sb.append("(?,?,?,?,?)");
            DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_dataruleL_insertParamList);
        }
        if(null != t_perm_datarule_entry_insertParamList && !t_perm_datarule_entry_insertParamList.isEmpty()){
            StringBuilder sb = new StringBuilder();
            sb.append("insert into t_perm_datarule_entry (fentryid, fid, fseq, fpermitemid, fopkey, foptype, fdataruleid) values");
            sb.append("(?,?,?,?,?,?,?)");
            DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_datarule_entry_insertParamList);
        }
        if(null != t_perm_datarule_prop_insertParamList && !t_perm_datarule_prop_insertParamList.isEmpty()){
            StringBuilder sb = new StringBuilder();
            sb.append("insert into t_perm_datarule_prop (fid, fentryid, fpropkey, fdataruleid, fpropentnum, fseq) values");
            sb.append("(?,?,?,?,?,?)");
            DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_datarule_prop_insertParamList);
        }
        if(null != t_perm_datarules_insertParamList && !t_perm_datarules_insertParamList.isEmpty()){
            StringBuilder sb = new StringBuilder();
            sb.append("insert into t_perm_datarules (fid, fmasterid, fnumber, fstatus, fenable, fcreatetime, fcreatorid, fmodifytime, fmodifierid, fname, fdataruleid) values");
            sb.append("(?,?,?,?,?,?,?,?,?,?,?)");
            DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_datarules_insertParamList);
        }
        if(null != t_perm_datarulesL_insertParamList && !t_perm_datarulesL_insertParamList.isEmpty()){
            StringBuilder sb = new StringBuilder();
            sb.append("insert into t_perm_datarules_l (fid, flocaleid, fname, fpkid) values");
            sb.append("(?,?,?,?)");
            DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_datarulesL_insertParamList);
        }
        if(null != t_perm_datarules_entry_insertParamList && !t_perm_datarules_entry_insertParamList.isEmpty()){
            StringBuilder sb = new StringBuilder();
            sb.append("insert into t_perm_datarules_entry (fentryid, fid, fseq, fbizappid, fentitynum, fdataruleid) values");
            sb.append("(?,?,?,?,?,?)");
            DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_datarules_entry_insertParamList);
        }
        if(null != t_perm_roledatarules_insertParamList && !t_perm_roledatarules_insertParamList.isEmpty()){
            StringBuilder sb = new StringBuilder();
            sb.append("insert into t_perm_roledatarules (fid, fdatarulesid, froleid, fcreatetime, fcreatorid, fmodifytime, fmodifierid) values");
            sb.append("(?,?,?,?,?,?,?)");
            DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_roledatarules_insertParamList);
        }
        if(null != t_perm_datarule_entry_delEntryIdSet && !t_perm_datarule_entry_delEntryIdSet.isEmpty()){
            // Entry ids to delete are written into the SQL as quoted literals.
            String inStr = t_perm_datarule_entry_delEntryIdSet.stream().map(id -> null == id ? null : id.replace("'", "''"))
                    .collect(Collectors.joining("','"));
            StringBuilder sb = new StringBuilder()
                    .append("delete from t_perm_datarule_entry where fentryid in ('").append(inStr).append("')");
            DB.execute(DBRoute.basedata, sb.toString());
        }
        if(null != t_perm_datarule_prop_delEntryIdSet && !t_perm_datarule_prop_delEntryIdSet.isEmpty()){
            String inStr = t_perm_datarule_prop_delEntryIdSet.stream().map(id -> null == id ? null : id.replace("'", "''"))
                    .collect(Collectors.joining("','"));
            StringBuilder sb = new StringBuilder()
                    .append("delete from t_perm_datarule_prop where fentryid in ('").append(inStr).append("')");
            DB.execute(DBRoute.basedata, sb.toString());
        }
    }

    /**
     * Writes field permission data: inserts for field permissions, role links and detail rows,
     * then deletes of detail rows, field permissions and role links, each delete binding its ids
     * through placeholders.
     */
    public static void fieldPerm2DB(List<Object[]> t_perm_fieldperm_insertParamList, List<Object[]> t_perm_rolefieldperm_insertParamList,
                                    List<Object[]> t_perm_fieldpermdetail_insertParamList, Set<String> t_perm_fieldperm_delFIdSet,
                                    Set<String> t_perm_rolefieldperm_delFIdSet, Set<String> t_perm_fieldpermdetail_delEntryIdSet) {

        // 字段权限方案
        if (null != t_perm_fieldperm_insertParamList && !t_perm_fieldperm_insertParamList.isEmpty()) {
            String sql_t_perm_fieldperm = "insert into t_perm_fieldperm(fid, fnumber) values (?,?)";
            DB.executeBatch(DBRoute.basedata, sql_t_perm_fieldperm, t_perm_fieldperm_insertParamList);
        }
        // 角色字段权限
        if (null != t_perm_rolefieldperm_insertParamList && !t_perm_rolefieldperm_insertParamList.isEmpty()) {
            // Each row supplies three values; finheritmode is fixed to a single space by the SQL
            // itself.
            String sql_t_perm_rolefieldperm = "insert into t_perm_rolefieldperm (fid, froleid, ffieldpermid, finheritmode) values(?,?,?, ' ')";
            DB.executeBatch(DBRoute.basedata, sql_t_perm_rolefieldperm, t_perm_rolefieldperm_insertParamList);
        }
        // 控制方案
        if (null != t_perm_fieldpermdetail_insertParamList && !t_perm_fieldpermdetail_insertParamList.isEmpty()) {
            // Each detail row holds seven values in this column order.
            String sql_t_perm_fieldpermdetail = "INSERT INTO t_perm_fieldpermdetail (fentryid, fid, fseq, fentitytypeid, ffieldname, fcontrolmode, fbizappid) VALUES(?, ?, ?, ?, ?, ?, ?)";
            DB.executeBatch(DBRoute.basedata, sql_t_perm_fieldpermdetail, t_perm_fieldpermdetail_insertParamList);
        }
        // 删除字段权限方案_控制方案
        if (null != t_perm_fieldpermdetail_delEntryIdSet && !t_perm_fieldpermdetail_delEntryIdSet.isEmpty()) {
            StringBuilder delQuerysb = new StringBuilder();
            // inPlaceholders sizes the IN list to the set, and toArray supplies the ids in the
            // set's own iteration order.
            delQuerysb.append("delete from t_perm_fieldpermdetail where fentryid in (").append(inPlaceholders(t_perm_fieldpermdetail_delEntryIdSet.size())).append(")");
            DB.execute(DBRoute.basedata, delQuerysb.toString(), t_perm_fieldpermdetail_delEntryIdSet.toArray());
        }
        // 删除字段权限方案
        if (null != t_perm_fieldperm_delFIdSet && !t_perm_fieldperm_delFIdSet.isEmpty()) {
            StringBuilder delQuerysb = new StringBuilder();
            delQuerysb.append("delete from t_perm_fieldperm where fid in (").append(inPlaceholders(t_perm_fieldperm_delFIdSet.size())).append(")");
            DB.execute(DBRoute.basedata, delQuerysb.toString(), t_perm_fieldperm_delFIdSet.toArray());
        }
        // 删除角色字段权限
        if (null != t_perm_rolefieldperm_delFIdSet && !t_perm_rolefieldperm_delFIdSet.isEmpty()) {
            StringBuilder delQuerysb = new StringBuilder();
            delQuerysb.append("delete from t_perm_rolefieldperm where fid in (").append(inPlaceholders(t_perm_rolefieldperm_delFIdSet.size())).append(")");
            DB.execute(DBRoute.basedata, delQuerysb.toString(), t_perm_rolefieldperm_delFIdSet.toArray());
        }
    }

    /**
     * Older overload that passes null for detail updates and roleperm deletes, so those steps are
     * skipped.
     */
    @Deprecated
    public static void funcPerm2DB(List<Object[]> t_perm_roleperm_insertParamList, List<Object[]> t_perm_rolepermdetial_insertParamList,
                                   Set<String> t_perm_rolepermdetial_delEntryIdSet) {
        funcPerm2DB(t_perm_roleperm_insertParamList, t_perm_rolepermdetial_insertParamList, null, t_perm_rolepermdetial_delEntryIdSet, null);
    }

    /**
     * Writes function permissions: inserts for t_perm_roleperm and its detail rows, updates of
     * app, entity and item on existing detail rows keyed by role and entry id, then deletes of
     * detail rows by entry id and of roleperm rows by fid.
     */
    public static void funcPerm2DB(List<Object[]> t_perm_roleperm_insertParamList, List<Object[]> t_perm_rolepermdetial_insertParamList,
                                   List<Object[]> t_perm_rolepermdetial_updateParamList, Set<String> t_perm_rolepermdetial_delEntryIdSet, Set<String> t_perm_roleperm_delFidSet) {
        // 新增功能权限方案
        if (null != t_perm_roleperm_insertParamList && !t_perm_roleperm_insertParamList.isEmpty()) {
            String sql_t_perm_roleperm = "insert into t_perm_roleperm(fid, froleid, fcreatetime, fcreatorid, fmodifytime, fmodifierid) values (?,?,?,?,?,?)";
            DB.executeBatch(DBRoute.basedata, sql_t_perm_roleperm, t_perm_roleperm_insertParamList);
        }
        // 新增功能权限方案_控制方案
        if (null != t_perm_rolepermdetial_insertParamList && !t_perm_rolepermdetial_insertParamList.isEmpty()) {
            // Each detail insert row holds nine values, ending with the role id.
            String sql_t_perm_rolepermdetial = "insert into t_perm_rolepermdetial(fid, fentryid, fseq, fcontrolmode, fpermitemid, finheritmode, fentitytypeid, fbizappid, froleid) values (?,?,?,?,?,?,?,?,?)";
            DB.executeBatch(DBRoute.basedata, sql_t_perm_rolepermdetial, t_perm_rolepermdetial_insertParamList);
        }
        // 更新功能权限方案_控制方案
        if (null != t_perm_rolepermdetial_updateParamList && !t_perm_rolepermdetial_updateParamList.isEmpty()) {
            // Each update row holds five values: the new app, entity and item, then the role id
            // and entry id that select the row.
            String sql = "update t_perm_rolepermdetial set fbizappid = ?, fentitytypeid = ?, fpermitemid = ? where froleid = ? and fentryid = ?";
            DB.executeBatch(DBRoute.basedata, sql, t_perm_rolepermdetial_updateParamList);
        }
        // 删除功能权限方案_控制方案
        if (null != t_perm_rolepermdetial_delEntryIdSet && !t_perm_rolepermdetial_delEntryIdSet.isEmpty()) {
            StringBuilder delQuerysb = new StringBuilder();
            delQuerysb.append("delete from t_perm_rolepermdetial where fentryid in (").append(inPlaceholders(t_perm_rolepermdetial_delEntryIdSet.size())).append(")");
            DB.execute(DBRoute.basedata, delQuerysb.toString(), t_perm_rolepermdetial_delEntryIdSet.toArray());
        }
        // 删除功能权限方案
        if (null != t_perm_roleperm_delFidSet && !t_perm_roleperm_delFidSet.isEmpty()) {
            StringBuilder delQuerysb = new StringBuilder();
            delQuerysb.append("delete from t_perm_roleperm where fid in (").append(inPlaceholders(t_perm_roleperm_delFidSet.size())).append(")");
            DB.execute(DBRoute.basedata, delQuerysb.toString(), t_perm_roleperm_delFidSet.toArray());
        }
    }

    /**
     * 获取权限角色基本信息
     *
     * @return <fid,ComRole>
     */
    public static Map<String, ComRole> getComRoleBaseMap(Set<String> roleIdSet, GetComRoleListReq req) {

        // Parameters are added in placeholder order: the locale first, then the role ids, then the
        // optional request filters.
        List<Object> paramList = new ArrayList<>(8);
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid afid,");
        sb.append(" a.ftype aftype, a.fnumber afnumber, a.fbizdomainid afbizdomainid, ");
        sb.append(" a.fcreatetime afcreatetime, a.fcreatorid afcreatorid, a.fmodifytime afmodifytime, a.fmodifierid afmodifierid,");
        sb.append(" a.fstatus afstatus, a.fenable afenable,");
        sb.append(" a.fgroupid afgroupid, a.fissystem afissystem, a.fremark afremark, ");
        sb.append(" a.fname afname, a.fdimtypeid afdimtypeid, a.fcreateadmingrp afcreateadmingrp, a.fusescope afusescope, ");
        sb.append(" b.fname bfname ");
        sb.append(" from t_perm_role a ");
        // The locale is bound to this join, the first placeholder of the statement.
        sb.append(" left join t_perm_role_l b on a.fid = b.fid and b.flocaleid = ? ");
        paramList.add(RequestContext.get().getLang().name());
        sb.append(" where 1=1 ");
        // Without role ids every role is a candidate, narrowed only by the request filters.
        if (null != roleIdSet && !roleIdSet.isEmpty()) {
            sb.append(" and a.fid in (").append(inPlaceholders(roleIdSet.size())).append(") ");
            paramList.addAll(roleIdSet);
        }

        if (null != req) {
            String name = req.getName();
            if (StringUtils.isNotEmpty(name)) {
                sb.append(" and b.fname like ?");
                // A substring LIKE on the localized name only; a role without a translation in
                // this locale has a null bfname and is never matched by name.
                paramList.add("%" + name + "%");
            }
            String dimTypeId = req.getDimTypeId();
            if (StringUtils.isNotEmpty(dimTypeId)) {
                sb.append(" and a.fdimtypeid = ? ");
                paramList.add(dimTypeId);
            }
            String number = req.getNumber();
            if (StringUtils.isNotEmpty(number)) {
                sb.append(" and a.fnumber like ?");
                paramList.add("%" + number + "%");
            }
            // With a request present the enable filter is always added, so isEnable false returns
            // only disabled roles and true only enabled ones.
            boolean enable = req.isEnable();
            sb.append(" and a.fenable = ?");
            paramList.add(enable ? "1" : "0");
        }
        // Newest modification first; the LinkedHashMap in the handler keeps that order for
        // callers.
        sb.append(" order by a.fmodifytime desc ");

        Map<String, ComRole> map = DB.query(DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()]),
                new ResultSetHandler<Map<String, ComRole>>() {
                    @Override
                    public Map<String, ComRole> handle(ResultSet rs) throws Exception {
                        Map<String, ComRole> map = new LinkedHashMap<>(8);
                        ComRole comRole = null;
                        while (rs.next()) {
                            comRole = new ComRole();

                            String afid = rs.getString("afid");
                            comRole.setId(afid);

                            comRole.setType(rs.getString("aftype"));
                            comRole.setNumber(rs.getString("afnumber"));
                            comRole.setBizDomainId(rs.getString("afbizdomainid"));

                            String afcreatetime = rs.getString("afcreatetime");
                            // The first 19 characters are parsed as yyyy-MM-dd HH:mm:ss; an empty
                            // value leaves the time null.
                            comRole.setCreateTime(StringUtils.isEmpty(afcreatetime) ? null : DateUtil.toDate(afcreatetime.substring(0, 19), "yyyy-MM-dd HH:mm:ss"));

                            comRole.setCreatorId(rs.getString("afcreatorid"));

                            String afmodifytime = rs.getString("afmodifytime");
                            comRole.setModifyTime(StringUtils.isEmpty(afmodifytime) ? null : DateUtil.toDate(afmodifytime.substring(0, 19), "yyyy-MM-dd HH:mm:ss"));

                            comRole.setModifierId(rs.getString("afmodifierid"));

                            comRole.setStatus(rs.getString("afstatus"));
                            // 空值、空格或 "0" 均视为未启用
                            String afenable = rs.getString("afenable");
                            comRole.setEnable(!StringUtils.isEmpty(afenable) && !" ".equals(afenable) && !"0".equals(afenable));
                            comRole.setGroupId(rs.getString("afgroupid"));
                            // 空值、空格或 "0" 均视为非系统预置
                            String afissystem = rs.getString("afissystem");
                            comRole.setSystem(!StringUtils.isEmpty(afissystem) && !" ".equals(afissystem) && !"0".equals(afissystem));

                            comRole.setRemark(rs.getString("afremark"));

                            String afname = rs.getString("afname");
                            String bfname = rs.getString("bfname");
                            // The localized name is preferred, with the base-table name as
                            // fallback.
                            comRole.setName(StringUtils.isEmpty(bfname) ? afname : bfname);

                            comRole.setDimTypeId(rs.getString("afdimtypeid"));
                            comRole.setCreateAdminGrp(rs.getString("afcreateadmingrp"));
                            comRole.setUseScope(rs.getString("afusescope"));
                            map.put(afid, comRole);
                        }
                        return map;
                    }
                });
        return map;
    }

    /**
     * 获取角色已分配用户姓名Map
     */
    public static Map<String, Set<String>> getComRoleIdAssignedUTrueNameMap(Set<String> comRoleIdSet) {
        // Turning each list into a set merges repeated names within a role.
        Map<String, List<String>> comRoleIdAssignedUTrueNameListMap = getComRoleIdAssignedUTrueNameListMap(comRoleIdSet);
        if (null != comRoleIdAssignedUTrueNameListMap && !comRoleIdAssignedUTrueNameListMap.isEmpty()) {
            Map<String, Set<String>> map = new HashMap<>(8);
            for (Map.Entry<String, List<String>> one : comRoleIdAssignedUTrueNameListMap.entrySet()) {
                map.put(one.getKey(), new HashSet<>(one.getValue()));
            }
            return map;
        }
        return new HashMap<>(0);
    }

    /**
     * 获取角色已分配用户姓名Map
     */
    public static Map<String, List<String>> getComRoleIdAssignedUTrueNameListMap(Set<String> comRoleIdSet) {
        // Calls the full overload with no row limit and no ordering.
        return getComRoleIdAssignedUTrueNameListMap(comRoleIdSet, null, null);
    }

    /**
     * 获取角色已分配用户姓名Map
     */
    public static Map<String, List<String>> getComRoleIdAssignedUTrueNameListMap(
            Set<String> comRoleIdSet, Integer topN,String orderBy) {
        String langStr = RequestContext.get().getLang().toString();
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        // topN adds a top clause right after select; null or a value of 0 or less means no limit.
        if (null != topN && topN > 0) {
            sb.append(" top ").append(topN);
        }
        sb.append(" t.froleid,u.ftruename,ul.ftruename name_l ");
        sb.append(" from t_perm_userrole t ");
        sb.append(" inner join t_sec_user u on t.fuserid = u.fid ");
        sb.append(" left join t_sec_user_l ul on u.fid = ul.fid and ul.flocaleid = ? ");
        sb.append(" where 1=1 ");
        List<Object> paramList = new ArrayList<>(8);
        paramList.add(langStr);

        if (null != comRoleIdSet && !comRoleIdSet.isEmpty()) {
            sb.append(" and t.froleid in (").append(inPlaceholders(comRoleIdSet.size())).append(")");
            paramList.addAll(comRoleIdSet);
        }
        if (StringUtils.isNotEmpty(orderBy)) {
            // The orderBy text is appended verbatim after order by.
            sb.append(" order by ").append(orderBy);
        }
        Map<String, List<String>> map = DB.query(DBRoute.permission, sb.toString(),
                paramList.toArray(), new ResultSetHandler<Map<String, List<String>>>() {
                    @Override
                    public Map<String, List<String>> handle(ResultSet rs) throws Exception {
                        Map<String, List<String>> map = new HashMap<>(8);
                        while (rs.next()) {
                            String roleId = rs.getString("froleid");
                            // Localized true name first, the base true name when the locale has
                            // none.
                            String ftruename = rs.getString("name_l");
                            if (StringUtils.isEmpty(ftruename)) {
                                ftruename = rs.getString("ftruename");
                            }
                            // Lists keep repeats and row order, so a user with several assignment
                            // rows for the role appears once per row.
                            map.computeIfAbsent(roleId, k -> new ArrayList<>(10)).add(ftruename);
                        }
                        return map;
                    }
                });
        return map;
    }

    /**
     * 获取角色已分配用户组名字Map
     */
    public static Map<String, Set<String>> getComRoleIdAssignedUgNameMap(Set<String> comRoleIdSet) {
        // Turning each list into a set merges repeated group names within a role.
        Map<String, List<String>> comRoleIdAssignedUgNameListMap = getComRoleIdAssignedUgNameListMap(comRoleIdSet);
        if (null != comRoleIdAssignedUgNameListMap && !comRoleIdAssignedUgNameListMap.isEmpty()) {
            Map<String, Set<String>> map = new HashMap<>(8);
            for (Map.Entry<String, List<String>> one : comRoleIdAssignedUgNameListMap.entrySet()) {
                map.put(one.getKey(), new HashSet<>(one.getValue()));
            }
            return map;
        }
        return new HashMap<>(0);
    }

    /**
     * 获取角色已分配用户组姓名Map
     */
    public static Map<String, List<String>> getComRoleIdAssignedUgNameListMap(Set<String> comRoleIdSet) {
        String langStr = RequestContext.get().getLang().toString();
        StringBuilder sb = new StringBuilder();
        // Group names of groups that hold each role; the left join picks the name for the current
        // locale.
        sb.append("select a.froleid , b.fname , bL.fname bLName ");
        sb.append(" from t_perm_usrgrprole a ");
        sb.append(" inner join t_sec_usergroup b on a.fusrgrpid = b.fid ");
        sb.append(" left join t_sec_usergroup_l bL on bL.fid = b.fid  and bL.flocaleid = ? ");
        sb.append(" where 1=1 ");
        List<Object> paramList = new ArrayList<>(8);
        paramList.add(langStr);
        if (null != comRoleIdSet && !comRoleIdSet.isEmpty()) {
            sb.append(" and a.froleid in (").append(inPlaceholders(comRoleIdSet.size())).append(")");
            paramList.addAll(comRoleIdSet);
        }
        Map<String, List<String>> map = DB.query(DBRoute.permission, sb.toString(),
                paramList.toArray(), new ResultSetHandler<Map<String, List<String>>>() {
                    @Override
                    public Map<String, List<String>> handle(ResultSet rs) throws Exception {
                        Map<String, List<String>> map = new HashMap<>(8);
                        while (rs.next()) {
                            String roleId = rs.getString("froleid");
                            String bLName = rs.getString("bLName");
                            if (StringUtils.isEmpty(bLName)) {
                                bLName = rs.getString("fname");
                            }
                            // Localized group name first, base name otherwise; lists keep repeats.
                            map.computeIfAbsent(roleId, k -> new ArrayList<>(10)).add(bLName);
                        }
                        return map;
                    }
                });
        return map;
    }

    /**
     * 权限角色启用/禁用<br>
     * <b>这是一个快捷方法, 内部的业务细节自行控制</b>
     */
    public static void enableChange(ComRoleEnableChangeReq req) {
        // A null or empty role set writes nothing.
        Set<String> roleIdSet = req.getRoleIdSet();
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return;
        }
        boolean enable = req.isEnable();
        StringBuilder sb = new StringBuilder();
        sb.append("update t_perm_role set fenable = ?, fmodifytime = ?, fmodifierid = ? where fid in (")
                .append(inPlaceholders(roleIdSet.size())).append(") ");
        // Parameters in placeholder order: enable flag, modify time, modifier id, then the role
        // ids.
        List<Object> paramList = new ArrayList<>(roleIdSet.size() + 3);
        paramList.add(enable ? "1" : "0");
        // The modify time is the server's current time and the modifier the current request user.
        paramList.add(new Date());
        paramList.add(RequestContext.get().getCurrUserId());
        paramList.addAll(roleIdSet);
        DB.execute(DBRoute.basedata, sb.toString(), paramList.toArray());
    }

    /**
     * 获取权限角色列表(带更多选项)
     */
    public static List<ComRole> getList(GetComRoleListReq req) {

        // 基本信息
        Map<String, ComRole> comRoleBaseMap = getComRoleBaseMap(req.getComRoleIdSet(), req);

        // Only roles found by getComRoleBaseMap are processed, in its modify-time order.
        Set<String> roleIdSet = comRoleBaseMap.keySet();
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return Collections.emptyList();
        }

        // Its members choose which parts are loaded; contains is called on it directly, so it must
        // not be null.
        Set<String> queryRangeSet = req.getQueryRangeSet();

        boolean containsBase = queryRangeSet.contains(ComRoleContentEnum.BASE.getType());
        boolean containsFunc = queryRangeSet.contains(ComRoleContentEnum.FUNC.getType());
        boolean containsField = queryRangeSet.contains(ComRoleContentEnum.FIELD.getType());
        boolean containsNewDr = queryRangeSet.contains(ComRoleContentEnum.NEWDR.getType());
        // Each flag gates one query below; a part that is not requested costs no database access
        // and its field stays null on the returned roles.
        boolean containsNewAdminGroup = queryRangeSet.contains(ComRoleContentEnum.ADMINGROUP.getType());

        // 功能权限
        Map<String, Set<kd.bos.permission.model.perm.PermItem>> funcPermSetMap = containsFunc
                ? getFuncPermSetMap(roleIdSet, null)
                : (Map) Collections.emptyMap();

        // 字段权限
        Map<String, Set<FieldPerm>> fieldPermSetMap = containsField
                ? getFieldPermSetMap(roleIdSet, null)
                : (Map) Collections.emptyMap();

        // 新数据权限方案
        Map<String, Set<NewDrPerm>> newDrPermSetMap = containsNewDr
                ? getNewDrPermSetMap(roleIdSet, null)
                : (Map) Collections.emptyMap();

        // 新数据权限策略
        Map<String, Set<NewDrPrPerm>> newDrPrPermSetMap = containsNewDr
                ? getNewDrPrPermSetMap(roleIdSet, null)
                : (Map) Collections.emptyMap();

        // 角色管理组
        Map<String, Set<ComRoleAdminGrp>> comRoleAdminGrpSetMap = containsNewAdminGroup
                ? getComRoleAdminGrpSetMap(roleIdSet, null)
                : (Map) Collections.emptyMap();

        // The list follows the iteration order of comRoleBaseMap, newest modification first.
        List<ComRole> list = new ArrayList<>(comRoleBaseMap.size());
        ComRole one = null;
        for (Map.Entry<String, ComRole> comRoleBase : comRoleBaseMap.entrySet()) {
            String roleId = comRoleBase.getKey();
            ComRole value = comRoleBase.getValue();
            one = new ComRole();

            // 基础信息
            if (containsBase) {
                // With BASE the loaded ComRole object itself is reused and given the extra sets;
                // without it a bare ComRole carrying only the id is returned.
                one = value;
            } else {
                one.setId(roleId);
            }

            // 功能权限
            one.setFuncPermSet(containsFunc ? funcPermSetMap.get(roleId) : null);

            // 字段权限
            one.setFieldPermSet(containsField ? fieldPermSetMap.get(roleId) : null);

            // 新数据权限
            one.setNewDrPermSet(containsNewDr ? newDrPermSetMap.get(roleId) : null);
            // Both new data-rule sets are gated by the same NEWDR flag.
            one.setNewDrPrPermSet(containsNewDr ? newDrPrPermSetMap.get(roleId) : null);
            // 角色管理组
            one.setComRoleAdminGrpSet(containsNewAdminGroup ? comRoleAdminGrpSetMap.get(roleId) : null);

            list.add(one);
        }
        return list;
    }
    /**
     * 根据角色编号列表获取角色编号id对应map
     *
     * @return <number, id>
     */
    public static Map<String, String> getRoleNumIdMap(Set<String> roleNumSet) {
        // An immutable empty map is returned for empty input, a mutable HashMap otherwise.
        if (null == roleNumSet || roleNumSet.isEmpty()) {
            return Collections.emptyMap();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("select fid, fnumber from t_perm_role ");
        sb.append(" where fnumber in (").append(inPlaceholders(roleNumSet.size())).append(") ");
        Map<String, String> map = DB
                .query(DBRoute.basedata, sb.toString(), roleNumSet.toArray(), new ResultSetHandler<Map<String, String>>() {
                    @Override
                    public Map<String, String> handle(ResultSet rs) throws Exception {
                        Map<String, String> map = new HashMap<>(8);
                        while (rs.next()) {
                            // When two rows share a number, the later fid replaces the earlier
                            // one.
                            map.put(rs.getString("fnumber"), rs.getString("fid"));
                        }
                        return map;
                    }
                });
        return map;
    }
    /**
     * 获取权限角色权限维值类型<br>
     * 通过动态实体维值类型配置 + 固定维权限维值类型
     *
     * @param includeAssignedDim 是否包含固定维权限维值类型
     * @param includeFormDim     是否包含动态实体维值类型
     * @return <roleId,Set<dimTypeId>>
     */
    public static Map<String, Set<String>> getRoleDimTypeSetMap(Set<String> roleIdSet, boolean includeAssignedDim, boolean includeFormDim) {

        // A null or empty role set returns an empty map; otherwise the result is the union of the
        // two sources chosen by the flags.
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return new HashMap<>(1);
        }
        Map<String, Set<String>> resultMap = new HashMap<>(roleIdSet.size());

        // 动态实体维值类型
        if (includeFormDim) {

            // Dimension types derived from each entity in the role's function permissions, through
            // the entity's permission control type.
            Map<String, Map<String, Set<Entity>>> roleDimTypeEntityMap = getRoleDimTypeEntityMap(roleIdSet, null);
            for (Map.Entry<String, Map<String, Set<Entity>>> roleDimTypeEntity : roleDimTypeEntityMap.entrySet()) {
                Map<String, Set<Entity>> value = roleDimTypeEntity.getValue();

                for (Map.Entry<String, Set<Entity>> dimTypeEntityMap : value.entrySet()) {
                    // Only the dimension-type keys are kept; the entities themselves are dropped.
                    resultMap.computeIfAbsent(roleDimTypeEntity.getKey(), k -> new HashSet<>(8)).add(dimTypeEntityMap.getKey());
                }
            }
        }

        // 固定维数据权限
        if (includeAssignedDim) {
            // Dimension types recorded on the role's direct user assignments.
            Map<String, Set<String>> roleDimTypeSetMapByAssinedDim = getRoleDimTypeSetMapByAssinedDim(roleIdSet);
            for (Map.Entry<String, Set<String>> roleDimTypeEntity : roleDimTypeSetMapByAssinedDim.entrySet()) {
                resultMap.computeIfAbsent(roleDimTypeEntity.getKey(), k -> new HashSet<>(8)).addAll(roleDimTypeEntity.getValue());
            }
        }
        return resultMap;
    }
    /**
     * Role-only variant of getRoleDimTypeSetMapByAssined, with no user filter.
     */
    private static Map<String, Set<String>> getRoleDimTypeSetMapByAssinedDim(Set<String> roleIdSet) {
        return getRoleDimTypeSetMapByAssined(roleIdSet, null);
    }

    /**
     * Same output as placeholders: size 2 gives "?,?".
     */
    private static String inPlaceholders(int size) {
        return String.join(",", Collections.nCopies(size, "?"));
    }

    /**
     * 根据角色及用户查询分配的维度
     */
    public static Map<String, Set<String>> getRoleDimTypeSetMapByAssined(Set<String> roleIdSet, Set<Long> userIdSet) {
        // Returns empty only when both filters are empty; either one alone is enough to query.
        if ((null == roleIdSet || roleIdSet.isEmpty()) && (null == userIdSet || userIdSet.isEmpty())) {
            return new HashMap<>(1);
        }
        List<Object> paramList = new ArrayList<>(8);
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct froleid, fdimtype from t_perm_userrole where 1=1 ");
        if (null != roleIdSet && !roleIdSet.isEmpty()) {
            String roleIdSetStr = roleIdSet.stream().map(id -> "?").collect(Collectors.joining(","));
            sb.append(" and froleid in (").append(roleIdSetStr).append(") ");
            // Role ids are bound in the order of their placeholders.
            paramList.addAll(roleIdSet);
        }
        if (null != userIdSet && !userIdSet.isEmpty()) {
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            // User ids are written into the SQL without quotes.
            sb.append(" and fuserid in (").append(userIdStr).append(")");
        }

        return DB.query(DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Map<String, Set<String>>>() {
            @Override
            public Map<String, Set<String>> handle(ResultSet rs) throws Exception {
                Map<String, Set<String>> map = new HashMap<>(8);
                while (rs.next()) {
                    // A row with a null fdimtype adds null to that role's set.
                    map.computeIfAbsent(rs.getString("froleid"), k -> new HashSet<>(8)).add(rs.getString("fdimtype"));
                }
                return map;
            }
        });
    }

    /**
     * Maps role to dimension type to the entities the role has function permissions on, the
     * dimension type coming from each entity's permission control type. When dimTypeSet is null or
     * empty every dimension type is kept, otherwise only the listed ones.
     */
    public static Map<String, Map<String, Set<Entity>>> getRoleDimTypeEntityMap(Set<String> roleIdSet, Set<String> dimTypeSet) {
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return new HashMap<>(1);
        }

        // Null becomes an empty set, so the check on the next line only has to test emptiness.
        dimTypeSet = null != dimTypeSet && !dimTypeSet.isEmpty() ? dimTypeSet : new HashSet<>(8);

        boolean dimTypeSetEmpty = null == dimTypeSet || dimTypeSet.isEmpty();  // 维度类型为空，不管维度包不包含都展示所有业务实体

        // 维度类型-业务权限维度的映射关系
        Map<String, String> permCtrlTypeMap = IsoDimHelper.permCtrlTypeMap();
        // 业务云对象集合
        Map<String, DynamicObject> allCloudMap = AppHelper.getAllCloudMap();
        //应用信息
        Map<String, Map<String, Object>> appInfoMap = AppHelper.getAppInfoMap(new HashMap<>(1));

        // 业务实体编码-业务实体名称
        Map<String, String> entityNameMap = FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());

        String roleIdSetStr = roleIdSet.stream().map(id -> "?").collect(Collectors.joining(","));
        StringBuilder sb = new StringBuilder();
        sb.append("select froleid, fbizappid, fentitytypeid from t_perm_rolepermdetial ");
        sb.append(" where froleid in (").append(roleIdSetStr).append(") ");
        // Rows are sorted by app and entity, but the HashMap result does not keep that order.
        sb.append(" order by fbizappid asc, fentitytypeid asc");

        Set<String> finalDimTypeSet = dimTypeSet;

        return DB.query(DBRoute.basedata, sb.toString(), roleIdSet.toArray(new Object[roleIdSet.size()]), new ResultSetHandler<Map<String, Map<String, Set<Entity>>>>() {
            @Override
            public Map<String, Map<String, Set<Entity>>> handle(ResultSet rs) throws Exception {
                Map<String, Map<String, Set<Entity>>> map = new HashMap<>(8);

                Entity one = null;

                String appId = null, entNum = null;
                while (rs.next()) {
                    appId = rs.getString("fbizappid");
                    entNum = rs.getString("fentitytypeid");
                    one = new Entity();
                    // Cloud details are looked up by app id; the empty-string defaults are used
                    // when the app has no cloud entry.
                    DynamicObject cloudObj = allCloudMap.get(appId);
                    String cloudId = "", cloudNumber = "", cloudName = "";

                    // When the app has no cloud object, the cloud fields stay empty.
                    if (null != cloudObj) {
                        cloudId = cloudObj.getString("bizcloud.id");
                        cloudNumber = cloudObj.getString("bizcloud.number");
                        cloudName = cloudObj.getString("bizcloud.name");
                    }
                    one.setCloudId(cloudId);
                    one.setCloudNumber(cloudNumber);
                    one.setCloudName(cloudName);
                    one.setAppId(appId);

                    //应用信息
                    Map<String, Object> appMap = appInfoMap.get(appId);
                    if (null != appMap && !appMap.isEmpty()) {
                        one.setAppNumber((String) appMap.get("number"));
                        one.setAppName((String) appMap.get("name"));
                    }

                    one.setEntityNumber(entNum);
                    // Entity name from the name map of the current locale; null when the entity is
                    // not in it.
                    one.setEntityName(entityNameMap.get(entNum));


                    // Entities without a permission control type are dropped.
                    PermissionControlType permissionControlType = FormHelper.getPermissionControlType(entNum);
                    if (null == permissionControlType) {
                        continue;
                    }
                    String curDim = permissionControlType.getDimension();
                    // An empty dimension maps to bos_objecttype; otherwise the dimension goes
                    // through IsoDimHelper.permCtrlTypeMap, and a dimension missing from that map
                    // drops the row.
                    String dimType = StringUtils.isEmpty(curDim) ? "bos_objecttype" : permCtrlTypeMap.get(curDim);
                    if (null == dimType) {
                        continue;
                    }

                    if (dimTypeSetEmpty) {
                        // An entity on several detail rows, one per permission item, gives several
                        // Entity objects; whether they merge in the set depends on how Entity
                        // defines equality.
                        map.computeIfAbsent(rs.getString("froleid"), k -> new HashMap<>(8))
                                .computeIfAbsent(dimType, k -> new HashSet<>(8))
                                .add(one);
                    } else {
                        if (finalDimTypeSet.contains(dimType)) {
                            map.computeIfAbsent(rs.getString("froleid"), k -> new HashMap<>(8))
                                    .computeIfAbsent(dimType, k -> new HashSet<>(8))
                                    .add(one);
                        }
                    }
                }
                return map;
            }
        });
    }

    /**
     * 应用-实体是否拥有标准权限项的权限的维度对象集合
     */
    public static Map<Long, String> getGetHasPermDimObj(Map<String, Object> commParam) {
        // A null map is replaced by a new one, so in that case the caller never sees the keys
        // added below.
        if (commParam == null) {
            commParam = new HashMap<>(1);
        }

        // An empty map means "query the role filter". A non-empty map must hold Boolean
        // "needQueryRpd"; a missing "enableValidateTime" is filled from the current setting.
        boolean needQueryRpd = commParam.isEmpty() ? true : (boolean) commParam.get("needQueryRpd");
        // The flag is written back so both sub-queries can read it with a plain unboxing cast.
        commParam.put("needQueryRpd", needQueryRpd);
        commParam.putIfAbsent("enableValidateTime", PermCommonUtil.isEnableValidateTime());
        if (needQueryRpd) {
            // Roles with a function-permission row for the given app, entity and item, computed
            // once and shared with both sub-queries through commParam.
            Set<String> rpdRoleIdSet = getRoleIdByAppEntPermItem(commParam);
            commParam.put("rpdRoleIdSet", rpdRoleIdSet);
        }

        Map<Long, String> userroleMap = getGetHasPermDimObjByUserRole(commParam);

        Map<Long, String> usrgrpRoleMap = getGetHasPermDimObjByUsrGrpRole(commParam);

        /*
          获取用户的所有角色，同一个维度可能拥有两个不同角色，
            如果一个维度一个角色不包含下级，一个角色包含下级；
            那么需要处理成包含下级，如果全部不包含下级，那么返回不包含下级，也就是只返回自身
         */
        Map<Long, String> map = new HashMap<>(8);

        Long dimId = null;
        String includeSub = null;
        // The same TRUE-wins merge as elsewhere, on "1" and "0" strings: once a dimension maps to
        // "1" it stays "1", while a "0" can be replaced by a later "1" from the group side.
        for (Map.Entry<Long, String> dimIdIncludesub : userroleMap.entrySet()) {
            dimId = dimIdIncludesub.getKey();
            includeSub = dimIdIncludesub.getValue();
            if (null != map.get(dimId) && Objects.equals("1", map.get(dimId))) {
                continue;
            } else {
                map.put(dimId, includeSub);
            }
        }

        for (Map.Entry<Long, String> dimIdIncludesub : usrgrpRoleMap.entrySet()) {
            dimId = dimIdIncludesub.getKey();
            includeSub = dimIdIncludesub.getValue();
            if (null != map.get(dimId) && Objects.equals("1", map.get(dimId))) {
                continue;
            } else {
                map.put(dimId, includeSub);
            }
        }
        return map;
    }

    //    应用-实体是否拥有标准权限项的权限的角色
    private static Set<String> getRoleIdByAppEntPermItem(Map<String, Object> commParam) {
        // With none of appId, entityNum and permItemId set, the query returns every role that has
        // at least one detail row.
        List<Object> paramList = new ArrayList<>(8);
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct froleid from t_perm_rolepermdetial where  1=1 ");
        if (null != commParam.get("appId")) {
            sb.append(" and fbizappid = ? ");
            paramList.add(commParam.get("appId"));
        }
        if (null != commParam.get("entityNum")) {
            sb.append(" and fentitytypeid = ? ");
            paramList.add(commParam.get("entityNum"));
        }
        if (null != commParam.get("permItemId")) {
            sb.append(" and fpermitemid = ? ");
            paramList.add(commParam.get("permItemId"));
        }
        // select distinct removes repeated ids, and the set merges any that remain.
        Set<String> rpdRoleIdSet = DB.query(DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()])
                , new ResultSetHandler<Set<String>>() {
                    @Override
                    public Set<String> handle(ResultSet rs) throws Exception {
                        Set<String> set = new HashSet<>(8);
                        while (rs.next()) {
                            set.add(rs.getString("froleid"));
                        }
                        return set;
                    }
                });
        return rpdRoleIdSet;
    }

    /*
      获取用户组角色
     */
    private static Map<Long, String> getGetHasPermDimObjByUsrGrpRole(Map<String, Object> commParam) {
        // Null unless needQueryRpd is true; when null no role filter is added to the query below.
        Set<String> rpdRoleIdSet = null;
        boolean needQueryRpd = (boolean) commParam.get("needQueryRpd");
        if (needQueryRpd) {
            if (null == commParam.get("rpdRoleIdSet")) {
                rpdRoleIdSet = getRoleIdByAppEntPermItem(commParam);
            } else {
                rpdRoleIdSet = (Set<String>) commParam.get("rpdRoleIdSet");
            }
            // When function permissions are required and no role qualifies, nothing can match, so
            // an empty map is returned without querying.
            if (null == rpdRoleIdSet || rpdRoleIdSet.isEmpty()) {
                return new HashMap<>(8);
            }
        }

        List<Object> paramList = new ArrayList<>(8);
        StringBuilder sb = new StringBuilder();
        // The time columns are always selected, whether or not the check below uses them.
        sb.append("select distinct a.fdimid, a.fincludesub , a.fstarttime, a.fendtime ");
        sb.append(" from t_perm_usrgrprole a  ");
        sb.append(" inner join t_sec_usergroupstaff b on b.fusergroupid = a.fusrgrpid ");
        sb.append(" inner join t_perm_role c on c.fid = a.froleid ");
        sb.append(" where 1=1 ");

        if (null != commParam.get("userId")) {
            sb.append(" and b.fuserid = ? ");
            paramList.add(commParam.get("userId"));
        }

        if (null != rpdRoleIdSet && !rpdRoleIdSet.isEmpty()) {
            String rpdRoleIdSetStr = rpdRoleIdSet.stream().map(id -> "?").collect(Collectors.joining(","));
            sb.append(" and a.froleid in (").append(rpdRoleIdSetStr).append(")");
            paramList.addAll(rpdRoleIdSet);
        }
        Set<String> dimTypeSet = (Set<String>) commParam.get("dimTypeSet");
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            String dimTypeSetStr = dimTypeSet.stream().map(type -> "?").collect(Collectors.joining(","));
            sb.append(" and a.fdimtype in (").append(dimTypeSetStr).append(")");
            paramList.addAll(dimTypeSet);
        }
        // Defaults to enabled roles; an enable value in commParam overrides it and must be a
        // String.
        String enable = "1";
        if (null != commParam.get("enable")) {
            enable = (String) commParam.get("enable");
        }
        sb.append(" and c.fenable = ? ");
        paramList.add(enable);
        Map<Long, String> map = new HashMap<>(8);
        // Must be a Boolean in commParam; getGetHasPermDimObj puts it there when absent.
        boolean enableValidateTime = (boolean) commParam.get("enableValidateTime");
        DB.query(DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    if (enableValidateTime) {
                        String startTimeStr = rs.getString("fstarttime");
                        String endTimeStr = rs.getString("fendtime");

                        Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                        Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");

                        if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
                            continue;
                        }
                    }
                    Long dimId = rs.getLong("fdimid");
                    String includeSubStr = rs.getString("fincludesub");
                    // Normalizes the flag: empty or "0" gives "0", anything else "1".
                    includeSubStr = (StringUtils.isEmpty(includeSubStr) || "0".equals(includeSubStr)) ? "0" : "1";
                    // Within this side, a dimension already marked "1" keeps it.
                    if (null != map.get(dimId) && Objects.equals("1", map.get(dimId))) {
                        continue;
                    } else {
                        map.put(dimId, includeSubStr);
                    }
                }
                return null;
            }
        });
        return map;
    }

    /**
     * User-role counterpart of getGetHasPermDimObjByUsrGrpRole: same filters, enable default and
     * TRUE-wins merge, but over t_perm_userrole with the forgid and fisincludesuborg columns.
     */
    private static Map<Long, String> getGetHasPermDimObjByUserRole(Map<String, Object> commParam) {
        Set<String> rpdRoleIdSet = null;

        boolean needQueryRpd = (boolean) commParam.get("needQueryRpd");
        if (needQueryRpd) {
            if (null == commParam.get("rpdRoleIdSet")) {
                rpdRoleIdSet = getRoleIdByAppEntPermItem(commParam);
            } else {
                rpdRoleIdSet = (Set<String>) commParam.get("rpdRoleIdSet");
            }
            // No qualifying role means no dimension can match, so an empty map is returned without
            // querying.
            if (null == rpdRoleIdSet || rpdRoleIdSet.isEmpty()) {
                return new HashMap<>(8);
            }
        }

        List<Object> paramList = new ArrayList<>(8);
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct a.forgid, a.fisincludesuborg , a.fstarttime, a.fendtime ");
        sb.append(" from t_perm_userrole a ");
        sb.append(" inner join t_perm_role b on a.froleid = b.fid ");
        sb.append(" where 1=1 ");


        if (null != commParam.get("userId")) {
            sb.append(" and a.fuserid = ? ");
            paramList.add(commParam.get("userId"));
        }

        if (null != rpdRoleIdSet && !rpdRoleIdSet.isEmpty()) {
            String rpdRoleIdSetStr = rpdRoleIdSet.stream().map(id -> "?").collect(Collectors.joining(","));
            sb.append(" and a.froleid in (").append(rpdRoleIdSetStr).append(")");
            paramList.addAll(rpdRoleIdSet);
        }
        Set<String> dimTypeSet = (Set<String>) commParam.get("dimTypeSet");
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            String dimTypeSetStr = dimTypeSet.stream().map(type -> "?").collect(Collectors.joining(","));
            sb.append(" and a.fdimtype in (").append(dimTypeSetStr).append(")");
            paramList.addAll(dimTypeSet);
        }
        // Defaults to enabled roles; a String value in commParam overrides it.
        String enable = "1";
        if (null != commParam.get("enable")) {
            enable = (String) commParam.get("enable");
        }

        sb.append(" and b.fenable = ? ");
        paramList.add(enable);

        Map<Long, String> map = new HashMap<>(8);
        boolean enableValidateTime = (boolean) commParam.get("enableValidateTime");
        DB.query(DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    if (enableValidateTime) {
                        String startTimeStr = rs.getString("fstarttime");
                        String endTimeStr = rs.getString("fendtime");

                        Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                        Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");

                        if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
                            continue;
                        }
                    }
                    Long dimId = rs.getLong("forgid");
                    String includeSubStr = rs.getString("fisincludesuborg");
                    // Empty or "0" gives "0", anything else "1".
                    includeSubStr = (StringUtils.isEmpty(includeSubStr) || "0".equals(includeSubStr)) ? "0" : "1";
                    if (null != map.get(dimId) && Objects.equals("1", map.get(dimId))) {
                        continue;
                    } else {
                        map.put(dimId, includeSubStr);
                    }
                }
                return null;
            }
        });
        return map;
    }

    /**
     * 获取用户在应用下的权限项维度hash
     */
    public static PermLevelHash getPermLevelHash(GetPermLevelHashReq req) {
        // The user whose permission-level hash is built; passed on as the userId key.
        Long userId = req.getUserId();

        // Asks getCommRoleInfoMap for getPermLevelHash over both sides; there each side is routed
        // to getUsrPermLevelHashMap or getUsrGrpPermLevelHashMap, which build their own SQL from
        // userId and appId.
        Map<String, Object> commParam = new HashMap<>(8);
        commParam.put("queryType", "getPermLevelHash");
        commParam.put("userId", userId);
        commParam.put("appId", req.getAppId());

        commParam.put("enable", "1");

        commParam.put("selectTPermRole", "1");
        commParam.put("selectTSecUserGroupStaff", "1");
        commParam.put("selectTPermRolePermDetail", "1");

        commParam.put("justPermItem", req.isJustPermItem());

        // 查询用户自身角色及用户组角色的公共数据
        Map<String, Object> curOrgDimCommMap = getCommRoleInfoMap(commParam);

        // The fallback is a hash without include-sub and with an empty function map.
        if (CollectionUtils.isEmpty(curOrgDimCommMap)) {
            return new PermLevelHash(false, new HashMap(1));
        }
        PermLevelHash permLevelHash = (PermLevelHash) curOrgDimCommMap.get("permLevelHash");

        // Never returns null: a missing hash also becomes the empty fallback.
        return null == permLevelHash ? new PermLevelHash(false, new HashMap(1)) : permLevelHash;
    }

    /**
     * 获取用户的权限项和权限维度映射，已经验证了权限角色、用户角色，不包括用户组角色
     *
     * @return 键permLevelHash对应PermLevelHash：应用@@实体@@权限项 = Set<维度类型@@维度id@@是否包含下级>
     */
    private static Map<String, Object> getUsrPermLevelHashMap(Map<String, Object> param) {
        Map<String, Object> resultMap = new HashMap<>(8);
        Object userIdObj = param.get("userId");
        Object appIdObj = param.get("appId");
        // Both userId and appId must be present; an empty appId string still proceeds and then
        // reads the detail rows of every app.
        if (null == userIdObj || null == appIdObj) {
            resultMap.put("permLevelHash", new PermLevelHash(false, new HashMap(1)));
            return resultMap;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct a.froleid , a.fdimtype, a.forgid fdimid, a.fisincludesuborg fincludesub ");

        // 验证启用时间
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();

        // The setting is read directly here rather than from the enableValidateTime key in param.
        if (enableValidateTime) {
            sb.append(", a.fstarttime, a.fendtime ");
        }

        sb.append(" from t_perm_role b");
        sb.append(" inner join t_perm_userrole a on a.froleid = b.fid");
        sb.append(" where b.fenable ='1' ");     //只是查询有效角色
        List<Object> paramList = new ArrayList<>(10);

        Object userId = param.get("userId");
        if (null != userId) {
            sb.append(" and a.fuserid = ? ");
            paramList.add(userId);
        }

        // A one-element array lets the anonymous handler set the flag.
        boolean[] hasIncludeSubArr = {false};
        Map<String, Set<String>> dimIncludeMap = new HashMap<>(8);

        // First pass: the user's assignment rows of enabled roles, turned into per-role sets of
        // dimType@@dimId@@includeSub strings.
        DB.query(DBRoute.permission, sb.toString(), paramList.toArray(paramList.toArray(new Object[paramList.size()]))
                , new ResultSetHandler<Void>() {
                    @Override
                    public Void handle(ResultSet rs) throws Exception {
                        String value = null;
                        while (rs.next()) {
                            String froleid = rs.getString("froleid");
                            String fdimtype = rs.getString("fdimtype");
                            Long fdimid = rs.getLong("fdimid");
                            String fincludesub = rs.getString("fincludesub");

                            // Rows without a dimension type, with dimension 0 (getLong maps null
                            // to 0) or without an include flag are skipped.
                            if (StringUtils.isEmpty(fdimtype) || (null == fdimid) ||
                                    Objects.equals(Long.valueOf(0L), fdimid) || StringUtils.isEmpty(fincludesub)) {
                                continue;
                            }

                            // 验证启用时间
                            if (enableValidateTime) {
                                String startTimeStr = rs.getString("fstarttime");
                                String endTimeStr = rs.getString("fendtime");

                                Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                                Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");

                                if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
                                    continue;
                                }
                            }

                            // Set by any single surviving row whose flag is "1", across all of the
                            // user's roles.
                            if (Objects.equals("1", fincludesub)) {
                                hasIncludeSubArr[0] = true;
                            }
                            // Example: type T, id 100 and flag 1 give "T@@100@@1".
                            value = new StringBuilder(fdimtype).append("@@").append(fdimid).append("@@").append(fincludesub).toString();

                            dimIncludeMap.computeIfAbsent(froleid, k -> new HashSet<>(8)).add(value);
                        }
                        return null;
                    }
                });

        // No valid assignment means no permission level, so the empty hash is returned without the
        // second query.
        Set<String> dimIncludeRoleIdSet = dimIncludeMap.keySet();
        if (null == dimIncludeRoleIdSet || dimIncludeRoleIdSet.isEmpty()) {
            resultMap.put("permLevelHash", new PermLevelHash(false, new HashMap(1)));
            return resultMap;
        }

        // Second pass: function rows of every role for the app, not limited to the roles found
        // above; the intersection further down does that.
        sb.setLength(0);
        sb.append("select distinct d.fbizappid, d.fentitytypeid, d.fpermitemid, d.froleid ");
        sb.append(" from t_perm_rolepermdetial d ");
        sb.append(" where 1=1");
        paramList.clear();
        String appId = (String) appIdObj;
        if (StringUtils.isNotEmpty(appId)) {
            sb.append(" and d.fbizappid = ? ");
            paramList.add(appId);
        }

        Map<String, Set<String>> roleFunMap = new HashMap<>(8);

        DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                String value = null;
                while (rs.next()) {
                    String froleid = rs.getString("froleid");
                    String appId = rs.getString("fbizappid");
                    String entNum = rs.getString("fentitytypeid");
                    String permItemID = rs.getString("fpermitemid");
                    if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entNum) || StringUtils.isEmpty(permItemID)) {
                        continue;
                    }
                    // Example: app A, entity E and item P give "A@@E@@P".
                    value = appId + "@@" + entNum + "@@" + permItemID;
                    roleFunMap.computeIfAbsent(froleid, k -> new HashSet<>(8))
                            .add(value);
                }
                return null;
            }
        });

        Set<String> roleFunRoleIdSet = roleFunMap.keySet();
        if (null == roleFunRoleIdSet || roleFunRoleIdSet.isEmpty()) {
            resultMap.put("permLevelHash", new PermLevelHash(false, new HashMap(1)));
            return resultMap;
        }

        // Only roles that have both valid assignments and function rows contribute; Guava's
        // intersection is a view over the two key sets.
        Set<String> roleIdSet = Sets.intersection(dimIncludeRoleIdSet, roleFunRoleIdSet);
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            resultMap.put("permLevelHash", new PermLevelHash(false, new HashMap(1)));
            return resultMap;
        }

        // Inverted to function to dimensions: each function of a role receives all of that role's
        // dimension strings, unioned across roles. Example: role r1 with dims {T@@100@@1} and
        // functions {A@@E@@P} gives A@@E@@P -> {T@@100@@1}.
        Map<String, Set<String>> funcDimMap = new HashMap<>(8);

        for (String roleId : roleIdSet) {
            Set<String> dimIncludeSet = dimIncludeMap.get(roleId);
            if (null == dimIncludeSet || dimIncludeSet.isEmpty()) {
                continue;
            }
            Set<String> roleFunSet = roleFunMap.get(roleId);
            if (null == roleFunSet || roleFunSet.isEmpty()) {
                continue;
            }
            for (String roleFun : roleFunSet) {
                funcDimMap.computeIfAbsent(roleFun, k -> new HashSet<>(8)).addAll(dimIncludeSet);
            }
        }

        // The include-sub flag covers all surviving assignment rows, even of roles left out by the
        // intersection.
        boolean hasIncludeSub = hasIncludeSubArr[0];

        resultMap.put("permLevelHash", new PermLevelHash(hasIncludeSub, funcDimMap));

        return resultMap;
    }

	/**
	 * 获取用户所在用户组的组合权限级别哈希（功能与维度的对应关系）
	 * @param param
	 *            用户ID(userId),应用ID(appId)
	 * @return 键为permLevelHash的结果map
	 */
	private static Map<String, Object> getUsrGrpPermLevelHashMap(Map<String, Object> param) {
		Map<String, Object> resultMap = new HashMap<String, Object>(8);

		Object userIdObj = param.get("userId");
		Object appIdObj = param.get("appId");
		if(null == userIdObj || null == appIdObj) {
			resultMap.put("permLevelHash", new PermLevelHash(false, new HashMap<>(1)));
			return resultMap;
		}


		// userId must be a Long; another type fails this cast.
		Long userId = (Long)userIdObj;
		// Groups are resolved first; a user in no group returns the empty hash without querying
		// roles.
		Set<Long> usrGrpIdSet  = UserHelper.getUsrGrpId(userId);
		if(null == usrGrpIdSet || usrGrpIdSet.isEmpty()) {
			resultMap.put("permLevelHash", new PermLevelHash(false, new HashMap<>(1)));
			return resultMap;
		}

		//从数据库查询用户用户组对象关系数据()
		StringBuilder sb = new StringBuilder();
		sb.append("select distinct a.froleid , a.fdimtype, a.fdimid, a.fincludesub ");

		//是否开启角色授权有效期
		boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
		// When the setting is on, the validity columns are selected so each row can be checked in
		// the handler.
		if(enableValidateTime) {
			sb.append(", a.fstarttime, a.fendtime ");
		}

		sb.append(" from t_perm_role b");
		sb.append(" inner join t_perm_usrgrprole a on a.froleid = b.fid");
		sb.append(" where b.fenable ='1' ");
		List<String> usrGrpIdList = usrGrpIdSet.stream().map(String::valueOf).collect(Collectors.toList());
		String usrGrpIdStr = String.join(",",usrGrpIdList);
		// Group ids are written into the SQL without quotes.
		sb.append(" and a.fusrgrpid in(").append(usrGrpIdStr).append(')');

		final boolean[] hasIncludeSubArr = {false};
		final Map<String, Set<String>> dimIncludeMap = new HashMap<>(8);
		// The parameter array is null because nothing is bound in this statement.
		DB.query(DBRoute.permission, sb.toString(), null, new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				String value = null;
				String froleid = null;

				String fdimtype = null;
				Long fdimid = null;
				String fincludesub = null;

				while(rs.next()) {

					froleid = rs.getString("froleid");

					fdimtype = rs.getString("fdimtype");
					fdimid = rs.getLong("fdimid");
					fincludesub = rs.getString("fincludesub");

					// Objects.equals(0L, fdimid) autoboxes 0L to a Long, so a zero id, which is
					// also what getLong returns for null, is skipped.
					if(StringUtils.isEmpty(fdimtype) || null == fdimid || Objects.equals(0L, fdimid) || StringUtils.isEmpty(fincludesub)) {
						continue;
					}

					if(enableValidateTime) {
						String startTimeStr = rs.getString("fstarttime");
						String endTimeStr = rs.getString("fendtime");
						Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0,19),"yyyy-MM-dd HH:mm:ss");
						Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0,19),"yyyy-MM-dd HH:mm:ss");
						if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
							continue;//如果不在有效期时间内无效
						}
					}


					// Set by any single surviving row whose flag is "1".
					if(Objects.equals("1", fincludesub)) {
						hasIncludeSubArr[0] = true;
					}

					// Same dimType@@dimId@@includeSub format as the user side, so
					// getCommRoleInfoMap can union the two.
					value = new StringBuilder(fdimtype).append("@@").append(fdimid).append("@@").append(fincludesub).toString();
					dimIncludeMap.computeIfAbsent(froleid, k -> new HashSet<>(8)).add(value);
				}
				return null;
			}
		});

		Set<String> dimIncludeRoleIdSet = dimIncludeMap.keySet();
		if(null == dimIncludeRoleIdSet || dimIncludeRoleIdSet.isEmpty()) {
			resultMap.put("permLevelHash", new PermLevelHash(false, new HashMap<>(1)));
			return resultMap;
		}

		//查询组合权限数据角色功能关系明细表()
		sb.setLength(0);

		List<Object> paramList = new ArrayList<>(6);
		// Second pass: function rows for the app; the intersection below keeps only the group
		// roles.
		sb.append("select distinct d.fbizappid, d.fentitytypeid, d.fpermitemid, d.froleid ");
		sb.append(" from t_perm_rolepermdetial d ");
		sb.append(" where 1=1");

		String appId = (String)appIdObj;
		if(StringUtils.isNotEmpty(appId)) {
			sb.append(" and d.fbizappid = ? ");
			paramList.add(appId);
		}

		final Map<String, Set<String>> roleFunMap = new HashMap<>(8);
		DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				String value = null;
				String froleid = null;
				String appId = null;
				String entNum = null;
				String permItemID = null;

				while(rs.next()) {

					froleid = rs.getString("froleid");
					appId = rs.getString("fbizappid");
					entNum = rs.getString("fentitytypeid");
					permItemID = rs.getString("fpermitemid");

					if(StringUtils.isEmpty(appId) || StringUtils.isEmpty(entNum) || StringUtils.isEmpty(permItemID)) {
						continue;
					}

					value = appId + "@@" + entNum + "@@" + permItemID;
					roleFunMap.computeIfAbsent(froleid, k -> new HashSet<>(8)).add(value);
				}
				return null;
			}
		});

		Set<String> roleFunRoleIdSet = roleFunMap.keySet();
		if(null == roleFunRoleIdSet || roleFunRoleIdSet.isEmpty()) {
			resultMap.put("permLevelHash", new PermLevelHash(false, new HashMap<>(1)));
			return resultMap;
		}


		// Only roles found in both passes contribute to the function map.
		Set<String> roleIdSet = Sets.intersection(dimIncludeRoleIdSet, roleFunRoleIdSet);
		if(null == roleIdSet || roleIdSet.isEmpty()) {
			resultMap.put("permLevelHash", new PermLevelHash(false, new HashMap<>(1)));
			return resultMap;
		}


		//根据权限项加载到的维度列表
		Map<String, Set<String>> funcDimMap = new HashMap<>(8);
		// Same inversion as the user side: each function of a role receives all of that role's
		// dimension strings.
		for(String roleId:roleIdSet) {
			Set<String> dimIncludeSet = dimIncludeMap.get(roleId);
			if(null == dimIncludeSet || dimIncludeSet.isEmpty()) {
				continue;
			}

			Set<String> roleFunSet = roleFunMap.get(roleId);
			if(null == roleFunSet || roleFunSet.isEmpty()) {
				continue;
			}

			//每个功能权限项汇总该角色的维度
			for(String roleFun:roleFunSet) {
				funcDimMap.computeIfAbsent(roleFun, k -> new HashSet<>(8)).addAll(dimIncludeSet);
			}
		}

		boolean hasIncludeSub = hasIncludeSubArr[0];
		PermLevelHash permLevelHash = new PermLevelHash(hasIncludeSub, funcDimMap);
		resultMap.put("permLevelHash", permLevelHash);
		return resultMap;
	}

	/**
	 * 查询角色关联的字段权限方案
	 * @param req
	 * @return 角色为空时返回null
	 */
	private static DataSet getFieldPermSchemeDataSet(ComRoleFieldPermSchemeReq req){
		// Null or empty role ids return null rather than an empty DataSet; getEntAppIdFpsIdSetMap
		// handles that.
		Set<String> roleIdSet = req.getRoleIdSet();
		if(null == roleIdSet || roleIdSet.isEmpty()) {
			return null;
		}

		List<Object> paramList = new ArrayList<>(8);
		StringBuilder sb = new StringBuilder();
		sb.append("select a.froleid, a.fappid, a.fentnum, ");
		sb.append(" b.fid, b.fnumber, b.fname bName, b.ffieldfrom, b.fsensitive, b.fcontrolfieldtype, b.fcontrolmode, b.fenable, b.fdesc, ");
		sb.append(" b.fcreatorid, b.fcreatetime, b.fmodifierid, b.fmodifytime, ");
		sb.append(" c.fname cName ");
		sb.append(" from t_perm_rolefieldscheme a ");
		sb.append(" inner join t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid  ");
		// Inner join on the localized table: a scheme without a name row for the current locale is
		// not returned.
		sb.append(" inner join t_perm_fieldscheme_l c on c.fid = b.fid and c.flocaleid = ? ");

		// One placeholder per role id; the ids follow the locale in the parameter list.
		String roleIdSetStr = String.join(",", Collections.nCopies(roleIdSet.size(), "?"));
		sb.append(" where a.froleid in (").append(roleIdSetStr).append(")");
		paramList.addAll(roleIdSet);

		Set<String> appIdSet = req.getAppIdSet();
		if(null !=  appIdSet && !appIdSet.isEmpty()) {
			String appIdSetStr = String.join(",", Collections.nCopies(appIdSet.size(), "?"));
			sb.append(" and a.fappid in (").append(appIdSetStr).append(")");
			paramList.addAll(appIdSet);
		}

		Set<String> entNumSet = req.getEntNumSet();
		if(null !=  entNumSet && !entNumSet.isEmpty()) {
			String entNumSetStr = String.join(",", Collections.nCopies(entNumSet.size(), "?"));
			sb.append(" and a.fentnum in (").append(entNumSetStr).append(")");
			paramList.addAll(entNumSet);
		}

		Set<String> fieldFromSet = req.getFieldFromSet();
		if(null !=  fieldFromSet && !fieldFromSet.isEmpty()) {
			String fieldFromSetStr = String.join(",", Collections.nCopies(fieldFromSet.size(), "?"));
			sb.append(" and b.ffieldfrom in (").append(fieldFromSetStr).append(")");
			paramList.addAll(fieldFromSet);
		}

		Set<String> enableSet = req.getEnableSet();
		if(null !=  enableSet && !enableSet.isEmpty()) {
			String enableSetStr = String.join(",", Collections.nCopies(enableSet.size(), "?"));
			sb.append(" and b.fenable in (").append(enableSetStr).append(")");
			paramList.addAll(enableSet);
		}

		Set<String> sensitiveSet = req.getSensitiveSet();
		if(null !=  sensitiveSet && !sensitiveSet.isEmpty()) {
			String sensitiveSetStr = String.join(",", Collections.nCopies(sensitiveSet.size(), "?"));
			sb.append(" and b.fsensitive in (").append(sensitiveSetStr).append(")");
			paramList.addAll(sensitiveSet);
		}

		sb.append(" ORDER BY b.fnumber desc ");//按编码倒序


		// 语言参数对应SQL中第一个占位符
		paramList.add(0, RequestContext.get().getLang().name());
		// The caller owns the returned DataSet and must close it.
		return DB.queryDataSet("PermRoleHelper.getFieldPermSchemeDataSet", DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()]));
	}


	/**
	 * 查询实体对应的字段权限方案
	 * @param req
	 * @return 键为 实体编码@应用ID，值为字段权限方案ID集合
	 */
	public static Map<String, Set<String>> getEntAppIdFpsIdSetMap(ComRoleFieldPermSchemeReq req){
		// try-with-resources accepts a null resource and skips closing it, so the null returned
		// for no roles is handled inside the block.
		try(DataSet ds = getFieldPermSchemeDataSet(req)){
			if(null == ds) {
				return new HashMap<>(1);
			}

			Map<String, Set<String>> map = new HashMap<>(8);
			while (ds.hasNext()) {
				Row row = ds.next();

				String fentnum =  row.getString("fentnum");
				String fappid = row.getString("fappid");
				Long fpsId = row.getLong("fid");

				// Key entity@app, e.g. "bd_x@a1"; the LinkedHashSet keeps scheme ids in the
				// descending fnumber order of the query.
				map.computeIfAbsent(fentnum + "@" + fappid,  k -> new LinkedHashSet<>(8)).add(String.valueOf(fpsId));
			}
			return map;
		}
	}
	/**
	 * 查询普通角色字段权限方案
	 * @param fpdIdSet
	 * @return 键为字段权限方案ID，值为关联的角色
	 */
	public static Map<Long, Set<ComRoleFieldPermScheme>> getFpsComRoleMap(Set<Long> fpdIdSet){
		if(null == fpdIdSet || fpdIdSet.isEmpty()) {
			return new HashMap<>(1);
		}

		Map<Long, Set<ComRoleFieldPermScheme>> map = new HashMap<>(8);
		List<Object> paramList = new ArrayList<>(8);
		StringBuilder sb = new StringBuilder();
		sb.append("select a.froleid, a.ffieldpermschemeid, b.fnumber fpsNumber, c.fnumber roleNum, c.fname cName, cL.fname cLName ");
		sb.append(" from t_perm_rolefieldscheme a ");
		sb.append(" inner join t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid ");
		sb.append(" inner join t_perm_role c on c.fid = a.froleid ");
		sb.append(" left join t_perm_role_l cL on cL.fid = c.fid and cL.flocaleid=? ");
		// Scheme ids are written into the SQL without quotes; only the locale is bound.
		Set<String> collect = fpdIdSet.stream().map(String::valueOf).collect(Collectors.toSet());
		String fpdIdSetStr = String.join(",", collect);
		sb.append(" where a.ffieldpermschemeid in (").append(fpdIdSetStr).append(")");
		paramList.add(RequestContext.get().getLang().name());
		try(DataSet dataSet = DB.queryDataSet("PermRoleHelper.getFpsComRoleIdSetMap", DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()]))) {
			ComRoleFieldPermScheme one = null;
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				// One object per row, i.e. per role and scheme pair.
				one = new ComRoleFieldPermScheme();
				one.setRoleId(row.getString("froleid"));
				one.setRoleNumber(row.getString("roleNum"));
				String cName = row.getString("cName");
				String cLName = row.getString("cLName");
				// The localized role name is preferred, the base name used when the locale has
				// none.
				one.setRoleName(StringUtils.isEmpty(cLName) ? cName : cLName);
				one.setNumber(row.getString("fpsNumber"));
				// Grouped by scheme id, so a scheme linked to several roles has several entries.
				map.computeIfAbsent(row.getLong("ffieldpermschemeid"), k -> new HashSet<>(8)).add(one);
			}
		}

		return map;
	}


	/**
	 * 并行汇总用户及用户组各类角色的维度字段权限
	 * @param req
	 * @return 出错时返回空结果
	 */
	public static GetUserDimFieldPermResp getUserDimFieldPermResp(GetUserDimFieldPermReq req,
																  Map<String, Map<String, Set<String>>> entItemClassFieldMap) {
		String classMethodStr = "PermRoleHelper.getUserDimFieldPermResp";
		try {
			Set<Long> userIdSet = req.getUserIdSet();
			// With single-business-role mode on and exactly one user, that user's currently
			// selected business role narrows the four business-role queries; no selection gives 0,
			// which those queries treat as no filter. The request object is changed for the caller
			// as well.
			if(PermCommonUtil.isEnableSingleBizRole()){//单个用户，按当前选择的业务角色进行计算权限
				if (null != userIdSet && !userIdSet.isEmpty() && Objects.equals(1, userIdSet.size())) {
					String selBizRoleId = UserBizRoleCache.getSelBizRole(new ArrayList<>(userIdSet).get(0));
					// Long.parseLong throws on non-numeric text, and the outer catch then returns
					// an empty response.
					req.setSingleBizRoleId(StringUtils.isEmpty(selBizRoleId) ? 0L :Long.parseLong(selBizRoleId));
				}
			}

			// Twelve tasks: four assignment paths (user role, user business role, group role,
			// group business role) times three kinds of field permission: schemes by field type,
			// schemes by field name, and role field-permission details.
			List<Future<GetUserDimFieldPermResp>> futureList = new ArrayList<>(12);

			// Sized to the twelve submissions below; each counts down once inside
			// getUserDimFieldPermRespCall.
			CountDownLatch countDownLatch = new CountDownLatch(12);

			// Each query runs on a pool thread, and its finished result is passed to
			// getUserDimFieldPermRespCall, which counts the latch down.
			futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
				@Override
				public GetUserDimFieldPermResp call() throws Exception {
					// The four field-type tasks share entItemClassFieldMap, which
					// wrapUserDimFieldPermResultWithFieldType may fill with putAll when it is
					// empty.
					return getUserDimFieldPermRespCall(userBizComRoleFieldTypeFps(req, entItemClassFieldMap),
							classMethodStr + ".userBizComRoleFieldTypeFps.call error.", countDownLatch);
				}
			}));

			futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
				@Override
				public GetUserDimFieldPermResp call() throws Exception {
					return getUserDimFieldPermRespCall(userComRoleFieldTypeFps(req, entItemClassFieldMap),
							classMethodStr + ".userComRoleFieldTypeFps.call error.", countDownLatch);
				}
			}));

			futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
				@Override
				public GetUserDimFieldPermResp call() throws Exception {
					return getUserDimFieldPermRespCall(usrGrpBizComRoleFieldTypeFps(req, entItemClassFieldMap),
							classMethodStr + ".usrGrpBizComRoleFieldTypeFps.call error.", countDownLatch);
				}
			}));

			futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
				@Override
				public GetUserDimFieldPermResp call() throws Exception {
					return getUserDimFieldPermRespCall(usrGrpComRoleFieldTypeFps(req, entItemClassFieldMap),
							classMethodStr + ".usrGrpComRoleFieldTypeFps.call error.", countDownLatch);
				}
			}));

			futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
				@Override
				public GetUserDimFieldPermResp call() throws Exception {
					return getUserDimFieldPermRespCall(userBizComRoleFieldFps(req),
							classMethodStr + ".userBizComRoleFieldFps.call error.", countDownLatch);
				}
			}));

			futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
				@Override
				public GetUserDimFieldPermResp call() throws Exception {
					return getUserDimFieldPermRespCall(userComRoleFieldFps(req),
							classMethodStr + ".userComRoleFieldFps.call error.", countDownLatch);
				}
			}));

			futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
				@Override
				public GetUserDimFieldPermResp call() throws Exception {
					return getUserDimFieldPermRespCall(usrGrpBizComRoleFieldFps(req),
							classMethodStr + ".usrGrpBizComRoleFieldFps.call error.", countDownLatch);
				}
			}));

			futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
				@Override
				public GetUserDimFieldPermResp call() throws Exception {
					return getUserDimFieldPermRespCall(usrGrpComRoleFieldFps(req),
							classMethodStr + ".usrGrpComRoleFieldFps.call error.", countDownLatch);
				}
			}));

			futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
				@Override
				public GetUserDimFieldPermResp call() throws Exception {
					return getUserDimFieldPermRespCall(userBizComRoleMx(req),
							classMethodStr + ".userBizComRoleMx.call error.", countDownLatch);
				}
			}));

			futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
				@Override
				public GetUserDimFieldPermResp call() throws Exception {
					return getUserDimFieldPermRespCall(userComRoleMx(req),
							classMethodStr + ".userComRoleMx.call error.", countDownLatch);
				}
			}));

			futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
				@Override
				public GetUserDimFieldPermResp call() throws Exception {
					return getUserDimFieldPermRespCall(usrGrpBizComRoleMx(req),
							classMethodStr + ".usrGrpBizComRoleMx.call error.", countDownLatch);
				}
			}));

			futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
				@Override
				public GetUserDimFieldPermResp call() throws Exception {
					return getUserDimFieldPermRespCall(usrGrpComRoleMx(req),
							classMethodStr + ".usrGrpComRoleMx.call error.", countDownLatch);
				}
			}));

			// Blocks until all twelve tasks have counted down, so the futures read below are
			// already complete.
			countDownLatch.await();

			// Only returnType 1 collects rows; any other value returns a response with an empty
			// set.
			Integer returnType = req.getReturnType();

			GetUserDimFieldPermResp resp = new GetUserDimFieldPermResp();
			Set<UserDimFieldPerm> finalUdfpSet = new HashSet<>(8);
			for(int i=0; i<futureList.size(); i++) {

				try {
					Future<GetUserDimFieldPermResp> future = futureList.get(i);
					// A task that threw surfaces here, is logged, and the remaining parts are
					// still merged.
					GetUserDimFieldPermResp part = future.get();

					if(null == part) {
						continue;
					}

					Set<UserDimFieldPerm> partUdfpSet = part.getUdfpSet();
					if(Objects.equals(1, returnType) && null != partUdfpSet && !partUdfpSet.isEmpty()) {
						finalUdfpSet.addAll(partUdfpSet);
					}
				} catch (Exception e) {
					logger.warn("{}.futureList.for error", classMethodStr, e);
				}
			}

			// Rows found through several paths merge in the set as far as UserDimFieldPerm
			// equality allows.
			resp.setUdfpSet(finalUdfpSet);
			return resp;
		} catch (Exception e) {
			logger.warn("{} error", classMethodStr, e);
			return new GetUserDimFieldPermResp();
		}
	}


	/**
	 * Hands the already computed part back unchanged and counts the latch down in finally.
	 */
	private static GetUserDimFieldPermResp getUserDimFieldPermRespCall(GetUserDimFieldPermResp req, String errorMsg, CountDownLatch countDownLatch) {
		try {
			return req;
		} catch (Exception e) {
			logger.warn(errorMsg, e);
			throw e;
		} finally {
			if (null != countDownLatch) {
				countDownLatch.countDown();
			}
		}
	}

    /**
     * Path for role field-permission details reached through user groups: group to member users,
     * group role to t_perm_rolefieldperm and t_perm_fieldpermdetail, enabled roles only. The
     * dimension comes from the group-role row itself.
     */
    private static GetUserDimFieldPermResp usrGrpComRoleMx(GetUserDimFieldPermReq req) {
        List<Object> paramList = new ArrayList<>(3);
        StringBuilder sb = new StringBuilder();
        sb.append("select ugs.fuserid, fpd.fbizappid fappid, fpd.fentitytypeid fentnum, ugr.fdimtype, ugr.fdimid,  ugr.fincludesub, fpd.ffieldname, fpd.fcontrolmode");
        sb.append(" from t_perm_usrgrprole ugr");
        sb.append(" inner join t_sec_usergroupstaff ugs on ugr.fusrgrpid = ugs.fusergroupid");
        sb.append(" inner join t_perm_rolefieldperm rfp on rfp.froleid = ugr.froleid");
        sb.append(" inner join t_perm_fieldpermdetail fpd on fpd.fid = rfp.ffieldpermid");
        sb.append(" inner join t_perm_role kk on kk.fid = ugr.froleid and kk.fenable='1' ");
        sb.append(" where 1=1 ");

        // 用户ID
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            // 查询条件里的用户ID集合
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            if (StringUtils.isNotEmpty(userIdStr)) {
                // User ids are written into the SQL without quotes.
                sb.append(" and ugs.fuserid in (").append(userIdStr).append(")");
            }
        }
        // 应用ID
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            // 查询条件里的应用ID集合
            String appIdSetStr = appIdSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(appIdSetStr)) {
                // App ids are written as a quoted list, e.g. {a1, a2} gives in ('a1','a2').
                sb.append(" and fpd.fbizappid in ('").append(appIdSetStr).append("')");
            }
        }
        // 实体ID
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            // 查询条件里的实体ID集合
            String entityNumSetStr = entityNumSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(entityNumSetStr)) {
                sb.append(" and fpd.fentitytypeid in ('").append(entityNumSetStr).append("')");
            }
        }
        // 维度类型
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            // 查询条件里的维度类型
            String dimTypeSetStr = dimTypeSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(dimTypeSetStr)) {
                sb.append(" and ugr.fdimtype in ('").append(dimTypeSetStr).append("')");
            }
        }
        // 维度ID
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            // 查询条件里的维度ID集合
            List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdListStr = String.join(",", dimIdList);
            if (StringUtils.isNotEmpty(dimIdListStr)) {
                sb.append(" and ugr.fdimid in (").append(dimIdListStr).append(")");
            }
        }

        // The SQL and the still-empty parameter list go to the shared runner, which maps rows to
        // UserDimFieldPerm.
        return wrapUserDimFieldPermResult(req, "PermRoleHelper.usrGrpComRoleMx", sb, paramList);
    }

    /**
     * Path through business roles of user groups: group to members, business role to its dimension
     * rows in t_perm_bizroleorg, then to the common role and its field-permission details.
     */
    private static GetUserDimFieldPermResp usrGrpBizComRoleMx(GetUserDimFieldPermReq req) {
        List<Object> paramList = new ArrayList<>(3);
        StringBuilder sb = new StringBuilder();
        sb.append("select ugs.fuserid, fpd.fbizappid fappid, fpd.fentitytypeid fentnum, bo.fdimtype, bo.forgid fdimid, bo.fisincludesuborg fincludesub, fpd.ffieldname , fpd.fcontrolmode");
        sb.append(" from t_perm_usrgrpbizrole ugb");
        sb.append(" inner join t_sec_usergroupstaff ugs on ugb.fusrgrpid = ugs.fusergroupid");
        // Dimensions come from the business role's rows (forgid and fisincludesuborg), renamed to
        // fdimid and fincludesub.
        sb.append(" inner join t_perm_bizroleorg bo on ugb.fbizroleid = bo.fid");
        sb.append(" inner join t_perm_bizrolecomrole bcr on bcr.fid = ugb.fbizroleid");
        sb.append(" inner join t_perm_rolefieldperm rfp on rfp.froleid = bcr.froleid");
        sb.append(" inner join t_perm_fieldpermdetail fpd on fpd.fid = rfp.ffieldpermid");
        sb.append(" inner join t_perm_role kk on kk.fid = bcr.froleid and kk.fenable='1' ");
        sb.append(" where 1=1 ");

        // 业务角色ID
        Long singleBizRoleId = req.getSingleBizRoleId();
        // Filled only in single-business-role mode for one user; null or 0 means every business
        // role is read.
        if (null != singleBizRoleId && singleBizRoleId > 0) {
            sb.append(" and ugb.fbizroleid = ? ");
            paramList.add(singleBizRoleId);
        }
        // 用户ID
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            // 查询条件里的用户ID集合
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            if (StringUtils.isNotEmpty(userIdStr)) {
                sb.append(" and ugs.fuserid in (").append(userIdStr).append(")");
            }
        }
        // 应用ID
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            // 查询条件里的应用ID集合
            String appIdSetStr = appIdSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(appIdSetStr)) {
                sb.append(" and fpd.fbizappid in ('").append(appIdSetStr).append("')");
            }
        }
        // 实体ID
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            // 查询条件里的实体ID集合
            String entityNumSetStr = entityNumSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(entityNumSetStr)) {
                sb.append(" and fpd.fentitytypeid in ('").append(entityNumSetStr).append("')");
            }
        }
        // 维度类型
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            // 查询条件里的维度类型
            String dimTypeSetStr = dimTypeSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(dimTypeSetStr)) {
                sb.append(" and bo.fdimtype in ('").append(dimTypeSetStr).append("')");
            }
        }
        // 维度ID
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            // 查询条件里的维度ID集合
            List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdListStr = String.join(",", dimIdList);
            if (StringUtils.isNotEmpty(dimIdListStr)) {
                sb.append(" and bo.forgid in (").append(dimIdListStr).append(")");
            }
        }

        return wrapUserDimFieldPermResult(req, "PermRoleHelper.usrGrpBizComRoleMx", sb, paramList);
    }

    /**
     * Path through direct user roles: t_perm_userrole to the role's field-permission details, with
     * the dimension from the assignment row.
     */
    private static GetUserDimFieldPermResp userComRoleMx(GetUserDimFieldPermReq req) {
        List<Object> paramList = new ArrayList<>(3);
        StringBuilder sb = new StringBuilder();
        sb.append("select ur.fuserid, fpd.fbizappid fappid, fpd.fentitytypeid fentnum, ur.fdimtype, ur.forgid fdimid, ur.fisincludesuborg fincludesub, fpd.ffieldname, fpd.fcontrolmode");
        sb.append(" from t_perm_userrole ur");
        sb.append(" inner join t_perm_rolefieldperm rfp on rfp.froleid = ur.froleid");
        sb.append(" inner join t_perm_fieldpermdetail fpd on fpd.fid = rfp.ffieldpermid");
        sb.append(" inner join t_perm_role kk on kk.fid = ur.froleid and kk.fenable='1' ");
        sb.append(" where 1=1 ");

        // 用户ID
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            // 查询条件里的用户ID集合
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            if (StringUtils.isNotEmpty(userIdStr)) {
                sb.append(" and ur.fuserid in (").append(userIdStr).append(")");
            }
        }
        // 应用ID
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            // 查询条件里的应用ID集合
            String appIdSetStr = appIdSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(appIdSetStr)) {
                sb.append(" and fpd.fbizappid in ('").append(appIdSetStr).append("')");
            }
        }
        // 实体ID
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            // 查询条件里的实体ID集合
            String entityNumSetStr = entityNumSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(entityNumSetStr)) {
                sb.append(" and fpd.fentitytypeid in ('").append(entityNumSetStr).append("')");
            }
        }
        // 维度类型
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            // 查询条件里的维度类型
            String dimTypeSetStr = dimTypeSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(dimTypeSetStr)) {
                sb.append(" and ur.fdimtype in ('").append(dimTypeSetStr).append("')");
            }
        }
        // 维度ID
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            // 查询条件里的维度ID集合
            List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdListStr = String.join(",", dimIdList);
            if (StringUtils.isNotEmpty(dimIdListStr)) {
                sb.append(" and ur.forgid in (").append(dimIdListStr).append(")");
            }
        }

        return wrapUserDimFieldPermResult(req, "PermRoleHelper.userComRoleMx", sb, paramList);
    }

    /**
     * Path through the user's own business roles: t_perm_userbizrole to t_perm_bizroleorg for the
     * dimension, then to the common role and its field-permission details.
     */
    private static GetUserDimFieldPermResp userBizComRoleMx(GetUserDimFieldPermReq req) {
        List<Object> paramList = new ArrayList<>(3);
        StringBuilder sb = new StringBuilder();
        sb.append("select ubr.fuserid, fpd.fbizappid fappid, fpd.fentitytypeid fentnum, bo.fdimtype, bo.forgid fdimid, bo.fisincludesuborg fincludesub, fpd.ffieldname, fpd.fcontrolmode");
        sb.append(" from t_perm_userbizrole ubr");
        sb.append(" inner join t_perm_bizroleorg bo on ubr.fbizroleid = bo.fid");
        sb.append(" inner join t_perm_bizrolecomrole bcr on bcr.fid = ubr.fbizroleid");
        sb.append(" inner join t_perm_rolefieldperm rfp on rfp.froleid = bcr.froleid");
        sb.append(" inner join t_perm_fieldpermdetail fpd on fpd.fid = rfp.ffieldpermid");
        sb.append(" inner join t_perm_role kk on kk.fid = bcr.froleid and kk.fenable='1' ");
        sb.append(" where 1=1 ");

        // 业务角色ID
        Long singleBizRoleId = req.getSingleBizRoleId();
        // Filled only in single-business-role mode for one user; null or 0 reads every business
        // role.
        if (null != singleBizRoleId && singleBizRoleId > 0) {
            sb.append(" and ubr.fbizroleid = ? ");
            paramList.add(singleBizRoleId);
        }
        // 用户ID
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            // 查询条件里的用户ID集合
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            if (StringUtils.isNotEmpty(userIdStr)) {
                sb.append(" and ubr.fuserid in (").append(userIdStr).append(")");
            }
        }
        // 应用ID
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            // 查询条件里的应用ID集合
            String appIdSetStr = appIdSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(appIdSetStr)) {
                sb.append(" and fpd.fbizappid in ('").append(appIdSetStr).append("')");
            }
        }
        // 实体ID
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            // 查询条件里的实体ID集合
            String entityNumSetStr = entityNumSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(entityNumSetStr)) {
                sb.append(" and fpd.fentitytypeid in ('").append(entityNumSetStr).append("')");
            }
        }
        // 维度类型
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            // 查询条件里的维度类型
            String dimTypeSetStr = dimTypeSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(dimTypeSetStr)) {
                sb.append(" and bo.fdimtype in ('").append(dimTypeSetStr).append("')");
            }
        }
        // 维度ID
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            // 查询条件里的维度ID集合
            List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdListStr = String.join(",", dimIdList);
            if (StringUtils.isNotEmpty(dimIdListStr)) {
                sb.append(" and bo.forgid in (").append(dimIdListStr).append(")");
            }
        }

        return wrapUserDimFieldPermResult(req, "PermRoleHelper.userBizComRoleMx", sb, paramList);
    }

    /**
     * Field-permission schemes reached through group roles, reading one row per field from
     * t_perm_fieldschemed; only schemes with ffieldfrom '2' and fenable '1' are read.
     */
    private static GetUserDimFieldPermResp usrGrpComRoleFieldFps(GetUserDimFieldPermReq req) {
        List<Object> paramList = new ArrayList<>(4);
        StringBuilder sb = new StringBuilder();
        sb.append("select b.fuserid, d.fappid, d.fentnum, a.fdimtype, a.fdimid fdimid, a.fincludesub fincludesub, f.ffieldname, f.fcontrolmode ");
        sb.append(" from t_perm_usrgrprole a");
        sb.append(" inner join t_sec_usergroupstaff b on a.fusrgrpid = b.fusergroupid");
        sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = a.froleid");
        sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid");
        sb.append(" inner join t_perm_fieldschemed f on f.fid = e.fid");
        sb.append(" inner join t_perm_role kk on kk.fid = a.froleid and kk.fenable='1' ");
        sb.append(" where e.ffieldfrom = ? and e.fenable = ? ");
        // Rows with source '2' carry field names from t_perm_fieldschemed, while the methods that
        // bind '1' read e.fcontrolfieldtype and expand it to fields.
        paramList.add("2");
        paramList.add("1");

        // 用户ID
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            // 查询条件里的用户ID集合
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            if (StringUtils.isNotEmpty(userIdStr)) {
                sb.append(" and b.fuserid in (").append(userIdStr).append(")");
            }
        }
        // 应用ID
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            // 查询条件里的应用ID集合
            String appIdSetStr = appIdSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(appIdSetStr)) {
                sb.append(" and d.fappid in ('").append(appIdSetStr).append("')");
            }
        }
        // 实体ID
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            // 查询条件里的实体ID集合
            String entityNumSetStr = entityNumSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(entityNumSetStr)) {
                sb.append(" and d.fentnum in ('").append(entityNumSetStr).append("')");
            }
        }
        // 维度类型
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            // 查询条件里的维度类型
            String dimTypeSetStr = dimTypeSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(dimTypeSetStr)) {
                sb.append(" and a.fdimtype in ('").append(dimTypeSetStr).append("')");
            }
        }
        // 维度ID
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            // 查询条件里的维度ID集合
            List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdListStr = String.join(",", dimIdList);
            if (StringUtils.isNotEmpty(dimIdListStr)) {
                sb.append(" and a.fdimid in (").append(dimIdListStr).append(")");
            }
        }
        return wrapUserDimFieldPermResult(req, "PermRoleHelper.usrGrpComRoleFieldFps", sb, paramList);
    }

    /**
     * Schemes by field name reached through business roles of user groups, with the dimension from
     * t_perm_bizroleorg.
     */
    private static GetUserDimFieldPermResp usrGrpBizComRoleFieldFps(GetUserDimFieldPermReq req) {
        List<Object> paramList = new ArrayList<>(4);
        StringBuilder sb = new StringBuilder();
        sb.append("select b.fuserid, d.fappid, d.fentnum, c.fdimtype, c.forgid fdimid, c.fisincludesuborg fincludesub, f.ffieldname, f.fcontrolmode");
        sb.append(" from t_perm_usrgrpbizrole a");
        sb.append(" inner join t_sec_usergroupstaff b on a.fusrgrpid = b.fusergroupid");
        sb.append(" inner join t_perm_bizroleorg c on a.fbizroleid = c.fid");
        sb.append(" inner join t_perm_bizrolecomrole bcr on bcr.fid = a.fbizroleid");
        sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = bcr.froleid");
        sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid");
        sb.append(" inner join t_perm_fieldschemed f on f.fid = e.fid");
        sb.append(" inner join t_perm_role kk on kk.fid = bcr.froleid and kk.fenable='1' ");
        sb.append(" where e.ffieldfrom = ? and e.fenable = ? ");
        paramList.add("2");
        paramList.add("1");

        // 业务角色ID
        Long singleBizRoleId = req.getSingleBizRoleId();
        // Bound after the two fixed values, keeping parameters in placeholder order.
        if (null != singleBizRoleId && singleBizRoleId > 0) {
            sb.append(" and a.fbizroleid = ? ");
            paramList.add(singleBizRoleId);
        }
        // 用户ID
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            // 查询条件里的用户ID集合
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            if (StringUtils.isNotEmpty(userIdStr)) {
                sb.append(" and b.fuserid in (").append(userIdStr).append(")");
            }
        }
        // 应用ID
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            // 查询条件里的应用ID集合
            String appIdSetStr = appIdSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(appIdSetStr)) {
                sb.append(" and d.fappid in ('").append(appIdSetStr).append("')");
            }
        }
        // 实体ID
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            // 查询条件里的实体ID集合
            String entityNumSetStr = entityNumSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(entityNumSetStr)) {
                sb.append(" and d.fentnum in ('").append(entityNumSetStr).append("')");
            }
        }
        // 维度类型
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            // 查询条件里的维度类型
            String dimTypeSetStr = dimTypeSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(dimTypeSetStr)) {
                sb.append(" and c.fdimtype in ('").append(dimTypeSetStr).append("')");
            }
        }
        // 维度ID
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            // 查询条件里的维度ID集合
            List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdListStr = String.join(",", dimIdList);
            if (StringUtils.isNotEmpty(dimIdListStr)) {
                sb.append(" and c.forgid in (").append(dimIdListStr).append(")");
            }
        }
        return wrapUserDimFieldPermResult(req, "PermRoleHelper.usrGrpBizComRoleFieldFps", sb, paramList);
    }

	/* 个人角色的字段权限(按字段名) */
	private static GetUserDimFieldPermResp userComRoleFieldFps(GetUserDimFieldPermReq req){

		// The two fixed values fill the ffieldfrom and fenable placeholders, in that order.
		List<Object> paramList = new ArrayList<>(4);
		StringBuilder sb = new StringBuilder();

		sb.append("select a.fuserid, d.fappid, d.fentnum, a.fdimtype, a.forgid fdimid, a.fisincludesuborg fincludesub, f.ffieldname, f.fcontrolmode");
		sb.append(" from t_perm_userrole a ");
		sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = a.froleid");
		sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid");
		sb.append(" inner join t_perm_fieldschemed f on f.fid = e.fid");
		// 只取已启用的角色
		sb.append(" inner join t_perm_role kk on kk.fid = a.froleid and kk.fenable='1' ");
		sb.append(" where e.ffieldfrom = ? and e.fenable = ? ");

		/* 参数：字段来源，方案启用 */
		paramList.add("2");
		paramList.add("1");

		/* 筛选条件 */
		Set<Long> userIdSet = req.getUserIdSet();
		if (null != userIdSet && !userIdSet.isEmpty()){
			List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String userIdStr = String.join(",", userIdList);
			if (StringUtils.isNotEmpty(userIdStr)) {
				sb.append(" and a.fuserid in (").append(userIdStr).append(")");
			}
		}
		Set<String> appIdSet = req.getAppIdSet();
		if (null != appIdSet && !appIdSet.isEmpty()){
			String appIdSetStr = appIdSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
			if (StringUtils.isNotEmpty(appIdSetStr)) {
				sb.append(" and d.fappid in ('").append(appIdSetStr).append("')");
			}
		}
		Set<String> entityNumSet = req.getEntityNumSet();
		if (null != entityNumSet && !entityNumSet.isEmpty()){
			String entityNumSetStr = entityNumSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
			if (StringUtils.isNotEmpty(entityNumSetStr)) {
				sb.append(" and d.fentnum in ('").append(entityNumSetStr).append("')");
			}
		}
		Set<String> dimTypeSet = req.getDimTypeSet();
		if (null != dimTypeSet && !dimTypeSet.isEmpty()){
			String dimTypeSetStr = dimTypeSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
			if (StringUtils.isNotEmpty(dimTypeSetStr)) {
				sb.append(" and a.fdimtype in ('").append(dimTypeSetStr).append("')");
			}
		}
		Set<Long> dimIdSet = req.getDimIdSet();
		if (null != dimIdSet && !dimIdSet.isEmpty()){
			List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String dimIdListStr = String.join(",", dimIdList);
			if (StringUtils.isNotEmpty(dimIdListStr)) {
				sb.append(" and a.forgid in (").append(dimIdListStr).append(")");
			}
		}

		return wrapUserDimFieldPermResult(req, "PermRoleHelper.userComRoleFieldFps", sb, paramList);
	}

	/* 业务角色-个人角色的字段权限(按字段名) */
	private static GetUserDimFieldPermResp userBizComRoleFieldFps(GetUserDimFieldPermReq req){

		// Business-role parameters follow the two fixed values, matching the placeholder order.
		List<Object> paramList = new ArrayList<>(4);
		StringBuilder sb = new StringBuilder();

		sb.append("select a.fuserid, d.fappid, d.fentnum, b.fdimtype, b.forgid fdimid, b.fisincludesuborg fincludesub, f.ffieldname, f.fcontrolmode");
		sb.append(" from t_perm_userbizrole a");
		sb.append(" inner join t_perm_bizroleorg b on a.fbizroleid = b.fid");
		sb.append(" inner join t_perm_bizrolecomrole c on c.fid = a.fbizroleid");
		sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = c.froleid");
		sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid");
		sb.append(" inner join t_perm_fieldschemed f on f.fid = e.fid");
		// 只取已启用的角色
		sb.append(" inner join t_perm_role kk on kk.fid = c.froleid and kk.fenable='1' ");
		sb.append(" where e.ffieldfrom = ? and e.fenable = ? ");

		/* 参数：字段来源，方案启用 */
		paramList.add("2");
		paramList.add("1");

		/* 筛选条件 */
		/* 业务角色 */
		Long singleBizRoleId = req.getSingleBizRoleId();
		if (null != singleBizRoleId && singleBizRoleId > 0) {
			sb.append(" and a.fbizroleid = ? ");
			paramList.add(singleBizRoleId);
		}
		Set<Long> userIdSet = req.getUserIdSet();
		if (null != userIdSet && !userIdSet.isEmpty()){
			List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String userIdStr = String.join(",", userIdList);
			if (StringUtils.isNotEmpty(userIdStr)) {
				sb.append(" and a.fuserid in (").append(userIdStr).append(")");
			}
		}
		Set<String> appIdSet = req.getAppIdSet();
		if (null != appIdSet && !appIdSet.isEmpty()){
			String appIdSetStr = appIdSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
			if (StringUtils.isNotEmpty(appIdSetStr)) {
				sb.append(" and d.fappid in ('").append(appIdSetStr).append("')");
			}
		}
		Set<String> entityNumSet = req.getEntityNumSet();
		if (null != entityNumSet && !entityNumSet.isEmpty()){
			String entityNumSetStr = entityNumSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
			if (StringUtils.isNotEmpty(entityNumSetStr)) {
				sb.append(" and d.fentnum in ('").append(entityNumSetStr).append("')");
			}
		}
		Set<String> dimTypeSet = req.getDimTypeSet();
		if (null != dimTypeSet && !dimTypeSet.isEmpty()){
			String dimTypeSetStr = dimTypeSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
			if (StringUtils.isNotEmpty(dimTypeSetStr)) {
				sb.append(" and b.fdimtype in ('").append(dimTypeSetStr).append("')");
			}
		}
		Set<Long> dimIdSet = req.getDimIdSet();
		if (null != dimIdSet && !dimIdSet.isEmpty()){
			List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String dimIdListStr = String.join(",", dimIdList);
			if (StringUtils.isNotEmpty(dimIdListStr)) {
				sb.append(" and b.forgid in (").append(dimIdListStr).append(")");
			}
		}

		return wrapUserDimFieldPermResult(req, "PermRoleHelper.userBizComRoleFieldFps", sb, paramList);
	}

	/* DB语句返回结果 */
	private static GetUserDimFieldPermResp wrapUserDimFieldPermResult(GetUserDimFieldPermReq req, String algoKey, StringBuilder sb, List<Object> paramList) {
		// Any exception is logged and the still-empty response returned, so one failed path does
		// not fail the merged result.
		GetUserDimFieldPermResp response = new GetUserDimFieldPermResp();

		try {

			Set<UserDimFieldPerm> udfpSet = null;
			Integer returnType = req.getReturnType();
			// The set exists only for returnType 1; for other values rows are read but nothing is
			// kept.
			if (Objects.equals(Integer.valueOf(1), returnType)) {
				udfpSet = new HashSet<>(8);
			}

			// distinct on the DataSet removes rows repeated through the joins before they are
			// mapped.
			try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()])).distinct()){
				UserDimFieldPerm one = null;
				while (ds.hasNext()){
					Row row = ds.next();
					Long fuserid = row.getLong("fuserid");
					String fappid = row.getString("fappid");
					String fentnum = row.getString("fentnum");
					String fdimtype = row.getString("fdimtype");
					Long fdimid = row.getLong("fdimid");
					String fincludesub = row.getString("fincludesub");
					// Only exactly "1" counts as include-sub here, stricter than the non-"0" rule
					// used in getCommRoleInfoMap.
					Boolean includeSub = StringUtils.isNotEmpty(fincludesub) && Objects.equals("1", fincludesub) ? Boolean.TRUE : Boolean.FALSE;

					String ffieldname = row.getString("ffieldname");
					String fcontrolmode = row.getString("fcontrolmode");

					if (Objects.equals(Integer.valueOf(1), returnType)) {
						one = new UserDimFieldPerm();
						one.setUserId(fuserid);
						one.setAppId(fappid);
						one.setEntityNumber(fentnum);
						one.setDimType(fdimtype);
						one.setDimId(fdimid);
						one.setIncludeSub(includeSub);
						one.setFieldName(ffieldname);
						one.setControlMode(fcontrolmode);
						udfpSet.add(one);
					}

				}
			}

			if (Objects.equals(Integer.valueOf(1), returnType)) {
				response.setUdfpSet(udfpSet);
			}

		}catch (Exception e){
			logger.warn("PermRoleHelper.wrapUserDimFieldPermResult error", e);
		}

		return response;
	}

	/* 用户组-个人角色的字段权限/类型设置 */
	private static GetUserDimFieldPermResp usrGrpComRoleFieldTypeFps(GetUserDimFieldPermReq req, Map<String, Map<String, Set<String>>> entItemClassFieldMap) {

		// Schemes by field type (ffieldfrom '1') reached through group roles: the scheme row
		// carries fcontrolfieldtype, a field classification that
		// wrapUserDimFieldPermResultWithFieldType expands to concrete field names.
		List<Object> paramList = new ArrayList<>(4);
		StringBuilder sb = new StringBuilder();

		sb.append("select b.fuserid, d.fappid, d.fentnum, a.fdimtype, a.fdimid,  a.fincludesub, e.fcontrolfieldtype, e.fcontrolmode");
		sb.append(" from t_perm_usrgrprole a");
		sb.append(" inner join t_sec_usergroupstaff b on a.fusrgrpid = b.fusergroupid");
		sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = a.froleid");
		sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid");
		// 只取已启用的角色
		sb.append(" inner join t_perm_role kk on kk.fid = a.froleid and kk.fenable='1' ");
		sb.append(" where e.ffieldfrom = ? and e.fenable = ? ");

		/* 参数：字段来源，方案启用 */
		paramList.add("1");
		paramList.add("1");

		/* 筛选条件 */
		Set<Long> userIdSet = req.getUserIdSet();
		if (null != userIdSet && !userIdSet.isEmpty()){
			List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String userIdStr = String.join(",", userIdList);
			if (StringUtils.isNotEmpty(userIdStr)) {
				sb.append(" and b.fuserid in (").append(userIdStr).append(")");
			}
		}
		Set<String> appIdSet = req.getAppIdSet();
		if (null != appIdSet && !appIdSet.isEmpty()){
			String appIdSetStr = appIdSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
			if (StringUtils.isNotEmpty(appIdSetStr)) {
				sb.append(" and d.fappid in ('").append(appIdSetStr).append("')");
			}
		}
		Set<String> entityNumSet = req.getEntityNumSet();
		if (null != entityNumSet && !entityNumSet.isEmpty()){
			String entityNumSetStr = entityNumSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
			if (StringUtils.isNotEmpty(entityNumSetStr)) {
				sb.append(" and d.fentnum in ('").append(entityNumSetStr).append("')");
			}
		}
		Set<String> dimTypeSet = req.getDimTypeSet();
		if (null != dimTypeSet && !dimTypeSet.isEmpty()){
			String dimTypeSetStr = dimTypeSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
			if (StringUtils.isNotEmpty(dimTypeSetStr)) {
				sb.append(" and a.fdimtype in ('").append(dimTypeSetStr).append("')");
			}
		}
		Set<Long> dimIdSet = req.getDimIdSet();
		if (null != dimIdSet && !dimIdSet.isEmpty()){
			List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String dimIdListStr = String.join(",", dimIdList);
			if (StringUtils.isNotEmpty(dimIdListStr)) {
				sb.append(" and a.fdimid in (").append(dimIdListStr).append(")");
			}
		}

		return wrapUserDimFieldPermResultWithFieldType("PermRoleHelper.usrGrpComRoleFieldTypeFps", req, paramList, sb, entItemClassFieldMap);

	}

	/* 用户组-业务角色的字段权限/类型设置 */
	private static GetUserDimFieldPermResp usrGrpBizComRoleFieldTypeFps(GetUserDimFieldPermReq req, Map<String, Map<String, Set<String>>> entItemClassFieldMap) {

		// Schemes by field type reached through business roles of user groups, with the dimension
		// from t_perm_bizroleorg.
		List<Object> paramList = new ArrayList<>(4);
		StringBuilder sb = new StringBuilder();

		sb.append("select b.fuserid, d.fappid, d.fentnum, c.fdimtype, c.forgid fdimid, c.fisincludesuborg fincludesub, e.fcontrolfieldtype, e.fcontrolmode");
		sb.append(" from t_perm_usrgrpbizrole a");
		sb.append(" inner join t_sec_usergroupstaff b on a.fusrgrpid = b.fusergroupid");
		sb.append(" inner join t_perm_bizroleorg c on a.fbizroleid = c.fid");
		sb.append(" inner join t_perm_bizrolecomrole bcr on bcr.fid = a.fbizroleid");
		sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = bcr.froleid");
		sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid");
		// 只取已启用的角色
		sb.append(" inner join t_perm_role kk on kk.fid = bcr.froleid and kk.fenable='1' ");
		sb.append(" where e.ffieldfrom = ? and e.fenable = ? ");

		/* 参数：字段来源，方案启用 */
		paramList.add("1");
		paramList.add("1");

		/* 筛选条件 */
		/* 业务角色 */
		Long singleBizRoleId = req.getSingleBizRoleId();
		// Filled only in single-business-role mode for one user.
		if (null != singleBizRoleId && singleBizRoleId > 0) {
			sb.append(" and a.fbizroleid = ? ");
			paramList.add(singleBizRoleId);
		}

		Set<Long> userIdSet = req.getUserIdSet();
		if (null != userIdSet && !userIdSet.isEmpty()){
			List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String userIdStr = String.join(",", userIdList);
			if (StringUtils.isNotEmpty(userIdStr)) {
				sb.append(" and b.fuserid in (").append(userIdStr).append(")");
			}
		}
		Set<String> appIdSet = req.getAppIdSet();
		if (null != appIdSet && !appIdSet.isEmpty()){
			String appIdSetStr = appIdSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
			if (StringUtils.isNotEmpty(appIdSetStr)) {
				sb.append(" and d.fappid in ('").append(appIdSetStr).append("')");
			}
		}
		Set<String> entityNumSet = req.getEntityNumSet();
		if (null != entityNumSet && !entityNumSet.isEmpty()){
			String entityNumSetStr = entityNumSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
			if (StringUtils.isNotEmpty(entityNumSetStr)) {
				sb.append(" and d.fentnum in ('").append(entityNumSetStr).append("')");
			}
		}
		Set<String> dimTypeSet = req.getDimTypeSet();
		if (null != dimTypeSet && !dimTypeSet.isEmpty()){
			String dimTypeSetStr = dimTypeSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
			if (StringUtils.isNotEmpty(dimTypeSetStr)) {
				sb.append(" and c.fdimtype in ('").append(dimTypeSetStr).append("')");
			}
		}
		Set<Long> dimIdSet = req.getDimIdSet();
		if (null != dimIdSet && !dimIdSet.isEmpty()){
			List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String dimIdListStr = String.join(",", dimIdList);
			if (StringUtils.isNotEmpty(dimIdListStr)) {
				sb.append(" and c.forgid in (").append(dimIdListStr).append(")");
			}
		}

		return wrapUserDimFieldPermResultWithFieldType("PermRoleHelper.usrGrpBizComRoleFieldTypeFps", req, paramList, sb, entItemClassFieldMap);

	}

	/* 个人角色的字段权限/类型设置 */
	private static GetUserDimFieldPermResp userComRoleFieldTypeFps(GetUserDimFieldPermReq req, Map<String, Map<String, Set<String>>> entItemClassFieldMap) {

		// Schemes by field type reached through direct user roles, with the dimension from the
		// assignment row.
		List<Object> paramList = new ArrayList<>(4);
		StringBuilder sb = new StringBuilder();

		sb.append("select a.fuserid, d.fappid, d.fentnum, a.fdimtype, a.forgid fdimid, a.fisincludesuborg fincludesub, e.fcontrolfieldtype, e.fcontrolmode");
		sb.append(" from t_perm_userrole a");
		sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = a.froleid");
		sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid");
		// 只取已启用的角色
		sb.append(" inner join t_perm_role kk on kk.fid = a.froleid and kk.fenable='1' ");
		sb.append(" where e.ffieldfrom = ? and e.fenable = ? ");

		/* 参数：字段来源，方案启用 */
		paramList.add("1");
		paramList.add("1");

		/* 筛选条件 */
		Set<Long> userIdSet = req.getUserIdSet();
		if (null != userIdSet && !userIdSet.isEmpty()){
			List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String userIdStr = String.join(",", userIdList);
			if (StringUtils.isNotEmpty(userIdStr)) {
				sb.append(" and a.fuserid in (").append(userIdStr).append(")");
			}
		}
		Set<String> appIdSet = req.getAppIdSet();
		if (null != appIdSet && !appIdSet.isEmpty()){
			String appIdSetStr = appIdSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
			if (StringUtils.isNotEmpty(appIdSetStr)) {
				sb.append(" and d.fappid in ('").append(appIdSetStr).append("')");
			}
		}
		Set<String> entityNumSet = req.getEntityNumSet();
		if (null != entityNumSet && !entityNumSet.isEmpty()){
			String entityNumSetStr = entityNumSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
			if (StringUtils.isNotEmpty(entityNumSetStr)) {
				sb.append(" and d.fentnum in ('").append(entityNumSetStr).append("')");
			}
		}
		Set<String> dimTypeSet = req.getDimTypeSet();
		if (null != dimTypeSet && !dimTypeSet.isEmpty()){
			String dimTypeSetStr = dimTypeSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
			if (StringUtils.isNotEmpty(dimTypeSetStr)) {
				sb.append(" and a.fdimtype in ('").append(dimTypeSetStr).append("')");
			}
		}
		Set<Long> dimIdSet = req.getDimIdSet();
		if (null != dimIdSet && !dimIdSet.isEmpty()){
			List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String dimIdListStr = String.join(",", dimIdList);
			if (StringUtils.isNotEmpty(dimIdListStr)) {
				sb.append(" and a.forgid in (").append(dimIdListStr).append(")");
			}
		}

		return wrapUserDimFieldPermResultWithFieldType("PermRoleHelper.userComRoleFieldTypeFps", req, paramList, sb, entItemClassFieldMap);
	}

    /**
     * Schemes by field type reached through the user's own business roles; app ids, entity numbers
     * and dimension types are bound here as parameters, one placeholder each.
     */
    private static GetUserDimFieldPermResp userBizComRoleFieldTypeFps(GetUserDimFieldPermReq req, Map<String, Map<String, Set<String>>> entItemClassFieldMap){
        List<Object> paramList = new ArrayList<>(4);
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fuserid, d.fappid, d.fentnum, b.fdimtype, b.forgid fdimid, b.fisincludesuborg fincludesub, e.fcontrolfieldtype, e.fcontrolmode");
        sb.append(" from t_perm_userbizrole a");
        sb.append(" inner join t_perm_bizroleorg b on a.fbizroleid = b.fid");
        sb.append(" inner join t_perm_bizrolecomrole c on c.fid = a.fbizroleid");
        sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = c.froleid");
        sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid");
        sb.append(" inner join t_perm_role kk on kk.fid = c.froleid and kk.fenable='1' ");

        sb.append(" where e.ffieldfrom = ? and e.fenable = ? ");
        paramList.add("1");
        paramList.add("1");

        Long singleBizRoleId = req.getSingleBizRoleId();
        // Bound before the list filters, keeping parameter order equal to placeholder order.
        if(null != singleBizRoleId && singleBizRoleId > 0){
            sb.append(" and a.fbizroleid = ? ");
            paramList.add(singleBizRoleId);
        }
        Set<Long> userIdSet = req.getUserIdSet();
        if(null != userIdSet && !userIdSet.isEmpty()){
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            if(StringUtils.isNotEmpty(userIdStr)){
                sb.append(" and a.fuserid in (").append(userIdStr).append(")");
            }
        }
        Set<String> appIdSet = req.getAppIdSet();
        if(null != appIdSet && !appIdSet.isEmpty()){
            String appIdSetStr = String.join("','", appIdSet);
            if(StringUtils.isNotEmpty(appIdSetStr)){
                sb.append(" and d.fappid in (").append(String.join(",", Collections.nCopies(appIdSet.size(), "?"))).append(")");
                // App ids follow any business-role id in paramList, in the set's iteration order.
                paramList.addAll(appIdSet);
            }
        }
        Set<String> entityNumSet = req.getEntityNumSet();
        if(null != entityNumSet && !entityNumSet.isEmpty()){
            String entityNumSetStr = String.join("','", entityNumSet);
            if(StringUtils.isNotEmpty(entityNumSetStr)){
                sb.append(" and d.fentnum in (").append(String.join(",", Collections.nCopies(entityNumSet.size(), "?"))).append(")");
                // Entity numbers follow the app ids, again matching placeholder order.
                paramList.addAll(entityNumSet);
            }
        }
        Set<String> dimTypeSet = req.getDimTypeSet();
        if(null != dimTypeSet && !dimTypeSet.isEmpty()){
            String dimTypeSetStr = String.join("','", dimTypeSet);
            if(StringUtils.isNotEmpty(dimTypeSetStr)){
                sb.append(" and b.fdimtype in (").append(String.join(",", Collections.nCopies(dimTypeSet.size(), "?"))).append(")");
                // Dimension types are the last bound values; dimension ids below are written
                // inline.
                paramList.addAll(dimTypeSet);
            }
        }
        Set<Long> dimIdSet = req.getDimIdSet();
        if(null != dimIdSet && !dimIdSet.isEmpty()){
            List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdListStr = String.join(",", dimIdList);
            if(StringUtils.isNotEmpty(dimIdListStr)){
                sb.append(" and b.forgid in (").append(dimIdListStr).append(")");
            }
        }
        return wrapUserDimFieldPermResultWithFieldType("PermRoleHelper.userBizComRoleFieldTypeFps", req, paramList, sb, entItemClassFieldMap);
    }


    private static GetUserDimFieldPermResp wrapUserDimFieldPermResultWithFieldType(String algoKey,
                                                                                   GetUserDimFieldPermReq req,
                                                                                   List<Object> paramList,
                                                                                   StringBuilder sb,
                                                                                   Map<String, Map<String, Set<String>>> entItemClassFieldMap){
        // Any exception is logged and the empty response returned.
        GetUserDimFieldPermResp response = new GetUserDimFieldPermResp();
        try {
            Set<UserDimFieldPerm> udfpSet = null;
            UserDimFieldPerm one = null;
            Integer returnType = req.getReturnType();
            // The set exists only for returnType 1.
            if(Objects.equals(1, returnType)){
                udfpSet = new HashSet<>(8);
            }
            //实体标识
            Set<String> entityNumSet = req.getEntityNumSet();
            // ds is copied so a probe pass over the copy can decide whether to load
            // classifications without consuming the rows the main loop reads.
            try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.permission, sb.toString(),
                    paramList.toArray(new Object[paramList.size()])).distinct();
                 DataSet copy = ds.copy()) {
                String fappid, fentnum, fcontrolfieldtype;
                // 先用副本找到第一条有效记录，按需加载实体字段分类
                while (copy.hasNext()) {
                    // The probe reads the same columns as the main loop.
                    Row row = copy.next();
                    fappid = row.getString("fappid");
                    //实体标识
                    fentnum = row.getString("fentnum");
                    //字段权限类型
                    fcontrolfieldtype = row.getString("fcontrolfieldtype");

                    // Rows missing the field type, entity or app are skipped in both passes.
                    if(StringUtils.isEmpty(fcontrolfieldtype)
                            || StringUtils.isEmpty(fentnum)
                            || StringUtils.isEmpty(fappid)){
                        //过滤掉字段权限类型为空的记录
                        continue;
                    }

                    //取出实体字段所有classfiction分类
                    if(CollectionUtils.isEmpty(entItemClassFieldMap) && !CollectionUtils.isEmpty(entityNumSet)){
                        // Classifications are loaded at most once per call, on the first valid
                        // row, and only when the map is empty and entities were requested; putAll
                        // writes into the caller's map, which the other field-type tasks share.
                        entItemClassFieldMap.putAll(FormHelper.getEntityItemClassFieldMap(entityNumSet));
                    }
                    // The probe stops at the first valid row.
                    break;
                }

                while(ds.hasNext()){
                    Row row = ds.next();
                    fappid = row.getString("fappid");
                    //实体标识
                    fentnum = row.getString("fentnum");
                    //字段权限类型
                    fcontrolfieldtype = row.getString("fcontrolfieldtype");

                    if(StringUtils.isEmpty(fcontrolfieldtype)
                            || StringUtils.isEmpty(fentnum)
                            || StringUtils.isEmpty(fappid)){
                        //过滤掉字段权限类型为空的记录
                        continue;
                    }
                    //获取到字段分类下的所有字段
                    Map<String, Set<String>> entityItemClassFieldMap = entItemClassFieldMap.get(fentnum);
                    // A row whose entity or field type has no classification entry produces
                    // nothing.
                    if(null == entityItemClassFieldMap || entityItemClassFieldMap.isEmpty() || !entityItemClassFieldMap.containsKey(fcontrolfieldtype)){
                        continue;
                    }
                    Set<String> fieldNameSet = entityItemClassFieldMap.get(fcontrolfieldtype);
                    // An empty field set for the type also produces nothing.
                    if(CollectionUtils.isEmpty(fieldNameSet)){ continue; }

                    //用户标识
                    Long fuserid = row.getLong("fuserid");
                    //编码维度类型
                    String fdimtype = row.getString("fdimtype");
                    //编码维度标识
                    Long fdimid = row.getLong("fdimid");
                    //是否包含子节点
                    String fincludesub = row.getString("fincludesub");
                    // Only exactly "1" counts as include-sub.
                    Boolean includeSub = StringUtils.isNotEmpty(fincludesub) && Objects.equals("1", fincludesub) ? Boolean.TRUE : Boolean.FALSE;
                    //控制方式
                    String fcontrolmode = row.getString("fcontrolmode");

                    //遍历字段集合，生成响应结果集
                    for(String fieldName : fieldNameSet){
                        // Each row expands to one UserDimFieldPerm per field name; e.g. a type
                        // with fields f1 and f2 gives two objects that differ only in fieldName.
                        if(Objects.equals(1, returnType)){
                            //单列返回：[用户标识 - 应用标识 - 实体标识 - 字段标识 - 编码维度类型 - 编码维度标识 - 是否包括子节点 - 控制方式]
                            one = new UserDimFieldPerm();
                            one.setUserId(fuserid);
                            one.setAppId(fappid);
                            one.setEntityNumber(fentnum);
                            one.setDimType(fdimtype);
                            one.setDimId(fdimid);
                            one.setIncludeSub(includeSub);
                            one.setFieldName(fieldName);
                            one.setControlMode(fcontrolmode);

                            udfpSet.add(one);
                        }
                    }
                }

                if(Objects.equals(1, returnType)){
                    response.setUdfpSet(udfpSet);
                }
            }
        } catch (Exception e) {
            logger.warn("PermRoleHelper.wrapUserDimFieldPermResultWithFieldType error", e);
        }
        return response;
    }

    /**
     * 获取角色所绑定的角色权限ID映射
     * @param roleIdSet 角色ID集合
     * @return {roleId : perm_roleperm.id}
     */
    public static Map<String, String> getRoleIdRolePermIdMap(Set<String> roleIdSet){
        // Null or empty input returns an empty map without querying.
        if(null == roleIdSet || roleIdSet.isEmpty()){
            return new HashMap<>(1);
        }
        List<QFilter> qFilterList = new ArrayList<>(10);
        if(null != roleIdSet && !roleIdSet.isEmpty()){
            qFilterList.add(new QFilter("roleid", "in", roleIdSet));
        }
        // Reads perm_roleperm rows through QueryServiceHelper, keeping only id and roleid.
        DynamicObjectCollection doc = QueryServiceHelper.query("perm_roleperm",
                "id, roleid",
                qFilterList.toArray(new QFilter[qFilterList.size()]));
        if(CollectionUtils.isEmpty(doc)){ return new HashMap<>(1); }
        Map<String, String> map = new HashMap<>(doc.size());

        String rolepermId, roleid, exist;
        for(DynamicObject dyn : doc){
            rolepermId = dyn.getString("id");
            roleid = dyn.getString("roleid");
            
            //判断1个角色，是否只对应1个角色权限ID
            exist = map.get(roleid);
            // A role with two perm_roleperm rows makes the whole call fail with KDBizException,
            // since each role may map to only one roleperm id.
            if(StringUtils.isNotEmpty(exist)){
                throw new KDBizException("rolepermId is more than one.");
            }
            map.put(roleid, rolepermId);
        }
        return map;
    }

    public static Map<String, Set<ComRoleAdminGrp>> getAdmGrpSetMap(Set<String> roleIdOrNumberSet, String keyType){
        // Reads admin-group links of roles together with the admin group number, grouped by role
        // id or role number according to keyType.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select a.fid, a.fnumber, b.fid entryId, b.fadmingroupid ,b.fismodifiable, c.fnumber admGroupNum  ");
        sqlBuilder.append(" from t_perm_role a ");
        // Inner joins: roles without admin groups, and links whose admin group row is missing, are
        // not returned.
        sqlBuilder.append(" inner join t_perm_admingrouprole b on a.fid = b.froleid ");

        //关联管理数据组，取其编码
        sqlBuilder.append("  inner join t_perm_admingroup c on c.fid = b.fadmingroupid ");

        sqlBuilder.append(" where 1=1 ");
        // Null or empty input, or another keyType, adds no filter and reads the links of every
        // role; with an unknown keyType no branch below stores rows, so the map is empty.
        if(null != roleIdOrNumberSet && !roleIdOrNumberSet.isEmpty() && Objects.equals("id", keyType)){
            sqlBuilder.appendIn(" and a.fid", roleIdOrNumberSet.toArray());
        }
        if(null != roleIdOrNumberSet && !roleIdOrNumberSet.isEmpty() && Objects.equals("number", keyType)){
            sqlBuilder.appendIn(" and a.fnumber", roleIdOrNumberSet.toArray());
        }

        return DB.query(DBRoute.basedata, sqlBuilder, new ResultSetHandler<Map<String, Set<ComRoleAdminGrp>>>() {
            @Override
            public Map<String, Set<ComRoleAdminGrp>> handle(ResultSet rs) throws SQLException {
                Map<String, Set<ComRoleAdminGrp>> map = new HashMap<>(8);
                ComRoleAdminGrp one = null;
                while(rs.next()){
                    one = new ComRoleAdminGrp();
                    one.setEntryId(rs.getString("entryId"));
                    String roleId = rs.getString("fid");
                    one.setRoleId(roleId);
                    String roleNum = rs.getString("fnumber");
                    one.setRoleNumber(roleNum);
                    one.setAdminGroupId(rs.getString("fadmingroupid"));
                    one.setAdminGroupNumber(rs.getString("admGroupNum"));
                    one.setModifiable(rs.getBoolean("fismodifiable"));

                    // Only keyType id or number stores the row.
                    if(Objects.equals("id", keyType)){
                        map.computeIfAbsent(roleId, k -> new HashSet<>()).add(one);
                    }else if(Objects.equals("number", keyType)){
                        map.computeIfAbsent(roleNum, k -> new HashSet<>()).add(one);
                    }
                }
                return map;
            }
        });
    }


    /**
     * Function-permission rows of roles chosen by id or number, grouped under that key, then given
     * app numbers and permission-item numbers from two batch lookups.
     */
    public static Map<String, Set<ComRoleFuncPerm>> getRolePermSetMap(Set<String> roleIdOrNumberSet, String keyType){
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select a.fid, a.fnumber, b.fentryid, b.fbizappid, b.fentitytypeid, b.fpermitemid  ");
        sqlBuilder.append(" from t_perm_role a ");
        sqlBuilder.append(" inner join t_perm_rolepermdetial b on a.fid = b.froleid ");
        sqlBuilder.append(" where 1=1 ");
        if(null != roleIdOrNumberSet && !roleIdOrNumberSet.isEmpty() && Objects.equals("id", keyType)){
            sqlBuilder.appendIn(" and a.fid", roleIdOrNumberSet.toArray());
        }
        if(null != roleIdOrNumberSet && !roleIdOrNumberSet.isEmpty() && Objects.equals("number", keyType)){
            sqlBuilder.appendIn(" and a.fnumber", roleIdOrNumberSet.toArray());
        }
        // Filled inside the handler; the handler's own return value is discarded.
        Map<String, Set<ComRoleFuncPerm>> map = new HashMap<>(8);
        // Ids gathered during the scan so each lookup below runs once for all rows.
        Set<String> appIdSet = new HashSet<>(8);
        Set<String> permItemIdSet = new HashSet<>(8);
        DB.query(DBRoute.basedata, sqlBuilder, new ResultSetHandler<Map<String, Set<ComRoleFuncPerm>>>() {
            @Override
            public Map<String, Set<ComRoleFuncPerm>> handle(ResultSet rs) throws SQLException {
                ComRoleFuncPerm one = null;
                while(rs.next()){
                    one = new ComRoleFuncPerm();
                    String roleNum = rs.getString("fnumber");
                    one.setRoleNumber(roleNum);
                    one.setEntryId(rs.getString("fentryid"));
                    String fbizappid = rs.getString("fbizappid");
                    one.setAppId(fbizappid);
                    one.setEntityNumber(rs.getString("fentitytypeid"));
                    String fpermitemid = rs.getString("fpermitemid");
                    one.setPermItemId(fpermitemid);

                    if(Objects.equals("id", keyType)){
                        map.computeIfAbsent(rs.getString("fid"), k -> new HashSet<>()).add(one);
                    }else if(Objects.equals("number", keyType)){
                        map.computeIfAbsent(roleNum, k -> new HashSet<>()).add(one);
                    }
                    appIdSet.add(fbizappid);
                    permItemIdSet.add(fpermitemid);
                }
                return map;
            }
        });
        // No rows means nothing to enrich, so both lookups are skipped.
        if(null == map || map.isEmpty()){ return map; }
        Map<String, App> appMap = AppHelper.getAppMap(appIdSet);
        Map<String, kd.bos.permission.model.perm.PermItem> permItemMap = PermItemHelper.getPermItemMap(permItemIdSet);

        for(Map.Entry<String, Set<ComRoleFuncPerm>> one : map.entrySet()){
            Set<ComRoleFuncPerm> value = one.getValue();
            if(null == value || value.isEmpty()){ continue; }

            //补应用编码、权限项编码
            for(ComRoleFuncPerm funcPerm:value){
                String appId = funcPerm.getAppId();
                App app = appMap.get(appId);
                // An app or item missing from its lookup leaves that number unset.
                if(null != app){ funcPerm.setAppNumber(app.getAppNumber()); }

                String permItemId = funcPerm.getPermItemId();
                kd.bos.permission.model.perm.PermItem permItem = permItemMap.get(permItemId);
                if(null != permItem){ funcPerm.setPermItemNumber(permItem.getPermItemNumber()); }
            }
        }

        return map;
    }
}
