/*
 * Loads permission operation rules from t_perm_operationrule and wraps them as OperationRule
 * objects, with operation names taken from OperationHelper. Without an application id, only public
 * rules are read through a plain query, and the object, application and entity fields are left
 * null. With an application id, public rules and rules of the requested entity and application are
 * read as a DataSet and left-joined to t_perm_operationruleobj rows for the same entity and
 * application. Those joined rows decide whether a rule counts as enabled. Disabled rules that do
 * not fit the entity's operations or fields are then dropped.
 */
package kd.bos.permission.cache.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.OperationRule;
import kd.bos.permission.model.perm.req.OperationRuleReq;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * <p>
 * 描述：操作规则相关操作
 * <p>
 *
 */
@SdkInternal
public class OperationRuleHelper {
    private static Log logger = LogFactory.getLog(OperationRuleHelper.class);

    /**
     * <p>
     * 功能描述：获取操作规则列表 <br/>
     *          1.当入参的参数完整时，返回的结果(OperationRule) objId、entity、appId 也有值 <br/>
     *          2.当入参的参数不完整时，返回的结果(OperationRule) objId、entity、appId 可能为null <br/>
     *          3.特别注意：appId、entity入参都需要有值
     * @param req
     * @return
     */
    public static List<OperationRule> getOperationRule(OperationRuleReq req) {
        // 规则范围成员实体如果为null，则获取所有
        String appId = req.getAppId();
        // The entity number may be null; the field set and the entity operation maps then stay
        // empty.
        String entityNum = req.getEntityNum();
        String opType = req.getOperationType();
        String opKey = req.getOperationKey();
        Set<String> fieldKeys = new HashSet<>(16);
        // Names for public rules come from the bos_billtpl template operations, looked up by
        // operation type.
        Map<String,String> templateOpInfoMap = OperationHelper.getOperationTypeInfoMap("bos_billtpl");
        Map<String, String> curEntityOpInfoMap = new HashMap<>(16);
        Map<String, String> operationKeyMap = new HashMap<>(16);
        // 当前实体存在时需要再来获取设置其他信息
        if(entityNum != null){
            // fieldKeys holds the names of all fields on the entity, and the rule filter fields
            // are checked against it further down.
            MainEntityType entityTypeInfo = EntityMetadataCache.getDataEntityType(entityNum);
            fieldKeys = entityTypeInfo.getAllFields().keySet();
            curEntityOpInfoMap = OperationHelper.getOperationTypeInfoMap(entityNum);
            operationKeyMap = OperationHelper.getOperationInfoMap(entityNum);
        }
        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<>(4);
        // 应用ID为空，则只查询公共操作规则
        if (StringUtils.isEmpty(appId)) {
            // Public rules only. fentitytypeid is not selected here, which is why the first branch
            // below never reads it.
            sql.append("SELECT fid, fname, fbizappid, " +
                    "foperationtype, foperationkey, frule, fispublic, fispreset, fenabled ")
                    .append("FROM t_perm_operationrule ")
                    .append("WHERE fispublic = '1' ");
        }
        else {
            // The two placeholders are filled in order with the entity number and then the
            // application id, which the params list adds below in the same order.
            sql.append("SELECT fid, fname, fbizappid, " +
                    "fentitytypeid, foperationtype, foperationkey, frule, fispublic, fispreset," +
                    " fenabled FROM t_perm_operationrule a ")
                    .append("WHERE (fispublic = '1' ")
                    .append("OR (fentitytypeid = ? ")
                    .append("AND fbizappid = ?)) ");
            params.add(String.valueOf(entityNum));
            params.add(appId);
        }
        // The operation key filter applies only together with a type; a key given alone is
        // ignored.
        if (!StringUtils.isEmpty(opType)) {
            sql.append("AND foperationtype = ? ");
            params.add(opType);
            if (!StringUtils.isEmpty(opKey)) {
                sql.append("AND foperationkey = ? ");
                params.add(opKey);
            }
        }
        List<OperationRule> opRules = null;
        if (StringUtils.isEmpty(appId)) {
            // An effectively final copy is needed so that the lambda can read the map.
            Map<String, String> finalOperationKeyMap = operationKeyMap;
            opRules = DB.query(
                    DBRoute.permission,
                    sql.toString(),
                    params.toArray(new Object[params.size()]),
                    rs -> {
                        List<OperationRule> result = new ArrayList<>(10);
                        while (rs.next()) {
                            String ruleId = rs.getString("fid");
                            String name = rs.getString("fname");
                            String operationType = rs.getString("foperationtype");
                            String operationKey = rs.getString("foperationkey");
                            // 操作key存在时按操作key取操作名称
                            String operationName = templateOpInfoMap.get(operationType);
                            if(StringUtils.isNotEmpty(operationKey)){
                                operationName = finalOperationKeyMap.get(operationKey);
                            }
                            String rule = rs.getString("frule");
                            // 是否公共规则
                            boolean isPublic = rs.getBoolean("fispublic");
                            // 是否预置
                            boolean preset = rs.getBoolean("fispreset");
                            // 是否启用
                            boolean enable = rs.getBoolean("fenabled");
                            // Object id, application and entity are passed as null here, matching
                            // the note that incomplete input leaves them empty.
                            OperationRule opRule = new OperationRule(ruleId, null,
                                    name, null,null, operationType, operationKey, operationName, isPublic,
                                    preset, enable, rule);
                            result.add(opRule);
                        }
                        return result;
                    }
            );
        } else {
            // Rule-object rows for this entity and application carry the per-entity enabled state
            // and object id.
            StringBuilder operationRuleObjSb = new StringBuilder();
            operationRuleObjSb.append("SELECT fid objid, foperationruleid, fobjenabled, " +
                            "fbizappid objappid, fentitytypeid objentity ")
                    .append("FROM t_perm_operationruleobj ")
                    .append("WHERE fentitytypeid = ? ")
                    .append("AND fbizappid = ? ");
            Object[] objParams = new Object[]{String.valueOf(entityNum), appId};
            // The left join on fid = foperationruleid keeps every rule from the first query. Rules
            // without a matching object row get null objid, fobjenabled, objappid and objentity.
            opRules = new ArrayList<>(10);
            // query operation rule
            try (DataSet operationRuleDS = DB.queryDataSet(
                    "getOperationRule-queryOperationRule", DBRoute.permission, sql.toString(),
                    params.toArray(new Object[params.size()]))) {
                // query operation rule obj
                try (DataSet operationRuleObjDS = DB.queryDataSet(
                        "getOperationRule-queryOperationRuleObj",
                        DBRoute.permission, operationRuleObjSb.toString(), objParams);
                     DataSet resultDS = operationRuleDS.join(operationRuleObjDS,
                             JoinType.LEFT).on("fid", "foperationruleid").select(
                             new String[]{
                                     "fid","fname","fbizappid", "fentitytypeid",
                                     "foperationtype","foperationkey",
                                     "frule","fispublic", "fispreset", "fenabled"
                             },
                             new String[]{ "objid", "fobjenabled", "objappid", "objentity"}
                     ).finish()) {
                    // The label lets the inner filter loop discard the whole rule instead of only
                    // one filter row.
                    rowLoop:
                    while (resultDS.hasNext()) {
                        Row row = resultDS.next();
                        boolean isPublic = row.getBoolean("fispublic");
                        String operationType = row.getString("foperationtype");
                        String operationKey = row.getString("foperationkey");
                        boolean enable = true;
                        // fobjenabled = 1: 操作规则设置启用
                        String fobjenabled = row.getString("fobjenabled");
                        // A rule counts as enabled only when its object row has fobjenabled "1". A
                        // rule with no object row has a null flag and counts as disabled, whatever
                        // its own fenabled column holds.
                        if (!"1".equals(fobjenabled)){
                            enable = false;
                        }
                        String rule = null;
                        // Without an entity number, no filtering happens and rule stays null, so
                        // the returned rule carries no rule text.
                        if(StringUtils.isNotEmpty(entityNum)) {
                            // 当前实体无此操作类型的未启用公共规则剔除
                            if(curEntityOpInfoMap.get(operationType) == null && isPublic && !enable){
                                continue;
                            }
                            rule = row.getString("frule");
                            // The text passes through replaceBackSlach before JSON parsing, and
                            // this processed text is what the OperationRule keeps.
                            rule = PermCommonUtil.replaceBackSlach(rule);
                            JSONObject jsonObj = JSONObject.parseObject(rule);
                            // 未启用时，规则中的属性字段不在主实体字段中则剔除该规则
                            JSONArray jsonArray = jsonObj.getJSONArray("filterRow");
                            for(int i = 0; i < jsonArray.size(); i++) {
                                JSONObject filterRow = (JSONObject)jsonArray.getObject(i, JSONObject.class);
                                String fieldName = filterRow.getString("fieldName");
                                // Only the part before the first dot is compared, so "org.number"
                                // is checked as the field "org".
                                if(fieldName.contains(".")){
                                    fieldName = fieldName.substring(0,fieldName.indexOf('.'));
                                }
                                // Only disabled rules are checked. Enabled rules are kept even
                                // when they reference fields the entity lacks, while a single
                                // unknown field drops a disabled rule.
                                if(!enable && !fieldKeys.contains(fieldName)) {
                                    // 存在不存在的字段编码，整个规则舍弃
                                    continue rowLoop;
                                }
                            }
                        }
                        String operationName = "";
                        // Public rules take their name from the template operations and others
                        // from the entity's own operations, both looked up by type.
                        if(isPublic){
                            operationName = templateOpInfoMap.get(operationType);
                        }
                        else{
                            operationName = curEntityOpInfoMap.get(operationType);
                        }
                        // A non-empty operation key overrides the type-based name with the key's
                        // name, which is null if the key is not an entity operation.
                        if(StringUtils.isNotEmpty(operationKey)){
                            operationName = operationKeyMap.get(operationKey);
                        }
                        String ruleId = row.getString("fid");
                        String ruleObjId = row.getString("objid");
                        String name = row.getString("fname");
                        boolean preset = row.getBoolean("fispreset");
                        String entity = row.getString("objentity");
                        // objentity为空时使用规则自身的实体
                        if (StringUtils.isEmpty(entity)) {
                            entity = row.getString("fentitytypeid");
                        }
                        // The application passed is the one from the request, not the row's
                        // fbizappid.
                        OperationRule opRule = new OperationRule(ruleId, ruleObjId,
                                name, appId,entity,
                                operationType, operationKey, operationName, isPublic,
                                preset, enable, rule);
                        opRules.add(opRule);
                    }
                }
            }
        }
        return opRules;
    }
}
