/*
 * Finds the forms that an app reaches through a menu binding when that app and form are not
 * already linked as an original relation or a published one, and returns one flat row for each
 * such pairing. getList loads the extension-to-original app map, the
 * extension-entity-to-original-number map and the app-number-to-id map once, then passes them to
 * every query helper so that raw metadata ids are translated the same way.
 * getDirectMenuEntNumAppIdSetMap finds the unmatched menu pairings, and getResultList adds cloud,
 * app, entity and menu details to each. If there are no original apps or no unmatched pairings, an
 * empty list is returned. An empty list is also returned, after a warning log, if any exception is
 * thrown.
 */
package kd.bos.permission.cache.util;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.model.permbase.App;
import kd.bos.permission.cache.model.permbase.Cloud;
import kd.bos.permission.model.perm.Entity;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 非原始发布应用的表单授权信息集合
 */
@SdkInternal
public class NotOriPublishAppFormAuthorizeUtil {

    private static final Log logger = LogFactory.getLog(NotOriPublishAppFormAuthorizeUtil.class);

    /**
     * Each returned map holds string fields such as cloudId, appId, entNum, menuAppId and
     * menuName. cloudIdSet is passed to AppHelper here and used again later to drop rows whose app
     * belongs to another cloud.
     */
    public static List<Map<String, String>> getList(Set<String> cloudIdSet) {
        try {
            // oriAppSet only serves as a gate here. Its contents are not used further.
            Set<App> oriAppSet = AppHelper.getOriAppSet(cloudIdSet);
            if (null == oriAppSet || oriAppSet.isEmpty()) {
                logger.debug("NotOriPublishAppFormAuthorizeUtil getList, oriAppSet is empty");
                return new ArrayList<>(1);
            }
            // 扩展应用id和原应用id映射集合
            Map<String/*extAppId*/, String/*oriAppId*/> appIdOriIdMap = AppHelper
                .getExtAppAndOrgnlAppRelPrivate(new HashSet<>(1));
            logger.debug("NotOriPublishAppFormAuthorizeUtil.upgrade.appIdOriIdMap: {}", JSON.toJSONString(appIdOriIdMap));

            // 扩展实体id和原实体编码的集合
            Map<String/*entityId*/, String/*entityNumber*/> extEntIdAndOriEntNumMap = FormHelper
                    .getExtEntIdAndOriEntNumMap();
            logger.debug("NotOriPublishAppFormAuthorizeUtil.extEntIdAndOriEntNumMap: {}", JSON.toJSONString(extEntIdAndOriEntNumMap));
            // appNumber, appId
            Map<String/*appNumber*/, String/*appId*/> appNumIdMap = AppHelper.getAppNumIdMap(new HashSet<>(1));
            // 直接菜单授权的非原发布应用表单集合 <entityNumber, Set<appId>>
            Map<String, Set<String>> directMenuEntNumAppIdSetMap =
                getDirectMenuEntNumAppIdSetMap(appIdOriIdMap, extEntIdAndOriEntNumMap, appNumIdMap);
            // An empty pairing map means every menu-bound form is already covered by an original
            // or published relation, so there is nothing to report.
            if (null == directMenuEntNumAppIdSetMap || directMenuEntNumAppIdSetMap.isEmpty()) {
                logger.debug("NotOriPublishAppFormAuthorizeUtil getList, "
                    + "directMenuEntNumAppIdSetMap is empty");
                return new ArrayList<>(1);
            }
            logger.debug("NotOriPublishAppFormAuthorizeUtil.upgrade.directMenuEntNumAppIdSetMap: {}",
                    JSON.toJSONString(directMenuEntNumAppIdSetMap));

            // 返回结果集
            return getResultList(cloudIdSet, appIdOriIdMap, directMenuEntNumAppIdSetMap,
                    extEntIdAndOriEntNumMap, appNumIdMap);
        } catch (Exception e) {
            // Any failure in the queries or helpers collapses to the same empty list as the
            // no-data case.
            logger.warn("NotOriPublishAppFormAuthorizeUtil.upgrade error", e);
            return new ArrayList<>(1);
        }
    }

