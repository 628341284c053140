/*
 * Manages summary reports stored in the soehrr_sumreports entity: it reads their import flag,
 * picks one active summary per collect task as the final version, and invalidates active summaries
 * that include a rejected fill task. For final-version summaries it turns spreadsheet cells into
 * report data records. Cells from each summarized fill task's own report become type "0" records,
 * and cells from statistics sheets of the summary spreadsheet become type "1" records. Every
 * record is tagged with a semantics abbreviation looked up by a "row_col" key. All records go into
 * one shared collection, which is saved in a single call at the end.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.enums.CollectTypeEnum;
import kd.sdk.sihc.soehrr.common.internal.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sihc.soehrr.business.domain.report.ReportQueryService;
import kd.sihc.soehrr.business.domain.sysintegration.RptDataRecService;
import kd.sihc.soehrr.common.entity.RptInfoByFillTask;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 总表Service
 **/
public class SumTaskService extends HRBaseServiceHelper {
    /**
     * Shared by all instances; generateReportData uses it to load the filled reports behind a list
     * of fill task ids.
     */
    private static final ReportQueryService reportQueryService = new ReportQueryService();

    /**
     * Holder idiom: INSTANCE is created on the first ins() call, and JVM class initialization
     * makes that creation happen once even under concurrent calls.
     */
    private static class Instance {
        private static final SumTaskService INSTANCE = new SumTaskService();
    }

    public static SumTaskService ins() {
        return Instance.INSTANCE;
    }

    /**
     * Binds every inherited query, load and save call in this class to the soehrr_sumreports
     * entity.
     */
    public SumTaskService() {
        super("soehrr_sumreports");
    }

    /**
     * 总表是否导入成功
     *
     * @param id id
     * @return Boolean
     */
    public Boolean isImportSuccess(Long id) {
        // Loads only the id and the flag, which is enough for the check below.
        DynamicObject one = super.queryOne("id,isimportsuccess", id);
        if (!HRObjectUtils.isEmpty(one) && one.containsProperty("isimportsuccess")) {
            return one.getBoolean("isimportsuccess");
        }
        // A missing record, or one without the property, is reported as imported successfully
        // rather than as a failure.
        return true;
    }

    /**
     * 列表设置当前最终版本总表
     * (参数是当前最终版本总表id)，其它总表重置为不是最终版本
     * 收集任务 = 最终版本总表.收集任务 and 总表id != 当前最终版本总表id
     *
     * @param sumReportId 总表id
     */
    public void setSumFinalVersion(Long sumReportId) {
        // 当前最终版本总表
        DynamicObject finalVersionSumReport = super.queryOne("collecttask,isfinalversion", sumReportId);
        // 其它总表
        QFilter qFilter = new QFilter("id", QCP.not_equals, sumReportId);
        // Status "0" is the in-effect state, so invalidated summaries keep their final-version
        // flag untouched.
        qFilter.and("sumstatus", QCP.equals, "0");
        // queryOne loaded "collecttask", so its id is readable here; this limits the reset to
        // summaries of the same collect task.
        qFilter.and("collecttask", QCP.equals, finalVersionSumReport.getLong("collecttask.id"));
        // Only isfinalversion is loaded, because it is the only field changed on these records.
        DynamicObject[] otherSumReports = super.query("isfinalversion", qFilter.toArray());
        // 当前最终版本总表更新为最终版本，其它总表重置为不是最终版本
        finalVersionSumReport.set("isfinalversion", true);
        for (DynamicObject otherSumReport : otherSumReports) {
            otherSumReport.set("isfinalversion", false);
        }
        // The chosen summary is written first and the others second; both writes are needed so
        // that exactly one active summary of the task stays final.
        super.updateOne(finalVersionSumReport);
        super.update(otherSumReports);
    }

