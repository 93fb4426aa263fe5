package kd.bos.permission.cache.util;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FieldName;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.BizViewQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.ext.IPermCtrlTypeExt;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.permission.model.perm.req.common.GetBaseDataDynMapReq;
import kd.bos.permission.model.perm.req.permctrltype.GetSuitableDimTypeReq;
import kd.bos.permission.model.perm.req.permctrltype.GetTreeShowFormCtrlTypeReq;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetSuitableDimTypeResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetTreeShowFormCtrlTypeResp;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * @Description 权限公共类
 */
public class PermCommonUtil {

    private static Log logger = LogFactory.getLog(PermCommonUtil.class);

    /**
     * 增强维度MainEntityType
     * @param originalEntityType 平台原始MainEntityType
     * @param entryFieldMap 增强的维度字段 EntryEntity -> field
     * @return MainEntityType 权限增强维度 MainEntityType
     */
    @SdkInternal
    public static MainEntityType getNewEntityType(MainEntityType originalEntityType, Map<String, String> entryFieldMap) {
        if (null == entryFieldMap || entryFieldMap.isEmpty()) {
            return originalEntityType;
        }

        // Only the control types matched by this request supply extra dimension types. When none
        // match, the original type is returned untouched and nothing is cloned.
        PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(
                Sets.newHashSet("1"),
                null,
                null,
                Sets.newHashSet("bos_objecttype"),
                null);
        List<PermCtrlType> permCtrlTypeList = IsoDimHelper.getPermCtrlTypeList(permCtrlTypeReq);

        if (null == permCtrlTypeList || permCtrlTypeList.isEmpty()) {
            return originalEntityType;
        }

        // This starts as the original so that a failure before or during clone returns the input
        // type.
        MainEntityType newEntityType = originalEntityType;
        // 下面再clone
        try {
            // 获取增强维度值类型
            Map<String, DynamicObjectType> entNumEntTypeMap = new HashMap<>(permCtrlTypeList.size());
            for (PermCtrlType permCtrlType : permCtrlTypeList) {
                String entNum = permCtrlType.getBizobjectid();
                try {
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entNum);
                    if (dataEntityType == null) {
                        // This is thrown inside the inner try, so it is only logged at debug level
                        // and that dimension is left out of the map. It does not abort the whole
                        // enhancement.
                        throw new IllegalArgumentException("Perm DimType [" + entNum + "] Not Found ");
                    }

                    entNumEntTypeMap.put(entNum, dataEntityType);
                } catch (Exception e2) {
                    // entNum sometime maybe ignore or exp 剔除掉获取不到的
                    logger.debug("PermCommonUtil.getNewEntityType,{}", e2.getMessage());
                }
            }

            // 增强EntityType
            newEntityType = (MainEntityType)originalEntityType.clone();
            for (Map.Entry<String, String> entryField : entryFieldMap.entrySet()) {
                String key = entryField.getKey();
                String value = entryField.getValue();

                // Each key must name an entry property, and its value must name an
                // ItemClassTypeProp inside that entry. Otherwise the cast or lookup throws, the
                // outer catch logs it, and the remaining entries are not processed.
                EntryProp entryProp = (EntryProp)newEntityType.getProperty(key);
                ItemClassTypeProp itemClassTypeProp =
                    (ItemClassTypeProp)entryProp.getDynamicCollectionItemPropertyType().getProperty(value);
                // set允许编辑
                itemClassTypeProp.setEditable(true);
                Map<String, DynamicObjectType> itemClassTypeMap = itemClassTypeProp.getItemTypes();

                // Item types that already exist under the same entity number are replaced by the
                // ones loaded above.
                itemClassTypeMap.putAll(entNumEntTypeMap);
            }
        } catch (Exception ex) {
            logger.debug("PermCommonUtil.getNewEntityType", ex);
        }

