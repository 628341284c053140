/*
 * Handles a cell-update notification from the fill-task spreadsheet and works only on sheets that
 * have a fill or total area and are not of DETAIL type. For each changed cell it may record the
 * typed value as a user-input row, but only when the cell lies outside every calculation and
 * summary area. If a validation rule refers to the cell, it also queues validation entries for it.
 * The rule cells are parsed once from the template rule expressions, and both that map and the
 * growing list of queued ReportVerParam entries are kept gzip-serialized in the page cache. When
 * any queued cell matters, a GetRangeValuesCommand reads the areas of statistics sheets. The event
 * is always cancelled, and user-input rows are saved after that command is issued.
 */
package kd.sihc.soehrr.business.listener.filltask;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.DataTableManager;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.internal.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.application.report.ReportVerParam;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskHelper;
import kd.sihc.soehrr.business.domain.quickfill.FillByUserInputService;
import kd.sihc.soehrr.common.check.ExpressionSplitor;
import kd.sihc.soehrr.common.dto.RepValidatorDto;
import kd.sihc.soehrr.common.spread.command.GetRangeValuesCommand;
import kd.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sihc.soehrr.common.spread.notify.NotifyListener;

public class FillTaskUpdCellListener implements NotifyListener {

    private static final Log LOG = LogFactory.getLog(FillTaskUpdCellListener.class);
    /**
     * Page-cache key under which getAllSheetCells stores the serialized cell-to-sheets map, so the
     * rules are parsed only once per page cache.
     */
    private static final String VER_RULE_KEY = "ruleMapCellVerCacheKey";
    /**
     * Supplies the view and sheet manager used by every method; set once in the constructor.
     */
    private SpreadModelParam spreadModelParam;

    public FillTaskUpdCellListener(final SpreadModelParam spreadParam) {
        this.spreadModelParam = spreadParam;
    }

    /**
     * Entry point: it skips sheets with no fill/total area or of DETAIL type, then walks each
     * posted cell once, collecting user-input rows and validation entries, and finally stores
     * both.
     */
    @Override
    public void doNotify(final NotifyEvent event) {
        IFormView fillTaskView = spreadModelParam.getView();
        String sheetName = FillTaskHelper.getActiveSheetName(fillTaskView);
        AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(spreadModelParam.getSheetManager().getInvokerByName(sheetName));
        // Cancelling here as well keeps the default handling from running for detail sheets and
        // for sheets without an area.
        if (null == fillOrTotalArea || fillOrTotalArea.getRptTplType() == RptTypeEnum.DETAIL) {
            event.setCancel(true);
            return;
        }
        Stopwatch started = Stopwatch.createStarted();
        String entityId = fillTaskView.getEntityId();
        SpreadPostDataInfo param = (SpreadPostDataInfo) event.getParam();
        // Each entry carries the row under "r", the column under "c" and the value under "v".
        List<LinkedHashMap<String, Object>> values = param.getValues();
        List<String> orderSheetNames = FillTaskHelper.getOrderSheetNamesByCache(fillTaskView);
        Map<String, Set<String>> sheetNumberMapCells = this.getAllSheetCells(fillTaskView);
        boolean doCheck = false;
        // Areas are loaded only when user input is recorded, since their sole use is to exclude
        // computed cells from that record.
        boolean recordUserInput = this.isNeedUserInput(fillTaskView);
        List<AreaSettingDto> calAreas = Lists.newArrayListWithExpectedSize(10);
        if (recordUserInput) {
            calAreas = this.getAndSetCalAreas(sheetName);
        }
        List<DynamicObject> updateFillByUserInput = Lists.newArrayListWithCapacity(10);
        Set<String> cellAreaMemo = Sets.newHashSetWithExpectedSize(16);
        IPageCache pageCache = fillTaskView.getPageCache();
        String cacheKey = ReportVerParam.class.getName();
        // Validation entries accumulate across notifications: the earlier list is read back from
        // the page cache and extended, not replaced.
        String verParamStr = pageCache.get(cacheKey);
        List<ReportVerParam> clickVerParams;
        if (HRStringUtils.isNotEmpty(verParamStr)) {
            clickVerParams = (List<ReportVerParam>) GzipTools.deSerializedBytes(verParamStr);
        } else {
            clickVerParams = Lists.newArrayListWithExpectedSize(10);
        }
        // Fill-task primary key stored on each user-input row.
        long fillTaskId = (long) fillTaskView.getModel().getValue("id");
        for (LinkedHashMap<String, Object> cellVal : values) {
            Integer r = (Integer) cellVal.get("r");
            Integer c = (Integer) cellVal.get("c");
            // Cell key in the row:col:rows:cols form that SpreadSelector takes; e.g. r=3, c=4
            // gives "3:4:1:1".
            String cellArea = r + ":" + c + ":1:1";
            // A cell posted more than once in one event is handled only on its first occurrence.
            if (cellAreaMemo.contains(cellArea)) {
                continue;
            }
            cellAreaMemo.add(cellArea);
            // Rule map keys are "row:col" without the span, e.g. "3:4".
            Set<String> needCheckSheets = sheetNumberMapCells.get(r + ":" + c);
            Object v = cellVal.get("v");
            SpreadSelector valSelector = new SpreadSelector(cellArea);
            List<AreaSettingDto> inCals = valSelector.getListInArea(calAreas);
            if (recordUserInput) {
                // 单元格不在计算或汇总区域内时才记录为用户输入项
                if (HRCollUtil.isEmpty(inCals)) {
                    this.addUserInputRecord(updateFillByUserInput, cellVal, fillTaskId, sheetName);
                }
            }
            // Only cells referenced by a rule whose sheet set contains the active sheet go
            // further.
            if (HRCollUtil.isEmpty(needCheckSheets) || !needCheckSheets.contains(sheetName)) {
                continue;
            }
            // 保存校验数据到缓存中
            doCheck = true;
            for (String needCheckSheet : needCheckSheets) {
                // One entry is added per sheet whose rules touch this cell, each carrying the full
                // comma-joined sheet order; e.g. a cell referenced from two sheets adds two
                // entries.
                ReportVerParam reportVerParam = new ReportVerParam(needCheckSheet, String.join(",", orderSheetNames),
                    r, c, v);
                clickVerParams.add(reportVerParam);
            }
        }
        // Written back every time so that getCheckSheetParams, which reads the same key, sees this
        // event's entries.
        pageCache.put(cacheKey, GzipTools.toByteSerialized(clickVerParams));
        if (doCheck) {
            // 保存页面参数到缓存
            fillTaskView.cacheFormShowParameter();
            // 需要对已录入表作统计位置并且公式带有本表数据的校验公式验证一次数据是否正确
            Map<Integer, SpreadSelector> params = this.getCheckSheetParams(orderSheetNames);
            // Asks the spreadsheet for the values in each statistics sheet's area, keyed by sheet
            // position.
            GetRangeValuesCommand getRangeValuesCommand = new GetRangeValuesCommand(params);
            getRangeValuesCommand.invokeMethod(spreadModelParam);
        }
        // The event is always cancelled once processing is done.
        event.setCancel(true);
        LOG.info(entityId);
        // Saved after the validation command, and only when at least one cell fell outside all
        // calculation and summary areas.
        if (!updateFillByUserInput.isEmpty()) {
            new FillByUserInputService().saveOrUpdate(updateFillByUserInput, spreadModelParam);
        }
        LOG.info("FillTaskUpdCellListener excute cost {}ms", started.elapsed(TimeUnit.MILLISECONDS));
    }

