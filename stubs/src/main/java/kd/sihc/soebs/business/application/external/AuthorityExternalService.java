/*
 * Stand-in for the sibling module's authority service: the admin orgs a user may pick, answered by
 * the HR permission service stand-in (HRMServiceHelper, stored "perm_userrole" records) with the
 * same arguments [userId, appId, formId, dimension, field, extra params].
 */
package kd.sihc.soebs.business.application.external;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

public class AuthorityExternalService {
    public static AuthorizedOrgResult getUserAdminOrgsF7(Object[] params) {
        return (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
                "getUserAdminOrgs", params);
    }
}
