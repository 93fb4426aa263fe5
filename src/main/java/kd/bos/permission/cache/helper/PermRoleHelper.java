package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Role lookup helpers that query role users, role names and role application/entity mappings.
 */
@SdkInternal
public class PermRoleHelper {

    private static Log logger = LogFactory.getLog(PermRoleHelper.class);
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Perm_PermRoleHelper_Pool", 1);
    private static ThreadPool fieldPermPool = ThreadPools.newFixedThreadPool("Perm_PermRoleHelper_FieldPermPool", 4);

    /**
     * 获取有指定通用角色的业务角色绑定的用户id集合
     * @param roleIdSet 通用角色id集合
     * @return 用户id集合
     */
    public static Set<Long> getBusiRoleUserIdsByCommRoleIds(Set<String> roleIdSet) {
        if (CollectionUtils.isEmpty(roleIdSet)) {
            return new HashSet<>(1);
        }
        Object[] params = roleIdSet.toArray();

        StringBuilder sb = new StringBuilder();
        // Only direct user-to-business-role bindings are read. Business roles assigned through
        // user groups are not included here.
        sb.append("select a.fuserid");
        sb.append(" from t_perm_userbizrole a");
        sb.append(" inner join t_perm_bizrolecomrole b on a.fbizroleid = b.fid");
        sb.append(" where b.froleid in (").append(placeholders(params.length)).append(")");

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

    public static Set<Long> getBusiRoleEnableUserIdsByCommRoleIds(Set<String> roleIdSet) {
        if (CollectionUtils.isEmpty(roleIdSet)) {
            return new HashSet<>(1);
        }
        Object[] params = roleIdSet.toArray();

        StringBuilder sb = new StringBuilder();
        sb.append("select a.fuserid");
        sb.append(" from t_perm_userbizrole a");
        sb.append(" inner join t_perm_bizrolecomrole b on a.fbizroleid = b.fid");
        sb.append(" inner join t_sec_user c on c.fid = a.fuserid");
        sb.append(" where b.froleid in (").append(placeholders(params.length)).append(")");
        // fenable is compared as the string '1'. Users with any other value are excluded.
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

        Map<String, Object> commParam = new HashMap<>(8);
        commParam.put("queryType", "getUserIdSet");
        commParam.put("roleIdList", new ArrayList<>(roleIdSet));
        commParam.put("selectTSecUserGroupStaff", "1");
        commParam.put("selectTPermRole", "1");
        Map<String, Object> commRoleInfoMap = PermRoleHelper.getCommRoleInfoMap(commParam);

        if (CollectionUtils.isEmpty(commRoleInfoMap)) {
            return new HashSet<>(1);
        }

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

        Map<String, Set<Long>> enableUserIdMap = getEnableUserIdMap(roleIdSet);
        // Flattening drops which role each user came from. A user shared by several roles appears
        // once.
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
        // Compared with getUserIds, these extra flags request only enabled users and a per-role
        // map rather than one flat set.
        commParam.put("userEnable", "1");
        commParam.put("selectTSecUserGroupStaff", "1");
        commParam.put("selectTPermRole", "1");
        commParam.put("selectTSecUser", "1");
        Map<String, Object> commRoleInfoMap = PermRoleHelper.getCommRoleInfoMap(commParam);
        if (CollectionUtils.isEmpty(commRoleInfoMap)) {
            return new HashMap<>(1);
        }
        Map<String, Set<Long>> roleUserIdSetMap = (Map<String, Set<Long>>) commRoleInfoMap.get("roleUserIdSetMap");
        return CollectionUtils.isEmpty(roleUserIdSetMap) ? new HashMap<>(1) : roleUserIdSetMap;
    }

    /**
     * 获得该角色关联的用户
     * @param roleId 角色id
     * @return 用户列表
     */
    public static List<User> getUserList(String roleId, String langStr) {
        if (StringUtils.isEmpty(roleId)) {
            return new ArrayList<>(1);
        }
        try {
            Map<String, Set<Long>> roleUserIdSetMap = getRoleUserIdSetMap(Collections.singleton(roleId));
            // May be null when the role has no linked users. The value is passed on as it is.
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
        // Role ids with no linked user from any of the four sources never get a key. Callers must
        // expect get() to return null.
        final Map<String, Set<Long>> map = new HashMap<>(roleIdSet.size());
        Object[] params = roleIdSet.toArray();
        // The same placeholders and params are reused for all four queries, since each filters on
        // froleid with the same id set.
        String inClause = placeholders(params.length);

        StringBuilder sb = new StringBuilder();
        sb.append("select distinct froleid, fuserid");
        sb.append(" from t_perm_userrole where froleid in (").append(inClause).append(")");

        DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    // Results from all four sources merge into one set per role, so a user linked
                    // both directly and through a group appears once.
                    map.computeIfAbsent(rs.getString("froleid"), k -> new HashSet<>()).add(rs.getLong("fuserid"));
                }
                return null;
            }
        });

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
        sb.append("select a.fid, a.fnumber, a.fname aName, b.fname bName, a.fissystem ");
        sb.append(" from t_perm_role a");
        // A left join keeps roles that have no row for the requested locale. bName is then null,
        // and the default name is used below.
        sb.append(" left join t_perm_role_l b on a.fid = b.fid and b.flocaleid=?");
        sb.append(" where a.fid in (").append(placeholders(roleIdList.size())).append(")");

        // The locale placeholder comes before the IN list in the SQL, so langStr must stay at
        // index 0 and the role ids follow in list order.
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
                    map = new HashMap<>(2);
                    map.put("fnumber", fnumber);
                    // 当前语言的角色名称,取本地化的名称，如果为空，则取默认的字段值。
                    map.put("fname", StringUtils.isEmpty(bName) ? aName : bName);
                    // Only the string "1" counts as a system role. Null or any other value maps to
                    // FALSE.
                    map.put("fissystem", "1".equals(fissystem) ? Boolean.TRUE : Boolean.FALSE);

                    // Roles not found in t_perm_role are simply absent from the result. Missing
                    // ids are not reported.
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
        // Counts only direct rows in t_perm_userrole. Users linked through user groups or business
        // roles are not included, unlike getRoleUserIdSetMap.
        String sql = "select count(*) num from t_perm_userrole where froleid = ? ";

        Object[] params = new Object[1];
        params[0] = roleId;

        return DB.query(DBRoute.base, sql, params, new ResultSetHandler<Long>() {
            @Override
            public Long handle(ResultSet rs) throws Exception {
                // count(*) always returns one row. The 0L fallback only covers a driver returning
                // none.
                if (rs.next()) {
                    return rs.getLong("num");
                }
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
        Object[] params = roleIdSet.toArray();
        StringBuilder rolepermdetailSb = new StringBuilder();
        // All roles are merged into one app-to-entities map, so the result cannot tell which role
        // granted an entity.
        rolepermdetailSb.append("select distinct fbizappid, fentitytypeid from t_perm_rolepermdetial where froleid in (")
                .append(placeholders(params.length)).append(") ");

        return DB.query(DBRoute.base, rolepermdetailSb.toString(), params, new ResultSetHandler<Map<String, Set<String>>>() {
            @Override
            public Map<String, Set<String>> handle(ResultSet rs) throws Exception {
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
        List<QFilter> filterList = new ArrayList<>(10);
        // A null or empty set adds no filter, so every role's function permissions are read.
        if (null != roleIdSet && !roleIdSet.isEmpty()) {
            filterList.add(new QFilter("role", "in", roleIdSet));
        }

        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "PermRoleHelper.getRoleAppEntIdSetMap", "perm_rolefuncperm",
                "role_id, bizapp_id, entity_id",
                filterList.toArray(filterList.toArray(new QFilter[filterList.size()])), "");

        // try-with-resources closes the DataSet even if row processing throws.
        try (DataSet ds = dataSet) {
            Map<String, Map<String, Set<String>>> map = new HashMap<>(8);
            while (ds.hasNext()) {
                Row row = ds.next();

                String role_id = row.getString("role_id");
                String bizapp_id = row.getString("bizapp_id");
                String entity_id = row.getString("entity_id");
                // Rows with any empty key are skipped, so partial records never create empty app
                // or role entries.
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
        if (CollectionUtils.isEmpty(roleIdSet)) {
            return new HashMap<>(0);
        }
        Map<String, Map<String, Set<String>>> result = new HashMap<>(8);
        Map<String, Set<ComRoleFuncPerm>> roleIdPermSetMap = getRolePermSetMap(roleIdSet, "id");

        for (String roleId : roleIdSet) {
            Set<ComRoleFuncPerm> comRoleFuncPerms = roleIdPermSetMap.get(roleId);
            // Every requested role with no permission set still gets an empty map entry. A
            // non-null but empty set adds no entry for that role.
            if (null == comRoleFuncPerms) {
                result.put(roleId, new HashMap<>(1));
                continue;
            }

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
            int size = roleIdSet.size();
            int m = SqlUtil.getBatchCount(PermHelperConst.CONST_200, size);

            // The latch is sized to m, so averageAssign must return exactly m lists. Fewer
            // submitted tasks would leave await below blocked for good.
            CountDownLatch countDownLatch = new CountDownLatch(m);
            List<Future<Map<Object, DynamicObject>>> futureList = new LinkedList<>();
            List<String> idList = new ArrayList<>(roleIdSet);

            List<List<String>> listAvg = ListUtil.averageAssign(idList, m);
            for (int i = 0; i < listAvg.size(); i++) {
                List<String> idSchemes = listAvg.get(i);
                // The pool has a single thread, so the batches run one after another, not in
                // parallel.
                Future<Map<Object, DynamicObject>> oneList = pool.submit(new Callable<Map<Object, DynamicObject>>() {
                    @Override
                    public Map<Object, DynamicObject> call() throws Exception {
                        try {
                            QFilter uFilter = new QFilter("id", "in", idSchemes);
                            return BusinessDataServiceHelper.loadFromCache(
                                    "perm_role", "name, number", new QFilter[]{uFilter});
                        } catch (Exception e) {
                            logger.warn("UserHelper.getUserDynMap.call error.", e);
                            throw new KDBizException(new ErrorCode("0", "UserHelper.getUserDynMap.call error."));
                        } finally {
                            if (null != countDownLatch) {
                                // Counting down in finally releases the waiting thread even when a
                                // batch fails. Without it, one failed load would hang await
                                // forever.
                                countDownLatch.countDown();
                            }
                        }
                    }
                });
                futureList.add(oneList);
            }
            // 主线程等待所有线程池执行完毕
            countDownLatch.await();
            Map<Object, DynamicObject> map = new HashMap<>(size);
            for (Future<Map<Object, DynamicObject>> listFuture : futureList) {
                // A failed batch rethrows here as an ExecutionException. The outer catch then
                // returns an empty map, dropping the batches that did succeed.
                Map<Object, DynamicObject> part = listFuture.get();
                map.putAll(part);
            }
            return map;
        } catch (Exception e) {
            logger.warn("UserHelper.getUserDynMap error", e);
            return new HashMap<>(1);
        }
    }

    /**
     * Builds the IN-list placeholders, e.g. count 3 gives "?,?,?". A count of 0 gives an empty
     * string and so "in ()", which is invalid SQL; every caller returns early on an empty input
     * before reaching this.
     */
    private static String placeholders(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }
}
