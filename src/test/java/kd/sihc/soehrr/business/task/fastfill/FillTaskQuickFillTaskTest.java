/*
 * Quick fill of a fill task run by the scheduler (FillTaskQuickFillTask) on seeded
 * templates, rapid-access settings and source rows.
 */
package kd.sihc.soehrr.business.task.fastfill;

import static kd.sihc.soehrr.business.task.fastfill.QuickFillSeed.SOURCE;
import static kd.sihc.soehrr.business.task.fastfill.QuickFillSeed.cell;
import static kd.sihc.soehrr.business.task.fastfill.QuickFillSeed.cond;
import static kd.sihc.soehrr.business.task.fastfill.QuickFillSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.MemoryStore;
import kd.bos.schedule.api.TaskInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;

class FillTaskQuickFillTaskTest {

    @BeforeEach
    void clear() {
        MemoryStore.clear();
        // Report fields 501 (salary), 511 (name) and 512 (age) are the ids the rapid-access
        // columns name in their fieldId.
        save("soehrr_reportfield", "id", 501L, "number", "salary", "sort", 1);
        save("soehrr_reportfield", "id", 511L, "number", "name", "sort", 2);
        save("soehrr_reportfield", "id", 512L, "number", "age", "sort", 3);
    }

    /**
     * Saves one source row of the talent detail list for the given task and fill status.
     */
    private static DynamicObject person(long taskId, String status, String empNumber, String name, String gender, int age, int salary) {
        return save(SOURCE, "filltask", taskId, "fillbusinessstatus", status, "empnumber", empNumber, "name", name,
                "gender", gender, "age", age, "salary", salary);
    }

    /**
     * The cells excluded from quick fill travel as a serialized, compressed HashMap of sheet name
     * to selectors; the copy gives the serializer a HashMap whatever map was passed in.
     */
    private static TaskInfo run(long taskId, Map<String, List<SpreadSelector>> notQuickFill) {
        Map<String, Object> params = new HashMap<>();
        params.put("entityid", "soehrr_filltask");
        params.put("filltask", taskId);
        params.put("areasNotQuickFill", GzipTools.toByteSerialized(new HashMap<>(notQuickFill)));
        params.put("user", "tester");
        return QuickFillSeed.dispatch(FillTaskQuickFillTask.class.getName(), params);
    }

    @Test
    void statisticsTemplateSumsPerRowAndColumnCondition() {
        // rows 2 (men) and 3 (women); col 1 counts age >= 30, col 2 sums salary of salary > 0
        long taskId = QuickFillSeed.seedTask("0", "2:1:2:2", 4, 3,
                new Object[][]{{2, cond("gender", "=", "M")}, {3, cond("gender", "=", "F")}},
                new Object[][]{{1, "0", 0L, cond("age", ">=", 30)}, {2, "1", 501L, cond("salary", ">", 0)}});
        person(taskId, "B", "E1", "Ann", "F", 41, 300);
        person(taskId, "B", "E2", "Bob", "M", 35, 100);
        person(taskId, "B", "E3", "Carl", "M", 25, 200);
        person(taskId, "B", "E4", "Dora", "F", 29, 50);
        person(taskId, "A", "E5", "Eve", "F", 50, 900);   // not yet made up: left out
        person(taskId + 1, "B", "E6", "Fay", "M", 60, 900); // another task: left out

        Map<String, List<SpreadSelector>> notQuickFill = new HashMap<>();
        // Selector "3:1:1:1" on sheet T1 leaves the single cell at row 3, column 1 out of the
        // fill.
        notQuickFill.put("T1", new ArrayList<>(Collections.singletonList(new SpreadSelector("3:1:1:1"))));

        TaskInfo info = run(taskId, notQuickFill);

        assertEquals(TaskInfo.COMPLETED, info.getStatus());
        // Men Bob (35, 100) and Carl (25, 200) give a count of 1 for age >= 30 and 100 + 200 = 300
        // for salary; women Ann (300) and Dora (50) give 350.
        assertEquals("1", cell(taskId, 2, 1));
        assertEquals("300", cell(taskId, 2, 2));
        assertNull(cell(taskId, 3, 1)); // excluded from quick fill
        assertEquals("350", cell(taskId, 3, 2));
        DynamicObject task = new HRBaseServiceHelper("soehrr_filltask").loadSingle(taskId);
        // A successful run sets the quick-fill status to D and clears the modified-after-fill
        // flag, which the seed sets to true.
        assertEquals("D", task.getString("fastfillstatus"));
        assertEquals(false, task.getBoolean("ismodifyafterfill"));
    }

