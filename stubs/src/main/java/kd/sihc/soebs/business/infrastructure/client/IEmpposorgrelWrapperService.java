/*
 * Stand-in for the sibling module's position-relation client: an employee's on-duty primary
 * position, from stored "hrpi_empposorgrel" records (employee: hrpi_employee record,
 * company: the company org record, isprimary: Boolean, businessstatus: "1" on duty).
 */
package kd.sihc.soebs.business.infrastructure.client;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class IEmpposorgrelWrapperService {
    private static final IEmpposorgrelWrapperService INSTANCE = new IEmpposorgrelWrapperService();

    public static IEmpposorgrelWrapperService getInstance() {
        return INSTANCE;
    }

    /** The employee's on-duty primary relation holding the selected fields (comma separated), or null when there is none. */
    public DynamicObject queryOnDutyPrimaryEmpPosOrgRelByEmployeeId(Long employeeId, String selectFields) {
        return new HRBaseServiceHelper("hrpi_empposorgrel").queryOne(selectFields,
                new QFilter("employee.id", "=", employeeId).and("isprimary", "=", Boolean.TRUE)
                        .and("businessstatus", "=", "1").toArray());
    }
}
