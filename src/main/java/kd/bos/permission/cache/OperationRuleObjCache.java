/*
 * Resolves the special data permission rule that applies to a user, app, entity and operation key,
 * and returns it as a DataRule, a QFilter or a filter script. Rule rows come from
 * t_perm_operationruleobj joined to t_perm_operationrule. Each result is kept in CacheMrg under
 * the operation-rule cache type, either as a "_split_"-joined string or as a loaded marker when no
 * enabled rule exists. Before a rule is applied, isExceptOrNot checks whether the user is exempt
 * directly, through a role or business role, or through a user group. replaceDirectorChargeOrg
 * then rewrites the org compare types in the rule JSON into explicit org id lists for that user,
 * and checkOperationRule combines the rules of every app that can check a form to decide which
 * record ids pass.
 */
package kd.bos.permission.cache;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.DataRule;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Every member is static and the only fields are constants. State shared between calls lives in
 * the CacheMrg entries, so removeAllCache affects every user and key of this cache type.
 */
@SdkInternal
public class OperationRuleObjCache {
    private static final Log logger = LogFactory.getLog(OperationRuleObjCache.class);
    /**
     * Separator between the parts of a cached rule value. reloadOperationRuleFromCache splits on
     * the same literal text, so changing one means changing both.
     */
    private static final String SPLIT_STR = "_split_";
    /**
     * Key format for the getSpecialDataPermScript entries. The "script_" prefix keeps them apart
     * from queryOperationRule keys, which have the same four parts (user, app, entity, operation)
     * without a prefix and store four-part values where the script path stores three-part ones.
     */
    private static final String CACHEKEY = "script_%s_%s_%s_%s";

    /**
     * Drops every entry of the operation-rule cache type for all users.
     * reloadOperationRuleFromCache also calls it when a cached value has fewer than four parts.
     */
    @SdkInternal
    public static void removeAllCache() {
        CacheMrg.clearCache(CacheMrg.getType4OperationRuleObj());
    }

    /**
     * With returnQFilter false, returns a DataRule, or null when there is no rule or the user is
     * exempt. With returnQFilter true, returns a QFilter: null when there is no rule and "1 = 1"
     * when the user is exempt. A null userId is replaced by the request's user id. When
     * sbNotMatchTips is given, it is cleared and then receives the rule name. The rule comes from
     * the cache when present; otherwise loadOperationRule reads it from the database and fills the
     * cache.
     */
    public static Object queryOperationRule(Long userId, String appId, String entityNum, String operationKey,
                    StringBuilder sbNotMatchTips, boolean returnQFilter) {
        logger.debug("[queryOperationRule]成功调用接口 入参userId = " + userId + ", appId = " + appId + ", entityNum = " + entityNum
                        + ", operationKey = " + operationKey + ", returnQFilter = " + returnQFilter);
        // The request's user id string must parse as a long. Resolving it here gives the cache key
        // and the exemption checks a concrete id.
        if (userId == null) {
            userId = Long.parseLong(RequestContext.get().getUserId());
        }
        // Cleared so the caller sees only the name appended during this call.
        if (sbNotMatchTips != null) {
            sbNotMatchTips.setLength(0);
        }
        // Example key: user 100, app "a1", entity "e1" and operation "save" give "100_a1_e1_save".
        String cacheKey = String.format("%s_%s_%s_%s", userId, appId, entityNum, operationKey);
        String type4OperationRuleObj = CacheMrg.getType4OperationRuleObj();
        String cache = CacheMrg.getCache(type4OperationRuleObj, cacheKey);
        Object resultFilter = null;
        // A second read picks up an entry stored between the two reads. The database is queried
        // only when both reads report the entry as not loaded.
        if (CacheMrg.isNotLoaded(cache)) {
            cache = CacheMrg.getCache(type4OperationRuleObj, cacheKey);
            if (CacheMrg.isNotLoaded(cache)) {
                resultFilter = loadOperationRule(userId, appId, entityNum, operationKey, sbNotMatchTips, returnQFilter);
                // loadOperationRule already builds the final DataRule result, so it is returned
                // without the property-collapse step.
                if (!returnQFilter) {
                    return resultFilter;
                }
            } else {
                logger.debug("[queryOperationRule]读取缓存成功 type = " + type4OperationRuleObj + ", key = " + cacheKey
                                + ", value = " + cache);
                // The cached value is never returned directly. reloadOperationRuleFromCache
                // re-runs the exemption check and the org replacement for this user each time, so
                // only the rule definition is cached.
                resultFilter =
                                reloadOperationRuleFromCache(cache, userId, appId, entityNum, operationKey, sbNotMatchTips,
                                                returnQFilter);
            }
        } else {
            logger.debug(
                            "[queryOperationRule]读取缓存成功 type = " + type4OperationRuleObj + ", key = " + cacheKey + ", value = " + cache);
            resultFilter = reloadOperationRuleFromCache(cache, userId, appId, entityNum, operationKey, sbNotMatchTips,
                            returnQFilter);
        }
        // Past this point the result is a QFilter or null, so the cast in the collapse step holds.
        if (!returnQFilter) {
            return resultFilter;
        }
        // When PermCommonUtil reports property collapse as enabled, a non-null filter is passed
        // through convertQFilter for the entity and logged before and after. A null result stays
        // null.
        boolean hasEnablePropCollapse = PermCommonUtil.hasEnablePropCollapse();
        if (hasEnablePropCollapse && resultFilter != null) {
            String originalFilterInfo =
                            ResManager.loadKDString("原始特殊数据权限", "OperationRuleObjCache_0", "bos-permission-cache",
                                            new Object[0]);
            logger.debug(
                            originalFilterInfo + logMessage(userId, appId, entityNum, operationKey, resultFilter.toString()));
            resultFilter = PermCommonUtil.convertQFilter(entityNum, (QFilter) resultFilter);
            String processedFilterInfo =
                            ResManager.loadKDString("处理后的特殊数据权限", "OperationRuleObjCache_1", "bos-permission-cache", new Object[0]);
            logger.debug(processedFilterInfo + logMessage(userId, appId, entityNum, operationKey, resultFilter.toString()));
        }
        return resultFilter;
    }

