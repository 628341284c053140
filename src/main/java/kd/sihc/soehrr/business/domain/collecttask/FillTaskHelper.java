/*
 * Shows a fill task's report templates as spreadsheet sheets and runs quick fill on them. The init
 * methods get ordered (template number, name) pairs from the collect-task service and set the
 * "sheetcombo" selection. They then cache the ordered numbers as a JSON array in the page cache
 * under "getCollectRpttplNumberAndNames" and build the spreadsheet book. getOrderSheetNamesByCache
 * reads that cache back and rebuilds it when it is empty. dispatchFastFill collects, for every
 * template, the areas quick fill must leave alone and starts a realtime background job;
 * callBackForFastFill applies the job's outcome to the sheet caches.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.report.ReportService;
import kd.sihc.soehrr.business.queryservice.ReportQueryService;
import kd.sihc.soehrr.common.spread.helper.SpreadCommandHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class FillTaskHelper {

    private static final Log LOG = LogFactory.getLog(FillTaskHelper.class);

    //初始化填报任务的sheetCombo
    public static final String INIT_FILLTASK_SHEET = "init_filltask_sheet";

    /**
     * Shared service instance used by the init methods and getRptNameFromNum;
     * getOrderSheetNamesByCache uses CollectTaskService.ins() instead.
     */
    private static CollectTaskService COLLECTTASKSERVICE= new CollectTaskService();

    private static final ReportQueryService REPORT_QUERY_SERVICE = new ReportQueryService();

    /**
     * 填报条目上展现电子表格并将数据信息存储到缓存
     *
     * @param view       填报条目界面
     * @param solutionId 期次
     */
    public static void initEntrySpreadData(IFormView view, Long solutionId,Long exeunitId) {
        // The list order becomes the sheet order that drives the combo default and the
        // previous/next buttons.
        List<Pair<String, String>> rpttplNumberAndNames = COLLECTTASKSERVICE.getCollectRpttplNumberAndNames(solutionId, exeunitId);
        List<String> orderSheetNumbers = rpttplNumberAndNames.stream().map(Pair::getKey).collect(Collectors.toList());
        // Sets the combo before caching and building, so the first sheet is selected unless the
        // model already holds a value.
        FillTaskHelper.setSheetCombo(view,orderSheetNumbers);
        // The cached value is a JSON array of template numbers, for example ["A","B"].
        // getOrderSheetNamesByCache parses it, so every writer must use this key and format.
        view.getPageCache().putBigObject("getCollectRpttplNumberAndNames", JSONArray.toJSONString(orderSheetNumbers));

        SpreadCommandHelper.generateBookManagerByView(view, rpttplNumberAndNames);
    }

    /**
     * 填报条目上展现电子表格并将数据信息存储到缓存(按填报任务取报表模板)
     *
     * @param view       填报条目界面
     * @param solutionId 期次
     */
    public static void initEntrySpreadDataForSumReport(IFormView view, Long solutionId,List<Long> fillTaskIds) {
        // Same flow as initEntrySpreadData, but the templates come from the given fill tasks
        // instead of one execution unit.
        List<Pair<String, String>> rpttplNumberAndNames = COLLECTTASKSERVICE.getCollectRpttplNumberAndNames(solutionId,fillTaskIds);
        List<String> orderSheetNumbers = rpttplNumberAndNames.stream().map(Pair::getKey).collect(Collectors.toList());
        FillTaskHelper.setSheetCombo(view,orderSheetNumbers);
        view.getPageCache().putBigObject("getCollectRpttplNumberAndNames", JSONArray.toJSONString(orderSheetNumbers));

        SpreadCommandHelper.generateBookManagerByView(view, rpttplNumberAndNames);
    }

    public static String getRptNameFromNum(String num, Long solutionId, List<Long> fillTaskIds) {
        List<Pair<String, String>> rpttplNumberAndNames = COLLECTTASKSERVICE.getCollectRpttplNumberAndNames(solutionId,fillTaskIds);


        // Keeps the names of pairs whose number equals num. If no template matches, get(0) throws
        // IndexOutOfBoundsException, so num must belong to these fill tasks.
        List<String> names = rpttplNumberAndNames.stream().filter(obj -> HRStringUtils.equals(num, obj.getLeft())).map(Pair::getRight).collect(Collectors.toList());

        return names.get(0);
    }

    public static String getJson(IFormView view) {
        DynamicObject dy = view.getModel().getDataEntity(true);
        // By default the content comes from "trepcontent_tag". It switches to "reportcontent_tag"
        // only when the form was opened with from="trace" and reporttype is not "1". For example,
        // from="trace" with reporttype "2" reads reportcontent_tag, while reporttype "1" still
        // reads trepcontent_tag.
        Object customParam = view.getFormShowParameter().getCustomParam("from");

        String json = dy.getString("trepcontent_tag");
        String reporttype = (String) view.getModel().getValue("reporttype");//填报类型

        //点进明细表是数据库数据
        if (!Objects.isNull(customParam) && "trace".equals(customParam) && !"1".equals(reporttype))
            json = dy.getString("reportcontent_tag");
        return json;
    }

    /**
     * 汇总表>填报任务,上一步下一步按钮状态控制
     *
     * @param view
     */
    public static void setEnableStep4FillTask(IFormView view, String selectedSheetName, List<String> orderSheetNames) {
        // A blank selection or an empty sheet list leaves both buttons as they are. With sheets
        // [A,B,C], selecting A disables only previous and C disables only next, and the other
        // button keeps its current state. B enables both buttons, and a single sheet disables
        // both.
        if(StringUtils.isEmpty(selectedSheetName) || orderSheetNames.isEmpty())return;
        // 只有一个子tab,上一步和下一步按钮都为无效
        if (orderSheetNames.size() == 1)
            view.setEnable(Boolean.FALSE, new String[]{"filltasknextstep", "filltaskpreviousstep"});
            //当前tab是第一个,则上一步无效
        else if (selectedSheetName.equals(orderSheetNames.get(0)))
            view.setEnable(Boolean.FALSE, new String[]{"filltaskpreviousstep"});
            //当前tab是最后一个,则下一步按钮无效
        else if (selectedSheetName.equals(orderSheetNames.get(orderSheetNames.size() - 1)))
            view.setEnable(Boolean.FALSE, new String[]{"filltasknextstep"});
            //中间的,上一步下一步均有效
        else
            view.setEnable(Boolean.TRUE, new String[]{"filltasknextstep", "filltaskpreviousstep"});

    }

    public static void setSheetCombo(IFormView view, List<String> orderSheetNames) {
        IDataModel model = view.getModel();
        // An empty list leaves the combo untouched.
        if(orderSheetNames.isEmpty())return;

        String selectedSheetName = orderSheetNames.get(0);
        Object value = view.getModel().getValue("sheetcombo");
        // An existing non-empty combo value is kept without checking that it is in the list;
        // otherwise the first sheet is selected.
        if (!HRObjectUtils.isEmpty(value)) {
            selectedSheetName = (String) value;
        }
        model.setValue("sheetcombo", selectedSheetName);
    }

    public static String getActiveSheetName(IFormView fillTaskView) {
        // Reads the selection from the data entity and logs it at info level on every call.
        DynamicObject dy = fillTaskView.getModel().getDataEntity(true);
        LOG.info("log1 current sheet name {} ",dy.getString("sheetcombo"));
        return dy.getString("sheetcombo");
    }

    /**
     * 取得当前页签的区域数据
     *
     * @param spreadParam 表格控件参数
     */
    public static List<ReportCacheDto> getAreaDataBySheet(SpreadModelParam spreadParam) {
        SheetManager sheetManager = spreadParam.getSheetManager();
        // Without a sheet manager there is no area data, so callers get an empty list rather than
        // null.
        if (null == sheetManager) {
            return Collections.emptyList();
        }

        IFormView fillTaskView = spreadParam.getView();


        String activeSheetName = getActiveSheetName(fillTaskView);
        // The active sheet is the combo value; an empty selection yields an empty list.
        if (StringUtils.isEmpty(activeSheetName)) {
            return Collections.emptyList();
        }
        CacheObjInvoker invokerByName = sheetManager.getInvokerByName(activeSheetName);
        // Only enabled entries of the area entity are returned; callers filter them by type.
        List<ReportCacheDto> cacheDtos = invokerByName.getAllEnableByEntityId("soehrr_rpttplarea");
        return cacheDtos;
    }

    /**
     * 指定页签获取信息
     *
     * @param spreadParam
     * @param activeSheetName
     * @return
     */
    public static List<ReportCacheDto> getAreaDataBySheet(SpreadModelParam spreadParam, String activeSheetName) {
        // Same lookup for an explicitly named sheet. Quick fill uses it to scan every template,
        // not just the visible one.
        SheetManager sheetManager = spreadParam.getSheetManager();
        if (null == sheetManager) {
            return Collections.emptyList();
        }
        CacheObjInvoker invokerByName = sheetManager.getInvokerByName(activeSheetName);
        List<ReportCacheDto> cacheDtos = invokerByName.getAllEnableByEntityId("soehrr_rpttplarea");
        return cacheDtos;
    }

    public static List<String> getOrderSheetNamesByCache(IFormView formView) {
        String rpttplNumberAndNames = formView.getPageCache().getBigObject("getCollectRpttplNumberAndNames");
        // An empty or missing cache entry triggers a rebuild from the model's "solution" and
        // "exeunit" values, and the result is written back to the cache.
        if (org.apache.commons.lang.StringUtils.isEmpty(rpttplNumberAndNames)) {
            Long solutionId = (Long) formView.getModel().getValue("solution");
            // The "exeunit" value must be set when the cache is empty, because its id is read
            // without a null check.
            long exeunitId = ((DynamicObject) formView.getModel().getValue("exeunit")).getLong("id");

            List<Pair<String, String>> rpttplSheetNumberAndNames = CollectTaskService.ins().getCollectRpttplNumberAndNames(solutionId, exeunitId);
            rpttplNumberAndNames = JSONArray.toJSONString(rpttplSheetNumberAndNames.stream().map(Pair::getKey).collect(Collectors.toList()));

            formView.getPageCache().putBigObject("getCollectRpttplNumberAndNames", rpttplNumberAndNames);
        }
        // Parses the cached JSON array back into template numbers in sheet order.
        return JSONArray.parseArray(rpttplNumberAndNames).toJavaList(String.class);
    }



    /**
     * 启动快速填数任务
     *
     * @param params
     * @param fillTaskView
     * @param formPlugin
     */
    public static void dispatchFastFill(Map<String, Object> params, IFormView fillTaskView, IFormPlugin formPlugin, SpreadModelParam spreadParam) {

        // Adds the entity id, the fill task id, the serialized skip areas and the user name to the
        // job parameters. Entries the caller already put in params are kept unless they use these
        // keys.
        params.put("entityid", fillTaskView.getEntityId() );

        DynamicObject fillTask = fillTaskView.getModel().getDataEntity();
        params.put("filltask",fillTask.getLong("id"));
        // Skip areas are gathered for every template of the fill task, not only the sheet on
        // screen.
        List<String> rptTplNumbers = ReportService.ins().getRptTplNumByFillTaskId(fillTask.getLong("id"));
        Map<String, List<SpreadSelector>> areasNotQuickFill = FillTaskHelper.getAreasNotQuickFillForAllReport(spreadParam, rptTplNumbers);

        // The map from template number to selectors is gzip-serialized so it can travel as a
        // single job parameter.
        params.put("areasNotQuickFill", GzipTools.toByteSerialized(areasNotQuickFill));
        params.put("user", RequestContext.get().getUserName());

        // A realtime job with a fresh random id runs FillTaskQuickFillTask in the current request
        // language.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(fillTaskView.getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("快速填数", "FillTaskPlugin_7",
                "sihc-soehrr-formplugin", new Object[0]));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.sihc.soehrr.business.task.fastfill.FillTaskQuickFillTask");
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());


        // When the job form closes, the plugin's close callback is raised with the plugin name as
        // its key.
        CloseCallBack closeCallBack = new CloseCallBack(formPlugin, formPlugin.getPluginName());
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCloseCallBack(closeCallBack);
        // The job may be moved to the background but cannot be stopped by the user.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setClickClassName("kd.sihc.soehrr.business.task.CommonTaskClick");
        jobFormInfo.setCanStop(false);
        JobForm.dispatch(jobFormInfo, fillTaskView);
    }

    /**
     * 快速填数回调函数
     * @param spreadParam
     * @param orderSheetNumbers
     * @param fillTaskId
     * @param returnData
     */
    public static void callBackForFastFill(SpreadModelParam spreadParam, List<String> orderSheetNumbers,long fillTaskId, Object returnData) {
        // With no return data nothing changes, including the flags set below.
        if (Objects.isNull(returnData)) return;

        Map<String, Object> result = (Map<String, Object>) returnData;
        String taskInfoStr = (String)result.get("taskinfo");
        // These flags are set before the task info is checked, so they change even when the task
        // info is missing or the task failed.
        spreadParam.getView().getModel().setValue("ismaintaindetail",Boolean.TRUE);
        spreadParam.getView().getPageCache().remove("fastautofill");

        if(HRStringUtils.isEmpty(taskInfoStr)) return;

        // The task info arrives as a JSON string. Only an ended task is processed; a missing or
        // unfinished task shows the error tip.
        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        if(taskInfo != null && taskInfo.isTaskEnd()){
            String data = (String)taskInfo.getData();
            Map<String, Object> customValue = JSON.parseObject(data,Map.class);
            // Only the literal string "false" counts as failure; any other value, including a
            // missing one, takes the success path.
            String isSuccess = (String) customValue.get("success");
            if(HRStringUtils.equals("false",isSuccess)){
                spreadParam.getView().showTipNotification(fastFillError());
            }else {
                SheetManager sheetManager = spreadParam.getSheetManager();
                // Maps each template number to this fill task's report. Every ordered sheet number
                // needs an entry here, because the report is used without a null check.
                Map<String,DynamicObject> tplMapReports =  REPORT_QUERY_SERVICE.getRptTplNumberMapRep(fillTaskId);

                for (String orderSheetNumber : orderSheetNumbers) {
                    DynamicObject report = tplMapReports.get(orderSheetNumber);
                    String fillArea = report.getString("fillarea");
                    // A sheet whose report has no fill area is skipped. Otherwise the sheet's
                    // fill-or-total area takes the report's fill area as its point.
                    if(HRStringUtils.isEmpty(fillArea))continue;

                    CacheObjInvoker invoker = sheetManager.getInvokerByName(orderSheetNumber);
                    AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(invoker);

                    fillOrTotalArea.setAreaPoint(fillArea);
                }

                // The changed sheet caches are written back to the view once, after all sheets are
                // updated.
                sheetManager.setSheetCache(spreadParam.getView());
            }
        }else {
            spreadParam.getView().showTipNotification(fastFillError());
        }
    }

    /**
     * 取得不参与快速填数的填报区域,按页签分组
     */
    public static Map<String,List<SpreadSelector>> getAreasNotQuickFillForAllReport(SpreadModelParam spreadParam, final List<String> sheetNames) {
        // Empty or null names give an empty map. Every name gets a list, even an empty one, and a
        // duplicate name simply recomputes the same entry.
        Map<String,List<SpreadSelector>> sheetAreas = new HashMap<>(16);
        if( CollectionUtils.isEmpty(sheetNames)  ){
            return sheetAreas;
        }
        sheetNames.forEach(sheetName -> {
            final List<SpreadSelector> areasNotQuickFill = getAreasNotQuickFill(spreadParam, sheetName);
            sheetAreas.put(sheetName, areasNotQuickFill);
        });
        return sheetAreas;
    }

    /**
     * 取得指定页签中不参与快速填数的区域
     * <p>
     * 计算、汇总、锁定、上期取数、上年取数区域
     * </p>
     */
    public static List<SpreadSelector> getAreasNotQuickFill(SpreadModelParam spreadParam, String activeSheetName ) {
        List<SpreadSelector> areasNotQuickFill = new ArrayList<>(16);
        List<ReportCacheDto> cacheDtos = FillTaskHelper.getAreaDataBySheet(spreadParam, activeSheetName);
        // A sheet with no enabled areas contributes nothing.
        if(cacheDtos.isEmpty()){
            return areasNotQuickFill;
        }
        for (ReportCacheDto reportCacheDto : cacheDtos) {
            // Entries that are not AreaSettingDto are ignored.
            if (reportCacheDto instanceof AreaSettingDto) {
                AreaSettingEnum areaSetting = ((AreaSettingDto) reportCacheDto).getAreaSetting();
                SpreadSelector spreadSelector = ((AreaSettingDto) reportCacheDto).convert2Selector();

                // Keeps only calculated, total-summary, locked, last-period and last-year areas.
                // For example, a CAL area is added, while an ordinary input area is skipped.
                if(!AreaSettingEnum.CAL.equals(areaSetting)
                        && !AreaSettingEnum.TOTAL_SUMMARY.equals(areaSetting)
                        && !AreaSettingEnum.LOCK.equals(areaSetting)
                        && !AreaSettingEnum.LAST_GET_NUM.equals(areaSetting)
                        && !AreaSettingEnum.LYEAR_GET_NUM.equals(areaSetting)
                ){continue;}

                areasNotQuickFill.add(spreadSelector);
            }
        }
        return areasNotQuickFill;
    }

    /**
     * 关闭维护明细页面,激活父页面后关闭填报任务页面
     */
    public static void closeFillTaskPage(IFormView fillTaskView) {
        String mainTainDetailId = fillTaskView.getPageCache().get("maintaindetail");
        // Acts only when a maintain-detail view id is cached and that view still exists; otherwise
        // the fill-task page stays open.
        if (HRStringUtils.isNotEmpty(mainTainDetailId)) {
            IFormView mainTainDetailView = fillTaskView.getView(mainTainDetailId);
            if (Objects.nonNull(mainTainDetailView)) {
                mainTainDetailView.close();
                // The detail view's close is forwarded with this view's actions so it takes effect
                // on the client.
                fillTaskView.sendFormAction(mainTainDetailView);
                // Removes the cached id so a later call does nothing.
                fillTaskView.getPageCache().remove("maintaindetail");
                //父级页面
                IFormView parentView = fillTaskView.getParentView();
                if (parentView != null){
                    // The parent is activated and its action is sent before this page closes, so
                    // focus returns to the parent.
                    parentView.activate();
                    fillTaskView.sendFormAction(parentView);
                }
                //关闭自己
                fillTaskView.close();
            }
        }
    }


    /**
     * Localized tip shown both when the job reports failure and when the task info is missing or
     * unfinished.
     */
    public static String fastFillError() {
        return ResManager.loadKDString("填数进程抖动，请重新操作。",
                "FillTaskHelper_0", "sihc-soehrr-business", new Object[0]);
    }

    /**
     * 初始化填报任务通信标识
     * @param selectSheetCombo 当前页签名称
     * @param view
     */
    public static void markInitUpdateCellValue(String selectSheetCombo,IFormView view) {
        // Reading the order also refills the page cache when it is empty.
        List<String> orderSheetNames = getOrderSheetNamesByCache(view);
        orderSheetNames.indexOf(selectSheetCombo);
        // The flag is set to "1" whichever sheet is passed.
        view.getPageCache().put(INIT_FILLTASK_SHEET, "1");
    }
}
