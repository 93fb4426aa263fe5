/*
 * Answers permission-module questions about forms and entities by querying the meta, permission
 * and basedata databases and the platform metadata caches: design entity ids to their master
 * (original) entity, form and entity numbers to titles and apps, field keys to display names, and
 * entity items grouped by class. Most map-returning lookups are single queries, while a chain of
 * in-memory DataSets (design entity to original entity, original entity to number and name, app
 * bindings) is joined to relate apps to original entities. Those DataSet builders share a
 * caller-supplied paraMap that carries the entNumNotInSet exclusion and may carry prebuilt
 * DataSets, which they copy instead of rebuilding. Caller-owned maps such as hasLoadMap and
 * perm_formEntityNumMap are filled across calls and act as caches, and several lookups log a
 * warning and return an empty or partial result instead of throwing.
 */
package kd.bos.permission.cache.helper;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 表单相关
 */
public class FormHelper {

    /**
     * Shared logger; the catch blocks below write warnings here before returning their fallback
     * value.
     */
    private static Log log = LogFactory.getLog(FormHelper.class);

    /**
     * Maps each design entity id to its master id, or to itself when fmasterid is empty, so ids
     * with a master resolve to that master and masters resolve to themselves. A null or empty set
     * adds no fid filter, so every row of t_meta_entitydesign is read. Example: rows (E1, M1) and
     * (M1, null) give {E1 -> M1, M1 -> M1}.
     */
    @SdkInternal
    public static Map<String /** extEntId */, String /** entId */> getExtEntIdAndOriEntIdMap(Set<String> entIdSet) {
        StringBuilder sql = new StringBuilder("select fid, fmasterid from t_meta_entitydesign where 1=1 ");
        List<Object> paramList = new ArrayList<>(10);
        if(null != entIdSet && !entIdSet.isEmpty()){
            // paramList is handed to wrapInParam and then passed to DB.query, so the in-list text
            // and the bound values are built together and must stay paired.
            String inStr = SqlUtil.wrapInParam(entIdSet, paramList);
            sql.append(" and fid in (").append(inStr).append(")");
        }
        return DB.query(DBRoute.meta, sql.toString(), paramList.toArray(new Object[0]), rs -> {
            Map<String, String> result = new HashMap<>(100);
            while (rs.next()){
                String id = rs.getString("fid");
                String masterid = rs.getString("fmasterid");
                // An empty master id marks a row with no master, so the id maps to itself and the
                // result always has the id as a key.
                if(StringUtils.isEmpty(masterid)){
                    result.put(id, id);
                    continue;
                }
                result.put(id, masterid);
            }
            return result;
        });
    }

    /**
     * Resolves entity ids to the number of their master entity in two queries: an unfiltered id ->
     * master id pass, then master id -> fnumber for the distinct masters. Ids whose master has no
     * number are dropped. Example: {E1 -> M1, M1 -> M1} with M1 numbered 'bill' yields {E1 ->
     * 'bill', M1 -> 'bill'}.
     */
    @SdkInternal
    public static Map<String /** extEntId */, String /** oriEntNum */ > getExtEntIdAndOriEntNumMap(){
        // The empty set leaves the first query without a filter, so every design entity id takes
        // part.
        Map<String /** extEntId */, String /** oriEntId */> extEntIdAndOriEntIdMap = FormHelper.getExtEntIdAndOriEntIdMap(new HashSet<>(1));
        if(null == extEntIdAndOriEntIdMap || extEntIdAndOriEntIdMap.isEmpty()){
            return new HashMap<>(1);
        }
        // Collecting the values into a set removes repeated masters before they become IN
        // parameters of the second query.
        Set<String> oriEntIdSet = extEntIdAndOriEntIdMap.values().stream().collect(Collectors.toSet());
        if(null == oriEntIdSet || oriEntIdSet.isEmpty()){
            return new HashMap<>(1);
        }
        Map<String /** extEntId */, String /** oriEntNum */ > entIdNumMap = getEntIdNumMap(oriEntIdSet);
        Map<String /** extEntId */, String /** oriEntNum */ > map = new HashMap<>(8);
        for (Map.Entry<String, String> extEntIdAndOriEntId : extEntIdAndOriEntIdMap.entrySet()) {
            String entId = extEntIdAndOriEntId.getKey();
            String oriEntId = extEntIdAndOriEntId.getValue();
            // Keys of entIdNumMap are master ids, so the lookup uses the value side of the first
            // map.
            String oriEntNum = entIdNumMap.get(oriEntId);
            // A master whose number is missing or empty leaves its ids out of the result instead
            // of mapping them to an empty string.
            if(StringUtils.isEmpty(oriEntNum)){
                continue;
            }
            map.put(entId, oriEntNum);
        }
        return map;
    }

    /**
     * Reads fid -> fnumber from t_meta_entitydesign, limited to entIdSet when it is non-empty; a
     * null or empty set returns every entity.
     */
    @SdkInternal
    private static Map<String /** id */, String /** number */> getEntIdNumMap(Set<String> entIdSet){
        StringBuilder sql = new StringBuilder("select fid, fnumber from t_meta_entitydesign where 1=1 ");
        List<Object> paramList = new ArrayList<>(10);
        if(null != entIdSet && !entIdSet.isEmpty()){
            String inStr = SqlUtil.wrapInParam(entIdSet, paramList);
            sql.append(" and fid in (").append(inStr).append(")");
        }
        return DB.query(DBRoute.meta, sql.toString(), paramList.toArray(new Object[0]), rs -> {
            Map<String, String> result = new HashMap<>(100);
            while (rs.next()){
                String id = rs.getString("fid");
                String fnumber = rs.getString("fnumber");
                result.put(id, fnumber);
            }
            return result;
        });
    }

    /**
     * Collects an entity's field properties in the shape getFiledName reads: 'allFields' holds the
     * main type's fields and, for a QueryEntityType, 'subEntFieldsInfo' maps each joined entity
     * name to that entity's fields. Any exception, including an unknown entity, is logged and
     * yields an empty map, as does an entity with neither fields nor joins.
     */
    @SdkInternal
    public static Map<String, Object> getAllFields(String entityIdentity) {
        try {
            Map<String, Object> resultMap = new HashMap<>(2);
            MainEntityType met = EntityMetadataCache.getDataEntityType(entityIdentity);
            Map<String, IDataEntityProperty> allFields = met.getAllFields();
            Map<String, Map<String, IDataEntityProperty>> subEntFieldsInfo = new HashMap<>();
            // Only query entities expose joined entity types; for other types subEntFieldsInfo
            // stays empty but is still stored.
            if (met instanceof QueryEntityType) {
                QueryEntityType qet = (QueryEntityType) met;
                List<MainEntityType> subEntTypeList = qet.getAllJoinEntityType();
                for (MainEntityType subMet : subEntTypeList){
                    String subEntNum = subMet.getName();
                    Map<String, IDataEntityProperty> allSubEntFields = subMet.getAllFields();
                    subEntFieldsInfo.put(subEntNum, allSubEntFields);
                }
            }
            // The early return leaves out both keys, which getFiledName reads as a null
            // 'allFields' and answers with an empty string.
            if(CollectionUtils.isEmpty(allFields) && CollectionUtils.isEmpty(subEntFieldsInfo)){
                return new HashMap<>(1);
            }
            resultMap.put("allFields", allFields);
            resultMap.put("subEntFieldsInfo", subEntFieldsInfo);
            return resultMap;
        }catch (Exception e){
            log.warn("FormHelper.getAllFields error, entityIdentity:{}", entityIdentity, e);
            return new HashMap<>(1);
        }
    }

    /**
     * Returns a field's localized display name from a map built by getAllFields. A key found
     * directly in 'allFields' wins; otherwise a dotted key such as 'joinEnt.amount' is split and
     * 'amount' is looked up among the fields of joined entity 'joinEnt'. Each miss returns an
     * empty string, and segments after the second are ignored.
     */
    @SdkInternal
    public static String getFiledName(String propKey, Map<String, Object> allFieldsMap){
        Map<String, IDataEntityProperty> allFields = (Map<String, IDataEntityProperty>) allFieldsMap.get("allFields");
        Map<String, Map<String, IDataEntityProperty>> subEntFieldsInfo = (Map<String, Map<String, IDataEntityProperty>>) allFieldsMap.get("subEntFieldsInfo");
        String bdPropName = "";
        if(allFields == null){
            return bdPropName;
        }
        IDataEntityProperty idep = allFields.get(propKey);
        if(idep != null){
            bdPropName = idep.getDisplayName().getLocaleValue();
            return bdPropName;
        }
        // The dot is escaped because split takes a regular expression; a key without a dot gives
        // one segment and falls through to the empty result.
        String[] propKeys = propKey.split("\\.");
        if(propKeys != null && propKeys.length >= 2){
            // getAllFields puts both keys together, so for its maps subEntFieldsInfo is non-null
            // whenever allFields passed the null check above.
            Map<String, IDataEntityProperty> subEntFieldInfo = subEntFieldsInfo.get(propKeys[0]);
            if(subEntFieldInfo == null){
                return bdPropName;
            }
            IDataEntityProperty subFieldIdep = subEntFieldInfo.get(propKeys[1]);
            if(subFieldIdep == null){
                return bdPropName;
            }
            return subFieldIdep.getDisplayName().getLocaleValue();
        }
        return bdPropName;
    }

    /**
     * Memoizes getAllFields per entity in the caller's hasLoadMap, then resolves the display name.
     * An empty stored map counts as not loaded, so an entity whose load failed or had no fields is
     * queried again on each call.
     */
    @SdkInternal
    public static String getEntityFieldName(Map<String, Map<String, Object>> hasLoadMap, String entityIdentity, String fieldName) {
        Map<String, Object> allFieldsMap = hasLoadMap.get(entityIdentity);
        if(CollectionUtils.isEmpty(allFieldsMap)){
            allFieldsMap = FormHelper.getAllFields(entityIdentity);
            hasLoadMap.put(entityIdentity, allFieldsMap);
        }
        return FormHelper.getFiledName(fieldName, allFieldsMap);
    }

