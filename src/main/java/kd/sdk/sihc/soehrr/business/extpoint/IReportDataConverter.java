/*
 * Extension point of detail maintenance: converts, in place, the detail rows of a fill task after
 * they were filled from the data source (plugin named by the data strategy's plugin path).
 */
package kd.sdk.sihc.soehrr.business.extpoint;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportDataConverter {

    void convert(List<DynamicObject> rows);
}
