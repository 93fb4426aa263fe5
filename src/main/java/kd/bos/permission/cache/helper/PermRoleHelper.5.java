package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.sdk.annotation.SdkInternal;

/**
 * Role permission helper with static query methods that load role-related field permission,
 * data rule, property data rule and admin group mappings.
 */
@SdkInternal
public class PermRoleHelper {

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

        // Every key is registered before the empty check. A null or empty roleIdSet still returns
        // all five keys with empty maps, and callers cast each value by key name.
        map.put("roleFieldPermFidMap", roleFieldPermFidMap);
        map.put("fieldPermFidMap", fieldPermFidMap);
        map.put("roleIdFieldPermDetailEntryIdMap", roleIdFieldPermDetailEntryIdMap);
        map.put("fieldPermDetailEntryIdMap", fieldPermDetailEntryIdMap);
        map.put("roleIdFieldPermMap", roleIdFieldPermMap);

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
            // Every column is aliased with its table prefix because several joined tables share
            // names such as fid. The handler reads columns only by these aliases.
            sb.append("select a.fid afid, a.froleid afroleid, a.ffieldpermid affieldpermid, ");
            sb.append(" b.fid bfid, b.fnumber bfnumber, ");
            sb.append(" c.fentryid cfentryid, c.fid cfid, c.fbizappid cfbizappid, c.fentitytypeid cfentitytypeid, c.ffieldname cffieldname, c.fcontrolmode cfcontrolmode");
            sb.append(" from t_perm_rolefieldperm a  ");
            // Both joins are left joins, so a role whose field permission has no detail rows still
            // returns a row. The b and c columns are then null, the HashSets store null, and the
            // joined keys contain the text "null".
            sb.append(" left join t_perm_fieldperm b on a.ffieldpermid = b.fid ");
            sb.append(" left join t_perm_fieldpermdetail c on c.fid  = b.fid ");
            sb.append(" where a.froleid in ('").append(roleIdStr).append("') ");
            DB.query(DBRoute.base, sb.toString(), new ResultSetHandler<Void>() {
                @Override
                public Void handle(ResultSet rs) throws Exception {
                    // The joins fan out to one row per detail entry, so role and permission ids
                    // repeat across rows. The sets keep each id only once.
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
                        // The key joins role, app, entity and field with "|". Example: role r1,
                        // app a1, entity bd_x and field name give "r1|a1|bd_x|name", which maps to
                        // that field's detail entry ids.
                        fieldPermDetailEntryIdMap.computeIfAbsent(afroleid + "|" + cfbizappid + "|" + cfentitytypeid + "|" + cffieldname, k->new HashSet<>()).add(cfentryid);
                        // The value carries the control mode as a fourth part, for example
                        // "a1|bd_x|name|1". Two modes for the same field therefore stay as
                        // separate entries.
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

        // This flag selects which tables are read and which keys come back. The new model returns
        // only roleAppEntPermItemDrIdMap, while the other branch returns eight keys.
        boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();

        if(hasEnableRoleDataRuleNewModel){
            if(null == roleIdSet || roleIdSet.isEmpty()){
                return map ;
            }
            // A null id is not escaped and is joined as the text null. Example: {"r1", "o'k"}
            // becomes r1','o''k, and the surrounding quotes turn that into 'r1','o''k'.
            String roleIdStr = roleIdSet.stream().map(id -> id == null ? null : id.replace("'", "''"))
                    .collect(Collectors.joining("','"));
            StringBuilder sb = new StringBuilder();
            sb.append("select rdr.fid pkid, rdr.froleid roleid, ");
            sb.append(" rdr.fappid appid, rdr.fentitynum entitynum, rdr.fpermitemid permitemid, rdr.fdataruleid dataruleid ");
            sb.append(" from t_perm_roledatarule rdr ");
            sb.append(" where rdr.froleid in ('").append(roleIdStr).append("') ");
            // The SQL has no placeholders, so no parameters are passed.
            DB.query(DBRoute.base, sb.toString(), null, new ResultSetHandler<Void>(){
                @Override
                public Void handle(ResultSet rs) throws Exception {
                    while (rs.next()) {
                        String roleid = rs.getString("roleid");
                        String appid = rs.getString("appid");
                        String entitynum = rs.getString("entitynum");
                        String permitemid = rs.getString("permitemid");
                        // getLong returns 0 for SQL NULL, so a missing rule id ends the value in
                        // "|0", not "|null".
                        Long dataruleid = rs.getLong("dataruleid");
                        // The value format is app|entity|permItem|dataRuleId, for example
                        // "a1|bd_x|p1|123". The other branch fills the same map in the same
                        // layout.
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

            // The legacy keys are added before this check, so an empty input still returns all
            // eight keys.
            if(null == roleIdSet ||roleIdSet.isEmpty()){
                return map ;
            } else {
                // The current request language is used twice: as the bind value for both locale
                // joins, and as the last part of the language-keyed map keys.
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
                // The locale filter sits in the join condition, not in the where clause. A rule
                // set with no row for this language still comes back, with bLfpkid null.
                sb.append(" left join t_perm_datarules_l bL on bL.fid = b.fid and bL.flocaleid = ? ");
                sb.append(" left join t_perm_datarules_entry c on c.fid = b.fid  ");
                // Here d only matches rules with fisdetail '0' and f only matches rules with
                // fisdetail '1'. An entry that points to the other kind yields nulls instead of
                // dropping the row.
                sb.append(" left join t_perm_datarule d on d.fid = c.fdataruleid and d.fisdetail = '0' ");
                sb.append(" left join t_perm_datarule_l dL on dL.fid = d.fid and dL.flocaleid = ? ");
                sb.append(" left join t_perm_datarule_entry e on e.fid = d.fid ");
                sb.append(" left join t_perm_datarule f on f.fid =  e.fdataruleid and f.fisdetail ='1' ");
                sb.append(" where a.froleid in ('").append(roleIdStr).append("') ");
                // The two langStr values fill the two placeholders in order, first bL and then dL.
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
                            // The role key takes app and entity from d. When no rule with
                            // fisdetail '0' joins, it becomes "r1|null|null".
                            String roleAppEntStr = afroleid + "|" + dfbizappid + "|" + dfentitynum;
                            dataRule0FidMap.computeIfAbsent(roleAppEntStr, k->new HashSet<>()).add(dfid);
                            // The key is the role key plus the language name, because only that
                            // language's rows were joined.
                            dataRuleL0FpkidMap.computeIfAbsent(roleAppEntStr + "|" + langStr, k->new HashSet<>()).add(dLfpkid);
                            // Example key: "r1|a1|bd_x|p1|456", where p1 is the permission item
                            // and 456 is the entry's rule id.
                            dataRuleEntryFentryIdMap.computeIfAbsent(roleAppEntStr + "|" + efpermitemid + "|" + efdataruleid, k->new HashSet<>()).add(efentryid);
                            dataRulesFidMap.computeIfAbsent(afroleid, k->new HashSet<>()).add(bfid);
                            dataRulesLPkidMap.computeIfAbsent(afroleid + "|" + langStr, k->new HashSet<>()).add(bLfpkid);
                            dataRulesEntryEntryidMap.computeIfAbsent(roleAppEntStr + "|" + cfdataruleid, k->new HashSet<>()).add(cfentryid);
                            roleDataRulesFidMap.computeIfAbsent(afroleid, k->new HashSet<>()).add(afid);
                            // The last part is f's id as text, so an entry without a matching rule
                            // with fisdetail '1' ends in "|null".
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

        // The same flag switches between the single-table model and the joined rule-set tables, as
        // in queryRoleDrMap.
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
            DB.query(DBRoute.base, sb.toString(), null, new ResultSetHandler<Void>(){
                @Override
                public Void handle(ResultSet rs) throws Exception {
                    while (rs.next()) {
                        String roleid = rs.getString("roleid");
                        String appid = rs.getString("appid");
                        String entitynum = rs.getString("entitynum");
                        String propkey = rs.getString("propkey");
                        // As above, a NULL rule id is read as 0.
                        Long dataruleid = rs.getLong("dataruleid");
                        // The value format is app|entity|propKey|dataRuleId, for example
                        // "a1|bd_x|k1|123".
                        roleAppEntPropDrIdMap.computeIfAbsent(roleid, k->new HashSet<>())
                                .add(appid + "|" + entitynum + "|" + propkey + "|" + dataruleid);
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
            // The keys are registered before the empty check so that callers always find them.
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
                // This query matches the one in queryRoleDrMap except here: the entries come from
                // the property table, keyed by property key and property entity number.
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
                            // Example key: "r1|a1|bd_x|k1|bd_y|456", made of the role key, the
                            // property key, the property entity and the rule id.
                            dataRulePropFentryIdMap.computeIfAbsent(roleAppEntStr + "|" + efpropkey + "|" + efpropentnum + "|" + efdataruleid, k->new HashSet<>()).add(efentryid);
                            dataRulesFidMap.computeIfAbsent(afroleid, k->new HashSet<>()).add(bfid);
                            dataRulesLPkidMap.computeIfAbsent(afroleid + "|" + langStr, k->new HashSet<>()).add(bLfpkid);
                            dataRulesEntryEntryidMap.computeIfAbsent(roleAppEntStr + "|" + cfdataruleid, k->new HashSet<>()).add(cfentryid);
                            roleDataRulesFidMap.computeIfAbsent(afroleid, k->new HashSet<>()).add(afid);
                            // The value format is app|entity|propKey|propEntNum|ruleId, so it has
                            // five parts.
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
        Map<String, Object> map = new HashMap<>(8);
        Map<String, Set<String>> roleIdAdminGrpMap = new HashMap<>(8);
        Map<String, Set<String>> roleAdminGrpFidMap = new HashMap<>(8);
        Map<String, String> roleIdAdmGrpId2FidMap = new HashMap<>(8);
        map.put("roleIdAdminGrpMap", roleIdAdminGrpMap);
        map.put("roleAdminGrpFidMap", roleAdminGrpFidMap);
        map.put("roleIdAdmGrpId2FidMap", roleIdAdmGrpId2FidMap);

        // Every key is already present, so an empty input returns three empty maps.
        if(null == roleIdSet ||roleIdSet.isEmpty()){
            return map ;
        } else {
            String roleIdStr = roleIdSet.stream().map(id -> id == null ? null : id.replace("'", "''"))
                    .collect(Collectors.joining("','"));

            StringBuilder sb = new StringBuilder();
            sb.append("select a.fid afid, a.fadmingroupid afadmingroupid, a.froleid afroleid, a.fismodifiable afismodifiable ");
            sb.append(" from t_perm_admingrouprole a ");
            sb.append(" where a.froleid in ('").append(roleIdStr).append("') ");
            // The query has no placeholders, so this overload takes no parameter array.
            DB.query(DBRoute.base, sb.toString(), new ResultSetHandler<Void>() {
                        @Override
                        public Void handle(ResultSet rs) throws Exception {
                          while (rs.next()) {
                              String afid = rs.getString("afid");
                              String afadmingroupid = rs.getString("afadmingroupid");
                              String afroleid = rs.getString("afroleid");
                              String afismodifiable = rs.getString("afismodifiable");
                              // The value format is group|modifiable|fid, for example "g1|1|900".
                              // Rows that differ only in the modifiable flag stay separate.
                              roleIdAdminGrpMap.computeIfAbsent(afroleid, k->new HashSet<>()).add(afadmingroupid + "|" + afismodifiable + "|" + afid);
                              // Example key: "r1|g1|1", which maps to the assignment row ids.
                              roleAdminGrpFidMap.computeIfAbsent(afroleid + "|" + afadmingroupid + "|" + afismodifiable, k->new HashSet<>()).add(afid);
                              // put overwrites an existing key. When a role|group pair occurs in
                              // more than one row, the row read last wins, and the query sets no
                              // order.
                              roleIdAdmGrpId2FidMap.put(afroleid + "|" + afadmingroupid,afid);
                          }
                          return null;
                        }
                    });
            return map ;
        }
    }
}
