/*
 * Fills the cells of a fill task's gzip-compressed spreadsheet JSON from three sources, in a fixed
 * order: template variables substituted into "#{name}" placeholders, values copied from the latest
 * effective report of the previous period or of the same period last year, and cell values
 * returned by extension plugins. dataRetrival decompresses trepcontent_tag and hands the one
 * "sheets" object to each step, and each step changes it in place. It then recompresses the JSON,
 * marks the task as retrieved and saves it once. Sheets are matched to reports by comparing a
 * sheet's "name" with a template number, and cells are addressed as dataTable[row][col].value.
 */
package kd.sihc.soehrr.business.application.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Doubles;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.extpoint.IReportVariableService;
import kd.sdk.sihc.soehrr.business.extpoint.IRptAreaActionServcie;
import kd.sdk.sihc.soehrr.business.internal.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.spread.Cell;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.rpt.FTReportCellValue;
import kd.sihc.soehrr.business.domain.rpttplvar.RptTplVarService;
import kd.sihc.soehrr.business.queryservice.ReportQueryService;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;
import kd.sihc.soehrr.common.utils.AreaUtil;
import kd.sihc.soehrr.common.utils.SoehrrExtServiceManager;

public class ReportApplicationService {
    private static final ReportQueryService reportQueryService = new ReportQueryService();
    private static final RptTplQueryService repTplQueryService = new RptTplQueryService();
    /**
     * Bound to the soehrr_filltask entity; in this class it writes the updated task back after
     * retrieval, via updateOne.
     */
    private static final HRBaseServiceHelper fillTaskHelper = new HRBaseServiceHelper("soehrr_filltask");
    private static Log LOG = LogFactory.getLog(ReportApplicationService.class);

    /**
     * Runs all three retrieval steps at most once per task: the string flag fretridata set to
     * "true" at the end makes later calls return early. Every step writes into the same sheets
     * object, so when two steps target the same cell, the later step wins.
     */
    public static void dataRetrival(DynamicObject fillTask){
        if (HRStringUtils.isNotEmpty(fillTask.getString("fretridata")) &&
                "true".equals(fillTask.getString("fretridata"))){
            //已经回收过数据，无需再取
            LOG.info("dataRetrival haved retrival,no need retrival");
            return;
        }
        String taskReportContent = fillTask.getString("trepcontent_tag");

        if (HRStringUtils.isEmpty(taskReportContent)){
            LOG.info("dataRetrival fill task json is empty");
            return;
        }
        // OrderedField keeps the JSON key order, so sheets.values() iterates sheets in document
        // order and the recompressed content keeps its original layout.
        JSONObject target = JSON.parseObject(GzipTools.uncompressJson(taskReportContent), Feature.OrderedField);
        JSONObject sheets = (JSONObject) target.get("sheets");
        long fillTaskId = fillTask.getLong("id");
        DynamicObject[] reports = reportQueryService.queryReportByFillTask(fillTaskId);
        LOG.info("dataRetrival filltask have {} report" , reports.length);

        // 取数逻辑，优先级按顺序
        //variable to set value
        variableRetrive(fillTask, reports, sheets);
        //preriod to set value
        previousPeroidDataRetrival(fillTask, reports, sheets);

        // rfes to set value
        if (SoehrrExtServiceManager.isAllowExtend(reports[0].getDynamicObject("reportclassify"))) {
            LOG.info("rcvfes report is not preset,allow receive from ext service");
            // Passes the in-memory sheets, so plugin values land in the object recompressed below
            // instead of being reloaded from the stored content. The reportclassify of the first
            // report decides this for the whole task.
            receiveCellValueFromExtService(fillTask, sheets);
        }

        target.put("sheets", sheets);
        //更新表单任务为已经回收过数据
        fillTask.set("trepcontent_tag", GzipTools.compressJson(target.toJSONString()));
        // The flag is stored as the string "true" because the guard in dataRetrival compares
        // against that exact string.
        fillTask.set("fretridata", "true");
        fillTask.set("lastrdtime" , new Date());
        fillTaskHelper.updateOne(fillTask);

        LOG.info("dataRetrival filltask{} have finish" , fillTaskId);
    }

