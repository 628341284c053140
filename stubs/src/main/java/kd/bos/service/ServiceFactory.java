/*
 * Stand-in for the platform's ServiceFactory: one shared instance per service type; for an
 * interface the stand-in implementation is the class of the same name plus "Impl" in its package.
 */
package kd.bos.service;

import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {
    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        return (T) INSTANCES.computeIfAbsent(serviceClass, ServiceFactory::create);
    }

    private static Object create(Class<?> serviceClass) {
        try {
            Class<?> implementation = serviceClass.isInterface() || Modifier.isAbstract(serviceClass.getModifiers())
                    ? Class.forName(serviceClass.getName() + "Impl") : serviceClass;
            return implementation.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no stand-in implementation of " + serviceClass.getName(), e);
        }
    }
}
