/*
 * Writes quick-fill results into a fill task's spreadsheet JSON or into detail attachment files.
 * For statistics templates, fillDataNumToMixTable drops values cell by cell into the existing fill
 * area. For small detail templates it either restores the template sheet, or resizes the area to
 * the data by copying template styles and formulas, shifting later rows, spans and validation
 * ranges, and adjusting rowCount. Large detail data bypasses the sheet: fillDataToBigDetailTable
 * stores the fill area and writes the rows in file-sized chunks inside one transaction. The JSON
 * objects passed in are edited in place, and one shared instance is handed out by ins().
 */
package kd.sihc.soehrr.business.application.fastautofill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.extpoint.IAutoFillFormatDataService;
import kd.sdk.sihc.soehrr.business.internal.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.internal.spread.Point;
import kd.sdk.sihc.soehrr.common.internal.tools.ExcelUtils;
import kd.sdk.sihc.soehrr.common.model.RapidAccessDto;
import kd.sihc.soehrr.business.application.report.ReportApplicationService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.largedetail.LargeDetailRptService;
import kd.sihc.soehrr.business.domain.quickfill.FillByUserInputService;
import kd.sihc.soehrr.business.domain.report.ReportService;
import kd.sihc.soehrr.business.domain.rpttplvar.RptTplVarService;
import kd.sihc.soehrr.business.external.SystemParamExternalService;
import kd.sihc.soehrr.business.queryservice.ReportQueryService;
import kd.sihc.soehrr.common.entity.RptInfoByFillTask;
import kd.sihc.soehrr.common.utils.ExcelRowFormulaUpdater;
import kd.sihc.soehrr.common.utils.SoehrrExtServiceManager;

/**
 * 快速填报时自动填写数据的excel
 */
public class FastAutoFillWriteService {

    private static final Log LOG = LogFactory.getLog(FastAutoFillWriteService.class);
    /**
     * Helpers are created once per instance; since ins() hands out a single instance, every caller
     * shares them.
     */
    private ReportService reportService = new ReportService();

    private SystemParamExternalService systemParamService = new SystemParamExternalService();

    private LargeDetailRptService largeDetailRptService = new LargeDetailRptService();

    private FillByUserInputService fillByUserInputService = new FillByUserInputService();

