/*
 * Template designer callbacks, started as the host starts them: RptTplCallBackHandler.invokeMethod
 * with the callback name and the page's selection (save, areas).
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sihc.soehrr.business.domain.rpttplarea.RptTplAreaService;
import kd.sihc.soehrr.common.enums.CallBackEnum;

/**
 * Each test starts from TplSeed.seed, which clears the in-memory store and seeds T01 with a fill
 * area at rows 1-5, columns 0-3. Areas are compared as "type@row:col:rowCount:colCount" strings:
 * type 1 is a fill area, 5 a lock, 6 a last-period fetch and 3 a list total. The same format is
 * used whether the areas come from the store or from the page cache.
 */
class RptTplCallBackHandlerTest {

    /**
     * Sets the page selection to area and then sends the callback's method name with args, the way
     * the host does. The selection is written into the shared s.param, so a later select call
     * replaces it.
     */
    private static void invoke(TplSeed s, CallBackEnum callBack, String area, String args) {
        RptTplCallBackHandler.ins().invokeMethod(callBack.getM(), args, s.select(area), TplSeed.PLUGIN);
    }

    /**
     * Reads the template's area rows straight from soehrr_rpttplarea, matched by reportconfid.
     * This shows what a save persisted, as distinct from what the page cache holds.
     */
    private static List<String> storedAreas(DynamicObject tpl) {
        DynamicObject[] rows = new HRBaseServiceHelper("soehrr_rpttplarea").query("areatype,areapoint",
                new QFilter[]{new QFilter("reportconfid", "=", tpl.getLong("id"))}, "areatype");
        return Arrays.stream(rows).map(r -> r.getString("areatype") + "@" + r.getString("areapoint")).collect(java.util.stream.Collectors.toList());
    }

    /** The client's JSON with one data validation inside the fill area and one below it. */
    private static String clientJson(String sheetName) {
        // Renames the sheet by replacing the quoted "T01" token, which appears both as the sheets
        // key and as the name value. With "T01" the JSON is left unchanged.
        JSONObject book = JSONObject.parseObject(TplSeed.SHEET.replace("\"T01\"", "\"" + sheetName + "\""));
        // The first rule sits at row 2, column 1, inside the fill rows 1-5. The second sits at row
        // 9, below the fill area.
        book.getJSONObject("sheets").getJSONObject(sheetName).put("validations", JSONArray.parseArray(
                "[{\"condition\":{\"ranges\":[{\"row\":2,\"col\":1,\"rowCount\":1,\"colCount\":1}]}},"
                + "{\"condition\":{\"ranges\":[{\"row\":9,\"col\":1,\"rowCount\":1,\"colCount\":1}]}}]"));
        // The callback is given gzip-compressed JSON, so the test compresses it the same way.
        return GzipTools.compressJson(book.toJSONString());
    }

