/*
 * Builds consolidated report workbooks from several fill tasks' spreadsheet JSON and records how
 * each consolidated sheet was produced. sumReport and detailSumReport decompress each task's
 * workbook. They keep the first one as the base and merge the other tasks' named styles into it,
 * then group every task's sheets by sheet key. For each template of the collect task, in the
 * collect task's order, a fresh template sheet is filled by handleTotalSum, handleListSum or
 * handleDetailSum. The row helpers insertRows, deleteRows, handleSpans and handleValidations keep
 * rows, spans and validations aligned. The recordJson written here is read back by getLinkedData
 * and getFillAreaBySum.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.extpoint.IRptAreaActionServcie;
import kd.sdk.sihc.soehrr.business.helper.SOEHRRServiceHelper;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.enums.CollectTypeEnum;
import kd.sdk.sihc.soehrr.common.internal.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.internal.tools.ExcelUtils;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.internal.tools.MapInitHelper;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.model.RptAreaConf;
import kd.sihc.soehrr.business.application.report.FillTaskApplicationService;
import kd.sihc.soehrr.business.queryservice.ReportQueryService;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;
import kd.sihc.soehrr.common.entity.RptInfoByFillTask;
import kd.sihc.soehrr.common.enums.ExcelFormulaEnum;
import kd.sihc.soehrr.common.utils.ExcelRowFormulaUpdater;
import kd.sihc.soehrr.common.utils.SoehrrExtServiceManager;

import org.apache.commons.lang3.StringUtils;

/**
 * 汇总上报工具类
 */
public class SumReportHelper {

    private static final Log LOG = LogFactory.getLog(SumReportHelper.class);

    /**
     * One instance shared by every sumReport call; it reads the tasks' check warning styles and
     * redraws their borders into each task's workbook before merging.
     */
    private static final FillTaskCheckStyleService fillTaskCheckStyleService = new FillTaskCheckStyleService();

    /**
     * Used only by getSheetNamesDesc to look up the description of each template number.
     */
    private static final RptTplQueryService RPTTPLQUERYSERVICE = new RptTplQueryService();

    /**
     * 底表汇总的填报区域
     *
     * @param sumId 汇总报表id
     * @return 报表模板编码 => 合并后的填报区域
     */
    public static Map<String, String> getDetailSumFillArea(Long sumId) {
        // The entry collection of the summary report lists the fill tasks whose detail fill areas
        // are merged here.
        DynamicObject sumDyn = new HRBaseServiceHelper("soehrr_sumreports").loadSingle(sumId);
        List<Long> fillTaskIds = sumDyn.getDynamicObjectCollection("entryentity").stream()
                .map(item -> item.getLong("filltask")).collect(Collectors.toList());
        // Returns the report infos grouped by fill task id; a task with several templates
        // contributes several infos.
        Map<Long, List<RptInfoByFillTask>> rptInfos = FillTaskService.ins().queryRptCurJsonByTask(fillTaskIds);
        Map<String, String> detailFillAreaMap = new HashMap<>(16);
        rptInfos.forEach((key, value) -> {
            for (RptInfoByFillTask info : value) {
                if (RptTypeEnum.DETAIL.getType().equals(info.getRptType())) {
                    String fillAreaStr = info.getFillArea();
                    if (HRStringUtils.isNotEmpty(fillAreaStr)) {
                        // When a template number was already seen, only the third part, the row
                        // count, is added; start row, start column and column count stay those of
                        // the first area found. For example, "4:1:3:5" followed by "4:1:2:5" gives
                        // "4:1:5:5".
                        if (HRStringUtils.isNotEmpty(detailFillAreaMap.get(info.getRptTplNumber()))) {
                            String[] original = detailFillAreaMap.get(info.getRptTplNumber()).split(":");
                           // Each area string is split on ':' and its third part must parse as an
                           // integer, otherwise parseInt throws NumberFormatException.
                           original[2] = Integer.parseInt(original[2]) + Integer.parseInt(fillAreaStr.split(":")[2]) + "";
                            detailFillAreaMap.put(info.getRptTplNumber(), String.join(":", original));
                        } else {
                            detailFillAreaMap.put(info.getRptTplNumber(), fillAreaStr);
                        }
                    }
                }
            }
        });

        return detailFillAreaMap;
    }

    /**
     * 底表汇总报表
     *
     * @param fillTaskIds 填报任务id
     * @return 压缩后的spreadJson
     */
    public static String detailSumReport(List<Long> fillTaskIds, Long collectTaskId) {
        // A null or empty task list yields null rather than an empty workbook.
        if (Objects.isNull(fillTaskIds) || fillTaskIds.size() == 0) {
            return null;
        }
        DynamicObject[] fillTaskDyns = FillTaskService.ins().getFillTasks(fillTaskIds);
        Map<Long, List<RptInfoByFillTask>> rptInfos = FillTaskService.ins().queryRptCurJsonByTask(fillTaskIds);
        // Keyed by template number, so when several tasks share a template the info of the last
        // task visited wins; its spread JSON, fill area and types then stand for the whole sheet.
        Map<String, RptInfoByFillTask> rptNumberMap = new HashMap<>(16);
        // rptNumber => fillTaskId => fillArea
        Map<String, Map<Long, String>> detailFillAreaMap = new HashMap<>(16);
        rptInfos.forEach((key, value) -> {
            for (RptInfoByFillTask info : value) {
                rptNumberMap.put(info.getRptTplNumber(), info);
                if (RptTypeEnum.DETAIL.getType().equals(info.getRptType())) {
                    String fillAreaStr = info.getFillArea();
                    if (HRStringUtils.isNotEmpty(fillAreaStr)) {
                        detailFillAreaMap.computeIfAbsent(info.getRptTplNumber(), k -> new HashMap<>(fillTaskIds.size()))
                                .put(info.getFillTaskId(), fillAreaStr);
                    }
                }
            }
        });

        LOG.info("SumReportHelper.sumReport rptNumberMap = {},detailFillAreaMap = {}", rptNumberMap, detailFillAreaMap);
        JSONObject pendObject = null;
        //处理后的sheet信息
        Map<String, List<Map<String, Object>>> pendSumSheet =  new LinkedHashMap<>(16);
        // The first task's workbook becomes the base object that later tasks only add named styles
        // to, so workbook-level settings come from that task alone.
        for (DynamicObject fillTaskDyn : fillTaskDyns) {
            // 先做json重构
            String spreadJson = fillTaskDyn.getString("trepcontent_tag");
            String uncompressJson = GzipTools.uncompressJson(spreadJson);
            JSONObject object = JSONObject.parseObject(uncompressJson, Feature.OrderedField);

            if (null == pendObject) {
                pendObject = object;
            } else {
                JSONArray tarNameStyles = object.getJSONArray("namedStyles");
                FillTaskApplicationService.mergeNameStylesToSrc(pendObject, tarNameStyles);
            }

            // Every sheet of every task is queued under its sheet key together with the task's
            // executing unit, task id, org alias and substitute unit. The sheet key is matched
            // against template numbers below.
            JSONObject sheets = (JSONObject) object.get("sheets");
            sheets.forEach((sheetKey, sheetValue) -> {
                //所有填报任务的单元格信息
                pendSumSheet.computeIfAbsent(sheetKey, k -> new ArrayList<>(16))
                        .add(MapInitHelper.ofMap("sheet", sheetValue, "org", fillTaskDyn.getDynamicObject("exeunit"),
                                "taskId", fillTaskDyn.getLong("id"), "orgalias", fillTaskDyn.getLocaleString("orgalias"),
                                "insteadunit", fillTaskDyn.getDynamicObject("insteadunit")));
            });
        }

        LOG.info("SumReportHelper.sumReport pendSumSheet = {}", pendSumSheet);
        // Reached when the task ids resolve to no fill task records.
        if (pendObject == null) {
            return null;
        }

        JSONObject finalPendObject = pendObject;
        // Counts distinct sheet keys across all tasks, including keys the loop below skips because
        // the collect task does not list them.
        finalPendObject.put("sheetCount", pendSumSheet.size());
        finalPendObject.put("activeSheetIndex", 0);

        AtomicInteger sheetIndex = new AtomicInteger(0);
        // 需要根据统计任务中的报表模板的顺序来处理sheet页签的顺序
        List<String> rptTplNumbers = CollectTaskService.ins().getCollectRpttplNumbers(collectTaskId);
        // Iterating the collect task's template numbers rather than pendSumSheet puts the sheets
        // in the template order; keys with no queued sheet are skipped. Sheets of the base
        // workbook that are not listed keep the first task's content.
        for (String key : rptTplNumbers) {
            List<Map<String, Object>> value = pendSumSheet.get(key);
            if (Objects.isNull(value)) {
                continue;
            }
            // 底表汇总，选择的填报区域汇总
            String uncompressJson = GzipTools.uncompressJson(rptNumberMap.get(key).getSpreadJson());
            // The sheet is the empty template sheet from the report info, not any task's data, so
            // this workbook carries the template layout only.
            JSONObject object = JSONObject.parseObject(uncompressJson, Feature.OrderedField);
            JSONObject sheets = (JSONObject) object.get("sheets");
            JSONObject pendSheet = sheets.getJSONObject(rptNumberMap.get(key).getRptTplNumber());
            // Indexes run 0, 1, 2 in processing order and only the first sheet is marked selected,
            // matching activeSheetIndex 0 set above.
            pendSheet.put("index", sheetIndex.get());
            pendSheet.put("isSelected", sheetIndex.get() == 0);
            finalPendObject.getJSONObject("sheets").put(key, pendSheet);
            sheetIndex.set(sheetIndex.get() + 1);
        }
        // 注释处理
        AnnotationHelper.deleteMark(AnnotationHelper.deleteComment(finalPendObject));
        // No locking and no extension plugins run here, unlike sumReport.
        return GzipTools.compressJson(finalPendObject.toJSONString());
    }