    /**
     * Dispatches on the report type. It returns early, leaving user input untouched, when the
     * template fill area is empty or when a statistics report has no data. For every other
     * outcome, including types that are neither statistics nor detail, the fill task's saved user
     * input is deleted at the end.
     */
    public void fillDataNumToMixTable(final RptInfoByFillTask rptInfoByFillTask, final List<List<String>> fastFillData,
                                      final JSONObject fillTaskSpreadJsonObject, final List<SpreadSelector> notQuickFillAreas, final boolean hasRowCondition) {
        final String rptTplNumber = rptInfoByFillTask.getRptTplNumber();
        // The sheet is looked up by the template number, so the fill task spread must name its
        // sheet after the template number.
        final JSONObject fillTaskSheetData = SpreadJsonHelper.getSheetDataBySheetName(fillTaskSpreadJsonObject, rptTplNumber);
        final String rptTplFillArea = rptInfoByFillTask.getRptTplFillArea();
        final String reportFillArea = rptInfoByFillTask.getFillArea();
        if (HRStringUtils.isEmpty(rptTplFillArea)) {
            LOG.warn("FastAutoFillWriteService.fillDataNumToMixTable rptTplFillArea is null");
            return;
        }
        final String rptType = rptInfoByFillTask.getRptType();
        // Detail reports carry on with empty data; that case restores the template sheet further
        // down.
        if (HRCollUtil.isEmpty(fastFillData) && RptTypeEnum.STATISTICS.getType().equals(rptType)) {
            LOG.warn("FastAutoFillWriteService.fillDataToBigDetailTable fastFillData is null");
            return;
        }
        final long fillTaskId = rptInfoByFillTask.getFillTaskId();
        // Selector over the template's fill area; used directly for statistics data and as the
        // fallback area when detail data is empty.
        SpreadSelector fillSelector = new SpreadSelector(rptTplFillArea);
        if (RptTypeEnum.STATISTICS.getType().equals(rptType)) {
            parseAndSetColsData(rptTplNumber, fillTaskSheetData, fastFillData, fillSelector, notQuickFillAreas, hasRowCondition);
        } else if (RptTypeEnum.DETAIL.getType().equals(rptType)) {
            // Detail reports start from the area currently stored for the report, which may
            // already differ in height from the template area.
            SpreadSelector reportFillAreaSelector = new SpreadSelector(reportFillArea);
            final JSONObject rptTplSpreadJsonObject = SpreadJsonHelper.getSpreadJsonByUncompress(rptInfoByFillTask.getSpreadJson());
            final JSONObject rptTplSheetData = SpreadJsonHelper.getSheetDataBySheetName(rptTplSpreadJsonObject, rptTplNumber);
            // With no data, the sheet is replaced by the template copy, the stored area falls back
            // to the template area, and variable retrieval is rerun over all of the fill task's
            // sheets.
            if (HRCollUtil.isEmpty(fastFillData)) {
                reloadSmallDetailTabData(rptTplSpreadJsonObject, fillTaskSpreadJsonObject, rptTplNumber);
                reportFillAreaSelector = fillSelector;
                // 更新表达式变量
                DynamicObject fillTask = FillTaskService.ins().loadSingle(fillTaskId);
                DynamicObject[] reports = new ReportQueryService().queryReportByFillTask(fillTaskId);
                ReportApplicationService.variableRetrive(fillTask, reports, fillTaskSpreadJsonObject.getJSONObject("sheets"));
            } else {
                // Styles and data are copied against the old area height; only afterwards is the
                // selector resized to the number of data rows.
                copyFillAreaStyleAndData(rptTplSheetData, fillTaskSheetData, reportFillAreaSelector, fastFillData);
                // rowCount changes by the difference in area height. Example: rowCount 20, old
                // span 3 and 5 data rows give 20 + (5 - 3) = 22; with 1 data row the result is 18.
                final int fillOldSpanRow = reportFillAreaSelector.getSpanRow();
                reportFillAreaSelector.setSpanRow(fastFillData.size());
                if (fastFillData.size() > 0) {
                    final int rowCount = fillTaskSheetData.getIntValue("rowCount");
                    int newRowCount = rowCount + (reportFillAreaSelector.getSpanRow() - fillOldSpanRow);
                    LOG.info("small detail table rptTplNumber = {} , newRowCount = {}", rptTplNumber, newRowCount);
                    // A non-positive row count is rejected before it is written to the sheet.
                    if (newRowCount <= 0) {
                        throw new KDBizException("detail table newRowCount <= 0");
                    }
                    LOG.info("small detail table rptTplNumber = {} , newRowCount = {}", rptTplNumber, newRowCount);
                    fillTaskSheetData.put("rowCount", newRowCount);
                }
            }
            // Persists the resulting area for this fill task and template: the resized report
            // area, or the template area when the data was empty.
            reportService.updateFillAreaWhenFillTask(reportFillAreaSelector.getAreaPoint(), fillTaskId, rptTplNumber);
        }
        // 清空该填报任务的用户输入数据
        fillByUserInputService.delete(fillTaskId);
    }


