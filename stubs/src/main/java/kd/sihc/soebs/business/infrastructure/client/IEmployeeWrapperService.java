/*
 * Stand-in for the sibling module's employee client: the employee of a user and the user of each
 * employee, from stored "hrpi_employee" records whose field userid (Long) holds the user's id.
 */
package kd.sihc.soebs.business.infrastructure.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class IEmployeeWrapperService {
    private static final IEmployeeWrapperService INSTANCE = new IEmployeeWrapperService();
    private final HRBaseServiceHelper employeeHelper = new HRBaseServiceHelper("hrpi_employee");

    public static IEmployeeWrapperService getInstance() {
        return INSTANCE;
    }

    /** The user's employee record, or null when no employee is linked to that user. */
    public DynamicObject queryEmployeeByUser(long userId) {
        DynamicObject[] employees = employeeHelper.loadDynamicObjectArray(new QFilter[] {new QFilter("userid", "=", userId)});
        return employees.length == 0 ? null : employees[0];
    }

    /** Employee id -> user id, for the given employees that are linked to a user. */
    public Map<Long, Long> queryEmployeeUserRelByEmployeeIds(Set<Long> employeeIds) {
        Map<Long, Long> result = new HashMap<>();
        for (DynamicObject employee : employeeHelper.query("id,userid", new QFilter[] {new QFilter("id", "in", employeeIds)})) {
            if (employee.getLong("userid") != 0L) {
                result.put(employee.getLong("id"), employee.getLong("userid"));
            }
        }
        return result;
    }
}
