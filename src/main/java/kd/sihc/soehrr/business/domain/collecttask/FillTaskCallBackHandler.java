/*
 * Routes spreadsheet callbacks from a fill-task form to static handlers, looked up by callback
 * name in a registry filled once when the class loads. Each handler gets the compressed spread
 * JSON sent back by the client, the SpreadModelParam that carries the view and sheet manager, and
 * the form plugin. The handlers save or submit the content after processing annotations and
 * hyperlinks, run validations and draw or clear highlight borders, open reject and result dialogs,
 * import sheets from a summary report, and push values from external services into cells. They
 * share state through page-cache keys and through the model fields trepcontent_tag and
 * reportcontent_tag. Cell checks arrive one sheet per callback, so the data is collected in the
 * page cache until every sheet has reported.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.sdk.sihc.soehrr.business.extpoint.CallBackFunction;
import kd.sdk.sihc.soehrr.business.internal.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.internal.DataTableManager;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.enums.CusExceptionEnum;
import kd.sdk.sihc.soehrr.common.internal.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.internal.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.internal.spread.Cell;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.model.RapidAccessDto;
import kd.sdk.sihc.soehrr.common.model.RptAreaConf;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.model.rpt.FTReportCellValue;
import kd.sihc.soebs.business.common.utils.AttachmentTransferUtils;
import kd.sihc.soehrr.business.application.fastautofill.FastAutoFillService;
import kd.sihc.soehrr.business.application.report.ReportApplicationService;
import kd.sihc.soehrr.business.application.report.ReportVerApplicationService;
import kd.sihc.soehrr.business.application.report.ReportVerParam;
import kd.sihc.soehrr.business.application.report.ReportVerResult;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.quickfill.AutoGetNumFormHelper;
import kd.sihc.soehrr.business.domain.report.ReportQueryService;
import kd.sihc.soehrr.business.domain.report.ReportService;
import kd.sihc.soehrr.business.domain.reversecheck.ReverseCheckService;
import kd.sihc.soehrr.business.external.SystemParamExternalService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;
import kd.sihc.soehrr.business.queryservice.SummaryReportQueryHelper;
import kd.sihc.soehrr.common.dto.BorderStyleRecordDto;
import kd.sihc.soehrr.common.dto.ReverseCheckDto;
import kd.sihc.soehrr.common.dto.UserInputRecordDto;
import kd.sihc.soehrr.common.entity.RptInfoByFillTask;
import kd.sihc.soehrr.common.enums.CallBackEnum;
import kd.sihc.soehrr.common.enums.CommentTypeEnum;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.common.spread.command.BorderHlStyleCommand;
import kd.sihc.soehrr.common.spread.command.SetActiveSheetCommand;
import kd.sihc.soehrr.common.spread.command.SpreadBatchInvoker;
import kd.sihc.soehrr.common.spread.command.SpreadCommand;
import kd.sihc.soehrr.common.spread.command.UpdataValueCommand;
import kd.sihc.soehrr.common.spread.properties.SpreadProperties;
import kd.sihc.soehrr.common.utils.SoehrrExtServiceManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 填报任务 Callback Handler
 **/
@SuppressWarnings("unchecked")
public final class FillTaskCallBackHandler {

    private static Log LOG = LogFactory.getLog(FillTaskCallBackHandler.class);

    /**
     * Page-cache key for a Base64-serialized map from sheet index to that sheet's compressed range
     * values. fillTaskCheckCell adds to it on each callback and removes it once the check has run.
     */
    public static final String CACHE_RANGE_VALUES = "cache_compress_range_values";
    /**
     * The only instance comes from the Instance holder through ins(); all handlers are static.
     */
    private FillTaskCallBackHandler(){}

    /**
     * Maps a CallBackEnum getM() string to its handler. It is written only in the static block
     * below and read by invokeMethod.
     */
    private static final Map<String, CallBackFunction<String, SpreadModelParam, IFormPlugin>> CALLBACK_SERVICE
            = new NullableConcurrentHashMap<>(16);

    /**
     * These services are built once when the class loads and shared by every handler call in the
     * process.
     */
    private final static ReportQueryService reportQueryService = new ReportQueryService();
    private static final FillTaskQueryService fillTaskQueryService = new FillTaskQueryService();
    private static final FillTaskCheckStyleService fillTaskCheckStyleService = new FillTaskCheckStyleService();
    private static final SummaryReportQueryHelper SUMMARYREPORTQUERYHELPER = new SummaryReportQueryHelper();
    private static final RptTplQueryService RPTTPLQUERYSERVICE = new RptTplQueryService();
    private static final SystemParamExternalService SYSTEMPARAM_SERVICE = new SystemParamExternalService();
    private static final CollectTaskService COLLECTTASK_SERVICE = new CollectTaskService();

    static {
        // The casts fix each method reference to the three-argument CallBackFunction shape. A
        // callback name missing from this block makes invokeMethod throw.
        CALLBACK_SERVICE.put(CallBackEnum.SAVE_FILL_TASK_SPREAD_DATA.getM(),
                (CallBackFunction<String, SpreadModelParam, IFormPlugin>)FillTaskCallBackHandler::saveSpreadData);
        CALLBACK_SERVICE.put(CallBackEnum.SAVE_And_SUBMIT_SPREAD_DATA.getM(),
                (CallBackFunction<String, SpreadModelParam, IFormPlugin>)FillTaskCallBackHandler::saveAndSubmit);
        CALLBACK_SERVICE.put(CallBackEnum.FILLTASK_AUDIT_REPORT.getM(),
                (CallBackFunction<String, SpreadModelParam, IFormPlugin>)FillTaskCallBackHandler::fillTaskReport);
        CALLBACK_SERVICE.put(CallBackEnum.AFTER_GETJSON_TOREPULSE.getM(),
                (CallBackFunction<String, SpreadModelParam, IFormPlugin>)FillTaskCallBackHandler::afterGetJsonToRepulse);
        CALLBACK_SERVICE.put(CallBackEnum.FILLTASK_IMPORT_DATA.getM(),
                (CallBackFunction<String, SpreadModelParam, IFormPlugin>)FillTaskCallBackHandler::fillTaskImportData);
        CALLBACK_SERVICE.put(CallBackEnum.FILL_CHECKRULE_BUTTON.getM(), (CallBackFunction<String, SpreadModelParam, IFormPlugin>)FillTaskCallBackHandler::fillCheckRuleButton);
        CALLBACK_SERVICE.put(CallBackEnum.LINK_CALL_BACK.getM(), (CallBackFunction<String, SpreadModelParam, IFormPlugin>)FillTaskCallBackHandler::fastFillLinkClick);
        CALLBACK_SERVICE.put(CallBackEnum.INVOKE_EXTSERVICE.getM(), (CallBackFunction<String, SpreadModelParam, IFormPlugin>)FillTaskCallBackHandler::getLastestJsonAndInvokeExt);
    }

