/*
 * Static handlers for a fill-task spreadsheet form, each reading the current fill-task entity from
 * the view model in SpreadModelParam. Saving persists the entity, copies its attachments to report
 * records by matching template name, then saves dependency data; submitting also sets the submit
 * time and invokes "submit" only when the save returned a non-empty result. Step navigation reads
 * the ordered sheet names cached under "getCollectRpttplNumberAndNames", switches the active sheet
 * through both the "sheetcombo" model field and a front-end command, and toggles the previous and
 * next buttons. Import replaces imported rows with a summary's file entries, moves cached fill
 * areas, and refreshes the current sheet.
 */
package kd.sihc.soehrr.business.domain.largedetail;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.sihc.soehrr.common.internal.DataTableManager;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.enums.CusExceptionEnum;
import kd.sdk.sihc.soehrr.common.internal.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soebs.business.common.utils.AttachmentTransferUtils;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskHelper;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskLinkTableHelper;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.collecttask.SumReportHelper;
import kd.sihc.soehrr.business.domain.report.ReportQueryService;
import kd.sihc.soehrr.business.domain.report.ReportService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;
import kd.sihc.soehrr.business.queryservice.SummaryReportQueryHelper;
import kd.sihc.soehrr.common.spread.command.SetActiveSheetCommand;

import org.apache.commons.lang3.StringUtils;

public final class FillDetailRptCallBackHandler {

    private static Log LOG = LogFactory.getLog(FillDetailRptCallBackHandler.class);


    /**
     * Service and query helpers are created once per class load and shared by every static call,
     * so they must hold no per-request state.
     */
    private static final ReportQueryService reportQueryService = new ReportQueryService();

    private static final FillTaskQueryService fillTaskQueryService = new FillTaskQueryService();

    private static final LargeDetailRptService LARGE_DETAIL_RPT_SERVICE = new LargeDetailRptService();

    private static final SummaryReportQueryHelper SUMMARYREPORTQUERYHELPER = new SummaryReportQueryHelper();

    private static final RptTplQueryService RPTTPLQUERYSERVICE = new RptTplQueryService();

    /**
     * The error notification depends only on the saveOne result; the attachment transfer and
     * dependency save still run when that result is empty.
     */
    public static void saveSpreadData(SpreadModelParam spreadParam) {
        IFormView view = spreadParam.getView();
        // 获取单据数据
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        LOG.info("dataEntity id :{} ", dataEntity.getLong("id"));
        // 保存填报表填报任务数据
        Object obj = FillTaskService.ins().saveOne(dataEntity);
        //附件迁移
        DynamicObject[] rptTplByFillTask = reportQueryService.getRptTplByFillTasks(dataEntity.getLong("id"));
        for (DynamicObject rptTpl : rptTplByFillTask) {
            String tplName = rptTpl.getDynamicObject("rpttpl").getString("name");
            // The fill task's full attachment list is read again for each template, and each pass
            // keeps only the attachments whose description exactly equals that template's name;
            // attachments that match no template are not moved.
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("soehrr_filltask", dataEntity.getLong("id"), "attachmentpanelap");
            List<Map<String, Object>> singleAttachments = Lists.newArrayListWithCapacity(10);
            for (Map<String, Object> attachment : attachments) {

                if (tplName.equals(attachment.get("description"))) {

                    singleAttachments.add(attachment);

                }

            }
            // Templates with no matching attachment make no transfer call.
            if (!singleAttachments.isEmpty()) {
                AttachmentTransferUtils.attachmentTransfer("soehrr_report", rptTpl.getLong("id"), "attachmentpanelap", singleAttachments);
            }
        }


        // 保存填报表下依赖的单据
        FillTaskService.ins().saveDependencyData(spreadParam);
        // The flag is true when saveOne returned an empty result, and that case is the one that
        // shows the save error.
        boolean success = HRObjectUtils.isEmpty(obj);
        if (success) {
            view.showErrorNotification(CusExceptionEnum.SAVE_ERROR.getName());
        }
    }

