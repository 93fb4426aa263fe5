package kd.bos.permission.cache.helper;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.PermissionControlType;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.Entity;
import kd.bos.permission.model.perm.PermLevelHash;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Static queries that read role assignments, role permission details and the dimension objects a
 * user holds through user roles and user-group roles. Every query binds its values as parameters,
 * except the user-id list in getRoleDimTypeSetMapByAssined.
 */
@SdkInternal
public class PermRoleHelper {


    /**
     * 根据角色及用户查询分配的维度
     */
    public static Map<String, Set<String>> getRoleDimTypeSetMapByAssined(Set<String> roleIdSet, Set<Long> userIdSet) {
        // If both filters are null or empty, return an empty map without querying. If only one is
        // given, the query is restricted by that one alone.
        if ((null == roleIdSet || roleIdSet.isEmpty()) && (null == userIdSet || userIdSet.isEmpty())) {
            return new HashMap<>(1);
        }
        List<Object> paramList = new ArrayList<>(8);
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct froleid, fdimtype from t_perm_userrole where 1=1 ");
        if (null != roleIdSet && !roleIdSet.isEmpty()) {
            // There is one "?" per role id, in the set's iteration order. addAll below uses the
            // same set, so placeholders and parameters line up.
            String roleIdSetStr = roleIdSet.stream().map(id -> "?").collect(Collectors.joining(","));
            sb.append(" and froleid in (").append(roleIdSetStr).append(") ");
            paramList.addAll(roleIdSet);
        }
        if (null != userIdSet && !userIdSet.isEmpty()) {
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            sb.append(" and fuserid in (").append(userIdStr).append(")");
        }

        // Result maps role id to the set of dimension types that role has been assigned to users
        // under.
        return DB.query(DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Map<String, Set<String>>>() {
            @Override
            public Map<String, Set<String>> handle(ResultSet rs) throws Exception {
                Map<String, Set<String>> map = new HashMap<>(8);
                while (rs.next()) {
                    map.computeIfAbsent(rs.getString("froleid"), k -> new HashSet<>(8)).add(rs.getString("fdimtype"));
                }
                return map;
            }
        });
    }

    /**
     * Groups each role's permission-detail entities by dimension type. Entities with no permission
     * control type, or whose dimension has no mapped type, are left out. Empty or null roleIdSet
     * gives an empty map.
     */
    public static Map<String, Map<String, Set<Entity>>> getRoleDimTypeEntityMap(Set<String> roleIdSet, Set<String> dimTypeSet) {
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return new HashMap<>(1);
        }

        // A null or empty dimTypeSet becomes an empty set. The flag below is therefore true
        // exactly when the caller gave no filter, and then every dimension type is kept.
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
        // Rows arrive sorted by app and then entity. Grouping into HashSets below does not keep
        // that order.
        sb.append(" order by fbizappid asc, fentitytypeid asc");

        Set<String> finalDimTypeSet = dimTypeSet;