    /**
     * Builds an unsaved soehrr_fillbyuserinput row holding the cell's coordinates, its value as
     * text, and the task and sheet it belongs to; the caller saves the batch.
     */
    private void addUserInputRecord(List<DynamicObject> updateFillByUserInput, LinkedHashMap<String, Object> cellVal,
                                    long pkId, String sheetName) {
        DynamicObject emptyObj = HRBaseServiceHelper.create("soehrr_fillbyuserinput").generateEmptyDynamicObject();
        Integer r = (Integer) cellVal.get("r");
        Integer c = (Integer) cellVal.get("c");
        Object v = cellVal.get("v");
        emptyObj.set("r", r);
        emptyObj.set("c", c);
        // String.valueOf turns a null cell value into the text "null".
        emptyObj.set("v", String.valueOf(v));
        emptyObj.set("filltaskid", pkId);
        emptyObj.set("sheetcombo", sheetName);
        updateFillByUserInput.add(emptyObj);

    }

    /**
     * Returns the sheet's CAL areas followed by its TOTAL_SUMMARY areas; a cell in either is
     * treated as computed rather than typed.
     */
    private List<AreaSettingDto> getAndSetCalAreas(String sheetName) {
        // 合并计算区域与合计汇总区域
        List<AreaSettingDto> calAreas = RepCacheService.ins().getExistAreaByType(spreadModelParam.getSheetManager().getInvokerByName(sheetName), AreaSettingEnum.CAL);
        List<AreaSettingDto> totalArea = RepCacheService.ins().getExistAreaByType(spreadModelParam.getSheetManager().getInvokerByName(sheetName), AreaSettingEnum.TOTAL_SUMMARY);
        calAreas.addAll(totalArea);
        return calAreas;
    }

