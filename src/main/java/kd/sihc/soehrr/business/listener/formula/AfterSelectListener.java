/*
 * Reacts to a cell selection in the formula form by turning the selected range into a reference
 * such as B3:C4. It inserts that reference before the closing parenthesis of the current "formula"
 * field value. The first selection after the form opens is ignored and its flag cleared, and
 * references to the form's own sheet number lose their sheet prefix.
 */
package kd.sihc.soehrr.business.listener.formula;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.tools.ExcelUtils;
import kd.sihc.soehrr.business.domain.spantable.FormulaFormHelper;
import kd.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sihc.soehrr.common.spread.notify.NotifyListener;

public class AfterSelectListener implements NotifyListener {

    private IFormView formView;

    public AfterSelectListener(IFormView formView) {
        this.formView = formView;
    }

    @Override
    public void doNotify(final NotifyEvent event) {
        SpreadSelector selector = (SpreadSelector) event.getParam();
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        String rptTplId = (String) formShowParameter.getCustomParam("soehrr_rpttpl");
        String tabTableId = this.formView.getPageCache().get("cacheTabTable");
        // 存在首次选择标记时清除标记并忽略本次选区
        String firstChoice = (String) formShowParameter.getCustomParam("firstChoice");
        if (HRStringUtils.isNotEmpty(firstChoice)) {
            // Clearing the flag and re-caching the show parameter means only the next selection is
            // ignored.
            formShowParameter.setCustomParam("firstChoice", null);
            this.formView.cacheFormShowParameter();
            return;
        }
        // 是否是主表
        boolean isMainTable = rptTplId.contains(tabTableId);
        // 获取所选单元格名称
        String formulaBody = this.changeSelectPointToFormula(selector);
        String pageFormula = (String) this.formView.getModel().getValue("formula");
        // Nothing is inserted when the field holds no formula.
        if (HRStringUtils.isEmpty(pageFormula)) {
            return;
        }
        String resultFormula = this.assembleFormula(isMainTable, formulaBody, pageFormula);
        String srcSheetNumber = (String) formShowParameter.getCustomParam("number");
        // 如果是当前表，不需要报表编码+!
        if (resultFormula.contains(srcSheetNumber)) {
            srcSheetNumber = srcSheetNumber + "!";
            // Every "number!" prefix is removed, so references to the current sheet stay
            // unqualified; e.g. with number S2, "SUM(A1,S2!B3)" becomes "SUM(A1,B3)". replaceAll
            // reads the prefix as a regular expression.
            resultFormula = resultFormula.replaceAll(srcSheetNumber, "");
        }
        this.formView.getModel().setValue("formula", resultFormula);
    }

    /**
     * Drops the last character, taken to be ")", then appends sheet!range and a new ")".
     */
    private String assembleFormula(boolean isMainTable, String formulaBody, String pageFormula) {
        // 获取括号之间的长度
        int dis = pageFormula.lastIndexOf(")") - pageFormula.indexOf("(");
        // A gap above 1 means arguments already sit between the parentheses, so a comma is needed:
        // "SUM()" gives 1 and "SUM(A1)" gives 3, and "SUM(A1)" with sheet S2 and range B3:C4
        // becomes "SUM(A1,S2!B3:C4)".
        boolean hasFormulaBody = dis > 1;
        // 去除最后一个字符（右括号）
        pageFormula = pageFormula.substring(0, pageFormula.length() - 1);
        String sheetName = (String) this.formView.getModel().getValue("tarreport");
        sheetName = FormulaFormHelper.getSpanSheetNumber(sheetName);
        if (isMainTable) {
            if (HRStringUtils.isNotEmpty(formulaBody)) {
                pageFormula = pageFormula + (hasFormulaBody ? "," : "") + sheetName + "!";
            }
            pageFormula = pageFormula + formulaBody + ")";
        } else {
            if (HRStringUtils.isNotEmpty(formulaBody)) {
                pageFormula = pageFormula + (hasFormulaBody ? "," : "") + sheetName + "!" + formulaBody + ")";
            } else {
                pageFormula = pageFormula + ")";
            }
        }
        return pageFormula;
    }

    /**
     * A single cell yields one reference such as A1, and a larger range yields "start:end".
     */
    private String changeSelectPointToFormula(SpreadSelector selector) {
        String excelPoint1 = ExcelUtils.xy2Pos(selector.getStartCol(), selector.getStartRow());
        String excelPoint2 = ExcelUtils.xy2Pos(selector.getEndCol(), selector.getEndRow());
        // 如果是一个单元格则不拼
        String formula = excelPoint1;
        if (!HRStringUtils.equals(excelPoint1, excelPoint2)) {
            formula = formula + ":" + excelPoint2;
            return formula;
        } else {
            return excelPoint1;
        }
    }

}
