/*
 * Paging detail CSV files into the sheet, saving edited sheets and imported rows as CSV
 * files, and copying a fill task's files as report copies.
 */
package kd.sihc.soehrr.business.domain.largedetail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.store.MemoryStore;
import kd.sdk.sihc.soehrr.business.extpoint.IAsyncImpExcelUpdDataService;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.domain.collecttask.SumSeed;
import kd.sihc.soehrr.common.entity.DetailFileData;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;

/**
 * Each test starts with a row limit of 5000 per file, 3 rows per page, and a fill task whose T2
 * sheet has two files entered out of order: rows 5-7 first, then rows 0-4.
 */
class LargeDetailRptServiceTest {

    /**
     * JUnit makes a new instance per test; the paging state between calls is kept in each view's
     * page cache, not in the service.
     */
    private final LargeDetailRptService service = new LargeDetailRptService();
    private DynamicObject task;

    @BeforeEach
    void seed() {
        MemoryStore.clear();
        DetailFileSeed.params(5000, 3);
        task = new DynamicObject("soehrr_filltask");
        // row 1 of the sheet repeats a formula in column 2
        task.set("trepcontent_tag", GzipTools.compressJson("{\"sheets\":{\"T2\":{\"data\":{\"dataTable\":"
                + "{\"1\":{\"2\":{\"formula\":\"B2*2\"}}}}}}}"));
        // Though entered first, the rows 5-7 file is paged after the 0-4 file, since the rendered
        // rows begin with n1.
        DetailFileSeed.fileEntry(task, "entryentity", "T2", 5, 7, DetailFileSeed.upload("n6,6", "n7,7", "n8,8"));
        // "007" comes out of the sheet as "007", and the line "n4" has no second value, so its
        // column 1 is rendered empty.
        DetailFileSeed.fileEntry(task, "entryentity", "T2", 0, 4, DetailFileSeed.upload("n1,007", "n2,2", "n3,3", "n4", "n5,5"));
        SumSeed.save(task);
    }

    private static SpreadModelParam param(BaseView view) {
        // The T2 fill area starts at row 1, column 0, spans two rows, and its cells cover columns
        // 0 to 2.
        return DetailFileSeed.param(view, "T2", "1:0:2:3");
    }

    /** The client calls of the view: "method r:c=value ..." or "method [rows]". */
    @SuppressWarnings("unchecked")
    private static List<String> calls(BaseView view) {
        // Renders each recorded client call as text: a call with a list argument lists either its
        // inserted rows or its cells as row:column=formula, or the value when there is no formula.
        List<String> calls = new ArrayList<>();
        for (ClientViewProxy.Call call : view.getService(ClientViewProxy.class).getCalls()) {
            StringBuilder text = new StringBuilder(call.getName());
            Object param = call.getArgs().get(0);
            for (Map<String, Object> sheet : param instanceof List ? (List<Map<String, Object>>) param
                    : Collections.<Map<String, Object>>emptyList()) {
                Object content = sheet.containsKey("rows") ? sheet.get("rows") : sheet.get("cells");
                if (sheet.containsKey("rows")) {
                    text.append(' ').append(content);
                } else {
                    for (Map<String, Object> cell : (List<Map<String, Object>>) content) {
                        text.append(' ').append(cell.get("r")).append(':').append(cell.get("c")).append('=')
                                .append(cell.containsKey("f") ? cell.get("f") : cell.get("v"));
                    }
                }
            }
            calls.add(text.toString());
        }
        return calls;
    }

