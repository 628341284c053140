/* Reissuing a collect task to an extra unit creates its fill tasks and reports and notifies it. */
package kd.sihc.soehrr.business.application.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.reissue.ReissueTaskNoticeParam;
import kd.sdk.sihc.soehrr.common.model.reissue.ReissueTaskReq;
import kd.sdk.sihc.soehrr.common.model.reissue.ReissueTaskRes;
import kd.sihc.soebs.business.domain.message.ReminderMessageService;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;
import kd.sihc.soehrr.business.CollectSeed;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskService;

/**
 * Task 500 at first asks only U1 for both templates. Each test reissues it or checks why the
 * reissue is refused.
 */
class FillTaskApplicationServiceTest {

    private ReissueTaskNoticeParam notice;

    @BeforeEach
    void seed() {
        // base clears the sent messages, so getSentMessages below holds only this test's messages.
        CollectSeed.base();
        CollectSeed.employee(702L, "Bo Chen");
        notice = new ReissueTaskNoticeParam();
        // The notice's own title and content are what the sent messages show, not the template's
        // texts.
        notice.setMsgTemplate(CollectSeed.msgTemplate(801L, "2"));
        notice.setUseSys(true);
        notice.setSystemTitle("Reissued ${colltaskname}");
        notice.setSysContent("${fillunitname}: please fill ${colltaskname}");
    }

    /**
     * One request asks U2 for both templates, with U3 as the instead unit and 702 as the notifier.
     */
    private static List<ReissueTaskReq> toUnitTwo() {
        ReissueTaskReq req = new ReissueTaskReq();
        req.setFillunit(CollectSeed.load("haos_adminorghrf7", CollectSeed.U2));
        req.getRptTplList().addAll(Arrays.asList(CollectSeed.T1, CollectSeed.T2));
        // Version ids pair with template ids by position, as base seeded them (3011 for T1, 3021
        // for T2).
        req.getRptTplVerList().addAll(Arrays.asList(3011L, 3021L));
        req.getInsteadunitList().add(CollectSeed.load("haos_adminorghrf7", CollectSeed.U3));
        req.getMsgNotifiersList().add(CollectSeed.load("hrpi_employee", 702L));
        return Collections.singletonList(req);
    }

    private static DynamicObject[] fillTasks() {
        return new HRBaseServiceHelper("soehrr_filltask").loadDynamicObjectArray(new QFilter("solution", "=", 500L).toArray());
    }

    @Test
    void reissueAddsTasksReportsUnitsAndMessages() {
        // The task is not published, so any fill task of solution 500 comes from the reissue.
        CollectSeed.collectTask(500L, CollectSeed.U1);
        ReissueTaskRes res = new FillTaskApplicationService().reissueCollectTask(500L, notice, toUnitTwo());
        assertTrue(res.isSuccess());

        DynamicObject[] tasks = fillTasks();
        // U2 gets two fill tasks, one with no instead unit and one with U3 as its instead unit.
        assertEquals(Arrays.asList("102 null", "102 103"), Arrays.stream(tasks)
                .map(t -> t.getLong("exeunit.id") + " " + (t.getDynamicObject("insteadunit") == null ? null : t.getLong("insteadunit.id")))
                .collect(Collectors.toList()));
        for (DynamicObject task : tasks) {
            // Each fill task holds one report per template, so two.
            assertEquals(2, new HRBaseServiceHelper("soehrr_report").loadDynamicObjectArray(new QFilter("filltask", "=", task.getLong("id")).toArray()).length);
        }
        // The task's first template row now lists U2 after U1.
        assertEquals(Arrays.asList(CollectSeed.U1, CollectSeed.U2), CollectSeed.load("soehrr_collecttask", 500L).getDynamicObjectCollection("taskfillobjs")
                .get(0).getDynamicObjectCollection("fillunits").stream().map(u -> u.getLong("fbasedataid.id")).collect(Collectors.toList()));
        List<MessageContentDO> sent = ReminderMessageService.getSentMessages();
        // One message is sent for the unit and one for the instead unit, each naming its own unit.
        assertEquals(Arrays.asList("Unit two: please fill Collect 500", "Unit three: please fill Collect 500"),
                sent.stream().map(MessageContentDO::getMessageContent).collect(Collectors.toList()));
        // The title is the notice's system title with the task name filled in.
        assertEquals("Reissued Collect 500", sent.get(0).getMessageTitle());
    }

