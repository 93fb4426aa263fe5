/*
 * Reads rows of t_perm_userrole, each tying a role and a user to a dimension id (forgid) of a
 * dimension type, with a sub-org flag and start and end times. Most list-returning methods go
 * through getByDimAndOther, which builds SQL clause by clause, binds role ids and the dimension
 * type as parameters, inlines numeric ids, and maps each row into a PermUserRole. Grouping
 * wrappers then key those rows by org id, by user id, or by org id plus sub-org flag. Other
 * methods run narrower queries for id sets, counts, a role's assigned dimensions or users, and
 * string keys; one loads the perm_userrole_multype entity through BusinessDataServiceHelper. The
 * class keeps no state, and each DataSet opened here is closed in a finally block.
 */
package kd.bos.permission.cache.helper;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 方法说明：操作用户分布关系Helper类
 */
@SdkInternal
public class OrgUserHelper {

    /**
     * 分组查询关系
     *
     * @param roleId
     * @param dimType
     * @return key: forgid_isincludesub; value: List<PermUserRole>
     */
    @Deprecated
    public static Map<String, List<PermUserRole>> getOrgUserMapByRoleAndDim(String roleId, String dimType) {
        // Passing null for the sub-org list and the user list makes getByDimAndOther fall back to
        // fisincludesuborg in ('0','1') and fuserid > 0.
        List<PermUserRole> list = getByRoleAndDim(roleId, null, null, null, dimType);
        if (CollectionUtils.isEmpty(list)) {
            return new HashMap<>(1);
        }
        // The key joins org id and flag, so org 100 with flag "1" becomes "100_1"; rows for the
        // same org with flags 0 and 1 land in separate groups.
        return list.stream().collect(Collectors.groupingBy(x -> x.getForgid() + "_" + x.getFisincludesuborg()));
    }

    /**
     * 分组查询关系
     *
     * @param roleId
     * @param dimType
     * @return value: List<PermUserRole>
     */
    public static Map<Long, List<PermUserRole>> getOrgUserMapByRoleAndDim(String roleId, List<Long> dimIdList,String dimType) {
        // A null or empty dimIdList adds no forgid filter, so every dimension id of the type is
        // returned.
        List<PermUserRole> list = getByRoleAndDim(roleId, null, null, dimIdList, dimType);
        if (CollectionUtils.isEmpty(list)) {
            return new HashMap<>(1);
        }
        // Unlike the deprecated overload, this one groups by org id alone, so rows with flag 0 and
        // flag 1 for one org share a list.
        return list.stream().collect(Collectors.groupingBy(PermUserRole::getForgid));
    }

    /**
     * 获取所有的维度Id
     * 
     * @param roleId
     * @param dimIdList
     * @param dimType
     * @return
     */
    public static Set<Long> getDimIdSet(String roleId, List<Long> dimIdList, String dimType) {
        // LinkedHashSet drops repeated org ids, which appear once per matching user and role, and
        // keeps first-seen order.
        Set<Long> resultSet = new LinkedHashSet<Long>(8);
        StringBuilder sql = new StringBuilder("select a.forgid");
        sql.append(" from t_perm_userrole a");
        // For an org dimension, the inner joins drop rows whose user or org no longer exists in
        // t_sec_user or t_org_org.
        boolean isOrgDim = IsoDimHelper.checkOrgDim(dimType);
        if (isOrgDim) {
            sql.append(" inner join t_sec_user b on a.fuserid = b.fid ");
            sql.append(" inner join t_org_org c on a.forgid = c.fid ");
        } 
        sql.append(" where 1=1 ");
        List<Object> paramList = new ArrayList<>(8);
        // An empty or null roleId becomes null, so the next branch applies the any-non-empty-role
        // filter instead of an IN clause.
        List<String> roleIdList = StringUtils.isEmpty(roleId) ? null : Collections.singletonList(roleId);
        if (CollectionUtils.isEmpty(roleIdList)) {
            sql.append(" and a.froleid > ' ' ");// 除空值以外的所有值.
        } else {
            sql.append(" and a.froleid in (").append(placeholders(roleIdList, paramList)).append(")");
        }
        if (StringUtils.isNotEmpty(dimType)) {
            sql.append(" and a.fdimtype = ?");
            paramList.add(dimType);
        }
        // Only rows flagged '0' or '1' count. The fuserid > 0 filter skips rows without a real
        // user.
        sql.append(" and a.fisincludesuborg in('0','1')");
        sql.append(" and a.fuserid > 0");
        // Dimension ids are inlined as numbers rather than bound, so paramList holds only the role
        // id and dimType strings.
        if (!CollectionUtils.isEmpty(dimIdList)) {
            List<String> dimIds = dimIdList.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdStr = String.join(",", dimIds);
            if (StringUtils.isNotEmpty(dimIdStr)) {
                sql.append(" and a.forgid in (").append(dimIdStr).append(")");
            }
        }
        // Every value placed in paramList here is a String (role ids through placeholders, plus
        // dimType), so converting to String[] matches the parameter order of the appended '?'
        // marks.
        String[] params = paramList.toArray(new String[paramList.size()]);
        DataSet urDs = DB.queryDataSet(OrgUserHelper.class.getName(), DBRoute.basedata, sql.toString(), params);
        try {
            while (urDs.hasNext()) {
                Row rs = urDs.next();
                resultSet.add(rs.getLong("forgid"));
            }
        } finally {
            if (urDs != null) {
                urDs.close();
            }
        }
        return resultSet;
    }

