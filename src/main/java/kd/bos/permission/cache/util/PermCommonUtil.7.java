package kd.bos.permission.cache.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.permission.api.DataRuleResult;
import kd.bos.permission.api.DataRuleSingleResult;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.portal.InitailVersionServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

public class PermCommonUtil {
    private static Log logger = LogFactory.getLog(PermCommonUtil.class);

    @SdkInternal
    public static boolean permResetInitPwd() {
        DataSet ds = DB.queryDataSet((String)"PermCommonUtil.permResetInitPwd", (DBRoute)DBRoute.basedata, (String)"select freset from t_perm_resetinitpwd where fid=1");
        Throwable throwable = null;
        try {
            if (!ds.hasNext()) {
                return false;
            }
            Row row = ds.next();
            String freset = row.getString("freset");
            boolean bl = StringUtils.isNotEmpty((String)freset) && Objects.equals("1", freset);
            return bl;
        }
        catch (Throwable throwable2) {
            throwable = throwable2;
            throw throwable2;
        }
        finally {
            if (ds != null) {
                if (throwable != null) {
                    try {
                        ds.close();
                    }
                    catch (Throwable throwable3) {
                        throwable.addSuppressed(throwable3);
                    }
                } else {
                    ds.close();
                }
            }
        }
    }

    @Deprecated
    @SdkInternal
    public static int queryDirectAssignPermSize(Long userId) {
        return DirectAuthorizeHelper.queryDirectAssignPermSize((Long)userId);
    }

    @SdkInternal
    public static String replaceBackSlach(String json) {
        if (json == null) {
            return json;
        }
        while (json.contains("\\\"")) {
            json = json.replaceAll("\\\\\"", "\"");
        }
        return json;
    }

    @SdkInternal
    public static MainEntityType getEntTypeFromTempCacheMap(Map<String, MainEntityType> entityTypeInfoCache, String entNum) {
        MainEntityType tempEntType = entityTypeInfoCache.get(entNum);
        if (tempEntType == null) {
            tempEntType = EntityMetadataCache.getDataEntityType((String)entNum);
            entityTypeInfoCache.put(entNum, tempEntType);
        }
        return tempEntType;
    }

    @SdkInternal
    public static QFilter convertDataRuleResultToQFilter(DataRuleResult drr, long pUserId, String pAppId, String pEntityNum) {
        return PermCommonUtil.convertDataRuleResultToQFilter(drr, pUserId, pAppId, pEntityNum, null);
    }

