/*
 * Sample-sheet callbacks of the template wizard, started as the host starts them:
 * RptSampleCallBackHandler.invokeMethod on the embedded sample form.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.spread.Cell;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sihc.soehrr.common.dto.RepRuntimeVar;
import kd.sihc.soehrr.common.enums.CallBackEnum;
import kd.sihc.soehrr.common.utils.SoeHrrPageUtils;

/**
 * Each case opens the wizard and its embedded sample form through TplSeed. It then drives the
 * handler the way the host does and reads the results from the recorded client calls on the sample
 * view.
 */
class RptSampleCallBackHandlerTest {

    /**
     * Selects the area on the sample first, because the handler reads the selection from the
     * parameter it is given.
     */
    private static void invoke(TplSeed s, CallBackEnum callBack, String area, String args) {
        RptSampleCallBackHandler.ins().invokeMethod(callBack.getM(), args, s.selectOnSample(area), TplSeed.PLUGIN);
    }

    /**
     * The first argument map of the first recorded call of the named client method on the sample
     * view.
     */
    private static Map<?, ?> arg(TplSeed s, String method) {
        return (Map<?, ?>) TplSeed.calls(s.sample, method).get(0).getArgs().get(0);
    }

    @Test
    void sampleJsonIsSavedWithTheTemplatesItsFormulasReference() {
        // T09 is referenced but no such template exists: only T02 is added.
        TplSeed s = TplSeed.seed().open(null).openSample(TplSeed.SHEET);
        // Only T02 exists in the classify. The formula below also refers to T09.
        TplSeed.template("T02", "Pay", s.classify);
        String formulas = GzipTools.compressJson("[{\"r\":3,\"c\":1,\"f\":\"SUM(B2:B3)\"},{\"r\":3,\"c\":0,\"f\":\"T02!A2+T09!A3\"}]");
        // The formulas alone are not saved. The handler requests the sheet JSON, with
        // GET_SAMPLE_SPREADJSON as the next callback.
        invoke(s, CallBackEnum.GET_SAMPLE_FORMULAS, "0:0:1:1", formulas);
        assertEquals(CallBackEnum.GET_SAMPLE_SPREADJSON.getM(), arg(s, "getSpreadJson").get("callback"));

        invoke(s, CallBackEnum.GET_SAMPLE_SPREADJSON, "0:0:1:1", GzipTools.compressJson(TplSeed.SHEET));
        JSONObject merged = JSONObject.parseObject(GzipTools.uncompressJson(SoeHrrPageUtils.getSpreadJsonByPView(s.view)));
        // The merged workbook gains T02 next to T01, while the missing T09 is skipped.
        assertEquals(Arrays.asList("T01", "T02"), Arrays.asList(merged.getJSONObject("sheets").keySet().toArray()));
        // The parent page is asked once to take the sample JSON.
        assertEquals(Collections.singletonList("receivesamplejson"), s.view.getOperations());
        assertEquals(1, TplSeed.calls(s.sample, "setSpreadJson").size());

        invoke(s, CallBackEnum.ONLY_SAVE_SAMPLE, "0:0:1:1", GzipTools.compressJson(TplSeed.SHEET));
        // Saving directly sends the sample JSON to the parent page a second time.
        assertEquals(Arrays.asList("receivesamplejson", "receivesamplejson"), s.view.getOperations());
        assertTrue(JSONObject.parseObject(GzipTools.uncompressJson(SoeHrrPageUtils.getSpreadJsonByPView(s.view)))
                .getJSONObject("sheets").containsKey("T01"));
    }

    @Test
    void autoFitsRowsAndColumnsAndRejectsUnknownCallbacks() {
        TplSeed s = TplSeed.seed().open(null).openSample(TplSeed.SHEET);
        invoke(s, CallBackEnum.AUTO_ROW_HIGH, "0:0:1:1", "");
        invoke(s, CallBackEnum.AUTO_COL_WIDTH, "0:0:1:1", "");
        // The autoFitRows argument's si value is -1.
        assertEquals(Collections.singletonList(-1), arg(s, "autoFitRows").get("si"));
        assertEquals(1, TplSeed.calls(s.sample, "autoFitColumns").size());
        // A method name the enum does not know is refused with a business exception.
        assertThrows(KDBizException.class, () -> RptSampleCallBackHandler.ins().invokeMethod("NO_SUCH_CALLBACK", "", s.sampleParam, TplSeed.PLUGIN));
    }

