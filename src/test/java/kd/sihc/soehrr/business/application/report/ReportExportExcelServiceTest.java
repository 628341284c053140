/*
 * Exporting a report with its detail files, below the row limit through the client spread
 * control and above it as an .xlsx written by EasyExcel.
 */
package kd.sihc.soehrr.business.application.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.store.MemoryStore;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.domain.collecttask.SumSeed;
import kd.sihc.soehrr.business.domain.largedetail.DetailFileSeed;

/**
 * Drives ReportExportExcelService.exportExcel with a compressed spread JSON, detail files keyed by
 * sheet, and a fill-area parameter, and checks both output paths. The seed step empties
 * MemoryStore and saves a fill task with one validation message on sheet T2, row 3. It also builds
 * the export view and the child view whose id ends in "emptyspread1", and sets the fill area of T2
 * to row 2, columns 0 to 2. With a few detail rows the service hands the expanded JSON to that
 * child view's client proxy as a batchExportExcelFiles call. With 10001 rows it writes an .xlsx to
 * the view's downloads, which the tests reopen with POI. Both paths are checked for the filled
 * rows, shifted formulas and later rows, merges, heights and the message column.
 */
class ReportExportExcelServiceTest {

    // title (merged over 3 columns), header, the fill row with a formula, a total row (merged)
    private static final String JSON = GzipTools.compressJson("{\"sheets\":{\"T2\":{\"rowCount\":4,\"columnCount\":3,"
            + "\"spans\":[{\"row\":0,\"col\":0,\"rowCount\":1,\"colCount\":3},{\"row\":3,\"col\":0,\"rowCount\":1,\"colCount\":2}],"
            + "\"data\":{\"dataTable\":{\"0\":{\"0\":{\"value\":\"Staff\"},\"1\":{},\"2\":{}},"
            + "\"1\":{\"0\":{\"value\":\"name\"},\"1\":{\"value\":\"amount\"},\"2\":{\"value\":\"double\"}},"
            + "\"2\":{\"0\":{},\"1\":{},\"2\":{\"formula\":\"B3*2\"}},"
            + "\"3\":{\"0\":{\"value\":\"total\"},\"1\":{},\"2\":{}}}}},"
            // a sheet with no fill area set up
            + "\"T3\":{\"data\":{\"dataTable\":{\"0\":{\"0\":{\"value\":\"notes\"}}}}}}}");

    /**
     * The export page: its downloads list and its child views are where both paths leave their
     * results.
     */
    private BaseView view;
    /**
     * Sheet and fill-area point for T2, built against view.
     */
    private SpreadModelParam param;

    @BeforeEach
    void seed() {
        // Clears the in-memory store, so ids and records from one test do not reach the next.
        MemoryStore.clear();
        DynamicObject task = SumSeed.save(new DynamicObject("soehrr_filltask"));
        // One validation message for T2 at error row 3. Detail rows start at row 2, so row 3 is
        // the second detail row, e2, and the message appears in column 3 next to it.
        SumSeed.save("soehrr_gzxcvalidateres", "bizobjid", task.getLong("id"), "form", "T2", "errorrow", 3, "checklevel", "0",
                "comparator", "amount too high");
        // The page id is built from the task id, so each seeded task gets its own export page.
        view = DetailFileSeed.view("export" + task.getLong("id"), task);
        view.getPageCache().put("data", "1");
        // Registers the child page at pageId + "emptyspread1". The below-limit path sends its
        // client call there, and the tests read the call back from this page.
        DetailFileSeed.view(view.getPageId() + "emptyspread1", task);
        // One row by three columns starting at row 2, column 0: exactly the fill row of the JSON
        // constant.
        param = DetailFileSeed.param(view, "T2", "2:0:1:3");
    }

    /**
     * Builds CSV lines "e1,10", "e2,20" and so on (name, then ten times the index), uploads them
     * as one file, and attaches it to a throwaway fill task as the entry for T2 covering rows 0 to
     * rows - 1. Returns that entry under "T2", the shape exportExcel takes.
     */
    private static Map<String, List<DynamicObject>> files(int rows) {
        List<String> lines = new ArrayList<>();
        for (int i = 1; i <= rows; i++) {
            lines.add("e" + i + "," + i * 10);
        }
        DynamicObject owner = new DynamicObject("soehrr_filltask");
        DetailFileSeed.fileEntry(owner, "entryentity", "T2", 0, rows - 1, DetailFileSeed.upload(lines.toArray(new String[0])));
        return Collections.singletonMap("T2", owner.getDynamicObjectCollection("entryentity"));
    }

