/*
 * Stand-in for the sibling module's template-variable queries: the variables of a use scene are
 * stored records of entity "soebs_tempvariable" with usescene (a soebs_usescene record),
 * fieldname (the variable's key in the message parameters) and name (its label in templates).
 */
package kd.sihc.soebs.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TempManageQueryService {
    public DynamicObject[] getTempVariables(Long useSceneId) {
        return new HRBaseServiceHelper("soebs_tempvariable").query("fieldname,name",
                new QFilter[] {new QFilter("usescene.id", "=", useSceneId)});
    }
}
