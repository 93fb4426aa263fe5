/*
 * Reads permission control types from t_perm_ctrltype, keeping enabled rows with status 'C' and
 * taking each localized name from t_perm_ctrltype_l with the main-table name as fallback, and
 * returns them as lists or as maps keyed by business object, number or id. rewriteMainEntityType
 * uses that list to replace the item types, base entity ids and combo items of one
 * ItemClassTypeProp field, and reWriteMultiBasedataType applies this to a clone of an entity type
 * during a GetEntityTypeEventArgs event. The dimension helpers load id, number and name of a
 * basedata entity, by direct SQL for organization dimensions or through BusinessDataServiceHelper,
 * and split large id lists into batches run on a static two-thread pool. Validation helpers check
 * dimension types, duplicate number, name or business object, and the maximum sequence.
 */
package kd.bos.permission.cache.helper;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.RefEntityTypeCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 权限控制维度类型相关的辅助方法。
 */
@SdkInternal
public class IsoDimHelper {

    private static Log log = LogFactory.getLog(IsoDimHelper.class);

    /**
     * Shared by every caller of getDimMapWithIds; with two threads, any batches beyond the second
     * wait in the pool's queue until a thread frees up.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_IsoDimHelper_Pool", 2);

    /**
     * The rewrite runs on a clone of the original type and only the clone is installed through
     * setNewEntityType; any failure is logged and rethrown as KDException carrying only the
     * message text.
     */
    public static void reWriteMultiBasedataType(GetEntityTypeEventArgs args, String controlFlag, PermCtrlTypeReq req) {
        try {
            MainEntityType oldMainType = args.getOriginalEntityType();
            MainEntityType newMainType = (MainEntityType) oldMainType.clone();
            rewriteMainEntityType(controlFlag, req, newMainType);
            args.setNewEntityType(newMainType);
        } catch (Exception exp) {
            log.warn("IsoDimHelper.reWriteMultiBasedataType error.", exp);
            throw new KDException("IsoDimHelper.reWriteMultiBasedataType error." + exp.getMessage());
        }
    }

    /**
     * 重建某个字段的RefType。
     * @param controlFlag 控制维度业务对象。
     * @param req 重建参数。
     * @param mainEntityType mainEntityType.
     */
    public static void rewriteMainEntityType(String controlFlag, PermCtrlTypeReq req, MainEntityType mainEntityType) {
        try {
            // A type without this field is left unchanged; a field that is not an
            // ItemClassTypeProp fails the cast further down, and the outer catch reports it.
            DynamicProperty dimtypeDynPro = mainEntityType.getProperty(controlFlag);
            if (null == dimtypeDynPro) {
                return;
            }
            if (null == req) {
                // With no request given, a default one is built from a set holding "1" and a set
                // holding bos_objecttype, and the field is rewritten against that.
                req = new PermCtrlTypeReq(Sets.newHashSet("1"),
                        null, null, Sets.newHashSet("bos_objecttype"),
                        null);
            }
            // 控制维度类型列表为空时不做处理。
            List<PermCtrlType> permCtrlTypeList = getPermCtrlTypeList(req);
            // An empty list returns here and keeps the field as it was, whereas a non-empty list
            // whose entries all fail below leaves the field with empty collections.
            if (null == permCtrlTypeList || permCtrlTypeList.isEmpty()) {
                return;
            }

            // The new collections are filled completely before the field's own collections are
            // touched, so the field is changed in one step after the loop; the LinkedHashMap keeps
            // the order of the list, which follows fseq.
            int size = permCtrlTypeList.size();
            Map<String, RefEntityType> itemTypesNew = new LinkedHashMap<>(size);
            List<String> baseEntityIdsNew = new ArrayList<>(size);
            List<ValueMapItem> comboItemsNew = new ArrayList<>(size);

            ItemClassTypeProp property = (ItemClassTypeProp) dimtypeDynPro;
            Map<String, DynamicObjectType> itemTypes = property.getItemTypes();
            List<String> baseEntityIds = property.getBaseEntityIds();
            List<ValueMapItem> comboItems = property.getComboItems();

            for (PermCtrlType permCtrlType : permCtrlTypeList) {
                String entNum = permCtrlType.getBizobjectid();
                try {
                    RefEntityType refEntityType = null;
                    // An item type the field already holds for this entity number is reused;
                    // otherwise it is resolved through the thread-cached lookup.
                    if (itemTypes.containsKey(entNum)) {
                        refEntityType = (RefEntityType) itemTypes.get(entNum).clone();
                    }
                    else {
                        refEntityType = getRefEntityType(entNum);
                    }

                    // This exception and any other per-entry failure, including a failed cast to
                    // RefEntityType, are caught just below, logged at info level and skipped, so
                    // one bad control type does not abort the rewrite.
                    if (refEntityType == null) {
                        throw new KDBizException("IsoDimHelper.rewriteMainEntityType, Perm DimType " + entNum + " refEntityType Not Found. ");
                    }

                    // The control type's own name wins; if it is empty, the entity's display name
                    // is kept, e.g. name "" → refEntityType.getDisplayName().
                    LocaleString caption = (StringUtils.isEmpty(permCtrlType.getName())) ? refEntityType.getDisplayName() : new LocaleString(permCtrlType.getName());
                    // setDisplayName is called on a fresh clone, not on the object taken from
                    // itemTypes or from the thread cache.
                    refEntityType = (RefEntityType) refEntityType.clone();
                    refEntityType.setDisplayName(caption);
                    itemTypesNew.put(entNum, refEntityType);
                    baseEntityIdsNew.add(entNum);
                    // Each combo item is built from an empty string, the entity number and the
                    // same caption, so the three collections stay aligned entry for entry.
                    ValueMapItem one = new ValueMapItem("", entNum, caption);
                    comboItemsNew.add(one);
                } catch (Exception e2) {
                    log.info("IsoDimHelper.rewriteMainEntityType error, {} Not Found.", entNum, e2);
                    continue;
                }
            }
            // 真正覆盖某个字段的 RefType  clear and add.
            itemTypes.clear();
            itemTypes.putAll(itemTypesNew);
            baseEntityIds.clear();
            baseEntityIds.addAll(baseEntityIdsNew);
            comboItems.clear();
            comboItems.addAll(comboItemsNew);
        } catch (Exception e) {
            // Only the message text is carried into the KDException; the original exception
            // appears in the log.
            log.warn("IsoDimHelper.rewriteMainEntityType error.", e);
            throw new KDException("IsoDimHelper.rewriteMainEntityType error." + e.getMessage());
        }
    }