    /**
     * 流转归集
     *
     * @param fillTaskIds 填报任务id
     * @return sheetJson（压缩后的spreadJson）与recordJson
     */
    public static Map<String, String> sumReport(List<Long> fillTaskIds, Long collectTaskId) {
        // A null or empty task list yields null instead of the sheetJson/recordJson map.
        if (Objects.isNull(fillTaskIds) || fillTaskIds.size() == 0) {
            return null;
        }
        DynamicObject[] fillTaskDyns = FillTaskService.ins().getFillTasks(fillTaskIds);
        // Returns the report infos of every task; the per-template info chosen below decides which
        // summation branch a sheet takes.
        Map<Long, List<RptInfoByFillTask>> rptInfos = FillTaskService.ins().queryRptCurJsonByTask(fillTaskIds);
        // Last info per template number wins, as in detailSumReport; its collect type and report
        // type pick the summation method for that sheet.
        Map<String, RptInfoByFillTask> rptNumberMap = new HashMap<>(16);
        // rptNumber => fillTaskId => fillArea
        Map<String, Map<Long, String>> detailFillAreaMap = new HashMap<>(16);
        // Only detail-type reports with a non-empty fill area enter detailFillAreaMap, giving
        // template number, then task id, then that task's own area, which handleDetailSum needs to
        // size and copy rows.
        rptInfos.forEach((key, value) -> {
            for (RptInfoByFillTask info : value) {
                rptNumberMap.put(info.getRptTplNumber(), info);
                if (RptTypeEnum.DETAIL.getType().equals(info.getRptType())) {
                    String fillAreaStr = info.getFillArea();
                    if (HRStringUtils.isNotEmpty(fillAreaStr)) {
                        detailFillAreaMap.computeIfAbsent(info.getRptTplNumber(), k -> new HashMap<>(fillTaskIds.size()))
                                .put(info.getFillTaskId(), fillAreaStr);
                    }
                }
            }
        });

        LOG.info("SumReportHelper.sumReport rptNumberMap = {},detailFillAreaMap = {}", rptNumberMap, detailFillAreaMap);
        JSONObject pendObject = null;
        //生成的关联元数据
        Map<String, Object> recordJSons = new HashMap<>(16);
        //处理后的sheet信息
        Map<String, List<Map<String, Object>>> pendSumSheet =  new LinkedHashMap<>(16);
        // 填报任务校验警告样式
        DynamicObject[] fillTaskWarnStyles = fillTaskCheckStyleService.queryWarnByFillTaskIds(fillTaskIds);
        // 填报任务id分组
        Map<Long, List<DynamicObject>> fillTaskWarnStyleMap = Arrays.stream(fillTaskWarnStyles)
                .collect(Collectors.groupingBy(fts -> fts.getLong("filltaskid")));

        // Each task's workbook is decompressed and its warning borders are redrawn before its
        // sheets are queued, so the queued sheet objects already carry those borders.
        for (DynamicObject fillTaskDyn : fillTaskDyns) {
            // 先做json重构
            String spreadJson = fillTaskDyn.getString("trepcontent_tag");
            String uncompressJson = GzipTools.uncompressJson(spreadJson);
            JSONObject object = JSONObject.parseObject(uncompressJson, Feature.OrderedField);

            // 处理填报任务边框
            List<DynamicObject> warnStyleByFill = fillTaskWarnStyleMap.get(fillTaskDyn.getLong("id"));
            // Tasks without warning style records skip the border reload.
            if (HRCollUtil.isNotEmpty(warnStyleByFill)) {
                fillTaskCheckStyleService.reloadBorderStyle(warnStyleByFill, object);
            }

            // The first task's workbook becomes the base; later tasks only merge their named
            // styles into it, so styles referenced by copied cells stay resolvable.
            if (Objects.isNull(pendObject)) {
                pendObject = object;
            } else {
                JSONArray tarNameStyles = object.getJSONArray("namedStyles");
                FillTaskApplicationService.mergeNameStylesToSrc(pendObject, tarNameStyles);
            }

            // Each sheet is queued with the task's unit data so the summation methods can sort by
            // org sortcode and record which org and task supplied each value.
            JSONObject sheets = (JSONObject) object.get("sheets");
            sheets.forEach((sheetKey, sheetValue) -> {
                //所有填报任务的单元格信息
                pendSumSheet.computeIfAbsent(sheetKey, k -> new ArrayList<>(16))
                            .add(MapInitHelper.ofMap("sheet", sheetValue, "org", fillTaskDyn.getDynamicObject("exeunit"),
                                    "taskId", fillTaskDyn.getLong("id"), "orgalias", fillTaskDyn.getLocaleString("orgalias"),
                                    "insteadunit", fillTaskDyn.getDynamicObject("insteadunit")));
            });
        }

        LOG.info("SumReportHelper.sumReport pendSumSheet = {}", pendSumSheet);

        // This step needs at least one fill task record, since pendObject is still null otherwise.
        JSONObject finalPendObject = pendObject;
        finalPendObject.put("sheetCount", pendSumSheet.size());
        finalPendObject.put("activeSheetIndex", 0);

        AtomicInteger sheetIndex = new AtomicInteger(0);
        // 需要根据统计任务中的报表模板的顺序来处理sheet页签的顺序
        List<String> rptTplNumbers = CollectTaskService.ins().getCollectRpttplNumbers(collectTaskId);
        // The template order of the collect task fixes the sheet order; each handled sheet
        // replaces the base workbook's sheet under the same key.
        for (String key : rptTplNumbers) {
            List<Map<String, Object>> value = pendSumSheet.get(key);
            if (Objects.isNull(value)) {
                continue;
            }
            // 汇总类型
            String collecttype = rptNumberMap.get(key).getCollectType();
            // 报表类型
            String rpttype = rptNumberMap.get(key).getRptType();
            // Stays empty when the report and collect types match none of the three branches.
            Map<String, JSONObject> handleResult = new HashMap<>(2);
            // 统计报表，合计汇总 （单元格）
            if (RptTypeEnum.STATISTICS.getType().equals(rpttype) && CollectTypeEnum.SUM.getType().equals(collecttype)) {
                handleResult = handleTotalSum(value, rptNumberMap.get(key));
                // 统计报表，明细列表汇总 （自增行）
            } else if (RptTypeEnum.STATISTICS.getType().equals(rpttype) && CollectTypeEnum.LIST.getType().equals(collecttype)) {
                handleResult = handleListSum(value, rptNumberMap.get(key));
                // 底表汇总，选择的填报区域汇总
            } else if (RptTypeEnum.DETAIL.getType().equals(rpttype)) {
                handleResult = handleDetailSum(value, rptNumberMap.get(key), detailFillAreaMap.get(key));
            }
            // Each branch returns the rebuilt template sheet under "sheetJson" and the description
            // of how it was built under "recordJson"; the latter is stored per sheet key in
            // recordJSons.
            JSONObject pendSheet = handleResult.get("sheetJson");
            // The index follows the processing order, and only sheet 0 is selected.
            pendSheet.put("index", sheetIndex.get());
            pendSheet.put("isSelected", sheetIndex.get() == 0);
            finalPendObject.getJSONObject("sheets").put(key, pendSheet);
            sheetIndex.set(sheetIndex.get() + 1);
            recordJSons.put(key, handleResult.get("recordJson"));
        }
        LOG.info("SumReportHelper.sumReport finalPendObject = {}", finalPendObject);
        // 注释处理
        AnnotationHelper.deleteMark(AnnotationHelper.deleteComment(finalPendObject));

        // 整个工作簿上锁
        lockAllSheet(finalPendObject);

        // Only the report classification is loaded; it decides whether extension plugins may run.
        DynamicObject collectDyn = CollectTaskService.ins().queryOne("reportclassify", collectTaskId);

        // Extension plugins run after locking and comment removal, so any cells they change in
        // finalPendObject are saved as they leave them.
        if (SoehrrExtServiceManager.isAllowExtend(collectDyn.getDynamicObject("reportclassify"))) {
            // One plugin class name per entry; each is instantiated and given all fill task
            // records, the collect task id and the assembled workbook.
            List<String> rptTplNumberAndExtPlugins = new ReportQueryService().getRptTplNumberAndExtPlugin(fillTaskIds);
            // 如果允许扩展，则执行所有扩展方法
            for (String plugin : rptTplNumberAndExtPlugins) {
                // 实例化扩展插件
                IRptAreaActionServcie ftrepCellsExtCalculcateServcie = SoehrrExtServiceManager
                        .newInstance(plugin, IRptAreaActionServcie.class);
                ftrepCellsExtCalculcateServcie.collectData(Arrays.asList(fillTaskDyns), collectTaskId, finalPendObject);
            }
        }

        // The map holds the compressed workbook under "sheetJson" and the per-sheet record map as
        // a JSON string under "recordJson", which getLinkedData and getFillAreaBySum later parse.
        String newSpreadJsonStr = GzipTools.compressJson(finalPendObject.toJSONString());
        return MapInitHelper.ofMap("sheetJson", newSpreadJsonStr, "recordJson", JSON.toJSONString(recordJSons));
    }

