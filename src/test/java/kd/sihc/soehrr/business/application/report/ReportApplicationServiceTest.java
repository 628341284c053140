/* Retrieving data into a fill task: variables, last year's values and an extension's values. */
package kd.sihc.soehrr.business.application.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.business.extpoint.IRptAreaActionServcie;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.model.rpt.FTReportCellValue;
import kd.sihc.soehrr.business.CollectSeed;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskService;

/**
 * Checks that ReportApplicationService.dataRetrival fills a fill task's sheet T01 from three
 * sources in one pass. It replaces the #{Unit} placeholder at cell 1:0 with the unit's name. It
 * puts last year's 42 into the type-"7" area at row 2, and the value UnitNumberAction computes
 * into the type-"9" area at row 3. The seed step builds everything retrieval reads on template
 * entry 3011: the variable binding, both areas, the area configuration naming the extension, and
 * the previous year's report. It then publishes collect task 500 and loads the fill task that
 * publishing created. Each test runs retrieval and reads rows 1 to 3 of column 0 back through
 * cells().
 */
class ReportApplicationServiceTest {

    /** An area extension that puts the unit's number into row 3 of the template's sheet. */
    public static class UnitNumberAction implements IRptAreaActionServcie {
        @Override
        public List<FTReportCellValue> calculateData(DynamicObject fillTask) {
            // Returns exactly one cell at sheet T01, row 3, column 0, holding the number of the
            // fill task's exeunit; for unit 101 the test expects "ORG101". Row 3 is the row of the
            // type-"9" area seeded below.
            return Collections.singletonList(new FTReportCellValue("T01", 3, 0, fillTask.getDynamicObject("exeunit").getString("number")));
        }

        @Override
        public void collectData(List<DynamicObject> fillTasks, Long collectTaskId, JSONObject workbook) {
        }

        @Override
        public boolean checkArea(SpreadModelParam spreadModelParam, AreaSettingEnum areaSetting) {
            // Accepting every selection keeps area checks from refusing any area drawn with this
            // extension.
            return true;
        }
    }

    /**
     * Saves an area of the given type on entry 3011 of template T1, with the same point as both
     * current and source point. Points read row:column:row count:column count, so "2:0:1:1" is the
     * single cell at row 2, column 0.
     */
    private static void area(String type, String point) {
        CollectSeed.save("soehrr_rpttplarea", "reportconfid", CollectSeed.load("soehrr_rpttpl", CollectSeed.T1), "repentryid", 3011L,
                "areatype", type, "areapoint", point, "srcareapoint", point);
    }

    private DynamicObject fillTask;

    @BeforeEach
    void seed() {
        // Lays down the shared records that the loads below use, such as template T1, org 101 and
        // period 1110.
        CollectSeed.base();
        // A variable named "Unit" bound at cell 1:0; retrieval swaps a "#{Unit}" placeholder there
        // for the unit's name, "Unit one".
        DynamicObject var = CollectSeed.save("soehrr_rptclassifyvar", "name", "Unit", "varnumber", "adminorg");
        CollectSeed.save("soehrr_rpttplvar", "reportconfid", CollectSeed.load("soehrr_rpttpl", CollectSeed.T1), "repentryid", 3011L,
                "point", "1:0", "reportvar", var);
        area("7", "2:0:1:1");
        area("9", "3:0:1:1");
        DynamicObject plugin = new DynamicObject("soehrr_extplugin");
        plugin.set("number", "UNITNO");
        plugin.set("extsrvpath", UnitNumberAction.class.getName());
        // Configuration id 9 has the same number as the second area's type and names the extension
        // by its class name, so retrieval can find UnitNumberAction.
        CollectSeed.save("soehrr_rptareaconf", "id", 9L, "actionplugin", plugin);
        // Last year's effective report of the same unit and template.
        DynamicObject last = new DynamicObject("soehrr_report");
        // Each string is field:entity:id. Splitting on ':' gives the field to set and the record
        // to load; for example, "exeunit:haos_adminorghrf7:101" sets exeunit to org 101, the same
        // unit as the fill task.
        for (String ref : new String[] {"exeunit:haos_adminorghrf7:101", "disunit:haos_adminorghrf7:100", "rpttpl:soehrr_rpttpl:301",
                "belongperiod:soehrr_belongperiod:1110"}) {
            String[] parts = ref.split(":");
            last.set(parts[0], CollectSeed.load(parts[1], Long.parseLong(parts[2])));
        }
        last.set("year", "2023");
        last.set("iscurrentversion", "1");
        last.set("reportstatus", "D");
        last.set("isinsteadtask", false);
        // The stored workbook holds "x" at 1:0 and 42 at 2:0 of T01. Only the 42 reaches the fill
        // task, through the type-"7" area at row 2. Its gzip form matches how json_tag is read
        // back.
        last.set("json_tag", GzipTools.compressJson(CollectSeed.workbook("T01", "Head count", "x", 42)));
        CollectSeed.save(last);
        // Publishing collect task 500 for unit U1 creates the fill task; the next line finds it by
        // its solution field.
        CollectTaskService.ins().doPublishCollectTasks(new DynamicObject[] {CollectSeed.collectTask(500L, CollectSeed.U1)});
        fillTask = new HRBaseServiceHelper("soehrr_filltask").loadDynamicObject(new QFilter("solution", "=", 500L));
    }

