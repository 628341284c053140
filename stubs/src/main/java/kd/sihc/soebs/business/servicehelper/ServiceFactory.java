/* Stand-in for the sibling module's ServiceFactory: the platform ServiceFactory's shared instance of the service class. */
package kd.sihc.soebs.business.servicehelper;

public class ServiceFactory {
    public static <T> T getService(Class<T> serviceClass) {
        return kd.bos.service.ServiceFactory.getService(serviceClass);
    }
}
