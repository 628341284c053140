/*
 * Checks spreadsheet report data against verification rules written as "left comparator right",
 * where each operand refers to cells as sheet!row:col. checkTask unzips a fill task's stored
 * spreadsheet JSON and runs every rule over all sheets. It then appends any results from an
 * optional extension validator. checkCell runs, for each edited cell, only the rules whose
 * expression refers to that cell, and it passes in border-style records. Both paths build a
 * sheet-name-to-data-table map and a rule-id index, then call checkByDto. checkByDto puts cell
 * values into each expression, evaluates it, and sorts each rule into an error map or a success
 * map.
 */
package kd.sihc.soehrr.business.application.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.sihc.soehrr.business.extpoint.IDataValidateService;
import kd.sdk.sihc.soehrr.business.internal.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.internal.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.internal.tools.ExcelUtils;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskCheckStyleService;
import kd.sihc.soehrr.common.check.ExpressionEvaluator;
import kd.sihc.soehrr.common.check.ExpressionSplitor;
import kd.sihc.soehrr.common.dto.BorderStyleRecordDto;
import kd.sihc.soehrr.common.dto.RepValidatorDto;
import kd.sihc.soehrr.common.utils.SoehrrExtServiceManager;

public class ReportVerApplicationService {

    /**
     * One instance is shared by every call; only checkCell uses it, to load border-style records.
     */
    private static final FillTaskCheckStyleService fillTaskCheckStyleService = new FillTaskCheckStyleService();
    private static final Log LOG = LogFactory.getLog(ReportVerApplicationService.class);


    public static ReportVerResult checkTask(DynamicObject fillTask, SpreadModelParam spreadParam) {
        List<RepValidatorDto> allSheetsVerRules = spreadParam.getSheetManager().getAllSheetRuleByEntity("soehrr_rpttplverrule");
        // Collectors.toMap throws IllegalStateException if two rules share an id, so rule ids must
        // be unique.
        Map<Long, RepValidatorDto> verRuleIdMapDto = allSheetsVerRules.stream().collect(Collectors.toMap(ver -> ver.getId(), ver -> ver));
        String compressSpreadJson = fillTask.getString("trepcontent_tag");
        String uncompressJson = GzipTools.uncompressJson(compressSpreadJson);
        // Feature.OrderedField keeps the parsed JSON keys in their stored order.
        JSONObject spreadJsonObject = JSON.parseObject(uncompressJson, Feature.OrderedField);
        Map<String, JSONObject> datatableMap = SpreadJsonHelper.sheetNameMapDataTable(spreadJsonObject);
        // Passing an empty style list means no style exemption applies here, so any rule that
        // touches an empty or non-numeric cell passes.
        ReportVerResult result = checkByDto(datatableMap, allSheetsVerRules, verRuleIdMapDto, Collections.emptyList());
        IDataValidateService service = SoehrrExtServiceManager.getDataValidateService();
        // The extension validator is optional; its time is logged and its maps are appended after
        // the rule errors in the same list.
        if (!HRObjectUtils.isEmpty(service)) {
            long now = System.currentTimeMillis();
            List<Map<String, String>> validateResult = service.validate(fillTask);
            LOG.info("DataValidateExtService use {} ms", System.currentTimeMillis() - now);
            if (!HRObjectUtils.isEmpty(validateResult)) {
                result.getErrors().addAll(validateResult);
            }
        }
        return result;
    }

