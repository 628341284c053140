/*
 * Finds fill tasks with task status "E" and bill status "A" whose start time lies between the
 * start of the day two days ago and the end of today. The reminder messages stored in their
 * msgcontent_tag field are sent in one batch. Each task is then reset to status "A", its stored
 * messages are cleared and its modify time is stamped. After that update, each task's report
 * status is synced to "A" through GZXCDataUpdateService.
 */
package kd.sihc.soehrr.business.task;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.domain.message.ReminderMessageService;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;
import kd.sihc.soehrr.business.domain.quickfill.GZXCDataUpdateService;

public class UpdateTaskStatusTask extends AbstractTask {

    /**
     * Helper bound to the soehrr_filltask entity, used both to query and to update.
     */
    private static final HRBaseServiceHelper FILLTASK = new HRBaseServiceHelper("soehrr_filltask");

    private static final Log LOG = LogFactory.getLog(UpdateTaskStatusTask.class);


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Calendar rightNowDate = Calendar.getInstance();
        rightNowDate.setTime(new Date());
        // Adding -2 to DAY_OF_WEEK moves the date back two whole days.
        rightNowDate.add(Calendar.DAY_OF_WEEK, -2);
        Date minDate = rightNowDate.getTime();
        // The first ten characters are padded to midnight, and the end of today is built the same
        // way. Run on a Wednesday, the window spans Monday 00:00:00 to Wednesday 23:59:59.
        String minDateStr = DateUtils.getDate(minDate).substring(0, 10) + " 00:00:00";
        String maxDateStr = DateUtils.getDate(new Date()).substring(0, 10) + " 23:59:59";
        try {
            minDate = DateUtils.parseDate(minDateStr, DatePattern.YYYY_MM_DD_HH_MM_SS);
        } catch (ParseException e) {
            LOG.error("UpdateTaskStatusTask.execute Parse minDateStr:{} Fail", minDateStr, e);
            // A parse failure is logged and rethrown as KDBizException with a localized message,
            // before anything is queried or sent.
            throw new KDBizException(ResManager.loadKDString("日期转换异常。", "CollectTaskFormService_date1", "sihc-soehrr-business", new Object[0]));
        }
        Date maxDate;
        try {
            maxDate = DateUtils.parseDate(maxDateStr, DatePattern.YYYY_MM_DD_HH_MM_SS);
        } catch (ParseException e) {
            LOG.error("UpdateTaskStatusTask.execute Parse maxDateStr:{} Fail", maxDateStr, e);
            throw new KDBizException(ResManager.loadKDString("日期转换异常。", "CollectTaskFormService_date1", "sihc-soehrr-business", new Object[0]));
        }
        QFilter dateQFilter = new QFilter("starttime", ">=", minDate)
                .and("starttime", "<=", maxDate)
                .and("taskstatus", "=", "E")
                .and("billstatus", "=", "A");
        DynamicObject[] needUpdateTask = FILLTASK.query("id,taskstatus,msgcontent_tag,modifytime", dateQFilter.toArray());
        // Only non-empty tags are parsed; each holds a JSON array of MessageContentDO, and null or
        // empty arrays add nothing.
        List<String> msgcontentList = Arrays.stream(needUpdateTask)
                .filter(dynamicObject -> HRStringUtils.isNotEmpty(dynamicObject.getString("msgcontent_tag")))
                .map(dynamicObject -> dynamicObject.getString("msgcontent_tag"))
                .collect(Collectors.toList());
        List<MessageContentDO> messageContentDOList = new ArrayList<>(10);
        for (String msgcontent : msgcontentList) {
            List<MessageContentDO> list = JSONObject.parseArray(msgcontent, MessageContentDO.class);
            if (list != null && list.size() > 0) {
                messageContentDOList.addAll(list);
            }
        }
        // Messages from all matching tasks go out in one call, before any task is updated.
        if (messageContentDOList.size() > 0) {
            ReminderMessageService.batchSendMessage(messageContentDOList);
        }

        List<Long> filltaskIds = new ArrayList<>(needUpdateTask.length);
        for (DynamicObject task : needUpdateTask) {
            task.set("taskstatus", "A");
            // Clearing the tag keeps the same messages from being sent again if the task matches
            // in a later run.
            task.set("msgcontent_tag", null);
            task.set("modifytime", new Date());
            filltaskIds.add((Long) task.getLong("id"));
        }
        FILLTASK.update(needUpdateTask);
        // Report status is synced per task only after all the fill tasks have been updated.
        GZXCDataUpdateService gzxcDataUpdateService = new GZXCDataUpdateService();
        filltaskIds.forEach(filltaskid -> {
            gzxcDataUpdateService.syncReportStatus(filltaskid, "A");
        });
    }
}
