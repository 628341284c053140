/*
 * Publishes fill tasks by preparing report detail data and then clearing the parent task's staged
 * data. execute first turns the BO into one MtDetailConfig per pair of fill task and data
 * strategy. It does this by polling until the fill tasks can be read, reading the data time range
 * from the collect task, and creating and saving one report filter per pair. Each config then has
 * its report info generated and gets an async job for its detail data. Last, in its own
 * transaction, the parent task's staged rows are deleted and its quick-fill status is reset.
 */
package kd.sihc.soehrr.business.domain.quickfill.mtdetail.publish;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.sdk.sihc.soehrr.common.model.MtDetailConfig;
import kd.sihc.soehrr.business.domain.asynctask.AsyncTaskService;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.quickfill.FastFillReportService;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.ReportQueryFilterInfo;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.fetchdata.ReportDetailMaintainer;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.reportfilter.MtDetailReportFilterService;
import kd.sihc.soehrr.business.domain.sysstrategy.DataStrategyService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.queryservice.QuickFillConfigQueryService;

/**
 * 下发，在下发的时候，在业务落库和异步下发
 */
public class PublishGenReportListService {

    private static final Log LOG = LogFactory.getLog(PublishGenReportListService.class);
    /**
     * Used only to check whether any configured scene code exists as a number in brm_scene.
     */
    private static final HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("brm_scene");

    /**
     * 获取并暂存数据
     *
     * @param publishGenReportBO {@link PublishGenReportBO}
     * @throws InterruptedException 线程中断异常
     */
    public void execute(PublishGenReportBO publishGenReportBO) throws InterruptedException  {
        // A null argument is logged first and then stops the run with nothing done.
        LOG.info("PublishGenReportListService.execute param:{}", publishGenReportBO);
        if (publishGenReportBO == null) {
            LOG.warn("PublishGenReportListService param is empty");
            return;
        }
        List<MtDetailConfig> mtDetailConfigs = convertMtDetailConfig(publishGenReportBO);
        for (MtDetailConfig mtDetailConfig : mtDetailConfigs) {
            // Report info is generated synchronously before the async job is queued, so that job
            // runs after this config's generation.
            ReportDetailMaintainer service = new ReportDetailMaintainer(mtDetailConfig);
            service.generateReportInfo();
            //提交异步任务：生成明细数据
            AsyncTaskService.ins().generateTask(getJobInfo(mtDetailConfig, publishGenReportBO), mtDetailConfig.getFillTaskId(), "soehrr_filltask", "maintaindetail");
        }
        // 下发删除上级单的暂存数据
        handlePushDownScene(publishGenReportBO);
    }

    private void handlePushDownScene(PublishGenReportBO publishGenReportBO) {
        try (TXHandle txHandle = TX.required("PublishGenReportListService.deleteTaskInfo")) {
            try {
                // 上级填报任务需要删除暂存数据,同时重置快速填报状态
                Long parentFillTaskId = publishGenReportBO.getParentFillTaskId();
                // A missing or zero parent id means there is nothing to clean up; the return still
                // closes the transaction.
                if (parentFillTaskId == null || parentFillTaskId == 0) {
                    return;
                }

                // 查询父级任务单信息,用于查询 填报步骤信息
                DynamicObject parentFillTaskDO = FillTaskService.ins().queryOne(parentFillTaskId);
                // 查询填报步骤(数据方案)
                Map<Long, List<DynamicObject>> dataStrategyMap = DataStrategyService.ins().queryDataStrategy(new DynamicObject[]{parentFillTaskDO});
                // A parent without data strategies skips deletion but still has its status reset
                // below.
                if (!CollectionUtils.isEmpty(dataStrategyMap) && !CollectionUtils.isEmpty(dataStrategyMap.get(parentFillTaskId))) {
                    // 删除暂存数据
                    for (DynamicObject dataStrategyDO : dataStrategyMap.get(parentFillTaskId)) {
                        // Each data strategy names its own staged-data entity in personbizobj, so
                        // deletion is repeated per entity for the same parent id.
                        FastFillReportService fastFillReportService = new FastFillReportService(dataStrategyDO.getString("personbizobj"));
                        int result = fastFillReportService.deleteByFillTaskId(parentFillTaskId);
                        LOG.info("delete parentFillTask GzReportList number:{} size:{}", fastFillReportService.getEntityName(), result);
                    }
                }

                FillTaskService.ins().resetFastFillStatusWhenIssued(parentFillTaskId);
                LOG.info("resetFastFillStatusWhenIssued parentFillTask parentFillTaskId:{}", parentFillTaskId);
            } catch (Exception e) {
                txHandle.markRollback();
                LOG.error("publishGenReportListService.execute error1:", e);
            }
        }
    }

