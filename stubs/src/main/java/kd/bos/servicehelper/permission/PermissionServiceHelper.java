/*
 * Stand-in for the platform's permission helper: a user's permitted orgs, answered from the
 * stored "perm_userrole" records of that user (see PermissionService): user (Long user id),
 * role, org (Long org id the role is assigned in), allorg (Boolean, true when the assignment
 * covers every org). The orgs are the distinct org ids of the user's records; any record with
 * allorg = true gives all-org permission. The flag is taken as the caller passes it: sub-orgs
 * count only when assigned themselves.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PermissionServiceHelper {
    private static final HRBaseServiceHelper USER_ROLE_HELPER = new HRBaseServiceHelper("perm_userrole");

    public static HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeSub) {
        boolean allOrgs = false;
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject userRole : USER_ROLE_HELPER.query("org,allorg", new QFilter[]{new QFilter("user", "=", userId)})) {
            allOrgs |= userRole.getBoolean("allorg");
            long orgId = userRole.getLong("org");
            if (orgId != 0L && !orgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        return new HasPermOrgResult(allOrgs, orgIds);
    }
}
