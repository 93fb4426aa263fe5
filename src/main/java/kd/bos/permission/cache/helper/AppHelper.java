/*
 * Reads application metadata from the meta database (t_meta_bizapp, its localized name table, the
 * runtime app tables) and from dev-portal entities, and reshapes the rows into maps, sets and
 * in-memory algo DataSets. These are keyed by app id, app number, name or cloud. An app whose
 * fmasterid is non-empty is an extension, and many methods fold it onto its original app by using
 * fmasterid when present and fid otherwise. getExtAppAndOrgnlAppRel keeps the full
 * extension-to-original map in a local cache, filled under a lock with a re-check.
 * notNeedCheckPermForEntityInApp joins app metadata, form config, that cached relation and the
 * form, menu and publish-app helpers to decide whether an entity opened in an app skips permission
 * checks.
 */
package kd.bos.permission.cache.helper;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.cache.CacheConfigInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.model.permbase.App;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermLocalCacheUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Holds only static helpers. Its only fields are a logger and the lock object that guards filling
 * the cached extension-to-original relation.
 */
public class AppHelper {

  /**
   * Used to record exceptions that the methods swallow before they return a fallback value.
   */
  private static Log log = LogFactory.getLog(AppHelper.class);




  /**
   * 功能描述: <br>
   * 根据传入的应用编码集合得到对应的应用编码和应用ID的关系
   *
   * @param: [appNumSet]
   * @return: java.util.Map<java.lang.String, java.lang.String>
   */
  @SdkInternal
  public static Map<String, String> getAppNumIdMap(Set<String> appNumSet) {

    // Bind values are kept in the same order as the "?" placeholders appended to the SQL.
    List<Object> paramList = new ArrayList<>(10);
    // The "where 1=1" lets the optional filter be appended as an "and" clause whether or not a set
    // was given.
    StringBuilder sql = new StringBuilder("select fid, fnumber from t_meta_bizapp where 1=1 ");
    // A null or empty set adds no filter, so every app row is returned. A set of two numbers
    // produces "fnumber in (?,?)" with both numbers bound.
    if (null != appNumSet && !appNumSet.isEmpty()) {
      sql.append(" and fnumber in (").append(String.join(",", Collections.nCopies(appNumSet.size(), "?"))).append(")");
      paramList.addAll(appNumSet);
    }
    // Builds a number-to-id map. If two rows share a number, the row read later overwrites the
    // earlier one.
    return DB.query(DBRoute.meta, sql.toString(), paramList.toArray(new Object[0]), rs -> {
      Map<String, String> result = new HashMap<>(100);
      while (rs.next()) {
        String id = rs.getString("fid");
        String fnumber = rs.getString("fnumber");
        result.put(fnumber, id);
      }
      return result;
    });
  }




  /**
   * 功能描述: <br>
   * 根据传入的应用id集合获取对应应用的基本信息
   *
   * @param: [paraMap]
   * @return: java.util.Map<java.lang.String, java.util.Map < java.lang.String, java.lang.Object>>
   */
  @SdkInternal
  public static Map<String, Map<String, Object>> getAppInfoMap(Map<String, Object> paraMap) {

    // Loads apps through queryAppInfo and copies id, name and number of each into a plain map.
    // Each key is cast to String below, so the loaded map must be keyed by string ids.
    Map<Object, DynamicObject> loadMap = queryAppInfo(paraMap);

    // Returns a new empty map rather than null when nothing was loaded.
    if (CollectionUtils.isEmpty(loadMap)) {
      return new HashMap<>(1);
    }

    Map<String, Map<String, Object>> map = new HashMap<>(loadMap.size());
    Map<String, Object> infoMap = null;
    for (Map.Entry<Object, DynamicObject> dd : loadMap.entrySet()) {
      Object key = dd.getKey();
      DynamicObject value = dd.getValue();
      // Entries with a null key or a null object are skipped. Every other entry gets its own new
      // info map.
      if (null != key && null != value) {
        infoMap = new HashMap<>();
        infoMap.put("id", value.getString("id"));
        infoMap.put("name", value.getString("name"));
        infoMap.put("number", value.getString("number"));

        map.put((String) key, infoMap);
      }

    }

    return map;
  }


  /**
   * 功能描述: <br>
   * 根据传入的应用id查询应用基本信息
   *
   * @param: [paraMap]
   * @return: java.util.Map<java.lang.Object, kd.bos.dataentity.entity.DynamicObject>
   */
  @SdkInternal
  private static Map<Object, DynamicObject> queryAppInfo(Map<String, Object> paraMap) {
    // Looks up the "appIdSet" entry of the parameter map. If the map is null or empty, the entry
    // is missing, or the set is empty, no filter is added and every app is loaded.
    List<QFilter> qfilterList = new ArrayList<>(10);
    if (null != paraMap && !paraMap.isEmpty()) {
      Object appIdSetObj = paraMap.get("appIdSet");
      if (null != appIdSetObj) {
        @SuppressWarnings("unchecked")
        final Set<String> appIdSet = (Set<String>) appIdSetObj;
        if (!appIdSet.isEmpty()) {
          qfilterList.add(new QFilter("id", "in", appIdSet));
        }
      }
    }
    // Loads through the business-data cache and reads only the id, name and number properties.
    return BusinessDataServiceHelper
        .loadFromCache("bos_devportal_bizapp", "id,name,number",
            qfilterList.toArray(new QFilter[0]));
  }

  /**
   * 功能描述: <br>
   * 获取所有应用id和应用名称的对应关系
   *
   * @param: []
   * @return: java.util.Map<java.lang.String, java.lang.String>
   */
  public static Map<String, String> getAllAppIdNameMap() {
    // Passing null asks for every app.
    return getAllAppIdNameMap(null);
  }

