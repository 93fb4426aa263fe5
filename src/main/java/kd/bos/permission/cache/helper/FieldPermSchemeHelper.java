/*
 * Loads field permission schemes and their field entries from the business-data cache into
 * FieldPermScheme models, collects the users linked to schemes, builds scheme query filters and
 * lists for an entity, and fills a combo box with field-type class names. The filter builder calls
 * getFpsIdSetByFieldType, which runs getFieldPermSchemes with the field-type source, so both drop
 * field-type schemes whose control type the entity lacks. Both public combo builders delegate to
 * one private overload that walks domain model categories and element types. Nothing is kept
 * between calls except the logger.
 */
package kd.bos.permission.cache.helper;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.domainmodel.Category;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.enums.EnumsFpsFieldFrom;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.bos.permission.model.perm.UserFieldPermScheme;
import kd.bos.permission.model.perm.req.field.GetFieldPermSchemeF7Req;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class FieldPermSchemeHelper {
    private static Log log = LogFactory.getLog(FieldPermSchemeHelper.class);

    //获取所有相关的方案信息
    public static Map<Long, FieldPermScheme> getFpsMap(Set<Long> idSet) {
        // Null or empty input returns an empty mutable map without touching the cache.
        if (null == idSet || idSet.isEmpty()) {
            return new HashMap(1);
        }

        QFilter[] filters = {new QFilter("id", "in", idSet)};
        Map<Object, DynamicObject> fromCacheMap = BusinessDataServiceHelper.loadFromCache("perm_fieldscheme", filters);
        // When the cache finds none of the ids, the map is empty, so unknown ids get no null
        // entries here.
        if (null == fromCacheMap || fromCacheMap.isEmpty()) {
            return new HashMap(1);
        }

        Map<Long, FieldPermScheme> map = new HashMap(8);
        FieldPermScheme fieldPermScheme = null;
        Long mainId = null;
        List<FieldPerm> fieldPermList = null;
        FieldPerm fieldPerm = null;
        DynamicObjectCollection fieldperm_entry = null;
        String fieldName = null;
        // Looping over the requested ids rather than the cache result gives every requested id a
        // key once at least one was found.
        for (Long id : idSet) {
            DynamicObject value = fromCacheMap.get(id);
            if (null == value) {
                // An id missing from the cache maps to null, so containsKey alone does not prove
                // the scheme exists and callers must null-check values.
                map.put(id, null);
                continue;
            }

            fieldPermScheme = new FieldPermScheme();
            mainId = id;
            fieldPermScheme.setId(mainId);
            fieldPermScheme.setNumber(value.getString("number"));
            fieldPermScheme.setName(value.getString("name"));
            fieldPermScheme.setFieldFrom(value.getString("fieldfrom"));
            boolean sensitive = value.getBoolean("sensitive");
            // The boolean flag is stored as the string "1" or "0", the same encoding getFpsQfilter
            // compares against.
            fieldPermScheme.setSensitive((sensitive ? "1" : "0"));
            fieldPermScheme.setControlFieldType(value.getString("controlfieldtype"));
            fieldPermScheme.setControlMode(value.getString("controlmode"));
            fieldPermScheme.setEnable(value.getString("enable"));
            fieldPermScheme.setDesc(value.getString("desc"));
            fieldPermScheme.setSystem(value.getString("issystem"));
            String entityNumber = value.getString("ent_id");
            fieldPermScheme.setEntityNumber(entityNumber);
            fieldPermScheme.setAppId(value.getString("app_id"));
            fieldPermScheme.setCreatorid(value.getLong("creator_id"));
            fieldPermScheme.setCreateTime(value.getString("createtime"));
            fieldPermScheme.setModifierid(value.getLong("modifier_id"));
            fieldPermScheme.setModifytime(value.getString("modifytime"));

            fieldperm_entry = value.getDynamicObjectCollection("fieldperm_entry");
            // A scheme without entries is returned without calling setFieldPermList, so its list
            // is whatever FieldPermScheme starts with.
            if (null == fieldperm_entry || fieldperm_entry.isEmpty()) {
                map.put(id, fieldPermScheme);
                continue;
            }

            fieldPermList = new ArrayList(fieldperm_entry.size());
            for (DynamicObject fieldperm : fieldperm_entry) {
                fieldPerm = new FieldPerm();

                fieldName = fieldperm.getString("fieldperm_fieldnum");
                fieldPerm.setFieldName(fieldName);

                // The entry's row-condition column becomes the field's control mode.
                String controlMode = fieldperm.getString("fieldperm_rowcondition");
                fieldPerm.setControlMode(controlMode);

                fieldPermList.add(fieldPerm);
            }
            fieldPermScheme.setFieldPermList(fieldPermList);
            map.put(id, fieldPermScheme);
        }

        return map;
    }

    //根据方案ID范围，获取相关用户ID
    public static Set<Long> getUserIdSet(Set<Long> fpsIdSet) {
        if (null == fpsIdSet || fpsIdSet.isEmpty()) {
            return new HashSet(1);
        }

        final Set<Long> result = new HashSet(8);
        StringBuilder sb = new StringBuilder();

        // Ids are joined into text placed directly in both IN clauses, e.g. {10, 20} gives "10,20"
        // in set iteration order.
        List<String> fpsIdList = fpsIdSet.stream().map(String::valueOf).collect(Collectors.toList());
        String fpsIdStr = String.join(",", fpsIdList);

        sb.setLength(0);
        // Only roles that are enabled and linked to one of the schemes count; their members are
        // resolved afterwards through PermRoleHelper.
        sb.append("select distinct a.froleid ");
        sb.append(" from t_perm_rolefieldscheme a ");
        sb.append(" inner join t_perm_role b on a.froleid = b.fid and b.fenable ='1' ");
        sb.append(" where a.ffieldpermschemeid in (").append(fpsIdStr).append(")");

        Set<String> roleIdSet = (Set) DB.query(DBRoute.base, sb.toString(), null, new ResultSetHandler<Set<String>>() {
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> set = new HashSet(8);
                String froleid = null;
                while (rs.next()) {
                    froleid = rs.getString("froleid");
                    set.add(froleid);
                }
                return set;
            }
        });
        if (null != roleIdSet && !roleIdSet.isEmpty()) {
            Map<String, Set<Long>> roleUserIdSetMap = PermRoleHelper.getRoleUserIdSetMap(roleIdSet);
            Set<Long> userIdSetTmp = null;
            // Users of all roles are merged, and a user in several roles appears once because the
            // result is a set.
            for (Map.Entry<String, Set<Long>> roleUserIdSet : roleUserIdSetMap.entrySet()) {
                userIdSetTmp = roleUserIdSet.getValue();
                result.addAll(userIdSetTmp);
            }
        }

        // Users assigned a scheme directly are added to the same set, so the result is the union
        // of role-based and direct assignments.
        sb.setLength(0);
        sb.append("select distinct fuserid from t_perm_userfieldscheme where ffieldpermschemeid in (").append(fpsIdStr).append(")");
        DB.query(DBRoute.base, sb.toString(), null, new ResultSetHandler<Void>() {
            public Void handle(ResultSet rs) throws Exception {
                Long fuserid = null;
                while (rs.next()) {
                    fuserid = rs.getLong("fuserid");
                    result.add(fuserid);
                    fuserid = null;
                }
                return null;
            }
        });

        return result;
    }

    /**
     * An empty entNum returns an empty list. Otherwise the filters require the entity or an
     * admitted field-type scheme, the given sensitivity, enabled status and, optionally, exclusion
     * of ids.
     */
    public static List<QFilter> getFpsQfilter(String entNum,boolean sensitive,Set<String> excludeFpsIdSet){
        List<QFilter> qList = new ArrayList(10);
        if(StringUtils.isEmpty(entNum)){
            return qList;
        }

        QFilter q1 = new QFilter("ent","=",entNum);

        Set<Long> fpsIdSetByFieldType = getFpsIdSetByFieldType(entNum);
        if(null != fpsIdSetByFieldType && !fpsIdSetByFieldType.isEmpty()){
            QFilter q2 = new QFilter("id","in",fpsIdSetByFieldType);
            // Field-type schemes found for entNum are admitted by id whatever their ent value,
            // OR-ed with the entity match.
            qList.add(q1.or(q2));
        }else{
            qList.add(q1);
        }
        qList.add(new QFilter("sensitive","=",(sensitive ? "1" : "0")));
        qList.add(new QFilter("enable","=","1"));

        if(null != excludeFpsIdSet && !excludeFpsIdSet.isEmpty()){
            // Excluded ids arrive as strings and go through Long.valueOf, so a non-numeric id
            // throws NumberFormatException.
            Set<Long> collect = excludeFpsIdSet.stream().map(Long::valueOf).collect(Collectors.toSet());
            qList.add(new QFilter("id","not in",collect));
        }

        return qList;
    }

    /**
     * Returns the ids of field-type schemes that getFieldPermSchemes keeps for entNum, or an empty
     * set when there are none.
     */
    private static Set<Long> getFpsIdSetByFieldType(String entNum){
        if(kd.bos.dataentity.utils.StringUtils.isEmpty(entNum)){
            return new HashSet(1);
        }

        GetFieldPermSchemeF7Req req = new GetFieldPermSchemeF7Req(null,entNum,EnumsFpsFieldFrom.FIELD_TYPE.getType(),null);
        List<FieldPermScheme> list = getFieldPermSchemes(req);
        if(null != list && !list.isEmpty()){
            return list.stream().map(FieldPermScheme::getId).collect(Collectors.toSet());
        }

        return new HashSet(1);
    }

    /**
     * Reads enabled schemes of the requested source with names in the current language. For the
     * field source it also narrows by appId and entNum in SQL. For the field-type source it keeps
     * only rows whose control field type is a key of the entity's map from FormHelper.
     */
    public static List<FieldPermScheme> getFieldPermSchemes(GetFieldPermSchemeF7Req req){
        String entNum = req.getEntNum();
        String appId = req.getAppId();
        Set<Long> excludeSchemeIdSet = req.getExcludeSchemeIdSet();
        String fieldFrom = req.getFieldFrom();


        // An empty entNum returns before any metadata or database access.
        if (StringUtils.isEmpty(entNum)) {
            return new ArrayList(1);
        }

        /*统计valueControlFieldType，最后使用，剔除 字段是字段类型的 但类型不存在的。*/
        Map<String, Map<String, Set<String>>> entItemClassFieldMap = FormHelper.getEntityItemClassFieldMap(Sets.newHashSet(entNum));
        // With no map for the entity, the result is empty for every source, including the field
        // source, which never reads the map itself.
        if(null == entItemClassFieldMap || entItemClassFieldMap.isEmpty()){
            return new ArrayList(1);
        }
        Map<String, Set<String>> entityItemClassFieldMap = entItemClassFieldMap.get(entNum);
        if(null == entityItemClassFieldMap || entityItemClassFieldMap.isEmpty()){
            return new ArrayList(1);
        }

        List<Object> paramList = new ArrayList(8);
        StringBuilder sb = new StringBuilder();
        sb.append("select b.fid, b.fnumber, b.fname bName, b.fcontrolfieldtype, b.fcontrolmode, b.fappid, b.fentnum, b.ffieldfrom, b.fsensitive, b.fenable, b.fdesc, ");
        sb.append(" b.fcreatorid, b.fcreatetime, b.fmodifierid, b.fmodifytime, b.fissystem, ");
        sb.append(" c.fname cName ");
        sb.append(" from t_perm_fieldscheme b ");
        // The inner join leaves out schemes that have no row for the current locale, even though
        // bName stays as a fallback when the localized name is empty.
        sb.append(" inner join t_perm_fieldscheme_l c on c.fid = b.fid and c.flocaleid = ? ");
        paramList.add(RequestContext.get().getLang().name());
        sb.append(" where b.fenable ='1' and b.ffieldfrom =? ");
        paramList.add(fieldFrom);

        if(Objects.equals(EnumsFpsFieldFrom.FIELD.getType(),fieldFrom)){
            if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(appId)){
                sb.append(" and b.fappid = ? ");
                paramList.add(appId);
            }
            if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(entNum)){
                sb.append(" and b.fentnum = ? ");
                paramList.add(entNum);
            }
        }

        // Excluded ids are appended as text in the same way as the IN lists in getUserIdSet.
        if(null != excludeSchemeIdSet && !excludeSchemeIdSet.isEmpty()){
            List<String> excludeSchemeIdList = excludeSchemeIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String excludeSchemeIdStr = String.join(",",excludeSchemeIdList);
            sb.append(" and b.fid not in (").append(excludeSchemeIdStr).append(")");
        }

        List<FieldPermScheme> list = new ArrayList<>(10);
        // try-with-resources closes the DataSet even when row handling throws.
        try (DataSet ds = DB.queryDataSet("FieldPermSchemeHelper.getFieldPermSchemes", DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()]))) {
            FieldPermScheme one = null;
            Long fid = null;
            String bName = null;
            String cName = null;
            String fcontrolfieldtype = null;
            String fmodifytime;
            String fcreatetime;
            String fentnum;
            while (ds.hasNext()) {
                Row row = ds.next();

                fentnum = row.getString("fentnum");
                // A row tied to another entity is skipped; a row with an empty fentnum passes.
                // E.g. for entNum "a", fentnum "b" is skipped and "" is kept.
                if(StringUtils.isNotEmpty(fentnum) && !Objects.equals(entNum,fentnum)){
                    continue;
                }

                fcontrolfieldtype = row.getString("fcontrolfieldtype");

                // Built as UserFieldPermScheme but returned through the FieldPermScheme list.
                one = new UserFieldPermScheme();
                fid = row.getLong("fid");
                one.setId(fid);
                one.setNumber(row.getString("fnumber"));

                bName = row.getString("bName");
                cName = row.getString("cName");
                one.setName(StringUtils.isEmpty(cName) ? bName : cName);

                one.setFieldFrom(row.getString("ffieldfrom"));
                // The sensitive column is copied as its raw string here, while getFpsMap converts
                // a boolean to "1" or "0".
                one.setSensitive(row.getString("fsensitive"));
                one.setControlFieldType(fcontrolfieldtype);
                one.setControlMode(row.getString("fcontrolmode"));
                one.setEnable(row.getString("fenable"));
                one.setDesc(row.getString("fdesc"));
                one.setAppId(row.getString("fappid"));
                one.setEntityNumber(fentnum);
                one.setCreatorid(row.getLong("fcreatorid"));
                fcreatetime = row.getString("fcreatetime");
                one.setCreateTime(fcreatetime);
                one.setModifierid(row.getLong("fmodifierid"));
                fmodifytime = row.getString("fmodifytime");
                one.setModifytime(fmodifytime);
                one.setSystem(row.getString("fissystem"));

                // Any fieldFrom other than the field or field-type value still runs the query but
                // adds no rows.
                if(Objects.equals(EnumsFpsFieldFrom.FIELD.getType(),fieldFrom)){
                    list.add(one);
                }else if(Objects.equals(EnumsFpsFieldFrom.FIELD_TYPE.getType(),fieldFrom)){
                    try{
                        // A row whose control field type is empty or missing from the entity's map
                        // is skipped by this continue.
                        if(StringUtils.isEmpty(fcontrolfieldtype) || !entityItemClassFieldMap.containsKey(fcontrolfieldtype)){
                            continue;
                        }
                        list.add(one);
                    }catch (Exception e){
                        // An exception while checking a row is logged, that row is left out, and
                        // the loop goes on.
                        log.warn("FieldPermSchemeHelper.getFieldPermSchemes analyse fcontrolfieldtype error.",e);
                    }
                }
            }
        }

        return list;
    }


    /**
     * Restricts the combo to field types of entNum's own model type. An empty entNum or null combo
     * does nothing, and an entity with no runtime type is logged at debug level and skipped.
     */
    public static void buildControlFieldTypeComboEdit(String entNum,ComboEdit comboEdit){
        MainEntityType dataEntityType ;
        if(StringUtils.isEmpty(entNum) || null == comboEdit){
            return;
        }

        try {
            // 当业务对象找不到，直接跳过
            dataEntityType = EntityMetadataCache.getDataEntityType(entNum);
            if (dataEntityType == null) {
                log.debug("FieldPermSchemeHelper.buildControlFieldTypeComboEdit, entNum:{} Not Found ", entNum);
                return;
            }
        } catch (Exception e) {
            // Any exception from the metadata lookup becomes a KDBizException whose localized
            // message names entNum.
            throw new KDBizException(String.format(ResManager.loadKDString("该业务对象【%1$s】有运行时但没有设计时，请检查确认。", "FieldPermSchemeHelper_1", "bos-permission-cache", new Object[0]), entNum));
        }

        Map<String, String> entNumModelTypeMap = FormHelper.getEntNumModelTypeMap(Sets.newHashSet(entNum));
        // Without a model type for the entity, the combo is left unchanged.
        if(CollectionUtils.isEmpty(entNumModelTypeMap)){
            return;
        }
        String modelType = entNumModelTypeMap.get(entNum);
        if(StringUtils.isEmpty(modelType)){
            return;
        }

        buildControlFieldTypeComboEdit(comboEdit,Sets.newHashSet(modelType));
    }

    /**
     * Offers field types from every distinct model type FormHelper reports.
     */
    public static void buildControlFieldTypeComboEdit(ComboEdit comboEdit) {
        Set<String> distinctModelTypeSet = FormHelper.getDistinctModelTypeSet();
        buildControlFieldTypeComboEdit(comboEdit,distinctModelTypeSet);
    }

    private static void buildControlFieldTypeComboEdit(ComboEdit comboEdit,Set<String> modelTypeSet){
        // A null combo or an empty model-type set returns early and leaves the combo's items
        // untouched.
        if(null == comboEdit || null == modelTypeSet || modelTypeSet.isEmpty()){
            return;
        }

        List<ComboItem> comboItemList = new ArrayList(10);
        ComboItem comboItem = null;

        for (String modelType : modelTypeSet) {
            if(StringUtils.isEmpty(modelType)){
                continue;
            }
            // Each model type's categories hold the element types that become combo items.
            DomainModelType domainModelType = DomainModelType.getDomainModelType(modelType);
            List<Category> categories = domainModelType.getCategories();
            if(CollectionUtils.isEmpty(categories)){
                continue;
            }

            for(Category category : categories){
                List<ElementType> elementTypes = category.getElementTypes();
                if(null == elementTypes || elementTypes.isEmpty()){
                    continue;
                }

                for(ElementType elementType : elementTypes){
                    String className = elementType.getClassName();
                    LocaleString localeString = elementType.getName();

                    if(StringUtils.isEmpty(className) || null == localeString){
                        continue;
                    }

                    String name = localeString.getLocaleValue();
                    if(StringUtils.isEmpty(name)){
                        continue;
                    }

                    //过滤掉需隐藏的字段类型
                    if(PermHelperConst.HIDE_CONTROL_FIELDTYPE_SET.contains(className)){
                        continue;
                    }

                    //只保留kd.bos.metadata.entity下的字段类型
                    if(!className.startsWith("kd.bos.metadata.entity")){
                        continue;
                    }

                    comboItem = new ComboItem();
                    // The class name is both id and value, so the selected value is the class name
                    // itself.
                    comboItem.setId(className);
                    comboItem.setValue(className);
                    comboItem.setCaption(new LocaleString(name));
                    // An element type found under several model types or categories is added once
                    // per occurrence, since no de-duplication happens.
                    comboItemList.add(comboItem);
                }
            }
        }

        // The new list replaces earlier items and the combo is made optional, even when the list
        // is empty.
        comboEdit.setMustInput(false);
        comboEdit.setComboItems(comboItemList);
    }

}
