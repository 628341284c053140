/* The scheduled generation turns a cyclic plan's due distribution date into a published collect task. */
package kd.sihc.soehrr.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soehrr.business.CollectSeed;

class CycGenCollectTaskTest {

    /**
     * Midnight of 2024-02-01, the same day the runs pass as executeDate.
     */
    private Date today;

    @BeforeEach
    void seed() {
        CollectSeed.base();
        Calendar calendar = Calendar.getInstance();
        // Time fields and then milliseconds are zeroed, so today equals a generated task's
        // starttime exactly, as the first test compares with assertEquals.
        calendar.set(2024, Calendar.FEBRUARY, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        today = calendar.getTime();
        CollectSeed.employee(701L, "Ann Lee");
        // A fill unit plan with unit U1 and employee 701; the tests that delete
        // soehrr_fillunitplan rows call this again to restore it.
        CollectSeed.plan(new long[] {CollectSeed.U1}, new long[] {701L});
    }

    private static TaskInfo run(Map<String, Object> params) {
        // Runs CycGenCollectTask by class name through the seed's dispatcher and returns the
        // resulting TaskInfo.
        return CollectSeed.dispatch(CycGenCollectTask.class.getName(), params);
    }

    @Test
    void dueDateGeneratesAndPublishesACollectTask() {
        // Each Object[] row is a year, a period number, and the start and end of one distribution
        // date; 86400000 ms is one day, so the first date runs from today to 9 days on and the
        // second starts 29 days on, not yet due; they load as querydisdate 6001 and 6002.
        CollectSeed.cycPlan(600L, CollectSeed.msgTemplate(801L, "2"),
                new Object[] {2024, 1, today, new Date(today.getTime() + 9 * 86400000L)},
                new Object[] {2024, 2, new Date(today.getTime() + 29 * 86400000L), new Date(today.getTime() + 38 * 86400000L)});
        // An attachment on cyclic task 600 that the generated collect task should get a copy of.
        CollectSeed.attachment("soehrr_cyccollecttask", "600", "guide.pdf");
        Map<String, Object> params = new HashMap<>();
        params.put("executeDate", "2024-02-01");
        assertEquals(TaskInfo.COMPLETED, run(params).getStatus());

        DynamicObject[] tasks = new HRBaseServiceHelper("soehrr_collecttask").loadDynamicObjectArray(new QFilter("cyctask", "=", 600L).toArray());
        assertEquals(1, tasks.length);
        // The name joins the plan name with the due date's year and period, here 2024 and 1.
        assertEquals("Monthly staff（2024年P1）", tasks[0].getString("name"));
        assertEquals(today, tasks[0].getDate("starttime"));
        assertEquals(CollectSeed.U1, tasks[0].getDynamicObjectCollection("taskfillobjs").get(0)
                .getDynamicObjectCollection("fillunits").get(0).getLong("fbasedataid.id"));
        // The copy is keyed by the new task's id and carries the collect task's form id.
        DynamicObject copied = new HRBaseServiceHelper("bos_attachment").loadDynamicObject(new QFilter("pkid", "=", tasks[0].getString("id")));
        assertEquals("guide.pdf", copied.getString("name"));
        assertEquals("soehrr_collecttask", copied.getString("formid"));
        DynamicObject record = new HRBaseServiceHelper("soehrr_autocollrecord").loadDynamicObjectArray(new QFilter[0])[0];
        // genstatus 2 records a successful generation; the failing runs below record 0 with a
        // description.
        assertEquals(2, record.getInt("genstatus"));
        assertEquals("1", CollectSeed.load("soehrr_querydisdate", 6001L).getString("isdone"));
        // Only the due date is marked done; the date 29 days on stays open.
        assertNull(CollectSeed.load("soehrr_querydisdate", 6002L).getString("isdone"));
    }

    @Test
    void aRunForOneCyclicTaskLeavesItsLaterDatesDue() {
        CollectSeed.cycPlan(600L, null, new Object[] {2024, 1, today, today},
                new Object[] {2024, 2, new Date(today.getTime() + 29 * 86400000L), new Date(today.getTime() + 38 * 86400000L)});
        Map<String, Object> params = new HashMap<>();
        params.put("executeDate", "2024-02-01");
        // cycCollectTaskId limits the run to cyclic task 600; its first date, today to today, is
        // due, while the second still starts 29 days ahead.
        params.put("cycCollectTaskId", "600");
        run(params);

        assertEquals(1, new HRBaseServiceHelper("soehrr_collecttask").loadDynamicObjectArray(new QFilter("cyctask", "=", 600L).toArray()).length);
        assertNull(CollectSeed.load("soehrr_querydisdate", 6002L).getString("isdone"));
    }

    @Test
    void planWithoutFillUnitPlanIsRecordedAsFailed() {
        // With every fill unit plan removed, generation fails before any collect task is created.
        new HRBaseServiceHelper("soehrr_fillunitplan").deleteByFilter(new QFilter[0]);
        CollectSeed.cycPlan(600L, null, new Object[] {2024, 1, today, today});
        run(Collections.singletonMap("executeDate", "2024-02-01"));
        DynamicObject record = new HRBaseServiceHelper("soehrr_autocollrecord").loadDynamicObjectArray(new QFilter[0])[0];
        assertEquals(0, record.getInt("genstatus"));
        assertEquals("未匹配到生效的填报单位方案。", record.getString("description"));
        // A failed date is not marked done, so a later run can try it again.
        assertNull(CollectSeed.load("soehrr_querydisdate", 6001L).getString("isdone"));
    }

    @Test
    void failedMergedDatesStayDueAndARerunGeneratesOnce() {
        new HRBaseServiceHelper("soehrr_fillunitplan").deleteByFilter(new QFilter[0]);
        // Both dates fall due today, so one run handles them together.
        CollectSeed.cycPlan(600L, null, new Object[] {2024, 1, today, today}, new Object[] {2024, 2, today, today});
        run(Collections.singletonMap("executeDate", "2024-02-01"));
        // After the failure the second merged date is left open too.
        assertNull(CollectSeed.load("soehrr_querydisdate", 6002L).getString("isdone"));

        CollectSeed.plan(new long[] {CollectSeed.U1}, new long[] {701L});
        // The first rerun generates one task for both dates; the second finds them done and adds
        // nothing, so the count stays 1.
        run(Collections.singletonMap("executeDate", "2024-02-01"));
        run(Collections.singletonMap("executeDate", "2024-02-01"));
        assertEquals(1, new HRBaseServiceHelper("soehrr_collecttask").loadDynamicObjectArray(new QFilter("cyctask", "=", 600L).toArray()).length);
        assertEquals("1", CollectSeed.load("soehrr_querydisdate", 6002L).getString("isdone"));
    }

    @Test
    void disabledTemplateIsNamedInTheRecord() {
        DynamicObject tpl = CollectSeed.load("soehrr_rpttpl", CollectSeed.T1);
        // enable "0" turns template T1 off; the record's description names it by its name "Head
        // count".
        tpl.set("enable", "0");
        CollectSeed.save(tpl);
        CollectSeed.cycPlan(600L, null, new Object[] {2024, 1, today, today});
        run(Collections.singletonMap("executeDate", "2024-02-01"));
        DynamicObject record = new HRBaseServiceHelper("soehrr_autocollrecord").loadDynamicObjectArray(new QFilter[0])[0];
        assertEquals("报表模板“Head count”已失效。", record.getString("description"));
    }
}