    /**
     * 分组查询用户维度
     *
     * @param roleId
     * @param dimType
     * @return value:List<PermUserRole>
     */
    @Deprecated
    public static Map<Long, List<PermUserRole>> getUserOrgMapByRoleAndDim(String roleId, String dimType) {
        // Same query as the deprecated org grouping, but keyed by user id, so each list holds one
        // user's rows across orgs and roles.
        List<PermUserRole> list = getByRoleAndDim(roleId, null, null, null, dimType);
        if (CollectionUtils.isEmpty(list)) {
            return new HashMap<>(1);
        }
        return list.stream().collect(Collectors.groupingBy(x -> x.getFuserid()));
    }

    /**
     * 分组查询用户维度
     * 
     * @param roleId
     * @param dimType
     * @param userIdList
     * @return value:List<PermUserRole>
     */
    public static Map<Long, List<PermUserRole>> getUserOrgMapByRoleAndDim(String roleId, List<Long> userIdList,String dimType) {
        // A non-empty userIdList narrows the query to those users; an empty one falls back to all
        // users with id above zero.
        List<PermUserRole> list = getByRoleAndDim(roleId, null, userIdList, null, dimType);
        if (CollectionUtils.isEmpty(list)) {
            return new HashMap<>(1);
        }
        return list.stream().collect(Collectors.groupingBy(x -> x.getFuserid()));
   
    }

    /**
     * 获取所有的userId
     * 
     * @param roleId
     * @param userIdList
     * @param dimType
     * @return
     */
    public static Set<Long> getUserIdSet(String roleId, List<Long> userIdList, String dimType) {
        // Collects each distinct user id that matches, in first-seen order.
        Set<Long> resultSet = new LinkedHashSet<Long>(8);
        StringBuilder sql = new StringBuilder("select a.fuserid");
        sql.append(" from t_perm_userrole a");
        boolean isOrgDim = IsoDimHelper.checkOrgDim(dimType);
        if (isOrgDim) {
            // 用户、组织必须存在
            sql.append(" inner join t_sec_user b on a.fuserid = b.fid ");
            sql.append(" inner join t_org_org c on a.forgid = c.fid ");
        } 
        sql.append(" where 1=1 ");
        List<Object> paramList = new ArrayList<>(8);
        List<String> roleIdList = StringUtils.isEmpty(roleId) ? null : Collections.singletonList(roleId);
        if (CollectionUtils.isEmpty(roleIdList)) {
            sql.append(" and a.froleid > ' ' ");// 除空值以外的所有值.
        } else {
            sql.append(" and a.froleid in (").append(placeholders(roleIdList, paramList)).append(")");// 角色Id
        }
        if (StringUtils.isNotEmpty(dimType)) {
            sql.append(" and a.fdimtype = ?");
            paramList.add(dimType);
        }
        sql.append(" and a.fisincludesuborg in('0','1')");
        // A non-empty user list replaces the fuserid > 0 filter; the ids are inlined as
        // comma-separated numbers, e.g. [5, 7] gives "a.fuserid in (5,7)".
        if (!CollectionUtils.isEmpty(userIdList)) {
            List<String> collect = userIdList.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", collect);
            sql.append(" and a.fuserid in (").append(userIdStr).append(")");
        } else {
            sql.append(" and a.fuserid > 0");
        }
        
        // paramList holds only strings here, so the String[] copy lines up with the '?' marks in
        // the order they were appended.
        String[] params = paramList.toArray(new String[paramList.size()]);
        DataSet urDs = DB.queryDataSet(OrgUserHelper.class.getName(), DBRoute.basedata, sql.toString(), params);
        try {
            while (urDs.hasNext()) {
                Row rs = urDs.next();
                resultSet.add(rs.getLong("fuserid"));
            }
        } finally {
            if (urDs != null) {
                urDs.close();
            }
        }
        return resultSet;
    }

