// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.service;

/** Same registry as ServiceFactory. */
public class ServiceSvcFactory {
    public static Object getService(Class<?> type) {
        return ServiceFactory.getService(type);
    }
}
