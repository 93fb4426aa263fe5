package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.permission.cache.model.permbase.PermItem;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Static helpers that turn pipe-delimited cached role permission strings into model objects, and
 * that write role admin-group and data rule rows with batched SQL.
 */
@SdkInternal
public class PermRoleHelper {

    /**
     * Builds role id to function permission items from strings shaped "app|entity|permItem", e.g.
     * "app1|ent1|item1". Returns an empty map when no role ids are given.
     */
    public static Map<String, Set<kd.bos.permission.model.perm.PermItem>> getFuncPermSetMap(Set<String> roleIdSet, Map<String, Object> rolePermMap){
        // The cache map is queried only when the caller passes null. A non-null map is used as
        // given, even if it covers other roles.
        if(null != roleIdSet && !roleIdSet.isEmpty()){
            // 获取 用户角色功能权限缓存数据
            if(null == rolePermMap){
                rolePermMap = queryRolePermMap(roleIdSet);
            }
            // The wrapper map's size is only an initial capacity hint. It does not limit how many
            // roles the result holds.
            Map<String, Set<kd.bos.permission.model.perm.PermItem>> map = new HashMap<>(rolePermMap.size());
            // The map must hold this key. If it is absent, the lookup returns null and the loop
            // throws NullPointerException.
            Map<String, Set<String>> roleIdFuncPermMap = (Map<String, Set<String>>)rolePermMap.get("roleIdFuncPermMap");
            for(Map.Entry<String, Set<String>> entry : roleIdFuncPermMap.entrySet()){
                String froleid = entry.getKey();
                Set<String> value = entry.getValue();
                if(null != value && !value.isEmpty()){
                    kd.bos.permission.model.perm.PermItem item = null;
                    for(String str : value){
                        // String.split drops trailing empty strings, so "app|ent|" gives two parts
                        // and is skipped by the length check, while "app|ent|item|extra" passes
                        // and the extra part is ignored.
                        String[] split = str.split("\\|");
                        if(null != split && 0 != split.length && split.length >= 3) {
                            String dfbizappid = split[0];
                            String dfentitynum = split[1];
                            String bfpermitemid = split[2];
                            if(StringUtils.isNotEmpty(dfbizappid)
                                    && StringUtils.isNotEmpty(dfentitynum)
                                    && StringUtils.isNotEmpty(bfpermitemid)
                                    && !"null".equals(bfpermitemid)) {
                                item = new kd.bos.permission.model.perm.PermItem();
                                item.setAppId(dfbizappid);
                                item.setEntityNumber(dfentitynum);
                                item.setPermItemId(bfpermitemid);
                                // Roles with no valid entries never get a key, so callers must
                                // expect a missing key rather than an empty set.
                                map.computeIfAbsent(froleid, k -> new HashSet<>()).add(item);
                            }
                        }
                    }
                }
            }
            return map;
        }
        // A null or empty role set short-circuits with an empty map. Any passed-in cache map is
        // ignored, and no query runs.
        return new HashMap<>(1);
    }
    /**
     * Like getFuncPermSetMap but also carries the entry id, reading strings shaped
     * "app|entity|permItem|entryId".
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
                        // This needs exactly four parts, unlike the three-or-more rule for plain
                        // function permissions. A three-part string without an entry id is skipped
                        // here even though getFuncPermSetMap would accept it.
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
     * Builds role id to field permissions from strings shaped "app|entity|field|controlMode", read
     * from the "roleIdFieldPermMap" key.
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
                        // A field permission string needs exactly four parts: app, entity, field
                        // name and control mode. Only the field name is checked against the
                        // literal "null".
                        if(null != split && 0 != split.length && 4 == split.length) {
                            String dfbizappid = split[0];
                            String dfentitynum = split[1];
                            String fieldName = split[2];
                            String fcontrolmode = split[3];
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
     * Reads field permission schemes for the roles directly from the database rather than from a
     * cache map, grouped by role id.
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
            return DB.query(DBRoute.base, sb.toString(), new ResultSetHandler<Map<String, Set<FieldPermScheme>>>() {

                @Override
                public Map<String, Set<FieldPermScheme>> handle(ResultSet rs) throws Exception {
                    Map<String, Set<FieldPermScheme>> map = new HashMap<>(8);
                    FieldPermScheme one = null;
                    while (rs.next()) {
                        String froleid = rs.getString("froleid");
                        // getLong returns 0 when the column is SQL NULL, so a row without a scheme
                        // id still produces a scheme with id 0.
                        Long ffieldpermschemeid = rs.getLong("ffieldpermschemeid");
                        String fappid = rs.getString("fappid");
                        String fentnum = rs.getString("fentnum");
                        // This is null when the left join finds no matching t_perm_fieldscheme
                        // row.
                        String fsensitive = rs.getString("fsensitive");
                        one = new FieldPermScheme();
                        one.setId(ffieldpermschemeid);
                        one.setAppId(fappid);
                        one.setEntityNumber(fentnum);
                        one.setSensitive(fsensitive);
                        // A null froleid from the database is kept under a null key, which HashMap
                        // allows.
                        map.computeIfAbsent(froleid, k -> new HashSet<>()).add(one);
                    }
                    return map;
                }
            });
        }
        return new HashMap<>(1);
    }
    /**
     * Builds role id to data rules (new model) from the "roleAppEntPermItemDrIdMap" key, with the
     * rule id parsed to Long.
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
                        // A rule string needs exactly four parts: app, entity, permission item and
                        // rule id. Here the "null" check applies to the rule id, not the item.
                        if(null != split && 0 != split.length && 4 == split.length) {
                            String dfbizappid = split[0];
                            String dfentitynum = split[1];
                            String efpermitemid = split[2];
                            String ffid = split[3];
                            if(StringUtils.isNotEmpty(dfbizappid)
                                    && StringUtils.isNotEmpty(dfentitynum)
                                    && StringUtils.isNotEmpty(efpermitemid)
                                    && StringUtils.isNotEmpty(ffid)
                                    && !"null".equals(ffid)) {
                                item = new NewDrPerm();
                                item.setAppId(dfbizappid);
                                item.setEntityNumber(dfentitynum);
                                item.setPermItemId(efpermitemid);
                                // Only empty and "null" rule ids are filtered out. Any other
                                // non-numeric id makes Long.valueOf throw NumberFormatException
                                // and aborts the whole conversion.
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
     * Builds role id to property data rules (new model) from the "roleAppEntPropDrIdMap" key.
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
                        // A property data rule string needs exactly five parts: app, entity,
                        // property key, property entity and rule id, e.g. "app|ent|key|pent|1001".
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
                                // Same rule as above: a non-numeric rule id throws and nothing is
                                // returned for any role.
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
     * Builds role id to admin group links from strings shaped "adminGroupId|modifiable|entryId";
     * the role id is copied onto each item.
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
                        // Only the admin group id and the flag are checked. The entry id at index
                        // 2 may be empty and is stored as is.
                        if(null != split && 0 != split.length && split.length >= 3) {
                            String afadmingroupid = split[0];
                            String afismodifiable = split[1]; // 1/0 是否可编辑
                            String afid = split[2];
                            if(StringUtils.isNotEmpty(afadmingroupid)
                                    && StringUtils.isNotEmpty(afismodifiable)) {
                                item = new ComRoleAdminGrp();
                                item.setAdminGroupId(afadmingroupid);
                                item.setRoleId(froleid);
                                // Only "0" yields false; any other value, such as "1" or "Y",
                                // yields true. The empty case never reaches here because the guard
                                // above already requires a non-empty flag.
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
     * Inserts run before deletes, and deletes go by fid. If the same fid is in both arguments, the
     * row just inserted is removed again.
     */
    public static void adminGrp2DB(List<Object[]> t_perm_admingrouprole_insertParamList, Set<String> t_perm_admingrouprole_delFIdSet) {
        if(null != t_perm_admingrouprole_insertParamList && !t_perm_admingrouprole_insertParamList.isEmpty()){
            StringBuilder sb = new StringBuilder();
            // Each parameter array must hold fid, fadmingroupid, froleid and fismodifiable in that
            // order.
            sb.append("insert into t_perm_admingrouprole (fid, fadmingroupid, froleid, fismodifiable) values");
            sb.append("(?,?,?,?)");
            DB.executeBatch(DBRoute.basedata, sb.toString(), t_perm_admingrouprole_insertParamList);
        }
        if(null != t_perm_admingrouprole_delFIdSet && !t_perm_admingrouprole_delFIdSet.isEmpty()){
            // Ids are quote-escaped the same way as in getFpsSetMap. A null id becomes the literal
            // 'null'.
            String inStr = t_perm_admingrouprole_delFIdSet.stream().map(id -> null == id ? null : id.replace("'", "''"))
                    .collect(Collectors.joining("','"));
            StringBuilder sb = new StringBuilder()
                    .append("delete from t_perm_admingrouprole where fid in ('").append(inStr).append("')");
            DB.execute(DBRoute.basedata, sb.toString());
        }
    }
    /**
     * Inserts run before deletes. The deletes match on role, app, entity and item or property key,
     * not on fid, so a row inserted in this call with the same keys is removed by the delete
     * batch.
     */
    public static void DR_NewModel2DB(List<Object[]> t_perm_roledatarule_insertParamList,
                               List<Object[]> t_perm_roledatarule_prop_insertParamList,
                               List<Object[]> t_perm_roledatarule_delParamList,
                               List<Object[]> t_perm_roledatarule_prop_delParamList){
        if(null != t_perm_roledatarule_insertParamList && !t_perm_roledatarule_insertParamList.isEmpty()){
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO t_perm_roledatarule ");
            // Each insert array must hold eight values in this column order; the property table
            // below takes nine.
            insertSql.append(" (fid,froleid,fappid,fentitynum,fpermitemid,fdataruleid,fcreatorid,fcreatetime) ");
            insertSql.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?);");
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), t_perm_roledatarule_insertParamList);
        }
        if(null != t_perm_roledatarule_prop_insertParamList && !t_perm_roledatarule_prop_insertParamList.isEmpty()){
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO t_perm_roledatarule_prop ");
            insertSql.append(" (fid,froleid,fappid,fentitynum,fpropkey,fpropentnum,fdataruleid,fcreatorid,fcreatetime) ");
            insertSql.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?);");
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), t_perm_roledatarule_prop_insertParamList);
        }
        if (null != t_perm_roledatarule_delParamList && !t_perm_roledatarule_delParamList.isEmpty()) {
            StringBuilder delSql = new StringBuilder();
            delSql.append("delete from t_perm_roledatarule ");
            delSql.append(" where froleid = ? and fappid = ? and fentitynum = ? and fpermitemid = ? ");
            // Each parameter array must hold froleid, fappid, fentitynum and fpermitemid in that
            // order.
            DB.executeBatch(DBRoute.basedata, delSql.toString(), t_perm_roledatarule_delParamList);
        }
        if (null != t_perm_roledatarule_prop_delParamList && !t_perm_roledatarule_prop_delParamList.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("delete from t_perm_roledatarule_prop ");
            insertSql.append(" where froleid = ? and fappid = ? and fentitynum = ? and fpropkey = ? ");
            // Each parameter array must hold froleid, fappid, fentitynum and fpropkey in that
            // order.
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), t_perm_roledatarule_prop_delParamList);
        }
    }
    /**
     * Writes data rules in the old multi-table model. All inserts run first, in the listed table
     * order, and then the entry and property deletes by fentryid.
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
            // Each parameter array must supply all 18 columns in this order.
            sb.append("insert into t_perm_datarule (fid, fmasterid, fnumber, fbizappid, fentitynum, frule, fisdetail, fcreatetime, fcreatorid, fmodifytime, fmodifierid, fstatus, fenable, fdescription, frule_tag, fname, fapplyscope, fcloudid) values ");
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
        // The delete ids are quote-escaped the same way as in getFpsSetMap.
        if(null != t_perm_datarule_entry_delEntryIdSet && !t_perm_datarule_entry_delEntryIdSet.isEmpty()){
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
}