    private static List<String> cells(DynamicObject task) {
        // Unzips trepcontent_tag and walks sheets, T01, data and dataTable with fastjson. Rows 1,
        // 2 and 3 must each exist, because a missing row makes getJSONObject return null before
        // the next call. A cell without a value yields null.
        JSONObject table = JSONObject.parseObject(GzipTools.uncompressJson(task.getString("trepcontent_tag")))
                .getJSONObject("sheets").getJSONObject("T01").getJSONObject("data").getJSONObject("dataTable");
        return Arrays.asList(table.getJSONObject("1").getJSONObject("0").getString("value"), table.getJSONObject("2").getJSONObject("0").getString("value"),
                table.getJSONObject("3").getJSONObject("0").getString("value"));
    }

    @Test
    void retrievalFillsVariablesLastYearAndExtensionValuesOnce() {
        ReportApplicationService.dataRetrival(fillTask);
        // Reloads from the store, so the asserts see what retrieval saved rather than the
        // in-memory object.
        DynamicObject stored = CollectSeed.load("soehrr_filltask", fillTask.getLong("id"));
        assertEquals(Arrays.asList("Unit: Unit one", "42", "ORG101"), cells(stored));
        // fretridata "true" is the marker that this task has already been retrieved.
        assertEquals("true", stored.getString("fretridata"));

        // Already retrieved: a second run changes nothing.
        stored.set("trepcontent_tag", GzipTools.compressJson(CollectSeed.workbook("T01", "Head count", "#{Unit}", 0)));
        // Because fretridata is now "true", this run leaves the fresh workbook untouched: the
        // placeholder stays, the 0 stays, and row 3 stays empty, hence null.
        ReportApplicationService.dataRetrival(stored);
        assertEquals(Arrays.asList("#{Unit}", "0", null), cells(stored));
    }

    @Test
    void anExtensionValueForARowAbsentFromTheSheetIsSaved() {
        // Removing the row-3 entry from the dataTable leaves the extension a row the sheet lacks.
        // Retrieval still creates and saves it. The text at 1:0 is the bare "#{Unit}" here, so the
        // result is "Unit one" with no prefix.
        fillTask.set("trepcontent_tag", GzipTools.compressJson(CollectSeed.workbook("T01", "Head count", "#{Unit}", 0).replace(",\"3\":{\"0\":{}}", "")));
        ReportApplicationService.dataRetrival(fillTask);
        // Reads from the store, proving that the row created for the extension value was saved and
        // not only set in memory.
        assertEquals(Arrays.asList("Unit one", "42", "ORG101"), cells(CollectSeed.load("soehrr_filltask", fillTask.getLong("id"))));
    }
}