    @Test
    void saveStoresTrimmedJsonAndPersistsNewAreas() {
        TplSeed s = TplSeed.seed().open(null);
        // Lock area at row 2, columns 1-2, inside the fill area. At this point it exists only in
        // the page cache.
        invoke(s, CallBackEnum.LOCK_AREA, "2:1:1:2", "");
        invoke(s, CallBackEnum.SAVE_SPREAD_DATA, "2:1:1:2", clientJson("T01"));

        // The template is reloaded from the store, so the assertions check what was persisted
        // rather than the seeded object.
        DynamicObject stored = TplSeed.load("soehrr_rpttpl", s.tpl.getLong("id"));
        JSONObject saved = JSONObject.parseObject(GzipTools.uncompressJson(
                stored.getDynamicObjectCollection("entryentity").get(0).getString("json_tag")));
        JSONArray validations = saved.getJSONObject("sheets").getJSONObject("T01").getJSONArray("validations");
        // The rule below the fill area is dropped; the kept one is stretched over the fill rows 1-5.
        assertEquals(1, validations.size());
        // Column 1 is B. The zero-based fill rows 1-5 become the one-based rows 2-6, which gives
        // B2:B6.
        assertEquals("B2:B6", validations.getJSONObject(0).getString("ranges"));
        // The trimmed JSON is sent back to the client exactly once.
        assertEquals(1, s.calls("setSpreadJson").size());
        // After the save the lock area is also stored, with type 5, next to the seeded fill area.
        assertEquals(Arrays.asList("1@1:0:5:4", "5@2:1:1:2"), storedAreas(s.tpl));
        // The cache was reloaded from the store: the lock area is now a stored row.
        assertEquals(Arrays.asList("1@1:0:5:4", "5@2:1:1:2"), s.cachedAreas());
        // The host's save button then asks the client for the JSON under SAVE_SPREAD_DATA.
        RptTplService.getInstance().afterSaveBillCommands(SheetManager.getSheetFromView(s.view)).forEach(c -> c.invokeMethod(s.param));
        // The first argument is a map whose "callback" key names SAVE_SPREAD_DATA. This makes the
        // client's reply come back through the save callback.
        assertEquals(CallBackEnum.SAVE_SPREAD_DATA.getM(), ((Map<?, ?>) s.calls("saveSpreadJson").get(0).getArgs().get(0)).get("callback"));
    }

    @Test
    void savingACopyRenumbersTheSheetAndCopiesTheSourceAreas() {
        // Only T01 and its fill area are seeded here. The copy is stored next, with a sample JSON
        // but no areas and no editing JSON.
        TplSeed s = TplSeed.seed();
        DynamicObject copy = new DynamicObject("soehrr_rpttpl");
        copy.set("number", "T02");
        copy.set("name", "Staff-复制");
        copy.set("reportclassify", s.classify);
        DynamicObject entry = copy.getDynamicObjectCollection("entryentity").addNew();
        entry.set("isnowedit", Boolean.TRUE);
        entry.set("samplejson_tag", GzipTools.compressJson(TplSeed.SHEET));
        TplSeed.save(copy);
        // s.tpl now points at the copy while s.source stays T01. As a result open(TRUE) uses T01's
        // id as the form pk and loads the copy into the model.
        s.tpl = copy;
        s.open(Boolean.TRUE);

        // The client still sends a sheet named T01.
        invoke(s, CallBackEnum.SAVE_SPREAD_DATA, "2:1:1:1", clientJson("T01"));

        DynamicObject stored = TplSeed.load("soehrr_rpttpl", copy.getLong("id"));
        String json = GzipTools.uncompressJson(stored.getDynamicObjectCollection("entryentity").get(0).getString("json_tag"));
        // The saved workbook's sheet key is now the copy's number, T02.
        assertTrue(JSONObject.parseObject(json).getJSONObject("sheets").containsKey("T02"));
        // The client is told to rename its sheet to T02.
        assertEquals(Arrays.asList("T02"), ((Map<?, ?>) s.calls("setSheetName").get(0).getArgs().get(0)).get("names"));
        // The copy receives the source template's fill area, 1@1:0:5:4.
        assertEquals(Arrays.asList("1@1:0:5:4"), storedAreas(copy));
        // After the save, the iscopy parameter on the view is set to FALSE.
        assertEquals(Boolean.FALSE, s.view.getFormShowParameter().getCustomParam("iscopy"));
    }

