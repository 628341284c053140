/*
 * Maintains the soehrr_report records that belong to a fill task or collect task. It sets their
 * status codes, splits a task's compressed spreadsheet JSON into one sheet per report template,
 * and records each template's fill area. Because the class extends HRBaseServiceHelper bound to
 * soehrr_report, the inherited query, load, save and update calls all act on that entity. Some
 * read-only template lookups go to the ReportQueryService in the queryservice package. Callers
 * share one instance through ins().
 */
package kd.sihc.soehrr.business.domain.report;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.internal.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.internal.DataTableManager;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;

public class ReportService extends HRBaseServiceHelper {

    private static final Log LOG = LogFactory.getLog(ReportService.class);

    /**
     * This is the queryservice-package class, not the ReportQueryService declared in this class's
     * own package.
     */
    private final kd.sihc.soehrr.business.queryservice.ReportQueryService reportQueryService;

    public ReportService() {
        super("soehrr_report");
        reportQueryService = new kd.sihc.soehrr.business.queryservice.ReportQueryService();
    }

    /**
     * 更新填报任务下所有报表的状态
     *
     * @param fillTaskId     填报任务id
     * @param ReportStatus   报表状态
     */
    public void updateFillTaskReportStatus(long fillTaskId, String ReportStatus) {
        // Full objects are loaded so that update can write them back; the status string is stored
        // exactly as passed, with no check against known codes.
        DynamicObject[] reports = this.loadDynamicObjectArray(
            new QFilter[]{new QFilter("filltask", "=", fillTaskId)});
        Arrays.asList(reports).forEach(report -> report.set("reportstatus", ReportStatus));
        this.update(reports);
    }

    /**
     * 按报表模板拆分填报数据并保存到各报表
     *
     * @param fillTaskId         填报任务id
     * @param compressFillJson   压缩填报数据格式
     */
    public void splitSpreadJson2Rpt(long fillTaskId, String compressFillJson) {
        // The input is decompressed once; then each report gets only the sheet whose name equals
        // its template number, recompressed into json_tag. For example, a workbook with sheets T1
        // and T2 gives the report whose template number is T1 a JSON holding only T1.
        String uncompressJson = GzipTools.uncompressJson(compressFillJson);
        DynamicObject[] reports = this.loadByFillTask(fillTaskId);
        for (DynamicObject rpt : reports) {
            DynamicObject rptTpl = rpt.getDynamicObject("rpttpl");
            // Reports without a template are skipped but still saved below with their json_tag
            // unchanged.
            if (HRObjectUtils.isEmpty(rptTpl)) {
                continue;
            }
            String sheetName = rptTpl.getString("number");
            JSONObject newSpreadJsonObj = SpreadJsonHelper.genNewOneSheetJson(uncompressJson,
                    sheetName);
            LOG.debug("ReportService.splitSpreadJson2Rpt.newSpreadJsonObj = {}", newSpreadJsonObj);
            String newCompressStr = GzipTools.compressJson(JSONObject.toJSONString(newSpreadJsonObj));
            rpt.set("json_tag",newCompressStr);
        }
        // All reports are saved in one call after every sheet has been built.
        this.save(reports);
    }

    public DynamicObject[] loadByFillTask(long fillTaskId) {
        QFilter taskFilter = new QFilter("filltask", "=", fillTaskId);
        return this.loadDynamicObjectArray(taskFilter.toArray());
    }

    public DynamicObject[] queryTplByFillTask(long fillTaskId) {
        return reportQueryService.queryReportByFillTask(fillTaskId);
    }

    /**
     * 根据填报任务id查询tpl列表
     *
     * @param fillTaskId    填报任务id
     * @return tpl number列表
     */
    public List<String> getRptTplNumByFillTaskId(long fillTaskId) {
        DynamicObject[] reports = queryTplByFillTask(fillTaskId);
        // Produces one number per returned report, in query order, with duplicates kept when
        // several reports share a template.
        return Arrays.stream(reports)
            .map(rp -> rp.getDynamicObject("rpttpl").getString("number"))
            .collect(Collectors.toList());
    }

    /**
     * 更新填报数据区域
     *
     * @param dataTableManagers 数据域元数据
     * @param fillTaskId        填报任务id
     */
    public void updateFillAreaWhenFillTask(List<DataTableManager> dataTableManagers, Long fillTaskId) {
        // For each data table manager, the cached fill-or-total area is looked up by invoker, and
        // managers with no cached area are skipped. The area is matched to a report by entry id
        // and template number. Matched reports get the area point and are written in one batch.
        // For example, an area with repEntryId 5, number T1 and point A1:C9 sets fillarea A1:C9 on
        // the report with repentryid 5 and template T1.
        List<DynamicObject> updateReports = Lists.newArrayListWithCapacity(10);
        DynamicObject[] allReports = this.queryAllReports(fillTaskId);
        dataTableManagers.stream()
                .map(dataTableManager -> RepCacheService.ins().getFillOrTotalArea(dataTableManager.getInvoker()))
                .filter(Objects::nonNull)
                .forEach(fillOrTotalArea -> {
                    String rptTplNumber = fillOrTotalArea.getRptTplNumber();
                    long rptTplEntryId = fillOrTotalArea.getRepEntryId();
                    String areaPoint = fillOrTotalArea.getAreaPoint();
                    // This is a linear scan over all reports of the task, and only the first match
                    // is changed; if two areas match the same report, the later area's point is
                    // the one kept.
                    Optional<DynamicObject> first = Arrays.stream(allReports)
                            .filter(report ->
                                    report.getLong("repentryid") == rptTplEntryId
                                            && report.getString("rpttpl.number").equals(rptTplNumber))
                            .findFirst();
                    if (first.isPresent()) {
                        LOG.info("updateFillAreaWhenFillTask fillTaskId = {}, areaPoint={}, rptTplNumber = {}, rptTplEntryId = {}",
                                fillTaskId, areaPoint, rptTplNumber, rptTplEntryId);
                        first.get().set("fillarea", areaPoint);
                        updateReports.add(first.get());
                    }
                });

        if (!updateReports.isEmpty()) {
            this.updateFillAreaWhenFillTask(updateReports);
        }
    }

