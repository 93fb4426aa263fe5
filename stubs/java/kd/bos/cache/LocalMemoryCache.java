// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/** A local cache of objects: entries expire timeout seconds after being put, and past maxItemSize the least recently used go. */
public class LocalMemoryCache {
    private final long timeoutMillis;
    private final Map<String, Object[]> entries;

    LocalMemoryCache(int timeout, int maxItemSize) {
        this.timeoutMillis = timeout > 0 ? timeout * 1000L : 0L;
        this.entries = new LinkedHashMap<String, Object[]>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
                return maxItemSize > 0 && size() > maxItemSize;
            }
        };
    }

    public synchronized Object get(String key) {
        Object[] e = entries.get(key);
        if (e == null) {
            return null;
        }
        long deadline = (Long) e[1];
        if (deadline != 0L && deadline <= System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return e[0];
    }

    public synchronized void put(String key, Object value) {
        long deadline = timeoutMillis > 0 ? System.currentTimeMillis() + timeoutMillis : 0L;
        entries.put(key, new Object[] {value, deadline});
    }

    public synchronized void remove(String... keys) {
        for (String key : keys) {
            entries.remove(key);
        }
    }
}