    @Test
    void marksAreasInsideTheFillAreaAndRejectsOverlaps() {
        TplSeed s = TplSeed.seed();
        // Type-4 area at row 2, column 3, inside the fill rows 1-5.
        TplSeed.area(s, "4", "2:3:1:1");
        s.open(null);
        // A new fill area replaces the old one; the calculation area inside is painted again.
        invoke(s, CallBackEnum.FILL_AREA, "1:0:6:4", "");
        // The type-4 area keeps its place, and the new fill area replaces the old one after it.
        assertEquals(Arrays.asList("4@2:3:1:1", "1@1:0:6:4"), s.cachedAreas());
        // The client receives one clearArea and then two setArea calls: one for the new fill area
        // and one repainting the area inside it.
        assertEquals(Arrays.asList("clearArea", "setArea", "setArea"), Arrays.asList(s.view.getService(kd.bos.mvc.form.ClientViewProxy.class)
                .getCalls().stream().map(c -> c.getName()).toArray()));

        // Row 3, columns 0-1: a free range inside the fill area.
        invoke(s, CallBackEnum.LOCK_AREA, "3:0:1:2", "");
        // Rows 3-4, column 1, which overlaps the lock just set at 3:1, so it is refused.
        invoke(s, CallBackEnum.LOCK_AREA, "3:1:2:1", "");
        invoke(s, CallBackEnum.LAST_PERIOD_NUM_AREA, "5:0:1:3", "");
        // The list total is placed on row 6, the last row of the new fill area.
        invoke(s, CallBackEnum.LIST_SUMMARY_AREA, "6:0:1:4", "");
        assertEquals(Arrays.asList("4@2:3:1:1", "1@1:0:6:4", "5@3:0:1:2", "6@5:0:1:3", "3@6:0:1:4"), s.cachedAreas());
        // The overlapping lock was refused; the fetch area waits for its target range.
        assertEquals("请在未设置过其他区域的“填报区”内设置“锁定区”。", s.view.getTips().get(0));
        // The fetch area's point is kept on the sheet's relation DTO until its target range is
        // chosen.
        assertEquals("5:0:1:3", SheetManager.getSheetFromView(s.view).getRelationDto().getAreaPoint());
        // The total row sums each column over the fill rows above it.
        List<?> formulas = (List<?>) ((Map<?, ?>) s.calls("setFormula").get(0).getArgs().get(0)).get("cells");
        // Column 0 is A. The zero-based rows 1-5 above the total row 6 become A2:A6.
        assertEquals("SUM(A2:A6)", ((Map<?, ?>) formulas.get(0)).get("f"));
        // A fill area may not be redrawn while other areas sit inside it.
        invoke(s, CallBackEnum.FILL_AREA, "0:0:8:4", "");
        assertEquals("1@1:0:6:4", s.cachedAreas().get(1));
    }

    @Test
    void clearsAreasInTheSelectionAndAsksBeforeDroppingRules() {
        TplSeed s = TplSeed.seed();
        // Lock at row 3, columns 0-1, and below it a total row 5 across all four fill columns.
        TplSeed.area(s, "5", "3:0:1:2");
        TplSeed.area(s, "3", "5:0:1:4");
        // A verification rule of the version whose expression refers to T01 cells. It exists only
        // so that clearing the fill area has a rule to drop.
        TplSeed.save("soehrr_rpttplverrule", "reportconfid", s.tpl, "repentryid", s.entryId,
                "expression", "T01!1:0+T01!1:1=T01!2:0", "comparator", "=", "checklevel", "0", "point", "2:0");
        s.open(null);
        // The lock row is cleared and gets the fill styling back; nothing to clear shows a tip.
        invoke(s, CallBackEnum.CLEAR_AREA, "3:0:1:4", "");
        // Row 8 has no area, so nothing is cleared.
        invoke(s, CallBackEnum.CLEAR_AREA, "8:0:1:1", "");
        assertEquals(Arrays.asList("1@1:0:5:4", "3@5:0:1:4"), s.cachedAreas());
        // The cleared lock cells are repainted with type 1, the fill styling.
        assertEquals(1, ((Map<?, ?>) ((List<?>) s.calls("setArea").get(0).getArgs().get(0)).get(0)).get("type"));
        assertEquals("所选区域内暂无可清除的区域。", s.view.getTips().get(0));
        // Clearing the fill area would drop its rule: the user is asked first.
        invoke(s, CallBackEnum.CLEAR_AREA, "0:0:9:9", "");
        // The confirmation's callback id is CLEAR_AREA, so the user's answer comes back through
        // that callback.
        assertEquals(CallBackEnum.CLEAR_AREA.getM(), s.view.getConfirms().get(0).getListener().getCallBackId());
        // Until the user confirms, both remaining areas stay cached.
        assertEquals(2, s.cachedAreas().size());
        // This is the confirmed path: passing true clears every area in the selection, together
        // with the rules.
        RptTplFormHelper.clearArea(s.select("0:0:9:9"), TplSeed.PLUGIN, true);
        assertEquals(0, s.cachedAreas().size());
        assertTrue(SheetManager.getSheetFromView(s.view).getAllSheetRuleByEntity("soehrr_rpttplverrule").isEmpty());
        // The total row's formulas were reset with it.
        assertEquals(4, ((List<?>) ((Map<?, ?>) s.calls("setFormula").get(0).getArgs().get(0)).get("cells")).size());
    }

