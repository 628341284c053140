/*
 * Stand-in for the sibling module's position-relation service: the on-duty primary positions of
 * employees, stored "hrpi_empposorgrel" records (see IEmpposorgrelWrapperService for the fields).
 */
package kd.sihc.soebs.business.application.external;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SihcEmpPosOrgRelService {
    private static final SihcEmpPosOrgRelService INSTANCE = new SihcEmpPosOrgRelService();

    public static SihcEmpPosOrgRelService getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] queryMainPosByPersons(List<Long> employeeIds) {
        return new HRBaseServiceHelper("hrpi_empposorgrel").loadDynamicObjectArray(
                new QFilter("employee.id", "in", employeeIds).and("isprimary", "=", Boolean.TRUE)
                        .and("businessstatus", "=", "1").toArray());
    }
}