    /**
     * 处理合并汇总  （单元格）
     *
     * @param datas 单sheet所有填报任务的集合
     * @return sheetJson与recordJson
     */
    private static Map<String, JSONObject> handleTotalSum(List<Map<String, Object>> datas, RptInfoByFillTask rptInfoByFillTask) {
        // One entry per task, in the order of datas, recording org id, display name, substitute
        // unit, sortcode and task id for the record.
        List<Map<String, String>> orgList = new ArrayList<>(datas.size());
        //     cellPoint 结构为  row:col => list((v, orgId, insteadunit, taskId), ...)
        Map<String, List<Map<String, Object>>> cellSumDetail = new HashMap<>(16);
        // The fill area of the chosen report info bounds the cells that are summed, inclusive on
        // both ends.
        String fillAreaStr = rptInfoByFillTask.getFillArea();
        // 拿到生成的填报任务json
        String uncompressJson = GzipTools.uncompressJson(rptInfoByFillTask.getSpreadJson());
        JSONObject object = JSONObject.parseObject(uncompressJson, Feature.OrderedField);
        JSONObject sheets = (JSONObject) object.get("sheets");
        JSONObject pendSheet = sheets.getJSONObject(rptInfoByFillTask.getRptTplNumber());
        // Without a fill area nothing is summed: the untouched template sheet is returned with a
        // record whose orgs list and cellSumDetail are both empty.
        if (HRStringUtils.isEmpty(fillAreaStr)) {
            Map<String, Object> sourceJson = new HashMap<>(16);
            sourceJson.put("collecttype", rptInfoByFillTask.getCollectType());
            sourceJson.put("rpttype", rptInfoByFillTask.getRptType());
            sourceJson.put("rptId", rptInfoByFillTask.getRptTplId());
            sourceJson.put("rptEntryId", rptInfoByFillTask.getRptEntryId());
            sourceJson.put("orgs", orgList);
            sourceJson.put("cellSumDetail", cellSumDetail);
            sourceJson.put("fillArea", rptInfoByFillTask.getFillArea());
            return MapInitHelper.ofMap("sheetJson", pendSheet, "recordJson", (JSONObject) JSONObject.toJSON(sourceJson));
        }
        //  解析填报区域范围
        SpreadSelector fillArea = new SpreadSelector(rptInfoByFillTask.getFillArea());
        //遍历填报任务，获取所有单元格的值
        for (Map<String, Object> data : datas) {
            // Each queued entry holds the raw sheet object of one task plus the unit objects put
            // there by sumReport.
            JSONObject sheetJson = (JSONObject) data.get("sheet");
            Long fillTaskId = (Long) data.get("taskId");
            DynamicObject org = (DynamicObject) data.get("org");
            // A missing substitute unit is stored as null in both orgList and cellSumDetail.
            String insteadunitId = HRObjectUtils.isEmpty(data.get("insteadunit")) ? null : ((DynamicObject) data.get("insteadunit")).getString("id");
            // The org alias of the fill task, when present, is preferred over the org's own
            // localized name.
            String orgName = HRObjectUtils.isEmpty(data.get("orgalias")) ?  org.getLocaleString("name").getLocaleValue() : ((ILocaleString) data.get("orgalias")).getLocaleValue() ;
            orgList.add(MapInitHelper.ofMap("orgId", org.getString("id"), "orgName", orgName,
                    "insteadunit", insteadunitId,
                    "sortcode", org.getString("sortcode"), "taskId", String.valueOf(fillTaskId)));
            // dataTable keys are row indexes and each row's keys are column indexes, both as
            // strings, so they are parsed before the range checks.
            JSONObject dataTable = sheetJson.getJSONObject("data").getJSONObject("dataTable");
            dataTable.forEach((key, value) -> {
                //行
                if (Integer.parseInt(key) >= fillArea.getStartRow() && Integer.parseInt(key) <= fillArea.getEndRow()) {
                    ((JSONObject) value).forEach((ikey, ivalue) -> {
                        //列
                        if (Integer.parseInt(ikey) >= fillArea.getStartCol() && Integer.parseInt(ikey) <= fillArea.getEndCol()) {
                            // A cell counts only when its value is non-null and its string form is
                            // non-empty; blank cells leave no entry in the detail list.
                            Object cellValue = ((JSONObject) ivalue).get("value");
                            String cellValueStr = ((JSONObject)ivalue).getString("value");
                            if (Objects.nonNull(cellValue) && HRStringUtils.isNotEmpty(cellValueStr)) {
                                // The "row:col" key is what getNoSumCell produces and what
                                // getLinkedData later turns into a one-cell area.
                                String cellAddrKey = key + ":" + ikey;
                                cellSumDetail.computeIfAbsent(cellAddrKey, k -> new ArrayList<>(16))
                                        .add(MapInitHelper.ofMap("v", cellValue, "orgId", org.getString("id"),
                                                "insteadunit", insteadunitId, "taskId", fillTaskId));
                            }
                        }
                    });
                }
            });
        }
        // 合计汇总类型
        JSONObject pendDataTable = pendSheet.getJSONObject("data").getJSONObject("dataTable");
        // 不合计的单元格地址（计算区域、锁定区域）
        List<String> unSumAreaStrArr = getNoSumCell(rptInfoByFillTask);
        // 处理合计值
        cellSumDetail.forEach((key, value) -> {
            String[] keys = key.split(":");
            // Calculation and lock cells are left with the template's own content; their collected
            // values still stay in cellSumDetail for the record.
            if( !unSumAreaStrArr.contains(key)){
                // BigDecimal built from the string form avoids binary rounding; for values 3 and
                // 4.5 from two tasks the cell gets 7.5.
                BigDecimal accBigDecimal = new BigDecimal(0);
                for (Map<String, Object> valItem : value) {
                    Object numItem =  valItem.get("v");
                    // Values that do not parse as finite doubles, such as text, are skipped rather
                    // than failing the sum.
                    if (isValidDouble(numItem)) {
                        accBigDecimal = accBigDecimal.add(new BigDecimal(String.valueOf(numItem)));
                    }
                }
                // Expects the template sheet to already hold a cell object at every summed
                // address; the result replaces that cell's value.
                pendDataTable.getJSONObject(keys[0]).getJSONObject(keys[1]).put("value", accBigDecimal);
            }
        });
        // The record keeps every org and each cell's per-task values so drill-down can later show
        // which org supplied what.
        Map<String, Object> sourceJson = new HashMap<>(16);
        sourceJson.put("collecttype", rptInfoByFillTask.getCollectType());
        sourceJson.put("rpttype", rptInfoByFillTask.getRptType());
        sourceJson.put("rptId", rptInfoByFillTask.getRptTplId());
        sourceJson.put("rptEntryId", rptInfoByFillTask.getRptEntryId());
        sourceJson.put("orgs", orgList);
        sourceJson.put("cellSumDetail", cellSumDetail);
        sourceJson.put("fillArea", rptInfoByFillTask.getFillArea());
        return MapInitHelper.ofMap("sheetJson", pendSheet, "recordJson", (JSONObject) JSONObject.toJSON(sourceJson));
    }

