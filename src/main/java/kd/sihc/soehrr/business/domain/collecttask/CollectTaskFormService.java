/*
 * Backs the data-collection task forms. It fills header fields such as the publishing unit from
 * the user's primary company, the year drop-down and the end-date limits, and it builds the
 * taskfillobjs entry from report templates plus default fill units. It also reacts to property
 * changes, F7 results and batch-setting results. State passes between events through page-cache
 * keys such as isChanging, changeSource, flag, clear, changed, selectedRow and iscycrpt, which let
 * a handler skip the change event raised by its own setValue. Entry rows are capped at 100 reports
 * and picks at 1000 fill units. Before publishing, dataVerify and then fillUnitCheck cancel the
 * operation for disallowed task states or a fill-unit list made only of the publishing unit.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.fieldtip.DeleteRule;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.internal.tools.HrrQfilterUtils;
import kd.sihc.soebs.business.application.external.AuthorityExternalService;
import kd.sihc.soebs.business.application.external.SihcEmpPosOrgRelService;
import kd.sihc.soebs.business.application.external.SihcIHSPMService;
import kd.sihc.soebs.business.infrastructure.client.IEmployeeWrapperService;
import kd.sihc.soebs.business.infrastructure.client.IEmpposorgrelWrapperService;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.business.queryservice.CollectTaskQueryService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.queryservice.FillUnitPalnQueryService;
import kd.sihc.soehrr.business.queryservice.QuickFillConfigQueryService;
import kd.sihc.soehrr.business.queryservice.ReportQueryService;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.common.constants.CollectTaskConstants;
import kd.sihc.soehrr.common.utils.SoehrrCommonUtils;

/**
 * 数据采集任务表单业务服务
 */
public class CollectTaskFormService implements CollectTaskConstants {
    private static final Log LOG = LogFactory.getLog(CollectTaskFormService.class);
    /**
     * Used only to count matching report templates before the add-report list opens, so an empty
     * result shows a tip instead of an empty picker.
     */
    private static final HRBaseServiceHelper RPT_TPL_HELPER = new HRBaseServiceHelper("soehrr_rpttpl");
    /**
     * Loads full admin-org records for the ids returned by the fill-unit F7, so entry rows hold
     * whole objects rather than bare ids.
     */
    private static final HRBaseServiceHelper ADMINORG_HELPER =  HRBaseServiceHelper.create("haos_adminorghrf7");
    private static final ReportQueryService REPORT_QUERY_SERVICE = new ReportQueryService();
    /**
     * Unlike the other query services this is an instance field, so each service instance builds
     * its own. It supplies the fill-unit plans in getConfigExeUnit and the substitute-unit plans
     * in fillUnitCheck.
     */
    private final FillUnitPalnQueryService FILL_UNIT_PALAN_QUERY_SERVICE = new FillUnitPalnQueryService();
    private static final RptTplQueryService RPT_TPL_QUERY_SERVICE = new RptTplQueryService();
    private static final FillTaskQueryService FILL_TASK_QUERY_SERVICE = new FillTaskQueryService();
    /**
     * Only fillUnitCheck uses this, to load a task with all its properties when the check runs
     * from a list view that has no data model for the task.
     */
    private static final CollectTaskQueryService COLLECT_TASK_QUERY_SERVICE = ServiceFactory
        .getService(CollectTaskQueryService.class);

    /**
     * 获取主任职公司组织
     *
     * @return DynamicObject
     */
    public DynamicObject getCompanyByCurrentUserId() {
        // Walks from the current user to the employee record and then to that employee's main
        // position relations. Null comes back when either lookup finds nothing. The returned
        // object is the relation record itself, not a company, so callers read the company from
        // its fields.
        long currUserId = RequestContext.get().getCurrUserId();
        IEmployeeWrapperService employeeWrapperService = IEmployeeWrapperService.getInstance();
        DynamicObject employeeInfo = employeeWrapperService.queryEmployeeByUser(currUserId);
        if (HRObjectUtils.isEmpty(employeeInfo)) {
            return null;
        }
        DynamicObject[] empposorgrel = SihcEmpPosOrgRelService.getInstance().queryMainPosByPersons(
            Collections.singletonList(employeeInfo.getLong("id")));
        if (HRArrayUtils.isEmpty(empposorgrel)) {
            return null;
        }
        // Only the first element is returned, so if the service yields several relations, its
        // ordering decides which one wins.
        return empposorgrel[0];
    }

    /**
     * 根据主任职公司设置发布单位
     *
     * @param view
     */
    public void initBelowOrg(IFormView view) {
        // Pre-fills the publishing unit with the company of the user's on-duty primary position,
        // but only when the user may pick that company in the disunit F7. Every missing piece just
        // logs or returns and leaves the field as it is.
        DynamicObject employee = SihcIHSPMService.getEmployeeModelId();
        if (HRObjectUtils.isEmpty(employee)) {
            LOG.warn("initBelowOrg employee is null");
            return;
        }
        Long employeeId = employee.getLong("id");
        LOG.info("CollectTaskFormService.initBelowOrg employeeId: {}", employeeId);
        IEmpposorgrelWrapperService instance = IEmpposorgrelWrapperService.getInstance();
        DynamicObject empPosOrgRel = instance.queryOnDutyPrimaryEmpPosOrgRelByEmployeeId(employeeId, "company");
        LOG.info("CollectTaskFormService.initBelowOrg company_id: {}",
            empPosOrgRel != null ? empPosOrgRel.getLong("company") : "");
        String appId = view.getFormShowParameter().getCheckRightAppId();
        // Arguments in the order getUserAdminOrgsF7 takes them: user id, the form's permission app
        // id, the form id, a fixed dimension id, the field key disunit and an empty
        // extra-parameter map. getConfigExeUnit passes the same dimension id for the fillunits
        // field.
        Object[] params = new Object[] {RequestContext.get().getCurrUserId(), appId,
            view.getFormShowParameter().getFormId(), "47150e89000000ac", "disunit", new HashMap<>()};

        AuthorizedOrgResult authorizedAdminOrgs = AuthorityExternalService.getUserAdminOrgsF7(params);
        LOG.info("CollectTaskFormService.initAdminOrg  authorizedAdminOrgs -> {}", authorizedAdminOrgs);
        // The relation is logged before this check, which is why the log line guards against null
        // itself. A company id of 0 counts as no company.
        if (empPosOrgRel == null || empPosOrgRel.getLong("company") == 0 || authorizedAdminOrgs == null) {
            return;
        }
        List<Long> userAdminOrgIdList = authorizedAdminOrgs.getHasPermOrgs();
        // All-org permission wins even when the company is not in the explicit list; otherwise the
        // company id must appear among the permitted org ids. The value is written through the
        // model, so a change handler on disunit runs as for a user edit.
        if (userAdminOrgIdList.contains(empPosOrgRel.getLong("company")) || authorizedAdminOrgs.isHasAllOrgPerm()) {
            view.getModel().setValue("disunit", empPosOrgRel.getLong("company"));
        }
    }

    /**
     * 任务编辑绑定基础页面展示日期
     *
     * @param dataModel 数据对象
     */
    public void setDate(IDataModel dataModel) {
        // Both sides are formatted and parsed back with the day-only pattern, so the comparison
        // ignores time of day. A start earlier today is not before today and stays. A start
        // yesterday is replaced by the current moment, including its time. An end date before
        // today is cleared so the user must pick a new one.
        try {
            Date nowDate = DateUtils.parseDate(DateUtils.getDate(new Date()), DatePattern.YYYY_MM_DD);
            if (null != dataModel.getValue("starttime")) {
                Date startTime = DateUtils.parseDate(DateUtils.getDate((Date)dataModel.getValue("starttime")), DatePattern.YYYY_MM_DD);
                if (nowDate.after(startTime)) {
                    dataModel.setValue("starttime", new Date());
                }
            }
            if (null != dataModel.getValue("endtime")) {
                Date endTime = DateUtils.parseDate(DateUtils.getDate((Date)dataModel.getValue("endtime")), DatePattern.YYYY_MM_DD);
                if (nowDate.after(endTime)) {
                    dataModel.setValue("endtime", null);
                }
            }
        } catch (Exception msg) {
            // Every failure here, not only parse errors, is logged with its cause and rethrown as
            // a business exception carrying a localized message.
            LOG.error("Edit CollectTask BindData Parse Date Fail", msg);
            throw new KDBizException(ResManager.loadKDString("日期转换异常。", "CollectTaskFormService_date1", "sihc-soehrr-business", new Object[0]));
        }
    }

    /**
     * 页面编辑器调整结束时间的校验
     *
     * @param view view
     */
    public void endTimeHandler(IFormView view) {
        IDataModel dataModel = view.getModel();
        DateTimeEdit endTime = view.getControl("endtime");
        if (null != dataModel.getValue("starttime")) {
            try {
                // The end-time picker may not go below midnight of the start day. The first ten
                // characters of the formatted start are kept as the day and the time is replaced,
                // so a start at 15:30 still allows an end at 09:00 that same day.
                endTime.setMinDate(DateUtils.parseDate(DateUtils.getDate((Date)dataModel.getValue("starttime")).substring(0, 10) + " 00:00:00", DatePattern.YYYY_MM_DD_HH_MM_SS));
            } catch (Exception e) {
                LOG.error("endTimeHandler Parse Date Fail", e);
                throw new KDBizException(ResManager.loadKDString("日期转换异常。", "CollectTaskFormService_date1", "sihc-soehrr-business", new Object[0]));
            }
        } else {
            try {
                // With no start time the lower limit falls back to midnight today.
                endTime.setMinDate(DateUtils.parseDate(DateUtils.getDate(new Date()).substring(0, 10) + " 00:00:00", DatePattern.YYYY_MM_DD_HH_MM_SS));
            } catch (Exception e) {
                LOG.error("endTimeHandler Parse Date Fail", e);
                throw new KDBizException(ResManager.loadKDString("日期转换异常。", "CollectTaskFormService_date1", "sihc-soehrr-business", new Object[0]));
            }
        }
    }

    /**
     * 周期类报表根据字段 iscycrpt 设置页面字段可见性
     *
     * @param view 表单视图
     */
    public void setFieldVisable(IFormView view) {
        IDataModel dataModel = view.getModel();
        // This only ever hides: the two period columns are hidden when a classification is set and
        // it is not cyclic. Nothing here shows them again; fillTaskSetting does that for cyclic
        // classifications. With no classification the view is left alone.
        DynamicObject rptClass = (DynamicObject)dataModel.getValue("reportclassify");
        if (!HRObjectUtils.isEmpty(rptClass)) {
            boolean isCycrpt = rptClass.getBoolean("iscycrpt");
            if (!HRObjectUtils.isEmpty(isCycrpt) && !isCycrpt) {
                view.setVisible(false, "periodtype", "belongperiod");
            }
        }
    }

