/*
 * Issuing fill tasks prepares their quick-fill detail lists (report filter, one row per
 * person in scope, the detail job dispatched) and clears the parent task's staged rows.
 */
package kd.sihc.soehrr.business.domain.quickfill.mtdetail.publish;

import static kd.sihc.soehrr.business.task.fastfill.QuickFillSeed.SOURCE;
import static kd.sihc.soehrr.business.task.fastfill.QuickFillSeed.cond;
import static kd.sihc.soehrr.business.task.fastfill.QuickFillSeed.load;
import static kd.sihc.soehrr.business.task.fastfill.QuickFillSeed.ref;
import static kd.sihc.soehrr.business.task.fastfill.QuickFillSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soehrr.business.task.DetailSeed;
import kd.sihc.soehrr.business.task.MaintainTalentDetailTask;

class PublishGenReportListServiceTest {
    /** The job the service dispatches by class name; named here so that it is compiled with the test. */
    private static final Class<?> JOB = MaintainTalentDetailTask.class;

    private static String names(long taskId) {
        return Arrays.stream(new HRBaseServiceHelper(SOURCE).query("name,fillbusinessstatus",
                new QFilter[]{new QFilter("filltask", "=", taskId)}, "empnumber"))
                .map(row -> row.getString("name") + ":" + row.getString("fillbusinessstatus")).collect(Collectors.joining(","));
    }

    /** A report of the task on template entry 1001, which the rapid-access setting ties to the strategy. */
    private static void report(long taskId) {
        save("soehrr_report", "filltask", taskId, "rpttpl", ref("soehrr_rpttpl", 101L), "repentryid", 1001L);
    }

    @Test
    void issuedTasksGetTheirDetailListsAndTheParentsStagedRowsGo() throws InterruptedException {
        DetailSeed.seedBase();
        DynamicObject strategy = load("soehrr_datastrategy", DetailSeed.STRATEGY);
        strategy.set("condition_tag", cond("salary", ">", 0));
        save(strategy);
        save("soehrr_rapidaccess", "repentryid", 1001L, "datastrategy", ref("soehrr_datastrategy", DetailSeed.STRATEGY));
        long parent = DetailSeed.fillTask();
        report(parent);
        save(SOURCE, "filltask", parent, "fillbusinessstatus", "B", "name", "Staged");
        long taskId = DetailSeed.fillTask();
        report(taskId);
        save(SOURCE, "filltask", taskId, "fillbusinessstatus", "B", "name", "Stale");
        long noStrategy = DetailSeed.fillTask(); // no report with a quick-fill setting: nothing to prepare
        DetailSeed.person("E2", "Bob", "M", 35, 100, 9002L);
        DetailSeed.person("E1", "Ann", "F", 41, 300, DetailSeed.UNIT);
        DetailSeed.person("E3", "Carl", "M", 25, 200, 9003L); // another unit
        DetailSeed.person("E4", "Dora", "F", 29, 0, DetailSeed.UNIT); // left out by the strategy's condition
        PublishGenReportBO bo = new PublishGenReportBO();
        bo.setFillTaskIdList(Arrays.asList(taskId, noStrategy));
        bo.setNotPullFillTaskIdList(Collections.emptyList());
        bo.setReportClassifyId(DetailSeed.CLASSIFY);
        bo.setCollectTaskId(DetailSeed.COLLECT_TASK);
        bo.setParentFillTaskId(parent);

        new PublishGenReportListService().execute(bo);

        DynamicObject filter = new HRBaseServiceHelper("soehrr_reportfilter").queryOne("*",
                new QFilter[]{new QFilter("filltaskid", "=", taskId), new QFilter("datastrategyid", "=", DetailSeed.STRATEGY)});
        assertEquals(cond("salary", ">", 0), filter.getString("commonfilter_tag"));
        assertTrue(filter.getString("queryfilter_tag").contains("\"reportPlanId\":4001"));
        // one row per person in scope, made up at once by the dispatched detail job (run in this thread by the stand-in scheduler)
        assertEquals("Ann:B,Bob:B", names(taskId));
        assertEquals("C", new HRBaseServiceHelper("soehrr_filltask").queryOne("fastfillstatus", taskId).getString("fastfillstatus"));
        DynamicObject job = new HRBaseServiceHelper("soehrr_asynctaskrecord").queryOne("taskstatus,taskid",
                new QFilter[]{new QFilter("billid", "=", taskId)});
        assertEquals("B", job.getString("taskstatus"));
        assertEquals(TaskInfo.COMPLETED, ScheduleServiceHelper.queryTask(job.getString("taskid")).getStatus());
        assertEquals("", names(noStrategy));
        assertEquals("A", new HRBaseServiceHelper("soehrr_filltask").queryOne("fastfillstatus", noStrategy).getString("fastfillstatus"));
        assertEquals("", names(parent));
        assertEquals("A", new HRBaseServiceHelper("soehrr_filltask").queryOne("fastfillstatus", parent).getString("fastfillstatus"));
    }
}
