package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.model.permbase.App;
import kd.bos.permission.cache.model.permbase.PermItem;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.UserDimFieldPerm;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.permission.model.perm.req.field.GetUserDimFieldPermReq;
import kd.bos.permission.model.perm.resp.field.GetUserDimFieldPermResp;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class PermRoleHelper {

    private static Log logger = LogFactory.getLog(PermRoleHelper.class);

    /**
     * Builds one query from user business role through the business role org, common role and
     * field scheme, keeping only enabled roles. Each request filter is added only when it is
     * non-null and non-empty, so a request with no filters matches every user.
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

        // Bound parameters must stay in placeholder order: the two "1" values, then the business
        // role id, app ids, entity numbers and dimension types. User ids and dimension ids are
        // written into the SQL as numbers, so they add no parameters.
        sb.append(" where e.ffieldfrom = ? and e.fenable = ? ");
        paramList.add("1");
        paramList.add("1");

        Long singleBizRoleId = req.getSingleBizRoleId();
        // Zero or a negative id means no business role filter.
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
            // The joined string is only checked for emptiness; the set elements themselves are
            // bound, one "?" each.
            String appIdSetStr = String.join("','", appIdSet);
            if(StringUtils.isNotEmpty(appIdSetStr)){
                sb.append(" and d.fappid in (").append(String.join(",", Collections.nCopies(appIdSet.size(), "?"))).append(")");
                paramList.addAll(appIdSet);
            }
        }
        Set<String> entityNumSet = req.getEntityNumSet();
        if(null != entityNumSet && !entityNumSet.isEmpty()){
            String entityNumSetStr = String.join("','", entityNumSet);
            if(StringUtils.isNotEmpty(entityNumSetStr)){
                sb.append(" and d.fentnum in (").append(String.join(",", Collections.nCopies(entityNumSet.size(), "?"))).append(")");
                paramList.addAll(entityNumSet);
            }
        }
        Set<String> dimTypeSet = req.getDimTypeSet();
        if(null != dimTypeSet && !dimTypeSet.isEmpty()){
            String dimTypeSetStr = String.join("','", dimTypeSet);
            if(StringUtils.isNotEmpty(dimTypeSetStr)){
                sb.append(" and b.fdimtype in (").append(String.join(",", Collections.nCopies(dimTypeSet.size(), "?"))).append(")");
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


    /**
     * Expands each scheme row into one result per field in the row's field class, reading the
     * class-to-field lookup from entItemClassFieldMap.
     */
    private static GetUserDimFieldPermResp wrapUserDimFieldPermResultWithFieldType(String algoKey,
                                                                                   GetUserDimFieldPermReq req,
                                                                                   List<Object> paramList,
                                                                                   StringBuilder sb,
                                                                                   Map<String, Map<String, Set<String>>> entItemClassFieldMap){
        GetUserDimFieldPermResp response = new GetUserDimFieldPermResp();
        try {
            Set<UserDimFieldPerm> udfpSet = null;
            UserDimFieldPerm one = null;
            Integer returnType = req.getReturnType();
            if(Objects.equals(1, returnType)){
                udfpSet = new HashSet<>(8);
            }
            //实体标识
            Set<String> entityNumSet = req.getEntityNumSet();
            // Rows are de-duplicated first. The copy lets the first loop look ahead without
            // consuming the rows that the main loop reads.
            try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.permission, sb.toString(),
                    paramList.toArray(new Object[paramList.size()])).distinct();
                 DataSet copy = ds.copy()) {
                String fappid, fentnum, fcontrolfieldtype;
                // 先用副本找到第一条有效记录，按需加载实体字段分类
                while (copy.hasNext()) {
                    Row row = copy.next();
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

                    //取出实体字段所有classfiction分类
                    if(CollectionUtils.isEmpty(entItemClassFieldMap) && !CollectionUtils.isEmpty(entityNumSet)){
                        // The caller's map is filled in place, so the caller sees the loaded
                        // classification, and a later call with the same map skips loading.
                        entItemClassFieldMap.putAll(FormHelper.getEntityItemClassFieldMap(entityNumSet));
                    }
                    // The first valid row decides whether to load, so the scan stops here.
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
                    // Rows whose entity has no classification for this field type give no result.
                    // When the map was loaded here, this includes entities outside the entity
                    // filter.
                    if(null == entityItemClassFieldMap || entityItemClassFieldMap.isEmpty() || !entityItemClassFieldMap.containsKey(fcontrolfieldtype)){
                        continue;
                    }
                    Set<String> fieldNameSet = entityItemClassFieldMap.get(fcontrolfieldtype);
                    if(CollectionUtils.isEmpty(fieldNameSet)){ continue; }

                    //用户标识
                    Long fuserid = row.getLong("fuserid");
                    //编码维度类型
                    String fdimtype = row.getString("fdimtype");
                    //编码维度标识
                    Long fdimid = row.getLong("fdimid");
                    //是否包含子节点
                    String fincludesub = row.getString("fincludesub");
                    // Only the exact value "1" counts as including sub nodes. Null, empty or any
                    // other value gives FALSE.
                    Boolean includeSub = StringUtils.isNotEmpty(fincludesub) && Objects.equals("1", fincludesub) ? Boolean.TRUE : Boolean.FALSE;
                    //控制方式
                    String fcontrolmode = row.getString("fcontrolmode");

                    //遍历字段集合，生成响应结果集
                    for(String fieldName : fieldNameSet){
                        // Only return type 1 builds results. For any other value udfpSet stays
                        // null and the response is left empty.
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
        // A null or empty input returns an empty map without querying.
        if(null == roleIdSet || roleIdSet.isEmpty()){
            return new HashMap<>(1);
        }
        List<QFilter> qFilterList = new ArrayList<>(10);
        if(null != roleIdSet && !roleIdSet.isEmpty()){
            qFilterList.add(new QFilter("roleid", "in", roleIdSet));
        }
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
            // A role with a second permission record fails the whole call. An existing empty id is
            // not counted as a duplicate.
            if(StringUtils.isNotEmpty(exist)){
                throw new KDBizException("rolepermId is more than one.");
            }
            map.put(roleid, rolepermId);
        }
        return map;
    }

    /**
     * keyType picks both the filter column and the map key. With a null or empty set the query is
     * not filtered by role. With a keyType other than "id" or "number", no filter is added and no
     * row is put into the map.
     */
    public static Map<String, Set<ComRoleAdminGrp>> getAdmGrpSetMap(Set<String> roleIdOrNumberSet, String keyType){
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select a.fid, a.fnumber, b.fid entryId, b.fadmingroupid ,b.fismodifiable, c.fnumber admGroupNum  ");
        sqlBuilder.append(" from t_perm_role a ");
        sqlBuilder.append(" inner join t_perm_admingrouprole b on a.fid = b.froleid ");

        //关联管理数据组，取其编码
        sqlBuilder.append("  inner join t_perm_admingroup c on c.fid = b.fadmingroupid ");

        sqlBuilder.append(" where 1=1 ");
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

                    // Each admin group entry is grouped under the role id or the role number,
                    // matching the filter column.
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
     * Same keyType rules as getAdmGrpSetMap. Afterwards each permission is filled in with its app
     * number and permission item number.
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
        // The handler fills these three collections directly, and the value returned by DB.query
        // is not used.
        Map<String, Set<ComRoleFuncPerm>> map = new HashMap<>(8);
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
                    // App ids and permission item ids are gathered so each kind is looked up once,
                    // rather than once per row.
                    appIdSet.add(fbizappid);
                    permItemIdSet.add(fpermitemid);
                }
                return map;
            }
        });
        // With no rows, the app and permission item lookups are skipped.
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
                // When an app or permission item is not found, its number is left unset.
                if(null != app){ funcPerm.setAppNumber(app.getAppNumber()); }

                String permItemId = funcPerm.getPermItemId();
                kd.bos.permission.model.perm.PermItem permItem = permItemMap.get(permItemId);
                if(null != permItem){ funcPerm.setPermItemNumber(permItem.getPermItemNumber()); }
            }
        }

        return map;
    }
}