  /**
   * 功能描述: <br>
   * 根据应用id的集合获取id和名称的对应
   *
   * @param: [appIdSet]
   * @return: java.util.Map<java.lang.String, java.lang.String>
   */
  public static Map<String, String> getAllAppIdNameMap(Set<String> appIdSet) {
    // Runs two queries. The first collects the design-time number and name of each original app
    // id, folding extensions onto their master. The second collects runtime app names. The result
    // maps each original id to its runtime name when one exists, and to its design-time name
    // otherwise.
    Map<String, String> oriAppIdNumMap = new HashMap<>(100);
    Map<String, String> oriAppIdNameMap = new HashMap<>(100);
    // A null set becomes an empty set so the stream below works. An empty set adds no in clause
    // when wrapInParam returns an empty string.
    if (null == appIdSet) {
      appIdSet = new HashSet<>(1);
    }
    List<Object> paramList = new ArrayList<>(10);
    // The language name, for example zh_CN, decides whether a second join supplying the zh_CN name
    // as a fallback is needed.
    String langStr = RequestContext.get().getLang().name();
    boolean isChineseLocale = "zh_CN".equals(langStr);
    final StringBuilder sb = new StringBuilder();
    sb.append("SELECT a.fid, a.fmasterid, a.fnumber, ");
    // In other languages, a localized name that is null, empty or a single space falls back to the
    // zh_CN name from the b2 join.
    if (isChineseLocale) {
      sb.append("b.fname appname");
    } else {
      sb.append(
          "case when b.fname is null or b.fname='' or b.fname = ' ' ");
      sb.append("then b2.fname ");
      sb.append("else b.fname ");
      sb.append("end appname");
    }
    sb
        .append(" FROM t_meta_bizapp a ");

    // The locale placeholder comes before any id placeholders in the SQL, so the locale value is
    // added to the bind list first and the id values are appended after it by wrapInParam.
    sb
        .append(
            " LEFT JOIN t_meta_bizapp_l b on a.fid = b.fid and b.flocaleid = ? ");
    if (!isChineseLocale) {
      sb
          .append(
              " LEFT JOIN t_meta_bizapp_l b2 on (a.fid = b2.fid and b2.flocaleid = 'zh_CN') ");
    }
    paramList.add(langStr);

    sb.append(
        " where 1=1 ");
    // The identity map collects the ids into a new set before wrapInParam adds a placeholder and a
    // bind value for each one.
    String inStr = SqlUtil
        .wrapInParam(appIdSet.stream().map(x -> (x)).collect(Collectors.toSet()), paramList);
    if (StringUtils.isNotEmpty(inStr)) {
      sb.append(" and a.fid in (").append(inStr).append(") ");
    }
    // Row order matters. The first number seen for an original id is kept, and the last name seen
    // overwrites the earlier ones. So ordering by inherit path and then creation date decides
    // which row supplies each value.
    sb
        .append("  order by a.finheritpath, a.fcreatedate ");

    // topapp -> rid1 -> rid1.2 -> rid1.2.3  找到最上级id
    DB.query(DBRoute.meta, sb.toString(), paramList.toArray(new Object[paramList.size()]), rs -> {
      // The results go into the enclosing maps, so the handler itself returns null.
      while (rs.next()) {
        String id = rs.getString("fid");
        String masterId = rs.getString("fmasterid");
        String number = rs.getString("fnumber");
        String name = rs.getString("appname");
        // An app with an empty master is its own original. An extension is grouped under its
        // master.
        String oriAppId1 = StringUtils.isEmpty(masterId) ? id : masterId;
        // If an app has no localized name, its number is used as the name.
        String appName = StringUtils.isEmpty(name) ? number : name;
        // 记录oriAppId对应的appNum
        String oriNum = oriAppIdNumMap.get(oriAppId1);
        // Only the first non-empty number per original id is recorded. An empty number is replaced
        // by a later row's number.
        if (StringUtils.isEmpty(oriNum)) {
          oriAppIdNumMap.put(oriAppId1, number);
        }

        //  记录oriAppId对应的appName
        oriAppIdNameMap.put(oriAppId1, appName);
      }
      return null;
    });

    // Clears the builder so it can hold the runtime query.
    sb.setLength(0);

    // Runtime names are keyed by fappid and looked up below by the app number, so fappid values
    // are matched against fnumber.
    Map<String, String> oriAppNumRuntimeNameMap = new HashMap<>(100);
    sb.append("SELECT a.fappid, ");
    if (isChineseLocale) {
      sb.append("b.fname appname");
    } else {
      sb.append(
          "case when b.fname is null or b.fname='' or b.fname = ' ' ");
      sb.append("then b2.fname ");
      sb.append("else b.fname ");
      sb.append("end appname");
    }
    sb.append(" from t_meta_appruntime a ");

    sb.append(
        " LEFT JOIN t_meta_appruntime_l b on (a.fappid = b.fappid and b.flocaleid = ?) ");
    if (!isChineseLocale) {
      sb.append(
          " LEFT JOIN t_meta_appruntime_l b2 on (a.fappid = b2.fappid and b2.flocaleid = 'zh_CN') ");
    }
    // Only the locale is bound. This query has no id filter, so every runtime app is read.
    DB.query(DBRoute.meta, sb.toString(), new Object[]{langStr}, new ResultSetHandler<Void>() {
      @Override
      public Void handle(ResultSet rs) throws Exception {
        while (rs.next()) {
          String appNum = rs.getString("fappid");
          String runtimeAppName = rs.getString("appname");
          oriAppNumRuntimeNameMap.put(appNum, runtimeAppName);
        }
        return null;
      }
    });

    // 对应用名称做调整 ：调整为运行态应用名称
    Map<String, String> map = new HashMap<>(100);
    // Every original id seen in the first query has a key in the number map, so each one appears
    // in the result. For example, an original O and its extension E both fold to O. O gets the
    // runtime name stored under O's first number if that name is non-empty, otherwise the last
    // design-time name.
    for (Map.Entry<String, String> oriAppIdNum : oriAppIdNumMap.entrySet()) {
      String oriAppId = oriAppIdNum.getKey();
      String appNum = oriAppIdNum.getValue();
      String runtimeName = oriAppNumRuntimeNameMap.get(appNum);
      String designName = oriAppIdNameMap.get(oriAppId);
      map.put(oriAppId, StringUtils.isEmpty(runtimeName) ? designName : runtimeName);
    }
    return map;
  }

