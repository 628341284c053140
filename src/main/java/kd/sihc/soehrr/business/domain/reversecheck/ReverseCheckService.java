/*
 * Manages the reverse-check setting of a report template and applies it on the fill and summary
 * screens. Records are stored under the soehrr_reversecheck entity and are also held as
 * ReverseCheckDto entries in each sheet's cache through CacheObjInvoker. The template screen opens
 * the setting form and writes the returned record into the cache. The fill screen calls
 * checkAndOpenReverse to decide which quick-fill cells may be reverse-checked and to mark them.
 * Clicking a marked cell then opens the list dialog through one of the two F7 methods. Each cached
 * entry must already carry a quick-fill rule (RapidAccessDto), because the setting is built on
 * that rule.
 */
package kd.sihc.soehrr.business.domain.reversecheck;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.enums.CollectTypeEnum;
import kd.sdk.sihc.soehrr.common.internal.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.internal.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.internal.spread.Cell;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.internal.tools.HrrQfilterUtils;
import kd.sdk.sihc.soehrr.common.internal.tools.MapInitHelper;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.model.RapidAccessDto;
import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.application.fastautofill.FastAutoFillService;
import kd.sihc.soehrr.business.domain.cache.QueryInitCache;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskHelper;
import kd.sihc.soehrr.business.domain.quickfill.AutoGetNumFormHelper;
import kd.sihc.soehrr.business.domain.quickfill.RapidAccessService;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.business.external.SystemParamExternalService;
import kd.sihc.soehrr.common.dto.ReverseCheckDto;
import kd.sihc.soehrr.common.dto.UserInputRecordDto;
import kd.sihc.soehrr.common.entity.RptInfoByFillTask;
import kd.sihc.soehrr.common.spread.command.SetCellLinkCommand;
import kd.sihc.soehrr.common.spread.command.SetCellStyleCommand;
import kd.sihc.soehrr.common.spread.properties.SpreadProperties;

/**
 * 反写校验服务
 */
public class ReverseCheckService extends HRBaseServiceHelper implements QueryInitCache{

    /**
     * Shared by every instance and read on each checkAndOpenReverse call to get the system switch
     * that lets already-typed cells still be reverse-checked.
     */
    private static final SystemParamExternalService SYSTEMPARAM_SERVICE = new SystemParamExternalService();

    /**
     * Binds the inherited load helpers to the soehrr_reversecheck entity, so every
     * loadDynamicObjectArray call in this class queries that entity.
     */
    public ReverseCheckService() {
        super("soehrr_reversecheck");
    }

    /**
     * Holder class: the JVM builds INSTANCE only when ins() first touches this class, so the
     * singleton is created lazily and only once without explicit locking.
     */
    private static class Instance {
        private static final ReverseCheckService INSTANCE = new ReverseCheckService();
    }

    public static ReverseCheckService ins(){
        return ReverseCheckService.Instance.INSTANCE;
    }

    @Override
    public DynamicObject[] loadByRptEntryIds(List<Long> rptEntryIds) {
        // Matches every reverse-check record whose repentryid is in the given list. The filter is
        // passed through as built, so an empty list is handed straight to the query.
        QFilter and = new QFilter("repentryid", "in", rptEntryIds);
        return this.loadDynamicObjectArray(and.toArray());
    }

    @Override
    public List<DynamicObject> queryByRepConfId(long reportConfId,long currentEntryId) {
        // The report-config filter comes from HrrQfilterUtils and is scoped to both the template
        // id and its current entry id.
        QFilter[] qFilters = HrrQfilterUtils.eqReportConf(reportConfId, currentEntryId);
        DynamicObject[] reverseChecks = this.loadDynamicObjectArray(qFilters);
        // Wraps the loaded array in a fixed-size list view, so callers cannot add or remove
        // elements.
        return Arrays.asList(reverseChecks);
    }

    @Override
    public String getCacheClass(){
        // Tells the shared cache loader which DTO class to build from the rows this service
        // returns.
        return ReverseCheckDto.class.getName();
    }

    @Override
    public DynamicObject[] queryByRptTplId(List<Long> rptTplIds) {
        // The reportconfid field holds the template id, so the given template ids are matched
        // against it.
        QFilter and = new QFilter("reportconfid", "in", rptTplIds);
        return super.loadDynamicObjectArray(new QFilter[] { and });
    }