    /**
     * Looks up the RefEntityType once per thread and key; the supplier always returns a map, empty
     * when RefEntityTypeCache finds nothing, so a miss yields an empty map and this method returns
     * null for it.
     */
    private static RefEntityType getRefEntityType(String entNum) {
        RequestContext rc = RequestContext.get();
        // Key parts are joined without a separator, e.g. account "100" and entity "bd_x" give
        // "getRefEntityType_100bd_x".
        String key = String.format("%s%s%s", "getRefEntityType_", rc.getAccountId(), entNum);
        Map<String, RefEntityType> threadCacheMap = (Map<String, RefEntityType>) ThreadCache.get(key, () -> {
            Map<String, RefEntityType> map = new HashMap<>(8);
            RefEntityType refEntityType = RefEntityTypeCache.getRefEntityType(entNum, true);
            if (null == refEntityType) {
                return map;
            }
            map.put("refEntityType", refEntityType);
            return map;
        });
        return threadCacheMap.get("refEntityType");
    }

    /**
     * 权限控制类型。 id、masterid、modifytime、createtime、enable、modifierid、creatorid、status
     * 、number、bizobjectid、name、systreefilter、myhasright_dr、system、seq，返回的是一个list。
     *
     * @param req 筛选条件。
     * @return 权限控制类型。
     */
    public static List<PermCtrlType> getPermCtrlTypeList(PermCtrlTypeReq req) {
        // Runs the filtered control-type query on the permission route and the BaseFormModel
        // entity-design query on the meta route, then joins them in DataSet on fbizobjectid =
        // bfnum, since the two queries use different routes and cannot be joined in SQL.
        List<PermCtrlType> list = new ArrayList<>(8);
        Map<String, Object> sqlParamsMap = getPermCtrlTypeSqlParamsMap(req);
        String sql = (String) sqlParamsMap.get("sql");
        List<Object> paramList = (List<Object>) sqlParamsMap.get("paramList");
        // 只保留业务对象为 BaseFormModel 模型类型的。
        try (DataSet permCtrlTypeDs = DB.queryDataSet("IsoDimHelper.getPermCtrlType", DBRoute.permission, sql, paramList.toArray())) {
            try (DataSet baseFormDs = DB.queryDataSet("IsoDimHelper.getBaseFormType", DBRoute.meta,
                    "select fnumber bfnum from t_meta_entitydesign where fmodeltype = 'BaseFormModel'")) {
                try (DataSet finalDs = permCtrlTypeDs.join(baseFormDs).on("fbizobjectid", "bfnum")
                        .select(new String[]{"fid", "fmasterid", "fmodifytime", "fcreatetime", "fenable", "fmodifierid"
                                , "fcreatorid", "fstatus", "fnumber", "fbizobjectid", "aName", "bName", "fsystreefilter"
                                , "fmyhasright_dr", "fsystem", "fseq"})
                        .finish()) {
                        PermCtrlType one = null;
                        for (Row row : finalDs) {
                        one = new PermCtrlType();
                        one.setId(row.getString("fid"));
                        one.setMasterid(row.getString("fmasterid"));
                        one.setModifytime(row.getString("fmodifytime"));
                        one.setCreatetime(row.getString("fcreatetime"));
                        one.setEnable(row.getString("fenable"));
                        one.setModifierid(row.getString("fmodifierid"));
                        one.setCreatorid(row.getString("fcreatorid"));
                        one.setStatus(row.getString("fstatus"));
                        one.setNumber(row.getString("fnumber"));
                        one.setBizobjectid(row.getString("fbizobjectid"));
                        String bName = row.getString("bName");
                        String aName = row.getString("aName");
                        // bName is the name for the current language from the left-joined locale
                        // table; when that row is missing or empty, the main-table name aName is
                        // used.
                        one.setName((StringUtils.isEmpty(bName)) ? aName : bName);
                        one.setSysTreeFilter(row.getString("fsystreefilter"));
                        one.setMyhasrightDr(row.getString("fmyhasright_dr"));
                        one.setSystem(row.getString("fsystem"));
                        // getInteger is used here, while the map variants below read fseq with
                        // getInt, which returns 0 for SQL NULL.
                        one.setSeq(row.getInteger("fseq"));
                        list.add(one);
                    }
                }
            }
        }

        return list;
    }

    /**
     * 权限控制类型，按业务对象标识索引。
     *
     * @param req 筛选条件。
     * @return 业务对象标识 -> 权限控制类型。
     */
    public static Map<String, PermCtrlType> getEntPermCtrlTypeMap(PermCtrlTypeReq req) {
        // Same SQL as getPermCtrlTypeList but on the base route and without the BaseFormModel
        // join, keyed by business object id; because rows come ordered by fseq, a later type with
        // the same business object replaces an earlier one.
        Map<String, Object> sqlParamsMap = getPermCtrlTypeSqlParamsMap(req);
        String sql = (String) sqlParamsMap.get("sql");
        List<Object> paramList = (List<Object>) sqlParamsMap.get("paramList");
        return (Map<String, PermCtrlType>) DB.query(DBRoute.base, sql,
                paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Map<String, PermCtrlType>>() {
                    @Override
                    public Map<String, PermCtrlType> handle(ResultSet rs) throws Exception {
                        Map<String, PermCtrlType> map = new HashMap<>(8);
                        PermCtrlType one = null;
                        while (rs.next()) {
                            one = new PermCtrlType();
                            one.setId(rs.getString("fid"));
                            one.setMasterid(rs.getString("fmasterid"));
                            one.setModifytime(rs.getString("fmodifytime"));
                            one.setCreatetime(rs.getString("fcreatetime"));
                            one.setEnable(rs.getString("fenable"));
                            one.setModifierid(rs.getString("fmodifierid"));
                            one.setCreatorid(rs.getString("fcreatorid"));
                            one.setStatus(rs.getString("fstatus"));
                            one.setNumber(rs.getString("fnumber"));
                            String fbizobjectid = rs.getString("fbizobjectid");
                            one.setBizobjectid(fbizobjectid);
                            String bName = rs.getString("bName");
                            String aName = rs.getString("aName");
                            // 优先取当前语言的名称，没有则取主表名称。
                            one.setName((StringUtils.isEmpty(bName)) ? aName : bName);
                            one.setSysTreeFilter(rs.getString("fsystreefilter"));
                            one.setMyhasrightDr(rs.getString("fmyhasright_dr"));
                            one.setSystem(rs.getString("fsystem"));
                            // JDBC getInt returns 0 when fseq is NULL.
                            one.setSeq(rs.getInt("fseq"));
                            map.put(fbizobjectid, one);
                        }
                        return map;
                    }
                });
    }

