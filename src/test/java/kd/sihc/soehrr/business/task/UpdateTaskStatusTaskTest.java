package kd.sihc.soehrr.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.MemoryStore;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.business.domain.message.ReminderMessageService;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;

class UpdateTaskStatusTaskTest {
    private final HRBaseServiceHelper fillTasks = new HRBaseServiceHelper("soehrr_filltask");

    @BeforeEach
    void clear() {
        MemoryStore.clear();
        ReminderMessageService.clearSentMessages();
    }

    private long seed(int daysFromNow, String taskStatus, String title) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, daysFromNow);
        DynamicObject task = fillTasks.generateEmptyDynamicObject();
        task.set("starttime", start.getTime());
        task.set("taskstatus", taskStatus);
        task.set("billstatus", "A");
        task.set("msgcontent_tag", "[{\"channelType\":\"email\",\"messageTitle\":\"" + title + "\"}]");
        return (Long) fillTasks.saveOne(task);
    }

    @Test
    void dueTasksStartAndSendTheirStoredMessagesOnce() {
        long today = seed(0, "E", "today");
        long twoDaysAgo = seed(-2, "E", "two days ago");
        long threeDaysAgo = seed(-3, "E", "three days ago");
        long later = seed(1, "E", "tomorrow");
        long started = seed(0, "A", "started");
        JobInfo job = new JobInfo();
        job.setTaskClassname(UpdateTaskStatusTask.class.getName());

        String taskId = ScheduleServiceHelper.dispatch(job);

        assertEquals(TaskInfo.COMPLETED, ScheduleServiceHelper.queryTask(taskId).getStatus());
        List<String> sent = ReminderMessageService.getSentMessages().stream()
                .map(MessageContentDO::getMessageTitle).sorted().collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList("today", "two days ago"), sent);
        for (long id : new long[]{today, twoDaysAgo}) {
            DynamicObject task = fillTasks.loadSingle(id);
            assertEquals("A", task.getString("taskstatus"));
            assertNull(task.getString("msgcontent_tag"));
            assertNotNull(task.getDate("modifytime"));
        }
        for (long id : new long[]{threeDaysAgo, later, started}) {
            assertNotNull(fillTasks.loadSingle(id).getString("msgcontent_tag"));
        }
        assertEquals("E", fillTasks.loadSingle(later).getString("taskstatus"));

        ScheduleServiceHelper.dispatch(job);
        assertEquals(2, ReminderMessageService.getSentMessages().size());
    }
}
