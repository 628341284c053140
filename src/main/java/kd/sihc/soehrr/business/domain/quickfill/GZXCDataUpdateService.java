/*
 * Pushes a report status down to the detail records of fill tasks. Three entry points take a
 * single task id, loaded task objects or collect-task ids. Each one validates its input and hands
 * the work to SIHCThreadExecutor, so it returns before any record changes. For each fill task, the
 * background job finds the entity names given by the rapid-access strategies linked to that task's
 * reports. It then rewrites reportstatus in each of those entities, in id-ordered batches, until
 * no record of the task differs from the target.
 */
package kd.sihc.soehrr.business.domain.quickfill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sihc.soebs.business.thread.SIHCThreadExecutor;
import kd.sihc.soebs.business.thread.SIHCUnifiedTaskTypeEnum;

/**
 * 更新上报状态服务
 *
 */

public class GZXCDataUpdateService {

    private static final Log LOG = LogFactory.getLog(GZXCDataUpdateService.class);

    /** 默认分批大小 */
    private static final int DEFAULT_BATCH_SIZE = 5000;

    /**
     * 每批处理的数据条数
     */
    private final int batchSize;

    /**
     * 默认构造函数
     */
    public GZXCDataUpdateService() {
        this(DEFAULT_BATCH_SIZE);
    }

    /**
     * 带批处理大小参数的构造函数
     * @param batchSize 每批处理的数据条数（<=0时使用默认值{@value #DEFAULT_BATCH_SIZE}）
     */
    public GZXCDataUpdateService(int batchSize) {
        // A zero or negative size falls back to 5000, so every batch query has a positive limit.
        this.batchSize = batchSize > 0 ? batchSize : DEFAULT_BATCH_SIZE;
    }

    /**
     * 同步上报状态
     * @param fillTaskId 填报任务ID
     * @param targetStatus 目标状态
     */
    public void syncReportStatus(Long fillTaskId, String targetStatus) {
        // A zero id is treated like a missing one.
        if (fillTaskId == null || fillTaskId == 0 || targetStatus == null) {
            LOG.info("syncReportStatus invalid parameter, fillTaskId={}, targetStatus={}", fillTaskId, targetStatus);
            return;
        }
        HRBaseServiceHelper fillTaskHelper = new HRBaseServiceHelper("soehrr_filltask");
        DynamicObject fillTask = fillTaskHelper.queryOriginalOne("id,isfastautofill,solution", new QFilter("id", "=", fillTaskId).toArray());
        // Only tasks flagged isfastautofill are synced; any other task, or an id with no matching
        // task, is only logged.
        if (fillTask != null && fillTask.getBoolean("isfastautofill")) {
            // The solution id is used only in log lines, as collectTaskId.
            String collectTaskIdStr = String.valueOf(fillTask.getLong("solution"));
            SIHCThreadExecutor.execute(() -> {
                List<String> dataSourceEntities = queryDataSourceEntities(fillTaskId);
                for (String entityName : dataSourceEntities) {
                    updateReportStatusInBatches(entityName, fillTaskId, targetStatus, collectTaskIdStr);
                }
            }, SIHCUnifiedTaskTypeEnum.SOEHRR_UPDATE_DETAILDATASTATUS);
        } else {
            LOG.info("syncReportStatus not a fast auto fill task, fillTaskId={}", fillTaskId);
        }
    }

    /**
     * 同步上报状态，批量更新
     * @param fillTasks 填报任务
     * @param targetStatus 目标状态
     */
    public void syncReportStatusByFilltasks(DynamicObject[] fillTasks, String targetStatus) {
        if (fillTasks == null || fillTasks.length == 0 || targetStatus == null) {
            LOG.info("syncReportStatus invalid parameter, targetStatus={}", targetStatus);
            return;
        }
        // Unlike syncReportStatus, this path does no isfastautofill check, and each object passed
        // in must carry id and solution. The tasks are processed one after another within a single
        // background job.
        SIHCThreadExecutor.execute(() -> Arrays.asList(fillTasks).forEach(fillTask -> {
            Long fillTaskId = fillTask.getLong("id");
            String collectTaskIdStr = String.valueOf(fillTask.getLong("solution"));
            List<String> dataSourceEntities = queryDataSourceEntities(fillTaskId);
            for (String entityName : dataSourceEntities) {
                updateReportStatusInBatches(entityName, fillTaskId, targetStatus, collectTaskIdStr);
            }
        }), SIHCUnifiedTaskTypeEnum.SOEHRR_UPDATE_DETAILDATASTATUS);
    }

