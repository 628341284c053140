/*
 * Stand-in for the platform's DispatchServiceHelper: invokeBOSService calls a method of a platform
 * service named by its interface's simple name on the stand-in implementing it (here
 * IAttachmentService -> AttachmentServiceImpl), matching the method by name and argument count.
 */
package kd.bos.web;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.service.attachment.AttachmentServiceImpl;

public class DispatchServiceHelper {
    private static final Map<String, Class<?>> SERVICES = new HashMap<>();

    static {
        SERVICES.put(IAttachmentService.class.getSimpleName(), AttachmentServiceImpl.class);
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeBOSService(String serviceName, String methodName, Object... params) {
        Class<?> implementation = SERVICES.get(serviceName);
        if (implementation == null) {
            throw new IllegalArgumentException("no platform service " + serviceName);
        }
        try {
            for (Method method : implementation.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return (T) method.invoke(implementation.newInstance(), params);
                }
            }
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("calling " + serviceName + "." + methodName + " failed", e);
        }
        throw new IllegalArgumentException("no method " + methodName + " on platform service " + serviceName);
    }
}