    public DynamicObject[] queryAllReports(Long fillTaskId) {
        // Only the fields needed for matching and for writing fillarea are selected, so the
        // objects passed to update carry just these fields.
        return this.query("id,fillarea,filltask,repentryid,rpttpl.number", new QFilter("filltask", "=", fillTaskId).toArray());
    }

    public void updateFillAreaWhenFillTask(List<DynamicObject> updateReports) {
        if (!updateReports.isEmpty()) {
            this.update(updateReports.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 更新填报数据区域
     *
     * @param fillarea      填报数据区域
     * @param fillTaskId    填报任务id
     * @param rptTplNumber  报表模板number
     */
    public void updateFillAreaWhenFillTask(String fillarea, Long fillTaskId, String rptTplNumber) {
        DynamicObject one = this.queryOne("id,fillarea",
                new QFilter("filltask", "=", fillTaskId)
                        .and("rpttpl.number", "=", rptTplNumber));
        // The method returns without writing when the task has no report for this template or the
        // stored area already equals the new one.
        if (HRObjectUtils.isEmpty(one) || fillarea.equals(one.getString("fillarea"))) {
            return;
        } else {
            one.set("fillarea", fillarea);
        }
        this.updateOne(one);
    }

    /**
     * 查询填报数据区域
     *
     * @param fillTaskId     填报任务id
     * @param rptTplNumbers  报表模板number
     */
    public Map<String, String> queryFillArea(Long fillTaskId, List<String> rptTplNumbers) {
        // Builds a map from template number to fill area for the given templates. If two rows
        // share a number, the later row wins.
        DynamicObject[] one = this.query("id,fillarea,rpttpl.number",
                new QFilter("filltask", "=", fillTaskId)
                        .and("rpttpl.number", "in", rptTplNumbers).toArray());
        if (HRArrayUtils.isNotEmpty(one)) {
            return Arrays.stream(one).collect(Collectors.toMap(object -> object.getString("rpttpl.number"),
                    object -> object.getString("fillarea"), (a, b) -> b,
                    () -> Maps.newHashMapWithExpectedSize(one.length)));
        }

        // An empty result gives an empty map, never null.
        return Maps.newHashMapWithExpectedSize(0);
    }

    public void updateReportStatusToFinish(List<Long> collectTaskIds) {
        DynamicObject[] reports = this.loadDynamicObjectArray(
            new QFilter[]{new QFilter("collecttask", "in", collectTaskIds)});
        // Reports already in D are left as they are; B moves to D and every other status moves to
        // C. All loaded reports are passed to update, including those left unchanged.
        Arrays.asList(reports).stream()
            .filter(report -> !"D".equals(report.getString("reportstatus")))
            .forEach(report -> {
                if (HRStringUtils.equals("B", report.getString("reportstatus"))) {
                    report.set("reportstatus", "D");
                } else {
                    report.set("reportstatus", "C");
                }
            });
        this.update(reports);
    }

    public void updateReportStatusToStop(List<Long> collectTaskIds) {
        DynamicObject[] reports = this.loadDynamicObjectArray(
            new QFilter[]{new QFilter("collecttask", "in", collectTaskIds)});
        // Every report of the collect tasks becomes C, whatever its current status.
        Arrays.asList(reports).forEach(report -> report.set("reportstatus", "C"));
        this.update(reports);
    }

    public List<DynamicObject> queryBeRunByRptTpl(List<Long> rptTplIds) {
        QFilter[] qFilters = {new QFilter("rpttpl", "in", rptTplIds)};
        DynamicObject[] reports = this.query("filltask", qFilters);

        // A task id appears once per report, so a task used by several matching reports is listed
        // repeatedly in the lookup.
        List<Long> fillTaskIds = Arrays.stream(reports)
            .map(rep -> rep.getLong("filltask"))
            .collect(Collectors.toList());

        DynamicObject[] fillTasks = FillTaskService.ins()
            .getFillTasks(fillTaskIds, "taskstatus");
        List<DynamicObject> fillList = Arrays.stream(fillTasks).collect(Collectors.toList());
        // Only fill tasks whose taskstatus is E are kept.
        fillList.removeIf(ft -> !"E".equals(ft.getString("taskstatus")));
        return fillList;
    }


    /**
     * Holder class whose static field is created on the first ins() call; class initialization
     * makes this a single shared instance without explicit locking.
     */
    private static class Instance {
        private static final ReportService INSTANCE = new ReportService();
    }

    public static ReportService ins() {
        return ReportService.Instance.INSTANCE;
    }

}
