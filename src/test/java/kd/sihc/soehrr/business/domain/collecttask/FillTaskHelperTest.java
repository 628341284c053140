/*
 * Opening the fill-task spreadsheet (sheets from the collect task, caches from the store) and
 * stepping through its sheets. Quick fill started from the screen and its close callback.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mvc.base.BaseView;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.task.fastfill.FillTaskQuickFillTask;
import kd.sihc.soehrr.business.task.fastfill.QuickFillSeed;

/**
 * Each test starts from FillTaskSeed.seed(), which clears the MemoryStore, so no data carries over
 * between tests and every id here comes from that test's own seed.
 */
class FillTaskHelperTest {

    @Test
    void opensSheetsLoadsCachesAndSteps() {
        FillTaskSeed s = FillTaskSeed.seed();
        s.rule(s.t02, "T02!2:1<T01!2:3", "<", "1", "2:1");
        FillTaskSeed.save("soehrr_fillbyuserinput", "filltaskid", s.fillTaskId, "sheetcombo", "T02", "r", 2, "c", 2, "v", "9");
        // open() reads rules, inputs and areas from the store while it fills the caches, so
        // everything has to be saved before this call.
        s.open();

        // The first argument of the first setBookManager call is a map whose "sheets" list follows
        // the workbook's index order: T01 (index 0) comes before T02 (index 1), whose name is the
        // template name "Pay".
        List<Map<String, Object>> sheets = (List<Map<String, Object>>) ((Map<String, Object>) s.calls("setBookManager").get(0).getArgs().get(0)).get("sheets");
        assertEquals("T01", sheets.get(0).get("number"));
        assertEquals("Pay", sheets.get(1).get("name"));
        assertEquals("T01", s.view.getModel().getValue("sheetcombo"));
        SheetManager cached = SheetManager.getSheetFromView(s.view);
        // The area comes back from the cache, not the store; it equals the FILL_AREA that the seed
        // saved on each report and area.
        AreaSettingDto area = RepCacheService.ins().getFillOrTotalArea(cached.getInvokerByName("T02"));
        assertEquals(FillTaskSeed.FILL_AREA, area.getAreaPoint());
        assertEquals(1, cached.getAllSheetRuleByEntity("soehrr_rpttplverrule").size());
        assertEquals(1, cached.getInvokerByName("T02").getAllEnableByEntityId("soehrr_fillbyuserinput").size());

        // Going back from the first sheet only disables the button.
        FillTaskCallBackHandler.previousStep(s.param);
        assertEquals(Boolean.FALSE, s.view.getEnabled().get("filltaskpreviousstep"));
        assertEquals(0, s.calls("setActiveSheet").size());

        // With two sheets, one step forward reaches T02, the last sheet, so next is disabled and
        // previous is enabled again.
        FillTaskCallBackHandler.nextStep(s.param);
        assertEquals("T02", s.view.getModel().getValue("sheetcombo"));
        assertEquals("T02", ((Map<String, Object>) s.calls("setActiveSheet").get(0).getArgs().get(0)).get("name"));
        assertEquals(Boolean.FALSE, s.view.getEnabled().get("filltasknextstep"));
        assertEquals(Boolean.TRUE, s.view.getEnabled().get("filltaskpreviousstep"));

        // The summary screen opens the templates of the tasks it sums, with their configuration.
        BaseView sumView = FillTaskSeed.view("soehrr_sumreports", new DynamicObject("soehrr_sumreports"));
        // The summary view gets the same two-step setup as open(): sheets first, then caches for
        // the listed fill tasks.
        FillTaskHelper.initEntrySpreadDataForSumReport(sumView, s.collectTaskId, Collections.singletonList(s.fillTaskId));
        new FillTaskService().initCacheData4SumReport(FillTaskSeed.spread(sumView, SheetManager.getSheetFromView(sumView)),
                Collections.singletonList(s.fillTaskId));
        // The page cache holds the collect task's template numbers as a JSON array in template
        // order.
        assertEquals("[\"T01\",\"T02\"]", sumView.getPageCache().getBigObject("getCollectRpttplNumberAndNames"));
        assertEquals(1, SheetManager.getSheetFromView(sumView).getAllSheetRuleByEntity("soehrr_rpttplverrule").size());
    }

    @Test
    void aTaskWithTwoReportsOfOneTemplateVersionOpens() {
        FillTaskSeed s = FillTaskSeed.seed();
        // A second report row for the same task, template and version entry duplicates the seed's
        // row; opening must still give T02 a single fill area.
        FillTaskSeed.save("soehrr_report", "filltask", s.fillTaskId, "rpttpl", s.t02, "repentryid", FillTaskSeed.entryId(s.t02),
                "fillarea", FillTaskSeed.FILL_AREA);
        s.open();

        AreaSettingDto area = RepCacheService.ins().getFillOrTotalArea(SheetManager.getSheetFromView(s.view).getInvokerByName("T02"));
        assertEquals(FillTaskSeed.FILL_AREA, area.getAreaPoint());
    }

