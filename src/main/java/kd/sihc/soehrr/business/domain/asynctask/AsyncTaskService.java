/*
 * Starts and stops scheduled background jobs tied to a business bill, and looks up the related
 * task records in the "soehrr_asynctaskrecord" entity through the inherited loadDynamicObject.
 * Both start paths stamp the job with the current request language and put the bill id, bill type
 * and operation key into the job parameters. generateTaskWithView dispatches through a form view,
 * and generateTask dispatches directly. terminateTask finds the record still in status "A" for the
 * same three keys and stops its scheduled task by task id.
 */
package kd.sihc.soehrr.business.domain.asynctask;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class AsyncTaskService extends HRBaseServiceHelper {

    /**
     * Private so that the holder below creates the only instance, bound to the task-record entity
     * through the parent constructor.
     */
    private AsyncTaskService() {
        super("soehrr_asynctaskrecord");
    }

    /**
     * 单例初始化
     */
    private static class Instance {
        /**
         * Holder-class idiom: the JVM builds INSTANCE once, on the first call to ins(), and class
         * initialization makes that creation thread-safe.
         */
        private static final AsyncTaskService INSTANCE = new AsyncTaskService();
    }

    public static AsyncTaskService ins() {
        return AsyncTaskService.Instance.INSTANCE;
    }

    /**
     * 产生任务
     * @param formView
     * @param jobFormInfo
     * @param billId
     * @param billType
     * @param opKey
     */
    public void generateTaskWithView(IFormView formView, JobFormInfo jobFormInfo, Long billId, String billType, String opKey) {
        Objects.requireNonNull(jobFormInfo);
        JobInfo jobInfo = jobFormInfo.getJobInfo();
        Objects.requireNonNull(jobInfo);
        jobInfo.setRunByLang(RequestContext.get().getLang());
        Map<String, Object> params = jobInfo.getParams();
        // An empty parameter map is replaced by a new one attached to the job, so the three keys
        // below always reach the dispatched job.
        if (CollectionUtils.isEmpty(params)) {
            params = new HashMap<>(16);
            jobInfo.setParams(params);
        }
        // These puts overwrite any existing "billId", "billType" or "opKey" entries the caller had
        // already placed in the job parameters.
        params.put("billId", billId);
        params.put("billType", billType);
        params.put("opKey", opKey);
        
        // 调度任务
        JobForm.dispatch(jobFormInfo, formView);
    }

    /**
     * 产生定时任务
     * @param jobInfo 任务信息
     * @param billId 业务单据id
     * @param billType 业务单类型
     * @param opKey 操作标识
     */
    public void generateTask(JobInfo jobInfo, Long billId, String billType, String opKey) {
        Objects.requireNonNull(jobInfo);
        jobInfo.setRunByLang(RequestContext.get().getLang());
        Map<String, Object> params = jobInfo.getParams();
        // Same parameter handling as generateTaskWithView, but dispatch goes straight to the
        // scheduler with no form view involved.
        if (CollectionUtils.isEmpty(params)) {
            params = new HashMap<>(16);
            jobInfo.setParams(params);
        }
        params.put("billId", billId);
        params.put("billType", billType);
        params.put("opKey", opKey);
        
        // 调度任务
        ScheduleServiceHelper.dispatch(jobInfo);
    }

    /**
     * 终止任务
     * @param billId 业务单据id
     * @param billType 业务单类型
     * @param opKey 操作标识
     */
    public void terminateTask(Long billId, String billType, String opKey) {
        // The lookup only matches records in status "A", so when no such record exists nothing is
        // stopped and the method returns quietly.
        DynamicObject dynamicObject = queryOneInProcess(billId, billType, opKey);
        if (dynamicObject == null) {
            return;
        }
        String taskStatus = dynamicObject.getString("taskstatus");
        // A matched record whose status is "B" or "C" is also left alone; only other statuses
        // reach stopTask.
        if (HRStringUtils.equals(taskStatus, "B") || HRStringUtils.equals(taskStatus, "C")) {
            return;
        }
        ScheduleServiceHelper.stopTask(dynamicObject.getString("taskid"));
    }

    /**
     * All four filters must match: bill id, bill type, business key (the operation key) and task
     * status "A".
     */
    public DynamicObject queryOneInProcess(Long billId, String billType, String opKey) {
        return loadDynamicObject(new QFilter[] {
                new QFilter("billid", "=", billId),
                new QFilter("billtype", "=", billType),
                new QFilter("businesskey", "=", opKey),
                new QFilter("taskstatus", "=", "A")
        });
    }

    public DynamicObject queryOneInProcessByTaskId(Long taskId) {
        // The only filter here is the task id; no status condition is applied.
        return loadDynamicObject(new QFilter[] {
                new QFilter("taskid", "=", taskId)
        });
    }

}
