/*
 * Stand-in for the platform's code-rule service, answered from stored "bos_coderule" records
 * (bizobject = entity name, prefix, serial = last number used, serlength = digits): a number is the
 * prefix followed by the next serial, which is saved back.
 */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CodeRuleServiceHelper {
    private static final HRBaseServiceHelper RULES = new HRBaseServiceHelper("bos_coderule");

    private static DynamicObject rule(String entityName) {
        return RULES.loadDynamicObject(new QFilter("bizobject", "=", entityName));
    }

    public static boolean isExist(String entityName, DynamicObject record, String orgId) {
        return rule(entityName) != null;
    }

    public static synchronized String getNumber(String entityName, DynamicObject record, String orgId) {
        DynamicObject rule = rule(entityName);
        if (rule == null) {
            return null;
        }
        long serial = rule.getLong("serial") + 1;
        rule.set("serial", serial);
        RULES.saveOne(rule);
        int length = Math.max(rule.getInt("serlength"), 1);
        return (rule.getString("prefix") == null ? "" : rule.getString("prefix")) + String.format("%0" + length + "d", serial);
    }
}
