// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.extplugin;

/** One call made on one extension implementation. */
@FunctionalInterface
public interface PluginCall<T, R> {
    R call(T plugin);
}