    /**
     * Submit time is set before saving so that it is stored with the entity; dependency data is
     * saved whatever the save result was, while "submit" is invoked only after a non-empty save
     * result.
     */
    public static void saveAndSubmit(SpreadModelParam spreadParam) {
        IFormView view = spreadParam.getView();
        // 获取单据数据
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        // 单据提交时间取值
        dataEntity.set("submittime", new Date());
        // 保存单据
        Object obj = FillTaskService.ins().saveOne(dataEntity);
        // 保存依赖关系
        FillTaskService.ins().saveDependencyData(spreadParam);
        boolean success = HRObjectUtils.isEmpty(obj);
        if (success) {
            view.showErrorNotification(CusExceptionEnum.SAVE_ERROR.getName());
        } else {
            view.invokeOperation("submit");
        }
    }

    /**
     * 驳回原因
     */
    public static void afterGetJsonToRepulse(SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        // Opens the reject form in a new main tab and passes the fill task both serialized and by
        // id; closing it calls back to the given plugin with the key "repulsebox".
        IFormView view = spreadModelParam.getView();
        DynamicObject data = view.getModel().getDataEntity(true);
        long fillTaskId = data.getLong("id");

        DynamicObject fillTask = fillTaskQueryService.queryFillTask(data.getLong("id"));

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("soehrr_msgsend_reject");
        // The page id combines form id, fill-task id and global session id, so reopening rejection
        // for the same task in the same session gives the same page id.
        showParameter.setPageId("soehrr_msgsend_reject" + fillTaskId + RequestContext.get().getGlobalSessionId());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "repulsebox"));
        showParameter.setCustomParam("filltask", SerializationUtils.serializeToBase64(fillTask));
        showParameter.setCustomParam("id", fillTaskId);
        showParameter.setCustomParam("parameteroptype", "repulse");
        showParameter.setCustomParam("page", "repulseDetails");
        // The trace-list flag is forwarded as true whenever the current form carries any non-null
        // "fillTaskTraceList" value, whatever that value is.
        if (Objects.nonNull(view.getFormShowParameter().getCustomParam("fillTaskTraceList"))) {
            showParameter.setCustomParam("fillTaskTraceList", true);
        }
        view.showForm(showParameter);
    }


    /**
     * 下一步事件
     */
    public static void nextStep(SpreadModelParam spreadParam) {
        IFormView view = spreadParam.getView();
        String sheetName = FillTaskHelper.getActiveSheetName(view);
        // Without an active sheet the buttons and sheet stay unchanged.
        if (StringUtils.isEmpty(sheetName)) {
            return;
        }
        //获取页面缓存 采集模板信息
        String rpttplNumberAndNames = view.getPageCache().getBigObject("getCollectRpttplNumberAndNames");
        // The order of this cached list is the step order for both next and previous.
        List<String> keyNameList = JSONArray.parseArray(rpttplNumberAndNames).toJavaList(String.class);
        int currentIndex = keyNameList.indexOf(sheetName);
        // Buttons are first set for the planned move. For [A,B,C] on C, currentIndex 2 gives a
        // target of 3, which is not the last index, but the current position is, so next is
        // disabled.
        setEnableView(view, keyNameList, currentIndex, currentIndex + 1);
        // 判断下一步是否能点击
        for (int i = currentIndex; i < keyNameList.size(); i++) {
            if (sheetName.equals(keyNameList.get(i))) {
                int index = i + 1;
                // On the last sheet nothing switches; next was already disabled by the call above.
                if (index == keyNameList.size()) {
                    return;
                }
                String activeSheetName = keyNameList.get(index);
                // The combo value and the front-end command are both set so the model and the
                // displayed sheet agree.
                view.getModel().setValue("sheetcombo", activeSheetName);
                // 前端设置页签
                SetActiveSheetCommand setActiveSheetCommand = new SetActiveSheetCommand(activeSheetName);
                setActiveSheetCommand.invokeMethod(spreadParam);
                setEnableView(view, keyNameList, i, index);
            }
        }
    }

    /**
     * i is the current position and index the target. If the target is last, next is disabled and
     * previous enabled; if only the current one is last, next is disabled and previous is left as
     * it is; otherwise both are enabled. For [A,B,C], moving 0 to 1 enables both, and 1 to 2
     * disables next.
     */
    private static void setEnableView(IFormView view, List<String> keyNameList, int i, int index) {
        //	判断下一步是否能点击
        if (index == keyNameList.size() - 1) {
            view.setEnable(Boolean.FALSE, new String[]{"filltasknextstep"});
            view.setEnable(Boolean.TRUE, new String[]{"filltaskpreviousstep"});
        } else if (i == keyNameList.size() - 1) {
            view.setEnable(Boolean.FALSE, new String[]{"filltasknextstep"});
        } else {
            view.setEnable(Boolean.TRUE, new String[]{"filltasknextstep"});
            view.setEnable(Boolean.TRUE, new String[]{"filltaskpreviousstep"});
        }
    }

    /**
     * 上一步事件
     */
    public static void previousStep(SpreadModelParam spreadParam) {
        IFormView view = spreadParam.getView();
        String sheetName = FillTaskHelper.getActiveSheetName(view);
        if (StringUtils.isEmpty(sheetName)) {
            return;
        }

        //获取页面缓存 采集模板信息
        String rpttplNumberAndNames = view.getPageCache().getBigObject("getCollectRpttplNumberAndNames");
        List<String> keyNameList = JSONArray.parseArray(rpttplNumberAndNames).toJavaList(String.class);
        // 判断上一步是否能点击
        for (int i = 0; i < keyNameList.size(); i++) {
            if (sheetName.equals(keyNameList.get(i))) {
                if (i == 0) {
                    view.setEnable(Boolean.FALSE, new String[]{"filltaskpreviousstep"});
                } else {
                    // For [A,B,C] on C, the target is index 1 (B), which is neither first nor
                    // last, so both buttons are enabled.
                    int index = i - 1;
                    String activeSheetName = keyNameList.get(index);
                    view.getModel().setValue("sheetcombo", activeSheetName);
                    // 前端设置页签
                    SetActiveSheetCommand setActiveSheetCommand = new SetActiveSheetCommand(activeSheetName);
                    setActiveSheetCommand.invokeMethod(spreadParam);
                    if (index == 0) {
                        view.setEnable(Boolean.FALSE, new String[]{"filltaskpreviousstep"});
                        view.setEnable(Boolean.TRUE, new String[]{"filltasknextstep"});
                    } else if (index == keyNameList.size() - 1) {
                        view.setEnable(Boolean.TRUE, new String[]{"filltaskpreviousstep"});
                        view.setEnable(Boolean.FALSE, new String[]{"filltasknextstep"});
                    } else {
                        view.setEnable(Boolean.TRUE, new String[]{"filltaskpreviousstep"});
                        view.setEnable(Boolean.TRUE, new String[]{"filltasknextstep"});
                    }
                }
            }
        }
    }

    /**
     * 填报任务导入数据，填报
     *
     * @param spreadParam
     */
    public static void fillTaskImportData(SpreadModelParam spreadParam) {
        IFormView view = spreadParam.getView();
        DynamicObject data = view.getModel().getDataEntity(true);
        // 获取填报任务id
        long fillTaskId = data.getLong("id");
        // 获取当前sheet sheetName
        String sheetName = data.getString("sheetcombo");
        if (StringUtils.isEmpty(sheetName)) {
            LOG.info("sheetName is empty");
            return;
        }
        //获取页面缓存 采集模板信息
        String rpttplNumberAndNames = view.getPageCache().getBigObject("getCollectRpttplNumberAndNames");
        List<String> keyNameList = JSONArray.parseArray(rpttplNumberAndNames).toJavaList(String.class);
        // 获取填报任务模板数据源
        Map<String, String> queryImportDataNameByNumber = RPTTPLQUERYSERVICE.queryImportDataTypeByNumber(keyNameList);
        // Import stops when none of the cached templates has an import data type; the map's
        // contents are not used further.
        if (queryImportDataNameByNumber.isEmpty()) {
            LOG.info("queryImportDataNameByNumber is empty");
            return;
        }
        // The summary id comes from the form's custom parameter; null or 0 means there is nothing
        // to import from.
        Long sumReportsId = (Long) view.getFormShowParameter().getCustomParam("soehrr_sumreports");
        if (sumReportsId == null || sumReportsId == 0) {
            LOG.info("sumReportsId is empty");
            return;
        }
        // 获取汇总大明细
        DynamicObject sumReports = SUMMARYREPORTQUERYHELPER.querySumLargeDetailById(sumReportsId);

        if (HRObjectUtils.isEmpty(sumReports)) {
            LOG.info("sumReports is empty");
            return;
        }
        DynamicObjectCollection fileEntryEntity = sumReports.getDynamicObjectCollection("fileentryentity");
        // The page's own entity is changed and saved, so the model holds what was stored.
        DynamicObject dataObj = data;
        DynamicObjectCollection entryEntity = dataObj.getDynamicObjectCollection("entryentity");
        //移除内容类型为0的分录
        entryEntity.removeIf(entry -> "0".equals(entry.getString("contenttype")));
        //获取采集大明细数据
        for (DynamicObject entry : fileEntryEntity) {
            DynamicObject newEntry = new DynamicObject(entryEntity.getDynamicObjectType());
            //id不拷贝
            HRDynamicObjectUtils.copy(entry, newEntry, Sets.newHashSet(new String[]{"id"}));
            newEntry.set("contenttype", "0");
            entryEntity.add(newEntry);
        }
        dataObj.set("isimportdata", Boolean.TRUE);
        dataObj.set("importsumreportid", sumReportsId);
        // 修改填报任务
        FillTaskService.ins().updateFillTask(new DynamicObject[]{dataObj});
        // 获取大明细下的填充区域
        Map<String, String> fillAreaBySum = SumReportHelper.getDetailSumFillArea(sumReportsId);
        SheetManager sheetManager = spreadParam.getSheetManager();
        // Each summary sheet's fill-area address replaces the address in that sheet's cached area
        // setting; sheets with no fill or total area setting are skipped, and the sheet cache is
        // written back after each change.
        for (Map.Entry<String, String> entry : fillAreaBySum.entrySet()) {
            String activeSheetName = entry.getKey();
            String newAreaPoint = entry.getValue();
            CacheObjInvoker invokerByName = sheetManager.getInvokerByName(activeSheetName);
            //设置填报总数区域地址
            AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(invokerByName);
            if (Objects.isNull(fillOrTotalArea)) {
                continue;
            }
            fillOrTotalArea.setAreaPoint(newAreaPoint);
            sheetManager.setSheetCache(spreadParam.getView());
        }
        List<DataTableManager> dataTableManagers = sheetManager.getDataTableManagers();
        // 填报任务修改大明细填充区域 修改总计
        new ReportService().updateFillAreaWhenFillTask(dataTableManagers, Long.valueOf(fillTaskId));
        //刷新界面
        view.getPageCache().remove("callbackMethodName");
        LARGE_DETAIL_RPT_SERVICE.beforePageRefresh(view, Lists.newArrayList(new String[]{sheetName}));
        // 保存填报任务引用关系
        FillTaskLinkTableHelper.saveFillTaskQuoteLink(fillTaskId, sumReports);
        view.updateView();
    }
}