    @Test
    void pagesTheChainedFilesIntoTheSheet() {
        BaseView view = DetailFileSeed.view("filltask", MemoryStore.load("soehrr_filltask", task.getPkValue()));
        SpreadModelParam param = param(view);
        List<String> order = Collections.singletonList("T2");

        // With no callback the first page is rendered: n1-n3 land on rows 1-3, and rows 2 and 3
        // are inserted.
        service.renderSyncDetailPage(param, null, order, "T2");
        // Scrolling to row 3, the last loaded row, loads n4-n6, reading past the end of the 0-4
        // file into the 5-7 file.
        service.renderSyncDetailPage(param, DetailFileSeed.scroll(3), order, "T2");
        // scrolled far above the loaded end: nothing is loaded
        service.renderSyncDetailPage(param, DetailFileSeed.scroll(0), order, "T2");
        // Scrolling to row 6 loads the two rows that are left, so paging ends there.
        service.renderSyncDetailPage(param, DetailFileSeed.scroll(6), order, "T2");

        assertEquals(Arrays.asList(
                "loadDataRows [2, 3]", "updateValues 1:0=n1 1:1=007 2:0=n2 2:1=2 3:0=n3 3:1=3",
                "setSheetsFormula 1:2=B2*2 2:2=B3*2 3:2=B4*2",
                "loadDataRows [4, 5, 6]", "updateValues 4:0=n4 4:1= 5:0=n5 5:1=5 6:0=n6 6:1=6",
                "setSheetsFormula 4:2=B5*2 5:2=B6*2 6:2=B7*2",
                // the last row of the data is not inserted: the template keeps one row of its own
                "loadDataRows [7]", "updateValues 7:0=n7 7:1=7 8:0=n8 8:1=8",
                "setSheetsFormula 7:2=B8*2 8:2=B9*2"), calls(view));
        // The cache holds the number of rendered rows, 3 + 3 + 2 = 8.
        assertEquals("8", view.getPageCache().get(LargeDetailRptService.CACHE_NOW_PAGE_ROWS + "T2"));
        // Once the whole sheet has been paged, isimportsuccess in the model is TRUE.
        assertEquals(Boolean.TRUE, view.getModel().getValue("isimportsuccess"));

        // a refresh pages again from the first file
        service.beforePageRefresh(view, order);
        service.renderSyncDetailPage(param, null, order, "T2");
        // After beforePageRefresh the count starts over with the first page of three rows.
        assertEquals("3", view.getPageCache().get(LargeDetailRptService.CACHE_NOW_PAGE_ROWS + "T2"));
    }

    @Test
    void aDetailSummaryOpenedBeforeItsFilesWereSavedIsPagedFromTheStore() {
        // The view is opened on a summary stored without any file entry.
        DynamicObject sum = SumSeed.save(new DynamicObject("soehrr_sumlargedetail"));
        BaseView view = DetailFileSeed.view("sum", MemoryStore.load("soehrr_sumlargedetail", sum.getPkValue()));
        // The file is added and stored only after the view holds its record, yet paging below
        // finds its two rows.
        DetailFileSeed.fileEntry(sum, "fileentryentity", "T2", 0, 1, DetailFileSeed.upload("s1,1", "s2,2"));
        SumSeed.save(sum);

        // the third column of the area is left empty: the summary has no formula for it
        assertEquals(Arrays.asList("s1|1|", "s2|2|"), DetailFileSeed.page(param(view), "T2", "0", true));
    }

    @Test
    void aDetailSummaryPagedWithoutReloadingLooksForLaterFilesInItsOwnEntries() {
        DynamicObject sum = new DynamicObject("soehrr_sumlargedetail");
        DetailFileSeed.fileEntry(sum, "fileentryentity", "T2", 0, 1, DetailFileSeed.upload("s1,1", "s2,2"));
        SumSeed.save(sum);
        // The view's record holds only the 0-1 file.
        BaseView view = DetailFileSeed.view("sum", MemoryStore.load("soehrr_sumlargedetail", sum.getPkValue()));
        // a file saved after the view was opened
        DetailFileSeed.fileEntry(sum, "fileentryentity", "T2", 2, 3, DetailFileSeed.upload("s3,3", "s4,4"));
        SumSeed.save(sum);

        // needRead is false, so the view's own record is paged rather than the stored one.
        service.renderSyncDetailPage(param(view), null, Collections.singletonList("T2"), "T2", "0", false);
        // paging is not over: the last row of the first file is inserted too
        assertEquals(Arrays.asList("loadDataRows [2]", "updateValues 1:0=s1 1:1=1 1:2= 2:0=s2 2:1=2 2:2="), calls(view));
    }

    @Test
    void rangeRequestsAreCutToTheRenderedRowsButNotBelowTheTemplatesRows() {
        BaseView view = DetailFileSeed.view("filltask", MemoryStore.load("soehrr_filltask", task.getPkValue()));
        // The template numbers listed in the cache map sheet index 0 to T2 and index 1 to T3.
        view.getPageCache().putBigObject("getCollectRpttplNumberAndNames", "[\"T2\",\"T3\"]");
        service.renderSyncDetailPage(param(view), null, Collections.singletonList("T2"), "T2");
        Map<Integer, SpreadSelector> request = new HashMap<>();
        request.put(0, new SpreadSelector("1:0:1000:3"));
        // nothing rendered on T3: its request stays
        request.put(1, new SpreadSelector("1:0:1000:3"));

        service.beforeGetRangeCommand(request, view);
        // The T2 request is cut from 1000 rows to the 3 rendered rows, and T3 keeps its 1000.
        assertEquals("3 1000", request.get(0).getSpanRow() + " " + request.get(1).getSpanRow());
        request.get(0).setSpanRow(1000);
        // With a row count of 5 given for sheet 0, the request becomes 5 rather than the 3
        // rendered rows.
        service.beforeGetRangeCommand(request, Collections.singletonMap(0, 5), view);
        assertEquals(5, request.get(0).getSpanRow());
    }