        // 这里返回的也有可能是clone的，但clone失败时由于没赋值，newEntityType就是originalEntityType
        return newEntityType;

    }

    /**
     * 根据树节点id 获取appId entNum permItemId 等信息
     */
    @SdkInternal
    public static String[] getPermInfoFromNodeId(String prefix, String nodeId) {
        String[] result = null;
        // The char codes are '#', '@' and '|'. For example "permitem#P1@ent_a|app1" gives {"app1",
        // "ent_a", "P1"}. The appId always comes first in every layout.
        int first = nodeId.indexOf(35);
        int second = nodeId.indexOf(64);
        int third = nodeId.indexOf(124);
        switch (prefix) {
            case "permitem#":
                // prefix only picks the layout. The separators are looked up in nodeId itself, so
                // nodeId must contain them in the order #, @, |.
                String permItemId = nodeId.substring(first + 1, second);
                String entityNum = nodeId.substring(second + 1, third);
                String appId = nodeId.substring(third + 1);
                result = new String[] {appId, entityNum, permItemId};
                break;
            case "entity#":
                entityNum = nodeId.substring(first + 1, second);
                appId = nodeId.substring(second + 1);
                result = new String[] {appId, entityNum};
                break;
            case "app#":
                appId = nodeId.substring(first + 1);
                result = new String[] {appId};
                break;
            case "cloud#":
                String cloudId = nodeId.substring(first + 1);
                result = new String[] {cloudId};
                break;
            // An unknown prefix returns null, not an empty array.
            default:
                break;
        }
        return result;
    }

    /**
     * 过滤条件转换为字符串表示
     */
    @SdkInternal
    public static String filterObjectToString(final FilterObject filterObject) {
        // Group 9 compares a field with another field, so its values are field keys, not literal
        // values.
        final int COMPARETYPE_FIELDCOMPARE = 9;
        try {
            String finalStr = "";

            if (filterObject == null) {
                return finalStr;
            }

            List<FilterRow> filterRows = filterObject.getFilterRows();
            if (filterRows == null || filterRows.isEmpty()) {
                return finalStr;
            }

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < filterRows.size(); i++) {
                FilterRow filterRow = filterRows.get(i);
                // Rows with no field or no compare type are left out entirely, including their
                // brackets.
                if (filterRow == null) {
                    continue;
                }

                FilterField filterField = filterRow.getFilterField();
                if (filterField == null) {
                    continue;
                }

                CompareType compareType = filterRow.getCompareType();
                if (compareType == null) {
                    continue;
                }

                String leftBracket = filterRow.getLeftBracket();
                sb.append(leftBracket);

                String fieldName = filterField.getCaption().getLocaleValue();
                sb.append(fieldName);

                int groupId = compareType.getGroupId();

                String compareTypeName = compareType.getName().getLocaleValue();
                sb.append(' ').append(compareTypeName);

                StringBuilder sbValue = new StringBuilder(8);

                List<String> value = filterRow.getValue();
                if (value != null && !value.isEmpty()) {
                    for (String valueStr : value) {
                        if (StringUtils.isEmpty(valueStr)) {
                            continue;
                        }

                        // 关联字段捞出来 名称用它来展示
                        if (COMPARETYPE_FIELDCOMPARE == groupId) {
                            try {
                                // Shows the caption of the referenced field instead of its key. If
                                // the lookup fails, it is logged and the raw key is kept.
                                FieldName ormFieldName = EntityTypeUtil.getORMFieldName(valueStr, filterObject.getDataType());
                                if (ormFieldName != null) {
                                    valueStr = ormFieldName.getFieldCaption().getLocaleValue();
                                }
                            } catch (Exception e) {
                                logger.warn(e);
                            }
                        }

                        sbValue.append(valueStr).append(',');
                    }
                    // Drops the trailing comma. Several values are wrapped in parentheses, e.g.
                    // "Org equals (A,B)", while a single value follows after a space, e.g. "Org
                    // equals A".
                    if (sbValue.length() > 0) {
                        sbValue.deleteCharAt(sbValue.length() - 1);

                        if (sbValue.indexOf(",") != -1) {
                            sb.append(" (").append(sbValue).append(')');
                        }
                        else {
                            sb.append(' ').append(sbValue);
                        }
                    }
                }

                String rightBracket = filterRow.getRightBracket();
                sb.append(rightBracket);

                // The logic word links this row to the next one, so the last row gets none.
                if (i != filterRows.size() - 1) {
                    String logicName = filterRow.getLogic().getName();
                    sb.append(' ').append(logicName).append(' ');
                }
            }
            return sb.toString();
        } catch (Exception e) {
            logger.warn(e);
            // Any failure returns this fixed text instead of a partial expression.
            return "Exception Occur, more detail in monitor log.";
        }
    }

    /**
     * 构造用户类型下拉多选
     * @param userTypeField
     */
    @SdkInternal
    public static void buildUserTypeMulCombo(ComboEdit userTypeField) {
        DynamicObjectCollection typeList = getBosUserTypeDoc();
        // With no enabled user types, the control keeps whatever items it already had.
        if (typeList == null || typeList.isEmpty()) {
            return;
        }

        List<ComboItem> propertyItems = new ArrayList<>(typeList.size());
        ComboItem comboItem;
        for (DynamicObject obj : typeList) {
            comboItem = new ComboItem();
            // The user type id is used both as item id and as item value.
            comboItem.setId(obj.getString("id"));
            comboItem.setValue(obj.getString("id"));
            comboItem.setCaption(new LocaleString(obj.getString("name")));
            propertyItems.add(comboItem);
        }

        userTypeField.setComboItems(propertyItems);
    }

    /**
     * 获取用户类型bos_usertype单据数据
     */
    @SdkInternal
    private static DynamicObjectCollection getBosUserTypeDoc() {
        // 只要启用的
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] filters = {
            filter
        };
        // Preset types come first, then the rest, ordered by number.
        DynamicObjectCollection typeList =
            QueryServiceHelper.query("bos_usertype", "id,name", filters, "ispreset desc,number");
        return typeList;
    }

    /**
     * 获取用户类型id name 映射
     */
    @SdkInternal
    public static Map<Long, String> getBosUserTypeMap() {
        DynamicObjectCollection doc = getBosUserTypeDoc();
        if (null == doc || doc.isEmpty()) {
            // Never returns null, so callers can call get() directly.
            return new HashMap<>(1);
        }

        Map<Long, String> map = new HashMap<>(doc.size());
        for (DynamicObject dyn : doc) {
            map.put(dyn.getLong("id"), dyn.getString("name"));
        }

        return map;
    }

    /**
     * 根据 用户类型Ids 获取 用户类型名称 list
     * @param userTypeNameStr 1,2,3
     */
    @SdkInternal
    public static Set<String> getUserTypeNameSetByIdStr(String userTypeNameStr) {
        Set<String> userTypeNameSet = new HashSet<>(8);
        if (StringUtils.isEmpty(userTypeNameStr)) {
            return userTypeNameSet;
        }

        // Input is a comma list such as "1,2,3". Blank parts are skipped, and a part that is not a
        // number makes Long.valueOf throw.
        String[] userTypeSplit = userTypeNameStr.split(",");
        if (null == userTypeSplit || Objects.equals(0, userTypeSplit.length)) {
            return userTypeNameSet;
        }

        Set<String> collect = Arrays.stream(userTypeSplit).filter(x -> StringUtils.isNotEmpty(x.trim()))
            .collect(Collectors.toSet());
        if (null == collect || collect.isEmpty()) {
            return userTypeNameSet;
        }
        Map<Long, String> bosUserTypeMap = getBosUserTypeMap();

        for (String one : collect) {
            // Ids without an enabled user type are skipped silently. Repeated ids collapse to one
            // name, because the result is a set.
            String oneName = bosUserTypeMap.get(Long.valueOf(one.trim()));
            if (StringUtils.isEmpty(oneName)) {
                continue;
            }

            userTypeNameSet.add(oneName);
        }

        return userTypeNameSet;

    }

    /**
     * 根据 用户类型Ids 获取 用户类型名称 str 名称直接分割
     */
    @SdkInternal
    public static String getUserTypeNameStrByIdStr(String userTypeNameStr) {
        if (StringUtils.isEmpty(userTypeNameStr)) {
            return "";
        }

        Set<String> userTypeNameSetByIdStr = getUserTypeNameSetByIdStr(userTypeNameStr);
        if (null == userTypeNameSetByIdStr || userTypeNameSetByIdStr.isEmpty()) {
            return "";
        }

        // The names come from a HashSet, so their order in the joined text is not tied to the
        // order of the ids.
        return String.join(",", userTypeNameSetByIdStr);
    }

    /**
     * 根据组织视图 number 获取 组织视图id
     * @param orgViewNumber 组织视图number
     * @return 组织视图id
     */
    @SdkInternal
    public static Long getViewIdByNumber(String orgViewNumber) {
        BizViewQueryParam bizViewQueryParam = new BizViewQueryParam();
        bizViewQueryParam.setCustomFilter(new QFilter("number", "=", orgViewNumber));
        // Matches by number only. If several views share the number, which id is returned depends
        // on map iteration order.
        Map<Object, DynamicObject> viewMap = OrgUnitServiceHelper.getView(bizViewQueryParam);
        if (null == viewMap || viewMap.isEmpty()) {
            return null;
        }

        Iterator<Object> iterator = viewMap.keySet().iterator();
        if (iterator.hasNext()) {
            // The map keys are assumed to be Long view ids.
            return ((Long)iterator.next());
        }

        return null;
    }

    @SdkInternal
    public static String validateOpenSuperUserPage() {
        // 只有当前启用方案中 perm_superusercard 对应的管理员才能使用
        Map<Long, User> userInfoMap = AdminSchemeHelper.getUserMapOfCurSchemTag(
            null,
            Sets.newHashSet("perm_superusercard"),
            AdminSchemeHelper.getCurEnableSchemeId());

        // Empty result means the current user may open the page. A non-empty result is the message
        // to show.
        if (!userInfoMap.isEmpty() && !userInfoMap.containsKey(RequestContext.get().getCurrUserId())) {
            Collection<User> users = userInfoMap.values();
            StringBuilder userNamesStr = new StringBuilder();
            for (User user : users) {
                userNamesStr.append('“').append(user.getFtruename()).append("”、");
            }
            // Removes only the final "、", so two admins A and B give “A”、“B”.
            userNamesStr.deleteCharAt(userNamesStr.length() - 1);

            return ResManager.loadKDString("您无法使用该功能，只有%s才可以使用。", "PermCommonUtil_4", "bos-permission-cache",
                new Object[] {
                    userNamesStr.toString()});

        } else if (userInfoMap.isEmpty()) {
            // When the enabled scheme has no holder of perm_superusercard, nobody is allowed.
            return ResManager.loadKDString("您无法使用该功能。", "PermCommonUtil_5", "bos-permission-cache",
                new Object[] {});
        }

        return "";
    }

    /**
     * 获取标准黑名单 实体
     * Map{appId, Set{entityNum}}
     */
    @SdkInternal
    public static Map<String, Set<String>> getRunModeBlackList_AppEntMap() {
        int product = RunModeServiceHelper.getRunModeCode();

        // appNumber id map
        Map<String, String> appNumIdMap = AppHelper.getAllAppNumberIdMap(null);

        // product is an int formatted with %d, so only digits reach the SQL text.
        String sql = String.format("SELECT FAPPNUM, FENTITYNUM FROM T_META_EntityBlackList WHERE FPRODUCT = %d",
            product);

        Map<String, Set<String>> result = DB.query(DBRoute.meta, sql, null,
            new ResultSetHandler<Map<String, Set<String>>>() {
                @Override
                public Map<String, Set<String>> handle(ResultSet rs) throws Exception {
                    Map<String, Set<String>> dataMap = new HashMap<>(8);
                    while (rs.next()) {
                        String appNum = rs.getString("FAPPNUM");
                        String entityNum = rs.getString("FENTITYNUM");
                        // Rows without an app number or an entity number are ignored.
                        if (StringUtils.isEmpty(appNum) || StringUtils.isEmpty(entityNum)) {
                            continue;
                        }
                        // An app number that is missing from appNumIdMap yields a null key. Its
                        // entities are then grouped under null instead of being dropped.
                        String appId = appNumIdMap.get(appNum);
                        dataMap.computeIfAbsent(appId, k -> new HashSet<>(8)).add(entityNum);
                    }
                    return dataMap;
                }
            });

        return result;
    }

    /**
     * 获取产品中心 配置的应用标准黑名单
     */
    @SdkInternal
    public static List<String> getAppIdsFromStdBlackList() {
        ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
        List<String> appIdsInBlackList = service.getAppIdBlackList();
        return appIdsInBlackList;
    }

    /**
     * 获取产品中心 配置的云标准黑名单
     */
    @SdkInternal
    public static List<String> getCloudIdsFromStdBlackList() {
        ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
        List<String> cloudIds = service.getCloudIdBlackList();
        return cloudIds;
    }

    public static boolean permEnableEntityOperservice(Map<String, String> variables) {
        if (null == variables || variables.isEmpty()) {
            return false;
        }

        String permEnableEntityOperservice = variables.get("PERM_ENABLE_ENTITY_OPERSERVICE");
        if (StringUtils.isEmpty(permEnableEntityOperservice)) {
            return false;
        }

        // Only the exact string "1" enables the switch. Values like "true" or " 1" do not.
        if (Objects.equals("1", permEnableEntityOperservice)) {
            return true;
        }
        
        return false;
    }

    /**
     * 根据ids获取管理组,权限项对象,实体，应用,动态对象表数据
     */
    public static GetBaseDataDynMapResp getBaseDataDynMap(GetBaseDataDynMapReq req) {
        PermBuilder<GetBaseDataDynMapResp> builder = PermBuilder.of(GetBaseDataDynMapResp::new);
        Set<Long> admGrpIdSet = req.getAdmGrpIdSet();
        Set<String> appIdSet = req.getAppIdSet();
        Set<String> entNumSet = req.getEntNumSet();
        Set<String> permItemIdSet = req.getPermItemIdSet();
        Set<Long> orgIdSet = req.getOrgIdSet();
        Set<Long> userIdSet = req.getUserIdSet();
        Set<String> comRoleIdSet = req.getComRoleIdSet();

        // Every id set that is null or empty gives an empty map without a query. Callers can read
        // each map without null checks.
        Map<Object, DynamicObject> admGrpDynMap = CollectionUtils.isEmpty(admGrpIdSet) ? new HashMap<>(0)
            : BusinessDataServiceHelper.loadFromCache("perm_admingroup",
                "id, number,name, adminscheme, level, parent_id, isdomain, domain_id",
                new QFilter[] {new QFilter("id", "in", admGrpIdSet)});
        Map<Object, DynamicObject> appDynMap =
            CollectionUtils.isEmpty(appIdSet) ? new HashMap<>(0) : BusinessDataServiceHelper.loadFromCache(
                "bos_devportal_bizapp", "id, number,name", new QFilter[] {new QFilter("id", "in", appIdSet)});
        Map<Object, DynamicObject> entDynMap = new HashMap<>(8);
        // Entities are loaded by number, not from cache, and are re-keyed by number. The other
        // maps keep the keys returned by loadFromCache.
        DynamicObject[] formdesignArr = CollectionUtils.isEmpty(entNumSet) ? new DynamicObject[0]
            : BusinessDataServiceHelper.load("bos_objecttype", "id, number,name",
                new QFilter[] {new QFilter("number", "in", entNumSet)});
        for (int i = 0; i < formdesignArr.length; i++) {
            DynamicObject value = formdesignArr[i];
            if (null != value) {
                entDynMap.put(value.getString("number"), value);
            }
        }
        Map<Object, DynamicObject> permitemDynMap = CollectionUtils.isEmpty(permItemIdSet) ? new HashMap<>(0)
            : BusinessDataServiceHelper.loadFromCache("perm_permitem", "id, number,name",
                new QFilter[] {new QFilter("id", "in", permItemIdSet)});
        Map<Object, DynamicObject> orgDynMap =
            CollectionUtils.isEmpty(orgIdSet) ? new HashMap<>(0) : BusinessDataServiceHelper.loadFromCache("bos_org",
                "id, number,name", new QFilter[] {new QFilter("id", "in", orgIdSet)});
        Map<Object, DynamicObject> userDynMap = CollectionUtils.isEmpty(userIdSet) ? new HashMap<>(0)
            : BusinessDataServiceHelper.loadFromCache("bos_user", "id, number,name",
                new QFilter[] {new QFilter("id", "in", userIdSet)});
        Map<Object, DynamicObject> comRoleDynMap = CollectionUtils.isEmpty(comRoleIdSet) ? new HashMap<>(0)
            : BusinessDataServiceHelper.loadFromCache("perm_role", "id, number,name",
                new QFilter[] {new QFilter("id", "in", comRoleIdSet)});

        return builder.with(GetBaseDataDynMapResp::setAdmGrpDynMap, admGrpDynMap)
            .with(GetBaseDataDynMapResp::setAppDynMap, appDynMap).with(GetBaseDataDynMapResp::setEntDynMap, entDynMap)
            .with(GetBaseDataDynMapResp::setPermItemDynMap, permitemDynMap)
            .with(GetBaseDataDynMapResp::setOrgDynMap, orgDynMap)
            .with(GetBaseDataDynMapResp::setUserDynMap, userDynMap)
            .with(GetBaseDataDynMapResp::setComRoleDynMap, comRoleDynMap).build();
    }

    /**
     * 判断字段是否是组织字段(顶级组织)，注意仅只能判断字段如：org/org1 org/org1.org/org2等形式的
     */
    private static boolean ifFirstOrgProp(String fieldKey, Map<String, IDataEntityProperty> allFields) {
        try {
            // Only keys with two segments are checked. For example "org.id" tests the property
            // "org". A single segment such as "org", or three segments, gives false.
            String[] arrFieldKey = fieldKey.split("\\.");
            if (arrFieldKey == null || arrFieldKey.length == 0) {
                return false;
            }

            BasedataProp property;

            // 一级字段或分录字段
            if (arrFieldKey.length == 2) {
                fieldKey = arrFieldKey[0];
                // A property that is not basedata fails this cast, and the catch below turns that
                // into false.
                property = (BasedataProp)allFields.get(fieldKey);
                if (property == null) {
                    return false;
                }

                return property instanceof OrgProp;
            } else if (arrFieldKey.length == 3) {
                // 分录的二级字段暂不处理
                return false;
            }
            return false;
        } catch (Exception e) {
            logger.warn(e);
            return false;
        }
    }
 
    /**
     * 扩展控制类型登记了该维度时，取其树形展示控制类型
     * 
     * @param dimension 维度
     * @param p 权限控制类型扩展
     * @return 对应 扩展控制类型，不匹配时为 null
     */
    private static GetTreeShowFormCtrlTypeResp findTreeShowFormCtrlType(String dimension, IPermCtrlTypeExt p) {
        if (p != null) {
            Set<String> extIdentitySet = p.getExtIdentitySet();
            // The extension is only asked when it has registered this dimension. Otherwise the
            // result is null.
            if (StringUtils.isNotEmpty(dimension) && null != extIdentitySet && extIdentitySet.contains(dimension)) {
                GetTreeShowFormCtrlTypeReq req = new GetTreeShowFormCtrlTypeReq(dimension);
                return p.getTreeShowFormCtrlType(req);
            }
        }
        return null;
    }

    /**
     * 扩展控制类型登记了该维度时，取其最合适的维度类型
     * 
     * @param dimType 维度
     * @param multiDim 是否多维度
     * @param p 权限控制类型扩展
     * @return 对应 扩展控制类型，不匹配时为 null
     */
    private static GetSuitableDimTypeResp findSuitableDimType(String dimType, boolean multiDim, IPermCtrlTypeExt p) {
        if (p != null) {
            Set<String> extIdentitySet = p.getExtIdentitySet();
            // As above, a dimension type the extension has not registered yields null without
            // calling it.
            if (StringUtils.isNotEmpty(dimType) && null != extIdentitySet && extIdentitySet.contains(dimType)) {
                GetSuitableDimTypeReq req = new GetSuitableDimTypeReq(dimType, multiDim);
                return p.getSuitableDimType(req);
            }
        }
        return null;

    }
}