    /**
     * 填报清单校验按钮
     */
    protected static void fillCheckRuleButton(String spreadJson,
                                              SpreadModelParam spreadModelParam,
                                              IFormPlugin plugin){
        // Validates the whole task against the JSON now on screen, refreshes error borders, then
        // shows either a success toast or the result dialog.
        LOG.info("fillCheckRuleButton start...");
        Stopwatch started = Stopwatch.createStarted();
        IFormView view = spreadModelParam.getView();
        DynamicObject fillTask = view.getModel().getDataEntity(true);
        // The live model entity gets the unsaved client JSON so that checkTask validates what the
        // user sees rather than the stored content.
        fillTask.set("trepcontent_tag",spreadJson);
        ReportVerResult reportVerResult = ReportVerApplicationService.checkTask(fillTask, spreadModelParam);
        String uncompressJson = GzipTools.uncompressJson(spreadJson);
        // OrderedField keeps the order of the sheet keys. drawButtonTipBorders takes its sheet
        // indexes from that order through getOrderSheetNames.
        JSONObject spreadJsonObject = JSON.parseObject(uncompressJson, Feature.OrderedField);
        // Borders are drawn before the message is chosen. When there are no errors, no border
        // command is issued.
        drawButtonTipBorders(reportVerResult,spreadJsonObject, fillTask.getLong("id"),spreadModelParam);
        LOG.info("fillCheckRuleButton cost {}ms", started.elapsed(TimeUnit.MILLISECONDS));
        // 如果校验没有错误信息 提示:校核通过
        if (reportVerResult.getErrors().size() == 0) {
            // An empty error list means the check passed: show the toast and skip the dialog.
            view.showSuccessNotification(ResManager.loadKDString("校核通过。",
                    "FillTaskPlugin_1", "sihc-soehrr-formplugin"));
            return;
        }

        // 有错误信息,弹窗
        FormShowParameter formShowParameter = new FormShowParameter();
        // The modal result form receives the whole ReportVerResult, serialized to Base64 under
        // checkresult.
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("soehrr_validatorresults");
        formShowParameter.setCustomParam("checkresult", SerializationUtils.serializeToBase64(reportVerResult));
        view.showForm(formShowParameter);
    }

    /**
     * 根据方法名称获取返回执行方法
     *
     * @param methodName 方法名
     * @param args       方法参数 json 串
     */
    public void invokeMethod(String methodName, String args, SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        // args is passed through unchanged as the first handler argument. For every registered
        // handler this is the compressed spread JSON, or the cell string for the link callback.
        CallBackFunction<String, SpreadModelParam, IFormPlugin> function =  CALLBACK_SERVICE.get(methodName);
        if(Objects.isNull(function)){
            // An unknown callback name stops with a business exception that carries the
            // CALLBACK_ERROR text.
            throw new KDBizException(CusExceptionEnum.CALLBACK_ERROR.getName());
        }
        function.accept(args, spreadModelParam, plugin);
    }

    /**
     * 保存表格数据
     */
    protected static void saveSpreadData(String spreadJson, SpreadModelParam spreadParam, IFormPlugin plugin){
        // The view entity supplies only the id. The object actually saved is reloaded by
        // queryFillTaskWhenCallBack, so it reflects the persisted record plus the fields set
        // below.
        IFormView view = spreadParam.getView();
        DynamicObject data = view.getModel().getDataEntity(true);
        LOG.info("view data id :{}",data.getLong("id"));
        DynamicObject dataEntity = fillTaskQueryService.queryFillTaskWhenCallBack(data.getLong("id"));
        LOG.info("dataEntity id :{}",dataEntity.getLong("id"));
        Object customParam = view.getFormShowParameter().getCustomParam("from");
        // When the form was opened with custom param from=trace, the save targets the published
        // content (reportcontent_tag, PUBLISH comment prefix). Otherwise it targets the filling
        // content (trepcontent_tag, FILLING prefix).
        boolean isTraceInfo = !Objects.isNull(customParam) && "trace".equals(customParam);
        //附注、超链接
        spreadJson = AnnotationHelper.handManualComments(spreadJson,isTraceInfo?CommentTypeEnum.PUBLISH.getPrefix().getLocaleValue():CommentTypeEnum.FILLING.getPrefix().getLocaleValue());
        // Annotations are processed first, then hyperlinks. Both rewrite the compressed JSON
        // string that is stored next.
        spreadJson = HyperLinkHelper.handHyperLink(spreadJson);
        LOG.info("handManualComments json over ");
        // The same field name is used for the reloaded entity and, further down, for the page
        // model.
        String jsonField = isTraceInfo ? "reportcontent_tag" : "trepcontent_tag";
        dataEntity.set(jsonField,spreadJson);

        //查询填报任务对应的报表模板
        DynamicObject[] rptTplByFillTask = reportQueryService.getRptTplByFillTasks(dataEntity.getLong("id"));
        // Only the first template's report classification decides whether the external extension
        // runs for the whole task.
        if(rptTplByFillTask.length > 0){
            DynamicObject reportClassify = rptTplByFillTask[0].getDynamicObject("reportclassify");
            if(SoehrrExtServiceManager.isAllowExtend(reportClassify)){
                // The result replaces spreadJson. updateContentFromExtService reads and rewrites
                // jsonField of the reloaded entity, and returns null when that field is empty.
                spreadJson = updateContentFromExtService(dataEntity, jsonField);
            }
        }
        // The page model is updated after the possible extension rewrite so the form shows the
        // same content that is saved.
        view.getModel().setValue(jsonField, spreadJson);
        // saveOne's return value is the only success signal used here. An empty result is treated
        // as a failed save further down.
        Object obj = FillTaskService.ins().saveOne(dataEntity);
        // For each template of the task, attachments on the fill task whose description equals the
        // template name are copied to the soehrr_report record that has the template row's id.
        // Templates with no matching attachment are skipped.
        for (DynamicObject rptTpl : rptTplByFillTask) {
            String tplName = rptTpl.getDynamicObject("rpttpl").getString("name");
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("soehrr_filltask", dataEntity.getLong("id"), "attachmentpanelap");
            List<Map<String, Object>> singleAttachments = Lists.newArrayListWithCapacity(10);
            // Matching is exact string equality between the template name and the attachment
            // description.
            for (Map<String, Object> attachment : attachments) {
                if(tplName.equals(attachment.get("description"))){
                    singleAttachments.add(attachment);
                }
            }
            if(!singleAttachments.isEmpty()){
                AttachmentTransferUtils.attachmentTransfer("soehrr_report", rptTpl.getLong("id"), "attachmentpanelap", singleAttachments);
            }
        }

        // Dependency data is saved whatever saveOne returned.
        FillTaskService.ins().saveDependencyData(spreadParam);
        // The flag is true when the save returned an empty object. That case shows SAVE_ERROR; the
        // other case continues to the fast-fill check.
        boolean success = HRObjectUtils.isEmpty(obj);
        if (success) {
            view.showErrorNotification(CusExceptionEnum.SAVE_ERROR.getName());
        } else {
            // Fast fill runs only after a successful save, and only when the page cache holds the
            // exact string true under fastautofill.
            String isFastFill = view.getPageCache().get("fastautofill");
            if (!HRStringUtils.equals(isFastFill,"true")){
                return;
            }
            Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
            // dispatchFastFill is given a fresh, empty parameter map.
            FillTaskHelper.dispatchFastFill(params,view,plugin,spreadParam);
        }
    }

