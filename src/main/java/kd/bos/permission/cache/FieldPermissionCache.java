/*
 * Resolves, caches and evicts the field-level read and write restrictions a user holds on an
 * entity, combining rules granted directly to the user with rules granted through roles. Rules
 * come from the permission tables or entity queries, or from a per-app custom service when one is
 * registered. They are kept in two CacheMrg types: the FieldPermObj type holds per-user, per-role
 * and per-method results, and the FieldPerm type holds per-rule field details and per-user
 * dimension results. Lookups read the cache first and write back what they load, including empty
 * markers so that absent permissions are not queried again. The conversion methods then turn a
 * dimension-keyed FieldControlRules into one merged FieldControlRule per record or dimension id.
 */
package kd.bos.permission.cache;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRuleField;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.RoleInfo;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.model.CustomPermServInfo;
import kd.bos.permission.cache.model.FieldPermissionInfo;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.EnumsFieldPermCtrlMode;
import kd.bos.permission.model.PermRes;
import kd.bos.permission.model.perm.UserDimFieldPerm;
import kd.bos.permission.model.perm.req.field.FieldControlRules2RuleReq;
import kd.bos.permission.model.perm.req.field.GetFieldControlRulesReq;
import kd.bos.permission.model.perm.req.field.GetUserDimFieldPermReq;
import kd.bos.permission.model.perm.resp.field.GetUserDimFieldPermResp;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class FieldPermissionCache {
   private static Log logger = LogFactory.getLog(FieldPermissionCache.class);
   /**
    * Names attached to each SqlParameter. The SQL binds by position with ?, so the order of the
    * params array, not these names, decides which value fills which placeholder.
    */
   private static final String PARAM_FORGID = ":FORGID";
   private static final String PARAM_FUSERID = ":FUSERID";
   private static final String PARAM_FDIMTYPE = ":FDIMTYPE";
   private static final String PARAM_FENTITYTYPEID = ":FENTITYTYPEID";
   private static final String PARAM_FBIZAPPID = ":FBIZAPPID";
   // 无字段权限时的缓存标记，避免再次查询
   private static final String EMPTY_FIELDPERM = "empty_fieldperm";
   /**
    * Key under which getDimTypeDimIdFieldPermMap stores the include-subordinate flag beside the
    * "rule" entry of each dimension id. mergeFielPerm reads it back and unboxes it.
    */
   private static final String KEY_ISINCLUDESUBORG = "isincludesuborg";
   /**
    * Builds the localized prefix of the custom-service failure messages, ending with a full-width
    * opening parenthesis. Each caller appends the app number and the matching full-width closing
    * parenthesis.
    */
   private static String getMessage1(){
		StringBuilder messageStr1 = new StringBuilder(ResManager.loadKDString("调用业务应用",
				"FieldPermissionCache_0", "bos-permission-cache"));
		messageStr1.append("（");
		return messageStr1.toString();
	}  
 
   /**
    * Key of the cached field-permission id list of one subject. For users, objectId is
    * "userId_orgId" and objectType is "0"; roles use "1". For example, user 100 in org 200 gives
    * "100_200_0". getFieldRuleNew also passes the org function in place of the type, so that the
    * superior-org snapshot gets its own key.
    */
   private static String buildKey(String objectId, String objectType){
       return String.format("%s_%s", objectId, objectType);
   }
 
   /**
    * Key of a cached per-method result, for example ("getFieldRulesSum", 5, "app1", "ent1") gives
    * "getFieldRulesSum_5_app1_ent1". The method name keeps results of different methods apart
    * inside the same cache type.
    */
   private static String buildKey(String methodName, Long pUserId, String pAppId, String pEntityNum){
       return String.format("%s_%s_%s_%s", methodName, String.valueOf(pUserId), pAppId, pEntityNum);
   }
   
   /**
    * Same as the four-part key, with the org id placed between user and app, so each org gets its
    * own cached rule.
    */
   private static String buildKey(String methodName, Long pUserId, Long orgId, String pAppId, String pEntityNum){
       return String.format("%s_%s_%s_%s_%s", methodName, String.valueOf(pUserId), String.valueOf(orgId), pAppId, pEntityNum);
   }
 
   /**
    * Drops the cached id list of a role (key "roleId_1") and every detail entry of the field
    * permissions that list named.
    */
   public static void removeRoleFieldPerm(String roleId) {
       String fieldPermObjType = CacheMrg.getType4FieldPermObj();
       String key = buildKey(roleId, "1");
       // The list is read before it is cleared, because the ids it names are needed afterwards to
       // clear the detail entries.
       String fieldPermId = CacheMrg.getCache(fieldPermObjType, key);
       CacheMrg.clearCache(fieldPermObjType, key);
       if (StringUtils.isNotEmpty(fieldPermId)) {
           for (String permId : PermCommonUtil.str2List(fieldPermId)) {
               // Role entries are stored as "permId_inheritMode", so only the part before the
               // first underscore is the field permission id whose details are cleared for every
               // app and entity.
               removeCache(permId.split("_")[0]);
           }
       }
   }
    
   /**
    * Picks the org function used to walk org hierarchies for an entity. The property named by the
    * permission-control data dimension field, or by the main org when that field is empty, must be
    * an OrgProp with a non-empty function. Otherwise, including when no such field exists, the
    * default "15" is kept.
    */
   private static String getOrgFunc(String entityNum) {
	   String orgFunc = "15";
       PermissionControlType permCtrlType = FormHelper.getPermissionControlType(entityNum);
       String dataDimensionFieldKey = permCtrlType.getDataDimensionField();
       if(StringUtils.isEmpty(dataDimensionFieldKey)){
           // Entities without a data dimension field fall back to their main org property.
           dataDimensionFieldKey = EntityMetadataCache.getDataEntityType(entityNum).getMainOrg();
       }
       if(StringUtils.isNotEmpty(dataDimensionFieldKey)){
           DynamicProperty property = EntityMetadataCache.getDataEntityType(entityNum).getProperty(dataDimensionFieldKey);
           if(property instanceof OrgProp){
               orgFunc = ((OrgProp)property).getOrgFunc();
               if(StringUtils.isEmpty(orgFunc)){
                   orgFunc = "15"; 
               } 
           } 
       }  
       return orgFunc;
   }
   
   /**
    * 根据用户ID和实体编号，返回该用户在该实体的字段权限规则
    * <pre>
    * 该方法的流程如下：
    * 1、从缓存中获取角色字段权限列表；
    * 2、若缓存不存在：则从数据库中获取该角色的字段权限信息列表，并设置缓存；
    * 3、根据字段权限id查询该列表下仓库权限信息；
    * 4、转换成业务的FieldControlRule对象；
    * 5、结束。
    * </pre>
    * 
    * @param objectId  用户ID
    * @param objectType 用户还是角色
    * @param appId 应用id
    * @param entityNum 实体编号
    * @return 字段权限规则列表
    */
   public static List<FieldControlRule> getFieldRuleNew(String objectId, String objectType, String appId, String entityNum) {
       // 1、从缓存中获取角色字段权限列表
	   List<String> fieldPermIdLst = null;
	   String type = CacheMrg.getType4FieldPermObj();
	   
	   // The org function is computed first, because both the snapshot key and the hierarchy query
	   // in loadCacheNew depend on it.
	   String orgFunc = getOrgFunc(entityNum);
	   String value = null;
	   String key = buildKey(objectId, objectType);
	   // For example, objectId "100_200" with function "15" gives "100_200_15". It lives in the
	   // same cache type as the id list key "100_200_0" and holds the org's superior ids as JSON.
	   String superiorOrgKey = buildKey(objectId, orgFunc);
	   // The org id is the text after the first underscore, so objectId must have the form
	   // "userId_orgId" with a numeric org part; "100_200" gives 200. Any other form makes
	   // Long.parseLong throw.
	   Long orgId = Long.parseLong(objectId.substring(objectId.indexOf('_') + 1));
	   List<Long> newSuperiorOrg = OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunc, orgId);
	   String oldSuperiorOrgStr = CacheMrg.getCache(type, superiorOrgKey);
	   // The cached id list is used only if the stored superior-org list holds the same ids as the
	   // current one, compared both ways and regardless of order. A moved org leaves value null,
	   // which forces a reload from the database.
	   if(StringUtils.isNotEmpty(oldSuperiorOrgStr)) {
		   List<Long> oldSuperiorOrg = SerializationUtils.fromJsonStringToList(CacheMrg.getCache(type, superiorOrgKey), Long.class);  
		   if(newSuperiorOrg.containsAll(oldSuperiorOrg) && oldSuperiorOrg.containsAll(newSuperiorOrg)) {
			   value = CacheMrg.getCache(type, key);
		   }
	   }else {
		   // With no snapshot stored yet, the current superior list is stored and value stays
		   // null, so the first call for a subject always queries the database.
		   CacheMrg.putCache(type, superiorOrgKey, SerializationUtils.toJsonString(newSuperiorOrg));
	   }
       // A loaded value that is not data is the marker CacheMrg.loaded writes for an empty result.
       // fieldPermIdLst then stays null and null is returned without any query.
       if (CacheMrg.isLoaded(value)) {
           if (CacheMrg.isData(value)) {
               fieldPermIdLst = PermCommonUtil.str2List(value);
           }
       } else{
           // 获取权限维度
           PermissionControlType permCtrlType = FormHelper.getPermissionControlType(entityNum);
           // 2、若缓存不存在：则从数据库中获取该角色的字段权限信息列表，并设置缓存
           fieldPermIdLst = loadCacheNew(type, key, objectId, objectType, orgFunc, permCtrlType.getDimension());
       }	
       List<FieldControlRule> ruleList = null;
       // A subject without field permissions yields null rather than an empty list, and callers
       // test for both.
       if (fieldPermIdLst != null)
           // 3、根据字段权限id查询该列表下仓库权限信息、转换成业务的FieldControlRule对象
           ruleList = loadFieldCache(fieldPermIdLst, appId, entityNum, objectType);
       return ruleList;
	    
   }
   
  /**
   * Queries the field permission ids of a user ("0"), or of the roles the user holds ("1"), and
   * caches them as one string under key. User entries are plain ids. Role entries carry the
   * grant's inherit mode as "id_mode", which loadFieldCache splits again. An empty or absent
   * result is recorded with CacheMrg.loaded, so it is not queried again until cleared.
   */
  private static List<String> loadCacheNew(String type, String key, String objectId, String objectType,String orgFunc,String dimension) {
	   StringBuilder sbSql = null;
       SqlParameter[] params = null;
	   //1、从数据库中获取该角色的字段权限信息列表

       Long userId = Long.parseLong(objectId.substring(0, objectId.indexOf('_')));
       Long orgId = Long.parseLong(objectId.substring(objectId.indexOf('_') + 1));

       if (objectType.equals("0")) {

           sbSql = new StringBuilder("select distinct FFIELDPERMID from T_PERM_USERFIELDPERM where FUSERID = ? and FDIMTYPE = ? ");
           // An exact-org match is used only when no org function is given. With a function, the
           // next branch widens the match to the org's superiors.
           if (orgId != null && orgId != 0 && orgFunc == null) {
        	   sbSql.append(" and FORGID = ? ");
               params = new SqlParameter[3];
               params[2] = new SqlParameter(PARAM_FORGID, Types.BIGINT, orgId);
           }
           // 本级及下级权限特殊处理
           else if (orgId != null && orgId != 0 && orgFunc != null) {
        	   // Builds an IN list of the org and all its superiors, e.g. org 200 with superiors
        	   // 10 and 1 gives "(200,10,1)". The values are Longs appended directly, so the list
        	   // holds only digits and commas.
        	   List<Long> superiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunc, orgId);
        	   StringBuilder param = new StringBuilder("(").append(orgId);
        	   if (superiorOrgs != null && !superiorOrgs.isEmpty()) {
        		   for (Long superiorOrgId : superiorOrgs) {
        			   param.append(',').append(superiorOrgId);
        		   }
        	   }
        	   param.append(')');
           
        	   // A grant on the org itself always matches through ufp.FORGID = ?. A grant on a
        	   // superior counts only when the user's permission row marks include-subordinate as
        	   // '1'.
        	   sbSql = new StringBuilder("select distinct FFIELDPERMID from T_PERM_USERFIELDPERM ufp ")
        			   .append(" INNER JOIN T_PERM_USERPERM up ON up.fuserid = ufp.fuserid ")
        			   .append(" where ufp.FUSERID = ? and ufp.FDIMTYPE = ? AND (up.FISINCLUDESUBORG = '1' OR ufp.FORGID = ?) ");
        	   sbSql.append(" and ufp.FORGID in ").append(param);
               // The three values follow the placeholder order: user, dimension type, then org.
               params = new SqlParameter[3];
               params[2] = new SqlParameter(PARAM_FORGID, Types.BIGINT, orgId);
           } else {
               // Org 0 means no org filter, so only user and dimension are bound.
               params = new SqlParameter[2];
           }
           params[0] = new SqlParameter(PARAM_FUSERID, Types.BIGINT, userId);
           params[1] = new SqlParameter(PARAM_FDIMTYPE, Types.VARCHAR, dimension);
      
       } else {
    	   // Roles are stored under the second form returned by getSuitableDimType, so the
    	   // dimension is converted before it is bound.
    	   dimension = PermCommonUtil.getSuitableDimType(dimension)[1];
    	   List<Long> superiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunc, orgId);
           StringBuilder param = new StringBuilder("(").append(orgId);
           if (superiorOrgs != null && !superiorOrgs.isEmpty()) {
               for (Long superiorOrgId : superiorOrgs) {
                   param.append(',').append(superiorOrgId);
               }
           }
           // The three closing parentheses end the IN list and the two groups opened in the WHERE
           // clause built below.
           param.append(")))");
           
           // In single-biz-role mode, only the roles that make up the user's selected biz role are
           // read, with no dimension or org filter. With no selection, sbSql stays null, nothing
           // is queried and the empty marker is cached.
           if (PermCommonUtil.isEnableSingleBizRole()) {
        	    String selBizRoleId = UserBizRoleCache.getSelBizRole(userId);
        	    if (StringUtils.isNotEmpty(selBizRoleId)) {
	                sbSql = new StringBuilder("SELECT DISTINCT FFIELDPERMID,FINHERITMODE FROM t_perm_rolefieldperm rfp ")
	                        .append(" INNER JOIN t_perm_bizrolecomrole brcr ON (brcr.fid = ? AND brcr.FROLEID = rfp.FROLEID) ");
	                
	                params = new SqlParameter[1];
	                
	                params[0] = new SqlParameter(":fid", Types.BIGINT, Long.valueOf(selBizRoleId));
        	    } else {
        	    	sbSql = null;
        	    }
           } else {
        	    // A role grant matches when it is on this org, or on this org or a superior with
        	    // include-subordinate set to '1'.
        	    sbSql = new StringBuilder("SELECT DISTINCT FFIELDPERMID,FINHERITMODE FROM T_PERM_ROLEFIELDPERM rfp ")
    	                .append(" INNER JOIN T_PERM_USERROLE up ON (up.FROLEID = rfp.FROLEID AND up.FUSERID = ?) ")
    	                .append(" WHERE up.FDIMTYPE = ? ")
    	                .append(" AND (up.FORGID = ? OR (up.FISINCLUDESUBORG = '1' AND up.FORGID IN").append(param);
    	        params = new SqlParameter[3];
    	        params[0] = new SqlParameter(PARAM_FUSERID, Types.VARCHAR, userId);
    	        params[1] = new SqlParameter(PARAM_FDIMTYPE, Types.VARCHAR, dimension);
    	        params[2] = new SqlParameter(PARAM_FORGID, Types.BIGINT, orgId);
           }
       }

       List<String> fieldPermIds = null;
       // sbSql is null only in single-biz-role mode without a selection, so fieldPermIds stays
       // null there.
       if (sbSql != null) {
	       fieldPermIds = DB.query(DBRoute.permission, sbSql.toString(), params, new ResultSetHandler<List<String>>() {
	           public List<String> handle(ResultSet rs) throws SQLException {
	               List<String> retList = new ArrayList<String>(20);
	               while (rs.next()) {
	                   String fieldPermId = rs.getString("FFIELDPERMID");
	                   // objectType is read inside the anonymous handler. Role rows append "_" and
	                   // the inherit mode, so id 8001 with mode m is stored as "8001_m".
	                   if (objectType.equals("1")) {
	                       fieldPermId = fieldPermId + "_" + rs.getString("FINHERITMODE");
	                   }
	                   retList.add(fieldPermId);
	               }
	               return retList;
	           }
	       });
       }

       if (fieldPermIds != null && fieldPermIds.size() > 0) {
           // 2、若缓存不存在：则从数据库中获取该角色的字段权限信息列表，并设置缓存
            CacheMrg.putCache(type, key, PermCommonUtil.list2Str(fieldPermIds));
       } else {
           CacheMrg.loaded(type, key);
       }
       return fieldPermIds;
   }

   /**
    * 根据用户ID和实体编号，返回该用户在该实体的字段权限规则
    * <pre>
    * 该方法的流程如下：
    * 1、从缓存中获取角色字段权限列表；
    * 2、若缓存不存在：则从数据库中获取该角色的字段权限信息列表，并设置缓存；
    * 3、根据字段权限id查询该列表下仓库权限信息；
    * 4、转换成业务的FieldControlRule对象；
    * 5、结束。
    * </pre>
    * 
    * @param objectId  用户ID
    * @param objectType 用户还是角色
    * @param appId 应用id
    * @param entityNum 实体编号
    * @return 字段权限规则列表
    */
    public static List<FieldControlRule> getFieldRule(String objectId, String objectType, String appId, String entityNum) {
        // 1、从缓存中获取角色字段权限列表
        List<String> fieldPermIdLst = null;
        String type = CacheMrg.getType4FieldPermObj();
        String key = buildKey(objectId, objectType);
        // Unlike getFieldRuleNew, the cached id list is used whatever the org hierarchy now is. It
        // is refreshed only after a remove method clears it.
        String value = CacheMrg.getCache(type, key);
        // 获取权限维度
        PermissionControlType permCtrlType = FormHelper.getPermissionControlType(entityNum);
        String dataDimensionFieldKey = permCtrlType.getDataDimensionField();
        if(StringUtils.isEmpty(dataDimensionFieldKey)){
            dataDimensionFieldKey = EntityMetadataCache.getDataEntityType(entityNum).getMainOrg();
        }
        // Same derivation as getOrgFunc: the OrgProp function of the data dimension field or main
        // org, with "15" as the fallback.
        String orgFunc = "15";
        if(StringUtils.isNotEmpty(dataDimensionFieldKey)){
            DynamicProperty property = EntityMetadataCache.getDataEntityType(entityNum).getProperty(dataDimensionFieldKey);
            if(property instanceof OrgProp){
                orgFunc = ((OrgProp)property).getOrgFunc();
                if(StringUtils.isEmpty(orgFunc)){
                    orgFunc = "15";  
                }
                
            }
            
        } 
        if (CacheMrg.isLoaded(value)) {
            if (CacheMrg.isData(value)) {
                fieldPermIdLst = PermCommonUtil.str2List(value);
            }
        } else {
             // 2、若缓存不存在：则从数据库中获取该角色的字段权限信息列表，并设置缓存
             fieldPermIdLst = loadCache(type, key, objectId, objectType,orgFunc, permCtrlType.getDimension());
        }  
        List<FieldControlRule> ruleList = null;
        if (fieldPermIdLst != null)
            // 3、根据字段权限id查询该列表下仓库权限信息、转换成业务的FieldControlRule对象
            ruleList = loadFieldCache(fieldPermIdLst, appId, entityNum, objectType);
        return ruleList;
    }

    /**
     * Variant of loadCacheNew used by getFieldRule. The user branch is the same, but the role
     * branch reads the grants of one role by id. For roles, objectId is therefore a role id and
     * not "userId_orgId".
     */
    private static List<String> loadCache(String type, String key, String objectId, String objectType, String orgFunc,String dimension) {
        StringBuilder sbSql = null;
        SqlParameter[] params = null;
        //1、从数据库中获取该角色的字段权限信息列表
        
        if (objectType.equals("0")) {
        	//objectId = FUSERID_FORGID
        	sbSql = new StringBuilder("select distinct FFIELDPERMID from T_PERM_USERFIELDPERM where FUSERID = ? and FDIMTYPE = ? ");
            Long userId = Long.parseLong(objectId.substring(0, objectId.indexOf('_')));
            Long orgId = Long.parseLong(objectId.substring(objectId.indexOf('_') + 1, objectId.length()));
            if (orgId != null && orgId != 0 && orgFunc == null) {
            	sbSql.append(" and FORGID = ? ");
                params = new SqlParameter[3];
                params[2] = new SqlParameter(PARAM_FORGID, Types.BIGINT, orgId);
            }
            // 本级及下级权限特殊处理
            else if (orgId != null && orgId != 0 && orgFunc != null) {
            	List<Long> superiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunc, orgId);
            	StringBuilder param = new StringBuilder("(").append(orgId);
            	if (superiorOrgs != null && !superiorOrgs.isEmpty()) {
            		for (Long superiorOrgId : superiorOrgs) {
            			param.append(',').append(superiorOrgId);
            		}
            	}
            	param.append(')');
            	
            	sbSql = new StringBuilder("select distinct FFIELDPERMID from T_PERM_USERFIELDPERM ufp ")
	                   .append(" INNER JOIN T_PERM_USERPERM up ON up.fuserid = ufp.fuserid ")
	                   .append(" where ufp.FUSERID = ? and ufp.FDIMTYPE = ? AND (up.FISINCLUDESUBORG = '1' OR ufp.FORGID = ?) ");
            	sbSql.append(" and ufp.FORGID in ").append(param);
            	params = new SqlParameter[3];
                params[2] = new SqlParameter(PARAM_FORGID, Types.BIGINT, orgId);
            } else {
                params = new SqlParameter[2];
            }
            params[0] = new SqlParameter(PARAM_FUSERID, Types.BIGINT, userId);
            params[1] = new SqlParameter(PARAM_FDIMTYPE, Types.VARCHAR, dimension);
        } else {
            // Each role row yields FFIELDPERMID and FINHERITMODE, which the handler joins as
            // "id_mode".
            sbSql = new StringBuilder("select distinct FFIELDPERMID,FINHERITMODE from T_PERM_ROLEFIELDPERM where FROLEID = ? ");
            params = new SqlParameter[1];
            params[0] = new SqlParameter(":FROLEID", Types.VARCHAR, objectId);
        }

        // sbSql is set on both branches, so this query always runs.
        List<String> fieldPermIds = DB.query(DBRoute.permission, sbSql.toString(), params, new ResultSetHandler<List<String>>() {
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> retList = new ArrayList<String>(20);
                while (rs.next()) {
                    String fieldPermId = rs.getString("FFIELDPERMID");
                    if (objectType.equals("1")) {
                        fieldPermId = fieldPermId + "_" + rs.getString("FINHERITMODE");
                    }
                    retList.add(fieldPermId);
                }
                return retList;
            }
        });

        if (fieldPermIds != null && fieldPermIds.size() > 0) {
            // 2、若缓存不存在：则从数据库中获取该角色的字段权限信息列表，并设置缓存
             CacheMrg.putCache(type, key, PermCommonUtil.list2Str(fieldPermIds));
        } else {
            CacheMrg.loaded(type, key);
        }
        return fieldPermIds;
    }

    /**
     * 该方法从字段权限中获取权限信息
     * 
     * <pre>
     * 该方法的流程如下：
     * 1、循环字段权限id列表；
     *      2、循环时，从缓存中获取字段权限备注信息；
     *      3、若缓存不存在：则从数据库中获取该字段权限备注信息，并设置到缓存中；
     *      4、若缓存存在：则进行缓存列表改签；
     *      5、若存在字段权限规则：则将录面的不可读和不可写字段分别对应到规则列表中；
     *      6、返回字段权限规则信息。
     * </pre>
     * 
     * @param fieldPermIdList 字段权限列表
     * @param appId 应用id
     * @param entityNum 实体编号
     * @param objectType 用户还是角色
     * @return 字段权限规则信息
     */
    private static List<FieldControlRule> loadFieldCache(List<String> fieldPermIdList, String appId, String entityNum, String objectType) {
        // Resolves each field permission id into its field detail rule for the given app and
        // entity, reading the FieldPerm cache before the database. Ids without forbidden fields
        // are skipped, so the result can be empty but is never null.
        List<FieldControlRule> ruleList = new ArrayList<FieldControlRule>();
        for (String fieldPermId : fieldPermIdList) {
            // 2、从缓存中获取字段权限备注信息
            String type = CacheMrg.getType4FieldPerm();

            String inheritMode = null;
            if (objectType.equals("1")) {
                // Role entries "8001_m" split into id 8001 and inherit mode m. An entry without an
                // underscore keeps the whole text as the id and no mode.
                String[] vals = fieldPermId.split("_");
                if (vals == null || vals.length == 0) {
                    continue;
                }
                fieldPermId = vals[0];
                if (vals.length == 2) {
                    inheritMode = vals[1];
                }
            }
            // Detail key "permId_appId_entityNum", e.g. "8001_app1_ent1". removeCache(String)
            // clears every key that starts with "8001_".
            String key = (new StringBuilder()).append(fieldPermId).append("_").append(appId).append("_").append(entityNum).toString();
            FieldControlRule rule = null;
            String value = CacheMrg.getCache(type, key);
            if (CacheMrg.isLoaded(value)) {
                // 4、若缓存存在：则进行转换成FieldControlRule数据对象
                if (CacheMrg.isData(value)) {
                    // Each hit parses a fresh object, so setting the inherit mode below never
                    // changes the cached JSON.
                    rule = JSON.parseObject(value, FieldControlRule.class);
                }
            } else {
                // 3、若缓存不存在：则从数据库中获取该字段权限备注信息，并设置到缓存中
                rule = reloadFieldCache(fieldPermId, appId, entityNum);
            }
            if (rule != null) {
                // The mode is set after reloadFieldCache has cached the rule's JSON, so cached
                // details carry no inherit mode. One cached detail can therefore serve roles that
                // grant it with different modes. User rules get null.
                rule.setInheritMode(inheritMode);
                ruleList.add(rule);
            }
        }
        return ruleList;
    }
    
    public static void removeCache(String fieldPermId){
    	String type = CacheMrg.getType4FieldPerm();
    	// The trailing underscore keeps id 12 from clearing the entries of id 123.
    	CacheMrg.clearCacheByPrekey(type, fieldPermId+"_");
    }
    
    /**
     * Clears the cached id list of one user and org, e.g. user 100, org 200, type "0" clears keys
     * starting with "100_200_0".
     */
    public static void removeCache(Long userId, Long orgId ,String objectType){
    	String type = CacheMrg.getType4FieldPermObj();
        String objectId = userId + "_" + orgId;
        String key = buildKey(objectId, objectType);
    	CacheMrg.clearCacheByPrekey(type, key);
    }
    
    /**
     * Reads the field detail rows of one field permission for an app and entity, and builds a rule
     * from the fields forbidden to read or write. The rule is cached as JSON under
     * "id_app_entity". With no such fields, the loaded marker is cached and null is returned.
     */
    public static FieldControlRule reloadFieldCache(String fieldPermId, String appId, String entityNum) {
        // 2、从数据库中获取字段权限备注信息
        if (StringUtils.isEmpty(appId)) {
            // An empty app id is resolved first, so the query and the cache key both use the
            // resolved app.
            appId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
        }
        String sql = "select FENTRYID,FFIELDNAME,FCONTROLMODE from T_PERM_FIELDPERMDETAIL where FID = ? and FENTITYTYPEID = ? and FBIZAPPID = ? ";
        SqlParameter[] params = new SqlParameter[3];
        params[0] = new SqlParameter(":FID", Types.VARCHAR, fieldPermId);
        params[1] = new SqlParameter(PARAM_FENTITYTYPEID, Types.VARCHAR, entityNum);
        params[2] = new SqlParameter(PARAM_FBIZAPPID, Types.VARCHAR, appId);

        // The handler returns two sets: index 0 holds fields with mode "10" (cannot read) and
        // index 1 fields with mode "20" (cannot write). Other modes are ignored, and the sets drop
        // fields that repeat across rows.
        List<Set<String>> listData = DB.query(DBRoute.permission, sql, params, new ResultSetHandler<List<Set<String>>>() {
            public List<Set<String>> handle(ResultSet rs) throws SQLException {
                Set<String> cantReads = new HashSet<String>(20);
                Set<String> cantWrites = new HashSet<String>(20);
                String controlMode = null;
                String fieldName = null;
                while (rs.next()) {
                    controlMode = rs.getString("FCONTROLMODE");
                    fieldName = rs.getString("FFIELDNAME");
                    if (controlMode.equals("10")) {
                        cantReads.add(fieldName);
                    } else if (controlMode.equals("20")) {
                        cantWrites.add(fieldName);
                    }
                }
                List<Set<String>> listData = new ArrayList<Set<String>>();
                listData.add(cantReads);
                listData.add(cantWrites);
                return listData;
            }
        });
        // 3、将录面的不可读和不可写字段分别对应到规则列表中
        String type = CacheMrg.getType4FieldPerm();
        FieldControlRule rule = null;
        String key = (new StringBuilder()).append(fieldPermId).append("_").append(appId).append("_").append(entityNum).toString();
        if (listData.get(0).size() <= 0 && listData.get(1).size() <= 0) {
            CacheMrg.loaded(type, key);
        } else {
            // Only the id and the two field sets are filled; the rule-field lists are left unset.
            rule = new FieldControlRule();
            rule.setId(fieldPermId);
            rule.setCanNotReadFields(listData.get(0));
            rule.setCanNotWriteFields(listData.get(1));
            String detailJsonStr = JSON.toJSONString(rule);
            CacheMrg.putCache(type, key, detailJsonStr);
        }
        return rule;
    }

    /**
     * Clears both cache types completely, dropping every object list, detail, per-method result
     * and dimension result held by this class.
     */
    public static void removeAllCache() {
        String fieldPermObjType = CacheMrg.getType4FieldPermObj();
        String fieldPermType = CacheMrg.getType4FieldPerm();
        CacheMrg.clearCache(fieldPermObjType);
        CacheMrg.clearCache(fieldPermType);
    }
	/**
	 * Computes one merged rule for a user on an entity from the perm_userfieldperm and
	 * perm_rolefieldperm entities, unless the app registers a custom service. The service's result
	 * is returned as-is, even null. Only an exception falls back to the queries, after a warning.
	 */
	private static FieldControlRule loadFieldRulesSum(long pUserId, String pAppId, String pEntityNum) {

		Map<String, Object> customParam = new HashMap<String, Object>();
		CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(pAppId, customParam);
		if (customServInfo != null) {
			String servFactory = customServInfo.getServiceFactory();
			String servName = customServInfo.getServiceName();
			// 业务应用编码
			String appNum = customServInfo.getAppNum();
			// 服务提供者应用编码
			String servAppNum = customServInfo.getServAppNum();
			Object customResult = null;
			// The service is looked up by the provider app's number and invoked by method name,
			// with user, app, entity and the custom parameters as arguments.
			DispatchService service = ServiceLookup.lookup(DispatchService.class,servAppNum);
			try {
				customResult = service.invoke(servFactory, servName, "getFieldRulesSum", new Object[] { pUserId, pAppId, pEntityNum, customParam });
				FieldControlRule fcr = (FieldControlRule) customResult;
				return fcr;
			} catch (Exception e) {
       	    String errorMsg =getMessage1() + appNum + "）" + ResManager.loadKDString("自定义扩展字段权限(getFieldRulesSum)失败，请检查注册的服务是否正确。",
				    	"FieldPermissionCache_1", "bos-permission-cache")
				    	+ e.getMessage();
				logger.warn(errorMsg);
			}
		}

		FieldControlRule fieldControlRule = null;
		// 用户权限
		StringBuilder sbSelectedFields = new StringBuilder("id");
		sbSelectedFields.append(",").append("fieldperm.fieldrule.id");
		sbSelectedFields.append(",").append("fieldperm.fieldrule.fieldname").append(" fieldname");
		sbSelectedFields.append(",").append("fieldperm.fieldrule.rowcondition").append(" condition");
		String selectedFields = sbSelectedFields.toString();
		List<QFilter> filters = new ArrayList<QFilter>();
		filters.add(new QFilter("fieldperm.fieldrule.entitytype", "=", pEntityNum));
		filters.add(new QFilter("user", "=", pUserId));
		// With no app id, rules from every app for the entity are included.
		if (StringUtils.isNotEmpty(pAppId)) {
			filters.add(new QFilter("fieldperm.fieldrule.bizapp", "=", pAppId));
		}
		DynamicObjectCollection userFieldPermDoc = QueryServiceHelper.query("perm_userfieldperm", selectedFields, filters.toArray(new QFilter[0]));
		
		// 整理，将用户权限和角色权限放一起
		Map<String, String> fieldCondMap = new HashMap<String, String>();
		if(userFieldPermDoc != null && userFieldPermDoc.size() > 0){
			for (DynamicObject dObj : userFieldPermDoc) {
				String fieldName = dObj.getString("fieldname");
				String condition = dObj.getString("condition");
				// 容错处理
				String oldCond = fieldCondMap.get(fieldName);
				//或不可写
				if("0".equals(oldCond) || ("20".equals(oldCond) && "10".equals(condition))){
					continue;
				}
				fieldCondMap.put(fieldName, condition);
			}
		}
		
		// 查询用户关联的角色
		Set<String> roleIds = RoleCache.getRolesByUserId(Long.valueOf(pUserId));
		// 角色权限
		sbSelectedFields = new StringBuilder("id");
		sbSelectedFields.append(",").append("fieldperm.fieldrule.fieldname").append(" fieldname");
		sbSelectedFields.append(",").append("fieldperm.fieldrule.rowcondition").append(" condition");
		selectedFields = sbSelectedFields.toString();
		filters = new ArrayList<QFilter>();
		filters.add(new QFilter("fieldperm.fieldrule.entitytype", "=", pEntityNum));
		filters.add(new QFilter("role", "in", roleIds));
		if (StringUtils.isNotEmpty(pAppId)) {
			filters.add(new QFilter("fieldperm.fieldrule.bizapp", "=", pAppId));
		}
		DynamicObjectCollection roleFieldPermDoc = QueryServiceHelper.query("perm_rolefieldperm", selectedFields, filters.toArray(new QFilter[0]));
		if(roleFieldPermDoc != null && roleFieldPermDoc.size() > 0){
			for (DynamicObject dObj : roleFieldPermDoc) {
				String fieldName = dObj.getString("fieldname");
				String condition = dObj.getString("condition");
				// 容错处理
				String oldCond = fieldCondMap.get(fieldName);
				//或不可写
				if("0".equals(oldCond) || ("20".equals(oldCond) && "10".equals(condition))){
					continue;
				}
				fieldCondMap.put(fieldName, condition);
			}
		}
		//封装缓存格式
		if(!fieldCondMap.isEmpty()){
			fieldControlRule = new FieldControlRule();
			// 不可读字段
			fieldControlRule.setCanNotReadFields(new HashSet<String>());
			// 不可写字段
			fieldControlRule.setCanNotWriteFields(new HashSet<String>());
			for(Map.Entry<String, String> entry : fieldCondMap.entrySet()){
				String fieldName = entry.getKey();
				String condition = entry.getValue();
				// A field left at "0" only blocked later values in the merge and adds no
				// restriction.
				if (condition != null && !condition.equals("0")) {
					if (condition.equals("20")) {
						fieldControlRule.getCanNotWriteFields().add(fieldName);
					} else if (condition.equals("10")) {
						fieldControlRule.getCanNotReadFields().add(fieldName);
					}
				}
			}
		}
		return fieldControlRule;
	}
   /**
    * 若只返回一个FieldControlRule，此方法可用于该方法。
    */
   public static FieldControlRule getFieldRulesSum(long pUserId, String pAppId, String pEntityNum) {
	  // Caches loadFieldRulesSum per user, app and entity. null from the cache means never loaded,
	  // and an empty string means loaded with no rule, so a null result is cached as "".
	  String type = CacheMrg.getType4FieldPermObj();
       String buildKey = buildKey("getFieldRulesSum", pUserId, pAppId, pEntityNum);
       FieldControlRule result = null;
       Map<String, Object> tempResult = null;
       String value = CacheMrg.getCache(type, buildKey);
       if (value == null) {
           result = loadFieldRulesSum(pUserId, pAppId, pEntityNum);
           if (result != null) {
               CacheMrg.putCache(type, buildKey, SerializationUtils.toJsonString(result));
           } else {
               CacheMrg.putCache(type, buildKey, "");
           }
       } else {
           if (StringUtils.isEmpty(value)) {
               // do nothing.
               result = null;
           } else {
               // The JSON is read as a generic Map and rebuilt by fromMapToFieldControlRule, so
               // only the properties that method reads survive the round trip.
               tempResult = SerializationUtils.fromJsonString(value, Map.class);
               if(tempResult != null && !tempResult.isEmpty()){
                   result = fromMapToFieldControlRule(tempResult);
               }
               
           }
       }
       return result;
   }

   /**
    * Builds a user's field rules scoped by dimension type, dimension id and include-subordinate
    * flag. On a miss, direct and role grants are loaded, merged and cached as a list of
    * FieldPermissionInfo, or as the empty marker. On a hit, the same maps are rebuilt from that
    * list. Both paths end by turning the maps into FieldControlRuleDtos.
    */
   private static FieldControlRules loadFieldControlRules(long pUserId, String pAppId, String pEntityNum) {
        logger.debug("[loadFieldControlRules]入参: userId:{}, appId:{}, entityNum:{}", pUserId, pAppId, pEntityNum);
        // 获取字段权限结果
       String type = CacheMrg.getType4FieldPerm();
       // e.g. user 5, app "app1", entity "ent1" gives "5_app1_ent1_fieldperm_detail" in the
       // FieldPerm type.
       String userFieldPermRedisKey = (new StringBuilder()).append(pUserId).append("_").append(pAppId).append("_").append(pEntityNum).append("_").append("fieldperm").append("_").append("detail").toString();
        // 最终返回内容
        FieldControlRules fieldControlRules = new FieldControlRules();
        // 缓存结果
        List<FieldPermissionInfo> fieldPermOrgs = null;
        // key-字段权限维度, value-(key-对象dimId, value-key-是否包含下级，value-字段权限)
        Map<String, Map<Long, Map<Boolean, FieldControlRule>>> fieldControlRuleMap = new HashMap<>(16);
        // 字段权限存在的维度id
        Map<String, Set<Long>> dimTypeIdMap = new HashMap<>(8);
       // 先获取缓存
       String fieldPermCache = CacheMrg.getCache(type, userFieldPermRedisKey);
		logger.debug("[loadFieldControlRules]缓存获取用户(id = {}), 字段权限信息： type = {}, key = {}, value = {}", pUserId, type, userFieldPermRedisKey, fieldPermCache);
       // A hit replays each cached entry into dimTypeIdMap and fieldControlRuleMap, the same state
       // the miss path builds.
       if (fieldPermCache != null && !EMPTY_FIELDPERM.equals(fieldPermCache)) {
           fieldPermOrgs = SerializationUtils.fromJsonStringToList(fieldPermCache, FieldPermissionInfo.class);
           for (FieldPermissionInfo fieldPermOrg : fieldPermOrgs) {
               long dimId = fieldPermOrg.getOrgId();
               dimTypeIdMap.computeIfAbsent(fieldPermOrg.getDimType(), k -> new HashSet<>(8)).add(dimId);
               Map<Long,Map< Boolean, FieldControlRule>> dimTypeDimIdMap = fieldControlRuleMap.computeIfAbsent(fieldPermOrg.getDimType(), k -> new HashMap<>(8));
               Map<Boolean, FieldControlRule> includeSubMap = dimTypeDimIdMap.computeIfAbsent(dimId, k -> new HashMap<>(8));
               includeSubMap.put(fieldPermOrg.getIncludeSubOrg(), fieldPermOrg.getFieldControlRule());
               dimTypeDimIdMap.put(dimId, includeSubMap);
           }
       } else {
           // 相当于缓存了false
           if (EMPTY_FIELDPERM.equals(fieldPermCache)) {
               return fieldControlRules;
           }
 		  // 自定义字段权限
         Map<String, Object> customParam = new HashMap<String, Object>();
         CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(pAppId, customParam);
         // A registered custom service replaces the whole computation and its result is returned
         // uncached. If the call throws, a warning is logged and the built-in loading continues.
         if (customServInfo != null) {
			 String servFactory = customServInfo.getServiceFactory();
			 String servName = customServInfo.getServiceName();
			 // 业务应用编码
			 String appNum = customServInfo.getAppNum();
			 // 服务提供者应用编码
			 String servAppNum = customServInfo.getServAppNum();
			 Object customResult = null;
			 DispatchService service = ServiceLookup.lookup(DispatchService.class,servAppNum);
			 try {
				 customResult = service.invoke(servFactory, servName, "getFieldControlRules", new Object[] { pUserId, pAppId, pEntityNum, customParam });
				 FieldControlRules fcrs = (FieldControlRules) customResult;
				 return fcrs;
			 } catch (Exception e) {
	       	    String errorMsg =getMessage1() + appNum + "）" + ResManager.loadKDString("自定义扩展字段权限(getFieldControlRule)失败，请检查注册的服务是否正确。",
					    	"FieldPermissionCache_2", "bos-permission-cache")
					    	+ e.getMessage();
					logger.warn(errorMsg);
			 }
		 }

		   // 从直接授权维度获取结果
		   String dimTypeForFieldPerm = getDimTypeForFieldPerm(pEntityNum);
		   GetUserDimFieldPermReq req = new GetUserDimFieldPermReq(
				   Sets.newHashSet(pUserId),
				   Sets.newHashSet(pAppId),
				   Sets.newHashSet(pEntityNum),
				   IsoDimHelper.addDimTypeFilter(dimTypeForFieldPerm) ? Sets.newHashSet(dimTypeForFieldPerm) : null,
				   null, null, null,
				   1);

		   Map<String, String> permCtrlTypeBigMap = IsoDimHelper.permCtrlTypeBigMap();
		   // 实体-类型-字段-规则，用于角色和用户字段权限合并
		   Map<String, Map<String, Set<String>>> entItemClassFieldMap = new HashMap<>(8);
		   GetUserDimFieldPermResp directUserDimFieldPermResp = DirectAuthorizeHelper.getUserDimFieldPermResp(req, entItemClassFieldMap);
		   // 用户字段权限
		   Set<UserDimFieldPerm> directUdfpSet = directUserDimFieldPermResp.getUdfpSet();
		   // 按照维度类型,维度,字段名,规则分组
		   // dimType-dimId-key-规则
		   Map<String, Map<Long, Map<String, Object>>> userFieldPermMap = getDimTypeDimIdFieldPermMap(directUdfpSet, dimTypeIdMap, permCtrlTypeBigMap);
		   // 角色字段权限
		   GetUserDimFieldPermResp comRoleUserDimFieldPermResp = PermRoleHelper.getUserDimFieldPermResp(req, entItemClassFieldMap);
		   Set<UserDimFieldPerm> comRoleUdfpSet = comRoleUserDimFieldPermResp.getUdfpSet();
		   // 按照维度类型,维度,字段名,规则分组
		   // dimType-dimId-key-规则
		   Map<String, Map<Long, Map<String, Object>>> roleFieldPermMap = getDimTypeDimIdFieldPermMap(comRoleUdfpSet, dimTypeIdMap, permCtrlTypeBigMap);

		   // dimTypeIdMap stays empty only if neither query produced a record with a mapped
		   // dimension type. The marker is cached so the next call returns at once.
		   if (null == dimTypeIdMap || dimTypeIdMap.isEmpty()) {
			   CacheMrg.putCache(type, userFieldPermRedisKey, EMPTY_FIELDPERM);
				logger.debug("[loadFieldControlRules]数据库获取用户(id = " + pUserId + ") 字段权限信息成功并设置缓存[END]： type = " + type + ", key = " + userFieldPermRedisKey + ", value = " + EMPTY_FIELDPERM);
			   return fieldControlRules;
		   }
		   fieldPermOrgs = new ArrayList<>(10);
		   // 合并字段权限
		   mergeFielPerm(fieldPermOrgs, fieldControlRuleMap, dimTypeIdMap, userFieldPermMap, roleFieldPermMap);
         String value = SerializationUtils.toJsonString(fieldPermOrgs);
			logger.debug("[loadFieldControlRules]数据库获取用户(id = " + pUserId + ") 字段权限信息成功并设置缓存： type = " + type + ", key = " + userFieldPermRedisKey + ", value = " + value);
         // Serialization happens before the loop below adds superior rules into the include rules,
         // so the cached list keeps only each org's own grants.
         CacheMrg.putCache(type, userFieldPermRedisKey, value);
       }

		/*
		 * 1、添加该维度本级下级权限存在的字段B
		 * 2、该维度存在本级的权限，
		 * 添加下级设置下级字段C(根据需求，需要考虑各自优先级，和上一级的字段，上一级优先级高)
		 * 在添加该维度及其可控下级的字段时，考虑存在多条数据的优先级问题
		 * 3、该维度存在上级权限，除去优先级低的冲突字段
		 * 形如：维度-级别，该维度本级与上级权限，取本级权限也此维度本级展示数据， A + B
		 *     该维度下级与上级权限，维度本级下级，权限合并后的字段权限。 A + C
		 * 可能出现本级为限制查询全部无权限，该维度下级存在上级权限，存在部分有权限数据
		 * 需要考虑上级控制权限是否已经包括这部分数据。
		 * 不可写字段A
		 * 不可读字段A
		 */
       String orgFunc = getOrgFunc(pEntityNum);
       for (Map.Entry<String, Set<Long>> dimTypeId : dimTypeIdMap.entrySet()) {
           String dimType = dimTypeId.getKey();
           Set<Long> dimIdSet = dimTypeId.getValue();
           if (StringUtils.isEmpty(dimType) || null == dimIdSet || dimIdSet.isEmpty()) {
               continue;
           }
           Map<Long, Map<Boolean, FieldControlRule>> dimTypeDimIdMap = fieldControlRuleMap.computeIfAbsent(dimType, k -> new HashMap<>(8));
           for (Long orgId : dimIdSet) {
               Map<Boolean, FieldControlRule> includeSubMap = dimTypeDimIdMap.computeIfAbsent(orgId, k -> new HashMap<>(8));
               FieldControlRule only = includeSubMap.get(false);
               FieldControlRule include = includeSubMap.get(true);
               // A this-level rule becomes a DTO with no subordinate list, so the wrap methods
               // match it only on its own id.
               if (only != null) {
                   FieldControlRuleDto fieldControlRuleDto = new FieldControlRuleDto();
                   fieldControlRuleDto.setFieldControlRule(only);
                   fieldControlRuleDto.setDimType(dimType);
                   fieldControlRuleDto.setMainOrgId(orgId);
                   fieldControlRuleDto.setIncludeSubOrg(false);
                   fieldControlRules.getFieldControlRuleDtos().add(fieldControlRuleDto);
               }
               // 本级、下级均存在，存在权限重叠的问题
               if (IsoDimHelper.checkOrgDim(dimType) && include != null) {
                   FieldControlRuleDto fieldControlRuleDto = new FieldControlRuleDto();
					 // 存在重叠权限的问题，改成排除上级的数据,存在上级的权限，不可写字段和不可读字段取或
					 // 取出所有维度权限，看当前权限的orgId包含哪些组织权限，权限优先级取最高
					 // 3、本级授权做叠加
					 List<Long> superiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunc, orgId);
					 if (!CollectionUtils.isEmpty(superiorOrgs)) {
						 for (Long select : dimIdSet) {
							 if (superiorOrgs.contains(select)) {
								 // The superior's rule is taken from the same map and its
								 // forbidden fields are added in place into this org's include
								 // rule object.
								 Map<Boolean, FieldControlRule> booleanFieldControlRuleMap = dimTypeDimIdMap.computeIfAbsent(select, k -> new HashMap<>(8));
								 FieldControlRule rule = booleanFieldControlRuleMap.get(true);
								 if (rule != null) {
									 include.getCanNotWriteFields().addAll(rule.getCanNotWriteFields());
									 include.getCanNotReadFields().addAll(rule.getCanNotReadFields());
								 }
							 }
						 }
					 }
                   // 存2份
                   fieldControlRuleDto.setFieldControlRule(include);
                   fieldControlRuleDto.setDimType(dimType);
                   fieldControlRuleDto.setMainOrgId(orgId);
                   fieldControlRuleDto.setIncludeSubOrg(true);
                   List<Long> orgIds = new ArrayList<>(1);
                   orgIds.add(orgId);
                   // The subordinates of the org under the entity's org function are attached, so
                   // a record or dimension id in any of them matches this rule.
                   List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(orgFunc, orgIds, false, true);
                   fieldControlRuleDto.setSubOrgId(allSubordinateOrgs);
                   fieldControlRules.getFieldControlRuleDtos().add(fieldControlRuleDto);
               }
           }
       }
       return fieldControlRules;
   }

   /**
    * Chooses the dimension type used to filter grants for an entity. An entity with a main org
    * uses "bos_org". A function-controlled entity with both dimension and data dimension field
    * uses the second value of getSuitableDimType. Otherwise, or on any exception (logged),
    * "bos_objecttype" is kept.
    */
   private static String getDimTypeForFieldPerm(String pEntityNum) {
       String dimTypeByEntNumSmall = "bos_objecttype";
       try {
           MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(pEntityNum);
           PermissionControlType permissionControlType = null == dataEntityType ? null : dataEntityType.getPermissionControlType();
           boolean isControlFunction = null == permissionControlType ? false : permissionControlType.isControlFunction();
           String dimension = null == permissionControlType ? "" : permissionControlType.getDimension();
           String dataDimensionField = null == permissionControlType ? "" : permissionControlType.getDataDimensionField();
           String mainOrg = "";
           if (dataEntityType != null) {
               mainOrg = dataEntityType.getMainOrg();
           }
           if (StringUtils.isNotEmpty(mainOrg)) {
               dimTypeByEntNumSmall = "bos_org";
           } else if (isControlFunction && StringUtils.isNotEmpty(dimension) && StringUtils.isNotEmpty(dataDimensionField)) {
               String[] dimTypeInfo = PermCommonUtil.getSuitableDimType(dimension, true);
               dimTypeByEntNumSmall = dimTypeInfo[1];
           }
       } catch (Exception e) {
           logger.warn("FieldPermissionCache.getDimTypeForFieldPerm, error.", pEntityNum, e);
       }
       return dimTypeByEntNumSmall;
   }

   /**
    * Combines the grouped user and role rules for each dimension id into includeSubMap entries and
    * FieldPermissionInfo entries. When user and role share the include flag, the role's forbidden
    * fields are added into the user's rule and one entry is kept. When the flags differ, both are
    * kept under their own flags. A role alone becomes one entry.
    */
   private static void mergeFielPerm(List<FieldPermissionInfo> fieldPermOrgs, Map<String, Map<Long, Map<Boolean, FieldControlRule>>> fieldControlRuleMap, Map<String, Set<Long>> dimTypeIdMap, Map<String, Map<Long, Map<String, Object>>> userFieldPermMap, Map<String, Map<Long, Map<String, Object>>> roleFieldPermMap) {
       for (Map.Entry<String, Set<Long>> dimTypeId : dimTypeIdMap.entrySet()) {
           String dimType = dimTypeId.getKey();
           Set<Long> dimIdSet = dimTypeId.getValue();
           if (StringUtils.isEmpty(dimType) || null == dimIdSet || dimIdSet.isEmpty()) {
               continue;
           }
           Map<Long, Map<Boolean, FieldControlRule>> dimTypeDimIdMap = fieldControlRuleMap.computeIfAbsent(dimType, k -> new HashMap<>(8));
           // 尝试按照维度ID与规则分组
           for (Long dimId : dimIdSet) {
               // 维度类型-维度ID-范围
               Map<Boolean, FieldControlRule> includeSubMap = dimTypeDimIdMap.computeIfAbsent(dimId, k -> new HashMap<>(8));
               // 该维度可能存在本级和下级
               // 维度类型-维度ID-范围-规则
               Map<Long, Map<String, Object>> userDimIdDataMap = userFieldPermMap.get(dimType);
               // 维度ID-范围-规则
               Map<String, Object> userData = null == userDimIdDataMap || userDimIdDataMap.isEmpty() ? null : CollectionUtils.isEmpty(userDimIdDataMap.get(dimId)) ? null : userDimIdDataMap.get(dimId);
               // 角色本级、下级均存在，存在权限重叠的问题
               Map<Long, Map<String, Object>> roleDimIdDataMap = roleFieldPermMap.get(dimType);
               Map<String, Object> roleData = null == roleDimIdDataMap || roleDimIdDataMap.isEmpty() ? null : CollectionUtils.isEmpty(roleDimIdDataMap.get(dimId)) ? null : roleDimIdDataMap.get(dimId);
               // 用户存在
               if (userData != null && !userData.isEmpty()) {

                   // The cast unboxes the Boolean stored by getDimTypeDimIdFieldPermMap.
                   boolean userIsincludesuborg = (boolean)userData.get(KEY_ISINCLUDESUBORG);
                   FieldControlRule userRule = (FieldControlRule) userData.get("rule");
                   includeSubMap.put(userIsincludesuborg, userRule);
                   if (roleData != null && !roleData.isEmpty()) {
                       boolean roleIsincludesuborg = (boolean) roleData.get(KEY_ISINCLUDESUBORG);
                       FieldControlRule roleRule = (FieldControlRule) roleData.get("rule");
                       // 用户和角色是否包括下级不一致，各自更新map，不覆盖
                       if (userIsincludesuborg != roleIsincludesuborg) {
                           includeSubMap.put(roleIsincludesuborg, roleRule);
                           FieldPermissionInfo fieldPermissionInfoRole = new FieldPermissionInfo();
                           fieldPermissionInfoRole.setDimType(dimType);
                           fieldPermissionInfoRole.setOrgId(dimId);
                           fieldPermissionInfoRole.setIncludeSubOrg(roleIsincludesuborg);
                           fieldPermissionInfoRole.setFieldControlRule(roleRule);
                           fieldPermOrgs.add(fieldPermissionInfoRole);
                           FieldPermissionInfo fieldPermissionInfoUser = new FieldPermissionInfo();
                           fieldPermissionInfoUser.setDimType(dimType);
                           fieldPermissionInfoUser.setOrgId(dimId);
                           fieldPermissionInfoUser.setIncludeSubOrg(userIsincludesuborg);
                           fieldPermissionInfoUser.setFieldControlRule(userRule);
                           fieldPermOrgs.add(fieldPermissionInfoUser);
                       } else {
                           // 合并之后，以用户为主，若包括下级，需要考虑存在重叠权限的问题
                           userRule.getCanNotReadFields().addAll(roleRule.getCanNotReadFields());
                           userRule.getCanNotWriteFields().addAll(roleRule.getCanNotWriteFields());
                           FieldPermissionInfo fieldPermissionInfoUser = new FieldPermissionInfo();
                           fieldPermissionInfoUser.setDimType(dimType);
                           fieldPermissionInfoUser.setOrgId(dimId);
                           fieldPermissionInfoUser.setIncludeSubOrg(userIsincludesuborg);
                           fieldPermissionInfoUser.setFieldControlRule(userRule);
                           fieldPermOrgs.add(fieldPermissionInfoUser);
                       }
                   } else {
                       FieldPermissionInfo fieldPermissionInfoUser = new FieldPermissionInfo();
                       fieldPermissionInfoUser.setDimType(dimType);
                       fieldPermissionInfoUser.setOrgId(dimId);
                       fieldPermissionInfoUser.setIncludeSubOrg(userIsincludesuborg);
                       fieldPermissionInfoUser.setFieldControlRule(userRule);
                       fieldPermOrgs.add(fieldPermissionInfoUser);
                   }
               } else if (roleData == null) {
                   return;
               } else {
                   boolean roleIsincludesuborg = (boolean) roleData.get(KEY_ISINCLUDESUBORG);
                   FieldControlRule roleRule = (FieldControlRule) roleData.get("rule");
                   includeSubMap.put(roleIsincludesuborg, roleRule);
                   FieldPermissionInfo fieldPermissionInfoRole = new FieldPermissionInfo();
                   fieldPermissionInfoRole.setDimType(dimType);
                   fieldPermissionInfoRole.setOrgId(dimId);
                   fieldPermissionInfoRole.setIncludeSubOrg(roleIsincludesuborg);
                   fieldPermissionInfoRole.setFieldControlRule(roleRule);
                   fieldPermOrgs.add(fieldPermissionInfoRole);
               }
           }
       }
   }

   /**
    * Groups user-dimension field grants into dimType, dimId and a map holding a "rule" and the
    * include-subordinate flag, translating each small dimension type to its big form. As a side
    * effect, it records every accepted dimension id in dimTypeIdMap. An empty or null input
    * returns an empty map.
    */
   private static Map<String, Map<Long, Map<String, Object>>> getDimTypeDimIdFieldPermMap(Set<UserDimFieldPerm> udfpSet, Map<String, Set<Long>> dimTypeIdMap, Map<String, String> permCtrlTypeBigMap) {
       if (null == udfpSet || udfpSet.isEmpty()) {
           return new HashMap<>(1);
       }
       Map<String, Map<Long, Map<String, Object>>> result = new HashMap<>(16);
       // 上一条缓存
       String tempDimType = null;
       Long tempDimId = null;
       FieldControlRule rule = null;
       // Sorting on dimension type concatenated with id places the records of one dimension next
       // to each other, so a single running rule can collect them.
       List<UserDimFieldPerm> collect = udfpSet.stream().sorted(Comparator.comparing(x -> x.getDimType() + x.getDimId())).collect(Collectors.toList());
       for (UserDimFieldPerm one : collect) {
           // 维度类型转换成大写，仅供内部循环
           String dimTypeSmall = one.getDimType();
           // Records whose type has no big form are skipped, so their ids never reach dimTypeIdMap
           // or the result.
           String dimType = permCtrlTypeBigMap.get(dimTypeSmall);
           if (StringUtils.isEmpty(dimType)) {
               continue;
           }
           Long dimId = one.getDimId();
           // A new type or id starts a fresh rule. The include-subordinate flag is taken from the
           // first record of the group only, so mixed flags within one id collapse into one rule.
           if (!Objects.equals(dimType, tempDimType) || !dimId.equals(tempDimId)) {
               tempDimType = dimType;
               tempDimId = dimId;
               dimTypeIdMap.computeIfAbsent(dimType, k -> new HashSet<>(16)).add(dimId);
               Map<String, Object> data = result.computeIfAbsent(dimType, k -> new HashMap<>(16)).computeIfAbsent(dimId, k -> new HashMap<>(8));
               rule = new FieldControlRule();
               rule.setCanNotReadFields(new HashSet<>(16));
               rule.setCanNotWriteFields(new HashSet<>(16));
               data.put("rule", rule);
               data.put(KEY_ISINCLUDESUBORG, one.getIncludeSub() ? Boolean.TRUE : Boolean.FALSE);
           }
           String fieldName = one.getFieldName();
           String controlMode = one.getControlMode();
           // FORBID_VIEW adds the field to the cannot-read set and FORBID_EDIT to the cannot-write
           // set; other modes add nothing.
           if (controlMode.equals(EnumsFieldPermCtrlMode.FORBID_VIEW.getType())) {
               rule.getCanNotReadFields().add(fieldName);
           } else if (controlMode.equals(EnumsFieldPermCtrlMode.FORBID_EDIT.getType())) {
               rule.getCanNotWriteFields().add(fieldName);
           }
       }
       return result;
   }

   /**
    * 获取 录面显示/操作时的字段权限 对应 每一个orgId 行是否可用的 规则
    */
   public static FieldControlRule getFieldControlRule(GetFieldControlRulesReq req) {
       try{
           Long userId = req.getUserId();
           String appId = req.getAppId();
           String entNum = req.getEntNum();
           Long dimId = req.getDimId();
           // 先从缓存获取最直接的结果
           StringBuilder key = new StringBuilder();
           key.append(userId);
           key.append("_").append(appId);
           key.append("_").append(entNum);
           key.append("_").append(dimId);
           key.append("_").append("oneFieldControlRule");
           String keyStr = key.toString();
           String cacheType = CacheMrg.getType4FieldPerm();
           String cacheKey = keyStr;
           String cachedStr = CacheMrg.getCache(cacheType, cacheKey);
           // An empty cached string counts as a miss, so the result is computed again.
           if (StringUtils.isEmpty(cachedStr)) {
               // 获取自己的字段权限
               FieldControlRules fieldControlRules = loadFieldControlRules(userId, appId, entNum);
               // A null result becomes a rule with all four collections empty, so callers can
               // iterate them without null checks. This empty rule is also cached.
               if (null == fieldControlRules) {
                   FieldControlRule fieldControlRule = new FieldControlRule();
                   fieldControlRule = new FieldControlRule();
                   // 可读字段隐藏,隐藏父级，在需要特殊页面属性前，保证list不为null
                   fieldControlRule.setCanNotReadRuleFields(new ArrayList<>());
                   // 可写字段隐藏，禁用父级，在需要特殊页面属性前，保证list不为null
                   fieldControlRule.setCanNotWriteRuleFields(new ArrayList<>());
                   // 不可读字段
                   fieldControlRule.setCanNotReadFields(new HashSet<>());
                   // 不可写字段
                   fieldControlRule.setCanNotWriteFields(new HashSet<>());
                   CacheMrg.putCache(cacheType, cacheKey, SerializationUtils.toJsonString(fieldControlRule));
                   return fieldControlRule;
               }
 
               MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entNum);
               PermissionControlType permissionControlType = null == dataEntityType ? null : dataEntityType.getPermissionControlType();
               String dimension = null == permissionControlType ? "" : permissionControlType.getDimension();
               String dataDimensionField = null == permissionControlType ? "" : permissionControlType.getDataDimensionField();
               String mainOrg = null == dataEntityType ? "" : dataEntityType.getMainOrg();
               Map<String, FieldControlRule> map = new HashMap<>(8);
               String pkValue = String.valueOf(dimId);
               // No record is passed. The dimension id drives the matching and, being set, also
               // becomes the map key read back on the next line.
               fullFieldControlRules2RuleMap(map, fieldControlRules, mainOrg, dimension, dataDimensionField, null, dimId, pkValue);
               FieldControlRule fieldControlRule = map.get(pkValue);
               CacheMrg.putCache(cacheType, cacheKey, SerializationUtils.toJsonString(fieldControlRule));
               return fieldControlRule;
           } else {
               return SerializationUtils.fromJsonString(cachedStr, FieldControlRule.class);
           }
       } catch (Exception e) {
           logger.warn("FieldPermissionCache.getFieldControlRule error， reqStr：{}", JSON.toJSONString(req), e);
           FieldControlRule fieldControlRule = new FieldControlRule();
           fieldControlRule = new FieldControlRule();
           fieldControlRule.setCanNotReadRuleFields(new ArrayList<>());
           fieldControlRule.setCanNotWriteRuleFields(new ArrayList<>());
           fieldControlRule.setCanNotReadFields(new HashSet<>());
           fieldControlRule.setCanNotWriteFields(new HashSet<>());
           return fieldControlRule;
       }
   }

   /**
    * Uncached wrapper over loadFieldControlRules that logs any exception and returns null in that
    * case.
    */
   public static FieldControlRules getFieldControlRules(long pUserId, String pAppId, String pEntityNum) {
       try {
           FieldControlRules fieldControlRules = loadFieldControlRules(pUserId, pAppId, pEntityNum);
           return fieldControlRules;
       } catch (Exception e) {
           logger.warn("FieldPermissionCache.getFieldControlRules:" + e.getMessage(), e);
       }
       return null;
   }

	/**
	 * 按单据主键返回字段权限规则，map的key为主键字符串
	 */
   public static PermRes<Map<String, FieldControlRule>> fieldControlRules2RuleMap(FieldControlRules2RuleReq req) {
	   // Returns, for each record with a primary key, the rule merged from the DTOs that match the
	   // record's org or dimension value, keyed by the key's string form. Records with a null key
	   // are skipped. An exception gives code -1 with the entries built so far.
	   Map<String, FieldControlRule> map = new HashMap<>(8);
	   try {
		   // 单据
		   DynamicObjectCollection doc = req.getDoc();
		   if (null == doc || doc.isEmpty()) {
			   return new PermRes<>(0, "ok", map);
		   }

		   // 创建最终结果
		   FieldControlRules fieldControlRules = req.getFieldControlRules();
		   // Without rules, every record gets an empty rule, so each key is present with no
		   // restriction.
		   if (null == fieldControlRules) {
			   FieldControlRule fieldControlRule = null;
			   for (DynamicObject dyn : doc) {
				   Object pkValue = dyn.getPkValue();
				   if (null == pkValue) {
					   continue;
				   }
				   fieldControlRule = new FieldControlRule();
				   // 可读字段隐藏,隐藏父级，在需要特殊页面属性前，保证list不为null
				   fieldControlRule.setCanNotReadRuleFields(new ArrayList<>());
				   // 可写字段隐藏，禁用父级，在需要特殊页面属性前，保证list不为null
				   fieldControlRule.setCanNotWriteRuleFields(new ArrayList<>());
				   // 不可读字段
				   fieldControlRule.setCanNotReadFields(new HashSet<>());
				   // 不可写字段
				   fieldControlRule.setCanNotWriteFields(new HashSet<>());
				   map.put(String.valueOf(pkValue), fieldControlRule);
			   }
			   return new PermRes<>(0, "ok", map);
		   }

		   // 根据维度信息和数据创建最终结果
		   String mainOrg = req.getMainOrg();
		   String dimension = req.getDimension();
		   String dataDimensionField = req.getDataDimensionField();
		   for (DynamicObject dyn : doc) {
			   Object pkValue = dyn.getPkValue();
			   if (null == pkValue) {
				   continue;
			   }
			   fullFieldControlRules2RuleMap(map, fieldControlRules, mainOrg, dimension, dataDimensionField, dyn, null, String.valueOf(pkValue));
		   }
		   return new PermRes<>(0, "ok", map);
	   } catch (Exception e) {
		   logger.warn("FieldPermissionCache.fieldControlRules2RuleMap error.", e);
		   return new PermRes<>(-1, "error", map);
	   }
   }

   /**
    * Fills map[pkValue] with the union of the matching DTO rules. The branch follows the entity
    * kind: a main org uses org matching, a dimension with a data field uses dimension matching,
    * and otherwise every DTO is combined. A non-negative dimId replaces pkValue as the key.
    */
   private static void fullFieldControlRules2RuleMap(Map<String, FieldControlRule> map, FieldControlRules fieldControlRules, String mainOrg, String dimension, String dataDimensionField, DynamicObject dyn, Long dimId, String pkValue) {
       if (null != dimId && dimId >= 0) {
           pkValue = String.valueOf(dimId);
       }

	   FieldControlRule fieldControlRule = null;
       // Entities with a main org are matched only against DTOs of type "DIM_ORG".
       if (StringUtils.isNotEmpty(mainOrg)) {
           // 如果独立业务实体，比较特殊，维度级别全部当成业务组织进行处理，与逻辑多维有额外区别
           wrapMainOrgFieldControlRule(map, fieldControlRules, mainOrg, dyn, dimId, pkValue);
       } else if (StringUtils.isNotEmpty(dimension) && StringUtils.isNotEmpty(dataDimensionField)) {
           // 维度级别,包括特殊维度ID分级
           wrapDimTypeFieldControlRule(map, fieldControlRules, dimension, dataDimensionField, dyn, dimId, pkValue);
       } else if (!StringUtils.isEmpty(dimension) && !StringUtils.isEmpty(dataDimensionField)) {
		   fieldControlRule = new FieldControlRule();
		   // 可读字段隐藏,隐藏父级，在需要特殊页面属性前，保证list不为null
		   fieldControlRule.setCanNotReadRuleFields(new ArrayList<>());
		   // 可写字段隐藏，禁用父级，在需要特殊页面属性前，保证list不为null
		   fieldControlRule.setCanNotWriteRuleFields(new ArrayList<>());
		   // 不可读字段
		   fieldControlRule.setCanNotReadFields(new HashSet<>());
		   // 不可写字段
		   fieldControlRule.setCanNotWriteFields(new HashSet<>());
		   map.put(pkValue, fieldControlRule);
       } else {
           // 如果非独立应用实体、且非隔离实体，直接取并集结果
		   fieldControlRule = new FieldControlRule();
		   // 可读字段隐藏,隐藏父级，在需要特殊页面属性前，保证list不为null
		   fieldControlRule.setCanNotReadRuleFields(new ArrayList<>());
		   // 可写字段隐藏，禁用父级，在需要特殊页面属性前，保证list不为null
		   fieldControlRule.setCanNotWriteRuleFields(new ArrayList<>());
		   // 不可读字段
		   fieldControlRule.setCanNotReadFields(new HashSet<>());
		   // 不可写字段
		   fieldControlRule.setCanNotWriteFields(new HashSet<>());
           FieldControlRule temp;
           for (FieldControlRuleDto listField : fieldControlRules.getFieldControlRuleDtos()) {
               temp = listField.getFieldControlRule();
               if (temp != null) {
                   fieldControlRule.getCanNotReadRuleFields().addAll(temp.getCanNotReadRuleFields());
                   fieldControlRule.getCanNotWriteRuleFields().addAll(temp.getCanNotWriteRuleFields());
                   fieldControlRule.getCanNotReadFields().addAll(temp.getCanNotReadFields());
                   fieldControlRule.getCanNotWriteFields().addAll(temp.getCanNotWriteFields());
               }
           }
           map.put(pkValue, fieldControlRule);
       }
   }

   /**
    * Unions the rules of the DIM_ORG DTOs whose org is the target org, or whose subordinate list
    * contains it when they include subordinates. The target is dimId when it is non-negative,
    * otherwise the record's main org. With neither, nothing is put into the map.
    */
   private static void wrapMainOrgFieldControlRule(Map<String, FieldControlRule> map, FieldControlRules fieldControlRules, String mainOrg, DynamicObject dyn, Long dimId, String pkValue) {
	   FieldControlRule temp;
	   FieldControlRule fieldControlRule = new FieldControlRule();
	   // 可读字段隐藏,隐藏父级，在需要特殊页面属性前，保证list不为null
	   fieldControlRule.setCanNotReadRuleFields(new ArrayList<>());
	   // 可写字段隐藏，禁用父级，在需要特殊页面属性前，保证list不为null
	   fieldControlRule.setCanNotWriteRuleFields(new ArrayList<>());
	   // 不可读字段
	   fieldControlRule.setCanNotReadFields(new HashSet<>());
	   // 不可写字段
	   fieldControlRule.setCanNotWriteFields(new HashSet<>());
       if (null != dimId && dimId >= 0) {
           for (FieldControlRuleDto listField : fieldControlRules.getFieldControlRuleDtos()) {
               String dimType = listField.getDimType();
               if (StringUtils.isEmpty(dimType) || !Objects.equals("DIM_ORG", dimType)) {
                   continue;
               }
               // 匹配本级、匹配下级
               if (Objects.equals(listField.getMainOrgId(), dimId) || (listField.getIncludeSubOrg() && listField.getSubOrgId().contains(dimId))) {
                   temp = listField.getFieldControlRule();
                   if (temp != null) {
                       fieldControlRule.getCanNotReadRuleFields().addAll(temp.getCanNotReadRuleFields());
                       fieldControlRule.getCanNotWriteRuleFields().addAll(temp.getCanNotWriteRuleFields());
                       fieldControlRule.getCanNotReadFields().addAll(temp.getCanNotReadFields());
                       fieldControlRule.getCanNotWriteFields().addAll(temp.getCanNotWriteFields());
                   }
               }
           }
           map.put(pkValue, fieldControlRule);
       } else if (null != dyn && StringUtils.isNotEmpty(pkValue)) {
           // getMainOrgId returns -1 when the record has no usable org, and no DTO is expected to
           // have that id.
           long orgId = getMainOrgId(dyn, mainOrg);
           for (FieldControlRuleDto listField : fieldControlRules.getFieldControlRuleDtos()) {
               String dimType = listField.getDimType();
               if (StringUtils.isEmpty(dimType) || !Objects.equals("DIM_ORG", dimType)) {
                   continue;
               }
               // 匹配本级、匹配下级
               if (Objects.equals(listField.getMainOrgId(), orgId) || (listField.getIncludeSubOrg() && listField.getSubOrgId().contains(orgId))) {
                   temp = listField.getFieldControlRule();
                   if (temp != null) {
                       fieldControlRule.getCanNotReadRuleFields().addAll(temp.getCanNotReadRuleFields());
                       fieldControlRule.getCanNotWriteRuleFields().addAll(temp.getCanNotWriteRuleFields());
                       fieldControlRule.getCanNotReadFields().addAll(temp.getCanNotReadFields());
                       fieldControlRule.getCanNotWriteFields().addAll(temp.getCanNotWriteFields());
                   }
               }
           }
           map.put(pkValue, fieldControlRule);
       }
   }

   /**
    * Unions the rules of the DTOs of the entity's dimension type that match the target id. The
    * target is dimId when it is non-negative, otherwise the record's value in the dimension
    * field's "_id" property.
    */
   private static void wrapDimTypeFieldControlRule(Map<String, FieldControlRule> map, FieldControlRules fieldControlRules, String dimension, String dataDimensionField, DynamicObject dyn, Long dimId, String pkValue) {
	   FieldControlRule temp;
	   FieldControlRule fieldControlRule = new FieldControlRule();
	   // 可读字段隐藏,隐藏父级，在需要特殊页面属性前，保证list不为null
	   fieldControlRule.setCanNotReadRuleFields(new ArrayList<>());
	   // 可写字段隐藏，禁用父级，在需要特殊页面属性前，保证list不为null
	   fieldControlRule.setCanNotWriteRuleFields(new ArrayList<>());
	   // 不可读字段
	   fieldControlRule.setCanNotReadFields(new HashSet<>());
	   // 不可写字段
	   fieldControlRule.setCanNotWriteFields(new HashSet<>());
       if (null != dimId && dimId >= 0) {
           for (FieldControlRuleDto listField : fieldControlRules.getFieldControlRuleDtos()) {
               String dimType = listField.getDimType();
               if (StringUtils.isEmpty(dimType) || !Objects.equals(dimension, dimType)) {
                   continue;
               }
               // 维度ID为0时直接合并该维度的全部规则
               if (Objects.equals(Long.valueOf(0L), dimId)) {
                   temp = listField.getFieldControlRule();
                   if (temp != null) {
                       fieldControlRule.getCanNotReadRuleFields().addAll(temp.getCanNotReadRuleFields());
                       fieldControlRule.getCanNotWriteRuleFields().addAll(temp.getCanNotWriteRuleFields());
                       fieldControlRule.getCanNotReadFields().addAll(temp.getCanNotReadFields());
                       fieldControlRule.getCanNotWriteFields().addAll(temp.getCanNotWriteFields());
                   }
               } else if (Objects.equals(listField.getMainOrgId(), dimId) || (listField.getIncludeSubOrg() && listField.getSubOrgId().contains(dimId))) {
                   temp = listField.getFieldControlRule();
                   if (temp != null) {
                       fieldControlRule.getCanNotReadRuleFields().addAll(temp.getCanNotReadRuleFields());
                       fieldControlRule.getCanNotWriteRuleFields().addAll(temp.getCanNotWriteRuleFields());
                       fieldControlRule.getCanNotReadFields().addAll(temp.getCanNotReadFields());
                       fieldControlRule.getCanNotWriteFields().addAll(temp.getCanNotWriteFields());
                   }
               }
           }
           map.put(pkValue, fieldControlRule);
       } else if (null != dyn && StringUtils.isNotEmpty(pkValue)) {
           for (FieldControlRuleDto listField : fieldControlRules.getFieldControlRuleDtos()) {
               String dimType = listField.getDimType();
               if (StringUtils.isEmpty(dimType) || !Objects.equals(dimension, dimType)) {
                   continue;
               }
               // A record key of "0" merges every rule of the dimension, like dimension id 0
               // above.
               if (Objects.equals("0", pkValue)) {
                   temp = listField.getFieldControlRule();
                   if (temp != null) {
                       fieldControlRule.getCanNotReadRuleFields().addAll(temp.getCanNotReadRuleFields());
                       fieldControlRule.getCanNotWriteRuleFields().addAll(temp.getCanNotWriteRuleFields());
                       fieldControlRule.getCanNotReadFields().addAll(temp.getCanNotReadFields());
                       fieldControlRule.getCanNotWriteFields().addAll(temp.getCanNotWriteFields());
                   }
               } else {
                   Object value = null;
                   try {
                       // The value is read from the property named by the data dimension field
                       // plus "_id". Records without it, or with a null value, skip this DTO.
                       boolean containsProperty = dyn.containsProperty(dataDimensionField + "_id");
                       if (!containsProperty) {
                           continue;
                       }
                       value = dyn.get(dataDimensionField + "_id");
                   } catch (Exception e) {
                       // A failure while reading the record is logged under the FieldEdit logger
                       // and skips only this DTO.
                       Log logger = LogFactory.getLog(FieldEdit.class);
                       logger.warn("FieldPermissionCache.wrapDimTypeFieldControlRule error ", e);
                       continue;
                   }
                   if (null == value) {
                       continue;
                   }
                   // 本级、下级
                   if (Objects.equals(listField.getMainOrgId(), value) || (listField.getIncludeSubOrg() && listField.getSubOrgId().contains(value))) {
                       temp = listField.getFieldControlRule();
                       if (temp != null) {
                           fieldControlRule.getCanNotReadRuleFields().addAll(temp.getCanNotReadRuleFields());
                           fieldControlRule.getCanNotWriteRuleFields().addAll(temp.getCanNotWriteRuleFields());
                           fieldControlRule.getCanNotReadFields().addAll(temp.getCanNotReadFields());
                           fieldControlRule.getCanNotWriteFields().addAll(temp.getCanNotWriteFields());
                       }
                   }
               }
           }
           map.put(pkValue, fieldControlRule);
       }
   }

   /**
    * Reads the main org property of a record. A DynamicObject gives its primary key parsed as a
    * long, and a Long gives itself. A missing record, property or other type gives -1.
    */
   private static long getMainOrgId(DynamicObject dyn, String mainOrg) {
       long orgId = -1;
       if (null == dyn || kd.bos.dataentity.utils.StringUtils.isEmpty(mainOrg)) {
           return orgId;
       }
       Object orgObj = dyn.get(mainOrg);
       if (orgObj == null) {
           return orgId;
       }
       if (orgObj instanceof DynamicObject) {
           return Long.parseLong(String.valueOf(((DynamicObject) orgObj).getPkValue()));
       } else if (orgObj instanceof Long) {
           return (Long) orgObj;
       } else {
           return orgId;
       }

   }

   /**
    * Builds the rule for a user in one org from the database: the user's own detail rules, plus
    * those of every role returned by getUserRolesIncludeSuperior for the org, org function and
    * dimension. A single rule is returned as is, keeping its id and inherit mode. Several rules
    * are combined into a new rule without an id, and null is returned when there are none.
    */
   private static FieldControlRule loadFieldControlRuleOriginal(long userId, long orgId, String appId, String entityNum) {
      List<FieldControlRule> allRuleList = new ArrayList<FieldControlRule>();
      String objectId = userId + "_" + orgId;
      if (StringUtils.isEmpty(appId)) {
          appId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
      }
      // Goes through getFieldRule with type "0", so the user's id list comes from the cache when
      // present.
      List<FieldControlRule> userFieldRules = getFieldRule(objectId, "0", appId, entityNum);
      if (userFieldRules != null && userFieldRules.size() > 0) {
          allRuleList.addAll(userFieldRules);
      }

      PermissionControlType permCtrlType = FormHelper.getPermissionControlType(entityNum);
      String dataDimensionFieldKey = permCtrlType.getDataDimensionField();
      if (StringUtils.isEmpty(dataDimensionFieldKey)) {
          dataDimensionFieldKey = EntityMetadataCache.getDataEntityType(entityNum).getMainOrg();
      }
      String orgFunc = "15";
      if (StringUtils.isNotEmpty(dataDimensionFieldKey)) {
          DynamicProperty property = EntityMetadataCache.getDataEntityType(entityNum).getProperty(dataDimensionFieldKey);
          if (property instanceof OrgProp) {
              orgFunc = ((OrgProp) property).getOrgFunc();
              if (StringUtils.isEmpty(orgFunc)) {
                  orgFunc = "15";
              }
          }
      }

      // 获取该用户权限涉及的所有角色
      List<RoleInfo> roles = UserRoleCache.getUserRolesIncludeSuperior(userId, orgId, orgFunc, permCtrlType.getDimension());
      if (roles != null) {
          for (RoleInfo role : roles) {
              List<FieldControlRule> roleRules = getFieldRule(role.getId(), "1", appId, entityNum);
              if (roleRules != null && roleRules.size() > 0) {
                  allRuleList.addAll(roleRules);
              }
          }
      }
      // 对返回值进行判断，保证所有不可读,不可写字段不会出现反复出现的情况,不然控制列表会变长
      if (!allRuleList.isEmpty()) {
          // With one rule there is nothing to combine, so the cached object is returned directly.
          if (allRuleList.size() == 1) {
              return allRuleList.get(0);
          }
          Set<String> canNotReadFields = new HashSet<String>(20);
          Set<String> canNotWriteFields = new HashSet<String>(20);
          for (FieldControlRule rule : allRuleList) {
              canNotReadFields.addAll(rule.getCanNotReadFields());
              canNotWriteFields.addAll(rule.getCanNotWriteFields());
          }
          FieldControlRule retRule = new FieldControlRule();
          retRule.setCanNotReadFields(canNotReadFields);
          retRule.setCanNotWriteFields(canNotWriteFields);
          return retRule;
      }
      return null;
   }
   /**
    * Prefers the app's custom service for the rule of a user in an org. Its result is returned as
    * is, even null, and only an exception falls back to loadFieldControlRuleOriginal after a
    * warning. The assert checks entityNum only when assertions are enabled.
    */
   private static FieldControlRule loadFieldControlRule(long userId, long orgId, String appId, String entityNum) {

   	assert(entityNum != null);
       Map<String, Object> customParam = new HashMap<String, Object>();
       CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(appId, customParam);
       if (customServInfo != null) {
           String servFactory = customServInfo.getServiceFactory();
           String servName = customServInfo.getServiceName();
           // 业务应用编码
           String appNum = customServInfo.getAppNum();
           // 服务提供者应用编码
           String servAppNum = customServInfo.getServAppNum();
           Object customResult = null;
           DispatchService service = ServiceLookup.lookup(DispatchService.class,servAppNum);
           try {
               customResult = service.invoke(servFactory, servName, "getFieldControlRule", new Object[] { userId, orgId, appId, entityNum, customParam });
               FieldControlRule fcr = (FieldControlRule) customResult;
               return fcr;
           } catch (Exception e) {
        	    StringBuilder messageSb = new StringBuilder();
       	
              
         	    messageSb.append(getMessage1()).append(appNum)
               .append("）").append(ResManager.loadKDString("自定义扩展数据规则(getFieldControlRule)失败，请检查注册的服务是否正确。",
                       "FieldPermissionCache_3", "bos-permission-cache"))
               .append(e.getMessage());
         	String messageStr = messageSb.toString();
               logger.warn(messageStr);
           }
       }
       return loadFieldControlRuleOriginal(userId, orgId, appId, entityNum);
   }
   /**
    * Caches loadFieldControlRule per user, org, app and entity in the FieldPermObj type, caching
    * "" for a null result so that a user without rules is not queried again.
    */
   public static FieldControlRule getFieldControlRule(long userId, long orgId, String appId, String entityNum) {
   	String type = CacheMrg.getType4FieldPermObj();
       String buildKey = buildKey("getFieldControlRule", userId, orgId, appId, entityNum);
       FieldControlRule result = null;
       @SuppressWarnings("unchecked")
       Map<String, Object> tempResult = null;
       String value = CacheMrg.getCache(type, buildKey);
       if (value == null) {
           result = loadFieldControlRule(userId, orgId, appId, entityNum);
           if (result != null) {
               CacheMrg.putCache(type, buildKey, SerializationUtils.toJsonString(result));
           }else{
               CacheMrg.putCache(type, buildKey, "");
           }
       } else {
           if (StringUtils.isEmpty(value)) {
               // do nothing.
               result = null;
           } else {
               // Rebuilt through a generic Map, so only the id, field sets and rule-field lists
               // survive the round trip.
               tempResult = SerializationUtils.fromJsonString(value, Map.class);
               if(tempResult != null && !tempResult.isEmpty()){
                   result = fromMapToFieldControlRule(tempResult);
               }
               
           }
       }
       return result;
   }

   @Deprecated
   private static Map<Long, FieldControlRule> loadAllFieldControlRule(long pUserId, String pAppId, String pEntityNum) {
   	String PROP_ORG = "org", PROP_BIZAPP = "fieldperm.fieldrule.bizapp", PROP_ENTITYTYPE = "fieldperm.fieldrule.entitytype";
   	String PROP_USER = "user",UserFieldPermEntityType = "perm_userfieldperm";
       // 用户权限
       Map<Long, FieldControlRule> fcrMap = null;

       StringBuilder sbSelectedFields = new StringBuilder("id");
       sbSelectedFields.append(",").append(PROP_ORG);
       String selectedFields = sbSelectedFields.toString();
       List<QFilter> filters = new ArrayList<QFilter>();
       filters.add(new QFilter(PROP_ENTITYTYPE, "=", pEntityNum));
       filters.add(new QFilter(PROP_USER, "=", pUserId));
       if (StringUtils.isNotEmpty(pAppId)) {
           filters.add(new QFilter(PROP_BIZAPP, "=", pAppId));
       }
       DynamicObjectCollection doc = QueryServiceHelper.query(UserFieldPermEntityType, selectedFields, filters.toArray(new QFilter[0]));
       if (doc != null && doc.size() > 0) {
           fcrMap = new HashMap<Long, FieldControlRule>();
           for (DynamicObject dObj : doc) {
               Long orgId = dObj.getLong(PROP_ORG);
               FieldControlRule fcr = getFieldControlRule(pUserId, orgId, pAppId, pEntityNum);
               fcrMap.put(orgId, fcr);
           }
       }

       return fcrMap;
   }

   /**
    * 若有多个orgId，请使用该方法。
    */
   @Deprecated
   public static Map<Long, FieldControlRule> getAllFieldControlRule(long pUserId, String pAppId, String pEntityNum) {
   	String type = CacheMrg.getType4FieldPermObj();
       // The key is built from the app id as passed, before an empty one is resolved below, so an
       // empty app id and its resolved app are cached under different keys.
       String buildKey = buildKey("getAllFieldControlRule", pUserId, pAppId, pEntityNum);
       Map<Long, FieldControlRule> result = null;
       if (StringUtils.isEmpty(pAppId)) {
           pAppId = PermCommonUtil.getCheckPermAppId(pAppId, pEntityNum);
       }
       String value = CacheMrg.getCache(type, buildKey);
       if (value == null) {
           result = loadAllFieldControlRule(pUserId, pAppId, pEntityNum);
           if (result != null) {
               CacheMrg.putCache(type, buildKey, SerializationUtils.toJsonString(result));
           } else {
               CacheMrg.putCache(type, buildKey, "");
           }
       } else {
           if (StringUtils.isEmpty(value)) {
               // do nothing.
               result = null;
           } else {
               // JSON object keys are strings, so each org id is parsed back with Long.valueOf.
               // Entries whose rule map is empty are dropped.
               Map<String, Map<String, Object>> tempResult = SerializationUtils.fromJsonString(value, Map.class);
               if(tempResult != null && !tempResult.isEmpty()){
            	   result = new HashMap<Long, FieldControlRule>();
            	   for(Map.Entry<String, Map<String, Object>> entry : tempResult.entrySet()){
            		   String key = entry.getKey();
            		   Map<String, Object> map = entry.getValue();
            		   if(map != null && !map.isEmpty()){
            			   FieldControlRule fcr = fromMapToFieldControlRule(map);
            			   result.put(Long.valueOf(key), fcr);
            		   }
            	   }
               }
               
           }
       }
       return result;
   }

   @SuppressWarnings("unchecked")
	public static FieldControlRule fromMapToFieldControlRule(Map<String, Object> map){
	   FieldControlRule result = new FieldControlRule();
	   result.setId((String)map.get("id"));
	   result.setCanNotWriteFields(new HashSet<String>((List<String>)map.get("canNotWriteFields")));
	   result.setCanNotReadFields(new HashSet<String>((List<String>)map.get("canNotReadFields")));
	   List<Map<String, Object>> canNotWriteRuleList = (List<Map<String, Object>>)map.get("canNotWriteRuleFields");
	   List<FieldControlRuleField> tempCanNotWriteRuleList = null;
	   if(!CollectionUtils.isEmpty(canNotWriteRuleList)){
		   tempCanNotWriteRuleList = new ArrayList<FieldControlRuleField>(canNotWriteRuleList.size());
		   for(Map<String, Object> canNotWriteRule : canNotWriteRuleList){
			   FieldControlRuleField fcrf = fromMapToFieldControlRuleField(canNotWriteRule);
			   tempCanNotWriteRuleList.add(fcrf);
		   }
		   result.setCanNotWriteRuleFields(tempCanNotWriteRuleList);
	   }
	   List<Map<String, Object>> canNotReadRuleList = (List<Map<String, Object>>)map.get("canNotReadRuleFields");
	   List<FieldControlRuleField> tempCanNotReadRuleList = null;
	   if(!CollectionUtils.isEmpty(canNotReadRuleList)){
		   tempCanNotReadRuleList = new ArrayList<FieldControlRuleField>(canNotReadRuleList.size());
		   for(Map<String, Object> canNotReadRule : canNotReadRuleList){
			   FieldControlRuleField fcrf = fromMapToFieldControlRuleField(canNotReadRule);
			   tempCanNotReadRuleList.add(fcrf);
		   }
		   result.setCanNotReadRuleFields(tempCanNotReadRuleList);
	   }
	   return result;
   }

   /**
    * Only the "field" entry is copied, so any other properties of a serialized rule field are lost
    * when a rule is read back from its JSON.
    */
   public static FieldControlRuleField fromMapToFieldControlRuleField(Map<String, Object> map){
	   FieldControlRuleField result = new FieldControlRuleField();
	   result.setField((String)map.get("field"));
	   return result;
   }
}
