// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * The extensions of an extension point: the implementations of its interface that
 * META-INF/services/&lt;interface name&gt; on the classpath names (java.util.ServiceLoader).
 */
public class PluginProxy<T> {
    private final Class<T> type;

    private PluginProxy(Class<T> type) {
        this.type = type;
    }

    /**
     * scope and filter narrow the search on a host with several apps and tenants; this process has
     * one of each, so every registered implementation of type belongs to the point.
     */
    public static <T> PluginProxy<T> create(String scope, Class<T> type, String extPoint, Object filter) {
        return new PluginProxy<>(type);
    }

    /** The results of calling each registered extension in classpath order; an empty list when none is. */
    public <R> List<R> callReplaceIfPresent(PluginCall<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : ServiceLoader.load(type)) {
            results.add(call.call(plugin));
        }
        return results;
    }
}
