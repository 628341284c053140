/*
 * Loads the hrpi_percontact records of the given employees in one query, using an "in" filter on
 * the employee field, through a stateless static helper.
 */
package kd.sihc.soehrr.business.external.hrmp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * hrpi的mp
 */
public class HrmpExternalService {

	
	/**
	 * 员工联系信息
	 * @param empIds 员工id
	 * @return 联系信息
	 */
	public static DynamicObject[] queryEmployeeContactInfo(List<Long> empIds) {
		HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create("hrpi_percontact");
		// The result has one entry per matching row, not one per id, so its order and length need
		// not follow empIds.
		return serviceHelper.loadDynamicObjectArray(new QFilter[] { new QFilter("employee", "in", empIds) });
	}

}