    @Test
    void aTerminatedTaskOrNoTaskIsNotReissued() {
        DynamicObject task = CollectSeed.collectTask(500L, CollectSeed.U1);
        // Status E, which the test name calls terminated, is saved so that the reissue reads it.
        task.set("status", "E");
        CollectSeed.save(task);
        ReissueTaskRes res = new FillTaskApplicationService().reissueCollectTask(500L, notice, toUnitTwo());
        assertEquals(Arrays.asList("“已完成”或“已终止”的采集任务不允许补发任务。"), res.getErrMsgs());
        assertEquals(0, fillTasks().length);
        // Task id 0 is refused by the parameter check, with a different message.
        assertEquals(Arrays.asList("采集任务补发参数无效"), new FillTaskApplicationService().reissueCollectTask(0L, notice, toUnitTwo()).getErrMsgs());
    }

    @Test
    void aRolledBackOrEmptyReissueIsNotASuccess() {
        CollectSeed.collectTask(500L, CollectSeed.U1);
        List<ReissueTaskReq> reqs = toUnitTwo();
        // Two templates but one version id: the reissue fails inside its transaction.
        reqs.get(0).getRptTplVerList().remove(1);
        ReissueTaskRes res = new FillTaskApplicationService().reissueCollectTask(500L, notice, reqs);
        assertFalse(res.isSuccess());
        // The failure gives exactly one error message.
        assertEquals(1, res.getErrMsgs().size());
        assertEquals(0, fillTasks().length);
        // An empty request list also reports no success.
        assertFalse(new FillTaskApplicationService().reissueCollectTask(500L, notice, Collections.emptyList()).isSuccess());
    }

    @Test
    void anItemWithoutTemplatesGetsNoFillTask() {
        CollectSeed.collectTask(500L, CollectSeed.U1);
        // A request for U3 with no templates and no versions.
        ReissueTaskReq empty = new ReissueTaskReq();
        empty.setFillunit(CollectSeed.load("haos_adminorghrf7", CollectSeed.U3));
        assertTrue(new FillTaskApplicationService().reissueCollectTask(500L, notice, Arrays.asList(toUnitTwo().get(0), empty)).isSuccess());
        // Only U2's two fill tasks exist; U3 gets none and the whole reissue still succeeds.
        assertEquals(Arrays.asList(CollectSeed.U2, CollectSeed.U2), Arrays.stream(fillTasks()).map(t -> t.getLong("exeunit.id")).collect(Collectors.toList()));
    }

    @Test
    void aTemplateWithoutSomeRowsIsReissuedUnlocked() {
        CollectSeed.collectTask(500L, CollectSeed.U1);
        DynamicObject tpl = CollectSeed.load("soehrr_rpttpl", CollectSeed.T1);
        // Deletes row 1 of the template's workbook.
        tpl.getDynamicObjectCollection("entryentity").get(0).set("json_tag",
                GzipTools.compressJson(CollectSeed.workbook("T01", "Head count", "x", 0).replace("\"1\":{\"0\":{\"value\":\"x\"}},", "")));
        CollectSeed.save(tpl);
        assertTrue(new FillTaskApplicationService().reissueCollectTask(500L, notice, toUnitTwo()).isSuccess());
        // The reissued content carries no locked style anywhere.
        assertFalse(GzipTools.uncompressJson(fillTasks()[0].getString("trepcontent_tag")).contains("locked"));
    }

    @Test
    void aCyclicTaskIsNotReissuedToAUnitWithTheSameOpenReport() {
        // Marks the classify as cyclic, which turns on the check for an open report in the same
        // period.
        DynamicObject cls = CollectSeed.load("soehrr_reportclassify", CollectSeed.CLS);
        cls.set("iscycrpt", true);
        CollectSeed.save(cls);
        // Publishing to U2 leaves its 2024 Whole year reports of both templates open.
        CollectTaskService.ins().doPublishCollectTasks(new DynamicObject[] {CollectSeed.collectTask(500L, CollectSeed.U2)});
        ReissueTaskRes res = new FillTaskApplicationService().reissueCollectTask(500L, notice, toUnitTwo());
        // One error for each template that U2 already has open.
        assertEquals(Arrays.asList("“Unit two”存在未完成的“2024年Whole year”“Head count”，不允许重复发布。",
                "“Unit two”存在未完成的“2024年Whole year”“Salaries”，不允许重复发布。"), res.getErrMsgs());
        // Only the fill task from publishing exists; the reissue added none.
        assertEquals(1, fillTasks().length);
    }
}
