/*
 * The guard queries other jobs rest on: a data strategy in use, child classifies, unsubmitted lower
 * tasks of a hatch, running tasks of a template with their fill areas, quick-fill settings reaching
 * into a fill area.
 */
package kd.sihc.soehrr.business.queryservice;

import static kd.sihc.soehrr.business.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.store.MemoryStore;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.model.RapidAccessDto;
import kd.sihc.soehrr.business.domain.quickfill.RapidAccessService;
import kd.sihc.soehrr.business.domain.report.ReportService;
import kd.sihc.soehrr.business.domain.rpttplarea.RptTplAreaService;

class GuardQueriesTest {
    @BeforeEach
    void clear() {
        // Every test starts from an empty store, so saved rows and counts do not carry over from
        // one test to the next.
        MemoryStore.clear();
    }

    @Test
    void aDataStrategyInUseByAQuickFilledCollectTaskIsFound() {
        DynamicObject used = save("soehrr_datastrategy");
        DynamicObject unused = save("soehrr_datastrategy");
        DynamicObject collectTask = save("soehrr_collecttask", "isfastautofill", Boolean.TRUE);
        // The collect task reaches the strategy only through repentryid: its fill object row
        // carries 301, the same entry id as the quick-fill access row that points at "used".
        collectTask.getDynamicObjectCollection("taskfillobjs").addNew().set("repentryid", 301L);
        save(collectTask);
        save("soehrr_rapidaccess", "repentryid", 301L, "datastrategy", used);
        // The unused strategy's access row has entry 302, which no collect task holds, so the
        // strategy counts as not in use.
        save("soehrr_rapidaccess", "repentryid", 302L, "datastrategy", unused);

        assertTrue(CollectTaskQueryService.isCollectTaskExistsByDataStrategy((Long) used.getPkValue()));
        assertFalse(CollectTaskQueryService.isCollectTaskExistsByDataStrategy((Long) unused.getPkValue()));
        // An id matching no strategy gives false rather than an error.
        assertFalse(CollectTaskQueryService.isCollectTaskExistsByDataStrategy(0L));
    }

    @Test
    void childClassifiesOfAParentAreNamed() {
        DynamicObject parent = save("soehrr_reportclassify", "number", "P01", "name", new LocaleString("Pay"));
        save("soehrr_reportclassify", "number", "C01", "name", new LocaleString("Bonus"), "parentreportclassify", parent);
        save("soehrr_reportclassify", "number", "C02", "name", new LocaleString("Overtime"), "parentreportclassify", parent);
        // Each child's name is wrapped in “ ” and the names are joined with 、; a classify that has
        // no children gives the empty string.
        assertEquals("“Bonus”、“Overtime”", QuickFillConfigQueryService.isExistParentReportClassifyByNumber("P01"));
        assertEquals("", QuickFillConfigQueryService.isExistParentReportClassifyByNumber("C01"));
    }

    @Test
    void unsubmittedLowerTasksOfAHatchAreListedInUnitOrder() {
        DynamicObject unitB = save("haos_adminorghrf7", "name", new LocaleString("Unit B"), "sortcode", "02");
        DynamicObject unitA = save("haos_adminorghrf7", "name", new LocaleString("Unit A"), "sortcode", "01");
        DynamicObject unitC = save("haos_adminorghrf7", "name", new LocaleString("Unit C"), "sortcode", "03");
        // This task is done for unit C by unit B: exeunit is B, isinsteadtask is true and
        // insteadunit is C; all three lower tasks share solution 50.
        save("soehrr_filltask", "solution", 50L, "exeunit", unitB, "taskstatus", "A", "isinsteadtask", Boolean.TRUE, "insteadunit", unitC);
        save("soehrr_filltask", "solution", 50L, "exeunit", unitA, "taskstatus", "C", "isinsteadtask", Boolean.FALSE);
        save("soehrr_filltask", "solution", 50L, "exeunit", unitC, "taskstatus", "B", "isinsteadtask", Boolean.FALSE);
        // Its hatchsolution 50 ties the upper task to the lower tasks whose solution is 50; a task
        // with hatchsolution 0 has no lower tasks.
        DynamicObject upper = save("soehrr_filltask", "hatchsolution", 50L, "taskstatus", "B");
        DynamicObject notHatched = save("soehrr_filltask", "hatchsolution", 0L);

        List<String> names = new FillTaskQueryService().queryNoSummitOfHatchSolution((Long) upper.getPkValue());
        // Unit C's own task with status B is left out, while the tasks with statuses A and C are
        // listed; the task done on unit C's behalf shows unit C with unit B in the bracket, and
        // Unit A (sortcode 01) comes first though saved later.
        assertEquals(Arrays.asList("“Unit A”", "“Unit C（Unit B代填）”"), names);
        assertTrue(new FillTaskQueryService().queryNoSummitOfHatchSolution((Long) notHatched.getPkValue()).isEmpty());
    }