    @Test
    void variablesAreReadFromTheSampleAndInsertedIntoACell() {
        TplSeed s = TplSeed.seed().open(null);
        // An enabled variable of the template's classify.
        DynamicObject dept = TplSeed.save("soehrr_rptclassifyvar", "name", "dept", "reportclassify", s.classify, "enable", "1");
        // The sample's Dept cell becomes the placeholder #{dept}, so loading finds a variable at
        // 0:0.
        String sampleJson = TplSeed.SHEET.replace("\"Dept\"", "\"#{dept}\"");
        s.openSample(sampleJson);
        RptSampleFormHelper.loadVarsByRptTpl(s.sampleParam, JSONObject.parseObject(sampleJson), s.tpl, s.entryId, true);
        List<RepRuntimeVar> vars = SheetManager.getSheetFromView(s.sample).getInvoker().getAllEnableByEntityId("soehrr_rpttplvar");
        assertEquals("0:0", vars.get(0).getPoint());

        // Inserting into 0:1 appends the placeholder to the cell's existing text, Staff.
        invoke(s, CallBackEnum.INSERT_VAR, "0:1:1:1", String.valueOf(dept.getLong("id")));
        Map<?, ?> cell = (Map<?, ?>) ((List<?>) arg(s, "updateCellsValue").get("cells")).get(0);
        assertEquals("Staff#{dept}", cell.get("v"));
        assertEquals("Staff#{dept}", SheetManager.getSheetFromView(s.sample).getCell(0, 1).getValue());
        // A second variable in the same cell is refused on the template page.
        invoke(s, CallBackEnum.INSERT_VAR, "0:1:1:1", String.valueOf(dept.getLong("id")));
        assertEquals("一个单元格只允许插入一个变量。", s.view.getTips().get(0));
        // The refused second insert adds nothing: the two entries are the one at 0:0 and the one
        // at 0:1.
        assertEquals(2, SheetManager.getSheetFromView(s.sample).getInvoker().getAllEnableByEntityId("soehrr_rpttplvar").size());
    }

    @Test
    void sheetFormulaWaitsForItsRangeAndCrossSheetFormulaIsSaved() {
        TplSeed s = TplSeed.seed().open(null).openSample(TplSeed.SHEET);
        // A formula on one sheet waits for its range. The cell is stored, with the empty call
        // SUM(), in the sample's custom parameter "cell".
        invoke(s, CallBackEnum.SHEET_CALC, "3:1:1:1", "SUM");
        Cell pending = (Cell) GzipTools.deSerializedBytes((String) s.sample.getFormShowParameter().getCustomParam("cell"));
        assertEquals("3:1 SUM()", pending.getRowAndCol() + " " + pending.getValue());
        // A function name the handler does not accept throws.
        assertThrows(IllegalArgumentException.class, () -> invoke(s, CallBackEnum.SHEET_CALC, "3:1:1:1", "MEDIAN"));

        invoke(s, CallBackEnum.CROSS_SHEET_CALC, "3:1:1:1", "SUM");
        // The cross-sheet variant asks for the sheet JSON, with a callback named after the
        // function.
        assertEquals("OPEN_FORMULA_JSON_SUM", arg(s, "getSpreadJson").get("callback"));

        TplSeed.template("T02", "Pay", s.classify);
        Cell edited = new Cell(3, 0);
        edited.setFormula("T02!A2+A2");
        // Puts an edited cross-sheet formula in the pending slot, as an earlier step would leave
        // it.
        s.sample.getFormShowParameter().setCustomParam("cell", GzipTools.toByteSerialized(edited));
        SoeHrrPageUtils.setSpreadJsonByPView(s.sample, GzipTools.compressJson(TplSeed.SHEET));
        invoke(s, CallBackEnum.GET_FORMULA_4SAVESHEET, "3:0:1:1", GzipTools.compressJson("[{\"r\":3,\"c\":1,\"f\":\"SUM(B2:B3)\"}]"));
        // Two formulas are sent: the one the client reported (SUM at 3:1) and the pending one at
        // 3:0.
        assertEquals(2, ((List<?>) arg(s, "setFormula").get("cells")).size());
        assertEquals("T02!A2+A2", SheetManager.getSheetFromView(s.sample).getCell(3, 0).getFormula());
        assertTrue(JSONObject.parseObject(GzipTools.uncompressJson((String) arg(s, "setSpreadJson").get("json")))
                .getJSONObject("sheets").containsKey("T02"));
        // The pending cell is removed once it has been saved.
        assertNull(s.sample.getFormShowParameter().getCustomParam("cell"));
    }
}