    /**
     * 同步上报状态
     * @param collectTaskIds 信息采集任务ID
     * @param targetStatus 目标状态
     */
    public void syncReportStatusByCollectTask(List<String> collectTaskIds, String targetStatus) {
        if (collectTaskIds == null || collectTaskIds.isEmpty() || targetStatus == null) {
            LOG.info("syncReportStatusByCollectTask invalid parameter, collectTaskIds={}, targetStatus={}", collectTaskIds, targetStatus);
            return;
        }
        SIHCThreadExecutor.execute(() -> {
            // Collect-task ids are parsed with Long.valueOf inside the background job, so a
            // non-numeric id fails there rather than in the caller.
            List<DynamicObject> fillTaskList = queryFillTasksByCollectTaskIds(collectTaskIds);
            if (fillTaskList.isEmpty()) {
                LOG.info("syncReportStatusByCollectTask fillTaskList is empty, collectTaskIds={}", collectTaskIds);
                return;
            }
            for (DynamicObject fillTask : fillTaskList) {
                Long fillTaskId = fillTask.getLong("id");
                // The status is derived per task, so tasks under one collect task may receive
                // different values.
                String computedStatus = computeDataStatus(targetStatus, fillTask.getString("taskstatus"));
                List<String> dataSourceEntities = queryDataSourceEntities(fillTaskId);
                for (String entityName : dataSourceEntities) {
                    updateReportStatusInBatches(entityName, fillTaskId, computedStatus, String.valueOf(fillTask.getLong("solution")));
                }
            }
        }, SIHCUnifiedTaskTypeEnum.SOEHRR_UPDATE_DETAILDATASTATUS);
    }

    /**
     * 根据上报任务状态，更新数据状态
     * @param targetStatus 数据状态
     * @param taskStatus 上报任务状态
     */
    private String computeDataStatus(String targetStatus, String taskStatus) {
        // Only target "F" is rewritten: with task status "E", "A", "C" or "D" it becomes "D".
        // Example: target "F" with task status "C" gives "D". Target "F" with task status "B", or
        // target "A" with any status, is returned unchanged.
        if ("F".equals(targetStatus) && ("E".equals(taskStatus) || "A".equals(taskStatus)
                || "C".equals(taskStatus) || "D".equals(taskStatus))) {
            return "D";
        }
        return targetStatus;
    }

    /**
     * 根据采集任务ID列表查询填报任务列表
     */
    private List<DynamicObject> queryFillTasksByCollectTaskIds(List<String> collectTaskIds) {
        HRBaseServiceHelper fillTaskHelper = new HRBaseServiceHelper("soehrr_filltask");
        List<Long> idLongs = collectTaskIds.stream()
                .map(Long::valueOf)
                .collect(Collectors.toList());
        DynamicObject[] fillTasks = fillTaskHelper.queryOriginalArray("id,solution,taskstatus",
                new QFilter("solution", "in", idLongs).toArray());
        if (fillTasks == null || fillTasks.length == 0) {
            return Collections.emptyList();
        }
        return Arrays.asList(fillTasks);
    }

