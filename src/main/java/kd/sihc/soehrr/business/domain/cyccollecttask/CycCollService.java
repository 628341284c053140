/*
 * Backs the cyclic collection task form bound to entity "soehrr_cyccollecttask". It reacts to
 * changes of report classify, period type and the large-data switch, and refills the taskfillobjs
 * entry with default report templates and configured executing units. It also appends reports and
 * fill units picked in pop-up lists, and drives the per-period distribution date tabs through
 * handlers keyed by CycleCollectTaskEnum. The change handlers share page-cache keys such as
 * "clear", "oldClass" and "flag_*" so that a value they restore themselves is not handled twice.
 * setDefaultRptTpl always finishes through initDistributeDateEntry, which picks the handler and
 * tab for the current period type.
 */
package kd.sihc.soehrr.business.domain.cyccollecttask;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.sdk.sihc.soehrr.common.internal.enums.CusExceptionEnum;
import kd.sdk.sihc.soehrr.common.internal.tools.HrrQfilterUtils;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskFormService;
import kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler.AbstractDateHandler;
import kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler.HalfYearEntryHandler;
import kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler.MonthEntryHandler;
import kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler.QuarterEntryHandler;
import kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler.YearEntryHandler;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.common.enums.CycleCollectTaskEnum;

/**
 * hr-soehrr-business
 * 周期采集任务service
 *
 */
public class CycCollService extends HRBaseServiceHelper {

    private static final Log LOG = LogFactory.getLog(CycCollService.class);

    /**
     * Resolved once per instance from ServiceFactory; setDefaultRptTpl uses it to find the
     * templates of a classify, period type, org and large-data setting.
     */
    private RptTplQueryService rptTplQueryService = ServiceFactory.getService(RptTplQueryService.class);

    /**
     * Shared form logic: supplies the configured executing units, the quick-fill tab visibility
     * and the fill-unit size check.
     */
    private CollectTaskFormService collectTaskService = ServiceFactory.getService(CollectTaskFormService.class);

    /**
     * Reads entity "haos_adminorghrf7" so fillUnitsCloseCallBackHandler can turn selected ids into
     * full unit objects.
     */
    private HRBaseServiceHelper adminOrgHelper = HRBaseServiceHelper.create("haos_adminorghrf7");

    /**
     * Filled only by the static block with the four cycle types. A lookup for any other enum value
     * yields no handler: getHandlerByPeriodTypeId turns that into an exception, and
     * batchSetDateHandler skips the row.
     */
    private static final Map<CycleCollectTaskEnum, AbstractDateHandler> ENTRY_DATE_HANDLERS = new NullableConcurrentHashMap<>(16);
    static {
        ENTRY_DATE_HANDLERS.put(CycleCollectTaskEnum.MONTH, new MonthEntryHandler());
        ENTRY_DATE_HANDLERS.put(CycleCollectTaskEnum.QUARTER, new QuarterEntryHandler());
        ENTRY_DATE_HANDLERS.put(CycleCollectTaskEnum.HALF_YEAR, new HalfYearEntryHandler());
        ENTRY_DATE_HANDLERS.put(CycleCollectTaskEnum.YEAR, new YearEntryHandler());
    }
    public CycCollService() {
        // Binds the inherited load and loadDynamicObjectArray calls in the query methods to the
        // task entity.
        super("soehrr_cyccollecttask");
    }

