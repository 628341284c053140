/*
 * The scheduled task fills the waiting detail rows of a fill task from the query entity,
 * runs the rule scene on them and stamps the header fields.
 */
package kd.sihc.soehrr.business.task;

import static kd.sihc.soehrr.business.task.fastfill.QuickFillSeed.SOURCE;
import static kd.sihc.soehrr.business.task.fastfill.QuickFillSeed.cond;
import static kd.sihc.soehrr.business.task.fastfill.QuickFillSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.business.extpoint.IReportDataConverter;
import kd.sihc.soehrr.business.task.fastfill.QuickFillSeed;

class MaintainTalentDetailTaskTest {

    /**
     * Reads the whole detail row of one employee within one fill task.
     */
    private static DynamicObject row(long taskId, long employee) {
        return new HRBaseServiceHelper(SOURCE).queryOne("*", new QFilter[]{new QFilter("filltask", "=", taskId),
                new QFilter("employee", "=", employee)});
    }

    /** Dispatches the job for the fill task with the seeded data strategy and classify. */
    private static TaskInfo dispatch(long taskId) {
        // Unlike the first test, these parameters carry no bill type and no operation key.
        Map<String, Object> params = new HashMap<>();
        params.put("billId", taskId);
        params.put("dataStrategyId", DetailSeed.STRATEGY);
        params.put("reportClassifyId", DetailSeed.CLASSIFY);
        return QuickFillSeed.dispatch(MaintainTalentDetailTask.class.getName(), params);
    }

