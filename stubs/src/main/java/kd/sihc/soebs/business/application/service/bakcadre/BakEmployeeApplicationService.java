/*
 * Stand-in for the sibling module's employee application service: keeps the given employees that
 * are on the job (stored "hrpi_employee" records with businessstatus "1", part-timers included),
 * further narrowed by an optional extra filter.
 */
package kd.sihc.soebs.business.application.service.bakcadre;

import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BakEmployeeApplicationService {
    public List<DynamicObject> filterEmployee(QFilter extraFilter, List<Long> employeeIds) {
        QFilter filter = new QFilter("id", "in", employeeIds).and("businessstatus", "=", "1");
        if (extraFilter != null) {
            filter = filter.and(extraFilter);
        }
        return Arrays.asList(new HRBaseServiceHelper("hrpi_employee").loadDynamicObjectArray(filter.toArray()));
    }
}