    @Override
    public void refreshCopyNumber(List<ReportCacheDto> cacheDtoList, SpreadModelParam spreadModelParam, DynamicObject oldRptTpl, String newRptTplNumber) {

    }

    /**
     * 报表界面-设置-反写校验-显示反写校验表单
     */
    public void showReverseCheckPage(IFormPlugin plugin, SpreadModelParam spreadParam) {
        // The sheet manager supplies the cache invoker that is used both for the quick-fill rule
        // check and for the existing reverse-check entry.
        SheetManager sheetManager = spreadParam.getSheetManager();
        IFormView rptTplView = spreadParam.getView();
        DynamicObject rptTpl = (DynamicObject) rptTplView.getModel().getDataEntity();

        // 弹出本地表单界面
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soehrr_reversecheck");
        // The view's entity is used only for its primary key. The template is then reloaded for
        // its current entry, and the reloaded object supplies the id, entry id and classification
        // passed to the form.
        rptTpl = RptTplService.getInstance().queryNowEntryEntity(null, (Long) rptTpl.getPkValue());
        parameter.setCustomParam("id", rptTpl.getPkValue().toString());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("repentryid", RptTplService.getInstance().getCurrentEntryId(rptTpl));
        // The template page id lets the opened form refer back to the template view that opened
        // it.
        parameter.setCustomParam("soehrr_rpttpl", spreadParam.getView().getPageId());
        // 业务场景分类
        long rptTplClassifyId = rptTpl.getLong("reportclassify.id");
        parameter.setCustomParam("reportclassify", rptTplClassifyId);
        RapidAccessDto rapidAccessByCache = AutoGetNumFormHelper.getRapidAccessByCache(sheetManager.getInvoker());
        // A reverse check depends on a quick-fill rule with a data strategy. When no rule is
        // cached, or its strategy is 0, the user gets a tip and no form is opened.
        if (Objects.isNull(rapidAccessByCache) || rapidAccessByCache.getDatastrategy() == 0L) {
            rptTplView.showTipNotification(ResManager.loadKDString("请先设置“快速填报规则”。", "RapidAccessDto_1", "sihc-soehrr-business", new Object[0]));
            return;
        }
        parameter.setCustomParam("datastrategy", rapidAccessByCache.getDatastrategy());
        ReverseCheckDto reverseCheckDto = getReverseCheckByCache(sheetManager.getInvoker());
        if (null != reverseCheckDto) {
            // An existing setting is passed gzip-serialized under the DTO class name, so the form
            // can show it for editing. When none exists, the form opens without this parameter.
            parameter.setCustomParam(ReverseCheckDto.class.getName(), GzipTools.toByteSerialized(reverseCheckDto));
        }
        // 弹出框手动返回事件监听
        parameter.setCloseCallBack(new CloseCallBack(plugin,"soehrr_reversecheck"));
        rptTplView.showForm(parameter);
    }

    /**
     * 查询反写校验缓存
     */
    public ReverseCheckDto getReverseCheckByCache(CacheObjInvoker invoker){
        // At most one entry is expected per sheet, so only the first enabled entry is used. Any
        // others are ignored. Returns null when the list is empty.
        List<ReverseCheckDto> reverseCheckDtos = (List<ReverseCheckDto>)invoker
                .getAllEnableByEntityId("soehrr_reversecheck");
        if (HRCollUtil.isNotEmpty(reverseCheckDtos)) {
            return reverseCheckDtos.get(0);
        }
        return null;
    }

    /**
     * 更新缓存中的数据
     * @param returnData
     * @param spreadParam
     */
    public void setReverseCheck(Map<String, Object> returnData,SpreadModelParam spreadParam) {
        // A null or empty map, for example when the dialog was closed without saving, leaves the
        // cache untouched.
        if(HRMapUtils.isEmpty(returnData)) {
            return;
        }
        DynamicObject reverseCheckDy = (DynamicObject) returnData.get("data");
        SheetManager sheetManager = spreadParam.getSheetManager();
        ReverseCheckDto reverseCheckDto = getReverseCheckByCache(sheetManager.getInvoker());
        // 先删除缓存
        if (null != reverseCheckDto) {
            // The old entry is flagged as DELETE rather than removed. This keeps it in the invoker
            // so the deletion can be carried through with the new entry.
            reverseCheckDto.setOperate(OperateEnum.DELETE);
        }
        // 更新缓存
        ReverseCheckDto newReverseCheckDto = new ReverseCheckDto(reverseCheckDy);
        // The new entry is built from the returned DynamicObject and added after the old one is
        // flagged. setSheetCache runs last so the stored sheet cache holds both changes.
        sheetManager.getInvoker().setCacheDto(newReverseCheckDto);
        sheetManager.setSheetCache(spreadParam.getView());
    }

