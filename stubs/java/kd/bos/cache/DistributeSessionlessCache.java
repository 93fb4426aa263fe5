// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The shared cache of one region, kept in process: named types, each a map of string keys to string
 * values. An entry put with a timeout (seconds) expires on its own; expireAfter gives the whole type a
 * deadline, at which all its entries go.
 */
public class DistributeSessionlessCache {
    private final Map<String, Type> types = new ConcurrentHashMap<>();

    private static final class Type {
        final Map<String, String> values = new ConcurrentHashMap<>();
        final Map<String, Long> deadlines = new ConcurrentHashMap<>();
        volatile long deadline;
    }

    private static long deadline(int seconds) {
        return seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0L;
    }

    private static boolean passed(Long deadline, long now) {
        return deadline != null && deadline != 0L && deadline <= now;
    }

    /** The live type, null when absent or expired; drops expired entries on the way. */
    private Type live(String type) {
        Type t = types.get(type);
        if (t == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        if (passed(t.deadline, now)) {
            types.remove(type, t);
            return null;
        }
        for (Map.Entry<String, Long> e : t.deadlines.entrySet()) {
            if (passed(e.getValue(), now)) {
                t.deadlines.remove(e.getKey());
                t.values.remove(e.getKey());
            }
        }
        return t;
    }

    private Type writable(String type) {
        Type t = live(type);
        return t != null ? t : types.computeIfAbsent(type, k -> new Type());
    }

    public void put(String type, String key, String value) {
        put(type, key, value, 0);
    }

    public void put(String type, String key, String value, int timeout) {
        Type t = writable(type);
        t.values.put(key, value);
        long d = deadline(timeout);
        if (d != 0L) {
            t.deadlines.put(key, d);
        } else {
            t.deadlines.remove(key);
        }
    }

    public void put(String type, Map<String, String> values, int timeout) {
        for (Map.Entry<String, String> e : values.entrySet()) {
            put(type, e.getKey(), e.getValue(), timeout);
        }
    }

    public Object get(String type, String key) {
        Type t = live(type);
        return t == null ? null : t.values.get(key);
    }

    public Map<String, String> getAll(String type) {
        Type t = live(type);
        return t == null ? new HashMap<>(0) : new HashMap<>(t.values);
    }

    public List<String> getKeysWithPrefix(String type, String prefix) {
        List<String> keys = new ArrayList<>();
        Type t = live(type);
        if (t != null) {
            for (String key : t.values.keySet()) {
                if (key.startsWith(prefix)) {
                    keys.add(key);
                }
            }
        }
        return keys;
    }

    public void expireAfter(String type, int seconds) {
        Type t = live(type);
        if (t != null) {
            t.deadline = deadline(seconds);
        }
    }

    /** Removes the named types, each with all its entries. */
    public void remove(String[] types) {
        for (String type : types) {
            removeType(type);
        }
    }

    public void remove(String type, String key) {
        Type t = types.get(type);
        if (t != null) {
            t.values.remove(key);
            t.deadlines.remove(key);
        }
    }

    public void remove(String type, String[] keys) {
        for (String key : keys) {
            remove(type, key);
        }
    }

    public void removeType(String type) {
        types.remove(type);
    }
}
