// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.login.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// The login's in-process cache; the host fills it.
public class LocalCacheUtils {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    public static void put(String key, Object value) {
        CACHE.put(key, value);
    }

    public static Object get(String key) {
        return CACHE.get(key);
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }
}
