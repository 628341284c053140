/*
 * Drives the two phases of filling one fill task's detail rows, using the config built by the
 * factory. generateReportInfo asks the extension service for every main-data id. In one
 * transaction it then replaces the task's existing rows with those ids and marks the task waiting
 * for pull. makeupReportInfo takes rows still in status "A", fetches their source data and maps it
 * onto report objects stamped with the task's period, units and status "B". In batches it saves
 * them, runs scene rules or conversion plugins, updates the main data and saves through the target
 * entity's "save" operation.
 */
package kd.sihc.soehrr.business.domain.quickfill.mtdetail.fetchdata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sdk.sihc.soehrr.business.extpoint.AbstractReportDetailService;
import kd.sdk.sihc.soehrr.common.model.MtDetailConfig;
import kd.sihc.soebs.common.util.EntityFieldUtils;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.quickfill.FastFillReportService;
import kd.sihc.soehrr.business.domain.quickfill.GZXCDataFieldAssignService;
import kd.sihc.soehrr.business.domain.quickfill.GzReportDataSet2DynamicObjectHelper;
import kd.sihc.soehrr.business.domain.quickfill.RuleEngineHelper;
import kd.sihc.soehrr.business.domain.quickfill.ruleConvert.RuleConvertService;
import kd.sihc.soehrr.common.utils.SoehrrExtServiceManager;

import org.apache.commons.lang3.time.StopWatch;

