/*
 * Tracks border "check style" records for spreadsheet cells that verification rules flag during a
 * fill task, and decides which cells get a check color or have their border restored. Records are
 * BorderStyleRecordDto entries tagged ADD or DELETE and kept in per-sheet CacheObjInvoker caches
 * reached through the SheetManager. Each new record stores the cell's prior border, taken from the
 * spread JSON or copied from a record already on the cell. The two record methods append a
 * check-color entry to clearList unless a smaller-level record already marks the cell.
 * reductionHighlightCell marks a record DELETE when its rule passes and queues a restore or
 * another rule's color, while reloadBorderStyle writes stored borders back into the spread JSON.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.internal.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.enums.BorderTypeEnum;
import kd.sdk.sihc.soehrr.common.internal.DataTableManager;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.internal.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.internal.spread.Cell;
import kd.sdk.sihc.soehrr.common.internal.spread.CellStyle;
import kd.sdk.sihc.soehrr.common.model.RptAreaConf;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.application.report.ReportVerParam;
import kd.sihc.soehrr.business.application.report.ReportVerResult;
import kd.sihc.soehrr.common.dto.BorderStyleRecordDto;

import org.apache.commons.lang3.tuple.Pair;

public class FillTaskCheckStyleService extends HRBaseServiceHelper {

    private static final Log LOG = LogFactory.getLog(FillTaskCheckStyleService.class);

    public FillTaskCheckStyleService() {
        // Binds the base helper to the check-style entity, so generateEmptyDynamicObject and
        // loadDynamicObjectArray below build and load rows of that entity.
        super("soehrr_filltaskcheckstyle");
    }

    /**
     * 获取所有记录
     * @param spreadParam 参数
     * @return 返回的记录
     */
    public List<BorderStyleRecordDto> getAllBorderRecordInManager(SpreadModelParam spreadParam) {
        SheetManager sheetManager = spreadParam.getSheetManager();
        List<DataTableManager> dataTableManagers = sheetManager.getDataTableManagers();
        List<BorderStyleRecordDto> result = Lists.newArrayListWithExpectedSize(10);
        // Collects the records each data table manager's invoker returns from
        // getAllEnableByEntityId, across every data table of the sheet manager, into one flat
        // list; the list is empty when there are no managers.
        for (DataTableManager dataTableManager : dataTableManagers) {
            CacheObjInvoker invoker = dataTableManager.getInvoker();
            result.addAll(invoker.getAllEnableByEntityId("soehrr_filltaskcheckstyle"));
        }
        return result;
    }

    /**
     * 记录checkStyle并着色
     * @param reportVerParam 校验参数
     * @param spreadParam spread入参
     * @param fillTaskId 填报任务id
     * @param orderSheetNames sheet顺序
     * @param reportVerResult 校验后的结果，主要用来判断着色层级
     * @param clearList 需要清空的checkStyle
     */
    public void recordBorderStyleAndDrawTip(ReportVerParam reportVerParam, SpreadModelParam spreadParam, long fillTaskId,
                        List<String> orderSheetNames, ReportVerResult reportVerResult, List<Pair<RptAreaConf, List<List<Cell>>>> clearList) {
        int row = reportVerParam.getRow();
        int col = reportVerParam.getCol();
        String activeSheetName = reportVerParam.getSheetName();
        int valid = reportVerResult.isValid();
        // Fetched before recordBorderStyle runs, so the draw decision below compares only against
        // records that existed before this verification.
        List<BorderStyleRecordDto> hasBorderStyles = getByCoordinateInManager(spreadParam, activeSheetName, row, col);
        recordBorderStyle(spreadParam, fillTaskId, reportVerParam, reportVerResult);
        // 是否有其他规则标记的checkstyle
        boolean isDraw = true;
        for (BorderStyleRecordDto hasBorderStyle : hasBorderStyles) {
            // 其他规则标记的checkStyle，有高优规则的就直接延用它的checkStyle，不需要关注低级规则的checkStyle了
            if (valid > hasBorderStyle.getLevel() && hasBorderStyle.getOperate() != OperateEnum.DELETE) {
                isDraw = false;
                break;
            }
        }
        if (isDraw) {
            // 执行着色
            int siNo = getSiBySheetName(activeSheetName, orderSheetNames);
            RptAreaConf checkBo = RptAreaConf.getCheckBo(valid);
            checkBo.setSi(siNo);
            Pair<RptAreaConf, List<List<Cell>>> param = Pair.of(checkBo,
                    Collections.singletonList(Collections.singletonList(new Cell().setRowAndCol(row, col))));
            clearList.add(param);
        }
    }

    /**
     * 记录checkStyle，很复杂
     * 第一个要求，记录的时候如果勾稽规则未变，就不当新增处理
     * 第二个就是要新增的时候一定要查询当前数据源是否有规则标记了
     * @param spreadParam spread入参
     * @param fillTaskId 填报任务id
     * @param reportVerParam 校验参数
     * @param rptVerResult 校验结果
     */
    public void recordBorderStyle(SpreadModelParam spreadParam, Long fillTaskId,
                                     ReportVerParam reportVerParam, ReportVerResult rptVerResult) {
        LOG.info("FillTaskCheckStyleService.recordBorderStyle rptVerResult={}", rptVerResult);
        List<Map<String, String>> errors = rptVerResult.getErrors();
        String sheetName = reportVerParam.getSheetName();
        int row = reportVerParam.getRow();
        int col = reportVerParam.getCol();
        // 现在内存中的校验边框
        List<BorderStyleRecordDto> hasBorderStyles = getByCoordinateInManager(spreadParam, sheetName, row, col);
        JSONObject sheetTable = reportVerParam.getSheetTable();
        Map<String, Object> importStylesMap = reportVerParam.getImportStylesMap();
        List<BorderStyleRecordDto> errBorderRecords = Lists.newArrayListWithExpectedSize(errors.size());
        // One record is built per error, all for the same verified cell; each error must carry a
        // numeric error level and rptverruleid, or parsing throws.
        for (Map<String, String> error : errors) {
            String errorLevel = error.get(ReportVerResult.ERROR_LEVEL);
            long rptVerRuleId = Long.parseLong(error.get("rptverruleid"));
            DynamicObject borderStyle = generateEmptyDynamicObject();
            borderStyle.set("filltaskid", fillTaskId);
            borderStyle.set("sheetname", sheetName);
            borderStyle.set("row", row);
            borderStyle.set("col", col);
            if (HRCollUtil.isNotEmpty(hasBorderStyles)) {
                boolean isHas = false;
                for (BorderStyleRecordDto hasBorderStyle : hasBorderStyles) {
                    // 判断由当前规则标记的规则
                    long hasRptVerRuleId = hasBorderStyle.getRptVerRuleId();
                    int hasRow = hasBorderStyle.getRow();
                    int hasCol = hasBorderStyle.getCol();
                    // A match needs the same rule, the same level as the error, and a record not
                    // tagged DELETE; a deleted record or a changed level lets a fresh ADD record
                    // be built.
                    boolean isSameCell = hasRow == row && hasCol == col && hasBorderStyle.getOperate() != OperateEnum.DELETE && hasBorderStyle.getLevel() == Integer.parseInt(errorLevel);
                    if (hasRptVerRuleId == rptVerRuleId && isSameCell) {
                        isHas = true;
                        break;
                    }
                }
                // 已经存在不当新增，而是以触发点标记的事件为准
                if (isHas) {
                    continue;
                }
                // 触发点没有的，那么延用过往的
                BorderStyleRecordDto hasBorderStyle = hasBorderStyles.get(0);
                borderStyle.set("bordercolor", hasBorderStyle.getBorderColor());
                borderStyle.set("borderstyle", hasBorderStyle.getBorderStyle());
            } else {
                // With no record yet, the border comes from the sheet JSON, keyed by row then col
                // as strings; both keys must exist, because a missing row or cell object is
                // dereferenced directly.
                JSONObject rowObj = sheetTable.getJSONObject(String.valueOf(row));
                JSONObject cellObj = rowObj.getJSONObject(String.valueOf(col));
                Object styleObj = cellObj.get("style");
                setBorderStyle(styleObj, importStylesMap, borderStyle);
            }
            borderStyle.set("level", errorLevel);
            borderStyle.set("rptverruleid", rptVerRuleId);
            BorderStyleRecordDto styleRecordDto = new BorderStyleRecordDto();
            styleRecordDto.dyConvert2Dto(borderStyle);
            styleRecordDto.setOperate(OperateEnum.ADD);
            errBorderRecords.add(styleRecordDto);
        }
        // The whole list built here is handed to the sheet's invoker in one setCacheDtoList call,
        // after the loop; errors skipped as already recorded are not in it.
        spreadParam.getSheetManager().getInvokerByName(sheetName).setCacheDtoList(errBorderRecords);
    }

    private void setBorderStyle(Object styleObj, Map<String, Object> nameStyles, DynamicObject borderStyle) {
        // A null style leaves bordercolor and borderstyle unset on the record.
        if (Objects.nonNull(styleObj)) {
            JSONObject style = null;
            if (styleObj instanceof JSONObject) {
                style = (JSONObject) styleObj;
                String parentName = style.getString("parentName");
                // 有parentName时，取其对应的命名样式
                if (HRStringUtils.isNotEmpty(parentName)) {
                    style = (JSONObject) nameStyles.get(parentName);
                }
            } else if (styleObj instanceof String) {
                String styleStr = (String) styleObj;
                // 空值有可能是空字符串，直接跳过
                if (HRStringUtils.isEmpty(styleStr)) {
                    return;
                }
                // A string style is the name of a named style; a name missing from the map yields
                // null and the record keeps no border.
                style = (JSONObject) nameStyles.get(styleStr);
            }
            if (Objects.nonNull(style)) {
                JSONObject borderLeft = style.getJSONObject("borderLeft");
                JSONObject borderRight = style.getJSONObject("borderRight");
                JSONObject borderTop = style.getJSONObject("borderTop");
                JSONObject borderBottom = style.getJSONObject("borderBottom");
                // Sides are passed in top, right, bottom, left order and joined with commas, so
                // positions 0 to 3 in the stored strings match the indices setStyleAtt reads back
                // in reloadBorderStyle.
                String[] borderStyles = DataTableManager.getBorderStyle(borderTop, borderRight, borderBottom, borderLeft);
                String[] borderColors = DataTableManager.getColorStyle(borderTop, borderRight, borderBottom, borderLeft);
                borderStyle.set("bordercolor", String.join(",", borderColors));
                borderStyle.set("borderstyle", String.join(",", borderStyles));
            }
        }
    }

    /**
     * 根据校验错误记录checkStyle，并按需加入着色
     * @param spreadParam 入参
     * @param fillTaskId 填报任务id
     * @param error 校验错误信息
     * @param clearList 需要着色的checkStyle
     * @param orderSheetNames sheet顺序
     * @param spreadJsonObject spread的json数据
     */
    public void recordBorderStyleByError(SpreadModelParam spreadParam, long fillTaskId, Map<String, String> error,
                                         List<Pair<RptAreaConf, List<List<Cell>>>> clearList,
                                         List<String> orderSheetNames, JSONObject spreadJsonObject) {
        String cell = error.get("cell");
        // The cell value is "row:col"; for "5:3" the error is placed at row 5, col 3, and a value
        // without a colon throws on cellArr[1].
        String[] cellArr = cell.split(":");
        String errSheetNumber = error.get(ReportVerResult.ERROR_SHEET_NUMBER);
        // 拿到校验报错的具体位置
        ReportVerParam reportVerParam = new ReportVerParam(errSheetNumber, Integer.parseInt(cellArr[0]),
                Integer.parseInt(cellArr[1]), null);
        String errorLevel = error.get(ReportVerResult.ERROR_LEVEL);
        long rptVerRuleId = Long.parseLong(error.get("rptverruleid"));
        int errorRow = reportVerParam.getRow();
        int errorCol = reportVerParam.getCol();
        // 现在内存中的校验边框
        List<BorderStyleRecordDto> hasBorderStyles = getByCoordinateInManager(spreadParam, errSheetNumber, errorRow, errorCol);
        // Unlike recordBorderStyle, an error already recorded for the same rule, cell and level
        // makes the whole method return, so no record is added and no color is queued.
        for (BorderStyleRecordDto hasBorderStyle : hasBorderStyles) {
            boolean isSameCell = (hasBorderStyle.getRow() == errorRow) && (hasBorderStyle.getCol() == errorCol) &&
                    hasBorderStyle.getOperate() != OperateEnum.DELETE && hasBorderStyle.getLevel() == Integer.parseInt(errorLevel);
            // 规则已经存在，不做处理
            if (hasBorderStyle.getRptVerRuleId() == rptVerRuleId && isSameCell) {
                return;
            }
        }

        String sheetName = reportVerParam.getSheetName();
        int row = reportVerParam.getRow();
        int col = reportVerParam.getCol();
        // The border is read fresh from spreadJsonObject here, even when other records already
        // mark the cell.
        BorderStyleRecordDto styleRecordDto = genBorderCheckStyle(fillTaskId, sheetName, row, col, error, spreadJsonObject);
        spreadParam.getSheetManager().getInvokerByName(errSheetNumber).setCacheDto(styleRecordDto);
        // Writes the sheet manager's cache into the view after the single new record is added,
        // which recordBorderStyle does not do itself.
        spreadParam.getSheetManager().setSheetCache(spreadParam.getView());
        // 是否有其他规则标记的checkstyle
        boolean isDraw = true;
        for (BorderStyleRecordDto hasBorderStyle : hasBorderStyles) {
            // 其他规则标记的checkStyle，有高优规则的就直接延用它的checkStyle，不需要关注低级规则的checkStyle了
            if (Integer.parseInt(errorLevel) > hasBorderStyle.getLevel() && hasBorderStyle.getOperate() != OperateEnum.DELETE) {
                isDraw = false;
                break;
            }
        }
        if (isDraw) {
            // 执行着色
            int siNo = getSiBySheetName(errSheetNumber, orderSheetNames);
            RptAreaConf checkBo = RptAreaConf.getCheckBo(Integer.parseInt(errorLevel));
            checkBo.setSi(siNo);
            Pair<RptAreaConf, List<List<Cell>>> param = Pair.of(checkBo,
                    Collections.singletonList(Collections.singletonList(new Cell().setRowAndCol(row, col))));
            clearList.add(param);
        }
    }

    private BorderStyleRecordDto genBorderCheckStyle(long fillTaskId, String sheetName, int row, int col,
                                                     Map<String, String> error, JSONObject spreadJsonObject) {
        String errorLevel = error.get(ReportVerResult.ERROR_LEVEL);
        long rptVerRuleId = Long.parseLong(error.get("rptverruleid"));
        DynamicObject borderStyle = generateEmptyDynamicObject();
        borderStyle.set("filltaskid", fillTaskId);
        borderStyle.set("sheetname", sheetName);
        borderStyle.set("row", row);
        borderStyle.set("col", col);
        // The pair gives the sheet's data table on the left and its named-style array on the
        // right; nameStyleToStyle turns that array into the name-keyed map setBorderStyle uses.
        Pair<JSONObject, JSONArray> spreadJsonData = SpreadJsonHelper.getFromJsonDataTableByName(spreadJsonObject, sheetName);
        JSONObject sheetTable = spreadJsonData.getLeft();
        JSONArray nameStyles = spreadJsonData.getRight();
        Map<String, Object> importStylesMap = DataTableManager.nameStyleToStyle(nameStyles);
        // The row and col keys must both be present in the data table, since rowObj and cellObj
        // are used without a null check.
        JSONObject rowObj = sheetTable.getJSONObject(String.valueOf(row));
        JSONObject cellObj = rowObj.getJSONObject(String.valueOf(col));
        Object styleObj = cellObj.get("style");
        setBorderStyle(styleObj, importStylesMap, borderStyle);
        borderStyle.set("level", errorLevel);
        borderStyle.set("rptverruleid", rptVerRuleId);
        BorderStyleRecordDto styleRecordDto = new BorderStyleRecordDto();
        styleRecordDto.dyConvert2Dto(borderStyle);
        // The record is tagged ADD only; saving it is left to whoever handles the sheet cache.
        styleRecordDto.setOperate(OperateEnum.ADD);
        return styleRecordDto;
    }


    /**
     * 从manager获取指定坐标的值
     * @param spreadParam 入参
     * @param sheetName sheetName
     * @param row row
     * @param col col
     * @return 结果
     */
    public List<BorderStyleRecordDto> getByCoordinateInManager(SpreadModelParam spreadParam, String sheetName, int row, int col) {
        SheetManager sheetManager = spreadParam.getSheetManager();
        CacheObjInvoker invokerByName = sheetManager.getInvokerByName(sheetName);
        // All records of the entity from that sheet's invoker are filtered to the one cell;
        // callers still check getOperate themselves to ignore DELETE-tagged entries.
        List<BorderStyleRecordDto> recordDtos = invokerByName.getAllByEntityId("soehrr_filltaskcheckstyle");
        return recordDtos.stream().filter(record -> record.getCol() == col && record.getRow() == row).collect(Collectors.toList());
    }

    public DynamicObject[] queryByFillTaskId(Long fillTaskId){
        // Loads the persisted check-style rows of one fill task straight from the entity, not from
        // the in-memory caches.
        return loadDynamicObjectArray(new QFilter("filltaskid", "=", fillTaskId).toArray());
    }

    public DynamicObject[] queryWarnByFillTaskIds(List<Long> fillTaskIds){
        // Matches any of the given fill task ids and only rows whose level is stored as the string
        // "1".
        QFilter[] qFilters = {
                new QFilter("filltaskid", "in", fillTaskIds),
                new QFilter("level", "=", "1")
        };
        return loadDynamicObjectArray(qFilters);
    }


    /**
     * 判断高亮的单元格是否在其它校验规则下
     * @param hasBorderStyles 底色记录
     * @param bs 当前规则的checkStyle
     * @return 返回的数据
     */
    public List<BorderStyleRecordDto> isCheckByOtherRule(List<BorderStyleRecordDto> hasBorderStyles, BorderStyleRecordDto bs) {
        List<BorderStyleRecordDto> result = Lists.newArrayListWithExpectedSize(10);
        // Keeps records that are not deleted, belong to a different rule and sit on the same
        // sheet, row and col as bs. For bs of rule 7 at row 2 col 4, a live rule-9 record at row 2
        // col 4 is returned and a rule-7 record is not.
        for (BorderStyleRecordDto hasBorderStyle : hasBorderStyles) {
            // 已删除的不算
            if (hasBorderStyle.getOperate() == OperateEnum.DELETE) {
                continue;
            }
            // 既然是其他规则，那么不可能一样的
            if (hasBorderStyle.getRptVerRuleId() == bs.getRptVerRuleId()) {
                continue;
            }
            // sheetName必须相等
            if (!HRStringUtils.equals(hasBorderStyle.getSheetName(), bs.getSheetName())) {
                continue;
            }
            // 行存在，列存在
            if (bs.getRow() == hasBorderStyle.getRow() && bs.getCol() == hasBorderStyle.getCol()) {
                result.add(hasBorderStyle);
            }
        }
        return result;
    }

    /**
     * 校验通过后还原当前规则高亮的单元格
     * @param successList 校验通过的规则及其关联的单元格
     * @param bs 当前规则的checkStyle
     * @param orderSheetNames sheet顺序
     * @param clearList 需要重绘的单元格
     * @param hasBorderStyles 内存里面的所有borderStyles
     */
    public void reductionHighlightCell(List<Map<String, Object>> successList, BorderStyleRecordDto bs, List<String> orderSheetNames, List<Pair<RptAreaConf, List<List<Cell>>>> clearList, List<BorderStyleRecordDto> hasBorderStyles) {
        // relationpoints是一个map，key是sheetName，value是标出的单元格
        long bsRuleId = bs.getRptVerRuleId();
        int bsRow = bs.getRow();
        int bsCol = bs.getCol();
        String bsSheetName = bs.getSheetName();

        // Each success entry carries its rule id and relationpoints, a map from sheet name to
        // "row:col" strings of the cells that rule marked.
        for (Map<String, Object> successData : successList) {
            long rptVerRuleId = (Long) successData.get("rptverruleid");
            Map<String, List<String>> relationPoints = (Map<String, List<String>>) successData.get("relationpoints");
            for (Map.Entry<String, List<String>> pointEntry : relationPoints.entrySet()) {
                String sheetName = pointEntry.getKey();
                List<String> points = pointEntry.getValue();
                for (String point : points) {
                    String[] splitPoint = point.split(":");
                    int row = Integer.parseInt(splitPoint[0]);
                    int col = Integer.parseInt(splitPoint[1]);
                    // 剔除与当前checkStyle不相关的单元格
                    if (rptVerRuleId != bsRuleId || !HRStringUtils.equals(sheetName, bsSheetName)
                            || bsRow != row || bsCol != col) {
                        continue;
                    }
                    // 判断是否其他校验规则也在这个单元格高亮
                    List<BorderStyleRecordDto> otherRules = isCheckByOtherRule(hasBorderStyles, bs);
                    // Tagging DELETE makes later precedence checks and isCheckByOtherRule ignore
                    // this record.
                    bs.setOperate(OperateEnum.DELETE);
                    // 需要获取sheetName的位置
                    int siNo = getSiBySheetName(sheetName, orderSheetNames);
                    Cell clearCell = new Cell().setRowAndCol(row, col);
                    // With no other rule on the cell, the saved comma-joined border is split back
                    // into per-side arrays and queued under RptAreaConf.reload for this sheet
                    // index.
                    if (HRCollUtil.isEmpty(otherRules)) {
                        // 没有其他规则，直接还原原有边框样式
                        CellStyle cellStyle = new CellStyle();
                        cellStyle.setBorderStyles(bs.getBorderStyle().split(","));
                        cellStyle.setBorderColors(bs.getBorderColor().split(","));
                        clearCell.setCellStyle(cellStyle);
                        clearList.add(Pair.of(RptAreaConf.reload(siNo), Collections.singletonList(Lists.newArrayList(clearCell))));
                        break;
                    } else {
                        // If another rule of the same level still marks the cell, nothing is
                        // queued, because that rule shows the same check level.
                        List<BorderStyleRecordDto> sameLevels = otherRules.stream().filter(or -> or.getLevel() == bs.getLevel()).collect(Collectors.toList());
                        // 其他规则标注的checkStyle不为同样级别
                        if (HRCollUtil.isEmpty(sameLevels)) {
                            // Otherwise the other rule with the smallest level, the highest
                            // priority, is used: its level's check color is queued for the cell.
                            BorderStyleRecordDto topRule = null;
                            for (BorderStyleRecordDto otherRule : otherRules) {
                                if (otherRule.getLevel() != bs.getLevel()
                                        && (topRule == null || otherRule.getLevel() < topRule.getLevel())) {
                                    topRule = otherRule;
                                }
                            }
                            if (topRule != null) {
                                RptAreaConf checkBo = RptAreaConf.getCheckBo(topRule.getLevel());
                                checkBo.setSi(siNo);
                                clearList.add(Pair.of(checkBo, Collections.singletonList(Lists.newArrayList(clearCell))));
                            }
                        }
                    }
                    // Leaves the point loop after the matching point, so one sheet entry queues at
                    // most one action; other sheet entries and success entries are still scanned.
                    break;
                }
            }
        }

    }

    /**
     * 获取录入索引，eg:0 , 1 ,2 ...
     * @param sheetName 录入tab名称
     * @param orderSheetNames 录入tab顺序顺序
     * @return 返回录入索引 eg:0 , 1 ,2 ...
     */
    public int getSiBySheetName(String sheetName, List<String> orderSheetNames) {
        // Returns the first matching position; for ["A","B","C"] and "C" the result is 2.
        for (int index = 0; index < orderSheetNames.size(); index++) {
            if (HRStringUtils.equals(sheetName, orderSheetNames.get(index))) {
                return index;
            }
        }
        // A name not in the list, or an empty list, gives 0, the same index as the first sheet.
        return 0;
    }


    public void reloadBorderStyle(List<DynamicObject> warnStyleByFill, JSONObject spreadJsonObject) {
        // Each stored record's border is written back onto its cell in the spread JSON, looked up
        // by sheetname, then row and col as string keys.
        for (DynamicObject fillTaskStyle : warnStyleByFill) {
            String row = fillTaskStyle.getString("row");
            String col = fillTaskStyle.getString("col");
            String rptTplNumber = fillTaskStyle.getString("sheetname");
            String borderColors = fillTaskStyle.getString("bordercolor");
            String borderStyles = fillTaskStyle.getString("borderstyle");

            JSONObject dataTable = SpreadJsonHelper.getDataTable(spreadJsonObject, rptTplNumber);
            // A missing sheet, row or cell skips just this record, so records for cells no longer
            // in the JSON are ignored.
            if (Objects.isNull(dataTable)) {
                continue;
            }
            JSONObject cols = dataTable.getJSONObject(row);
            if (Objects.isNull(cols)) {
                continue;
            }
            JSONObject colObj = cols.getJSONObject(col);
            if (Objects.isNull(colObj)) {
                continue;
            }
            Object styleObj = colObj.get("style");
            // Only inline style objects are edited; a style given as a named-style string is left
            // as is, and so is every cell sharing that named style.
            if (Objects.isNull(styleObj) || (styleObj instanceof String)) {
                continue;
            }
            JSONObject style = (JSONObject) styleObj;
            JSONObject borderLeft = style.getJSONObject("borderLeft");
            JSONObject borderRight = style.getJSONObject("borderRight");
            JSONObject borderTop = style.getJSONObject("borderTop");
            JSONObject borderBottom = style.getJSONObject("borderBottom");
            // Indices 0 to 3 follow the top, right, bottom, left order in which setBorderStyle
            // joined the stored strings.
            setStyleAtt(borderTop, borderColors, borderStyles, 0);
            setStyleAtt(borderRight, borderColors, borderStyles, 1);
            setStyleAtt(borderBottom, borderColors, borderStyles, 2);
            setStyleAtt(borderLeft, borderColors, borderStyles, 3);
        }
    }

    private void setStyleAtt(JSONObject borderStyle, String borderColors, String borderStyles, int index) {
        // A side with no border object in the style is left absent rather than created.
        if (Objects.isNull(borderStyle)) {
            return;
        }
        // With colors "c0,c1,c2,c3" and index 2, the bottom side gets "c2"; the stored strings
        // need at least index + 1 entries, or the array read throws.
        String[] colors = borderColors.split(",");
        String[] borders = borderStyles.split(",");
        // Defaults apply only when a split yields no entries: this color and the EMPTY border
        // type's style number.
        String color = "#00000000";
        int border = BorderTypeEnum.EMPTY.getStyleNo();
        if (HRArrayUtils.isNotEmpty(colors)) {
            color = colors[index];
        }
        if (HRArrayUtils.isNotEmpty(borders)) {
            String borderType = borders[index];
            // The stored border type text is mapped through BorderTypeEnum to the numeric style
            // the spread JSON holds.
            border = BorderTypeEnum.getBorderTypeByType(borderType).getStyleNo();
        }
        // Writes color and style into the border object fetched from the cell's style.
        borderStyle.put("color", color);
        borderStyle.put("style", border);
    }
}
