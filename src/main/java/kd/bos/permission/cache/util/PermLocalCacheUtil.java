/*
 * Wraps the platform's local memory cache under the fixed cache type "Permission" for two uses.
 * The first is plain get, put and remove by key, in a region named by the request's account id.
 * The second caches entity type metadata in a region derived from the account id and the entity
 * number, under keys built by makeCacheKey from the app group, entity number and metadata type.
 * The metadata path shares one static config, whose timeout is chosen at random when the class
 * loads. remove clears each key that the put methods and makeCacheKey can produce for an entity,
 * using the given app group.
 */
package kd.bos.permission.cache.util;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.sharemeta.ShareMetaUtil;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class PermLocalCacheUtil {


    private static final String cacheType = "Permission";
    //cache有效期 0~半天的随机值
    private static final CacheConfigInfo info = new CacheConfigInfo();

    static{
        // 12*60*60 = 43200, so the timeout is fixed once, at class load, to a value from 0 to
        // 43199. It is then shared by all metadata-cache lookups in this class.
        info.setTimeout(NumberUtil.getRandomNum(12*60*60));
        info.setMaxItemSize(1000);
    }

    private PermLocalCacheUtil() {
    }


    @Deprecated
    public static Object getLocalCacheByKey(String key) {
        // This passes a new default CacheConfigInfo, not the class's static config with its random
        // timeout.
        CacheConfigInfo info = new CacheConfigInfo();
        return getLocalCacheByKey(key,info);
    }

    @Deprecated
    public static void putLocalCache(String key, int timeout, int maxMemSize, Object value) {
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(timeout);
        info.setMaxItemSize(maxMemSize);
        putLocalCache(key,value,info);
    }

    /**
     * 1、根据key从缓存中获取数据
     * 2、存放数据
     */

    public static Object getLocalCacheByKey(String key,CacheConfigInfo info) {
        // The region is the account id of the current request context, so a request context must
        // exist.
        LocalMemoryCache localCache= CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
                RequestContext.get().getAccountId(), cacheType, info);
        return localCache.get(key);
    }

    public static void putLocalCache(String key, Object value,CacheConfigInfo info) {
        LocalMemoryCache localCache= CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
                RequestContext.get().getAccountId(), cacheType, info);
        localCache.put(key, value);
    }

    /**
     * 根据key移除缓存
     */
    public static void removeLocalCacheByKey(String... key) {
        // Removal builds the region handle with a default config; the keys are passed on as a
        // single array.
        CacheConfigInfo info = new CacheConfigInfo();
        LocalMemoryCache localCache= CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
                RequestContext.get().getAccountId(), cacheType, info);
        localCache.remove(key);
    }

    private static LocalMemoryCache getLocalCache(String entitynumber) {
        // The base region is the account id. When an entity number is given, ShareMetaUtil derives
        // a region for that entity from it.
        String region = CacheKeyUtil.getAcctId();
        if (StringUtils.isNotBlank(entitynumber)) {
            region = ShareMetaUtil.getLocalCacheRegion(region, entitynumber);
        }

        return  CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
                region, cacheType,info);
    }

    /**
     * 按当前应用分组生成缓存key
     */
    private static String makeCacheKey(RuntimeMetaType type, String entitynumber){
        String appGroup = AppGroupUtils.getCurrentAppGroup();
        return makeCacheKey(appGroup, type, entitynumber);
    }

    private static String makeCacheKey(String appGroup, RuntimeMetaType type, String entitynumber){
        // A blank group or "defaultGroup" omits the group part. For example, group "g1" and entity
        // "BD_X" give "g1.bd_x." followed by the type's value, while the default group gives
        // "bd_x." followed by the type's value, all lowercased.
        if (!StringUtils.isNotBlank(appGroup) || "defaultGroup".equals(appGroup)) {
            return String.format("%s.%s", entitynumber, type.getValue()).toLowerCase();
        } else {
            return String.format("%s.%s.%s", appGroup, entitynumber, type.getValue()).toLowerCase();
        }
    }

    public static MainEntityType getDataEntityType(String entitynumber){
        String key = makeCacheKey(RuntimeMetaType.Entity, entitynumber);
        // The cast assumes only putDataEntityType stored a value under this key.
        return ( MainEntityType)PermLocalCacheUtil.getLocalCache(entitynumber).get(key);
    }

    public static  void putDataEntityType(MainEntityType dt){
        String entitynumber = dt.getName();
        String key = makeCacheKey(RuntimeMetaType.Entity, entitynumber);
         PermLocalCacheUtil.getLocalCache(entitynumber).put(key, dt);
    }

    public static  RefEntityType getRefDataEntityType(String entitynumber){
        // The ".ref" suffix keeps the reference type apart from the main entity type in the key.
        // The region still uses the bare entity number, so both share one region.
        String key = makeCacheKey(RuntimeMetaType.Entity, entitynumber + ".ref");
        return (RefEntityType)PermLocalCacheUtil.getLocalCache(entitynumber).get(key);
    }

    public static  void putRefDataEntityType(RefEntityType dt){
        String entitynumber = dt.getName();
        String key = makeCacheKey(RuntimeMetaType.Entity, entitynumber + ".ref");
        PermLocalCacheUtil.getLocalCache(entitynumber).put(key, dt);
    }

    public static void remove(String entitynumber){
        // An empty app group builds the default-group keys, whatever group the current request is
        // in.
        PermLocalCacheUtil.remove("", entitynumber);
    }

    static void remove(String appGroup, String entitynumber){
        LocalMemoryCache localCache = PermLocalCacheUtil.getLocalCache(entitynumber);
        // One key is built for each RuntimeMetaType value, so every metadata kind cached for this
        // entity and group is removed together.
        String[] keys = new String[RuntimeMetaType.values().length];
        int i = 0;
        for (RuntimeMetaType type : RuntimeMetaType.values()) {
            String key = makeCacheKey(appGroup, type, entitynumber);
            keys[i] = key;
            i++;
        }
        localCache.remove(keys);
        // The reference entity key is removed separately because it carries the ".ref" suffix.
        String key = makeCacheKey(appGroup, RuntimeMetaType.Entity, entitynumber + ".ref");
        localCache.remove(key);
        PermLocalCacheUtil.getLocalCache(entitynumber).remove(getBaseDataFieldFilterRegionKey(appGroup, entitynumber));
    }

    private static String getBaseDataFieldFilterRegionKey(String appGroup, String formId) {
        return makeCacheKey(appGroup, RuntimeMetaType.BaseDataFieldFilter, formId);
    }
}
