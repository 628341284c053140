/*
 * Looks up rows of the soehrr_report entity for one or more fill tasks, either narrowed to a
 * single template number or returning every report of the task. All methods go through one static
 * helper bound to that entity. On invalid input each method returns null without running a query,
 * so callers must null-check the result. This covers a null or zero id, an empty sheet name where
 * one is checked, and an empty id list.
 */
package kd.sihc.soehrr.business.domain.report;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections4.CollectionUtils;

public class ReportQueryService {
    /**
     * Static and final, so every instance of this class queries soehrr_report through the same
     * helper.
     */
    private final static HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("soehrr_report");


    /**
     * 根据填报任务ID和sheetName查询报表tpl
     *
     * @param fillTaskId ID
     * @param activeSheetName tpl.number
     * @return DynamicObject
     */
    public DynamicObject getRptTplByFillTask(Long fillTaskId, String activeSheetName) {
        // An id of 0 is treated like null, so no query runs for an unsaved or default task id.
        if (Objects.isNull(fillTaskId) || fillTaskId == 0L || HRStringUtils.isEmpty(activeSheetName)) {
            return null;
        }
        // queryOne yields a single row with only id, rpttpl, year and belongperiod loaded; any
        // other field must be added to this select list before callers read it.
        return hrBaseServiceHelper.queryOne("id,rpttpl,year,belongperiod",
                new QFilter("filltask", "=", fillTaskId)
                        .and("rpttpl.number", "=", activeSheetName).toArray());
    }
    /**
     * 根据填报任务ID列表和sheetName查询报表tpl
     *
     * @param fillTaskIds ID列表
     * @param activeSheetName tpl.number
     * @return DynamicObject
     */
    public DynamicObject getRptTplByFillTasks(List<Long> fillTaskIds, String activeSheetName) {
        // Only emptiness is checked here, unlike the single-id overload, which also rejects 0.
        if (fillTaskIds.isEmpty() || HRStringUtils.isEmpty(activeSheetName)) {
            return null;
        }
        return hrBaseServiceHelper.queryOne("id,rpttpl,year,belongperiod",
                new QFilter("filltask", "in", fillTaskIds)
                        .and("rpttpl.number", "=", activeSheetName).toArray());
    }

    /**
     * 根据填报任务ID获取报表模板实体列表
     *
     * @param fillTaskId ID
     * @return DynamicObject[]
     */
    public DynamicObject[] getRptTplByFillTasks(Long fillTaskId) {
        if (Objects.isNull(fillTaskId) || fillTaskId == 0L) {
            return null;
        }
        // Returns every report of the task rather than one per sheet, and also selects
        // reportclassify, which the single-row lookups omit.
        return hrBaseServiceHelper.query("id,rpttpl,year,belongperiod,reportclassify",
                new QFilter("filltask", "=", fillTaskId).toArray());
    }

    /**
     * 根据填报任务ID和sheetNumber查询报表tpl
     *
     * @param fillTaskId ID
     * @param sheetNumber tpl.number
     * @return DynamicObject
     */
    public DynamicObject getRptTplByFillTaskAndSheetNumber(Long fillTaskId, String sheetNumber) {
        // Only the task id is validated; sheetNumber goes into the filter as given.
        if (Objects.isNull(fillTaskId) || fillTaskId == 0L) {
            return null;
        }
        return hrBaseServiceHelper.queryOne("id,rpttpl,year,belongperiod",
                new QFilter("filltask", "=", fillTaskId)
                        .and("rpttpl.number", "=", sheetNumber).toArray());
    }

    /**
     * 根据填报任务ID集合查询报表实体
     *
     * @param fillTaskIds 填报任务ID列表
     */
    public DynamicObject[] getRptTplByFillTasks(List<Long> fillTaskIds) {
        if (CollectionUtils.isEmpty(fillTaskIds)) {
            return null;
        }
        // Loads complete report objects rather than a field subset, and keeps only reports whose
        // template has rpttype "0".
        return hrBaseServiceHelper.loadDynamicObjectArray(new QFilter("filltask", "in", fillTaskIds)
                .and(new QFilter("rpttpl.rpttype", "=", "0")).toArray());
    }
}