    /**
     * 设置填报界面：填报and汇总填报详情反写校验功能是否开启 ，筛选开启反写的单元格
     * @param spreadParam
     * @param fillTask
     * @return 开启反写的单元格
     */
    public List<Cell> checkAndOpenReverse(SpreadModelParam spreadParam , DynamicObject fillTask,String activeSheetName,boolean isSummary) {

        // The same list is returned on every early exit, so callers always get an empty, non-null
        // list when reverse check does not apply.
        List<Cell> needSetReverseCells = Lists.newArrayListWithExpectedSize(10);
        // A normal fill task must have isfastautofill set. Summary views skip this check.
        if(!isSummary && !fillTask.getBoolean("isfastautofill")){
            LOG.info("checkAndOpenReverse isfastautofill is false");
            return needSetReverseCells;
        }

        SheetManager sheetManager = spreadParam.getSheetManager();
        if(sheetManager == null) {
            return needSetReverseCells;
        }

        // 查询填报or汇总区域范围
        CacheObjInvoker invoker = sheetManager.getInvokerByName( activeSheetName);
        AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(invoker);
        if(null == fillOrTotalArea) {
            return needSetReverseCells;
        }
        ReverseCheckDto reverseCheckDto = getReverseCheckByCache(invoker);
        if(null == reverseCheckDto) {
            LOG.info("checkAndOpenReverse reverseCheckDto is null");
            return needSetReverseCells;
        }
        // A stored setting that is switched off behaves the same as having no setting.
        boolean enable = reverseCheckDto.isEnable();
        if (!enable) {
            LOG.info("checkAndOpenReverse reverseCheckDto.isEnable false");
            return needSetReverseCells;
        }

        RapidAccessDto rapidAccessDto = AutoGetNumFormHelper.getRapidAccessByCache(invoker);
        if (null == rapidAccessDto) {
            LOG.info("checkAndOpenReverse rapidAccessDto is null");
            return needSetReverseCells;
        }

        // 强集成单位且为列表采集方式时不开启单元格反写
        if(!isSummary && isIntegratedUnitAndListSum(fillTask,rapidAccessDto)) {
            LOG.info("checkAndOpenReverse isIntegratedUnitAndListSum");
            return needSetReverseCells;
        }

        // 获取到设置了反写公式的单元格
        List<Cell> setConfCells = RapidAccessService.ins().getSetConfCells(rapidAccessDto, false);
        // 获取到设置了反写公式且具备行条件的单元格
        List<Cell> setConfCellsWithCheckRow = RapidAccessService.ins().getSetConfCells(rapidAccessDto, true);

        // An empty configured list means nothing can be opened. This check runs before the
        // row-condition replacement, so the replacement only ever fills a non-empty list.
        if (HRCollUtil.isEmpty(setConfCells)) {
            LOG.info("checkAndOpenReverse setConfCells is empty");
            return needSetReverseCells;
        }
        // 存在具备行条件的单元格时只取这些单元格
        if(!HRCollUtil.isEmpty(setConfCellsWithCheckRow)) {
            LOG.info("checkAndOpenReverse setConfCellsWithCheckRow is not empty");
            setConfCells.clear();
            setConfCells.addAll(setConfCellsWithCheckRow);
        }

        // 获取符合条件的快速填报单元格
        List<Cell> reverseCheckCells = Lists.newArrayListWithExpectedSize(10);
        boolean allowReverseCheck = SYSTEMPARAM_SERVICE.getAllowReverseCheck();
        LOG.info("isOpenReverseCheck allowReverseCheck:{}",allowReverseCheck);
        // Summary views, or the system switch, keep every configured cell. Otherwise cells the
        // user has already typed into through form controls are dropped.
        if(isSummary || allowReverseCheck) {
            reverseCheckCells.addAll(setConfCells);
        }else {
            // 如果用户已通过表单控件输入过数据则该单元格不允许反写校验
            List<UserInputRecordDto> allEnableByEntityId = invoker.getAllEnableByEntityId("soehrr_fillbyuserinput");
            // User-input records flagged DELETE are skipped. The rest are keyed as "row:col" so
            // they can be compared with each cell's getRowAndCol() string.
            List<String> userInputStrPoints = allEnableByEntityId.stream().filter(entity -> entity.getOperate() != OperateEnum.DELETE)
                    .map(input -> input.getRow()+":"+input.getCol()).collect(Collectors.toList());
            LOG.info("isOpenReverseCheck userInputStrPoints:{}",userInputStrPoints);
            for (Cell setConfCell : setConfCells) {
                // 表单控件输入过数据的单元格不允许反写校验
                String cellStr = setConfCell.getRowAndCol();
                if(!userInputStrPoints.contains(cellStr)) {
                    reverseCheckCells.add(setConfCell);
                }
            }
        }

        // These are the areas of the active sheet where quick fill is not allowed. Any cell that
        // overlaps one of them is skipped before the row logic runs.
        List<SpreadSelector> areasNotQuickFill = FillTaskHelper.getAreasNotQuickFill(spreadParam,activeSheetName);
        // -1 means no row is chosen yet. Without row-condition cells, only cells on the row of the
        // first cell that passes the area check are opened.
        int rowWithNoRowCondition = -1;
        for (Cell reverseCheckCell : reverseCheckCells) {
            SpreadSelector selector = reverseCheckCell.toSelector();

            //过滤填报明细中不让快速填报的区域
            boolean shouldSet = true;
            if(!CollectionUtils.isEmpty(areasNotQuickFill)){
                for (SpreadSelector checkSelector : areasNotQuickFill) {
                    if(selector.checkIsIntersectArea(checkSelector)){
                        shouldSet = false;
                        break;
                    }
                }
                if(!shouldSet) continue;
            }

            // Example: candidate cells on rows 4, 4 and 7, none in a blocked area, and no row
            // conditions. The first cell sets the row to 4, both row-4 cells are kept, and the
            // row-7 cell is skipped.
            if (HRCollUtil.isEmpty(setConfCellsWithCheckRow) && rowWithNoRowCondition == -1){
                rowWithNoRowCondition = reverseCheckCell.getRow();
                LOG.info("isOpenReverseCheck rowWithNoRowCondition:{}",rowWithNoRowCondition);
            }

            if(HRCollUtil.isEmpty(setConfCellsWithCheckRow) && rowWithNoRowCondition != reverseCheckCell.getRow()){
                LOG.info("isOpenReverseCheck reverseCheckCell.getRow:{}",reverseCheckCell.getRow());
                continue;
            }

            // Summary views only collect the cells. The fill view also gets a clickable link on
            // each kept cell.
            if(!isSummary) {
                //给可反写的单元格加上弹出图标
                SetCellLinkCommand setCellLinkCommand = new SetCellLinkCommand(MapInitHelper.ofMap("si",activeSheetName,SpreadProperties.setHyperLinkCellMethod.RANGE.k(), reverseCheckCell.getRowAndCol()+":1:1"));
                setCellLinkCommand.invokeMethod(spreadParam);
            }
            needSetReverseCells.add(reverseCheckCell);
        }
        // The style covers the whole fill or total area from getAreaPoint(), not just the kept
        // cells. It is applied even when no cell was kept.
        if(!isSummary) {
            //给可反写的区域加上样式
            SetCellStyleCommand setCellStyleCommand = new SetCellStyleCommand(MapInitHelper.ofMap("style",MapInitHelper.ofMap("td",0),SpreadProperties.setHyperLinkCellMethod.RANGE.k(), fillOrTotalArea.getAreaPoint()));
            setCellStyleCommand.invokeMethod(spreadParam);
        }
        return needSetReverseCells;
    }

