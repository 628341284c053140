/* All-level publish tree, issuing downward from a fill task, progress counts. */
package kd.sihc.soehrr.business.domain.collecttask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.mvc.base.BaseView;
import kd.bos.schedule.api.TaskInfo;
import kd.sihc.soehrr.business.CollectSeed;
import kd.sihc.soehrr.business.task.HandelCollectIdLinkTask;
import kd.sihc.soehrr.common.dto.TreeNodeDto;
import kd.sihc.soehrr.common.entity.cyccollecttask.HandelCollectTaskIdLinkEntity;

/**
 * Covers building the all-level publish tree, issuing a new collect task downward from a fill
 * task, the idlinks chain, report progress counts, and clearing hatchsolution.
 */
class CollectTaskServiceTest {

    @BeforeEach
    void seed() {
        CollectSeed.base();
    }

    /**
     * Saves a fill task with the given solution, hatch solution and status, always on unit U1 and
     * named "Fill " plus its id, then reloads it so the caller gets the stored record.
     */
    private static DynamicObject fillTask(long id, long solution, long hatch, String status) {
        CollectSeed.save("soehrr_filltask", "id", id, "solution", solution, "hatchsolution", hatch, "taskstatus", status,
                "exeunit", CollectSeed.load("haos_adminorghrf7", CollectSeed.U1), "name", "Fill " + id);
        return CollectSeed.load("soehrr_filltask", id);
    }

    @Test
    void allLevelTreeFollowsPlansWithAliasesAndInsteadUnits() {
        // The top plan lists U1 and U2. U1 gets U3 as an instead unit and U2 gets the alias
        // "Second". A second plan, owned by U1, lists U3.
        DynamicObject plan = CollectSeed.plan(new long[] {CollectSeed.U1, CollectSeed.U2}, new long[] {0L, 0L});
        DynamicObject u1 = plan.getDynamicObjectCollection("entryentity").get(0);
        u1.getDynamicObjectCollection("insteadunit").addNew().set("fbasedataid", CollectSeed.load("haos_adminorghrf7", CollectSeed.U3));
        plan.getDynamicObjectCollection("entryentity").get(1).set("orgalias", "Second");
        CollectSeed.save(plan);
        CollectSeed.plan(CollectSeed.U1, new long[] {CollectSeed.U3}, new long[] {0L});
        DynamicObject task = CollectSeed.collectTask(500L, CollectSeed.U2, CollectSeed.U1);
        CollectTaskService service = CollectTaskService.ins();
        // The roots come from the task's units. Task 500 lists U2 before U1.
        Map<Long, DynamicObject> roots = service.extractRootFillUnits(task);

        List<TreeNodeDto> tree = service.buildAllTreeNodes(roots, CollectSeed.DIS, CollectSeed.CLS, Collections.emptySet());
        // The expected order follows the plan entries (U1 first), not the task's order. U3 shows
        // up twice: once as U1's instead task at parent 0, carrying exe unit 101, and once as
        // child 3 of node 1 through U1's own plan. U2 is named by its alias.
        assertEquals(Arrays.asList("1/0 Unit one", "2/0 Unit three for 101", "3/1 Unit three", "4/0 Second"), tree.stream()
                .map(n -> n.getSeq() + "/" + n.getParentSeq() + " " + n.getName() + (n.isInsteadTask() ? " for " + n.getExeUnitId() : ""))
                .collect(Collectors.toList()));
        // Orgs the user may not see are left out with what lies below them.
        assertEquals(Arrays.asList("Second"), service.buildAllTreeNodes(roots, CollectSeed.DIS, CollectSeed.CLS,
                new HashSet<>(Collections.singletonList(CollectSeed.U2))).stream().map(TreeNodeDto::getName).collect(Collectors.toList()));

        BaseView view = CollectSeed.view("soehrr_collecttask", task);
        // With these arguments the all-level publish form opens as a timed publish for task 500.
        new CollectTaskFormService().openAllLevelTaskPubShowForm(view, false, true, 500L, "Collect 500");
        assertEquals("soehrr_allleveltaskpub", view.getShownForms().get(0).getFormId());
        assertEquals("timed_publish", view.getShownForms().get(0).getCustomParam("parameteroptype"));
    }

