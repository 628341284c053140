/*
 * Stand-in for the platform's DispatchServiceHelper: invokeBOSService calls a platform service by
 * its interface's simple name and a method name, answered by the stand-in of that service (here
 * IAttachmentService.isEncrptyPath by AttachmentServiceImpl).
 */
package kd.bos.web;

import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.service.attachment.AttachmentServiceImpl;

public class DispatchServiceHelper {
    @SuppressWarnings("unchecked")
    public static <T> T invokeBOSService(String serviceName, String methodName, Object... params) {
        if (IAttachmentService.class.getSimpleName().equals(serviceName) && "isEncrptyPath".equals(methodName)) {
            return (T) Boolean.valueOf(new AttachmentServiceImpl().isEncrptyPath());
        }
        throw new IllegalArgumentException("no stand-in for platform service " + serviceName + "." + methodName);
    }
}