    @Test
    @SuppressWarnings("unchecked")
    void testDataFillsFiveHundredRowsBelowTheRenderedOnes() {
        BaseView view = DetailFileSeed.view("filltask", MemoryStore.load("soehrr_filltask", task.getPkValue()));
        SpreadModelParam param = param(view);

        // T2 is index 1 in the list of sheets, which is why the calls below carry si 1.
        service.genDetailTestData(param, Arrays.asList("T1", "T2"), "T2");

        List<ClientViewProxy.Call> calls = view.getService(ClientViewProxy.class).getCalls();
        // rows 1-2 are the template's fill area: row 2 on are inserted
        List<Integer> inserted = (List<Integer>) ((List<Map<String, Object>>) calls.get(0).getArgs().get(0)).get(0).get("rows");
        // 499 rows are inserted, 2 to 500, so with the area's first row, rows 1 to 500 are filled.
        assertEquals("499 2 500", inserted.size() + " " + inserted.get(0) + " " + inserted.get(498));
        Map<String, Object> sheet = ((List<Map<String, Object>>) calls.get(1).getArgs().get(0)).get(0);
        List<Map<String, Object>> cells = (List<Map<String, Object>>) sheet.get("cells");
        // 500 rows of 3 columns make 1500 cells; the last one is row 500, column 2, with value
        // 500.
        assertEquals("1 1500 {c=2, r=500, v=500}", sheet.get("si") + " " + cells.size() + " " + new TreeMap<>(cells.get(1499)));
        // The fill area grows by the 500 rows: 2 + 500 = 502.
        assertEquals("1:0:502:3", ((AreaSettingDto) param.getSheetManager().getInvokerByName("T2").getCacheDtoList().get(0)).getAreaPoint());
        // The sheet counts 500 rendered rows, and the modify flag for sheet index 1 is set to "1".
        assertEquals("500 1", view.getPageCache().get(LargeDetailRptService.CACHE_NOW_PAGE_ROWS + "T2") + " "
                + view.getPageCache().get("modify:soehrr_filltask_1"));
    }

    /** A form plugin that keeps the file data handed back. */
    public static class Plugin implements kd.bos.form.plugin.IFormPlugin {
        /**
         * The files handed back through returnFileData, collected for the assertions.
         */
        public final List<DetailFileData> returned = new ArrayList<>();

        @Override
        public String getPluginName() {
            return "filltaskplugin";
        }

        public void returnFileData(List<DetailFileData> files) {
            returned.addAll(files);
        }
    }

    /**
     * A getRangeValues callback for sheet si whose data is the compressed JSON of one list holding
     * the cell values followed by the range map.
     */
    private static SpreadCBackParam rangeValues(int si, Object... cellsAndRange) {
        String data = GzipTools.compressJson(JSONArray.toJSONString(Collections.singletonList(Arrays.asList(cellsAndRange))));
        return new SpreadCBackParam("getRangeValues", "{\"si\":" + si + ",\"data\":\"" + data + "\"}");
    }

    @Test
    void savesTheModifiedSheetWithItsUnrenderedRowsAsCsv() throws IOException {
        BaseView view = DetailFileSeed.view("filltask", MemoryStore.load("soehrr_filltask", task.getPkValue()));
        view.getPageCache().putBigObject("getCollectRpttplNumberAndNames", "[\"T2\",\"T3\"]");
        // Only sheet 0 (T2) is marked modified; T3 has no flag.
        view.getPageCache().put("modify:soehrr_filltask_0", "1");
        SpreadModelParam param = param(view);
        // one page rendered: rows n4, n5 of the first file are still waiting in the cache
        service.renderSyncDetailPage(param, null, Collections.singletonList("T2"), "T2");
        Plugin plugin = new Plugin();
        Map<String, Object> range = new LinkedHashMap<>();
        range.put("r", 1);
        range.put("c", 0);
        // Rows 1-2 by columns 0-1: four values sent in row order.
        range.put("rc", 2);
        range.put("cc", 2);

        // the unmodified sheet writes no file and the round is not over yet
        service.writeCompressData(param, rangeValues(1, "z", "1", range), plugin, Arrays.asList("T2", "T3"));
        assertTrue(plugin.returned.isEmpty());
        // The values hold a comma and quotes, and a null, which must survive the CSV round trip.
        service.writeCompressData(param, rangeValues(0, "m1", "x,\"y\"", "m2", null, range), plugin, Arrays.asList("T2", "T3"));

        // After both sheets have reported, only one file comes back, for T2.
        assertEquals(1, plugin.returned.size());
        DynamicObject saved = MemoryStore.load("soehrr_filltask", task.getPkValue());
        DynamicObject file = saved.getDynamicObjectCollection("entryentity").stream()
                .filter(entry -> entry.getString("url").equals(plugin.returned.get(0).getFilePath())).findFirst().get();
        // The two sent rows plus n4 and n5, still waiting in the cache, make rows 0-3 of T2 with
        // total 4.
        assertEquals("T2 0-3 4", file.getString("rpttplnum") + " " + file.getInt("startnum") + "-"
                + file.getInt("endnum") + " " + file.getInt("totalnum"));
        // Read back, the quoted field keeps its comma and quotes, the null becomes empty, and the
        // cached lines follow as they were.
        assertEquals(Arrays.asList("m1|x,\"y\"", "m2|", "n4", "n5|5"), DetailFileSeed.read(file.getString("url")));
    }