    /**
     * Runs variable substitution alone and has no already-retrieved guard, so it can be called
     * repeatedly. It still sets fretridata to "true", so a later dataRetrival call skips the
     * previous-period and extension steps entirely.
     */
    public static void dataRetrival4VariableRetrive(DynamicObject fillTask){
        String taskReportContent = fillTask.getString("trepcontent_tag");

        if (HRStringUtils.isEmpty(taskReportContent)){
            LOG.info("dataRetrival4VariableRetrive fill task json is empty");
            return;
        }
        JSONObject target = JSON.parseObject(GzipTools.uncompressJson(taskReportContent), Feature.OrderedField);
        JSONObject sheets = (JSONObject) target.get("sheets");

        DynamicObject[] reports = reportQueryService.queryReportByFillTask(fillTask.getLong("id"));
        LOG.info("dataRetrival4VariableRetrive filltask have {} report" , reports.length);

        // 取数逻辑，优先级按顺序
        //variable to set value
        variableRetrive(fillTask, reports, sheets);
       target.put("sheets", sheets);
        //更新表单任务为已经回收过数据
        fillTask.set("trepcontent_tag", GzipTools.compressJson(target.toJSONString()));
        fillTask.set("fretridata", "true");
        fillTask.set("lastrdtime" , new Date());
        fillTaskHelper.updateOne(fillTask);

        LOG.info("dataRetrival4VariableRetrive filltask{} have finish" , fillTask.getLong("id"));
    }
    /**
     * Copies values from historical reports into the current sheets. It builds one OR-ed filter
     * per area type, records a composite key for each area so that found reports can be routed
     * back, and then hands both filters to afterQueryHisReport.
     */
    public static void previousPeroidDataRetrival(DynamicObject fillTask , DynamicObject[] reports , JSONObject sheets){

        //获取当前所有表单的表单类型
        Map<Long , DynamicObject> reportMap = Maps.newHashMapWithExpectedSize(reports.length);
        Arrays.asList(reports).forEach(report -> {
            reportMap.put(report.getLong("repentryid"), report);
        });

        //查询上期的表单
        QFilter reportFilter = null , lyReportFilter = null;
        Map<Long , List<DynamicObject>> rptAreaMap = new HashMap<>();
        // Fetches the template areas of the current reports whose areatype is last-period or
        // last-year; when there are none, sheets is left untouched.
        DynamicObject[] templateAreas = repTplQueryService.queryRptTplArea(new ArrayList<>(reportMap.keySet()) ,
                Arrays.asList(String.valueOf(AreaSettingEnum.LAST_GET_NUM.getValue()) , String.valueOf(AreaSettingEnum.LYEAR_GET_NUM.getValue())));
        if (templateAreas.length == 0){
            LOG.info("previousPeroidDataRetrival: not find previous retrive area");
            return;
        }
        // Maps a key of the form "tpl:exe:dis:year:period:" to the repentryid that requested it.
        // The key must be built exactly like getHisReportKey, or the historical reports found
        // later cannot be routed back to any area.
        Map<String , Long> lastMapRepEntryId = Maps.newHashMapWithExpectedSize(templateAreas.length);
        for (DynamicObject templateArea : templateAreas) {
            Long repentryid = templateArea.getLong("repentryid");
            // Groups the areas per repentryid, so one historical report can feed several areas of
            // the same current report.
            if (rptAreaMap.containsKey(repentryid)){
                rptAreaMap.get(repentryid).add(templateArea);
            }else {
                List<DynamicObject> areaList = new ArrayList<>();
                areaList.add(templateArea);
                rptAreaMap.put(repentryid , areaList);
            }
            //reportconfid , filltask , year , 期间
            long rptTplId = templateArea.getLong("reportconfid.id");
            long exeUnitId = fillTask.getLong("exeunit.id");
            long disUnitId = fillTask.getDynamicObject("disunit").getLong("id");
            DynamicObject currentReport = reportMap.get(repentryid);
            String year = currentReport.getString("year");
            //组装过滤条件，最新版本、生效状态的表单可以拿取数据
            QFilter filter = new QFilter("rpttpl" , QCP.equals, rptTplId );
            filter.and(new QFilter("exeunit" , QCP.equals, exeUnitId ));
            filter.and(new QFilter("iscurrentversion" , QCP.equals, "1" ));
            filter.and(new QFilter("reportstatus" , QCP.equals, "D" ));
            filter.and(new QFilter("disunit" , QCP.equals, disUnitId));
            if (fillTask.getBoolean("isinsteadtask")){
                filter.and(new QFilter("insteadunit" , QCP.equals, fillTask.getLong("insteadunit.id")));
            }else {
                filter.and(new QFilter("isinsteadtask" , QCP.equals, false));
            }

            String lastKey = rptTplId+":";
            lastKey += exeUnitId+":";
            lastKey += disUnitId+":";
            // Last-period area. For a report of year N in any period except the first, the target
            // is year N and the period returned by compute. In period index 1, the year drops to
            // N-1 while compute still supplies the period.
            if (String.valueOf(AreaSettingEnum.LAST_GET_NUM.getValue()).equals(templateArea.getString("areatype"))){
                DynamicObject period = currentReport.getDynamicObject("belongperiod");
                //上个期间 季度、月度上一期间，默认上个年度
                //只要是季度、月度，都只可能是拿去上一期间的数据，上一期间如果是第一期，那么拿取相同期间上个年度
                String targetYear = year;
                if (period.getInt("index") == 1){
                    targetYear = String.valueOf(Integer.parseInt(year) - 1);
                }
                DynamicObject targetPeriod = ReportPeroidApplicationService.getInstance().compute(period);
                // When no previous period can be computed, continue skips this area before its key
                // is recorded at the end of the loop, so it neither joins the filter nor receives
                // data.
                if (targetPeriod == null){
                    LOG.warn("previousPeroidDataRetrival: compute returned null for period id={}, skip", period.getLong("id"));
                    continue;
                }
                long targetPeriodId = targetPeriod.getLong("id");
                lastKey += targetYear+":";
                lastKey += targetPeriodId+":";

                filter.and(new QFilter("year" , QCP.equals, targetYear));
                filter.and(new QFilter("belongperiod" , QCP.equals, targetPeriodId ));
                LOG.info("previousPeroidDataRetrival:last peroid retrive {} from {},filter->{}" , templateArea.getString("areapoint") , templateArea.getString("srcareapoint") , filter.toString());
                // The first last-period filter becomes the base, and later ones are OR-ed onto it,
                // so a single query covers all last-period areas.
                if (reportFilter == null){
                    reportFilter = filter;
                }else {
                    reportFilter.or(filter);
                }
            }else if (String.valueOf(AreaSettingEnum.LYEAR_GET_NUM.getValue()).equals(templateArea.getString("areatype"))){
                // Same period last year: for year 5 and period p, the filter targets year 4 and
                // period p, and the key ends "4:p:".
                String targetYear = String.valueOf(Integer.parseInt(year) - 1);
                lastKey += targetYear+":";

                filter.and(new QFilter("year" , QCP.equals, targetYear ));
                filter.and(new QFilter("belongperiod" , QCP.equals, currentReport.getLong("belongperiod.id") ));
                lastKey += currentReport.getLong("belongperiod.id") + ":";

                LOG.info("previousPeroidDataRetrival:last year same peroid retrive {} from {} filter->{}" , templateArea.getString("areapoint") , templateArea.getString("srcareapoint") , filter.toString());
                if (lyReportFilter == null){
                    lyReportFilter = filter;
                }else {
                    lyReportFilter.or(filter);
                }
            }

            // When two areas of different reports produce the same key, the later repentryid
            // overwrites the earlier one.
            lastMapRepEntryId.put(lastKey, repentryid);
        }

        // The last-year pass runs second, so when a cell is targeted by both kinds of area, the
        // last-year value stays.
        afterQueryHisReport(String.valueOf(AreaSettingEnum.LAST_GET_NUM.getValue()), reportFilter, rptAreaMap,sheets, lastMapRepEntryId);
        afterQueryHisReport(String.valueOf(AreaSettingEnum.LYEAR_GET_NUM.getValue()), lyReportFilter, rptAreaMap,sheets, lastMapRepEntryId);
    }

