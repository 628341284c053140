/* The scheduled task starts the fill tasks due in the last two days and sends their stored messages once. */
package kd.sihc.soehrr.business.task;

import static kd.sihc.soehrr.business.Seed.dispatch;
import static kd.sihc.soehrr.business.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.MemoryStore;
import kd.bos.schedule.api.TaskInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.business.domain.message.ReminderMessageService;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;

class UpdateTaskStatusTaskTest {
    /**
     * Reads the fill tasks back after each run.
     */
    private final HRBaseServiceHelper fillTasks = new HRBaseServiceHelper("soehrr_filltask");

    @BeforeEach
    void clear() {
        // The store and the list of sent messages are emptied, so the message counts below belong
        // to this test alone.
        MemoryStore.clear();
        ReminderMessageService.clearSentMessages();
    }

    /**
     * Seeds a fill task that starts daysFromNow days from now (negative means past), with bill
     * status A and a stored email message whose title names the case.
     */
    private long seed(int daysFromNow, String taskStatus, String title) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, daysFromNow);
        return save("soehrr_filltask", "starttime", start.getTime(), "taskstatus", taskStatus, "billstatus", "A",
                "msgcontent_tag", "[{\"channelType\":\"email\",\"messageTitle\":\"" + title + "\"}]").getLong("id");
    }

    @Test
    void dueTasksStartAndSendTheirStoredMessagesOnce() {
        // Only the tasks due today and two days ago fall in the window: three days ago is too old,
        // tomorrow is too early, and "started" already has status A.
        long today = seed(0, "E", "today");
        long twoDaysAgo = seed(-2, "E", "two days ago");
        long threeDaysAgo = seed(-3, "E", "three days ago");
        long later = seed(1, "E", "tomorrow");
        long started = seed(0, "A", "started");
        // The task takes no parameters.
        assertEquals(TaskInfo.COMPLETED, dispatch(UpdateTaskStatusTask.class.getName(), null).getStatus());
        List<String> sent = ReminderMessageService.getSentMessages().stream()
                .map(MessageContentDO::getMessageTitle).sorted().collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList("today", "two days ago"), sent);
        for (long id : new long[]{today, twoDaysAgo}) {
            DynamicObject task = fillTasks.loadSingle(id);
            // Each started task gets status A, loses its stored message and gets a modify time.
            assertEquals("A", task.getString("taskstatus"));
            assertNull(task.getString("msgcontent_tag"));
            assertNotNull(task.getDate("modifytime"));
        }
        for (long id : new long[]{threeDaysAgo, later, started}) {
            // Tasks the run skips keep their stored messages.
            assertNotNull(fillTasks.loadSingle(id).getString("msgcontent_tag"));
        }
        assertEquals("E", fillTasks.loadSingle(later).getString("taskstatus"));

        // A second run sends nothing new, because the tasks it started no longer hold messages and
        // are no longer in status E.
        dispatch(UpdateTaskStatusTask.class.getName(), null);
        assertEquals(2, ReminderMessageService.getSentMessages().size());
    }
}