    /**
     * Rebuilds the result from a value in the four-part format that loadOpRuleAndPutInCache writes
     * when ifLoadScript is false. It returns null when CacheMrg does not report the value as data,
     * for example a loaded marker for "no rule". The exemption outcome and the org values are
     * computed fresh on every call.
     */
    private static Object reloadOperationRuleFromCache(String cache, Long userId, String appId, String entityNum,
                    String operationKey, StringBuilder sbNotMatchTips, boolean returnQFilter) {
        if (CacheMrg.isData(cache)) {
            // cached value: rule json, rule object id, rule id, localized rule name json
            String[] arrSplitCache = cache.split("_split_");
            // A value with three or fewer parts is not in this format. In that case the whole
            // cache type is cleared and the rule is reloaded from the database, which stores a
            // fresh four-part value.
            if (arrSplitCache.length > 3) {
                String opRuleJson = arrSplitCache[0];
                String opRuleObjId = arrSplitCache[1];
                String opRuleId = arrSplitCache[2];
                String opRuleNameJson = arrSplitCache[3];
                Map<String, String> opRuleNameMap = (Map<String, String>) SerializationUtils
                                .fromJsonString(opRuleNameJson, Map.class);
                // The name is looked up by the current language name first, then under "GLang",
                // then under "zh_CN". If all three are missing, StringBuilder appends the text
                // "null".
                String opRuleName = opRuleNameMap.get(RequestContext.get().getLang().name());
                if (StringUtils.isEmpty(opRuleName)) {
                    opRuleName = opRuleNameMap.get("GLang");
                    if (StringUtils.isEmpty(opRuleName)) {
                        opRuleName = opRuleNameMap.get("zh_CN");
                    }
                }
                if (sbNotMatchTips != null) {
                    sbNotMatchTips.append(opRuleName);
                }
                // An exempt user gets null in the DataRule form and an always-true QFilter in the
                // QFilter form. So only the QFilter form tells an exemption apart from a missing
                // rule.
                boolean isExcept = isExceptOrNot(userId, opRuleObjId);
                if (isExcept) {
                    if (!returnQFilter) {
                        return null;
                    } else {
                        return new QFilter("1", "=", 1);
                    }
                } else if (!returnQFilter) {
                    DataRule dataRule = new DataRule();
                    dataRule.setId(opRuleId);
                    dataRule.setName(opRuleName);
                    dataRule.setFilterConditionJson(opRuleJson);
                    return dataRule;
                } else {
                    // A null rule object id makes replaceDirectorChargeOrg find director orgs by
                    // app, entity and operation. The fields are validated and the QFilter built
                    // only after the org rows are rewritten.
                    FilterCondition fc =
                                    replaceDirectorChargeOrg(userId, appId, entityNum, operationKey, opRuleJson, null);
                    return changeIntoQFilter(entityNum, fc, appId, opRuleName);
                }
            }
            removeAllCache();
            return loadOperationRule(userId, appId, entityNum, operationKey, sbNotMatchTips, returnQFilter);
        }
        return null;
    }

    /**
     * Builds the context part of the filter logs, for example "[appId:a1, entityNum:e1,
     * operationKey:save, userId:100]: <filter> ".
     */
    private static String logMessage(Long userId, String appId, String entityNum, String operationKey,
                    String resultFilter) {
        return String.format("[appId:%s, entityNum:%s, operationKey:%s, userId:%s]: %s ", appId, entityNum, operationKey,
                        userId, resultFilter);
    }

    /**
     * Reads the enabled rule for the entity, app and operation from the database and builds the
     * same result as reloadOperationRuleFromCache. Only the first matching row is used. A
     * non-exempt match is cached through loadOpRuleAndPutInCache, and no match stores the loaded
     * marker. An exempt match writes nothing to the cache, so the next call for that key queries
     * the database again.
     */
    private static Object loadOperationRule(Long userId, String appId, String entityNum, String operationKey,
                    StringBuilder sbNotMatchTips, boolean returnQFilter) {
        Object resultFilter = null;
        String type4OperationRuleObj = CacheMrg.getType4OperationRuleObj();
        StringBuilder queryOperationIdSqlBuffer = new StringBuilder();
        // The locale id goes into the LEFT JOIN condition, not into WHERE. A rule with no name row
        // in this language therefore still matches, with a null localized name that falls back to
        // rulename_def.
        String localeId = RequestContext.get().getLang().toString();
        queryOperationIdSqlBuffer
                        .append("SELECT opro.fid opruleobjid, opr.fid ruleid, opr.fname rulename_def, oprl.fname rulename, opr.frule oprule ")
                        .append("FROM t_perm_operationruleobj opro ").append("INNER JOIN t_perm_operationrule opr ")
                        .append("ON opro.foperationruleid = opr.fid ").append("LEFT JOIN t_perm_operationrule_l oprl ")
                        .append("ON (opr.fid = oprl.fid AND oprl.flocaleid = '").append(localeId).append("')")
                        .append("WHERE opro.fentitytypeid = ? ").append("AND opro.fbizappid   = ? ")
                        .append("AND opr.foperationkey = ? ").append("AND opro.fobjenabled = '1' ");
        // The order matches the three placeholders: entity type, app, operation key.
        Object[] params = new Object[] {entityNum, appId, operationKey};
        resultFilter = DB.query(DBRoute.basedata, queryOperationIdSqlBuffer.toString(), params, resultSet -> {
            String cacheKey = String.format("%s_%s_%s_%s", userId, appId, entityNum, operationKey);
            if (resultSet.next()) {
                String opRuleId = resultSet.getString("ruleid");
                String opRuleName = resultSet.getString("rulename");
                opRuleName = opRuleName == null ? resultSet.getString("rulename_def") : opRuleName;
                String opRuleObjId = resultSet.getString("opruleobjid");
                String opRuleJson = resultSet.getString("oprule");
                opRuleJson = PermCommonUtil.replaceBackSlach(opRuleJson);
                boolean isExcept = isExceptOrNot(userId, opRuleObjId);
                if (isExcept) {
                    if (!returnQFilter) {
                        logger.debug("[queryOperationRule]读取数据库配置成功并满足例外设置，返回null");
                        return null;
                    } else {
                        logger.debug("[queryOperationRule]读取数据库配置成功并满足例外设置，返回QFilter 1 = 1");
                        return new QFilter("1", "=", 1);
                    }
                } else {
                    // This second load by rule id writes the cache value and appends the rule name
                    // to sbNotMatchTips, or to a local builder when that is null. Its return value
                    // is not used here.
                    loadOpRuleAndPutInCache(cacheKey, opRuleId, opRuleObjId, sbNotMatchTips, false);
                    if (!returnQFilter) {
                        DataRule dataRule = new DataRule();
                        dataRule.setId(opRuleId);
                        dataRule.setName(opRuleName);
                        dataRule.setFilterConditionJson(opRuleJson);
                        return dataRule;
                    } else {
                        FilterCondition fc = replaceDirectorChargeOrg(userId, appId, entityNum, operationKey, opRuleJson, null);
                        return changeIntoQFilter(entityNum, fc, appId, opRuleName);
                    }
                }
            } else {
                logger.debug("[queryOperationRule]读取数据库配置成功但没有相关配置，并设置缓存 type = " + type4OperationRuleObj
                                + ", key = " + cacheKey + ", value = " + "PERM_DATA_LOADED");
                // The marker lets later calls return null without a query until the cache type is
                // cleared.
                CacheMrg.loaded(type4OperationRuleObj, cacheKey);
                return null;
            }
        });
        return resultFilter;
    }