    /**
     * 获取所有实体的标题(设计时)
     * @param langStr 本地化
     * @return 实体编码 - 实体标题
     */
    public static Map<String, String> getAllEntityNameMap(String langStr) {
        // Rows come from getEntityDataSet with an empty paraMap, so no entity number is excluded
        // and its helper DataSets are built fresh; the names inside them follow the request
        // context's language.
        Map<String, String> map = new HashMap<>(256);
        Map<String, Object> paraMap = new HashMap<>(8);
        try(DataSet entDataSet = getEntityDataSet(paraMap)){
            while(entDataSet.hasNext()){
                Row row = entDataSet.next();
                String oriEntNum = row.getString("oriEntNum");
                String entName = row.getString("entName");
                // An empty title falls back to the entity number, and a later row with the same
                // number replaces the earlier entry.
                map.put(oriEntNum, StringUtils.isEmpty(entName) ? oriEntNum : entName);
            }
        }
        return map;
    }

    /**
     * 获取指定表单对应实体的标题, 列表为空时获取所有实体的标题
     * @param langStr 本地化
     * @return 实体Id - 实体标题
     */
    @SdkInternal
    public static Map<String, String> getEntityNameMap(List<String> entityNumList, String langStr) {
        // A null or empty list delegates to the all-entities path keyed by entity number, while
        // the filtered path below keys by the fid of t_meta_mainentityinfo_l.
        if(CollectionUtils.isEmpty(entityNumList)){
            return getAllEntityNameMap(langStr);
        }
        // The form numbers are bound first and langStr last, matching the order of placeholders in
        // the SQL: the IN list precedes the '?' of the locale clause.
        List<Object> paramList = new ArrayList<>(10);
        String inStr = SqlUtil.wrapInParam(new HashSet<>(entityNumList), paramList);
        paramList.add(langStr);
        StringBuilder sb = new StringBuilder();
        // Joins form design to main entity info by design entity id, then to its localized names,
        // keeping only the zh_CN rows and the requested locale's rows.
        sb.append("select distinct a.fid, a.fname, a.flocaleid ");
        sb.append(" from t_meta_formdesign c ");
        sb.append(" inner join t_meta_mainentityinfo b on c.fentityid  = b.fdentityid ");
        sb.append(" inner join t_meta_mainentityinfo_l a on a.fid  = b.fid ");
        sb.append(" where c.fnumber in (").append(inStr).append(")");
        sb.append(" and a.flocaleid in('zh_CN', ?)");
        int size = entityNumList.size();
        List<Object[] /** fid - flocaleid - fname */ > list = new ArrayList<>(size);
        DB.query(DBRoute.meta, sb.toString(), paramList.toArray(new Object[0]), new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                Object[] objArr = null;
                String fid = null;
                String flocaleid = null;
                String fname = null;
                while (rs.next()){
                    fid = rs.getString("fid");
                    flocaleid = rs.getString("flocaleid");
                    fname = rs.getString("fname");
                    objArr = new Object[]{fid, flocaleid, fname};
                    list.add(objArr);
                }
                return null;
            }});

        // Collectors.toMap throws IllegalStateException on a repeated key, so these two lines rely
        // on the query yielding one row per fid and locale; when langStr is zh_CN both maps hold
        // the same entries.
        Map<String /** fid */, String /** fname */ > zhCNMap = list.stream().filter(x -> "zh_CN".equals(x[1])).collect(Collectors.toMap(x -> (String)x[0], x -> (String) x[2]));
        Map<String /** fid */ , String /** fname */> langMap = list.stream().filter(x -> langStr.equals(x[1])).collect(Collectors.toMap(x -> (String)x[0], x -> (String) x[2]));
        Map<String, String> map = new HashMap<>(list.size());
        // Name choice per fid is the requested locale, then zh_CN, then the literal 'noName'.
        // Example: fid F with rows (zh_CN, 'Order') and (en_US, '') under langStr en_US gets
        // 'Order', because the en_US name is empty.
        for(Object[] obj : list){
            String fid = (String) obj[0];
            String str = map.get(fid);
            // Only the first row of each fid computes the name; later rows of the same fid find it
            // already set and are skipped.
            if(StringUtils.isEmpty(str)){
                String langName = langMap.get(fid);
                if(StringUtils.isNotEmpty(langName)){
                    map.put(fid, langName);
                    continue;
                }
                String zhName = zhCNMap.get(fid);
                if(StringUtils.isNotEmpty(zhName)){
                    map.put(fid, zhName);
                    continue;
                }
                map.put(fid, "noName");
            }
        }
        return map;
    }

    /**
     * Builds a field id -> field name map from ChoiceFieldPageCustomQuery.parseProperty applied to
     * the main entity type. A metadata lookup failure and a parse failure are logged separately
     * and both return an empty map; a repeated field id keeps the last name.
     */
    @SdkInternal
    public static Map<String, Object> getAllFieldsMultiEnt(String entityIdentity) {

        MainEntityType met;
        try {
            met = EntityMetadataCache.getDataEntityType(entityIdentity);
        }catch (Exception e){
            log.warn("FormHelper.getEntityFieldNameMultiEnt error, meta info maybe exception");
            return new HashMap<>(1);
        }
        try {
            List<Map<String /** field_id */ , String /** field_name */ >> fieldInfoList = new ChoiceFieldPageCustomQuery().parseProperty(met);
            Map<String, Object> resultMap = new HashMap<>(fieldInfoList.size());
            for(Map<String /** field_id */ , String /** field_name */ > map : fieldInfoList){
                resultMap.put(map.get("field_id"), map.get("field_name"));
            }
            return resultMap;
        }catch (Exception e){
            log.warn("FormHelper.getAllFieldsMultiEnt error, entityIdentity:{}", entityIdentity, e);
            return new HashMap<>(1);
        }
    }

    /**
     * Same memoizing pattern as getEntityFieldName but over getAllFieldsMultiEnt. String.valueOf
     * turns a missing field id into the text 'null' rather than null or an empty string.
     */
    @SdkInternal
    public static String getEntityFieldNameMultiEnt(Map<String, Map<String, Object>> hasLoadMap, String entityIdentity, String fieldId) {
        Map<String, Object> allFieldsMap = hasLoadMap.get(entityIdentity);
        if(CollectionUtils.isEmpty(allFieldsMap)){
            allFieldsMap = FormHelper.getAllFieldsMultiEnt(entityIdentity);
            hasLoadMap.put(entityIdentity, allFieldsMap);
        }
        return String.valueOf(allFieldsMap.get(fieldId));
    }

    /**
     * Returns the localized name of the cached bos_entityobject_cache record whose primary key is
     * formIdentity, a localized placeholder for an empty identity or a missing record, and an
     * empty string when loading throws.
     */
    @SdkInternal
    public static String getFormName(String formIdentity) {
		try {
			if (StringUtils.isEmpty(formIdentity)) {
				return ResManager.loadKDString("空表单", "FormHelper_0", "bos-permission-cache", new Object[0]);
			}
			DynamicObject form = BusinessDataServiceHelper.loadSingleFromCache(formIdentity,
					"bos_entityobject_cache", "id,name");
			if (null == form) {
				return ResManager.loadKDString("表单名不存在", "FormHelper_1", "bos-permission-cache", new Object[0]);
			}
			return form.getLocaleString("name").getLocaleValue();
		} catch (Exception e) {
			log.warn("FormHelper.getFormName, 获取表单名 异常!", e);
		}
		return "";
    }

    /**
     * Converts primary-key values to Long when the entity's primary key is a LongProp and returns
     * the set unchanged for any other key type. Each value goes through String.valueOf then
     * Long.valueOf, so '1001' and 1001 both become 1001L and collapse into one element; a
     * non-numeric value throws, which is logged and the original set is returned.
     */
    @SdkInternal
    public static Object getEntPriKeyV(String entityNum, Set<Object> priKeyVSet) {
        try {
            MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
            ISimpleProperty primaryKey = met.getPrimaryKey();
            if(!(primaryKey instanceof LongProp)){
                /**
                 * 主键非Long类型时原样返回
                 */
                return priKeyVSet;
            }
            return priKeyVSet.stream().map(x -> Long.valueOf(String.valueOf(x))).collect(Collectors.toSet());
        }catch (Exception e){
            log.warn("FormHelper.getEntPriKeyV, 获取某个表单主键类型对应的值, 异常!", e);
        }
        return priKeyVSet;
    }
    /**
     * True only when the field key resolves on the entity to a BasedataProp; an unknown key makes
     * findProperty return something that is not a BasedataProp, and any exception while loading
     * metadata is logged, both giving false.
     */
    @SdkInternal
    public static boolean isBaseData(String entityNum, String fieldkey) {
        try {
            MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
            IDataEntityProperty grpreffieldProp = met.findProperty(fieldkey);
            if(!(grpreffieldProp instanceof BasedataProp)){
                return false;
            }
            return true;
        }catch (Exception e){
            log.warn("FormHelper.isBaseData, 获取某个表单主键类型对应的值, 异常!", e);
        }
        return false;
    }

    /**
     * Prefixes a field key with its entry name when the field lives on an entry, so field 'qty' on
     * entry 'billentry' becomes 'billentry.qty'; header fields come back unchanged. Nothing is
     * caught here, so metadata errors reach the caller.
     */
    @SdkInternal
    public static String getFLFieldKey(String entityNum, String fieldFlag){
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
        IDataEntityProperty grpreffieldProp = met.findProperty(fieldFlag);
        IDataEntityType parent = grpreffieldProp.getParent();
        if(parent instanceof EntryType){
            fieldFlag = parent.getName() + "." + fieldFlag;
        }
        return fieldFlag;
    }

    /**
     * 获取所有实体与其应用ID列表的映射(实体与应用是多对多的关系)
     * @return entId - appIdList
     */
    @SdkInternal
    public static Map<String, Set<String>> getEntAppMap() {
        // Builds entity id -> set of app ids for entities that have a function-permission row.
        // Candidate (app, entity) pairs come from design bindings in t_meta_bizunitrelform and
        // published bindings in t_perm_bizobjapp; pairs whose app is an all-user app or one of its
        // extensions are kept only when t_perm_alluserappent backs them. The prefix only labels
        // the DataSet queries below.
        String algoKeyPrefix = PermItemHelper.class.getName() + ".getEntAppMap.";
        /**
         * 包含原生应用的同时也包含扩展应用
         */
        List<String> allUserAppIds = PermCommonUtil.getAllUserAppIds();
        // The all-user app list is widened with extension apps, so their bindings are filtered the
        // same way as the apps they extend.
        List<String> allUserAppAndExtIds = PermCommonUtil.getExtAppByAppId(allUserAppIds);
        // The resulting in-expression is spliced as text into the DataSet filter strings below
        // rather than bound as parameters.
        String allUserAppIdSqlStr = PermCommonUtil.getInSqlExprByStrParam(allUserAppAndExtIds);
        Map<String, Set<String>> map = new HashMap<>(8);

        // Design bindings are split into all-user-app rows and the rest; copy() lets the same rows
        // feed both filters. The nested try blocks close every intermediate DataSet when the
        // method returns, after the map is filled.
        try (DataSet appIdEntIdDS = DB.queryDataSet(PermItemHelper.class.getName(), DBRoute.meta, "SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform")){
            try (DataSet appIdEntIdOnlyAllUserAppDS = appIdEntIdDS.copy().filter("burf_appid in (" + allUserAppIdSqlStr + ")")){
                try (DataSet appIdEntIdNoAllUserAppDS = appIdEntIdDS.filter("burf_appid not in ( " + allUserAppIdSqlStr + ")")){

                    // Published bindings are split the same way; they carry entity numbers, which
                    // are converted to ids further down.
                    try (DataSet entNumPublishAppIdDS = DB.queryDataSet(algoKeyPrefix + "bizObjAppDS", DBRoute.permission, "SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp")){
                        try (DataSet entNumPubAppIdOnlyAllUserAppDS = entNumPublishAppIdDS.copy().filter("entapp_appid in (" + allUserAppIdSqlStr + ")")){
                            try (DataSet entNumPubAppIdNoAllUserAppDS = entNumPublishAppIdDS.filter("entapp_appid not in (" + allUserAppIdSqlStr + ")")){
                                // All-user app entity lists name entities by number, so they are
                                // joined to t_meta_entitydesign to get ids; entityDesignDS is
                                // copied for each join except the last at the published
                                // non-all-user join, which reads it directly.
                                try (DataSet allUserAppIdEntNumDS = DB.queryDataSet(algoKeyPrefix + "allUserAppEntDS", DBRoute.permission, "SELECT fappid entapp_appid, fentitynum entapp_entnum FROM t_perm_alluserappent")){
                                    try (DataSet entityDesignDS = DB.queryDataSet(algoKeyPrefix + "entityDesignDS", DBRoute.meta, "select fid ent_id, fnumber ent_num from t_meta_entitydesign ")){
                                        try (DataSet allUserAppIdEntIdDS = allUserAppIdEntNumDS.join(entityDesignDS.copy())
                                                .on("entapp_entnum", "ent_num")
                                                .select(new String[]{"entapp_appid", "ent_id"})
                                                .finish()){
                                            // Design bindings of all-user apps survive only when
                                            // the form id is an entity listed for some all-user
                                            // app; this join matches on entity id alone and keeps
                                            // the binding's own app id.
                                            try (DataSet appIdEntIdOnlyAllUserAppJoinDS = appIdEntIdOnlyAllUserAppDS.join(allUserAppIdEntIdDS.copy())
                                                    .on("burf_formid", "ent_id")
                                                    .select(new String[]{"burf_appid", "ent_id"})
                                                    .finish()){
                                                // Published all-user-app bindings get their entity
                                                // numbers replaced by design entity ids.
                                                try (DataSet entIdPubAppIdOnlyAllUserAppDS = entNumPubAppIdOnlyAllUserAppDS.join(entityDesignDS.copy())
                                                        .on("entapp_entnum", "ent_num")
                                                        .select(new String[]{"entapp_appid", "ent_id"})
                                                        .finish()){
                                                    // Published bindings of other apps also switch from
                                                    // entity number to entity id; they need no further
                                                    // check.
                                                    try (DataSet entIdPubAppIdNoAllUserAppDS = entNumPubAppIdNoAllUserAppDS.join(entityDesignDS)
                                                            .on("entapp_entnum", "ent_num")
                                                            .select(new String[]{"entapp_appid", "ent_id"})
                                                            .finish()){
                                                        // Published all-user-app bindings survive only when
                                                        // the same app and entity pair appears in
                                                        // t_perm_alluserappent, since the join matches on
                                                        // both columns.
                                                        try (DataSet entIdPubAppIdOnlyAllUserAppJoinDS = entIdPubAppIdOnlyAllUserAppDS.join(allUserAppIdEntIdDS)
                                                                .on("ent_id", "ent_id").on("entapp_appid", "entapp_appid")
                                                                .select(new String[]{"entapp_appid", "ent_id"})
                                                                .finish()){
                                                            // The union is read below through the first source's
                                                            // names burf_appid and burf_formid, so each source
                                                            // must list app id then entity id in that order.
                                                            try (DataSet appEntDS = appIdEntIdNoAllUserAppDS.union(entIdPubAppIdNoAllUserAppDS).union(appIdEntIdOnlyAllUserAppJoinDS).union(entIdPubAppIdOnlyAllUserAppJoinDS)){
                                                                // distinct reduces function-permission rows to one
                                                                // per entity type id.
                                                                try (DataSet funcPermDS = DB.queryDataSet(algoKeyPrefix + "funcPermDS", DBRoute.permission, "select distinct funcperm.FDENTITYTYPEID funcperm_entid from t_perm_functionperm funcperm ")){
                                                                    // The inner join keeps only entities with function
                                                                    // permissions. Example: bindings (A1, E1) and (A2,
                                                                    // E1) with E1 in t_perm_functionperm give E1 -> {A1,
                                                                    // A2}; an entity absent from that table never
                                                                    // appears in the map.
                                                                    try (DataSet dataSet = appEntDS.join(funcPermDS)
                                                                            .on("burf_formid", "funcperm_entid")
                                                                            .select(new String[]{"burf_appid"}, new String[]{"funcperm_entid"})
                                                                            .finish()){
                                                                        while (dataSet.hasNext()){
                                                                            Row row = dataSet.next();
                                                                            String appId = row.getString("burf_appid");
                                                                            String entId = row.getString("funcperm_entid");
                                                                            // Grouping into a set collapses a pair that reaches
                                                                            // the union from more than one source.
                                                                            map.computeIfAbsent(entId, (k) -> new HashSet<>(8)).add(appId);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * 获取单据信息(设计时与运行时), 不包括扩展单据
     * @return 返回以实体Id作为Key的Map(entId - {name: '', number: '', id: '', modeltype: ''})
     */
    @SdkInternal
    public static Map<String, Map<String, Object>> getEntDesignInfo(Map<String, Object> paraMap) {
        // Reads the rows of getEntityDataSet with the caller's paraMap, so its entNumNotInSet and
        // any prebuilt DataSets apply. Those rows carry master entity ids, so extension entities
        // are folded onto their master and the info map is keyed by that id.
        Map<String, Map<String, Object>> map = new HashMap<>(256);
        Map<String, Object> infoMap = null;
        try(DataSet entDataSet = getEntityDataSet(paraMap)){
            while(entDataSet.hasNext()){
                Row row = entDataSet.next();
                String oriEntId = row.getString("oriEntId");
                String oriEntNum = row.getString("oriEntNum");
                String entName = row.getString("entName");
                String modeltype = row.getString("modeltype");
                infoMap = new HashMap<>();
                infoMap.put("id", oriEntId);
                infoMap.put("number", oriEntNum);
                // An empty name falls back to the number, matching getAllEntityNameMap.
                infoMap.put("name", StringUtils.isEmpty(entName) ? oriEntNum : entName);
                infoMap.put("modeltype", modeltype);
                map.put(oriEntId, infoMap);
            }
        }
        return map;
    }

    /**
     * getEntDesignInfo
     * 只是返回设置以实体编码作为Key的map(oriEntNum - {name: '', number: '', id: '', modeltype: ''})
     * eg: {"testb": {"name": "PC类控件", "number": "testb", "id":"1233xx" "modeltype": "" }, "testc": {...}, "testd": {...}}
     * @return 返回以实体编码作为Key的Map(oriEntNum - {name: '', number: '', id: '', modeltype: ''})
     */
    @SdkInternal
    public static Map<String, Map<String, Object>> getEntDesignInfoWithNumKey(Map<String, Object> paraMap) {
        // Same rows as getEntDesignInfo, keyed by the master entity's number instead of its id; a
        // later row with the same number replaces the earlier one.
        Map<String, Map<String, Object>> map = new HashMap<>(256);
        Map<String, Object> infoMap = null;
        try (DataSet entDataSet = getEntityDataSet(paraMap)) {
            while(entDataSet.hasNext()){
                Row row = entDataSet.next();
                String oriEntId = row.getString("oriEntId");
                String oriEntNum = row.getString("oriEntNum");
                String entName = row.getString("entName");
                String modeltype = row.getString("modeltype");
                infoMap = new HashMap<>();
                infoMap.put("id", oriEntId);
                infoMap.put("number", oriEntNum);
                infoMap.put("name", StringUtils.isEmpty(entName) ? oriEntNum : entName);
                infoMap.put("modeltype", modeltype);
                map.put(oriEntNum, infoMap);
            }
        }
        return map;
    }

    /**
     * @deprecated
     * 请使用getAppIdByFormNum(Map), 传入entityNumList和extAppOrgnlAppMap
     * Map paraMap = new HashMap(); paraMap.put("entityNumList", entityNumList); paraMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
     * @param entityNumList 表单编码集合
     * @return 实体编码与应用ID的Map
     */
    @Deprecated
    public static Map<String, String> getAppIdByFormNum(List<String> entityNumList){
        // Wraps the list into the paraMap form, adding AppHelper.getExtAppAndOrgnlAppRel's result
        // for an empty set, then delegates to the map-based overload.
        Map<String, Object> paraMap = new HashMap<>(8);
        paraMap.put("entityNumList", entityNumList);
        Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
        paraMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
        return getAppIdByFormNum(paraMap);
    }

    /**
     * 根据表单编码查询对应的应用ID
     * Map paraMap = new HashMap(); paraMap.put("entityNumList", entityNumList); paraMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
     * @param paraMap 参数(entityNumList: 表单编码集合, extAppOrgnlAppMap: 扩展应用与原生应用的映射, perm_formEntityNumMap: 表单编码与实体编码的映射)
     * @return 实体编码与应用ID的Map
     */
    public static Map<String, String> getAppIdByFormNum(Map<String, Object> paraMap){
        // Resolves each form number to an entity number and then to the owning app's id. Form ->
        // entity comes first from the caller's perm_formEntityNumMap, and only numbers missing
        // from it are looked up via getFormEntNumMap; a form without an entity counts as its own
        // entity number. App numbers from EntityMetadataCache become ids through AppMetadataCache,
        // remaining entities go to getAppIdByFormNumPri, and any exception is logged, returning
        // the map built so far.
        long start = System.currentTimeMillis();
        Map<String, String> resultMap = new HashMap<>(8);
        try {
            if(null == paraMap){
                paraMap = new HashMap<>(8);
            }
            Object formNumListObj = paraMap.get("entityNumList");
            if(null == formNumListObj){
                return resultMap;
            }
            List<String> formNumList = (List<String>) formNumListObj;
            if(null == formNumList || formNumList.isEmpty()){
                return resultMap;
            }
            // Duplicates are removed while keeping input order, so each position in entityNumbers
            // corresponds to one distinct form.
            formNumList = new ArrayList<>(new LinkedHashSet<>(formNumList));
            // The caller's perm_formEntityNumMap is written to below, so passing the same map to
            // later calls reuses earlier lookups; when absent, a throwaway empty map is used.
            Map<String, String> perm_formEntityNumMap = null == paraMap.get("perm_formEntityNumMap") ? new HashMap<>(0) : (Map<String, String>) paraMap.get("perm_formEntityNumMap");
            Map<String, String> formEntNumMap = new HashMap<>(0);
            Set<String> formNumSet = new HashSet<>(formNumList);
            // Sets.difference is a view of the form numbers not yet keys of perm_formEntityNumMap;
            // only those reach the bos_formmeta query.
            Sets.SetView<String> difference = Sets.difference(formNumSet, perm_formEntityNumMap.keySet());
            if(null != difference && !difference.isEmpty()) {
                /**
                 * 查询获得表单对应的原生实体信息
                 */
                formEntNumMap = getFormEntNumMap(difference);
            }

            /**
             * 表单对应的原生实体信息 + 表单编码与实体编码一致的实体信息
             */
            String[] entityNumbers = new String[formNumList.size()];
            String formId = null;
            String entityTypeId = null;
            // Example: form 'f1' found in perm_formEntityNumMap as 'e1' uses 'e1'; form 'f2' with
            // no mapping anywhere has null stored for it and uses 'f2' itself. A stored null keeps
            // 'f2' out of the query on later calls while still resolving it to 'f2'.
            for(int i =0; i<formNumList.size(); i++){
                formId = formNumList.get(i);
                entityTypeId = perm_formEntityNumMap.get(formId);
                if(null == entityTypeId){
                    entityTypeId = formEntNumMap.get(formId);
                    perm_formEntityNumMap.put(formId, entityTypeId);
                }
                entityNumbers[i] = StringUtils.isEmpty(entityTypeId) ? formId : entityTypeId;
            }

            /**
             * 获取实体对应的应用编码
             */
            String[] bizAppNumbers = EntityMetadataCache.getBizAppNumbers(entityNumbers);

            // Debug-only timing of the steps so far together with the app numbers returned.
            log.debug("\n{}-耗时，{}ms, bizAppNumbers:{}", new Object[]{"getAppIdByFormNum_bizAppNumbers_info", System.currentTimeMillis() - start, Arrays.toString(bizAppNumbers)});

            /**
             *  应用编码与应用信息的Map
             */
            Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();
            Set<String> needMoreQueryEntNumSet = new HashSet<>(8);
            // bizAppNumbers is read by the same index as entityNumbers, so getBizAppNumbers must
            // return one entry per input in input order. Example: entity 'e1' with app number 'a1'
            // whose AppInfo id is 'ID1' gives e1 -> ID1; if 'a1' is empty, unknown or has no id,
            // 'e1' goes to the direct query.
            for(int i =0; i<entityNumbers.length; i++){
                String entNum = entityNumbers[i];
                String appNumber = bizAppNumbers[i];
                if(StringUtils.isNotEmpty(appNumber) &&
                        null != allAppInfo.get(appNumber) &&
                        StringUtils.isNotEmpty(allAppInfo.get(appNumber).getId())){
                    /**
                     * 实体编码与应用ID映射
                     */
                    resultMap.put(entNum, allAppInfo.get(appNumber).getId());
                }else{
                    /**
                     * 未取到应用信息的实体
                     */
                    needMoreQueryEntNumSet.add(entNum);
                }
            }
            /**
             * 如果临时找不到的数据, 需要从数据库直接去查询
             */
            if(null == needMoreQueryEntNumSet || needMoreQueryEntNumSet.isEmpty()){
                return resultMap;
            }
            // The unresolved set is handed over through the caller's paraMap, which keeps the
            // entry after this call.
            paraMap.put("needMoreQueryEntNumSet", needMoreQueryEntNumSet);
            Map<String, String> elseMap = getAppIdByFormNumPri(paraMap);
            // Keys from the direct query are the fid values read there, so they add to resultMap
            // under the same entity numbers that were unresolved.
            resultMap.putAll(elseMap);
            return resultMap;
        }catch (Exception e){
            log.warn("FormHelper.getAppIdByFormNum error", e);
            return resultMap;
        }
    }

    /**
     * 通用方法无法获取到应用信息的实体, 直接从数据库里查询
     * @param paraMap 参数(needMoreQueryEntNumSet: 实体Id集合, extAppOrgnlAppMap: 扩展应用与原生应用的映射)
     * @return key: 实体ID - value: 原生应用Id
     */
    @SdkInternal
    public static Map<String, String> getAppIdByFormNumPri(Map<String, Object> paraMap){
        // Looks up fbizappid in t_meta_mainentityinfo, whose fid is matched here against entity
        // numbers. The app found is then mapped to its original app. Any exception is logged and
        // returns the rows read so far.
        Map<String, String> resultMap = new HashMap<>(8);
        List<Object> paramList = new ArrayList<>(10);
        StringBuilder sb = new StringBuilder();
        sb.append("select fid, fbizappid from t_meta_mainentityinfo where 1=1 ");
        // Without a needMoreQueryEntNumSet entry the query has no fid filter and reads every row.
        Object needMoreQueryEntNumSetObj = paraMap.get("needMoreQueryEntNumSet");
        if(null != needMoreQueryEntNumSetObj){
            Set<String> needMoreQueryEntNumSet = (Set<String>)needMoreQueryEntNumSetObj;
            // The stream copies the set before it is bound as IN parameters; only a non-empty
            // in-list adds the fid condition.
            String inStr = SqlUtil.wrapInParam(needMoreQueryEntNumSet.stream().map( x -> x).collect(Collectors.toSet()), paramList);
            if(StringUtils.isNotEmpty(inStr)){
                sb.append(" and fid in (").append(inStr).append(") ");
            }
        }
        // distinct drops repeated (fid, fbizappid) rows before the mapping loop.
        try (DataSet ds = DB.queryDataSet("FormHelper.getAppIdByFormNumPri", DBRoute.meta, sb.toString(), paramList.toArray(new Object[paramList.size()])).distinct()){
            if(null == paraMap){
                paraMap = new HashMap<>(8);
            }
            // When the caller supplied no extAppOrgnlAppMap, one is fetched and stored back into
            // paraMap, so later calls with the same map skip the fetch.
            Object extAppOrgnlAppMapObj = paraMap.get("extAppOrgnlAppMap");
            if(null == extAppOrgnlAppMapObj){
                paraMap.put("extAppOrgnlAppMap", AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1)));
            }
            Map<String, String> extAppOrgnlAppMap = (Map<String, String>)paraMap.get("extAppOrgnlAppMap");
            while (ds.hasNext()){
                Row row = ds.next();
                // The app id is translated through extAppOrgnlAppMap, so an app missing from that
                // map gives a null value, and a fid listed with several apps keeps the last row
                // read.
                resultMap.put(row.getString("fid"), extAppOrgnlAppMap.get(row.getString("fbizappid")));
            }
            return resultMap;
        }catch (Exception e){
            log.warn("FormHelper.getAppIdByFormNumPri error", e);
            return resultMap;
        }
    }
    /**
     * 查询获取表单编码与实体编码的映射关系, 也可调用方法(getEntityNumByFormNum)
     * @param pFormNumSet 表单编码集合(为空时查询全部)
     * @return key: 表单编码 - value: 实体编码
     */
    public static Map<String, String> getFormEntNumMap(Set<String> pFormNumSet){
        // Loads bos_formmeta records from cache, limited to pFormNumSet when it is non-empty, and
        // maps each form number to the number of its basedatafield reference. Records lacking a
        // number, a reference or a reference number are skipped, so those forms are absent from
        // the result.
        Map<String, String> results = new HashMap<>(8);
        QFilter[] filterArr = null;
        if(pFormNumSet != null && !pFormNumSet.isEmpty()){
            filterArr = new QFilter[] { new QFilter("number", "in", pFormNumSet) };
        }
        Map<Object, DynamicObject> allFormMeta = BusinessDataServiceHelper.loadFromCache("bos_formmeta", "number, basedatafield", filterArr);
        if(allFormMeta == null){
            return results;
        }
        Set<Map.Entry<Object, DynamicObject>> entrySet = allFormMeta.entrySet();
        DynamicObject dObj = null;
        String formNum = null;
        DynamicObject entObj = null;
        String entNum = null;
        for(Map.Entry<Object, DynamicObject> entry : entrySet){
            dObj = entry.getValue();
            if(dObj == null){
                continue;
            }
            formNum = dObj.getString("number");
            if(StringUtils.isEmpty(formNum)){
                continue;
            }
            entObj = dObj.getDynamicObject("basedatafield");
            if(entObj == null){
                continue;
            }
            entNum = entObj.getString("number");
            if(StringUtils.isEmpty(entNum)){
                continue;
            }
            results.put(formNum, entNum);
        }
        return results;
    }

    /**
     * 根据表单编码返回表单对应的实体编码, 查询实体编码的范围缩小
     * @param formNumList 表单编码集合
     * @return key: 表单编码 - value: 实体Id(查不到时为表单编码)
     */
    @SdkInternal
    public static Map<String, String> getEntityNumByFormNum(List<String> formNumList){
        // The left join keeps forms whose design entity has no t_meta_mainentityinfo row; those
        // map to their own number. Example: form 'f1' linked to fid 'E9' gives f1 -> E9, unlinked
        // 'f2' gives f2 -> f2, and a null or empty list reads every form.
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fnumber, b.fid");
        sb.append(" from t_meta_formdesign a");
        sb.append(" left join t_meta_mainentityinfo b on a.fentityid = b.fdentityid");
        List<Object> paramList = new ArrayList<>(10);
        if(!CollectionUtils.isEmpty(formNumList)){
            String inStr = SqlUtil.wrapInParam(new HashSet<>(formNumList), paramList);
            sb.append(" where a.fnumber in(").append(inStr).append(")");
        }
        return DB.query(DBRoute.meta, sb.toString(), paramList.toArray(new Object[0]), new ResultSetHandler<Map<String, String>>() {
            @Override
            public Map<String, String> handle(ResultSet rs) throws Exception {
                Map<String, String> resultMap = new HashMap<>(256);
                while (rs.next()){
                    String formNum = rs.getString("fnumber");
                    String entNum = rs.getString("fid");
                    resultMap.put(formNum, StringUtils.isEmpty(entNum) ? formNum : entNum);
                }
                return resultMap;
            }
        });
    }

    /**
     * 获取运行时的实体编码与名称
     * @return key - 实体编码  -  value - 实体名称
     */
    @SdkInternal
    public static Map<String, String> getAllEntNumAndNameRuntimeMap(){

        // Loads every bos_entityobject record from cache with no filter; each key of the returned
        // cache map is cast to String and used as the entity number, and null records are skipped.
        Map<String, String> allEntNumAndNameMap = new HashMap<>(8);

        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("bos_entityobject", "name", null);
        Set<Map.Entry<Object, DynamicObject>> entrySet = loadFromCache.entrySet();
        String entNum = null;
        DynamicObject dObj = null;
        String entName = null;
        for (Map.Entry<Object, DynamicObject> entry : entrySet) {
            entNum = (String) entry.getKey();
            dObj = entry.getValue();
            if(dObj == null){
                continue;
            }
            entName = dObj.getString("name");
            allEntNumAndNameMap.put(entNum, entName);
        }
        return allEntNumAndNameMap;
    }

    /**
     * 根据表单编码获取(运行时)表单名称
     * @param formNum 表单编码
     * @return 返回表单名称
     */
    @SdkInternal
    public static String getRuntimeFormName(String formNum){
        // Two-step lookup: the form's config gives its entity type id, and that id's own form
        // config supplies the caption. Any failure, such as a missing config, is logged and the
        // form number itself is returned as the name.
        String name = "";
        try{
            String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
            name = FormMetadataCache.getFormConfig(entityNum).getCaption().getLocaleValue();
        }catch (Exception e){
            log.warn("FormHelper.getRuntimeFormName error, formNum:{}", formNum, e);
            name = formNum;
        }
        return name;
    }

    /**
     * 获取原生实体DataSet(原生实体Id, 实体编码, 实体名)
     */
    @SdkInternal
    public static DataSet getEntOriDS(Map<String, Object> paraMap){
        // Builds a new DataSet from getEntOriObjList on each call.
        List<Object[]> list = getEntOriObjList(null);
        return getEntOriDSPrivate(list);
    }

    @SdkInternal
    private static DataSet getEntOriDSPrivate(List<Object[]> list){
        // Packs the rows into an in-memory DataSet with columns oriEntId, oriEntNum and entName,
        // in the same order as the Object[] rows of getEntOriObjList. An empty name is replaced by
        // getRuntimeFormName for the entity number, which falls back to that number on failure;
        // the replacement is written into the caller's array.
        Algo algo = Algo.create("FormHelper.getEntOriDSPrivate.algo");
        List<Field> permFields = new ArrayList<>(16);
        permFields.add(new Field("oriEntId", DataType.StringType));
        permFields.add(new Field("oriEntNum", DataType.StringType));
        permFields.add(new Field("entName", DataType.StringType));
        RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        for(Object[] objArr : list){
            if(objArr.length >= 3 && StringUtils.isEmpty((String) objArr[2])){
                String entNum = (String)objArr[1];
                objArr[2] = getRuntimeFormName(entNum);
            }
            builder.append(objArr);
        }
        return builder.build();
    }

    @SdkInternal
    private static List<Object[]> getEntOriObjList(Map<String, Object> paraMap){
        // Produces one [master entity id, number, name] row per master entity. The first query
        // folds every design entity onto its master (or itself), ordered by inheritance path and
        // creation date; the second collects runtime names of non-template base, bill and log-bill
        // models, keyed by t_meta_mainentityinfo.fid and looked up by entity number. A runtime
        // name, when present, beats the design name.
        Map<String /** 原生实体ID */ , String /** 原生实体编码 */> oriEntIdNumMap = new HashMap<>(100);
        Map<String /** 原生实体ID */ , String /** 设计时名称 */> oriEntIdNameMap = new HashMap<>(100);

        String langStr = RequestContext.get().getLang().name();
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid, a.fmasterid, a.fnumber, b.fname ");
        sb.append(" from t_meta_entitydesign a ");
        // The language code from the request context is the only bound parameter, used for the
        // localized-name join.
        sb.append(" left join t_meta_entitydesign_l b on a.fid = b.fid and b.flocaleid = ? ");
        sb.append(" order by a.finheritpath, a.fcreatedate ");
        DB.query(DBRoute.meta, sb.toString(), new Object[] {langStr}, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                String oriEntId = null;
                String oriNum = null;
                String id = null;
                String masterId = null;
                String number = null;
                String name = null;
                while(rs.next()){
                    id = rs.getString("fid");
                    masterId = rs.getString("fmasterid");
                    number = rs.getString("fnumber");
                    name = rs.getString("fname");
                    // An empty localized design name falls back to the entity number.
                    name = StringUtils.isEmpty(name) ? number : name;
                    oriEntId = "";
                    if(StringUtils.isEmpty(masterId)){
                        oriEntId = id;
                    }else{
                        oriEntId = masterId;
                    }
                    // A row with neither id nor master cannot be grouped and is skipped.
                    if(StringUtils.isEmpty(oriEntId)){
                        continue;
                    }
                    // The first number seen for a master is kept, while the design name is
                    // overwritten by each later row of the group. Example: rows (M1, null, 'bill',
                    // 'Bill') then (E1, M1, 'bill_ext', 'Bill Ext') give M1 -> 'bill' with design
                    // name 'Bill Ext'.
                    oriNum = oriEntIdNumMap.get(oriEntId);
                    if(StringUtils.isEmpty(oriNum)){
                        oriEntIdNumMap.put(oriEntId, number);
                    }
                    oriEntIdNameMap.put(oriEntId, name);
                }
                return null;
            }
        });
        // The builder is cleared so the second query starts from an empty buffer.
        sb.setLength(0);
        Map<String /** 原生实体ID **/, String /** 运行时名称**/> oriEntNumRuntimeNameMap = new HashMap<>(100);
        sb.append("SELECT a.fid, b.fname ");
        sb.append(" from t_meta_mainentityinfo a ");
        sb.append(" left JOIN t_meta_mainentityinfo_l b on (a.fid = b.fid and b.flocaleid = ?) ");
        sb.append(" where a.fistemplate = '0' ");
        sb.append(" and a.fmodeltype in ('BaseFormModel', 'BillFormModel','LogBillFormModel') ");
        DB.query(DBRoute.meta, sb.toString(), new Object[] { langStr }, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                String entNum = null;
                String runtimeEntName = null;
                while(rs.next()){
                    entNum = rs.getString("fid");
                    runtimeEntName = rs.getString("fname");
                    oriEntNumRuntimeNameMap.put(entNum, runtimeEntName);
                }
                return null;
            }
        });
        List<Object[]> list = new ArrayList<>(oriEntIdNumMap.size());
        for(Map.Entry<String, String> oriEntIdNum : oriEntIdNumMap.entrySet()){
            String oriEntId = oriEntIdNum.getKey();
            String num = oriEntIdNum.getValue();
            // The runtime-name map is keyed by entity number here, so the number from the first
            // query is the join key.
            String runtimeName = oriEntNumRuntimeNameMap.get(num);
            String designName = oriEntIdNameMap.get(oriEntId);
            // A missing or empty runtime name uses the design name, which is itself never empty
            // unless the number was.
            list.add(new Object[]{oriEntId, num, StringUtils.isEmpty(runtimeName)?designName:runtimeName});
        }
        return list;
    }

    @SdkInternal
    private static DataSet getEntityDataSet(Map<String, Object> paraMap){
        // Returns distinct (modeltype, oriEntId, oriEntNum, entName) rows for design entities that
        // are not templates, not ReportQueryListModel and not in entNumNotInSet. Each design row
        // is mapped to its master through the entId -> oriEntId DataSet and then joined to the
        // master's number and name. DataSets found in paraMap under 'entIdOriMapDataSet' and
        // 'entOriDS' are copied instead of rebuilt.
        paraMap = null == paraMap ? new HashMap<>(1) : paraMap;
        Set<String> entNumNotInSet = null == paraMap.get("entNumNotInSet") ? new HashSet<>(1) : (Set<String>)paraMap.get("entNumNotInSet");
        boolean entNumNotInSetIsNotEmpty = null != entNumNotInSet && !entNumNotInSet.isEmpty();
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid entId, a.fmodeltype modeltype ");
        sb.append(" from t_meta_entitydesign a");
        sb.append(" left join t_meta_entitydesign_l aL on (a.fid = aL.fid and aL.flocaleid  = ?) ");
        sb.append(" where a.fistemplate = '0' and a.fmodeltype <> 'ReportQueryListModel' ") ;
        String langStr = RequestContext.get().getLang().name();
        List<Object> paramList = new ArrayList<>(10);
        // The language is bound first because its '?' in the join clause precedes the NOT IN
        // placeholders.
        paramList.add(langStr);
        if(entNumNotInSetIsNotEmpty){
            String inStr = SqlUtil.wrapInParam(entNumNotInSet, paramList);
            sb.append(" and a.fnumber not in (").append(inStr).append(")");
        }

        Object entIdOriMapDataSetObj = paraMap.get("entIdOriMapDataSet");
        Object entOriDSObj = paraMap.get("entOriDS");
        // The final join's DataSet is returned to the caller, who owns it and must close it;
        // callers here open it in try-with-resources.
        try(DataSet entDesignDS = DB.queryDataSet(FormHelper.class.getName() + ".getEntityDataSet", DBRoute.meta, sb.toString(), paramList.toArray(new Object[0]))){
            try(DataSet entIdOriMapDataSet = (null == entIdOriMapDataSetObj ? getFormIdOriMapDataSet(paraMap) : ((DataSet)entIdOriMapDataSetObj).copy())){
                try(DataSet entDesignJoinDS = entDesignDS.join(entIdOriMapDataSet)
                        .on("entId", "entId")
                        .select(new String[]{"modeltype"}, new String[]{"oriEntId"})
                        .finish().distinct()){
                    try(DataSet entOriDS = (null == entOriDSObj ? getEntOriDS(paraMap) : ((DataSet)entOriDSObj).copy())){
                        return entDesignJoinDS.join(entOriDS).on("oriEntId", "oriEntId")
                                .select(new String[]{"modeltype"}, new String[]{"oriEntId", "oriEntNum", "entName"}).finish().distinct();
                    }
                }
            }
        }
    }

    @SdkInternal
    private static DataSet getPermBizObjAppDataSet(Map<String, Object> paraMap){
        // Reads published app bindings (fbizappid, fbizobjid) from t_perm_bizobjapp on the
        // basedata route, leaving out objects whose number is in entNumNotInSet; the caller must
        // close the returned DataSet.
        paraMap = null == paraMap ? new HashMap<>(1) : paraMap;
        Set<String> entNumNotInSet = null == paraMap.get("entNumNotInSet") ? new HashSet<>(1) : (Set<String>)paraMap.get("entNumNotInSet");
        boolean entNumNotInSetIsNotEmpty = null != entNumNotInSet && !entNumNotInSet.isEmpty();
        StringBuilder sb = new StringBuilder();
        sb.append("select fbizappid, fbizobjid from t_perm_bizobjapp where 1=1 ");
        List<Object> paramList = new ArrayList<>(10);
        if(entNumNotInSetIsNotEmpty){
            String inStr = SqlUtil.wrapInParam(entNumNotInSet, paramList);
            sb.append(" and fbizobjid not in (").append(inStr).append(")");
        }
        return DB.queryDataSet(FormHelper.class.getName() + ".getPermBizObjAppDataSet", DBRoute.basedata, sb.toString(), paramList.toArray(new Object[0]));
    }

    @SdkInternal
    private static DataSet queryBizUnitRelFormDataSet(Map<String, Object> paraMap){
        // Maps each design app-form binding to (oriAppId, oriEntId): the app id is replaced by its
        // original app through AppHelper's appId -> oriAppId DataSet, and the form id by its
        // master entity through entId -> oriEntId. Bindings whose app or form has no mapping drop
        // out of the inner joins, and paraMap must be non-null because it is read without a check.
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fbizappid , a.fformid");
        sb.append(" from t_meta_bizunitrelform a");
        Object appIdOriMapDataSetObj = paraMap.get("appIdOriMapDataSet");
        Object entIdOriMapDataSetObj = paraMap.get("entIdOriMapDataSet");
        try (DataSet bizunitrelformDS = DB.queryDataSet(FormHelper.class.getName() + ".queryBizUnitRelForm", DBRoute.meta, sb.toString()).distinct()){
            try (DataSet appIdOriMapDataSet = (null == appIdOriMapDataSetObj) ? AppHelper.getAppIdOriMapDataSet(paraMap) : ((DataSet) appIdOriMapDataSetObj).copy()){
                try (DataSet entIdOriMapDataSet = (null == entIdOriMapDataSetObj ? getFormIdOriMapDataSet(paraMap) : ((DataSet) entIdOriMapDataSetObj).copy())){
                    try (DataSet bizunitrelformJoinDS = bizunitrelformDS.join(appIdOriMapDataSet)
                            .on("fbizappid", "appId")
                            .select(new String[]{"fformid"}, new String[]{"oriAppId"})
                            .finish().distinct()){
                        return bizunitrelformJoinDS.join(entIdOriMapDataSet)
                                .on("fformid", "entId")
                                .select(new String[]{"oriAppId"}, new String[]{"oriEntId"})
                                .finish().distinct();
                    }
                }
            }
        }
    }

    /**
     * @param paraMap paraMap参数, 传值格式如下:
     * Map paraMap = new HashMap();
     * paraMap.put("entNumNotInSet", entNumNotInSet);
     * entNumNotInSet: 不包括的实体编码集合
     * @return 窗体(实体) Id / 原生实体Id
     */
    @SdkInternal
    public static DataSet getFormIdOriMapDataSet(Map<String, Object> paraMap){
        // Materializes entId -> oriEntId for every design entity not excluded by number. A master
        // id that is empty or a single space counts as none, so the entity maps to itself.
        // Example: (E1, 'M1') gives (E1, M1) and (M1, ' ') gives (M1, M1).
        paraMap = null == paraMap ? new HashMap<>(1) : paraMap;
        Set<String> entNumNotInSet = null == paraMap.get("entNumNotInSet") ? new HashSet<>(1) : (Set<String>)paraMap.get("entNumNotInSet");
        boolean entNumNotInSetIsNotEmpty = null != entNumNotInSet && !entNumNotInSet.isEmpty();
        StringBuilder sb = new StringBuilder();
        sb.append("select fid, fmasterid from t_meta_entitydesign where 1=1");
        List<Object> paramList = new ArrayList<>(10);
        if(entNumNotInSetIsNotEmpty){
            String inStr = SqlUtil.wrapInParam(entNumNotInSet, paramList);
            sb.append(" and fnumber not in (").append(inStr).append(")");
        }
        // The values are appended to the builder, so closing ds at the end of the try leaves the
        // built DataSet intact.
        try (DataSet ds = DB.queryDataSet(FormHelper.class.getName(), DBRoute.meta, sb.toString(), paramList.toArray(new Object[0]))) {
            Algo algo = Algo.create("FormHelper.getFormIdOriMapDataSet");
            List<Field> permFields = new ArrayList<>(2);
            permFields.add(new Field("entId", DataType.StringType));
            permFields.add(new Field("oriEntId", DataType.StringType));
            RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
            DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
            String entId = null;
            String fmasterid = null;
            while (ds.hasNext()) {
                Row row = ds.next();
                entId = row.getString("fid");
                fmasterid = row.getString("fmasterid");
                builder.append(new Object[]{entId, (StringUtils.isEmpty(fmasterid) || " ".equals(fmasterid)) ? entId : fmasterid});
            }
            return builder.build();
        }
    }

    /**
     * Returns distinct (app id, oriEntId, oriEntNum, entName) rows from two sources: design
     * bindings mapped to original app and master entity, and published bindings from
     * t_perm_bizobjapp matched by entity number. The union lines up columns by position, so
     * fbizappid sits under oriAppId. paraMap must be non-null because it is written to before
     * returning.
     */
    @SdkInternal
    public static DataSet getEntDataSet(Map<String, Object> paraMap){

        /**
         * 应用Id, 原生应用Id
         */
        try(DataSet appIdOriMapDataSet = AppHelper.getAppIdOriMapDataSet(paraMap)){

            /**
             * 窗体Id, 原生实体Id
             */
            try(DataSet entIdOriMapDataSet = getFormIdOriMapDataSet(paraMap)) {

                /**
                 * 原生实体Id, 实体编码, 实体名
                 */
                try(DataSet entOriDS = getEntOriDS(paraMap)) {


                    // entDataSet already applies the entNumNotInSet exclusion, so both joins below
                    // inherit it.
                    try (DataSet entDataSet = getEntityDataSet(paraMap)){
                        try (DataSet bizUnitFormDataSet = queryBizUnitRelFormDataSet(paraMap)){

                            /**
                             * 原生应用关联实体信息
                             */
                            try (DataSet oriAppEntDataSet = bizUnitFormDataSet.join(entDataSet)
                                    .on("oriEntId", "oriEntId")
                                    .select(new String[]{"oriAppId", "oriEntId", "oriEntNum", "entName"})
                                    .finish()
                                    .distinct()){
                                // Published bindings are matched on fbizobjid = oriEntNum, using
                                // the entity number rather than an id.
                                try (DataSet permBizObjAppDataSet = getPermBizObjAppDataSet(paraMap)) {

                                    /**
                                     * 发布应用(运行时)关联实体信息
                                     */
                                    try (DataSet publishAppEntDataSet = permBizObjAppDataSet.join(entDataSet.copy())
                                            .on("fbizobjid", "oriEntNum")
                                            .select(new String[]{"fbizappid"}, new String[]{"oriEntId", "oriEntNum", "entName"})
                                            .finish()
                                            .distinct()) {
                                        // The caller's paraMap gains these three DataSets under
                                        // the keys that getEntityDataSet and
                                        // queryBizUnitRelFormDataSet look for.
                                        paraMap.put("appIdOriMapDataSet", appIdOriMapDataSet);
                                        paraMap.put("entIdOriMapDataSet", entIdOriMapDataSet);
                                        paraMap.put("entOriDS", entOriDS);
                                        return oriAppEntDataSet.union(publishAppEntDataSet).distinct();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 返回表单编码与模型类型的Map
     * @param entNumSet 需要查询的表单实体字符串
     * @return key: Number, value: ModelType
     */
    @SdkInternal
    public static Map<String, String> getEntNumModelTypeMap(Set<String> entNumSet){
        // Maps form number to model type from t_meta_formdesign; a null or empty set reads every
        // form, and a later row with the same number wins.
        StringBuilder sb = new StringBuilder();
        sb.append("select fnumber, fmodeltype");
        sb.append(" from t_meta_formdesign ");
        List<Object> paramList = new ArrayList<>(10);
        if(!CollectionUtils.isEmpty(entNumSet)){
            String inStr = SqlUtil.wrapInParam(entNumSet, paramList);
            sb.append(" where fnumber in(").append(inStr).append(")");
        }
        return DB.query(DBRoute.meta, sb.toString(), paramList.toArray(new Object[0]), new ResultSetHandler<Map<String, String>>() {
            @Override
            public Map<String, String> handle(ResultSet rs) throws Exception {
                Map<String, String> resultMap = new HashMap<>(256);
                String formNum = null;
                String fmodeltype = null;
                while (rs.next()){
                    formNum = rs.getString("fnumber");
                    fmodeltype = rs.getString("fmodeltype");
                    resultMap.put(formNum, fmodeltype);
                }
                return resultMap;
            }
        });
    }

    /**
     * 返回所有的模型类型列表
     * @return 返回所有的模型类型列表 (String Set)
     */
    @SdkInternal
    public static Set<String> getDistinctModelTypeSet(){
        // Lists the distinct non-empty model types of t_meta_formdesign; the query binds no
        // parameters, so null is passed for them.
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct fmodeltype");
        sb.append(" from t_meta_formdesign ");
        return DB.query(DBRoute.meta, sb.toString(), null, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> resultSet = new HashSet<>(8);
                String fmodeltype = null;
                while (rs.next()){
                    fmodeltype = rs.getString("fmodeltype");
                    if(StringUtils.isEmpty(fmodeltype)){
                        continue;
                    }
                    resultSet.add(fmodeltype);
                }
                return resultSet;
            }
        });
    }

    /**
     * 获取各个实体的字段类型与字段Key的映射(未包含子单据)
     * @return key: entNum -- map(key: 字段类名, value: 字段key)
     */
    @SdkInternal
    public static Map<String, Map<String, Set<String>>> getEntityItemClassFieldMap(Set<String> entityNumSet){
        // For each entity number, reads its runtime metadata and groups the keys of its entity
        // items by class name, skipping entry containers, keyless items and classes in
        // PermHelperConst.HIDE_CONTROL_FIELDTYPE_SET. Example: items 'amount' and 'price' of class
        // C give {C: {amount, price}}. An exception ends the loop and returns what was filled so
        // far, including empty maps for the numbers already visited.
        Map<String, Map<String, Set<String>>> map = new HashMap<>(8);
        try {
            if(null == entityNumSet || entityNumSet.isEmpty()){
                return map;
            }
            Map<String, Set<String>> innerMap = null;
            for (String entNum : entityNumSet) {
                innerMap = new HashMap<>(8);
                map.put(entNum, innerMap);
                //根据实体唯一标识获取运行时元数据id
                String idByNumber = MetadataDao.getIdByNumber(entNum, MetaCategory.Entity);
                if(StringUtils.isEmpty(idByNumber)){
                    // Skips to the next entity; this one keeps its empty inner map.
                    continue;
                }
                //根据运行时id获取运行时实体元数据
                AbstractMetadata abstractMetadata = MetadataDao.readRuntimeMeta(idByNumber, MetaCategory.Entity);
                if(null == abstractMetadata){
                    continue;
                }
                // The cast assumes entity metadata; any other type throws ClassCastException,
                // which the outer catch turns into the partial result.
                EntityMetadata entityMetadata = (EntityMetadata)abstractMetadata;
                if(null == entityMetadata){
                    continue;
                }
                //从运行时元数据中获取数据实体项
                List<Entity<?, ?>> entitys = entityMetadata.getEntitys();
                if(null == entitys || entitys.isEmpty()){
                    continue;
                }
                for (Entity<?, ?> entity : entitys) {
                    List<EntityItem<?>> items = entity.getItems();
                    if(CollectionUtils.isEmpty(items)){
                        continue;
                    }
                    for (EntityItem<?> item : items) {
                        // Entry containers are skipped as items, but their own field items are
                        // still visited when their Entity appears in getEntitys.
                        if(item instanceof EntryEntity){
                            continue;
                        }
                        String key = item.getKey();
                        if (StringUtils.isEmpty(key)) {
                            continue;
                        }
                        Class<? extends EntityItem> aClass = item.getClass();
                        if(null == aClass || StringUtils.isEmpty(aClass.getName())){
                            continue;
                        }
                        String aClassName = aClass.getName();
                        // Field classes listed in the hide set are left out of the grouping.
                        if(PermHelperConst.HIDE_CONTROL_FIELDTYPE_SET.contains(aClassName)){
                            continue;
                        }
                        innerMap.computeIfAbsent(aClassName, (k) -> new HashSet<>(8)).add(key);
                    }
                }
            }
            return map;
        }catch (Exception e){
            log.warn("FormHelper.getEntityItemClassFieldMap error", e);
            return map;
        }
    }

    /**
     * 获取实体信息(设计时)
     * @param entNumSet 需要查询的表单实体Number字符串
     * @return key: EntityNumber, value: kd.bos.permission.model.perm.Entity
     */
    @SdkInternal
    public static Map<String, kd.bos.permission.model.perm.Entity> getEntityInfoMap(Set<String> entNumSet){
        // The inner join with localized names drops entities that lack a name row in the request
        // language. Keys are entity numbers, and a null or empty set reads every entity.
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid, a.fnumber, b.fname");
        sb.append(" from t_meta_entitydesign a ");
        sb.append(" inner join t_meta_entitydesign_l b on a.fid = b.fid and b.flocaleid = ? ");
        sb.append(" where 1=1 ");
        List<Object> paramList = new ArrayList<>(10);
        paramList.add(RequestContext.get().getLang().name());
        if(!CollectionUtils.isEmpty(entNumSet)){
            String inStr = SqlUtil.wrapInParam(entNumSet, paramList);
            sb.append(" and a.fnumber in(").append(inStr).append(")");
        }
        return DB.query(DBRoute.meta, sb.toString(),
                paramList.toArray(new Object[0]),
                new ResultSetHandler<Map<String, kd.bos.permission.model.perm.Entity>>() {
            @Override
            public Map<String, kd.bos.permission.model.perm.Entity> handle(ResultSet rs) throws Exception {
                Map<String, kd.bos.permission.model.perm.Entity> resultMap = new HashMap<>(8);
                kd.bos.permission.model.perm.Entity entity = null;
                String fid = null;
                String fnumber = null;
                String fname = null;
                while (rs.next()){
                    fid = rs.getString("fid");
                    fnumber = rs.getString("fnumber");
                    fname = rs.getString("fname");
                    entity = new kd.bos.permission.model.perm.Entity();
                    entity.setEntityId(fid);
                    entity.setEntityNumber(fnumber);
                    entity.setEntityName(fname);
                    resultMap.put(fnumber, entity);
                }
                return resultMap;
            }
        });
    }

    /**
     * 获取所有继承的实体
     * @param orlEntityNum 需要查询的实体编码(必须)
     * @param containOrl 是否需要把本身的编码也加入进去
     * @return 返回的实体编码列表
     */
    @SdkInternal
    public static List<String> getInheritedEntity(String orlEntityNum, boolean containOrl){
        // Returns direct children only: the subquery finds the ids numbered orlEntityNum, and the
        // outer query returns entities whose fparentid is one of them. Example: A parent of B and
        // B parent of C give [A, B] for ('A', true) and [B] for ('A', false).
        List<String> result = new ArrayList<>(10);
        if(StringUtils.isEmpty(orlEntityNum)){
            return result;
        }
        if(containOrl){
            result.add(orlEntityNum);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("select fnumber from t_meta_entitydesign ");
        sb.append(" where fparentid in(");
        sb.append("     select fid from t_meta_entitydesign where fnumber = ? ");
        sb.append(" ) ");
        result.addAll(DB.query(DBRoute.meta, sb.toString(), new Object[]{orlEntityNum}, rs -> {
            List<String> res = new ArrayList<>(10);
            while(rs.next()){
                res.add(rs.getString("fnumber"));
            }
            return res;
        }));
        return result;
    }

    @SdkInternal
    public static Set<String> getAllOriAppNum(){
        // Returns fnumber of each t_meta_entitydesign row whose ftype is '0'.
        StringBuilder sb = new StringBuilder();
        sb.append("select fnumber from t_meta_entitydesign where ftype = '0' ");
        return DB.query(DBRoute.meta, sb.toString(), null, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> set = new HashSet<>(8);
                while(rs.next()){
                    set.add(rs.getString("fnumber"));
                }
                return set;
            }
        });
    }

    /**
     * 通过实体编码, 获取所有直接继承所给实体的实体(包括所给实体(参数里面))
     * @param ignoreRefEntNums 实体编码列表
     * @return 实体编码集合
     */
    @SdkInternal
    public static Set<String> getIgnoreRefEntNumSet(String[] ignoreRefEntNums){
        // Starts from the given numbers and adds the numbers of entities whose parent is one of
        // them, one level deep. A null or empty array gives an empty set. Example: ['A'] with
        // child B gives {A, B}.
        if(null == ignoreRefEntNums || Objects.equals(0, ignoreRefEntNums.length)){
            return new HashSet<>(1);
        }
        Set<String> ignorerefentityNumSet = Arrays.stream(ignoreRefEntNums).collect(Collectors.toSet());
        StringBuilder sb = new StringBuilder();
        sb.append("select fnumber from t_meta_entitydesign ");
        sb.append(" where fparentid in(");
        List<Object> paramList = new ArrayList<>(10);
        String inStr = SqlUtil.wrapInParam(new HashSet<>(ignorerefentityNumSet), paramList);
        sb.append("     select fid from t_meta_entitydesign where fnumber in(").append(inStr).append(")");
        sb.append(" ) ");
        DB.query(DBRoute.meta, sb.toString(), paramList.toArray(new Object[0]), new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()){
                    // The handler adds straight into the set that already holds the input numbers,
                    // so a child that is also an input appears once.
                    ignorerefentityNumSet.add(rs.getString("fnumber"));
                }
                return null;
            }
        });
        return ignorerefentityNumSet;
    }

    /**
     * 获取实体信息(运行时)
     * @param idOrNumberOrNameSet 需要查询的实体(ID/编码/名称)
     * @param keyType key的类型(id, number, name)
     * @return key: keyType, value: kd.bos.permission.model.perm.Entity
     */
    @SdkInternal
    public static Map<String, Set<kd.bos.permission.model.perm.Entity>> getEntMap(Set<String> idOrNumberOrNameSet, String keyType){
        // Groups runtime entity objects by the chosen key type. A filter is added only for a
        // non-empty set and a keyType of 'id', 'number' or 'name'; otherwise every
        // bos_entityobject row is read. Any other keyType reads the rows but leaves the map empty,
        // and each key holds a set so entities sharing a name stay together.
        Map<String, Set<kd.bos.permission.model.perm.Entity>> map = new HashMap<>(8);
        List<QFilter> qFilterList = new ArrayList<>(10);
        if(null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("id", keyType)){
            qFilterList.add(new QFilter("id", "in", idOrNumberOrNameSet));
        }
        if(null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("number", keyType)){
            qFilterList.add(new QFilter("number", "in", idOrNumberOrNameSet));
        }
        if(null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("name", keyType)){
            qFilterList.add(new QFilter("name", "in", idOrNumberOrNameSet));
        }
        try(DataSet ds = QueryServiceHelper.queryDataSet("FormHelper.getEntMap",
                "bos_entityobject",
                "id, number, name",
                qFilterList.toArray(new QFilter[qFilterList.size()]), "")){
            kd.bos.permission.model.perm.Entity one = null;
            while (ds.hasNext()){
                Row row = ds.next();
                one = new kd.bos.permission.model.perm.Entity();
                String id = row.getString("id");
                String number = row.getString("number");
                String name = row.getString("name");
                one.setEntityId(id);
                one.setEntityNumber(number);
                one.setEntityName(name);
                if(Objects.equals("id", keyType)){
                    // String.valueOf turns a null id into the key 'null'.
                    map.computeIfAbsent(String.valueOf(id), (k) -> new HashSet<>()).add(one);
                }
                if(Objects.equals("name", keyType)){
                    map.computeIfAbsent(name, (k) -> new HashSet<>()).add(one);
                    continue;
                }
                if(Objects.equals("number", keyType)){
                    map.computeIfAbsent(number, (k) -> new HashSet<>()).add(one);
                }
            }
        }
        return map;
    }

    /**
     * 获取多组织 allorg list主子组织控制方案, 即实体-多组织主子组织控制
     * @param entityNum 实体编码
     * @return 实体-多组织主子组织控制
     */
    @SdkInternal
    public static PermissionControlType getPermissionControlType(String entityNum){
        /**
         * 上下文内获取缓存
         */
        String threadCacheKey = String.format("%s%s%s", "getPermissionControlType_", RequestContext.get().getAccountId(), entityNum);

        // Caches per thread under a key of the prefix, account id and entity number joined without
        // separators, such as 'getPermissionControlType_acc1bill' for account 'acc1' and entity
        // 'bill'. A null from EntityMetadataCache is replaced by a PermissionControlType flagged
        // as an empty object, so callers receive that flag rather than null.
        Map<String, PermissionControlType> threadCacheMap = (Map<String, PermissionControlType>) ThreadCache.get(threadCacheKey, () -> {
            Map<String, PermissionControlType> map = new HashMap<>(8);
            PermissionControlType permissionControlType = EntityMetadataCache.getPermissionControlType(entityNum);
            if(null == permissionControlType){
                permissionControlType = new PermissionControlType();
                permissionControlType.setEmptyObject(true);
                map.put("permissionControlType", permissionControlType);
                return map;
            }
            map.put("permissionControlType", permissionControlType);
            return map;
        });
        return threadCacheMap.get("permissionControlType");
    }


    /**
     * 获取实体与权限项的映射集合
     * @param entNumSet 需要查询的表单实体Number字符串
     * @return key: entityNumber, value: Set-permItemSet
     */
    public static Map<String, Set<String>> getEntPermItemIdSetMap(Set<String> entNumSet){
        // Maps entity type to the set of permission item ids in perm_functionperm; a null or empty
        // set reads every row.
        List<QFilter> qfilterList = new ArrayList<>(10);
        if(null != entNumSet && !entNumSet.isEmpty()) {
            qfilterList.add(new QFilter("entitytype", "in", entNumSet));
        }
        try(DataSet ds = QueryServiceHelper.queryDataSet("FormHelper.getEntPermItemIdSetMap","perm_functionperm","entitytype, permitem",qfilterList.toArray(new QFilter[qfilterList.size()]), "")){
            Map<String, Set<String>> result = new HashMap<>(8);
            while(ds.hasNext()){
                Row row = ds.next();
                result.computeIfAbsent(row.getString("entitytype"), (k) -> new HashSet<>(8)).add(row.getString("permitem"));
            }
            return result;
        }
    }

    /**
     * 获取实体信息(设计时)
     * @param searchText 查询实体姓名或编码的关键字段
     * @param isShowNum 是否通过实体编码来查询
     * @param canSearchByName 是否通过实体名称来查询
     * @param isTemplate 是否模板类型 eg: 0:否, 1:是
     * @param modelTypeSet 只查询此集合中的实体类型
     * @param modelTypeNotInSet 排除此集合中的实体类型
     * @param fType 是否原生实体(0: 原生实体, 1: 扩展实体)
     * @param entNumSet 只查询在此集合中的实体
     * @return 设计时实体数据集(designEntId, designEntNum, designEntName)
     */
    public static DataSet getEntDsOfDesign(String searchText, boolean isShowNum, boolean canSearchByName, String isTemplate, Set<String> modelTypeSet, Set<String> modelTypeNotInSet, String fType, Set<String> entNumSet){
        // The search filter is name LIKE, number LIKE, or both joined with OR, depending on
        // canSearchByName and isShowNum; each other non-empty argument adds a condition that must
        // also hold. The caller must close the returned DataSet.
        List<QFilter> qFilterList = new ArrayList<>(10);
        /**
         * 通过传入的条件动态构造实体查询条件
         */
        if(StringUtils.isNotEmpty(searchText)){
            QFilter qfilter = null;
            if(canSearchByName) {
                // The search text is wrapped in '%' so it matches anywhere in the value.
                qfilter = new QFilter("name", "like", "%" + searchText + "%");
            }
            if(isShowNum){
                if(null == qfilter){
                    qfilter = new QFilter("number", "like", "%" + searchText + "%");
                }else{
                    qfilter.or(new QFilter("number", "like", "%" + searchText + "%"));
                }
            }
            qFilterList.add(qfilter);
        }
        if(StringUtils.isNotEmpty(isTemplate)){
            qFilterList.add(new QFilter("istemplate", "=", isTemplate));
        }
        if(null != modelTypeSet && !modelTypeSet.isEmpty()){
            qFilterList.add(new QFilter("modeltype", "in", modelTypeSet));
        }
        if(null != modelTypeNotInSet && !modelTypeNotInSet.isEmpty()){
            qFilterList.add(new QFilter("modeltype", "not in", modelTypeNotInSet));
        }
        if(StringUtils.isNotEmpty(fType)){
            qFilterList.add(new QFilter("type", "=", fType));
        }
        if(null != entNumSet && !entNumSet.isEmpty()){
            qFilterList.add(new QFilter("number", "in", entNumSet));
        }
        DataSet ds = QueryServiceHelper.queryDataSet("FormHelper.getEntDsOfDesign",
                "bos_devpn_entitymeta",
                "id as designEntId, number as designEntNum, name as designEntName",
                qFilterList.toArray(new QFilter[qFilterList.size()]), "");
        return ds;
    }

    /**
     * 获取实体信息(运行时)
     * @param searchText 查询实体姓名或编码的关键字段
     * @param isShowNum 是否通过实体编码来查询
     * @return bos_entityobject 运行时表实体数据集(runtimeEntId, runtimeEntNum, runtimeEntName)
     */
    public static DataSet getEntDsOfRuntime(String searchText, boolean isShowNum){
        // With search text, name LIKE is always applied and number LIKE is joined with OR when
        // isShowNum is set; without search text, every bos_entityobject row is returned. The
        // caller must close the DataSet.
        List<QFilter> qFilterList = new ArrayList<>(10);
        /**
         * 通过传入的条件动态构造实体查询条件
         */
        if(StringUtils.isNotEmpty(searchText)){
            QFilter qfilter = new QFilter("name", "like", "%" + searchText + "%");
            if(isShowNum){
                qfilter.or(new QFilter("number", "like", "%" + searchText + "%"));
            }
            qFilterList.add(qfilter);
        }

        DataSet ds = QueryServiceHelper.queryDataSet("FormHelper.getEntRuntimeDs",
                "bos_entityobject",
                "id as runtimeEntId, number as runtimeEntNum, name as runtimeEntName",
                qFilterList.toArray(new QFilter[qFilterList.size()]), "");
        return ds;
    }

    /**
     * 单据表运行时实体编码与实体名的MAP
     * @return map(key: 实体编码, value: 实体名)
     */
    public static Map<String, String> getEntNumNameMapOfRuntime(String searchText, boolean isShowNum, DataSet ds){
        // Uses the given DataSet, or when it is null queries one with the search arguments, which
        // are ignored if a DataSet is supplied. The finally block closes ds in both cases,
        // including a caller-supplied one. Keys are the runtimeEntId column and values
        // runtimeEntName, so a supplied DataSet must have those columns.
        try{
            if(null == ds){
                ds = getEntDsOfRuntime(searchText, isShowNum);
            }
            Map<String, String> result = new HashMap<>(8);
            while (ds.hasNext()){
                Row row = ds.next();
                result.put(row.getString("runtimeEntId"), row.getString("runtimeEntName"));
            }
            return result;
        }finally {
            PermCommonUtil.closeDataSet(ds);
        }
    }
}