    /**
     * 列表汇总  ，明细列表  （自增行）
     *
     * @param datas 单sheet所有填报任务的集合
     * @return sheetJson与recordJson
     */
    private static Map<String, JSONObject> handleListSum(List<Map<String, Object>> datas, RptInfoByFillTask rptInfoByFillTask) {
        // 先按照组织的sortcode排序
        Comparator<Object> orgSort = Comparator
                .comparing((Object item) -> {
                    // Tasks are ordered by their org's sortcode, then by substitute unit id with
                    // nulls first, so the block order in the summed sheet is stable.
                    DynamicObject org = (DynamicObject) ((Map) item).get("org");
                    return org.getString("sortcode");
                })
                .thenComparing((Object item) -> Objects.isNull(((Map) item).get("insteadunit")) ? null : ((DynamicObject) ((Map) item).get("insteadunit")).getString("id"),
                        Comparator.nullsFirst(Comparator.naturalOrder()));
        // Sorting changes the list held in pendSumSheet itself.
        datas.sort(orgSort);
        // 拿到生成的填报任务json
        String uncompressJson = GzipTools.uncompressJson(rptInfoByFillTask.getSpreadJson());
        JSONObject object = JSONObject.parseObject(uncompressJson, Feature.OrderedField);
        JSONObject sheets = (JSONObject) object.get("sheets");
        JSONObject pendSheet = sheets.getJSONObject(rptInfoByFillTask.getRptTplNumber());
        // An empty fill area returns the template sheet unchanged with an empty fillArea in the
        // record.
        if (HRStringUtils.isEmpty(rptInfoByFillTask.getFillArea())) {
            return MapInitHelper.ofMap("sheetJson", pendSheet, "recordJson", (JSONObject) JSONObject.toJSON(MapInitHelper.ofMap("fillArea", "")));
        }
        // 合计区域存在
        boolean isHasSumArea =  Objects.nonNull(rptInfoByFillTask.getTotalSummaryArea());
        // direct 0 places the total row below the list and direct 1 above it; other values leave
        // the area unchanged.
        int direct = rptInfoByFillTask.getDirect();
        // The fill area string is start row, start column, row count and column count separated by
        // ':', the same layout handleDetailSum writes.
        String[] fillAreaArray = rptInfoByFillTask.getFillArea().split(":");

        // 变化后的合计填报区域(用于后续联查数据计算)
        String[] afterSumFillArea = HRObjectUtils.cloneByStream(fillAreaArray);

        // 合计汇总如果存在合计区域则去除合计区域进行计算
        if (isHasSumArea && direct == 0){
            // With the total row below, the area loses its last row, so only data rows are
            // repeated per task.
            fillAreaArray[2] = String.valueOf(Integer.parseInt(fillAreaArray[2]) - 1);
        } else if (isHasSumArea && direct == 1){
            // With the total row on top, the area starts one row lower and loses that row from its
            // count.
            fillAreaArray[0] = String.valueOf(Integer.parseInt(fillAreaArray[0]) + 1);
            fillAreaArray[2] = String.valueOf(Integer.parseInt(fillAreaArray[2]) - 1);
        }
        // realFillArea covers only the repeated data rows, and each task's rows are read from this
        // same range.
        SpreadSelector realFillArea = new SpreadSelector(String.join(":", fillAreaArray));

        // Records the area after expansion for later lookups: data rows times task count, plus one
        // row for the total. For example, a 4-row area with a total and 3 tasks gives 3 data rows
        // each and a row count of 3*3+1 = 10.
        afterSumFillArea[2] = String.valueOf(Integer.parseInt(fillAreaArray[2])*datas.size() + (isHasSumArea ? 1 : 0));

        // 填报区域行数
        int fillRows = realFillArea.getSpanRow();
        // 需要添加行的起始位置 = 填报区域的结束行 + 1
        int insertRowStart = realFillArea.getEndRow() + 1;
        // 添加行(根据接收的可填写区域的行列数，一次性获取行列后新增n倍行/列)
        insertRows(pendSheet, insertRowStart, fillRows * (datas.size() - 1));
        LOG.info("SumReportHelper.handleListSum sheetJson = {}", pendSheet);
        JSONObject pendDataTable = pendSheet.getJSONObject("data").getJSONObject("dataTable");
        // Missing rows or spans arrays start empty and are written back to the sheet at the end.
        JSONArray pendRows = Objects.isNull(pendSheet.getJSONArray("rows")) ? new JSONArray() : pendSheet.getJSONArray("rows");
        JSONArray pendSpans = Objects.isNull(pendSheet.getJSONArray("spans")) ? new JSONArray(): pendSheet.getJSONArray("spans");

        // totalSummaryArea is non-null only when a total area exists, which is also the only case
        // where it is dereferenced.
        SpreadSelector totalSummaryArea = isHasSumArea ? new SpreadSelector(rptInfoByFillTask.getTotalSummaryArea().getAreaPoint()) : null;

        // 汇总之后的起始坐标
        int startFIdxAftSum = realFillArea.getStartRow();

        // The dynamic summary area setting supplies the background color given to cells whose
        // formulas are dropped.
        Map<AreaSettingEnum, RptAreaConf> rptAreaConf = SOEHRRServiceHelper.initRptAreaConf();
        RptAreaConf areaConf = rptAreaConf.get(AreaSettingEnum.DYNAMIC_SUMMARY);

        int len = datas.size();

        // Task index i fills the block that starts at startRow + fillRows*i; for a 3-row block at
        // row 5, task 0 writes rows 5 to 7 and task 1 writes rows 8 to 10.
        for (int index = 0; index < len;  index ++) {
            Map<String, Object> data = datas.get(index);
            JSONObject sheetJson = (JSONObject) data.get("sheet");
            JSONObject dataTable = sheetJson.getJSONObject("data").getJSONObject("dataTable");
            JSONArray rows = sheetJson.getJSONArray("rows");
            JSONArray spans = sheetJson.getJSONArray("spans");
            // Spans in the task's data rows are moved down by the block offset and replace any
            // template span at the same start cell.
            handleSpans(pendSpans, spans, fillRows*index, realFillArea);
            for (int sumIndex = 0; sumIndex < fillRows; sumIndex ++) {
                int fromInsertRow = startFIdxAftSum + sumIndex;
                JSONObject fromInsertRowObj = dataTable.getJSONObject(String.valueOf(fromInsertRow));
                int toInsertIndex = startFIdxAftSum + fillRows * index + sumIndex;

                // Formulas are removed so each copied row keeps its values only; the formulas of
                // one task's rows would not refer to the right rows after the move.
                pendDataTable.put(String.valueOf(toInsertIndex), deleteFormula(fromInsertRowObj, areaConf));
                // Row settings such as height are copied only where the task's rows array has an
                // entry for that row.
                if (Objects.nonNull(rows) && fromInsertRow < rows.size() && Objects.nonNull(rows.get(fromInsertRow))) {
                    pendRows.set(toInsertIndex, rows.get(fromInsertRow));
                }
            }

        }
        if (isHasSumArea){
            // 汇总之后的填报区域结束坐标
            int endFIdxAftSum = startFIdxAftSum + fillRows*datas.size();
            // 合计行所在位置
            int sumRIndexAftSum =  direct == 0 ? endFIdxAftSum : totalSummaryArea.getStartRow();
            // Written after the copies so the total row formulas are not overwritten by copied
            // data; with direct 0 the total row is the first row after the last block, otherwise
            // the total area's own start row.
            handleListSumRow(totalSummaryArea, startFIdxAftSum, endFIdxAftSum, sumRIndexAftSum, pendDataTable);
        }


        pendSheet.put("rows", pendRows);
        pendSheet.put("spans", pendSpans);

        Map<String, Object> sourceJson = new HashMap<>(16);
        // The expanded area is stored so getFillAreaBySum can report where the summed data now
        // lies.
        sourceJson.put("fillArea", String.join(":", afterSumFillArea));
        sourceJson.put("collecttype", rptInfoByFillTask.getCollectType());
        sourceJson.put("rpttype", rptInfoByFillTask.getRptType());
        return MapInitHelper.ofMap("sheetJson", pendSheet, "recordJson", (JSONObject) JSONObject.toJSON(sourceJson));
    }

