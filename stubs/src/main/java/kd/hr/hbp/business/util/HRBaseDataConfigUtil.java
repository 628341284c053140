/*
 * Stand-in for the HR platform's base-data configuration: whether saving base data of an entity
 * goes through audit, read from the stored "hbp_basedataconfig" record of that entity
 * (fields entitynumber: String, audit: Boolean); an entity without one is not audited.
 */
package kd.hr.hbp.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRBaseDataConfigUtil {
    public static boolean getAudit(String entityNumber) {
        DynamicObject config = new HRBaseServiceHelper("hbp_basedataconfig").queryOne("entitynumber,audit",
                new QFilter[] {new QFilter("entitynumber", "=", entityNumber)});
        return config != null && config.getBoolean("audit");
    }
}
