// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.cache;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Hands out in-process caches: one shared cache per region, one local cache per region and type. */
public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> shared = new ConcurrentHashMap<>();
    private final Map<List<String>, LocalMemoryCache> local = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return shared.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    /** The config applies when the cache is first created; later calls get the existing one. */
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo info) {
        return local.computeIfAbsent(Arrays.asList(region, type), k -> new LocalMemoryCache(info.getTimeout(), info.getMaxItemSize()));
    }
}
