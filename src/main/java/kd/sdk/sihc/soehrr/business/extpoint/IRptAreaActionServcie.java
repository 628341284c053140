/*
 * Behaviour of an area type (built-in or extension, named on soehrr_rptareaconf): values it
 * computes for a fill task, how it changes a summary workbook, and whether a newly drawn area of
 * this type is allowed (showing its own tip when not).
 */
package kd.sdk.sihc.soehrr.business.extpoint;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.model.rpt.FTReportCellValue;

public interface IRptAreaActionServcie {

    /** Cell values to put into the fill task's workbook; null for none. */
    List<FTReportCellValue> calculateData(DynamicObject fillTask);

    /** Changes, in place, the summary workbook built from the fill tasks. */
    void collectData(List<DynamicObject> fillTasks, Long collectTaskId, JSONObject workbook);

    boolean checkArea(SpreadModelParam spreadModelParam, AreaSettingEnum areaSetting);
}
