/* The reminder form takes notifiers from the fill-unit plans (listed and by role) and builds the messages. */
package kd.sihc.soehrr.business.application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;
import kd.sihc.soehrr.business.CollectSeed;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskService;
import kd.sihc.soehrr.business.queryservice.FillUnitPalnQueryService;
import kd.sihc.soehrr.common.dto.TreeNodeDto;

/**
 * Every test starts from task 500, published to U1 and U2. The plan gives U1 notifier 701, and
 * gives U2 employee 703, who has left, plus the FILLER role. Employee 702 holds that role in U2
 * through user 9702.
 */
class MsgSendServiceTest {

    /**
     * Collect task 500 as loaded after saving, before it is published.
     */
    private DynamicObject task;
    /**
     * The fill tasks that publishing created, found by solution = 500.
     */
    private DynamicObject[] fillTasks;

    @BeforeEach
    void seed() {
        // base clears the store and the sent messages, so each test starts without records from
        // earlier tests.
        CollectSeed.base();
        CollectSeed.employee(701L, "Ann Lee");
        CollectSeed.employee(702L, "Bo Chen");
        // employee saves businessstatus "1", so 703 is changed to "0" and saved again to count as
        // no longer on the job.
        DynamicObject left = CollectSeed.employee(703L, "Cy Wu");
        left.set("businessstatus", "0");
        CollectSeed.save(left);
        DynamicObject role = CollectSeed.save("perm_role", "id", "R1", "number", "FILLER");
        // The user is 9702 because employee sets userid to id + 9000, which ties role R1 in U2 to
        // employee 702.
        CollectSeed.save("perm_userrole", "user", 9702L, "role", "R1", "org", CollectSeed.U2);
        DynamicObject plan = CollectSeed.plan(new long[] {CollectSeed.U1, CollectSeed.U2}, new long[] {701L, 703L});
        // Index 1 is U2's entry, because entries follow the order of the units array. The plan was
        // already saved, so the change needs the save on the next line.
        plan.getDynamicObjectCollection("entryentity").get(1).set("msgnotifyrole", role);
        CollectSeed.save(plan);
        task = CollectSeed.collectTask(500L, CollectSeed.U1, CollectSeed.U2);
        // Publishing makes the fill tasks that the queries below read.
        CollectTaskService.ins().doPublishCollectTasks(new DynamicObject[] {task});
        fillTasks = new HRBaseServiceHelper("soehrr_filltask").loadDynamicObjectArray(new QFilter("solution", "=", 500L).toArray());
    }

    private static List<String> names(List<MessageContentDO> messages) {
        // Message contents start with ${fillunitname}, and "Unit one" and "Unit two" are eight
        // characters each. The substring therefore keeps just the unit name.
        return messages.stream().map(m -> m.getReceiverEmail() + " " + m.getMessageContent().substring(0, 8)).collect(Collectors.toList());
    }

