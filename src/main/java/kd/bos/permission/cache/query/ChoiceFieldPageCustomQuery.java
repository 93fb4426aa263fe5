/*
 * Builds the list of fields a user can pick for an entity, each a map of field id to dotted
 * display name, plus optionally the referenced entity number. parseProperty walks the entity's
 * properties depth first: it pushes each onto propertyStack so getPropertyName can join the path,
 * and it recurses into entry and join properties. Flags in the shared formViewCustomParam map,
 * plus the isMainEntity and join fields, record the current context for those recursive calls.
 * Afterwards it adds fields from runtime metadata, removes black-listed and key fields, and can
 * apply a DataSet filter. Parse state lives on the instance, so concurrent parses on one instance
 * would mix it.
 */
package kd.bos.permission.cache.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.StringUtils;

/**
 * <p>自定义字段查询</p>
 *                            
 */
public class ChoiceFieldPageCustomQuery {

    private static Log logger = LogFactory.getLog(ChoiceFieldPageCustomQuery.class);

    /**
     * 解析过程中，存储查询到的属性
     */
    private BlockingDeque<IDataEntityProperty> propertyStack;

    @SuppressWarnings({ "unchecked" })
	public ChoiceFieldPageCustomQuery() {
        // The deque works as a stack: offerLast pushes the property being visited, pollLast pops
        // it, and iteration runs from the outermost property inward, which is the order
        // getPropertyName joins them in.
        propertyStack = new LinkedBlockingDeque<IDataEntityProperty>();
    }

    /**
     * The form number is first mapped to the entity type id its form config names, and that entity
     * is parsed with no selection list, no parameters and no filter.
     */
    public List<Map<String,String>> executeQuery(String entityNum) {

        entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);