    /**
     * 驳回失效填报
     *
     * @param fillTask 填报实例
     */
    public void invalidSumVersOfRepulse(DynamicObject fillTask) {
        // The rejected fill task's id is compared against each summary's entry rows below.
        Long curFillTaskId = fillTask.getLong("id");
        // 最小版本总表集合：状态=“生效中”，收集任务=驳回填报实例(solution)所在的汇总列表
        QFilter qFilter = new QFilter("sumstatus", QCP.equals, "0");
        // The fill task's "solution" field holds the collect task id that summaries are filed
        // under.
        qFilter.and("collecttask", QCP.equals, fillTask.getLong("solution"));
        // Full objects are loaded here, because the entryentity rows are needed to see which fill
        // tasks each summary covers.
        DynamicObject[] sumReports = super.loadDynamicObjectArray(qFilter.toArray());
        // When no active summary exists, nothing is written.
        if (Objects.nonNull(sumReports) && sumReports.length > 0) {
            DynamicObjectCollection updateDyns = new DynamicObjectCollection();
            for (DynamicObject sumReport : sumReports) {
                // 汇总的填报实例集合
                List<Long> fillTaskIds = sumReport.getDynamicObjectCollection("entryentity").stream()
                                                  .map(item -> item.getLong("filltask")).collect(Collectors.toList());
                // 是否汇总了当前驳回的填报实例
                if (fillTaskIds.contains(curFillTaskId)) {
                    // 最小版本总表更新为：状态=“已失效”，最终版本=否
                    sumReport.set("sumstatus", "1");
                    // An invalidated summary can no longer be final, so a later setSumFinalVersion
                    // call must pick another one.
                    sumReport.set("isfinalversion", false);
                    updateDyns.add(sumReport);
                }
            }
            // Only summaries that contain the rejected fill task are saved. An empty collection is
            // possible when none of them matched.
            super.save(updateDyns);
        }
    }

    /**
     * 收集处理后创建报送记录
     *
     * @param collectTaskIds 收集任务id
     */
    public void saveReportDataRecsOfCollect(List<Long> collectTaskIds) {
        // 最终版本总表
        QFilter qFilter = new QFilter("collecttask", QCP.in, collectTaskIds);
        // Only final-version summaries produce records; a collect task with no final summary adds
        // nothing.
        qFilter.and(new QFilter("isfinalversion", QCP.equals, true));
        DynamicObject[] sumReports = super.loadDynamicObjectArray(qFilter.toArray());
        // Accumulator shared by every summary, filled by saveReportDataRec.
        DynamicObjectCollection reportDatas = new DynamicObjectCollection();
        for (DynamicObject sumReport : sumReports) {
            this.saveReportDataRec(sumReport,reportDatas);
        }
        // Skips the save call when no summary had any cell in a fill area.
        if (CollectionUtils.isNotEmpty(reportDatas)) {
            RptDataRecService.getInstance().save(reportDatas);
        }
    }

    /**
     * Appends records to the caller's collection without saving them; the caller must persist
     * reportDatas, as saveReportDataRecsOfCollect does.
     */
    public void saveReportDataRec(DynamicObject sumReportDyn ,DynamicObjectCollection reportDatas) {
        // 汇总的填报实例集合
        List<Long> fillTaskIds = sumReportDyn.getDynamicObjectCollection("entryentity").stream()
                .map(item -> item.getLong("filltask")).collect(Collectors.toList());
        // Raw per-report records are added first, then the summary sheet records, so both sets
        // share one version and billno.
        generateReportData(sumReportDyn, fillTaskIds,reportDatas);
        generateSumData(sumReportDyn, fillTaskIds,reportDatas);
    }