  /**
   * Maps app id to number using column positions (1 is fid, 2 is fnumber). Rows whose ftype is '2'
   * are excluded.
   */
  @SdkInternal
  public static Map<String, String> getAllAppIdNumberMap() {
    String sql = "select fid, fnumber from t_meta_bizapp where ftype <> '2' ";
    return DB.query(DBRoute.meta, sql, rs -> {
      Map<String, String> result = new HashMap<>(100);
      while (rs.next()) {
        String id = rs.getString(1);
        String number = rs.getString(2);
        result.put(id, number);
      }
      return result;
    });
  }

  /**
   *
   * description: 根据应用id-编码映射返回应用编码-id映射，映射为空时查库 <br>
   * @param appIdNumMap
   * @return java.util.Map<java.lang.String,java.lang.String>
   */
  @SdkInternal
  @Deprecated
  public static Map<String, String> getAllAppNumberIdMap(Map<String, String> appIdNumMap) {
    // A non-empty input map is inverted without touching the database. If two ids share a number,
    // the entry iterated last wins.
    if (appIdNumMap != null && !appIdNumMap.isEmpty()) {
      Map<String, String> result = new HashMap<>(8);
      for(Map.Entry<String, String> entry : appIdNumMap.entrySet()){
        result.put(entry.getValue(), entry.getKey());
      }
      return result;
    }

    // With a null or empty input, runs the same query as getAllAppIdNumberMap and inverts it into
    // number-to-id.
    String sql = "select fid, fnumber from t_meta_bizapp where ftype <> '2' ";
    return DB.query(DBRoute.meta, sql, rs -> {
      Map<String, String> result = new HashMap<>(100);
      while (rs.next()) {
        String id = rs.getString(1);
        String number = rs.getString(2);
        result.put(number, id);
      }
      return result;
    });
  }

  /**
   * 功能描述: <br>
   * 得到所有扩展应用id与原应用id的对应关系
   *
   * @param: []
   * @return: java.util.Map<java.lang.String, java.lang.String>
   */
  @SdkInternal
  public static Map<String, String> getExtAppAndOrgnlAppRel() {
    // An empty set means no id filter.
    return getExtAppAndOrgnlAppRel(new HashSet(1));
  }

  /**
  * Description: 获取扩展应用与原始应用关系
  * @param appId
  * @return java.util.Map<java.lang.String,java.lang.String>
  */
  @SdkInternal
  public static Map<String, String> getExtAppAndOrgnlAppRel(String appId) {
    // An empty or null id is treated the same as asking for every app.
    if (StringUtils.isEmpty(appId)) {
      return getExtAppAndOrgnlAppRel(new HashSet(1));
    }
    return getExtAppAndOrgnlAppRel(Sets.newHashSet(appId));
  }

  /**
   * 功能描述: <br>
   * 获取扩展应用与原应用的关系（返回全部应用的关系）
   *
   * @param: [appIdSet]
   * @return: java.util.Map<java.lang.String, java.lang.String>
   */
  @SdkInternal
  public static Map<String, String> getExtAppAndOrgnlAppRel(Set<String> appIdSet) {
    // Reads the cache without forcing a refresh.
    return getExtAppAndOrgnlAppRel(appIdSet, false);
  }

  /**
   * Guards filling the cached relation so that concurrent cache misses build and store the map one
   * thread at a time.
   */
  private static Object getExtAppAndOrgnlAppRel_objectLock = new Object();


  /**
  * Description: 获取扩展应用与原始应用关系
  * @param appIdSet
  * @param needRefreshCache
  * @return java.util.Map<java.lang.String,java.lang.String>
  */
  @SdkInternal
  public static Map<String, String> getExtAppAndOrgnlAppRel(Set<String> appIdSet,
	  boolean needRefreshCache) {
    try{
      // Removing the cache entry forces the lookup below to miss, so the relation is reloaded from
      // the database.
      if(needRefreshCache)
      {
        PermLocalCacheUtil.removeLocalCacheByKey("BS_PERM_LOCALCACHEKEY_GETEXTAPPANDORGNLAPPREL");
      }
      // Besides the 24-hour timeout, the cache holds at most 100000 items. The same config object
      // is passed to every get and put of this key.
      CacheConfigInfo info = new CacheConfigInfo();
      //24*3600=86400秒,超出该时间自动删除
      info.setTimeout(86400);
      info.setMaxItemSize(100000);
      // Fast path: a cached map is returned without taking the lock.
      Object localCacheV = PermLocalCacheUtil.getLocalCacheByKey("BS_PERM_LOCALCACHEKEY_GETEXTAPPANDORGNLAPPREL",info);
      if(null != localCacheV)
      {
        @SuppressWarnings("unchecked")
        Map<String, String>  localCacheMap = (Map<String, String> ) localCacheV;
        return localCacheMap;
      }else{
        synchronized(getExtAppAndOrgnlAppRel_objectLock)
        {
          // Checks the cache again after acquiring the lock, because another thread may have
          // stored the map while this one waited.
          localCacheV = PermLocalCacheUtil.getLocalCacheByKey("BS_PERM_LOCALCACHEKEY_GETEXTAPPANDORGNLAPPREL",info);
          if(null == localCacheV)
          {
            // The relation is built with a null set, meaning every app, so the cached value covers
            // all apps.
            Map<String, String> resultMap = getExtAppAndOrgnlAppRelPrivate(null);
            PermLocalCacheUtil.putLocalCache("BS_PERM_LOCALCACHEKEY_GETEXTAPPANDORGNLAPPREL", resultMap, info);
            return resultMap;
          }else{
            @SuppressWarnings("unchecked")
            Map<String, String>  localCacheMap =  (Map<String, String>) localCacheV;
            return localCacheMap;
          }
        }
      }

    }catch(Exception e)
    {
      // Any exception in the cache path is logged at debug level, and the relation is then queried
      // directly without caching.
      log.debug("AppHelper.getExtAppAndOrgnlAppRel error.", e);
      return getExtAppAndOrgnlAppRelPrivate(null);
    }
  }

