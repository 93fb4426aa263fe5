package kd.bos.permission.cache.util;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.DataRuleResult;
import kd.bos.permission.api.DataRuleSingleResult;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.MenuHelper;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Static helpers for the permission cache: turning data rule results into a filter script, reading
 * the enabled admin scheme, finding unpublished menus, clearing form caches and filling the
 * dimension type field.
 */
public class PermCommonUtil {


    private static Log logger = LogFactory.getLog(PermCommonUtil.class);

/**
     * convertDataRuleResultToScript 将规则计算引擎传回数据行权规则结果DataRuleResult转化为Script
     */
    @SdkInternal
    public static String convertDataRuleResultToScript(DataRuleResult drr, long pUserId, String pAppId,String pEntityNum){
        if(drr == null){
            return null;
        }
        logger.debug("DataRuleResult转化为Script前的内容： "+SerializationUtils.toJsonString(drr));
        String resultScript = null;
        // Suffix "1" and "2" select the first and second dimension field and their org view
        // schemes. The second field may be empty, and then only the first dimension is filtered.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);
        String dimObjFieldKey1  = PermCommonUtil.getCheckPermDimObjFieldKey(entityType,"1");
        String dimObjFieldKey2  = PermCommonUtil.getCheckPermDimObjFieldKey(entityType,"2");
        String orgViewSchemeNum1 = PermCommonUtil.getPermOrgViewScheme(entityType,"1");
        String orgViewSchemeNum2 = PermCommonUtil.getPermOrgViewScheme(entityType,"2");

        boolean needDimCtrl = drr.isNeedDimCtrl();
        List<DataRuleSingleResult> singleResultList = drr.getSingleResultList();
        // With no single results, null is returned even when dimension control is on.
        if(CollectionUtils.isEmpty(singleResultList)){
            return null;
        }
        String curRuleScript;//当前规则的权限script
        Set<Long> allDimObjIds1  = new HashSet<>(16);//所有的权限控制维度对象id
        Set<Long> allDimObjIds2  = new HashSet<>(16);
        // Keyed by "<dimObjId>_<view scheme>", for example "100_" plus the scheme number. Each org
        // and scheme pair is fetched once per call, however many rules name it.
        Map<String,Set<Long>> subInfo = new HashMap<>(16);//子孙的信息，供每条规则使用，缓存以提升性能
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        boolean existRootIncludeSubInOneSituation = false;
        // Null rules and rules with empty filter JSON are skipped entirely, so they add neither
        // script nor dimension ids.
        for (DataRuleSingleResult drsr: singleResultList) {
             if(drsr == null ) {
                 continue;
             }
            String ruleJson = drsr.getFilterJson();
            curRuleScript = null;
            if(StringUtils.isEmpty(ruleJson)){
                continue;
            }
            if(StringUtils.isNotEmpty(ruleJson) ){
                curRuleScript = PermCommonUtil.getDataRuleScriptFromJson(entityType,ruleJson);
            }
            if(needDimCtrl){
                boolean existRootOrgIncludeSubOrg = false;
                Map<Long, Boolean> dimObjIncludeSubInfo = drsr.getDimObjIncludeSubInfo();
                Set<Long> oneRuleAllDimObjIds1 = new HashSet<>(16);
                Set<Long> oneRuleAllDimObjIds2 = new HashSet<>(16);
                if(!CollectionUtils.isEmpty(dimObjIncludeSubInfo)){
                    for (Map.Entry<Long,Boolean> entry : dimObjIncludeSubInfo.entrySet()){
                        Long tempDimObjId = entry.getKey();
                        // Null and zero ids carry no scope and are ignored.
                        if(tempDimObjId==null || tempDimObjId == 0L){
                            continue;
                        }
                        Boolean includeSub = entry.getValue();
                        if(includeSub==null){
                            includeSub = Boolean.FALSE;
                        }
                        // The root org with descendants covers every org, so this rule keeps only
                        // its own filter with no org condition. The ids gathered so far for this
                        // rule are then never turned into a filter.
                        if(tempDimObjId == rootOrgId&& includeSub){
                            existRootOrgIncludeSubOrg = true;//只要存在，就可以跳出循环
                            break;
                        }
                        if(includeSub){//包含子孙
                            String tempDimObjIdView1 = tempDimObjId+"_"+ orgViewSchemeNum1;
                            Set<Long> subDimObjIds = subInfo.get(tempDimObjIdView1);
                            if(subDimObjIds == null){//此维度子孙还没有计算
                                List<Long> tempDimObjIds = new ArrayList<>(10);
                                tempDimObjIds.add(tempDimObjId);
                                List<Long> tempAllSubOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewSchemeNum1,tempDimObjIds,false,true);
                                // An empty lookup is cached as an empty set, so it is not queried
                                // again.
                                if(CollectionUtils.isEmpty(tempAllSubOrgIds)){
                                    tempAllSubOrgIds = new ArrayList<>(10);
                                }
                                subDimObjIds = new HashSet<>(tempAllSubOrgIds);
                                subInfo.put(tempDimObjIdView1,subDimObjIds);
                            }
                            // The org itself is always included, whether or not it has
                            // descendants.
                            if(subDimObjIds.isEmpty()){
                                oneRuleAllDimObjIds1.add(tempDimObjId);//包含子孙，但是没有子孙
                            }else {
                                oneRuleAllDimObjIds1.add(tempDimObjId);
                                oneRuleAllDimObjIds1.addAll(subDimObjIds);
                            }
                            if(StringUtils.isNotEmpty(dimObjFieldKey2)){//有值时，才需要考虑
                                String tempDimObjIdView2 = tempDimObjId+"_"+ orgViewSchemeNum2;
                                Set<Long> subDimObjIds2 = subInfo.get(tempDimObjIdView2);
                                if(subDimObjIds2 == null){//此维度子孙还没有计算
                                    List<Long> tempDimObjIds = new ArrayList<>(10);
                                    tempDimObjIds.add(tempDimObjId);
                                    List<Long> tempAllSubOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewSchemeNum2,tempDimObjIds,false,true);
                                    if(CollectionUtils.isEmpty(tempAllSubOrgIds)){
                                        tempAllSubOrgIds = new ArrayList<>(10);
                                    }
                                    subDimObjIds2 = new HashSet<>(tempAllSubOrgIds);
                                    subInfo.put(tempDimObjIdView2,subDimObjIds2);
                                }
                                if(subDimObjIds2.isEmpty()){
                                    oneRuleAllDimObjIds2.add(tempDimObjId);//包含子孙，但是没有子孙
                                }else {
                                    oneRuleAllDimObjIds2.add(tempDimObjId);
                                    oneRuleAllDimObjIds2.addAll(subDimObjIds2);
                                }
                            }
                        }else {//不包含子孙的分支
                            // Without descendants the same id goes into both dimension sets. Set 2
                            // is only read when the second field key is non-empty.
                            oneRuleAllDimObjIds1.add(tempDimObjId);
                            oneRuleAllDimObjIds2.add(tempDimObjId);
                        }
                    }
                }
                //combine Rule Script
                String curScript = " 1=1 ";
                if(existRootOrgIncludeSubOrg){
                    curScript = curRuleScript;
                    existRootIncludeSubInOneSituation =true;
                }else {
                    String orgFilterScript = null;
                    // Example with field key "f1": {101,102} gives "f1.id in (101,102) " and {101}
                    // gives "f1.id = 101". The order of ids is not fixed because they come from a
                    // set.
                    if(oneRuleAllDimObjIds1.size() > 1){
                        Set<String> strOneRuleAllDimObjId1s = oneRuleAllDimObjIds1.stream().map(String::valueOf).collect(Collectors.toSet());
                        String oneRuleAllDimObjIds1Str = String.join(",",strOneRuleAllDimObjId1s);
                        orgFilterScript = new StringBuilder(dimObjFieldKey1).append(".id").append(" in (")
                                .append(oneRuleAllDimObjIds1Str).append(") ").toString();
                    }else if(oneRuleAllDimObjIds1.size()==1){
                        Long tempDimObjId = oneRuleAllDimObjIds1.iterator().next();
                        orgFilterScript = new StringBuilder(dimObjFieldKey1).append(".id").append(" = ").append(tempDimObjId).toString();
                    }
                    // The second dimension is OR-ed with the first, so a row matches if either
                    // field is in range. Example: "f1.id = 101 or (f2.id in (101,205)) ".
                    if(StringUtils.isNotEmpty(dimObjFieldKey2)){
                        if(oneRuleAllDimObjIds2.size() > 1){
                            Set<String> strOneRuleAllDimObjId2s = oneRuleAllDimObjIds2.stream().map(String::valueOf).collect(Collectors.toSet());
                            String oneRuleAllDimObjIds2Str = String.join(",",strOneRuleAllDimObjId2s);
                            orgFilterScript =  new StringBuilder(orgFilterScript).append(" or (").append(dimObjFieldKey2 ).append(".id")
                                    .append(" in (").append(oneRuleAllDimObjIds2Str).append(")) ").toString();
                        }else if(oneRuleAllDimObjIds2.size()==1){
                            Long tempDimObjId = oneRuleAllDimObjIds2.iterator().next();
                            orgFilterScript =  new StringBuilder(orgFilterScript).append(" or (").append(dimObjFieldKey2 ).append(".id")
                                    .append(" = ").append(tempDimObjId).append(") ").toString();
                        }
                    }
                    // The rule filter is AND-ed with the org scope: "<rule> and (<org filter>)".
                    // With no rule filter, only the org scope is kept.
                    if(StringUtils.isNotEmpty(curRuleScript)){
                        curScript =  new StringBuilder(curRuleScript).append(" and (").append(orgFilterScript).append(')').toString();
                    }else {
                        curScript = orgFilterScript;
                    }
                }
                // Rules are joined by OR, and the earlier result is wrapped in parentheses each
                // time. After three rules: "((r1) or (r2)) or (r3)".
                if(StringUtils.isEmpty(resultScript)){
                    resultScript = curScript;
                }else{
                    resultScript = new StringBuilder("(").append(resultScript).append(") or (").append(curScript).append(')').toString();
                }
                allDimObjIds1.addAll(oneRuleAllDimObjIds1);
                allDimObjIds2.addAll(oneRuleAllDimObjIds2);
            }else{
                // Without dimension control the rule scripts are OR-ed. The first script is not
                // wrapped in parentheses.
                if(StringUtils.isEmpty(resultScript)){
                    resultScript = curRuleScript;
                }else{
                    resultScript = new StringBuilder(resultScript).append(" or (").append(curRuleScript).append(')').toString();
                }
            }
        }
        //不在任何规则维度范围内的数据也放行
        if(needDimCtrl && !existRootIncludeSubInOneSituation && StringUtils.isNotEmpty(resultScript)){
            Set<String> strAllDimObjIds1 = allDimObjIds1.stream().map(String::valueOf).collect(Collectors.toSet());
            String allDimObjIds1Str = String.join(",",strAllDimObjIds1);
            Set<String> strAllDimObjIds2 = allDimObjIds2.stream().map(String::valueOf).collect(Collectors.toSet());
            String allDimObjIds2Str = String.join(",",strAllDimObjIds2);
            String orgFilterScript = new StringBuilder(dimObjFieldKey1).append(".id").append(" not in (").append(allDimObjIds1Str).append(") ").toString();
            if(StringUtils.isNotEmpty(dimObjFieldKey2 )){
                orgFilterScript =  new StringBuilder(orgFilterScript).append(" and (").append(dimObjFieldKey2 ).append(".id")
                        .append(" not in(").append(allDimObjIds2Str).append("))").toString();
            }
            resultScript = new StringBuilder(resultScript).append(" or (").append(orgFilterScript).append(')').toString();
        }
        logger.debug("DataRuleResult转化为Script后： "+resultScript);
        return resultScript;
    }


    @SdkInternal
    public static boolean isSuperAdminStrategy(){
        long adminSchemeId = PermCommonUtil.cunrrentAdminStrategy();
        return adminSchemeId == PermHelperConst.SUPERADMIN_STRATEGY_ID;
    }

