/*
 * Formulas of the template designer: the cell formulas (cell formulas into the sheet cache, the SUM row of a
 * total area) and the cross-sheet formula dialog (the cross-sheet formula dialog: target templates, showing a target sheet).
 */
package kd.sihc.soehrr.business.domain.spantable;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.base.BaseView;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplCallBackHandler;
import kd.sihc.soehrr.business.domain.rpttpl.TplSeed;
import kd.sihc.soehrr.business.domain.rpttplarea.RptTplAreaService;
import kd.sihc.soehrr.common.enums.CallBackEnum;
import kd.sihc.soehrr.common.utils.SoeHrrPageUtils;

/**
 * Each test seeds its own templates through TplSeed and reads results from two places: the sheet
 * cache that SheetManager keeps on the designer view, and the client calls recorded on that view.
 */
class FormulaFormHelperTest {

    @Test
    void formulasReachTheSheetCacheAndATopTotalRowSumsTheRowsBelow() {
        // The designer is opened with no selection, so each call below passes its own range
        // through s.select.
        TplSeed s = TplSeed.seed().open(null);
        // GET_FORMULA takes a compressed JSON array of {r, c, f} entries. Here the entry puts
        // SUM(B2:B3) at row 3, column 1, and the assertion reads that formula back from the view's
        // sheet cache.
        RptTplCallBackHandler.ins().invokeMethod(CallBackEnum.GET_FORMULA.getM(),
                GzipTools.compressJson("[{\"r\":3,\"c\":1,\"f\":\"SUM(B2:B3)\"}]"), s.select("3:1:1:1"), TplSeed.PLUGIN);
        assertEquals("SUM(B2:B3)", SheetManager.getSheetFromView(s.view).getCell(3, 1).getFormula());

        // The selection 1:0:1:2 is a total area on row 1 covering columns 0 and 1. The expected
        // formulas use A1 notation, where column 0 is A, column 1 is B and each row number is one
        // above its zero-based index. So row 1 itself is A2, and the sums start on the row below
        // it at A3.
        RptTplAreaService.ins().drawTotalSummaryAreaFormula(s.select("1:0:1:2"));
        // The first setFormula call carries a map whose "cells" list has one entry per column,
        // with the formula text under "f".
        List<?> cells = (List<?>) ((Map<?, ?>) s.calls("setFormula").get(0).getArgs().get(0)).get("cells");
        assertEquals(Arrays.asList("SUM(A3:A6)", "SUM(B3:B6)"), cells.stream().map(c -> ((Map<?, ?>) c).get("f")).collect(Collectors.toList()));
        // The same SUM is also written into the sheet cache at row 1, column 1, so the server-side
        // sheet matches what the client was sent.
        assertEquals("SUM(B3:B6)", SheetManager.getSheetFromView(s.view).getCell(1, 1).getFormula());
    }

    /** The cross-sheet formula dialog opened from the template T01 of the seed, its target list filled. */
    private static BaseView formulaDialog(TplSeed s) {
        // The dialog's record is empty. The parent page id links the dialog to the designer page,
        // whose workbook addSheetByTableNo later extends (see the checks on s.view below).
        BaseView dialog = TplSeed.view("soehrr_setformula", new DynamicObject("soehrr_setformula"));
        dialog.getFormShowParameter().setParentPageId(s.view.getPageId());
        dialog.getFormShowParameter().setCustomParam("reportclassify", s.classify.getLong("id"));
        dialog.getFormShowParameter().setCustomParam("number", "T01");
        // The tarreport combo must exist before initDropDownList runs, because that call fills it
        // and sets its default value.
        dialog.addControl(new ComboEdit("tarreport"));
        FormulaFormHelper.initDropDownList(s.tpl.getLong("id"), "T01", dialog);
        return dialog;
    }

    @Test
    void dialogOffersOtherStatisticsTemplatesAndShowsTheChosenSheet() {
        TplSeed s = TplSeed.seed().open(null);
        DynamicObject t02 = TplSeed.template("T02", "Pay", s.classify);
        DynamicObject t03 = TplSeed.template("T03", "Detail", s.classify);
        // T03 is saved with rpttype "1". Its absence from the expected list shows that a template
        // of that type is not offered.
        t03.set("rpttype", "1");
        TplSeed.save(t03);
        BaseView dialog = formulaDialog(s);
        ComboEdit combo = dialog.getControl("tarreport");
        // The current template's item value is its bare number, while any other template's value
        // is "number:id".
        assertEquals(Arrays.asList("T01", "T02:" + t02.getLong("id")),
                combo.getComboItems().stream().map(item -> item.getValue()).collect(Collectors.toList()));
        assertEquals("T01", dialog.getModel().getValue("tarreport"));

        // The designer's workbook is set to the seed's sheet first, so the result shows T02
        // appended after the existing T01.
        SoeHrrPageUtils.setSpreadJsonByPView(s.view, GzipTools.compressJson(TplSeed.SHEET));
        // The dialog value "T02:id" is turned into a sheet number. Adding that sheet has three
        // visible effects: the designer workbook gains T02, the dialog's newSheetName is set, and
        // exactly one setSpreadJson call is made on the dialog.
        FormulaFormHelper.addSheetByTableNo(FormulaFormHelper.getSpanSheetNumber("T02:" + t02.getLong("id")),
                TplSeed.spread(dialog, null), dialog);
        JSONObject book = JSONObject.parseObject(GzipTools.uncompressJson(SoeHrrPageUtils.getSpreadJsonByPView(s.view)));
        assertEquals(Arrays.asList("T01", "T02"), Arrays.asList(book.getJSONObject("sheets").keySet().toArray()));
        assertEquals("T02", dialog.getFormShowParameter().getCustomParam("newSheetName"));
        assertEquals(1, TplSeed.calls(dialog, "setSpreadJson").size());
    }

    @Test
    void targetTemplatesAreCaptionedWithTheirNames() {
        TplSeed s = TplSeed.seed().open(null);
        TplSeed.template("T02", "Pay", s.classify);
        ComboEdit combo = formulaDialog(s).getControl("tarreport");
        // The current template gets the fixed caption shown instead of its own name, and every
        // other template is captioned with its name.
        assertEquals(Arrays.asList("当前表", "Pay"), combo.getComboItems().stream()
                .map(item -> item.getCaption().getLocaleValue()).collect(Collectors.toList()));
    }
}