    /**
     * 简单查询方法，支持多条件查询
     * 
     * @param roleIdList
     * @param includeSubList
     * @param userIdList
     * @param dimIdList
     * @param dimType
     * @return
     */
    public static List<PermUserRole> getByDimAndOther(List<String> roleIdList, List<String> includeSubList, 
            List<Long> userIdList, List<Long> dimIdList, String dimType) {
        // The dimension type decides whether the user and org existence joins are added. Every
        // list query in this class that filters by a single dimension type comes through here.
        boolean isOrgDim = IsoDimHelper.checkOrgDim(dimType);
        StringBuilder sql = new StringBuilder(
                "select a.froleid, a.fdimtype, a.fisincludesuborg, a.fuserid, a.forgid, a.fstarttime, a.fendtime, a.fid ");
        sql.append(" from t_perm_userrole a");
        if (isOrgDim) {
            // 用户、组织必须存在
            sql.append(" inner join t_sec_user b on a.fuserid = b.fid ");
            sql.append(" inner join t_org_org c on a.forgid = c.fid ");
        } 
        sql.append(" where 1=1 ");
        List<Object> paramList = new ArrayList<>(8);
        // Each empty or null filter list falls back to a permissive condition rather than being
        // dropped, so the WHERE clause always restricts role, sub-org flag and user.
        if (CollectionUtils.isEmpty(roleIdList)) {
            sql.append(" and a.froleid > ' ' ");// 除空值以外的所有值.
        } else {
            sql.append(" and a.froleid in (").append(placeholders(roleIdList, paramList)).append(")");// 角色Id
        }
        if (StringUtils.isNotEmpty(dimType)) {
            sql.append(" and a.fdimtype = ?");
            paramList.add(dimType);
        }
        // Callers may pass any mix of '0' and '1', each bound as its own placeholder.
        if (CollectionUtils.isEmpty(includeSubList)) {
            sql.append(" and a.fisincludesuborg in('0','1')");
        } else {
            sql.append(" and a.fisincludesuborg in (").append(placeholders(includeSubList, paramList)).append(")");// 是否含下级
        }
        if (!CollectionUtils.isEmpty(userIdList)) {
            List<String> collect = userIdList.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", collect);
            sql.append(" and a.fuserid in (").append(userIdStr).append(")");
        } else {
            sql.append(" and a.fuserid > 0");
        }
        // Unlike the other filters, an empty dimension id list adds no condition at all.
        if (!CollectionUtils.isEmpty(dimIdList)) {
            List<String> dimIds = dimIdList.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdStr = String.join(",", dimIds);
            sql.append(" and a.forgid in (").append(dimIdStr).append(")");
        }
        // Parameters are appended in clause order (roles, dimType, sub-org flags), which must
        // match the order of the '?' marks built above.
        String[] params = paramList.toArray(new String[paramList.size()]);
        DataSet urDs = DB.queryDataSet(OrgUserHelper.class.getName(), DBRoute.basedata, sql.toString(), params);
        // The list is built and returned inside try, so the DataSet is closed in finally even when
        // a row fails to map.
        try {
            List<PermUserRole> list = new ArrayList<PermUserRole>(32);
            PermUserRole one = null;
            while (urDs.hasNext()) {
                Row rs = urDs.next();
                one = new PermUserRole();
                one.setFroleid(rs.getString("froleid"));
                one.setFdimtype(rs.getString("fdimtype"));
                one.setFisincludesuborg(rs.getString("fisincludesuborg"));
                one.setFuserid(rs.getLong("fuserid"));
                one.setForgid(rs.getLong("forgid"));
                // Start and end times are read as dates; row values are copied field by field into
                // a fresh PermUserRole per row.
                one.setFstarttime(rs.getDate("fstarttime"));
                one.setFendtime(rs.getDate("fendtime"));
                one.setFid(rs.getString("fid"));
                list.add(one);
            }
            return list;
        } finally {
            if (urDs != null) {
                urDs.close();
            }
        }
    }