        return parseProperty(mainEntityType);
    }

    /**
     * False only while a join property's target is being parsed; it decides how field keys get
     * entity prefixes.
     */
    private boolean isMainEntity = true;
    /**
     * Keys placed in formViewCustomParam so nested calls know whether the source is a query
     * entity, whether they are inside a join, and whether they are inside an entry.
     */
    private final static String QUERY_ENTITYTYPE_FLAG = "isQueryEntityType";
    private final static String JOINPROP_FLAG = "isJoinProp";
    private final static String ENTITYPROP_FLAG = "isEntityProp";
    /**
     * Display name and number of the join target currently being parsed; both are reset to empty
     * after the nested call returns.
     */
    private String joinEntityName = "";
    private String joinEntityNum = "";

    /**
     * Resolves a metadata id from a number within the given category; parseProperty uses it to
     * find the form metadata behind entityNum.
     */
    private String getIdByNumber(String number, MetaCategory category){
        MetadataReader reader = new MetadataReader();
        return reader.loadIdByNumber(number, category);
    }

    /**
     * Recursive core. formViewCustomParam is shared across recursion and mutated as a context
     * marker. A non-empty selectedIDs keeps only fields whose "key||name" string it contains. The
     * filter is applied only by the call that receives it, because nested calls pass null.
     */
    public List<Map<String, String>> parseProperty(IDataEntityType entityType, List<String> selectedIDs, Map<String, Object> formViewCustomParam, String filter){
        boolean isSingleOrg = PermCommonUtil.isSingleOrg();
        if (formViewCustomParam == null){
            // The map created here is the one every nested call then reads and writes.
            formViewCustomParam = new HashMap(16);
        }
        /**
         * 允许单据类型，包含以下情况：
         * 实体主键，树的父节点，单据类型字段,
         * 如在工作流无需使用，在分录上不需要选择，因此默认不显示
         * BillTypePropShow取值范围，0-不显示（default），1-显示
         */
        boolean billTypePropShow = false;
        // Bill type fields are shown only when the parameter is exactly the string "1"; any other
        // value leaves them hidden.
        Object billTypePropShowObj = formViewCustomParam.get("BillTypePropShow");
        if (null != billTypePropShowObj){
            String billTypePropShowStr = (String)billTypePropShowObj;
            billTypePropShow = Objects.equals("1", billTypePropShowStr);
        }
        if (entityType == null) {
            return Collections.emptyList();
        }
        if (entityType instanceof QueryEntityType){//来源于queryBuilder、电子表格等场景
            // Nothing in this method removes this flag, so it stays set for nested calls and for
            // the later metadata and key-field steps.
            formViewCustomParam.put(QUERY_ENTITYTYPE_FLAG, "true");
        }
        DataEntityPropertyCollection propertyCollection = entityType.getProperties();

        if (propertyCollection == null || propertyCollection.isEmpty()) {
            return Collections.emptyList();
        }

        List<Map<String,String>> result = new ArrayList<Map<String,String>>(propertyCollection.size());

        // Collects the name of each property that passes shouldSkip, including ones later dropped
        // for org or bill type, so metadata fields with the same key are not added again.
        List<String> propertyfielddKeys = new ArrayList<String>(20);

        // 解析名字栈
        String entityNum = entityType.getName();
        // Each property is pushed before any test, and every exit from the loop body pops it, so
        // the stack always holds the path from the top entity to the current property.
        for (Iterator<IDataEntityProperty> propertyIterator = propertyCollection.iterator(); propertyIterator.hasNext(); ) {
            IDataEntityProperty property = propertyIterator.next();
            propertyStack.offerLast(property);
            if (shouldSkip(property, formViewCustomParam)) {
                propertyStack.pollLast();
                continue;
            }
            propertyfielddKeys.add(property.getName());

            //在单组织下，跳过非第一业务组织字段
            if(isSingleOrg && property instanceof OrgProp){
                // With a single organisation, the only org property kept is the one whose function
                // code equals "01", compared ignoring case.
                String orgFunc = ((OrgProp) property).getOrgFunc();
                if(!"01".equalsIgnoreCase(orgFunc)){//非默认业务组织字段则跳过
                    propertyStack.pollLast();
                    continue;
                }
            }
            //不允许单据类型。跳过
            if (property instanceof BillTypeProp && !billTypePropShow){
                propertyStack.pollLast();
                continue;
            }
            if(property instanceof EntryProp) {
            	//如果是分录字段 ，再进去拿里面的字段
                EntryProp entryProp = (EntryProp) property;
                EntryType entryType = (EntryType) entryProp.getItemType();
                // Records whether an outer entry already set the flag, so a nested entry does not
                // clear it while the outer entry is still being parsed.
                boolean entryFlagWasSet = formViewCustomParam.get(ENTITYPROP_FLAG) != null;
                formViewCustomParam.put(ENTITYPROP_FLAG, "true");
                // The nested call passes a null filter, so filtering happens once, on the merged
                // list, at the top level.
                List<Map<String,String>> subResult = parseProperty(entryType, selectedIDs, formViewCustomParam, null);
                result.addAll(subResult);
                //退出之前需要删除该分录标志，避免影响当前字段集合及后续分析
                if (!entryFlagWasSet && null == formViewCustomParam.get(JOINPROP_FLAG)){
                    formViewCustomParam.remove(ENTITYPROP_FLAG, "true");
                }
            }else if (property instanceof JoinProperty) {
                JoinProperty joinProp = (JoinProperty) property;
                IDataEntityType joinEntityType = (IDataEntityType) joinProp.getComplexType();
                // These instance fields carry the join target's number and name into the nested
                // call and are cleared to empty after it returns.
                joinEntityNum = joinEntityType.getName();
                joinEntityName = joinEntityType.getDisplayName().toString();
                formViewCustomParam.put(JOINPROP_FLAG, "true");
                isMainEntity = false;
                List<Map<String,String>> subResult = parseProperty(joinEntityType, selectedIDs, formViewCustomParam, null);
                result.addAll(subResult);
                joinEntityName = "";
                joinEntityNum = "";
                isMainEntity = true;
                formViewCustomParam.remove(JOINPROP_FLAG, "true");
            } else {
                Map<String, String> properties = new HashMap<String, String>(2);
                //是否是关联字段点进来的，只有一级起作用
                boolean isJoinProp = formViewCustomParam.get(JOINPROP_FLAG) != null;
                // key is the last property name on the stack, and name is the full path of display
                // names. For example, a stack of entryentity then material, with display names
                // "Details" and "Material", gives key "material" and name "Details.Material".
                String key = getPropertyName(false, true, isJoinProp);
                String name = getPropertyName(true, true, isJoinProp);
                // The joined name is empty only when every segment is empty, for example a single
                // property with no display name outside a join.
                if (StringUtils.isEmpty(name)) {
                    propertyStack.pollLast();
                    continue;
                }
                if ((selectedIDs != null) && !selectedIDs.isEmpty() && !selectedIDs.contains(key + "||" + name)) {
                    propertyStack.pollLast();
                    continue;
                }
                // Prefixes the key with entity numbers. For a join target A parsing entity B with
                // key f, the result is "A.B.f" when the source is a query entity, the entry flag
                // is set and A differs from B; otherwise it is "B.f". On the main entity, "B.f" is
                // used only in the query-entity-and-entry case.
                if (!isMainEntity){
                    //来源于queryBuilder、电子表格等场景关联字段标识，关联字段其属性前缀均不加关联实体标识
                    if (formViewCustomParam.get(QUERY_ENTITYTYPE_FLAG) != null && formViewCustomParam.get(ENTITYPROP_FLAG) != null && !Objects.equals(joinEntityNum, entityNum)){//分录下的关联字段
                        key = joinEntityNum + '.' + entityNum + "." + key;
                    }else {//关联字段且非在分录下
                        key = entityNum + "." + key;
                    }
                }else {
                    //分录下的关联字段：来源于queryBuilder、电子表格等场景
                    if (formViewCustomParam.get(QUERY_ENTITYTYPE_FLAG) != null && formViewCustomParam.get(ENTITYPROP_FLAG) != null){
                        key = entityNum + "." + key;
                    }
                }
                properties.put(ChooseFieldPageConst.ENTRY_FIELD_ID, key);
                properties.put(ChooseFieldPageConst.ENTRY_FIELD_NAME, name);
                //增加实体编码字段
                if(ifShowBaseDataProp(formViewCustomParam)){
                    // Stays empty for property types other than these three, so every map in this
                    // mode still carries the entity-number key.
                    String propEntityNum = "";
                    if(property instanceof BasedataProp){
                        propEntityNum = ((BasedataProp) property).getBaseEntityId();
                    }else if(property instanceof RefBillProp){
                        propEntityNum = ((RefBillProp) property).getBillEntityId();
                    }else if(property instanceof MulBasedataProp){
                        propEntityNum = ((MulBasedataProp) property).getBaseEntityId();
                    }
                    properties.put(ChooseFieldPageConst.ENTRY_FIELD_ENTNUM, propEntityNum);
                }
                result.add(properties);
            }
            propertyStack.pollLast();
        }

        // Returning here skips the metadata, black-list, key-field and filter steps entirely.
        if (result.isEmpty()) {
            return result;
        }

        // Ids already emitted, including those from nested entry and join calls; this list grows
        // as metadata fields are added so repeats within the metadata are dropped too.
        List<String> fielddKeys = new ArrayList<String>(result.size());
        for (Map<String, String> map : result) {
            fielddKeys.add(map.get(ChooseFieldPageConst.ENTRY_FIELD_ID));
        }

        //queryentityType装载entityMetadata数据的逻辑不等同于dataentityType，自定义字段无法正常带出
        if (formViewCustomParam.get(QUERY_ENTITYTYPE_FLAG) == null){
        	//如果不是queryEntityTyp，才会把entityMetadata里面的其他字段装进来 
            String metadataId = getIdByNumber(entityNum, MetaCategory.Form);
            // When no metadata id or runtime metadata is found, the result is returned as is,
            // which also skips the black-list, key-field and filter steps below.
            if (StringUtils.isEmpty(metadataId)) {
                return result;
            }
            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(metadataId,
                    MetaCategory.Entity);
            if (entityMetadata == null || entityMetadata.getItems() == null) {
                return result;
            }
            // Metadata fields are added only when the base-data mode parameter is off.
            if(!ifShowBaseDataProp(formViewCustomParam)){
                List<EntityItem<?>> items = entityMetadata.getItems();

                for (EntityItem<?> entityField : items) {
                    Map<String, String> properties = new HashMap<String, String>(2);
                    // Only Field items become choices; other entity items are ignored.
                    if (!(entityField instanceof Field)) {
                        continue;
                    }
                    String key = entityField.getKey();
                    String name = entityField.getName().toString();
                    if (entityField instanceof BasedataPropField) {
                        BasedataPropField basedataPropField = (BasedataPropField) entityField;
                        String refBaseFieldId = basedataPropField.getRefBaseFieldId();
                        BasedataField basedataField = (BasedataField) entityMetadata.getFieldById(refBaseFieldId);
                        if (basedataField == null) {
                            continue;
                        }

                        // Base-data property fields are keyed by the referenced field's key plus
                        // the shown property, for example "material.name" for base field
                        // "material" showing "name"; fields whose referenced field is missing were
                        // already skipped.
                        key = basedataField.getKey() + '.' + basedataPropField.getRefDisplayProp();
                        // 检测自定义字段是否已经在前面出现过
                        if (fielddKeys.contains(key) || propertyfielddKeys.contains(key)) {
                            continue;
                        }

                        if ((selectedIDs != null) && !selectedIDs.isEmpty() && !selectedIDs.contains(key + "||" + name)) {
                            continue;
                        }
                        properties.put(ChooseFieldPageConst.ENTRY_FIELD_ID, key);
                        properties.put(ChooseFieldPageConst.ENTRY_FIELD_NAME, name);
                        result.add(properties);
                        fielddKeys.add(key);
                    } else {
                        if (fielddKeys.contains(key) || propertyfielddKeys.contains(key)) {
                            continue;
                        }
                        if ((selectedIDs != null) && !selectedIDs.isEmpty() && !selectedIDs.contains(key + "||" + name)) {
                            continue;
                        }
                        properties.put(ChooseFieldPageConst.ENTRY_FIELD_ID, key);
                        properties.put(ChooseFieldPageConst.ENTRY_FIELD_NAME, name);
                        result.add(properties);
                        fielddKeys.add(key);
                    }
                }
            }
        }
        // Entry levels skip this step; their fields reach the outer call's result and are checked
        // there against the outer entity's black list.
        if(formViewCustomParam.get(ENTITYPROP_FLAG) == null){
            filterPropByStdBlackList(entityNum,result);
        }

        //如果不是分录字段
        if(formViewCustomParam.get(ENTITYPROP_FLAG) == null && entityType instanceof MainEntityType){
            /**
             * 隐藏实体主键、实体父键等字段，因为这些字段一般属于上下级机构设置时的默认字段
             * 在其他功能亦不需选择
             */
            MainEntityType mainEntityType = (MainEntityType)entityType;
            // Key-field values may be dotted paths, and only the first segment is hidden; a value
            // such as "parent.id" hides the field "parent".
            Map<String, String> keyFieldMap = EntityTypeUtil.getKeyFields(mainEntityType);
            if (! CollectionUtils.isEmpty(keyFieldMap) ){
                Collection<String> values = keyFieldMap.values();
                Set<String> hiddenField = new HashSet<>(16);
                for (String value: values){
                    String[] arr = value.split("\\.");
                    hiddenField.add(arr[0]);
                }
                if (hiddenField.size() > 0){
                    boolean finalBillTypePropShow = billTypePropShow;
                    Iterator<Map<String,String>> iterator = result.iterator();
                    while(iterator.hasNext()){
                        Map<String,String> data = iterator.next();
                        String entryFieldId = data.get(ChooseFieldPageConst.ENTRY_FIELD_ID);
                        if (hiddenField.contains(entryFieldId)){
                            IDataEntityProperty pp = mainEntityType.findProperty(entryFieldId);
                            // A key field that is a bill type property stays when BillTypePropShow
                            // is on; every other matching key field is removed.
                            if (null != pp && pp instanceof BillTypeProp && finalBillTypePropShow){

                            }else {
                                iterator.remove();
                            }
                        }
                    }
                }
            }
        }

        //filter做字段查询
        if (filter != null && !"1=1".equals(filter)) {

            // The fields are loaded into an in-memory DataSet with the columns fieldid,
            // fieldnumber and fieldEntNum, so the filter expression must use these names;
            // fieldnumber holds the display name.
            Algo algo = Algo.create("ChoiceFieldPageCustomQuery");
            List<kd.bos.algo.Field> permFields = new ArrayList<>(2);
            permFields.add(new kd.bos.algo.Field("fieldid", DataType.StringType));
            permFields.add(new kd.bos.algo.Field("fieldnumber", DataType.StringType));
            permFields.add(new kd.bos.algo.Field("fieldEntNum", DataType.StringType));
            RowMeta rowMeta = new RowMeta(permFields.toArray(new kd.bos.algo.Field[] {}));
            DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
            for (Map<String, String> map : result) {
                builder.append(new Object[] {map.get(ChooseFieldPageConst.ENTRY_FIELD_ID), map.get(ChooseFieldPageConst.ENTRY_FIELD_NAME),map.get(ChooseFieldPageConst.ENTRY_FIELD_ENTNUM)});
            }
            // Every "ftlike" in the expression is turned into plain "like" before the filter is
            // evaluated.
            filter = filter.replace("ftlike", "like");
            try(DataSet dataset = builder.build();
                DataSet dataset2 = dataset.filter(filter);) {
                // The result is cleared only after both datasets are built, then refilled from the
                // matching rows; try-with-resources closes both datasets.
                result.clear();

                for (Row row : dataset2) {
                    String fieldId = row.getString("fieldid");
                    String fieldNum = row.getString("fieldnumber");
                    String fieldEntNum = row.getString("fieldEntNum");
                    Map<String, String> map = new HashMap<>(2);
                    map.put(ChooseFieldPageConst.ENTRY_FIELD_ID, fieldId);
                    map.put(ChooseFieldPageConst.ENTRY_FIELD_NAME, fieldNum);
                    map.put(ChooseFieldPageConst.ENTRY_FIELD_ENTNUM, fieldEntNum);
                    result.add(map);
                }
            }
        }

        return result;
    }

    /**
     * 通过标准对象字段黑名单，过滤掉黑名单中的字段
     * @param entityNum 实体标识
     * @param fieldInfos 待过滤的字段
     */
    private void filterPropByStdBlackList(String entityNum, List<Map<String,String>> fieldInfos){

        // Removes, in place, each field whose id appears in that entity's standard black list.
        List<String> fieldKeysFromStdBlackList = PermCommonUtil.getFieldKeysFromStdBlackList(entityNum);
        Iterator<Map<String,String>> iter = fieldInfos.iterator();
        while(iter.hasNext()){
            Map<String,String> fieldInfo = iter.next();
            String fieldKey = fieldInfo.get(ChooseFieldPageConst.ENTRY_FIELD_ID);
            if(fieldKeysFromStdBlackList.contains(fieldKey)){
                iter.remove();
            }
        }
    }

    public List<Map<String, String>> parseProperty(IDataEntityType entityType, List<String> selectedIDs) {
        // Runs with no parameters and no filter.
        return parseProperty(entityType, selectedIDs, null, null);
    }

    public List<Map<String, String>> parseProperty(IDataEntityType entityType) {
        return parseProperty(entityType, null);
    }


    private boolean ifShowBaseDataProp(Map<String, Object> formViewCustomParam){
        // True only when the map exists and the parameter equals the string "true".
        if((formViewCustomParam != null) && "true".equals((String)formViewCustomParam.get(ChooseFieldPageConst.PARAM_IFSHOWBASEDATAPROP))){
            return true;
        }else{
            return false;
        }
    }
    //under below case return true
    //1、static property
    //2、systemPKField
    //3、field for seq
    //4、treeentryentity
    private boolean shouldSkip(IDataEntityProperty property, Map<String, Object> formViewCustomParam) {
        // Non-dynamic properties, primary-key properties, and properties named seq or
        // treeentryentity are always skipped.
        boolean result = !DynamicProperty.class.isInstance(property) ||
                PKFieldProp.class.isInstance(property) ||
                "seq".equals(property.getName()) ||
                "treeentryentity".equals(property.getName());
        if(result){
            return result;
        }
        // In base-data mode, flex properties are dropped and only base-data, multi-base-data,
        // entry and referenced-bill properties are kept; entries are kept so the base-data fields
        // inside them can still be reached.
        if(ifShowBaseDataProp(formViewCustomParam)){
            if(property instanceof FlexProp){//过滤掉辅助资料属性
                return true;
            }

            //除支持的基础资料字段外，其它字段全部剔除
            if((property instanceof BasedataProp) || (property instanceof MulBasedataProp) || (property instanceof EntryProp) || (property instanceof RefBillProp)){
                return result;
            }else{
                return true;
            }
        }
        return result;
    }

    /**
     * 属性名
     * @param displayName  是否显示名
     */
    private String getPropertyName(boolean displayName, boolean getSimpleId, boolean isJoinProp) {
        // Joins names or display names along the stack with dots. A null display name becomes
        // joinEntityName for the first segment inside a join, and an empty string otherwise. In
        // simple-id mode only the text after the last dot is returned, so "entryentity.material"
        // becomes "material".
        StringBuilder propertyNameBuffer = new StringBuilder();
        String propertyName;
        String strPropertyName;
        DynamicProperty property;

        int index = 0;

        for (Iterator<IDataEntityProperty> propertyIterator = propertyStack.iterator(); propertyIterator.hasNext(); index++) {
            // The cast holds because anything that failed shouldSkip, including every non-dynamic
            // property, is popped before this method is called.
            property = (DynamicProperty) propertyIterator.next();
            if (displayName) {
                LocaleString propertyLocaleDisplayName = property.getDisplayName();
                if (propertyLocaleDisplayName == null) {
                    if(isJoinProp && index == 0) {
                        propertyName = joinEntityName;
                    }else {
                        propertyName = "";
                    }
                } else {
                    propertyName = property.getDisplayName().toString();
                }

            } else {
                propertyName = property.getName();
            }

            propertyNameBuffer.append(propertyName);

            if (propertyIterator.hasNext()) {
                propertyNameBuffer.append('.');
            }

        }
        strPropertyName = propertyNameBuffer.toString();
        if (displayName == false && getSimpleId == true) {
            int lastIndex = strPropertyName.lastIndexOf('.');
            if (lastIndex != -1) {
                strPropertyName = strPropertyName.substring(lastIndex + 1, strPropertyName.length());
            }
        }
        return strPropertyName;
    }
}
