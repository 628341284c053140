/*
 * Final version and invalidation of summaries, and the report-data records of a collect task.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.store.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class SumTaskServiceTest {

    /**
     * Reseeded before each test, so each test starts from one template, one collect task and one
     * unit's fill task.
     */
    private DynamicObject collectTask;
    private DynamicObject fillTask;
    private DynamicObject tpl;

    @BeforeEach
    void seed() {
        MemoryStore.clear();
        // The fill area 1:1:2:1 covers rows 1-2 of column 1, where the unit holds 7 and 8.
        tpl = SumSeed.template("T1", "0", "0",
                SumSeed.workbook("T1", new Object[][]{{"item", "a"}, {"x", null}, {"y", null}}), "1", "1:1:2:1");
        DynamicObject hq = SumSeed.org("HQ", "01");
        collectTask = SumSeed.collectTask(hq, tpl);
        fillTask = SumSeed.fillTask(collectTask, SumSeed.org("U1", "011"), tpl,
                SumSeed.workbook("T1", new Object[][]{{"item", "a"}, {"x", 7}, {"y", 8}}), "1:1:2:1");
        // Gives cell row 1, column 1 of the template's version entry the abbreviation "headcount";
        // row 2 has none, so its records carry null semantics.
        DynamicObject abbreviation = new DynamicObject("soehrr_rptabbreviation");
        abbreviation.set("reportconfid", tpl);
        abbreviation.set("repentryid", SumSeed.entryId(tpl));
        DynamicObject row = abbreviation.getDynamicObjectCollection("entryentity").addNew();
        row.set("row", "1");
        row.set("col", "1");
        row.set("abbreviation", new LocaleString("headcount"));
        SumSeed.save(abbreviation);
    }

    /**
     * Saves a summary of the task with the given final flag and status, over the same fill area,
     * with summed values 70 and 80 and one entry linking the seeded fill task.
     */
    private DynamicObject sumReport(String number, DynamicObject task, boolean finalVersion, String status) {
        DynamicObject sum = new DynamicObject("soehrr_sumreports");
        sum.set("number", number);
        sum.set("collecttask", task);
        sum.set("isfinalversion", finalVersion);
        sum.set("sumstatus", status);
        sum.set("recordjson_tag", "{\"T1\":{\"fillArea\":\"1:1:2:1\"}}");
        sum.set("trepcontent_tag", SumSeed.workbook("T1", new Object[][]{{"item", "a"}, {"x", 70}, {"y", 80}}));
        sum.getDynamicObjectCollection("entryentity").addNew().set("filltask", fillTask.getLong("id"));
        return SumSeed.save(sum);
    }

    private static boolean isFinal(DynamicObject sum) {
        // Reloads through the service so the assert reads the stored flag and not the in-memory
        // object.
        return SumTaskService.ins().loadSingle(sum.getPkValue()).getBoolean("isfinalversion");
    }

    @Test
    void finalVersionAndInvalidationFollowTheCollectTask() {
        DynamicObject first = sumReport("S1", collectTask, true, "0");
        DynamicObject second = sumReport("S2", collectTask, false, "0");
        DynamicObject invalid = sumReport("S3", collectTask, true, "1");

        // Marking S2 final clears the flag on S1 of the same collect task.
        SumTaskService.ins().setSumFinalVersion(second.getLong("id"));
        assertTrue(isFinal(second));
        assertFalse(isFinal(first));
        // an invalidated summary is not touched
        assertTrue(isFinal(invalid));

        // Sending the fill task back invalidates the summaries that list it: S2 gets status "1"
        // and loses its final flag.
        SumTaskService.ins().invalidSumVersOfRepulse(fillTask);
        DynamicObject stored = SumTaskService.ins().loadSingle(second.getPkValue());
        assertEquals("1", stored.getString("sumstatus"));
        assertFalse(stored.getBoolean("isfinalversion"));
    }

    @Test
    void finalSummaryGivesRawAndSummedRecords() {
        sumReport("S1", collectTask, true, "0");
        // a summary that is not final gives no records
        sumReport("S2", collectTask, false, "0");

        SumTaskService.ins().saveReportDataRecsOfCollect(Collections.singletonList(collectTask.getLong("id")));

        DynamicObject[] recs = new HRBaseServiceHelper("soehrr_reportdatarec").loadDynamicObjectArray(null);
        Map<String, String> byKey = new TreeMap<>();
        for (DynamicObject rec : recs) {
            byKey.put(rec.getString("type") + "@" + rec.getInt("rnum") + "," + rec.getInt("cnum"),
                    rec.getString("value") + "/" + rec.getString("semantics") + "/" + rec.getString("version"));
        }
        // The key is type@row,col and the value is value/semantics/version. Type 0 comes from the
        // fill task and type 1 from the summary. Cell (1,1) is stored as rnum 2, cnum 2, and the
        // version is the final summary's number S1; S2 adds nothing.
        assertEquals("{0@2,2=7/headcount/S1, 0@3,2=8/null/S1, 1@2,2=70/headcount/S1, 1@3,2=80/null/S1}", byKey.toString());
    }

    @Test
    void listSummaryRowsTakeTheSemanticsOfTheirTemplateRow() {
        // collecttype "1" makes T1 a list template, so the summary's rows repeat the template's
        // area.
        tpl.set("collecttype", "1");
        SumSeed.save(tpl);
        // The seed saved one abbreviation, so index 0 is it.
        DynamicObject abbreviation = new HRBaseServiceHelper("soehrr_rptabbreviation").loadDynamicObjectArray(null)[0];
        DynamicObject row = abbreviation.getDynamicObjectCollection("entryentity").addNew();
        row.set("row", "2");
        row.set("col", "1");
        row.set("abbreviation", new LocaleString("vacancies"));
        SumSeed.save(abbreviation);
        // two repeats of the two-row list, no total row
        DynamicObject sum = sumReport("S1", collectTask, true, "0");
        // Four rows in the fill area are two repeats of the template's two-row area.
        sum.set("recordjson_tag", "{\"T1\":{\"fillArea\":\"1:1:4:1\"}}");
        sum.set("trepcontent_tag", SumSeed.workbook("T1", new Object[][]{{"item", "a"}, {"x", 7}, {"y", 8}, {"x", 9}, {"y", 10}}));
        SumSeed.save(sum);

        SumTaskService.ins().saveReportDataRecsOfCollect(Collections.singletonList(collectTask.getLong("id")));

        Map<Integer, String> byRow = new TreeMap<>();
        for (DynamicObject rec : new HRBaseServiceHelper("soehrr_reportdatarec").loadDynamicObjectArray(null)) {
            if ("1".equals(rec.getString("type"))) {
                byRow.put(rec.getInt("rnum"), rec.getString("semantics"));
            }
        }
        // Summary row 4 is two rows into the area, so it takes the first template row's semantics
        // again; row 5 takes the second row's.
        assertEquals("{2=headcount, 3=vacancies, 4=headcount, 5=vacancies}", byRow.toString());
    }
}