    /**
     * 保存并提交
     */
    protected static void saveAndSubmit(String spreadJson, SpreadModelParam spreadParam, IFormPlugin plugin){
        // Same save path as saveSpreadData, except that the comment prefix depends on bill status,
        // a submit time is stamped, and validation decides whether submit proceeds.
        IFormView view = spreadParam.getView();
        DynamicObject data = view.getModel().getDataEntity(true);
        DynamicObject dataEntity = fillTaskQueryService.queryFillTaskWhenCallBack(data.getLong("id"));
        String billStatus = dataEntity.getString("billstatus");
        //附注、超链接
        spreadJson = AnnotationHelper.handManualComments(spreadJson,(HRStringUtils.equals("C",billStatus))?CommentTypeEnum.PUBLISH.getPrefix().getLocaleValue():CommentTypeEnum.FILLING.getPrefix().getLocaleValue());
        spreadJson = HyperLinkHelper.handHyperLink(spreadJson);
        // billstatus C selects the PUBLISH comment prefix and any other status selects FILLING.
        // The processed JSON always goes to trepcontent_tag.
        dataEntity.set("trepcontent_tag",spreadJson);
        // The submit time is set before saving, so it is stored even if validation later blocks
        // the submit operation.
        dataEntity.set("submittime", new Date());
        //查询填报任务对应的报表模板
        DynamicObject[] rptTplByFillTask = reportQueryService.getRptTplByFillTasks(dataEntity.getLong("id"));
        // When the extension applies, the entity's trepcontent_tag has already been rewritten by
        // updateContentFromExtService, and the page shows that result. Otherwise the page shows
        // the annotated client JSON.
        if(rptTplByFillTask.length > 0 && SoehrrExtServiceManager.isAllowExtend(rptTplByFillTask[0].getDynamicObject("reportclassify"))){
            String jsonAfter = updateContentFromExtService(dataEntity, "trepcontent_tag");
            view.getModel().setValue("trepcontent_tag",jsonAfter);
        }else{
            view.getModel().setValue("trepcontent_tag",spreadJson);
        }
        // As in saveSpreadData, an empty return value from saveOne is reported as SAVE_ERROR and
        // the confirm step is skipped.
        Object obj = FillTaskService.ins().saveOne(dataEntity);

        FillTaskService.ins().saveDependencyData(spreadParam);
        boolean success = HRObjectUtils.isEmpty(obj);
        if (success) {
            view.showErrorNotification(CusExceptionEnum.SAVE_ERROR.getName());
        }else{
           // The task is reloaded after saving, and its content is replaced by the annotated
           // client JSON before validation runs on it.
           DynamicObject newFillTask = fillTaskQueryService.queryFillTaskWhenCallBack(data.getLong("id"));
           newFillTask.set("trepcontent_tag",spreadJson);
           showConfirm(newFillTask, spreadParam, plugin);
        }
    }

    /**
     * Turns the three-way validation outcome into a UI step. isValid 1 asks the user to confirm
     * submitting despite failures. 0 shows the result dialog. Any other value runs the submit
     * operation at once.
     */
    private static void showConfirm(DynamicObject fillTask, SpreadModelParam spreaParam, IFormPlugin plugin) {
        ReportVerResult reportVerResult = ReportVerApplicationService.checkTask(fillTask, spreaParam);
        IFormView view = spreaParam.getView();
        int isValid = reportVerResult.isValid();
        // 校验结果为1时，提示用户二次确认提交
        if (isValid == 1){
            // The confirm answer returns to the plugin under the callback id
            // submit_confirm_callback, where the submit has to be continued.
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("submit_confirm_callback", plugin);
            view.showConfirm(ResManager.loadKDString("表中存在校验未通过的数据，确认继续操作？",
                    "FillTaskListPlugin_1", "sihc-soehrr-formplugin"), MessageBoxOptions.OKCancel, confirmCallBackListener);
            return;
        }
        // 校验有错误信息,弹窗
        if (isValid == 0){
            // The result dialog is the end of this path; submit is not invoked when isValid is 0.
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("soehrr_validatorresults");
            formShowParameter.setCustomParam("checkresult", SerializationUtils.serializeToBase64(reportVerResult));
            view.showForm(formShowParameter);
            return;
        }
        // 直接提交
        view.invokeOperation("submit");
    }

    /**
     * 打回开始,准备弹窗
     */
    private static void afterGetJsonToRepulse(String spreadJson, SpreadModelParam spreadModelParam, IFormPlugin plugin){
        // Prepares and opens the reject dialog in a new main tab, passing a copy of the task that
        // carries the annotated client content as published content.
        IFormView view = spreadModelParam.getView();
        DynamicObject data = view.getModel().getDataEntity(true);
        long fillTaskId = data.getLong("id");
        // queryFillTask is used here, not the callback query used by the save handlers.
        DynamicObject fillTask = fillTaskQueryService.queryFillTask(data.getLong("id"));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("soehrr_msgsend_reject");
        // The page id combines the form id, the task id and the global session id, so each task in
        // a session gets its own reject tab.
        showParameter.setPageId("soehrr_msgsend_reject" + fillTaskId + RequestContext.get().getGlobalSessionId());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //附注
        spreadJson = AnnotationHelper.handManualComments(spreadJson,CommentTypeEnum.PUBLISH.getPrefix().getLocaleValue());
        // The annotated JSON is written both to the task that is serialized into the dialog and to
        // the page model, so the two hold the same published content.
        fillTask.set("reportcontent_tag",spreadJson);
        view.getModel().setValue("reportcontent_tag",spreadJson);
        // Closing the dialog reports back to the plugin under repulsebox.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "repulsebox"));
        showParameter.setCustomParam("filltask", SerializationUtils.serializeToBase64(fillTask));
        showParameter.setCustomParam("id", fillTaskId);
        showParameter.setCustomParam("parameteroptype", "repulse");
        showParameter.setCustomParam("page", "repulseDetails");
        // The trace-list flag is forwarded only when the opening form carried it; its value is
        // always sent as true.
        if(Objects.nonNull(view.getFormShowParameter().getCustomParam("fillTaskTraceList"))){
            showParameter.setCustomParam("fillTaskTraceList",true);
        }
        view.showForm(showParameter);
    }

