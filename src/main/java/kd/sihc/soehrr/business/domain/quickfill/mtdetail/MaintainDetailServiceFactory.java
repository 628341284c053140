/*
 * Builds an MtDetailConfig for one fill task from three stored records and wraps it in a
 * ReportDetailMaintainer. The three records are the fill task, the data strategy and the collect
 * task named by the fill task's "solution" field. The data strategy supplies the query and target
 * entity names, the field mapping, and either scene rows or plugin paths depending on "transmode".
 * The collect task supplies the data period. Scene existence and the report filter id are looked
 * up last, and the static helpers share no per-call state.
 */
package kd.sihc.soehrr.business.domain.quickfill.mtdetail;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.model.MtDetailConfig;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.fetchdata.ReportDetailMaintainer;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.reportfilter.MtDetailReportFilterService;
import kd.sihc.soehrr.business.domain.sysstrategy.DataStrategyService;
import kd.sihc.soehrr.business.queryservice.QuickFillConfigQueryService;

public abstract class MaintainDetailServiceFactory {
    private static final HRBaseServiceHelper FILL_TASK_REPOSITORY = HRBaseServiceHelper.create("soehrr_filltask");
    private static final HRBaseServiceHelper COLLECT_TASK_REPOSITORY = HRBaseServiceHelper.create("soehrr_collecttask");
    private static final HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("brm_scene");

    /**
     * Builds the config and passes it to the maintainer constructor, which loads the fill task and
     * picks the extension service from it, so creating a maintainer already reads the database.
     */
    public static ReportDetailMaintainer getMaintainer(Long fillTaskId, Long dataStrategyId, Long reportClassifyId) {
        return new ReportDetailMaintainer(getMtDetailConfig(fillTaskId, dataStrategyId, reportClassifyId));
    }

    public static MtDetailConfig getMtDetailConfig(Long fillTaskId, Long dataStrategyId, Long reportClassifyId) {
        DynamicObject fillTaskDO = FILL_TASK_REPOSITORY.loadOne(fillTaskId);
        DynamicObject dataStrategyDO = DataStrategyService.ins().loadOne(dataStrategyId);
        // Fails at once with NullPointerException if the strategy load yields null, before any of
        // its fields are read.
        Objects.requireNonNull(dataStrategyDO);
        DynamicObject collectTaskDO =  COLLECT_TASK_REPOSITORY.loadOne(fillTaskDO.getLong("solution"));
        Objects.requireNonNull(collectTaskDO);
        DynamicObjectCollection taskFillObjs = collectTaskDO.getDynamicObjectCollection("taskfillobjs");
        // An empty "taskfillobjs" collection is rejected the same way; only the first row supplies
        // the period, so any later rows never affect the dates.
        if (CollectionUtils.isEmpty(taskFillObjs)) {throw new NullPointerException();}
        Date endTime = taskFillObjs.get(0).getDate("dataendtime");
        Date startTime = taskFillObjs.get(0).getDate("datastarttime");

        MtDetailConfig mtDetailConfig = new MtDetailConfig();
        mtDetailConfig.setFillTaskId(fillTaskId);
        mtDetailConfig.setDataStartTime(startTime);
        mtDetailConfig.setDataEndTime(endTime);
        mtDetailConfig.setReportClassifyId(reportClassifyId);
        mtDetailConfig.setQueryEntityName(dataStrategyDO.getString("personqueryobj"));
        mtDetailConfig.setGzListName(dataStrategyDO.getString("personbizobj"));
        // Read through the fill task's "exeunit" reference; the maintainer later writes this id as
        // "fillunit" on every report row.
        mtDetailConfig.setAdminOrgId(fillTaskDO.getLong("exeunit.id"));
        mtDetailConfig.setCollectTaskId(collectTaskDO.getLong("id"));
        mtDetailConfig.setDataStrategyId(dataStrategyDO.getLong("id"));
        mtDetailConfig.setFieldMapping(QuickFillConfigQueryService.getFieldsMapping(dataStrategyDO));

        List<Map<String,String>> sceneList = new ArrayList<>(3);
        // For transmode "0" each scene row becomes a map of scenecode, scenename and scenevar. For
        // "1" each plugin row becomes a map holding only pluginpath. Any other value leaves the
        // empty list, so droolsConfig is never null.
        if ("0".equals(dataStrategyDO.getString("transmode"))){
            sceneList = dataStrategyDO.getDynamicObjectCollection("sceneentity").stream().map((scene) -> {
                Map<String, String> map = new HashMap<>(3);
                map.put("scenecode", scene.getString("scenecode"));
                map.put("scenename", scene.getString("scenename"));
                map.put("scenevar", scene.getString("scenevar"));
                return map;
            }).collect(Collectors.toList());
        }else if ("1".equals(dataStrategyDO.getString("transmode"))){
            sceneList = dataStrategyDO.getDynamicObjectCollection("pluginentity").stream().map((scene) -> {
                Map<String, String> map = new HashMap<>(1);
                map.put("pluginpath", scene.getString("pluginpath"));
                return map;
            }).collect(Collectors.toList());
        }
        mtDetailConfig.setDroolsConfig(sceneList);
        mtDetailConfig.setTransMode(dataStrategyDO.getString("transmode"));

        // Takes each config entry's "scenecode" as a string for an "in" filter on brm_scene
        // numbers; existScene is true when at least one matching record exists, and the maintainer
        // calls the rule engine only when it is true.
        QFilter numberFilter = new QFilter("number", "in", mtDetailConfig.getDroolsConfig().stream().map(config -> String.valueOf(config.get("scenecode"))).collect(Collectors.toList()));
        boolean isExistScene = sceneHelper.isExists(numberFilter);
        mtDetailConfig.setExistScene(isExistScene);
        // Looked up by both fill task and strategy id; its id is read directly from the result.
        DynamicObject reportFilterDO = new MtDetailReportFilterService().queryByFillTaskId(fillTaskId, dataStrategyId);
        mtDetailConfig.setReportFilterId(reportFilterDO.getLong("id"));
        return mtDetailConfig;
    }
}