    /**
     * Replaces the fill task's sheet with the template's sheet object, carrying over only the
     * sheet's index and selection flag. All other content of the old sheet, including earlier
     * fills, is discarded.
     */
    private void reloadSmallDetailTabData(final JSONObject rptTplSpreadJsonObject,
                                          final JSONObject fillTaskSpreadJsonObject, final String rptTplNumber) {
        final JSONObject rptTplSheets = rptTplSpreadJsonObject.getJSONObject("sheets");
        final JSONObject fillTaskSheets = fillTaskSpreadJsonObject.getJSONObject("sheets");
        final JSONObject fillTaskSheetData = fillTaskSheets.getJSONObject(rptTplNumber);
        final Integer fillTaskIndex = fillTaskSheetData.getInteger("index");
        final JSONObject rptTplSheetData = rptTplSheets.getJSONObject(rptTplNumber);
        rptTplSheetData.put("index", fillTaskIndex);
        rptTplSheetData.put("isSelected", fillTaskSheetData.get("isSelected"));
        fillTaskSheets.put(rptTplNumber, rptTplSheetData);
    }

    /**
     * 将格式复制到目标区域 并将值填入
     */
    private void copyFillAreaStyleAndData(final JSONObject sheetDataByRpt, final JSONObject sheetDataBySheetName,
                                          final SpreadSelector fillSelector, final List<List<String>> fillData) {


        JSONArray pendSpans = Objects.isNull(sheetDataBySheetName.getJSONArray("spans")) ? null : sheetDataBySheetName.getJSONArray("spans");
        // Spans below the old area are shifted before any rows move; see resetSpansWithFillArea
        // for the offset.
        resetSpansWithFillArea(pendSpans, fillSelector.getEndRow(), fillData.size(), fillSelector.getSpanRow());
        // The fill task sheet is the target; sheetDataByRpt supplies the template rows used for
        // formulas and for cloning added rows.
        final JSONObject sheetData = sheetDataBySheetName.getJSONObject("data");
        final JSONObject dataTables = sheetData.getJSONObject("dataTable");
        final JSONObject sheetDataRtp = sheetDataByRpt.getJSONObject("data");
        final JSONObject dataTablesRpt = sheetDataRtp.getJSONObject("dataTable");
        int startRow = fillSelector.getStartRow();
        int endRow = fillSelector.getEndRow();
        int startCol = fillSelector.getStartCol();
        int spanCol = fillSelector.getSpanCol();
        int dataCount = 0;
        int insertRowSize = fillData.size();
        LOG.info("copyFillAreaStyleAndData startRow:{} startCol:{} endRow:{} spanCol:{}", startRow, startCol, endRow, spanCol);
        // stdRow is the template start row; it is prepared once and deep-copied for every row past
        // the old area end.
        JSONObject stdRow = null;
        List<JSONObject> stdRowList = new ArrayList<>(10);
        //小明细展开 存放填报区域之后的行数据
        for (int row = endRow + 1; row < dataTables.size(); row++) {
            // Rows are read by key from endRow + 1 up to the table's entry count, so keys are
            // expected to run consecutively from 0; a missing key adds null.
            stdRowList.add(dataTables.getJSONObject(String.valueOf(row)));
        }
        // Maps each column to the template start row's formula. It is filled when the loop reaches
        // startRow and is used for every later row.
        Map<Integer, String> formulaDict = Maps.newHashMapWithExpectedSize(16);
        // dataCount walks the data rows in step with the sheet rows. Rows up to endRow reuse the
        // target's own row objects, and rows beyond it are new clones.
        for (int row = startRow; row < startRow + insertRowSize; row++, dataCount++) {
            //如果是都是填充行采用参考行
            if (row >= endRow + 1) {
                //第一次克隆
                if (stdRow == null) {
                    // Variable placeholders are stripped from the template row object itself, so
                    // the template sheet passed in is changed too.
                    stdRow = dataTablesRpt.getJSONObject(String.valueOf(startRow));
                    for (int col = startCol; col < startCol + spanCol; ++col) {
                        final JSONObject colData = stdRow.getJSONObject(String.valueOf(col));
                        String spreadColVal = colData.getString("value");
                        if (HRStringUtils.isNotEmpty(spreadColVal) && RptTplVarService.getInstance().isMatchVar(spreadColVal)) {
                            colData.remove("value");
                        }
                    }
                }
                // Each added row gets its own deep copy, so later cell writes touch only that row.
                JSONObject cloneStdRow = (JSONObject) HRObjectUtils.cloneByStream(stdRow);
                dataTables.put(String.valueOf(row), cloneStdRow);
            } else if (row == startRow) {
                // 第1行的数据
                final JSONObject startRowData = dataTablesRpt.getJSONObject(String.valueOf(startRow));
                // 把公式从第1行都拷贝下来
                for (int col = startCol; col < startCol + spanCol; ++col) {
                    final JSONObject colData = startRowData.getJSONObject(String.valueOf(col));
                    String formula = colData.getString("formula");
                    if (!HRStringUtils.isEmpty(formula)) {
                        formulaDict.put(col, formula);
                    }
                }
            }
            // Only the area's columns are written; cells outside the area keep what the cloned or
            // existing row had.
            JSONObject rowVal = dataTables.getJSONObject(String.valueOf(row));
            if (rowVal != null) {
                List<String> cols = fillData.get(dataCount);
                int colIndex = 0;
                //只取填报框列范围内的列格式粘贴到行格式中
                for (int col = startCol; col < startCol + spanCol; ++col, colIndex++) {
                    JSONObject colData = rowVal.getJSONObject(String.valueOf(col));
                    // A missing cell is skipped; the remaining cells, validations and the saved rows
                    // below are still processed.
                    if (HRMapUtils.isEmpty(colData)) {
                        LOG.warn("FastAutoFillWriteService.copyFillAreaStyleAndData cell is null row is {} col is {}", row, col);
                        continue;
                    }
                    String formula = formulaDict.get(col);
                    // Below the first row, a column with a template formula gets that formula with
                    // its row references moved from startRow to the current row, and no data
                    // value. On the first row the data value is written instead.
                    if (HRStringUtils.isNotEmpty(formula) && row > startRow) {
                        // 更新公式值的行号
                        String newFormula = ExcelRowFormulaUpdater.updateFormulaForRow(formula, startRow, row);
                        colData.put("formula", newFormula);
                    } else {
                        String spreadColVal = colData.getString("value");
                        //变量单元格置空，非变量单元格补充快速填报返回的数据
                        if (HRStringUtils.isNotEmpty(spreadColVal) && RptTplVarService.getInstance().isMatchVar(spreadColVal)) {
                            colData.remove("value");
                        } else if (colIndex < cols.size()) {
                            String cellValue = cols.get(colIndex);
                            if (HRStringUtils.isEmpty(cellValue)) {
                                colData.remove("value");
                            } else {
                                largeDetailRptService.putCellValue(colData, "value", cellValue);
                            }
                        }
                    }
                }
            }
        }
        JSONArray validations = sheetDataBySheetName.getJSONArray("validations");
        // 扩充验证规则的格式
        extendValidationRanges(validations, insertRowSize, fillSelector);

        // 删除填充区域之后的旧行，再把原填报区域之后的行接到新的填充区域之后
        int endRowNum = startRow + insertRowSize - 1;
        // Keys must parse as integers. Example: with area rows 5 to 7 and 10 data rows, endRowNum
        // is 14, keys above 14 are dropped and the saved rows from 8 onward are re-keyed from 15.
        // With 2 data rows, endRowNum is 6, row 7 is dropped and the saved rows shift up to start
        // at 7.
        dataTables.entrySet().removeIf(entry -> Integer.parseInt(entry.getKey()) > endRowNum);
        for (int row = 0; row < stdRowList.size(); ++row) {
            dataTables.put(String.valueOf(endRowNum + row + 1), stdRowList.get(row));
        }
    }