    /**
     * Returns one result per parameter, in input order, and each result carries its parameter as
     * inputParam.
     */
    public static List<ReportVerResult> checkCell(List<ReportVerParam> params, SpreadModelParam spreadParam, JSONObject spreadJsonObject) {
        List<ReportVerResult> results = Lists.newArrayListWithExpectedSize(10);
        List<RepValidatorDto> allSheetsVerRules = spreadParam.getSheetManager().getAllSheetRuleByEntity("soehrr_rpttplverrule");
        Map<Long, RepValidatorDto> verRuleIdMapDto = allSheetsVerRules.stream().collect(Collectors.toMap(ver -> ver.getId(), ver -> ver));
        Map<String, JSONObject> datatableMap = SpreadJsonHelper.sheetNameMapDataTable(spreadJsonObject);
        for (ReportVerParam param : params) {
            ReportVerResult result = new ReportVerResult();
            // For example, sheet "S1", row 3, column 5 gives "S1!3:5", the same notation that rule
            // expressions use and that exactNum parses.
            StringBuilder builder = new StringBuilder(param.getSheetName());
            builder.append("!").append(param.getRow()).append(":").append(param.getCol());
            List<RepValidatorDto> needRules = Lists.newArrayListWithExpectedSize(10);
            for (RepValidatorDto verRuleDto : allSheetsVerRules) {
                if (ExpressionEvaluator.matchOfExpression(verRuleDto.getExpression(), builder.toString())) {
                    needRules.add(verRuleDto);
                }
            }
            // With no matching rule, errors and success stay null, so isValid on this result
            // returns 2.
            if (needRules.isEmpty()) {
                result.setInputParam(param);
                results.add(result);
                continue;
            }
            // This sits inside the loop, so the records are loaded again for every parameter that
            // has matching rules.
            List<BorderStyleRecordDto> borderStyleRecords = fillTaskCheckStyleService.getAllBorderRecordInManager(spreadParam);
            ReportVerResult check = checkByDto(datatableMap, needRules, verRuleIdMapDto, borderStyleRecords);
            check.setInputParam(param);
            results.add(check);
        }
        return results;
    }

