/*
 * The start example: plays the platform's scheduler for one run and no more. It seeds the stand-in
 * store with four fill tasks (two due in the last days with stored reminder messages, one due later,
 * one already started), dispatches UpdateTaskStatusTask as the scheduler would, and prints each
 * task's status afterwards and the messages that were sent.
 */
package kd.host.example;

import java.util.Calendar;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.business.domain.message.ReminderMessageService;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;

public class StartExample {
    public static void main(String[] args) {
        RequestContext.get().setCurrUserId(10001L);
        HRBaseServiceHelper fillTasks = new HRBaseServiceHelper("soehrr_filltask");
        seed(fillTasks, "FT-001", daysFromNow(0), "E", "[{\"channelType\":\"email\",\"messageTitle\":\"FT-001 starts today\",\"receiverEmail\":\"unit1@example.com\"},"
                + "{\"channelType\":\"sms\",\"messageTitle\":\"FT-001 starts today\",\"receiverPhone\":\"13800000001\"}]");
        seed(fillTasks, "FT-002", daysFromNow(-1), "E", "[{\"channelType\":\"email\",\"messageTitle\":\"FT-002 started yesterday\",\"receiverEmail\":\"unit2@example.com\"}]");
        seed(fillTasks, "FT-003", daysFromNow(5), "E", "[{\"channelType\":\"email\",\"messageTitle\":\"FT-003 starts in five days\",\"receiverEmail\":\"unit3@example.com\"}]");
        seed(fillTasks, "FT-004", daysFromNow(0), "A", "[{\"channelType\":\"email\",\"messageTitle\":\"FT-004 already started\",\"receiverEmail\":\"unit4@example.com\"}]");

        JobInfo jobInfo = new JobInfo();
        jobInfo.setName("UpdateTaskStatusTask");
        jobInfo.setTaskClassname("kd.sihc.soehrr.business.task.UpdateTaskStatusTask");
        String taskId = ScheduleServiceHelper.dispatch(jobInfo);
        System.out.println("task " + taskId + ": " + ScheduleServiceHelper.queryTask(taskId).getStatus());

        for (DynamicObject task : fillTasks.query("number,starttime,taskstatus,msgcontent_tag", new QFilter[0], "number")) {
            System.out.printf("%s starttime=%tF taskstatus=%s messages stored=%s%n", task.getString("number"),
                    task.getDate("starttime"), task.getString("taskstatus"), task.getString("msgcontent_tag") != null);
        }
        for (MessageContentDO message : ReminderMessageService.getSentMessages()) {
            System.out.println("sent " + message.getChannelType() + " \"" + message.getMessageTitle() + "\" to "
                    + (message.getReceiverEmail() != null ? message.getReceiverEmail() : message.getReceiverPhone()));
        }
    }

    private static void seed(HRBaseServiceHelper helper, String number, Date startTime, String taskStatus, String messages) {
        DynamicObject task = helper.generateEmptyDynamicObject();
        task.set("number", number);
        task.set("starttime", startTime);
        task.set("taskstatus", taskStatus);
        task.set("billstatus", "A");
        task.set("isfastautofill", Boolean.FALSE);
        task.set("msgcontent_tag", messages);
        helper.saveOne(task);
    }

    private static Date daysFromNow(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        calendar.set(Calendar.HOUR_OF_DAY, 9);
        return calendar.getTime();
    }
}