    /**
     * Loads perm_operationrule by id, stores the cache value under cacheKey and returns it. With
     * ifLoadScript true the value has three parts (rule JSON, rule object id, name JSON), as
     * resetScriptFromCache reads it. With false it has four, with the rule id before the name, as
     * reloadOperationRuleFromCache reads it. When no row is found, the loaded marker is stored and
     * null is returned. A null sbNotMatchTips is replaced by a local builder, so the appended name
     * is then dropped.
     */
    private static String loadOpRuleAndPutInCache(String cacheKey, String opRuleId, String opRuleObjId,
                    StringBuilder sbNotMatchTips, boolean ifLoadScript) {
        String type4OpRuleObj = CacheMrg.getType4OperationRuleObj();
        DynamicObject[] opRuleObjs = BusinessDataServiceHelper.load("perm_operationrule", "id,name, rule",
                        new QFilter[] {new QFilter("id", "=", opRuleId)});
        if (ArrayUtils.isEmpty(opRuleObjs)) {
            CacheMrg.loaded(type4OpRuleObj, cacheKey);
            return null;
        }
        DynamicObject row = opRuleObjs[0];
        String opRuleStr = row.getString("rule");
        ILocaleString lsOpRuleName = row.getLocaleString("name");
        String opRuleName = row.getString("name");
        // The cached JSON is this normalized form. replaceDirectorChargeOrg applies the same call
        // again before parsing it.
        opRuleStr = PermCommonUtil.replaceBackSlach(opRuleStr);
        if (sbNotMatchTips == null) {
            sbNotMatchTips = new StringBuilder();
        }
        sbNotMatchTips.append(opRuleName);
        String cacheValue = null;
        if (ifLoadScript) {
            // The whole locale string is stored as JSON, so the readers choose the language per
            // request from the map it becomes.
            cacheValue = opRuleStr + SPLIT_STR + opRuleObjId + SPLIT_STR + SerializationUtils.toJsonString(lsOpRuleName);
        } else {
            cacheValue = opRuleStr + SPLIT_STR + opRuleObjId + SPLIT_STR + opRuleId + SPLIT_STR
                            + SerializationUtils.toJsonString(lsOpRuleName);
        }
        logger.debug("[queryOperationRule]读取数据库配置成功并设置缓存 type = " + type4OpRuleObj + ", key = " + cacheKey + ", value = "
                        + cacheValue);
        CacheMrg.putCache(type4OpRuleObj, cacheKey, cacheValue);
        return cacheValue;
    }