/**
     * cunrrentAdminStrategy 当前采用的管理员权限方案
     */
    @SdkInternal
    public static Long cunrrentAdminStrategy(){
        // The id of the enabled admin scheme, read from the cache.
        DynamicObject adminScheme = BusinessDataServiceHelper.loadSingleFromCache(
            "perm_adminscheme", "id,entryentity.admintype",
            new QFilter[] {new QFilter("enable","=", true)}
        );
        return adminScheme.getLong("id");
    }

/**
     * getNotPublishedMenuIdByAppNum 获取指定应用下尚未发布的菜单id
     */
    @SdkInternal
    public static List<String> getNotPublishedMenuIdByAppNum(String appNum){
        List<String> result = new ArrayList<>(10);
        StringBuilder sql = new StringBuilder();
        // Menus of the app whose form is not designed in an app of the two listed clouds. Forms
        // equal to a single blank are excluded.
        sql.append("SELECT mr.fid menuid,mr.fformid formid FROM t_meta_menuruntime mr ")
        .append("WHERE mr.fappid = ?  AND mr.fformid <> ' ' ")
                .append("AND NOT EXISTS (SELECT 1 FROM t_meta_formdesign ed ")
                .append("JOIN t_meta_bizapp app ON ed.fbizappid = app.fid ")
                .append("JOIN t_meta_bizcloud bc ON (app.fbizcloudid = bc.fid AND bc.fid in('83bfebc800000bac', '0QLCSO6KKZC9')) WHERE ed.fnumber = mr.fformid) ");
        Object[] params = {appNum};

        Map<String,String> formMenuMap = DB.query(DBRoute.meta, sql.toString(), params, rs -> {
            Map<String,String> map = new HashMap<>(16);
            while (rs.next()){
                String menuId = rs.getString(1);
                String formId = rs.getString(2);
                // Keyed by form id, so if two menus share a form, the last one read wins.
                map.put(formId,menuId);
            }
            return map;
        });
        if(formMenuMap.isEmpty()) {
            return result;
        }
        sql.setLength(0);
        // Deployed apps (fdeploystatus '2') in the same two clouds.
        sql.append("SELECT app.fid app_id FROM t_meta_bizapp app ")
                .append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
                .append(" WHERE app.fdeploystatus = '2' AND cloud.FID in('83bfebc800000bac', '0QLCSO6KKZC9') ");
        List<String> appIds = DB.query(DBRoute.meta, sql.toString(), null, rs -> {
            List<String> res = new ArrayList<>(10);
            while (rs.next()){
                res.add(rs.getString(1));
            }
            return res;
        });
        if(appIds.isEmpty()) {
            return result;
        }
        // Builds a literal list such as "('a1','a2')". Empty ids are left out, and the trailing
        // comma is removed below.
        StringBuilder appIdsBuilder = new StringBuilder("(");
        for (String bizappId : appIds) {
            if(StringUtils.isNotEmpty(bizappId)){
                appIdsBuilder.append('\'').append(bizappId).append("',");
            }
        }
        appIdsBuilder.deleteCharAt(appIdsBuilder.length()-1).append(')');

        Set<String> formIds = formMenuMap.keySet();
        Map<String,String> menuFormNum2EntNumMap = MenuHelper.getMenuFormNum2EntNumMap(formIds);
        Set<String> entAndFormEnumSet = menuFormNum2EntNumMap.values().stream().collect(Collectors.toSet());
        // Joined with "','" so that the surrounding quotes below give "('e1','e2')".
        String entAndFormEnumSetStr = String.join("','",entAndFormEnumSet);
        sql.setLength(0);
        sql.append("SELECT boa.fbizobjid FROM t_perm_bizobjapp boa ")
                .append("WHERE boa.fbizappid IN ").append(appIdsBuilder)
                .append(" AND boa.fbizobjid IN ('").append(entAndFormEnumSetStr).append("')");
        List<String> publishedEntNum = DB.query(DBRoute.permission,sql.toString(),null,rs -> {
            List<String> res = new ArrayList<>(10);
            while (rs.next()){
                res.add(rs.getString(1));
            }
            return res;
        });
        // Forms whose entity belongs to a deployed app are removed. What remains is unpublished,
        // and each such form is mapped back to its menu id. Forms with no entity mapping are never
        // returned.
        Iterator<Map.Entry<String, String>> iterator = menuFormNum2EntNumMap.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String, String> entry = iterator.next();
            String value = entry.getValue();
            if(publishedEntNum.contains(value)){
                iterator.remove();
            }
        }
        List<String> notPublishedFormList = new ArrayList<>(menuFormNum2EntNumMap.keySet());
        for( String notPublishedFormId : notPublishedFormList){
            result.add(formMenuMap.get(notPublishedFormId));
        }
        return result;
    }