    /**
     * 将表格数据拆分到报表
     */
    private static void fillTaskReport(String spreadJson, SpreadModelParam spreadModelParam, IFormPlugin plugin){
        // Splits the client JSON into per-report content for the task id. Nothing is saved on the
        // form itself.
        DynamicObject fillTask = spreadModelParam.getView().getModel().getDataEntity(true);
        // The JSON passed in is the compressed string received from the client.
        ReportService.ins().splitSpreadJson2Rpt(fillTask.getLong("id"), spreadJson);
    }

    /**
     * 切换到下一个页签
     */
    public static void nextStep(SpreadModelParam spreadParam){
        // Moves the spread to the sheet after the active one and updates the next and previous
        // buttons. It returns without action when there is no active sheet name.
        IFormView view = spreadParam.getView();
        String sheetName = FillTaskHelper.getActiveSheetName(view);
        if(StringUtils.isEmpty(sheetName)){
            return;
        }
        // The ordered sheet list is a JSON string array kept in the page cache. The active sheet
        // name must appear in it exactly as stored for any move to happen.
        String rpttplNumberAndNames = view.getPageCache().getBigObject("getCollectRpttplNumberAndNames");
        List<String> keyNameList = JSONArray.parseArray(rpttplNumberAndNames).toJavaList(String.class);
        // Example: with [A,B,C] and A active, i=0 selects B, which is not last, so both buttons
        // are enabled. With B active, C is selected as the last sheet, so next is disabled and
        // previous enabled.
        for (int i = 0; i < keyNameList.size(); i++) {
            if(sheetName.equals(keyNameList.get(i))){
                // 已是最后一个页签，没有下一个
                if(i == keyNameList.size()-1){
                    // Already on the last sheet: only the next button is disabled and no switch
                    // happens.
                    view.setEnable(Boolean.FALSE,new String[]{"filltasknextstep"});
                    continue;
                }
                // The combo value and the spread's active sheet are both set, so the form field
                // and the displayed sheet stay in step.
                int index = i+1;
                String activeSheetName = keyNameList.get(index);
                view.getModel().setValue("sheetcombo",activeSheetName);
                SetActiveSheetCommand setActiveSheetCommand = new SetActiveSheetCommand(activeSheetName);
                setActiveSheetCommand.invokeMethod(spreadParam);

                // Reaching the last sheet leaves nothing further, so next is disabled and previous
                // enabled.
                if(index == keyNameList.size()-1){
                    view.setEnable(Boolean.FALSE,new String[]{"filltasknextstep"});
                    view.setEnable(Boolean.TRUE,new String[]{"filltaskpreviousstep"});
                }
                else{
                    if(i == keyNameList.size()-1){
                        view.setEnable(Boolean.FALSE,new String[]{"filltasknextstep"});
                    }else{
                        view.setEnable(Boolean.TRUE,new String[]{"filltasknextstep"});
                        view.setEnable(Boolean.TRUE,new String[]{"filltaskpreviousstep"});
                    }
                }
            }
        }
    }

    /**
     * 切换到上一个页签
     */
    public static void previousStep(SpreadModelParam spreadParam){
        // Mirror of nextStep. It moves to the sheet before the active one and updates the buttons,
        // and returns without action when no sheet is active.
        IFormView view = spreadParam.getView();
        String sheetName = FillTaskHelper.getActiveSheetName(view);
        if(StringUtils.isEmpty(sheetName)){
            return;
        }
        // Reads the same cached ordered sheet list that nextStep uses.
        String rpttplNumberAndNames = view.getPageCache().getBigObject("getCollectRpttplNumberAndNames");
        List<String> keyNameList = JSONArray.parseArray(rpttplNumberAndNames).toJavaList(String.class);
        for (int i = 0; i < keyNameList.size(); i++) {
            if(sheetName.equals(keyNameList.get(i))){

                // On the first sheet there is nowhere to go back to, so previous is disabled and
                // nothing else changes.
                if(i == 0){
                    view.setEnable(Boolean.FALSE,new String[]{"filltaskpreviousstep"});
                }
                else{
                    // Example: with [A,B,C] and C active, index 1 selects B and both buttons are
                    // enabled. With B active, index 0 selects A, so previous is disabled and next
                    // enabled.
                    int index = i-1;
                    String activeSheetName = keyNameList.get(index);
                    view.getModel().setValue("sheetcombo",activeSheetName);
                    SetActiveSheetCommand setActiveSheetCommand = new SetActiveSheetCommand(activeSheetName);
                    setActiveSheetCommand.invokeMethod(spreadParam);

                    if(index == 0){
                        view.setEnable(Boolean.FALSE,new String[]{"filltaskpreviousstep"});
                        view.setEnable(Boolean.TRUE,new String[]{"filltasknextstep"});
                    }
                    else{
                        if(index==keyNameList.size()-1){
                            view.setEnable(Boolean.TRUE,new String[]{"filltaskpreviousstep"});
                            view.setEnable(Boolean.FALSE,new String[]{"filltasknextstep"});
                        }
                        else{
                            view.setEnable(Boolean.TRUE,new String[]{"filltaskpreviousstep"});
                            view.setEnable(Boolean.TRUE,new String[]{"filltasknextstep"});
                        }
                    }
                }
            }
        }
    }