    /**
     * Serializes the rewritten condition to JSON, checks that every field it uses exists, and only
     * then builds the QFilter from that JSON through PermCommonUtil. The check throws
     * KDBizException, so a rule that names a removed field fails the call instead of producing a
     * filter.
     */
    private static QFilter changeIntoQFilter(String entityNum, FilterCondition fc, String appId, String opRuleName) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        String opRuleStr = SerializationUtils.toJsonString(fc);
        logger.debug("[changeIntoQFilter]基础获取特殊数据权限配置信息： entityNum = '" + entityNum + "', FilterCondition = " + opRuleStr);
        checkFormEntityFieldsExists(dataEntityType, fc, appId, opRuleName);
        return PermCommonUtil.getQFilterFromFilterGridJsonStr(dataEntityType, opRuleStr);
    }

    /**
     * Checks the rows in order and stops at the first missing field by throwing. cachedDataTypes
     * starts with the main entity under its name, so rows that name the main entity, or repeat
     * another entity, reuse one metadata lookup.
     */
    private static void checkFormEntityFieldsExists(MainEntityType dataType, FilterCondition fc, String appId,
                    String opRuleName) {
        List<SimpleFilterRow> filterRows = fc.getFilterRow();
        Iterator filterRowIterator = filterRows.iterator();
        Map<String, MainEntityType> cachedDataTypes = new HashMap();
        cachedDataTypes.put(dataType.getName(), dataType);
        while (filterRowIterator.hasNext()) {
            SimpleFilterRow simpleFilterRow = (SimpleFilterRow) filterRowIterator.next();
            checkFormEntityFieldExists(dataType, simpleFilterRow.getFieldName(),
                            String.valueOf(simpleFilterRow.getCompareType()), simpleFilterRow.getEntityNumber(), cachedDataTypes,
                            appId, opRuleName);
        }
    }

    /**
     * Rows with a blank field name or compare type are skipped. The field is first resolved
     * through a FilterObject of the main entity. Only when that fails is it looked up on the row's
     * own entity, or on the main entity when the row names none; that entity's metadata is loaded
     * and cached on first use. If both lookups fail, the exception names the app, the main
     * entity's display name and the rule name.
     */
    private static void checkFormEntityFieldExists(MainEntityType dataType, String fieldName, String compare,
                    String entityNumber, Map<String, MainEntityType> cachedDataTypes, String appId, String opRuleName) {
        if (!kd.bos.dataentity.utils.StringUtils.isBlank(fieldName)
                        && !kd.bos.dataentity.utils.StringUtils.isBlank(compare)) {
            FilterObject filterObject = new FilterObject(dataType, true);
            FilterField filterField = FilterBuilder.getFilterField(filterObject, fieldName);
            if (null != filterField) {
                return;
            }
            MainEntityType fieldEntityType = dataType;
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(entityNumber)) {
                if (null == cachedDataTypes.get(entityNumber)) {
                    fieldEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                    cachedDataTypes.put(entityNumber, fieldEntityType);
                } else {
                    fieldEntityType = (MainEntityType) cachedDataTypes.get(entityNumber);
                }
            }
            filterField = FilterBuilder.getFilterField(fieldEntityType, fieldName);
            if (null == filterField) {
                String appName = AppHelper.getMetaAppInfo(appId).getName().getLocaleValue();
                String entityName = dataType.getDisplayName().getLocaleValue();
                throw new KDBizException(String.format(ResManager.loadKDString(
                                "特殊数据权限规则验证失败，原因：条件规则字段不存在或被删除。规则路径：%1$s - %2$s - %3$s。请重新调整。", "OperationRuleObjCache_2",
                                "bos-permission-cache", new Object[0]), appName, entityName, opRuleName));
            }
        }
    }

    /**
     * Checks in this order: users named on the rule object, then the exempt roles held directly or
     * through a business role, then membership in a collected user group. exceptUserGroupIds is
     * shared between the steps. isInExceptRole adds the groups that hold an exempt role,
     * getExceptUserGroup adds the groups named on the rule object, and one membership query covers
     * both.
     */
    private static boolean isExceptOrNot(long userId, String opRuleObjId) {
        List<Long> exceptUserList = getExceptUser(opRuleObjId);
        // userId is boxed to a Long for contains, so it equals the Long values read from fuserid.
        if (exceptUserList.contains(userId)) {
            return true;
        } else {
            List<Long> exceptUserGroupIds = new ArrayList(16);
            List<String> exceptRoleIds = getExceptRole(opRuleObjId);
            if (isInExceptRole(userId, exceptRoleIds, exceptUserGroupIds)) {
                return true;
            } else {
                getExceptUserGroup(opRuleObjId, exceptUserGroupIds);
                return isInExceptUserGroup(userId, exceptUserGroupIds);
            }
        }
    }

    /**
     * Returns the user ids listed as exceptions while the rule object is enabled, or an empty list
     * when there are none.
     */
    private static List<Long> getExceptUser(String opRuleObjId) {
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fuserid");
        sb.append(" from t_perm_exceptuser a");
        sb.append(" inner join t_perm_operationruleobj b on b.fid = a.foperationruleobjid");
        sb.append(" where b.fid = ? and b.fobjenabled = '1' ");
        Object[] params = new Object[] {opRuleObjId};
        return (List) DB.query(DBRoute.base, sb.toString(), params, rs -> {
            List<Long> innerList = new ArrayList(16);
            while (rs.next()) {
                innerList.add(rs.getLong("fuserid"));
            }
            return innerList;
        });
    }

    /**
     * Appends to the list instead of replacing it, so the groups that isInExceptRole added are
     * kept. The same list is returned.
     */
    private static List<Long> getExceptUserGroup(String opRuleObjId, List<Long> exceptUserGroupIds) {
        QFilter opRuleObjIdFilter = new QFilter("operationruleobj.id", "=", opRuleObjId);
        QFilter objenabledFilter = new QFilter("operationruleobj.objenabled", "=", "1");
        QFilter[] filters = new QFilter[] {opRuleObjIdFilter, objenabledFilter};
        Map<Object, DynamicObject> userRuleMap = BusinessDataServiceHelper.loadFromCache("perm_exceptusrgrp", "usergroup", filters);
        userRuleMap.entrySet().forEach(entry -> {
            exceptUserGroupIds.add(((DynamicObject) entry.getValue()).getLong("usergroup_id"));
        });
        return exceptUserGroupIds;
    }

    /**
     * Returns, as strings, the role ids listed as exceptions for the enabled rule object; the list
     * is empty when there are none.
     */
    private static List<String> getExceptRole(String opRuleObjId) {
        List<String> exceptIds = new ArrayList(10);
        String selectFields = "id, role.id";
        QFilter opRuleObjIdFilter = new QFilter("operationruleobj.id", "=", opRuleObjId);
        QFilter objenabledFilter = new QFilter("operationruleobj.objenabled", "=", "1");
        QFilter[] filters = new QFilter[] {opRuleObjIdFilter, objenabledFilter};
        DynamicObjectCollection queryResult = QueryServiceHelper.query("perm_exceptrole", selectFields, filters);
        if (CollectionUtils.isEmpty(queryResult)) {
            return exceptIds;
        } else {
            Iterator resultIterator = queryResult.iterator();
            while (resultIterator.hasNext()) {
                DynamicObject dObj = (DynamicObject) resultIterator.next();
                exceptIds.add(dObj.getString("role.id"));
            }
            return exceptIds;
        }
    }

    /**
     * True only for a two-part path such as "org.id" whose first part is a field of the entity
     * that is an OrgProp. One-part and three-part paths give false. A first part that is not a
     * BasedataProp makes the cast throw; the exception is logged and the method returns false.
     */
    private static boolean ifFirstOrgProp(String fieldKey, Map<String, IDataEntityProperty> allFields) {
        try {
            String[] arrFieldKey = fieldKey.split("\\.");
            if (arrFieldKey == null || arrFieldKey.length == 0) {
                return false;
            } else {
                BasedataProp property = null;
                if (arrFieldKey.length == 2) {
                    fieldKey = arrFieldKey[0];
                    property = (BasedataProp) allFields.get(fieldKey);
                    if (property == null) {
                        return false;
                    } else {
                        return (Object) property instanceof OrgProp;
                    }
                } else if (arrFieldKey.length != 3) {
                    return false;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            logger.warn(e);
            return false;
        }
    }

    /**
     * Handles two-part paths like ifFirstOrgProp. A three-part path such as "a.b.id" also counts
     * when "a" is a base data field whose referenced type has a property named exactly "b" that is
     * an OrgProp. Any exception from a cast or lookup is logged and gives false.
     */
    private static boolean ifOrgProp(String fieldKey, Map<String, IDataEntityProperty> allFields) {
        try {
            String[] arrFieldKey = fieldKey.split("\\.");
            if (arrFieldKey == null || arrFieldKey.length == 0) {
                return false;
            } else {
                BasedataProp property = null;
                if (arrFieldKey.length == 2) {
                    fieldKey = arrFieldKey[0];
                    property = (BasedataProp) allFields.get(fieldKey);
                    if (property == null) {
                        return false;
                    } else {
                        return (Object) property instanceof OrgProp;
                    }
                } else if (arrFieldKey.length != 3) {
                    return false;
                } else {
                    fieldKey = arrFieldKey[0];
                    property = (BasedataProp) allFields.get(fieldKey);
                    if (property == null) {
                        return false;
                    } else {
                        RefEntityType complexType = (RefEntityType) property.getComplexType();
                        if (complexType == null) {
                            return false;
                        } else {
                            String secFieldKey = arrFieldKey[1];
                            if (secFieldKey == null) {
                                return false;
                            } else {
                                IDataEntityProperty idep = complexType.findProperty(secFieldKey);
                                // A null result from findProperty makes getName throw, and the
                                // catch turns that into false.
                                if (!secFieldKey.equals(idep.getName())) {
                                    return false;
                                } else {
                                    return idep instanceof OrgProp;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.warn(e);
            return false;
        }
    }

    /**
     * Parses the rule JSON and rewrites every row whose compare type is 106, 109, 112 or 113 into
     * an id-list condition over org ids computed for the user. Other rows are kept as they are. A
     * non-empty opRuleObjId makes director orgs come from that rule object; otherwise they are
     * found by app, entity and operation. The rewritten condition is logged at warn level and
     * returned.
     */
    private static FilterCondition replaceDirectorChargeOrg(Long userId, String appId, String entityNum,
                    String operationKey, String operationRuleJson, String opRuleObjId) {
        String compType_MyChargeDept = "106";
        String compType_MyChargeDeptAndSub = "109";
        String compType_MyDept = "112";
        String compType_MyDeptAndSub = "113";
        String compType_include_17 = "17";
        String compType_include = "111";
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        operationRuleJson = PermCommonUtil.replaceBackSlach(operationRuleJson);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        FilterCondition fc = (FilterCondition) SerializationUtils.fromJsonString(operationRuleJson, FilterCondition.class);
        List<SimpleFilterRow> filterList = fc.getFilterRow();
        Map<String, Set<Long>> comTypeOrgIdMap = new HashMap(8);
        Iterator filterIterator = filterList.iterator();
        while (filterIterator.hasNext()) {
            SimpleFilterRow sfr = (SimpleFilterRow) filterIterator.next();
            String compType = sfr.getCompareType();
            String fieldKey = sfr.getFieldName();
            boolean isOrgSpecialCompType =
                            "106".equals(compType) || "109".equals(compType) || "112".equals(compType) || "113".equals(compType);
            if (!isOrgSpecialCompType) {
                continue;
            }
            // Sets are cached in comTypeOrgIdMap by compare type, so two rows with compare type
            // 109 compute their orgs once.
            Set<Long> orgIdSet = (Set) comTypeOrgIdMap.get(compType);
            if (orgIdSet == null) {
                orgIdSet = new HashSet(8);
                // Org sources by type: 106 uses the user's in-charge orgs with false passed, 109
                // the same with true, 112 the orgs the user joins, and 113 those joined orgs plus
                // all their subordinates.
                List<Long> orgIds = new ArrayList(8);
                if ("106".equals(compType)) {
                    // For 106, a field rejected by ifOrgProp leaves the row unchanged and caches
                    // nothing for the type, so the next 106 row is checked again.
                    if (!ifOrgProp(fieldKey, allFields)) {
                        continue;
                    }
                    orgIds = UserServiceHelper.getInchargeOrgs(userId, false);
                } else if ("109".equals(compType)) {
                    orgIds = UserServiceHelper.getInchargeOrgs(userId, true);
                } else if ("112".equals(compType)) {
                    orgIds = UserServiceHelper.getOrgsUserJoin(userId);
                } else if ("113".equals(compType)) {
                    orgIds = UserServiceHelper.getOrgsUserJoin(userId);
                    orgIds = OrgServiceHelper.getAllSubordinateOrgs(orgIds, true);
                }
                // Types 106 and 109 also add the orgs the user is director for on the rule
                // (perm_director). For 109 these orgs are widened to all their subordinate orgs.
                if ("106".equals(compType) || "109".equals(compType)) {
                    List<Long> assignChargeOrgIds = null;
                    if (StringUtils.isNotEmpty(opRuleObjId)) {
                        assignChargeOrgIds = getDirectorChargeOrgs(opRuleObjId, userId);
                    } else {
                        assignChargeOrgIds = getDirectorChargeOrgs(appId, entityNum, operationKey, userId);
                    }
                    if ("109".equals(compType)) {
                        assignChargeOrgIds = OrgServiceHelper.getAllSubordinateOrgs(assignChargeOrgIds, true);
                    }
                    if (assignChargeOrgIds != null) {
                        orgIds.addAll(assignChargeOrgIds);
                    }
                }
                // The set drops repeated ids. For example, org 5 found both as an in-charge org
                // and as a director org appears once.
                orgIdSet.addAll(orgIds);
                comTypeOrgIdMap.put(compType, orgIdSet);
            }
            List<FilterValue> valueList = new ArrayList();
            // Each org id becomes its own FilterValue with a fresh Uuid16 id. An empty set yields
            // a single value of -1 instead of an empty list.
            if (orgIdSet != null && !orgIdSet.isEmpty()) {
                Iterator orgIdIterator = orgIdSet.iterator();
                while (orgIdIterator.hasNext()) {
                    Long orgId = (Long) orgIdIterator.next();
                    FilterValue fv = new FilterValue();
                    fv.setId(Uuid16.create().toString());
                    fv.setValue(String.valueOf(orgId));
                    valueList.add(fv);
                }
            } else {
                FilterValue fv = new FilterValue();
                fv.setId(Uuid16.create().toString());
                fv.setValue(String.valueOf("-1"));
                valueList.add(fv);
            }
            sfr.setValue(valueList);
            // The new compare type is 111 when the field is a two-part path on an OrgProp, and 17
            // otherwise.
            if (ifFirstOrgProp(fieldKey, allFields)) {
                sfr.setCompareType("111");
            } else {
                sfr.setCompareType("17");
            }
            String fieldName = sfr.getFieldName();
            // The last path segment is replaced by "id": "org.number" becomes "org.id" and
            // "a.b.name" becomes "a.b.id". Here 46 is the char code of '.'. A path without a dot
            // keeps its name.
            if (fieldName.contains(".")) {
                fieldName = fieldName.substring(0, fieldName.lastIndexOf(46)) + ".id";
                sfr.setFieldName(fieldName);
            }
        }
        if (fc != null) {
            logger.warn("OperationRuleObjeCache.replaceDirectorChargeOrgs:" + SerializationUtils.toJsonString(fc));
        }
        return fc;
    }

    /**
     * Looks for one bos_usergroupstaff row that links the user to any collected group. An empty
     * list returns false without a query.
     */
    private static boolean isInExceptUserGroup(long userId, List<Long> exceptUserGroupIds) {
        if (exceptUserGroupIds.isEmpty()) {
            return false;
        } else {
            QFilter[] filters = new QFilter[] {new QFilter("usergroup", "in", exceptUserGroupIds), new QFilter("user", "=", userId)};
            DynamicObject obj =
                            BusinessDataServiceHelper.loadSingleFromCache("bos_usergroupstaff", "id", filters);
            return obj != null;
        }
    }

    /**
     * With no exempt roles, returns false at once and leaves exceptUserGroupIds untouched.
     * Otherwise the roles are widened by getExceptRoleIds, and the user is exempt when
     * perm_userrole links them to any of them. If not, every user group that holds one of those
     * roles is added to exceptUserGroupIds for the later membership check, and false is returned.
     */
    private static boolean isInExceptRole(long userId, List<String> exceptRoleIds, List<Long> exceptUserGroupIds) {
        if (CollectionUtils.isEmpty(exceptRoleIds)) {
            return false;
        } else {
            List<String> allExceptRoleIds = getExceptRoleIds(userId, exceptRoleIds);
            QFilter[] exceptFilters = new QFilter[] {new QFilter("role", "in", allExceptRoleIds), new QFilter("user", "=", userId)};
            DynamicObject obj =
                            BusinessDataServiceHelper.loadSingleFromCache("perm_userrole", "id", exceptFilters);
            if (obj != null) {
                return true;
            } else {
                QFilter[] filters = new QFilter[] {new QFilter("role", "in", allExceptRoleIds)};
                Map<Object, DynamicObject> usrgrpRoleMap =
                                BusinessDataServiceHelper.loadFromCache("perm_usrgrprole", "usrgrpid", filters);
                usrgrpRoleMap.entrySet().forEach(entry -> {
                    exceptUserGroupIds.add(((DynamicObject) entry.getValue()).getLong("usrgrpid_id"));
                });
                return false;
            }
        }
    }

    /**
     * Starts from a new list holding exceptRoleIds, so the caller's list is not changed. It then
     * adds the role_visible_id of each role_entry row loaded for the user's business roles that
     * list an exempt role as enabled. If the user holds no business role, the starting list is
     * returned as is.
     */
    private static List<String> getExceptRoleIds(long userId, List<String> exceptRoleIds) {
        List<String> allExceptRoleIds = new ArrayList(exceptRoleIds);
        Map<Object, DynamicObject> bizroleIdsMap =
                        BusinessDataServiceHelper.loadFromCache("perm_userbizrole", "bizrole",
                                        new QFilter[] {new QFilter("user", "=", Long.valueOf(userId))});
        List<Long> bizroleIds = new ArrayList(8);
        Iterator valueIterator = bizroleIdsMap.values().iterator();
        while (valueIterator.hasNext()) {
            DynamicObject value = (DynamicObject) valueIterator.next();
            bizroleIds.add(value.getLong("bizrole_id"));
        }
        if (CollectionUtils.isEmpty(bizroleIds)) {
            return allExceptRoleIds;
        } else {
            Map<Object, DynamicObject> bizroleResult = BusinessDataServiceHelper.loadFromCache("perm_busirole", "role_visible",
                            new QFilter[] {new QFilter("id", "in", bizroleIds),
                                            new QFilter("role_entry.role_visible", "in", exceptRoleIds),
                                            new QFilter("role_entry.isenable_visible", "=", true)});
            Iterator entryIterator = bizroleResult.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<Object, DynamicObject> entry = (Map.Entry<Object, DynamicObject>) entryIterator.next();
                DynamicObjectCollection roleEntry = ((DynamicObject) entry.getValue()).getDynamicObjectCollection("role_entry");
                Iterator roleEntryIterator = roleEntry.iterator();
                while (roleEntryIterator.hasNext()) {
                    DynamicObject roleEntryObj = (DynamicObject) roleEntryIterator.next();
                    allExceptRoleIds.add(roleEntryObj.getString("role_visible_id"));
                }
            }
            return allExceptRoleIds;
        }
    }

    /**
     * Returns the org ids of perm_director rows for this rule object where the user is director.
     * The script path uses this overload because it knows the rule object id. The list is empty
     * when there are no such rows.
     */
    private static List<Long> getDirectorChargeOrgs(String opruleObjId, Long userID) {
        List<Long> inchargeOrgs = new ArrayList(20);
        String selectFields = "id, org.id";
        QFilter opruleObjIdFilter = new QFilter("operationruleobj.id", "=", opruleObjId);
        QFilter directorFilter = new QFilter("director.id", "=", userID);
        QFilter[] filters = new QFilter[] {opruleObjIdFilter, directorFilter};
        Map<Object, DynamicObject> loadFromCache =
                        BusinessDataServiceHelper.loadFromCache("perm_director", selectFields, filters);
        Collection<DynamicObject> dObjs = loadFromCache.values();
        if (!CollectionUtils.isEmpty(dObjs)) {
            Iterator directorIterator = dObjs.iterator();
            while (directorIterator.hasNext()) {
                DynamicObject dObj = (DynamicObject) directorIterator.next();
                Long orgId = dObj.getLong("org_id");
                inchargeOrgs.add(orgId);
            }
            return inchargeOrgs;
        } else {
            return inchargeOrgs;
        }
    }

    /**
     * Finds the director org ids for the enabled rule object of this entity, operation and app
     * where the user is director. An empty list comes back only when both the app-specific lookup
     * and the app-wide one find nothing.
     */
    private static List<Long> getDirectorChargeOrgs(String appId, String entityNum, String operateKey, Long userID) {
        List<Long> inchargeOrgs = new ArrayList(20);
        String selectFields = "id, org.id";
        QFilter entityFilter = new QFilter("operationruleobj.entitytype.id", "=", entityNum);
        QFilter operateTypeFilter = new QFilter("operationruleobj.operationrule.operation_key", "=", operateKey);
        QFilter objenabledFilter = new QFilter("operationruleobj.objenabled", "=", "1");
        QFilter directorFilter = new QFilter("director.id", "=", userID);
        QFilter appFilter = new QFilter("operationruleobj.bizapp.id", "=", appId);
        QFilter[] filters =
                        new QFilter[] {entityFilter, operateTypeFilter, objenabledFilter, directorFilter, appFilter};
        Map<Object, DynamicObject> loadFromCache =
                        BusinessDataServiceHelper.loadFromCache("perm_director", selectFields, filters);
        Collection<DynamicObject> dObjs = loadFromCache.values();
        Iterator directorIterator;
        DynamicObject director;
        Long orgId;
        if (CollectionUtils.isEmpty(dObjs)) {
            // no director set for this app: fall back to directors of the entity and operation in any app
            QFilter[] filters2 = new QFilter[] {entityFilter, operateTypeFilter, objenabledFilter, directorFilter};
            Map<Object, DynamicObject> loadFromCache2 =
                            BusinessDataServiceHelper.loadFromCache("perm_director", selectFields, filters2);
            Collection<DynamicObject> dObjs2 = loadFromCache2.values();
            if (CollectionUtils.isEmpty(dObjs2)) {
                return inchargeOrgs;
            }
            directorIterator = dObjs2.iterator();
            while (directorIterator.hasNext()) {
                director = (DynamicObject) directorIterator.next();
                orgId = director.getLong("org_id");
                inchargeOrgs.add(orgId);
            }
        } else {
            directorIterator = dObjs.iterator();
            while (directorIterator.hasNext()) {
                director = (DynamicObject) directorIterator.next();
                orgId = director.getLong("org_id");
                inchargeOrgs.add(orgId);
            }
        }
        return inchargeOrgs;
    }

    /**
     * Returns the current user's rule as a filter script, or "1=1" when there is no rule or the
     * user is exempt. appId may be an app number and is normalized by two PermCommonUtil calls.
     * entityNum is a form number replaced by its entity type id, so the cache key and queries use
     * the entity.
     */
    public static String getSpecialDataPermScript(String appId, String entityNum, String operationKey,
                    StringBuilder sbNotMatchTips) {
        logger.debug("[getSpecialDataPermScript]调用接口 入参appId = " + appId + ", entityNum = " + entityNum + ", operationKey = "
                        + operationKey);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        appId = PermCommonUtil.getCheckPermAppId_old(appId, entityNum);

        entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
        long userId = RequestContext.get().getCurrUserId();

        if (sbNotMatchTips != null) {
            sbNotMatchTips.setLength(0);
        }
        String cacheKey = String.format(CACHEKEY, userId, appId, entityNum, operationKey);
        String type4OpRuleObj = CacheMrg.getType4OperationRuleObj();

        String cache = CacheMrg.getCache(type4OpRuleObj, cacheKey);
        String resultScript = null;
        if (CacheMrg.isNotLoaded(cache)) {
            // loadSpecialDataPermRuleFromDB returns the value it cached, or the marker text.
            // resetScriptFromCache turns either one into the script.
            cache = loadSpecialDataPermRuleFromDB(userId, appId, entityNum, operationKey, sbNotMatchTips);
            resultScript = resetScriptFromCache(cache, appId, entityNum, operationKey, sbNotMatchTips);
            return resultScript;
        } else {
            if (CacheMrg.isData(cache)) {
                return resetScriptFromCache(cache, appId, entityNum, operationKey, sbNotMatchTips);
            }
            // A loaded entry that is not data means no enabled rule, which gives no restriction.
            return "1=1";
        }
    }

    /**
     * Builds the script from a three-part cached value. The tips builder is cleared first, so a
     * name appended during loading is replaced by the name in the current language; with a null
     * builder the name goes to a local one and is lost. The exemption check and the org
     * replacement run on every call for the request user, with the rule object id passed for the
     * director lookup.
     */
    private static String resetScriptFromCache(String cache, String appId, String entityNum, String operationKey,
                    StringBuilder sbNotMatchTips) {
        if (sbNotMatchTips != null) {
            sbNotMatchTips.setLength(0);
        } else {
            sbNotMatchTips = new StringBuilder(8);
        }

        if (CacheMrg.isData(cache)) {
            // cached value: rule json, rule object id, localized rule name json
            String[] arrSplitCache = cache.split(SPLIT_STR);
            // The value needs at least three parts, as written by loadOpRuleAndPutInCache with
            // ifLoadScript true.
            String opRuleJson = arrSplitCache[0];
            String opRuleObjId = arrSplitCache[1];
            String opRuleNameJson = arrSplitCache[2];
            Map<String, String> opRuleNameMap =
                            (Map<String, String>) SerializationUtils.fromJsonString(opRuleNameJson, Map.class);
            // Uses the same language fallback order as reloadOperationRuleFromCache.
            String opRuleName = opRuleNameMap.get(RequestContext.get().getLang().name());
            if (StringUtils.isEmpty(opRuleName)) {
                opRuleName = opRuleNameMap.get("GLang");
                if (StringUtils.isEmpty(opRuleName)) {
                    opRuleName = opRuleNameMap.get("zh_CN");
                }
            }
            sbNotMatchTips.append(opRuleName);

            long userId = RequestContext.get().getCurrUserId();
            boolean isExcept = isExceptOrNot(userId, opRuleObjId);
            if (isExcept) {
                return "1=1";
            } else {
                FilterCondition fc = replaceDirectorChargeOrg(userId, null, entityNum, null, opRuleJson, opRuleObjId);
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
                // Unlike the QFilter path, no field existence check runs before the script is
                // built.
                String scriptFromJson = PermCommonUtil.getDataRuleScriptFromFilterCond(dataEntityType, fc);
                return scriptFromJson;
            }
        } else {
            return "1=1";
        }
    }

    /**
     * Queries the enabled rule object for the entity, app and operation. For the first match, it
     * loads and caches the rule in the three-part script format and returns that value. With no
     * match, the loaded marker is stored under the script key and the text "PERM_DATA_LOADED" is
     * returned instead. No exemption check runs here; it happens when the value is read.
     */
    private static String loadSpecialDataPermRuleFromDB(Long userId, String appId, String entityNum,
                    String operationKey, StringBuilder sbNotMatchTips) {
        String type4OpRuleObj = CacheMrg.getType4OperationRuleObj();
        StringBuilder sbSql = new StringBuilder();
        String localeId = RequestContext.get().getLang().toString();
        sbSql.append("SELECT opro.fid opruleobjid, opr.fid ruleid, opr.fname rulename_def,oprl.fname rulename ")
                        .append("FROM t_perm_operationruleobj opro ").append("INNER JOIN t_perm_operationrule opr ")
                        .append("ON opro.foperationruleid = opr.fid ").append("LEFT JOIN t_perm_operationrule_l oprl ")
                        .append("ON (opr.fid = oprl.fid AND oprl.flocaleid = '").append(localeId).append("') ")
                        .append("WHERE opro.fentitytypeid = ? ").append("AND opro.fbizappid   = ? ")
                        .append("AND opr.foperationkey = ? ").append("AND opro.fobjenabled = '1' ");
        Object[] params = new Object[] {entityNum, appId, operationKey};

        return (String) DB.query(DBRoute.basedata, sbSql.toString(), params, rs -> {
            String cacheKey = String.format(CACHEKEY, userId, appId, entityNum, operationKey);
            if (rs.next()) {
                String opRuleId = rs.getString("ruleid");
                String opRuleName = rs.getString("rulename");
                opRuleName = opRuleName == null ? rs.getString("rulename_def") : opRuleName;
                String opRuleObjId = rs.getString("opruleobjid");
                return loadOpRuleAndPutInCache(cacheKey, opRuleId, opRuleObjId, sbNotMatchTips, true);
            } else {
                logger.debug("[loadSpecialDataPermRuleFromDB]读取数据库配置成功但没有相关配置，并设置缓存 type = " + type4OpRuleObj
                                + ", key = " + cacheKey + ", value = " + "PERM_DATA_LOADED");
                CacheMrg.loaded(type4OpRuleObj, cacheKey);
                return "PERM_DATA_LOADED";
            }
        });
    }

    /**
     * Decides, for each of pkIds, whether the user may run the operation under the rules of every
     * app that can check the form. A missing argument gives an empty map. Otherwise every pkId is
     * a key: TRUE for all when an app has no rule, otherwise TRUE only for records that match the
     * combined rules. The rule names met along the way are joined with commas into sbNotMatchTips.
     */
    public static Map<Object, Boolean> checkOperationRule(Long userId, String formNum, String operationKey,
                    List<Object> pkIds, StringBuilder sbNotMatchTips) {
        if (sbNotMatchTips == null) {
            sbNotMatchTips = new StringBuilder(8);
        }

        Map<Object, Boolean> result = new HashMap<>(8);
        if (userId == null || StringUtils.isEmpty(formNum) || StringUtils.isEmpty(operationKey) || pkIds == null
                        || pkIds.isEmpty()) {
            return result;
        }

        // Every key starts as FALSE, so ids that the filtered load does not return stay denied.
        for (Object pkId : pkIds) {
            result.put(pkId, Boolean.FALSE);
        }

        String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();

        Set<String> allCheckPermAppIds = new HashSet<>(8);
        // The app set merges three sources: the original app of the entity's app (through the
        // extension-to-original map), the publish apps of the permission control type, and every
        // app whose runtime menu opens the form.
        Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel();
        String originalAppId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
        originalAppId = extAppOrgnlAppMap.get(originalAppId);
        allCheckPermAppIds.add(originalAppId);

        PermissionControlType permissionControlType = FormHelper.getPermissionControlType(entityNum);
        List<String> publishAppIds = permissionControlType.getPublishApps();
        if (publishAppIds != null && !publishAppIds.isEmpty()) {
            allCheckPermAppIds.addAll(publishAppIds);
        }

        StringBuilder queryMenuSql = new StringBuilder("select app.fid appid ")
                        .append(" from t_meta_menuruntime mr ")
                        .append(" inner join t_meta_bizapp app on(app.fnumber = mr.fappid) ")
                        .append(" where fformid = ? ");
        Set<String> menuAppIds = (Set<String>) DB.query(DBRoute.meta, queryMenuSql.toString(), new Object[] {formNum},
                        new ResultSetHandler<Set<String>>() {
                            @Override
                            public Set<String> handle(ResultSet rs) throws SQLException {
                                Set<String> set = new HashSet<>(8);
                                while (rs.next()) {
                                    String appId = rs.getString("appid");
                                    set.add(appId);
                                }
                                return set;
                            }
                        });

        allCheckPermAppIds.addAll(menuAppIds);

        // Reached only when all three sources added nothing.
        if (allCheckPermAppIds.isEmpty()) {
            logger.warn("OperationRuleObjCache.checkOperationRule: checkPermAppId Not Found!");
            return result;
        }

        QFilter allSpecialDataPermFilters = null;
        StringBuilder tempNotMatchTips = null;
        // HashSet order is unspecified, so the order of names in sbNotMatchTips is too. The final
        // filter does not depend on that order, because any null filter ends the loop with no
        // restriction.
        for (String checkPermAppId : allCheckPermAppIds) {
            if (StringUtils.isEmpty(checkPermAppId)) {
                continue;
            }
            checkPermAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(checkPermAppId);
            checkPermAppId = PermCommonUtil.getCheckPermAppId_old(checkPermAppId, entityNum);
            tempNotMatchTips = new StringBuilder();
            QFilter filter = (QFilter) queryOperationRule(userId, checkPermAppId, entityNum, operationKey,
                            tempNotMatchTips, true);
            // A comma is put before each app's tips after the first, even when that app's tips are
            // empty.
            if (sbNotMatchTips.length() != 0) {
                sbNotMatchTips.append(",");
            }
            sbNotMatchTips.append(tempNotMatchTips);

            // An app with no rule for the user leaves the operation unrestricted for all ids, so
            // the combined filter is discarded.
            if (filter == null) {
                allSpecialDataPermFilters = null;
                break;
            }

            // Filters from different apps are joined with or, so a record passes if any app's rule
            // allows it. An exempt user's "1 = 1" filter lets every record through.
            if (allSpecialDataPermFilters == null) {
                allSpecialDataPermFilters = filter;
            } else {
                allSpecialDataPermFilters.or(filter);
            }
        }

        // Reached when an app had no rule, or when every app id in the set was empty.
        if (allSpecialDataPermFilters == null) {
            for (Object pkId : pkIds) {
                result.put(pkId, Boolean.TRUE);
            }
            return result;
        }

        // Example: rules f1 and f2 with ids [1, 2, 3] load only the ids matching (f1 or f2) and id
        // in (1, 2, 3). If only 2 comes back, the result is {1: FALSE, 2: TRUE, 3: FALSE}.
        allSpecialDataPermFilters.and(new QFilter("id", "in", pkIds));

        DynamicObject[] dObjArr =
                        BusinessDataServiceHelper.load(entityNum, "id", allSpecialDataPermFilters.toArray());

        if (dObjArr == null || dObjArr.length == 0) {
            return result;
        }

        for (DynamicObject dObj : dObjArr) {
            if (dObj == null) {
                continue;
            }
            // The loaded id overwrites the caller's FALSE entry only when it equals that pkId
            // object, including its type. Otherwise put adds a second key.
            Object pkId = dObj.get("id");
            if (pkId == null) {
                continue;
            }
            result.put(pkId, Boolean.TRUE);
        }

        return result;
    }
}
