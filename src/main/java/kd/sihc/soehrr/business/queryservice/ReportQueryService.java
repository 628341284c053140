/*
 * Reads soehrr_report records, mostly by one or more fill task ids, selecting the shared
 * REPORTFIELDS column list. Results are reshaped into a template-number map, a sorted distinct
 * template list, or a single fill area. getRptTplNumberAndExtPlugin follows reports to
 * soehrr_rpttplarea rows by repentryid, uses their areatype values as soehrr_rptareaconf ids and
 * collects the extension service paths of those configs. Each hop returns a new empty list as soon
 * as it finds nothing.
 */
package kd.sihc.soehrr.business.queryservice;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class ReportQueryService {
    private static final Log LOGGER = LogFactory.getLog(ReportQueryService.class);
    private static final HRBaseServiceHelper reportHelper = new HRBaseServiceHelper("soehrr_report");
    /**
     * Column list shared by every REPORTFIELDS query, so adding or removing a field here changes
     * all of them.
     */
    private final static String REPORTFIELDS = "id,name,number,rpttpl,reportclassify,exeunit,filltask,year,periodtype," +
            "belongperiod,belongperiod.index,belongperiod.periodtype,belongperiod.periodtype.number,datastarttime," +
            "dataendtime,json,json_tag,hisversion,fillarea,repentryid,disunit,modifytime";

    public DynamicObject[] queryReportByFillTask(long fillTaskId) {
        return reportHelper.query(REPORTFIELDS,
                new QFilter[]{
                        new QFilter("filltask", "=", fillTaskId)
                });
    }

    public Map<String,DynamicObject> getRptTplNumberMapRep(long fillTaskId) {
        DynamicObject[] reports = queryReportByFillTask(fillTaskId);
        // toMap has no merge function, so two reports of the same task with the same template
        // number make it throw IllegalStateException.
        return Arrays.stream(reports)
                .collect(Collectors.toMap(rp -> rp.getString("rpttpl.number"), rp -> rp));
    }

    public DynamicObject[] queryReportByFillTasks(List<Long> fillTaskIds) {
        return reportHelper.query(REPORTFIELDS,
                new QFilter[]{
                        new QFilter("filltask", "in", fillTaskIds)
                });
    }
    public List<DynamicObject> queryReportTempsByFillTasks(List<Long> fillTaskIds) {
        DynamicObject[] dynamicObjects = reportHelper.query(REPORTFIELDS,
                new QFilter[]{
                        new QFilter("filltask", "in", fillTaskIds)
                });
        // distinct relies on the DynamicObject equality of the templates. The result is ordered by
        // template number, ascending.
        return Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getDynamicObject("rpttpl")).distinct().sorted(Comparator.comparing(dynamicObject -> dynamicObject.getString("number"))).collect(Collectors.toList());
    }

    /**
     * 根据过滤条件查询数据
     */
    public DynamicObject[] query(QFilter[] filters) {
        return reportHelper.query(REPORTFIELDS,
                filters);
    }

    public String queryReportFillAreaByFillTask(long fillTaskId, Long repentryid) {
        // Matches on both the fill task and the report entry id, and returns only the fillarea
        // column.
        DynamicObject dynamicObject = reportHelper.queryOne("fillarea", new QFilter("filltask", "=", fillTaskId).and("repentryid","=",repentryid));
        return dynamicObject == null ? null : dynamicObject.getString("fillarea");
    }

    /**
     * 查询填报任务下报表区域配置的取数插件路径
     */
    public List<String> getRptTplNumberAndExtPlugin(List<Long> fillTaskIds) {
        DynamicObject[] reports = reportHelper.query("rpttpl,repentryid", new QFilter("filltask", "in", fillTaskIds).toArray());
        // Each early exit returns a new, mutable, empty list.
        if (HRArrayUtils.isEmpty(reports)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        List<Long> repEntryIds = Arrays.stream(reports).map(report -> report.getLong("repentryid")).collect(Collectors.toList());
        // Area rows are fetched for the repentryids of all reports at once.
        DynamicObject[] rptTplAreas = new HRBaseServiceHelper("soehrr_rpttplarea").query("reportconfid.number,repentryid,areatype", new QFilter("repentryid", "in", repEntryIds).toArray());
        if (HRArrayUtils.isEmpty(rptTplAreas)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        // areatype is stored as a string and parsed to an int, so a non-numeric value throws
        // NumberFormatException. Only values of 9 or more are kept. Example: "3", "9" and "12"
        // give [9, 12].
        List<Integer> areatypeIds = Arrays.stream(rptTplAreas)
                .filter(rptTplArea -> Integer.parseInt(rptTplArea.getString("areatype")) >= 9)
                .map(rptTplArea -> Integer.parseInt(rptTplArea.getString("areatype"))).collect(Collectors.toList());
        if (areatypeIds.isEmpty()) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        // The kept areatype values are used directly as soehrr_rptareaconf ids.
        DynamicObject[] rptAreaConfs = new HRBaseServiceHelper("soehrr_rptareaconf").query("actionplugin.name,actionplugin.number,actionplugin.extsrvpath", new QFilter("id","in",areatypeIds).toArray());
        if(HRObjectUtils.isEmpty(rptAreaConfs)){
            return Lists.newArrayListWithExpectedSize(0);
        }
        // Blank paths are dropped and duplicates removed, keeping first-seen order.
        return Arrays.stream(rptAreaConfs)
                .filter(rpt -> HRStringUtils.isNotEmpty(rpt.getString("actionplugin.extsrvpath")))
                .map(rpt -> rpt.getString("actionplugin.extsrvpath"))
                .distinct().collect(Collectors.toList());
    }
}