    private static DynamicObject bonus(long taskId, String dept, String gender, Object bonus) {
        return save(SOURCE, "filltask", taskId, "fillbusinessstatus", "B", "dept", dept, "gender", gender, "bonus", bonus);
    }

    @Test
    void aDataColumnSumsItsFieldThoughNoFilterNamesIt() {
        // col 2 sums bonus of the women per department; bonus is in no filter
        save("soehrr_reportfield", "id", 513L, "number", "bonus", "sort", 4);
        // Area "2:2:2:1" holds only column 2, which sums bonus for women, while the row conditions
        // filter on dept.
        long taskId = QuickFillSeed.seedTask("0", "2:2:2:1", 4, 3,
                new Object[][]{{2, cond("dept", "=", "D1")}, {3, cond("dept", "=", "D2")}},
                new Object[][]{{2, "1", 513L, cond("gender", "=", "F")}});
        bonus(taskId, "D1", "F", 120);
        bonus(taskId, "D1", "F", 100);
        bonus(taskId, "D1", "M", 50);
        bonus(taskId, "D2", "F", 30);

        run(taskId, new HashMap<>());

        // D1 women give 120 + 100 = 220, and Bob's 50 is left out; D2 gives 30.
        assertEquals("220", cell(taskId, 2, 2));
        assertEquals("30", cell(taskId, 3, 2));
    }

    @Test
    void decimalSumsKeepTheirDecimalsPerRowAndInTotal() {
        // col 1 counts, col 2 sums the bonus of the rows with a bonus; rows per department
        save("soehrr_reportfield", "id", 513L, "number", "bonus", "sort", 4);
        long taskId = QuickFillSeed.seedTask("0", "2:1:2:2", 4, 3,
                new Object[][]{{2, cond("dept", "=", "D1")}, {3, cond("dept", "=", "D2")}},
                new Object[][]{{1, "0", 0L, cond("bonus", ">", 0)}, {2, "1", 513L, cond("bonus", ">", 0)}});
        bonus(taskId, "D1", "F", new BigDecimal("100.25"));
        bonus(taskId, "D1", "M", new BigDecimal("120.24"));
        bonus(taskId, "D2", "F", new BigDecimal("280.25"));

        run(taskId, new HashMap<>());
        // D1 counts 2 rows with a bonus and sums 100.25 + 120.24 = 220.49; D2 counts 1 and sums
        // 280.25, so no decimals are rounded away.
        assertEquals("2|220.49|1|280.25", cell(taskId, 2, 1) + "|" + cell(taskId, 2, 2) + "|" + cell(taskId, 3, 1) + "|" + cell(taskId, 3, 2));

        // no row conditions: one total over all rows, written on the first row
        DynamicObject access = new HRBaseServiceHelper("soehrr_rapidaccess").queryOne("*", new QFilter[0]);
        // With every row condition blank, all three rows form one total, 3 and 100.25 + 120.24 +
        // 280.25 = 500.74, written on area row 2.
        access.getDynamicObjectCollection("rowentryentity").forEach(row -> row.set("rowcondition", ""));
        save(access);
        run(taskId, new HashMap<>());
        assertEquals("3|500.74", cell(taskId, 2, 1) + "|" + cell(taskId, 2, 2));
    }