    /**
     * 填报任务校验
     */
    public static void fillTaskCheckCell(SpreadCBackParam callbackParam, SpreadModelParam spreadParam,
                                         IFormPlugin plugin) {
        // Runs cell validation once the client has sent range values for every sheet. Each call
        // delivers one sheet, and earlier ones wait in the page cache.
        String traceId = RequestContext.get().getTraceId();
        LOG.info("fillTaskCheckCell start traceId = {}", traceId);
        IFormView view = spreadParam.getView();
        // The pending check is keyed by the ReportVerParam class name. Its absence means no check
        // was requested, and the callback is ignored.
        String verCacheKey = ReportVerParam.class.getName();
        String verParamStr = (String) view.getPageCache().get(verCacheKey);
        if (HRStringUtils.isEmpty(verParamStr)) {
            return;
        }
        // The cached value is a gzip-serialized list of ReportVerParam. Only the first entry
        // supplies the sheet-name list that maps si to a sheet name.
        List<ReportVerParam> reportVerParams = (List<ReportVerParam>) GzipTools.deSerializedBytes(verParamStr);
        LinkedHashMap<String, Object> invokeParams = callbackParam.getInvokeParams();
        // si is the zero-based index of the sheet this callback carries, read with the
        // SetColumnsVisible SI key.
        int si = (Integer)invokeParams.get(SpreadProperties.SetColumnsVisible.SI.k());
        ReportVerParam reportVerParam = reportVerParams.get(0);
        String cacheRangeValues = (String) view.getPageCache().get(CACHE_RANGE_VALUES);
        List<String> allSheetNames = reportVerParam.getAllSheetNameList();

        // data holds the sheet's compressed range values. convertToSpreadJsonObject explains their
        // layout.
        String compressRangeValues = (String) invokeParams.get("data");

        Map<Integer, String> compressValueMap = null;
        // A new map is started when nothing is cached. Otherwise the cached map is extended. A
        // repeated si overwrites its entry, so it does not count twice.
        if(HRStringUtils.isEmpty(cacheRangeValues)){
            compressValueMap = Maps.newHashMapWithExpectedSize(allSheetNames.size());
            compressValueMap.put(si,compressRangeValues);
        }else{
            compressValueMap = (Map<Integer, String>) SerializationUtils.deSerializeFromBase64(cacheRangeValues);
            compressValueMap.put(si,compressRangeValues);
        }
        // 所有页签的数据未收齐前先缓存
        if(HRMapUtils.isEmpty(compressValueMap) || JSON.parseArray(view.getPageCache().get(SpreadProperties.GetRangeValues.GETRANGEVALUES.k())).size() != compressValueMap.size()){
            // Until the map has one entry per sheet that was asked for its range, it is stored back
            // and the call ends. Example: with 3 sheets asked, the callbacks for si 0 and 1 only
            // cache, and the third one proceeds.
            view.getPageCache().put(CACHE_RANGE_VALUES, SerializationUtils.serializeToBase64(compressValueMap));
            return;
        }

        Stopwatch started = Stopwatch.createStarted();
        // The task id is the page entity's primary key, which is expected to be a Long.
        Long fillTaskId = (Long) view.getModel().getDataEntity().getPkValue();
        // Validation runs on a spread-shaped JSON rebuilt from the collected ranges, not on the
        // saved content.
        JSONObject modeSpreadJsonObject = convertToSpreadJsonObject(compressValueMap, allSheetNames);
        List<ReportVerResult> reportVerResult = ReportVerApplicationService.checkCell(reportVerParams, spreadParam,
                modeSpreadJsonObject);
        LOG.info("FillTaskCallBackHandler.fillTaskCheckCell reportVerResult={},fillTaskId={}",reportVerResult,fillTaskId);
        // Borders and styles are resolved against the content stored in the model's
        // trepcontent_tag, because the collected ranges carry only values.
        String compressSpreadJson = (String) view.getModel().getDataEntity().getString("trepcontent_tag");
        String uncompressJson = GzipTools.uncompressJson(compressSpreadJson);
        JSONObject spreadJsonObject = JSON.parseObject(uncompressJson, Feature.OrderedField);
        // Errors add highlights, and passing cells with recorded borders are restored.
        drawCellTipBorders(reportVerResult, spreadJsonObject, fillTaskId, spreadParam);
        LOG.info("in cache borderRecord is {}",fillTaskCheckStyleService.getAllBorderRecordInManager(spreadParam));
        // Both cache keys are cleared, so the next check request starts a new collection.
        view.getPageCache().remove(verCacheKey);
        view.getPageCache().remove(CACHE_RANGE_VALUES);
        LOG.info("fillTaskCheckCell cost is {}ms", started.elapsed(TimeUnit.MILLISECONDS));
        LOG.info("fillTaskCheckCell doCheck traceId = {}", traceId);
    }

    /**
     * Rebuilds a minimal spread JSON, shaped sheets -> name -> data.dataTable -> row -> col ->
     * value, from each sheet's compressed range. Element 0 of the decoded array holds the cell
     * values in row-major order, followed by a last object {r,c,rc,cc} giving the start row and
     * column and the row and column counts.
     */
    private static JSONObject convertToSpreadJsonObject(Map<Integer, String> compressRangeMap,List<String> nowSheetNames){
        JSONObject modeSpreadJson = new JSONObject();
        JSONObject sheetJson = new JSONObject();
        modeSpreadJson.put("sheets", sheetJson);
        for (Map.Entry<Integer, String> entry : compressRangeMap.entrySet()) {
            Integer si = entry.getKey();
            // si indexes the caller's sheet-name list, so every collected index must fall within
            // it.
            String nowSheetName = nowSheetNames.get(si);
            String compressRangeValues = entry.getValue();
            LOG.info("FillTaskCallBackHandler convertToSpreadJsonObject lb si->{} value->{}",si,compressRangeValues);
            String uncompressJson = GzipTools.uncompressJson(compressRangeValues);
            JSONArray rangeValues = JSONArray.parseArray(uncompressJson);
            // Only element 0 of the decoded outer array is read.
            JSONArray sheets = (JSONArray)rangeValues.get(0);
            // The range descriptor is always the last element, after the rc*cc cell values.
            JSONObject range = sheets.getJSONObject(sheets.size()-1);
            Integer startRow = range.getInteger("r");
            Integer startCol = range.getInteger("c");
            Integer spanRow = range.getInteger("rc");
            Integer spanCol = range.getInteger("cc");
            JSONObject rptTplJson = new JSONObject();
            sheetJson.put(nowSheetName,rptTplJson);
            rptTplJson.put("name",nowSheetName);
            JSONObject data = new JSONObject();
            rptTplJson.put("data",data);
            JSONObject dataTable = new JSONObject();
            data.put("dataTable",dataTable);
            // Example: r=5, c=2, rc=2, cc=3 gives six values. Index 4 is row 1, col 1, which lands
            // at dataTable["6"]["3"].
            for (int row = 0; row < spanRow; row++) {
                for (int col = 0; col < spanCol; col++) {
                    int targetRow = row + startRow;
                    int targetCol = col + startCol;
                    // Row-major position inside the value list, excluding the trailing descriptor.
                    int index = spanCol * row + col;
                    Object valObj = sheets.get(index);
                    // Null cells are skipped, so rows appear in dataTable only when they hold at
                    // least one value.
                    if(Objects.nonNull(valObj)){
                        JSONObject colJson = dataTable.getJSONObject(String.valueOf(targetRow));
                        if(Objects.isNull(colJson)){
                            colJson = new JSONObject();
                            dataTable.put(String.valueOf(targetRow),colJson);
                        }
                        JSONObject valJson = new JSONObject();
                        valJson.put("value",valObj);
                        colJson.put(String.valueOf(targetCol),valJson);
                    }
                }
            }
        }
        return modeSpreadJson;
    }