    /**
     * Queries the historical reports for one area type, keeps the newest report per key, and
     * copies each area of that type from it into the current sheets. A null filter means no area
     * of this type was usable.
     */
    private static void afterQueryHisReport(String areType, QFilter reportFilter, Map<Long, List<DynamicObject>> rptAreaMap, JSONObject sheets, Map<String, Long> lastMapRepEntryId) {
        if (reportFilter != null){
            DynamicObject[] historyReports = reportQueryService.query(new QFilter[]{reportFilter});
            if (historyReports.length == 0){
                LOG.info("previousPeroidDataRetrival not find history report,filter {}" , reportFilter.toString());
            }
            // Reports sharing a key are reduced to the one with the highest id; for ids 101 and
            // 105 under one key, 105 is used. The LinkedHashMap keeps the query order for the copy
            // pass.
            Map<String , DynamicObject> latestReportMap = new LinkedHashMap<>(historyReports.length);
            Arrays.asList(historyReports).forEach(historyReport -> {
                String hisKey = getHisReportKey(historyReport);
                DynamicObject existing = latestReportMap.get(hisKey);
                if (existing == null || historyReport.getLong("id") > existing.getLong("id")){
                    latestReportMap.put(hisKey, historyReport);
                }
            });

            latestReportMap.forEach((hisKey , historyReport) ->{
                // A key absent from lastMapRepEntryId yields a null repentryid, rptAreaMap then
                // returns null, and the report is logged and skipped.
                Long repentryid = lastMapRepEntryId.get(hisKey);
                List<DynamicObject> areaList = rptAreaMap.get(repentryid);
                if (HRObjectUtils.isEmpty(areaList)){
                    LOG.info("previousPeroidDataRetrival history report area is null");
                }else {
                    areaList.forEach(area -> {
                        // rptAreaMap holds both area types for a repentryid, so this check keeps a
                        // last-year report from filling last-period areas, and the reverse.
                        if (areType.equals(area.getString("areatype"))){
                            String tareaStr = area.getString("areapoint");
                            String sareaStr = area.getString("srcareapoint");
                            //开始拿取数
                            updateReportPrePeriodData(sheets, historyReport, sareaStr, tareaStr);
                        }
                    });
                }
            });
        }else {
            LOG.info("previousPeroidDataRetrival no valid report filter");
        }
    }

