/*
 * Stand-in for the platform's permission service (a concrete class, so ServiceFactory can create
 * it). hasSpecificPerm answers from stored records:
 *   "perm_userrole": user (Long user id), role (String role id), org (Long org id), allorg (Boolean)
 *   - one record per role assigned to a user (org and allorg are read by PermissionServiceHelper);
 *   "perm_roleperm": entry "roleperm" with rows {droleid (String role id), entity (reference whose
 *   id is the entity number), permitem (reference whose id is the permission item id)} - the same
 *   records PermissionRepository reads.
 * A user holds the item on the entity when one row of one of the user's roles names both.
 * The app number is not part of the stored shape.
 */
package kd.bos.permission.api;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PermissionService {
    private static final HRBaseServiceHelper USER_ROLE_HELPER = new HRBaseServiceHelper("perm_userrole");
    private static final HRBaseServiceHelper ROLE_PERM_HELPER = new HRBaseServiceHelper("perm_roleperm");

    public boolean hasSpecificPerm(long userId, String appNumber, String entityNumber, String permItemId) {
        Set<String> roleIds = new HashSet<>();
        for (DynamicObject userRole : USER_ROLE_HELPER.query("role", new QFilter[]{new QFilter("user", "=", userId)})) {
            roleIds.add(userRole.getString("role"));
        }
        QFilter filter = new QFilter("roleperm.droleid", "in", roleIds);
        for (DynamicObject rolePerm : ROLE_PERM_HELPER.loadDynamicObjectArray(filter.toArray())) {
            for (DynamicObject row : rolePerm.getDynamicObjectCollection("roleperm")) {
                if (roleIds.contains(row.getString("droleid"))
                        && entityNumber.equals(row.getString("entity.id"))
                        && permItemId.equals(row.getString("permitem.id"))) {
                    return true;
                }
            }
        }
        return false;
    }
}