    @Test
    void runningTasksOfATemplateAndTheirFillAreas() {
        DynamicObject template = save("soehrr_rpttpl", "number", "RPT01");
        // Only the status E task is returned; the status B task shares template and entry 401 but
        // is not running.
        DynamicObject running = save("soehrr_filltask", "taskstatus", "E");
        DynamicObject done = save("soehrr_filltask", "taskstatus", "B");
        save("soehrr_report", "filltask", running.getPkValue(), "rpttpl", template, "repentryid", 401L, "fillarea", "3:0:5:4");
        save("soehrr_report", "filltask", done.getPkValue(), "rpttpl", template, "repentryid", 401L, "fillarea", "3:0:2:4");
        // The type 1 area "3:0:1:4" spans one row; the type 5 area on the next line is not read as
        // a fill area.
        save("soehrr_rpttplarea", "reportconfid", template, "repentryid", 401L, "areatype", "1", "areapoint", "3:0:1:4");
        save("soehrr_rpttplarea", "reportconfid", template, "repentryid", 401L, "areatype", "5", "areapoint", "0:0:1:1");

        List<DynamicObject> beRun = ReportService.ins().queryBeRunByRptTpl(Collections.singletonList((Long) template.getPkValue()));
        assertEquals(Collections.singletonList(running.getPkValue()), Arrays.asList(beRun.get(0).getPkValue()));
        assertEquals(1, beRun.size());
        Map<String, SpreadSelector> origin = RptTplAreaService.ins().getFillAreaByFillTask((Long) running.getPkValue(), true);
        // With true the span comes from the template's area point (1 row); with false it comes
        // from the running task's report fillarea "3:0:5:4", 5 rows by 4 columns; both maps are
        // keyed by template number RPT01.
        Map<String, SpreadSelector> grown = RptTplAreaService.ins().getFillAreaByFillTask((Long) running.getPkValue(), false);
        assertEquals(1, origin.get("RPT01").getSpanRow());
        assertEquals(5, grown.get("RPT01").getSpanRow());
        assertEquals(4, grown.get("RPT01").getSpanCol());
    }

    @Test
    void quickFillSettingsReachingIntoTheFillAreaAreFoundPerTemplate() {
        // per template: its area type, the setting's columns (col, value pairs) and row, all against area 3:0:2:4
        String[] areaTypes = {"1", "1", "1", "5"};
        // Each pair in cols is a column index and its colvalue; rows gives one row entry per
        // template, -1 meaning none.
        int[][] cols = {{2, 7}, {2, 0, 6, 5}, {}, {1, 1}};
        int[] rows = {-1, 9, 4, -1};
        // LinkedHashMap keeps insertion order, so the list of its keys built after the loop holds
        // the template of round i at index i; each template id maps to its repentryid 501+i.
        Map<Long, Long> entries = new LinkedHashMap<>();
        for (int i = 0; i < areaTypes.length; i++) {
            DynamicObject template = save("soehrr_rpttpl", "number", "RPT0" + i);
            entries.put((Long) template.getPkValue(), 501L + i);
            // Area 3:0:2:4 starts at row 3, column 0 and spans 2 rows and 4 columns, so it covers
            // rows 3-4 and columns 0-3.
            save("soehrr_rpttplarea", "reportconfid", template, "repentryid", 501L + i, "areatype", areaTypes[i], "areapoint", "3:0:2:4");
            DynamicObject access = new DynamicObject("soehrr_rapidaccess");
            access.set("reportconfid", template);
            access.set("repentryid", 501L + i);
            for (int c = 0; c < cols[i].length; c += 2) {
                DynamicObject col = access.getDynamicObjectCollection("colentryentity").addNew();
                col.set("col", cols[i][c]);
                col.set("colvalue", (long) cols[i][c + 1]);
            }
            if (rows[i] >= 0) {
                access.getDynamicObjectCollection("rowentryentity").addNew().set("row", rows[i]);
            }
            save(access);
        }
        List<Long> templates = new ArrayList<>(entries.keySet());

        Map<Long, RapidAccessDto> found = RapidAccessService.ins().queryForSolution(entries);

        // a column inside the area without value or condition does not count; the lock area is no fill area
        assertEquals(new HashSet<>(Arrays.asList(templates.get(0), templates.get(2))), found.keySet());
        // The found setting keeps its column entries, so template 0's value 7 comes back.
        assertEquals(7L, found.get(templates.get(0)).getColIndexs().get(0).getColValue());
    }
}
