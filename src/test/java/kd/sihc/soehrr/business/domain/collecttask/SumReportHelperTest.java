/*
 * Summing the workbooks of a collect task's fill tasks into one summary workbook.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.store.MemoryStore;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;

class SumReportHelperTest {

    @BeforeEach
    void clear() {
        // Empties the store before each test, so templates, tasks and ids from one test never show
        // up in another.
        MemoryStore.clear();
    }

    /**
     * Unzips a workbook and returns one sheet's dataTable, which is keyed by row index and then by
     * column index, both as strings.
     */
    private static JSONObject dataTable(String gzip, String sheet) {
        return JSONObject.parseObject(GzipTools.uncompressJson(gzip)).getJSONObject("sheets")
                .getJSONObject(sheet).getJSONObject("data").getJSONObject("dataTable");
    }

    @Test
    void sumsTheSameCellsOfThreeFillTasks() {
        // rows 1-2, cols 1-2 are filled; (2,1) lies in a lock area and keeps the template's text
        DynamicObject tpl = SumSeed.template("T1", "0", "0",
                SumSeed.workbook("T1", new Object[][]{{"item", "a", "b"}, {"x", null, null}, {"y", "locked", null}}),
                "1", "1:1:2:2", "5", "2:1:1:1");
        DynamicObject hq = SumSeed.org("HQ", "01");
        DynamicObject task = SumSeed.collectTask(hq, tpl);
        Object[][][] values = {
                {{"item", "a", "b"}, {"x", 1, "10"}, {"y", 100, 4}},
                {{"item", "a", "b"}, {"x", 2, "20"}, {"y", 200, 5}},
                {{"item", "a", "b"}, {"x", "3.5", "abc"}, {"y", 300, 6}}};
        Long[] ids = new Long[3];
        for (int i = 0; i < 3; i++) {
            // Every unit gets its own org with a sortcode under "01", and the same fill area as
            // the template.
            ids[i] = SumSeed.fillTask(task, SumSeed.org("U" + i, "01" + i), tpl,
                    SumSeed.workbook("T1", values[i]), "1:1:2:2").getLong("id");
        }

        Map<String, String> result = SumReportHelper.sumReport(Arrays.asList(ids), task.getLong("id"));

        JSONObject sum = dataTable(result.get("sheetJson"), "T1");
        // 1 + 2 + "3.5" gives 6.5, so numeric text is parsed and counted.
        assertEquals(new BigDecimal("6.5"), sum.getJSONObject("1").getJSONObject("1").getBigDecimal("value"));
        // "abc" is not a number and is left out of the sum
        assertEquals(new BigDecimal("30"), sum.getJSONObject("1").getJSONObject("2").getBigDecimal("value"));
        // 4 + 5 + 6 = 15 for row 2, column 2.
        assertEquals(new BigDecimal("15"), sum.getJSONObject("2").getJSONObject("2").getBigDecimal("value"));
        // The units hold 100, 200 and 300 here, but the lock area at 2:1:1:1 keeps the template's
        // text.
        assertEquals("locked", sum.getJSONObject("2").getJSONObject("1").getString("value"));
        JSONObject record = JSONObject.parseObject(result.get("recordJson")).getJSONObject("T1");
        assertEquals(3, record.getJSONArray("orgs").size());
        // The drill-down of cell 1:1 has one entry per summed fill task.
        assertEquals(3, record.getJSONObject("cellSumDetail").getJSONArray("1:1").size());
        // drill-down lists the summed cells but not the locked one
        DynamicObject lockArea = new DynamicObject("soehrr_rpttplarea");
        lockArea.set("areatype", "5");
        lockArea.set("areapoint", "2:1:1:1");
        AreaSettingDto lock = new AreaSettingDto();
        lock.dyConvert2Dto(lockArea);
        List<String> linked = SumReportHelper.getLinkedData(result.get("recordJson"), "T1", Collections.singletonList(lock));
        // Each linked cell comes back as a one-cell point "row:col:1:1"; 2:1 is missing because
        // the lock area is passed in.
        assertEquals(Arrays.asList("1:1:1:1", "1:2:1:1", "2:2:1:1"), linked.stream().sorted().collect(Collectors.toList()));
        // With no fill tasks there is nothing to sum, and the result is null rather than an empty
        // map.
        assertNull(SumReportHelper.sumReport(Collections.emptyList(), task.getLong("id")));
    }

    /**
     * Prints rows from..to of columns 0 and 1 as "first second;". A formula wins over a value, and
     * an empty cell prints as null.
     */
    private static String rows(JSONObject table, int from, int to) {
        StringBuilder rows = new StringBuilder();
        for (int r = from; r <= to; r++) {
            JSONObject row = table.getJSONObject(String.valueOf(r));
            JSONObject first = row.getJSONObject("0");
            JSONObject second = row.getJSONObject("1");
            rows.append(first.containsKey("formula") ? first.getString("formula") : first.getString("value")).append(' ')
                    .append(second.containsKey("formula") ? second.getString("formula") : second.getString("value")).append(';');
        }
        return rows.toString();
    }

    @Test
    void listAndDetailSheetsStackTheUnitsRowsInSortOrder() {
        // list sum: one data row per unit, then the total row (last row of the fill area)
        DynamicObject list = SumSeed.template("TL", "0", "1",
                SumSeed.workbook("TL", new Object[][]{{"unit", "n"}, {null, null}, {"total", null}, {"note", null}}),
                "1", "1:0:2:2", "3", "2:0:1:2");
        DynamicObject listTask = SumSeed.collectTask(SumSeed.org("HQ", "0"), list);
        // B is saved first and listed first, but its sortcode 02 comes after A's 01.
        Long b = SumSeed.fillTask(listTask, SumSeed.org("B", "02"), list,
                SumSeed.workbook("TL", new Object[][]{{"unit", "n"}, {"B", 5}, {"total", 5}, {"note", null}}), "1:0:2:2").getLong("id");
        Long a = SumSeed.fillTask(listTask, SumSeed.org("A", "01"), list,
                SumSeed.workbook("TL", new Object[][]{{"unit", "n"}, {"A", 3}, {"total", 3}, {"note", null}}), "1:0:2:2").getLong("id");
        Map<String, String> listSum = SumReportHelper.sumReport(Arrays.asList(b, a), listTask.getLong("id"));
        // The two unit rows land at 0-based rows 1 and 2, which are spreadsheet rows 2-3, so the
        // total row sums A2:A3 and B2:B3; the note row is pushed down from 3 to 4.
        assertEquals("A 3;B 5;SUM(A2:A3) SUM(B2:B3);note null;", rows(dataTable(listSum.get("sheetJson"), "TL"), 1, 4));
        // Two unit rows plus the total row give a fill area of three rows.
        assertEquals("1:0:3:2", JSONObject.parseObject(listSum.get("recordJson")).getJSONObject("TL").getString("fillArea"));

        // detail sum: the units' fill areas of 2 and 1 rows take the place of the template's 1 row
        DynamicObject detail = SumSeed.template("TD", "1", "0",
                SumSeed.workbook("TD", new Object[][]{{"name", "n"}, {null, null}, {"end", null}}), "1", "1:0:1:2");
        DynamicObject detailTask = SumSeed.collectTask(SumSeed.org("HQ", "0"), detail);
        Long d2 = SumSeed.fillTask(detailTask, SumSeed.org("D2", "02"), detail,
                SumSeed.workbook("TD", new Object[][]{{"name", "n"}, {"b1", 1}, {"end", null}}), "1:0:1:2").getLong("id");
        Long d1 = SumSeed.fillTask(detailTask, SumSeed.org("D1", "01"), detail,
                SumSeed.workbook("TD", new Object[][]{{"name", "n"}, {"a1", 1}, {"a2", 2}, {"end", null}}), "1:0:2:2").getLong("id");
        Map<String, String> detailSum = SumReportHelper.sumReport(Arrays.asList(d2, d1), detailTask.getLong("id"));
        // D1 (sortcode 01) gives two rows and D2 gives one, so they fill rows 1-3 and "end" moves
        // from row 2 to row 4.
        assertEquals("a1 1;a2 2;b1 1;end null;", rows(dataTable(detailSum.get("sheetJson"), "TD"), 1, 4));
        assertEquals("1:0:3:2", JSONObject.parseObject(detailSum.get("recordJson")).getJSONObject("TD").getString("fillArea"));
    }

    /** The summed sheet of a detail template (its fill area, spans and row settings given) over one fill task per area. */
    private static JSONObject detailSum(Object[][] values, String area, String spans, String rows, String... taskAreas) {
        JSONObject book = JSONObject.parseObject(GzipTools.uncompressJson(SumSeed.workbook("TD", values)));
        JSONObject sheet = book.getJSONObject("sheets").getJSONObject("TD");
        // Spans and row settings go only into the template's workbook; the fill tasks get the
        // plain workbook.
        sheet.put("spans", JSONArray.parseArray(spans));
        sheet.put("rows", JSONArray.parseArray(rows));
        DynamicObject tpl = SumSeed.template("TD", "1", "0", GzipTools.compressJson(book.toJSONString()), "1", area);
        DynamicObject task = SumSeed.collectTask(SumSeed.org("HQ", "0"), tpl);
        List<Long> ids = new ArrayList<>();
        // Every unit has the same values, and only its own fill area point decides how many rows
        // it adds to the detail area.
        for (int i = 0; i < taskAreas.length; i++) {
            ids.add(SumSeed.fillTask(task, SumSeed.org("U" + i, "0" + i), tpl, SumSeed.workbook("TD", values), taskAreas[i])
                    .getLong("id"));
        }
        return JSONObject.parseObject(GzipTools.uncompressJson(SumReportHelper.sumReport(ids, task.getLong("id")).get("sheetJson")))
                .getJSONObject("sheets").getJSONObject("TD");
    }

    /** The sheet's spans as "row+rowCount@col", sorted. */
    private static List<String> spans(JSONObject sheet) {
        return sheet.getJSONArray("spans").stream().map(span -> (JSONObject) span)
                .map(span -> span.getIntValue("row") + "+" + span.getIntValue("rowCount") + "@" + span.getIntValue("col"))
                .sorted().collect(Collectors.toList());
    }

    @Test
    void rowsInsertedBelowTheDetailAreaMoveTheMergesTheyCross() {
        // the merge in column 2 ends just above the inserted row, the one in column 3 runs across it
        JSONObject sheet = detailSum(new Object[][]{{"h", "h", "s", "t"}, {"x", 1, null, null}, {"note", null, null, null},
                {"end", null, null, null}}, "1:0:1:2", "[{row:0,rowCount:2,col:2,colCount:1},{row:1,rowCount:2,col:3,colCount:1}]",
                null, "1:0:1:2", "1:0:1:2");
        // The column-2 merge over rows 0-1 ends above the new row and stays. The column-3 merge
        // over rows 1-2 comes out as row 1 alone plus the old row 2, now moved down to row 3.
        assertEquals(Arrays.asList("0+2@2", "1+1@3", "3+1@3"), spans(sheet));
    }

    @Test
    void rowsDeletedAtTheEndOfTheDetailAreaTakeTheirMergesAndRowSettings() {
        // rows 2 and 3 go: the merge in column 2 lies in them, the one in column 3 runs on over rows 4 and 5
        JSONObject sheet = detailSum(new Object[][]{{"h", "h", "s", "t"}, {"x", 1, null, null}, {"x", 2, null, null},
                {"x", 3, null, null}, {"a", null, null, null}, {"b", null, null, null}, {"end", null, null, null}}, "1:0:3:2",
                "[{row:3,rowCount:1,col:2,colCount:1},{row:3,rowCount:3,col:3,colCount:1}]",
                "[{size:10},{size:11},{size:12},{size:13},{size:14},{size:15},{size:16}]", "1:0:1:2");
        // The column-2 merge lay wholly in row 3 and is dropped. The column-3 merge over rows 3-5
        // loses row 3, and rows 4-5 move up two to become 2+2.
        assertEquals(Collections.singletonList("2+2@3"), spans(sheet));
        // Seven rows less the two removed gives 5.
        assertEquals(5, sheet.getIntValue("rowCount"));
        // The settings of rows 2 and 3 (sizes 12 and 13) go with them.
        assertEquals(Arrays.asList(10, 11, 14, 15, 16), sheet.getJSONArray("rows").stream()
                .map(row -> ((JSONObject) row).getIntValue("size")).collect(Collectors.toList()));
    }

    @Test
    void sheetNamesAreDescribedByTheirImportableTemplatesInTheirOrder() {
        // Each entry is number, name, rpttype and collecttype; TL's pair "0","1" is the list kind
        // also used in the list-summary test.
        String[][] templates = {{"TS", "Staff", "0", "0"}, {"TL", "List", "0", "1"}, {"TD", "Details", "1", "0"}};
        for (String[] template : templates) {
            SumSeed.save("soehrr_rpttpl", "number", template[0], "name", new LocaleString(template[1]), "rpttype", template[2],
                    "collecttype", template[3]);
        }
        // a list summary is not imported and an unknown sheet has no template: both are left out
        assertEquals(Arrays.asList("Details", "Staff"), SumReportHelper.getSheetNamesDesc(Arrays.asList("TD", "TL", "TX", "TS")));
        // When every name is left out, the result is an empty list, not null.
        assertEquals(Collections.emptyList(), SumReportHelper.getSheetNamesDesc(Arrays.asList("TL", "TX")));
    }
}
