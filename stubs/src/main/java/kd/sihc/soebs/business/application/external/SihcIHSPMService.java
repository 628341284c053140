/* Stand-in for the sibling module's personnel service: the employee record of the current user (hrpi_employee.userid), or null. */
package kd.sihc.soebs.business.application.external;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.sihc.soebs.business.infrastructure.client.IEmployeeWrapperService;

public class SihcIHSPMService {
    public static DynamicObject getEmployeeModelId() {
        return IEmployeeWrapperService.getInstance().queryEmployeeByUser(RequestContext.get().getCurrUserId());
    }
}
