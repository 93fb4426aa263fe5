// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;

/**
 * Values cached for the current thread during one request: the map is started afresh whenever the
 * thread's RequestContext is another one than when it was filled, so a new request sees no old values.
 */
public class ThreadCache {
    private static final ThreadLocal<Object[]> CURRENT = new ThreadLocal<>();

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Callable<T> loader) {
        RequestContext ctx = RequestContext.get();
        Object[] slot = CURRENT.get();
        if (slot == null || slot[0] != ctx) {
            slot = new Object[] {ctx, new HashMap<String, Object>()};
            CURRENT.set(slot);
        }
        Map<String, Object> values = (Map<String, Object>) slot[1];
        if (values.containsKey(key)) {
            return (T) values.get(key);
        }
        T value;
        try {
            value = loader.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        values.put(key, value);
        return value;
    }
}