  /**
   * 功能描述: <br>
   * 根据应用id的集合获取应用的扩展应用与原应用的对应关系
   *
   * @param: [appIdSet]
   * @return: java.util.Map<java.lang.String, java.lang.String>
   */
  @SdkInternal
  public static Map<String, String> getExtAppAndOrgnlAppRelPrivate(Set<String> appIdSet) {

    // Maps each app id to its original id, and an original app maps to itself. For example, O with
    // no master gives O→O, and an extension E whose master is O gives E→O. A null or empty set
    // reads every app.
    List<Object> paramList = new ArrayList<>(10);
    StringBuilder sql = new StringBuilder("select fid, fmasterid from t_meta_bizapp where 1=1 ");
    if (null != appIdSet && !appIdSet.isEmpty()) {
      sql.append(" and fid in (").append(String.join(",", Collections.nCopies(appIdSet.size(), "?"))).append(")");
      paramList.addAll(appIdSet);
    }
    return DB.query(DBRoute.meta, sql.toString(), paramList.toArray(new Object[0]), rs -> {
      Map<String, String> result = new HashMap<>(100);
      while (rs.next()) {
        String id = rs.getString("fid");
        String masterid = rs.getString("fmasterid");
        if (StringUtils.isEmpty(masterid)) {
          result.put(id, id);
          continue;
        }
        result.put(id, masterid);
      }
      return result;
    });
  }

  /**
   * 功能描述: <br>
   * 根据应用id集合得到原始应用与其扩展应用的映射关系
   *
   * @param: [appIdSet]
   * @return: java.util.Map<java.lang.String, java.util.Set < java.lang.String>>
   */
  @SdkInternal
  public static Map<String, Set<String>> getOri2ExtAppIdMap(Set<String> appIdSet) {

    // Selects the given apps and also every app whose master is in the set. The same placeholder
    // list appears twice, so the ids are bound twice in the same order.
    List<Object> paramList = new ArrayList<>(10);
    StringBuilder sql = new StringBuilder("select fid, fmasterid from t_meta_bizapp where 1=1 ");
    if (null != appIdSet && !appIdSet.isEmpty()) {
      String placeholders = String.join(",", Collections.nCopies(appIdSet.size(), "?"));
      sql.append(" and (fid in (").append(placeholders).append(")");
      sql.append(" or fmasterid in (").append(placeholders).append("))");
      paramList.addAll(appIdSet);
      paramList.addAll(appIdSet);
    }
    return DB.query(DBRoute.meta, sql.toString(), paramList.toArray(new Object[0]), rs -> {
      Map<String, Set<String>> result = new HashMap<>(100);
      while (rs.next()) {
        String id = rs.getString("fid");
        String masterid = rs.getString("fmasterid");
        // Groups each row's id under its original id, and the original's own id is included in its
        // set. For example, passing {O} with extensions E1 and E2 yields O→{O,E1,E2}. Passing only
        // {E1} yields O→{E1}.
        String key = StringUtils.isEmpty(masterid) ? id : masterid;
        result.computeIfAbsent(key, k -> new HashSet<>(8)).add(id);
      }
      return result;
    });
  }

  /**
   * 功能描述: <br>
   * 得到所有应用id对应的云
   *
   * @param: []
   * @return: java.util.Map<java.lang.String, kd.bos.dataentity.entity.DynamicObject>
   */
  @SdkInternal
  public static Map<String, DynamicObject> getAllCloudMap() {
    // Null filters select every app.
    return getAppIdCloudMap(null);
  }

  /**
   * 功能描述: <br>
   * 根据传入的查询条件，得到查询到的应用id和云
   *
   * @param: [filters]
   * @return: java.util.Map<java.lang.String, kd.bos.dataentity.entity.DynamicObject>
   */
  @SdkInternal
  private static Map<String, DynamicObject> getAppIdCloudMap(QFilter[] filters) {
    // Builds new in-memory app and cloud objects from the query rows instead of loading entities.
    // Each object carries only the app id and the cloud's id, number and name.
    Map<String, DynamicObject> appInfoMap = new HashMap<>(8);
        DynamicObject dyn = null;
    DynamicObject bizcloud = null;
    // The try-with-resources block closes the DataSet even if reading a row fails.
    try (DataSet ds = QueryServiceHelper
        .queryDataSet("AppHelper.getAllCloudMap", "bos_devportal_bizapp",
            "id, bizcloud.id, bizcloud.name, bizcloud.number", filters, null)) {

      while (ds.hasNext()) {
        Row row = ds.next();
        String appId = row.getString("id");
        String cloudId = row.getString("bizcloud.id");
        String cloudNum = row.getString("bizcloud.number");
        String cloudName = row.getString("bizcloud.name");
        dyn = BusinessDataServiceHelper
            .newDynamicObject("bos_devportal_bizapp");
        bizcloud = BusinessDataServiceHelper
            .newDynamicObject("bos_devportal_bizcloud");
        bizcloud.set("id", cloudId);
        bizcloud.set("number", cloudNum);
        bizcloud.set("name", cloudName);
        dyn.set("id", appId);
        dyn.set("bizcloud", bizcloud);
        // A repeated app id overwrites the earlier entry.
        appInfoMap.put(appId, dyn);
      }
    }
    return appInfoMap;
  }