    @Test
    void issueDownwardFromAFillTask() {
        DynamicObject collect = CollectSeed.collectTask(500L, CollectSeed.U1);
        // Collect task 500 starts a chain that holds only itself, "500".
        collect.set("idlinks", "500");
        CollectSeed.save(collect);
        DynamicObject parentTask = fillTask(900L, 500L, 0L, "A");
        CollectSeed.attachment("soehrr_collecttask", "500", "rules.docx");

        // The fill task's page shows the collect task's attachments as its own.
        BaseView taskView = CollectSeed.view("soehrr_filltask", parentTask);
        taskView.addControl(new AttachmentPanel("attachmentpanelap"));
        CollectTaskFormService formService = new CollectTaskFormService();
        // The attachment saved under collect task 500 is bound onto the fill task's
        // attachmentpanelap panel.
        formService.bindParentAttachment(taskView, parentTask);
        assertEquals("rules.docx", ((AttachmentPanel) taskView.getControl("attachmentpanelap")).getData().get(0).get("name"));

        // The issue form starts from the collect task with the fill task's unit as publisher.
        DynamicObject issue = new DynamicObject("soehrr_collecttask");
        BaseView issueView = CollectSeed.view("soehrr_colltaskfillissue", issue);
        // The issue form takes disunit from the fill task's exeunit (U1) and name from the fill
        // task ("Fill 900"). Year 2024 and endtime come from the collect task, and tasksource is
        // 0.
        formService.setTaskIssueValue(issueView.getModel(), collect, parentTask);
        assertEquals(Arrays.asList(CollectSeed.U1, "2024", "Fill 900", 0), Arrays.asList(issue.getLong("disunit.id"),
                issue.get("year"), issue.get("name"), issue.get("tasksource")));
        assertEquals(collect.getDate("endtime"), issue.getDate("endtime"));

        // The issued collect task joins the chain; the chain and submit time are written back.
        DynamicObject issued = CollectSeed.collectTask(510L, CollectSeed.U2);
        // The new task's chain is the parent collect task's chain plus its own id: "500" becomes
        // "500,510". Fill task 900 records 510 as the task it hatched.
        CollectTaskService.ins().updateHatchsolution(510L, 900L);
        assertEquals("500,510", CollectSeed.load("soehrr_collecttask", 510L).getString("idlinks"));
        assertEquals(510L, CollectSeed.load("soehrr_filltask", 900L).getLong("hatchsolution"));
        // Without a fill task the chain is the issued task alone.
        CollectTaskService.ins().updateHatchsolution(issued.getLong("id"), null);
        assertEquals("510", CollectSeed.load("soehrr_collecttask", 510L).getString("idlinks"));
        Date submitted = new Date(1700000000000L);
        // processIdLinks prepares the entities. The same list then feeds two updates: the collect
        // task's idlinks and the fill task's submit time.
        List<HandelCollectTaskIdLinkEntity> links = HandelCollectIdLinkTask.processIdLinks(
                Collections.singletonList(new HandelCollectTaskIdLinkEntity(510L, "499,500,510", 900L, submitted)));
        CollectTaskService.ins().updateIdLinks(links);
        FillTaskService.ins().updateFillTaskSubmitTime(links);
        assertEquals("499,500,510", CollectSeed.load("soehrr_collecttask", 510L).getString("idlinks"));
        assertEquals(submitted, CollectSeed.load("soehrr_filltask", 900L).getDate("submittime"));
        // Dispatching the scheduled job with no parameters still ends with status COMPLETED.
        assertEquals(TaskInfo.COMPLETED, CollectSeed.dispatch(HandelCollectIdLinkTask.class.getName(), null).getStatus());
    }