    /**
     * Rewrites validation ranges for a fill area whose height changes to insertRowSize. Nothing
     * happens when there are no validations or the height is unchanged. Each rule's ranges are
     * recomputed, but only rules whose new ranges fall inside the resized area are updated, along
     * with the rowCount of every range in their condition, which must be present.
     */
    public void extendValidationRanges(JSONArray validations, int insertRowSize, SpreadSelector fillSelector) {
        if (HRCollUtil.isEmpty(validations)) {
            return;
        }
        if (insertRowSize == fillSelector.getSpanRow()) {
            LOG.info("FastAutoFillWriteService.extendValidationRanges insertRowSize==fillSelector,{}", insertRowSize);
            return;
        }
        // 新的填报区间
        SpreadSelector newFillSelector = new SpreadSelector(fillSelector.getAreaPointStr());
        newFillSelector.setSpanRow(insertRowSize);
        for (Object validation : validations) {
            JSONObject validJson = (JSONObject) validation;

            String ranges = validJson.getString("ranges");
            String calRanges = calculateNewValidation(ranges, insertRowSize);

            if (isInFillSelector(calRanges, newFillSelector)) {
                validJson.put("ranges", calRanges);

                JSONArray cdRanges = ((JSONObject) validation).getJSONObject("condition").getJSONArray("ranges");
                for (Object cdRange : cdRanges) {
                    JSONObject conditionRange = (JSONObject) cdRange;
                    conditionRange.put("rowCount", insertRowSize);
                }
            }
        }
    }

