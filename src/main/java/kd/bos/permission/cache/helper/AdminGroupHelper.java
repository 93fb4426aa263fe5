/*
 * Reads permission data about administrator groups and returns it as plain Java maps, sets and
 * AdmGroup objects. Each public static method runs its own query, through the ORM query services,
 * the business-data loader or raw SQL via DB.query, and keeps no state between calls apart from
 * the logger. Some methods build on others: getAdmGrpUserIdSetMap can merge in the result of
 * getAdmOrgAddUserIdSetMap, and the single-group getters wrap the map versions. Several methods
 * add no filter when given a null or empty id set, and so read every group.
 */
package kd.bos.permission.cache.helper;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * @description: 管理组查询帮助
 */
@SdkInternal
public class AdminGroupHelper {
    private static Log logger = LogFactory.getLog(AdminGroupHelper.class);

    /**
     * @description: 获取某一管理组下仅配置在管理组增加用户中的用户id
     */
    public static Set<Long> getAdmOrgAddUserIds(Long adminGroupId){
        // Wraps the single id in a set and reuses the map query; a group with no rows has no key,
        // so an empty set is returned instead of null.
        Map<Long, Set<Long>> admOrgAddUserIdSetMap = getAdmOrgAddUserIdSetMap(Sets.newHashSet(adminGroupId));
        return null != admOrgAddUserIdSetMap && null != admOrgAddUserIdSetMap.get(adminGroupId)
                ? admOrgAddUserIdSetMap.get(adminGroupId)
                : new HashSet<>(0);
    }

