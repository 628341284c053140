/* Publishing a collect task creates one fill task per unit with the merged workbook and one report per template; reminders go out. */
package kd.sihc.soehrr.business.domain.collecttask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sihc.soebs.business.domain.message.ReminderMessageService;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;
import kd.sihc.soehrr.business.CollectSeed;
import kd.sihc.soehrr.business.application.MsgSendService;

/**
 * Covers publishing a collect task: creating fill tasks and reports, the reminders that follow,
 * the refusal to issue only to the publishing unit, and substitute plan rows that name no unit.
 */
class CollectTaskPublishTest {

    @BeforeEach
    void seed() {
        // Each test starts from CollectSeed.base(), so the units U1, U2, U3 and DIS used below
        // exist before any plan or task is seeded.
        CollectSeed.base();
    }

    @Test
    void publishCreatesFillTasksWithBothSheetsReportsAndReminders() {
        CollectSeed.employee(701L, "Ann Lee");
        CollectSeed.employee(702L, "Bo Chen");
        // Plan rows pair units with notifier employees by position: U1 gets 701, U2 gets 702 and
        // U3 gets 0. The 0 is why the reminder check further down expects only two messages.
        CollectSeed.plan(new long[] {CollectSeed.U1, CollectSeed.U2, CollectSeed.U3}, new long[] {701L, 702L, 0L});
        DynamicObject task = CollectSeed.collectTask(500L, CollectSeed.U1, CollectSeed.U2, CollectSeed.U3);
        // Publishing takes an array, so one call could handle several collect tasks; here it
        // handles only task 500.
        CollectTaskService.ins().doPublishCollectTasks(new DynamicObject[] {task});

        // Fill tasks are found through their solution field, which points back to collect task
        // 500. There is one for each of the three units on the task.
        DynamicObject[] fillTasks = new HRBaseServiceHelper("soehrr_filltask").loadDynamicObjectArray(new QFilter("solution", "=", 500L).toArray());
        assertEquals(3, fillTasks.length);
        for (DynamicObject fillTask : fillTasks) {
            JSONObject book = JSONObject.parseObject(GzipTools.uncompressJson(fillTask.getString("trepcontent_tag")));
            // The key order is checked as well as the content: the merged workbook must list T01
            // before T02.
            assertEquals(Arrays.asList("T01", "T02"), Arrays.asList(book.getJSONObject("sheets").keySet().toArray()));
            assertEquals(2, book.getIntValue("sheetCount"));
            assertEquals("A", fillTask.getString("taskstatus"));
            DynamicObject[] reports = new HRBaseServiceHelper("soehrr_report").loadDynamicObjectArray(new QFilter("filltask", "=", fillTask.getLong("id")).toArray());
            assertEquals(2, reports.length);
            // Each fill task gets one report per template. The reports carry the fill task's own
            // execution unit, statuses C and A, and the same fill area string.
            assertTrue(Arrays.stream(reports).allMatch(r -> "C".equals(r.getString("status")) && "A".equals(r.getString("reportstatus"))
                    && "1:0:2:1".equals(r.getString("fillarea")) && r.getLong("exeunit.id") == fillTask.getLong("exeunit.id")));
        }
        // After publishing, the collect task itself moves to status B.
        assertEquals("B", CollectSeed.load("soehrr_collecttask", 500L).getString("status"));

        // The reminder form of the published task: notifiers from the plan, one system notice each.
        BaseView view = CollectSeed.view("soehrr_msgsend", CollectSeed.msgForm(CollectSeed.msgTemplate(801L, "2")));
        MsgSendService.getInstance().setEntryEntityNotifiers(fillTasks, task, view);
        ReminderMessageService.batchSendMessage(MsgSendService.getInstance().setMsgContentDO(fillTasks, view));
        List<MessageContentDO> sent = ReminderMessageService.getSentMessages();
        // Taking only the first 29 characters keeps the unit and task names up to "by" and drops
        // whatever follows. U3's plan row names 0, so no third message is sent.
        assertEquals(Arrays.asList("Unit one: fill Collect 500 by", "Unit two: fill Collect 500 by"),
                sent.stream().map(m -> m.getMessageContent().substring(0, 29)).collect(Collectors.toList()));
        assertEquals(Arrays.asList(9701L, 9702L), sent.stream().map(MessageContentDO::getSystemId).collect(Collectors.toList()));
    }

    @Test
    void issuingOnlyToThePublishingUnitIsRefused() {
        // Fill task 900 is the record whose publish is being handled. Only its statuses are
        // seeded.
        CollectSeed.save("soehrr_filltask", "id", 900L, "taskstatus", "A", "billstatus", "A");
        BaseView view = CollectSeed.view("soehrr_collecttask", CollectSeed.collectTask(501L, CollectSeed.DIS));
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs();
        // Task 501 lists DIS alone, so the handler cancels the operation and shows one tip asking
        // for other fill units.
        new CollectTaskFormService().fillTaskPublishHandle(900L, view, args);
        assertTrue(args.isCancel());
        assertEquals(Arrays.asList("请添加其他填报单位。"), view.getTips());

        // With another unit beside it the publish goes on.
        view = CollectSeed.view("soehrr_collecttask", CollectSeed.collectTask(502L, CollectSeed.DIS, CollectSeed.U1));
        args = new BeforeDoOperationEventArgs();
        new CollectTaskFormService().fillTaskPublishHandle(900L, view, args);
        // The same fill task with DIS plus U1 passes, which shows that the refusal depends only on
        // the unit list.
        assertFalse(args.isCancel());
    }

    @Test
    void substituteRowWithoutUnitGivesNoExtraFillTask() {
        DynamicObject plan = CollectSeed.plan(new long[] {CollectSeed.U1}, new long[] {0L});
        // The added insteadunit row never gets an fbasedataid, so it names no unit.
        plan.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("insteadunit").addNew();
        CollectSeed.save(plan);
        CollectTaskService.ins().doPublishCollectTasks(new DynamicObject[] {CollectSeed.collectTask(500L, CollectSeed.U1)});
        // Only U1's fill task is created; the empty substitute row adds none.
        assertEquals(1, new HRBaseServiceHelper("soehrr_filltask").loadDynamicObjectArray(new QFilter("solution", "=", 500L).toArray()).length);
    }
}