    /**
     * 是否强集成单位列表采集
     */
    private boolean isIntegratedUnitAndListSum(DynamicObject fillTask, RapidAccessDto rapidAccessDto) {
        // A missing task or rule is never treated as this case, so checkAndOpenReverse goes on
        // with normal processing.
        if(HRObjectUtils.isEmpty(fillTask) || HRObjectUtils.isEmpty(rapidAccessDto)) {
            LOG.info("isIntegratedUnitAndListSum fillTask or rapidAccessDto is null");
            return false;
        }
        long hatchsolution = fillTask.getLong("hatchsolution");
        // A hatchsolution of 0 means the task has none, so the LIST check is not reached.
        if(hatchsolution == 0L) {
            LOG.info("isIntegratedUnitAndListSum hatchsolution is 0");
            return false;
        }
        CollectTypeEnum collectTypeEnum = rapidAccessDto.getCollectTypeEnum();
        if(CollectTypeEnum.LIST.equals(collectTypeEnum)) {
            LOG.info("isIntegratedUnitAndListSum CollectTypeEnum is LIST");
            return true;
        }
        return false;
    }

    /**
     * 反写校验弹出列表
     */
    public void showReverseCheckF7List(IFormView fillTaskView, Long fillTaskId, RapidAccessDto rapidAccess,ReverseCheckDto reverseCheck, int[] rowNums, int[] colNums, String exeUnitName,String rpttplName,String value) {
        // The page cache key joins the template name and the current user id, so the click guard
        // is kept per template and per user within this page.
        long currUserId = RequestContext.get().getCurrUserId();
        String rtpTimeStamp = fillTaskView.getPageCache().get(rpttplName+currUserId);
        long currentTimeMillis = System.currentTimeMillis();
        // Example: a dialog was shown at 10000 ms and the next click comes at 11500 ms. The
        // difference is 1500, which is under 2000, so nothing opens. Because the timestamp is only
        // updated when a dialog is actually shown, the 2-second window always counts from the last
        // dialog that opened.
        if(!HRStringUtils.isEmpty(rtpTimeStamp)) {
            long lastTimeStamp = Long.parseLong(rtpTimeStamp);
            // 避免短时间内重复点击则弹出框
            if((currentTimeMillis - lastTimeStamp) < 2000) {
                return;
            }
        }
        fillTaskView.getPageCache().put(rpttplName+currUserId,String.valueOf(currentTimeMillis));
        ListShowParameter showListForm = new ListShowParameter();
        // The list is built on the rule's data-source entity and opened inside the custom
        // soehrr_listf7 form.
        showListForm.setBillFormId(rapidAccess.getDataSource());
        showListForm.getOpenStyle().setShowType(ShowType.Modal);
        showListForm.setFormId("soehrr_listf7");
        showListForm.setShowApproved(false);
        showListForm.setShowTitle(true);
        showListForm.setShowClose(true);
        showListForm.setShowUsed(true);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        showListForm.getOpenStyle().setInlineStyleCss(css);
        // The rule, the setting and the row and column arrays are passed gzip-serialized. The task
        // id, the unit and template names and the clicked cell's value are passed as plain values.
        showListForm.setCustomParam("soehrr_rapidaccess",GzipTools.toByteSerialized(rapidAccess));
        showListForm.setCustomParam("soehrr_reversecheck",GzipTools.toByteSerialized(reverseCheck));
        showListForm.setCustomParam("filltaskid",fillTaskId);
        showListForm.setCustomParam("row_num", GzipTools.toByteSerialized(rowNums));
        showListForm.setCustomParam("col_num",GzipTools.toByteSerialized(colNums));
        showListForm.setCustomParam("exeunit_name",exeUnitName);
        showListForm.setCustomParam("rpttpl_name",rpttplName);
        showListForm.setCustomParam("value",value);
        // The caller's "from" parameter is passed on unchanged, so the dialog knows which screen
        // opened it.
        showListForm.setCustomParam("from",fillTaskView.getFormShowParameter().getCustomParam("from"));
        showListForm.setHasRight(true);
        fillTaskView.showForm(showListForm);
    }