    /**
     * 底表汇总  ，选择的填报区域汇总  （自增行）
     *
     * @param datas 单sheet所有填报任务的集合
     * @return sheetJson与recordJson
     */
    private static Map<String, JSONObject> handleDetailSum(List<Map<String, Object>> datas, RptInfoByFillTask rptInfoByFillTask, Map<Long, String> fillAreas) {
        // 先按照组织的sortcode排序
        Comparator<Object> orgSort = Comparator
                .comparing((Object item) -> {
                    DynamicObject org = (DynamicObject) ((Map) item).get("org");
                    return org.getString("sortcode");
                })
                .thenComparing((Object item) -> Objects.isNull(((Map) item).get("insteadunit")) ? null : ((DynamicObject) ((Map) item).get("insteadunit")).getString("id"),
                        Comparator.nullsFirst(Comparator.naturalOrder()));
        // Sorting by sortcode and substitute unit fixes which task's rows come first in the
        // stacked result.
        datas.sort(orgSort);
        // 报表模板的填报区域
        String rptTplFillArea = rptInfoByFillTask.getRptTplFillArea();
        // 拿到模板的spreadJson
        String uncompressJson = GzipTools.uncompressJson(rptInfoByFillTask.getSpreadJson());
        JSONObject object = JSONObject.parseObject(uncompressJson, Feature.OrderedField);
        JSONObject sheets = (JSONObject) object.get("sheets");
        JSONObject pendSheet = sheets.getJSONObject(rptInfoByFillTask.getRptTplNumber());
        // Without a template fill area the template sheet is returned as it stands with an empty
        // record area.
        if (HRStringUtils.isEmpty(rptTplFillArea)) {
            return MapInitHelper.ofMap("sheetJson", pendSheet, "recordJson", (JSONObject) JSONObject.toJSON(MapInitHelper.ofMap("fillArea", "")));
        }
        // 拿到模板的填报区域
        SpreadSelector fillArea = new SpreadSelector(rptTplFillArea);
        // 加起来的总行数
        int allSumNum = 0;
        // The sum of the tasks' row counts is how many rows the target area must hold; empty
        // entries add nothing.
        for (String fillTaskArea : fillAreas.values()) {
            if (HRStringUtils.isNotEmpty(fillTaskArea)) {
               allSumNum += new SpreadSelector(fillTaskArea).getSpanRow();
            }
        }
        // 需要增加或者删除的行数
        int updateRows = allSumNum - fillArea.getSpanRow();
        // The template area is grown or shrunk at its end by the difference: a 3-row template area
        // and tasks with 2 and 5 rows give 7 rows, so 4 rows are inserted; tasks with 1 row in
        // total give -2, and 2 rows are deleted.
        if (updateRows >= 0) {
            // 添加行(根据接收的可填写区域的行列数，一次性获取行列后新增n倍行/列)
            insertRows(pendSheet, fillArea.getEndRow() + 1, updateRows);
        } else {
            deleteRows(pendSheet, fillArea.getEndRow() + 1, -updateRows);
        }
        LOG.info("SumReportHelper.handleDetailSum updateRows={}, sheetJson = {}", updateRows, pendSheet);
        JSONObject pendDataTable = pendSheet.getJSONObject("data").getJSONObject("dataTable");
        // Validations come only from the tasks; the template's own validations are replaced by
        // this array at the end.
        JSONArray pendValidations = new JSONArray();
        JSONArray pendRows = Objects.isNull(pendSheet.getJSONArray("rows")) ? new JSONArray() : pendSheet.getJSONArray("rows");
        JSONArray pendSpans = Objects.isNull(pendSheet.getJSONArray("spans")) ? new JSONArray(): pendSheet.getJSONArray("spans");

        // 已经下划的行数
        int allSumIndex = 0;
        // allSumIndex counts rows already placed, so each task's block starts where the previous
        // one ended.
        for (Map<String, Object> data : datas) {
            JSONObject fillTaskSheetJson = (JSONObject) data.get("sheet");
            Long fillTaskId = (Long) data.get("taskId");
            // 处理公式sharedFormulas
            JSONObject sharedFormulas = fillTaskSheetJson.getJSONObject("sharedFormulas");
            JSONObject rptTplsharedFormulas = pendSheet.getJSONObject("sharedFormulas");
            // The first task that has shared formulas supplies them only when the template has
            // none; later tasks never replace them.
            if (Objects.nonNull(sharedFormulas) && Objects.isNull(rptTplsharedFormulas)) {
                pendSheet.put("sharedFormulas", sharedFormulas);
            }
            JSONObject dataTable = fillTaskSheetJson.getJSONObject("data").getJSONObject("dataTable");
            JSONArray rows = fillTaskSheetJson.getJSONArray("rows");
            if (Objects.nonNull(fillTaskSheetJson.getJSONArray("validations"))) {
                JSONArray validations = fillTaskSheetJson.getJSONArray("validations");
                // The task's validation ranges are moved down by the rows already placed before
                // its block.
                handleValidations(validations, allSumIndex);
                pendValidations.addAll(validations);
            }

            // Expects fillAreas to hold an area for every task in datas, since each task's rows
            // are read from its own area.
            SpreadSelector fillTaskArea = new SpreadSelector(fillAreas.get(fillTaskId));
            JSONArray spans = fillTaskSheetJson.getJSONArray("spans");
            // Spans inside the task's area move by the same offset, replacing template spans that
            // start at the same cell.
            handleSpans(pendSpans,spans, allSumIndex, fillTaskArea);

            for (int sumIndex = 0; sumIndex < fillTaskArea.getSpanRow(); sumIndex ++) {
                int fromInsertRow = fillTaskArea.getStartRow() + sumIndex;
                JSONObject fromInsertRowObj = dataTable.getJSONObject(String.valueOf(fromInsertRow));
                // Rows land consecutively from the template area's start regardless of where they
                // sat in the task's sheet.
                int toInsertIndex = fillArea.getStartRow() + allSumIndex;

                // 公式中的行号随行位置调整
                pendDataTable.put(String.valueOf(toInsertIndex), dealFormula(fromInsertRowObj, fromInsertRow, toInsertIndex));
                if (Objects.nonNull(rows) && fromInsertRow < rows.size() && Objects.nonNull(rows.get(fromInsertRow))) {
                    pendRows.set(toInsertIndex, rows.get(fromInsertRow));
                }
                // Incremented per copied row, so after the loop it equals allSumNum and becomes
                // the row count of the record area.
                allSumIndex++;
            }
        }

        pendSheet.put("validations", pendValidations);
        pendSheet.put("rows", pendRows);
        pendSheet.put("spans", pendSpans);

        // Area layout is start row, start column, row count, column count; e.g. template start 4,
        // column 1, 5 columns and 7 stacked rows give "4:1:7:5".
        String sumFillArea = String.join(":", String.valueOf(fillArea.getStartRow()), String.valueOf(fillArea.getStartCol()),
                String.valueOf(allSumIndex), String.valueOf(fillArea.getSpanCol()));

        Map<String, Object> sourceJson = new HashMap<>(16);
        sourceJson.put("fillArea", sumFillArea);
        sourceJson.put("collecttype", rptInfoByFillTask.getCollectType());
        sourceJson.put("rpttype", rptInfoByFillTask.getRptType());
        return MapInitHelper.ofMap("sheetJson", pendSheet, "recordJson", (JSONObject) JSONObject.toJSON(sourceJson));
    }