    /**
     * 生成汇总总数据
     */
    private void generateSumData(DynamicObject sumReportDyn, List<Long> fillTaskIds,DynamicObjectCollection reportDatas) {
        // The summary number becomes each record's version, and the collect task number becomes
        // its billno.
        String sumNum = sumReportDyn.getString("number");
        String collectNum = sumReportDyn.getString("collecttask.number");
        DynamicObject org = sumReportDyn.getDynamicObject("collecttask.org");
        // Summary records take the distributing unit, classification and year from the collect
        // task, while raw records take them from each filled report.
        DynamicObject collectTask = CollectTaskService.ins().loadSingle(sumReportDyn.getLong("collecttask.id"));
        DynamicObject disunit = collectTask.getDynamicObject("disunit");
        DynamicObject reportclassify = collectTask.getDynamicObject("reportclassify");
        int year = collectTask.getInt("year");

        // recordjson_tag holds per-sheet metadata keyed by sheet name; only its fillArea string is
        // read below.
        JSONObject recordJson = JSONObject.parseObject(sumReportDyn.getString("recordjson_tag"));
        // The spreadsheet content is stored gzip-compressed. OrderedField keeps the JSON key
        // order, so sheets, rows and cells are visited in stored order.
        String unJson = GzipTools.uncompressJson(sumReportDyn.getString("trepcontent_tag"));
        JSONObject spreadJsonObject = JSONObject.parseObject(unJson, Feature.OrderedField);
        // 表格sheets数据
        JSONObject tarSheets = (JSONObject) spreadJsonObject.get("sheets");

        // Flattens the fill task to report info lists into one map keyed by template number. If
        // two fill tasks carry template "T1", the later info overwrites the earlier, leaving one
        // entry per sheet name.
        Map<Long, List<RptInfoByFillTask>> rptInfos = FillTaskService.ins().queryRptCurJsonByTask(fillTaskIds);
        Map<String,RptInfoByFillTask> rptInfoMaps = new HashMap<>(16);
        rptInfos.forEach((key,value) ->{
            for (RptInfoByFillTask info : value) {
                rptInfoMaps.put(info.getRptTplNumber(),info);
            }
        });
        // Sheet keys of the summary spreadsheet are matched against template numbers to find each
        // sheet's report info.
        tarSheets.forEach((sheetKey, sheetValue) -> {
            RptInfoByFillTask info = rptInfoMaps.get(sheetKey);
            // Only statistics-type sheets produce summary records; sheets of any other type are
            // skipped.
            if (RptTypeEnum.STATISTICS.getType().equals(info.getRptType())) {
                Map<String, String> reviationMap = this.getRptReviation(info.getRptTplId(), info.getRptEntryId());
                // The fill area comes from the summary's own record JSON, not from the template.
                // An empty area yields no records for the sheet.
                String fillAreaStr = recordJson.getJSONObject(sheetKey).getString("fillArea");
                if (HRStringUtils.isNotEmpty(fillAreaStr)) {
                    SpreadSelector fillAreaSct = new SpreadSelector(fillAreaStr);
                    JSONObject data = ((JSONObject) sheetValue).getJSONObject("data");
                    JSONObject dataTable = data.getJSONObject("dataTable");
                    // dataTable maps 0-based row index strings to objects that map 0-based column
                    // index strings to cells. Only cells inside the fill area, bounds inclusive,
                    // become records.
                    dataTable.forEach((key, value)->{
                        if(Integer.parseInt(key) >= fillAreaSct.getStartRow() && Integer.parseInt(key) <= fillAreaSct.getEndRow()){
                            ((JSONObject) value).forEach((ikey, ivalue) -> {
                                if(Integer.parseInt(ikey) >= fillAreaSct.getStartCol() && Integer.parseInt(ikey) <= fillAreaSct.getEndCol()){
                                    Object cellValue = ((JSONObject) ivalue).get("value");
                                    DynamicObject rptDataDyn = RptDataRecService.getInstance().generateEmptyDynamicObject();
                                    rptDataDyn.set("billstatus", "C");
                                    rptDataDyn.set("disunit", disunit);
                                    rptDataDyn.set("year", year);
                                    rptDataDyn.set("reportclassify", reportclassify);
                                    rptDataDyn.set("rpttpl", info.getRptTplId());
                                    rptDataDyn.set("repentryid",info.getRptEntryId() );

                                    rptDataDyn.set("version", sumNum);
                                    // Stored positions are 1-based: dataTable row "4" and column
                                    // "2" give rnum 5 and cnum 3.
                                    rptDataDyn.set("rnum", Integer.parseInt(key) + 1);
                                    rptDataDyn.set("cnum", Integer.parseInt(ikey) + 1);
                                    rptDataDyn.set("value", cellValue);
                                    // Type "1" marks summary-sheet records; generateReportData
                                    // writes "0" for raw report cells.
                                    rptDataDyn.set("type", "1");
                                    rptDataDyn.set("createtime", new Date());
                                    if(Objects.nonNull(reviationMap)){
                                        String reviaKey;
                                        // For the SUM collect type the summary cell sits at the
                                        // same place as in the template, so the raw 0-based
                                        // "row_col" key is used. Other types remap the row first.
                                        if(CollectTypeEnum.SUM.getType().equals(info.getCollectType())){
                                            reviaKey = Integer.parseInt(key) + "_" + Integer.parseInt(ikey);
                                        }else{
                                            reviaKey = calcListSumSemanticsKey(Integer.parseInt(key),Integer.parseInt(ikey),info,fillAreaSct);
                                        }
                                        // When a key has no abbreviation entry, the record's
                                        // semantics is set to null.
                                        rptDataDyn.set("semantics", reviationMap.get(reviaKey));
                                    }

                                    rptDataDyn.set("org", org);
                                    rptDataDyn.set("billno", collectNum);
                                    reportDatas.add(rptDataDyn);
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Maps a summary-sheet row back to a template row so that its abbreviation can be found; the
     * column is passed through unchanged. The branch is chosen by the info's direct value and by
     * the template fill area rowSpan.
     */
    private String calcListSumSemanticsKey(int row,int col,RptInfoByFillTask info,SpreadSelector fillAreaSct){
        int rptMapingRow;
        SpreadSelector rptFillArea = new SpreadSelector(info.getFillArea());
        // Direct 1 example, with template rows 3 to 6 and span 4: row 3 maps to 3 and row 5 to 3+2
        // = 5. Row 6 gives 3%3 = 0 and maps to 6, while row 7 gives 4%3 = 1 and maps to 4, so rows
        // after the first cycle with period span-1.
        if (info.getDirect() == 1) {
            if (row == rptFillArea.getStartRow()) {
                rptMapingRow = row;
            } else {
                int discuss = (row - rptFillArea.getStartRow()) % (rptFillArea.getSpanRow() - 1);
                if (discuss == 0) {
                    rptMapingRow = rptFillArea.getEndRow();
                } else {
                    rptMapingRow = rptFillArea.getStartRow() + discuss;
                }
            }
        } else if (info.getDirect() == 0) {
            if (row == fillAreaSct.getEndRow()) {
                rptMapingRow = rptFillArea.getEndRow();
            } else {
                int discuss = (row - fillAreaSct.getStartRow() + 1) % (rptFillArea.getSpanRow() - 1);
                if (discuss == 0) {
                    rptMapingRow = rptFillArea.getEndRow() - 1;
                } else {
                    rptMapingRow = rptFillArea.getStartRow() + discuss - 1;
                }
            }
        } else {
            // Any other direct value repeats with a period of span. A remainder of 0 maps to the
            // template end row; any other remainder n maps to the template's n-th row.
            int discuss = (row - fillAreaSct.getStartRow() + 1) % rptFillArea.getSpanRow();
            if (discuss == 0) {
                rptMapingRow = rptFillArea.getEndRow();
            } else {
                rptMapingRow = rptFillArea.getStartRow() + discuss - 1;
            }
        }
        return rptMapingRow + "_" + col;
    }

    /**
     * 生成汇报原始值
     *
     * @param sumReportDyn 总表
     * @param fillTaskIds  汇总的填报实例集合
     */
    private void generateReportData(DynamicObject sumReportDyn, List<Long> fillTaskIds,DynamicObjectCollection reportDatas) {
        String sumNum = sumReportDyn.getString("number");
        String collectNum = sumReportDyn.getString("collecttask.number");
        DynamicObject org = sumReportDyn.getDynamicObject("collecttask.org");
        DynamicObject[] reports = reportQueryService.getRptTplByFillTasks(fillTaskIds);
        for (DynamicObject report : reports) {
            DynamicObject exeunit = report.getDynamicObject("exeunit");
            DynamicObject insteadunit = report.getDynamicObject("insteadunit");
            int year = report.getInt("year");
            DynamicObject reportclassify = report.getDynamicObject("reportclassify");

            DynamicObject rpttpl = report.getDynamicObject("rpttpl");
            Long repentryid = report.getLong("repentryid");
            // The abbreviation map is looked up per report from its template and entry id; a null
            // map means records get no semantics.
            Map<String, String> reviationMap = this.getRptReviation(rpttpl.getLong("id"), repentryid);
            // Reports without a fill area produce no records.
            if (!HRStringUtils.isEmpty(report.getString("fillarea")) ) {
                SpreadSelector fillAreaSct = new SpreadSelector(report.getString("fillarea"));
                String unJson = GzipTools.uncompressJson(report.getString("json_tag"));
                JSONObject spreadJsonObject = JSONObject.parseObject(unJson, Feature.OrderedField);
                // 表格sheets数据
                JSONObject tarSheets = (JSONObject) spreadJsonObject.get("sheets");
                // Only the first sheet is read; with OrderedField this is the first sheet stored
                // in the JSON.
                JSONObject tarFirstSheet = (JSONObject) tarSheets.values().iterator().next();

                JSONObject data = tarFirstSheet.getJSONObject("data");
                JSONObject dataTable = data.getJSONObject("dataTable");
                dataTable.forEach((key, value)->{
                    if(Integer.parseInt(key) >= fillAreaSct.getStartRow() && Integer.parseInt(key) <= fillAreaSct.getEndRow()){
                        ((JSONObject) value).forEach((ikey, ivalue) -> {
                            if(Integer.parseInt(ikey) >= fillAreaSct.getStartCol() && Integer.parseInt(ikey) <= fillAreaSct.getEndCol()){
                                Object cellValue = ((JSONObject) ivalue).get("value");
                                DynamicObject rptDataDyn = RptDataRecService.getInstance().generateEmptyDynamicObject();
                                rptDataDyn.set("billstatus", "C");
                                // The executing unit of the filled report is stored as disunit,
                                // and insteadunit is recorded alongside it.
                                rptDataDyn.set("disunit", exeunit);
                                rptDataDyn.set("year", year);
                                rptDataDyn.set("reportclassify", reportclassify);
                                rptDataDyn.set("insteadunit", insteadunit);
                                rptDataDyn.set("rpttpl", rpttpl);
                                rptDataDyn.set("repentryid", repentryid);

                                rptDataDyn.set("version", sumNum);
                                rptDataDyn.set("rnum", Integer.parseInt(key) + 1);
                                rptDataDyn.set("cnum", Integer.parseInt(ikey) + 1);
                                rptDataDyn.set("value", cellValue);
                                rptDataDyn.set("type", "0");
                                rptDataDyn.set("createtime", new Date());
                                if(Objects.nonNull(reviationMap)){
                                    // The filled report keeps the template layout, so the 0-based
                                    // cell position is the lookup key directly.
                                    String reviaKey = Integer.parseInt(key) + "_" + Integer.parseInt(ikey);
                                    rptDataDyn.set("semantics", reviationMap.get(reviaKey));
                                }
                                rptDataDyn.set("org", org);
                                rptDataDyn.set("billno", collectNum);
                                reportDatas.add(rptDataDyn);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Reads the abbreviation configuration for one template and entry and returns a map from
     * "row_col" to the localized abbreviation. It returns null when no configuration exists, and
     * callers treat null as no semantics.
     */
    private Map<String, String> getRptReviation(Long rptTplId, Long entryId) {
        // A separate helper is needed because the inherited one is bound to soehrr_sumreports.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soehrr_rptabbreviation");
        DynamicObject reviation = serviceHelper.loadDynamicObject(new QFilter("reportconfid", QCP.equals, rptTplId)
                .and(new QFilter("repentryid", QCP.equals, entryId)));
        if(Objects.nonNull(reviation)){
            DynamicObjectCollection entrys = reviation.getDynamicObjectCollection("entryentity");
            Map<String, String> reviaMap = new HashMap<>(entrys.size());
            for (DynamicObject entry : entrys) {
                // An empty abbreviation is stored as a null value, so the key exists but the
                // lookup yields null.
                String value = HRObjectUtils.isEmpty(entry.getLocaleString("abbreviation")) ? null : entry.getLocaleString("abbreviation").getLocaleValue();
                // Keys are built from the stored row and col strings, while lookups use 0-based
                // sheet indexes. An entry with row "4" and col "2" matches dataTable cell 4/2,
                // which is stored as rnum 5 and cnum 3.
                reviaMap.put(entry.getString("row") + "_" + entry.getString("col"), value);
            }
            return reviaMap;
        }
        return null;
    }
}