    /**
     * Evaluates each rule in turn, first removing all spaces from its expression. If anything in
     * the try block throws, the error is logged and the rule counts as passed.
     */
    private static ReportVerResult checkByDto(Map<String, JSONObject> datatableMap, List<RepValidatorDto> needRules, Map<Long, RepValidatorDto> verRuleIdMapDto, List<BorderStyleRecordDto> borderStyleRecords) {
        ReportVerResult result = new ReportVerResult();
        List<Map<String, String>> errorList = Lists.newArrayListWithExpectedSize(10);
        List<Map<String, Object>> successList = Lists.newArrayListWithExpectedSize(10);
        needRules.forEach(needRule -> {
            boolean evalResult = true;
            String comparator = needRule.getComparator();
            String expression = needRule.getExpression().replace(" ", "");
            try {
                List<BorderStyleRecordDto> cellBorderStyles = borderStyleRecords.stream()
                        .filter(record -> record.getOperate() != OperateEnum.DELETE && record.getRptVerRuleId() == needRule.getId()).collect(Collectors.toList());
                List<String> verUnits = ExpressionSplitor.splitItem(expression);
                Map<String, Object> values = exactNum(datatableMap, verUnits);
                boolean needVer = true;
                String afterReplaceExpression = expression;
                // Cells are visited in HashMap order, and the loop stops at the first missing or
                // non-numeric value.
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    String item = entry.getKey();
                    Object cellValue = values.get(item);
                    if (!HRObjectUtils.isEmpty(cellValue) && cellValue instanceof Number) {
                        String cellValStr = cellValue.toString();
                        double cellDouble = Double.parseDouble(cellValStr);
                        // A negative value is wrapped, so -5 becomes "(0-5)"; then "S1!1:1-S1!1:2"
                        // with values 3 and -5 reads "3-(0-5)" and not "3--5".
                        if (cellDouble < 0) {
                            cellValStr = "(0" + cellValStr + ")";
                        }
                        afterReplaceExpression = ExpressionEvaluator.replaceAllForExpression(afterReplaceExpression, item, cellValStr);
                    } else {
                        // An empty or non-numeric cell ends value checking for the rule;
                        // needVer=false makes the rule pass whether or not style records exist.
                        needVer = false;
                        //存在批注或底色时，不作校验直接通过
                        if (HRCollUtil.isNotEmpty(cellBorderStyles)) {
                            afterReplaceExpression = ExpressionEvaluator.replaceAllForExpression(afterReplaceExpression, item, "");
                        }
                        break;
                    }
                }
                if (HRCollUtil.isNotEmpty(cellBorderStyles) || needVer) {
                    // The comparator is used as a regex split. With values 2, 3 and 5,
                    // "S1!1:1+S1!1:2=S1!1:3" becomes "2+3=5", which splits into a left side of 5.0
                    // and a right side of 5.0, so "=" passes. If the comparator is not found, the
                    // split gives one part and the rule passes.
                    String[] verLeftAndRight = afterReplaceExpression.split(comparator);
                    if (verLeftAndRight.length == 1 || !needVer) {
                        evalResult = true;
                    } else {
                        double value = ExpressionEvaluator.executeExpression(verLeftAndRight[1]);
                        double leftValue = ExpressionEvaluator.executeExpression(verLeftAndRight[0]);
                        // The left side goes in as the text of a double, so the empty-string check
                        // in eval never fires on this path.
                        evalResult = eval(comparator, String.valueOf(leftValue), value);
                    }
                }
            } catch (Exception ex) {
                LOG.error("ReportVerApplicationService.checkByDto executeExpression has error", ex);
                evalResult = true;
            }
            // The rule is looked up by id to get the level, sheet name, sheet number and
            // number-to-name mapping for the error entry.
            RepValidatorDto repValidatorDto = verRuleIdMapDto.get(needRule.getId());
            //有错误
            if (!evalResult) {
                //获取比较符两边
                String[] expresss = expression.split(comparator);
                Map<String, String> map = Maps.newHashMapWithExpectedSize(6);
                //错误级别(0=error,1=warn)
                map.put(ReportVerResult.ERROR_LEVEL, repValidatorDto.getChecklevel());
                // The cell reported is the first cell of the left side, for example "3:5" from
                // "S1!3:5+S1!4:5".
                String[] cells = ExpressionSplitor.splitItem(expresss[0]).get(0).split("!");
                String cellStrPoint = cells[1];
                map.put(ReportVerResult.ERROR_SHEET, repValidatorDto.getRptTplName());
                map.put(ReportVerResult.ERROR_SHEET_NUMBER, repValidatorDto.getRptTplNumber());
                map.put(ReportVerResult.ERROR_CELL, cellStrPoint);
                map.put("rptverruleid", String.valueOf(needRule.getId()));
                // Only the text from the comparator onward is rewritten for the message. For
                // example, "S1!3:5=S1!4:5" gives "=S1!4:5", whose reference becomes the sheet's
                // mapped name followed by its position.
                String needCheck = expression.substring(expression.indexOf(comparator));
                for (String unit : ExpressionSplitor.splitItem(needCheck)) {
                    String[] sheetAndCell = unit.split("!");
                    StringBuilder builder = new StringBuilder(repValidatorDto.getNumberMapNames().get(sheetAndCell[0]));
                    String[] split = sheetAndCell[1].split(":");
                    // xy2Pos is given the column first and then the row, the reverse of the
                    // row:col order in the reference.
                    String pos = ExcelUtils.xy2Pos(Integer.parseInt(split[1]), Integer.parseInt(split[0]));
                    builder.append(pos);
                    needCheck = ExpressionEvaluator.replaceAllForExpression(needCheck, unit, builder.toString());
                }
                setErrorMap(needCheck, comparator, map);
                errorList.add(map);
            } else {
                // A passed rule records its id and every cell it refers to, grouped by sheet.
                Map<String, Object> successMap = Maps.newHashMapWithExpectedSize(6);
                setSuccessMap(expression, needRule.getId(), successMap);
                successList.add(successMap);
            }
        });
        result.setErrors(errorList);
        result.setSuccess(successList);
        return result;
    }

    /***
     * 根据报表任务数据计算校验公式。result=true,校验成功，否则校验失败。
     */
    private static boolean eval(String comparator, String left, Double right) {
        // An empty left side or an unknown comparator counts as a pass. Double.compareTo treats
        // NaN as equal to itself and puts -0.0 below 0.0.
        if ("".equals(left)) {
            return true;
        }
        switch (comparator) {
            case "=":
                return Double.valueOf(left).compareTo(right) == 0;
            case "<>":
                return Double.valueOf(left).compareTo(right) != 0;
            case ">":
                return Double.valueOf(left).compareTo(right) > 0;
            case ">=":
                return Double.valueOf(left).compareTo(right) >= 0;
            case "<":
                return Double.valueOf(left).compareTo(right) < 0;
            case "<=":
                return Double.valueOf(left).compareTo(right) <= 0;
            default:
                return true;
        }
    }


    /**
     * Groups references by sheet key and keeps duplicates, so "S1!1:1=S1!2:1+S2!1:1" gives
     * {"S1":["1:1","2:1"],"S2":["1:1"]}.
     */
    public static void setSuccessMap(String expression, Long ruleId, Map<String, Object> successMap) {
        successMap.put("rptverruleid", ruleId);
        Map<String, List<String>> relationPoints = Maps.newHashMapWithExpectedSize(6);
        List<String> sheetAndPoints = ExpressionSplitor.splitItem(expression);
        for (String sheetAndPoint : sheetAndPoints) {
            String[] arr = sheetAndPoint.split("!");
            String sheetKey = arr[0].trim();
            String cellValue = arr[1].trim();
            if (relationPoints.containsKey(sheetKey)) {
                relationPoints.get(sheetKey).add(cellValue);
            } else {
                List<String> valueList = Lists.newArrayListWithExpectedSize(10);
                valueList.add(cellValue);
                relationPoints.put(sheetKey, valueList);
            }
        }
        successMap.put("relationpoints", relationPoints);
    }

    /**
     * 将比较运算符转换为中文
     */
    private static void setErrorMap(String bcheck, String comparator, Map<String, String> map) {
        // Replaces every occurrence of the comparator in the message with its localized word; for
        // any other comparator, ERROR_MSG is left unset.
        switch (comparator) {
            case "=":
                map.put(ReportVerResult.ERROR_MSG, bcheck.trim().replace(comparator, ResManager.loadKDString("等于", "COMPARATOR_0", "sihc-soehrr-business", new Object[0])));
                break;
            case "<>":
                map.put(ReportVerResult.ERROR_MSG, bcheck.trim().replace(comparator, ResManager.loadKDString("不等于", "COMPARATOR_1", "sihc-soehrr-business", new Object[0])));
                break;
            case ">":
                map.put(ReportVerResult.ERROR_MSG, bcheck.trim().replace(comparator, ResManager.loadKDString("大于", "COMPARATOR_2", "sihc-soehrr-business", new Object[0])));
                break;
            case ">=":
                map.put(ReportVerResult.ERROR_MSG, bcheck.trim().replace(comparator, ResManager.loadKDString("大于或等于", "COMPARATOR_3", "sihc-soehrr-business", new Object[0])));
                break;
            case "<":
                map.put(ReportVerResult.ERROR_MSG, bcheck.trim().replace(comparator, ResManager.loadKDString("小于", "COMPARATOR_4", "sihc-soehrr-business", new Object[0])));
                break;
            case "<=":
                map.put(ReportVerResult.ERROR_MSG, bcheck.trim().replace(comparator, ResManager.loadKDString("小于或等于", "COMPARATOR_5", "sihc-soehrr-business", new Object[0])));
                break;
        }
    }

    /**
     * Each "sheet!row:col" item is mapped to its raw value. A sheet missing from the map gives a
     * null table, which makes getCellValue throw; checkByDto catches that and passes the rule.
     */
    private static Map<String, Object> exactNum(Map<String, JSONObject> datatableMap, List<String> items) {
        Map<String, Object> result = new HashMap<>();
        items.forEach(item -> {
            String[] strs = item.split("!");
            JSONObject datatable = datatableMap.get(strs[0]);
            String[] cells = strs[1].split(":");
            int row = Integer.parseInt(cells[0]);
            int col = Integer.parseInt(cells[1]);
            result.put(item, getCellValue(datatable, row, col));
        });
        return result;
    }

    /**
     * Rows and columns are JSON objects keyed by their numbers as strings, and the cell content
     * sits under "value"; a missing row or column gives null, which checkByDto treats as empty.
     */
    private static Object getCellValue(JSONObject dataTable, int rowNum, int colNum) {
        JSONObject row = dataTable.getJSONObject(String.valueOf(rowNum));
        if (row == null) {
            return null;
        }
        JSONObject col = row.getJSONObject(String.valueOf(colNum));
        if (col == null) {
            return null;
        }
        return col.get("value");
    }
}