    /**
     * 报表分类改变事件
     * @param args 改变监听事件
     * @param view 采集任务页面
     * @param plugin 采集任务插件
     */
    public void reportClassifyChangeHandler(PropertyChangedArgs args, IFormView view, IFormPlugin plugin) {
        IDataModel dataModel = view.getModel();
        IPageCache pageCache = view.getPageCache();
        // A non-empty "clear" marker means this event came from the restore at the empty-value
        // branch below. It is consumed once, so the restore is not treated as a user change.
        if (!HRObjectUtils.isEmpty(pageCache.get("clear"))) {
            pageCache.remove("clear");
            return;
        }
        // Only the first entry of the change set is read; the field is single-valued.
        DynamicObject newValue = (DynamicObject) args.getChangeSet()[0].getNewValue();
        DynamicObject oldValue = (DynamicObject) args.getChangeSet()[0].getOldValue();
        if (null != oldValue && newValue != oldValue) {
            // The previous id is kept as a string so it can be written back if the user clears the
            // field.
            pageCache.put("oldClass", String.valueOf(oldValue.getLong("id")));
            // Clearing the classify is refused: the marker is set before setValue, so the event
            // the restore raises is swallowed by the check at the top.
            if (HRObjectUtils.isEmpty(newValue)) {
                pageCache.put("clear", "cancel");
                dataModel.setValue("reportclassify", Long.parseLong(pageCache.get("oldClass")));
                return;
            }
            // "cancel" under "flag" ends handling without rebuilding rows; this class never writes
            // that key, it only consumes it.
            if ("cancel".equals(pageCache.get("flag"))) {
                pageCache.remove("flag");
                return;
            } else {
                // With rows already present, nothing is rebuilt here; the user is asked to
                // confirm, and the answer reaches the plugin under callback key
                // "changeReportClass".
                if (CollectionUtils.isNotEmpty(view.getModel().getDataEntity(true).getDynamicObjectCollection("taskfillobjs"))) {
                    view.showConfirm(ResManager.loadKDString("切换“报表分类”，将替换任务配置的报表，确定切换？", "CollectTaskPlugin_11",
                            "sihc-soehrr-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("changeReportClass", plugin));
                } else {
                    // 如果没有选择报表，则清空分录后直接重新生成
                    view.getModel().deleteEntryData("taskfillobjs");
                    // 如果新的报表分类不为空，则获取新的默认报表
                    final DynamicObject reportClassify = (DynamicObject) view.getModel().getValue("reportclassify");
                    // 设置默认报表
                    setDefaultRptTpl(reportClassify, view);
                    // 控制是否显隐快速设置的页签
                    final boolean autoFillVisible = collectTaskService.setFastAutoFillVisible(view);
                    // The quick-fill switch is only ever turned on here, never off.
                    if(autoFillVisible){
                        view.getModel().setValue("isfastautofill", true);
                    }
                    // Called after the rows are rebuilt, because the large-data switch depends on
                    // the report types now in the entry.
                    isShowIsLarge(view);
                }
            }
            // 旧值为空：null->not null
        } else if (null == oldValue) {
            DynamicObject reportClassify = (DynamicObject) dataModel.getValue("reportclassify");
            // 设置默认报表
            setDefaultRptTpl(reportClassify, view);
            // 控制是否显隐快速设置的页签
            final boolean autoFillVisible = collectTaskService.setFastAutoFillVisible(view);
            if(autoFillVisible){
                view.getModel().setValue("isfastautofill", true);
            }
            isShowIsLarge(view);
        }
    }

    /**
     * 周期类型改变事件
     * @param args 改变监听事件
     * @param view 采集任务页面
     * @param plugin 采集任务插件
     */
    public void reportPeriodChangeHandler(PropertyChangedArgs args, IFormView view, IFormPlugin plugin) {
        IDataModel dataModel = view.getModel();
        IPageCache pageCache = view.getPageCache();
        // Same protocol as the classify handler, with its own keys "clear_cycperiodtype",
        // "oldcycperiodtype" and "flag_cycperiodtype", so the two fields never consume each
        // other's markers.
        if (!HRObjectUtils.isEmpty(pageCache.get("clear_cycperiodtype"))) {
            pageCache.remove("clear_cycperiodtype");
            return;
        }
        DynamicObject newValue = (DynamicObject) args.getChangeSet()[0].getNewValue();
        DynamicObject oldValue = (DynamicObject) args.getChangeSet()[0].getOldValue();
        if (null != oldValue && newValue != oldValue) {
            pageCache.put("oldcycperiodtype", String.valueOf(oldValue.getLong("id")));
            if (HRObjectUtils.isEmpty(newValue)) {
                pageCache.put("clear_cycperiodtype", "cancel");
                dataModel.setValue("cycperiodtype", Long.parseLong(pageCache.get("oldcycperiodtype")));
                return;
            }
            if ("cancel".equals(pageCache.get("flag_cycperiodtype"))) {
                pageCache.remove("flag_cycperiodtype");
                return;
            } else {
                // The default reports depend on the period type as well, so existing rows again
                // require confirmation; callback key "changeperiodtype".
                if (CollectionUtils.isNotEmpty(view.getModel().getDataEntity(true).getDynamicObjectCollection("taskfillobjs"))) {
                    view.showConfirm(ResManager.loadKDString("切换“周期类型”，将替换任务配置的报表，确定切换？", "CycCollService_0",
                            "sihc-soehrr-business", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("changeperiodtype", plugin));
                } else {
                    // 如果没有选择报表，则清空分录后直接重新生成
                    view.getModel().deleteEntryData("taskfillobjs");
                    // 如果新的报表分类不为空，则获取新的默认报表
                    final DynamicObject reportClassify = (DynamicObject) view.getModel().getValue("reportclassify");
                    // 设置默认报表
                    setDefaultRptTpl(reportClassify, view);
                    // 控制是否显隐快速设置的页签
                    final boolean autoFillVisible = collectTaskService.setFastAutoFillVisible(view);
                    if(autoFillVisible){
                        view.getModel().setValue("isfastautofill", true);
                    }
                    isShowIsLarge(view);
                }
            }
            // 旧值为空：null->not null
        } else if (null == oldValue) {
            // If no classify is chosen yet, setDefaultRptTpl returns at once, so the date tabs are
            // not refreshed on this path.
            DynamicObject reportClassify = (DynamicObject) dataModel.getValue("reportclassify");
            // 设置默认报表
            setDefaultRptTpl(reportClassify, view);
            // 控制是否显隐快速设置的页签
            final boolean autoFillVisible = collectTaskService.setFastAutoFillVisible(view);
            if(autoFillVisible){
                view.getModel().setValue("isfastautofill", true);
            }
            isShowIsLarge(view);
        }
    }

    /**
     * 是否大数据量改变事件
     * @param args 改变监听事件
     * @param view 采集任务页面
     * @param plugin 采集任务插件
     */
    public void isLargeChangeHandler(PropertyChangedArgs args, IFormView view, IFormPlugin plugin) {
        IPageCache pageCache = view.getPageCache();
        Boolean newValue = (Boolean) args.getChangeSet()[0].getNewValue();
        // Stores the new value as "true" or "false", despite the key name; the plugin's confirm
        // callback can read it from the cache.
        pageCache.put("oldLargeDetil", String.valueOf(newValue));
        // Unless the "flag_islarge" cancel marker is present, every toggle asks for confirmation
        // before the reports are replaced.
        if ("cancel".equals(pageCache.get("flag_islarge"))) {
            pageCache.remove("flag_islarge");
            return;
        } else {
            view.showConfirm(ResManager.loadKDString("大数据量明细表开关切换，将替换任务配置的报表，确认继续？",
                    "CollectTaskPlugin_34", "sihc-soehrr-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("changeLarge", plugin));
        }
    }

    /**
     * 设置默认报表
     * @param newRptClassify
     * @param view
     */
    public void setDefaultRptTpl(DynamicObject newRptClassify, IFormView view) {
        // A null classify leaves both the entry and the date tabs untouched.
        if (null == newRptClassify) {
            return;
        }
        IDataModel dataModel = view.getModel();
        DynamicObject cycCollectTask = dataModel.getDataEntity();
        // Org, period type and large-data flag all come from the current form data, so callers
        // must set them before calling.
        long orgId = cycCollectTask.getLong("org.id");
        // 新的周期类型
        long periodTypeId = cycCollectTask.getLong("cycperiodtype.id");
        // 是否大数据量明细表
        boolean isLarge = view.getModel().getDataEntity(true).getBoolean("islarge");
        // 查询默认报表
        DynamicObject[] rptTpls = rptTplQueryService.queryRptTplByClassPeriod(newRptClassify.getLong("id"), periodTypeId, orgId, isLarge);
        // 按报表编号排序
        List<DynamicObject> sortRptTpls = Arrays.stream(rptTpls).sorted(Comparator.comparing(dy -> dy.getString("number"), Comparator.naturalOrder())).collect(Collectors.toList());

        // 执行单位
        List<DynamicObject> configExeUnits = collectTaskService.getConfigExeUnit(view, "soehrr_cyccollecttask");
        // 最多生成100行
        for (int i = 0; i < Math.min(sortRptTpls.size(), 100); i++) {
            // createNewEntryRow returns the index of the new row, used below to reach that row's
            // fill-unit collection.
            int newEntryRow = dataModel.createNewEntryRow("taskfillobjs");
            DynamicObject rptTpl = sortRptTpls.get(i);
            dataModel.setValue("rpttpl", rptTpl, newEntryRow);
            if (HRCollUtil.isNotEmpty(configExeUnits)) {
                // 执行单位
                DynamicObjectCollection fillUnits = ((DynamicObject) dataModel.getDataEntity(true).getDynamicObjectCollection("taskfillobjs").get(newEntryRow))
                        .getDynamicObjectCollection("fillunits");
                configExeUnits.forEach(dynamicObject -> {
                    DynamicObject fillUnit = fillUnits.addNew();
                    fillUnit.set("fbasedataid", dynamicObject);
                });
            }
        }
        // The date tabs are refreshed only after all rows exist, then the grid is pushed to the
        // client.
        this.initDistributeDateEntry(view);
        view.updateView("taskfillobjs");
    }

    /**
     * 报表列表添加关闭事件
     * @param ccbe
     * @param view
     */
    public void addReportCloseCallBackHandler(ClosedCallBackEvent ccbe, IFormView view) {
        IDataModel dataModel = view.getModel();
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) ccbe.getReturnData();
        DynamicObjectCollection taskFillObjEntry = dataModel.getEntryEntity("taskfillobjs");
        // No data comes back when the list is closed without a selection; the entry stays
        // unchanged.
        if (null == returnData) {
            return;
        }
        // Trims returnData in place, so the loop below never grows the entry beyond 100 rows.
        checkReportsSize(taskFillObjEntry, returnData, view);

        // Taken after trimming and before appending. With 3 existing rows and 2 selected, the new
        // rows land at indexes 3 and 4.
        int size = taskFillObjEntry.size();

        // 执行单位
        List<DynamicObject> configExeUnits = collectTaskService.getConfigExeUnit(view, "soehrr_cyccollecttask");

        // 追加到已有分录之后
        for (int tag = 0; tag < returnData.size(); tag++) {
            int index = tag + size;
            ListSelectedRow listSelectedRow = returnData.get(tag);
            // Relies on the list returning Long primary keys; any other key type fails this cast.
            Long primaryKeyValue = (Long) listSelectedRow.getPrimaryKeyValue();
            dataModel.createNewEntryRow("taskfillobjs");
            dataModel.setValue("rpttpl", primaryKeyValue, index);
            if (HRCollUtil.isNotEmpty(configExeUnits)) {
                // 执行单位
                DynamicObjectCollection fillUnits = ((DynamicObject) dataModel.getDataEntity(true).getDynamicObjectCollection("taskfillobjs").get(index))
                        .getDynamicObjectCollection("fillunits");
                configExeUnits.forEach(dynamicObject -> {
                    DynamicObject fillUnit = fillUnits.addNew();
                    fillUnit.set("fbasedataid", dynamicObject);
                });
            }
        }
        view.updateView("taskfillobjs");
    }

    /**
     * 校验报表条数不能超过100条
     *
     * @param taskFillObjEntry
     * @param returnData
     * @param view
     */
    private void checkReportsSize(DynamicObjectCollection taskFillObjEntry, ListSelectedRowCollection returnData, IFormView view) {
        int entrySize = taskFillObjEntry.size();
        int total = returnData.size() + entrySize;
        final int maxSize = 100;
        if (total > maxSize) {
            ListSelectedRowCollection needRemoveList = new ListSelectedRowCollection();
            // 超出部分要删除掉
            int needRemoveTotal = total - maxSize;
            // [off, size)
            for (int i = returnData.size() - needRemoveTotal; i < returnData.size(); i++) {
                needRemoveList.add(returnData.get(i));
            }
            // removeAll mutates the caller's collection; that is how the trimmed selection reaches
            // addReportCloseCallBackHandler.
            returnData.removeAll(needRemoveList);
            view.showTipNotification(ResManager.loadKDString("最多可选择100条数据。", "CollectTaskFormService_4", "sihc-soehrr-business", new Object[0]));
        }
    }

    /**
     * 填报工具配置自动分配开始日期、结束日期设置
     * 填报工具配置自动分配事件
     */
    public void initDistributeDateEntry(IFormView view) {
        DynamicObject cycCollectTask = view.getModel().getDataEntity(true);
        // An id of 0 marks a task not yet saved: its handler builds fresh rows. A saved task
        // instead has its stored dates loaded into the display entry.
        long pkId = cycCollectTask.getLong("id");
        DynamicObject cycPeriodType = cycCollectTask.getDynamicObject("cycperiodtype");
        // Without a period type, only the placeholder tab "nodatatabpageap" is activated.
        if (HRObjectUtils.isEmpty(cycPeriodType)) {
            Tab tab = view.getControl("tabap");
            tab.activeTab("nodatatabpageap");
        } else {
            CycleCollectTaskEnum byPeriodType = CycleCollectTaskEnum.getByPeriodType(cycPeriodType.getLong("id"));
            // Only makes the matching tab visible; unlike the property-change variant, other
            // period tabs are not hidden first.
            view.setVisible(Boolean.TRUE, new String[]{byPeriodType.getTabKey()});
            Tab tab = view.getControl("tabap");
            tab.activeTab(byPeriodType.getTabKey());
            AbstractDateHandler dateHandler = ENTRY_DATE_HANDLERS.get(byPeriodType);
            if (pkId == 0L) {
                dateHandler.initViewEntry(view);
            } else {
                dateHandler.setDisDateToShowEntry(view);
            }
        }
        // Marks the model unchanged, so the rows filled in programmatically do not count as
        // unsaved user edits.
        view.getModel().setDataChanged(false);
    }

    /**
     * 周期类型监听，页签展示
     */
    public void initDistributeDateEntryByProperChange(IFormView view, Long cycperiodtypeId) {
        DynamicObject cycCollectTask = view.getModel().getDataEntity(true);
        long pkId = cycCollectTask.getLong("id");

        // Takes the period id from the caller rather than the entity; null and 0 both lead to the
        // placeholder tab.
        if (cycperiodtypeId == null || cycperiodtypeId == 0L) {
            Tab tab = view.getControl("tabap");
            tab.activeTab("nodatatabpageap");
        } else {
            // 先全部隐藏
            for (CycleCollectTaskEnum taskEnum : CycleCollectTaskEnum.values()) {
                view.setVisible(Boolean.FALSE, new String[]{taskEnum.getTabKey()});
            }
            // 获取对应的页签key
            CycleCollectTaskEnum byPeriodType = CycleCollectTaskEnum.getByPeriodType(cycperiodtypeId);
            view.setVisible(Boolean.TRUE, new String[]{byPeriodType.getTabKey()});
            Tab tab = view.getControl("tabap");
            tab.activeTab(byPeriodType.getTabKey());
            AbstractDateHandler dateHandler = ENTRY_DATE_HANDLERS.get(byPeriodType);
            if (pkId == 0L) {
                dateHandler.initViewEntry(view);
            } else {
                dateHandler.setDisDateToShowEntry(view);
            }
            // Reached only for a real period type; the placeholder branch leaves the dirty state
            // as it is.
            view.getModel().setDataChanged(false);
        }
    }


    /**
     * 打开批量设置数据开始、结束日期界面
     *
     */
    public void openBatchSetDateEntry(IFormPlugin plugin, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soehrr_cycbatchsetting");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The modal's result comes back to the plugin under key "batchsettingdate".
        parameter.setCloseCallBack(new CloseCallBack(plugin, "batchsettingdate"));

        Tab tab = view.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // The period type is taken from the active tab, so that tab must belong to one of the enum
        // values.
        CycleCollectTaskEnum taskEnum = CycleCollectTaskEnum.getByTab(currentTab);
        parameter.setCustomParam("periodtype", taskEnum.getPeriodTypeId());
        // 把当前是否是快速设置传过去
        parameter.setCustomParam("isfastautofill", view.getModel().getValue("isfastautofill"));
        // 将真正的开始时间和结束时间传到批量设置中去
        EntryGrid entryGrid = view.getControl(taskEnum.getEntryName());
        DynamicObject[] entryDyData = entryGrid.getEntryData().getDataEntitys();
        // 取第一行的真正日期
        Date realEndDataTime = entryDyData[0].getDate(taskEnum.getFieldPrefix() + "dataendtime" + "val");
        Date realStartDataTime = entryDyData[0].getDate(taskEnum.getFieldPrefix() + "datastarttime" + "val");
        parameter.setCustomParam("realEndDataTime", realEndDataTime);
        parameter.setCustomParam("realStartDataTime", realStartDataTime);
        view.showForm(parameter);
    }


    /**
     * 批量设置分配日期关闭回调，按当前页签的周期类型回填分配日期
     *
     */
    public void batchSetDateHandler(ClosedCallBackEvent ccbe, IFormView view) {
        Object returnData = ccbe.getReturnData();
        if (HRObjectUtils.isEmpty(returnData)) {
            return;
        }
        // The modal is expected to return a map of string keys to integer values; the cast is not
        // checked at run time.
        @SuppressWarnings("unchecked")
        Map<String, Integer> returnMap = (Map<String, Integer>) returnData;
        //要将分配日期回填到对应的管理界面
        Tab tab = view.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        CycleCollectTaskEnum taskEnum = CycleCollectTaskEnum.getByTab(currentTab);

        EntryGrid entryGrid = view.getControl(taskEnum.getEntryName());
        DynamicObject[] entryDyData = entryGrid.getEntryData().getDataEntitys();
        // Every row of the active period entry is updated, not only selected rows, despite the
        // loop variable's name.
        for (int selectRow = 0; selectRow < entryDyData.length; selectRow++) {
            DynamicObject entryDyDatum = entryDyData[selectRow];
            // The same handler is looked up for every row. When none exists, rows are left as they
            // are, but the success notice below is still shown.
            AbstractDateHandler dateHandler = ENTRY_DATE_HANDLERS.get(taskEnum);
            if (null != dateHandler) {
                String userMonthDayFormat = dateHandler.getUserMonthDayFormat();
                // 根据周期类型判断将分配日期设置到相应的界面
                dateHandler.setSettingDateToEntry(view.getModel(), selectRow, returnMap, entryDyDatum, userMonthDayFormat);
            }
        }
        view.updateView(taskEnum.getEntryName());
        view.showSuccessNotification(ResManager.loadKDString("设置成功。", "CollectTaskFormService_10", "sihc-soehrr-business", new Object[0]));
    }


    /**
     * 获取周期类型下的处理器
     * @param periodTypeId 周期类型id
     * @return 日期处理
     */
    public AbstractDateHandler getHandlerByPeriodTypeId(long periodTypeId) {
        CycleCollectTaskEnum taskEnum = CycleCollectTaskEnum.getByPeriodType(periodTypeId);
        AbstractDateHandler dateHandler = ENTRY_DATE_HANDLERS.get(taskEnum);
        if (null == dateHandler) {
            // Turns a missing handler into a parameter error whose message names
            // AbstractDateHandler.
            throw new KDException(BosErrorCode.paramError, String.format(CusExceptionEnum.CALLBACK_ERROR.getName(), "AbstractDateHandler"));
        }
        return dateHandler;
    }

    /**
     * Replaces the fill units of every selected taskfillobjs row with the units chosen in the
     * pop-up, in the order they were chosen.
     */
    public void fillUnitsCloseCallBackHandler(ClosedCallBackEvent ccbe, IFormView view) {
        IDataModel dataModel = view.getModel();
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) ccbe.getReturnData();
        if (null == returnData) {
            return;
        }
        // The size check runs against the returned selection before any ids are read from it.
        collectTaskService.checkFillUnitsSize(view, returnData);
        // 此处不应该使用 contains 方法，因为contains方法底层依赖的是比较器
        // 而 ListSelectedRow 中的 value 是一个obj，具体类型跟实际查出来的类型有关，判断可能有误
        List<Long> orgIds = returnData.stream().map(obj -> (Long) obj.getPrimaryKeyValue()).collect(Collectors.toList());
        // Loads the units by id in one query. The result order is not tied to the selection, hence
        // the nested loop below.
        DynamicObject[] orgs = adminOrgHelper.loadDynamicObjectArray(new QFilter("id", "in", orgIds).toArray());
        // 按弹窗返回的顺序排序
        List<DynamicObject> sortedOrgList = Lists.newArrayListWithExpectedSize(returnData.size());
        // 两个集合，一一比较
        for (ListSelectedRow returnDatum : returnData) {
            for (DynamicObject org : orgs) {
                // The Long key is unboxed and compared by value. Selection [30, 10] with loaded
                // [10, 30] yields [30, 10].
                if ((Long) returnDatum.getPrimaryKeyValue() == org.getLong("id")) {
                    sortedOrgList.add(org);
                }
            }
        }
        EntryGrid entryGrid = view.getControl("taskfillobjs");
        // With no grid rows selected, nothing is changed, though the view is still refreshed.
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection fillObjects = dataModel.getDataEntity(true).getDynamicObjectCollection("taskfillobjs");
        for (int selectRow : selectRows) {
            // 选中行的填报单位
            DynamicObjectCollection fill = ((DynamicObject) fillObjects.get(selectRow)).getDynamicObjectCollection("fillunits");
            // 先清空再按顺序重新添加
            fill.clear();
            for (DynamicObject obj : sortedOrgList) {
                DynamicObject dynamicObject = fill.addNew();
                dynamicObject.set("fbasedataid", obj);
            }
        }
        // 更新视图
        view.updateView("taskfillobjs");
    }

    // 将展示分录同步到分配日期明细中
    public void setShowEntryToDisDate(DynamicObject cycCollectTask) {
        // 清除接收的时间信息
        DynamicObjectCollection entryEntity = cycCollectTask.getDynamicObjectCollection("entryentity");
        // Cleared before the period check, so a task without a period type ends with an empty
        // entryentity.
        entryEntity.clear();
        DynamicObject cycperiodtype = cycCollectTask.getDynamicObject("cycperiodtype");
        if (HRObjectUtils.isEmpty(cycperiodtype)) {
            return;
        }
        // 根据周期类型进行数据同步
        long periodTypeId = cycperiodtype.getLong("id");
        CycleCollectTaskEnum byPeriodType = CycleCollectTaskEnum.getByPeriodType(periodTypeId);
        // Each period type keeps its display rows in its own entry, named by the enum; the
        // matching handler copies them into entryentity.
        DynamicObjectCollection datePeriodEntry = cycCollectTask.getDynamicObjectCollection(byPeriodType.getEntryName());
        AbstractDateHandler dateHandler = ENTRY_DATE_HANDLERS.get(byPeriodType);
        dateHandler.setShowEntryToDisDate(datePeriodEntry, entryEntity);
    }

    /**
     * 报表ID查已启用的任务数据
     * @param rptTplId 报表id
     * @return 任务
     */
    public DynamicObject[] queryByRptTplId(long rptTplId) {
        // Filters on an entry field, so a task matches when any of its rows references the
        // template.
        QFilter qFilter = new QFilter("taskfillobjs.rpttpl", "=", rptTplId);
        qFilter.and(HrrQfilterUtils.enable());
        return load(qFilter.toArray());
    }

    /**
     * 按分配单位和报表分类查询其他已启用的任务数据
     * @param disUnitId 部门id
     * @param repClassifyId 报表分类
     * @param id 采集任务id
     * @return 同一部门同一报表分类下的采集任务
     */
    public DynamicObject[] queryByUnitAndClassify(long disUnitId, long repClassifyId, long id) {
        QFilter qFilter = new QFilter("disunit", "=", disUnitId);
        qFilter.and(new QFilter("reportclassify", "=", repClassifyId));
        // Excludes the task itself, so a caller can look for other enabled tasks with the same
        // unit and classify.
        qFilter.and(new QFilter("id", "!=", id));
        qFilter.and(new QFilter("enable", "=", "1"));
        return loadDynamicObjectArray(qFilter.toArray());
    }

    /**
     * 未启用时显示启用按钮
     * @param view 页面
     */
    public void showDisAndEnable(IFormView view) {
        IDataModel dataModel = view.getModel();
        String enable = (String)dataModel.getValue("enable");
        // Any value other than "1", including null, shows the enable buttons; this method never
        // hides them.
        if (!"1".equals(enable)) {
            view.setVisible(Boolean.TRUE, new String[]{"bar_enable", "bar_enablesave"});
        }
    }

    /**
     * 报表ID查已启用的任务数据
     * @param rptTplIds 报表id
     * @return 任务
     */
    public DynamicObject[] queryEnableByRptTplIds(List<Long> rptTplIds) {
        // Same result as queryByRptTplId, but for a list of templates in one query.
        QFilter[] qFilters = new QFilter[] {new QFilter("taskfillobjs.rpttpl", "in", rptTplIds), HrrQfilterUtils.enable()};
        return load(qFilters);
    }

    /**
     * 校验任务中是否有大数据量明细表
     * @param cycCollView
     */
    public void isShowIsLarge(IFormView cycCollView) {
        DynamicObjectCollection taskFillObjs = cycCollView.getModel().getDataEntity(true).getDynamicObjectCollection("taskfillobjs");
        // 隐藏是否大数据量
        cycCollView.setVisible(Boolean.FALSE, new String[]{"islarge"});
        // 关闭大数据量明细表开关
        cycCollView.getModel().setValue("islarge", Boolean.FALSE);
        if (CollectionUtils.isNotEmpty(taskFillObjs)) {
            // 报表信息集合
            List<DynamicObject> reportInfoList = taskFillObjs.stream().filter(taskFillObj -> taskFillObj.getDynamicObject("rpttpl") != null).map(taskFillObj -> taskFillObj.getDynamicObject("rpttpl")).collect(Collectors.toList());
            // 按报表种类分组
            Map<String, List<DynamicObject>> rptType = reportInfoList.stream().collect(Collectors.groupingBy(report -> report.getString("rpttype")));
            // Zero groups means no row had a template.
            if (rptType.size() == 0) {
                // 报表都没选，隐藏大数据量明细表开关
                cycCollView.setVisible(Boolean.FALSE, new String[]{"islarge"});
                cycCollView.getModel().setValue("islarge", Boolean.FALSE);
            } else if (rptType.size() == 1 && !rptType.containsKey("1")){
                // 只选择非普通报表的报表种类，隐藏大数据量明细表开关
                cycCollView.setVisible(Boolean.FALSE, new String[]{"islarge"});
                cycCollView.getModel().setValue("islarge", Boolean.FALSE);
            } else {
                // 有普通报表，显示大数据量明细表开关
                cycCollView.setVisible(Boolean.TRUE, new String[]{"islarge"});
                // 关闭是否大数据量明细表开关
                if (cycCollView.getModel().getDataEntity(true).getBoolean("islarge")) {
                    cycCollView.getModel().setValue("islarge", false);
                    // The "reportclasschange" marker is written to the page cache only when the
                    // switch had to be turned off here.
                    cycCollView.getPageCache().put("reportclasschange", "true");
                }
            }
        }
    }

    /**
     * 校验任务中是否有大数据量明细表-编辑状态
     * @param cycCollView：任务单据
     */
    public void isShowIsLarge4EditStatus(IFormView cycCollView) {
        DynamicObjectCollection taskFillObjs = cycCollView.getModel().getDataEntity(true).getDynamicObjectCollection("taskfillobjs");
        // Unlike isShowIsLarge, nothing is reset first, rows are not filtered for a missing
        // template, and the visible branch keeps the stored islarge value. An empty entry changes
        // nothing.
        if (CollectionUtils.isNotEmpty(taskFillObjs)) {
            List<DynamicObject> reportInfoList = taskFillObjs.stream().map(taskFillObj -> taskFillObj.getDynamicObject("rpttpl")).collect(Collectors.toList());
            Map<String, List<DynamicObject>> rptType = reportInfoList.stream().collect(Collectors.groupingBy(report -> report.getString("rpttype")));
            if (rptType.size() == 0) {
                // 报表都没选，隐藏大数据量明细表开关
                cycCollView.setVisible(Boolean.FALSE, new String[]{"islarge"});
                cycCollView.getModel().setValue("islarge", false);
            } else if (rptType.size() == 1 && !rptType.containsKey("1")){
                // 只选择非普通报表的报表种类，隐藏大数据量明细表开关
                cycCollView.setVisible(Boolean.FALSE, new String[]{"islarge"});
                cycCollView.getModel().setValue("islarge", false);
            } else {
                // 有普通报表，显示大数据量明细表开关
                cycCollView.setVisible(Boolean.TRUE, new String[]{"islarge"});
            }
        }
    }
}