    /**
     * Builds one row for each (entity number, menu app id) pair. appId is the original app that
     * owns the entity through t_meta_bizunitrelform, and menuAppId is the app whose menu binds the
     * form.
     */
    private static List<Map<String, String>> getResultList(Set<String> cloudIdSet, Map<String, String> appIdOriIdMap,
        Map<String, Set<String>> directMenuEntNumAppIdSetMap,
        Map<String, String> extEntIdAndOriEntNumMap, Map<String, String> appNumIdMap) {
        // entityNumber
        Set<String> directMenuEntNumSet = directMenuEntNumAppIdSetMap.keySet();
        // entityNumber, appId
        Map<String, String> entNumOriAppIdMap = getEntNumOriAppIdMap(appIdOriIdMap, directMenuEntNumSet);
        // appId集合和entityNumber集合
        Set<String> allAppIdSet = new HashSet<>(8);
        Set<String> allEntNumSet = new HashSet<>(8);
        // Every app id and entity number is collected first so that clouds, apps and entities are
        // each loaded in one batch, not once per row.
        allAppIdSet.addAll(entNumOriAppIdMap.values());
        allEntNumSet.addAll(entNumOriAppIdMap.keySet());
        for (Map.Entry<String, Set<String>> directMenuEntNumAppIdSet : directMenuEntNumAppIdSetMap.entrySet()) {
            allAppIdSet.addAll(directMenuEntNumAppIdSet.getValue());
            allEntNumSet.add(directMenuEntNumAppIdSet.getKey());
        }
        // cloudMap and appInfoMap are looked up by app id below, both for the owning app and for
        // the menu app.
        Map<String, Cloud> cloudMap = CloudHelper.getCloudMap(allAppIdSet);
        Map<String, App> appInfoMap = AppHelper.getAppMap(allAppIdSet);
        Map<String, Entity> entityInfoMap = FormHelper.getEntityInfoMap(allEntNumSet);
        // appId|entityNumber, 菜单名称
        Map<String, String> appEntMenuNameMap = getAppEntMenuNameMap(extEntIdAndOriEntNumMap, appNumIdMap);

        List<Map<String, String>> list = new ArrayList<>(10);
        Map<String, String> map = null;

        for (Map.Entry<String, Set<String>> directMenuEntNumAppIdSet : directMenuEntNumAppIdSetMap.entrySet()) {
            String entNumOne = directMenuEntNumAppIdSet.getKey();
            Set<String> value = directMenuEntNumAppIdSet.getValue();
            // Entries with a blank entity number or no menu apps produce no rows.
            if (StringUtils.isEmpty(entNumOne) || null == value || value.isEmpty()) {
                continue;
            }
            String appId = entNumOriAppIdMap.get(entNumOne);
            // Entities with no owning original app in getEntNumOriAppIdMap's result are dropped
            // entirely, together with all of their menu apps.
            if (StringUtils.isEmpty(appId)) {
                continue;
            }
            // A new map is built for each menu app, so one entity bound in three apps' menus
            // yields three rows.
            for (String directMenuAppId : value) {
                // 云 云id, 云标识, 云名称
                map = new HashMap<>(16);
                Cloud cloud = cloudMap.get(appId);
                if (null != cloud) {
                    String cloudId = cloud.getCloudId();
                    // The cloud filter applies only when a filter set was given, the owning app's
                    // cloud is known and its id is non-empty. If any of these is missing, the row
                    // is kept.
                    if(!CollectionUtils.isEmpty(cloudIdSet) && StringUtils.isNotEmpty(cloudId)){
                        if(!cloudIdSet.contains(cloudId)){
                            // This skips the whole row, not just its cloud fields, so the owning
                            // app's cloud decides whether the row appears.
                            continue;
                        }
                    }
                    map.put("cloudId", cloudId);
                    map.put("cloudNumber", cloud.getCloudNumber());
                    map.put("cloudName", cloud.getCloudName());
                }

                // 应用 应用id, 应用编码, 应用名
                map.put("appId", appId);
                App appInfo = appInfoMap.get(appId);
                if (null != appInfo) {
                    map.put("appNumber", appInfo.getAppNumber());
                    map.put("appName", appInfo.getAppName());
                }

                // 实体 实体编码, 实体id, 实体名
                map.put("entNum", entNumOne);
                Entity entity = entityInfoMap.get(entNumOne);
                if (null != entity) {
                    map.put("entId", entity.getEntityId());
                    map.put("entName", entity.getEntityName());
                }

                // 菜单信息 菜单应用云id, 菜单应用云标识, 菜单应用云名称, 菜单应用id, 菜单应用编码, 菜单应用名称, 菜单名称
                Cloud menuCloud = cloudMap.get(directMenuAppId);
                if (null != menuCloud) {
                    map.put("menuCloudId", menuCloud.getCloudId());
                    map.put("menuCloudNumber", menuCloud.getCloudNumber());
                    map.put("menuCloudName", menuCloud.getCloudName());
                }
                map.put("menuAppId", directMenuAppId);
                App directMenuAppInfo = appInfoMap.get(directMenuAppId);
                if (null != directMenuAppInfo) {
                    map.put("menuAppNumber", directMenuAppInfo.getAppNumber());
                    map.put("menuAppName", directMenuAppInfo.getAppName());
                }
                // The key must use the same "appId|entityNumber" form as getAppEntMenuNameMap. If
                // no menu name was found, the value is null.
                map.put("menuName", appEntMenuNameMap.get(directMenuAppId + "|" + entNumOne));
                list.add(map);
            }
        }

        return list;
    }