    /** The reminder form's rows, "unit id [notifier ids]" each. */
    private static List<String> notifierRows(BaseView view) {
        // Reads the model's entry rows, not a saved record.
        return view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getLong("exeunit.id") + " " + r.getDynamicObjectCollection("msgnotifier").stream()
                        .map(n -> n.getLong("fbasedataid.id")).collect(Collectors.toList())).collect(Collectors.toList());
    }

    @Test
    void notifiersFromPlansAndRolesGetMessages() {
        MsgSendService service = MsgSendService.getInstance();
        // Here 703 is still returned even though that employee has left. 702 comes from the role,
        // 703 is the listed notifier.
        assertEquals(Arrays.asList(702L, 703L), service.queryMsgNotifiers(CollectSeed.DIS, CollectSeed.CLS, CollectSeed.U2).stream()
                .map(e -> e.getLong("id")).collect(Collectors.toList()));

        // Message entry: the one who left the job is dropped.
        BaseView view = CollectSeed.view("soehrr_msgsend", CollectSeed.msgForm(CollectSeed.msgTemplate(801L, "2")));
        // On the entry rows 703 is dropped, and U2 keeps only 702, whom it gets through the role.
        service.setEntryEntityNotifiers(fillTasks, new DynamicObject[] {task}, view);
        assertEquals(Arrays.asList("101 [701]", "102 [702]"), notifierRows(view));
        // Each message goes to the busemail that employee seeded.
        assertEquals(Arrays.asList("ann.lee@example.org Unit one", "bo.chen@example.org Unit two"), names(service.setMsgContentDO(fillTasks, view)));

        // All-level tree: notifiers by plan and role, not filtered.
        List<TreeNodeDto> nodes = CollectTaskService.ins().buildAllTreeNodes(CollectTaskService.ins().extractRootFillUnits(task),
                CollectSeed.DIS, CollectSeed.CLS, Collections.emptySet());
        // Template 801 was saved by the first msgForm call, so here it is only reloaded.
        BaseView treeView = CollectSeed.view("soehrr_msgsend", CollectSeed.msgForm(CollectSeed.load("soebs_msgtemplate", 801L)));
        // Adds one tree row for each node before the notifiers are filled in.
        nodes.forEach(n -> treeView.getModel().getEntryEntity("treeentryentity").addNew());
        service.setTreeEntryEntityNotifiers(task, nodes, treeView.getModel().getEntryEntity("treeentryentity"), "soehrr");
        // In the all-level tree the employee who left stays, so U2 gets two messages.
        assertEquals(Arrays.asList("ann.lee@example.org Unit one", "bo.chen@example.org Unit two", "cy.wu@example.org Unit two"),
                names(service.setMsgContentDOForAllLevel(fillTasks, treeView, nodes)));

        // The role picker built with a null argument closes with this action id.
        assertEquals("setmsgnotifyroles", new FillUnitPalnQueryService().getPermRoleF7(null).getCloseCallBack().getActionId());
    }

    @Test
    void remindersNameTheNotifier() {
        // The system text is replaced so that each message shows only the notifier's name.
        DynamicObject template = CollectSeed.msgTemplate(802L, "2");
        template.set("systemplate", "Dear ${notifiername}");
        CollectSeed.save(template);
        BaseView one = CollectSeed.view("soehrr_msgsend", CollectSeed.msgForm(template));
        // The single-task overload here and the array overload below must give the same messages.
        MsgSendService.getInstance().setEntryEntityNotifiers(fillTasks, task, one);
        BaseView many = CollectSeed.view("soehrr_msgsend", CollectSeed.msgForm(template));
        MsgSendService.getInstance().setEntryEntityNotifiers(fillTasks, new DynamicObject[] {task}, many);
        for (BaseView view : new BaseView[] {one, many}) {
            assertEquals(Arrays.asList("Dear Ann Lee", "Dear Bo Chen"), MsgSendService.getInstance().setMsgContentDO(fillTasks, view).stream()
                    .map(MessageContentDO::getMessageContent).collect(Collectors.toList()));
        }
    }

    @Test
    void aUnitWithoutPlanEntryLeavesTheNextRowsTheirOwnNotifiers() {
        // The only plan in the store is the one seed saved.
        DynamicObject plan = new HRBaseServiceHelper("soehrr_fillunitplan").loadDynamicObjectArray(new QFilter[0])[0];
        // Removes U1's entry, so U2's entry becomes the first one.
        plan.getDynamicObjectCollection("entryentity").remove(0);
        CollectSeed.save(plan);
        BaseView view = CollectSeed.view("soehrr_msgsend", CollectSeed.msgForm(CollectSeed.msgTemplate(801L, "2")));
        MsgSendService.getInstance().setEntryEntityNotifiers(fillTasks, task, view);
        // U1 gets no notifiers, and U2 still gets 702 rather than the notifiers of a shifted
        // entry.
        assertEquals(Arrays.asList("101 []", "102 [702]"), notifierRows(view));
    }
}