    /**
     * Decides whether typed cells should be recorded as user input for this notification.
     */
    private boolean isNeedUserInput(IFormView fillTaskView) {
        boolean isMainTainDetail = "D".equals(fillTaskView.getModel().getValue("fastfillstatus"));
        // The flag suppresses recording for one notification only, since it is removed as soon as
        // it is seen; it matters only on the base-org branch.
        if (!Objects.isNull(fillTaskView.getPageCache().get("FillTaskUpdCellListener"))) {
            fillTaskView.getPageCache().remove("FillTaskUpdCellListener");
            // 页面缓存中存在标记时清除标记，本次不记录
            isMainTainDetail = false;
        }
        Object hatchsolution = fillTaskView.getModel().getValue("hatchsolution");
        // A missing or zero hatchsolution counts as the base organization.
        boolean isBaseOrg = hatchsolution == null || (long) hatchsolution == 0;
        LOG.info("current view fastfillstatus is {}", fillTaskView.getModel().getValue("fastfillstatus"));
        Boolean isImportData = (Boolean) fillTaskView.getModel().getValue("isimportdata");
        // && binds tighter than ||: e.g. hatchsolution 0 with fastfillstatus "D" and no flag gives
        // true, while with hatchsolution 5 the result depends only on isimportdata.
        return isBaseOrg && isMainTainDetail || (!isBaseOrg && isImportData);
    }

    /**
     * 获取统计类型表的填报或合计区域，按表顺序索引
     *
     * @param orderSheetNames 有序表名
     * @return 表序号与区域选择器集合
     */
    private Map<Integer, SpreadSelector> getCheckSheetParams(List<String> orderSheetNames) {
        // Maps each statistics-type sheet to its fill or total area, keyed by its index in
        // orderSheetNames; e.g. order [A, B, C] with only B of statistics type yields {1: B's
        // area}.
        IFormView fillTaskView = spreadModelParam.getView();
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        String cacheKey = ReportVerParam.class.getName();
        IPageCache pageCache = fillTaskView.getPageCache();
        String verParamStr = pageCache.get(cacheKey);
        Map<Integer, SpreadSelector> params = Maps.newHashMapWithExpectedSize(16);
        // With no queued validation entries there is nothing to check, so an empty map is
        // returned.
        if (HRStringUtils.isEmpty(verParamStr)) {
            return params;
        }
        List<DataTableManager> dataTableManagers = sheetManager.getDataTableManagers();
        for (DataTableManager dataTableManager : dataTableManagers) {
            CacheObjInvoker invoker = dataTableManager.getInvoker();
            String sheetName = dataTableManager.getSheetName();
            int index = orderSheetNames.indexOf(sheetName);
            // Sheets outside the ordered list or without a cache invoker are skipped.
            if (index < 0 || null == invoker) {
                continue;
            }

            AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(invoker);
            if (null != fillOrTotalArea) {
                RptTypeEnum rptTplType = fillOrTotalArea.getRptTplType();
                if (RptTypeEnum.STATISTICS == rptTplType) {
                    params.put(index, fillOrTotalArea.convert2Selector());
                }
            }
        }
        return params;
    }


    /**
     * 获取各表需要校验的位置
     * key为excel定位坐标,如1:2格式
     * value为对应的表名
     *
     * @param fillTaskView 填报任务视图
     * @return 单元格坐标与表名集合
     */
    public Map<String, Set<String>> getAllSheetCells(IFormView fillTaskView) {
        // Serves the map from the page cache when present, so rules changed after the first build
        // are not seen by this page.
        String verRuleStr = (String) fillTaskView.getPageCache().get(VER_RULE_KEY);
        if (HRStringUtils.isNotEmpty(verRuleStr)) {
            LOG.info("FillTaskUpdCellListener.getAllSheetCells has sheetNumberMapCells direct return");
            return (Map<String, Set<String>>) GzipTools.deSerializedBytes(verRuleStr);
        }
        List<RepValidatorDto> allSheetsVerRules = spreadModelParam.getSheetManager().getAllSheetRuleByEntity("soehrr_rpttplverrule");
        Map<String, Set<String>> sheetNumberMapCells = Maps.newHashMapWithExpectedSize(allSheetsVerRules.size());
        for (RepValidatorDto verRule : allSheetsVerRules) {
            String checkExpression = verRule.getExpression();
            // Each item is read as sheet!cell; e.g. "T01!3:4" adds sheet "T01" under key "3:4".
            List<String> sheetAndCells = ExpressionSplitor.splitItem(checkExpression);
            for (String sheetAndCell : sheetAndCells) {
                if (HRStringUtils.isEmpty(sheetAndCell)) {
                    continue;
                }
                String[] sheetCellArr = sheetAndCell.split("!");
                String srcSheetNumber = sheetCellArr[0].trim();
                String cellNumPoint = sheetCellArr[1].trim();
                Set<String> sheetNumbers = sheetNumberMapCells.get(cellNumPoint);
                // A set is never stored empty, so this branch runs only for a cell not seen
                // before.
                if (HRCollUtil.isEmpty(sheetNumbers)) {
                    sheetNumbers = Sets.newHashSetWithExpectedSize(16);
                    sheetNumbers.add(srcSheetNumber);
                    sheetNumberMapCells.put(cellNumPoint, sheetNumbers);
                } else {
                    sheetNumbers.add(srcSheetNumber);
                }
            }
        }
        // Cached for the later calls from doNotify.
        fillTaskView.getPageCache().put(VER_RULE_KEY, GzipTools.toByteSerialized(sheetNumberMapCells));
        return sheetNumberMapCells;
    }

}
