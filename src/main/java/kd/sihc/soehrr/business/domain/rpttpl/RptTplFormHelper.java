/*
 * Area and formula actions of the report template designer, called by RptTplCallBackHandler and
 * RptSampleCallBackHandler. checkArea asks the area type's action service, named on its
 * soehrr_rptareaconf record (id = area value, actionplugin.extsrvpath), whether the selection may
 * become that area. The draw methods check, cache a new AreaSettingDto in the sheet cache and paint
 * it: a fill or dynamic summary area replaces the old one, a total summary area gets SUM formulas,
 * a last-period or last-year fetch area waits for its target range as the pending relation.
 * clearArea removes the areas lying inside the selection; removing the fill area also removes the
 * data-check rules set in it, after a confirm. showValidatorPage checks the template's rules against
 * the client JSON; setSameSheetFormula leaves a pending formula that the next selection completes.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.extpoint.IRptAreaActionServcie;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.internal.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.internal.spread.Cell;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.internal.tools.MapInitHelper;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.application.report.ReportVerApplicationService;
import kd.sihc.soehrr.business.application.report.ReportVerResult;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.rpttplarea.RptTplAreaService;
import kd.sihc.soehrr.business.domain.rpttplvalidatort.RptTplValidatorService;
import kd.sihc.soehrr.common.dto.RepValidatorDto;
import kd.sihc.soehrr.common.enums.CallBackEnum;
import kd.sihc.soehrr.common.enums.ExcelFormulaEnum;
import kd.sihc.soehrr.common.spread.command.ClearAreaCommand;
import kd.sihc.soehrr.common.spread.command.SetAreaCommand;
import kd.sihc.soehrr.common.spread.command.SetFormalCommand;
import kd.sihc.soehrr.common.utils.SoehrrExtServiceManager;

public final class RptTplFormHelper {

    private static final String VER_RULE_ENTITY = "soehrr_rpttplverrule";

    private RptTplFormHelper() {
    }

    /**
     * Whether the selection may become an area of the type: the type's action service decides and
     * shows its own tip; a type without a configured service is not restricted.
     */
    public static boolean checkArea(SpreadModelParam spreadParam, AreaSettingEnum areaSetting) {
        DynamicObject areaConf = new HRBaseServiceHelper("soehrr_rptareaconf")
                .queryOne("actionplugin.extsrvpath", (long) areaSetting.getValue());
        String servicePath = areaConf == null ? null : areaConf.getString("actionplugin.extsrvpath");
        if (HRStringUtils.isEmpty(servicePath)) {
            return true;
        }
        IRptAreaActionServcie actionService = SoehrrExtServiceManager.newInstance(servicePath, IRptAreaActionServcie.class);
        return actionService.checkArea(spreadParam, areaSetting);
    }

    /**
     * Draws the fill (or dynamic summary) area over the selection; the old one is removed from the
     * cache and the sheet, and the calculation areas inside are painted again on top.
     */
    public static void drawFillArea(SpreadModelParam spreadParam, AreaSettingEnum areaSetting) {
        if (!checkArea(spreadParam, areaSetting)) {
            return;
        }
        SheetManager sheetManager = spreadParam.getSheetManager();
        CacheObjInvoker invoker = sheetManager.getInvoker();
        AreaSettingDto oldArea = RepCacheService.ins().getFillOrTotalArea(invoker);
        if (oldArea != null) {
            oldArea.setOperate(OperateEnum.DELETE);
            new ClearAreaCommand(Collections.singletonList(oldArea.convert2Selector())).invokeMethod(spreadParam);
        }
        AreaSettingDto newArea = addArea(spreadParam, areaSetting);
        invoker.setCacheDto(newArea);
        sheetManager.setSheetCache(spreadParam.getView());
        paint(spreadParam, areaSetting);
        RptTplAreaService.ins().extendCalArea(spreadParam);
    }

    /**
     * Draws the total summary row and writes the SUM of the fill area's rows into each of its
     * columns.
     */
    public static void drawByTotalSummaryArea(SpreadModelParam spreadParam, AreaSettingEnum areaSetting) {
        if (!checkArea(spreadParam, areaSetting)) {
            return;
        }
        spreadParam.getSheetManager().getInvoker().setCacheDto(addArea(spreadParam, areaSetting));
        spreadParam.getSheetManager().setSheetCache(spreadParam.getView());
        paint(spreadParam, areaSetting);
        RptTplAreaService.ins().drawTotalSummaryAreaFormula(spreadParam);
    }

    /**
     * Draws a last-period or last-year fetch area and makes it the pending relation, so that the
     * next selection becomes the range its values are fetched for.
     */
    public static void drawByLastDataArea(SpreadModelParam spreadParam, AreaSettingEnum areaSetting) {
        if (!checkArea(spreadParam, areaSetting)) {
            return;
        }
        SheetManager sheetManager = spreadParam.getSheetManager();
        sheetManager.setRelationDto(addArea(spreadParam, areaSetting));
        sheetManager.setSheetCache(spreadParam.getView());
        paint(spreadParam, areaSetting);
        spreadParam.getView().showTipNotification(ResManager.loadKDString("请选择单行或单列设为目标区。",
                "RptTplFormHelper_0", "sihc-soehrr-business", new Object[0]));
    }

    /**
     * Removes the areas lying wholly inside the selection. Removing the fill (or dynamic summary)
     * area also removes the data-check rules set in it; unless confirmed, the user is asked first
     * and the answer goes to the plugin under the CLEAR_AREA key.
     */
    public static void clearArea(SpreadModelParam spreadParam, IFormPlugin plugin, boolean confirmed) {
        SheetManager sheetManager = spreadParam.getSheetManager();
        CacheObjInvoker invoker = sheetManager.getInvoker();
        IFormView view = spreadParam.getView();
        SpreadSelector selection = spreadParam.getSelector();
        List<AreaSettingDto> clearAreas = Lists.newArrayListWithExpectedSize(10);
        for (AreaSettingDto area : RepCacheService.ins().getAllEnableAreas(invoker)) {
            if (area.convert2Selector().checkIsInArea(selection)) {
                clearAreas.add(area);
            }
        }
        if (clearAreas.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("所选区域内暂无可清除的区域。",
                    "RptTplFormHelper_1", "sihc-soehrr-business", new Object[0]));
            return;
        }
        AreaSettingDto fillArea = RepCacheService.ins().getFillOrTotalArea(invoker);
        boolean clearFill = fillArea != null && clearAreas.contains(fillArea);
        List<RepValidatorDto> fillRules = Lists.newArrayListWithExpectedSize(10);
        if (clearFill) {
            List<RepValidatorDto> rules = invoker.getAllEnableByEntityId(VER_RULE_ENTITY);
            for (RepValidatorDto rule : rules) {
                if (rule.getCell().toSelector().checkIsInArea(fillArea.convert2Selector())) {
                    fillRules.add(rule);
                }
            }
        }
        if (!confirmed && !fillRules.isEmpty()) {
            view.showConfirm(ResManager.loadKDString("清除填报区将删除区域内全部校核规则，是否确定清除？",
                    "RptTplFormHelper_2", "sihc-soehrr-business", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CallBackEnum.CLEAR_AREA.getM(), plugin));
            return;
        }
        fillRules.forEach(rule -> rule.setOperate(OperateEnum.DELETE));
        List<SpreadSelector> clearSelectors = Lists.newArrayListWithExpectedSize(clearAreas.size());
        List<SpreadSelector> refillSelectors = Lists.newArrayListWithExpectedSize(clearAreas.size());
        List<Cell> formulaCells = Lists.newArrayListWithExpectedSize(10);
        for (AreaSettingDto area : clearAreas) {
            area.setOperate(OperateEnum.DELETE);
            SpreadSelector selector = area.convert2Selector();
            // The cells whose formulas the area wrote: a calculation area's result cell, every
            // cell of a total summary row.
            List<Cell> areaFormulaCells = Collections.emptyList();
            if (area.getAreaSetting() == AreaSettingEnum.CAL) {
                areaFormulaCells = Collections.singletonList(new Cell(selector.getStartRow(), selector.getEndCol()));
            } else if (area.getAreaSetting() == AreaSettingEnum.TOTAL_SUMMARY) {
                areaFormulaCells = selector.toCellList();
            }
            for (Cell formulaCell : areaFormulaCells) {
                Cell sheetCell = sheetManager.getCell(formulaCell.getRow(), formulaCell.getCol());
                sheetCell.setFormula(null);
                formulaCells.add(sheetCell);
            }
            // An area inside a fill area that stays gets the fill styling back instead.
            if (!clearFill && fillArea != null && selector.checkIsInArea(fillArea.convert2Selector())) {
                refillSelectors.add(selector);
            } else {
                clearSelectors.add(selector);
            }
        }
        if (!clearSelectors.isEmpty()) {
            new ClearAreaCommand(clearSelectors).invokeMethod(spreadParam);
        }
        if (!refillSelectors.isEmpty()) {
            new SetAreaCommand(MapInitHelper.ofMap(sheetManager.areaConf(fillArea.getAreaSetting()), refillSelectors))
                    .invokeMethod(spreadParam);
        }
        if (HRCollUtil.isNotEmpty(formulaCells)) {
            new SetFormalCommand(formulaCells).invokeMethod(spreadParam);
        }
        sheetManager.setSheetCache(view);
    }

    /**
     * Checks the template's data-check rules of every sheet against the client's JSON: a tip when
     * all pass, otherwise the validator result form with the result.
     */
    public static void showValidatorPage(IFormPlugin plugin, SpreadModelParam spreadParam, String gzipJson) {
        IFormView view = spreadParam.getView();
        DynamicObject rptTpl = view.getModel().getDataEntity(true);
        DynamicObject checked = new DynamicObject(rptTpl.getDataEntityType());
        checked.set("id", rptTpl.getPkValue());
        checked.set("number", rptTpl.getString("number"));
        checked.set("trepcontent_tag", gzipJson);
        // A failed rule's message names the templates it refers to, as the fill-task cache gives them.
        List<RepValidatorDto> rules = spreadParam.getSheetManager().getAllSheetRuleByEntity(VER_RULE_ENTITY);
        Set<String> numbers = new HashSet<>();
        rules.forEach(rule -> numbers.addAll(RptTplValidatorService.getInstance().getExpressionSheetNumbers(rule)));
        Map<String, String> names = new HashMap<>();
        for (DynamicObject tpl : RptTplService.getInstance().queryFieldByNumbers(numbers, "number", "name")) {
            names.put(tpl.getString("number"), tpl.getString("name"));
        }
        rules.forEach(rule -> rule.setNumberMapNames(names));
        ReportVerResult result = ReportVerApplicationService.checkTask(checked, spreadParam);
        if (result.getErrors().isEmpty()) {
            view.showSuccessNotification(ResManager.loadKDString("校核通过。", "RptTplFormHelper_3",
                    "sihc-soehrr-business", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("soehrr_validatorresults");
        showParameter.setCustomParam("checkresult", SerializationUtils.serializeToBase64(result));
        view.showForm(showParameter);
    }

    /**
     * Starts a same-sheet formula of the type (an ExcelFormulaEnum name) in the selection's first
     * cell; the range selected next is put into it (AfterSetFormulaSelectListener).
     */
    public static void setSameSheetFormula(SpreadModelParam spreadParam, String formulaEnum) {
        SpreadSelector selector = spreadParam.getSelector();
        Cell formulaCell = new Cell(selector.getStartRow(), selector.getStartCol());
        formulaCell.setValue(ExcelFormulaEnum.valueOf(formulaEnum).getFormula());
        IFormView view = spreadParam.getView();
        view.getFormShowParameter().setCustomParam("cell", GzipTools.toByteSerialized(formulaCell));
        view.cacheFormShowParameter();
        view.showTipNotification(ResManager.loadKDString("请选择公式的计算区域。", "RptTplFormHelper_4",
                "sihc-soehrr-business", new Object[0]));
    }

    private static AreaSettingDto addArea(SpreadModelParam spreadParam, AreaSettingEnum areaSetting) {
        DynamicObject rptTpl = spreadParam.getView().getModel().getDataEntity(true);
        return new AreaSettingDto(spreadParam.getSelector(), rptTpl, areaSetting);
    }

    private static void paint(SpreadModelParam spreadParam, AreaSettingEnum areaSetting) {
        new SetAreaCommand(MapInitHelper.ofMap(spreadParam.getSheetManager().areaConf(areaSetting),
                Collections.singletonList(spreadParam.getSelector()))).invokeMethod(spreadParam);
    }
}
