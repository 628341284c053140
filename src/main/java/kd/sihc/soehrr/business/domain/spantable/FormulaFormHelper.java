/*
 * Static helpers behind the formula-setting form of a spreadsheet report designer.
 * initDropDownList fills the tarreport combo with the current sheet and other enabled non-detail
 * templates, and encodes each of the other templates as number:id. getSpanSheetNumber and
 * getSpanSheetId split that value back apart. addSheetByTableNo shows the chosen template sheet,
 * or merges it into the parent view's spread JSON, and pushes the result to the client. On save,
 * getFormulaForSaveSheet merges the edited cell's formula into the compressed formula list, lets
 * parseFormulaAddRptSheet pull in every template those formulas reference, writes the formulas to
 * SheetManager cells and caches the sheet.
 */
package kd.sihc.soehrr.business.domain.spantable;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.internal.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.internal.spread.Cell;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.common.spread.SpreadClientInvoker;
import kd.sihc.soehrr.common.spread.command.SetFormalCommand;
import kd.sihc.soehrr.common.utils.SoeHrrPageUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 公式工具类
 */
public final class FormulaFormHelper {

    private static final Log LOG = LogFactory.getLog(FormulaFormHelper.class);

    /**
     * The private constructor keeps this holder of static methods from being instantiated.
     */
    private FormulaFormHelper() {
    }

    /**
     * 初始化下拉框，拓展
     *
     * @param nowReportId 当前报表模板Id
     * @param srcSheetNumber 当前报表sheet页编码
     * @param view 表单视图
     */
    public static void initDropDownList(long nowReportId, String srcSheetNumber, IFormView view) {
        // The cast requires the reportclassify custom parameter to be a Long or null; it selects
        // which enabled templates become choices.
        Long customParam = (Long) view.getFormShowParameter().getCustomParam("reportclassify");
        DynamicObject[] rptTpls = RptTplService.getInstance().queryEnableByClassify(customParam);
        List<ComboItem> comboItems = Lists.newArrayListWithExpectedSize(10);
        // The current sheet always comes first, and its value is the bare sheet number with no
        // colon, so getSpanSheetId gives 0 for it while getSpanSheetNumber returns it unchanged.
        ComboItem nowItem = new ComboItem();
        nowItem.setValue(srcSheetNumber);
        nowItem.setId(String.valueOf(nowReportId));
        nowItem.setCaption(new LocaleString(ResManager.loadKDString("当前表", "SetFormulaPlugin_1",
                "sihc-soehrr-formplugin", new Object[]{})));
        // Captured before the loop so that the combo defaults to the current sheet once its items
        // are set.
        String defaultValue = nowItem.getValue();
        comboItems.add(nowItem);
        for (DynamicObject rptTpl : rptTpls) {
            long reportId = (long) rptTpl.getPkValue();
            // The current template is already present as the first item, so it is not listed a
            // second time.
            if (reportId == nowReportId) {
                continue;
            }
            String rptTplType = rptTpl.getString("rpttype");
            // Detail-type templates are never offered as formula targets.
            if (HRStringUtils.equals(rptTplType, RptTypeEnum.DETAIL.getType())) {
                continue;
            }
            ComboItem item = new ComboItem();
            // Encodes both the template number and its id, e.g. number RPT01 with id 123 becomes
            // RPT01:123, which is the form getSpanSheetNumber and getSpanSheetId parse.
            item.setValue(rptTpl.getString("number") + ":" + reportId);
            // The caption takes the single text from getLocaleValue rather than the whole
            // multi-language value.
            OrmLocaleValue name = (OrmLocaleValue) rptTpl.getLocaleString("name");
            String localeValue = name.getLocaleValue();
            item.setCaption(new LocaleString(localeValue));
            item.setId(String.valueOf(reportId));
            comboItems.add(item);
        }

        // The items are set on the control first, so the default value written next refers to an
        // existing item.
        ComboEdit comboEdit = (ComboEdit) view.getControl("tarreport");
        comboEdit.setComboItems(comboItems);
        view.getModel().setValue("tarreport", defaultValue);
    }

