// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.service;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service registry: the implementation of an interface is the first one that
 * META-INF/services/&lt;interface name&gt; on the classpath names (java.util.ServiceLoader); it is
 * created once and shared.
 */
public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            Iterator<T> it = ServiceLoader.load(type).iterator();
            if (!it.hasNext()) {
                throw new IllegalStateException("no implementation of " + type.getName() + " registered in META-INF/services");
            }
            SERVICES.putIfAbsent(type, it.next());
            service = SERVICES.get(type);
        }
        return type.cast(service);
    }
}