    /**
     * 权限控制类型，按编码索引。
     * @param req
     * @return
     */
    public static Map<String, PermCtrlType> getBigPermCtrlTypeMap(PermCtrlTypeReq req) {
        // Keyed by number; with rows ordered by fseq, a duplicate number keeps the entry with the
        // highest sequence.
        Map<String, Object> sqlParamsMap = getPermCtrlTypeSqlParamsMap(req);
        String sql = (String) sqlParamsMap.get("sql");
        List<Object> paramList = (List<Object>) sqlParamsMap.get("paramList");
        return (Map<String, PermCtrlType>) DB.query(DBRoute.base, sql,
                paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Map<String, PermCtrlType>>() {
                    @Override
                    public Map<String, PermCtrlType> handle(ResultSet rs) throws Exception {
                        Map<String, PermCtrlType> map = new HashMap<>(8);
                        PermCtrlType one = null;
                        while (rs.next()) {
                            one = new PermCtrlType();
                            one.setId(rs.getString("fid"));
                            one.setMasterid(rs.getString("fmasterid"));
                            one.setModifytime(rs.getString("fmodifytime"));
                            one.setCreatetime(rs.getString("fcreatetime"));
                            one.setEnable(rs.getString("fenable"));
                            one.setModifierid(rs.getString("fmodifierid"));
                            one.setCreatorid(rs.getString("fcreatorid"));
                            one.setStatus(rs.getString("fstatus"));
                            String fnumber = rs.getString("fnumber");
                            one.setNumber(fnumber);
                            one.setBizobjectid(rs.getString("fbizobjectid"));
                            String bName = rs.getString("bName");
                            String aName = rs.getString("aName");
                            // 优先取当前语言的名称，没有则取主表名称。
                            one.setName((StringUtils.isEmpty(bName)) ? aName : bName);
                            one.setSysTreeFilter(rs.getString("fsystreefilter"));
                            one.setMyhasrightDr(rs.getString("fmyhasright_dr"));
                            one.setSystem(rs.getString("fsystem"));
                            one.setSeq(rs.getInt("fseq"));
                            map.put(fnumber, one);
                        }
                        return map;
                    }
                });
    }

    /**
     * 权限控制类型，按id索引。
     * @param req
     */
    public static Map<String, PermCtrlType> getPermCtrlTypeMap(PermCtrlTypeReq req) {
        // Keyed by fid, otherwise built the same way as the business-object and number variants.
        Map<String, Object> sqlParamsMap = getPermCtrlTypeSqlParamsMap(req);
        String sql = (String) sqlParamsMap.get("sql");
        List<Object> paramList = (List<Object>) sqlParamsMap.get("paramList");
        return (Map<String, PermCtrlType>) DB.query(DBRoute.base, sql,
                paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Map<String, PermCtrlType>>() {
                    @Override
                    public Map<String, PermCtrlType> handle(ResultSet rs) throws Exception {
                        Map<String, PermCtrlType> map = new HashMap<>(8);
                        PermCtrlType one = null;
                        while (rs.next()) {
                            one = new PermCtrlType();
                            String fid = rs.getString("fid");
                            one.setId(fid);
                            one.setMasterid(rs.getString("fmasterid"));
                            one.setModifytime(rs.getString("fmodifytime"));
                            one.setCreatetime(rs.getString("fcreatetime"));
                            one.setEnable(rs.getString("fenable"));
                            one.setModifierid(rs.getString("fmodifierid"));
                            one.setCreatorid(rs.getString("fcreatorid"));
                            one.setStatus(rs.getString("fstatus"));
                            one.setNumber(rs.getString("fnumber"));
                            one.setBizobjectid(rs.getString("fbizobjectid"));
                            String bName = rs.getString("bName");
                            String aName = rs.getString("aName");
                            // 优先取当前语言的名称，没有则取主表名称。
                            one.setName((StringUtils.isEmpty(bName)) ? aName : bName);
                            one.setSysTreeFilter(rs.getString("fsystreefilter"));
                            one.setMyhasrightDr(rs.getString("fmyhasright_dr"));
                            one.setSystem(rs.getString("fsystem"));
                            one.setSeq(rs.getInt("fseq"));
                            map.put(fid, one);
                        }
                        return map;
                    }
                });
    }