    /**
     * 根据模板number将模板sheet页添加到源sheet和设计器上
     * 是当前表则直接显示，否则将模板Json添加到源sheet页！
     *
     * @param tableName 待添加的sheet编码
     * @param spreadParam 表单参数
     * @param view 表单视图
     */
    public static void addSheetByTableNo(String tableName, SpreadModelParam spreadParam, IFormView view) {
        // The spread JSON is read from and written to the parent of the formula view, so the added
        // sheet becomes part of the designer document rather than of the formula form.
        IFormView formulaView = spreadParam.getView();
        String curNumber = (String) formulaView.getFormShowParameter().getCustomParam("number");
        String srcSpreadJson = SoeHrrPageUtils.getSpreadJsonByPView(formulaView.getParentView());

        // When the chosen table is the current template, nothing is loaded; the existing spread
        // JSON only has that sheet made the displayed one.
        if (HRStringUtils.equals(tableName, curNumber)) {
            String newSrcSpread = SpreadJsonHelper.displaySelSheet(srcSpreadJson, tableName);
            SoeHrrPageUtils.setSpreadJsonByPView(formulaView.getParentView(), newSrcSpread);
            // newSheetName and firstChoice are set on the passed view, and cacheFormShowParameter
            // persists them for later handling of that view.
            view.getFormShowParameter().setCustomParam("newSheetName", tableName);
            view.getFormShowParameter().setCustomParam("firstChoice", "1");
            view.cacheFormShowParameter();
            // 加载到前端！
            SpreadClientInvoker.invokeSetSpreadJsonMethod(spreadParam.getProxy(), spreadParam.getSpreadKey(), newSrcSpread);
        } else {
            // Otherwise the enabled template with that number is loaded, and the json_tag of its
            // current version entry supplies the sheet to merge.
            DynamicObject rptTpl = RptTplService.getInstance().loadEnableByNumber(tableName);
            DynamicObject newVersionEntry = RptTplService.getInstance().getCurrentEntry(rptTpl);
            String tarCurrentJson = newVersionEntry.getString("json_tag");
            // A current version with no saved JSON leaves the spread, the view parameters and the
            // client untouched.
            if (HRStringUtils.isEmpty(tarCurrentJson)) {
                return;
            }
            // The new sheet is named after the template number, matching the values
            // getSpanSheetNumber returns from the combo.
            String newSheetName = rptTpl.getString("number");
            //将此模板添加到现在的模板，且前端设计器将此sheet显示
            String newSrcSpread = SpreadJsonHelper.addTarSheetToSrcSheets(tarCurrentJson, srcSpreadJson, newSheetName);
            SoeHrrPageUtils.setSpreadJsonByPView(formulaView.getParentView(), newSrcSpread);

            view.getFormShowParameter().setCustomParam("firstChoice", "1");
            view.getFormShowParameter().setCustomParam("newSheetName", newSheetName);
            view.cacheFormShowParameter();
            // 加载到前端！
            SpreadClientInvoker.invokeSetSpreadJsonMethod(spreadParam.getProxy(), spreadParam.getSpreadKey(), newSrcSpread);
        }
    }

    /**
     * 根据下拉菜单名称得到对应模板编码
     * @param dropDownName 下拉菜单的名称
     * @return 对应模板的编码
     */
    public static String getSpanSheetNumber(String dropDownName) {
        // Empty input or 0 falls back to the sheet name Sheet1.
        if (HRStringUtils.isEmpty(dropDownName) || HRStringUtils.equals(dropDownName, "0")) {
            return "Sheet1";
        }
        // Only the part before the last colon is kept, e.g. RPT01:123 gives RPT01; a value with no
        // colon, or whose first colon is at index 0, is returned unchanged.
        if (dropDownName.indexOf(":") > 0) {
            dropDownName = dropDownName.substring(0, dropDownName.lastIndexOf(":"));
        }

        return dropDownName;
    }