    /**
     * Rebuilds from a stored report the same composite key that previousPeroidDataRetrival builds
     * from a template area. The period segment is always appended, even when belongperiod id is 0,
     * matching the keys built there, which always end with a period segment.
     */
    private static String getHisReportKey(DynamicObject historyReport){
        long rptTplId = historyReport.getLong("rpttpl.id");
        long exeUnitId = historyReport.getLong("exeunit.id");
        long disUnitId = historyReport.getLong("disunit.id");
        String targetYear = historyReport.getString("year");
        long targetPeriodId = historyReport.getLong("belongperiod.id");

        String lastKey = rptTplId+":";
        lastKey += exeUnitId+":";
        lastKey += disUnitId+":";
        lastKey += targetYear+":";
        lastKey += targetPeriodId+":";
        return lastKey;
    }

    /**
     * 更新上期报表的历史数据，直接取单元格的值就行了
     * @param sheets 当前报表的单据
     * @param srcReport 上期的报表实体
     * @param srcArea 上期的数据源区域
     * @param targetArea 当前的目标区域
     */
    public static void updateReportPrePeriodData(JSONObject sheets ,DynamicObject srcReport , String srcArea , String targetArea){
        String srcReportContent = srcReport.getString("json_tag");
        //取出来的历史报表没有内容，直接返回
        if (HRStringUtils.isEmpty(srcReportContent)){
            return;
        }
        // The source report is read from its first sheet only.
        JSONObject srcSheet = SpreadJsonHelper.getFirstSheetJson(srcReportContent);
        JSONObject srcData = (JSONObject) srcSheet.get("data");
        JSONObject srcDataTable = (JSONObject) srcData.get("dataTable");
        //开始原有的数据拷贝
        List<Cell> srcCells = AreaUtil.splitCell(srcArea);

        // The current sheet is found by the source report's template number; the filter in
        // previousPeroidDataRetrival guarantees it is the same template as the current report.
        JSONObject targetSheet = null;
        for (Object sheet : sheets.values()) {
            JSONObject tmpSheet = (JSONObject) sheet;
            if (srcReport.getDynamicObject("rpttpl").getString("number").equals(tmpSheet.getString("name"))){
                targetSheet = tmpSheet;
                break;
            }
        }
        if (targetSheet != null){
            JSONObject targetData = (JSONObject) targetSheet.get("data");
            JSONObject targetDataTable = (JSONObject) targetData.get("dataTable");
            List<Cell> targetCellls = AreaUtil.splitCell(targetArea);

            // Source and target cells are paired by position up to the shorter list: with three
            // source cells and two target cells, the first two are copied and the third is
            // ignored.
            for (int index = 0; index < srcCells.size() && index < targetCellls.size(); index++) {
                changeTargetCellValue(srcDataTable, srcCells.get(index), targetDataTable, targetCellls.get(index));
            }
            if (srcCells.size() == targetCellls.size()){
            }
        }
    }