/**
     * getSysCloudApp 获取所有sys云里面的应用
     */
    @Deprecated
    @SdkInternal
    public static List<String> getSysCloudApp() {
       return AdminSchemeHelper.queryAllSysApp(false, true);
    }

/**
     * 取消数据缓存
     * @param userIds 缓存对应的用户ID集合
     * @param entityIds 本次发生改变的实体列表
     * @param entityIdsEmptyCall 是否为实体编码空参数调用 这种情况下全量删除数据权限缓存
     */
    @SdkInternal
    public static void cancelShowForm(List<Long> userIds, List<Map<String,String>> entityIds,boolean entityIdsEmptyCall){
        // Nothing is cleared unless authority change notice is enabled. The two try blocks are
        // separate, so a failure clearing form rights does not stop data rights from being
        // cleared. Errors are only logged.
        if(isEnableAuthorityChangeNotice()){
            try{
                if(!CollectionUtils.isEmpty(userIds)){
                    FormConfigFactory.cancelShowFormRights(userIds);
                }
            }catch (Exception e){
                logger.warn("[PermCommonUtil.cancelShowFormRights]清除领域缓存异常",e);
            }
            try {
                // An empty entity list clears all data rights for the users only when
                // entityIdsEmptyCall is set. Otherwise it clears nothing. An empty user list never
                // clears data rights.
                if(CollectionUtils.isEmpty(entityIds) && entityIdsEmptyCall && !CollectionUtils.isEmpty(userIds)){
                    FormConfigFactory.cancelShowFormDataRights(userIds);
                }else if(!CollectionUtils.isEmpty(entityIds) && !CollectionUtils.isEmpty(userIds)){
                    FormConfigFactory.cancelShowFormDataRights(userIds,entityIds);
                }
            }catch (Exception e){
                logger.warn("[PermCommonUtil.cancelShowFormDataRights]清除领域缓存异常",e);
            }
        }
    }


    /**
     * 判断是否需要进行管理员范围权限管控
     * @param appId 应用ID
     * @param entityNum 实体编码
     * @return true 需控制 false 不需控制
     */
    @SdkInternal
    public static boolean needCheckAdminPerm(String appId,String entityNum){
        // The two checks are independent. A sys cloud app is controlled unless the entity is
        // excluded. An admin domain app is controlled only for entities in the domain range.
        if(isInSysCloud(appId)){
            List<String> adminPermExcludedEntities = getAdminPermExcludedEntities();
            if(!adminPermExcludedEntities.contains(entityNum)){
                return true;
            }
        }
        if(isAdminDomainApp(appId)){
            Set<String> domainChargeEntityRange = getDomainChargeEntityRange();
            if(domainChargeEntityRange.contains(entityNum)){
                return true;
            }
        }
        return false;
    }