    private JobInfo getJobInfo(MtDetailConfig mtDetailConfig, PublishGenReportBO publishGenReportBO) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("soehrr");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("生成明细数据信息", "MaintainTalentDetailPlugin_6", "sihc-soehrr-formplugin", new Object[0]));
        // Both ids are random per call, so each config gets a distinct job even for the same fill
        // task.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.sihc.soehrr.business.task.MaintainTalentDetailTask");
        // The job parameters tell the task which staged entity to fill, under which classification
        // and data strategy.
        Map<String, Object> param = new HashMap<>(16);
        jobInfo.setParams(param);
        param.put("reportEntity", mtDetailConfig.getGzListName());
        param.put("reportClassifyId", publishGenReportBO.getReportClassifyId());
        param.put("dataStrategyId", mtDetailConfig.getDataStrategyId());

        return jobInfo;
    }

    private List<MtDetailConfig> convertMtDetailConfig(PublishGenReportBO publishGenReportBO) throws InterruptedException {
        List<Long> fillTaskIdList = publishGenReportBO.getFillTaskIdList();

        // Queries fill tasks and not-pull tasks together, but configs are built below only for the
        // fill tasks; not-pull tasks still get report filters.
        DynamicObject[] fillTaskDOArr = queryFillTaskDOArr(publishGenReportBO);
        if (HRArrayUtils.isEmpty(fillTaskDOArr)) {
            return Collections.emptyList();
        }

        LOG.info("convertMtDetailConfig fillTaskId：{}", HRArrayUtils.isEmpty(fillTaskDOArr) ? "null" : Arrays.stream(fillTaskDOArr).map(dy -> dy.getLong("id")).collect(Collectors.toList()));

        // 获取数据启停时间 这里采用查询收集任务的方式 不通过填报任务单
        long solutionId = publishGenReportBO.getCollectTaskId();
        CollectTaskService collectTaskService = CollectTaskService.ins();
        DynamicObject collectTaskDO = collectTaskService.loadOne(solutionId);
        DynamicObjectCollection taskFillObjs = collectTaskDO.getDynamicObjectCollection("taskfillobjs");
        // A collect task without fill objects stops the run before any filter is created.
        if (CollectionUtils.isEmpty(taskFillObjs)) {
            throw new NullPointerException();
        }
        // 取第一个填报对象的时间
        Date endTime = taskFillObjs.get(0).getDate("dataendtime");
        Date startTime = taskFillObjs.get(0).getDate("datastarttime");

        // 查询数据方案
        Map<Long, List<DynamicObject>> fillTask2DataStrategyMap = DataStrategyService.ins().queryDataStrategy(fillTaskDOArr);
        // 生成数据过滤对象
        Table<Long, Long, Long> fillTask2DataStrategy2ReportFilterTable = generateReportFilterDO(fillTaskDOArr, endTime, fillTask2DataStrategyMap);
        List<MtDetailConfig> mtDetailConfigs = new ArrayList<>(publishGenReportBO.getFillTaskIdList().size());

        for (DynamicObject fillTaskDO : fillTaskDOArr) {
            // Skips tasks from the not-pull list, which were queried only for their report
            // filters.
            if (!fillTaskIdList.contains(fillTaskDO.getLong("id"))) {
                continue;
            }
            List<DynamicObject> dataStrategyDOList = fillTask2DataStrategyMap.get(fillTaskDO.getLong("id"));
            // 填报步骤为空时，不需要执行
            if (CollectionUtils.isEmpty(dataStrategyDOList)) {
                continue;
            }

            for (DynamicObject dataStrategyDO : dataStrategyDOList) {
                MtDetailConfig mtDetailConfig = new MtDetailConfig();
                mtDetailConfigs.add(mtDetailConfig);
                mtDetailConfig.setFillTaskId(fillTaskDO.getLong("id"));
                mtDetailConfig.setReportClassifyId(publishGenReportBO.getReportClassifyId());
                mtDetailConfig.setQueryEntityName(dataStrategyDO.getString("personqueryobj"));
                mtDetailConfig.setGzListName(dataStrategyDO.getString("personbizobj"));

                List<Map<String, String>> sceneList = getSceneList(dataStrategyDO);
                mtDetailConfig.setDroolsConfig(sceneList);
                mtDetailConfig.setTransMode(dataStrategyDO.getString("transmode"));

                // 组织信息
                mtDetailConfig.setAdminOrgId(fillTaskDO.getLong("exeunit.id"));
                mtDetailConfig.setDataEndTime(endTime);
                mtDetailConfig.setDataStartTime(startTime);
                mtDetailConfig.setDataStrategyId(dataStrategyDO.getLong("id"));
                // 场景编码是否存在
                QFilter numberFilter = new QFilter("number", "in", mtDetailConfig.getDroolsConfig().stream().map(config -> String.valueOf(config.get("scenecode"))).collect(Collectors.toList()));
                boolean isExistScene = sceneHelper.isExists(numberFilter);
                mtDetailConfig.setExistScene(isExistScene);
                mtDetailConfig.setFieldMapping(QuickFillConfigQueryService.getFieldsMapping(dataStrategyDO));

                // Looks up the filter created for this exact task and strategy pair in
                // generateReportFilterDO.
                Long reportFilterId = fillTask2DataStrategy2ReportFilterTable.get(fillTaskDO.getLong("id"), dataStrategyDO.getLong("id"));
                mtDetailConfig.setReportFilterId(reportFilterId);
            }
        }

        return mtDetailConfigs;
    }

    /**
     * Turns the strategy's transmode into rule config: "0" copies code, name and variable from
     * each sceneentity row, "1" copies the path from each pluginentity row, and any other value
     * gives an empty list.
     */
    private List<Map<String, String>> getSceneList(DynamicObject dataStrategyDO) {
        List<Map<String, String>> sceneList = new ArrayList<>(3);
        if ("0".equals(dataStrategyDO.getString("transmode"))) {
            sceneList = dataStrategyDO.getDynamicObjectCollection("sceneentity").stream().map(scene -> {
                Map<String, String> map = new HashMap<>(3);
                map.put("scenecode", scene.getString("scenecode"));
                map.put("scenename", scene.getString("scenename"));
                map.put("scenevar", scene.getString("scenevar"));

                return map;
            }).collect(Collectors.toList());
        } else if ("1".equals(dataStrategyDO.getString("transmode"))) {
            sceneList = dataStrategyDO.getDynamicObjectCollection("pluginentity").stream().map(scene -> {
                Map<String, String> map = new HashMap<>(1);
                map.put("pluginpath", scene.getString("pluginpath"));

                return map;
            }).collect(Collectors.toList());
        }

        return sceneList;
    }

    /**
     * Polls because the fill tasks may not be stored yet. Waits grow linearly, 500 ms times the
     * attempt number, so ten failed tries sleep 500 + 1000 + … + 5000 = 27 500 ms in all,
     * including one last wait after the final query. The loop stops as soon as any task comes
     * back, even if some ids are still missing. If none ever appear, the last empty result is
     * returned, and the caller then builds no configs.
     */
    @SuppressWarnings("BusyWait")
    private static DynamicObject[] queryFillTaskDOArr(PublishGenReportBO publishGenReportBO)
            throws InterruptedException {
        List<Long> fillTaskIdList = publishGenReportBO.getFillTaskIdList();
        List<Long> notPullFillTaskIdList = publishGenReportBO.getNotPullFillTaskIdList();
        List<Long> allTaskIdList = new ArrayList<>(fillTaskIdList.size() + notPullFillTaskIdList.size());
        allTaskIdList.addAll(fillTaskIdList);
        allTaskIdList.addAll(notPullFillTaskIdList);

        FillTaskQueryService fillTaskQueryService = new FillTaskQueryService();
        DynamicObject[] fillTaskDOArr = null;
        final int maxRetries = 10;
        final long initialDelay = 500;

        // 任务单可能尚未落库，查询为空时逐次延长等待后重试
        for (int i = 0; i < maxRetries; i++) {
            fillTaskDOArr =
                    fillTaskQueryService.queryFillTasks(allTaskIdList.toArray());
            if (!HRArrayUtils.isEmpty(fillTaskDOArr)) {
                break;
            }
            Thread.sleep(initialDelay * (i + 1));
        }

        return fillTaskDOArr;
    }

    /**
     * Creates one report filter per pair of fill task and data strategy and returns a table. Its
     * row is the fill task id, its column is the data strategy id, and its value is the filter id.
     * Each filter records the strategy's report plan, the data end time and the task's execution
     * unit. The table is filled as a side effect inside the stream, and all filters are then saved
     * in one batch.
     */
    private Table<Long, Long, Long> generateReportFilterDO(DynamicObject[] fillTaskDOArr, Date endTime,
                                                           Map<Long, List<DynamicObject>> fillTask2DataStrategyMap) {
        Table<Long, Long, Long> result = HashBasedTable.create();

        MtDetailReportFilterService reportFilterService = new MtDetailReportFilterService();
        DynamicObject[] reportFilterDOArr =
                Arrays.stream(fillTaskDOArr).map(fillTaskDO -> {
                    List<DynamicObject> dataStrategyDOList = fillTask2DataStrategyMap.get(fillTaskDO.getLong("id"));
                    // A task without strategies contributes no filter and no table entry.
                    if (CollectionUtils.isEmpty(dataStrategyDOList)) {
                        return Collections.<DynamicObject>emptyList();
                    }
                    List<DynamicObject> filterDOList = new ArrayList<>(dataStrategyDOList.size());

                    for (DynamicObject dataStrategyDO : dataStrategyDOList) {
                        ReportQueryFilterInfo reportQueryFilterInfo = new ReportQueryFilterInfo();
                        reportQueryFilterInfo.setReportPlanId(dataStrategyDO.getLong("report.id"));
                        reportQueryFilterInfo.setQueryDate(endTime);
                        reportQueryFilterInfo.setAdminOrgId(fillTaskDO.getLong("exeunit.id"));
                        DynamicObject reportFilterDO = reportFilterService.generateOne(fillTaskDO.getLong("id"), dataStrategyDO.getString("condition_tag"), ReportQueryFilterInfo.convertToStr(reportQueryFilterInfo), dataStrategyDO.getLong("id"));
                        filterDOList.add(reportFilterDO);
                        result.put(fillTaskDO.getLong("id"), dataStrategyDO.getLong("id"), reportFilterDO.getLong("id"));
                    }

                    return filterDOList;
                }).flatMap(Collection::stream).toArray(DynamicObject[]::new);
        reportFilterService.save(reportFilterDOArr);

        return result;
    }
}