    /**
     * 修改目标单元格的值
     * @param srcDataTable 源数据表
     * @param src 源单元格位置
     * @param targetDataTable 目标数据表
     * @param target 目标单元格位置
     */
    private static void changeTargetCellValue(JSONObject srcDataTable , Cell src,
                                      JSONObject targetDataTable , Cell target){
        // Leaves the target unchanged when the source row, the source cell or its "value" key is
        // missing. The target row and cell must already exist, because nothing is created here.
        JSONObject srcRow = srcDataTable.getJSONObject(String.valueOf(src.getRow()));
        if (srcRow == null){
            return;
        }
        JSONObject srcCol = srcRow.getJSONObject(String.valueOf(src.getCol()));
        if (srcCol == null || !srcCol.containsKey("value")){
            return;
        }
        //开始设置目标单元格的值
        JSONObject targetRow = targetDataTable.getJSONObject(String.valueOf(target.getRow()));
        if (targetRow == null){
            return;
        }
        JSONObject targetCol = targetRow.getJSONObject(String.valueOf(target.getCol()));
        if (targetCol != null){
            // A numeric text such as "12.50" is stored as a BigDecimal, so the sheet treats it as
            // a number; any other text, such as "n/a", is copied as a string.
            if (isNumeric(srcCol.getString("value"))) {
                try {
                    targetCol.put("value", new BigDecimal(srcCol.getString("value")));
                } catch (NumberFormatException e) {
                    targetCol.put("value", srcCol.getString("value"));
                }
            } else {
                targetCol.put("value", srcCol.getString("value"));
            }
        }
    }

    private static boolean isNumeric(String str) {
        if (HRStringUtils.isEmpty(str)) {
            return false;
        }
        try {
            // Guava's Doubles.tryParse returns null instead of throwing on unparseable text, which
            // is what makes the result false here.
            Double aDouble = Doubles.tryParse(str);
            return aDouble != null;
        } catch (NumberFormatException e) {
            return false;
        }
    }