    /** Exports 10001 detail rows, more than the client takes, and opens the written workbook. */
    private Workbook exportAboveTheLimit(String json, SpreadModelParam spreadParam) throws IOException {
        ReportExportExcelService service = new ReportExportExcelService();
        service.exportExcel(json, files(10001), spreadParam, view, "staff", "spread");
        // The first download is the written workbook; downloadTempFile turns it into a stream POI
        // can open.
        return new XSSFWorkbook(new FileInputStream(service.downloadTempFile(view.getDownloads().get(0))));
    }

    @Test
    void belowTheLimitTheClientExportsTheFilledJson() {
        // Three detail rows are well under the limit, so nothing is written to downloads and the
        // work goes to the client.
        new ReportExportExcelService().exportExcel(JSON, files(3), param, view, "staff", "spread");

        // The service records its client call on the child page, not on the export page.
        ClientViewProxy.Call call = view.getView(view.getPageId() + "emptyspread1")
                .getService(ClientViewProxy.class).getCalls().get(0);
        assertEquals("batchExportExcelFiles", call.getName());
        // The call's first argument is compressed JSON carrying fileName and a data array; the
        // first item's "json" is the expanded workbook.
        JSONObject sent = JSONObject.parseObject(GzipTools.uncompressJson((String) call.getArgs().get(0)));
        assertEquals("staff", sent.getString("fileName"));
        JSONObject sheet = JSONObject.parseObject(sent.getJSONArray("data").getJSONObject(0).getString("json"))
                .getJSONObject("sheets").getJSONObject("T2");
        JSONObject table = sheet.getJSONObject("data").getJSONObject("dataTable");
        List<String> rows = new ArrayList<>();
        // Reads from the fill start, row 2, to the new row count. Three detail rows replace one
        // template row, so T2 grows from 4 to 6 rows and rows 2 to 5 are read. Column 3 is the
        // message column, written as "-" where the row has no such cell.
        for (int r = 2; r < sheet.getIntValue("rowCount"); r++) {
            JSONObject row = table.getJSONObject(String.valueOf(r));
            rows.add(row.getJSONObject("0").getString("value") + " " + row.getJSONObject("1").getString("value") + " "
                    + row.getJSONObject("2").getString("formula") + " "
                    + (row.containsKey("3") ? row.getJSONObject("3").getString("value") : "-"));
        }
        // Each copy of the fill row gets its formula shifted to its own row (B3, B4, B5). Detail
        // rows carry an empty message cell except e2. The total row moves from row 3 to row 5 and
        // has no message cell.
        assertEquals("[e1 10 B3*2 , e2 20 B4*2 amount too high, e3 30 B5*2 , total null null -]", rows.toString());
        // the merge of the total row moves below the detail rows
        assertEquals(5, ((JSONArray) sheet.get("spans")).getJSONObject(1).getIntValue("row"));
    }

    @Test
    void rowsAfterATwoRowFillAreaKeepTheirMergeAndHeight() {
        // header, two fill rows (heights 12 and 13), a merged total row (height 14)
        String json = GzipTools.compressJson("{\"sheets\":{\"T2\":{\"rowCount\":5,\"columnCount\":2,"
                + "\"rows\":[null,null,{\"size\":12},{\"size\":13},{\"size\":14}],"
                + "\"spans\":[{\"row\":4,\"col\":0,\"rowCount\":1,\"colCount\":2}],"
                + "\"data\":{\"dataTable\":{\"0\":{\"0\":{}},\"1\":{\"0\":{\"value\":\"name\"},\"1\":{}},"
                + "\"2\":{\"0\":{},\"1\":{}},\"3\":{\"0\":{},\"1\":{}},\"4\":{\"0\":{\"value\":\"total\"},\"1\":{}}}}}}}");
        // The area "2:0:2:2" spans two rows, and two detail rows fill it exactly, so no rows are
        // inserted. The total stays at row 4 with its span, and the row sizes 12, 13 and 14 come
        // back unchanged.
        new ReportExportExcelService().exportExcel(json, files(2), DetailFileSeed.param(view, "T2", "2:0:2:2"), view, "staff", "spread");

        ClientViewProxy.Call call = view.getView(view.getPageId() + "emptyspread1")
                .getService(ClientViewProxy.class).getCalls().get(0);
        JSONObject sheet = JSONObject.parseObject(JSONObject.parseObject(GzipTools.uncompressJson((String) call.getArgs().get(0)))
                .getJSONArray("data").getJSONObject(0).getString("json")).getJSONObject("sheets").getJSONObject("T2");
        assertEquals("total", sheet.getJSONObject("data").getJSONObject("dataTable").getJSONObject("4").getJSONObject("0").getString("value"));
        assertEquals(4, sheet.getJSONArray("spans").getJSONObject(0).getIntValue("row"));
        assertEquals("[null,null,{\"size\":12},{\"size\":13},{\"size\":14}]", sheet.getJSONArray("rows").toJSONString());
    }