    @Test
    void fillAreaBeyondTheSheetFailsTheRunAndLeavesTheTaskAsItWas() {
        // the workbook has rows 0..2 only, the fill area reaches row 3
        long taskId = QuickFillSeed.seedTask("0", "2:1:2:2", 3, 3,
                new Object[][]{{2, cond("gender", "=", "M")}, {3, cond("gender", "=", "F")}},
                new Object[][]{{1, "0", 0L, cond("age", ">=", 30)}});
        person(taskId, "B", "E1", "Ann", "F", 41, 300);

        TaskInfo info = run(taskId, new HashMap<>());

        assertEquals("{\"success\":\"false\"}", info.getData());
        assertEquals("B", new HRBaseServiceHelper("soehrr_filltask").loadSingle(taskId).getString("fastfillstatus"));
        assertNull(cell(taskId, 2, 1));
    }

    @Test
    void detailTemplateWritesOneRowPerSourceRecordAndGrowsTheFillArea() {
        // Detail type "1" with area "1:0:1:3" writes name, age and salary starting at row 1, one
        // row per source record.
        long taskId = QuickFillSeed.seedTask("1", "1:0:1:3", 3, 3, new Object[0][],
                new Object[][]{{0, "1", 511L, ""}, {1, "1", 512L, ""}, {2, "1", 501L, ""}});
        person(taskId, "B", "E2", "Bob", "M", 35, 100);
        person(taskId, "B", "E1", "Ann", "F", 41, 300);
        person(taskId, "B", "E3", "Carl", "M", 25, 200);

        TaskInfo info = run(taskId, new HashMap<>());

        assertEquals(TaskInfo.COMPLETED, info.getStatus());
        List<String> rows = new ArrayList<>();
        for (int r = 1; r <= 3; r++) {
            rows.add(cell(taskId, r, 0) + "," + cell(taskId, r, 1) + "," + cell(taskId, r, 2));
        }
        // The rows come out ordered Ann, Bob, Carl rather than in the order they were saved.
        assertEquals("[Ann,41,300, Bob,35,100, Carl,25,200]", rows.toString());
        // Three records stretch the one-row area to three rows.
        assertEquals("1:0:3:3", new HRBaseServiceHelper("soehrr_report").queryOne("fillarea",
                new QFilter[]{new QFilter("filltask", "=", taskId)}).getString("fillarea"));
    }

    @Test
    void mergedCellsBelowADetailAreaFollowTheRowsOnEveryFill() {
        // area row 2; merged "Total" and "Signed" rows 3 and 4 below it
        long taskId = QuickFillSeed.seedTask("1", "2:0:1:3", 5, 3, new Object[0][],
                new Object[][]{{0, "1", 511L, ""}, {1, "1", 512L, ""}, {2, "1", 501L, ""}});
        JSONObject book = QuickFillSeed.book(taskId);
        JSONObject sheet = book.getJSONObject("sheets").getJSONObject("T1");
        // Row 3 holds "Total"; rows 3 and 4 are each merged over columns 0-1.
        sheet.getJSONObject("data").getJSONObject("dataTable").getJSONObject("3").getJSONObject("0").put("value", "Total");
        sheet.put("spans", JSONArray.parseArray("[{\"row\":3,\"col\":0,\"rowCount\":1,\"colCount\":2},"
                + "{\"row\":4,\"col\":0,\"rowCount\":1,\"colCount\":2}]"));
        DynamicObject task = QuickFillSeed.load("soehrr_filltask", taskId);
        task.set("trepcontent_tag", GzipTools.compressJson(book.toJSONString()));
        save(task);
        DynamicObject ann = person(taskId, "B", "E1", "Ann", "F", 41, 300);
        DynamicObject bob = person(taskId, "B", "E2", "Bob", "M", 35, 100);
        person(taskId, "B", "E3", "Carl", "M", 25, 200);
        person(taskId, "B", "E4", "Dora", "F", 29, 50);
        run(taskId, new HashMap<>());
        // Four records fill rows 2-5, so "Total" and both merges move down by three, to rows 6 and
        // 7.
        assertEquals("Total|[6, 7]", cell(taskId, 6, 0) + "|" + spanRows(taskId));

        // Putting two rows back to status A leaves two records, so the next fill moves Total and
        // the merges back up to rows 4 and 5.
        ann.set("fillbusinessstatus", "A");
        bob.set("fillbusinessstatus", "A");
        save(ann);
        save(bob);
        run(taskId, new HashMap<>());

        assertEquals("Total|[4, 5]", cell(taskId, 4, 0) + "|" + spanRows(taskId));
    }

