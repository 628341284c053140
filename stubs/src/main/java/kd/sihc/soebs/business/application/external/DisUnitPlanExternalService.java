/*
 * Stand-in for the sibling module's distribution-plan service: the employees holding a role for a
 * unit. The role is the stored "perm_role" record with that number; its holders are the stored
 * "perm_userrole" records (user: Long user id, role: String perm_role id, org: Long unit id; the
 * shape PermissionService reads) for the unit; their users lead to employees through
 * hrpi_employee.userid (Long).
 * The entity and app arguments do not narrow the answer here.
 */
package kd.sihc.soebs.business.application.external;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class DisUnitPlanExternalService {
    private static final DisUnitPlanExternalService INSTANCE = new DisUnitPlanExternalService();

    public static DisUnitPlanExternalService getInstance() {
        return INSTANCE;
    }

    public List<Long> getEmployeeByRoles(String entityNumber, String roleNumber, Long unitId, String appId) {
        List<String> roleIds = new ArrayList<>();
        for (DynamicObject role : new HRBaseServiceHelper("perm_role").query("id",
                new QFilter[] {new QFilter("number", "=", roleNumber)})) {
            roleIds.add(role.getString("id"));
        }
        Set<Long> userIds = new LinkedHashSet<>();
        for (DynamicObject holder : new HRBaseServiceHelper("perm_userrole").query("user",
                new QFilter("role", "in", roleIds).and("org", "=", unitId).toArray())) {
            userIds.add(holder.getLong("user"));
        }
        List<Long> employeeIds = new ArrayList<>();
        for (DynamicObject employee : new HRBaseServiceHelper("hrpi_employee").query("id",
                new QFilter[] {new QFilter("userid", "in", userIds)})) {
            employeeIds.add(employee.getLong("id"));
        }
        return employeeIds;
    }
}
