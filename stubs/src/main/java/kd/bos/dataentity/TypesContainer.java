/* Stand-in for the platform's type container: one instance per class name, made on first request. */
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    public static Object getOrRegisterSingletonInstance(String className) {
        Object instance = INSTANCES.get(className);
        if (instance != null) {
            return instance;
        }
        // made outside the map: creating one instance may ask for another (nested field initializers)
        try {
            instance = Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + className, e);
        }
        Object registered = INSTANCES.putIfAbsent(className, instance);
        return registered == null ? instance : registered;
    }
}