    @Test
    void aboveTheLimitAnEmptyRowLeftOutOfTheTemplateStaysEmpty() throws IOException {
        // row 3 between the fill row and the total row is empty, so the dataTable has no key 3
        String json = GzipTools.compressJson("{\"sheets\":{\"T2\":{\"data\":{\"dataTable\":{\"0\":{\"0\":{}},"
                + "\"1\":{\"0\":{\"value\":\"name\"},\"1\":{}},\"2\":{\"0\":{},\"1\":{}},\"4\":{\"0\":{\"value\":\"total\"}}}}}}}");
        // The dataTable has no key 3, so there is no template row 3 to copy. 10001 rows from row 2
        // end at row 10002, the empty row 3 becomes row 10003, and the total moves from 4 to
        // 10004.
        try (Workbook book = exportAboveTheLimit(json, DetailFileSeed.param(view, "T2", "2:0:1:2"))) {
            Sheet sheet = book.getSheet("T2");
            assertEquals("e10001", sheet.getRow(10002).getCell(0).getStringCellValue());
            assertEquals("total", sheet.getRow(10004).getCell(0).getStringCellValue());
        }
    }

    @Test
    void aboveTheLimitRowsAfterATwoRowFillAreaKeepTheirMergeAndHeight() throws IOException {
        // header, two fill rows, a merged total row (height 40)
        String json = GzipTools.compressJson("{\"sheets\":{\"T2\":{\"rows\":[null,null,null,null,{\"size\":40}],"
                + "\"spans\":[{\"row\":4,\"col\":0,\"rowCount\":1,\"colCount\":2}],"
                + "\"data\":{\"dataTable\":{\"0\":{\"0\":{}},\"1\":{\"0\":{\"value\":\"name\"},\"1\":{}},"
                + "\"2\":{\"0\":{},\"1\":{}},\"3\":{\"0\":{},\"1\":{}},\"4\":{\"0\":{\"value\":\"total\"},\"1\":{}}}}}}}");
        // A two-row area at rows 2 and 3 takes 10001 rows, adding 9999. The total moves from row 4
        // to 10003, and its merge moves with it.
        try (Workbook book = exportAboveTheLimit(json, DetailFileSeed.param(view, "T2", "2:0:2:2"))) {
            Sheet sheet = book.getSheet("T2");
            assertEquals("total", sheet.getRow(10003).getCell(0).getStringCellValue());
            assertEquals(10003, sheet.getMergedRegion(0).getFirstRow());
            // The source size of 40 reads back as 30 points in the workbook, a ratio of 0.75.
            assertEquals(30, Math.round(sheet.getRow(10003).getHeightInPoints()));
        }
    }

    @Test
    void aboveTheLimitEasyExcelWritesTheXlsx() throws IOException {
        // With the three-column area at row 2, e1 lands on row 2 and e10001 on row 10002, where
        // the formula has shifted to B10003*2. The total moves from row 3 to 10003, which is why
        // its merge is region 1 and the title's is region 0. The message for error row 3 stays on
        // row 3, column 3.
        try (Workbook book = exportAboveTheLimit(JSON, param)) {
            Sheet sheet = book.getSheet("T2");
            assertEquals("Staff", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("amount", sheet.getRow(1).getCell(1).getStringCellValue());
            assertEquals("e1", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals(10.0, sheet.getRow(2).getCell(1).getNumericCellValue());
            assertEquals("B3*2", sheet.getRow(2).getCell(2).getCellFormula());
            assertEquals("amount too high", sheet.getRow(3).getCell(3).getStringCellValue());
            assertEquals("e10001", sheet.getRow(10002).getCell(0).getStringCellValue());
            assertEquals("B10003*2", sheet.getRow(10002).getCell(2).getCellFormula());
            assertEquals("total", sheet.getRow(10003).getCell(0).getStringCellValue());
            assertEquals(10003, sheet.getMergedRegion(1).getFirstRow());
            // the sheet without a fill area keeps its text and is hidden
            assertEquals("notes", book.getSheet("T3").getRow(0).getCell(0).getStringCellValue());
            assertEquals(true, book.isSheetHidden(book.getSheetIndex("T3")));
        }
    }
}