  /**
   * 功能描述: <br>
   * 得到应用id对应的云信息（云id|云编码|云名称）
   *
   * @param: [qFilters]
   * @return: java.util.Map<java.lang.String, java.lang.String>
   */
  public static Map<String, String> getAppCloudInfo(QFilter[] qFilters) {
    // Turns each app's cloud into the string "id|number|name", for example "1|c1|Cloud". A null
    // part becomes the text "null" through string concatenation.
    Map<String, DynamicObject> appIdCloudMap = getAppIdCloudMap(qFilters);
    if (CollectionUtils.isEmpty(appIdCloudMap)) {
      return new HashMap<>(1);
    }
    Map<String, String> map = new HashMap<>(appIdCloudMap.size());
    for (Map.Entry<String, DynamicObject> m : appIdCloudMap.entrySet()) {
      String appId = m.getKey();
      DynamicObject appObject = m.getValue();
      // Reads back the nested cloud values that getAppIdCloudMap set on the bizcloud object.
      String cloudId = appObject.getString("bizcloud.id");
      String cloudNumber = appObject.getString("bizcloud.number");
      String cloudName = appObject.getString("bizcloud.name");
      map.put(appId, cloudId + '|' + cloudNumber + '|' + cloudName);
    }
    return map;
  }

  /**
   * 功能描述: <br>
   * 根据应用id的集合得到对应的云
   *
   * @param: [appList]
   * @return: java.util.Map<java.lang.String, kd.bos.dataentity.entity.DynamicObject>
   */
  @SdkInternal
  public static Map<String, DynamicObject> getCloudMap(List<String> appList) {
    // A null or empty list gives an empty filter array, which selects every app.
    QFilter filter = null;
    if (null != appList && !appList.isEmpty()) {
      filter = new QFilter("id", "in", appList);
    }
    return getAppIdCloudMap(null == filter ? new QFilter[0] : new QFilter[]{filter});
  }

  /**
   * 应用id与原始应用id对应关系的DataSet
   *
   * @param paraMap
   * @return
   */
  @SdkInternal
  public static DataSet getAppIdOriMapDataSet(Map<String, Object> paraMap) {
    final StringBuilder sb = new StringBuilder();
    sb.append("select fid, fmasterid from t_meta_bizapp");
    sb.append(" where 1=1");

    // The output is built in memory with an Algo DataSetBuilder. The database DataSet is closed by
    // the try block before build is called.
    final Algo algo = Algo.create("AppHelper.getAppIdOriMapDataSet");
    List<Field> permFields = new ArrayList<>(2);
    permFields.add(new Field("appId", DataType.StringType));
    permFields.add(new Field("oriAppId", DataType.StringType));
    RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
    DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
    try (DataSet ds = DB
        .queryDataSet(AppHelper.class.getName() + ".getAppIdOriMapDataSet", DBRoute.meta,
            sb.toString(), null)) {
      while (ds.hasNext()) {
        Row row = ds.next();
        String appId = row.getString("fid");
        String fmasterid = row.getString("fmasterid");
        // A master id that is empty or a single space counts as none. For example, fid E with
        // fmasterid " " becomes the row (E, E).
        builder.append(new Object[]{appId,
            (StringUtils.isEmpty(fmasterid)) || (" ".equals(fmasterid)) ? appId : fmasterid});
      }
    }
    return builder.build();
  }

  /**
   * 按原始应用汇总应用信息的DataSet
   *
   * @param paraMap
   * @return
   */
  @SdkInternal
  public static DataSet getAppDataSet(Map<String, Object> paraMap) {
    // Produces one row per original app, aggregating that app and its extensions. Number, cloud id
    // and deploy status keep the first non-empty value in creation-date order. The all-user flag,
    // name and seq take the value from the last row.
    Map<String, String> oriAppIdNumMap = new HashMap<>(100);
    Map<String, String> oriAppIdNameMap = new HashMap<>(100);
    Map<String, String> oriAppIdCloudIdMap = new HashMap<>(100);
    Map<String, String> oriAppIdAllUserMap = new HashMap<>(100);
    Map<String, String> oriAppIdDeployStatusMap = new HashMap<>(100);
    Map<String, Long> oriAppSeqMap = new HashMap<>(100);

    // The zh_CN fallback join is always present here. When the current language is zh_CN, both
    // joins read the same row.
    String langStr = RequestContext.get().getLang().name();
    final StringBuilder sb = new StringBuilder();
    // The handler reads columns by position 1 to 8, so this select list order must stay in step
    // with it: aseq is column 7 and appname is column 8.
    sb.append(
        "select a.fid, a.fmasterid, a.fnumber, a.fbizcloudid, a.falluserapp, a.fdeploystatus, a.fseq aseq, ");
    sb.append(
        "case when b.fname is null or b.fname = '' or b.fname = ' ' ");
    sb.append("then b2.fname ");
    sb.append("else b.fname ");
    sb.append("end appname ");

    sb
        .append(" from t_meta_bizapp a ");

    sb
        .append(
            " left join t_meta_bizapp_l b on (a.fid = b.fid and b.flocaleid = ?) ");
    sb
        .append(" left join t_meta_bizapp_l b2 on (a.fid = b2.fid and b2.flocaleid = 'zh_CN') ");
    // Ordering by creation date decides which row counts as first and which as last for each
    // original app.
    sb.append(" order by a.fcreatedate ");

    DB.query(DBRoute.meta, sb.toString(), new Object[]{langStr}, new ResultSetHandler<Void>() {
      @Override
      public Void handle(ResultSet rs) throws Exception {
        while (rs.next()) {
          String id = rs.getString(1);
          String masterId = rs.getString(2);
          String number = rs.getString(3);
          String fbizcloudid = rs.getString(4);
          String falluserapp = rs.getString(5);
          String fdeploystatus = rs.getString(6);
          // JDBC getLong returns 0 for SQL NULL, so a missing seq is stored as 0.
          Long seq = rs.getLong(7);
          String name = rs.getString(8);
          String oriAppId = "";

          // 如果扩展appid的主应用appid为空，那么就是原始ID
          if ((StringUtils.isEmpty(masterId)) || (" ".equals(masterId))) {
            oriAppId = id;
          } else {
            oriAppId = masterId;
          }

          //则 记录oriAppId对应的appNum
          String oriNum = oriAppIdNumMap.get(oriAppId);
          // An empty number is replaced by the next non-empty one, and after that it stays fixed.
          if (StringUtils.isEmpty(oriNum)) {
            oriAppIdNumMap.put(oriAppId, number);
          }

          //则 记录oriAppId对应的fbizcloudid
          String oriCloudId = oriAppIdCloudIdMap.get(oriAppId);
          if (StringUtils.isEmpty(oriCloudId)) {
            oriAppIdCloudIdMap.put(oriAppId, fbizcloudid);
          }

          //记录oriAppId对应的falluserapp
          oriAppIdAllUserMap.put(oriAppId, falluserapp);
          String oriDeploystatus = oriAppIdDeployStatusMap.get(oriAppId);
          if (StringUtils.isEmpty(oriDeploystatus)) {
            oriAppIdDeployStatusMap.put(oriAppId, fdeploystatus);
          }

          //记录oriAppId对应的appName
          oriAppIdNameMap.put(oriAppId, name);
          // The seq, like the name, comes from the last row for the original app.
          oriAppSeqMap.put(oriAppId, seq);
        }
        return null;
      }
    });

    // The seven fields are declared in the same order as the values appended for each row below.
    final Algo algo = Algo.create("AppHelper.getAppDataSet.algo");
    List<Field> permFields = new ArrayList<>(16);
    permFields.add(new Field("oriAppId", DataType.StringType));
    permFields.add(new Field("oriAppNum", DataType.StringType));
    permFields.add(new Field("appName", DataType.StringType));
    permFields.add(new Field("fbizcloudid", DataType.StringType));
    permFields.add(new Field("falluserapp", DataType.StringType));
    permFields.add(new Field("fdeploystatus", DataType.StringType));
    permFields.add(new Field("aseq", DataType.LongType));

    RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
    DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);