public class ReportDetailMaintainer implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Log LOG = LogFactory.getLog(ReportDetailMaintainer.class);
    /**
     * Rows per batch in makeupReportInfo: the first applies when transmode is "0", the second to
     * every other mode.
     */
    private static final int INVOKE_DROOLRULE_SIZE = 500;
    private static final int INVOKE_DROOLPLUGIN_SIZE = 10000;
    private final MtDetailConfig mtDetailConfig;
    private final AbstractReportDetailService reportDetailService;
    private final FastFillReportService fastFillReportService;
    private final DynamicObject fillTaskDO;
    /**
     * Property list of the target entity, used so paged loads read only that entity's fields.
     */
    private final String datasourceProps;

    public ReportDetailMaintainer(MtDetailConfig mtDetailConfig) {
        this.mtDetailConfig = mtDetailConfig;
        this.reportDetailService = SoehrrExtServiceManager.getFetchDataService(mtDetailConfig);
        this.fastFillReportService = new FastFillReportService(mtDetailConfig.getGzListName());
        this.fillTaskDO = FillTaskService.ins().loadOne(mtDetailConfig.getFillTaskId());
        this.datasourceProps = EntityFieldUtils.getAllProperties(mtDetailConfig.getGzListName());
        LOG.info("LogReportDetailMaintainer.mtDetailConfig:{}",mtDetailConfig);
    }

    public int getSaveDataBatchCount() {
        return reportDetailService.getSaveDataBatchCount();
    }

    public List<Long> queryAllPk() {
        StopWatch stopWatch = new StopWatch("ReportDetailMaintainer.queryAllPk");
        stopWatch.start();
        List<Long> idList = reportDetailService.queryMainDataId();
        stopWatch.stop();
        LOG.info("LogReportDetailMaintainer.queryAllPk idSize:{}, cost:{}", idList.size(),stopWatch.toString());
        return idList;
    }

    public DataSet queryDataSet(List<Long> mainDataIdList) {
        StopWatch stopWatch = new StopWatch("ReportDetailMaintainer.queryDataSet");
        stopWatch.start();
        DataSet dataSet = reportDetailService.queryData(mainDataIdList);
        stopWatch.stop();
        LOG.info("LogReportDetailMaintainer.queryDataSet cost:{}",stopWatch.toString());
        return dataSet;
    }


    /**
     * If querying ids fails, the exception is logged and rethrown before anything is deleted.
     */
    public void generateReportInfo() {
        StopWatch stopWatch = new StopWatch("ReportDetailMaintainer.generateReportInfo");
        stopWatch.start();
        Long fillTaskId = mtDetailConfig.getFillTaskId();
        List<Long> mainDataIdList;
        try {
            mainDataIdList = queryAllPk();
        } catch (Exception exception) {
            LOG.error("generateReportInfo error1:" ,exception);
            throw exception;
        }
        // No ids means an early return, so the task's existing rows are kept untouched.
        if (CollectionUtils.isEmpty(mainDataIdList)) {
            LOG.warn("LogReportDetailMaintainer.generateReportInfo queryPk is Empty");
            return;
        }
        // Deleting old rows, saving the new ids and setting the status share one transaction. On
        // any exception the handle is marked for rollback before rethrowing, so the deletion is
        // never kept without the new rows.
        try (TXHandle txHandle = TX.required("generateReportInfo")) {
            try {
                fastFillReportService.deleteByFillTaskId(fillTaskId);
                reportDetailService.saveMainDataId(mainDataIdList);
                FillTaskService.ins().setFastFillStatusWaitPull(fillTaskId);
            } catch (Exception exception) {
                txHandle.markRollback();
                LOG.error("LogReportDetailMaintainer.generateReportInfo error: " ,exception);
                throw exception;
            }
        }
        stopWatch.stop();
        LOG.info("LogReportDetailMaintainer.generateReportInfo cost:{}", stopWatch.toString());
    }

    /**
     * Loads every waiting row of the task at once, with no paging.
     */
    public DynamicObject[]  queryWaitMakeupData() {
       return fastFillReportService.loadDynamicObjectArray(new QFilter[]{new QFilter("filltask","=",mtDetailConfig.getFillTaskId()), new QFilter("fillbusinessstatus","=","A")});
    }

    /**
     * Counts rows with the same task and status "A" filter as the load methods, through the ORM,
     * without loading them.
     */
    public int getWaitMakeupDataBatchCount() {
        ORM orm = ORM.create();
        return (orm.count(getClass().getName(),fastFillReportService.getEntityName(),new QFilter[]{new QFilter("filltask","=",mtDetailConfig.getFillTaskId()),new QFilter("fillbusinessstatus","=","A")}));
    }

    /**
     * Always starts at offset 0 in id order; rows that makeupReportInfo saves with status "B" stop
     * matching, so a repeated call moves on to the rows still waiting.
     */
    public DynamicObject[] pagingLoadWaitMakeupData(int pageSize) {
        return BusinessDataServiceHelper.load(fastFillReportService.getEntityName(), datasourceProps,new QFilter[]{new QFilter("filltask","=",mtDetailConfig.getFillTaskId()),new QFilter("fillbusinessstatus","=","A")},
                "id asc",0, pageSize);
    }

    public void makeupReportInfo(DynamicObject[]  waitMakeupDataDOArr) {
        StopWatch stopWatch = new StopWatch("ReportDetailMaintainer.makeupReportInfo");
        stopWatch.start();
        // Each row's main-data id is read through the property name the extension service reports.
        List<Long> mainDataIdList = Arrays.stream(waitMakeupDataDOArr).map(dy -> dy.getLong(reportDetailService.getMainDataProperty())).collect(Collectors.toList());

        DataSet dataSet = queryDataSet(mainDataIdList);
        // A null dataset ends the call without saving, so the rows stay in status "A".
        if (dataSet == null) {
            LOG.warn("LogReportDetailMaintainer.makeupReportInfo dataSet is Empty");
            stopWatch.stop();
            return;
        }
        // The helper combines the fetched dataset with the waiting rows using the configured field
        // mapping, and stamping follows before any save.
        List<DynamicObject> dynamicObjectList = new GzReportDataSet2DynamicObjectHelper().dataSet2DynamicObj(dataSet, waitMakeupDataDOArr,mtDetailConfig.getFieldMapping(),reportDetailService);
        updateByFillTask(dynamicObjectList);

        // rule engine mode works in smaller batches than plugin mode
        int droolSize = "0".equals(mtDetailConfig.getTransMode()) ? INVOKE_DROOLRULE_SIZE : INVOKE_DROOLPLUGIN_SIZE;
        // Ceiling division into batches. Example: 1200 rows in mode "0" give droolSize 500 and
        // (1200+499)/500 = 3 batches, covering 0 to 500, 500 to 1000 and 1000 to 1200.
        IntStream.range(0, (dynamicObjectList.size() + droolSize - 1) / droolSize)
                .mapToObj(index -> dynamicObjectList.subList(index * droolSize, Math.min((index + 1) * droolSize, dynamicObjectList.size())))
                .forEach(invokeDroolDOList -> {
                    // Drops duplicate objects within one batch before saving.
                    invokeDroolDOList = invokeDroolDOList.stream().distinct().collect(Collectors.toList());
                    fastFillReportService.save(invokeDroolDOList.toArray(new DynamicObject[0]));
                    // Rows are saved first so they have stored ids, then reloaded by those ids, so
                    // rules and plugins work on the persisted state.
                    DynamicObject[] dynamicObjects = fastFillReportService.loadDynamicObjectArray(invokeDroolDOList.stream().map(dy -> dy.getLong("id")).toArray());
                    if ("0".equals(mtDetailConfig.getTransMode())) {
                        if (mtDetailConfig.isExistScene()) {
                            // The fill task's organisation number is passed along with the scene
                            // configs; nothing runs in rule mode when no scene exists.
                            RuleEngineHelper.ins().generalRule(dynamicObjects, mtDetailConfig.getDroolsConfig(),fillTaskDO.getString("org.number"));
                        }
                    } else {
                        List<String> plugins = new ArrayList<>(3);
                        // Plugin paths keep config order; with no configured plugins the
                        // conversion step is skipped.
                        if (!CollectionUtils.isEmpty(mtDetailConfig.getDroolsConfig())){
                            for (Map<String, String> plugin : mtDetailConfig.getDroolsConfig()) {
                                plugins.add(plugin.get("pluginpath"));
                            }
                            new RuleConvertService().pushRuleConvert(plugins, Arrays.asList(dynamicObjects));
                        }
                    }
                    reportDetailService.updateMainData(dynamicObjects);
                    // Main data is updated before the rows are saved through the target entity's
                    // "save" operation with the options below.
                    OperationServiceHelper.executeOperate( "save", mtDetailConfig.getGzListName(),dynamicObjects, getOption());
                });
        stopWatch.stop();
        LOG.info("LogReportDetailMaintainer.makeupReportInfo cost:{}", stopWatch.toString());

    }
    /**
     * Sets "ishasright" and "skipCheckDataPermission" to "true" for the save operation in
     * makeupReportInfo.
     */
    private OperateOption getOption(){
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("skipCheckDataPermission", "true");
        return operateOption;
    }

    /**
     * Mutates the given objects in place; status "B" marks them as made up, so they leave the
     * waiting queries once saved.
     */
    private void  updateByFillTask(List<DynamicObject> gzReportDOList){
        for (DynamicObject gzReportDO : gzReportDOList) {
            gzReportDO.set("startdate", mtDetailConfig.getDataStartTime());
            gzReportDO.set("enddate", mtDetailConfig.getDataEndTime());
            gzReportDO.set("filltask", mtDetailConfig.getFillTaskId());
            gzReportDO.set("collecttask", mtDetailConfig.getCollectTaskId());
            gzReportDO.set("reportclassify", mtDetailConfig.getReportClassifyId());
            gzReportDO.set("fillunit", mtDetailConfig.getAdminOrgId());
            gzReportDO.set("fillbusinessstatus", "B");
        }
        // Field assignment runs on the whole list after stamping, with the fill task and report
        // classify ids.
        new GZXCDataFieldAssignService().assignFields(gzReportDOList.toArray(new DynamicObject[0]),mtDetailConfig.getFillTaskId(),false,mtDetailConfig.getReportClassifyId());

    }

    public MtDetailConfig getMtDetailConfig() {
        return mtDetailConfig;
    }

}
