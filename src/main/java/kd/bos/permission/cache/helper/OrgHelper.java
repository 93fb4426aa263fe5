/*
 * Reads organization, organization-pattern and view-schema records through the platform's
 * business-data and query services and reshapes them into maps keyed by id, number or name. Some
 * methods use the cached loaders (loadFromCache, loadSingleFromCache). Others use a plain load, or
 * a streamed DataSet query that try-with-resources closes. The org-name and pattern-type maps are
 * built by private loaders and kept in the thread cache under a key that includes the current
 * request's account id, so two accounts on one thread never share an entry. Apart from the logger,
 * no static state is kept.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.model.Org;
import kd.bos.permission.cache.model.OrgPattern;
import kd.bos.permission.model.perm.Dim;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * org helper 
 */
@SuppressWarnings("unchecked")
public class OrgHelper {

    /**
     * Shared logger; in this class only getSuitableViewId writes to it, at warn level when a view
     * cannot be resolved.
     */
    private static Log logger = LogFactory.getLog(OrgHelper.class);

    /**
     * 
     * 获取 "01" 和 "15" 类型组织的id集合
     * 
     * @return 组织id集合
     */
    @SdkInternal
    public static Set<Long> getOrgIdSet0115() {
        // The two lists are merged into a HashSet, so an id present in both appears once, and a
        // null or empty list from either call simply adds nothing.
        Set<Long> set = new HashSet<>(8);
        List<Long> allOrgList01 = OrgUnitServiceHelper.getAllOrg("01");
        if (!CollectionUtils.isEmpty(allOrgList01)) {
            set.addAll(allOrgList01);
        }
        List<Long> allOrgList15 = OrgUnitServiceHelper.getAllOrg("15");
        if (!CollectionUtils.isEmpty(allOrgList15)) {
            set.addAll(allOrgList15);
        }
        return set;
    }

    /**
     * 获取所有组织Do map
     * 
     * @return 组织map; k:orgId; v:Org
     */
    @SdkInternal
    public static Map<Long, Org> getAllOrgMap() {
        // The filter is null, so every bos_org record is read from the cache; only id, number and
        // name are fetched.
        Map<Object, DynamicObject> loadMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id, number, name", null);
        if (CollectionUtils.isEmpty(loadMap)) {
            return new HashMap<>(1);
        }
        Map<Long, Org> map = new HashMap<>(loadMap.size());
        for (Entry<Object, DynamicObject> loadMapOne : loadMap.entrySet()) {
            // The cache keys are cast straight to Long, so this relies on the loader keying
            // records by their numeric id.
            Long k = (Long) loadMapOne.getKey();
            DynamicObject dObj = loadMapOne.getValue();
            // Null records are skipped entirely here, unlike getAllOrgNameMapPri, which keeps the
            // id with an empty name.
            if (null == dObj) {
                continue;
            }
            String number = dObj.getString("number");
            String name = dObj.getString("name");
            Org orgDo = new Org(k, number, name);
            map.put(k, orgDo);
        }
        return map;
    }

    /**
     * 获取所有组织的id和name集合, 结果按账套缓存在线程缓存中
     * 
     * @return 组织名称map; k:orgId; v:name
     */
    public static Map<String, String> getAllOrgNameMap() {
        // The cache key is the method prefix plus the account id, e.g. account id 93 gives
        // "getAllOrgNameMap_93", so each account gets its own thread-cache entry.
        String key = String.format("%s%s", "getAllOrgNameMap_", RequestContext.get().getAccountId());
        Map<String, Map<String, String>> threadCacheMap =
            (Map<String, Map<String, String>>) ThreadCache.get(key, new Callable<Map<String, Map<String, String>>>() {

                @Override
                public Map<String, Map<String, String>> call() throws Exception {
                    // The loader's result is wrapped in an outer map under a fixed key; when the
                    // loader returns null the outer map stays empty and the lookup below hands
                    // null to the caller.
                    Map<String, Map<String, String>> map = new HashMap<>(8);
                    Map<String, String> allOrgNameMapPri = getAllOrgNameMapPri();
                    if (null == allOrgNameMapPri) {
                        return map;
                    }
                    map.put("getAllOrgNameMap_", allOrgNameMapPri);
                    return map;
                }
            });
        // The lookup uses the fixed inner key, not the per-account cache key built above.
        return threadCacheMap.get("getAllOrgNameMap_");
    }

