/*
 * Completes a formula cell from a spread selection: the selected range is put inside the closing
 * bracket of the formula that the pending cell holds. The pending cell comes from the "cell"
 * custom parameter of the form as a gzip-serialized Cell. The listener decodes it, turns the
 * selection into an Excel reference, writes the combined formula into the matching sheet cell, and
 * pushes that cell to the client with SetFormalCommand. It then saves the sheet cache and clears
 * the parameter, so that later selections leave the cell alone.
 */
package kd.sihc.soehrr.business.listener;

import java.util.Collections;

import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.spread.Cell;
import kd.sdk.sihc.soehrr.common.internal.tools.ExcelUtils;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.common.enums.ExcelFormulaEnum;
import kd.sihc.soehrr.common.spread.command.SetFormalCommand;
import kd.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sihc.soehrr.common.spread.notify.NotifyListener;

/**
 * spread选择区域
 */
public class AfterSetFormulaSelectListener implements NotifyListener {

    private SpreadModelParam spreadModelParam;

    public AfterSetFormulaSelectListener(SpreadModelParam spreadModelParam){
        this.spreadModelParam = spreadModelParam;
    }

    @Override
    public void doNotify(NotifyEvent event) {
        SheetManager sheetManager = (SheetManager)event.getSource();
        SpreadSelector selector = (SpreadSelector)event.getParam();
        IFormView formView = spreadModelParam.getView();
        //判断选择的单元服是不是公式支持的格式
        String cellStr = (String)formView.getFormShowParameter().getCustomParam("cell");
        // With no pending cell the selection is an ordinary one and is ignored.
        if(cellStr == null){
            return;
        }
        Cell cell = (Cell)GzipTools.deSerializedBytes(cellStr);
        String value = cell.valueToString();
        if(HRStringUtils.isEmpty(value) && isNotFormula(value)){
            return;
        }
        //将选择的区域转为公式的格式
        String formulaBody = changeSelectPointToFormula(selector);
        //组装公式
        String resultFormula = assembleFormula(formulaBody,value);
        //写入定点cell
        kd.sdk.sihc.soehrr.common.internal.spread.Cell sheetCell = sheetManager.getCell(cell.getRow(),cell.getCol());
        sheetCell.setFormula(resultFormula);
        SetFormalCommand command = new SetFormalCommand(Collections.singletonList(sheetCell));
        command.invokeMethod(spreadModelParam);
        // The cache is saved after the command, so the stored sheet matches what the client was
        // sent.
        sheetManager.setSheetCache(formView);
        //清空自定义参数，防止重复调用
        formView.getFormShowParameter().setCustomParam("cell",null);
        // Stores the cleared parameter; if it were not cached, the next request would still find
        // the old cell and rewrite it.
        formView.cacheFormShowParameter();
    }

    /**
     * Returns false only when the value equals the name of an ExcelFormulaEnum constant exactly.
     */
    private boolean isNotFormula(String value) {
        ExcelFormulaEnum[] values = ExcelFormulaEnum.values();
        for(ExcelFormulaEnum excelFormulaEnum : values){
            if(excelFormulaEnum.name().equals(value)){
                return false;
            }
        }
        return true;
    }

    /**
     * 组装公式
     * 去掉cell中的最后一个【)】括号。和formula中的括号内的字符串拼接上
     * */
    private String assembleFormula(String formulaBody, String pageFormula) {
        // Expects the formula to end with ")": a value of "SUM()" and a body of "A1:B3" give
        // "SUM(A1:B3)".
        pageFormula = pageFormula.substring(0,pageFormula.length()-1);
        pageFormula += formulaBody + ")";
        return pageFormula;
    }

    /**
     * 将spread的坐标转为excel的公式坐标
     * */
    private String changeSelectPointToFormula(SpreadSelector selector) {
        // xy2Pos takes the column first, then the row.
        String excelPoint1 = ExcelUtils.xy2Pos(selector.getStartCol(), selector.getStartRow());
        String excelPoint2 = ExcelUtils.xy2Pos(selector.getEndCol(), selector.getEndRow());
        String formula = excelPoint1;
        //不相等的话组装区域的公式，相等为单格
        if (!HRStringUtils.equals(excelPoint1, excelPoint2)) {
            formula += ":" + excelPoint2;
            return formula;
        }
        return excelPoint1;
    }
}
