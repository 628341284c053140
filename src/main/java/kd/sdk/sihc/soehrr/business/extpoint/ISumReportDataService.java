/*
 * Extension point of the large-detail summary: one page of summed detail rows of a template over
 * the fill tasks of a collect task.
 */
package kd.sdk.sihc.soehrr.business.extpoint;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.common.model.sumreport.SumDataResponse;

public interface ISumReportDataService {

    SumDataResponse summaryReportData(long collectTaskId, List<DynamicObject> fillTasks, String rptTplNumber, int start, int count);
}