    @SdkInternal
    public static QFilter convertDataRuleResultToQFilter(DataRuleResult drr, long pUserId, String pAppId, String pEntityNum, String pPropKey) {
        if (drr == null) {
            return null;
        }
        QFilter noResultFilter = drr.getNoResultFilter();
        if (noResultFilter != null) {
            return noResultFilter;
        }
        logger.debug("DataRuleResult\u8f6c\u5316\u4e3aQFilter\u524d\u7684\u5185\u5bb9\uff1a " + SerializationUtils.toJsonString((Object)drr));
        QFilter result = null;
        MainEntityType entityType = EntityMetadataCache.getDataEntityType((String)pEntityNum);
        String dimObjFieldKey1 = PermCommonUtil.getCheckPermDimObjFieldKey(entityType, "1");
        String dimObjFieldKey2 = PermCommonUtil.getCheckPermDimObjFieldKey(entityType, "2");
        String orgViewSchemeNum1 = PermCommonUtil.getPermOrgViewScheme(entityType, "1");
        String orgViewSchemeNum2 = PermCommonUtil.getPermOrgViewScheme(entityType, "2");
        boolean needDimCtrl = drr.isNeedDimCtrl();
        List<DataRuleSingleResult> singleResultList = drr.getSingleResultList();
        if (CollectionUtils.isEmpty(singleResultList)) {
            return null;
        }
        HashSet<Long> allDimObjIds1 = new HashSet<Long>(16);
        HashSet<Long> allDimObjIds2 = new HashSet<Long>(16);
        HashMap<String, Set<Long>> subInfo = new HashMap<String, Set<Long>>(16);
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        boolean existRootIncludeSubInOneSituation = false;
        for (DataRuleSingleResult drsr : singleResultList) {
            QFilter curRuleFilter;
            String ruleJson;
            if (drsr == null) continue;
            boolean existRootOrgIncludeSubOrg = false;
            ruleJson = drsr.getFilterJson();
            curRuleFilter = null;
            if (StringUtils.isEmpty((String)ruleJson)) continue;
            if (StringUtils.isNotEmpty((String)ruleJson)) {
                curRuleFilter = PermCommonUtil.getQFilterFromFilterGridJsonStr(pAppId, entityType, ruleJson);
            }
            if (needDimCtrl) {
                Map<Long, Boolean> dimObjIncludeSubInfo = drsr.getDimObjIncludeSubInfo();
                HashSet<Long> oneRuleAllDimObjIds1 = new HashSet<Long>(16);
                HashSet<Long> oneRuleAllDimObjIds2 = new HashSet<Long>(16);
                if (!CollectionUtils.isEmpty(dimObjIncludeSubInfo)) {
                    for (Map.Entry<Long, Boolean> entry : dimObjIncludeSubInfo.entrySet()) {
                        Set<Long> subDimObjIds;
                        Set<Long> subDimObjIds2;
                        Long tempDimObjId = entry.getKey();
                        if (tempDimObjId == null || tempDimObjId == 0L) continue;
                        Boolean includeSub = entry.getValue();
                        if (includeSub == null) {
                            includeSub = false;
                        }
                        if (tempDimObjId == rootOrgId && includeSub.booleanValue()) {
                            existRootOrgIncludeSubOrg = true;
                            break;
                        }
                        if (includeSub.booleanValue()) {
                            String tempDimObjIdView1 = String.valueOf(tempDimObjId) + "_" + orgViewSchemeNum1;
                            subDimObjIds = subInfo.get(tempDimObjIdView1);
                            if (subDimObjIds == null) {
                                ArrayList<Long> tempDimObjIds = new ArrayList<Long>(10);
                                tempDimObjIds.add(tempDimObjId);
                                List<Long> tempAllSubOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs((String)orgViewSchemeNum1, tempDimObjIds, (boolean)false, (boolean)true);
                                if (CollectionUtils.isEmpty(tempAllSubOrgIds)) {
                                    tempAllSubOrgIds = new ArrayList<Long>(10);
                                }
                                subDimObjIds = new HashSet<Long>(tempAllSubOrgIds);
                                subInfo.put(tempDimObjIdView1, subDimObjIds);
                            }
                            if (subDimObjIds.isEmpty()) {
                                oneRuleAllDimObjIds1.add(tempDimObjId);
                            } else {
                                oneRuleAllDimObjIds1.add(tempDimObjId);
                                oneRuleAllDimObjIds1.addAll(subDimObjIds);
                            }
                            if (!StringUtils.isNotEmpty((String)dimObjFieldKey2)) continue;
                            String tempDimObjIdView2 = String.valueOf(tempDimObjId) + "_" + orgViewSchemeNum2;
                            subDimObjIds2 = subInfo.get(tempDimObjIdView2);
                            if (subDimObjIds2 == null) {
                                ArrayList<Long> tempDimObjIds = new ArrayList<Long>(10);
                                tempDimObjIds.add(tempDimObjId);
                                List<Long> tempAllSubOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs((String)orgViewSchemeNum2, tempDimObjIds, (boolean)false, (boolean)true);
                                if (CollectionUtils.isEmpty(tempAllSubOrgIds)) {
                                    tempAllSubOrgIds = new ArrayList<Long>(10);
                                }
                                subDimObjIds2 = new HashSet<Long>(tempAllSubOrgIds);
                                subInfo.put(tempDimObjIdView2, subDimObjIds2);
                            }
                            if (subDimObjIds2.isEmpty()) {
                                oneRuleAllDimObjIds2.add(tempDimObjId);
                                continue;
                            }
                            oneRuleAllDimObjIds2.add(tempDimObjId);
                            oneRuleAllDimObjIds2.addAll(subDimObjIds2);
                            continue;
                        }
                        oneRuleAllDimObjIds1.add(tempDimObjId);
                        oneRuleAllDimObjIds2.add(tempDimObjId);
                    }
                }
                QFilter curFilter = null;
                if (existRootOrgIncludeSubOrg) {
                    curFilter = curRuleFilter;
                    existRootIncludeSubInOneSituation = true;
                } else {
                    QFilter orgFilter = null;
                    String cp1 = "";
                    Object value1 = "";
                    String cp2 = "";
                    Object value2 = "";
                    if (oneRuleAllDimObjIds1.size() > 1) {
                        cp1 = "in";
                        value1 = oneRuleAllDimObjIds1;
                    } else if (oneRuleAllDimObjIds1.size() == 1) {
                        cp1 = "=";
                        Long tempDimObjId = oneRuleAllDimObjIds1.iterator().next();
                        value1 = tempDimObjId;
                    }
                    orgFilter = new QFilter(dimObjFieldKey1, cp1, value1);
                    if (StringUtils.isNotEmpty((String)dimObjFieldKey2)) {
                        if (oneRuleAllDimObjIds2.size() > 1) {
                            cp2 = "in";
                            value2 = oneRuleAllDimObjIds2;
                        } else if (oneRuleAllDimObjIds2.size() == 1) {
                            cp2 = "=";
                            Long tempDimObjId = oneRuleAllDimObjIds2.iterator().next();
                            value2 = tempDimObjId;
                        }
                        orgFilter = orgFilter.or(new QFilter(dimObjFieldKey2, cp2, value2));
                    }
                    if (curRuleFilter != null) {
                        curFilter = curRuleFilter.and(orgFilter);
                    } else {
                        curFilter = orgFilter;
                    }
                }
                if (result == null) {
                    result = curFilter;
                } else {
                    result = result.or(curFilter);
                }
                allDimObjIds1.addAll(oneRuleAllDimObjIds1);
                allDimObjIds2.addAll(oneRuleAllDimObjIds2);
                continue;
            }
            if (result == null) {
                result = curRuleFilter;
                continue;
            }
            result = result.or(curRuleFilter);
        }
        // data outside every dimension object covered by the rules stays visible
        if (needDimCtrl && !existRootIncludeSubInOneSituation && result != null) {
            QFilter orgFilter = new QFilter(dimObjFieldKey1, "not in", (Object)allDimObjIds1);
            if (StringUtils.isNotEmpty((String)dimObjFieldKey2)) {
                orgFilter.and(new QFilter(dimObjFieldKey2, "not in", (Object)allDimObjIds2));
            }
            result = result.or(orgFilter);
        }
        String qFilterLogInfo = result == null ? "null" : result.toString();
        logger.debug("DataRuleResult\u8f6c\u5316\u4e3aQFilter\u540e\uff1a " + qFilterLogInfo);
        return result;
    }