    @Test
    void aCellMissingInTheDetailAreaIsSkippedAndTheRowsBelowFollow() {
        long taskId = QuickFillSeed.seedTask("1", "2:0:1:3", 5, 3, new Object[0][],
                new Object[][]{{0, "1", 511L, ""}, {1, "1", 512L, ""}, {2, "1", 501L, ""}});
        JSONObject book = QuickFillSeed.book(taskId);
        JSONObject dataTable = book.getJSONObject("sheets").getJSONObject("T1").getJSONObject("data").getJSONObject("dataTable");
        // Removing the cell at row 2, column 1 means Ann's age has no cell to go to, while her
        // name and salary are still written.
        dataTable.getJSONObject("2").remove("1");
        dataTable.getJSONObject("3").getJSONObject("0").put("value", "Total");
        DynamicObject task = QuickFillSeed.load("soehrr_filltask", taskId);
        task.set("trepcontent_tag", GzipTools.compressJson(book.toJSONString()));
        save(task);
        person(taskId, "B", "E1", "Ann", "F", 41, 300);
        person(taskId, "B", "E2", "Bob", "M", 35, 100);

        run(taskId, new HashMap<>());

        // Bob fills row 3 completely, and "Total" is pushed down to row 4.
        assertEquals("Ann,300|Bob,35,100|Total", cell(taskId, 2, 0) + "," + cell(taskId, 2, 2) + "|"
                + cell(taskId, 3, 0) + "," + cell(taskId, 3, 1) + "," + cell(taskId, 3, 2) + "|" + cell(taskId, 4, 0));
    }

    @Test
    void anEmptyYesNoFieldLeavesItsCellEmptyInADetailFill() {
        save("soehrr_reportfield", "id", 514L, "number", "married", "sort", 5);
        long taskId = QuickFillSeed.seedTask("1", "1:0:1:2", 3, 3, new Object[0][],
                new Object[][]{{0, "1", 511L, ""}, {1, "1", 514L, ""}});
        // Ann's married flag is true and Bob's is null; only Bob's empty cell is checked.
        save(SOURCE, "filltask", taskId, "fillbusinessstatus", "B", "empnumber", "E1", "name", "Ann", "married", true);
        save(SOURCE, "filltask", taskId, "fillbusinessstatus", "B", "empnumber", "E2", "name", "Bob", "married", null);

        run(taskId, new HashMap<>());

        assertEquals("Ann|Bob,null", cell(taskId, 1, 0) + "|" + cell(taskId, 2, 0) + "," + cell(taskId, 2, 1));
    }

    @Test
    void aBasedataColumnWritesTheNameOfTheReferencedRecord() {
        save("soehrr_reportfield", "id", 515L, "number", "company", "sort", 6);
        // Admin org 801 is named Sales, and the company column must show that name rather than the
        // id.
        save("haos_adminorg", "id", 801L, "name", "Sales");
        long taskId = QuickFillSeed.seedTask("1", "1:0:1:2", 3, 3, new Object[0][],
                new Object[][]{{0, "1", 511L, ""}, {1, "1", 515L, ""}});
        save(SOURCE, "filltask", taskId, "fillbusinessstatus", "B", "empnumber", "E1", "name", "Ann",
                "company", QuickFillSeed.ref("haos_adminorg", 801L));

        run(taskId, new HashMap<>());

        assertEquals("Ann,Sales", cell(taskId, 1, 0) + "," + cell(taskId, 1, 1));
    }

    @Test
    void aFillTaskThatIsGoneEndsTheRunQuietly() {
        // No fill task exists with this id, yet the run still ends COMPLETED.
        assertEquals(TaskInfo.COMPLETED, run(424242L, new HashMap<>()).getStatus());
    }

    private static List<Integer> spanRows(long taskId) {
        // Returns the start row of each merge on sheet T1, in stored order.
        JSONArray spans = QuickFillSeed.book(taskId).getJSONObject("sheets").getJSONObject("T1").getJSONArray("spans");
        return spans.stream().map(span -> ((JSONObject) span).getInteger("row")).collect(Collectors.toList());
    }
}
