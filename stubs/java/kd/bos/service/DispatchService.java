// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.service;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls a named service by reflection: factory is the name of a class with a public static
 * getService(String) method, which returns the service object for the service name; the public
 * method of that object with the given name and arguments is then called.
 */
public class DispatchService {
    public Object invoke(String factory, String service, String method, Object... args) {
        Object[] a = args == null ? new Object[0] : args;
        try {
            Object target = Class.forName(factory).getMethod("getService", String.class).invoke(null, service);
            if (target == null) {
                throw new IllegalStateException("no service " + service + " in " + factory);
            }
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(method) && accepts(m.getParameterTypes(), a)) {
                    m.setAccessible(true);
                    return m.invoke(target, a);
                }
            }
            throw new NoSuchMethodException(target.getClass().getName() + "." + method);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            if (args[i] == null ? t.isPrimitive() : !MethodType.methodType(t).wrap().returnType().isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