        return DB.query(DBRoute.basedata, sb.toString(), roleIdSet.toArray(new Object[roleIdSet.size()]), new ResultSetHandler<Map<String, Map<String, Set<Entity>>>>() {
            @Override
            public Map<String, Map<String, Set<Entity>>> handle(ResultSet rs) throws Exception {
                Map<String, Map<String, Set<Entity>>> map = new HashMap<>(8);

                Entity one = null;
                String cloudId = "", cloudNumber = "", cloudName = "";

                String appId = null, entNum = null;
                while (rs.next()) {
                    appId = rs.getString("fbizappid");
                    entNum = rs.getString("fentitytypeid");
                    one = new Entity();
                    DynamicObject cloudObj = allCloudMap.get(appId);

                    // When the app has no cloud object, the cloud fields keep whatever the
                    // previous row set.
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
                    one.setEntityName(entityNameMap.get(entNum));


                    PermissionControlType permissionControlType = FormHelper.getPermissionControlType(entNum);
                    if (null == permissionControlType) {
                        // Entities without a permission control type cannot be given a dimension
                        // type, so they are skipped.
                        continue;
                    }
                    String curDim = permissionControlType.getDimension();
                    // An empty dimension maps to "bos_objecttype". Any other dimension is
                    // translated through permCtrlTypeMap, and an unmapped one yields null and the
                    // row is skipped.
                    String dimType = StringUtils.isEmpty(curDim) ? "bos_objecttype" : permCtrlTypeMap.get(curDim);
                    if (null == dimType) {
                        continue;
                    }

                    if (dimTypeSetEmpty) {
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
        // Merges the dimension ids a user holds through user roles and user-group roles into dimId
        // -> "1" (includes subordinates) or "0". "1" wins over "0" whatever the order. For
        // example, dim 100 with "0" from a user role and "1" from a group role gives "1".
        if (commParam == null) {
            commParam = new HashMap<>(1);
        }

        // An empty map means "query the role filter". A non-empty map must hold Boolean
        // "needQueryRpd" and "enableValidateTime", because the helpers unbox them directly.
        boolean needQueryRpd = commParam.isEmpty() ? true : (boolean) commParam.get("needQueryRpd");
        if (needQueryRpd) {
            Set<String> rpdRoleIdSet = getRoleIdByAppEntPermItem(commParam);
            // The role set is stored back into commParam so both helpers reuse it instead of
            // querying it twice. This writes into the caller's map.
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
        for (Map.Entry<Long, String> dimIdIncludesub : userroleMap.entrySet()) {
            dimId = dimIdIncludesub.getKey();
            includeSub = dimIdIncludesub.getValue();
            // Once a dimension is "1" it is never downgraded to "0" by a later entry.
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
        List<Object> paramList = new ArrayList<>(8);
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct froleid from t_perm_rolepermdetial where  1=1 ");
        // Each absent key drops its condition. With none of appId, entityNum and permItemId, every
        // role that has any permission detail is returned.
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
        Set<String> rpdRoleIdSet = null;
        // Requires a Boolean "needQueryRpd" in commParam. Unboxing a missing value throws
        // NullPointerException.
        boolean needQueryRpd = (boolean) commParam.get("needQueryRpd");
        if (needQueryRpd) {
            if (null == commParam.get("rpdRoleIdSet")) {
                rpdRoleIdSet = getRoleIdByAppEntPermItem(commParam);
            } else {
                rpdRoleIdSet = (Set<String>) commParam.get("rpdRoleIdSet");
            }
            // No role grants the requested permission item, so return empty. Going on would leave
            // out the role IN clause and match every role.
            if (null == rpdRoleIdSet || rpdRoleIdSet.isEmpty()) {
                return new HashMap<>(8);
            }
        }

        List<Object> paramList = new ArrayList<>(8);
        StringBuilder sb = new StringBuilder();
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
        // Only enabled roles are counted unless the caller passes another "enable" value.
        String enable = "1";
        if (null != commParam.get("enable")) {
            enable = (String) commParam.get("enable");
        }
        sb.append(" and c.fenable = ? ");
        paramList.add(enable);
        Map<Long, String> map = new HashMap<>(8);
        // Requires a Boolean "enableValidateTime" in commParam.
        boolean enableValidateTime = (boolean) commParam.get("enableValidateTime");
        DB.query(DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    if (enableValidateTime) {
                        String startTimeStr = rs.getString("fstarttime");
                        String endTimeStr = rs.getString("fendtime");

                        // Keeps the first 19 characters ("yyyy-MM-dd HH:mm:ss"), dropping any
                        // fractional seconds. A non-empty value shorter than 19 characters throws
                        // StringIndexOutOfBoundsException.
                        Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                        Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");

                        // Assignments outside their start/end window are ignored. A null bound is
                        // passed through as open.
                        if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
                            continue;
                        }
                    }
                    Long dimId = rs.getLong("fdimid");
                    String includeSubStr = rs.getString("fincludesub");
                    // A null, empty or "0" flag counts as "0". Any other value counts as "1".
                    includeSubStr = (StringUtils.isEmpty(includeSubStr) || "0".equals(includeSubStr)) ? "0" : "1";
                    // Several rows may share a dimension id. Once "1" is stored it is kept.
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
     * Same as the user-group variant, but reads the user's own role assignments, where the org id
     * is the dimension id.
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
                    // getLong returns 0 for SQL NULL, so a missing org id is merged under key 0.
                    Long dimId = rs.getLong("forgid");
                    String includeSubStr = rs.getString("fisincludesuborg");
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
        Long userId = req.getUserId();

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

        // An empty common map, or one without a "permLevelHash" entry, gives a hash with no
        // include-subordinate flag and no entries.
        if (CollectionUtils.isEmpty(curOrgDimCommMap)) {
            return new PermLevelHash(false, new HashMap(1));
        }
        PermLevelHash permLevelHash = (PermLevelHash) curOrgDimCommMap.get("permLevelHash");

        return null == permLevelHash ? new PermLevelHash(false, new HashMap(1)) : permLevelHash;
    }

    /**
     * 获取用户的权限项和权限维度映射，已经验证了权限角色、用户角色，不包括用户组角色
     *
     * @return 键permLevelHash对应PermLevelHash：应用@@实体@@权限项 = Set<维度类型@@维度id@@是否包含下级>
     */
    private static Map<String, Object> getUsrPermLevelHashMap(Map<String, Object> param) {
        // Result key "permLevelHash" maps "app@@entity@@permItem" to "dimType@@dimId@@includeSub"
        // strings drawn from the user's own enabled roles. A null userId or appId gives an empty
        // hash.
        Map<String, Object> resultMap = new HashMap<>(8);
        Object userIdObj = param.get("userId");
        Object appIdObj = param.get("appId");
        if (null == userIdObj || null == appIdObj) {
            resultMap.put("permLevelHash", new PermLevelHash(false, new HashMap(1)));
            return resultMap;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct a.froleid , a.fdimtype, a.forgid fdimid, a.fisincludesuborg fincludesub ");

        // 验证启用时间
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();

        // Time columns are selected only when validity checking is on, because the handler reads
        // them only then.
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

        // A one-element array lets the anonymous handler set the flag, since captured locals must
        // be effectively final.
        boolean[] hasIncludeSubArr = {false};
        Map<String, Set<String>> dimIncludeMap = new HashMap<>(8);

        DB.query(DBRoute.permission, sb.toString(), paramList.toArray(paramList.toArray(new Object[paramList.size()]))
                , new ResultSetHandler<Void>() {
                    @Override
                    public Void handle(ResultSet rs) throws Exception {
                        String value = null;
                        while (rs.next()) {
                            String froleid = rs.getString("froleid");
                            String fdimtype = rs.getString("fdimtype");
                            // getLong returns 0 for SQL NULL and is boxed, so the null check below
                            // never fires. The zero check is what drops rows with no dimension id.
                            Long fdimid = rs.getLong("fdimid");
                            String fincludesub = rs.getString("fincludesub");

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

                            // True if any kept assignment includes subordinates, across all roles
                            // and apps.
                            if (Objects.equals("1", fincludesub)) {
                                hasIncludeSubArr[0] = true;
                            }
                            // For example, type T, id 100 and flag "1" give "T@@100@@1".
                            value = new StringBuilder(fdimtype).append("@@").append(fdimid).append("@@").append(fincludesub).toString();

                            dimIncludeMap.computeIfAbsent(froleid, k -> new HashSet<>(8)).add(value);
                        }
                        return null;
                    }
                });

        // This is a live view of dimIncludeMap's keys. It is used only after the map is fully
        // filled.
        Set<String> dimIncludeRoleIdSet = dimIncludeMap.keySet();
        if (null == dimIncludeRoleIdSet || dimIncludeRoleIdSet.isEmpty()) {
            resultMap.put("permLevelHash", new PermLevelHash(false, new HashMap(1)));
            return resultMap;
        }

        sb.setLength(0);
        sb.append("select distinct d.fbizappid, d.fentitytypeid, d.fpermitemid, d.froleid ");
        sb.append(" from t_perm_rolepermdetial d ");
        sb.append(" where 1=1");
        paramList.clear();
        // appId must be a String here. An empty string leaves out the app filter.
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
                    // Details missing app, entity or permission item cannot form the key, so they
                    // are skipped.
                    if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entNum) || StringUtils.isEmpty(permItemID)) {
                        continue;
                    }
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

        // Only roles that have both a dimension assignment and permission details can contribute.
        // The result is a view over both key sets.
        Set<String> roleIdSet = Sets.intersection(dimIncludeRoleIdSet, roleFunRoleIdSet);
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            resultMap.put("permLevelHash", new PermLevelHash(false, new HashMap(1)));
            return resultMap;
        }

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
                // Every function key collects the union of dimension strings from all roles that
                // grant it. For example, role R1 with {X} and role R2 with {Y} both granting F
                // give F -> {X, Y}.
                funcDimMap.computeIfAbsent(roleFun, k -> new HashSet<>(8)).addAll(dimIncludeSet);
            }
        }

        boolean hasIncludeSub = hasIncludeSubArr[0];

        resultMap.put("permLevelHash", new PermLevelHash(hasIncludeSub, funcDimMap));

        return resultMap;
    }


}