    /**
     * 简单的批量查询方法，多条件
     *
     * @param roleIdSet
     *            角色ID集合
     * @param includeSubSet
     *            是否含下级
     * @param userIdSet
     *            用户ID集合
     * @param dimIdSet
     *            维度id集合
     * @param dimTypeSet
     *            维度类型集合
     * @param roleAssignUser
     *            true时按角色查询,否则按用户查询
     * @return
     */
    public static List<PermUserRole> getPURList(Set<String> roleIdSet, Set<String> includeSubSet, Set<Long> userIdSet, Set<Long> dimIdSet, Set<String> dimTypeSet, boolean roleAssignUser) {
        // Combines one mandatory filter with an OR group of optional filters. roleAssignUser picks
        // whether roles or users form the mandatory part, and the other side may join the OR
        // group.
        StringBuilder sql = new StringBuilder("select a.froleid, a.fdimtype, a.fisincludesuborg, a.fuserid, a.forgid, a.fstarttime, a.fendtime, a.fid ");
        sql.append(" from t_perm_userrole a");
        // The OR group starts as "and (" and each optional filter appends "... or". If nothing is
        // appended the buffer still ends with '(' and is discarded below.
        StringBuilder whereStr = new StringBuilder("and (");
        List<Object> paramList = new ArrayList<>(8);
        List<Object> whereParamList = new ArrayList<>(8);
        // When assigning by role, role ids go to paramList first, because the role IN clause sits
        // before the OR group in the SQL.
        if (roleAssignUser) {
            sql.append(" where a.froleid in (").append(placeholders(roleIdSet, paramList)).append(") ");

            if (userIdSet != null && !userIdSet.isEmpty()) {
                List<String> collect = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
                String userIdStr = String.join(",", collect);
                whereStr.append(" a.fuserid in (").append(userIdStr).append(") or");
            }

        } else {
            // When assigning by user, the user ids are inlined as numbers into the mandatory WHERE
            // clause.
            List<String> collect = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", collect);
            sql.append(" where a.fuserid in (").append(userIdStr).append(") ");

            // Role ids in the OR group are bound into whereParamList, which is appended to
            // paramList only if the group is kept.
            if (roleIdSet != null && !roleIdSet.isEmpty()) {
                whereStr.append(" a.froleid in (").append(placeholders(roleIdSet, whereParamList)).append(") or");// 角色Id
            }
        }

        // Each optional filter adds its own IN list, joined by OR, so a row matching any one of
        // them passes the group.
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            whereStr.append(" a.fdimtype in (").append(placeholders(dimTypeSet, whereParamList)).append(") or");
        }
        if (null != includeSubSet && !includeSubSet.isEmpty()) {
            whereStr.append(" a.fisincludesuborg in (").append(placeholders(includeSubSet, whereParamList)).append(") or");
        }

        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            List<String> dimIds = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdStr = String.join(",", dimIds);
            whereStr.append(" a.forgid in (").append(dimIdStr).append(") or");
        }

        // If the buffer still ends with '(', no optional filter was added and the group is skipped
        // entirely.
        if(!Objects.equals('(',whereStr.charAt( whereStr.length() - 1) )){
            // Deleting the last two characters removes the trailing "or" before closing, e.g. "and
            // ( a.fdimtype in (?) or a.forgid in (1,2) or" becomes "and ( a.fdimtype in (?) or
            // a.forgid in (1,2) )".
            whereStr.deleteCharAt(whereStr.length() - 1).deleteCharAt(whereStr.length() - 1).append(')');
            sql.append(whereStr);
            // The group's parameters are appended after the mandatory ones, matching their
            // position in the SQL.
            paramList.addAll(whereParamList);
        }

        // Parameters are passed as Object[] here, since every bound value is still a String.
        DataSet urDs = DB.queryDataSet(OrgUserHelper.class.getName(), DBRoute.basedata, sql.toString(), paramList.toArray());
        try {
            List<PermUserRole> list = new ArrayList<PermUserRole>(32);
            PermUserRole one = null;
            while (urDs.hasNext()) {
                Row rs = urDs.next();
                one = new PermUserRole();
                one.setFroleid(rs.getString("froleid"));
                one.setFdimtype(rs.getString("fdimtype"));
                one.setFisincludesuborg(rs.getString("fisincludesuborg"));
                one.setFuserid(rs.getLong("fuserid"));
                one.setForgid(rs.getLong("forgid"));
                one.setFstarttime(rs.getDate("fstarttime"));
                one.setFendtime(rs.getDate("fendtime"));
                one.setFid(rs.getString("fid"));
                list.add(one);
            }
            return list;
        } finally {
            if (urDs != null) {
                urDs.close();
            }
        }
    }

    /**
     * 批量查询多类别用户角色分布关系数据
     *
     * @param roleIdSet
     * @param includeSubSet
     * @param userIdSet
     * @param dimIdSet
     * @param dimTypeSet
     * @return
     */
    public static Map<String, List<DynamicObject>> getByDimAndOtherMap(Set<String> roleIdSet, Set<String> includeSubSet, Set<Long> userIdSet, Set<Long> dimIdSet, Set<String> dimTypeSet) {
        // Builds ORM filters instead of raw SQL, using entity field names such as role, user and
        // itemclass.
        List<QFilter> qfilterList = new ArrayList<>(8);
        // As in the SQL queries, empty filters become permissive conditions: role > ' ',
        // includesuborg in 0/1, and user and itemclass > 0. The dimension type filter is simply
        // omitted.
        if (CollectionUtils.isEmpty(roleIdSet)) {
            qfilterList.add(new QFilter("role", ">", " ")); // 除空值以外的所有值.
        } else {
            qfilterList.add(new QFilter("role", "in", roleIdSet));
        }
        if (!CollectionUtils.isEmpty(dimTypeSet)) {
            qfilterList.add(new QFilter("itemclasstypefield", "in", dimTypeSet));
        }
        if (CollectionUtils.isEmpty(includeSubSet)) {
            qfilterList.add(new QFilter("includesuborg", "in", Sets.newHashSet("0", "1")));
        } else {
            qfilterList.add(new QFilter("includesuborg", "in", includeSubSet));
        }
        if (CollectionUtils.isEmpty(userIdSet)) {
            qfilterList.add(new QFilter("user", ">", 0));// 大于0的值
        } else {
            qfilterList.add(new QFilter("user", "in", userIdSet));
        }
        if (CollectionUtils.isEmpty(dimIdSet)) {
            qfilterList.add(new QFilter("itemclass", ">", 0));// 大于0的值
        } else {
            qfilterList.add(new QFilter("itemclass", "in", dimIdSet));
        }

        // The field list names what load fills on each DynamicObject, including source, audit and
        // bizroleid fields beyond the PermUserRole columns.
        StringBuilder selectedField = new StringBuilder();
        selectedField.append("id").append(",");
        selectedField.append("role").append(",");
        selectedField.append("user").append(",");
        selectedField.append("itemclass").append(",");
        selectedField.append("itemclasstypefield").append(",");
        selectedField.append("includesuborg").append(",");
        selectedField.append("starttime").append(",");
        selectedField.append("endtime").append(",");
        selectedField.append("source").append(",");
        selectedField.append("fromtypedesc").append(",");
        selectedField.append("creator").append(",");
        selectedField.append("createtime").append(",");
        selectedField.append("modifier").append(",");
        selectedField.append("modifytime").append(",");
        selectedField.append("bizroleid").append(",");
        // A null or empty result returns a new empty map, so callers never get null.
        DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_userrole_multype", selectedField.toString(), qfilterList.toArray(new QFilter[0]));
        if (null == arrDObj || 0 == arrDObj.length) {
            return new HashMap<>(1);
        }
        Map<String, List<DynamicObject>> map = new HashMap<String, List<DynamicObject>>(arrDObj.length);
        StringBuilder key = null;
        List<DynamicObject> vList = null;
        // Rows are grouped under "role@@user@@itemclass@@type", e.g. "r1@@5@@100@@bos_org". Rows
        // that differ only in sub-org flag or time range share a list.
        for (DynamicObject dobj : arrDObj) {
            key = new StringBuilder();
            // The key reads the role_id, user_id and itemclass_id properties, so it uses the
            // referenced ids rather than the loaded objects.
            key.append(dobj.get("role_id")).append("@@");
            key.append(dobj.get("user_id")).append("@@");
            key.append(dobj.get("itemclass_id")).append("@@");
            key.append(dobj.get("itemclasstypefield"));
            vList = map.get(key.toString());
            if (CollectionUtils.isEmpty(vList)) {
                vList = new ArrayList<>(8);
                vList.add(dobj);
                map.put(key.toString(), vList);
            } else {
                vList.add(dobj);
            }
        }
        return map;
    }

    /**
     * 按照指定参数，获取用户角色分布关系实体.
     * 
     * @param roleId
     *            角色Id,可为空
     * @param includeSubList
     *            是否包含下级，可以为0与1的多种组合
     * @param userIdList
     *            可以为多个用户
     * @param dimIdList
     *            可为空
     * @param dimType
     *            有且仅有一个维度类型
     * @return
     */
    public static List<PermUserRole> getByRoleAndDim(String roleId, List<String> includeSubList, List<Long> userIdList, List<Long> dimIdList, String dimType) {
        // Wraps a single role id as a one-element list; an empty roleId means no role restriction.
        List<String> roleIdList = StringUtils.isEmpty(roleId) ? null : Collections.singletonList(roleId);
        return getByDimAndOther(roleIdList, includeSubList, userIdList, dimIdList, dimType);
    }

    /**
     * 分组查询:根据用户及页面使用的维度类型查询,并分组.
     * 
     * @param userId
     * @param dimType
     * @return key: forgid_isincludesub; value: List<PermUserRole>
     */
    @Deprecated
    public static Map<String, List<PermUserRole>> getOrgRoleMapByRoleAndDim(Long userId, String dimType) {
        // Fixes the user and returns that user's rows grouped by org id and sub-org flag, e.g.
        // "100_0".
        List<PermUserRole> list = getByUserAndDim(userId, null, dimType);
        if (CollectionUtils.isEmpty(list)) {
            return new HashMap<>(1);
        }
        // Org 100 granted with both flag 0 and flag 1 produces two keys, "100_0" and "100_1".
        return list.stream().collect(Collectors.groupingBy(x -> x.getForgid() + "_" + x.getFisincludesuborg()));

    }

    /**
     * 分组查询:根据用户及页面使用的维度类型查询,并分组.
     * 
     * @param userId
     * @param dimIdList
     *            可为空
     * @param dimType
     * @return
     */
    public static Map<Long, List<PermUserRole>> getOrgRoleMapByRoleAndDim(Long userId, List<Long> dimIdList, String dimType) {
        // Groups one user's rows by org id only, merging both sub-org flags into one list.
        List<PermUserRole> list = getByUserAndDim(userId, dimIdList, dimType);
        if (CollectionUtils.isEmpty(list)) {
            return new HashMap<>(1);
        }
        return list.stream().collect(Collectors.groupingBy(PermUserRole::getForgid));
    }

    /**
     * 根据用户及页面使用的维度类型查询用户角色分布关系
     * 
     * @param userId
     * @param dimIdList
     *            可为空
     * @param dimType
     * @return
     */
    public static List<PermUserRole> getByUserAndDim(Long userId, List<Long> dimIdList, String dimType) {
        // A single user id always fills the user filter, so the fuserid > 0 fallback is not used.
        // A null userId would be inlined as the text "null".
        return getByDimAndOther(null, null, Collections.singletonList(userId), dimIdList, dimType);
    }

    /**
     * 获取该角色下的用户数
     *
     * @param roleId
     * @param dimType
     * @return
     */
    public static Long getCountByRoleId(String roleId, String dimType) {
        // Counts rows, not distinct users, so a user assigned to one role in several orgs is
        // counted once per row.
        return getCountById(roleId, dimType, "froleid");
    }

    /**
     * 获取该用户下的角色数
     *
     * @param userId
     * @param dimType
     * @return
     */
    public static Long getCountByUserId(Long userId, String dimType) {
        // Counts assignment rows for the user, so one role granted in several orgs adds one per
        // row.
        return getCountById(userId, dimType, "fuserid");
    }

    /**
     * queryFieldKey is appended into the SQL as a column name, not bound; the two callers pass
     * only "froleid" or "fuserid".
     */
    private static Long getCountById(Object id, String dimType, String queryFieldKey) {
        // Unlike the list queries, this one has no joins and no sub-org or user filters; it runs
        // on DBRoute.base.
        StringBuilder sql = new StringBuilder("select count(*) num from t_perm_userrole where ").append(queryFieldKey).append(" = ? ");
        List<Object> paramList = new ArrayList<>(2);
        paramList.add(id);
        if (StringUtils.isNotEmpty(dimType)) {
            sql.append(" and fdimtype = ? ");
            paramList.add(dimType);
        }
        Object[] params = paramList.toArray(new Object[paramList.size()]);
        return DB.query(DBRoute.base, sql.toString(), params, new ResultSetHandler<Long>() {

            @Override
            public Long handle(ResultSet rs) throws Exception {
                // count(*) yields one row; the 0L branch covers a result with no rows.
                if (rs.next()) {
                    return rs.getLong("num");
                }
                return 0L;
            }
        });
    }


    /**
     * 获取指定角色Id对应的已分配维度
     *
     * @param roleId
     * @param dimType
     *            不存在或不支持的维度将用默认值
     * @return key-dimTypeId; value-dimIdSet;
     */
    public static Map<String, Set<Long>> getRoleAssignDim(String roleId,
        String dimType) {
        // LinkedHashMap keeps dimension types in the order their first row is read.
        Map<String, Set<Long>> result = new LinkedHashMap<String, Set<Long>>(10);
        // An empty roleId returns the empty map rather than null.
        if (StringUtils.isEmpty(roleId)) {
            return result;// 为空值时，从不允许为null
        }
        // For an org dimension, the join drops rows whose org id is missing from t_org_org.
        boolean isOrgDim = IsoDimHelper.checkOrgDim(dimType);
        // The filter binds the second element of the getSuitableDimType result, not the dimType
        // passed in, though it is applied only when dimType is non-empty.
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
        List<Object> paramList = new ArrayList<>(8);
        paramList.add(roleId);
        StringBuilder sql = new StringBuilder("select a.fdimtype,a.forgid from t_perm_userrole a ");
        if (isOrgDim) {
            sql.append(" inner join t_org_org b on a.forgid = b.fid ");
        }
        sql.append(" where a.froleid = ? ");
        if (StringUtils.isNotEmpty(dimType)) {
            sql.append(" and a.fdimtype = ? ");
            paramList.add(suitableDimType[1]);
        }
        // The query orders by org id, and distinct removes repeated (type, org) pairs that come
        // from several users.
        sql.append(" order by a.forgid asc ");
        Object[] params = paramList.toArray();
        DataSet dataSet = DB.queryDataSet(OrgUserHelper.class.getName(),
            DBRoute.basedata, sql.toString(), params).distinct();
        try {
            while (dataSet.hasNext()) {
                Row rs = dataSet.next();
                String fdimtype = rs.getString("fdimtype");
                Long forgid = rs.getLong("forgid");
                // computeIfAbsent creates each type's set on its first row, so with no dimType
                // filter the map can hold several types, e.g. {"bos_org": [100, 101]}.
                result.computeIfAbsent(fdimtype, k -> new LinkedHashSet<Long>(10)).add(forgid);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return result;
    }

    /**
     * 获取指定角色Id对应的已分配用户
     *
     * @param roleId
     * @param onlyOrgDim
     * @return 用户Id集合
     */
    public static Set<Long> getRoleAssignUser(String roleId,
        boolean onlyOrgDim) {
        // An empty roleId returns an empty set, never null.
        Set<Long> result = new HashSet<Long>(10);
        if (StringUtils.isEmpty(roleId)) {
            return result;// 为空值时，从不允许为null
        }
        List<Object> paramList = new ArrayList<>(8);
        paramList.add(roleId);
        // The join keeps only rows whose dimension type has a t_perm_ctrltype entry with
        // fsystreefilter = '1'.
        StringBuilder sql = new StringBuilder("select a.fuserid from t_perm_userrole a ")
                .append(" join t_perm_ctrltype ct on (a.fdimtype = ct.fbizobjectid and ct.fsystreefilter = '1') ");
        // With onlyOrgDim, rows must also point at an existing org and have type "bos_org"; both
        // parts are added under the same flag.
        if (onlyOrgDim) {
            sql.append(" inner join t_org_org b on a.forgid = b.fid ");
        }
        sql.append(" where a.froleid = ? ");
        if (onlyOrgDim) {
            sql.append(" and a.fdimtype = ? ");
            paramList.add("bos_org");
        }
        Object[] params = paramList.toArray();
        // distinct removes users assigned to the role in several orgs before they are added to the
        // set.
        DataSet dataSet = DB.queryDataSet(OrgUserHelper.class.getName(),
            DBRoute.basedata, sql.toString(), params).distinct();
        try {
            while (dataSet.hasNext()) {
                Row rs = dataSet.next();
                result.add(rs.getLong("fuserid"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return result;
    }

    /**
     * 获取用户角色在维度下的分布
     *
     * @param roleIdSet
     * @param queryDBDimTypeSet
     * @param queryDBDimIdSet
     * @param queryDBUserIdSet
     * @param containRole
     *            key-包含角色
     * @return
     */
    public static Set<String> getDimUserStrSet(Set<String> roleIdSet, Set<String> queryDBDimTypeSet, Set<Long> queryDBDimIdSet, Set<Long> queryDBUserIdSet, boolean containRole) {
        // Every filter is optional; with all sets empty or null the query reads the whole table.
        // It runs on DBRoute.permission.
        StringBuilder sql = new StringBuilder("select forgid, fdimtype, fuserid,froleid from t_perm_userrole where 1=1 ");
        List<Object> paramList = new ArrayList<>(8);
        if (null != roleIdSet && !roleIdSet.isEmpty()) {
            sql.append(" and froleid in (").append(placeholders(roleIdSet, paramList)).append(")");
        }
        if (null != queryDBDimTypeSet && !queryDBDimTypeSet.isEmpty()) {
            // Dimension types are turned into strings and then bound as placeholders; user and
            // dimension ids below are inlined.
            List<String> queryDBDimTypeList = queryDBDimTypeSet.stream().map(String::valueOf).collect(Collectors.toList());
            sql.append(" and fdimtype in (").append(placeholders(queryDBDimTypeList, paramList)).append(")");
        }
        if (null != queryDBUserIdSet && !queryDBUserIdSet.isEmpty()) {
            List<String> queryDBUserIdList = queryDBUserIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String queryDBUserIdStr = String.join(",", queryDBUserIdList);
            sql.append(" and fuserid in (").append(queryDBUserIdStr).append(")");
        }
        if (null != queryDBDimIdSet && !queryDBDimIdSet.isEmpty()) {
            List<String> queryDBDimIdList = queryDBDimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String queryDBDimIdStr = String.join(",", queryDBDimIdList);
            sql.append(" and forgid in (").append(queryDBDimIdStr).append(")");
        }
        // Results are read through a handler as a set of '$'-joined keys, so repeated rows
        // collapse.
        return DB.query(DBRoute.permission, sql.toString(), paramList.toArray(), (resultSet) -> {
            Set<String> set = new HashSet<String>(8);
            while (resultSet.next()) {
                long forgid = resultSet.getLong("forgid");
                String fdimtype = resultSet.getString("fdimtype");

                // containRole picks the third key part: the role id, as in "bos_org$100$r1", or
                // the user id, as in "bos_org$100$5".
                if (containRole) {
                    String froleid = resultSet.getString("froleid");
                    set.add(fdimtype + "$" + forgid + "$" + froleid);
                } else {
                    long fuserid = resultSet.getLong("fuserid");
                    set.add(fdimtype + "$" + forgid + "$" + fuserid);
                }
            }
            return set;
        });

    }

    /**
     * Returns a comma-separated run of '?' marks, one per value, and appends each value to
     * paramList in the same order, so marks and parameters stay aligned.
     */
    private static String placeholders(Collection<String> values, List<Object> paramList) {
        // An empty collection still yields a single '?' bound to an empty string, so the IN list
        // is never empty.
        if (values.isEmpty()) {
            paramList.add("");
            return "?";
        }
        StringBuilder marks = new StringBuilder();
        // Duplicates inside a List produce duplicate marks and parameters. Each value is bound
        // through String.valueOf.
        for (String value : values) {
            if (marks.length() > 0) {
                marks.append(',');
            }
            marks.append('?');
            paramList.add(String.valueOf(value));
        }
        return marks.toString();
    }

}