    @SdkInternal
    public static Map<String, Set<String>> getPropEntNumAndKeysMap(String pEntityNum) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType((String)pEntityNum);
        return PermCommonUtil.getPropEntNumAndKeysMap(entityType);
    }

    @SdkInternal
    public static Map<String, Set<String>> getPropEntNumAndKeysMap(MainEntityType entityType) {
        HashMap<String, Set<String>> propEntNumAndKeysMap = new HashMap<String, Set<String>>(16);
        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            String propKey = entry.getKey();
            IDataEntityProperty idep = entry.getValue();
            if (!(idep instanceof BasedataProp) || idep instanceof BasedataProp && StringUtils.isEmpty((String)idep.getAlias())) continue;
            String propBaseEntNum = ((BasedataProp)idep).getBaseEntityId();
            String parentKeyPrefix = "";
            IDataEntityType parentProp = idep.getParent();
            String parentPropKey = parentProp.getName();
            if (parentProp instanceof EntryType || parentProp instanceof SubEntryType) {
                parentKeyPrefix = parentPropKey + ".";
            }
            propKey = parentKeyPrefix + propKey;
            propEntNumAndKeysMap.computeIfAbsent(propBaseEntNum, k -> new HashSet<>(16)).add(propKey);
        }
        return propEntNumAndKeysMap;
    }

    @SdkInternal
    public static Map<String, String> getPropKeyAndEntNumMap(String entityName) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType((String)entityName);
        return PermCommonUtil.getPropKeyAndEntNumMap(entityType);
    }

    @SdkInternal
    public static Map<String, String> getPropKeyAndEntNumMap(Map<String, Set<String>> propEntNumAndKeysMap) {
        HashMap<String, String> result = new HashMap<String, String>(16);
        for (Map.Entry<String, Set<String>> entry : propEntNumAndKeysMap.entrySet()) {
            String propEntNum = entry.getKey();
            Set<String> propKeys = entry.getValue();
            for (String propKey : propKeys) {
                result.put(propKey, propEntNum);
            }
        }
        return result;
    }

    @SdkInternal
    public static Map<String, String> getPropKeyAndEntNumMap(MainEntityType entityType) {
        Map<String, Set<String>> propEntNumAndKeysMap = PermCommonUtil.getPropEntNumAndKeysMap(entityType);
        return PermCommonUtil.getPropKeyAndEntNumMap(propEntNumAndKeysMap);
    }

    @Deprecated
    @SdkInternal
    public static void addExtraColumnForTrdBaseData(List<Map<String, Object>> filterColumns, MainEntityType entityType) {
    }

    @Deprecated
    @SdkInternal
    public static void addExtraColumnForTrdBaseData(List<Map<String, Object>> filterColumns, MainEntityType entityType, int recursiveLevel) {
    }

    @SdkInternal
    public static void removeExtraColumn(List<Map<String, Object>> filterColumns, MainEntityType entityType) {
        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
        Iterator<Map<String, Object>> iter = filterColumns.iterator();
        while (iter.hasNext()) {
            Map<String, Object> map = iter.next();
            String fieldName = (String)map.get("fieldName");
            if (fieldName.indexOf(46) != -1) {
                fieldName = fieldName.split("\\.")[0];
            }
            IDataEntityProperty dataEntityProperty = allFields.get(fieldName);
            if (dataEntityProperty == null) continue;
            String alias = dataEntityProperty.getAlias();
            if (!StringUtils.isBlank((String)alias)) continue;
            iter.remove();
        }
    }

    @SdkInternal
    public static String getKmsPublicKey() {
        Object publicKey = PermCommonUtil.getParameterFromCache("kms_public_key");
        return publicKey == null ? StringUtils.getEmpty() : String.valueOf(publicKey);
    }

    @SdkInternal
    public static void saveKmsPublicKey(String publicKey) {
        AppParam appParam = new AppParam();
        appParam.setAppId("83bfebc8000037ac");
        appParam.setViewType("15");
        appParam.setOrgId(((IParameterHelperService)ServiceSvcFactory.getService(IParameterHelperService.class)).getParamRootOrgId());
        appParam.setActBookId(0L);
        HashMap<String, Object> data = new HashMap<String, Object>(1);
        data.put("kms_public_key", publicKey);
        SystemParamServiceHelper.saveAppParameter((AppParam)appParam, data);
    }

    @SdkInternal
    public static Object getParameterFromCache(String key) {
        String cacheKey = String.format("%s%s%s", "getParameterFromCache_", RequestContext.get().getAccountId(), key);
        Map threadCacheMap = (Map)ThreadCache.get(cacheKey, () -> {
            HashMap<String, Object> map = new HashMap<String, Object>(8);
            Object parameterFromCachePri = PermCommonUtil.getParameterFromCachePri(key);
            if (null == parameterFromCachePri) {
                return map;
            }
            map.put("parameterFromCachePri", parameterFromCachePri);
            return map;
        });
        return threadCacheMap.get("parameterFromCachePri");
    }

    @SdkInternal
    private static Object getParameterFromCachePri(String key) {
        AppParam appParam = new AppParam();
        appParam.setAppId("83bfebc8000037ac");
        appParam.setViewType("15");
        appParam.setOrgId(((IParameterHelperService)ServiceSvcFactory.getService(IParameterHelperService.class)).getParamRootOrgId());
        appParam.setActBookId(0L);
        Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache((AppParam)appParam);
        return paramMap == null ? null : paramMap.get(key);
    }

    @SdkInternal
    public static boolean isEnableSingleBizRole() {
        return PermCommonUtil.isEnableSysParam("isenablesinglebizrole");
    }

    @SdkInternal
    public static boolean isEnableJustShowAdminCharged() {
        return PermCommonUtil.isEnableSysParam("enablejustshowchargedorg");
    }

    @SdkInternal
    public static boolean isEnableSysParam(String sysParamKey) {
        Object isEnable = PermCommonUtil.getParameterFromCache(sysParamKey);
        if (isEnable != null && Boolean.parseBoolean(isEnable.toString())) {
            return true;
        }
        return false;
    }

    @SdkInternal
    public static boolean isEnableForceUseDataRule() {
        return PermCommonUtil.isEnableSysParam("enableforcedatarule");
    }

    @SdkInternal
    public static boolean isEnableOverAllAutoMatch() {
        return PermCommonUtil.isEnableSysParam("enableautomatch");
    }

    public static boolean isEnableValidateTime() {
        return PermCommonUtil.isEnableSysParam("enablepermvalidatetime");
    }

    @SdkInternal
    public static boolean isEnableNoPermBtnHide() {
        boolean enable = PermCommonUtil.isEnableSysParam("enable_nopermbtnhide");
        return enable;
    }

    public static boolean isEnablePermLog() {
        return PermCommonUtil.isEnableSysParam("enablepermlog");
    }

    public static boolean isEnableAuthorityChangeNotice() {
        return PermCommonUtil.isEnableSysParam("authoritychangenotice");
    }

    @Deprecated
    public static boolean isEnableAllUserAppCheckPermTight() {
        return false;
    }

    @SdkInternal
    public static boolean isEnableSysAuthority() {
        String threadCacheKey = String.format("%s%s", "isEnableSysAuthority_", RequestContext.get().getAccountId());
        return (Boolean)ThreadCache.get(threadCacheKey, PermCommonUtil::isEnableSysAuthorityPri);
    }

    private static boolean isEnableSysAuthorityPri() {
        boolean result = PermCommonUtil.isEnableSysParam("sysauthority");
        try {
            if (result) {
                return result;
            }
            boolean initVersion6 = InitailVersionServiceHelper.isInitailVersion((int)6);
            if (initVersion6) {
                return result;
            }
            String querySql = "select fdata from t_bas_sysparameter  where fparamid in(select fid from t_bas_sysparaconsole tbs where fformid = 'bos_base_parameter' and fappid = '83bfebc8000037ac') and forgid = ? ";
            long rootOrgId = ParameterOrgUtils.getParamRootOrgId();
            String qryResult = (String)DB.query((DBRoute)DBRoute.base, (String)querySql, (Object[])new Object[]{rootOrgId}, (ResultSetHandler)new ResultSetHandler<String>(){

                @Override
                public String handle(ResultSet rs) throws SQLException {
                    String dataJson = "";
                    if (rs.next()) {
                        dataJson = rs.getString("fdata");
                    }
                    return dataJson;
                }
            });
            if (StringUtils.isEmpty((String)qryResult)) {
                return true;
            }
            Map dataMap = (Map)SerializationUtils.fromJsonString((String)qryResult, Map.class);
            Object sysAuthObj = dataMap.get("sysauthority");
            if (sysAuthObj != null) {
                return result;
            }
            return true;
        }
        catch (Exception e) {
            logger.warn(e);
            return result;
        }
    }

    @SdkInternal
    public static int getAdminLevelLimit() {
        int result = 5;
        Object adminLevelLimit = PermCommonUtil.getParameterFromCache("admin_level_limit");
        if (adminLevelLimit != null) {
            result = (Integer)adminLevelLimit;
            if (result > 8) {
                result = 8;
            }
        }
        return result;
    }

    @Deprecated
    @SdkInternal
    public static List<String> getOverAllCtrlBdEntNums() {
        ArrayList<String> result = new ArrayList<String>(10);
        Map<Object, DynamicObject> allEntityInfo = BusinessDataServiceHelper.loadFromCache((String)"perm_overallprop", (String)"entity", null);
        for (DynamicObject dObj : allEntityInfo.values()) {
            String entNum = dObj.getString("entity.id");
            if (!StringUtils.isNotEmpty((String)entNum)) continue;
            result.add(dObj.getString("entity.id"));
        }
        return result;
    }

    @SdkInternal
    public static List<Long> getAllOrgIds() {
        List orgIdList = (List)DB.query((DBRoute)DBRoute.main, (String)"select fid orgId from t_org_org where fenable = '1'", (Object[])new Object[0], (ResultSetHandler)new ResultSetHandler<List<Long>>(){

            @Override
            public List<Long> handle(ResultSet result) throws SQLException {
                ArrayList<Long> orgIdList = new ArrayList<Long>(10000);
                while (result.next()) {
                    Long orgId = result.getLong("orgId");
                    orgIdList.add(orgId);
                }
                return orgIdList;
            }
        });
        return orgIdList;
    }

}