    /**
     * Replaces "#{name}" placeholders inside cell text with variable values. Variables are fetched
     * by the reports' repentryid values, grouped by reportconfid.id, and then looked up per report
     * by rpttpl.id.
     */
    public static void variableRetrive(DynamicObject fillTask, DynamicObject[] reports, JSONObject sheets) {
        //获取当前所有表单的表单类型变量
        List<Long> rptentryIds = Lists.newArrayListWithExpectedSize(reports.length);
        Arrays.asList(reports).forEach(report -> {
            rptentryIds.add(report.getLong("repentryid"));
        });
        // The list is queried once for all reports, so the per-report loop below does no further
        // queries.
        List<DynamicObject> reportVars = RptTplVarService.getInstance().queryByRepConfIds(rptentryIds);

        //报表类型分类
        Map<Long, List<DynamicObject>> reportVarMap = Maps.newHashMap();
        reportVars.forEach(var -> {
            List<DynamicObject> tmpList = null;
            if (reportVarMap.containsKey(var.getLong("reportconfid.id"))){
                tmpList = reportVarMap.get(var.getLong("reportconfid.id"));
            }else {
                tmpList = new ArrayList<>();
                reportVarMap.put(var.getLong("reportconfid.id") , tmpList);
            }
            tmpList.add(var);
        });
        //开始组装报表
        Arrays.asList(reports).forEach(report -> {
            // Reports without variables under their rpttpl.id are skipped without any change to
            // their sheets.
            List<DynamicObject> tplVars = reportVarMap.get(report.getLong("rpttpl.id"));
            if (tplVars == null){
                return;
            }
            for (DynamicObject var : tplVars) {
                String value = null;
                DynamicObject varObj = var.getDynamicObject("reportvar");
                DynamicObject calPlugin = varObj.getDynamicObject("calplugin");
                // A variable with a calplugin is computed by the extension named by the plugin
                // number. Otherwise the built-in lookup is used, and a missing varnumber is passed
                // as " ", which matches no built-in key and yields "".
                if (!HRObjectUtils.isEmpty(calPlugin)){
                    IReportVariableService service =
                            (IReportVariableService) SoehrrExtServiceManager.newInstance(calPlugin.getString("number"), IReportVariableService.class);
                    value = service.getVariableValue(fillTask, report, varObj.getString("varnumber"));
                    LOG.info("ReportApplicationService Variable {} value :{}",varObj.getString("varnumber"),value);
                }else {
                    value = getVariableValue(fillTask, report,
                            !HRObjectUtils.isEmpty(var)&& !HRObjectUtils.isEmpty(var.getDynamicObject("reportvar")) &&
                            var.getDynamicObject("reportvar").containsProperty("varnumber") ? var.getDynamicObject("reportvar").getString(
                                    "varnumber"): " ");
                }

                // An empty value leaves the placeholder text in the cell as it was.
                if (HRStringUtils.isEmpty(value)){
                    continue;
                }
                String rptTplNumber = var.getDynamicObject("reportconfid").getString("number");
                String point = var.getString("point");
                // The point is "row:col": "3:5" selects dataTable["3"]["5"].
                String [] axis = point.split(":");
                for (Object sheet : sheets.values()) {
                    JSONObject tmpSheet = (JSONObject) sheet;
                    // Every sheet whose name equals the template number is processed, not just the
                    // first.
                    if (rptTplNumber.equals(tmpSheet.getString("name"))){
                        String srcValue = "";
                        JSONObject data = tmpSheet.getJSONObject("data");
                        JSONObject datatable = data.getJSONObject("dataTable");
                        JSONObject row = datatable.getJSONObject(axis[0]);
                        JSONObject col = null;
                        if (!HRObjectUtils.isEmpty(row)){
                            col = row.getJSONObject(axis[1]);
                        }
                        if (!HRObjectUtils.isEmpty(col)){
                            srcValue = col.getString("value");
                        }
                        // Substitution happens inside the existing text: with a cell value "Unit
                        // #{org}", variable name "org" and value "Sales", the cell becomes "Unit
                        // Sales". A cell without a value is left alone.
                        if(null != srcValue && col != null){
                            StringBuilder builder = new StringBuilder("#{");
                            builder.append(var.getDynamicObject("reportvar").getString("name"));
                            builder.append("}");
                            col.put("value", srcValue.replace(builder.toString(), HRStringUtils.isEmpty(value)?"" : value));
                            LOG.info("variableRetrive {} -> {}", builder.toString(), HRStringUtils.isEmpty(value)?"" : value);
                        }
                    }
                }
            }
        });
    }

    /**
     * 获取变量的值
     * @param fillTask 任务
     * @param report 报表实体
     * @param var 字段值
     * @return
     */
    private static String getVariableValue(DynamicObject fillTask , DynamicObject report ,String var){
        if ("adminorg".equals(var)){
            //行政组织，需要考虑代填任务，代填时为被代填企业，不是执行企业
            DynamicObject insteadunit = fillTask.getDynamicObject("insteadunit");
            if (!HRObjectUtils.isEmpty(insteadunit)){
                return insteadunit.getString("name");
            }else if(!HRStringUtils.isEmpty(fillTask.getString("orgalias"))){
                return fillTask.getString("orgalias");
            }else {
                return fillTask.getDynamicObject("exeunit").getString("name");
            }
        }else if("filluser".equals(var)){
            // The name comes from the current request context, that is, whoever triggers the
            // retrieval.
            return RequestContext.get().getUserName();
        }else if("belongperiod".equals(var)){
            return report.getDynamicObject("belongperiod").getString("name");
        }else if("startdate".equals(var)){

            Date date = report.getDate("datastarttime");
            return DateUtils.dateToString(date, DatePattern.YYYY_MM_DD);
        }else if("enddate".equals(var)){
            Date date = report.getDate("dataendtime");
            return DateUtils.dateToString(date, DatePattern.YYYY_MM_DD);
        }else if("belongyear".equals(var)){
            return report.getString("year");
        }
        return "";
    }

