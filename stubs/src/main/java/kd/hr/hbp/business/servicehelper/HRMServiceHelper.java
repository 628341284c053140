/*
 * Stand-in for the HR platform's HRMServiceHelper: calls a service of another app by app, service
 * and method name, answered by the stand-in of that service:
 * - hrcs IHRCSBizDataPermissionService getUserAdminOrgs / getEntityDimValue: a user's permitted
 *   admin orgs, the orgs PermissionServiceHelper.getUserHasPermOrgs answers from the stored
 *   "perm_userrole" records (with all orgs, getEntityDimValue answers an empty id set, which its
 *   caller reads as "no restriction").
 * - soebs IEvalMsgTempService getMsgTemps / getDyChannelContentMap: stored message templates
 *   (see MsgTemplateQueryService).
 */
package kd.hr.hbp.business.servicehelper;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.DimValueResult;
import kd.sihc.soebs.business.queryservice.MsgTemplateQueryService;

public class HRMServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        return invoke(appId, serviceName, methodName, params);
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object... params) {
        return invoke(appId, serviceName, methodName, params);
    }

    private static Object invoke(String appId, String serviceName, String methodName, Object[] params) {
        switch (appId + "." + serviceName + "." + methodName) {
            case "hrcs.IHRCSBizDataPermissionService.getUserAdminOrgs":
                return getUserAdminOrgs(((Number) params[0]).longValue());
            case "hrcs.IHRCSBizDataPermissionService.getEntityDimValue":
                AuthorizedOrgResult orgs = getUserAdminOrgs(((Number) params[0]).longValue());
                Set<String> ids = new LinkedHashSet<>();
                if (!orgs.isHasAllOrgPerm()) {
                    orgs.getHasPermOrgs().forEach(id -> ids.add(String.valueOf(id)));
                }
                return new DimValueResult(ids);
            case "soebs.IEvalMsgTempService.getMsgTemps":
                return new HRBaseServiceHelper(MsgTemplateQueryService.ENTITY)
                        .loadDynamicObjectArray(new QFilter[] {(QFilter) params[0]});
            case "soebs.IEvalMsgTempService.getDyChannelContentMap":
                return getDyChannelContentMap((DynamicObject) params[0]);
            default:
                throw new IllegalArgumentException("no stand-in for " + appId + " " + serviceName + "." + methodName);
        }
    }

    private static AuthorizedOrgResult getUserAdminOrgs(long userId) {
        HasPermOrgResult orgs = PermissionServiceHelper.getUserHasPermOrgs(userId, true);
        AuthorizedOrgResult result = new AuthorizedOrgResult();
        result.setHasAllOrgPerm(orgs.hasAllOrgPerm());
        result.setHasPermOrgs(orgs.getHasPermOrgs());
        return result;
    }

    /** The template's custom channels (entry dychannelentry), keyed by their channel number dysendnum. */
    private static Map<String, DynamicObject> getDyChannelContentMap(DynamicObject template) {
        Map<String, DynamicObject> channels = new LinkedHashMap<>();
        List<DynamicObject> rows = template.getDynamicObjectCollection("dychannelentry");
        for (DynamicObject row : rows) {
            channels.put(row.getString("dysendnum"), row);
        }
        return channels;
    }
}