    /**
     * Two passes over the cell-check results. The first records borders and draws tips for results
     * with errors. The second restores highlight on recorded cells that now pass. Every border
     * change gathered in clearList is then sent to the spread.
     */
    public static void drawCellTipBorders(List<ReportVerResult> reportVerResults, JSONObject spreadJsonObject,
                                          long fillTaskId, SpreadModelParam spreadParam) {
        List<Pair<RptAreaConf, List<List<Cell>>>> clearList = Lists.newArrayListWithCapacity(10);
        Map<String,ReportVerParam> verParamMemo = Maps.newHashMapWithExpectedSize(16);
        for (ReportVerResult reportVerResult : reportVerResults) {
            ReportVerParam reportVerParam = reportVerResult.getInputParam();
            List<String> orderSheetNames = reportVerParam.getAllSheetNameList();
            List<Map<String, String>> errors = reportVerResult.getErrors();
            if(HRCollUtil.isNotEmpty(errors)){
                // Results for a sheet already seen reuse that sheet's table and styles, so the
                // spread JSON is searched once per sheet name.
                if(verParamMemo.containsKey(reportVerParam.getSheetName())){
                    ReportVerParam sameSheetParam = verParamMemo.get(reportVerParam.getSheetName());
                    reportVerParam.setSheetTable(sameSheetParam.getSheetTable());
                    reportVerParam.setImportStylesMap(sameSheetParam.getImportStylesMap());
                }else{
                    // The left side of the pair is the sheet's data table and the right side its
                    // named styles, which are turned into a style map.
                    Pair<JSONObject, JSONArray> spreadJsonData =
                            SpreadJsonHelper.getFromJsonDataTableByName(spreadJsonObject,reportVerParam.getSheetName());
                    JSONObject sheetTable = spreadJsonData.getLeft();
                    JSONArray nameStyles = spreadJsonData.getRight();
                    Map<String, Object> importStylesMap = DataTableManager.nameStyleToStyle(nameStyles);
                    reportVerParam.setSheetTable(sheetTable);
                    reportVerParam.setImportStylesMap(importStylesMap);
                    verParamMemo.put(reportVerParam.getSheetName(),reportVerParam);
                }
                // Appends the border changes for this result to clearList, in the sheet order of
                // orderSheetNames.
                fillTaskCheckStyleService.recordBorderStyleAndDrawTip(reportVerParam, spreadParam, fillTaskId,
                        orderSheetNames, reportVerResult, clearList);
            }
        }
        // Taken after the error pass, so borders recorded just now are included in the restore
        // pass.
        List<BorderStyleRecordDto> hasBorderStyles = fillTaskCheckStyleService.getAllBorderRecordInManager(spreadParam);
        for (ReportVerResult reportVerResult : reportVerResults) {
            ReportVerParam reportVerParam = reportVerResult.getInputParam();
            String allSheetNames = reportVerParam.getAllSheetNames();
            List<String> orderSheetNames = Arrays.stream(allSheetNames.split(",")).collect(Collectors.toList());
            List<Map<String,Object>> success = reportVerResult.getSuccess();
            if(HRCollUtil.isNotEmpty(success)){
                List<Map<String, Object>> successList = reportVerResult.getSuccess();
                for (BorderStyleRecordDto hasBorderStyle : hasBorderStyles) {
                    // Every recorded border is checked against the success list. The list of
                    // records is also passed, so the service can update it while restoring.
                    fillTaskCheckStyleService.reductionHighlightCell(successList,hasBorderStyle,orderSheetNames,clearList,hasBorderStyles);
                }
            }
        }
        //清除之后 同步入内存
        spreadParam.getSheetManager().setSheetCache(spreadParam.getView());
        // The sheet manager state changed by the passes above was written to the view cache first,
        // so that state is in place before the commands below apply the border changes on the
        // client.
        LOG.info("FillTaskCallBackHandler.drawCellTipBorders clearList={}",clearList);
        for (Pair<RptAreaConf, List<List<Cell>>> rptAreaConfListPair : clearList) {
            new BorderHlStyleCommand(rptAreaConfListPair).invokeMethod(spreadParam);
        }
    }

    /**
     * Locates button-check errors in the spread and highlights them. Sheet indexes come from the
     * key order of spreadJsonObject.
     */
    public static void drawButtonTipBorders(ReportVerResult reportVerResult, JSONObject spreadJsonObject,
                                            long fillTaskId, SpreadModelParam spreadParam) {
        List<Pair<RptAreaConf, List<List<Cell>>>> clearList = Lists.newArrayListWithCapacity(10);
        List<String> orderSheetNames = SpreadJsonHelper.getOrderSheetNames(spreadJsonObject);
        List<Map<String, String>> errors = reportVerResult.getErrors();
        if(HRCollUtil.isNotEmpty(errors)){
            for (Map<String, String> error : errors) {
                // Only errors that name a sheet can be placed. The others get no border but still
                // reach the result dialog.
                if(error.containsKey(ReportVerResult.ERROR_SHEET_NUMBER)){
                    fillTaskCheckStyleService.recordBorderStyleByError(spreadParam, fillTaskId, error,clearList,orderSheetNames,spreadJsonObject);
                }
            }
        }
        LOG.info("FillTaskCallBackHandler.drawButtonTipBorders clearList={}",clearList);
        // One border command per collected area is sent to the spread.
        for (Pair<RptAreaConf, List<List<Cell>>> rptAreaConfListPair : clearList) {
            new BorderHlStyleCommand(rptAreaConfListPair).invokeMethod(spreadParam);
        }
    }