    /**
     * 设置所属年份下拉列表值
     *
     * @param view
     */
    public void setYearComboItems(IFormView view) {
        // The drop-down always offers the previous, current and next year from getBelongYear. A
        // saved year outside that window is appended so an older task still shows its value
        // instead of a blank. For a task saved with a year four years back, the list holds the
        // three window years plus that year as a fourth item.
        ComboEdit year = view.getControl("year");
        List<ComboItem> belongYears = getBelongYear();
        String value = (String)view.getModel().getValue("year");
        if (HRStringUtils.isNotEmpty(value)) {
            List<ComboItem> hasList = belongYears.stream().filter(yearCom -> yearCom.getValue().equals(value))
                .collect(Collectors.toList());
            if (hasList.size() == 0) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(value));
                comboItem.setValue(value);
                belongYears.add(comboItem);
            }
        }
        year.setComboItems(belongYears);
    }

    /**
     * 根据任务中报表分类隐藏或展示快速填报复选框元素
     *
     * @param view
     */
    public boolean setFastAutoFillVisible(IFormView view) {
        // Returns the visibility it applied, so reportClassifyChangeHandlerDealFastFill can write
        // the same boolean into the checkbox and a hidden checkbox ends up unticked. No
        // classification means hidden.
        IDataModel dataModel = view.getModel();
        DynamicObject reportclassify = (DynamicObject)dataModel.getValue("reportclassify");
        if (HRObjectUtils.isEmpty(reportclassify)) {
            view.setVisible(Boolean.FALSE, "isfastautofill");
            return false;
        }
        boolean showFastFill = isShowFastFill(reportclassify.getLong("id"));
        view.setVisible(showFastFill, "isfastautofill");
        return showFastFill;
    }

    /**
     * 根据是否有快速填报配置判断是否显示快速填报复选框
     *
     * @param reportClassifyId
     * @return
     */
    public boolean isShowFastFill(Long reportClassifyId) {
        // Shown only when a quick-fill configuration exists for the classification and its
        // issysgetdata flag is true; a missing configuration counts as false.
        DynamicObject configByReportClass =
            QuickFillConfigQueryService.getQuickFillConfigByReportClass(reportClassifyId);
        if (HRObjectUtils.isEmpty(configByReportClass)) {
            return false;
        }
        return configByReportClass.getBoolean("issysgetdata");
    }

    /**
     * 数据采集任务详情页绑定信息收集任务附件至基础页面
     *
     * @param view
     */
    public void bindParentAttachment(IFormView view, DynamicObject task) {
        // Copies the attachments stored against the task's solution on soehrr_collecttask onto
        // this record's panel. Each entry is marked visible, its lastModified Timestamp becomes
        // epoch milliseconds, and its download url is rewritten to a server path when it maps to
        // one; otherwise the original url is kept. The list is then
        // pushed to the client, bound to the panel and uploaded under the current record's primary
        // key, so the copies belong to this record.
        AttachmentPanel attachmentPanel = view.getControl("attachmentpanelap");
        // Nothing is copied when there is no task or the task has no solution property; a solution
        // id of 0 below ends the method the same way.
        if (Objects.isNull(task) || !task.containsProperty("solution")) {
            return;
        }
        Long solutionId = task.getLong("solution");
        if (solutionId == 0) {
            return;
        }
        // 获取所有附件信息
        List<Map<String, Object>> attachmentDatas =
            AttachmentServiceHelper.getAttachments("soehrr_collecttask", solutionId, "attachmentpanelap", false);
        // The current record must already have a primary key, because toString is called on it
        // without a check.
        String pkID = view.getModel().getDataEntity().getPkValue().toString();
        if (!attachmentDatas.isEmpty()) {
            for (Map<String, Object> attachmentMap : attachmentDatas) {
                attachmentMap.put("visible", "1001");
                // Each attachment map must carry lastModified as a Timestamp; the cast and getTime
                // fail on anything else, including null.
                Timestamp lastModified = (Timestamp)attachmentMap.get("lastModified");
                attachmentMap.put("lastModified", lastModified.getTime());
                String serverPath = getPathfromDownloadUrl(String.valueOf(attachmentMap.get("url")));
                if (HRStringUtils.isNotEmpty(serverPath)) {
                    attachmentMap.put("url", serverPath);
                }
            }
            ClientViewProxy cvp = (ClientViewProxy)view.getService(IClientViewProxy.class);
            cvp.setFieldProperty("attachmentpanelap", "v", attachmentDatas);
        }
        // bindData and upload are called for an empty list too.
        attachmentPanel.bindData(attachmentDatas);
        AttachmentServiceHelper.upload("soehrr_collecttask", pkID, "attachmentpanelap", attachmentDatas);
    }

    /**
     * 根据下载路径获取附件服务器的访问路径
     *
     * @param urlString 附件下载路径
     * @return 附件服务器的访问路径
     */
    public String getPathfromDownloadUrl(String urlString) {
        try {
            // The url is decoded twice: first as a whole, then the text after path= again, because
            // that parameter carries its own escaping. For example ...?path=%252Fa%252Fb becomes
            // ...?path=%2Fa%2Fb, the part after path= is %2Fa%2Fb, and the second decode yields
            // /a/b, which dealPath maps with the attach prefix. Any exception is logged with its
            // cause, and an empty string is returned.
            String url = URLDecoder.decode(urlString, "UTF-8");
            String path = StringUtils.substringAfter(url, "path=");
            path = URLDecoder.decode(path, "UTF-8");
            return FilePathUtil.dealPath(path, "attach");
        } catch (Exception exception) {
            LOG.error("CollectTaskFormService.getPathfromDownloadUrl error", exception);
        }
        return "";
    }

    /**
     * 根据填报任务带出任务配置的报表及默认填报单位
     *
     * @param taskId
     */
    public void taskConfig(Long taskId, IFormView view) {
        // Rebuilds the report entry from the reports of fill task taskId. Old rows are deleted,
        // then at most 100 rows are created and filled by setTaskFillObjsValue, and every row gets
        // the same configured default fill units. Because the entry was emptied first, the new row
        // number equals tag. The writes happen between beginInit and endInit, and the grid is
        // refreshed once at the end.
        IDataModel dataModel = view.getModel();
        DynamicObject[] reports = REPORT_QUERY_SERVICE.queryReportByFillTask(taskId);
        List<DynamicObject> cofigExeUnit = getCofigExeUnit(view);
        int tag = 0;
        dataModel.deleteEntryData("taskfillobjs");
        dataModel.beginInit();
        // Math.min caps the rows at 100, the same limit checkReportsSize applies when reports are
        // added by hand.
        for (; tag < Math.min(reports.length, 100); tag++) {
            int newEntryRow = dataModel.createNewEntryRow("taskfillobjs");
            DynamicObject report = reports[tag];
            setTaskFillObjsValue(report, tag, dataModel);
            // Default units go straight into the row's fillunits collection on the data entity
            // rather than through setValue, so no change event fires for them.
            if (cofigExeUnit.size() > 0) {
                DynamicObjectCollection dynamicObjectCollection = ((DynamicObject)dataModel.getDataEntity(true).getDynamicObjectCollection("taskfillobjs").get(newEntryRow))
                    .getDynamicObjectCollection("fillunits");
                cofigExeUnit.forEach(dynamicObject -> {
                    DynamicObject fillUnit = dynamicObjectCollection.addNew();
                    fillUnit.set("fbasedataid", dynamicObject);
                });
            }
        }
        dataModel.endInit();
        view.updateView("taskfillobjs");
    }

    /**
     * 根据已有任务带出任务配置
     *
     * @param object
     * @param view
     */
    public void taskConfigSaved(DynamicObject object, IFormView view) {
        // Copies up to 100 configured rows from an existing task into the emptied entry, including
        // each row's whole fillunits collection. Unlike taskConfig there is no beginInit/endInit
        // bracket, so each setValue goes through the model's normal change processing.
        IDataModel dataModel = view.getModel();
        DynamicObjectCollection collection = object.getDynamicObjectCollection("taskfillobjs");
        dataModel.deleteEntryData("taskfillobjs");
        for (int tag = 0; tag < Math.min(collection.size(), 100); tag++) {
            dataModel.createNewEntryRow("taskfillobjs");
            DynamicObject report = (DynamicObject)collection.get(tag);
            setTaskFillObjsValue(report, tag, dataModel);
            dataModel.setValue("fillunits", report.get("fillunits"), tag);
        }
        view.updateView("taskfillobjs");
    }

    /**
     * 数据采集任务点击填报任务下发带出数据采集任务字段值
     *
     * @param dataModel Issue界面数据对象
     * @param collectTask 数据采集任务界面数据对象
     * @param task 配置中的收集任务信息
     */
    public void setTaskIssueValue(IDataModel dataModel, DynamicObject collectTask, DynamicObject task) {
        // Pre-fills the issue form from the collect task and the configured task. The publishing
        // unit is the task's exeunit and the start time is now. The collect task's end time is
        // kept only if it is after midnight today: an end of 23:59:59 today is kept, an end
        // yesterday is cleared. The collect task must have an endtime and a desc, because both are
        // used without null checks; tasksource is set to 0.
        Date nowDate = new Date();
        dataModel.setValue("reportclassify", collectTask.get("reportclassify"));
        dataModel.setValue("disunit", task.get("exeunit"));
        dataModel.setValue("year", collectTask.get("year"));
        dataModel.setValue("name", task.get("name"));
        dataModel.setValue("starttime", nowDate);
        Date endDate = (Date)collectTask.get("endtime");
        Date nowDates = getMinDate(nowDate, "start");
        if (nowDates.before(endDate)) {
            dataModel.setValue("endtime", collectTask.get("endtime"));
        } else {
            dataModel.setValue("endtime", null);
        }
        dataModel.setValue("desc", collectTask.get("desc").toString());
        dataModel.setValue("tasksource", Integer.valueOf(0));
    }

    /**
     * 收集任务点击孵化方案,自动绑定方案值
     *
     * @param task 收集任务实体
     * @param view 收集任务界面
     * @param startDate 系统时间
     */
    public void setHatchSolutionValue(DynamicObject task, IFormView view, Date startDate) {
        // Fills a new task from the task referenced by hatchsolution; if that lookup finds
        // nothing, the form is left unchanged. Classification, publishing unit and year are copied
        // and locked, the start time is now, the end time comes from the hatch task, and the end
        // picker's minimum becomes startDate. Attachments of the parent view's hatch solution on
        // soehrr_filltask are shown in the attachment panel. The report entry is then copied
        // through taskConfigSaved.
        IDataModel dataModel = view.getModel();
        Date nowDate = new Date();
        DateTimeEdit endTime = (DateTimeEdit)view.getControl("endtime");
        Long hatchSolutionId = task.getLong("hatchsolution");
        DynamicObject hatchTask = CollectTaskQueryService.getByTaskId(hatchSolutionId);
        if (!HRObjectUtils.isEmpty(hatchTask)) {
            dataModel.setValue("org", hatchTask.get("org"));
            dataModel.setValue("reportclassify", hatchTask.get("reportclassify"));
            dataModel.setValue("disunit", hatchTask.get("disunit"));
            dataModel.setValue("year", hatchTask.get("year"));
            // 从孵化方案带出的字段不可编辑
            view.setEnable(Boolean.FALSE, "reportclassify", "disunit", "year");
            dataModel.setValue("name", hatchTask.get("name"));
            // 设置系统当前时间
            dataModel.setValue("starttime", nowDate);
            // 孵化任务带出采集任务结束时间
            dataModel.setValue("endtime", hatchTask.get("endtime"));
            endTime.setMinDate(startDate);
            dataModel.setValue("desc", hatchTask.get("desc").toString());
            dataModel.setValue("tasksource", Integer.valueOf(0));
            // 获取父界面数据，将其附件带到当前界面
            DynamicObject dataEntity = view.getParentView().getModel().getDataEntity();
            AttachmentPanel attachmentPanel = view.getControl("attachment");
            if (!Objects.isNull(dataEntity) && dataEntity.containsProperty("solution")) {
                long solutionId = dataEntity.getLong("hatchsolution");
                // A zero hatchsolution on the parent skips only the attachment copy; the entry
                // copy at the end still runs.
                if (solutionId != 0) {
                    // 获取所有附件信息
                    List<Map<String, Object>> attachmentDatas = AttachmentServiceHelper.getAttachments("soehrr_filltask", solutionId, "attachmentpanelap");
                    if (!attachmentDatas.isEmpty()) {
                        for (Map<String, Object> attachmentMap : attachmentDatas) {
                            attachmentMap.put("visible", "1001");
                        }
                        ClientViewProxy cvp = (ClientViewProxy)view.getService(IClientViewProxy.class);
                        cvp.setFieldProperty("attachment", "v", attachmentDatas);
                    }
                    attachmentPanel.bindData(attachmentDatas);
                }
            }
            // The entry collection is emptied directly on the data entity before taskConfigSaved,
            // which also deletes the entry data through the model.
            dataModel.getDataEntity(true).getDynamicObjectCollection("taskfillobjs").clear();
            taskConfigSaved(hatchTask, view);
        }
    }

    /**
     * 设置填报单位 F7 的展示参数
     *
     * @param beforeF7SelectEvent 动态表单字段 F7 选择事件
     * @param plugin 表单插件
     * @param view 表单视图
     */
    public void setFillUnitsShowParameter(BeforeF7SelectEvent beforeF7SelectEvent, IFormPlugin plugin, IFormView view) {
        // Uses soehrr_collecttask as the entity number.
        setFillUnitsShowParameter(beforeF7SelectEvent, plugin, view, "soehrr_collecttask");
    }

    /**
     * 设置填报单位 F7 的展示参数
     *
     * @param beforeF7SelectEvent 动态表单字段 F7 选择事件
     * @param plugin 表单插件
     * @param view 表单视图
     */
    public void setFillUnitsShowParameter(BeforeF7SelectEvent beforeF7SelectEvent, IFormPlugin plugin, IFormView view, String entityNumber) {
        // Sets up the fill-unit F7 just before it opens. Only current versions are listed, sorted
        // by sortcode, and the close callback carries the key fillunits. The row being edited is
        // stored under selectedRow in the page cache because the callback event does not carry it;
        // fillUnitsCloseCallBackHandler parses it back.
        ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "fillunits"));
        beforeF7SelectEvent.setCustomQFilters(Collections.singletonList(new QFilter("iscurrentversion", "=", "1")));
        formShowParameter.setCaption(ResManager.loadKDString("填报单位", "CollectTaskFormService_3", "sihc-soehrr-business", new Object[0]));
        formShowParameter.setCustomParam("hrShowFormPropKey", "fillunits");
        formShowParameter.getListFilterParameter().setOrderBy("sortcode asc");
        view.getPageCache().put("selectedRow", String.valueOf(beforeF7SelectEvent.getRow()));
    }

    /**
     * 下发任务前校验填报任务及填报单位
     *
     * @param taskId 信息数据采集任务id
     * @param view 信息数据采集任务界面，列表或表单
     * @param args 任务发布任务前置事件
     */
    public void fillTaskPublishHandle(Long taskId, IFormView view, BeforeDoOperationEventArgs args) {
        // Works out the collect task id from the selected list row or from the open form, and does
        // nothing for a missing or zero id.
        Long collectTaskId;
        if (view instanceof IListView) {
            ListSelectedRow currentSelectedRowInfo = ((IListView)view).getCurrentSelectedRowInfo();
            collectTaskId = (Long)currentSelectedRowInfo.getPrimaryKeyValue();
        } else {
            collectTaskId = view.getModel().getDataEntity(true).getLong("id");
        }
        if (Objects.isNull(collectTaskId) || 0L == collectTaskId.longValue()) {
            return;
        }
        // When a fill task already uses this collect task as its hatch solution, its id replaces
        // the passed taskId; otherwise the passed taskId is used if it is non-zero.
        DynamicObject fillTask = FILL_TASK_QUERY_SERVICE.isFillTaskExistsByHatchSolutionId(collectTaskId);
        // 如果 fillTask 和 taskId 都为空或者 0 则跳过校验
        if (Objects.nonNull(fillTask) || Objects.nonNull(taskId) && 0L != taskId.longValue()) {
            taskId = Objects.isNull(fillTask) ? taskId.longValue() : fillTask.getLong("id");
            // dataVerify runs first; once it has cancelled the operation, the fill-unit check does
            // not run, so the user sees a single message.
            boolean result = dataVerify(args, taskId, view);
            if (result) {
                return;
            }
            fillUnitCheck(args, taskId, view);
        }
    }

    /**
     * 添加报表字段F7添加报表按钮业务逻辑处理
     *
     * @param plugin plugin
     * @param view view
     */
    public void openAddReportF7(IFormPlugin plugin, IFormView view) {
        // Opens the report-template picker, with the close callback named addreport. The filter
        // keeps templates that belong to the current classification, are not already in the entry,
        // are published and enabled, and fall inside the base-data scope of the task's org. It is
        // narrowed further by report type when one is chosen. The classification must be set,
        // since its id is read without a null check.
        IDataModel dataModel = view.getModel();
        // 构造报表列表展示参数
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("soehrr_rpttpl", true);
        showListForm.setShowApproved(false);
        showListForm.setShowUsed(true);
        showListForm.setCloseCallBack(new CloseCallBack(plugin, "addreport"));
        DynamicObject reportclassify = (DynamicObject)dataModel.getValue("reportclassify");
        DynamicObjectCollection taskFillobjEntry = dataModel.getEntryEntity("taskfillobjs");
        // 已有报表分录中的报表
        List<Long> rptIds = taskFillobjEntry.stream().map(dynamicObject -> dynamicObject.getLong("rpttpl_id"))
            .collect(Collectors.toList());
        // 同报表分类、已发布、已启用且在基础资料范围内
        QFilter baseDataFilter =
            BaseDataServiceHelper.getBaseDataFilter("soehrr_rpttpl", dataModel.getDataEntity(true).getLong("org.id"));
        QFilter qFilter =
            new QFilter("reportclassify", "=", reportclassify.getLong("id")).and("id", "not in", rptIds)
                .and(HrrQfilterUtils.isPublish()).and("enable", "=", "1").and(baseDataFilter);
        // 根据页面上选择的资料类型过滤
        String reportType = (String)view.getModel().getValue("reporttype");
        if (HRStringUtils.isNotEmpty(reportType)) {
            qFilter.and("rpttype", "=", reportType);
        }
        // The same filter is queried first, so an empty result shows a tip and no picker opens.
        DynamicObject[] reportInfo = RPT_TPL_HELPER.query(qFilter.toArray());
        if (reportInfo.length < 1) {
            view.showTipNotification(
                ResManager.loadKDString("暂无可选择的报表。", "CollectTaskFormService_0", "sihc-soehrr-business"));
            return;
        }
        showListForm.getListFilterParameter().setFilter(qFilter);
        showListForm.getListFilterParameter().setOrderBy("modifytime desc");
        view.showForm(showListForm);
    }

    /**
     * 周期添加报表字段F7添加报表按钮业务逻辑处理
     *
     * @param plugin plugin
     * @param view view
     */
    public void openAddReportF7FormCyc(IFormPlugin plugin, IFormView view) {
        // Same flow as openAddReportF7, but for cyclic tasks. The extra conditions are the period
        // type chosen in cycperiodtype and, when islarge is ticked, rpttype 1 only; the reporttype
        // field plays no part here.
        IDataModel dataModel = view.getModel();
        // 构造报表列表展示参数
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("soehrr_rpttpl", true);
        showListForm.setShowApproved(false);
        showListForm.setShowUsed(true);
        showListForm.setCloseCallBack(new CloseCallBack(plugin, "addreport"));
        DynamicObject reportClassify = (DynamicObject)dataModel.getValue("reportclassify");
        DynamicObjectCollection taskFillobjEntry = dataModel.getEntryEntity("taskfillobjs");
        // 已有报表分录中的报表
        List<Long> rptIds = taskFillobjEntry.stream().map(dynamicObject -> dynamicObject.getLong("rpttpl_id"))
            .collect(Collectors.toList());
        // 同报表分类、已发布、已启用且在基础资料范围内
        QFilter baseDataFilter =
            BaseDataServiceHelper.getBaseDataFilter("soehrr_rpttpl", dataModel.getDataEntity(true).getLong("org.id"));
        QFilter qFilter = new QFilter("reportclassify", "=", reportClassify.getLong("id")).and("id", "not in", rptIds)
            .and(HrrQfilterUtils.isPublish()).and("enable", "=", "1").and(baseDataFilter);
        // 根据页面上选择的周期类型过滤
        long periodTypeId = view.getModel().getDataEntity(true).getLong("cycperiodtype.id");
        qFilter.and("periodtype", "=", periodTypeId);
        // 根据大数据量明细表是否选中拼接资料类型条件
        boolean isLarge = view.getModel().getDataEntity(true).getBoolean("islarge");
        if (isLarge) {
            qFilter.and("rpttype", "=", "1");
        }
        DynamicObject[] reportInfo = RPT_TPL_HELPER.query(qFilter.toArray());
        if (reportInfo.length < 1) {
            view.showTipNotification(
                ResManager.loadKDString("暂无可选择的报表。", "CollectTaskFormService_0", "sihc-soehrr-business"));
            return;
        }
        showListForm.getListFilterParameter().setFilter(qFilter);
        showListForm.getListFilterParameter().setOrderBy("modifytime desc");
        view.showForm(showListForm);
    }

    /**
     * 填报单位F7弹窗按钮业务逻辑处理
     *
     * @param plugin 插件
     * @param view 表单界面
     */
    public void openReportUnit(IFormPlugin plugin, IFormView view, String entityNumber) {
        // Opens a modal list of enabled admin orgs sorted by sortcode; the callback key reportUnit
        // names the result when the picker closes.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("haos_adminorghrf7", true);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "reportUnit");
        listShowParameter.setCloseCallBack(closeCallBack);
        listShowParameter.setCaption(ResManager.loadKDString("填报单位", "CollectTaskFormService_3", "sihc-soehrr-business", new Object[0]));
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", "1"));
        listShowParameter.setCustomParam("hrShowFormPropKey", "fillunits");
        listShowParameter.getListFilterParameter().setOrderBy("sortcode asc");
        listShowParameter.setShowUsed(true);
        view.showForm(listShowParameter);
    }

    /**
     * 填报单位F7弹窗按钮业务逻辑处理
     *
     * @param plugin 插件
     * @param view 表单界面
     */
    public void openReportUnit(IFormPlugin plugin, IFormView view) {
        openReportUnit(plugin, view, "soehrr_collecttask");
    }

    /**
     * 批量设置页面按钮业务逻辑处理
     *
     * @param plugin 插件
     * @param view 表单界面
     */
    public void openBatchSetting(IFormPlugin plugin, IFormView view) {
        // Opens the batch-setting dialog for the selected entry rows, with the callback named
        // batchsetting. For a cyclic classification the dialog also gets the task year and whether
        // all selected rows share one period type. Two rows with the same period type id give
        // samePeriod true plus that id, and rows with different ids give false. A classification
        // must be set, and in cyclic mode at least one row must be selected because selectRows[0]
        // is read.
        IDataModel dataModel = view.getModel();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soehrr_batchsetting");
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "batchsetting"));
        formShowParameter.setCustomParam("customHREntityNumber", "soehrr_collecttask");
        formShowParameter.setCustomParam("custom_parent_f7_prop", "fillunits");
        EntryGrid taskfillobjs = view.getControl("taskfillobjs");
        DynamicObject rptClass = (DynamicObject)dataModel.getValue("reportclassify");
        boolean isCycrpt = rptClass.getBoolean("iscycrpt");
        if (isCycrpt) {
            int[] selectRows = taskfillobjs.getSelectRows();
            List<DynamicObject> selectedRows = Lists.newArrayListWithExpectedSize(selectRows.length);
            for (int selectRow : selectRows) {
                selectedRows.add((DynamicObject)dataModel.getValue("periodtype", selectRow));
            }
            Map<Long, List<DynamicObject>> id =
                selectedRows.stream().collect(Collectors.groupingBy(dy -> dy.getLong("id")));
            if (id.size() > 1) {
                formShowParameter.setCustomParam("samePeriod", "false");
            } else {
                formShowParameter.setCustomParam("samePeriod", "true");
                DynamicObject periodType = (DynamicObject)dataModel.getValue("periodtype", selectRows[0]);
                formShowParameter.setCustomParam("periodtype", periodType.getLong("id"));
            }
            formShowParameter.setCustomParam("year", dataModel.getValue("year"));
        }
        formShowParameter.setCustomParam("iscycrpt", isCycrpt);
        view.showForm(formShowParameter);
    }

    /**
     * 将任务配置中的填报单位汇总到执行单位
     *
     * @param dataModel 填报任务模型
     */
    public Set<Long> filterFillUnit(IDataModel dataModel) {
        // Rebuilds the execution units as the union of the fill units of every entry row, one
        // exeunits row per distinct unit id. For example, rows with units {1,2} and {2,3} give ids
        // {1,2,3} and three exeunits rows; for a repeated id the first object seen is kept. The
        // ids come from a HashSet, so the order does not follow the entry order.
        DynamicObjectCollection taskSettingEntry = dataModel.getEntryEntity("taskfillobjs");
        List<DynamicObject> invokeUnits = new ArrayList<>();
        Set<Long> invokeUnitIds = new HashSet<>();
        for (DynamicObject dynamicObject : taskSettingEntry) {
            DynamicObjectCollection fillUnits = dynamicObject.getDynamicObjectCollection("fillunits");
            for (DynamicObject fillUnit : fillUnits) {
                invokeUnits.add(fillUnit);
                invokeUnitIds.add(fillUnit.getLong("fbasedataid_id"));
            }
        }
        Map<Long, DynamicObject> idInfoMap =
            invokeUnits.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("fbasedataid_id"),
                dynamicObject -> dynamicObject, (k1, k2) -> k1));
        DynamicObjectCollection exeUnits = (DynamicObjectCollection)dataModel.getValue("exeunits");
        exeUnits.clear();
        DynamicObjectCollection collection = new DynamicObjectCollection();
        invokeUnitIds.forEach(obj -> {
            DynamicObject dynamicObject = exeUnits.addNew();
            dynamicObject.set("fbasedataid", idInfoMap.get(obj).getDynamicObject("fbasedataid"));
            collection.add(dynamicObject);
        });
        // With no fill units anywhere, exeunits stays cleared and the empty id set is still
        // returned.
        if (collection.isEmpty()) {
            return invokeUnitIds;
        }
        dataModel.setValue("exeunits", collection);
        return invokeUnitIds;
    }

    /**
     * 根据发布单位和报表分类获取当前用户有权限的填报单位
     *
     * @param view 表单界面
     * @param entityNumber 本地实体
     */
    public List<DynamicObject> getConfigExeUnit(IFormView view, String entityNumber) {
        // Returns the default fill units for the current publishing unit and classification. These
        // are the exeunit of every line of every matching fill-unit plan, filtered to the orgs the
        // user may pick in the fillunits field of entityNumber. A missing publishing unit or
        // classification yields an empty list. Units that appear on several plan lines are not
        // de-duplicated.
        IDataModel dataModel = view.getModel();
        DynamicObject disunit = (DynamicObject)dataModel.getValue("disunit");
        DynamicObject reportclassify = (DynamicObject)dataModel.getValue("reportclassify");
        List<DynamicObject> list = new ArrayList<>(10);
        if (HRObjectUtils.isEmpty(disunit) || HRObjectUtils.isEmpty(reportclassify)) {
            return list;
        }
        // 获取应用标识
        String checkRightAppId = view.getFormShowParameter().getCheckRightAppId();
        // 指定实体号 获取用户有权限的指定维度下的数据id
        DimValueResult result = (DimValueResult)HRMServiceHelper.invokeBizService("hrmp", "hrcs",
                "IHRCSBizDataPermissionService", "getEntityDimValue",
                new Object[] {RequestContext.get().getCurrUserId(), checkRightAppId, entityNumber,
                        "47150e89000000ac", "fillunits"});
        Set<String> hasPermOrgs = result.getDimValueIds();
        // 将id换成数值型列表
        List<Long> userAdminOrgIdList = hasPermOrgs.stream().map(Long::parseLong).collect(Collectors.toList());
        DynamicObject[] dynamicObjects =
                FILL_UNIT_PALAN_QUERY_SERVICE.queryFillUnitPlanByRptcls(disunit.getLong("id"), reportclassify.getLong("id"));
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            List<DynamicObject> collect = Arrays.stream(dynamicObjects).flatMap(dynamicObject -> dynamicObject.getDynamicObjectCollection("entryentity").stream())
                    .map(dynamicObject -> dynamicObject.getDynamicObject("exeunit"))
                    .collect(Collectors.toList());
            // An empty permission result means no filtering at all, not no access: every planned
            // unit is returned.
            if (!userAdminOrgIdList.isEmpty()) {
                List<DynamicObject> exeUnitList = collect.stream()
                        .filter(dynamicObject -> userAdminOrgIdList.contains(dynamicObject.getLong("id")))
                        .collect(Collectors.toList());
                list.addAll(exeUnitList);
            } else {
                list.addAll(collect);
            }
        }
        return list;
    }


    /**
     * 获取配置的填报单位
     *
     * @param view 表单界面
     */
    public List<DynamicObject> getCofigExeUnit(IFormView view) {
        // Uses soehrr_collecttask as the entity for the permission lookup.
        return getConfigExeUnit(view, "soehrr_collecttask");
    }

    /**
     * 汇报单位设置关闭回调事件业务逻辑处理
     *
     * @param closedCallBackEvent closedCallBackEvent
     * @param view view
     */
    public void batchReportUnitSettingHandler(ClosedCallBackEvent closedCallBackEvent, IFormView view) {
        // 获取汇报单位回调返回值
        ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        // Replaces the fill units of every selected entry row with the picked orgs, after trimming
        // the pick to 1000. An empty pick leaves the rows as they are. Each unit row gets the
        // picked primary key in both its id and its object field.
        if (null == returnData) {
            return;
        }
        checkFillUnitsSize(view, returnData);
        EntryGrid taskFillObjs = view.getControl("taskfillobjs");
        int[] selectRows = taskFillObjs.getSelectRows();
        for (int selectRow : selectRows) {
            // 回调数据赋默认值给分录
            if (!returnData.isEmpty()) {
                DynamicObjectCollection fillUnits =
                    (DynamicObjectCollection)view.getModel().getValue("fillunits", selectRow);
                fillUnits.clear();
                for (ListSelectedRow selectedRow : returnData) {
                    DynamicObject unit = fillUnits.addNew();
                    unit.set("fbasedataid_id", selectedRow.getPrimaryKeyValue());
                    unit.set("fbasedataid", selectedRow.getPrimaryKeyValue());
                }
            }
        }
        view.updateView("taskfillobjs");
    }

    /**
     * 填报任务设置回调事件业务逻辑处理
     *
     * @param closedCallBackEvent closedCallBackEvent
     * @param view view
     */
    public void batchTaskSettingCallBackHandler(ClosedCallBackEvent closedCallBackEvent, IFormView view) {
        // Applies the batch-setting result to every selected row. Fill units come from fillorg
        // when it is non-empty, then the belong period is set, then the data start and end times
        // are moved into the fill year. After the loop the grid is refreshed, execution units are
        // recomputed and, for cyclic tasks, year rows get their belong period locked. fillorg must
        // be present in the result, since its size is read directly.
        IDataModel dataModel = view.getModel();
        Map<String, Object> data = (Map<String, Object>)closedCallBackEvent.getReturnData();
        if (null == data) {
            return;
        }
        Object dateStartTime = data.get("datastarttime");
        Object dateEndTime = data.get("dataendtime");
        Object belongPeriod = data.get("belongperiod");
        EntryGrid taskfillobjs = view.getControl("taskfillobjs");
        int[] selectRows = taskfillobjs.getSelectRows();
        DynamicObject rptClass = (DynamicObject)dataModel.getValue("reportclassify");
        boolean isCycrpt = rptClass.getBoolean("iscycrpt");
        // With either date missing, changeSource marks the belongperiod writes below as coming
        // from batch setting. belongPeriodChangeHandler then skips them instead of overwriting the
        // data times from the period; the mark is removed when handled and again after the loop.
        if (HRObjectUtils.isEmpty(dateStartTime) || HRObjectUtils.isEmpty(dateEndTime)) {
            view.getPageCache().put("changeSource", "batchsetting");
        }
        for (int selectRow : selectRows) {
            // 回调数据赋默认值给分录（汇报单位）
            if (((DynamicObjectCollection)data.get("fillorg")).size() > 0) {
                DynamicObjectCollection fillOrgList = (DynamicObjectCollection)data.get("fillorg");
                DynamicObjectCollection fillUnits = (DynamicObjectCollection)dataModel.getValue("fillunits", selectRow);
                fillUnits.clear();
                for (DynamicObject org : fillOrgList) {
                    DynamicObject unit = fillUnits.addNew();
                    unit.set("fbasedataid_id", org.getLong("fbasedataid_id"));
                    unit.set("fbasedataid", org.getDynamicObject("fbasedataid"));
                }
            }
            // 回调数据赋默认值给分录（所属期间）
            if (null != belongPeriod) {
                dataModel.setValue("belongperiod", ((DynamicObject)belongPeriod).getLong("id"), selectRow);
            }
            // 按填报年份设置数据开始、结束时间并修正时分秒
            setBatchTaskSettingDate(dateStartTime, "datastarttime", selectRow, view);
            setBatchTaskSettingDate(dateEndTime, "dataendtime", selectRow, view);
            modifyTime("datastarttime", selectRow, view);
            modifyTime("dataendtime", selectRow, view);
            // 开始日期和结束日期的判断
            checkTime(selectRow, view);
        }
        view.updateView("taskfillobjs");
        // 汇总填报单位到执行单位
        filterFillUnit(dataModel);
        if (isCycrpt) {
            disableBelongPeriod(view);
        }
        view.getPageCache().remove("changeSource");
    }

    /**
     * 汇报单位F7回调事件业务逻辑处理
     *
     * @param closedCallBackEvent closedCallBackEvent
     * @param view view
     */
    public void fillUnitsCloseCallBackHandler(ClosedCallBackEvent closedCallBackEvent, IFormView view) {
        // Writes the fill-unit F7 result into the row stored under selectedRow, so
        // setFillUnitsShowParameter must have run first. The pick is trimmed to 1000, and the orgs
        // are reloaded as full records and put back in the user's selection order; ids the reload
        // does not find are dropped. The row's units are replaced, and for every entity except
        // soehrr_cyccollecttask the execution units are recomputed from all rows.
        IDataModel dataModel = view.getModel();
        ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        if (null == returnData) {
            return;
        }
        // 读取打开 F7 时缓存的分录行号
        int selectedRow = Integer.parseInt((String)view.getPageCache().get("selectedRow"));
        checkFillUnitsSize(view, returnData);
        // 获取汇报单位行
        List<Long> orgIds = returnData.stream().map(obj -> (Long)obj.getPrimaryKeyValue()).collect(Collectors.toList());
        DynamicObject[] orgs = ADMINORG_HELPER.loadDynamicObjectArray(new QFilter("id", "in", orgIds).toArray());
        List<DynamicObject> sortedOrgList = new ArrayList<>();
        for (ListSelectedRow returnDatum : returnData) {
            for (DynamicObject org : orgs) {
                if (((Long)returnDatum.getPrimaryKeyValue()).longValue() == org.getLong("id")) {
                    // 按选择顺序排列
                    sortedOrgList.add(org);
                }
            }
        }
        DynamicObjectCollection fill =
            (DynamicObjectCollection)((DynamicObject)dataModel.getDataEntity(true).getDynamicObjectCollection("taskfillobjs").get(selectedRow)).get("fillunits");
        // 慢,但有序
        fill.clear();
        for (DynamicObject obj : sortedOrgList) {
            DynamicObject dynamicObject = fill.addNew();
            dynamicObject.set("fbasedataid", obj);
        }
        view.updateView("taskfillobjs");
        if (!HRStringUtils.equals(view.getEntityId(), "soehrr_cyccollecttask")) {
            filterFillUnit(dataModel);
        }

    }

    /**
     * 添加报表关闭回调事件业务逻辑处理
     *
     * @param closedCallBackEvent
     * @param view
     */
    public void addReportCloseCallBackHandler(ClosedCallBackEvent closedCallBackEvent, IFormView view) {
        // Adds the picked templates as new entry rows after trimming the pick so the entry holds
        // at most 100 rows. Templates are loaded once and mapped by id, keeping the first on a
        // duplicate id. Cyclic classifications take each template's own period type; others use
        // the fixed year values. A classification must be set.
        IDataModel dataModel = view.getModel();
        ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        DynamicObjectCollection taskFillObjEntry = dataModel.getEntryEntity("taskfillobjs");
        if (null == returnData) {
            return;
        }
        checkReportsSize(taskFillObjEntry, returnData, view);
        List<Long> tplIds = returnData.stream().map(data -> (Long)data.getPrimaryKeyValue()).collect(Collectors.toList());
        DynamicObject[] rptTpl = RPT_TPL_QUERY_SERVICE.queryRptTpl(tplIds);
        DynamicObject rptClass = (DynamicObject)dataModel.getValue("reportclassify");
        boolean isCycrpt = rptClass.getBoolean("iscycrpt");
        Map<Long, DynamicObject> rptPeriodTypeMap =
            Arrays.stream(rptTpl)
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), dynamicObject -> dynamicObject,
                    (k1, k2) -> k1));
        if (isCycrpt) {
            cycrptReportHandler(rptTpl, taskFillObjEntry, returnData, rptPeriodTypeMap, view);
        } else {
            unCycrptReportHandler(taskFillObjEntry, returnData, rptPeriodTypeMap, dataModel);
        }
    }

    /**
     * 不定期报表业务逻辑处理
     *
     * @param taskFillObjEntry
     * @param returnData
     * @param map
     * @param dataModel
     */
    private void unCycrptReportHandler(DynamicObjectCollection taskFillObjEntry, ListSelectedRowCollection returnData,
        Map<Long, DynamicObject> map, IDataModel dataModel) {
        // New rows are appended after the existing ones, so the pick at position tag lands in row
        // tag + size: with 3 existing rows, the first pick goes to row 3. repentryid points to the
        // template's newest version entry.
        int size = taskFillObjEntry.size();
        for (int tag = 0; tag < returnData.size(); tag++) {
            ListSelectedRow listSelectedRow = returnData.get(tag);
            Long primaryKeyValue = (Long)listSelectedRow.getPrimaryKeyValue();
            dataModel.createNewEntryRow("taskfillobjs");
            dataModel.setValue("rpttpl", primaryKeyValue, tag + size);
            // 不定期报表的周期类型和所属期间固定为年
            dataModel.setValue("periodtype", RPT_YEAR_ID, tag + size);
            dataModel.setValue("belongperiod", BELONG_PERIOD_YEAR_ID, tag + size);
            DynamicObject rt = map.get(primaryKeyValue);
            DynamicObject newVersionEntry = RptTplService.getInstance().getNewVersionEntry(rt);
            dataModel.setValue("repentryid", newVersionEntry.getLong("id"), tag + size);
        }
    }

    /**
     * 周期类报表业务逻辑处理
     *
     * @param rptTpl
     * @param taskFillObjEntry
     * @param returnData
     * @param rptPeriodTypeMap
     * @param view
     */
    private void cycrptReportHandler(DynamicObject[] rptTpl, DynamicObjectCollection taskFillObjEntry,
        ListSelectedRowCollection returnData, Map<Long, DynamicObject> rptPeriodTypeMap, IFormView view) {
        // All year-type rows share one belong period, looked up from the period type of the first
        // year template; if no year template was picked, the id stays 0. Rows are appended after
        // the existing ones, as in unCycrptReportHandler.
        IDataModel dataModel = view.getModel();
        long belongPeriodId = 0L;
        List<DynamicObject> yearRpt = Arrays.stream(rptTpl)
            .filter(
                dynamicObject -> RPT_YEAR_ID.equals(dynamicObject.getDynamicObject("periodtype").getLong("id")))
            .collect(Collectors.toList());
        if (!yearRpt.isEmpty()) {
            DynamicObject belongPeriod = RPT_TPL_QUERY_SERVICE.queryBelongPeriod(yearRpt.get(0).getLong(
                "periodtype_id"));
            belongPeriodId = belongPeriod.getLong("id");
        }
        int size = taskFillObjEntry.size();
        for (int tag = 0; tag < returnData.size(); tag++) {
            int index = tag + size;
            ListSelectedRow listSelectedRow = returnData.get(tag);
            Long primaryKeyValue = (Long)listSelectedRow.getPrimaryKeyValue();
            dataModel.createNewEntryRow("taskfillobjs");
            DynamicObject rpt = rptPeriodTypeMap.get(primaryKeyValue);
            DynamicObject newVersionEntry = RptTplService.getInstance().getNewVersionEntry(rpt);
            dataModel.setValue("repentryid", newVersionEntry.getLong("id"), index);
            dataModel.setValue("rpttpl", primaryKeyValue, index);
            long periodTypeId = rpt.getLong("periodtype_id");
            dataModel.setValue("periodtype", periodTypeId, index);
            if (RPT_YEAR_ID.equals(periodTypeId)) {
                // 周期类型为年时,设置所属期间并把数据时间定为填报年份当年的 00:00:00 ~ 23:59:59
                dataModel.setValue("belongperiod", belongPeriodId, index);
                setInitTimeValue(index, dataModel);
            } else {
                // 不是年时,数据开始时间、数据结束时间及所属期间置为空
                dataModel.setValue("belongperiod", "", index);
                dataModel.setValue("datastarttime", "", index);
                dataModel.setValue("dataendtime", "", index);
            }
        }
        // 周期类型为年时禁用所属期间字段
        disableBelongPeriod(view);
    }

    /**
     * 报表数量性能控制
     *
     * @param taskFillObjEntry
     * @param returnData
     * @param view
     */
    private void checkReportsSize(DynamicObjectCollection taskFillObjEntry, ListSelectedRowCollection returnData,
        IFormView view) {
        // Trims the pick from its end so that the entry plus the pick is at most 100 rows, and
        // tells the user. For example, 95 existing rows and 10 picked give 105, so the last 5
        // picks are removed and the first 5 kept. The collection is changed in place, so the
        // caller sees the trimmed pick.
        int entrySize = taskFillObjEntry.size();
        int total = returnData.size() + entrySize;
        if (total > 100) {
            ListSelectedRowCollection needRemoveList = new ListSelectedRowCollection();
            int needRemoveTotal = total - 100;
            for (int i = returnData.size() - needRemoveTotal; i < returnData.size(); i++) {
                needRemoveList.add(returnData.get(i));
            }
            returnData.removeAll(needRemoveList);
            view.showTipNotification(
                ResManager.loadKDString("最多可选择100条数据。", "CollectTaskFormService_4", "sihc-soehrr-business"));
        }
    }

    /**
     * 填报单位数量性能控制
     *
     * @param view
     * @param returnData
     */
    public void checkFillUnitsSize(IFormView view, ListSelectedRowCollection returnData) {
        // Keeps the first 1000 picks in place: with 1200 picked, the picks at positions 1000 to
        // 1199 are removed and a tip is shown.
        int total = returnData.size();
        if (total > 1000) {
            ListSelectedRowCollection needRemoveList = new ListSelectedRowCollection();
            int needRemoveTotal = total - 1000;
            for (int i = returnData.size() - needRemoveTotal; i < returnData.size(); i++) {
                needRemoveList.add(returnData.get(i));
            }
            returnData.removeAll(needRemoveList);
            view.showTipNotification(
                ResManager.loadKDString("最多可选择1000条数据。", "CollectTaskFormService_2", "sihc-soehrr-business"));
        }
    }

    /**
     * 设置批量设置的数据时间值业务逻辑处理
     *
     * @param dataTime
     * @param dateField
     * @param selectRow
     * @param view
     */
    private void setBatchTaskSettingDate(Object dataTime, String dateField, int selectRow, IFormView view) {
        // Moves a batch-set date into the fill year. Everything after the first four characters of
        // the formatted date is kept and the fill year is put in front, then a February 28 or 29
        // is corrected for that year. A null date leaves the row unchanged. isChanging is put
        // before the write and removed after it, so a modifyTime or checkTime that runs during the
        // write returns at once without reworking the value.
        IDataModel dataModel = view.getModel();
        if (null == dataTime) {
            return;
        }
        view.getPageCache().put("isChanging", "true");
        String strTime = DateUtils.getDate((Date)dataTime);
        String newDate = getFillYear(dataModel) + strTime.substring(4);
        newDate = checkLeapMonth(newDate, view.getModel());
        dataModel.setValue(dateField, newDate, selectRow);
        view.getPageCache().remove("isChanging");
    }

    /**
     * 获取填报年份
     *
     * @param dataModel
     * @return
     */
    public String getFillYear(IDataModel dataModel) {
        // The task's year field, or the current calendar year when that field is empty.
        if (null == dataModel.getValue("year")) {
            return new SimpleDateFormat("yyyy").format(new Date());
        }
        return String.valueOf(dataModel.getValue("year"));
    }

    /**
     * 获取时间
     *
     * @param date
     * @return
     */
    public Date getMinDate(Date date, String type) {
        // The same day as date at 00:00:00 for type start; any other type gives 23:59:59. The
        // result is null if parsing fails.
        String dateString = new SimpleDateFormat(DatePattern.YYYY_MM_DD.getValue()).format(date);
        if (HRStringUtils.equals(type, "start")) {
            return getParseDate(dateString + " 00:00:00", DatePattern.YYYY_MM_DD_HH_MM_SS);
        } else {
            return getParseDate(dateString + " 23:59:59", DatePattern.YYYY_MM_DD_HH_MM_SS);
        }
    }

    /**
     * 保持填报年份不变，修改开始时间或者结束时间。
     *
     * @param key
     * @param index
     * @param view
     */
    public void modifyTime(String key, int index, IFormView view) {
        // Forces the fill year and a fixed time of day onto one data time, then checks start
        // against end for that row. A pending isChanging mark is consumed and nothing else
        // happens; this is how writes made by this class skip the rework. Empty values stay empty.
        IDataModel dataModel = view.getModel();
        String fillYear = getFillYear(dataModel);
        if (!HRObjectUtils.isEmpty(view.getPageCache().get("isChanging"))) {
            view.getPageCache().remove("isChanging");
            return;
        }
        Date date = null;
        // 原单据为空,则不做修改
        if (HRObjectUtils.isEmpty(dataModel.getValue(key, index))) {
            return;
        }
        Date dateValue = (Date)dataModel.getValue(key, index);
        // For example, a start at 14:20 on some day of another year becomes the same month and day
        // in the fill year at 00:00:00. Only the two data-time keys are handled; for any other key
        // date stays null and null is written.
        if ("datastarttime".equals(key)) {
            // 修改数据开始时间时月日不变,时分秒改为00:00:00
            date = dateParse(fillYear, dateValue, " 00:00:00");
        } else if ("dataendtime".equals(key)) {
            // 修改数据结束时间时月日不变,时分秒改为23:59:59
            date = dateParse(fillYear, dateValue, " 23:59:59");
        }
        dataModel.setValue(key, date, index);
        checkTime(index, view);
    }

    /**
     * 报表分类值改变事件业务逻辑处理
     *
     * @param args
     * @param view
     * @param plugin
     */
    public void reportClassifyChangeHandler(PropertyChangedArgs args, IFormView view, IFormPlugin plugin) {
        // Guards the classification field, because changing it replaces the configured reports.
        // Clearing it is undone: the old id is kept under oldClass, clear is set and the old value
        // is written back, and the event that write raises is swallowed by the clear check at the
        // top. A real change asks for confirmation under changeReportClass unless flag holds
        // cancel, which is consumed once. A first selection builds the report rows directly.
        IDataModel dataModel = view.getModel();
        IPageCache pageCache = view.getPageCache();
        // 默认点击取消后会触发一个值空事件，一次跳过
        if (!HRObjectUtils.isEmpty(pageCache.get("clear"))) {
            pageCache.remove("clear");
            return;
        }
        DynamicObject newValue = (DynamicObject)args.getChangeSet()[0].getNewValue();
        DynamicObject oldValue = (DynamicObject)args.getChangeSet()[0].getOldValue();
        if (null != oldValue && newValue != oldValue) {
            pageCache.put("oldClass", String.valueOf(oldValue.getLong("id")));
            if (HRObjectUtils.isEmpty(newValue)) {
                // 若报表分类为空则自动填充回报表分类
                pageCache.put("clear", "cancel");
                dataModel.setValue("reportclassify", Long.parseLong(pageCache.get("oldClass")));
                return;
            }
            // 逻辑业务层取消时设置了值所以不用再触发
            if ("cancel".equals(pageCache.get("flag"))) {
                pageCache.remove("flag");
                return;
            }
            view.showConfirm(
                ResManager.loadKDString("切换“报表分类”，将替换任务配置的报表，确定切换？", "CollectTaskPlugin_11", "sihc-soehrr-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changeReportClass", plugin));
        } else if (null == oldValue) {
            // 首次选择报表分类
            dataModel.setValue("reporttype", null);
            DynamicObject reportclassify = (DynamicObject)dataModel.getValue("reportclassify");
            fillTaskSetting(reportclassify, view, "reportclassify");
        }
    }

    /**
     * 报表分类值改变事件业务逻辑
     *
     * @param view
     */
    public void reportClassifyChangeHandlerDealFastFill(IFormView view) {
        // 控制快速填报复选框可见性
        boolean autoFillVisible = setFastAutoFillVisible(view);
        // The checkbox value follows its visibility, so a hidden checkbox is always stored as
        // false.
        view.getModel().setValue("isfastautofill", autoFillVisible);
    }

    /**
     * 大数据量明细表开关切换事件业务逻辑处理
     *
     * @param args
     * @param view
     * @param plugin
     */
    public void isLargeChangeHandler(PropertyChangedArgs args, IFormView view, IFormPlugin plugin) {
        // With a filltask form parameter, the entry is rebuilt at once without asking.
        // fillTaskSetting is called with reporttype, so the islarge visibility is not recomputed.
        IDataModel dataModel = view.getModel();
        IPageCache pageCache = view.getPageCache();
        Boolean newValue = (Boolean)args.getChangeSet()[0].getNewValue();
        // 带有填报任务参数时直接重新生成任务配置
        Long taskId = (Long)view.getFormShowParameter().getCustomParam("filltask");
        if (taskId != null) {
            dataModel.deleteEntryData("taskfillobjs");
            DynamicObject reportclassify = (DynamicObject)dataModel.getValue("reportclassify");
            fillTaskSetting(reportclassify, view, "reporttype");
            return;
        }
        // Otherwise the new value is kept under oldLargeDetil and a confirmation under changeLarge
        // is shown. A cancel in flag, then one in reportclasschange, is checked first, and each
        // skips one event.
        pageCache.put("oldLargeDetil", String.valueOf(newValue));
        // 逻辑业务层取消时设置了值所以不用再触发
        if ("cancel".equals(pageCache.get("flag"))) {
            pageCache.remove("flag");
            return;
        }
        // 由报表分类切换引起的变更不再提示
        if ("cancel".equals(pageCache.get("reportclasschange"))) {
            pageCache.remove("reportclasschange");
            return;
        }
        view.showConfirm(ResManager.loadKDString("大数据量明细表开关切换，将替换任务配置的报表，确认继续？", "CollectTaskPlugin_34", "sihc-soehrr-formplugin", new Object[0]),
            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changeLarge", plugin));
    }

    /**
     * 切换资料类型业务逻辑处理
     *
     * @param args
     * @param view
     * @param plugin
     */
    public void reportTypeChangeHandler(PropertyChangedArgs args, IFormView view, IFormPlugin plugin) {
        // Ignores a change to an empty value. With a filltask parameter the entry is rebuilt at
        // once. A switch between two types keeps the old one under oldReportType and asks for
        // confirmation under changeReportType unless flag holds cancel. The first type chosen
        // builds the rows directly, without clearing the entry.
        IDataModel dataModel = view.getModel();
        IPageCache pageCache = view.getPageCache();
        String newValue = (String)args.getChangeSet()[0].getNewValue();
        String oldValue = (String)args.getChangeSet()[0].getOldValue();
        // 切换到空值跳过
        if (HRStringUtils.isEmpty(newValue)) {
            return;
        }
        // 带有填报任务参数时直接重新生成任务配置
        Long taskId = (Long)view.getFormShowParameter().getCustomParam("filltask");
        if (taskId != null) {
            dataModel.deleteEntryData("taskfillobjs");
            DynamicObject reportclassify = (DynamicObject)dataModel.getValue("reportclassify");
            fillTaskSetting(reportclassify, view, "reporttype");
            return;
        }
        if (null != oldValue && !newValue.equals(oldValue)) {
            pageCache.put("oldReportType", oldValue);
            // 逻辑业务层取消时设置了值所以不用再触发
            if ("cancel".equals(pageCache.get("flag"))) {
                pageCache.remove("flag");
                return;
            }
            view.showConfirm(
                ResManager.loadKDString("大数据量明细表开关切换，将替换任务配置的报表，确认继续？？", "CollectTaskPlugin_34", "sihc-soehrr-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changeReportType", plugin));
        } else if (null == oldValue) {
            DynamicObject reportclassify = (DynamicObject)dataModel.getValue("reportclassify");
            fillTaskSetting(reportclassify, view, "reporttype");
        }
    }

    /**
     * 填报任务设置
     *
     * @param reportClass 报表分类
     * @param view 界面
     * @param field 字段
     */
    public void fillTaskSetting(DynamicObject reportClass, IFormView view, String field) {
        // Builds the report rows for a classification from its templates within the task org's
        // scope, sorted by number and grouped by rpttype. field names the trigger and decides
        // whether the islarge visibility and reporttype defaults are recomputed. Rows are written
        // at index tag, so the entry is expected to be empty. At most 100 templates are used, and
        // every row gets the same configured default fill units.
        IDataModel dataModel = view.getModel();
        DynamicObject[] reportInfo = RPT_TPL_QUERY_SERVICE
            .queryRptTplByClass(reportClass.getLong("id"), dataModel.getDataEntity(true).getLong("org.id"));
        List<DynamicObject> reportInfoList =
            Arrays.stream(reportInfo).sorted(Comparator.comparing(dy -> dy.getString("number"), Comparator.naturalOrder()))
                .collect(Collectors.toList());
        Boolean isSimultaneously = (Boolean)view.getModel().getValue("islarge");
        Map<String, List<DynamicObject>> rpttype =
            reportInfoList.stream().collect(Collectors.groupingBy(report -> report.getString("rpttype")));
        // 仅当选择报表分类时判断是否显示大数据量明细表开关
        if (HRStringUtils.equals(field, "reportclassify")) {
            // For example, templates of types 1 and 2 show the islarge switch, templates of type 1
            // alone show it too, and a single other type or no templates hide it.
            if (rpttype.size() == 0) {
                view.setVisible(Boolean.FALSE, "islarge");
            } else if (rpttype.size() == 1 && !rpttype.containsKey("1")) {
                view.setVisible(Boolean.FALSE, "islarge");
            } else {
                view.setVisible(Boolean.TRUE, "islarge");
            }
        }
        // 资料类型字段展示
        if (isSimultaneously) {
            if (HRStringUtils.equals(field, "reportclassify")) {
                // 只有一种资料类型时
                if (rpttype.size() == 1) {
                    // On a classification change with the switch on, no rows are built. reporttype
                    // is set and always ends as 1, even after a single other type was written just
                    // before, and the method returns.
                    view.setEnable(Boolean.FALSE, "reporttype");
                    String type = rpttype.keySet().stream().findFirst().get();
                    view.getModel().setValue("reporttype", type);
                }
                // 大数据量明细表开关打开时则默认设置资料类型为明细
                view.getModel().setValue("reporttype", "1");
                return;
            }
            // 切换资料类型显示
            String reportType = (String)view.getModel().getValue("reporttype");
            // With the switch on, only templates of the selected type are used; a type with no
            // templates leaves an empty list and no rows.
            reportInfoList = rpttype.get(reportType);
        } else if (HRStringUtils.equals(field, "reportclassify")) {
            // 大数据量明细表未开启时资料类型默认为未选择
            view.getModel().setValue("reporttype", null);
        }
        if (reportInfoList == null) {
            reportInfoList = Lists.newArrayListWithExpectedSize(16);
        }
        boolean isCycrpt = reportClass.getBoolean("iscycrpt");
        // Stored as text so belongPeriodChangeHandler can skip non-cyclic tasks by reading this
        // key.
        view.getPageCache().put("iscycrpt", String.valueOf(isCycrpt));
        RptTplService rptTplService = RptTplService.getInstance();
        if (isCycrpt) {
            view.setVisible(true, "periodtype", "belongperiod");
            Long belongPeriodId = 0L;
            // The belong period for all year rows comes from the first year template's period
            // type, and stays 0 when there is none.
            List<DynamicObject> yearRpt = reportInfoList.stream().filter(
                dynamicObject -> RPT_YEAR_ID.longValue() == dynamicObject.getDynamicObject("periodtype").getLong("id"))
                .collect(Collectors.toList());
            if (!yearRpt.isEmpty()) {
                DynamicObject belongPeriod =
                    RPT_TPL_QUERY_SERVICE.queryBelongPeriod(yearRpt.get(0).getLong("periodtype_id"));
                belongPeriodId = belongPeriod.getLong("id");
            }
            List<DynamicObject> cofigExeUnit = getCofigExeUnit(view);
            for (int tag = 0; tag < Math.min(reportInfoList.size(), 100); tag++) {
                int newEntryRow = dataModel.createNewEntryRow("taskfillobjs");
                DynamicObject rptTpl = reportInfoList.get(tag);
                DynamicObject newVersionEntry = rptTplService.getNewVersionEntry(rptTpl);
                dataModel.setValue("rpttpl", reportInfoList.get(tag).getLong("id"), tag);
                dataModel.setValue("repentryid", newVersionEntry.getLong("id"), tag);
                dataModel.setValue("periodtype", reportInfoList.get(tag).getLong("periodtype_id"), tag);
                if (!cofigExeUnit.isEmpty()) {
                    DynamicObjectCollection dynamicObjectCollection = ((DynamicObject)dataModel.getDataEntity(true).getDynamicObjectCollection("taskfillobjs").get(newEntryRow))
                            .getDynamicObjectCollection("fillunits");
                    cofigExeUnit.forEach(dynamicObject -> {
                        DynamicObject fillUnit = dynamicObjectCollection.addNew();
                        fillUnit.set("fbasedataid", dynamicObject);
                    });
                }
                if (RPT_YEAR_ID.longValue() == reportInfoList.get(tag).getDynamicObject("periodtype").getLong("id")) {
                    // 周期类型为年时,设置所属期间并把数据时间定为填报年份当年的 00:00:00 ~ 23:59:59
                    dataModel.setValue("belongperiod", belongPeriodId, tag);
                    setInitTimeValue(tag, dataModel);
                } else {
                    // 不是年时,数据开始时间、数据结束时间及所属期间置为空
                    dataModel.setValue("belongperiod", "", tag);
                    dataModel.setValue("datastarttime", "", tag);
                    dataModel.setValue("dataendtime", "", tag);
                }
            }
            view.updateView("taskfillobjs");
            // 周期类型为年时禁用所属期间字段
            disableBelongPeriod(view);
        } else {
            view.setVisible(false, "periodtype", "belongperiod");
            List<DynamicObject> cofigExeUnit = getCofigExeUnit(view);
            for (int tag = 0; tag < Math.min(reportInfoList.size(), 100); tag++) {
                int newEntryRow = dataModel.createNewEntryRow("taskfillobjs");
                DynamicObject rptTpl = reportInfoList.get(tag);
                DynamicObject newVersionEntry = rptTplService.getNewVersionEntry(rptTpl);
                dataModel.setValue("rpttpl", reportInfoList.get(tag).getLong("id"), tag);
                dataModel.setValue("repentryid", newVersionEntry.getLong("id"), tag);
                // 不定期报表的周期类型和所属期间固定为年
                dataModel.setValue("periodtype", RPT_YEAR_ID, tag);
                dataModel.setValue("belongperiod", BELONG_PERIOD_YEAR_ID, tag);
                if (!cofigExeUnit.isEmpty()) {
                    DynamicObjectCollection dynamicObjectCollection = ((DynamicObject)dataModel.getDataEntity(true).getDynamicObjectCollection("taskfillobjs").get(newEntryRow))
                            .getDynamicObjectCollection("fillunits");
                    cofigExeUnit.forEach(dynamicObject -> {
                        DynamicObject fillUnit = dynamicObjectCollection.addNew();
                        fillUnit.set("fbasedataid", dynamicObject);
                    });
                }
            }
            view.updateView("taskfillobjs");
        }
    }

    /**
     * 所属期间变更后设置数据开始截至时间
     *
     * @param args PropertyChangedArgs
     * @param rowIndex entryrow
     * @param view view
     */

    public void belongPeriodChangeHandler(PropertyChangedArgs args, int rowIndex, IFormView view) {
        // Reacts to a row's belong period. The first change after a batch setting is skipped once,
        // non-cyclic tasks are skipped, and clearing the field writes the old value back.
        // Otherwise the row's data times become the period's start and end dates moved into the
        // fill year. A task with no iscycrpt key cached is treated as cyclic.
        IDataModel dataModel = view.getModel();
        IPageCache pageCache = view.getPageCache();
        // 对批量设置回调的值进行忽略
        if ("batchsetting".equals(pageCache.get("changeSource"))) {
            pageCache.remove("changeSource");
            return;
        }
        // 非周期类报表不处理
        String isCycrpt = (String)pageCache.get("iscycrpt");
        if (!HRStringUtils.isEmpty(isCycrpt) && "false".equals(isCycrpt)) {
            return;
        }
        DynamicObject newValue = (DynamicObject)args.getChangeSet()[0].getNewValue();
        DynamicObject oldValue = (DynamicObject)args.getChangeSet()[0].getOldValue();
        if (HRObjectUtils.isEmpty(newValue)) {
            dataModel.setValue("belongperiod", oldValue, rowIndex);
            return;
        }
        belongPeriodChangeDateSetter(rowIndex, pageCache, newValue, dataModel);

    }

    /**
     * 年份变更后设置数据开始截至时间
     *
     * @param view view
     */
    public void yearChangeHandler(IFormView view) {
        // Moves the existing data times of every row into the new fill year directly on the entry
        // objects, so these writes raise no change events. LocalDateTime.withYear clamps February
        // 29 to February 28 when the new year is not a leap year. The second loop then resets the
        // times to 00:00:00 and 23:59:59 and checks each row's order.
        IDataModel dataModel = view.getModel();
        // 年份变化后,更改数据开始时间、数据结束时间年份
        DynamicObjectCollection taskEntry = dataModel.getEntryEntity("taskfillobjs");
        for (DynamicObject info : taskEntry) {
            Date dataStartTime = info.getDate("datastarttime");
            Date dataEndTime = info.getDate("dataendtime");
            String fillYear = getFillYear(dataModel);
            if (!HRObjectUtils.isEmpty(dataStartTime)) {
                info.set("datastarttime", replaceYear(dataStartTime, Integer.parseInt(fillYear)));
            }
            if (!HRObjectUtils.isEmpty(dataEndTime)) {
                info.set("dataendtime", replaceYear(dataEndTime, Integer.parseInt(fillYear)));
            }
        }
        // 按填报年份修正时分秒并校验开始、结束时间
        for (int index = 0; index < taskEntry.size(); index++) {
            modifyTime("datastarttime", index, view);
            modifyTime("dataendtime", index, view);
        }
        view.updateView("taskfillobjs");
        // 周期类型为年时禁用所属期间字段
        disableBelongPeriod(view);
    }

    /**
     * 发布单位变更事件业务逻辑处理
     *
     * @param args
     * @param view
     * @param plugin
     */
    public void disUnitChangeHanlder(PropertyChangedArgs args, IFormView view, IFormPlugin plugin) {
        // Shows a warning tip on disunit that counts as met when the field has a value, and
        // refuses an empty value by writing the old one back. If the entry already has fill units,
        // a real change asks for confirmation under changeDisUnit; flag holding cancel skips one
        // event, and a first value needs no confirmation. With no fill units yet, every row gets
        // the configured defaults for the new publishing unit, and an empty configuration leaves
        // the rows untouched.
        IPageCache pageCache = view.getPageCache();
        IDataModel dataModel = view.getModel();
        String tipMessage =
            ResManager.loadKDString("值不能为空", "CollectTaskFormService_5", "sihc-soehrr-business", new Object[0]);
        view.showFieldTip(getFieldTip(tipMessage, "disunit", !HRObjectUtils.isEmpty(dataModel.getValue("disunit"))));
        DynamicObject newValue = (DynamicObject)args.getChangeSet()[0].getNewValue();
        DynamicObject oldValue = (DynamicObject)args.getChangeSet()[0].getOldValue();
        if (HRObjectUtils.isEmpty(newValue)) {
            // 若发布单位为空则自动填充回发布单位
            dataModel.setValue("disunit", oldValue);
            view.showTipNotification(ResManager.loadKDString("不允许清空“发布单位”。", "CollectTaskFormService_6", "sihc-soehrr-business", new Object[0]));
            return;
        }
        // 收集任务配置中已有的填报单位
        DynamicObjectCollection taskSettingEntry = dataModel.getEntryEntity("taskfillobjs");
        Set<DynamicObject> invokeUnitsIds = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject dynamicObject : taskSettingEntry) {
            DynamicObjectCollection fillUnits = dynamicObject.getDynamicObjectCollection("fillunits");
            for (DynamicObject fillUnit : fillUnits) {
                invokeUnitsIds.add(fillUnit.getDynamicObject("fbasedataid"));
            }
        }
        if (!invokeUnitsIds.isEmpty()) {
            // 当前值与原值不相同时,说明发生了变化进行逻辑处理 原值->新值
            if (null != oldValue && newValue != oldValue) {
                // 逻辑业务层取消时设置了值所以不用再触发
                if ("cancel".equals(pageCache.get("flag"))) {
                    pageCache.remove("flag");
                    return;
                }
            } else if (null == oldValue) {
                // 当旧值为空代表是从无到有，无需确认
                return;
            }
            // oldValue is non-null here, because a null old value has already returned above.
            pageCache.put("oldUnit", String.valueOf(oldValue.getLong("id")));
            // 若任务配置中已有填报单位则进行提示
            view.showConfirm(
                ResManager.loadKDString("发布单位切换，将替换任务配置的填报单位，确认继续？", "CollectTaskFormService_7", "sihc-soehrr-business", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changeDisUnit", plugin));
        } else {
            // 获取执行单位
            List<DynamicObject> cofigExeUnit = getCofigExeUnit(view);
            DynamicObjectCollection taskFillObjEntry = dataModel.getEntryEntity("taskfillobjs");
            // 更新任务配置中的默认填写单位
            if (!cofigExeUnit.isEmpty()) {
                for (DynamicObject dynamicObject : taskFillObjEntry) {
                    DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("fillunits");
                    // 先清空原有填报单位
                    dynamicObjectCollection.clear();
                    cofigExeUnit.forEach(fillUnitObj -> {
                        DynamicObject fillUnit1 = dynamicObjectCollection.addNew();
                        fillUnit1.set("fbasedataid", fillUnitObj);
                    });
                }
            }
            view.updateView("taskfillobjs");
        }
    }

    /**
     * 结束时间值改变事件业务逻辑处理
     *
     * @param args PropertyChangedArgs
     * @param view IFormView
     */
    public void endTimeChangeHandler(PropertyChangedArgs args, IFormView view) {
        // 处理选择今天时,业务逻辑之后会把结束的时间置为当前日期补充时分秒
        IPageCache pageCache = view.getPageCache();
        // Guards against its own echo. When the new end falls on today, changed is set before the
        // end is replaced with the current moment, so the event that write raises returns at the
        // top. Any non-empty end is then pushed to the last instant of its day.
        IDataModel dataModel = view.getModel();
        // 解决业务逻辑处理后值改变事件被触发两次的问题
        if (!HRObjectUtils.isEmpty(pageCache.get("changed"))) {
            pageCache.remove("changed");
            return;
        }
        Date newValue = (Date)args.getChangeSet()[0].getNewValue();
        // 获取系统时间
        Date nowDate = getParseDate(DateUtils.getDate(new Date()), DatePattern.YYYY_MM_DD);
        Date newDate = getParseDate(DateUtils.getDate(newValue), DatePattern.YYYY_MM_DD);
        if (nowDate.equals(newDate)) {
            // 使用缓存,解决业务代码改变触发两次事件
            pageCache.put("changed", "true");
            // 补齐时分秒
            dataModel.setValue("endtime", new Date());
        }
        // 将结束时间的时分秒置 23:59:59
        if (Objects.nonNull(dataModel.getValue("endtime"))) {
            Date endOfDay = add235959((Date)dataModel.getValue("endtime"));
            if (!endOfDay.equals(dataModel.getValue("endtime"))) {
                pageCache.put("changed", "true");
                dataModel.setValue("endtime", endOfDay);
            }
        }
    }

    /**
     * 结束时间置 23:59:59
     *
     * @param date NeedChangeDate
     * @return Date
     */
    public static Date add235959(Date date) {
        // 将Date转换为LocalDateTime
        LocalDateTime localDateTime = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        // LocalTime.MAX carries nanoseconds but Date keeps only milliseconds, so the result is
        // 23:59:59.999 of the same day in the system default time zone.
        LocalTime endOfDay = LocalTime.MAX;
        // 将时间设置为LocalTime.MAX(23:59:59.999999999)
        LocalDateTime endOfDate = localDateTime.with(endOfDay);
        // 将LocalDateTime转换回Date
        return Date.from(endOfDate.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 所属期间赋值同时赋值开始和结束日期
     *
     * @param rowIndex 分录行
     * @param pageCache pageCache
     * @param newValue 新值
     * @param dataModel dataModel
     */
    private void belongPeriodChangeDateSetter(int rowIndex, IPageCache pageCache, DynamicObject newValue,
        IDataModel dataModel) {
        // 设置变更状态
        pageCache.put("isChanging", "true");
        // isChanging stays set for the whole method, so a modifyTime or checkTime started by the
        // first write returns without reworking it. A February 28 or 29 in the period's dates is
        // first corrected for the fill year, then the first four characters are replaced by the
        // fill year. For example, a period ending on February 28 gives an end of February 29 when
        // the fill year is a leap year.
        Date startDate = newValue.getDate("startdate");
        String strStartDate = checkLeapMonth(DateUtils.getDate(startDate), dataModel);
        Date endDate = newValue.getDate("enddate");
        String strEndDate = checkLeapMonth(DateUtils.getDate(endDate), dataModel);
        String fillYear = getFillYear(dataModel);
        // 带出 开始结束时间
        dataModel.setValue("datastarttime", fillYear + strStartDate.substring(4), rowIndex);
        dataModel.setValue("dataendtime", fillYear + strEndDate.substring(4), rowIndex);
        // 清除状态
        pageCache.remove("isChanging");
    }

    /**
     * 修改时间工具方法
     *
     * @param fillYear fillYear
     * @param dateValue dateValue
     * @param timeString timeString
     * @return Date
     */
    private Date dateParse(String fillYear, Date dateValue, String timeString) {
        // The first four characters of the formatted date are replaced by fillYear and the given
        // time text is appended before parsing; a parse failure yields null.
        Date date = getParseDate(fillYear + DateUtils.getDate(dateValue).substring(4) + timeString,
            DatePattern.YY_MM_DD_HH_MM_SS);
        return date;
    }

    /**
     * 检查数据开始时间和数据截至时间
     *
     * @param index 分录行号
     * @param view 表单
     */
    public void checkTime(int index, IFormView view) {
        // A pending isChanging mark is consumed and the check is skipped. Otherwise, if the start
        // is after the end, the user sees the one-based row number (entry index 2 is reported as
        // row 3) and the end is cleared. isChanging is set before that clear so the check started
        // by it returns at once.
        IDataModel dataModel = view.getModel();
        // 如果当前是被变更状态
        if (!HRObjectUtils.isEmpty(view.getPageCache().get("isChanging"))) {
            view.getPageCache().remove("isChanging");
            return;
        }
        // 判断数据开始时间和数据结束时间先后,如果开始时间晚于结束时间,则结束时间置空
        Date startTime = (Date)dataModel.getValue("datastarttime", index);
        Date endTime = (Date)dataModel.getValue("dataendtime", index);
        // 如果都不为空则进行校验
        if (!HRObjectUtils.isEmpty(startTime) && !HRObjectUtils.isEmpty(endTime) && startTime.after(endTime)) {
            view.showTipNotification(String.format(
                ResManager.loadKDString("分录第%s行：数据截止日期应晚于数据开始日期，请重新选择。", "CollectTaskFormService_1", "sihc-soehrr-business", new Object[0]),
                index + 1));
            view.getPageCache().put("isChanging", "true");
            dataModel.setValue("dataendtime", null, index);
        }
    }

    /**
     * 发布任务前置校验
     *
     * @param args
     * @param taskId 信息数据采集任务id
     * @param view 信息数据采集任务界面，列表或表单
     */
    public boolean dataVerify(BeforeDoOperationEventArgs args, Long taskId, IFormView view) {
        // Returns true after cancelling args and showing a message, and false when publishing may
        // go on; a null taskId always passes. The fill task must exist, since its fields are read
        // without a null check. The checks run in this order: duplicate collect task, then task
        // status, then bill status.
        if (taskId != null) {
            DynamicObject fillTaskInfo = FILL_TASK_QUERY_SERVICE.queryFillTask(taskId);
            long hatchSolution = fillTaskInfo.getLong("hatchsolution");
            // 在数据采集任务详情校验是否存在孵化方案相同的方案
            if ("soehrr_collecttaskinfo".equals(view.getEntityId())
                    || view instanceof BaseView && "soehrr_colltaskfillissue".equals(((BaseView)view).getFormId())) {
                String pkValue = view.getModel().getDataEntity().getPkValue().toString();
                // For example, hatchsolution 0 passes. A record not yet saved (pk 0) with a
                // non-zero hatchsolution is rejected, and so is a saved record whose id differs
                // from hatchsolution.
                if (hatchSolution != 0
                        && (pkValue.equals("0") || !HRStringUtils.equals(pkValue, String.valueOf(hatchSolution)))) {
                    view.showTipNotification(ResManager.loadKDString("数据采集任务已存在。", "CollectTaskPlugin_26", "sihc-soehrr-formplugin", new Object[0]));
                    args.setCancel(true);
                    return true;
                }
            }
            // 校验任务状态:D-已终止、F-已完成、B-已上报时不允许下发
            String taskStatus = fillTaskInfo.getString("taskstatus");
            if (taskStatus.equals("D")) {
                view.showErrorNotification(
                    ResManager.loadKDString("填报任务“已终止”，不允许下发任务。", "CollectTaskPlugin_0", "sihc-soehrr-formplugin", new Object[0]));
                args.setCancel(true);
                return true;
            } else if (taskStatus.equals("F")) {
                view.showErrorNotification(
                    ResManager.loadKDString("填报任务已完成，不允许下发任务。", "CollectTaskPlugin_27", "sihc-soehrr-formplugin", new Object[0]));
                args.setCancel(true);
                return true;
            } else if (taskStatus.equals("B")) {
                view.showErrorNotification(
                        ResManager.loadKDString("“已上报”的填报任务，不允许“下发任务”。", "CollectTaskPlugin_33", "sihc-soehrr-formplugin", new Object[0]));
                args.setCancel(true);
                return true;
            }
            // 单据状态不为 A 时不允许下发
            String billStatus = fillTaskInfo.getString("billstatus");
            // Any bill status other than A cancels, with the same message as the reported-status
            // case.
            if (!HRStringUtils.equals(billStatus, "A")) {
                view.showErrorNotification(
                        ResManager.loadKDString("“已上报”的填报任务，不允许“下发任务”。", "CollectTaskPlugin_33", "sihc-soehrr-formplugin", new Object[0]));
                args.setCancel(true);
                return true;
            }
        }
        return false;
    }

    /**
     * 校验填报单位不能只有发布单位本身且无代填单位
     *
     * @param args BeforeDoOperationEventArgs
     * @param taskId 信息数据采集任务id
     * @param view 信息数据采集任务界面，列表或表单
     */
    public boolean fillUnitCheck(BeforeDoOperationEventArgs args, Long taskId, IFormView view) {
        // Rejects publishing when some entry row's only fill unit is the publishing unit itself
        // and that unit has no substitute units configured for the classification. On a list view
        // the rows come from a freshly loaded task; on a form they come from the model. Without a
        // publishing unit the check passes.
        IDataModel dataModel = null;
        DynamicObject collectTask = null;
        if (taskId != null) {
            DynamicObjectCollection taskSettingEntry;
            DynamicObject disUnit;
            // 列表中从数据库加载任务
            if (view instanceof IListView) {
                ListSelectedRow currentSelectedRowInfo = ((IListView)view).getCurrentSelectedRowInfo();
                Object collectTaskId = currentSelectedRowInfo.getPrimaryKeyValue();
                collectTask = COLLECT_TASK_QUERY_SERVICE.getCollectAllPropertyTaskById((Long)collectTaskId);
                taskSettingEntry = collectTask.getDynamicObjectCollection("taskfillobjs");
                disUnit = collectTask.getDynamicObject("disunit");
            } else {
                dataModel = view.getModel();
                taskSettingEntry = dataModel.getEntryEntity("taskfillobjs");
                disUnit = (DynamicObject)dataModel.getValue("disunit");
            }
            if (disUnit == null) {
                return false;
            }
            Long disUnitId = disUnit.getLong("id");
            for (DynamicObject dynamicObject : taskSettingEntry) {
                DynamicObjectCollection fillUnits = dynamicObject.getDynamicObjectCollection("fillunits");
                // Duplicates are collapsed first, so units {D, D} count as just D and trigger the
                // check, while {D, X} pass.
                List<Long> collect = fillUnits.stream().map(unit -> unit.getLong("fbasedataid.id")).distinct()
                    .collect(Collectors.toList());
                // 填报单位只有发布单位本身
                if (collect.size() == 1 && collect.contains(disUnitId)) {
                    DynamicObject reportClassify;
                    if (view instanceof IListView) {
                        assert collectTask != null;
                        reportClassify = collectTask.getDynamicObject("reportclassify");
                    } else {
                        assert dataModel != null;
                        reportClassify = (DynamicObject)dataModel.getValue("reportclassify");
                    }
                    // 判断发布单位是否配置了代填单位
                    Map<Long, DynamicObject> collectTaskPlan = FILL_UNIT_PALAN_QUERY_SERVICE.queryInsteadunits(disUnitId,
                        reportClassify.getLong("id"), Collections.singletonList(disUnitId));
                    // A missing plan and a plan with an empty insteadunit collection give the same
                    // tip and cancellation; the first failing row ends the loop.
                    if (!collectTaskPlan.containsKey(disUnitId)) {
                        // 如果查不到对应的方案说明没有关联填报单位
                        view.showTipNotification(
                            ResManager.loadKDString("请添加其他填报单位。", "CollectTaskFormService_9", "sihc-soehrr-business", new Object[0]));
                        args.setCancel(true);
                        return true;
                    }
                    // 进一步检查代填单位是否为空
                    DynamicObject coll = collectTaskPlan.get(disUnitId);
                    if (!HRObjectUtils.isEmpty(coll)) {
                        DynamicObjectCollection insteadunit = coll.getDynamicObjectCollection("insteadunit");
                        if (insteadunit.isEmpty()) {
                            view.showTipNotification(
                                ResManager.loadKDString("请添加其他填报单位。", "CollectTaskFormService_9", "sihc-soehrr-business", new Object[0]));
                            args.setCancel(true);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 周期类型为年时禁用所属期间字段
     *
     * @param view 表单用于控制字段可编辑性
     */

    public void disableBelongPeriod(IFormView view) {
        // Locks the belong-period cell of every year-type row. Rows of other types are not
        // re-enabled here. Every row must have a period type, because its id is read directly.
        IDataModel dataModel = view.getModel();
        DynamicObjectCollection taskEntry = dataModel.getEntryEntity("taskfillobjs");
        for (int i = 0; i < taskEntry.size(); i++) {
            if (RPT_YEAR_ID.longValue() == ((DynamicObject)taskEntry.get(i)).getDynamicObject("periodtype")
                .getLong("id")) {
                view.setEnable(false, i, "belongperiod");
            }
        }
    }

    /**
     * 字符串转换时间
     *
     * @param dateString dateString
     * @param datePattern datePattern
     * @return Date
     */
    public Date getParseDate(String dateString, DatePattern datePattern) {
        // Returns null instead of throwing when parsing fails, so callers that write the result
        // write null.
        try {
            return DateUtils.parseDate(dateString, datePattern);
        } catch (ParseException e) {
            LOG.error("ParseDate error", e);
        }
        return null;
    }

    /**
     * 替换时间中的年份
     *
     * @param date date
     * @param year year
     * @return Date
     */
    public Date replaceYear(Date date, int year) {
        // 将Date转换为LocalDateTime
        LocalDateTime localDateTime = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        // 修改年份部分
        LocalDateTime updatedLocalDateTime = localDateTime.withYear(year);
        // 将修改后的LocalDateTime转换回Date
        return Date.from(updatedLocalDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 把数据时间定为填报年份当年的 00:00:00 ~ 23:59:59
     *
     * @param tag tag
     * @param dataModel dataModel
     */
    public void setInitTimeValue(int tag, IDataModel dataModel) {
        // For a fill year Y the row gets Y-01-01 00:00:00 to Y-12-31 23:59:59.
        String fillYear = getFillYear(dataModel);
        String startTimeString = fillYear + "-01-01 00:00:00";
        String endTimeString = fillYear + "-12-31 23:59:59";
        // 解析字符串为 Date 对象
        dataModel.setValue("datastarttime", getParseDate(startTimeString, DatePattern.YYYY_MM_DD_HH_MM_SS), tag);
        dataModel.setValue("dataendtime", getParseDate(endTimeString, DatePattern.YYYY_MM_DD_HH_MM_SS), tag);
    }

    /**
     * 字段提示设置
     *
     * @param tips tips
     * @param fieldKey fieldKey
     * @param flag flag
     * @return FieldTip
     */
    public FieldTip getFieldTip(String tips, String fieldKey, boolean flag) {
        // 创建字段提示对象
        FieldTip fieldTip = new FieldTip(FieldTip.FieldTipsLevel.Warning, FieldTip.FieldTipsTypes.backCard, fieldKey, tips);
        // 创建删除规则对象
        DeleteRule deleteRule = new DeleteRule();
        // The tip is removed when the name field changes. flag marks the tip as met;
        // disUnitChangeHanlder passes whether disunit has a value.
        deleteRule.setAction("isChange");
        deleteRule.setFields(Collections.singletonList("name"));
        fieldTip.setSuccess(flag);
        // 设置提示的删除规则
        fieldTip.setDeleteRule(deleteRule);
        return fieldTip;
    }

    /**
     * 按填报年份修正 2 月 28/29 日
     *
     * @param date 转换的日期
     * @param dataModel 数据模型
     * @return String 转换结果，不是2月28/29日则返回原字符串
     */
    public String checkLeapMonth(String date, IDataModel dataModel) {
        // Both overloads expect a yyyy-MM-dd prefix, where characters 5 to 7 are the month and 8
        // to 10 the day.
        String fillYear = getFillYear(dataModel);
        return checkLeapMonth(date, fillYear);
    }

    /**
     * 按填报年份修正 2 月 28/29 日
     *
     * @param date 转换的日期
     * @param fillYear 填报年份
     * @return String 转换结果，不是2月28/29日则返回原字符串
     */
    public String checkLeapMonth(String date, String fillYear) {
        // 月份为 "02" 并且日期为 "28" 或 "29"
        if ("02".equals(date.substring(5, 7))
            && ("28".equals(date.substring(8, 10)) || "29".equals(date.substring(8, 10)))) {
            // 获取fillYear的年份
            if (HRStringUtils.isEmpty(fillYear)) {
                fillYear = new SimpleDateFormat("yyyy").format(new Date());
            }
            // An empty fill year falls back to the current year. In a leap year both 28 and 29
            // become 29, otherwise both become 28; for example Y-02-29 in a non-leap year gives
            // Y-02-28.
            int year = Integer.parseInt(fillYear);
            if (SoehrrCommonUtils.isLeapYear(year)) {
                // Only the first nine characters are kept before the new digit, so any time part
                // after the day is dropped: a value ending in 02-28 10:00:00 comes back as the
                // date alone.
                return date.substring(0, 9) + "9";
            } else {
                return date.substring(0, 9) + "8";
            }
        }
        return date;
    }

    /**
     * 任务配置的报表关联值
     *
     * @param report
     * @param tag
     * @param dataModel
     */
    private void setTaskFillObjsValue(DynamicObject report, int tag, IDataModel dataModel) {
        // Copies one configured row into entry row tag. rpttpl, periodtype and belongperiod must
        // be set on the source, since their ids are read without null checks.
        DynamicObject rptTpl = report.getDynamicObject("rpttpl");
        dataModel.setValue("rpttpl", rptTpl.getLong("id"), tag);
        dataModel.setValue("periodtype", report.getDynamicObject("periodtype").getLong("id"), tag);
        dataModel.setValue("belongperiod", report.getDynamicObject("belongperiod").getLong("id"), tag);
        dataModel.setValue("datastarttime", report.get("datastarttime"), tag);
        dataModel.setValue("dataendtime", report.get("dataendtime"), tag);
        dataModel.setValue("repentryid", report.getLong("repentryid"), tag);
    }

    /**
     * 设置所属年份下拉列表为上一年、今年、下一年
     *
     * @return list
     */
    private List<ComboItem> getBelongYear() {
        // Returns three items, the previous, current and next calendar year, each with the year
        // text as both caption and value.
        int year = Integer.parseInt(new SimpleDateFormat("yyyy").format(new Date()));
        List<ComboItem> yearList = Lists.newArrayListWithExpectedSize(year);
        for (int i = year - 1; i < year + 2; i++) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(String.valueOf(i)));
            comboItem.setValue(String.valueOf(i));
            yearList.add(comboItem);
        }
        return yearList;
    }

    /**
     * 数据采集点击发布后弹出发布任务界面
     *
     * @param view
     * @param before
     * @param isMsg
     * @param collectTaskId
     * @param taskName
     */
    public void openAllLevelTaskPubShowForm(IFormView view, boolean before, boolean isMsg, long collectTaskId, String taskName) {
        // Opens the all-level publish page in a new main tab. The page id joins the task id and
        // the global session id, so it is fixed for one task within one session. before selects
        // publish, otherwise timed_publish; the message flag and the task name travel as custom
        // parameters.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("soehrr_allleveltaskpub");
        formShowParameter
                .setPageId("soehrr_allleveltaskpub" + collectTaskId + RequestContext.get().getGlobalSessionId() + "alllevelpublish");
        formShowParameter.setCustomParam("id", collectTaskId);
        String optType = before ? "publish" : "timed_publish";
        formShowParameter.setCustomParam("parameteroptype", optType);
        formShowParameter.setCustomParam("ismsg", isMsg);
        formShowParameter.setCustomParam("name", taskName);
        view.showForm(formShowParameter);
    }
}
