/*
 * Finds entities that are registered for permissions in t_perm_bizobjapp but are not reached by
 * any runtime menu. It reports one row for each such entity and registering app, with cloud, app
 * and entity details. getList gates on the helper lookups and catches every failure, returning an
 * empty list. getPublishNoMenuEntNumAppIdSetMap subtracts the menu-linked (app id, entity number)
 * pairs from the registered pairs. getResultList resolves each remaining entity number to an
 * original app through t_meta_bizunitrelform, loads display details in bulk and filters rows by
 * the requested clouds.
 */
package kd.bos.permission.cache.util;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * <pre>
 *     获取应发布应用没有建立菜单的实体
 * </pre>
 */
@SdkInternal
public class PublishNoMenuAuthorizeUtil {

    /** 日志 */
    private static final Log logger = LogFactory.getLog(PublishNoMenuAuthorizeUtil.class);

    /**
     * Any exception is logged and turned into an empty list, so callers cannot tell a failure
     * apart from a result with no entities.
     */
    public static List<Map<String, String>> getList(Set<String> cloudIdSet) {

        try {

            // The returned apps are not used later; the set only decides whether to continue, and
            // an empty result ends the call early.
            Set<App> oriAppSet = AppHelper.getOriAppSet(cloudIdSet);
            if (null == oriAppSet || oriAppSet.isEmpty()) {
                logger.debug("PublishNoMenuAuthorizeUtil getList, oriAppSet is empty");
                return new ArrayList<>(1);
            }

            // k 新内置产品标识, v 原内置产品标识
            Map<String, String> appIdOriIdMap = AppHelper.getExtAppAndOrgnlAppRelPrivate(new HashSet<>(1));
            logger.debug("PublishNoMenuAuthorizeUtil.upgrade.appIdOriIdMap: {}", JSON.toJSONString(appIdOriIdMap));

            Map<String, Set<String>> publishNoMenuEntNumAppIdSetMap = getPublishNoMenuEntNumAppIdSetMap();
            if (null == publishNoMenuEntNumAppIdSetMap || publishNoMenuEntNumAppIdSetMap.isEmpty()) {
                logger.debug("PublishNoMenuAuthorizeUtil getList, publishNoMenuEntNumAppIdSetMap is empty");
                return new ArrayList<>(1);
            }

            logger.debug("PublishNoMenuAuthorizeUtil.upgrade.publishNoMenuEntNumAppIdSetMap: {}",
                JSON.toJSONString(publishNoMenuEntNumAppIdSetMap));

            // Each row built later carries both the entity's original app, with its cloud, and the
            // app under which it was published without a menu.
            return getResultList(cloudIdSet, appIdOriIdMap, publishNoMenuEntNumAppIdSetMap);

        } catch (Exception e) {
            logger.warn("PublishNoMenuAuthorizeUtil.upgrade error", e);
            return new ArrayList<>(1);
        }

    }

