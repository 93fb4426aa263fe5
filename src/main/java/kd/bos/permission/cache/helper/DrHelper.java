/*
 * Reads, deletes and compares data-rule permission records, and adds filter compare types for
 * entities with a permission control type. Queries and deletes run as SQL through DB.query and
 * DB.execute on fixed routes. PermCommonUtil.hasEnableRoleDataRuleNewModel decides which tables
 * are used: the new model links roles to rules through t_perm_roledatarule and its _prop table,
 * while the old model goes through rule sets in t_perm_roledatarules and t_perm_datarules_entry.
 * The compare methods turn before and after sets into delete, add and update lists, and record the
 * previous rule id in each item's dataRuleName.
 */
package kd.bos.permission.cache.helper;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SingleOrgContextHelper;
import kd.bos.entity.filter.CompareInputType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.product.ICoreProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.sdk.annotation.SdkInternal;

/**
 * Holds only static methods, so no state is kept between calls beyond the static logger.
 */
@SdkInternal
public class DrHelper {

    private static Log log = LogFactory.getLog(DrHelper.class);

    /**
     * Returns the fid of each rule-set entry whose fdataruleid matches the fid of an entry row or
     * a prop row of the given rule; UNION removes duplicate fids.
     */
    @Deprecated
    public static List<Long> getDataRulesId(Long dataRuleId) {
        // A null or zero id means there is no rule, so an empty mutable list is returned without a
        // query.
        if (null == dataRuleId || 0 == dataRuleId) {
            return new ArrayList<>(1);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("select fid from t_perm_datarules_entry where fdataruleid in (");
        sb.append(" select fid from t_perm_datarule_entry where fdataruleid = ? ");
        sb.append(")");
        sb.append(" union ");
        sb.append("select fid from t_perm_datarules_entry where fdataruleid in (");
        sb.append(" select fid from t_perm_datarule_prop where fdataruleid = ? ");
        sb.append(")");
        // The same id is bound twice, once for the placeholder in each subquery.
        Object[] params = new Object[]{dataRuleId, dataRuleId};
        return DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet rs) throws Exception {
                List<Long> innerList = new ArrayList<>(8);
                while (rs.next()) {
                    innerList.add(rs.getLong("fid"));
                }
                return innerList;
            }
        });
    }

    /**
     * Returns the union of users reached through enabled roles linked to the rule and users
     * assigned to the rule directly; the list order follows a HashSet and is not stable.
     */
    public static List<Long> getUserIdList(Long dataRuleId) {
        if (null == dataRuleId || 0 == dataRuleId) {
            return new ArrayList<>(1);
        }

        // A set is used because a user can be reached through several roles and also by direct
        // assignment, and should appear once.
        Set<Long> result = new HashSet<>(8);

        StringBuilder sb = new StringBuilder();

        // Stays null on the old model when the rule has no rule-set entries; the check further
        // down treats null the same as empty.
        Set<String> roleIdSet = null;
        // 判断是否启用数据规则新管控模型
        boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
        // The new model reads role links from two tables on the permission route, while the old
        // model first resolves rule-set ids through getDataRulesId and then reads on the base
        // route.
        if (hasEnableRoleDataRuleNewModel) {
            roleIdSet = new HashSet<>(8);
            // 只取启用状态的角色
            sb.setLength(0);
            sb.append("select distinct a.froleid ");
            sb.append(" from t_perm_roledatarule a ");
            sb.append(" inner join t_perm_role b on a.froleid = b.fid and b.fenable ='1' ");
            sb.append(" where a.fdataruleid = ").append(dataRuleId).append(" ");
            Set<String> roleIdSetFromPermItemDr = DB.query(DBRoute.permission, sb.toString(), null, new ResultSetHandler<Set<String>>() {
                @Override
                public Set<String> handle(ResultSet rs) throws Exception {
                    Set<String> set = new HashSet<>(8);
                    while (rs.next()) {
                        set.add(rs.getString("froleid"));
                    }
                    return set;
                }
            });
            // Roles found through both the entry link and the prop link are merged here, so a role
            // linked both ways is kept once.
            roleIdSet.addAll(roleIdSetFromPermItemDr);

            // 只取启用状态的角色
            sb.setLength(0);
            sb.append("select distinct a.froleid ");
            sb.append(" from t_perm_roledatarule_prop a ");
            sb.append(" inner join t_perm_role b on a.froleid = b.fid and b.fenable ='1' ");
            sb.append(" where a.fdataruleid = ").append(dataRuleId).append(" ");
            Set<String> roleIdSetFromPropDr = DB.query(DBRoute.permission, sb.toString(), null, new ResultSetHandler<Set<String>>() {
                @Override
                public Set<String> handle(ResultSet rs) throws Exception {
                    Set<String> set = new HashSet<>(8);
                    while (rs.next()) {
                        set.add(rs.getString("froleid"));
                    }
                    return set;
                }
            });
            roleIdSet.addAll(roleIdSetFromPropDr);
        } else {
            // Example: if getDataRulesId returns [11, 12], dataRulesIdStr becomes "11,12" and the
            // condition reads in (11,12).
            List<Long> dataRulesIds = getDataRulesId(dataRuleId);
            // With no rule-set ids, roleIdSet stays null and no role users are added.
            if (null == dataRulesIds || dataRulesIds.isEmpty()) {
            } else {
                List<String> dataRulesIdList = dataRulesIds.stream().map(String::valueOf).collect(Collectors.toList());
                String dataRulesIdStr = String.join(",", dataRulesIdList);

                // SQL语句要关联角色有效
                sb.setLength(0);
                sb.append("select distinct a.froleid ");
                sb.append(" from t_perm_roledatarules a ");
                sb.append(" inner join t_perm_role b on a.froleid = b.fid and b.fenable ='1' ");
                sb.append(" where a.fdatarulesid in (").append(dataRulesIdStr).append(")");
                roleIdSet = DB.query(DBRoute.base, sb.toString(), null, new ResultSetHandler<Set<String>>() {
                    @Override
                    public Set<String> handle(ResultSet rs) throws Exception {
                        Set<String> set = new HashSet<>(8);
                        while (rs.next()) {
                            set.add(rs.getString("froleid"));
                        }
                        return set;
                    }
                });
            }
        }

        if (null == roleIdSet || roleIdSet.isEmpty()) {
        } else {
            // Only the per-role user sets are used; the role keys are dropped when the sets are
            // merged into result.
            Map<String, Set<Long>> roleUserIdSetMap = PermRoleHelper.getRoleUserIdSetMap(roleIdSet);
            for (Map.Entry<String, Set<Long>> roleUserIdSet : roleUserIdSetMap.entrySet()) {
                result.addAll(roleUserIdSet.getValue());
            }
        }

        // 加载当前数据规则下直接分配的用户
        sb.setLength(0);
        // Direct assignments are read under both models, from the entry and prop user tables, with
        // the rule id bound once per half of the UNION.
        sb.append("select distinct fuserid from t_perm_userdatarule where fdataruleid = ? ");
        sb.append("union ");
        sb.append("select distinct fuserid from t_perm_userdatarule_prop where fdataruleid = ? ");
        // The handler fills result in place and returns null, so the return value of this query is
        // not used.
        DB.query(DBRoute.base, sb.toString(), new Object[]{dataRuleId, dataRuleId}, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    result.add(rs.getLong("fuserid"));
                }
                return null;
            }
        });

        return new ArrayList<>(result);

    }

    /**
     * Maps each found rule fid to a map with keys fnumber, fname and fentitynum; ids with no row
     * in t_perm_datarule are absent from the result, and an empty or null list returns an empty
     * map without a query.
     */
    public static Map<Long, Map<String, Object>> getDataRuleMap(List<Long> dataRuleIdList) {
        if (CollectionUtils.isEmpty(dataRuleIdList)) {
            return new HashMap<>(1);
        }
        List<String> dataRuleIds = dataRuleIdList.stream().map(String::valueOf).collect(Collectors.toList());
        // Example: ids [5, 7] give "5,7", used as the IN list.
        String dataRuleIdsStr = String.join(",", dataRuleIds);

        StringBuilder sb = new StringBuilder();
        sb.append("select fid, fnumber, fname, fentitynum from t_perm_datarule where fid in (").append(dataRuleIdsStr).append(")");
        return DB.query(DBRoute.base, sb.toString(), null, new ResultSetHandler<Map<Long, Map<String, Object>>>() {
            @Override
            public Map<Long, Map<String, Object>> handle(ResultSet rs) throws Exception {
                Map<Long, Map<String, Object>> resultMap = new HashMap<>(dataRuleIdList.size());
                Map<String, Object> map = null;
                while (rs.next()) {
                    Long fid = rs.getLong("fid");
                    String fnumber = rs.getString("fnumber");
                    String fname = rs.getString("fname");
                    String fentitynum = rs.getString("fentitynum");
                    // A new map is made for each row, so no two rules share a value map.
                    map = new HashMap<>(3);
                    map.put("fnumber", fnumber);
                    map.put("fname", fname);
                    map.put("fentitynum", fentitynum);

                    resultMap.put(fid, map);
                }
                return resultMap;
            }
        });
    }

    /**
     * Returns the fid of every rule whose fisdetail is '1'.
     */
    public static Set<Long> getAllDrDetailFidSet() {
        StringBuilder sb = new StringBuilder();
        sb.append("select fid from t_perm_datarule where fisdetail = '1'");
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
     * Maps each detail rule fid to its fnumber and a display fname taken from the localized row
     * for the request language. The main-table name is used only when that localized name is
     * empty.
     */
    public static Map<Long, Map<String, Object>> getAllDrDetailMap() {
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid, a.fnumber, a.fname aName, b.fname bName");
        sb.append(" from t_perm_datarule a ");
        // Because this is an inner join, a rule with no localized row for the current locale is
        // left out of the result entirely, not given the fallback name.
        sb.append(" inner join t_perm_datarule_l b on a.fid = b.fid and b.flocaleid=? ");
        sb.append(" where fisdetail = '1' ");
        // The locale id bound to the placeholder is the name of the request context's language
        // enum.
        return DB.query(DBRoute.base, sb.toString(), new Object[]{RequestContext.get().getLang().name()}, new ResultSetHandler<Map<Long, Map<String, Object>>>() {
            @Override
            public Map<Long, Map<String, Object>> handle(ResultSet rs) throws Exception {
                Map<Long, Map<String, Object>> result = new HashMap<>(8);

                Map<String, Object> map = null;
                while (rs.next()) {
                    Long fid = rs.getLong("fid");
                    String aName = rs.getString("aName");
                    String bName = rs.getString("bName");
                    String fnumber = rs.getString("fnumber");
                    map = new HashMap<>(2);
                    // Example: bName "" and aName "Rule A" give fname "Rule A".
                    map.put("fname", StringUtils.isEmpty(bName) ? aName : bName);
                    map.put("fnumber", fnumber);
                    result.put(fid, map);
                }
                return result;
            }
        });
    }

    /**
     * @return key "roleIdRulesIdSetMap": 角色id -> 数据规则集id集合; key "roleIdRule0IdSetMap": 角色id -> 数据规则id集合
     */
    @Deprecated
    public static Map<String, Object> getDrRulesIdAndRule0IdSetMap(Set<String> roleIdSet) {
        // Both inner maps are stored before any query, so callers always find both keys, empty
        // when roleIdSet is null or empty; the handler then fills them in place.
        Map<String, Object> map = new HashMap<>(8);
        Map<String, Set<Long>> roleIdRulesIdSetMap = new HashMap<>(8);
        Map<String, Set<Long>> roleIdRule0IdSetMap = new HashMap<>(8);
        map.put("roleIdRulesIdSetMap", roleIdRulesIdSetMap);
        map.put("roleIdRule0IdSetMap", roleIdRule0IdSetMap);
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return map;
        }
        // Each role id is bound to one placeholder made by getPlaceholders.
        Object[] roleIdParams = roleIdSet.toArray();
        StringBuilder sb = new StringBuilder();
        sb.append(" select a.froleid, a.fdatarulesid,  b.fdataruleid ");
        sb.append(" from t_perm_roledatarules a ");
        sb.append(" left join t_perm_datarules_entry b on a.fdatarulesid = b.fid  ");
        sb.append(" where a.froleid in (").append(getPlaceholders(roleIdParams.length)).append(") ");
        DB.query(DBRoute.base, sb.toString(), roleIdParams, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String froleid = rs.getString("froleid");
                    Long fdatarulesid = rs.getLong("fdatarulesid");
                    // The left join gives a NULL fdataruleid for a rule set with no entries, and
                    // JDBC getLong returns 0 for SQL NULL, so 0 is added to the role's rule id set
                    // in that case.
                    Long fdataruleid = rs.getLong("fdataruleid");
                    roleIdRulesIdSetMap.computeIfAbsent(froleid, k -> new HashSet<>()).add(fdatarulesid);
                    roleIdRule0IdSetMap.computeIfAbsent(froleid, k -> new HashSet<>()).add(fdataruleid);
                }
                return null;
            }
        });
        return map;
    }

    /**
     * Deletes data-rule links for the given roles; a null or empty set does nothing. The new model
     * removes only the role link rows, while the old model goes through delRoleDataRulesByRoleIds,
     * which also deletes the linked rule sets and rules.
     */
    public static void delByComRoleIdSet(Set<String> roleIdSet) {
        if (null != roleIdSet && !roleIdSet.isEmpty()) {
            // 判断是否启用数据规则新管控模型
            boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
            if (hasEnableRoleDataRuleNewModel) {
                StringBuilder sbDelRoleDataRule = new StringBuilder();
                Object[] roleIdParams = roleIdSet.toArray();
                // The placeholder string and parameter array are built once and reused, since both
                // deletes filter on froleid with the same roles.
                String placeholders = getPlaceholders(roleIdParams.length);
                DB.execute(DBRoute.basedata, sbDelRoleDataRule.append("delete from t_perm_roledatarule where froleid in (").append(placeholders).append(") ").toString(), roleIdParams);

                StringBuilder sbDelRoleDataRuleProp = new StringBuilder();
                DB.execute(DBRoute.basedata, sbDelRoleDataRuleProp.append("delete from t_perm_roledatarule_prop where froleid in (").append(placeholders).append(") ").toString(), roleIdParams);
            } else {
                delRoleDataRulesByRoleIds(roleIdSet);
            }
        }
    }

    /**
     * Deletes the old-model data for roles. The rule-set and rule ids must be gathered first,
     * because getDrRulesIdAndRule0IdSetMap reads them from t_perm_roledatarules, and that table's
     * rows are deleted right after.
     */
    @Deprecated
    private static void delRoleDataRulesByRoleIds(Set<String> roleIdSet) {
        Set<Long> rulesIdSet = new HashSet<>(8);
        Set<Long> rule0IdSet = new HashSet<>(8);
        Map<String, Object> drRulesIdAndRule0IdSetMap = getDrRulesIdAndRule0IdSetMap(roleIdSet);
        // The unchecked cast matches what getDrRulesIdAndRule0IdSetMap stores under this key: role
        // id to a set of rule-set ids.
        Map<String, Set<Long>> roleIdRulesIdSetMap = (Map<String, Set<Long>>) drRulesIdAndRule0IdSetMap.get("roleIdRulesIdSetMap");
        for (Map.Entry<String, Set<Long>> roleIdRulesIdSet : roleIdRulesIdSetMap.entrySet()) {
            Set<Long> value = roleIdRulesIdSet.getValue();
            if (null != value && !value.isEmpty()) {
                rulesIdSet.addAll(value);
            }
        }

        Map<String, Set<Long>> roleIdRule0IdSetMap = (Map<String, Set<Long>>) drRulesIdAndRule0IdSetMap.get("roleIdRule0IdSetMap");
        for (Map.Entry<String, Set<Long>> roleIdRule0IdSet : roleIdRule0IdSetMap.entrySet()) {
            Set<Long> value = roleIdRule0IdSet.getValue();
            if (null != value && !value.isEmpty()) {
                rule0IdSet.addAll(value);
            }
        }

        StringBuilder sb = new StringBuilder();
        Object[] roleIdParams = roleIdSet.toArray();
        // The role links are deleted only after both id sets have been collected above.
        DB.execute(DBRoute.basedata, sb.append("delete from t_perm_roledatarules where froleid in (").append(getPlaceholders(roleIdParams.length)).append(") ").toString(), roleIdParams);

        // rulesIdSet is never null here, so the check only skips the deletes when no rule sets
        // were linked.
        if (null != rulesIdSet && !rulesIdSet.isEmpty()) {
            String rulesIdStr = rulesIdSet.stream().map(String::valueOf).collect(Collectors.joining(","));
            sb.setLength(0);
            // Rule-set rows are removed from the entry, localized and header tables, all by the
            // same fid list.
            DB.execute(DBRoute.basedata, sb.append("delete from t_perm_datarules_entry where fid in (").append(rulesIdStr).append(") ").toString());

            sb.setLength(0);
            DB.execute(DBRoute.basedata, sb.append("delete from t_perm_datarules_l where fid in (").append(rulesIdStr).append(") ").toString());

            sb.setLength(0);
            DB.execute(DBRoute.basedata, sb.append("delete from t_perm_datarules where fid in (").append(rulesIdStr).append(") ").toString());
        }

        if (null != rule0IdSet && !rule0IdSet.isEmpty()) {
            String rule0IdSetStr = rule0IdSet.stream().map(String::valueOf).collect(Collectors.joining(","));
            sb.setLength(0);
            // Rule rows are removed from the entry, prop, localized and header tables, by the rule
            // ids collected from the rule-set entries.
            DB.execute(DBRoute.basedata, sb.append("delete from t_perm_datarule_entry where fid in (").append(rule0IdSetStr).append(") ").toString());

            sb.setLength(0);
            DB.execute(DBRoute.basedata, sb.append("delete from t_perm_datarule_prop where fid in (").append(rule0IdSetStr).append(") ").toString());

            sb.setLength(0);
            DB.execute(DBRoute.basedata, sb.append("delete from t_perm_datarule_l where fid in (").append(rule0IdSetStr).append(") ").toString());

            sb.setLength(0);
            DB.execute(DBRoute.basedata, sb.append("delete from t_perm_datarule where fid in (").append(rule0IdSetStr).append(") ").toString());
        }
    }

    /**
     * Builds a comma-joined list of question marks, for example size 3 gives "?,?,?"; callers in
     * this class only pass sizes from non-empty sets.
     */
    private static String getPlaceholders(int size) {
        return String.join(",", Collections.nCopies(size, "?"));
    }

    /**
     * Splits the change between two sets into delList, addList and updateList, using
     * ListUtil.removeAll in both directions. A removed item and an added item with equal appId,
     * entityNumber and permItemId are treated as an update. The passed-in objects are changed in
     * place, and dataRuleName afterwards holds the previous rule id as text.
     */
    public static Map<String, List<NewDrPerm>> compareNewDrPerm(Set<NewDrPerm> pre, Set<NewDrPerm> after) {
        List<NewDrPerm> preList = new ArrayList<>(pre);
        List<NewDrPerm> afterList = new ArrayList<>(after);

        List<NewDrPerm> delList_ = ListUtil.removeAll(preList, afterList);
        // CopyOnWriteArrayList lets the loop below remove from delList and addList while streaming
        // delList; the stream walks a snapshot, so every original deletion is still visited, and
        // an added item that was already paired can no longer match.
        CopyOnWriteArrayList<NewDrPerm> delList = new CopyOnWriteArrayList<>(delList_);
        List<NewDrPerm> addList_ = ListUtil.removeAll(afterList, preList);
        CopyOnWriteArrayList<NewDrPerm> addList = new CopyOnWriteArrayList<>(addList_);

        List<NewDrPerm> updateList = new ArrayList<>(8);
        delList.stream().forEach(x -> {
            // Only the first matching added item is paired with each removed item.
            Optional<NewDrPerm> first = addList.stream().filter(y ->
                    y.getAppId().equals(x.getAppId())
                            && y.getEntityNumber().equals(x.getEntityNumber())
                            && y.getPermItemId().equals(x.getPermItemId())).findFirst();
            if (first.isPresent()) {
                NewDrPerm ldr = first.get();
                // Example: pre holds rule 101 and after holds rule 202 for the same app, entity
                // and item, so the after item goes to updateList with dataRuleId 202 and
                // dataRuleName "101".
                ldr.setDataRuleName(String.valueOf(x.getDataRuleId()));

                updateList.add(ldr);

                delList.remove(x);
                addList.remove(ldr);
            }
        });
        delList.stream().forEach(ldr -> {
            Long dataRuleId = ldr.getDataRuleId();
            // Example: an unpaired removed item with rule 101 ends with dataRuleId 0 and
            // dataRuleName "101".
            ldr.setDataRuleId(0L);
            ldr.setDataRuleName(String.valueOf(dataRuleId));
        });
        addList.stream().forEach(ldr -> {
            // "0" as dataRuleName marks an added item that had no previous rule.
            ldr.setDataRuleName("0");
        });
        Map<String, List<NewDrPerm>> map = new HashMap<>(3);
        map.put("delList", delList);
        map.put("addList", addList);
        map.put("updateList", updateList);
        return map;
    }

    /**
     * Works like compareNewDrPerm for property rules, pairing a removed and an added item when
     * appId, entityNumber, propKey and propEntNum are all equal.
     */
    public static Map<String, List<NewDrPrPerm>> compareNewDrPrPerm(Set<NewDrPrPerm> pre, Set<NewDrPrPerm> after) {
        List<NewDrPrPerm> preList = new ArrayList<>(pre);
        List<NewDrPrPerm> afterList = new ArrayList<>(after);

        List<NewDrPrPerm> delList_ = ListUtil.removeAll(preList, afterList);
        CopyOnWriteArrayList<NewDrPrPerm> delList = new CopyOnWriteArrayList<>(delList_);
        List<NewDrPrPerm> addList_ = ListUtil.removeAll(afterList, preList);
        CopyOnWriteArrayList<NewDrPrPerm> addList = new CopyOnWriteArrayList<>(addList_);

        List<NewDrPrPerm> updateList = new ArrayList<>(8);
        delList.stream().forEach(x -> {
            Optional<NewDrPrPerm> first = addList.stream().filter(y ->
                    y.getAppId().equals(x.getAppId())
                            && y.getEntityNumber().equals(x.getEntityNumber())
                            && y.getPropKey().equals(x.getPropKey())
                            && y.getPropEntNum().equals(x.getPropEntNum())).findFirst();
            if (first.isPresent()) {
                NewDrPrPerm ldrp = first.get();
                // The update keeps the new item and records the old rule id in its name, for
                // example "101".
                ldrp.setDataRuleName(String.valueOf(x.getDataRuleId()));

                updateList.add(ldrp);

                delList.remove(x);
                addList.remove(ldrp);
            }
        });
        delList.stream().forEach(ldrp -> {
            Long dataRuleId = ldrp.getDataRuleId();
            // Unpaired removals keep their old id only in dataRuleName, with dataRuleId reset to
            // 0.
            ldrp.setDataRuleId(0L);
            ldrp.setDataRuleName(String.valueOf(dataRuleId));
        });
        addList.stream().forEach(ldrp -> {
            ldrp.setDataRuleName("0");
        });
        Map<String, List<NewDrPrPerm>> map = new HashMap<>(3);
        map.put("delList", delList);
        map.put("addList", addList);
        map.put("updateList", updateList);
        return map;
    }

    /**
     * Example: permctrlType "X" gives a compare type with id "perm_myhasright_X", a label made of
     * the localized prefix followed by the type name, and integer input.
     */
    public static CompareType getMyHasRightCtrlTypeCompareType(String permctrlType, String permctrlTypeName) {
        return CompareType.createContant("perm_myhasright_" + permctrlType, new LocaleString(getMyHasRightPrefixDesc() + permctrlTypeName), "", false, CompareInputType.INTEGER);
    }

    public static String getMyHasRightPrefixDesc() {
        // The given text is the default, loaded under key DrHelper_0 from the bos-permission-cache
        // resource.
        return ResManager.loadKDString("我有权的", "DrHelper_0", "bos-permission-cache", new Object[0]);
    }

    /**
     * For each filter field that is visible, not hidden in compatible product mode, backed by a
     * BasedataProp and whose referenced entity has a PermCtrlType, builds a my-has-right compare
     * type. It registers the type under the field path without its last segment, both in
     * filterGridObjectMap and on parameterObject.
     */
    public static void addCustomCompareType(Map<String, Set<CompareType>> filterGridObjectMap, GetFilterFieldsParameter parameterObject) {
        List<FilterField> filterFields = EntityTypeUtil.getFilterFields(parameterObject);
        MainEntityType mainType = (MainEntityType) parameterObject.getDataEntityType();
        ICoreProductSettingService pService = (ICoreProductSettingService) ServiceFactory.getService(ICoreProductSettingService.class);
        // Field keys in this list are skipped below; an empty list skips nothing.
        List<String> fields = pService.getFormDisVisitField(parameterObject.getDataEntityType().getName());

        PermCtrlTypeReq req = new PermCtrlTypeReq(null, Sets.newHashSet("1"), null, null, null);
        // The returned map is looked up by each filter field's referenced entity id; fields with
        // no entry get no compare type.
        Map<String, PermCtrlType> permCtrlTypeMap = IsoDimHelper.getEntPermCtrlTypeMap(req);

        Map<String, CompareType> paraObjectMap = new HashMap<>(8);
        for (FilterField filterField : filterFields) {
            String oriFieldName = filterField.getFieldName();
            // Only the first path segment names the entity property, for example "org.name" gives
            // "org".
            String fieldKey = oriFieldName.split("\\.")[0];
            // 跳过不可见字段
            if (!fields.isEmpty() && fields.contains(fieldKey)) {
                continue;
            }
            if (parameterObject.isbCompatibleProductMode()) {
                // In compatible product mode, fields that SingleOrgContextHelper marks as needing
                // to be hidden are skipped as well.
                IDataEntityProperty prop = (IDataEntityProperty) mainType.getAllFields().get(fieldKey);
                if (SingleOrgContextHelper.isFieldNeedHide(prop)) {
                    continue;
                }
            }
            IDataEntityProperty grpreffieldProp = mainType.findProperty(fieldKey);
            if (!(grpreffieldProp instanceof BasedataProp)) {
                continue;
            }
            String refEntityId = filterField.getRefEntityId();
            PermCtrlType permCtrlType = permCtrlTypeMap.get(refEntityId);
            if (null == permCtrlType) {
                continue;
            }
            String permCtrlTypeName = permCtrlType.getName();
            CompareType myHasRightCtrlTypeCompareType = getMyHasRightCtrlTypeCompareType(refEntityId, permCtrlTypeName);
            // Field names reaching this point must contain a dot; "org.name" gives the path "org",
            // while a name with no dot gives index -1 and substring throws.
            int index = oriFieldName.lastIndexOf(".");
            String ff = oriFieldName.substring(0, index);
            // paraObjectMap keeps one compare type per path, so a later field with the same path
            // replaces the earlier one, while filterGridObjectMap collects every type in a set.
            paraObjectMap.put(ff, myHasRightCtrlTypeCompareType);

            filterGridObjectMap.computeIfAbsent(ff, k -> new HashSet<>(8)).add(myHasRightCtrlTypeCompareType);
        }
        // The custom types are added to the parameter only after the loop, once per distinct path.
        for (Map.Entry<String, CompareType> paraObject : paraObjectMap.entrySet()) {
            parameterObject.addCustomCompareTypes(paraObject.getKey(), paraObject.getValue());
        }

    }


    /**
     * Returns up to four numbers of detail rules whose frule text contains the compareType
     * fragment. Example: "perm_myhasright_X" gives the pattern
     * %"compareType":"perm_myhasright_X"%, bound as a parameter. Which four are returned is not
     * ordered.
     */
    public static Set<String> getUsedDrNumFirst4SetByCompareType(String compareTypeStr) {
        StringBuilder sb = new StringBuilder();
        sb.append("select top 4 fnumber from t_perm_datarule where fisdetail = '1'  and frule like ?");
        Object[] params = new Object[]{"%\"compareType\":\"" + compareTypeStr + "\"%"};
        return DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> set = new HashSet<>(8);
                while (rs.next()) {
                    set.add(rs.getString("fnumber"));
                }
                return set;
            }
        });
    }

}