    @Test
    void collectTypeChangeDropsTotalRowAndRetypesFillArea() {
        TplSeed s = TplSeed.seed();
        // Total row on row 5, columns 0-3.
        TplSeed.area(s, "3", "5:0:1:4");
        s.open(null);
        // Calling with "1" removes the total row and leaves the fill area re-typed to 2.
        RptTplAreaService.ins().clearTotalSummaryArea(s.select("0:0:1:1"), "1");
        assertEquals(Arrays.asList("2@1:0:5:4"), s.cachedAreas());
        // This callback then clears the remaining area, leaving nothing cached.
        invoke(s, CallBackEnum.GET_FORMULA_4CLREAR, "0:0:1:1", "");
        assertEquals(0, s.cachedAreas().size());
    }

    @Test
    void clearAreaByTypeRestylesInsideTheFillAreaAndClearsOutside() {
        TplSeed s = TplSeed.seed();
        // Lock inside the fill rows 1-5.
        TplSeed.area(s, "5", "3:0:1:2");
        // Lock on row 7, outside the fill area.
        TplSeed.area(s, "5", "7:0:1:1");
        s.open(null);
        RptTplAreaService.ins().clearAreaByType(s.select("0:0:1:1"), AreaSettingEnum.LOCK);
        assertEquals(Arrays.asList("1@1:0:5:4"), s.cachedAreas());
        // Only the outside lock is sent to clearArea, with r, c, rc and cc as row, column, row
        // count and column count.
        assertEquals("[{r=7, c=0, rc=1, cc=1}]", ((Map<?, ?>) s.calls("clearArea").get(0).getArgs().get(0)).get("ranges").toString());
        // The inside lock is repainted as fill area, type 1, rather than cleared.
        assertEquals(1, ((Map<?, ?>) ((List<?>) s.calls("setArea").get(0).getArgs().get(0)).get(0)).get("type"));
        // Cleared areas are gone: a second clear finds none and sends nothing.
        RptTplAreaService.ins().clearAreaByType(s.select("0:0:1:1"), AreaSettingEnum.LOCK);
        // The call counts stay at one each, so the second clear sent nothing to the client.
        assertEquals(Arrays.asList(1, 1), Arrays.asList(s.calls("clearArea").size(), s.calls("setArea").size()));
    }

    @Test
    void retypingTheFillAreaTwiceLeavesOneLiveArea() {
        TplSeed s = TplSeed.seed().open(null);
        // "1" re-types the fill area and "0" types it back to 1. The assertions then check that
        // only one area is left, not two.
        RptTplAreaService.ins().updateFillToDynamicArea(s.select("0:0:1:1"), "1");
        RptTplAreaService.ins().updateFillToDynamicArea(s.select("0:0:1:1"), "0");
        assertEquals(Arrays.asList("1@1:0:5:4"), s.cachedAreas());
        invoke(s, CallBackEnum.SAVE_SPREAD_DATA, "0:0:1:1", clientJson("T01"));
        // The save stores that single area as well.
        assertEquals(Arrays.asList("1@1:0:5:4"), storedAreas(s.tpl));
    }
}