    /**
     * @description: 获取管理组下仅配置在管理组增加用户中的用户id
     */
    public static Map<Long, Set<Long>> getAdmOrgAddUserIdSetMap(Set<Long> adminGroupIdSet) {
        List<QFilter> qfilterList = new ArrayList<>(10);
        // With a null or empty id set no filter is added, so the query reads rows for every group.
        if (null != adminGroupIdSet && !adminGroupIdSet.isEmpty()) {
            qfilterList.add(new QFilter("usergroup", "in", adminGroupIdSet));
        }
        Map<Long , Set<Long>> map = new HashMap<>(8);
        // The query is named after the class and method, and try-with-resources closes the DataSet
        // even if reading a row fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet(AdminGroupHelper.class.getSimpleName() + ".getAdmOrgAddUserIdSetMap",
                "perm_admingroupadduser",
                "usergroup, user",
                qfilterList.toArray(qfilterList.toArray(new QFilter[qfilterList.size()])),
                "")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long adminGroupId = row.getLong("usergroup");
                Long userId = row.getLong("user");
                // Each row is one group-user pair; rows are gathered per group id, and a user
                // listed twice for the same group is stored once.
                map.computeIfAbsent(adminGroupId, k -> new HashSet<>(8)).add(userId);
            }
        }
        return map;
    }

    /**
     * @description: 获取某一管理组下的管理员id
     */
    public static Set<Long> getAdminUserIds(Long adminGroupId){
        // Passing false keeps only users bound through perm_useradmingroup and leaves out those
        // from the added-user table.
        Map<Long, Set<Long>> map = getAdmGrpUserIdSetMap(Sets.newHashSet(adminGroupId),false);
        return null != map && null != map.get(adminGroupId)
                ? map.get(adminGroupId)
                : new HashSet<>(0);
    }

    /**
     * @description: 获取管理组下的管理用户id集合
     */
    public static Map<Long, Set<Long>> getAdmGrpUserIdSetMap(Set<Long> adminGroupIdSet, boolean includeAdmGrpAdduser) {
        Map<Long, Set<Long>> map = new HashMap<>(8);
        // The group ids are always applied as a filter here, unlike getAdmOrgAddUserIdSetMap,
        // which drops the filter for an empty set.
        try (DataSet ds = QueryServiceHelper.queryDataSet(AdminGroupHelper.class.getSimpleName() + ".getAdmGrpUserIdSetMap",
                "perm_useradmingroup",
                "usergroup, user",
                new QFilter[]{new QFilter("usergroup", "in", adminGroupIdSet)},
                "")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long adminGroupId = row.getLong("usergroup");
                Long userId = row.getLong("user");
                map.computeIfAbsent(adminGroupId, k -> new HashSet<>(8)).add(userId);
            }
        }
        // When requested, users from perm_admingroupadduser are merged into the same per-group
        // sets, and a group that has only added users still gets a key. For example, group 10 with
        // admin users {1,2} and added users {2,3} yields {1,2,3}.
        if (includeAdmGrpAdduser) {
            Map<Long, Set<Long>> admOrgAddUserIdSetMap = getAdmOrgAddUserIdSetMap(adminGroupIdSet);
            for (Map.Entry<Long, Set<Long>> admOrgAddUserIdSet : admOrgAddUserIdSetMap.entrySet()) {
                map.computeIfAbsent(admOrgAddUserIdSet.getKey(), k -> new HashSet<>(8)).addAll(admOrgAddUserIdSet.getValue());
            }
        }
        return map;
    }

    /**
     * @description: 获取所有管理组id集合
     */
    public static Set<Long> getAllAdminGrpIdSet() {
        StringBuilder sb = new StringBuilder();
        sb.append("select fid from t_perm_admingroup");
        // Reads the id column straight from the table on the base route, without the ORM layer; an
        // empty table gives an empty set.
        return DB.query(DBRoute.base, sb.toString(), null, new ResultSetHandler<Set<Long>>() {
            @Override
            public Set<Long> handle(ResultSet rs) throws Exception {
                Set<Long> result = new HashSet<>(8);
                while (rs.next()) {
                    result.add(rs.getLong("fid"));
                }
                return result;
            }
        });
    }

    /**
     * @description: 获取管理组信息
     */
    @Deprecated
    public static Map<Long, AdmGroup> getAdmGroupMap(){
        // A null id set means no filter, so every group is loaded.
        return getAdmGroupInfoMap(null);
    }

    /**
     * Loads the selected groups, or all groups when the set is null or empty, and copies each
     * loaded field into a new AdmGroup keyed by id; if nothing is found, an empty map is returned.
     */
    public static Map<Long, AdmGroup> getAdmGroupInfoMap(Set<Long> admGrpIdSet){
        List<QFilter> qFilterList = new ArrayList<>(10);
        if (null != admGrpIdSet && !admGrpIdSet.isEmpty()){
            qFilterList.add(new QFilter("id", "in", admGrpIdSet));
        }
        DynamicObject[] perm_admingroups = BusinessDataServiceHelper.load("perm_admingroup",
                "id, number, name, parent_id, level, isleaf, longnumber, adminscheme_id, admintype_id, isdomain, domain_id, description"
                ,qFilterList.toArray(new QFilter[qFilterList.size()]));
        if (null == perm_admingroups || Objects.equals(Integer.valueOf(0), perm_admingroups.length)){
            return new HashMap<>(1);
        }
        Map<Long, AdmGroup> map = new HashMap<>(perm_admingroups.length);
        AdmGroup admGrp = null;
        for (DynamicObject one : perm_admingroups) {
            admGrp = new AdmGroup();
            long id = one.getLong("id");
            admGrp.setId(id);
            admGrp.setName(one.getString("name"));
            admGrp.setNumber(one.getString("number"));
            admGrp.setParent(one.getLong("parent_id"));
            admGrp.setLevel(one.getInt("level"));
            admGrp.setLeaf(one.getBoolean("isleaf"));
            admGrp.setLongNum(one.getString("longnumber"));
            admGrp.setAdminScheme(one.getLong("adminscheme_id"));
            admGrp.setAdminType(one.getLong("admintype_id"));
            admGrp.setDomainGroup(one.getBoolean("isdomain"));
            admGrp.setDomain(one.getLong("domain_id"));
            admGrp.setDescription(one.getString("description"));
            map.put(id, admGrp);
        }
        return map;
    }

    /**
     * @description: 获取管理组父级id集合
     */
    public static Map<Long, Set<Long>> getGrpIdAllSuper(Set<Long> admGrpIdSet, boolean includeSelf) {
        // Works from the dotted longnumber path, where each parent path is a prefix ending before
        // a dot. It first collects the ancestor paths of each group, then resolves all of them to
        // ids in one query, and finally maps each group to the ids found.
        List<QFilter> qFilterList = new ArrayList<>(10);
        if (null != admGrpIdSet && !admGrpIdSet.isEmpty()){
            qFilterList.add(new QFilter("id", "in", admGrpIdSet));
        }
        DynamicObject[] perm_admingroups = BusinessDataServiceHelper.load("perm_admingroup",
                "id, longnumber"
        ,qFilterList.toArray(new QFilter[qFilterList.size()]));
        if (null == perm_admingroups || Objects.equals(Integer.valueOf(0), perm_admingroups.length)) {
            return new HashMap<>(0);
        }
        Map<Long, LinkedHashSet<String>> grpIdLongNumSetMap = new HashMap<>(perm_admingroups.length);
        for (DynamicObject one : perm_admingroups) {
            long id = one.getLong("id");
            String longnumber = one.getString("longnumber");
            // Groups with id 0 or an empty longnumber are skipped and get no entry in the result.
            if (0L != id && !StringUtils.isEmpty(longnumber)) {
                if (includeSelf) {
                    grpIdLongNumSetMap.computeIfAbsent(id, k -> new LinkedHashSet<>(8)).add(longnumber);
                }
                // Each pass strips the last dotted segment. For "A.B.C" with includeSelf true it
                // adds "A.B.C", then "A.B", then "A", and stops at "A" because it has no dot; with
                // includeSelf false it adds only "A.B" and "A".
                while (true) {
                    // A longnumber with no dot is added itself only when includeSelf is true, so a
                    // top-level group maps to its own id only then.
                    if (-1 == longnumber.indexOf('.')) {
                        if (includeSelf) {
                            grpIdLongNumSetMap.computeIfAbsent(id, k -> new LinkedHashSet<>(8)).add(longnumber);
                        }
                        break;
                    }
                    String parentLongNum = longnumber.substring(0, longnumber.lastIndexOf('.'));
                    // A path such as ".X" yields an empty prefix, which ends the walk instead of
                    // adding a blank path.
                    if (StringUtils.isEmpty(parentLongNum)) {
                        break;
                    }
                    grpIdLongNumSetMap.computeIfAbsent(id, k -> new LinkedHashSet<>(8)).add(parentLongNum);
                    longnumber = parentLongNum;
                }
            }
        }
        // Paths from all groups are pooled so the ids are found with a single IN query rather than
        // one query per group.
        Set<String> longNumSet = grpIdLongNumSetMap.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        if (null == longNumSet || longNumSet.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<String, Long> longNumGrpIdMap = new HashMap<>(8);
        try (DataSet ds = QueryServiceHelper.queryDataSet(AdminGroupHelper.class.getSimpleName() + ".getGrpIdAllSuper",
                "perm_admingroup",
                "id, longnumber",
                new QFilter[]{new QFilter("longnumber", "in", longNumSet)},
                "")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long id = row.getLong("id");
                String longnumber = row.getString("longnumber");
                // If two rows share a longnumber, the last one read decides the id for that path.
                longNumGrpIdMap.put(longnumber, id);
            }
        }
        // Paths not found in the table, or resolved to id 0, are dropped. The per-group result
        // sets are HashSets, so the self-to-root order kept while collecting paths does not carry
        // into the result.
        Map<Long, Set<Long>> map = new HashMap<>(perm_admingroups.length);
        for (Map.Entry<Long, LinkedHashSet<String>> grpIdLongNumSet : grpIdLongNumSetMap.entrySet()) {
            Long grpId = grpIdLongNumSet.getKey();
            Set<String> longNums = grpIdLongNumSet.getValue();
            if (null != grpId && !Objects.equals(Long.valueOf(0L), grpId) && null != longNums && !longNums.isEmpty()) {
                for (String longNum : longNums) {
                    Long id = longNumGrpIdMap.get(longNum);
                    if (null != id && !Objects.equals(Long.valueOf(0L), id)) {
                        map.computeIfAbsent(grpId, k -> new HashSet<>(8)).add(id);
                    }
                }
            }
        }
        return map;
    }

    /**
     * @description: 获取管理组对应的业务单元/组织
     */
    public static Map<Long,Set<Long>> getBizunitOrOrgRangeMap(String viewType, Set<Long> admGroupIdSet){
        String table = null;
        // "01" selects the organisation table; any other value, null included, selects the
        // business-unit table.
        if("01".equals(viewType)){
            table = "t_perm_admingrouporg";
        }else {
            table = "t_perm_admingroupbizunit";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("select forgid, fusergroupid from ").append(table);
        // The always-true condition lets the optional group clause below start with "and".
        sb.append(" where 1=1 ");
        if (null != admGroupIdSet && !admGroupIdSet.isEmpty()){
            // Ids are written into the SQL as numeric literals, so {5, 7} becomes " and
            // fusergroupid in (5,7)"; with no ids, every row of the table is read.
            List<String> admGroupIdList = admGroupIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String admGroupIdListStr = String.join(",", admGroupIdList);
            sb.append(" and fusergroupid in (").append(admGroupIdListStr).append(")");
        }
        // The result is keyed by group id and holds the org or business-unit ids bound to that
        // group; this query uses the permission route, not the base route.
        return DB.query(DBRoute.permission, sb.toString(), new ResultSetHandler<Map<Long,Set<Long>>>() {
            @Override
            public Map<Long,Set<Long>> handle(ResultSet rs) throws Exception {
                Map<Long, Set<Long>> map = new HashMap<>(8);
                while (rs.next()) {
                    Long orgId = rs.getLong("forgid");
                    Long fusergroupid = rs.getLong("fusergroupid");
                    map.computeIfAbsent(fusergroupid, k -> new HashSet<>(8)).add(orgId);
                }
                return map;
            }
        });
    }

    /**
     * @description: 检查是否拥有管理组权限
     */
    @Deprecated
    public static void checkUserAdminGroupPerm(String parentPageId, Long adminGroupId, String msg, OperationStatus operationStatus) {
        // Every failed check throws KDBizException with the caller's msg, so the method either
        // returns normally or rejects the request.
        if (StringUtils.isEmpty(parentPageId) || (null == adminGroupId || Objects.equals(Long.valueOf(0L), adminGroupId)) || null == operationStatus){
            throw new KDBizException(msg);
        }
        // The permission data comes from the page cache of the parent view, which must already
        // hold both JSON lists under these keys.
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(parentPageId);
        if (null == view){
            throw new KDBizException(msg);
        }
        IPageCache pageCache = view.getPageCache();
        if (null == pageCache){
            throw new KDBizException(msg);
        }
        String superiorGroupIds = pageCache.get("superiorGroupIds");
        String adminGroupCanSee = pageCache.get("adminGroupCanSee");
        if (StringUtils.isEmpty(superiorGroupIds) || StringUtils.isEmpty(adminGroupCanSee)){
            throw new KDBizException(msg);
        }
        List<Long> superiorGroupId = SerializationUtils.fromJsonString(superiorGroupIds,List.class);
        List<Long> adminGroupIdCanSee = SerializationUtils.fromJsonString(adminGroupCanSee,List.class);
        if (null == superiorGroupId || superiorGroupId.isEmpty() || null == adminGroupIdCanSee || adminGroupIdCanSee.isEmpty()){
            throw new KDBizException(msg);
        }
        Set<Long> canGroupIdSet = new HashSet<>(8);
        // VIEW allows any visible group, and EDIT allows visible groups that are not superior
        // groups. With visible [1,2,3] and superior [1], VIEW permits 1, 2 and 3, and EDIT permits
        // 2 and 3. Any other status leaves the set empty, so the call throws.
        if (OperationStatus.VIEW == operationStatus){
            canGroupIdSet = new HashSet<>(adminGroupIdCanSee);
        } else if (OperationStatus.EDIT == operationStatus) {
            canGroupIdSet = Sets.difference(new HashSet<>(adminGroupIdCanSee), new HashSet<>(superiorGroupId));
        }
        if (null == canGroupIdSet || canGroupIdSet.isEmpty()){
            throw new KDBizException(msg);
        }
        if (!canGroupIdSet.contains(adminGroupId)){
            throw new KDBizException(msg);
        }
    }

    /**
     * @description: 获取管理组map
     */
    public static Map<String, Set<AdmGroup>> getAdminGrpMap(Set<String> idOrNumberOrNameSet, String keyType) {
        Map<String, Set<AdmGroup>> map = new HashMap<>(8);
        List<QFilter> qFilterList = new ArrayList<>(10);
        // Only the filter matching keyType is added. Ids arrive as strings and are parsed with
        // Long.valueOf, so a non-numeric entry throws NumberFormatException. An unknown keyType
        // adds no filter.
        if (null != idOrNumberOrNameSet
                && !idOrNumberOrNameSet.isEmpty()
                && Objects.equals("id", keyType)){
            qFilterList.add(new QFilter("id", "in", idOrNumberOrNameSet.stream().map(Long::valueOf).collect(Collectors.toSet())));
        }
        if (null != idOrNumberOrNameSet
                && !idOrNumberOrNameSet.isEmpty()
                && Objects.equals("number", keyType)){
            qFilterList.add(new QFilter("number", "in", idOrNumberOrNameSet));
        }
        if (null != idOrNumberOrNameSet
                && !idOrNumberOrNameSet.isEmpty()
                && Objects.equals("name", keyType)){
            qFilterList.add(new QFilter("name", "in", idOrNumberOrNameSet));
        }
        try(DataSet ds = QueryServiceHelper.queryDataSet(AdminGroupHelper.class.getSimpleName() + ".getAdminGrpMap",
                "perm_admingroup",
                "id, number, name",
                qFilterList.toArray(new QFilter[qFilterList.size()]),
                "")) {
            AdmGroup one = null;
            while (ds.hasNext()) {
                Row row = ds.next();
                one = new AdmGroup();
                Long id = row.getLong("id");
                String number = row.getString("number");
                String name = row.getString("name");
                one.setId(id);
                one.setNumber(number);
                one.setName(name);
                // The key is the id as a string, the name or the number, and groups that share a
                // name or number share one set. An unrecognised keyType creates no entries, so the
                // map stays empty even though rows were read.
                if (Objects.equals("id", keyType)) {
                    map.computeIfAbsent(String.valueOf(id), k -> new HashSet<>()).add(one);
                } else if (Objects.equals("name", keyType)) {
                    map.computeIfAbsent(name, k -> new HashSet<>()).add(one);
                } else if (Objects.equals("number", keyType)) {
                    map.computeIfAbsent(number, k -> new HashSet<>()).add(one);
                }
            }
        }
        return map;
    }

    /**
     * @description: 按名称集合查询出number最小的管理组
     */
    public static AdmGroup getNumSmallest(Set<String> nameSet) {
        if (null == nameSet || nameSet.isEmpty()) {
            return null;
        }
        List<QFilter> qFilters = new ArrayList<>(10);
        // Sorting by number ascending and taking one row returns the group, among those with any
        // of the given names, whose number sorts first; if no name matches, the result is null.
        qFilters.add(new QFilter("name", "in", nameSet));
        DynamicObjectCollection doc = QueryServiceHelper.query("perm_admingroup",
                "id, name, number",
                qFilters.toArray(new QFilter[qFilters.size()]),
                "number asc", 1);
        if(null != doc && !doc.isEmpty()) {
            DynamicObject dyn = doc.get(0);
            AdmGroup one = new AdmGroup();
            Long id = dyn.getLong("id");
            String number = dyn.getString("number");
            String name = dyn.getString("name");
            one.setId(id);
            one.setNumber(number);
            one.setName(name);
            return one;
        }
        return null;
    }

    /**
     * @description: 获取管理组map
     */
    public static Map<String, Set<AdmGroup>> getAdmGrpMap(Long userId, String keyType) {
        Map<String, Set<AdmGroup>> map = new HashMap<>(8);
        // Only groups under an enabled admin scheme are considered; if no scheme is enabled, an
        // empty map is returned.
        DynamicObject adminSchemeObj = QueryServiceHelper.queryOne("perm_adminscheme",
                "id",
                new QFilter("enable", "=", '1').toArray());
        if (null == adminSchemeObj){
            return map;
        }
        // Reads the groups the user is bound to as an administrator, taking the group fields
        // through the usergroup reference and limiting them to that scheme.
        DynamicObjectCollection doc = QueryServiceHelper.query("perm_useradmingroup",
                "usergroup.id, usergroup.name, usergroup.number"
                , new QFilter[]{new QFilter("user", "=", userId),
                        new QFilter("usergroup.adminscheme", "=", Long.valueOf(adminSchemeObj.getLong("id")))});
        if (doc == null || doc.isEmpty()) {
            return map;
        }
        // 返回所有结果
        AdmGroup one = null;
        for (DynamicObject dyn : doc) {
            one = new AdmGroup();
            Long id = dyn.getLong("usergroup.id");
            String number = dyn.getString("usergroup.number");
            String name = dyn.getString("usergroup.name");
            one.setId(id);
            one.setNumber(number);
            one.setName(name);
            // Only the name and number keys are handled here; with "id" or any other keyType the
            // map stays empty.
            if (Objects.equals("name", keyType)) {
                map.computeIfAbsent(name, k -> new HashSet<>()).add(one);
            } else if (Objects.equals("number", keyType)) {
                map.computeIfAbsent(number, k -> new HashSet<>()).add(one);
            }
        }
        return map;
    }

    /**
     * @description: 管理组F7控件专用
     */
    public static Map<String, Set<AdmGroup>> getAdmGrpF7Map(String keyType, Set<Long> excludeIdSet) {
        Map<String, Set<AdmGroup>> map = new HashMap<>(8);
        // A non-null excludeIdSet is extended in place with the top-level group ids, so the
        // caller's set is changed.
        if (null == excludeIdSet){
            excludeIdSet = new HashSet<>(8);
        }
        // Top-level groups are those with parent 0 and level 1. Their ids come from the cache
        // loader as map keys and are cast to Long to join the exclusion set.
        Map<Object, DynamicObject> adminGroupIdMap = BusinessDataServiceHelper.loadFromCache("perm_admingroup", "id",
                new QFilter[]{new QFilter("parent", "=", Integer.valueOf(0)), new QFilter("level", "=", Integer.valueOf(1))});
        if (adminGroupIdMap != null && !adminGroupIdMap.isEmpty()) {
            excludeIdSet.addAll(adminGroupIdMap.keySet().stream().map(k -> (Long) k).collect(Collectors.toSet()));
        }
        List<QFilter> qFilterList = new ArrayList<>(10);
        if (null != excludeIdSet && !excludeIdSet.isEmpty()) {
            qFilterList.add(new QFilter("id", "not in", excludeIdSet));
        }
        // Loads every group not excluded and keys it by name or number, as getAdmGrpMap does.
        DynamicObject[] dynArr = BusinessDataServiceHelper.load("perm_admingroup",
                "id, number, name",
                qFilterList.toArray(new QFilter[qFilterList.size()]));
        AdmGroup one = null;
        for (DynamicObject dyn : dynArr) {
            one = new AdmGroup();
            Long id = dyn.getLong("id");
            String number = dyn.getString("number");
            String name = dyn.getString("name");
            one.setId(id);
            one.setNumber(number);
            one.setName(name);
            if (Objects.equals("name", keyType)) {
                map.computeIfAbsent(name, k -> new HashSet<>()).add(one);
            } else if (Objects.equals("number", keyType)) {
                map.computeIfAbsent(number, k -> new HashSet<>()).add(one);
            }
        }
        return map;
    }
}