    /**
     * 填报任务导入按钮
     */
    protected static void fillTaskImportData(String spreadJson,
                                             SpreadModelParam spreadParam,
                                             IFormPlugin plugin){

        // Copies the data of importable sheets from the summary report linked to this form into
        // the task's spread JSON, after first moving each sheet's fill area to the summary's. Each
        // missing input below ends the import with only a log line.
        IFormView view = spreadParam.getView();

        // The current client JSON is required because the imported sheets are merged into it.
        if(HRStringUtils.isEmpty(spreadJson)){
            LOG.info("spreadJson is empty");
            return;
        }
        DynamicObject data = view.getModel().getDataEntity(true);
        long fillTaskId = data.getLong("id");

        String uncompressJson = GzipTools.uncompressJson(spreadJson);

        JSONObject spreadJsonObject = JSONObject.parseObject(uncompressJson);

        JSONObject sheets = (JSONObject) spreadJsonObject.get("sheets");

        String sheetName = data.getString("sheetcombo");
        if(StringUtils.isEmpty(sheetName)){
            LOG.info("sheetName is empty");
            return;
        }

        // Template numbers for the task, in sheet order, as cached by the page.
        String rpttplNumberAndNames = view.getPageCache().getBigObject("getCollectRpttplNumberAndNames");;

        List<String> keyNameList = JSONArray.parseArray(rpttplNumberAndNames).toJavaList(String.class);

        // The returned map goes from template number to import data type. Its keys are the sheets
        // that get overwritten, and an empty map means nothing can be imported.
        Map<String, String> queryImportDataNameByNumber = RPTTPLQUERYSERVICE.queryImportDataTypeByNumber(keyNameList);
        if(queryImportDataNameByNumber.isEmpty()){
            LOG.info("queryImportDataNameByNumber is empty");
            return;
        }
        List<String> needUpdateSheetNames = Lists.newArrayList(queryImportDataNameByNumber.keySet());

        // The summary report id comes from the form's custom param soehrr_sumreports. A missing
        // value or 0 ends the import.
        Long sumReportsId = (Long)view.getFormShowParameter().getCustomParam("soehrr_sumreports");

        if(sumReportsId==null || sumReportsId==0){
            LOG.info("sumReportsId is empty");
            return;
        }

        //查询导入的汇总表
        DynamicObject sumReports = SUMMARYREPORTQUERYHELPER.querySumReportsById(sumReportsId,"id,recordjson_tag,trepcontent_tag,entryentity,entryentity.filltask");

        if(HRObjectUtils.isEmpty(sumReports)){
            LOG.info("sumReports is empty");
            return;
        }


        // For each summary sheet, gives the fill area plus its collecttype and rpttype flags.
        Map<String, Map<String,String>> areaBySum = SumReportHelper.getFillAreaBySum(sumReports);
        List<String> sheetNameIsSumList = Lists.newArrayListWithCapacity(10);
        //更新sheet填报区域
        SheetManager sheetManager = spreadParam.getSheetManager();
        for (Map.Entry<String, Map<String, String>> mapEntry : areaBySum.entrySet()) {
            String activeSheetName = mapEntry.getKey();
            Map<String, String> entry = mapEntry.getValue();
            String newAreaPoint = entry.get("fillArea");
            String collectType = entry.get("collecttype");
            String rptType = entry.get("rpttype");
            CacheObjInvoker invokerByName = sheetManager.getInvokerByName(activeSheetName);

            // Sheets with no fill or total area setting are left untouched.
            AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(invokerByName);
            if(Objects.isNull(fillOrTotalArea)){
                continue;
            }
            //记录 collecttype 为 1 且 rpttype 不为 1 的 sheet，其共享公式取自汇总表
            if("1".equals(collectType) && !HRStringUtils.equals("1",rptType)){
                // For these sheets the summary's shared formulas always replace the task's own
                // further down.
                sheetNameIsSumList.add(activeSheetName);
            }
            //依据汇总表的填报区域更新当前sheet的填报区域
            fillOrTotalArea.setAreaPoint(newAreaPoint);
            // The sheet cache is written back after each area change, so the sheet manager's view
            // state matches the updated settings.
            sheetManager.setSheetCache(spreadParam.getView());
        }

        List<DataTableManager> dataTableManagers = sheetManager.getDataTableManagers();
        // The updated fill areas are persisted for the task before any data is copied.
        new ReportService().updateFillAreaWhenFillTask(dataTableManagers,fillTaskId);

        // Summary content is stored compressed and is decompressed before its sheets are read.
        String sumContent = sumReports.getString("trepcontent_tag");
        JSONObject sumSpreadJsonObject = SpreadJsonHelper.getSpreadJsonByUncompress(sumContent);
        JSONObject sumSheets = SpreadJsonHelper.getSheets(sumSpreadJsonObject);

        // Only sheets that are both importable and present in the summary are changed. The task's
        // own copy of each such sheet is expected in sheets.
        for (String updateSheetName : needUpdateSheetNames) {
            for (Map.Entry<String, Object> entry : sumSheets.entrySet()) {
                String key = entry.getKey();
                if(updateSheetName.equals(key)){
                    JSONObject value = (JSONObject)entry.getValue();
                    JSONObject oldJsonObject = sheets.getJSONObject(key);
                    // Data, validations, rows, spans and row count are always replaced by the
                    // summary's values, even when the summary's value is null.
                    oldJsonObject.put("data",value.get("data"));
                    oldJsonObject.put("validations",value.get("validations"));
                    oldJsonObject.put("rows",value.get("rows"));
                    oldJsonObject.put("spans",value.get("spans"));
                    oldJsonObject.put("rowCount",value.get("rowCount"));
                    JSONObject sharedFormulas = oldJsonObject.getJSONObject("sharedFormulas");
                    JSONObject sumReportSharedFormulas = value.getJSONObject("sharedFormulas");
                    // A task sheet without shared formulas takes the summary's, if the summary has
                    // any.
                    if(Objects.isNull(sharedFormulas) && Objects.nonNull(sumReportSharedFormulas)){
                        oldJsonObject.put("sharedFormulas",sumReportSharedFormulas);
                    }

                    // Sheets recorded above get the summary's shared formulas even when the task
                    // already has its own.
                    if(Objects.nonNull(sumReportSharedFormulas) && sheetNameIsSumList.contains(updateSheetName)){
                        oldJsonObject.put("sharedFormulas",sumReportSharedFormulas);
                    }

                    // DETAIL-type imports drop the sheet's comments.
                    if(RptTypeEnum.DETAIL.getType().equals(queryImportDataNameByNumber.get(key))){
                        oldJsonObject.remove("comments");
                    }
                }
            }
        }

        // The merged object is serialized and compressed back into trepcontent_tag.
        String newJson = GzipTools.compressJson(JSON.toJSONString(spreadJsonObject));
        view.getModel().setValue("trepcontent_tag",newJson);
        // The task is flagged as imported and records which summary report it came from.
        view.getModel().setValue("isimportdata", Boolean.TRUE);
        view.getModel().setValue("importsumreportid",sumReportsId);
        // Variable retrieval runs on the updated entity before the quote link is stored and the
        // view is refreshed.
        ReportApplicationService.dataRetrival4VariableRetrive(view.getModel().getDataEntity());
        //创建填报任务和被引用汇总表关系
        FillTaskLinkTableHelper.saveFillTaskQuoteLink(fillTaskId,sumReports);
        // Refreshes the whole view so the spread shows the imported content.
        view.updateView();
    }

    /**
     * Handles a click on a fast-fill link cell. It queries the cell's fetched value and opens the
     * reverse-check list for it. cellStr must use the row:col form that is compared against the
     * user-input records below.
     */
    private static void fastFillLinkClick(String cellStr, SpreadModelParam spreadModelParam, IFormPlugin formPlugin) {
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        IFormView fillTaskView = spreadModelParam.getView();
        DynamicObject dataEntity = fillTaskView.getModel().getDataEntity(true);
        Long fillTaskId = (Long) dataEntity.getPkValue();
        String activeSheetName = FillTaskHelper.getActiveSheetName(fillTaskView);
        CacheObjInvoker invoker = sheetManager.getInvokerByName(activeSheetName);
        // Quick-fetch settings, fill area and reverse-check setup are all read from the active
        // sheet's cached invoker.
        RapidAccessDto rapidAccess = AutoGetNumFormHelper.getRapidAccessByCache(invoker);

        AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(invoker);
        String areaPoint = fillOrTotalArea.getAreaPoint();
        // The clicked cell's row and column are read from cellStr.
        Cell cell = new Cell().setRowAndCol(cellStr);

        // The sheet's fill or total area is passed as both area arguments.
        RptInfoByFillTask rptInfoByFillTask = new RptInfoByFillTask(fillTaskId, areaPoint, areaPoint);

        // Queries only the clicked cell, passed as single-element row and column arrays.
        String value = FastAutoFillService.ins().fastFillCellQueryData(rapidAccess, rptInfoByFillTask,
                fillTaskId, new int[]{cell.getRow()}, new int[]{cell.getCol()});

        // When the system parameter disallows it, cells the user has typed over cannot be traced
        // back to detail data.
        boolean allowReverseCheck = SYSTEMPARAM_SERVICE.getAllowReverseCheck();
        if(!allowReverseCheck){
            List<UserInputRecordDto> allEnableByEntityId = spreadModelParam.getSheetManager().getInvokerByName(activeSheetName).getAllEnableByEntityId("soehrr_fillbyuserinput");
            // Each enabled soehrr_fillbyuserinput record becomes a row:col string for an exact
            // match against cellStr.
            List<String> userInputStrPoints = allEnableByEntityId.stream().map(input -> input.getRow()+":"+input.getCol()).collect(Collectors.toList());
            LOG.info("fastFillLinkClick userInputStrPoints:{}",userInputStrPoints);
            // A match shows a tip and ends the handler without opening the list.
            boolean userInputContains = userInputStrPoints.contains(cellStr);
            if(userInputContains){
                fillTaskView.showTipNotification(ResManager.loadKDString("数据已经被修改，不支持反查明细数据。",
                        "FillTaskCallBackHandler_0", "sihc-soehrr-business"));
                return;
            }
        }
        // The unit name is taken in the current locale for display in the list.
        String exeUnitName = dataEntity.getLocaleString("exeunit.name").getLocaleValue();

        Long solutionId = dataEntity.getLong("solution");
        Long exeunitId = dataEntity.getLong("exeunit.id");
        String rpttplNameWithNumber = COLLECTTASK_SERVICE.getRpttplNameWithNumber(solutionId,exeunitId,activeSheetName);

        // The list receives the queried value together with the unit and template labels.
        ReverseCheckDto reverseCheck = ReverseCheckService.ins().getReverseCheckByCache(invoker);
        ReverseCheckService.ins().showReverseCheckF7List(fillTaskView,fillTaskId,rapidAccess,reverseCheck,
                new int[]{cell.getRow()},new int[]{cell.getCol()}, exeUnitName,rpttplNameWithNumber,value);
    }