    /**
     * 从外部接收数据
     * @param fillTask 任务
     * @param sheets 报表json
     * @return
     */
    public static JSONObject receiveCellValueFromExtService(DynamicObject fillTask, JSONObject sheets){

        if (HRObjectUtils.isEmpty(fillTask)) {
            LOG.info("rcvfes filltask or reportclassify is null");
            return null;
        }

        long fillTaskId = fillTask.getLong("id");
        if (HRObjectUtils.isEmpty(sheets)){
            //内存中没有表单的库表，从数据库中获取
            String taskReportContent = fillTask.getString("trepcontent_tag");

            if (HRStringUtils.isEmpty(taskReportContent)){
                LOG.info("rcvfes filltask json is null");
                return null;
            }
            JSONObject targetJsonObject = JSON.parseObject(GzipTools.uncompressJson(taskReportContent), Feature.OrderedField);
            if (HRObjectUtils.isEmpty(targetJsonObject)){
                LOG.info("rcvfes filltask jsonobject is null");
                return null;
            }
            sheets = targetJsonObject.getJSONObject("sheets");
        }
        // Each non-empty string from this query is treated as a plugin number and instantiated as
        // an IRptAreaActionServcie.
        List<String> rptTplNumberAndExtPlugins = new ReportQueryService().getRptTplNumberAndExtPlugin(Collections.singletonList(fillTaskId));
        for (String plugin : rptTplNumberAndExtPlugins) {
            if (!HRStringUtils.isEmpty(plugin)) {
                IRptAreaActionServcie ftrepCellsExtCalculcateServcie =
                        (IRptAreaActionServcie) SoehrrExtServiceManager.newInstance(plugin, IRptAreaActionServcie.class);
                //调用外部扩展插件
                List<FTReportCellValue> ftReportCellValues = ftrepCellsExtCalculcateServcie.calculateData(fillTask);
                // 处理获取的数据，填充到表单数据库 sheets中
                if(ftReportCellValues != null){
                    for (FTReportCellValue ftReportCellValue : ftReportCellValues) {
                        String reportNumber = ftReportCellValue.getReportNumber();
                        int rowNum = ftReportCellValue.getRowNum();
                        int colNum = ftReportCellValue.getColNum();
                        Object value = ftReportCellValue.getValue();
                        // Here a sheet is looked up by its key in sheets, using the report number
                        // from the result, not by the sheet's "name" field as elsewhere. The row
                        // and cell keys are the numbers converted to strings, and the value is
                        // stored as returned without numeric conversion.
                        JSONObject jsonObject = sheets.getJSONObject(reportNumber);
                        JSONObject dataTable =
                                jsonObject.getJSONObject("data").getJSONObject("dataTable");
                        JSONObject rowData = dataTable.getJSONObject(String.valueOf(rowNum));
                        if (rowData == null){
                            rowData = new JSONObject();
                            dataTable.put(String.valueOf(rowNum), rowData);
                        }
                        JSONObject colData = rowData.getJSONObject(String.valueOf(colNum));
                        if (colData == null){
                            colData = new JSONObject();
                            rowData.put(String.valueOf(colNum), colData);
                        }
                        colData.put("value", value);
                    }
                }
            }
        }
        return sheets;
    }

    /**
     * 从外部扩展服务获取单元格数据
     * @param fillTask 任务
     * @return
     */
    public static List<FTReportCellValue> receiveCellValueFromExtService(DynamicObject fillTask){

        List<FTReportCellValue> result = new ArrayList<>();
        if (HRObjectUtils.isEmpty(fillTask)) {
            LOG.info("rcvfes filltask or reportclassify is null");
            return result;
        }

        long fillTaskId = fillTask.getLong("id");

        DynamicObject[] reports = reportQueryService.queryReportByFillTask(fillTaskId);
        LOG.info("rcvfes filltask have {} report" , reports.length);

        if (SoehrrExtServiceManager.isAllowExtend(reports[0].getDynamicObject("reportclassify"))) {
            LOG.info("rcvfes report is not preset,allow receive from ext service");
            List<String> rptTplNumberAndExtPlugins = new ReportQueryService().getRptTplNumberAndExtPlugin(Collections.singletonList(fillTaskId));
            for (String plugin : rptTplNumberAndExtPlugins) {
                if (!HRStringUtils.isEmpty(plugin)) {
                    IRptAreaActionServcie ftrepCellsExtCalculcateServcie =
                            (IRptAreaActionServcie) SoehrrExtServiceManager.newInstance(plugin, IRptAreaActionServcie.class);
                    //调用外部扩展插件
                    result.addAll(ftrepCellsExtCalculcateServcie.calculateData(fillTask));
                }
            }
        }

        return result;
    }
}