    /**
     * Shifts every row from insertRow downwards by insertRows, updates spans and grows rowCount;
     * zero or negative counts change nothing.
     */
    public static void insertRows(JSONObject sheetJson, int insertRow, int insertRows) {
        if (insertRows <= 0) {
            return;
        }
        // dataTable is keyed by row index strings; rowCount is the sheet's declared size and
        // bounds the shift loop.
        JSONObject dataTable = sheetJson.getJSONObject("data").getJSONObject("dataTable");
        int rowCount = sheetJson.getIntValue("rowCount");
        JSONArray rows = sheetJson.getJSONArray("rows");

        if (Objects.nonNull(rows)) {
            // Writing at rowCount + insertRows makes the rows array reach past the enlarged sheet,
            // so the shifted indexes set below are in range.
            rows.set(rowCount + insertRows, null);
        }

        int index = 0;
        // Moves rows from the bottom up so no row is overwritten before it is moved: for rowCount
        // 10, insertRow 5 and 3 inserted rows, row 9 goes to 12, row 8 to 11, down to row 5 going
        // to 8. The keys at rows 5 to 7 still hold their old row objects until the caller
        // overwrites them.
        while (rowCount - index > insertRow) {
            int newRowIndex = rowCount - 1 - index + insertRows;
            int oldRowIndex = rowCount - 1 - index;
            dataTable.put(String.valueOf(newRowIndex), dataTable.getJSONObject(String.valueOf(oldRowIndex)));
            if (Objects.nonNull(rows) && oldRowIndex < rows.size() && Objects.nonNull(rows.getJSONObject(oldRowIndex))) {
                rows.set(newRowIndex, rows.getJSONObject(oldRowIndex));
                // Row settings of a moved row are cleared at the old index, so the gap starts
                // without them.
                rows.set(oldRowIndex, null);
            }
            index++;
        }
        sheetJson.put("rows", rows);

        JSONArray spans = sheetJson.getJSONArray("spans");
        if (Objects.nonNull(spans)) {
            JSONArray pendAddSpans = new JSONArray();
            for (Object span : spans) {
                int spanRow = ((JSONObject) span).getIntValue("row");
                int spanRowCount = ((JSONObject) span).getIntValue("rowCount");
                // Spans starting at or below the insertion point move down whole.
                if (spanRow >= insertRow) {
                    ((JSONObject)span).put("row", spanRow + insertRows);
                } else if (spanRow < insertRow && spanRow + spanRowCount > insertRow) {
                    ((JSONObject)span).put("rowCount", insertRow - spanRow);
                    // A span that starts above the insertion point and runs past it is cut there:
                    // the upper part keeps its start, and a new span for the remainder is added
                    // where its rows moved to. For example, a span at row 3 with 4 rows, insertRow
                    // 5 and 2 inserted rows becomes 3 with 2 rows plus a new one at row 7 with 2.
                    pendAddSpans.add(new JSONObject(MapInitHelper.ofMap("row", insertRow + insertRows, "rowCount",
                            spanRowCount - (insertRow - spanRow), "col", ((JSONObject) span).getIntValue("col"),
                            "colCount", ((JSONObject) span).getIntValue("colCount"))));
                }

            }
            spans.addAll(pendAddSpans);
        }
        // The count is read again from the sheet rather than from the local rowCount, giving the
        // same value, since nothing above changes it.
        sheetJson.put("rowCount", sheetJson.getIntValue("rowCount") + insertRows);
    }