    @Test
    void aSavedSheetStillChainsToItsLaterFiles() {
        DynamicObject stored = MemoryStore.load("soehrr_filltask", task.getPkValue());
        // The stored T2 files are replaced by a file of rows 0-3 and a file of rows 4-5.
        stored.getDynamicObjectCollection("entryentity").clear();
        DetailFileSeed.fileEntry(stored, "entryentity", "T2", 0, 3, DetailFileSeed.upload("a1", "a2", "a3", "a4"));
        DetailFileSeed.fileEntry(stored, "entryentity", "T2", 4, 5, DetailFileSeed.upload("a5", "a6"));
        BaseView view = DetailFileSeed.view("filltask", SumSeed.save(stored));
        view.getPageCache().putBigObject("getCollectRpttplNumberAndNames", "[\"T2\"]");
        view.getPageCache().put("modify:soehrr_filltask_0", "1");
        SpreadModelParam param = param(view);
        service.renderSyncDetailPage(param, null, Collections.singletonList("T2"), "T2");
        Map<String, Object> range = new LinkedHashMap<>();
        range.put("r", 1);
        range.put("c", 0);
        range.put("rc", 3);
        range.put("cc", 1);

        // the three rendered rows edited; a4 of the first file is still waiting in the cache
        service.writeCompressData(param, rangeValues(0, "m1", "m2", "m3", range), new Plugin(), Collections.singletonList("T2"));

        // A new view loaded from the store pages what the save wrote.
        view = DetailFileSeed.view("filltask", MemoryStore.load("soehrr_filltask", task.getPkValue()));
        // After the three saved rows come a4, left from the first file, and then a5 and a6 of the
        // later file.
        assertEquals(Arrays.asList("m1|", "m2|", "m3|", "a4|", "a5|", "a6|"), DetailFileSeed.page(param(view), "T2", "0", true));
    }

    /** An import hook that marks the first cell of every line with the sheet number. */
    public static class ImportHook implements IAsyncImpExcelUpdDataService {
        @Override
        public void beforeWriteFileData(long taskId, String sheetNumber, List<String[]> lines, String entityId) {
            // Each line's first cell is prefixed with the sheet number, so "i1" is written as
            // "T2:i1".
            lines.forEach(line -> line[0] = sheetNumber + ":" + line[0]);
        }
    }