    /**
     * Builds a map from "appId|entityNumber" to menu name in the current request language. Menu
     * app numbers are turned into ids through appNumIdMap, and form entity ids into original
     * entity numbers through extEntIdAndOriEntNumMap.
     */
    private static Map<String, String> getAppEntMenuNameMap(Map<String/*entityId*/, String/*entityNumber*/> extEntIdAndOriEntNumMap,
            Map<String/*appNumber*/, String/*appId*/> appNumIdMap) {
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fappid, b.fentityid, aL.fname");
        sb.append(" from t_meta_menuruntime a");
        sb.append(" inner join t_meta_formdesign b on b.fnumber = a.fformid");
        // The left join keeps menus that have no row for this locale; their fname is then null.
        sb.append(" left join t_meta_menuruntime_l aL on aL.fid = a.fid and aL.flocaleid = ?");
        // Menu entries with a null, empty or single-space form id have no form to bind, so they
        // are excluded.
        sb.append(" where a.fformid != '' and a.fformid != ' ' and a.fformid is not null");

        // The only bind parameter is the locale, taken from the name of the request's language
        // enum.
        return DB.query(DBRoute.meta, sb.toString(), new Object[]{RequestContext.get().getLang().name()},
                new ResultSetHandler<Map<String/*appId|entityNumber*/, String/*menuName*/>>() {
                    @Override
                    public Map<String, String> handle(ResultSet rs) throws SQLException {
                        Map<String, String> map = new HashMap<>(8);
                        while (rs.next()) {
                            String fappnum = rs.getString("fappid");
                            String appId = appNumIdMap.get(fappnum);
                            String fentityid = rs.getString("fentityid");
                            String entityNum = extEntIdAndOriEntNumMap.get(fentityid);
                            // Rows whose app number or form entity id is not in the translation
                            // maps are skipped.
                            if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entityNum)) {
                                continue;
                            }
                            String menuName = rs.getString("fname");
                            String menuNameStr = map.get(appId + "|" + entityNum);
                            // Several menus for one pair are joined with "、". For example, names
                            // "Orders" then "Order list" give "Orders、Order list". An empty later
                            // name leaves the joined value unchanged, while an empty stored value
                            // is replaced by the next row's name.
                            if (StringUtils.isEmpty(menuNameStr)) {
                                map.put(appId + "|" + entityNum, menuName);
                            } else if (StringUtils.isNotEmpty(menuName)) {
                                menuName = menuNameStr + "、" + menuName;
                                map.put(appId + "|" + entityNum, menuName);
                            }
                        }
                        return map;
                    }
                });
    }

    /**
     * Maps each given entity number to the original app that owns it, by reading the app relation
     * table and translating its app id through appIdOriIdMap.
     */
    private static Map<String, String> getEntNumOriAppIdMap(Map<String/*appId*/, String/*oriAppId*/> appIdOriIdMap,
            Set<String> directMenuEntNumSet) {
        if (null == directMenuEntNumSet || directMenuEntNumSet.isEmpty()) {
            return new HashMap<>(1);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct b.fbizappid, a.fnumber");
        sb.append(" from t_meta_entitydesign a");
        sb.append(" inner join t_meta_bizunitrelform b on b.fformid = a.fid");
        // The numbers are inlined into the IN list. For example, {A, B} joins to A','B and is
        // wrapped into ('A','B').
        String directMenuEntNumSetStr = String.join("','", directMenuEntNumSet);
        sb.append("  where a.fnumber in ('").append(directMenuEntNumSetStr).append("')");

        return DB.query(DBRoute.meta, sb.toString(), new ResultSetHandler<Map<String/*entityNumber*/, String/*appId*/>>() {
            @Override
            public Map<String, String> handle(ResultSet rs) throws Exception {
                Map<String, String> map = new HashMap<>(8);
                while (rs.next()) {
                    String fbizappid = rs.getString("fbizappid");
                    String fnumber = rs.getString("fnumber");
                    // Relations whose app id has no entry in appIdOriIdMap are skipped.
                    String oriAppId = appIdOriIdMap.get(fbizappid);

                    if (StringUtils.isEmpty(oriAppId) || StringUtils.isEmpty(fnumber)) {
                        continue;
                    }

                    // If one entity number has several relation rows with mapped apps, the last
                    // row read wins.
                    map.put(fnumber, oriAppId);
                }
                return map;
            }
        });
    }

    /**
     * Returns, grouped by entity number, the app ids whose menus bind that entity with no matching
     * original or published relation for that app and entity.
     */
    private static Map<String/*entityNumber*/ , Set<String>/*appId*/> getDirectMenuEntNumAppIdSetMap(Map<String/*appId*/, String/*oriAppId*/> appIdOriIdMap,
            Map<String/*entityId*/, String/*entityNumber*/> extEntIdAndOriEntNumMap,
            Map<String/*appNumber*/, String/*appId*/> appNumIdMap) {
        // 原实体编码和原应用id集合
        Set<Entity> oriEntitySet = getOriEntitySet(extEntIdAndOriEntNumMap, appIdOriIdMap);
        logger.debug("NotOriPublishAppFormAuthorizeUtil.oriEntitySet: {}", JSON.toJSONString(oriEntitySet));
        Set<Entity> publishEntitySet = getPublishEntitySet();
        logger.debug("NotOriPublishAppFormAuthorizeUtil.publishEntitySet: {}", JSON.toJSONString(publishEntitySet));
        // Original relations and published relations are merged, so a menu pairing that matches
        // either of them is excluded from the difference.
        oriEntitySet.addAll(publishEntitySet);
        logger.debug("NotOriPublishAppFormAuthorizeUtil.oriEntitySet2: {}", JSON.toJSONString(oriEntitySet));

        // 直接绑定菜单的实体集合(视为菜单绑定实体集合)
        Set<Entity> linkMenuEntitySet = getLinkMenuEntitySet(extEntIdAndOriEntNumMap, null, appNumIdMap);
        logger.debug("NotOriPublishAppFormAuthorizeUtil.linkMenuEntitySet: {}", JSON.toJSONString(linkMenuEntitySet));

        // 菜单绑定实体集合中不是原实体或者发布实体的集合
        Set<Entity> diffSet = Sets.difference(linkMenuEntitySet, oriEntitySet);

        // Sets.difference returns a live view of the menu pairings not found in the merged set.
        // Matching depends on Entity's equals and hashCode over the fields set here.
        if (null == diffSet || diffSet.isEmpty()) {
            return new HashMap<>(1);
        }
        logger.debug("NotOriPublishAppFormAuthorizeUtil.diffSet: {}", JSON.toJSONString(diffSet));

        // 按照实体编码分割的菜单绑定实体信息
        // entityNumber appIdSet
        Map<String, Set<String>> map = new HashMap<>(8);

        for (Entity entity : diffSet) {
            // Example: pairings (E1, app1), (E1, app2) and (E2, app1) become {E1=[app1, app2],
            // E2=[app1]}.
            map.computeIfAbsent(entity.getEntityNumber(),	k -> new HashSet<>(8) ).add(entity.getAppId());
        }

        return map;
    }

    /**
     * 直接绑定菜单的实体集合(视为菜单绑定实体集合)
     */
    private static Set<Entity> getLinkMenuEntitySet(Map<String/*entityId*/, String/*entityNumber*/> extEntIdAndOriEntNumMap,
        Set<String> oriAppNumberParamSet,
        Map<String/*appNumber*/, String/*appId*/> appNumIdMap) {
        logger.debug("appNumIdMap: {}", JSON.toJSONString(appNumIdMap));
        // Reads every distinct menu-to-form binding from the menu runtime table and turns each
        // into an Entity holding an app id and an original entity number. Both lookups must
        // succeed for the binding to be kept.
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct a.fappid, b.fentityid");
        sb.append(" from t_meta_menuruntime a");
        sb.append(" inner join t_meta_formdesign b on b.fnumber = a.fformid");
        sb.append(" where a.fformid != '' and a.fformid != ' ' and a.fformid is not null");
        // 如果传入了原应用编码
        if (null != oriAppNumberParamSet && !oriAppNumberParamSet.isEmpty()) {
            // This branch runs only when app numbers are given; getDirectMenuEntNumAppIdSetMap
            // passes null, so all menus are read.
            String oriAppNumberParamSetStr = String.join("','", oriAppNumberParamSet);
            sb.append(" and a.fappid in ('").append(oriAppNumberParamSetStr).append("')");
        }

        return DB.query(DBRoute.meta, sb.toString(), new ResultSetHandler<Set<Entity>>() {
            @Override
            public Set<Entity> handle(ResultSet rs) throws Exception {
                Set<Entity> set = new HashSet<>(8);
                Entity entity = null;

                while (rs.next()) {
                    String oriAppNum = rs.getString("fappid");
                    String fentityid = rs.getString("fentityid");
                    // fappid holds an app number here, so it is turned into an id through
                    // appNumIdMap. In getOriEntitySet, by contrast, the app id is mapped to an
                    // original id.
                    String oriAppId = appNumIdMap.get(oriAppNum);
                    String oriEntNum = extEntIdAndOriEntNumMap.get(fentityid);

                    if (StringUtils.isEmpty(oriAppId) || StringUtils.isEmpty(oriEntNum)) {
                        continue;
                    }
                    entity = new Entity();
                    entity.setAppId(oriAppId);
                    entity.setEntityNumber(oriEntNum);
                    set.add(entity);
                }
                return set;
            }
        });
    }

    /**
     * 发布实体集合
     */
    private static Set<Entity> getPublishEntitySet() {
        // Reads published app and object pairs from the permission database and stores them as
        // they are, without passing them through any translation map. Rows with either value empty
        // are skipped.
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT distinct fbizappid, fbizobjid FROM t_perm_bizobjapp");

        return DB.query(DBRoute.permission, sb.toString(), new ResultSetHandler<Set<Entity>>() {
            @Override
            public Set<Entity> handle(ResultSet rs) throws Exception {
                Set<Entity> set = new HashSet<>(8);
                Entity entity = null;

                while (rs.next()) {
                    String fbizappid = rs.getString("fbizappid");
                    String fbizobjid = rs.getString("fbizobjid");
                    entity = new Entity();

                    if (StringUtils.isEmpty(fbizappid) || StringUtils.isEmpty(fbizobjid)) {
                        continue;
                    }
                    entity.setAppId(fbizappid);
                    entity.setEntityNumber(fbizobjid);
                    set.add(entity);
                }
                return set;
            }
        });
    }

    /**
     * 原实体编码和原应用id集合
     */
    private static Set<Entity> getOriEntitySet(Map<String/*entityId*/, String/*entityNumber*/> extEntIdAndOriEntNumMap,
        Map<String/*appId*/, String/*oriAppId*/> appIdOriIdMap) {
        // Reads app-to-form relations for entity designs from the metadata database. The app id is
        // translated to its original through appIdOriIdMap, and the form id to an original entity
        // number through extEntIdAndOriEntNumMap. Rows that fail either lookup are skipped.
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct a.fbizappid, a.fformid");
        sb.append(" from t_meta_bizunitrelform a");
        sb.append(" inner join t_meta_entitydesign b on a.fformid = b.fid");

        return DB.query(DBRoute.meta, sb.toString(), new ResultSetHandler<Set<Entity>>() {
            @Override
            public Set<Entity> handle(ResultSet rs) throws Exception {
                Set<Entity> set = new HashSet<>(8);
                Entity entity = null;

                while (rs.next()) {
                    String fbizappid = rs.getString("fbizappid");
                    String fformid = rs.getString("fformid");
                    entity = new Entity();

                    String oriAppId = appIdOriIdMap.get(fbizappid);
                    String oriEntNum = extEntIdAndOriEntNumMap.get(fformid);

                    if (StringUtils.isEmpty(oriAppId) || StringUtils.isEmpty(oriEntNum)) {
                        continue;
                    }
                    entity.setAppId(oriAppId);
                    entity.setEntityNumber(oriEntNum);
                    set.add(entity);
                }
                return set;
            }
        });
    }


}