    /**
     * 反写校验弹出列表（汇总）
     */
    public void showReverseCheckF7List4Summary(IFormView fillTaskView, RapidAccessDto rapidAccess,ReverseCheckDto reverseCheck, List<Long> fillTaskIds, String areaPoint, int[] rowNums, int[] colNums, String exeUnitName,String rpttplName) {
        // Uses the same per-template, per-user 2-second click guard as showReverseCheckF7List.
        long currUserId = RequestContext.get().getCurrUserId();
        String rtpTimeStamp = fillTaskView.getPageCache().get(rpttplName+currUserId);
        long currentTimeMillis = System.currentTimeMillis();
        if(!HRStringUtils.isEmpty(rtpTimeStamp)) {
            long lastTimeStamp = Long.parseLong(rtpTimeStamp);
            // 避免短时间内重复点击则弹出框
            if((currentTimeMillis - lastTimeStamp) < 2000) {
                return;
            }
        }
        fillTaskView.getPageCache().put(rpttplName+currUserId,String.valueOf(currentTimeMillis));
        ListShowParameter showListForm = new ListShowParameter();
        showListForm.setBillFormId(rapidAccess.getDataSource());
        showListForm.getOpenStyle().setShowType(ShowType.Modal);
        showListForm.setFormId("soehrr_listf7");
        showListForm.setShowApproved(false);
        showListForm.setShowTitle(true);
        showListForm.setShowClose(true);
        showListForm.setShowUsed(true);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        showListForm.getOpenStyle().setInlineStyleCss(css);
        showListForm.setCustomParam("soehrr_rapidaccess",GzipTools.toByteSerialized(rapidAccess));
        showListForm.setCustomParam("soehrr_reversecheck",GzipTools.toByteSerialized(reverseCheck));
        // The isFromSumDetail flag marks this dialog as opened from summary details. The first
        // task id fills the single filltaskid parameter, so fillTaskIds must not be empty. The
        // full list is passed as a JSON array string.
        showListForm.setCustomParam("isFromSumDetail","isFromSumDetail");
        showListForm.setCustomParam("filltaskid",fillTaskIds.get(0));
        showListForm.setCustomParam("filltaskids", JSONArray.toJSONString(fillTaskIds));
        showListForm.setCustomParam("row_num", GzipTools.toByteSerialized(rowNums));
        showListForm.setCustomParam("col_num",GzipTools.toByteSerialized(colNums));
        showListForm.setCustomParam("exeunit_name",exeUnitName);
        showListForm.setCustomParam("rpttpl_name",rpttplName);
        showListForm.setCustomParam("from",fillTaskView.getFormShowParameter().getCustomParam("from"));
        // 汇总各填报任务的取数结果
        BigDecimal bigDecimalValue = new BigDecimal(0);
        for (Long fillTaskId : fillTaskIds) {
            // The same area point is given for both area arguments of each task's report info.
            RptInfoByFillTask rptInfoByFillTask = new RptInfoByFillTask(fillTaskId.longValue(), areaPoint, areaPoint);
            String value = FastAutoFillService.ins().fastFillCellQueryData(rapidAccess, rptInfoByFillTask, fillTaskId, rowNums, colNums);
            // Each query result must be a decimal string. A null result makes new BigDecimal throw
            // NullPointerException, and a non-numeric one makes it throw NumberFormatException.
            // Example: results "3" and "4.5" give "7.5".
            bigDecimalValue = bigDecimalValue.add(new BigDecimal(value));
        }
        showListForm.setCustomParam("value",String.valueOf(bigDecimalValue));
        showListForm.setHasRight(true);
        fillTaskView.showForm(showListForm);
    }

