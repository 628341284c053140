/*
 * Extension point of data retrieval: the value of a template runtime variable that a plugin
 * computes for a report of a fill task.
 */
package kd.sdk.sihc.soehrr.business.extpoint;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportVariableService {

    String getVariableValue(DynamicObject fillTask, DynamicObject report, String varNumber);
}