    @Test
    void importReplacesTheImportedFilesAndAppendsWhenAsked() throws IOException {
        // Registers ImportHook as the enabled extension for IAsyncImpExcelUpdDataService; its
        // prefix in the files below shows it ran before the lines were written.
        SumSeed.save("soehrr_extservice", "extpoint", IAsyncImpExcelUpdDataService.class.getSimpleName(), "enable", "1",
                "extsrvpath", ImportHook.class.getName());
        DynamicObject stored = MemoryStore.load("soehrr_filltask", task.getPkValue());
        // A type "1" file of one row, which the clearing below keeps.
        DetailFileSeed.fileEntry(stored, "entryentity", "T2", 0, 0, DetailFileSeed.upload("copy")).set("contenttype", "1");
        SumSeed.save(stored);
        long id = task.getLong("id");

        // The task's two type "0" files are gone from the result, leaving only the type "1" file.
        service.deleteBeforeImport(id, "soehrr_filltask");
        Map<String, List<String[]>> sheets = new LinkedHashMap<>();
        sheets.put("T2", Arrays.asList(new String[]{"i1", "1"}, new String[]{"i2", "2"}, new String[]{"i3", "3"},
                new String[]{"i4", "4"}));
        // a sheet without lines is skipped
        sheets.put("T3", new ArrayList<>());
        service.saveDetFileForParseExcel(id, sheets, "soehrr_filltask");
        sheets.put("T2", Arrays.asList(new String[]{"i5", "5"}, new String[]{"i6", "6"}));
        // Appending continues T2 after its rows 0-3 at rows 4-5 in a new file; the still empty T3
        // is skipped again.
        service.saveDetFileForParseExcel(id, sheets, "soehrr_filltask", true);

        List<String> files = new ArrayList<>();
        for (DynamicObject file : MemoryStore.load("soehrr_filltask", id).getDynamicObjectCollection("entryentity")) {
            files.add(file.getString("contenttype") + " " + file.getInt("startnum") + "-" + file.getInt("endnum")
                    + " " + DetailFileSeed.read(file.getString("url")));
        }
        assertEquals(Arrays.asList("1 0-0 [copy]", "0 0-3 [T2:i1|1, T2:i2|2, T2:i3|3, T2:i4|4]", "0 4-5 [T2:i5|5, T2:i6|6]"), files);
        // the appended file follows on when the sheet is paged
        BaseView view = DetailFileSeed.view("filltask", MemoryStore.load("soehrr_filltask", id));
        assertEquals(Arrays.asList("T2:i1|1", "T2:i2|2", "T2:i3|3", "T2:i4|4", "T2:i5|5", "T2:i6|6"),
                DetailFileSeed.page(param(view), "T2", "0", true));
    }

    @Test
    void anImportedSheetWithoutFilesStartsAtRowZero() {
        // Nothing is cleared first: T2 keeps its files and the appended line goes after them,
        // while T3 has none.
        long id = task.getLong("id");
        Map<String, List<String[]>> sheets = new LinkedHashMap<>();
        sheets.put("T2", Collections.singletonList(new String[]{"i9", "9"}));
        sheets.put("T3", Arrays.asList(new String[]{"p1", "1"}, new String[]{"p2", "2"}));
        service.saveDetFileForParseExcel(id, sheets, "soehrr_filltask", true);

        DynamicObject stored = MemoryStore.load("soehrr_filltask", id);
        DynamicObject t3 = stored.getDynamicObjectCollection("entryentity").stream()
                .filter(entry -> "T3".equals(entry.getString("rpttplnum"))).findFirst().get();
        // With no earlier T3 file, the two lines take rows 0-1.
        assertEquals("0-1", t3.getInt("startnum") + "-" + t3.getInt("endnum"));
        assertEquals(Arrays.asList("p1|1|", "p2|2|"),
                DetailFileSeed.page(DetailFileSeed.param(DetailFileSeed.view("filltask", stored), "T3", "1:0:2:3"), "T3", "0", true));
    }

    @Test
    void copiesTheFillTasksFilesAsReportCopies() throws IOException {
        DynamicObject stored = MemoryStore.load("soehrr_filltask", task.getPkValue());
        // An earlier type "1" copy at rows 10-10, which keeps its path and content.
        DetailFileSeed.fileEntry(stored, "entryentity", "T2", 10, 10, DetailFileSeed.upload("old copy")).set("contenttype", "1");

        // Each type "0" file is copied as a type "1" entry under a path containing "/report/", in
        // entry order and with the same row range.
        service.copyFillTaskFileForReport(stored);
        SumSeed.save(stored);

        List<String> copies = new ArrayList<>();
        for (DynamicObject file : stored.getDynamicObjectCollection("entryentity")) {
            if ("1".equals(file.getString("contenttype"))) {
                copies.add(file.getInt("startnum") + "-" + file.getInt("endnum") + " " + file.getString("url").contains("/report/")
                        + " " + DetailFileSeed.read(file.getString("url")));
            }
        }
        assertEquals(Arrays.asList("10-10 false [old copy]", "5-7 true [n6|6, n7|7, n8|8]",
                "0-4 true [n1|007, n2|2, n3|3, n4, n5|5]"), copies);
        BaseView view = DetailFileSeed.view("report", stored);
        // Paged as content type "1", the copies give n1 to n8 in row order, and the 10-10 copy
        // does not appear.
        assertEquals(Arrays.asList("n1|007", "n2|2", "n3|3", "n4|", "n5|5", "n6|6", "n7|7", "n8|8"),
                DetailFileSeed.page(param(view), "T2", "1", true));
    }
}