    /**
     * 删除反写校验缓存，或复制为新的反写校验缓存
     */
    public void updateReverseCheckDto(ReverseCheckDto reverseCheck, SpreadModelParam spreadModelParam, long rptTplClassifyId, boolean isDelete) {
        // A null setting is a no-op in both modes.
        if(Objects.nonNull(reverseCheck)) {
            if(isDelete) {
                reverseCheck.setOperate(OperateEnum.DELETE);
            } else {
                CacheObjInvoker invoker = spreadModelParam.getSheetManager().getInvoker();
                // 复制原reverseCheck, 放入新reverseCheck
                ReverseCheckDto newReverseCheck = (ReverseCheckDto) reverseCheck.queryConvertAdd();
                // 删除原reverseCheck
                reverseCheck.setOperate(OperateEnum.DELETE);
                // The id is reset to 0 so the copy does not carry the original record's id.
                newReverseCheck.setId(0L);
                // The classification currently shown on the template view takes priority over the
                // rptTplClassifyId argument.
                DynamicObject newRptTplClassify = (DynamicObject)spreadModelParam.getView().getModel().getValue("reportclassify");
                if (!HRObjectUtils.isEmpty(newRptTplClassify)) {
                    newReverseCheck.setRptTplClassifyId(newRptTplClassify.getLong("id"));
                } else {
                    newReverseCheck.setRptTplClassifyId(rptTplClassifyId);
                }
                // The copy is always enabled, whatever the original's state was. It is put into
                // the cache of the sheet manager's default invoker.
                newReverseCheck.setEnable(true);
                invoker.setCacheDto(newReverseCheck);
            }
        }

    }
}