    /**
     * 查询数据源实体名称列表
     */
    private List<String> queryDataSourceEntities(Long fillTaskId) {

        List<String> result = new ArrayList<>();
        // 查询填报单
        HRBaseServiceHelper helper = new HRBaseServiceHelper("soehrr_report");
        // Each report of the task supplies one template id and one entry id, which together select
        // the strategies below.
        DynamicObject[] reports = helper.queryOriginalArray("rpttpl,repentryid", new QFilter[]{new QFilter("filltask", "=", fillTaskId)});
        if (HRObjectUtils.isEmpty(reports)) {
            LOG.info("queryDataSourceEntities no report found, fillTaskId={}", fillTaskId);
            return result;
        }
        // 构建模板与分录的关联关系
        Map<Long, Long> rptMap = new HashMap<>(reports.length);
        List<Long> entryIds = new ArrayList<>(reports.length);
        for (DynamicObject report : reports) {
            // Keyed by template; every report's repentryid is also collected separately, so none
            // is lost when two reports share an rpttpl.
            rptMap.put(report.getLong("rpttpl"), report.getLong("repentryid"));
            entryIds.add(report.getLong("repentryid"));
        }
        // 关联关系不存在，则不查询穿插数据
        if (rptMap.isEmpty()) {
            LOG.info("queryDataSourceEntities no rptMap found, fillTaskId={}", fillTaskId);
            return result;
        }
        // 查询快速引入策略
        helper = new HRBaseServiceHelper("soehrr_rapidaccess");
        // The two in filters apply independently. A strategy matches when its reportconfid is any
        // collected template and its repentryid is any collected entry, even if they come from
        // different reports.
        DynamicObject[] strategies = helper.queryOriginalArray("datastrategy,datastrategy.personbizobj,reportconfid", new QFilter[]{
                new QFilter("reportconfid", "in", rptMap.keySet()),
                new QFilter("repentryid", "in", entryIds)});
        // 没有引入策略时仅记录日志
        if (HRObjectUtils.isEmpty(strategies)) {
            LOG.info("queryDataSourceEntities no strategy found, fillTaskId={}", fillTaskId);
        }

        if (!HRObjectUtils.isEmpty(strategies)) {
            Arrays.asList(strategies).forEach(strategy -> {
                // Blank names are skipped and repeats dropped, so each entity is updated once per
                // task and first-seen order is kept.
                String entityName = strategy.getString("datastrategy.personbizobj");
                if (entityName != null && !entityName.isEmpty()) {
                    if (!result.contains(entityName)) {
                        result.add(entityName);
                    }
                }
            });
        }
        return result;
    }

    /**
     * 分批修改上报状态
     *
     * @param entityName 实体名称
     * @param fillTaskId 填报任务ID
     * @param targetStatus 目标状态
     */
    private void updateReportStatusInBatches(String entityName, Long fillTaskId, String targetStatus, String collectTaskIdStr) {
        // The first load fetches every record of the task, only to test that some exist and to
        // check whether the first one's type has reportstatus. Entities without that field are
        // left untouched.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);

        // 1. 首次判断是否有数据需要处理, 避免不必要的空跑
        DynamicObject[] firstCheck = helper.load("id,reportstatus",
                new QFilter[]{new QFilter("filltask", "=", fillTaskId)});
        if (firstCheck == null || firstCheck.length == 0) {
            LOG.info("updateReportStatusInBatches no data found, entityName={}, fillTaskId={}", entityName, fillTaskId);
            return;
        }

        // 2. 判断是否需要更新字段
        if (!isNeedAssignField(firstCheck[0])) {
            LOG.info("updateReportStatusInBatches entity does not have reportstatus field, entityName={}", entityName);
            return;
        }

        // 3. 分批处理：每批获取 batchSize 条
        int totalUpdated = 0;
        // Each pass asks only for records still differing from the target, sorted by id and capped
        // at batchSize. Records saved in the previous pass no longer match, so the same query
        // returns the next batch. Example: 12000 pending records with batchSize 5000 give passes
        // of 5000, 5000 and 2000, then an empty result ends the loop with totalUpdated 12000.
        while (true) {
            // 每次重新查询尚未更新的数据
            DynamicObject[] records = helper.load("id,reportstatus",
                    new QFilter[]{
                            new QFilter("filltask", "=", fillTaskId),
                            new QFilter("reportstatus", "!=", targetStatus)
                    }, "id", batchSize);

            // The loop has no pass counter; it ends only when this query returns nothing.
            if (records == null || records.length == 0) {
                // 全部处理完成，跳出循环
                break;
            }

            // 批量修改上报状态
            for (DynamicObject record : records) {
                // The records are changed in memory here and saved together by the update that
                // follows. That save must land before the next query, or the same records would
                // come back.
                record.set("reportstatus", targetStatus);
            }
            // 批量更新
            helper.update(records);
            totalUpdated += records.length;

            LOG.info("[collectTaskId={}] fillTaskId={}, entityName={}, updated {} records, totalUpdated={}",
                    collectTaskIdStr, fillTaskId, entityName, records.length, totalUpdated);
        }

        LOG.info("[collectTaskId={}] fillTaskId={}, entityName={}, update completed, totalUpdated={}",
                collectTaskIdStr, fillTaskId, entityName, totalUpdated);
    }

    /**
     * 判断是否需要赋值
     *
     * @param record 任意实体动态对象
     * @return true 需要赋值，false 不需要
     */
    private boolean isNeedAssignField(DynamicObject record) {
        // Checks only reportstatus, unlike the four-field check in GZXCDataFieldAssignService.
        return record.getDataEntityType().getProperties().containsKey("reportstatus");
    }
}