    /**
     * Returns the SQL under "sql" and its bind values under "paramList"; the placeholders and the
     * values are appended in the same fixed order (id, system tree filter, myhasright_dr, number,
     * excluded business objects, business object range), which keeps them matched.
     */
    private static Map<String, Object> getPermCtrlTypeSqlParamsMap(PermCtrlTypeReq req) {

        if (null == req) {
            // A null request behaves like a request with no filters, giving every enabled control
            // type with status 'C'.
            req = new PermCtrlTypeReq();
        }

        Set<String> idSet = req.getIdSet();

        Set<String> sysTreeFilterSet = req.getSysTreeFilterSet();
        Set<String> myhasrightDrSet = req.getMyhasrightDrSet();
        Set<String> numberSet = req.getNumberSet();
        Set<String> excludeBizEntNumSet = req.getExcludeBizEntNumSet();
        Set<String> bizEntNumRangeSet = req.getBizEntNumRangeSet();

        // 第一个参数是多语言表的语言标识。
        List<Object> paramList = new ArrayList<>(10);
        // Added first because the locale placeholder in the left join comes before every
        // placeholder in the where clause.
        paramList.add(RequestContext.get().getLang().name());

        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid, a.fmasterid, a.fmodifytime, a.fcreatetime, a.fenable, a.fmodifierid, a.fcreatorid")
                .append(", a.fstatus, a.fnumber, a.fbizobjectid, a.fname aName, b.fname bName, a.fsystreefilter")
                .append(", a.fmyhasright_dr, a.fsystem, a.fseq ");
        sb.append(" from t_perm_ctrltype a");
        // A left join, so a control type without a row for this locale is still returned, with
        // bName null.
        sb.append(" left join t_perm_ctrltype_l b on a.fid = b.fid and b.flocaleid = ? ");
        sb.append(" where a.fenable = '1' and a.fstatus = 'C' ");
        if (null != idSet && !idSet.isEmpty()) {
            // One placeholder per element, e.g. idSet {"11","12"} → " and a.fid in (?,?) " with
            // both ids added after the language; null or empty sets add no clause.
            String idSetStr = String.join(",", Collections.nCopies(idSet.size(), "?"));
            sb.append(" and a.fid in (").append(idSetStr).append(") ");
            paramList.addAll(idSet);
        }
        // 按系统树过滤标识过滤。
        if (null != sysTreeFilterSet && !sysTreeFilterSet.isEmpty()) {
            String sysTreeFilterSetStr = String.join(",", Collections.nCopies(sysTreeFilterSet.size(), "?"));
            sb.append(" and a.fsystreefilter in (").append(sysTreeFilterSetStr).append(") ");
            paramList.addAll(sysTreeFilterSet);
        }
        // 按 myhasright_dr 过滤。
        if (null != myhasrightDrSet && !myhasrightDrSet.isEmpty()) {
            String myhasrightDrSetStr = String.join(",", Collections.nCopies(myhasrightDrSet.size(), "?"));
            sb.append(" and a.fmyhasright_dr in (").append(myhasrightDrSetStr).append(") ");
            paramList.addAll(myhasrightDrSet);
        }
        if (null != numberSet && !numberSet.isEmpty()) {
            String numberSetStr = String.join(",", Collections.nCopies(numberSet.size(), "?"));
            sb.append(" and a.fnumber in (").append(numberSetStr).append(") ");
            paramList.addAll(numberSet);
        }
        if (null != excludeBizEntNumSet && !excludeBizEntNumSet.isEmpty()) {
            String excludeBizEntNumSetStr = String.join(",", Collections.nCopies(excludeBizEntNumSet.size(), "?"));
            // This is the only exclusion filter; every other set narrows the result with "in".
            sb.append(" and a.fbizobjectid not in (").append(excludeBizEntNumSetStr).append(") ");
            paramList.addAll(excludeBizEntNumSet);
        }
        if (null != bizEntNumRangeSet && !bizEntNumRangeSet.isEmpty()) {
            String bizEntNumRangeSetStr = String.join(",", Collections.nCopies(bizEntNumRangeSet.size(), "?"));
            sb.append(" and a.fbizobjectid in (").append(bizEntNumRangeSetStr).append(") ");
            paramList.addAll(bizEntNumRangeSet);
        }

        // The list variant returns rows in this order; the map variants keep only the last row per
        // key in it.
        sb.append(" order by a.fseq");

        Map<String, Object> map = new HashMap<>();
        map.put("sql", sb.toString());
        map.put("paramList", paramList);
        return map;
    }


