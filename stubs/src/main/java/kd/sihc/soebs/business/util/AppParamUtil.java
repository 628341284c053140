/*
 * Stand-in for the sibling module's app-parameter lookup: answered from the stored records of
 * entity "stub_appparam", one record per parameter with the fields
 *   app   (String, app number, e.g. "soehrr"),
 *   org   (Long, org id, e.g. the HR root org id),
 *   param (String, parameter key, e.g. "loadnum"),
 *   value (the parameter value as the caller reads it: a String for numbers, a Boolean for switches).
 * A parameter with no stored record is unset (null), as on the platform.
 */
package kd.sihc.soebs.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AppParamUtil {
    private static final HRBaseServiceHelper PARAM_HELPER = new HRBaseServiceHelper("stub_appparam");

    public static Object getAppParam(String appNumber, Long orgId, String paramKey) {
        DynamicObject param = PARAM_HELPER.queryOne("value", new QFilter[]{
                new QFilter("app", "=", appNumber),
                new QFilter("org", "=", orgId),
                new QFilter("param", "=", paramKey)});
        return param == null ? null : param.get("value");
    }
}