    /**
     * Builds the uncached id-to-name map; keys are the record ids passed through String.valueOf,
     * so 100L becomes "100".
     */
    private static Map<String, String> getAllOrgNameMapPri() {
        Map<Object, DynamicObject> loadMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id, number, name", null);
        if (CollectionUtils.isEmpty(loadMap)) {
            return new HashMap<>(1);
        }
        Map<String, String> map = new HashMap<>(loadMap.size());
        for (Entry<Object, DynamicObject> loadMapOne : loadMap.entrySet()) {
            String k = String.valueOf(loadMapOne.getKey());
            DynamicObject dObj = loadMapOne.getValue();
            if (null == dObj) {
                // A null record still gets an entry, with an empty name, so the id stays present
                // in the map.
                map.put(k, "");
                continue;
            }
            map.put(k, dObj.getString("name"));
        }
        return map;
    }

    /**
     * 根据组织ID集合, 获取组织Do map
     * 
     * @param orgIdList 组织ID集合
     * @return 组织map; k:orgId; v:Org
     */
    @SdkInternal
    public static Map<Long, Org> getOrgMap(List<Long> orgIdList) {
        // Null or empty input returns an empty map without running a query.
        if (CollectionUtils.isEmpty(orgIdList)) {
            return new HashMap<>(1);
        }
        Map<Long, Org> map = new HashMap<>(8);
        // A single IN filter covers all ids; ids with no bos_org row get no entry, and duplicate
        // ids in the list collapse to one key.
        QFilter idFilter = new QFilter("id", QCP.in, orgIdList);

        QFilter[] filters = new QFilter[] {idFilter};
        
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet ds =
            QueryServiceHelper.queryDataSet("OrgHelper.getOrgMap", "bos_org", "id, number, name", filters, "");) {
            
            while (ds.hasNext()) {
                Row row = ds.next();
                Long k = row.getLong("id");
                String number = row.getString("number");
                String name = row.getString("name");
                Org orgDo = new Org(k, number, name);
                map.put(k, orgDo);
            }
        }
        return map;
    }

    /**
     * 获取模式 pattern map
     * 
     * @return 模式Do map; k:模式Id; v: OrgPattern
     */
    @SdkInternal
    public static Map<String, OrgPattern> getOrgPatternMap() {
        // Uses the uncached load with a null filter, so every pattern is read from the database on
        // each call.
        DynamicObject[] arr = BusinessDataServiceHelper.load("bos_org_pattern", "id, number, name, patterntype", null);
        if (null == arr || 0 == arr.length) {
            return new HashMap<>(1);
        }
        Map<String, OrgPattern> map = new HashMap<>(arr.length);
        Arrays.stream(arr).forEach(x -> {
            String id = x.getString("id");
            String number = x.getString("number");
            String patterntype = x.getString("patterntype");
            String name = x.getString("name");
            OrgPattern orgDo = new OrgPattern(id, number, patterntype, name);
            // Keyed by the id string; a later record with the same id string would replace the
            // earlier one.
            map.put(id, orgDo);
        });
        return map;
    }

    /**
     * 获取模式 pattern id, type map, 结果按账套缓存在线程缓存中
     * 
     * @return 模式type map; k:模式Id; v:模式type
     */
    public static Map<String, String> getOrgPatternTypeMap() {
        // Same per-account thread-cache scheme as getAllOrgNameMap, with its own prefix so the two
        // entries never collide.
        String key = String.format("%s%s", "getOrgPatternTypeMap_", RequestContext.get().getAccountId());
        Map<String, Map<String, String>> threadCacheMap =
            (Map<String, Map<String, String>>) ThreadCache.get(key, new Callable<Map<String, Map<String, String>>>() {

                @Override
                public Map<String, Map<String, String>> call() throws Exception {
                    Map<String, Map<String, String>> map = new HashMap<>(8);
                    Map<String, String> orgPatternTypeMapPri = getOrgPatternTypeMapPri();
                    if (null == orgPatternTypeMapPri) {
                        return map;
                    }
                    map.put("getOrgPatternTypeMap_", orgPatternTypeMapPri);
                    return map;
                }
            });
        // Returns null when the loader returned null, because the outer map is then empty.
        return threadCacheMap.get("getOrgPatternTypeMap_");
    }

    private static Map<String, String> getOrgPatternTypeMapPri() {
        DynamicObject[] arr = BusinessDataServiceHelper.load("bos_org_pattern", "id, number, name, patterntype", null);
        if (null == arr || 0 == arr.length) {
            return new HashMap<>(1);
        }
        Map<String, String> map = new HashMap<>(arr.length);
        Arrays.stream(arr).forEach(x -> {
            // The id is read as a long and turned back into a string, so keys take the same
            // String.valueOf form as getAllOrgNameMap; the value is the raw patterntype string.
            long id = x.getLong("id");
            String typeId = x.getString("patterntype");
            String typeVal = typeId;
            map.put(String.valueOf(id), typeVal);
        });
        return map;
    }

    /**
     * 查找适合的 view, 先按 number 查找, 再按 id 查找; id 和 number 都返回
     * 
     * @param viewNumberOrId 视图编号或id
     * @return [number, id]
     */
    @SdkInternal
    public static String[] getSuitableViewId(String viewNumberOrId) {
        // Blank input yields a pair of empty strings rather than null, so callers can index the
        // array without a null check.
        if (StringUtils.isEmpty(viewNumberOrId)) {
            logger.warn("OrgHelper.getSuitableViewId, viewNumberOrId is empty.");
            return new String[] {"", ""};
        }
        String selectProperties = "id,number";

        // A number match wins: if some view's number equals the argument, that view is returned
        // even when another view has the same value as its id.
        DynamicObject dObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_viewschema", selectProperties,
            new QFilter[] {new QFilter("number", QCP.equals, viewNumberOrId)});
        if (null != dObj) {
            return new String[] {dObj.getString("number"), dObj.getString("id")};
        }
        try {
            // The id lookup runs only when the argument parses as a long; e.g. an unmatched "1001"
            // is retried as id 1001, while a non-numeric value skips this query.
            dObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_viewschema", selectProperties,
                new QFilter[] {new QFilter("id", QCP.equals, Long.valueOf(viewNumberOrId))});
        } catch (NumberFormatException e) {
            // 非数字的编号未找到时, 不再按 id 查找
            dObj = null;
        }
        if (null != dObj) {
            return new String[] {dObj.getString("number"), dObj.getString("id")};
        }
        // Both lookups failed, so the same empty pair as for blank input is returned.
        logger.warn("OrgHelper.getSuitableViewId, find by viewNumberOrId is empty.");
        return new String[] {"", ""};
    }

    /**
     * 根据组织 id / number / name 集合, 获取组织Dim map
     * 
     * @param idOrNumberOrNameSet 组织 id / number / name 集合
     * @param keyType 键类型: id, number, name
     * @return 组织map; k:按 keyType 取的 id / number / name; v:Dim 集合
     */
    @SdkInternal
    public static Map<String, Set<Dim>> getOrgMap(Set<String> idOrNumberOrNameSet, String keyType) {

        // Keys follow keyType; each key maps to a set of Dims because several orgs can share a
        // name or number.
        Map<String, Set<Dim>> map = new HashMap<>(8);

        List<QFilter> qFilterList = new ArrayList<>(10);

        // At most one of these three branches adds a filter, chosen by keyType. If the set is null
        // or empty, or keyType is none of id, number or name, no filter is added and the query
        // reads every bos_org row. For "id", every element must parse as a long, because
        // Long::valueOf is applied to each one.
        if (null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty()
            && Objects.equals("id", keyType)) {
            qFilterList
                .add(new QFilter("id", QCP.in,
                    idOrNumberOrNameSet.stream().map(Long::valueOf).collect(Collectors.toSet())));
        }
        if (null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty()
            && Objects.equals("number", keyType)) {
            qFilterList.add(new QFilter("number", QCP.in, idOrNumberOrNameSet));
        }
        if (null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty()
            && Objects.equals("name", keyType)) {
            qFilterList.add(new QFilter("name", QCP.in, idOrNumberOrNameSet));
        }
        Dim one = null;
        try (DataSet ds = QueryServiceHelper.queryDataSet("OrgHelper.getOrgMap", "bos_org", "id, number, name",
            qFilterList.toArray(new QFilter[qFilterList.size()]), "")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // Each row gets a fresh Dim, so rows that share a key become separate members of
                // that key's set.
                one = new Dim();

                Long id = row.getLong("id");
                String number = row.getString("number");
                String name = row.getString("name");

                one.setDimId(id);
                one.setDimNumber(number);
                one.setDimName(name);

                // k 返回 id
                if (Objects.equals("id", keyType)) {
                    map.computeIfAbsent(String.valueOf(id), k -> new HashSet<>()).add(one);

                } else if (Objects.equals("name", keyType)) {
                    map.computeIfAbsent(name, k -> new HashSet<>()).add(one);
                } else if (Objects.equals("number", keyType)) {
                    map.computeIfAbsent(number, k -> new HashSet<>()).add(one);
                }

            }
        }
        return map;
    }
}