    /**
     * Asks the external service for new sheet content of the task's jsonField, replaces the whole
     * sheets object there, and writes the recompressed result back to the entity.
     * Returns that JSON, or null when the entity had no content, in which case the entity is left
     * unchanged.
     */
    private static String updateContentFromExtService(DynamicObject fillTask, String jsonField){
        //更新页面内容
        String taskReportContent = fillTask.getString(jsonField);
        if(HRStringUtils.isEmpty(taskReportContent)){
            LOG.info("ucfes fill task json is empty");
            return null;
        }
        JSONObject target = JSONObject.parseObject(GzipTools.uncompressJson(taskReportContent), Feature.OrderedField);
        JSONObject sheets = ReportApplicationService.receiveCellValueFromExtService(fillTask,target.getJSONObject("sheets"));
        // Every sheet is replaced as a unit. Keys outside sheets, such as workbook settings, are
        // kept from the stored JSON.
        target.put("sheets",sheets);
        String json = GzipTools.compressJson(target.toJSONString());
        fillTask.set(jsonField,json);
        return json;
    }

    /**
     * Pulls cell values from external services for the current client JSON and writes them into
     * the open spread in one batch, without saving the task.
     */
    protected static void getLastestJsonAndInvokeExt(String spreadJson, SpreadModelParam spreadParam, IFormPlugin plugin) {
        IFormView view = spreadParam.getView();
        DynamicObject fillTask = view.getModel().getDataEntity(true);
        // The live entity gets the client JSON, so the services see unsaved edits.
        fillTask.set("trepcontent_tag",spreadJson);
        // An empty result list means no spread command is sent.
        List<FTReportCellValue> values = ReportApplicationService.receiveCellValueFromExtService(fillTask);
        if(!values.isEmpty()){
            // The position of each report number in the ordered list becomes the sheet index used
            // by the spread command.
            List<String> sortedSheeets = getOrderSheetNumbers(view);
            Map<String, Integer> sheetIndexs = new HashMap<>(sortedSheeets.size());
            for (int index = 0; index < sortedSheeets.size(); index++) {
                sheetIndexs.put(sortedSheeets.get(index),index);
            }
            // Groups values by sheet index as {r,c,v} maps. Example: with order [T1,T2], a value
            // for T2 at row 3, col 4 goes into param[1].
            Map<Integer, List<Map<String,Object>>> param = new HashMap<>();
            for (FTReportCellValue value : values) {
                String sheetName = value.getReportNumber();
                int row = value.getRowNum();
                int col = value.getColNum();
                Object val = value.getValue();
                Map<String, Object> map = new HashMap<>();
                map.put("r",row);
                map.put("c",col);
                map.put("v",val);
                // Values whose report number matches no sheet in the list are dropped.
                if(sheetIndexs.containsKey(sheetName)){
                    Integer sheetIndex = sheetIndexs.get(sheetName);
                    if(param.containsKey(sheetIndex)){
                        param.get(sheetIndex).add(map);
                    }else{
                        List<Map<String,Object>> list = new ArrayList<>();
                        list.add(map);
                        param.put(sheetIndex,list);
                    }
                }
            }
            // All grouped values go to the client in a single batch call.
            UpdataValueCommand updataValueCommand = new UpdataValueCommand(param);
            SpreadBatchInvoker.getInstance(spreadParam, Lists.<SpreadCommand>newArrayList(updataValueCommand)).call();
        }
    }

    /**
     * Returns the task's ordered template numbers from the page cache. If the cache is empty, it
     * builds the list from the pair keys returned for the task's solution and execution unit and
     * caches it under the same key that nextStep and previousStep read.
     */
    private static List<String> getOrderSheetNumbers(IFormView view){
        String rpttplNumberAndNames = view.getPageCache().getBigObject("getCollectRpttplNumberAndNames");
        // An empty string counts as missing, just like null.
        if(org.apache.commons.lang.StringUtils.isEmpty(rpttplNumberAndNames)){
            Long solutionId = (Long)view.getModel().getValue("solution");
            long exeunitId = ((DynamicObject) view.getModel().getValue("exeunit")).getLong("id");
            List<Pair<String, String>> rpttplSheetNumberAndNames = CollectTaskService.ins().getCollectRpttplNumberAndNames(solutionId, exeunitId);
            // Only the left side (key) of each pair is kept.
            rpttplNumberAndNames = JSONArray.toJSONString(rpttplSheetNumberAndNames.stream().map(Pair::getKey).collect(Collectors.toList()));
            view.getPageCache().putBigObject("getCollectRpttplNumberAndNames",rpttplNumberAndNames);
        }
        // Parsed from the cache string again, so both paths return a new list.
        return JSONArray.parseArray(rpttplNumberAndNames).toJavaList(String.class);
    }

    /**
     * Holder class. INSTANCE is created the first time ins() touches it, and the JVM's class
     * initialization makes that creation happen once.
     */
    private static class Instance{
        private static final FillTaskCallBackHandler INSTANCE = new FillTaskCallBackHandler();
    }

    /**
     * Returns the single instance that callers use to reach invokeMethod.
     */
    public static FillTaskCallBackHandler ins(){
        return Instance.INSTANCE;
    }
}