    /**
     * 根据下拉菜单名称得到对应模板Id
     * @param dropDownName 下拉菜单的名称
     * @return 对应模板的Id
     */
    public static long getSpanSheetId(String dropDownName) {
        // Empty input or 0 means no template and yields 0.
        if (HRStringUtils.isEmpty(dropDownName) || HRStringUtils.equals(dropDownName, "0")) {
            return 0L;
        }
        // The text after the last colon is parsed as the id, e.g. RPT01:123 gives 123, and a
        // non-numeric suffix makes Long.parseLong throw NumberFormatException; values without a
        // colon, like the current sheet item, yield 0.
        if (dropDownName.indexOf(":") > 0) {
            return Long.parseLong(dropDownName.substring(dropDownName.lastIndexOf(":") + 1));
        }
        return 0L;
    }

    /**
     * 解析公式信息，从模板库中拉取新表添加至当前表的SpreadJson中
     *
     * @param formulas 已设置的公式
     * @param spreadJson 当前SpreadJson
     * @param param sprea表单参数
     *
     * @return String
     */
    public static String parseFormulaAddRptSheet(List<JSONObject> formulas, String spreadJson, SpreadModelParam param) {
        // A set, so a template referenced by several formulas or arguments is fetched only once.
        Set<String> tableNumbers = Sets.newHashSetWithExpectedSize(16);
        // The current template number comes from the view model and is excluded, because its sheet
        // is already in spreadJson.
        String rptTplNumber = (String) param.getView().getModel().getValue("number");
        if (CollectionUtils.isNotEmpty(formulas)) {
            formulas.forEach(jsonObject -> {
                String formula = jsonObject.getString("f");
                // Worked example: SUM('T01'!A1,B2) loses its quotes to give SUM(T01!A1,B2), and
                // the text between the first ( and the last ) is T01!A1,B2. Splitting on commas
                // gives T01!A1 and B2, and only T01!A1 has a !, so T01 is collected unless it is
                // the current template.
                String replacedFormula = formula.replace("'", "");
                if (replacedFormula.contains("(") && replacedFormula.contains(")")) {
                    replacedFormula = replacedFormula.substring(replacedFormula.indexOf("(") + 1,
                            replacedFormula.lastIndexOf(")"));
                }
                String[] formulaSplit = replacedFormula.split(",");
                for (String formulaCase : formulaSplit) {
                    if (formulaCase.contains("!")) {
                        // The part before the first ! is taken as the template number of a
                        // cross-sheet reference, and empty numbers are skipped.
                        String[] datas = formulaCase.split("!");
                        String parseRtpTplNumber = datas[0];
                        if (!HRStringUtils.equals(parseRtpTplNumber, rptTplNumber)
                                && !HRStringUtils.isEmpty(parseRtpTplNumber)) {
                            tableNumbers.add(parseRtpTplNumber);
                        }
                    }
                }
            });
        }

        LOG.info("FormulaFormHelper.parseFormulaAddRptSheet add tableNumbers = {}", tableNumbers);
        // The referenced templates' spread JSON is fetched by number and merged into the current
        // spread; an empty set still goes through both calls.
        Map<String, String> addSpreadJsonMap = RptTplService.getInstance().fetchSpreadJsonByNumbers(tableNumbers);
        String newCompressSpreadJson = SpreadJsonHelper.addRptsToSrcSpread(addSpreadJsonMap, spreadJson, null);
        return newCompressSpreadJson;
    }