    /**
     * Uses only the system tree and number filters and no locale join, so the parameter list
     * starts empty; null or empty sets leave that filter out, and both empty return the numbers of
     * all enabled types with status 'C'.
     */
    public static Set<String> getPermCtrlTypeNumberSet(Set<String> sysTreeFilterSet, Set<String> numberSet) {
        List<Object> paramList = new ArrayList<>(10);
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fnumber ");
        sb.append(" from t_perm_ctrltype a");
        sb.append(" where a.fenable = '1' and a.fstatus = 'C'");
        // 按系统树过滤标识过滤。
        if (null != sysTreeFilterSet && !sysTreeFilterSet.isEmpty()) {
            String sysTreeFilterSetStr = String.join(",", Collections.nCopies(sysTreeFilterSet.size(), "?"));
            sb.append(" and a.fsystreefilter in (").append(sysTreeFilterSetStr).append(") ");
            paramList.addAll(sysTreeFilterSet);
        }
        if (null != numberSet && !numberSet.isEmpty()) {
            String numberSetStr = String.join(",", Collections.nCopies(numberSet.size(), "?"));
            sb.append(" and a.fnumber in (").append(numberSetStr).append(") ");
            paramList.addAll(numberSet);
        }
        return (Set<String>) DB.query(DBRoute.base, sb.toString(), paramList.toArray(), new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> result = new HashSet<>(8);
                while (rs.next()) {
                    result.add(rs.getString("fnumber"));
                }
                return result;
            }
        });
    }

    /**
     * Keyed by business object id, each value a map of fnumber, fname and fid, with langStr bound
     * to the locale placeholder; there is no order by here, so which row wins when two share a
     * business object is not fixed by the query.
     */
    public static Map<String, Map<String, Object>> getPermCtrlTypeMap(String langStr) {
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fbizobjectid, a.fnumber, b.fname bName, a.fname aName, a.fid");
        sb.append(" from t_perm_ctrltype a");
        sb.append(" left join t_perm_ctrltype_l b on a.fid = b.fid and b.flocaleid = ?");
        sb.append(" where a.fenable = '1' and a.fstatus = 'C'");
        Object[] params = new Object[] {langStr};
        return (Map<String, Map<String, Object>>) DB.query(DBRoute.base, sb.toString(), params,
                new ResultSetHandler<Map<String, Map<String, Object>>>() {
                    @Override
                    public Map<String, Map<String, Object>> handle(ResultSet rs) throws Exception {
                        Map<String, Map<String, Object>> map = new HashMap<>(8);
                        Map<String, Object> one = null;
                        while (rs.next()) {
                            // id,number,name
                            one = new HashMap<>(3);
                            String fbizobjectid = rs.getString("fbizobjectid");
                            String fnumber = rs.getString("fnumber");
                            String bName = rs.getString("bName");
                            String aName = rs.getString("aName");
                            String fid = rs.getString("fid");
                            one.put("fnumber", fnumber);
                            one.put("fname", (StringUtils.isEmpty(bName)) ? aName : bName);
                            one.put("fid", fid);
                            map.put(fbizobjectid, one);
                        }
                        return map;
                    }
                });
    }

    /**
     * 取维度数据。ids 为空时取该维度类型的全部数据。
     *
     * @param ids     维度id的集合。
     * @param dimType 维度
     * @return
     */
    public static Map<Long, Dim> getDimMap(List<Long> ids, String dimType) {
        // An empty type returns an empty map; otherwise the number and name properties are
        // resolved once and reused, and an empty or null id list loads every record of the type.
        if (StringUtils.isEmpty(dimType)) {
            return new HashMap<>(1);
        }
        String dimSelectProps = getDimSelectProps(dimType);
        if (CollectionUtils.isEmpty(ids)) {
            return getDimMapWithoutIds(dimType, dimSelectProps);
        }
        else {
            return getDimMapWithIds(ids, dimType, dimSelectProps);
        }
    }

    /**
     * Organization dimensions are read by plain SQL from the entity's table on its own route,
     * using the column aliases of its number and name properties; other types are loaded as
     * DynamicObjects with no id filter and converted by getDimMapResult.
     */
    private static Map<Long, Dim> getDimMapWithoutIds(String dimType, String dimSelectProps) {
        if (StringUtils.isEmpty(dimType)) {
            return new HashMap<>(1);
        }
        try {
            MainEntityType met = EntityMetadataCache.getDataEntityType(dimType);
            if (checkOrgDim(dimType)) {
                // 组织维度直接查表。
                String tableName = met.getAlias();
                String dbRouteKey = met.getDBRouteKey();

                // Both paths require a BasedataEntityType; any other type fails the cast, and the
                // catch below rethrows it as KDBizException with error code "0".
                BasedataEntityType bdet = (BasedataEntityType) met;
                String numberProperty = bdet.getNumberProperty();
                String numberField = bdet.findProperty(numberProperty).getAlias();

                String nameProperty = bdet.getNameProperty();
                String nameField = bdet.findProperty(nameProperty).getAlias();

                StringBuilder sql = new StringBuilder();
                sql.append("select fid");
                sql.append(',').append(numberField);
                sql.append(',').append(nameField);
                sql.append(" from ").append(tableName);
                return (Map<Long, Dim>) DB.query(DBRoute.of(dbRouteKey), sql.toString(), new ResultSetHandler<Map<Long, Dim>>() {
                    @Override
                    public Map<Long, Dim> handle(ResultSet rs) throws Exception {
                        Map<Long, Dim> map = new HashMap<>(rs.getRow());
                        Dim dim = null;
                        while (rs.next()) {
                            Long dimId = rs.getLong("fid");
                            dim = new Dim(dimId, rs.getString(numberField), rs.getString(nameField), dimType);
                            map.put(dimId, dim);
                        }
                        return map;
                    }
                });
            } else {
                Map<Object, DynamicObject> dObjFromMap = IsoDimHelper.getDimDynMap(null, dimType, dimSelectProps);
                DynamicObject[] dObjFromArr = dObjFromMap.values().stream().toArray(DynamicObject[]::new);
                return getDimMapResult(dObjFromArr, dimType);
            }
        } catch (Exception e) {
            log.warn("IsoDimHelper.getDimMapWithoutIds error.", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
        }
    }

    /**
     * The batch count comes from SqlUtil.getBatchCount with PermHelperConst.CONST_200 and the id
     * count, ListUtil.averageAssign spreads the ids over that many lists, and each list is loaded
     * as its own task on the shared pool.
     */
    private static Map<Long, Dim> getDimMapWithIds(List<Long> ids, String dimType, String dimSelectProps) {
        if (StringUtils.isEmpty(dimType) || CollectionUtils.isEmpty(ids)) {
            return new HashMap<>(1);
        }
        int size = ids.size();
        int m = SqlUtil.getBatchCount(PermHelperConst.CONST_200, size);
        List<List<Long>> listAvg = ListUtil.averageAssign(ids, m);

        int avgSize = listAvg.size();
        List<Future> futureList = new ArrayList<>(avgSize);
        for (int i = 0; i < avgSize; i++) {
            // The anonymous Callable can only capture an effectively final copy of the loop index.
            int finalI = i;
            futureList.add(pool.submit(new Callable() {
                @Override
                public Object call() throws Exception {
                    try {
                        Map<Object, DynamicObject> dObjFromMap = IsoDimHelper.getDimDynMap(listAvg.get(finalI), dimType, dimSelectProps);
                        DynamicObject[] dObjFromArr = dObjFromMap.values().stream().toArray(DynamicObject[]::new);
                        return IsoDimHelper.getDimMapResult(dObjFromArr, dimType);
                    } catch (Exception e) {
                        log.warn("IsoDimHelper.getDimMapWithIds.call error.", e);
                        throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
                    }
                }
            }));
        }
        // Sized for the total number of requested ids; batch results are merged in submission
        // order.
        Map<Long, Dim> resultMap = new HashMap<>(size);
        for (Future future : futureList) {
            try {
                // Blocks until each batch finishes; the first failing batch aborts the merge while
                // tasks already submitted keep running, and the message passed on is that of the
                // ExecutionException wrapping the task's error.
                Map<Long, Dim> o = (Map<Long, Dim>) future.get();
                resultMap.putAll(o);
            } catch (Exception e) {
                log.warn("IsoDimHelper.getDimMapWithIds, for futureList error.", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
            }
        }
        return resultMap;
    }

    /**
     * Builds Dim entries keyed by id, reading name and number through the properties the object's
     * BasedataEntityType declares; null objects and objects of any other type are skipped.
     */
    private static Map<Long, Dim> getDimMapResult(DynamicObject[] dObjFromArr, String dimType) {
        if (null == dObjFromArr || 0 == dObjFromArr.length) {
            return new HashMap<>(1);
        }
        Map<Long, Dim> map = new HashMap<>(dObjFromArr.length);
        Dim dim = null;
        for (DynamicObject dynamicObject : dObjFromArr) {
            if (null != dynamicObject) {
                long id = dynamicObject.getLong("id");
                IDataEntityType dataEntityType = dynamicObject.getDataEntityType();
                if (dataEntityType instanceof BasedataEntityType) {
                    BasedataEntityType bet = (BasedataEntityType) dataEntityType;
                    String dimObjName = dynamicObject.getString(bet.getNameProperty());
                    String dimObjNumber = dynamicObject.getString(bet.getNumberProperty());
                    dim = new Dim(Long.valueOf(id), dimObjNumber, dimObjName, dimType);
                    map.put(id, dim);
                }
            }
        }
        return map;
    }

    /**
     * Returns true for "DIM_ORG" and "bos_org", and also for a null or empty type.
     */
    public static boolean checkOrgDim(String dimType) {
        if (StringUtils.isEmpty(dimType)) {
            return true;
        }
        // bos_org、DIM_ORG 视为组织维度。
        if (!Objects.equals("DIM_ORG", dimType) && !Objects.equals("bos_org", dimType)) {
            return false;
        }
        return true;
    }

    /**
     * Same test as checkOrgDim except that a null or empty type gives false here.
     */
    public static boolean checkOrgDimMulti(String dimType) {
        if (StringUtils.isEmpty(dimType)) {
            return false;
        }
        if (!Objects.equals("DIM_ORG", dimType) && !Objects.equals("bos_org", dimType)) {
            return false;
        }
        return true;
    }

    /**
     * 控制维度类型为空不处理。
     * 或者 != 全对象。
     * @param dimType
     * @return
     */
    public static boolean addDimTypeFilter(String dimType) {
        // 不为空
        if (StringUtils.isEmpty(dimType)) {
            return false;
        }
        // 且 不等 所有业务对象
        if (Objects.equals("bos_objecttype", dimType)) {
            return false;
        }
        // Examples: "bd_x" → true, "bos_objecttype" → false, "" → false.
        return true;
    }

    /**
     * 校验  bizobj 是否能赋权。
     * 即是否在权限控制类型里，且在系统树。
     *
     * @param dimType
     * @return
     */
    public static boolean checkAuthInSysTree(String dimType) {
        if (StringUtils.isEmpty(dimType)) {
            // 为空时视为可赋权。
            return true;
        }
        // Passes a set holding "1" and the single dimType in the request; the type counts as
        // assignable only when getPermCtrlTypeList returns a row, which also needs its business
        // object to be a BaseFormModel entity.
        PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(
                Sets.newHashSet("1"), null,
                null, null,
                Sets.newHashSet(dimType));
        List<PermCtrlType> permCtrlTypeList = getPermCtrlTypeList(permCtrlTypeReq);
        if (null == permCtrlTypeList || permCtrlTypeList.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Returns "numberProperty,nameProperty", e.g. "number,name", as the select list for a load; a
     * type that is not basedata fails the cast and is rethrown as KDBizException with code "0".
     */
    public static String getDimSelectProps(String dimType) {
        if (StringUtils.isEmpty(dimType)) {
            return "";
        }
        try {
            MainEntityType met = EntityMetadataCache.getDataEntityType(dimType);
            BasedataEntityType bdet = (BasedataEntityType) met;
            String numberProperty = bdet.getNumberProperty();
            String nameProperty = bdet.getNameProperty();
            StringBuilder selectProperties = new StringBuilder();
            selectProperties.append(numberProperty);
            selectProperties.append(',').append(nameProperty);
            return selectProperties.toString();
        } catch (Exception e) {
            log.warn("IsoDimHelper.getDimSelectProps error.", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
        }
    }

    /**
     * Maps each requested key to a property name: "id" to "id", "number" and "name" to the type's
     * number and name properties; any other key is left out of the map.
     */
    public static Map<String, String> getFieldFlagMap(String entNum, Set<String> typeSet) {
        try {
            if (StringUtils.isEmpty(entNum) || CollectionUtils.isEmpty(typeSet)) {
                // Thrown inside the try, so the catch below rewraps this and the other checks into
                // KDBizException with code "0".
                throw new KDBizException("entNum or typeSet is empty.");
            }
            MainEntityType met = EntityMetadataCache.getDataEntityType(entNum);
            if (null == met) {
                throw new KDBizException("met is null.");
            }
            BasedataEntityType bdet = (BasedataEntityType) met;
            if (null == bdet) {
                throw new KDBizException("{} is not a BasedataEntityType" + entNum);
            }
            Map<String, String> map = new HashMap<>(8);
            for (String type  : typeSet) {
                if (Objects.equals("id", type)) {
                    map.put(type, "id");
                } else if (Objects.equals("number", type)) {
                    map.put(type, bdet.getNumberProperty());
                } else if (Objects.equals("name", type)) {
                    map.put(type, bdet.getNameProperty());
                }
            }
            return map;
        } catch (Exception e) {
            log.warn("IsoDimHelper.getFieldFlagMap error.", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
        }
    }

    /**
     * Loads the type's DynamicObjects keyed by primary key; an empty or null id list adds no
     * filter and loads every record, and an empty select list is recomputed from the type's number
     * and name properties.
     */
    public static Map<Object, DynamicObject> getDimDynMap(List<Long> dimIdList, String dimType, String dimSelectProps) {
        Map<Object, DynamicObject> result = new HashMap<>(10);
        List<QFilter> filterList = new ArrayList<>(1);
        QFilter filter = null;
        if (!CollectionUtils.isEmpty(dimIdList)) {
            filter = new QFilter("id", "in", dimIdList);
            filterList.add(filter);
        }
        if (StringUtils.isEmpty(dimSelectProps)) {
            dimSelectProps = IsoDimHelper.getDimSelectProps(dimType);
        }
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(dimType, dimSelectProps,
                filterList.stream().toArray(QFilter[]::new));
        for (DynamicObject dynamicObject : dynamicObjects) {
            result.put(dynamicObject.getPkValue(), dynamicObject);
        }
        return result;
    }

    /**
     * 以 DataSet 方式取维度数据，只带 id、编码、名称。
     * @param dimIdList
     * @param dimType
     * @return
     */
    public static Map<Object, DynamicObject> getDimDynMapByDs(List<Long> dimIdList, String dimType) {
        try {
            Map<Object, DynamicObject> result = new HashMap<>(10);
            List<QFilter> filterList = new ArrayList<>(1);
            QFilter filter = null;
            if (!CollectionUtils.isEmpty(dimIdList)) {
                filter = new QFilter("id", "in", dimIdList);
                filterList.add(filter);
            }
            MainEntityType met = EntityMetadataCache.getDataEntityType(dimType);
            BasedataEntityType bdet = (BasedataEntityType) met;
            String numberProperty = bdet.getNumberProperty();
            String nameProperty = bdet.getNameProperty();

            String dimSelectProps = "id" + ',' + numberProperty + ',' + nameProperty;
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("IsoDimHelper.getDimDynMapByDs", dimType,
                    dimSelectProps, filterList.toArray(new QFilter[filterList.size()]), "")) {
                DynamicObject one = null;
                Row row;
                Object id;
                while (dataSet.hasNext()) {
                    row = dataSet.next();
                    id = row.get("id");
                    one = BusinessDataServiceHelper.newDynamicObject(dimType);
                    one.set("id", id);
                    one.set(numberProperty, row.get(numberProperty));
                    one.set(nameProperty, row.get(nameProperty));
                    result.put(id, one);
                }
            }
            return result;
        } catch (Exception e) {
            log.warn("IsoDimHelper.getDimDynMapByDs error.", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
        }
    }

    /**
     * Groups dimensions by the chosen key: "id" keys by the id as a string, "number" and "name" by
     * those values, and each key holds a set because several records can share a name or number.
     */
    public static Map<String, Set<kd.bos.permission.model.perm.Dim>> getDimSetMap(
            Set<String> idOrNumberOrNameSet, String keyType, String dimType) {
        Map<String, Set<kd.bos.permission.model.perm.Dim>> map = new HashMap<>(8);
        Map<String, String> fieldFlagMap = getFieldFlagMap(dimType,
                com.google.common.collect.Sets.newHashSet("number", "name"));
        String fieldFlag = Objects.equals("id", keyType) ? "id" : fieldFlagMap.get(keyType);
        String numberField = fieldFlagMap.get("number");
        String nameField = fieldFlagMap.get("name");

        List<QFilter> qFilterList = new ArrayList<>(10);
        // 集合为空时取全部的。
        if (null != idOrNumberOrNameSet && !CollectionUtils.isEmpty(idOrNumberOrNameSet)) {
            if (Objects.equals("id", fieldFlag)) {
                // The string-to-Long conversion runs outside the try below, so a non-numeric id
                // throws NumberFormatException straight to the caller.
                qFilterList.add(new QFilter("id", "in", idOrNumberOrNameSet.stream().map(Long::valueOf).collect(Collectors.toSet())));
            } else {
                qFilterList.add(new QFilter(fieldFlag, "in", idOrNumberOrNameSet));
            }
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet("IsoDimHelper.getDimMap", dimType,
                "id, " + IsoDimHelper.getDimSelectProps(dimType), qFilterList.toArray(new QFilter[qFilterList.size()]), "")) {
            kd.bos.permission.model.perm.Dim one = null;
            Long id;
            String number;
            String name;
            while (ds.hasNext()) {
                Row row = ds.next();
                one = new kd.bos.permission.model.perm.Dim();
                id = row.getLong("id");
                number = row.getString(numberField);
                name = row.getString(nameField);
                one.setDimId(id);
                one.setDimNumber(number);
                one.setDimName(name);
                // keyType matches at most one of the three tests, so each row lands in one group;
                // any other keyType leaves the map empty.
                if (Objects.equals("id", keyType)) {
                    map.computeIfAbsent(String.valueOf(id), k-> new HashSet<>()).add(one);
                }
                if (Objects.equals("name", keyType)) {
                    map.computeIfAbsent(name, k-> new HashSet<>()).add(one);
                } else if (Objects.equals("number", keyType)) {
                    map.computeIfAbsent(number, k-> new HashSet<>()).add(one);
                }
            }
            return map;
        } catch (Exception e1) {
            // Failures inside this try, including any thrown while the select list is built, are
            // rethrown wrapped in a RuntimeException.
            throw new RuntimeException(e1);
        }
    }

    /**
     * Same grouping as getDimSetMap but over cached DynamicObjects; here the id conversion is
     * inside the try, so a non-numeric id is also wrapped in a RuntimeException.
     */
    public static Map<String, Set<DynamicObject>> getDimDynSetMap(Set<String> idOrNumberOrNameSet,
                                             String keyType, String dimType) {
        try {
            Map<String, Set<DynamicObject>> map = new HashMap<>(8);
            Map<String, String> fieldFlagMap = getFieldFlagMap(dimType,
                    com.google.common.collect.Sets.newHashSet("number", "name"));
            String fieldFlag = Objects.equals("id", keyType) ? "id" : fieldFlagMap.get(keyType);
            String numberField = fieldFlagMap.get("number");
            String nameField = fieldFlagMap.get("name");

            List<QFilter> qFilterList = new ArrayList<>(10);
            // 集合为空时取全部的。
            if (null != idOrNumberOrNameSet && !CollectionUtils.isEmpty(idOrNumberOrNameSet)) {
                if (Objects.equals("id", fieldFlag)) {
                    qFilterList.add(new QFilter("id", "in", idOrNumberOrNameSet.stream().map(Long::valueOf).collect(Collectors.toSet())));
                } else {
                    qFilterList.add(new QFilter(fieldFlag, "in", idOrNumberOrNameSet));
                }
            }
            Map<Object, DynamicObject> docMap = BusinessDataServiceHelper.loadFromCache(
                    dimType, "id, " + IsoDimHelper.getDimSelectProps(dimType),
                    qFilterList.stream().toArray(QFilter[]::new));
            if (CollectionUtils.isEmpty(docMap)) {
                return map;
            }
            for (Map.Entry<Object, DynamicObject> doc : docMap.entrySet()) {
                Object key = doc.getKey();
                DynamicObject value = doc.getValue();
                if (Objects.equals("id", keyType)) {
                    // The key comes from the cache map, so the id group uses String.valueOf of the
                    // primary key value.
                    map.computeIfAbsent(String.valueOf(key), k-> new HashSet<>()).add(value);
                }
                if (Objects.equals("name", keyType)) {
                    map.computeIfAbsent(value.getString(nameField), k-> new HashSet<>()).add(value);
                } else if (Objects.equals("number", keyType)) {
                    map.computeIfAbsent(value.getString(numberField), k-> new HashSet<>()).add(value);
                }
            }
            return map;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads every cached perm_ctrltype with no enable or status filter and maps both the number
     * and the business object id to the business object id, e.g. number "X01" with object "bd_x" →
     * {"X01":"bd_x", "bd_x":"bd_x"}.
     */
    public static Map<String, String> permCtrlTypeMap() {
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("perm_ctrltype",
                "bizobjectid.id,number", null);
        if (CollectionUtils.isEmpty(map)) {
            return new HashMap<>(1);
        }
        Map<String, String> resultMap = new HashMap<>(map.size() * 2);
        // 编码、业务对象标识 -> 业务对象标识
        for (Map.Entry<Object, DynamicObject> mm : map.entrySet()) {
            DynamicObject value = mm.getValue();
            String number = value.getString("number");
            String bizObjId = value.getString("bizobjectid.id");
            resultMap.put(number, bizObjId);
            // If one type's number equals another type's business object id, the same key is
            // written twice and the entry handled last wins.
            resultMap.put(bizObjId, bizObjId);
        }
        return resultMap;
    }

    /**
     * Same source as permCtrlTypeMap, but both keys map to the number, e.g. {"X01":"X01",
     * "bd_x":"X01"}.
     */
    public static Map<String, String> permCtrlTypeBigMap() {
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("perm_ctrltype",
                "bizobjectid.id,number", null);
        if (CollectionUtils.isEmpty(map)) {
            return new HashMap<>(1);
        }
        Map<String, String> resultMap = new HashMap<>(map.size() * 2);
        for (Map.Entry<Object, DynamicObject> mm : map.entrySet()) {
            DynamicObject value = mm.getValue();
            String number = value.getString("number");
            String bizObjId = value.getString("bizobjectid.id");
            resultMap.put(number, number);
            resultMap.put(bizObjId, number);
        }
        return resultMap;
    }

    /**
     * 校验控制维度类型：存在于权限控制类型中，对应业务对象不为空，且不是 bos_objecttype。
     * @param dimType
     * @param permCtrlTypeMap
     * @return
     */
    public static boolean validateDimType(String dimType, Map<String, String> permCtrlTypeMap) {
        // 不为空
        if (StringUtils.isEmpty(dimType)) {
            return false;
        }
        if (CollectionUtils.isEmpty(permCtrlTypeMap)) {
            // A null or empty map loads permCtrlTypeMap, so the values checked below are business
            // object ids.
            permCtrlTypeMap = permCtrlTypeMap();
        }
        // Example: with {"X01":"bd_x"}, "X01" gives true; an unknown key, an empty value or a type
        // whose business object is bos_objecttype gives false.
        if (!permCtrlTypeMap.containsKey(dimType)
                || StringUtils.isEmpty(permCtrlTypeMap.get(dimType))
                || "bos_objecttype".equals(permCtrlTypeMap.get(dimType))) {
            return false;
        }
        return true;
    }

    /**
     * 校验编码、名称、业务对象是否重复。
     *
     */
    public static PermResult checkPropRepeat(DynamicObject dyn) {
        // Counts rows that share the number, the main-table name or the business object; with no
        // status or enable filter, disabled rows count too.
        String id = dyn.getString("id");
        String number = dyn.getString("number");
        String name = dyn.getString("name");
        String bizobjectid_id = dyn.getString("bizobjectid_id");

        List<Object> paramList = new ArrayList<>(10);
        paramList.add(number);
        paramList.add(name);
        paramList.add(bizobjectid_id);

        StringBuilder sb = new StringBuilder();
        sb.append("select count(fid) num from t_perm_ctrltype ");
        sb.append(" where (fnumber = ? or fname = ? or fbizobjectid = ? ) ");
        // When the object already has an id it is excluded from the count, so saving an existing
        // record unchanged does not report itself; the bind values stay in placeholder order:
        // number, name, business object, id.
        if (StringUtils.isNotEmpty(id)) {
            sb.append(" and fid != ? ");
            paramList.add(id);
        }
        return (PermResult) DB.query(DBRoute.base, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<PermResult>() {
            @Override
            public PermResult handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    int num = rs.getInt("num");
                    // Any match, e.g. a count of 1, gives a failure result with the localized
                    // message; no row or a count of 0 gives PermResult.ok().
                    if (num > 0) {
                        return PermResult.fail(ResManager.loadKDString("“编码”、“名称”，或“业务对象”不能重复。", "IsoDimHelper_0", "bos-permission-cache", new Object[0]));
                    }
                }
                return PermResult.ok();
            }
        });
    }

    /**
     * 取最大序号。
     * @return
     */
    public static Integer getMaxSeq() {
        // Over an empty table max(fseq) is SQL NULL, which getInt returns as 0, so callers receive
        // 0 both then and when no row comes back.
        StringBuilder sb = new StringBuilder();
        sb.append("select max(fseq) maxSeq from t_perm_ctrltype ");
        return (Integer) DB.query(DBRoute.base, sb.toString(), null, new ResultSetHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    return rs.getInt("maxSeq");
                }
                return 0;
            }
        });
    }

    /**
     * 按业务对象标识取控制类型名称。
     * @param bizObjEntNum
     * @return
     */
    public static String getCtrlTypeName(String bizObjEntNum) {
        // Each call runs the full query for the current language and then looks up the one
        // business object id; an unknown id or a null name gives "".
        if (StringUtils.isEmpty(bizObjEntNum)) {
            return "";
        }
        Map<String, Map<String, Object>> permCtrlTypeMap = IsoDimHelper.getPermCtrlTypeMap(
                RequestContext.get().getLang().name());
        Map<String, Object> permCtrlType = permCtrlTypeMap.get(bizObjEntNum);
        if (null == permCtrlType || permCtrlType.isEmpty()) {
            return "";
        }
        Object fname = permCtrlType.get("fname");
        if (null == fname) {
            return "";
        }
        return String.valueOf(fname);
    }

    /**
     * 按编码取控制类型名称。
     * @param number
     * @return
     */
    public static String getPermCtrlTypeName(String number) {
        // Builds a request whose only filter is the number, turns it into an ORM filter on
        // perm_ctrltype, and returns the name of the first row or "" when none is found; no enable
        // or status filter applies here.
        PermCtrlTypeReq req = (PermCtrlTypeReq) PermBuilder.of(PermCtrlTypeReq::new)
                .with(PermCtrlTypeReq::setNumberSet, Sets.newHashSet(number)).build();
        List<QFilter> qfilterList = getQFilter(req);

        try (DataSet ds = QueryServiceHelper.queryDataSet("IsoDimHelper.getCtrlypeName", "perm_ctrltype",
                "name", qfilterList.toArray(new QFilter[qfilterList.size()]), "")) {
            if (!ds.hasNext()) {
                return "";
            }
            Row row = ds.next();
            return row.getString("name");
        }
    }

    /**
     * Only the number set becomes a filter; the request's other sets are ignored, and an empty or
     * null number set yields no filter at all.
     */
    private static List<QFilter> getQFilter(PermCtrlTypeReq req) {
        List<QFilter> qfilterList = new ArrayList<>(10);
        Set<String> numberSet = req.getNumberSet();
        if (null != numberSet && !numberSet.isEmpty()) {
            qfilterList.add(new QFilter("number", "in", numberSet));
        }
        return qfilterList;
    }
}
