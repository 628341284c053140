/*
 * Reads soehrr_sumreports records through one shared HR base service helper, either by collect
 * task or by primary key. Each method chooses which fields, or which entry rows, come back.
 */
package kd.sihc.soehrr.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SummaryReportQueryHelper {
    private static final HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(
            "soehrr_sumreports");

    /**
     * 根据采集任务查询汇总报告
     */
    public DynamicObject[] querySummaryReportByCollectTask(Long collectTaskId){
        // Returns id, importreportdata and sumstatus for every report of the task.
        return hrBaseServiceHelper.query("id,importreportdata,sumstatus", new QFilter("collecttask","=",collectTaskId).toArray());
    }

    public DynamicObject querySumReportsById(Long id,String prop){
        // prop is a comma-separated field list passed through unchanged.
        return hrBaseServiceHelper.queryOne(prop,id);
    }

    public DynamicObject loadSumReportsById(Long id){
        // Loads the whole record by id rather than a chosen field list.
        return hrBaseServiceHelper.loadSingle(id);
    }

    public DynamicObject querySumLargeDetailById(Long id){
        return hrBaseServiceHelper.queryOne("id,fileentryentity.startnum,fileentryentity.endnum,fileentryentity.totalnum,fileentryentity.url," +
                "fileentryentity.rpttplnum,entryentity,entryentity.filltask",id);
    }
}