    /**
     * <pre>
     *     "select distinct b.fbizappid, a.fnumber from t_meta_entitydesign a "
     *             + "inner join t_meta_bizunitrelform b on b.fformid = a.fid "
     *             + "where a.fnumber in (?, ...)"
     * </pre>
     *
     * @param appIdOriIdMap {@link Map}<{@link String}, {@link String}>
     * @param publishNoMenuEntNumSet {@link Set}<{@link String}>
     * @return {@link Map}<{@link String}, {@link String}>
     */
    private static Map<String, String> getEntNumOriAppIdMap(Map<String, String> appIdOriIdMap, Set<String> publishNoMenuEntNumSet) {

        // With nothing to look up, the method returns before building SQL, so an empty "in ()"
        // clause is never produced.
        if (null == publishNoMenuEntNumSet || publishNoMenuEntNumSet.isEmpty()) {
            return new HashMap<>(1);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("select distinct b.fbizappid, a.fnumber");
        sb.append(" from t_meta_entitydesign a");
        sb.append(" inner join t_meta_bizunitrelform b on b.fformid = a.fid");

        Object[] params = publishNoMenuEntNumSet.toArray();
        // Generates one "?" per entity number, for example "?,?,?" for three numbers, so the
        // values go in as bind parameters in the same order as params.
        String placeholders = String.join(",", Collections.nCopies(params.length, "?"));
        sb.append("  where a.fnumber in (").append(placeholders).append(")");

        return DB.query(DBRoute.meta, sb.toString(), params, new ResultSetHandler<Map<String, String>>() {

            @Override
            public Map<String, String> handle(ResultSet rs) throws Exception {
                Map<String, String> map = new HashMap<>(8);
                while (rs.next()) {
                    String fbizappid = rs.getString("fbizappid");
                    String fnumber = rs.getString("fnumber");
                    // Each fbizappid is translated to its original app id; rows whose app has no
                    // entry in appIdOriIdMap are dropped. If an entity number appears under
                    // several apps, the row read last wins.
                    String oriAppId = appIdOriIdMap.get(fbizappid);
                    if (StringUtils.isEmpty(oriAppId) || StringUtils.isEmpty(fnumber)) {
                        continue;
                    }
                    map.put(fnumber, oriAppId);
                }
                return map;
            }
        });

    }

    /**
     * 获取已发布但尚未建立菜单的实体，k 实体编码，v 应用id集合
     */
    private static Map<String, Set<String>> getPublishNoMenuEntNumAppIdSetMap() {

        // k 扩展实体id，v 原实体编码
        Map<String, String> extEntIdAndOriEntNumMap = FormHelper.getExtEntIdAndOriEntNumMap();
        logger.debug("PublishNoMenuAuthorizeUtil.extEntIdAndOriEntNumMap: {}",
            JSON.toJSONString(extEntIdAndOriEntNumMap));

        // 已发布的内置实体
        Set<Entity> publishEntitySet = getPublishEntitySet();
        logger.debug("PublishNoMenuAuthorizeUtil.publishEntitySet: {}", JSON.toJSONString(publishEntitySet));

        // 有菜单关联的内置实体
        Set<Entity> linkMenuEntitySet = getLinkMenuEntitySet(extEntIdAndOriEntNumMap, null);
        logger.debug("PublishNoMenuAuthorizeUtil.linkMenuEntitySet: {}", JSON.toJSONString(linkMenuEntitySet));

        // 已经发布实体 尚未建立菜单
        Set<Entity> diffSet = Sets.difference(publishEntitySet, linkMenuEntitySet);

        if (null == diffSet || diffSet.isEmpty()) {
            return new HashMap<>(1);
        }

        logger.debug("PublishNoMenuAuthorizeUtil.diffSet: {}", JSON.toJSONString(diffSet));

        Map<String, Set<String>> map = new HashMap<>(8);
        for (Entity entity : diffSet) {
            // Groups by entity number. For example, pairs (app1, E) and (app2, E) become E ->
            // {app1, app2}.
            map.computeIfAbsent(entity.getEntityNumber(), k -> new HashSet<>(8)).add(entity.getAppId());
        }

        return map;

    }

    /**
     * <pre>
     *     "SELECT distinct a.fappid, b.fentityid FROM t_meta_menuruntime a "
     *             + "inner join t_meta_formdesign b on b.fnumber = a.fformid "
     *             + "WHERE a.fformid != '' and a.fformid != ' ' and a.fformid is not null"
     * </pre>
     *
     * @param extEntIdAndOriEntNumMap {@link Map}<{@link String}, {@link String}>
     * @param oriAppNumberParamSet {@link Set}<{@link String}>
     * @return {@link Set}<{@link Entity}>
     */
    private static Set<Entity> getLinkMenuEntitySet(Map<String, String> extEntIdAndOriEntNumMap,
        Set<String> oriAppNumberParamSet) {

        // Translates app numbers to app ids, because t_meta_menuruntime.fappid is looked up here
        // as a number while the published pairs hold ids.
        Map<String, String> appNumIdMap = AppHelper.getAppNumIdMap(new HashSet<>(1));
        logger.debug("appNumIdMap: {}", JSON.toJSONString(appNumIdMap));
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct a.fappid, b.fentityid");
        sb.append(" from t_meta_menuruntime a");
        sb.append(" inner join t_meta_formdesign b on b.fnumber = a.fformid");
        // Menu entries whose form id is empty, a single space or null are excluded before the
        // join.
        sb.append(" where a.fformid != '' and a.fformid != ' ' and a.fformid is not null");

        List<Object> params = new ArrayList<>(8);
        // An app filter is appended only for a non-empty set, with one bind parameter per app
        // number.
        if (null != oriAppNumberParamSet && !oriAppNumberParamSet.isEmpty()) {
            String placeholders = String.join(",", Collections.nCopies(oriAppNumberParamSet.size(), "?"));
            sb.append(" and a.fappid in (").append(placeholders).append(")");
            params.addAll(oriAppNumberParamSet);
        }

        return DB.query(DBRoute.meta, sb.toString(), params.toArray(), new ResultSetHandler<Set<Entity>>() {

            @Override
            public Set<Entity> handle(ResultSet rs) throws Exception {
                Set<Entity> set = new HashSet<>(8);
                Entity entity = null;
                while (rs.next()) {
                    String oriAppNum = rs.getString("fappid");
                    String fentityid = rs.getString("fentityid");
                    String oriAppId = appNumIdMap.get(oriAppNum);
                    String oriEntNum = extEntIdAndOriEntNumMap.get(fentityid);
                    // A row is kept only when both its app number and its entity id resolve;
                    // otherwise it cannot match a published pair and is skipped.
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
     * <pre>
     *     获取需要发布的实体
     *     SELECT distinct fbizappid, fbizobjid FROM t_perm_bizobjapp
     * </pre>
     * @return {@link Set}<{@link Entity}>
     */
    private static Set<Entity> getPublishEntitySet() {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT distinct fbizappid, fbizobjid FROM t_perm_bizobjapp");
        // Reads from the permission database, unlike the other queries, which use the metadata
        // route; fbizobjid is used directly as the entity number.
        return DB.query(DBRoute.permission, sb.toString(), new ResultSetHandler<Set<Entity>>() {

            @Override
            public Set<Entity> handle(ResultSet rs) throws Exception {
                Set<Entity> set = new HashSet<>(8);
                Entity entity = null;
                while (rs.next()) {
                    String fbizappid = rs.getString("fbizappid");
                    String fbizobjid = rs.getString("fbizobjid");
                    entity = new Entity();
                    // Rows with a blank app id or object id are skipped; the new Entity is
                    // discarded in that case.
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
     * <pre>
     *     获取现有实体信息 并转为原产品实体
     *     "select distinct a.fbizappid, a.fformid from t_meta_bizunitrelform a"
     *         + " inner join t_meta_entitydesign b on a.fformid = b.fid";
     * </pre>
     *
     * @param extEntIdAndOriEntNumMap {@link Map}<{@link String}, {@link String}> a.fformid
     * @param appIdOriIdMap {@link Map}<{@link String}, {@link String}> a.fbizappid
     * @return {@link Set}<{@link Entity}>
     */
    private static Set<Entity> getOriEntitySet(Map<String, String> extEntIdAndOriEntNumMap,
        Map<String, String> appIdOriIdMap) {

        StringBuilder sb = new StringBuilder();
        sb.append("select distinct a.fbizappid, a.fformid");
        sb.append(" from t_meta_bizunitrelform a");
        sb.append(" inner join t_meta_entitydesign b on a.fformid = b.fid");
        // Each row maps its app through appIdOriIdMap and its form id through
        // extEntIdAndOriEntNumMap, so the set holds original app and entity number pairs.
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
                    // Only pairs whose app and form both resolve to an original are collected;
                    // unmatched rows are dropped.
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

    /**
     * <pre>
     *     result add -> entity(appId, entNum)
     * </pre>
     *
     * @param cloudIdSet {@link Set}<{@link String}> 要发布产品的所有云
     * @param appIdOriIdMap {@link Map}<{@link String}, {@link String}>
     * @param publishNoMenuEntNumAppIdSetMap {@link Map}<{@link String}, {@link Set}<{@link String}>>
     * @return {@link List}<{@link Map}<{@link String}, {@link String}>>
     */
    private static List<Map<String, String>> getResultList(Set<String> cloudIdSet, Map<String, String> appIdOriIdMap,
        Map<String, Set<String>> publishNoMenuEntNumAppIdSetMap) {

        Set<String> publishNoMenuEntNumSet = publishNoMenuEntNumAppIdSetMap.keySet();

        // Maps entity number to original app id; entities without a resolvable original app are
        // missing from this map and give no rows below.
        Map<String, String> entNumOriAppIdMap = getEntNumOriAppIdMap(appIdOriIdMap, publishNoMenuEntNumSet);

        Set<String> allAppIdSet = new HashSet<>(8);
        Set<String> allEntNumSet = new HashSet<>(8);

        // Collects every app id and entity number the rows may need, covering both the original
        // and the published apps, so cloud, app and entity details are each loaded with a single
        // call.
        allAppIdSet.addAll(entNumOriAppIdMap.values());
        allEntNumSet.addAll(entNumOriAppIdMap.keySet());

        for (Map.Entry<String, Set<String>> directMenuEntNumAppIdSet : publishNoMenuEntNumAppIdSetMap.entrySet()) {
            allAppIdSet.addAll(directMenuEntNumAppIdSet.getValue());
            allEntNumSet.add(directMenuEntNumAppIdSet.getKey());
        }

        // The cloud map is looked up by app id, giving the cloud an app belongs to.
        Map<String, Cloud> cloudMap = CloudHelper.getCloudMap(allAppIdSet);
        Map<String, App> appInfoMap = AppHelper.getAppMap(allAppIdSet);
        Map<String, Entity> entityInfoMap = FormHelper.getEntityInfoMap(allEntNumSet);

        List<Map<String, String>> list = new ArrayList<>(10);
        Map<String, String> map = null;

        for (Map.Entry<String, Set<String>> publishNoMenuEntNumAppIdSet : publishNoMenuEntNumAppIdSetMap.entrySet()) {

            String entNumOne = publishNoMenuEntNumAppIdSet.getKey();
            Set<String> value = publishNoMenuEntNumAppIdSet.getValue();

            if (StringUtils.isEmpty(entNumOne) || null == value || value.isEmpty()) {
                continue;
            }

            String appId = entNumOriAppIdMap.get(entNumOne);
            // An entity with no original app produces no row, even though it was published without
            // a menu.
            if (StringUtils.isEmpty(appId)) {
                continue;
            }

            for (String publishNoMenuAppId : value) {

                App publishNoMenuAppInfo = appInfoMap.get(publishNoMenuAppId);
                // A publishing app with no app details gives no row. Because of this check, the
                // later test on publishNoMenuAppInfo is always true.
                if (null == publishNoMenuAppInfo) {
                    continue;
                }

                map = new HashMap<>(16);

                // 实体所属原应用的云
                Cloud cloud = cloudMap.get(appId);
                if (null != cloud) {
                    String cloudId = cloud.getCloudId();
                    // The cloud filter applies only when cloudIdSet is non-empty and the original
                    // app's cloud has an id; rows from other clouds are skipped. When the cloud
                    // itself is unknown, the row is kept without cloud fields.
                    if (!CollectionUtils.isEmpty(cloudIdSet) && StringUtils.isNotEmpty(cloudId)
                            && !cloudIdSet.contains(cloudId)) {
                        continue;
                    }
                    map.put("cloudId", cloudId);
                    map.put("cloudNumber", cloud.getCloudNumber());
                    map.put("cloudName", cloud.getCloudName());
                }
                
                // Missing app or entity details leave their fields out of the row rather than
                // setting them to null, so readers must allow absent keys.
                map.put("appId", appId);
                App appInfo = appInfoMap.get(appId);
                if (null != appInfo) {
                    map.put("appNumber", appInfo.getAppNumber());
                    map.put("appName", appInfo.getAppName());
                }

                map.put("entNum", entNumOne);
                Entity entity = entityInfoMap.get(entNumOne);
                if (null != entity) {
                    map.put("entId", entity.getEntityId());
                    map.put("entName", entity.getEntityName());
                }

                // 发布未建立菜单
                Cloud publishNoMenuCloud = cloudMap.get(publishNoMenuAppId);
                if (null != publishNoMenuCloud) {
                    map.put("publishNoMenuCloudId", publishNoMenuCloud.getCloudId());
                    map.put("publishNoMenuCloudNumber", publishNoMenuCloud.getCloudNumber());
                    map.put("publishNoMenuCloudName", publishNoMenuCloud.getCloudName());
                }
                
                map.put("publishNoMenuAppId", publishNoMenuAppId);
                if (null != publishNoMenuAppInfo) {
                    map.put("publishNoMenuAppNumber", publishNoMenuAppInfo.getAppNumber());
                    map.put("publishNoMenuAppName", publishNoMenuAppInfo.getAppName());
                }

                // One row is added per pair of entity number and publishing app, so an entity
                // published in two apps yields two rows.
                list.add(map);

            }

        }

        return list;

    }

}