    @Test
    void progressCountsReportedTasksThroughHatchedLevels() {
        CollectSeed.collectTask(500L, CollectSeed.U1);
        DynamicObject published = CollectSeed.load("soehrr_collecttask", 500L);
        // Only task 500 is set to status B. Task 501 keeps the status it was created with.
        published.set("status", "B");
        CollectSeed.save(published);
        CollectSeed.collectTask(501L, CollectSeed.U1);
        // Fill task 901 of task 500 hatched task 510, so 510's three fill tasks (903–905) count
        // toward 500. With 902 that makes the 5 in "2/5"; 906 belongs to 501.
        fillTask(901L, 500L, 510L, "B");
        fillTask(902L, 500L, 0L, "A");
        fillTask(903L, 510L, 0L, "F");
        fillTask(904L, 510L, 0L, "A");
        fillTask(905L, 510L, 0L, "E");
        fillTask(906L, 501L, 0L, "B");
        // 501 is still being saved (status A) and so is left out.
        assertEquals(Collections.singletonMap(500L, "2/5"), CollectTaskService.ins().loadReportProgress(Arrays.asList(500L, 501L)));
    }

    @Test
    void hatchSolutionPrefillsTheNewTaskAndIsClearedAgain() {
        CollectSeed.collectTask(500L, CollectSeed.U1, CollectSeed.U2);
        // The parent page is fill task 900, which hatched 510. Its page id is later set as the
        // form's parent page.
        BaseView parentView = CollectSeed.view("soehrr_filltask", fillTask(900L, 500L, 510L, "A"));
        CollectSeed.attachment("soehrr_filltask", "510", "hatch.xlsx");
        DynamicObject form = new DynamicObject("soehrr_collecttask");
        // A hatchsolution of 999 names no seeded collect task.
        form.set("hatchsolution", 999L);
        BaseView view = CollectSeed.view("soehrr_collecttask", form);
        view.getFormShowParameter().setParentPageId(parentView.getPageId());
        view.addControl(new DateTimeEdit("endtime"));
        view.addControl(new AttachmentPanel("attachment"));
        Date start = new Date();
        // A hatch solution naming no collect task leaves the form as it is.
        new CollectTaskFormService().setHatchSolutionValue(form, view, start);
        assertEquals(null, form.get("name"));

        form.set("hatchsolution", 500L);
        new CollectTaskFormService().setHatchSolutionValue(form, view, start);
        // With hatchsolution 500 the form copies disunit, year and name from collect task 500 and
        // disables the disunit field.
        assertEquals(Arrays.asList(CollectSeed.DIS, "2024", "Collect 500", false), Arrays.asList(form.getLong("disunit.id"), form.get("year"),
                form.get("name"), view.getEnabled().get("disunit")));
        // The end time picker cannot go earlier than the start date passed in.
        assertEquals(start, ((DateTimeEdit) view.getControl("endtime")).getMinDate());
        assertEquals("hatch.xlsx", ((AttachmentPanel) view.getControl("attachment")).getData().get(0).get("name"));
        // One row per template, T01 and T02, each listing the same two unit ids.
        assertEquals(Arrays.asList("T01 [101, 102]", "T02 [101, 102]"), CollectSeed.rows(form));

        // Removing the issued task frees the fill task that hatched it.
        FillTaskService.ins().deleteHatchsolution(Collections.singletonList(510L));
        assertEquals(0L, CollectSeed.load("soehrr_filltask", 900L).getLong("hatchsolution"));
    }

    @Test
    void removingAnIssuedTaskFreesEveryFillTaskThatHatchedIt() {
        // Two fill tasks hatched the same task 510. Both must be cleared by a single delete.
        fillTask(900L, 500L, 510L, "A");
        fillTask(901L, 500L, 510L, "A");
        FillTaskService.ins().deleteHatchsolution(Collections.singletonList(510L));
        assertEquals(Arrays.asList(0L, 0L), Arrays.asList(CollectSeed.load("soehrr_filltask", 900L).getLong("hatchsolution"),
                CollectSeed.load("soehrr_filltask", 901L).getLong("hatchsolution")));
    }
}