    // The number map has a key for every original id seen, so each original app gets exactly one
    // row.
    for (Map.Entry<String, String> oriAppIdNum : oriAppIdNumMap.entrySet()) {
      String oriAppId = oriAppIdNum.getKey();
      String num = oriAppIdNum.getValue();

      builder.append(new Object[]{oriAppId, num, oriAppIdNameMap.get(oriAppId),
          oriAppIdCloudIdMap.get(oriAppId), oriAppIdAllUserMap.get(oriAppId),
          oriAppIdDeployStatusMap.get(oriAppId), oriAppSeqMap.get(oriAppId)});
    }

    return builder.build();
  }

  /**
   * @description 全应用对象的查询结果<应用Id，Set<对象编码>> <br>
   */
  @SdkInternal
  public static Map<String, Set<String>> getAllUserAppEntMap() {
    // Queries the basedata route, not meta. Entity numbers are grouped per app id, and repeated
    // pairs collapse in the set.
    return DB.query(DBRoute.basedata, "SELECT fappid, fentitynum FROM t_perm_alluserappent",
        new ResultSetHandler<Map<String, Set<String>>>() {
          @Override
          public Map<String, Set<String>> handle(ResultSet rs) throws Exception {
            Map<String, Set<String>> map = new HashMap<>(8);
            while (rs.next()) {
              String fappid = rs.getString(1);
              String fentitynum = rs.getString(2);
              map.computeIfAbsent(fappid, k -> new HashSet<String>()).add(fentitynum);
            }
            return map;
          }
        });
  }

  @SdkInternal
  public static Map<String, String> getCloudAppIdMap(Set<String> appIdSet) {
    // Maps app id to cloud id. A null or empty set reads every app.
    List<Object> paramList = new ArrayList<>(10);
    StringBuilder sql = new StringBuilder();
    sql.append("select fid, fbizcloudid from t_meta_bizapp where 1=1");
    if (null != appIdSet && !appIdSet.isEmpty()) {
      sql.append(" and fid in (").append(String.join(",", Collections.nCopies(appIdSet.size(), "?"))).append(")");
      paramList.addAll(appIdSet);
    }
    return DB.query(DBRoute.meta, sql.toString(), paramList.toArray(new Object[0]), rs -> {
      Map<String, String> result = new HashMap<>(100);
      while (rs.next()) {
        String appId = rs.getString("fid");
        String cloudId = rs.getString("fbizcloudid");
        result.put(appId, cloudId);
      }
      return result;
    });
  }

  @SdkInternal
  public static Set<App> getOriAppSet(Set<String> cloudIdSet) {
    // Creates one App per row with id and number. Rows with ftype '2' are excluded. A null or
    // empty cloud set applies no cloud filter.
    List<Object> paramList = new ArrayList<>(10);
    StringBuilder sql = new StringBuilder();
    sql.append("select fid, fnumber from t_meta_bizapp ");
    sql.append(" where ftype <> '2' ");
    if (null != cloudIdSet && !cloudIdSet.isEmpty()) {
      sql.append(" and fbizcloudid in (").append(String.join(",", Collections.nCopies(cloudIdSet.size(), "?"))).append(")");
      paramList.addAll(cloudIdSet);
    }
    return DB.query(DBRoute.meta, sql.toString(), paramList.toArray(new Object[0]), rs -> {
      Set<App> result = new HashSet<>(8);
      App app = null;
      while (rs.next()) {
        String fid = rs.getString("fid");
        String fnumber = rs.getString("fnumber");
        app = new App();
        app.setAppId(fid);
        app.setAppNumber(fnumber);
        result.add(app);
      }
      return result;
    });
  }

  @SdkInternal
  public static Map<String, App> getAppMap(Set<String> appIdSet) {

    // The locale placeholder comes first in the SQL, so its value is added before the ids. The
    // inner join drops apps that have no name row for the current locale.
    List<Object> paramList = new ArrayList<>(10);
    paramList.add(RequestContext.get().getLang().name());
    StringBuilder sb = new StringBuilder();
    sb
        .append("select a.fid, a.fnumber, a.fseq, b.fname");
    sb
        .append(" from t_meta_bizapp a ");
    sb
        .append(" inner join t_meta_bizapp_l b on a.fid = b.fid and b.flocaleid = ? ");
    sb
        .append(" where 1=1 ");
    if (!CollectionUtils.isEmpty(appIdSet)) {
      sb.append(" and a.fid in(").append(String.join(",", Collections.nCopies(appIdSet.size(), "?"))).append(")");
      paramList.addAll(appIdSet);
    }
    return DB.query(DBRoute.meta, sb.toString(),
            paramList.toArray(new Object[0]),
            new ResultSetHandler<Map<String, App>>() {
              @Override
              public Map<String, App> handle(ResultSet rs) throws Exception {
                Map<String, App> resultMap = new HashMap<>(8);
                App app = null;
                while (rs.next()) {
                  String fid = rs.getString("fid");
                  String fnumber = rs.getString("fnumber");
                  // getInt returns 0 when fseq is SQL NULL.
                  int fseq = rs.getInt("fseq");
                  String fname = rs.getString("fname");
                  app = new App();
                  app.setAppId(fid);
                  app.setAppNumber(fnumber);
                  app.setAppSeq(fseq);
                  app.setAppName(fname);
                  resultMap.put(fid, app);
                }
                return resultMap;
              }
            });
  }

  /**
   * 获取应用相关id
   *
   * @param appIdSet
   * @return
   */
  @SdkInternal
  public static Set<String> getAppId(Set<String> appIdSet) {
    // Returns the ids of the given apps, their masters, and the apps mastered by them. For
    // example, {O} with extension E returns {O, E}, and {E} returns {E, O}. A null or empty set
    // returns every app id and master id.
    List<Object> paramList = new ArrayList<>(10);
    StringBuilder sb = new StringBuilder();
    sb
        .append("select a.fid, a.fmasterid");
    sb
        .append(" from t_meta_bizapp a ");
    sb
        .append(" where 1=1 ");
    // 查询应用本身及以其为主应用的扩展应用
    if (null != appIdSet && !appIdSet.isEmpty()) {
      sb.append(" and (a.fid in (").append(String.join(",", Collections.nCopies(appIdSet.size(), "?"))).append(") ");
      // The ids are bound once for the fid list and once for the fmasterid list, matching the two
      // placeholder groups.
      for(Object one : appIdSet){
        paramList.add(one);
      }
      sb.append(" or a.fmasterid in (").append(String.join(",", Collections.nCopies(appIdSet.size(), "?"))).append(")) ");
      for(Object one : appIdSet){
        paramList.add(one);
      }
    }
    return DB.query(DBRoute.meta, sb.toString(),
            paramList.toArray(new Object[paramList.size()]),
            new ResultSetHandler<Set<String>>() {
              @Override
              public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> resultSet = new HashSet<>(8);
                while (rs.next()) {
                  String fid = rs.getString("fid");
                  String fmasterid = rs.getString("fmasterid");

                  if(StringUtils.isNotEmpty(fid)){
                    resultSet.add(fid);
                  }
                  if(StringUtils.isNotEmpty(fmasterid)){
                    resultSet.add(fmasterid);
                  }
                }
                return resultSet;
              }
            });
  }

  /**
   * 根据应用编码获取应用id，未传应用编码时按表单编码获取所属应用id
   * @param opFormNum
   * @param appNum
   * @return
   */
  @SdkInternal
  public static String getCurAppId(String opFormNum, String appNum) {
    // Returns an empty string when no id is found. If an app number is given and its metadata
    // lookup returns null, the method returns "" at once without trying the form. Otherwise an
    // empty id falls back to the app that owns the form.
    String opAppId = "";
    if (StringUtils.isNotEmpty(appNum)) {
      AppInfo metaAppInfo = getMetaAppInfo(appNum);
      if (null == metaAppInfo) {
        return opAppId;
      }
      opAppId = metaAppInfo.getId();
    }
    opAppId = StringUtils.isEmpty(opAppId) ? BizAppServiceHelp.getAppIdByFormNum(opFormNum)
        : opAppId;
    return opAppId;
  }

  /**
   * @param idOrNumberOrNameSet：appId/appNumber/appName集合
   * @param keyType        id/number/name
   * @return Map<String, Set>     #Key-> keyType值;
   * #Set->根据keyType过滤后的  应用
   * @description 相关方法，单独使用；性能要求高的还是用数据集批量查询 <br>
   */
  @SdkInternal
  public static Map<String, Set<kd.bos.permission.model.perm.App>> getAppMap(Set<String> idOrNumberOrNameSet,
      String keyType) {
    // A filter is added only when the set is non-empty and keyType is "id", "number" or "name".
    // Otherwise every app is read. Rows are grouped by the chosen key, so for "name" several apps
    // sharing a name land in one set. Any other keyType adds nothing and returns an empty map.
    Map<String, Set<kd.bos.permission.model.perm.App>> map = new HashMap<>(8);
    List<QFilter> qFilterList = new ArrayList<>(10);
    if (null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("id", keyType)) {
      qFilterList.add(new QFilter("id", "in", idOrNumberOrNameSet));
    }
    if (null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("number", keyType)) {
      qFilterList.add(new QFilter("number", "in", idOrNumberOrNameSet));
    }
    if (null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("name", keyType)) {
      qFilterList.add(new QFilter("name", "in", idOrNumberOrNameSet));
    }
    kd.bos.permission.model.perm.App one = null;
    try (DataSet ds = QueryServiceHelper.queryDataSet("AppHelper.getAppMap", "bos_devportal_bizapp",
        "id, number, name", qFilterList.toArray(new QFilter[qFilterList.size()]), "")) {
      while (ds.hasNext()) {
        Row row = ds.next();
        one = new kd.bos.permission.model.perm.App();
        String id = row.getString("id");
        String number = row.getString("number");
        String name = row.getString("name");
        one.setAppId(id);
        one.setAppNumber(number);
        one.setAppName(name);

        if (Objects.equals("id", keyType)) {
          // String.valueOf turns a null id into the text "null".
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

//////////////////////////////////////////////应用处理部分方法//////////////////////////////////////////////////////////////////

  /**
   * 根据应用编码，获取对应应用的seq
   * @param allAppInfo  #应用编码与应用信息的映射
   * @param paramAppSeq  #应用信息不存在时使用的seq
   * @param appNum  #应用编码
   * @return
   */
  @SdkInternal
  public static String getAppSeqStr(Map<String, AppInfo> allAppInfo, String paramAppSeq, String appNum) {
    // Examples: an app found with seq 5 gives "5"; an app found with a null seq gives "0"; an app
    // not found uses paramAppSeq, and if that is null or empty the result is "0". The allAppInfo
    // map must not be null.
    AppInfo appInfo = allAppInfo.get(appNum);
    String appSeqStr = "0";
    if(appInfo != null){
      Short seq = appInfo.getSeq();
      if (seq != null) {
        appSeqStr = seq.toString();
      }
    }else{
      appSeqStr = paramAppSeq;
    }
    if(StringUtils.isEmpty(appSeqStr)){
      appSeqStr = "0";
    }
    return appSeqStr;
  }

  /**
  * Description: 获取元数据应用信息
  * @param curAppId
  * @return kd.bos.entity.AppInfo
  */
  @SdkInternal
  public static AppInfo getMetaAppInfo(String curAppId){
    // Any exception from the metadata cache is logged at debug level, and null is returned.
    AppInfo appInfo = null;
    try
    {
      appInfo = AppMetadataCache.getAppInfo(curAppId);
    } catch (Exception e) {
      log.debug("AppHelper.getMetaAppInfo, appInfo error, curAppId:{}", curAppId, e);
    }
    return appInfo;
  }


  /**
   * 判断当前界面查看的实体是否不需要进行权限检查
   * @param pCurViewAppId
   * @param pEntityNum
   * @return true表示不需要检查权限
   */
  public static boolean notNeedCheckPermForEntityInApp(String pCurViewAppId, String pEntityNum){

    // Returns false, meaning the check is needed, whenever either input is missing.
    if(StringUtils.isEmpty(pCurViewAppId) || StringUtils.isEmpty(pEntityNum))
    {
      return false;
    }


    // Stays an empty string when no AppInfo is found.
    String reaLAppId = "";
    try{
      AppInfo appInfo = AppMetadataCache.getAppInfo(pCurViewAppId);
      if(appInfo != null){
        // Only an all-user app can skip permission checks. Any other app returns false at once.
        boolean allUserAppFlag = appInfo.isAllUserApp();
        if(!allUserAppFlag){
          return false;
        }
        reaLAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(pCurViewAppId);
      }
    }catch(Exception e){
      log.error("AppHelper.notNeedCheckPermForEntityInApp.reaLAppId error", e);
      return false;
    }

    String realEntityNum = "";
    try
    {
      // A failure here, including a null form config, is logged and treated as needing a check.
      realEntityNum = FormMetadataCache.getFormConfig(pEntityNum).getEntityTypeId();
    } catch (Exception e) {
      log.error("AppHelper.notNeedCheckPermForEntityInApp.realEntityNum error", e);
      return false;
    }

    /**
     * 全应用-允许界面访问
     */
    Map<String, List<String>> checkPermAllUserAppEntMap = PermCommonUtil.getCheckPermAllUserAppEntMap();
    // If the entity is listed as still needing a check in this all-user app, the method returns
    // false.
    List<String> checkPermEntList = checkPermAllUserAppEntMap.get(reaLAppId);
    if(checkPermEntList != null && checkPermEntList.contains(pEntityNum)){
      return false;
    }

    /**
     * 主应用-实体
     */
    Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
    // Builds the parameter map that FormHelper reads, passing the cached extension-to-original
    // relation and the single real entity number.
    List<String> entityNums = new ArrayList<>(8);
    entityNums.add(realEntityNum);
    Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
    extAppAndOrgnlAppRelParamMap.put("entityNumList", entityNums);
    extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
    extAppAndOrgnlAppRelParamMap.put("perm_formEntityNumMap", new HashMap<>(0));
    Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
    String orgnlAppId = entOriAppIdMap.get(realEntityNum);
    // The check is skipped when the entity's original app is this app.
    if(Objects.equals(reaLAppId ,orgnlAppId)){
      return true;
    }


    /**
     * 菜单
     */
    Set<String> menuEntNums = MenuHelper.getMenuEntNums(reaLAppId, entityNums);
    // The check is skipped when the app's menu contains the entity.
    if(menuEntNums != null && menuEntNums.contains(realEntityNum)){
      return true;
    }

    /**
     * 业务组件
     */
    Map<String, String> entPublishAppMap = PermCommonUtil
			.getMapInfoFromPublishApp(reaLAppId, entityNums);
    // The check is skipped when the entity is published to this app as a business component.
    if(entPublishAppMap != null && entPublishAppMap.containsKey(realEntityNum)){
      return true;
    }

    // None of the exemptions matched, so the entity needs a permission check.
    return false;
  }

}
