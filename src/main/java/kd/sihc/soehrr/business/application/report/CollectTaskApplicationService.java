/*
 * Looks up which administrative organizations the current request's user is authorized for, for a
 * given entity, field and app, by delegating to a remote HR permission service.
 */
package kd.sihc.soehrr.business.application.report;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

public class CollectTaskApplicationService {
    public AuthorizedOrgResult getUserAdminOrgs(String entityNumber, String field, String appNumber) {
        long userId =  RequestContext.get().getCurrUserId();
        // Arguments are positional, in the order the remote method expects; the returned Object is
        // cast, so any other return type throws ClassCastException.
        AuthorizedOrgResult authorizedOrgResult = (AuthorizedOrgResult)HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getUserAdminOrgs", new Object[]{userId, appNumber, entityNumber, "47150e89000000ac", field, new HashMap(16)});
        return authorizedOrgResult;
    }
}
