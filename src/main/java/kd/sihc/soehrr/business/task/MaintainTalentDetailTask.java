/*
 * Fills in missing report detail data for one fill task, paging through the waiting rows with a
 * ReportDetailMaintainer chosen from the bill, data strategy and report classification ids. An
 * async-task record is saved first with status "A". After all pages, the fill task's quick-fill
 * status and that record's status "B" are updated in one transaction. stop() finds the same record
 * by taskId to update the fill task when the job is halted. Progress and a success flag are fed
 * back to the scheduler.
 */
package kd.sihc.soehrr.business.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.sihc.soehrr.business.domain.asynctask.AsyncTaskService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.MaintainDetailServiceFactory;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.fetchdata.ReportDetailMaintainer;

public class MaintainTalentDetailTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(MaintainTalentDetailTask.class);


    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        long now = System.currentTimeMillis();
        // The three ids must be stored in params as Long; any other type makes the cast throw
        // before anything is saved.
        Long fillTaskId = (Long) params.get("billId");
        Long dataStrategyId = (Long) params.get("dataStrategyId");
        Long reportClassifyId = (Long) params.get("reportClassifyId");
        ReportDetailMaintainer reportDetailMaintainer = MaintainDetailServiceFactory.getMaintainer(fillTaskId, dataStrategyId, reportClassifyId);

        /*
            1、保存异步任务记录
         */
        saveAsyncTaskRecord(params);

        /*
            2、查询待补全总数量
         */
        int totalSize = reportDetailMaintainer.getWaitMakeupDataBatchCount();
        LOG.info("MaintainTalentDetailTask.execute count use {} ms", System.currentTimeMillis() - now);

        /*
            3、分页补全处理
         */
        int pageSize = reportDetailMaintainer.getSaveDataBatchCount();
        // One page more than the quotient is always run. For example, 250 rows with pageSize 100
        // gives 3 pages, 200 rows also gives 3, and 0 rows gives 1. A pageSize of 0 would throw
        // ArithmeticException.
        int pageNum = totalSize / pageSize + 1;
        int pageIndex = 0;
        LOG.info("MaintainTalentDetailTask.execute totalSize:{},pageSize:{}", totalSize, pageSize);

        while (pageIndex < pageNum) {

            /*
                3.1 加载待补全报表信息
             */
            DynamicObject[] waitMakeupData = reportDetailMaintainer.pagingLoadWaitMakeupData(pageSize);

            // The stop check runs after a page is loaded and before it is processed; stop()
            // updates the fill task and then calls the base class.
            if (isStop()) {
                stop();
            }

            /*
                3.2 处理数据补充逻辑
             */
            reportDetailMaintainer.makeupReportInfo(waitMakeupData);


            pageIndex = pageIndex + 1;
            String msg = ResManager.loadKDString("任务执行中", "MaintainTalentDetailTask_0",
                    "sihc-soehrr-business", new Object[0]);
            // Percent counts whole pages with integer division; with 3 pages the values sent are
            // 33, 66 and 100.
            super.feedbackProgress(pageIndex * 100 / pageNum, msg, null);

            if (LOG.isDebugEnabled()) {
                LOG.debug("MaintainTalentDetailTask.execute {}/{}", pageIndex, pageNum);
            }
        }

        /*
            4、更新任务状态
         */
        try (TXHandle txHandle = TX.required("MaintainTalentDetailTask");) {
            try {
                // Zero waiting rows means nothing had to be filled in, so the fill task goes
                // straight to fill complete instead of pull finish.
                if (totalSize > 0) {
                    FillTaskService.ins().setFastFillStatusPullFinish(fillTaskId);
                } else {
                    /*
                        若数据不需要补全，则直接修改快填导入状态为填报完成
                     */
                    FillTaskService.ins().setFastFillStatusFillComplete(fillTaskId);
                }

                // Looks up the record saved at the start by this job's taskId and marks it "B" in
                // the same transaction as the fill-task status, so both changes commit or roll
                // back together.
                DynamicObject dynamicObject = AsyncTaskService.ins().queryOneInProcessByTaskId(Long.parseLong(taskId));
                dynamicObject.set("taskstatus", "B");
                AsyncTaskService.ins().saveOne(dynamicObject);
            } catch (Exception exception) {
                // A failure rolls back both status changes and is rethrown, so the success
                // feedback below is never sent.
                txHandle.markRollback();
                throw exception;
            }
        }


        final HashMap<String, Object> result = new HashMap<>(16);
        result.put("success", "true");
        super.feedbackCustomdata(result);
        LOG.info("MaintainTalentDetailTask.execute success,use {} ms", System.currentTimeMillis() - now);
        LOG.info("MaintainTalentDetailTask.execute Lang:{}", context == null ? "null" : context.getLang().getLangTag());
    }


    @Override
    public void stop() {
        // stop() takes no parameters, so the fill task id is read back from the async record,
        // which saveAsyncTaskRecord must already have stored.
        DynamicObject dynamicObject = AsyncTaskService.ins().queryOneInProcessByTaskId(Long.parseLong(taskId));
        long fillTaskId = dynamicObject.getLong("billid");

        FillTaskService.ins().setFastFillStatusPullFinish(fillTaskId);
        super.stop();
    }

    /**
     * 保存异步任务记录
     */
    private void saveAsyncTaskRecord(Map<String, Object> params) {
        // The record is built from the params billId, billType and opKey plus the scheduler's
        // taskId. Its status "A" is replaced by "B" when execute finishes.
        DynamicObject dynamicObject = AsyncTaskService.ins().generateEmptyDynamicObject();
        dynamicObject.set("billid", params.get("billId"));
        dynamicObject.set("billtype", params.get("billType"));
        dynamicObject.set("businesskey", params.get("opKey"));
        dynamicObject.set("taskid", super.taskId);
        dynamicObject.set("taskstatus", "A");
        AsyncTaskService.ins().saveOne(dynamicObject);
    }

}