    @Test
    void waitingRowsAreFilledFromTheQueryEntityAndTheTaskMovesOn() {
        DetailSeed.seedBase();
        long taskId = DetailSeed.fillTask();
        // Ann works in the seeded unit, Bob in unit 9002, Carl in unit 9003 and Dora has salary 0;
        // the expected results show which of them the job fills.
        long ann = DetailSeed.person("E1", "Ann", "F", 41, 300, DetailSeed.UNIT);
        long bob = DetailSeed.person("E2", "Bob", "M", 35, 100, 9002L);
        long carl = DetailSeed.person("E3", "Carl", "M", 25, 200, 9003L); // moved to another unit
        long dora = DetailSeed.person("E4", "Dora", "F", 29, 0, DetailSeed.UNIT); // left out by the filter
        // The filter of the task and strategy keeps only people with salary > 0, which leaves Dora
        // out.
        save("soehrr_reportfilter", "filltaskid", taskId, "datastrategyid", DetailSeed.STRATEGY,
                "commonfilter_tag", cond("salary", ">", 0));
        for (long employee : new long[]{ann, bob, carl, dora}) {
            // Every row starts in status A, the status in which the job picks rows up.
            save(SOURCE, "filltask", taskId, "fillbusinessstatus", "A", "employee", employee);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("billId", taskId);
        params.put("billType", "soehrr_filltask");
        params.put("opKey", "maintaindetail");
        params.put("dataStrategyId", DetailSeed.STRATEGY);
        params.put("reportClassifyId", DetailSeed.CLASSIFY);

        TaskInfo info = QuickFillSeed.dispatch(MaintainTalentDetailTask.class.getName(), params);

        // The job reports success in its data as a JSON text with the string "true".
        assertEquals("{\"success\":\"true\"}", info.getData());
        DynamicObject annRow = row(taskId, ann);
        // Ann's row moves to status B and takes her name, gender, age, salary and number from the
        // query entity, along with grade W.
        assertEquals("B|Ann|F|41|300|E1|W", annRow.getString("fillbusinessstatus") + "|" + annRow.getString("name") + "|"
                + annRow.getString("gender") + "|" + annRow.get("age") + "|" + annRow.get("salary") + "|"
                + annRow.getString("empnumber") + "|" + annRow.getString("grade"));
        assertEquals(DetailSeed.UNIT, annRow.getLong("fillunit"));
        assertEquals(DetailSeed.COLLECT_TASK, annRow.getLong("collecttask"));
        assertEquals(DetailSeed.END, annRow.getDate("enddate"));
        // Source type 0, supervisory unit 8001 and report status A are stamped on each filled row.
        assertEquals("0|8001|A", annRow.getString("sourcetype") + "|" + annRow.getLong("supervisoryunit") + "|"
                + annRow.getString("reportstatus"));
        DynamicObject bobRow = row(taskId, bob);
        // Bob's row is filled as well, but his grade stays empty and prints as "-".
        assertEquals("B|Bob|-", bobRow.getString("fillbusinessstatus") + "|" + bobRow.getString("name") + "|"
                + (bobRow.getString("grade") == null ? "-" : bobRow.getString("grade")));
        // out of the unit's scope or left out by the filter: the rows keep waiting
        assertEquals("A", row(taskId, carl).getString("fillbusinessstatus"));
        assertEquals("A", row(taskId, dora).getString("fillbusinessstatus"));
        // The fill task's quick-fill status becomes C, and its async task record becomes B.
        assertEquals("C", new HRBaseServiceHelper("soehrr_filltask").queryOne("fastfillstatus", taskId).getString("fastfillstatus"));
        assertEquals("B", new HRBaseServiceHelper("soehrr_asynctaskrecord").queryOne("taskstatus",
                new QFilter[]{new QFilter("billid", "=", taskId)}).getString("taskstatus"));
    }

    @Test
    void aUnitThatIssuedDownwardLeavesOutOnlyTheUnitsOfItsHatch() {
        DetailSeed.seedBase();
        // Adds unit U1B (id 9004), placed under 01!02!05 in the structure.
        save("haos_adminorghrf7", "id", 9004L, "number", "U1B", "structlongnumber", "01!02!05", "isroot", false,
                "iscurrentversion", "1", "status", "C", "enable", "1");
        long taskId = DetailSeed.fillTask();
        DynamicObject task = QuickFillSeed.load("soehrr_filltask", taskId);
        // Links this task to hatch solution 7002, whose lower task sits on unit 9002.
        task.set("hatchsolution", 7002L);
        save(task);
        // the upper task that issued this task's collect task, and the lower task of the hatch (unit U1A)
        save("soehrr_filltask", "solution", 7000L, "exeunit", QuickFillSeed.ref("haos_adminorghrf7", 1L), "hatchsolution", DetailSeed.COLLECT_TASK);
        save("soehrr_filltask", "solution", 7002L, "exeunit", QuickFillSeed.ref("haos_adminorghrf7", 9002L));
        // This filter has no condition, so only the hatch decides which rows are left out.
        save("soehrr_reportfilter", "filltaskid", taskId, "datastrategyid", DetailSeed.STRATEGY);
        long ann = DetailSeed.person("E1", "Ann", "F", 41, 300, DetailSeed.UNIT);
        long bob = DetailSeed.person("E2", "Bob", "M", 35, 100, 9002L);
        long eve = DetailSeed.person("E5", "Eve", "F", 30, 100, 9004L);
        for (long employee : new long[]{ann, bob, eve}) {
            save(SOURCE, "filltask", taskId, "fillbusinessstatus", "A", "employee", employee);
        }
        dispatch(taskId);

        // U1A reports in the hatch, U1B does not
        assertEquals("BAB", row(taskId, ann).getString("fillbusinessstatus") + row(taskId, bob).getString("fillbusinessstatus")
                + row(taskId, eve).getString("fillbusinessstatus"));
    }

    @Test
    void madeUpRowsCarryThePersonsBoidFromTheFirstPage() {
        DetailSeed.seedBase();
        long taskId = DetailSeed.fillTask();
        save("soehrr_reportfilter", "filltaskid", taskId, "datastrategyid", DetailSeed.STRATEGY);
        long ann = DetailSeed.person("E1", "Ann", "F", 41, 300, DetailSeed.UNIT);
        long bob = DetailSeed.person("E2", "Bob", "M", 35, 100, DetailSeed.UNIT);
        for (long employee : new long[]{ann, bob}) {
            // The query record of each person gets boid = employee id + 500; with employee id 7,
            // for example, the filled row must carry 507.
            DynamicObject person = QuickFillSeed.load(DetailSeed.QUERY, employee);
            person.set("boid", employee + 500);
            save(person);
            save(SOURCE, "filltask", taskId, "fillbusinessstatus", "A", "employee", employee);
        }
        dispatch(taskId);

        assertEquals("B|" + (ann + 500) + "|B|" + (bob + 500), row(taskId, ann).getString("fillbusinessstatus") + "|"
                + row(taskId, ann).get("boid") + "|" + row(taskId, bob).getString("fillbusinessstatus") + "|" + row(taskId, bob).get("boid"));
    }

    /** A conversion plugin that asks the scheduler to stop the job converting the rows. */
    public static class StopJob implements IReportDataConverter {
        @Override
        public void convert(List<DynamicObject> rows) {
            // Finds the async task record of the first row's fill task and asks the scheduler to
            // stop that task, while the job is still converting a page.
            ScheduleServiceHelper.stopTask(new HRBaseServiceHelper("soehrr_asynctaskrecord").queryOne("taskid",
                    new QFilter[]{new QFilter("billid", "=", rows.get(0).getLong("filltask"))}).getString("taskid"));
        }
    }

    @Test
    void aStopAskedForDuringThePagesEndsTheJobWithThePullFinished() {
        DetailSeed.seedBase();
        // Transfer mode "1" plus the StopJob plugin makes the stop request arrive while the first
        // page is being converted.
        DynamicObject strategy = QuickFillSeed.load("soehrr_datastrategy", DetailSeed.STRATEGY);
        strategy.set("transmode", "1");
        strategy.getDynamicObjectCollection("pluginentity").addNew().set("pluginpath", StopJob.class.getName());
        save(strategy);
        long taskId = DetailSeed.fillTask();
        save("soehrr_reportfilter", "filltaskid", taskId, "datastrategyid", DetailSeed.STRATEGY);
        long ann = DetailSeed.person("E1", "Ann", "F", 41, 300, DetailSeed.UNIT);
        // a full page (1000 rows) and one more: the stop is seen when the second page is loaded
        for (long employee = ann; employee < ann + 1001; employee++) {
            save(SOURCE, "filltask", taskId, "fillbusinessstatus", "A", "employee", employee);
        }
        TaskInfo info = dispatch(taskId);

        // The job ends STOPPED, but Ann's row from the first page is already filled and the fill
        // task is already at C.
        assertEquals(TaskInfo.STOPPED, info.getStatus());
        assertEquals("B", row(taskId, ann).getString("fillbusinessstatus"));
        assertEquals("C", new HRBaseServiceHelper("soehrr_filltask").queryOne("fastfillstatus", taskId).getString("fastfillstatus"));
        // the job did not end: its record stays in process
        assertEquals("A", new HRBaseServiceHelper("soehrr_asynctaskrecord").queryOne("taskstatus",
                new QFilter[]{new QFilter("billid", "=", taskId)}).getString("taskstatus"));
    }
}