    /**
     * 将公式传到单元格对应区域
     * @param param SpreadModelParam
     * @param formulas 公式
     */
    public static void updateSheetFormula(SpreadModelParam param, String formulas) {
        // 当前表的所有公式
        String uncompressJson = GzipTools.uncompressJson(formulas);
        // formulas arrives gzip-compressed; once uncompressed it is a JSON array of objects
        // holding row r, column c and formula f.
        List<JSONObject> formulaArray = JSONArray.parseArray(uncompressJson, JSONObject.class);
        SheetManager sheetManager = param.getSheetManager();
        // Each listed cell gets its formula set on the SheetManager; cells not in the list keep
        // the formula they had.
        for (JSONObject formulaMap : formulaArray) {
            Cell cell = sheetManager.getCell(formulaMap.getInteger("r"),
                    formulaMap.getInteger("c"));
            cell.setFormula(formulaMap.getString("f"));
        }

        // Writes the updated sheet to the view's cache once all cells are set.
        sheetManager.setSheetCache(param.getView());
    }

    /**
     * 点击保存后处理公式并更新到控件上
     * 更新后台sheet缓存
     * @param param sprea表单参数
     * @param formulas 公式
     */
    public static void getFormulaForSaveSheet(SpreadModelParam param, String formulas, IFormPlugin plugin) {
        // Reads the spread JSON cached on this view, which is cleared again at the end of this
        // method.
        String spreadJson = SoeHrrPageUtils.getSpreadJsonByPView(param.getView());
        // The edited cell arrives as a gzip-serialized Cell in the cell custom parameter and
        // carries its row, column and new formula.
        String newCellStr = (String) param.getView().getFormShowParameter().getCustomParam("cell");
        Cell newCell = (Cell) GzipTools.deSerializedBytes(newCellStr);
        SheetManager sheetManager = param.getSheetManager();
        // 被压缩格式的Json 需要先解压缩
        String uncompressJson = GzipTools.uncompressJson(formulas);
        List<JSONObject> formulaArray = JSONArray.parseArray(uncompressJson, JSONObject.class);
        // Prepared in case the edited cell is not yet in the list, and appended only in that case.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("r", newCell.getRow());
        jsonObject.put("c", newCell.getCol());
        jsonObject.put("f", newCell.getFormula());
        boolean replaced = false;
        // The first entry with the same row and column is updated in place and the search stops,
        // so saving the same cell twice adds no second entry.
        for (JSONObject formulaMap : formulaArray) {
            if (formulaMap.getInteger("r") == newCell.getRow()
                    && formulaMap.getInteger("c") == newCell.getCol()) {
                formulaMap.put("f", newCell.getFormula());
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            formulaArray.add(jsonObject);
        }

        LOG.info("FormulaFormHelper.getFormulaForSaveSheet has formulaArray? = {}", formulaArray);
        // Templates referenced by the merged formulas, including the new one, are added to the
        // spread before it is sent to the client.
        String newCompressSpreadJson = parseFormulaAddRptSheet(formulaArray, spreadJson, param);
        SpreadClientInvoker.invokeSetSpreadJsonMethod(param.getProxy(), param.getSpreadKey(), newCompressSpreadJson);
        // 收集带公式的cell
        List<Cell> formulaCells = Lists.newArrayListWithExpectedSize(formulaArray.size());
        // Every formula in the merged list, not only the edited one, is reapplied to its cell and
        // collected for the client command.
        for (JSONObject formulaMap : formulaArray) {
            Cell cell = sheetManager.getCell(formulaMap.getInteger("r"),
                    formulaMap.getInteger("c"));
            cell.setFormula(formulaMap.getString("f"));
            formulaCells.add(cell);
        }
        sheetManager.setSheetCache(param.getView());
        // 将公式输入格子
        SetFormalCommand command = new SetFormalCommand(formulaCells);
        command.invokeMethod(param);
        // The temporary spread JSON and the cell parameter are cleared and the show parameter
        // re-cached, so the state of this save does not carry into the next one.
        SoeHrrPageUtils.setSpreadJsonByPView(param.getView(), null);
        param.getView().getFormShowParameter().setCustomParam("cell", null);
        param.getView().cacheFormShowParameter();
    }
}
