/*
 * Resolves service singletons from the platform type container, either directly by class or by a
 * service name looked up in SERVICE_MAP to get the implementation class name.
 */
package kd.sihc.soehrr.business.servicehelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * 服务注册类
 */
public class ServiceFactory {

    private final static Map<String, String> SERVICE_MAP = new HashMap<>(16);

    public static <T> T getService(Class<T> clazz) {
        // The class name is the container key, so every call for the same class gets the instance
        // registered for it.
        return (T) TypesContainer.getOrRegisterSingletonInstance(clazz.getName());
    }

    public static <T> T getService(String serviceName) {
        String className = SERVICE_MAP.get(serviceName);
        // An unknown name throws a RuntimeException whose localized message names the service;
        // Locale.ROOT keeps the formatting independent of the default locale.
        if (className == null) {
            throw new RuntimeException(String.format(Locale.ROOT,
                ResManager.loadKDString("“%s”对应的服务实现未找到。", "ServiceFactory_0", "sihc-soehrr-business",
                    new Object[0]),
                serviceName));
        }
        return (T) TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