    /**
     * Returns true as soon as one comma-separated range lies in the area according to
     * checkIsInArea. Every part must contain a colon, which the output of calculateNewValidation
     * always does.
     */
    private boolean isInFillSelector(String calRanges, SpreadSelector fillSelector) {
        String[] split = calRanges.split(", ");
        for (String xyPos : split) {
            String[] xyRanges = xyPos.split(":");
            Point start = ExcelUtils.pos2Point(xyRanges[0]);
            Point end = ExcelUtils.pos2Point(xyRanges[1]);
            SpreadSelector dropDownPos = new SpreadSelector(start.y, start.x, end.y, end.x);
            if (dropDownPos.checkIsInArea(fillSelector)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stretches validation ranges so that the end point's y becomes insertRowSize, while the start
     * point and the x values stay. A single range keeps its start and its end's x. A
     * comma-separated list is handled part by part and rejoined with ", ". A bare cell becomes a
     * range from itself to the same x at y insertRowSize.
     */
    public String calculateNewValidation(String ranges, int insertRowSize) {

        if (ranges.contains(":") && !ranges.contains(", ")) {
            String[] xyRanges = ranges.split(":");
            Point start = ExcelUtils.pos2Point(xyRanges[0]);
            Point end = ExcelUtils.pos2Point(xyRanges[1]);
            String endPos = ExcelUtils.xy2Pos(end.x, insertRowSize);
            String startPos = ExcelUtils.xy2Pos(start.x, start.y);
            return startPos + ":" + endPos;
        } else if (ranges.contains(", ")) {
            String[] splitByComma = ranges.split(", ");
            StringBuilder newRanges = new StringBuilder();
            LOG.info("FastAutoFillWriteService.calculateNewValidation.newRanges = {}", newRanges);
            for (String pos : splitByComma) {
                if (pos.contains(":")) {
                    String[] xyRanges = pos.split(":");
                    // A part whose two ends share the same y is split, and each end is stretched
                    // as a bare cell, so that part yields two ranges. Example with insertRowSize
                    // 10: both end columns become their own ranges ending at y 10.
                    if (ExcelUtils.pos2Point(xyRanges[0]).y == ExcelUtils.pos2Point(xyRanges[1]).y) {
                        String newPos = calculateNewValidation(xyRanges[0], insertRowSize);
                        newRanges.append(newPos).append(", ");
                        newPos = calculateNewValidation(xyRanges[1], insertRowSize);
                        newRanges.append(newPos).append(", ");
                    } else {
                        String newPos = calculateNewValidation(pos, insertRowSize);
                        newRanges.append(newPos).append(", ");
                    }
                } else {
                    String newPos = calculateNewValidation(pos, insertRowSize);
                    newRanges.append(newPos).append(", ");
                }
            }
            LOG.info("FastAutoFillWriteService.calculateNewValidation.newRanges after = {}", newRanges);
            String newRangesStr = newRanges.toString();
            // Removes the trailing separator; an empty list yields an empty string.
            if (newRangesStr.length() > 2) {
                newRangesStr = newRangesStr.substring(0, newRangesStr.lastIndexOf(", "));
            }
            return newRangesStr;
        } else {
            Point point = ExcelUtils.pos2Point(ranges);
            String endPos = ExcelUtils.xy2Pos(point.x, insertRowSize);
            String startPos = ExcelUtils.xy2Pos(point.x, point.y);
            return startPos + ":" + endPos;
        }


    }

    /**
     * 填报区域下方的合并单元格随其下方的行移动
     */
    private void resetSpansWithFillArea(JSONArray pendSpans, int endRow, int fillDataSize, int oldSpanRow) {
        if (pendSpans == null) {
            return;
        }
        for (Object o : pendSpans) {
            JSONObject span = (JSONObject) o;
            // The offset is fillDataSize - oldSpanRow, as for the rows below. Example: endRow 7, a
            // 3-row area and 10 rows move a span at row 9 to row 16; 1 row moves it up to row 7.
            // Spans on or above endRow stay, and with no data nothing moves.
            if (span.getInteger("row") > endRow && fillDataSize > 0) {
                span.put("row", span.getInteger("row") + fillDataSize - oldSpanRow);
            }
        }
    }

    /**
     * 大明细获取的数据填充到大明细的填报区域
     */
    public void fillDataToBigDetailTable(String rptTplNumber,
                                         List<List<String>> fillDataList, final RptInfoByFillTask rptInfoByFillTask , RapidAccessDto rapidAccessDto) {
        // A null list is treated as empty, so only the fill area is stored.
        if (null == fillDataList) {
            fillDataList = Lists.newArrayListWithExpectedSize(10);
        }
        final String fillAreaStr = rptInfoByFillTask.getRptTplFillArea();
        if (HRStringUtils.isEmpty(fillAreaStr)) {
            LOG.warn("FastAutoFillWriteService.fillDataToBigDetailTable rptTplFillArea is null");
            return;
        }
        final SpreadSelector rptTplFillSelector = new SpreadSelector(fillAreaStr);
        // The area only grows. A template span of 50 rows stays 50 with 30 data rows and becomes
        // 80 with 80 data rows.
        if (fillDataList.size() > rptTplFillSelector.getSpanRow()) {
            rptTplFillSelector.setSpanRow(fillDataList.size());
        }
        // Everything below runs in one required transaction. Any Throwable marks it for rollback
        // and is rethrown, so the database work done so far is rolled back together.
        try (TXHandle txHandle = TX.required()) {
            try {
                final long fillTaskId = rptInfoByFillTask.getFillTaskId();
                // The area is saved before the empty check, so an empty list still commits the
                // area.
                ReportService.ins().updateFillAreaWhenFillTask(rptTplFillSelector.getAreaPoint(), fillTaskId, rptTplNumber);

                if (HRCollUtil.isEmpty(fillDataList)) {
                    LOG.warn("FastAutoFillWriteService.fillDataToBigDetailTable fillDataList is null");
                    return;
                }
                final Integer fileMaxNum = systemParamService.getFilemaxnum(); //获取系统参数 单文件最大写入行数
                // Rows are split into files of at most fileMaxNum rows. Example: 25 rows with a
                // maximum of 10 give slices 0-9 and 10-19, then a remainder of 5 rows, 20-24.
                if (fileMaxNum >= fillDataList.size()) { //如果读取的数据小于等于单文件最大行数 把数据存入一个转存附件
                    largeDetailFile(fillDataList, rptTplNumber, fillTaskId, rapidAccessDto);
                } else {
                    final int fileLineCount = fillDataList.size(); //文件的总行数
                    final int forEachTime = fileLineCount / fileMaxNum; //把数据按最大行数分段处理 这里计算循环次数
                    final int lastTimeLines = fileLineCount % fileMaxNum; //除不尽时余下的行数
                    for (int i = 0; i < forEachTime; i++) {  //按转存附件最大行数分段取出数据list 分别存为附件
                        // subList slices are views on fillDataList, not copies.
                        List<List<String>> splitFillDataList = fillDataList.subList(i * fileMaxNum, fileMaxNum * (i + 1));
                        largeDetailFile(splitFillDataList, rptTplNumber, fillTaskId, rapidAccessDto);
                    }
                    if (lastTimeLines > 0) { //除不尽的按剩余行数取数据存储
                        List<List<String>> splitFillDataList = fillDataList.subList(forEachTime * fileMaxNum, forEachTime * fileMaxNum + lastTimeLines);
                        largeDetailFile(splitFillDataList, rptTplNumber, fillTaskId, rapidAccessDto);
                    }
                    // The area is written a second time on the split path, with the same values as
                    // the earlier call.
                    reportService.updateFillAreaWhenFillTask(rptTplFillSelector.getAreaPoint(), fillTaskId, rptTplNumber);
                }
            } catch (Throwable th) {
                txHandle.markRollback();
                throw th;
            }
        }

    }

    /**
     * 大明细数据生成excel转存附件
     */
    private void largeDetailFile(List<List<String>> fillDataList,
                                 String rptTplNumber,
                                 long fillTaskId,
                                 RapidAccessDto rapidAccessDto) {

        Map<String, List<String[]>> writeParams = Maps.newHashMapWithExpectedSize(fillDataList.size());
        List<String[]> writeStrData = Lists.newArrayListWithExpectedSize(fillDataList.size());
        // 扩展点：格式化大明细数据
        IAutoFillFormatDataService fillFormatDataService = SoehrrExtServiceManager.getAutoFillFormatData(rapidAccessDto.getDataSource());
        // An extension registered for the data source may format the rows. The array conversion
        // below reads fillDataList after that call, so its changes are what get written.
        if (Objects.nonNull(fillFormatDataService)) {
            fillFormatDataService.bigDetailAutoFillFormatData(fillDataList, rapidAccessDto);
        }
        // The list goes into the map before it is filled; the map holds the same list object, so
        // the rows added below are saved.
        writeParams.put(rptTplNumber, writeStrData);
        for (int index = 0; index < fillDataList.size(); index++) {
            List<String> cols = fillDataList.get(index);
            String[] newCols = cols.toArray(new String[0]);
            writeStrData.add(index, newCols);
        }
        // Each call saves the given rows for the fill task, keyed by the template number.
        largeDetailRptService.saveDetFileForParseExcel(fillTaskId, writeParams, "soehrr_detailfilltask", true);
    }


    /**
     * Writes statistics data row by row into the existing area without adding rows. Only
     * min(spanRow, data rows) rows are processed: a 5-row area with 3 data rows fills rows
     * startRow to startRow + 2, and with 8 data rows the last 3 are ignored. firstFillRow is
     * passed through each setColsData call so that the reuse of data row 0 stops once something is
     * written.
     */
    private void parseAndSetColsData(final String rptTplNumber, final JSONObject sheetDataBySheetName,
                                     final List<List<String>> fillData, final SpreadSelector fillSelector, final List<SpreadSelector> notQuickFillAreas,
                                     final boolean hasRowCondition) {
        final JSONObject sheetData = sheetDataBySheetName.getJSONObject("data");
        final JSONObject dataTables = sheetData.getJSONObject("dataTable");
        final int startRow = fillSelector.getStartRow();
        final int spanRow = fillSelector.getSpanRow();
        final int startCol = fillSelector.getStartCol();
        int firstFillRow = -1;
        LOG.info("parseAndSetColsData rptTplNumber: {} spanRow:{}  fillDataSize:{}", rptTplNumber, spanRow, fillData.size());
        // 避免填报区域行数小于传入数据行数时下标越界
        int effectiveRowCount = Math.min(spanRow, fillData.size());
        for (int row = startRow; row < effectiveRowCount + startRow; ++row) {
            firstFillRow = setColsData(rptTplNumber, fillData, dataTables, startRow, row, startCol, notQuickFillAreas, hasRowCondition, firstFillRow);
        }
    }

    /**
     * Fills one sheet row and returns the updated firstFillRow, where -1 means nothing has been
     * written yet. Without a row condition, every row up to the first one that gets a value uses
     * data row 0, and after that each row uses its own offset. Example: startRow 4 and row 4 fully
     * blocked; row 5 writes from data row 0, and row 6 then reads data row 2.
     */
    private int setColsData(final String rptTplNumber, List<List<String>> fillData, final JSONObject dataTables, final int startRow, final int row,
                            final int startCol, final List<SpreadSelector> notQuickFillAreas, final boolean hasRowCondition, int firstFillRow) {
        List<String> cols = fillData.get(row - startRow);
        if (!hasRowCondition && firstFillRow == -1) {
            LOG.info("setColsData hasRowCondition false");
            cols = fillData.get(0);
        }
        JSONObject rowVal = dataTables.getJSONObject(String.valueOf(row));
        // A missing sheet row stops the fill with a business exception.
        if (Objects.isNull(rowVal)) {
            LOG.error("setColsData rowVal is null");
            throw new KDBizException("setColsData rowVal is null");
        }
        //只取填报框列范围内的填入值
        int colIndex = 0;
        // The columns follow the length of the data row, not the width of the area.
        for (int col = startCol; col < startCol + cols.size(); ++col, ++colIndex) {
            JSONObject colData = rowVal.getJSONObject(String.valueOf(col));
            // 单元格为空时跳过
            if (HRMapUtils.isEmpty(colData)) {
                continue;
            }
            String cellValue = cols.get(colIndex);
            // Empty values are skipped, so existing cell content stays; unlike the detail path,
            // nothing is cleared.
            if (!HRStringUtils.isEmpty(cellValue)) {
                // Each cell is tested as a 1x1 area against the areas excluded from quick fill,
                // and any intersection skips it.
                String areaPointStr = row + ":" + col + ":1:1";
                SpreadSelector spreadSelector = new SpreadSelector(areaPointStr);
                // 无相交区域判断
                boolean shouldFill = true;
                if (!CollectionUtils.isEmpty(notQuickFillAreas)) {
                    for (SpreadSelector selector : notQuickFillAreas) {
                        boolean intersectArea = spreadSelector.checkIsIntersectArea(selector);
                        if (intersectArea)  {
                            shouldFill = false;
                            break;
                        }
                    }
                }
                if (!shouldFill)  {
                    LOG.info("setColsData should not fill areaPointStr:{}", areaPointStr);
                    continue;
                }
                // Only a written cell ends the reuse of data row 0; blocked or empty cells do not.
                if (!hasRowCondition && firstFillRow == -1) {
                    LOG.info("setColsData firstFillRow:{}", row);
                    firstFillRow = row;
                }
                largeDetailRptService.putCellValue(colData, "value", cellValue);
            }
        }
        return firstFillRow;
    }

    /**
     * Private, so instances come only from ins().
     */
    private FastAutoFillWriteService() {
    }

    /**
     * Holder class: the instance is built when ins() first touches it, and class initialization
     * makes that creation happen once, even across threads.
     */
    private static class Instance {
        private static final FastAutoFillWriteService INSTANCE = new FastAutoFillWriteService();

        private Instance() {
        }
    }

    public static FastAutoFillWriteService ins() {
        return FastAutoFillWriteService.Instance.INSTANCE;
    }
}
