/* Units of a generated collect task are notified on each channel of the cyclic plan's template. */
package kd.sihc.soehrr.business.task.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sihc.soebs.business.domain.message.ReminderMessageService;
import kd.sihc.soehrr.business.CollectSeed;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskService;
import kd.sihc.soehrr.common.entity.cyccollecttask.EnableCollectTask;

/**
 * Each test runs CycGenCollectTaskService.sendMsg on the published task 500 and checks two
 * results: the messages recorded by ReminderMessageService and the error text left on the
 * EnableCollectTask.
 */
class CycGenCollectTaskServiceTest {

    /**
     * The message template saved as 801. The second test changes it and saves it again before it
     * builds the generated task.
     */
    private DynamicObject template;
    /**
     * Collect task 500, covering units U1, U2 and U3. It is published in seed before each test.
     */
    private DynamicObject task;

    @BeforeEach
    void seed() {
        CollectSeed.base();
        CollectSeed.employee(701L, "Ann Lee");
        CollectSeed.employee(702L, "Bo Chen");
        // Notifiers pair with units by position: U1 gets employee 701, U2 gets 0 and U3 gets 702.
        // The first test expects U2 to be reported as having no valid notifier.
        CollectSeed.plan(new long[] {CollectSeed.U1, CollectSeed.U2, CollectSeed.U3}, new long[] {701L, 0L, 702L});
        template = CollectSeed.msgTemplate(801L, "0,2");
        // Adds a wechat channel row to the template. The first test expects its body sent with
        // ${fillunitname} and ${notifiername} filled in, for example "wx: Unit one, Ann Lee".
        DynamicObject channel = template.getDynamicObjectCollection("dychannelentry").addNew();
        channel.set("dysendtype", "wechat");
        channel.set("dysendnum", "wx");
        channel.set("dytheme", "WX ${colltaskname}");
        channel.set("dytemplate", "wx: ${fillunitname}, ${notifiername}");
        // The template is saved so that the later load of 801 in generated() sees the added
        // channel.
        CollectSeed.save(template);
        task = CollectSeed.collectTask(500L, CollectSeed.U1, CollectSeed.U2, CollectSeed.U3);
        CollectTaskService.ins().doPublishCollectTasks(new DynamicObject[] {task});
    }

    /**
     * Builds the generated-task result with cyclic plan 600 pointing at template 801, loaded from
     * the store at call time. It must therefore be called after any change to the template is
     * saved, as the second test does.
     */
    private EnableCollectTask generated() {
        EnableCollectTask generated = new EnableCollectTask();
        generated.setCycCollectTask(CollectSeed.cycPlan(600L, CollectSeed.load("soebs_msgtemplate", 801L)));
        return generated;
    }

    @Test
    void unitsWithNotifiersGetEveryChannelAndTheOthersAreNamed() {
        EnableCollectTask generated = generated();
        new CycGenCollectTaskService().sendMsg(task, generated);
        // Each sent message is reduced to its channel number, its receiver and its content with
        // everything from " by " on removed. The receiver is the email address on the email
        // channel and the system id elsewhere. The list is compared in send order, so it also
        // checks that messages go channel by channel, with U1 before U3 in each, and that U2 gets
        // none.
        assertEquals(Arrays.asList("email ann.lee@example.org <p>Unit one: fill Collect 500</p>", "email bo.chen@example.org <p>Unit three: fill Collect 500</p>",
                "sysnotice 9701 Unit one: fill Collect 500", "sysnotice 9702 Unit three: fill Collect 500", "wx 9701 wx: Unit one, Ann Lee", "wx 9702 wx: Unit three, Bo Chen"),
                ReminderMessageService.getSentMessages().stream().map(m -> m.getChannelNumber() + " "
                        + ("email".equals(m.getChannelNumber()) ? m.getReceiverEmail() : m.getSystemId()) + " "
                        + m.getMessageContent().replaceAll(" by .*", "")).collect(Collectors.toList()));
        // U2's notifier is 0, so the run counts as generated but reports that sending failed for
        // unit "Unit two".
        assertEquals("生成成功，消息发送失败：填报单位“Unit two”未找到有效的消息通知人。", generated.getErrorMsg());
    }

    @Test
    void aTemplateOfAnotherUnitSendsNothing() {
        // Sets the template's disunit to U1. The test expects that, once this is saved, no
        // template is found for the plan.
        template.set("disunit", CollectSeed.load("haos_adminorghrf7", CollectSeed.U1));
        CollectSeed.save(template);
        EnableCollectTask generated = generated();
        new CycGenCollectTaskService().sendMsg(task, generated);
        // No message goes out on any channel. The error text instead reports that no valid message
        // template was found.
        assertTrue(ReminderMessageService.getSentMessages().isEmpty());
        assertEquals("生成成功，消息发送失败：未找到有效的消息模板。", generated.getErrorMsg());
    }
}