    /**
     * Removes deleteRows rows that end just before deleteRow, i.e. rows deleteRow-deleteRows to
     * deleteRow-1, by moving all later rows up. handleDetailSum passes the row after its fill
     * area, so the last rows of that area go.
     */
    private static void deleteRows(JSONObject sheetJson, int deleteRow, int deleteRows) {
        if (deleteRows <= 0) {
            return;
        }
        JSONObject dataTable = sheetJson.getJSONObject("data").getJSONObject("dataTable");
        int rowCount = sheetJson.getIntValue("rowCount");
        JSONArray rows = sheetJson.getJSONArray("rows");

        // 删除行后的所有行上移
        for (int index = deleteRow; index < rowCount; index++) {
            // With deleteRow 10 and 2 deleted rows, row 10 moves to 8, row 11 to 9, and so on up
            // to the last row.
            int newRowIndex = index - deleteRows;
            int oldRowIndex = index;

            dataTable.put(String.valueOf(newRowIndex), dataTable.getJSONObject(String.valueOf(oldRowIndex)));
            if (Objects.nonNull(rows) && oldRowIndex < rows.size() && Objects.nonNull(rows.getJSONObject(oldRowIndex))) {
                rows.set(newRowIndex, rows.getJSONObject(oldRowIndex));
            }
        }

        // 删除最后 deleteRows 行
        for (int index = 1; index <= deleteRows; index++) {
            // After the shift the last deleteRows keys are duplicates of moved rows and are
            // dropped from the data table, from the last row up.
            dataTable.remove(String.valueOf(rowCount - index));
            if (Objects.nonNull(rows) && rowCount - index < rows.size() && Objects.nonNull(rows.getJSONObject(rowCount - index))) {
                rows.remove(rowCount - index);
            }
        }

        sheetJson.put("rows", rows);

        JSONArray spans = sheetJson.getJSONArray("spans");
        if (Objects.nonNull(spans)) {
            Iterator<Object> iterator = spans.iterator();
            while (iterator.hasNext()) {
                JSONObject span = (JSONObject) iterator.next();
                int spanStart = span.getIntValue("row");
                int spanRowCount = span.getIntValue("rowCount");
                int spanEnd = spanStart + spanRowCount;

                // deleteStart is inclusive and deleteEnd exclusive, and a span's end is start plus
                // row count, also exclusive.
                int deleteStart = deleteRow - deleteRows;
                int deleteEnd = deleteRow;

                // Spans wholly below the deleted rows move up by the deleted count.
                if (spanStart >= deleteEnd) {
                    span.put("row", spanStart - deleteRows);
                } else if (spanEnd >= deleteStart) {
                    // A span that covers the whole deleted range from above keeps its start and
                    // shrinks by the deleted count.
                    if (spanEnd >= deleteEnd && spanStart < deleteStart) {
                        span.put("rowCount", spanRowCount - deleteRows);
                    } else if (spanEnd <= deleteEnd && spanStart >= deleteStart) {
                        // Spans lying entirely inside the deleted range are removed through the
                        // iterator to avoid a concurrent modification error.
                        iterator.remove();
                    } else if (spanStart < deleteEnd && spanEnd >= deleteEnd) {
                        // A span that starts inside the deleted range and runs past it is moved to
                        // the range start and keeps only the rows after the range.
                        span.put("row", deleteStart);
                        span.put("rowCount", spanEnd - deleteEnd);
                    } else if (spanStart < deleteStart && spanEnd >= deleteStart) {
                        // A span that starts above and ends inside the deleted range is cut at the
                        // range start.
                        span.put("rowCount", deleteStart - spanStart);
                    }
                }
            }
        }
        // The declared row count shrinks by the deleted rows so later inserts and shifts see the
        // new size.
        sheetJson.put("rowCount", sheetJson.getIntValue("rowCount") - deleteRows);
    }

    /**
     * Returns the "row:col" keys excluded from summation: only the start cell of each calculation
     * area, and every cell of each lock area.
     */
    private static List<String> getNoSumCell(RptInfoByFillTask rptInfoByFillTask) {
        List<String> unSumCell = new ArrayList<>(16);
        // 计算区域
        List<AreaSettingDto> calAreas = rptInfoByFillTask.getCalAreas();
        // 锁定区域
        List<AreaSettingDto> lockAreas = rptInfoByFillTask.getLockAreas();
        if (Objects.nonNull(calAreas)) {
            // Calculation areas contribute just their top-left cell; the list is rebuilt here, so
            // lock cells are added after it.
            unSumCell = calAreas.stream().map(obj -> {
                SpreadSelector calAreaTor = new SpreadSelector(obj.getAreaPoint());
                return calAreaTor.getStartRow() + ":" + calAreaTor.getStartCol();
            }).collect(Collectors.toList());
        }
        if (Objects.nonNull(lockAreas)) {
            for (AreaSettingDto lockArea : lockAreas) {
                SpreadSelector lockAreaTor = new SpreadSelector(lockArea.getAreaPoint());
                // Lock areas are expanded cell by cell, inclusive of end row and column.
                for (int row = lockAreaTor.getStartRow(); row <= lockAreaTor.getEndRow(); row++) {
                    for (int col = lockAreaTor.getStartCol(); col <= lockAreaTor.getEndCol(); col++) {
                        unSumCell.add(row + ":" + col);
                    }
                }
            }
        }
        return unSumCell;
    }

    /**
     * Writes one SUM formula per column of the total area into the total row, covering the data
     * rows from startFIdxAftSum up to endFIdxAftSum-1.
     */
    private static void handleListSumRow(SpreadSelector totalSummaryArea, int startFIdxAftSum, int endFIdxAftSum, int sumRIndexAftSum, JSONObject pendDataTable) {
        for (int col = totalSummaryArea.getStartCol(); col <= totalSummaryArea.getEndCol(); col++) {
            String formula = ExcelFormulaEnum.SUM.getFormula();
            StringBuilder formulaBuilder = new StringBuilder(100);
            // The enum formula's last character is cut off so the range and a closing parenthesis
            // can be appended in its place.
            String preFormula = formula.substring(0, formula.length() - 1);
            formulaBuilder.append(preFormula);
            // xy2Pos receives the column first and the row second.
            formulaBuilder.append(ExcelUtils.xy2Pos(col, startFIdxAftSum));
            formulaBuilder.append(":");
            formulaBuilder.append(ExcelUtils.xy2Pos(col, endFIdxAftSum - 1));
            formulaBuilder.append(")");
            // Expects the total row and each column of the total area to exist in the data table
            // already.
            pendDataTable.getJSONObject(String.valueOf(sumRIndexAftSum)).getJSONObject(String.valueOf(col)).put(
                    "formula", formulaBuilder.toString());
        }

    }

    /**
     * Moves each validation down by addRows, both in its range string and in every condition
     * range's row field.
     */
    private static void handleValidations(JSONArray validations, int addRows) {
        for (Object validation : validations) {
            String rangesStr = ((JSONObject) validation).getString("ranges");
            ((JSONObject) validation).put("ranges", addNumToString(rangesStr, addRows));
            // Assumes each validation has a condition with a ranges array; condition ranges use a
            // numeric row field, while the top-level ranges are a string.
            JSONArray cdRanges = ((JSONObject) validation).getJSONObject("condition").getJSONArray("ranges");
            for (Object cdRange : cdRanges) {
                ((JSONObject) cdRange).put("row", ((JSONObject) cdRange).getIntValue("row") + addRows);
            }
        }
    }

    /**
     * Copies into pendSpans those spans of one task that start inside the given area, moved down
     * by addRows; spans elsewhere in the task sheet are ignored.
     */
    private static void handleSpans(JSONArray pendSpans, JSONArray spans, int addRows, SpreadSelector fillArea) {
        if (Objects.nonNull(spans)) {
            for (Object o : spans) {
                JSONObject span = (JSONObject) o;
                int spanRow = span.getIntValue("row");
                // Only the start row is tested, so a span starting in the area is moved whole even
                // if it extends below it.
                if (spanRow >= fillArea.getStartRow() && spanRow <= fillArea.getEndRow()) {
                    span.put("row", spanRow + addRows);

                    // A pending span with the same start row and column is dropped first, so the
                    // task's span replaces the template's copy instead of duplicating it.
                    Iterator<Object> iterator = pendSpans.iterator();
                    while (iterator.hasNext()) {
                        JSONObject pendSpan = (JSONObject) iterator.next();
                        if (pendSpan.getIntValue("row") == span.getIntValue("row")
                                && pendSpan.getIntValue("col") == span.getIntValue("col")) {
                            iterator.remove(); // 使用迭代器安全地删除元素
                            break;
                        }
                    }
                    // The task's own span object is moved and added, so the task sheet's span
                    // changes with it.
                    pendSpans.add(span);
                }
            }
        }
    }

    /**
     * Adds num to every run of digits in the string, leaving letters and separators alone. For
     * example, "A5:C7" with 3 becomes "A8:C10"; column letters are not digits, so only rows move.
     */
    public static String addNumToString(String input, int num) {
        // 定义正则表达式模式，用于匹配数字
        Pattern pattern = Pattern.compile("\\d+");
        // 创建一个匹配器对象
        Matcher matcher = pattern.matcher(input);
        // 创建一个用于存储最终结果的StringBuffer
        StringBuffer result = new StringBuffer();
        // 遍历输入字符串中的所有匹配
        while (matcher.find()) {
            // 找到匹配的数字字符串，并将其转换为整数
            int number = Integer.parseInt(matcher.group()) + num;
            // 替换原始字符串中的数字为新的数字
            matcher.appendReplacement(result, String.valueOf(number));
        }
        // 将剩余的非匹配部分添加到结果中
        matcher.appendTail(result);
        // 返回处理后的字符串
        return result.toString();
    }

