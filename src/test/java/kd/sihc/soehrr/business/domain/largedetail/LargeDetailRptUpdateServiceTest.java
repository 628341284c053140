/*
 * Update import of a detail summary: the template workbook to fill, reading the filled
 * workbook back, and rewriting the summary's CSV files with it.
 */
package kd.sihc.soehrr.business.domain.largedetail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.store.MemoryStore;
import kd.sdk.sihc.soehrr.common.model.rpt.SheetContent;
import kd.sihc.soehrr.business.domain.collecttask.SumSeed;

class LargeDetailRptUpdateServiceTest {

    /**
     * Builds a one-sheet workbook named T2 from the rows, writes each non-null value as its string
     * form (11 becomes the text "11"), uploads it, and returns the path the file service hands
     * back, which readExcel then takes as its url.
     */
    private static String xlsx(Object[][] rows) throws IOException {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet("T2");
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    // A null leaves the cell absent rather than empty text, which is how the tests
                    // build a row that has no name.
                    if (rows[r][c] != null) {
                        row.createCell(c).setCellValue(String.valueOf(rows[r][c]));
                    }
                }
            }
            book.write(out);
            return FileServiceFactory.getAttachmentFileService().upload(
                    new FileItem("import.xlsx", "/seed/import.xlsx", new ByteArrayInputStream(out.toByteArray())));
        }
    }

    /** Saves the detail template T2 of the workbook, with one head row and column 0 as key. */
    private static DynamicObject template(String book) {
        // The last argument "2:0:2:2" is passed again, unchanged, to DetailFileSeed.param when the
        // summary is paged below.
        DynamicObject tpl = SumSeed.template("T2", "1", "0", book, "1", "2:0:2:2");
        tpl.set("headrownum", 1);
        tpl.set("colnums", "0");
        return SumSeed.save(tpl);
    }

    /**
     * Runs the whole update path in order: template JSON, read of the filled workbook, then the
     * rewrite of the summary's CSV files.
     */
    @Test
    void updateImportRewritesTheMatchingRowsOfTheSummaryFiles() throws IOException {
        // Clears the in-memory store so that ids and records from other tests cannot match the
        // queries here.
        MemoryStore.clear();
        DetailFileSeed.params(5000, 1);
        // Workbook rows: a title row "staff", the head row "name", "amount", and an empty row.
        String book = SumSeed.workbook("T2", new Object[][]{{"staff", null}, {"name", "amount"}, {null, null}});
        DynamicObject tpl = template(book);
        DynamicObject sum = new DynamicObject("soehrr_sumlargedetail");
        sum.set("collecttask", 77L);
        sum.set("trepcontent_tag", book);
        // Gives the summary one T2 file entry whose CSV holds the rows "e1,1" and "e2,2".
        DetailFileSeed.fileEntry(sum, "fileentryentity", "T2", 0, 1, DetailFileSeed.upload("e1,1", "e2,2"));
        SumSeed.save(sum);
        // A report under the same collect task 77 that points at the template and its entry id.
        SumSeed.save("soehrr_report", "collecttask", 77L, "rpttpl", tpl, "repentryid", SumSeed.entryId(tpl));
        String sumId = String.valueOf(sum.getLong("id"));
        LargeDetailRptUpdateService service = new LargeDetailRptUpdateService();

        // The response's data array holds, in its first element, a "json" string that is JSON
        // again, so it is parsed twice.
        JSONObject tplJson = JSONObject.parseObject(JSONObject.parseObject(service.genEmpRepTplJson(sumId, book, "update"))
                .getJSONArray("data").getJSONObject(0).getString("json"));
        // Row "1" of the data table is the head row, because row 0 holds the title "staff".
        JSONObject head = tplJson.getJSONObject("sheets").getJSONObject("T2").getJSONObject("data")
                .getJSONObject("dataTable").getJSONObject("1");
        // The key column comes out with a leading "*", and a third column at index 2 carries the
        // marker text "SRIUBS".
        assertEquals("*name", head.getJSONObject("0").getString("value"));
        assertEquals("SRIUBS", head.getJSONObject("2").getString("value"));

        // e9 is in no file; the row without a name is refused
        String url = xlsx(new Object[][]{{"staff"}, {"*name", "amount", "SRIUBS"}, {"e1", 11}, {"e9", 99}, {null, 7}});
        Map<String, SheetContent> content = service.readExcel(false, url, sumId);
        assertTrue(content.get("T2").isValidTpl());
        // The nameless row is zero-based row 4, so its error is keyed by the one-based row number
        // 5.
        assertEquals(Collections.singleton(5), content.get("T2").getErrors().keySet());

        // Returns, per sheet, the keys found in no file together with their row; e9 sits at
        // zero-based index 3, so it maps to row 4.
        Map<String, Map<String, Integer>> unmatched = service.updateDetailFiles(sumId, content, null);

        assertEquals(Collections.singletonMap("T2", Collections.singletonMap("e9", 4)), unmatched);
        // the summary sheet pages the rewritten file, a row per page
        DynamicObject stored = MemoryStore.load("soehrr_sumlargedetail", sum.getPkValue());
        // e1 takes the new amount 11 while e2, which the workbook leaves out, keeps 2.
        assertEquals(Arrays.asList("e1|11", "e2|2"), DetailFileSeed.page(
                DetailFileSeed.param(DetailFileSeed.view("sum", stored), "T2", "2:0:2:2"), "T2", "0", false));

        // a workbook whose marker column was removed is no template
        String changed = xlsx(new Object[][]{{"staff"}, {"*name", "amount"}, {"e1", 12}});
        // Without the marker column, the sheet no longer counts as a valid template.
        assertEquals(false, service.readExcel(false, changed, sumId).get("T2").isValidTpl());
    }

    /**
     * A rewrite that fails part way must leave the stored entries and the earlier file as they
     * were.
     */
    @Test
    void failedUpdateKeepsTheOldFilesTheRolledBackRowsPointAt() throws IOException {
        MemoryStore.clear();
        String book = SumSeed.workbook("T2", new Object[][]{{"staff", null}, {"name", "amount"}, {null, null}});
        DynamicObject tpl = template(book);
        DynamicObject sum = new DynamicObject("soehrr_sumlargedetail");
        sum.set("collecttask", 77L);
        sum.set("trepcontent_tag", book);
        // The first file holds the single row "e1,1".
        String first = DetailFileSeed.upload("e1,1");
        DetailFileSeed.fileEntry(sum, "fileentryentity", "T2", 0, 0, first);
        // the second file is gone from the file service, so its rewrite fails after the first
        DetailFileSeed.fileEntry(sum, "fileentryentity", "T2", 1, 1, "/seed/missing.csv");
        SumSeed.save(sum);
        SumSeed.save("soehrr_report", "collecttask", 77L, "rpttpl", tpl, "repentryid", SumSeed.entryId(tpl));
        String sumId = String.valueOf(sum.getLong("id"));
        LargeDetailRptUpdateService service = new LargeDetailRptUpdateService();
        String url = xlsx(new Object[][]{{"staff"}, {"*name", "amount", "SRIUBS"}, {"e1", 11}});

        Map<String, SheetContent> content = service.readExcel(false, url, sumId);

        // The missing second file makes the update throw KDBizException after the first file has
        // been handled.
        assertThrows(KDBizException.class, () -> service.updateDetailFiles(sumId, content, null));
        DynamicObject stored = MemoryStore.load("soehrr_sumlargedetail", sum.getPkValue());
        // The entry still points at the original url and not at a rewritten file.
        assertEquals(first, stored.getDynamicObjectCollection("fileentryentity").get(0).getString("url"));
        // The old file still reads "e1|1", not the imported 11.
        assertEquals(Collections.singletonList("e1|1"), DetailFileSeed.read(first));
    }
}
