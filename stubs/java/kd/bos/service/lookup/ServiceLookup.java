// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.service.lookup;

import kd.bos.service.DispatchService;

/** Finds a service of an app; every app runs in this one process, and the code looks up only the dispatch service. */
public class ServiceLookup {
    private static final DispatchService DISPATCH = new DispatchService();

    public static <T> T lookup(Class<T> type, String appId) {
        return type.cast(DISPATCH);
    }
}