    /**
     * True only when the value's string form parses as a finite double; null becomes "null" and
     * fails the parse.
     */
    public static boolean isValidDouble(Object obj){
        // 尝试转换为 double
        double value;
        try {
            // parseDouble accepts "NaN" and "Infinity", which the range check below then rejects.
            value = Double.parseDouble(String.valueOf(obj));
        } catch (NumberFormatException e) {
            return false;
        }
        // 检查是否在 double 的范围内
        return value >= -Double.MAX_VALUE && value <= Double.MAX_VALUE;
    }

    /**
     * Strips formulas from one row's cells and recolors those cells' backgrounds; a null row is
     * passed back as null.
     */
    private static JSONObject deleteFormula(JSONObject copyFrom, RptAreaConf areaConf) {
        if (Objects.isNull(copyFrom)) {
            return copyFrom;
        }
        JSONObject newCopyFrom = new JSONObject(copyFrom);
        // The fill area color is the fallback when no dynamic summary setting is configured.
        String color = AreaSettingEnum.FILL.getColor();
        if (Objects.nonNull(areaConf)) {
            color = areaConf.getBakColor();
        }
        String finalColor = color;
        newCopyFrom.forEach((key, value) -> {
            if (value instanceof JSONObject) {
                JSONObject valueJson = (JSONObject)value;
                // Only cells that had a formula are recolored, and only when their style is an
                // object; a style given as a name stays unchanged.
                if (Objects.nonNull(valueJson.get("formula"))) {
                    valueJson.remove("formula");
                    Object styleObject = valueJson.get("style");
                    if (styleObject instanceof JSONObject) {
                        valueJson.getJSONObject("style").put("backColor", finalColor);
                    }
                }
            }
        });
        return newCopyFrom;
    }

    /**
     * Lists the summed cells of one sheet as one-cell areas for drill-down, leaving out cells
     * inside any lock area. Only a statistics sheet with sum collection has cellSumDetail, so
     * other sheets yield an empty list.
     */
    public static List<String> getLinkedData(String recordJson, String sheetName, List<AreaSettingDto> lockAreas) {
        JSONObject recordObj = JSONObject.parseObject(recordJson);
        List<String> points = new ArrayList<>(16);
        List<String> inLockPoints = new ArrayList<>(16);
        // The record holds one entry per sheet key, as written by sumReport, so at most one entry
        // matches sheetName.
        recordObj.forEach((key, value) -> {
            if (sheetName.equals(key) && RptTypeEnum.STATISTICS.getType()
                    .equals(((JSONObject) value).getString("rpttype")) && CollectTypeEnum.SUM.getType()
                    .equals(((JSONObject) value).getString("collecttype"))) {
                JSONObject sumDetail = ((JSONObject) value).getJSONObject("cellSumDetail");
                sumDetail.forEach((dkey, dvalue) -> {
                    // Each "row:col" key becomes "row:col:1:1", an area of one row and one column.
                    String point = dkey + ":1:1";
                    SpreadSelector spreadSelector = new SpreadSelector(point);
                    points.add(point);
                    for (AreaSettingDto lockArea : lockAreas) {
                        // A cell inside several lock areas is added once per area; removeAll below
                        // drops every copy.
                        if (spreadSelector.checkIsInArea(lockArea.convert2Selector())) {
                            inLockPoints.add(point);
                        }
                    }
                });
            }
        });
        // points may only be non-empty here when the sheet matched and had summed cells.
        if (!inLockPoints.isEmpty() && !points.isEmpty()) {
            points.removeAll(inLockPoints);
        }
        return points;
    }

    /**
     * Maps each sheet key of the report's stored recordJson to its fill area, collect type and
     * report type. List and detail sheets give the expanded area; the total sum sheet gives the
     * template's area.
     */
    public static Map<String, Map<String, String>> getFillAreaBySum(DynamicObject sumReport) {
        Map<String, Map<String, String>> sheetMapArea = new HashMap<>(16);
        // The record is a JSON object keyed by sheet; each value is expected to be an object.
        JSONObject recordObj = JSONObject.parseObject(sumReport.getString("recordjson_tag"));
        for (Map.Entry<String, Object> entry : recordObj.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            Map<String, String> sheetMap = new HashMap<>(3);
            sheetMap.put("fillArea",((JSONObject)value).getString("fillArea"));
            sheetMap.put("collecttype", ((JSONObject)value).getString("collecttype"));
            sheetMap.put("rpttype", ((JSONObject)value).getString("rpttype"));
            sheetMapArea.put(key, sheetMap);
        }
        return sheetMapArea;
    }

    /**
     * 获取sheetName的描述
     */
    public static List<String> getSheetNamesDesc(List<String> sheetNames) {
        // An empty input skips the query entirely.
        if (sheetNames.isEmpty()) {
            return Collections.emptyList();
        }
        // Maps template number to description; no match at all gives an empty result.
        Map<String, String> maps = RPTTPLQUERYSERVICE.queryImportDataNameByNumber(sheetNames);
        if (maps.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> sheetNameDesc = Lists.newArrayListWithCapacity(maps.size());
        // The result keeps the input order and drops names that have no description, so it can be
        // shorter than the input.
        for (String sheetName : sheetNames) {
            if (StringUtils.isNotEmpty(maps.get(sheetName))) {
                sheetNameDesc.add(maps.get(sheetName));
            }
        }
        return sheetNameDesc;
    }

    /**
     * 工作表上锁
     */
    private static void lockAllSheet(JSONObject spreadJsonObject) {
        // A null workbook is ignored.
        if (Objects.isNull(spreadJsonObject)) {
            return;
        }
        JSONObject sheets = (JSONObject) spreadJsonObject.get("sheets");
        sheets.forEach((sheetKey, sheetValue) -> {
            JSONObject data = ((JSONObject)sheetValue).getJSONObject("data");
            JSONObject dataTable = data.getJSONObject("dataTable");
            dataTable.forEach((key, value) -> ((JSONObject)value).forEach((ikey, ivalue) -> {
                Object styleObj = ((JSONObject)ivalue).get("style");
                // Object styles get locked set to true in place; a missing or non-object style,
                // such as a style name string, is replaced by an object holding only the lock
                // flag.
                if (Objects.nonNull(styleObj) && styleObj instanceof JSONObject) {
                    ((JSONObject)styleObj).put("locked", true);
                } else {
                    ((JSONObject)ivalue).put("style", new JSONObject(MapInitHelper.ofMap("locked", true)));
                }
            }));
        });
    }

    /**
     * Rewrites every string formula in the row so its row references move from fromInsertRow to
     * toInsertIndex, keeping values and styles as they are; a null row is passed back as null.
     */
    public static JSONObject dealFormula(JSONObject copyFrom, int fromInsertRow, int toInsertIndex) {
        if (Objects.isNull(copyFrom)) {
            return copyFrom;
        }
        JSONObject newCopyFrom = new JSONObject(copyFrom);
        newCopyFrom.forEach((key, value) -> {
            if (value instanceof JSONObject) {
                JSONObject colData = (JSONObject)value;
                Object formulaObj = colData.get("formula");
                // Non-string formula values are left as they are.
                if (Objects.nonNull(formulaObj) && formulaObj instanceof String) {
                    String formula = colData.getString("formula");
                    String newFormula = ExcelRowFormulaUpdater.updateFormulaForRow(formula, fromInsertRow, toInsertIndex);
                    colData.put("formula", newFormula);
                }
            }
        });
        return newCopyFrom;
    }
}
