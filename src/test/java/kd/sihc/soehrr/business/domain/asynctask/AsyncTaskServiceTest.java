/* Background jobs tied to a bill: dispatched with the bill's parameters, progress click, stop. */
package kd.sihc.soehrr.business.domain.asynctask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.base.BaseView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sihc.soehrr.business.CollectSeed;
import kd.sihc.soehrr.business.task.CommonTaskClick;
import kd.sihc.soehrr.business.task.GenNewYearDisDateTask;

/**
 * Tests AsyncTaskService on collect task 600, seeded by cycPlan with one entry row for 2024.
 * Dispatching GenNewYearDisDateTask, with or without a view, adds billId, billType and opKey to
 * the job's own params while keeping the caller's "year". After the call the bill has a second
 * entry row for that year. CommonTaskClick is checked for a finished job, for opening the progress
 * form on the page that started the job, and for the case where that page is gone. terminateTask
 * is checked against an in-process record: only the matching bill's task is stopped.
 */
class AsyncTaskServiceTest {

    @BeforeEach
    void seed() {
        CollectSeed.base();
    }

    @Test
    void jobRunsWithBillParamsAndItsClickShowsProgress() throws Exception {
        // One entry row: year 2024, period 1, data dates 1 to 10 February.
        CollectSeed.cycPlan(600L, null, new Object[] {2024, 1, HRDateTimeUtils.parseDate("2024-02-01"), HRDateTimeUtils.parseDate("2024-02-10")});
        JobInfo job = new JobInfo();
        job.setTaskClassname(GenNewYearDisDateTask.class.getName());
        Map<String, Object> params = new HashMap<>();
        params.put("year", "2025");
        job.setParams(params);
        JobFormInfo jobForm = new JobFormInfo(job);
        BaseView billView = CollectSeed.view("soehrr_cyccollecttask", CollectSeed.load("soehrr_cyccollecttask", 600L));
        // The service writes into the same map the job holds, so the local params map shows the
        // added keys.
        AsyncTaskService.ins().generateTaskWithView(billView, jobForm, 600L, "soehrr_cyccollecttask", "gennewyear");

        assertEquals(Arrays.asList(600L, "soehrr_cyccollecttask", "gennewyear", "2025"),
                Arrays.asList(params.get("billId"), params.get("billType"), params.get("opKey"), params.get("year")));
        // The seeded 2024 row plus the 2025 row from the job, already present when the call
        // returns.
        assertEquals(2, CollectSeed.load("soehrr_cyccollecttask", 600L).getDynamicObjectCollection("entryentity").size());

        BaseView mainView = CollectSeed.view("main", new DynamicObject("main"));
        CommonTaskClick click = new CommonTaskClick();
        click.init(jobForm, mainView);
        ClickEventArgs evt = new ClickEventArgs();
        // For a job that has ended, the click clears the task and shows the end message.
        click.click(evt);
        assertTrue(evt.isClearTask());
        assertEquals(Arrays.asList("任务已结束。"), mainView.getMessages());

        // While running, the click opens the progress form on the page that started the job.
        click.doClick(new ClickEventArgs(), false, click.getParentView(), mainView);
        // The progress form opens on billView, the page that started the job, and receives the
        // job's task id as sch_taskid.
        assertEquals("sch_taskprogress", billView.getShownForms().get(0).getFormId());
        assertEquals(jobForm.getTaskId(), billView.getShownForms().get(0).getCustomParams().get("sch_taskid"));
        // With no parent page, no form opens and a message is added instead, the second one on
        // mainView.
        click.doClick(new ClickEventArgs(), false, null, mainView);
        assertEquals("启动任务的页面已经关闭，不能打开进度界面。", mainView.getMessages().get(1));
    }

    @Test
    void terminateStopsOnlyTheBillsRunningTask() {
        // An in-process record, status "A", for bill 600 and schedule task 77001.
        CollectSeed.save("soehrr_asynctaskrecord", "billid", 600L, "billtype", "soehrr_cyccollecttask", "businesskey", "gennewyear",
                "taskstatus", "A", "taskid", "77001");
        // Bill 601 matches no record, so nothing is stopped and the schedule has no task 77001.
        AsyncTaskService.ins().terminateTask(601L, "soehrr_cyccollecttask", "gennewyear");
        assertNull(ScheduleServiceHelper.queryTask("77001"));
        AsyncTaskService.ins().terminateTask(600L, "soehrr_cyccollecttask", "gennewyear");
        // The matching bill's running task is asked to stop and reports STOPPING.
        assertEquals(TaskInfo.STOPPING, ScheduleServiceHelper.queryTask("77001").getStatus());
        // The record can still be found as in process by its numeric task id after the stop
        // request.
        assertEquals("gennewyear", AsyncTaskService.ins().queryOneInProcessByTaskId(77001L).getString("businesskey"));
    }

    @Test
    void jobWithoutViewRunsWithBillParams() throws Exception {
        CollectSeed.cycPlan(600L, null, new Object[] {2024, 1, HRDateTimeUtils.parseDate("2024-02-01"), HRDateTimeUtils.parseDate("2024-02-10")});
        JobInfo job = new JobInfo();
        job.setTaskClassname(GenNewYearDisDateTask.class.getName());
        // Wrapped in a HashMap because the service adds keys to the params, which the unmodifiable
        // singletonMap would reject.
        job.setParams(new HashMap<>(Collections.singletonMap("year", "2025")));
        AsyncTaskService.ins().generateTask(job, 600L, "soehrr_cyccollecttask", "gennewyear");
        assertEquals(Arrays.asList(600L, "soehrr_cyccollecttask", "gennewyear"),
                Arrays.asList(job.getParams().get("billId"), job.getParams().get("billType"), job.getParams().get("opKey")));
        // 2024 from the seed and 2025 from the job's "year" parameter.
        assertEquals(Arrays.asList("2024", "2025"), CollectSeed.load("soehrr_cyccollecttask", 600L).getDynamicObjectCollection("entryentity")
                .stream().map(r -> r.getString("belongyear")).collect(Collectors.toList()));
    }
}
