/*
 * Summing the large-detail files of fill tasks into one detail summary, dispatched from the
 * summary list through the stand-in scheduler.
 */
package kd.sihc.soehrr.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.MemoryStore;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.business.extpoint.ISumReportDataService;
import kd.sdk.sihc.soehrr.common.model.sumreport.SumDataResponse;
import kd.sihc.soehrr.business.domain.collecttask.SumSeed;
import kd.sihc.soehrr.business.domain.largedetail.DetailFileSeed;
import kd.sihc.soehrr.business.domain.largedetail.LargeDetailRptService;

class DetailRptSplitMergeTaskTest {

    private DynamicObject collectTask;
    private List<Long> fillTaskIds;

    @BeforeEach
    void seed() {
        MemoryStore.clear();
        // The summary asserted below splits rows into files of at most four and pages them three
        // at a time, matching these two numbers.
        DetailFileSeed.params(4, 3);
        // Code rule for soehrr_sumreports with prefix SUM and a three-digit serial, which yields
        // the number SUM001.
        SumSeed.save("bos_coderule", "bizobject", "soehrr_sumreports", "prefix", "SUM", "serlength", 3);
        DynamicObject tpl = SumSeed.template("T2", "1", "0",
                SumSeed.workbook("T2", new Object[][]{{"name", "amount"}, {null, null}}), "1", "1:0:1:2");
        collectTask = SumSeed.collectTask(SumSeed.org("HQ", "01"), tpl);
        String book = SumSeed.workbook("T2", new Object[][]{{"name", "amount"}, {"x", 1}});
        // A's org number 012 sorts after B's 011, so B's rows come first in the merged files.
        DynamicObject taskA = SumSeed.fillTask(collectTask, SumSeed.org("A", "012"), tpl, book, "1:0:1:2");
        DynamicObject taskB = SumSeed.fillTask(collectTask, SumSeed.org("B", "011"), tpl, book, "1:0:1:2");
        // A's single file holds rows 0 to 2 of sheet T2.
        DetailFileSeed.fileEntry(taskA, "entryentity", "T2", 0, 2, DetailFileSeed.upload("a1,1", "a2,2", "a3,3"));
        // B's rows come in two files; the blank row is left out; a report copy (contenttype 1) is not read
        DetailFileSeed.fileEntry(taskB, "entryentity", "T2", 2, 2, DetailFileSeed.upload("b3,3"));
        // Saved after B's row-2 file, yet b1 and b2 precede b3 in the output, so B's files are
        // read by start row; the "," line is the blank row that gets dropped.
        DetailFileSeed.fileEntry(taskB, "entryentity", "T2", 0, 1, DetailFileSeed.upload("b1,1", ",", "b2,2"));
        DetailFileSeed.fileEntry(taskB, "entryentity", "T2", 0, 0, DetailFileSeed.upload("copy,9")).set("contenttype", "1");
        SumSeed.save(taskA);
        SumSeed.save(taskB);
        fillTaskIds = Arrays.asList(taskA.getLong("id"), taskB.getLong("id"));
    }

    private DynamicObject dispatch() {
        Map<String, Object> params = new HashMap<>();
        params.put("fillTaskIds", fillTaskIds);
        params.put("collectTaskId", collectTask.getLong("id"));
        new LargeDetailRptService().dispatchSplitSubFillTaskSum(
                DetailFileSeed.view("sumlist", collectTask), () -> "sumlistplugin", params);
        // The last dispatched job is the one this call made; its class, completed status and
        // result data are checked before the summary is read.
        JobFormInfo job = JobForm.getDispatched().get(JobForm.getDispatched().size() - 1);
        assertEquals(DetailRptSplitMergeTask.class.getName(), job.getJobInfo().getTaskClassname());
        TaskInfo info = ScheduleServiceHelper.queryTask(job.getTaskId());
        assertEquals(TaskInfo.COMPLETED, info.getStatus(), info.getDesc());
        assertEquals("{\"success\":\"true\"}", info.getData());
        // The store holds a single summary after the run, so the first loaded row is it.
        return new HRBaseServiceHelper("soehrr_sumlargedetail").loadDynamicObjectArray(null)[0];
    }

    private static List<String> files(DynamicObject sum) throws IOException {
        List<String> files = new ArrayList<>();
        for (DynamicObject file : sum.getDynamicObjectCollection("fileentryentity")) {
            // Each line gives template number, row range and the rows read, for example "T2 0-3
            // [b1|1, b2|2, b3|3, a1|1]".
            files.add(file.getString("rpttplnum") + " " + file.getInt("startnum") + "-" + file.getInt("endnum")
                    + " " + DetailFileSeed.read(file.getString("url")));
        }
        return files;
    }

    @Test
    void mergesTheFillTasksFilesInUnitOrderIntoChunksOfTheRowLimit() throws IOException {
        DynamicObject sum = dispatch();

        assertEquals("SUM001", sum.getString("number"));
        assertEquals("T2", sum.getString("importreportdata"));
        assertEquals(2, sum.getDynamicObjectCollection("entryentity").size());
        // Six rows with a limit of four split into rows 0-3 and 4-5: b1, b2, b3 and a1 fill the
        // first file, a2 and a3 the second.
        assertEquals(Arrays.asList("T2 0-3 [b1|1, b2|2, b3|3, a1|1]", "T2 4-5 [a2|2, a3|3]"), files(sum));
        // the summary sheet pages its chunks in order, three rows a page
        assertEquals(Arrays.asList("b1|1", "b2|2", "b3|3", "a1|1", "a2|2", "a3|3"), DetailFileSeed.page(
                DetailFileSeed.param(DetailFileSeed.view("sum", sum), "T2", "1:0:1:2"), "T2", "0", false));
    }

    /** A summary service that pages rows "r<n>" up to a total of 6. */
    public static class PagedSumService implements ISumReportDataService {
        @Override
        public SumDataResponse summaryReportData(long collectTaskId, List<DynamicObject> fillTasks, String rptTplNumber,
                                                 int start, int count) {
            List<String[]> rows = new ArrayList<>();
            // Rows run from start up to the smaller of start+count and 6; the second value is the
            // number of fill tasks handed in.
            for (int i = start; i < Math.min(start + count, 6); i++) {
                rows.add(new String[]{"r" + i, String.valueOf(fillTasks.size())});
            }
            // The last argument is how many rows remain after this page: start 0 with count 4
            // gives r0-r3 and 2 left, start 4 gives r4, r5 and 0 left.
            return new SumDataResponse(rptTplNumber, start, rows, rows.size(), 6 - start - rows.size());
        }
    }

    @Test
    void registeredSumServiceIsPagedByTheRowLimit() throws IOException {
        // Registering the class as an enabled ISumReportDataService extension makes the task take
        // its rows from the service instead of the fill tasks' files.
        SumSeed.save("soehrr_extservice", "extpoint", ISumReportDataService.class.getSimpleName(), "enable", "1",
                "extsrvpath", PagedSumService.class.getName());

        DynamicObject sum = dispatch();

        // Each row's 2 is the count of fill tasks given to the service, and the same four-row
        // limit splits the six rows into two files.
        assertEquals(Arrays.asList("T2 0-3 [r0|2, r1|2, r2|2, r3|2]", "T2 4-5 [r4|2, r5|2]"), files(sum));
    }
}