/**
     * getDomainChargeEntityRange 获取所有的领域授权实体的集合
     */
    @SdkInternal
    public static Set<String> getDomainChargeEntityRange(){
        // Queries the database on every call; the result is not cached here.
        String sql = " SELECT DISTINCT fentitynum FROM T_PERM_ADMINDOMAINRANGE; " ;
        Set<String> changeRange = DB.query(DBRoute.permission, sql, null, rs -> {
            Set<String> result = new HashSet<>(50);
            while (rs.next()) {
                result.add(rs.getString(1));
            }
            return result;
        });
        return changeRange;
    }

/**
     * redirectToExistedPage 复用存在的页面
     */
    @SdkInternal
    public static void redirectToExistedPage(String newPageId,IFormView curPage){
        // If no view has that page id, nothing is activated or sent.
        IFormView newFv = curPage.getViewNoPlugin(newPageId);
        if(newFv != null){
            newFv.activate();
            curPage.sendFormAction(newFv);
        }
    }

/**
     * buildDimTypeItemClassType 维度类型信息构建
     */
    @SdkInternal
    public static void buildDimTypeItemClassType(ItemClassTypeEdit dimTypeField){
        Set<String> sysTreeFilterSet = null;
        // Report views pass no tree filter; other views filter on "1".
        boolean isReportPage = (dimTypeField.getView() instanceof ReportView)?true:false;
        if(!isReportPage){
            sysTreeFilterSet = Sets.newHashSet(new String[] {"1"});
        }
        Set<String> excludeBizEntNumSet = new HashSet<>(2);
        excludeBizEntNumSet.add("bos_objecttype");//此类型不在此处显示
        PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(sysTreeFilterSet,null,null,excludeBizEntNumSet,null);
        List<PermCtrlType> permCtrlTypeList = IsoDimHelper.getPermCtrlTypeList(permCtrlTypeReq);
        List<ComboItem> propertyItems = new ArrayList<>(permCtrlTypeList.size());
        ItemClassTypeProp property = (ItemClassTypeProp) dimTypeField.getProperty();
        Map<String, DynamicObjectType> itemTypes = property.getItemTypes();
        List<String> baseEntityIds = new ArrayList<>(permCtrlTypeList.size());
        // The entity number goes into baseEntityIds even when its metadata is missing. The combo
        // item and item type are added only when it is found. Failures are logged at debug level
        // and skipped.
        for (PermCtrlType permCtrlType : permCtrlTypeList) {
            String entNum = permCtrlType.getBizobjectid();
            baseEntityIds.add(entNum);
            try {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entNum);
                if (dataEntityType == null) {
                    throw new IllegalArgumentException("Perm DimType "+ entNum + " Not Found ");
                }
                ComboItem comboItem = new ComboItem();
                comboItem.setId(entNum);
                comboItem.setValue(entNum);
                comboItem.setCaption(new LocaleString(permCtrlType.getName()));
                itemTypes.put(entNum, dataEntityType);
                propertyItems.add(comboItem);
            } catch (Exception e2) {
                logger.debug("Perm DimType: {} Not Found ", entNum);
            }
        }
        dimTypeField.setComboItems(propertyItems);
        property.setBaseEntityIds(baseEntityIds);
    }
}