    /** Quick fill as the screen starts it; gives the close callback's return data. */
    private static Map<String, Object> fastFill(FillTaskSeed s) {
        FillTaskHelper.dispatchFastFill(new HashMap<>(), s.view, () -> "filltaskplugin", s.param);
        // Each dispatch appends a job, so the last entry is the one started by this call.
        JobFormInfo job = JobForm.getDispatched().get(JobForm.getDispatched().size() - 1);
        assertEquals(FillTaskQuickFillTask.class.getName(), job.getJobInfo().getTaskClassname());
        // Builds what the close callback receives: the task, queried by id and serialized under
        // "taskinfo".
        return Collections.singletonMap("taskinfo", SerializationUtils.toJsonString(ScheduleServiceHelper.queryTask(job.getTaskId())));
    }

    @Test
    void quickFillsFromTheScreenSkippingLockedCells() {
        FillTaskSeed s = FillTaskSeed.seed();
        // T01: rows 2 men, 3 women; columns 1 count under 40, 2 count 40 and over.
        QuickFillSeed.rapidAccess(s.t01, FillTaskSeed.entryId(s.t01), "hrpi_empdetail",
                new Object[][]{{2, QuickFillSeed.cond("gender", "=", "M")}, {3, QuickFillSeed.cond("gender", "=", "F")}},
                new Object[][]{{1, "0", null, QuickFillSeed.cond("age", "<", 40)}, {2, "0", null, QuickFillSeed.cond("age", ">=", 40)}});
        // Row 3 column 1 is locked: quick fill leaves it.
        FillTaskSeed.area(s.t01, "5", "3:1:1:1");
        // Six employees: men aged 30, 35, 50 and women aged 28, 45, 33. By the conditions above
        // this gives men 2 under 40 and 1 at 40 or over, and women 2 and 1.
        for (Object[] emp : new Object[][]{{"M", 30}, {"M", 35}, {"M", 50}, {"F", 28}, {"F", 45}, {"F", 33}}) {
            FillTaskSeed.save("hrpi_empdetail", "filltask", s.fillTaskId, "gender", emp[0], "age", emp[1], "fillbusinessstatus", "B");
        }
        s.open();

        // The seeded workbook lacks rows 3-4 of the fill area: the run fails and the screen says so.
        FillTaskHelper.callBackForFastFill(s.param, Arrays.asList("T01", "T02"), s.fillTaskId, fastFill(s));
        // The first run fails, and the callback leaves one tip on the view.
        assertEquals(1, s.view.getTips().size());

        DynamicObject task = FillTaskSeed.load("soehrr_filltask", s.fillTaskId);
        JSONObject book = FillTaskSeed.workbook(task.getString("trepcontent_tag"));
        JSONObject table = book.getJSONObject("sheets").getJSONObject("T01").getJSONObject("data").getJSONObject("dataTable");
        // Adds row 3 with column 1 set to 7 (the locked cell) and an empty row 4, so the fill area
        // now has rows to write into.
        table.put("3", JSONObject.parseObject("{\"1\":{\"value\":7},\"2\":{\"style\":\"blue\"}}"));
        table.put("4", new JSONObject());
        // The workbook is stored gzip-compressed, so it is compressed again before saving;
        // otherwise the next run would read the old content.
        task.set("trepcontent_tag", GzipTools.compressJson(book.toJSONString()));
        FillTaskSeed.save(task);
        s.view.getPageCache().put("fastautofill", "true");
        // The second run's return data is kept so the callback can be replayed with it after the
        // cache is altered.
        Map<String, Object> done = fastFill(s);
        table = FillTaskSeed.workbook(FillTaskSeed.load("soehrr_filltask", s.fillTaskId).getString("trepcontent_tag"))
                .getJSONObject("sheets").getJSONObject("T01").getJSONObject("data").getJSONObject("dataTable");
        // Expected cells: row 2 holds men 2 and 1; row 3 column 1 keeps the typed 7 because it is
        // locked, although the count would be 2; row 3 column 2 holds 1 woman aged 45.
        assertEquals(Arrays.asList("2", "1", "7", "1"), Arrays.asList(table.getJSONObject("2").getJSONObject("1").getString("value"),
                table.getJSONObject("2").getJSONObject("2").getString("value"), table.getJSONObject("3").getJSONObject("1").getString("value"),
                table.getJSONObject("3").getJSONObject("2").getString("value")));

        // The screen takes the fill areas back from the reports.
        RepCacheService.ins().getFillOrTotalArea(s.param.getSheetManager().getInvokerByName("T02")).setAreaPoint("2:1:9:3");
        // Just above, the cached T02 area was changed to 2:1:9:3, so the next assert shows that
        // the callback overwrote it.
        FillTaskHelper.callBackForFastFill(s.param, Arrays.asList("T01", "T02"), s.fillTaskId, done);
        assertEquals(FillTaskSeed.FILL_AREA, RepCacheService.ins().getFillOrTotalArea(s.param.getSheetManager().getInvokerByName("T02")).getAreaPoint());
        assertEquals(1, s.view.getTips().size());
        // After a successful callback, the task is flagged to keep its detail data.
        assertEquals(Boolean.TRUE, s.view.getModel().getValue("ismaintaindetail"));
        // The callback clears the fastautofill page-cache flag that was set before the second run.
        assertEquals(null, s.view.getPageCache().get("fastautofill"));
    }
}
