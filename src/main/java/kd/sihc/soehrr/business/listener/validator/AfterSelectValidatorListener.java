/*
 * Handles a range selected in the spreadsheet and turns it into a target-value formula on the
 * form. Each notification reads the source area from the form's show parameters, where it is
 * stored gzip-serialized, and compares it with the newly selected area. The first notification
 * after the firstChoice flag is set only clears that flag. Later ones reject areas that are not
 * parallel, or that match the source on the same sheet. Otherwise the range becomes a cell
 * reference prefixed with the target sheet number, and is appended to, or replaces the last
 * expression of, the "tarvalue" field.
 */
package kd.sihc.soehrr.business.listener.validator;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.tools.ExcelUtils;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sihc.soehrr.business.domain.spantable.FormulaFormHelper;
import kd.sihc.soehrr.common.check.ExpressionSplitor;
import kd.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sihc.soehrr.common.spread.notify.NotifyListener;

/**
 * 选取报表元素：校验源区域和目标值区域的平行
 */
public class AfterSelectValidatorListener implements NotifyListener {

    /**
     * Everything this listener reads or writes goes through this view: custom show parameters, the
     * page cache and the model's "tarvalue" and "tarreport" fields.
     */
    private IFormView formView;

    public AfterSelectValidatorListener(IFormView formView) {
        this.formView = formView;
    }

    @Override
    public void doNotify(NotifyEvent event) {
        // The event parameter must be a SpreadSelector, because the cast fails on any other type.
        SpreadSelector selector = (SpreadSelector) event.getParam();

        String rptTplId = (String) formView.getFormShowParameter().getCustomParam("soehrr_rpttpl");
        String selectorStr = (String) formView.getFormShowParameter().getCustomParam("spread_selector");
        // The source area is deserialized again on every notification, so it always reflects the
        // show parameter as currently stored.
        SpreadSelector source = (SpreadSelector) GzipTools.deSerializedBytes(selectorStr);

        //首次涉及“源区域”的时候忽略校验
        String firstChoice = (String) formView.getFormShowParameter().getCustomParam("firstChoice");
        // The flag is cleared and the show parameter re-cached, so only this one notification
        // skips validation; nothing is written to the formula field on this pass.
        if (HRStringUtils.isNotEmpty(firstChoice)) {
            formView.getFormShowParameter().setCustomParam("firstChoice", null);
            formView.cacheFormShowParameter();
            return;
        }
        //校验目标值区域是否与源区域平行
        if (!source.checkIsParallelArea(selector)) {
            formView.showTipNotification(ResManager.loadKDString("“目标值区域”应和“源区域”行列数量相等，请重新选择“标值区域”。", "AfterSelectValidatorListener_0", "sihc-soehrr-business"));
            return;
        }
        //校验目标值区域与源区域是否为同一区域
        String newSheetName = (String) formView.getFormShowParameter().getCustomParam("newSheetName");
        String sheetName = (String) formView.getFormShowParameter().getCustomParam("number");
        // The same cell range is rejected only when the sheet names also match; the identical
        // range on another sheet passes.
        if (source.equals(selector) && HRStringUtils.equals(newSheetName, sheetName)) {
            formView.showTipNotification(ResManager.loadKDString("“目标值区域”与“源区域”一致，请重新选择“目标值区域”。", "AfterSelectValidatorListener_1", "sihc-soehrr-business"));
            return;
        }

        String tabTableId = formView.getPageCache().get("cacheTabTable");
        boolean isMainTable = rptTplId.contains(tabTableId);
        //新公式的形式 D3 C3
        String formulaBody = changeSelectPointToFormula(selector);
        String pageFormula = (String) formView.getModel().getValue("tarvalue");
        // The merged formula overwrites the field, so anything returned by assembleFormula
        // replaces what the user saw.
        String resultFormula = assembleFormula(isMainTable, formulaBody, pageFormula);
        formView.getModel().setValue("tarvalue", resultFormula);
    }

    /**
     * 根据选取的目标值区域数量进行公式拼接
     *
     * @param isMainTable 是否为主表
     * @param formulaBody 拼接的公式
     * @param pageFormula 页面中的公式
     * @return 拼接后的公式
     */
    private String assembleFormula(boolean isMainTable, String formulaBody, String pageFormula) {
        String sheetName = (String) formView.getModel().getValue("tarreport");
        // The report value from "tarreport" is reduced to its span-sheet number, which becomes the
        // prefix of the new reference.
        sheetName = FormulaFormHelper.getSpanSheetNumber(sheetName);
        if (HRStringUtils.isNotEmpty(formulaBody)) {
            // An empty body gets no prefix, so no dangling "sheet!" is produced.
            formulaBody = sheetName + "!" + formulaBody;
        }
        //已有的公式以运算符或括号收尾，或者无表达式都可直接拼接
        if (HRStringUtils.isEmpty(pageFormula) || pageFormula.trim().endsWith("+") || pageFormula.trim().endsWith("-") || pageFormula.trim().endsWith("*") || pageFormula.trim().endsWith("/") || pageFormula.trim().endsWith("(") || pageFormula.trim().endsWith(")")) {
            pageFormula = pageFormula + formulaBody;
            return pageFormula;
        }
        //获取要替换的表达式
        List<String> expressions = ExpressionSplitor.splitItem(pageFormula);
        String lastExpressions = expressions.get(expressions.size() - 1);
        //先找到最后一个表达式的位置，替换表达式最后一个出现的子串（用于表达式中有多个相同的表达式，替换最后一个）
        int lastIndex = pageFormula.lastIndexOf(lastExpressions);
        if (lastIndex != -1) {
            String beforeLast = pageFormula.substring(0, lastIndex);
            pageFormula = beforeLast + formulaBody;
        }
        return pageFormula;
    }

    /**
     * 复述选取的目标值区域为公式形式
     */
    private String changeSelectPointToFormula(SpreadSelector selector) {
        // Column is passed before row. Start and end corners are converted separately, and the
        // range collapses to one cell when both give the same position.
        String excelPoint1 = ExcelUtils.xy2Pos(selector.getStartCol(), selector.getStartRow());
        String excelPoint2 = ExcelUtils.xy2Pos(selector.getEndCol(), selector.getEndRow());
        String formula = excelPoint1;
        if (!HRStringUtils.equals(excelPoint1, excelPoint2)) {
            formula += ":" + excelPoint2;
        }
        return formula;
    }
}
