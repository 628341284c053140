/*
 * Reads and edits the area settings of report templates, which are stored under the
 * soehrr_rpttplarea entity, and keeps the spreadsheet view in step with them. The query methods
 * build QFilters on repentryid, areatype or reportconfid. They return either raw DynamicObjects or
 * AreaSettingDto objects. The editing methods take a SpreadModelParam and read the cached areas
 * through its SheetManager's CacheObjInvoker via RepCacheService. They mark replaced DTOs with
 * OperateEnum.DELETE, save the sheet cache with setSheetCache, and send the visible change to the
 * sheet through SetAreaCommand, ClearAreaCommand or SetFormalCommand. Callers share one instance
 * obtained from ins().
 */
package kd.sihc.soehrr.business.domain.rpttplarea;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.enums.CollectTypeEnum;
import kd.sdk.sihc.soehrr.common.internal.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.internal.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.internal.invoker.ReportCacheInvoker;
import kd.sdk.sihc.soehrr.common.internal.spread.Cell;
import kd.sdk.sihc.soehrr.common.internal.tools.ExcelUtils;
import kd.sdk.sihc.soehrr.common.internal.tools.HrrQfilterUtils;
import kd.sdk.sihc.soehrr.common.internal.tools.MapInitHelper;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.domain.cache.QueryInitCache;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.report.ReportService;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.common.enums.ExcelFormulaEnum;
import kd.sihc.soehrr.common.spread.command.ClearAreaCommand;
import kd.sihc.soehrr.common.spread.command.SetAreaCommand;
import kd.sihc.soehrr.common.spread.command.SetFormalCommand;

/**
 * <p>
 * 报表模板领域服务
 * </p>
 *
 */
public class RptTplAreaService extends HRBaseServiceHelper implements QueryInitCache {

    /**
     * 查询所有模板领域设置
     *
     * @param rptEntryIds
     * @return
     */
    @Override
    public DynamicObject[] loadByRptEntryIds(List<Long> rptEntryIds) {
        // Matches every area row whose repentryid is in the list, with no restriction on area
        // type.
        return loadDynamicObjectArray(new QFilter("repentryid", "in", rptEntryIds).toArray());
    }

    /**
     * 根据模板领域类型查询领域
     *
     * @param rptEntryIds
     * @return
     */
    public DynamicObject[] loadByRptEntryIds(List<Long> rptEntryIds,
                                             List<AreaSettingEnum> areaSettingEnums) {
        // Unlike loadByRptTplEntryIds, this overload always adds the areatype condition, even when
        // the enum list is empty.
        QFilter entryIdsFilter = new QFilter("repentryid", "in", rptEntryIds);

        // Area types are stored as the string form of each enum's value, so the enums are mapped
        // with String.valueOf before filtering.
        List<String> areaTypes = areaSettingEnums.stream()
                .map(ase -> String.valueOf(ase.getValue())).collect(Collectors.toList());

        entryIdsFilter.and(new QFilter("areatype", "in", areaTypes));

        DynamicObject[] areas = loadDynamicObjectArray(entryIdsFilter.toArray());
        return areas;
    }

    @Override
    public List<DynamicObject> queryByRepConfId(long reportConfId, long currentEntryId) {
        // Starts from the report-config filters supplied by HrrQfilterUtils.eqReportConf. The
        // array is copied into a mutable list so that one more condition can be appended.
        QFilter[] qFilters = HrrQfilterUtils.eqReportConf(reportConfId, currentEntryId);
        List<QFilter> filterList = Lists.newArrayList(Arrays.asList(qFilters));
        // SYS_AUTO_NUM areas are excluded, so this query returns every other area type of the
        // report config and entry.
        filterList.add(new QFilter("areatype", "!=",
                String.valueOf(AreaSettingEnum.SYS_AUTO_NUM.getValue())));
        DynamicObject[] areas = loadDynamicObjectArray(filterList.toArray(new QFilter[0]));
        return Arrays.asList(areas);
    }

    @Override
    public String getCacheClass() {
        // The cache uses this class name to know that the cached rows are AreaSettingDto objects.
        return AreaSettingDto.class.getName();
    }

    /**
     * 手工填报已经有计算领域的模板，重新计算来源领域的公式
     *
     * @param spreadModelParam
     */
    public void extendCalArea(SpreadModelParam spreadModelParam) {
        // Collects every CAL area held in the invoker's cache and applies them all in one
        // SetAreaCommand under the CAL area config. If none are cached, the sheet is left
        // untouched.
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        CacheObjInvoker invoker = sheetManager.getInvoker();

        List<AreaSettingDto> allCalArea = RepCacheService.ins().getAllCalArea(invoker);

        if (HRCollUtil.isNotEmpty(allCalArea)) {
            List<SpreadSelector> calAreas = Lists.newArrayListWithExpectedSize(10);
            for (AreaSettingDto areaSettingDto : allCalArea) {
                SpreadSelector selector = (areaSettingDto).convert2Selector();
                calAreas.add(selector);
            }

            new SetAreaCommand(MapInitHelper.ofMap(sheetManager.areaConf(AreaSettingEnum.CAL),
                    calAreas)).invokeMethod(spreadModelParam);
        }
    }

    /**
     * 清理下关于汇总领域的数据
     *
     * @param spreadParam
     * @param newValue
     */
    public void clearTotalSummaryArea(SpreadModelParam spreadParam, Object newValue) {
        // Works in a fixed order: mark the cached total-summary areas as deleted, save the sheet
        // cache, retype the fill area for the new collect type, re-apply the removed selectors,
        // and finally send the collected cells.
        SheetManager sheetManager = spreadParam.getSheetManager();
        CacheObjInvoker invoker = sheetManager.getInvoker();

        // 找到所有已存在的汇总领域
        List<AreaSettingDto> totalSummaries = RepCacheService.ins().getExistAreaByType(
                invoker, AreaSettingEnum.TOTAL_SUMMARY);
        // 清理总计领域和汇总领域
        List<SpreadSelector> selectors = Lists.newArrayListWithExpectedSize(10);
        List<Cell> clearCells = Lists.newArrayListWithExpectedSize(10);
        for (AreaSettingDto totalSummary : totalSummaries) {
            // Areas already marked DELETE are skipped, so their cells are not sent to the sheet a
            // second time.
            if (totalSummary.getOperate() == OperateEnum.DELETE) {
                continue;
            }
            totalSummary.setOperate(OperateEnum.DELETE);
            SpreadSelector selector = totalSummary.convert2Selector();
            selectors.add(selector);
            List<Cell> cells = selector.toCellList();
            clearCells.addAll(cells);
        }

        // The sheet cache is saved before updateFillToDynamicArea. That method reads the fill area
        // from the same invoker and saves the cache again itself.
        sheetManager.setSheetCache(spreadParam.getView());

        // 再更新下所有填报和汇总领域
        updateFillToDynamicArea(spreadParam, String.valueOf(newValue));

        // 设置下清空后的领域，这里有一个动态变化可能，填报和汇总修改
        new SetAreaCommand(MapInitHelper.ofMap(
                sheetManager.areaConf(AreaSettingEnum.DYNAMIC_SUMMARY), selectors))
                .invokeMethod(spreadParam);

        // SetFormalCommand runs only when at least one total-summary area was newly marked for
        // deletion.
        if (HRCollUtil.isNotEmpty(clearCells)) {
            new SetFormalCommand(clearCells).invokeMethod(spreadParam);
        }

    }

    /**
     * 1. 更新填报任务的领域，按照归集类型
     * 2. 归集类型为求和 合计  汇总为列表
     *
     * @param spreadModelParam
     * @param newCollectType
     */
    public void updateFillToDynamicArea(SpreadModelParam spreadModelParam, String newCollectType) {
        // The cached fill-or-total area is replaced rather than edited in place. The old DTO is
        // marked DELETE and a new DTO with the same selector and the new area type is added to the
        // cache. Nothing is drawn on the sheet here.
        CacheObjInvoker invoker = spreadModelParam.getSheetManager().getInvoker();
        AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(invoker);

        if (Objects.isNull(fillOrTotalArea)) {
            // If no fill-or-total area is cached, there is nothing to retype and the cache is left
            // as it is.
            return;
        }

        fillOrTotalArea.setOperate(OperateEnum.DELETE);
        AreaSettingEnum newSettingEnum = null;

        // 根据不同任务领域，修改类型
        if (HRStringUtils.equals(newCollectType, CollectTypeEnum.SUM.getType())) {
            // The collect type decides the new type: SUM gives FILL and LIST gives
            // DYNAMIC_SUMMARY. Any other string, including the "null" that clearTotalSummaryArea
            // passes for a null value, leaves newSettingEnum null.
            newSettingEnum = AreaSettingEnum.FILL;
        } else if (HRStringUtils.equals(newCollectType, CollectTypeEnum.LIST.getType())) {
            newSettingEnum = AreaSettingEnum.DYNAMIC_SUMMARY;
        }

        IFormView view = spreadModelParam.getView();
        // The custom parameter must be a Boolean or absent, otherwise the cast throws. A missing
        // value is treated as false.
        Boolean isCopy = (Boolean) view.getFormShowParameter().getCustomParam("iscopy");
        DynamicObject rptTpl;
        if (Objects.nonNull(isCopy) && isCopy) {
            // For a copied template, the data entity currently in the view's model is used
            // directly.
            rptTpl = view.getModel().getDataEntity(true);
        } else {
            // The primary key is cast to Long, so this path expects a long-keyed entity. The
            // current entry is then queried by that key through RptTplService.
            Object pkValue = spreadModelParam.getView().getModel().getDataEntity(true).getPkValue();
            // 表格状态得到对应的领域数据
            rptTpl = RptTplService.getInstance().queryNowEntryEntity(null, ((Long) pkValue).longValue());
        }

        AreaSettingDto newAreaDto = new AreaSettingDto(fillOrTotalArea.convert2Selector(), rptTpl, newSettingEnum);

        // The new DTO goes into the same invoker cache that the old, now-deleted DTO came from.
        // The sheet cache is saved right after so that both changes are persisted together.
        invoker.setCacheDto(newAreaDto);
        spreadModelParam.getSheetManager().setSheetCache(spreadModelParam.getView());
    }

    /**
     * 绘制总计领域公式
     *
     * @param spreadModelParam
     */
    public void drawTotalSummaryAreaFormula(SpreadModelParam spreadModelParam) {
        // Writes a SUM formula into each column of the total-summary selector's first row. The
        // range covers the rows of the fill area that lie beside the total row. This method
        // expects a fill-or-total area to be cached; otherwise convert2Selector is called on null.
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        CacheObjInvoker invoker = sheetManager.getInvoker();
        AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(invoker);
        SpreadSelector fillSelector = fillOrTotalArea.convert2Selector();
        SpreadSelector totalSummarySelector = spreadModelParam.getSelector();
        int startRow = 0;
        int endRow = 0;
        int direct = totalSummaryDirect(invoker, totalSummarySelector);
        // 总计领域在填报领域的上面，从总计领域的开始行+1到填报领域的结束行
        if (direct == 1) {
            startRow = totalSummarySelector.getStartRow() + 1;
            endRow = fillSelector.getEndRow();
        } else if (direct == 0) {
            // 总计在填报下面，从填报领域的开始行填到总计的开始行-1
            startRow = fillSelector.getStartRow();
            endRow = totalSummarySelector.getStartRow() - 1;
        }

        // 把填报领域画给sum
        List<Cell> formulaCells = Lists.newArrayListWithExpectedSize(totalSummarySelector.getSpanCol());
        for (int col = totalSummarySelector.getStartCol(); col <= totalSummarySelector.getEndCol(); col++) {
            Cell formulaCell = new Cell(totalSummarySelector.getStartRow(), col);
            String formula = ExcelFormulaEnum.SUM.getFormula();
            StringBuilder formulaBuilder = new StringBuilder(100);
            // The last character of the SUM formula template is dropped. The column's range and a
            // closing parenthesis are appended in its place.
            String preFormula = formula.substring(0, formula.length() - 1);
            formulaBuilder.append(preFormula);
            // xy2Pos takes the column first and the row second. Both ends of the range use the
            // same column, so each column sums only itself.
            formulaBuilder.append(ExcelUtils.xy2Pos(col, startRow));
            formulaBuilder.append(":");
            formulaBuilder.append(ExcelUtils.xy2Pos(col, endRow));
            formulaBuilder.append(")");
            formulaCell.setFormula(formulaBuilder.toString());
            // The same formula is also written into the SheetManager's cell, so the cache saved
            // below matches what SetFormalCommand sends to the sheet.
            Cell sheetManagerCell = sheetManager.getCell(totalSummarySelector.getStartRow(), col);
            sheetManagerCell.setFormula(formulaBuilder.toString());
            formulaCells.add(formulaCell);
        }
        sheetManager.setSheetCache(spreadModelParam.getView());
        new SetFormalCommand(formulaCells).invokeMethod(spreadModelParam);
    }

    /**
     * 获取汇总领域在填报领域的方向
     *
     * @param invoker
     * @param totalSummarySelector
     * @return
     */
    public int totalSummaryDirect(CacheObjInvoker invoker, SpreadSelector totalSummarySelector) {
        // Returns 1 when the two areas start on the same row and 0 when they end on the same row.
        // Start rows are compared first, so an area matching on both returns 1. Any other position
        // returns -1.
        AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(invoker);
        SpreadSelector fillSelector = fillOrTotalArea.convert2Selector();
        if (fillSelector.getStartRow() == totalSummarySelector.getStartRow()) {
            return 1;
        }

        if (fillSelector.getEndRow() == totalSummarySelector.getEndRow()) {
            return 0;
        }
        return -1;
    }

    /**
     * 查询所有领域设置，依据rpttplentryid
     *
     * @param rptTplEntryIds
     * @param areaSettingEnums
     * @return
     */
    public List<AreaSettingDto> loadByRptTplEntryIds(Collection<Long> rptTplEntryIds,
                                                     List<AreaSettingEnum> areaSettingEnums) {
        // The areatype condition is added only when the enum list is non-empty, so an empty list
        // loads every area type of the given entries.
        QFilter rptEntryFilter = new QFilter("repentryid", "in", rptTplEntryIds);
        List<String> areaTypes = areaSettingEnums.stream()
                .map(set -> String.valueOf(set.getValue())).collect(Collectors.toList());
        if (HRCollUtil.isNotEmpty(areaTypes)) {
            rptEntryFilter.and(new QFilter("areatype", "in", areaTypes));
        }
        DynamicObject[] areaDies = loadDynamicObjectArray(rptEntryFilter.toArray());

        List<AreaSettingDto> result = Lists.newArrayListWithExpectedSize(areaDies.length);
        // Each row is converted into a new AreaSettingDto through dyConvert2Dto. The result
        // therefore has the same length and order as the loaded array.
        for (DynamicObject area : areaDies) {
            AreaSettingDto areaSettingDto = new AreaSettingDto();
            areaSettingDto.dyConvert2Dto(area);
            result.add(areaSettingDto);
        }

        return result;
    }

    /**
     * 通过模板/模板分录/然后领域返回
     *
     * @param cacheInvoker
     * @param rptTplPkValue
     * @param rptEntryId
     * @param enums
     * @return
     */
    public List<AreaSettingDto> getAreaByEntryAndType(ReportCacheInvoker cacheInvoker, long rptTplPkValue, Long rptEntryId, AreaSettingEnum enums) {
        // 根据类型先都找到
        List<AreaSettingDto> existAreaByType = RepCacheService.ins().getExistAreaByType(cacheInvoker, enums);
        // 再从中找到，当前模板/模板分录下，可能存在的主子
        List<AreaSettingDto> result = Lists.newArrayListWithExpectedSize(10);
        // Keeps only the cached areas of the given type that belong to both this template and this
        // entry. rptEntryId is unboxed, so a null entry id throws.
        for (AreaSettingDto areaSettingDto : existAreaByType) {
            if (areaSettingDto.getReportId() == rptTplPkValue
                    && areaSettingDto.getRepEntryId() == rptEntryId.longValue()) {
                result.add(areaSettingDto);
            }
        }
        return result;
    }

    @Override
    public DynamicObject[] queryByRptTplId(List<Long> rptTplIds) {
        // Filters on reportconfid, the template id, rather than on repentryid as the other loaders
        // do.
        return super.loadDynamicObjectArray(new QFilter[]{new QFilter("reportconfid", "in", rptTplIds)});
    }

    /**
     * 修改复制报表编号，刷新领域
     *
     * @param cacheDtoList
     * @param spreadModelParam
     * @param oldRptTpl
     * @param newRptTplNumber
     */
    @Override
    public void refreshCopyNumber(List<ReportCacheDto> cacheDtoList, SpreadModelParam spreadModelParam, DynamicObject oldRptTpl, String newRptTplNumber) {
        // Only CAL areas are checked, and only the formula in each area's top-left cell. Cells
        // whose formula names the old template number are rewritten and sent to the sheet together
        // in one command.
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        List<Cell> updateFormulas = Lists.newArrayListWithExpectedSize(10);
        for (ReportCacheDto cacheDto : cacheDtoList) {
            if (!(cacheDto instanceof AreaSettingDto)) {
                continue;
            }

            AreaSettingDto areaSettingDto = (AreaSettingDto) cacheDto;

            // CAL areas are the only ones whose formulas are retargeted here; all other area types
            // are skipped.
            if (areaSettingDto.getAreaSetting() != AreaSettingEnum.CAL) {
                continue;
            }

            // 判断是否存在公式，如果存在，修改引用的公式的来源报表编号前缀
            String oldRptTplNumber = oldRptTpl.getString("number");

            SpreadSelector selector = areaSettingDto.convert2Selector();

            // 取左上角一个格子
            Cell cell = sheetManager.getCell(selector.getStartRow(), selector.getStartCol());

            String formula = cell.getFormula();

            if (HRStringUtils.isEmpty(formula)) {
                continue;
            }

            if (formula.contains(oldRptTplNumber)) {
                // Only sheet references are renamed. Example: with old number A01 and new number
                // A02, a formula referencing A01!B2 becomes one referencing A02!B2. A formula that
                // contains A01 without the ! suffix still passes the contains check and is sent
                // unchanged.
                String newFormula = formula.replace(oldRptTplNumber + "!", newRptTplNumber + "!");
                cell.setFormula(newFormula);
                updateFormulas.add(cell);
            }
        }

        if (HRCollUtil.isNotEmpty(updateFormulas)) {
            new SetFormalCommand(updateFormulas).invokeMethod(spreadModelParam);
        }
    }

    /**
     * 根据 enum 类型清理所有关于是 enum 的领域
     *
     * @param spreadParam
     * @param areaSetting 领域类型
     */
    public void clearAreaByType(SpreadModelParam spreadParam, AreaSettingEnum areaSetting) {
        // All cached areas of the given type are marked DELETE. Those lying inside the
        // fill-or-total area are re-applied with that area's own type, so the fill styling
        // returns. Those outside it are cleared from the sheet.
        SheetManager sheetManager = spreadParam.getSheetManager();

        // 找到所有已存在特定类型的领域
        List<AreaSettingDto> existAreaByTypes =
                RepCacheService.ins().getExistAreaByType(sheetManager.getInvoker(), areaSetting);

        if (HRCollUtil.isEmpty(existAreaByTypes)) {
            // With no cached area of this type there is nothing to clear, and the sheet cache is
            // not saved.
            return;
        }

        List<SpreadSelector> fillSelectors = Lists.newArrayListWithExpectedSize(10);
        List<SpreadSelector> clearSelectors = Lists.newArrayListWithExpectedSize(10);
        // A fill-or-total area must be cached whenever areas of this type exist, because its
        // selector is read for every area in the loop.
        AreaSettingDto fillOrTotalArea =
                RepCacheService.ins().getFillOrTotalArea(sheetManager.getInvoker());
        for (AreaSettingDto existArea : existAreaByTypes) {
            existArea.setOperate(OperateEnum.DELETE);

            SpreadSelector selector = existArea.convert2Selector();
            // An area inside the fill region is not cleared. Clearing it would also wipe part of
            // the fill area that surrounds it.
            if (selector.checkIsInArea(fillOrTotalArea.convert2Selector())) {
                fillSelectors.add(selector);
                continue;
            }

            clearSelectors.add(selector);
        }

        if (HRCollUtil.isNotEmpty(clearSelectors)) {
            new ClearAreaCommand(clearSelectors).invokeMethod(spreadParam);
        }

        if (HRCollUtil.isNotEmpty(fillSelectors)) {
            new SetAreaCommand(MapInitHelper.ofMap(sheetManager.areaConf(fillOrTotalArea.getAreaSetting()), fillSelectors)).invokeMethod(spreadParam);
        }

        sheetManager.setSheetCache(spreadParam.getView());
    }

    /**
     * 获取填报任务生成下来的领域表格
     *
     * @param fillTaskId
     * @param isOrigin   是原始的领域还是调整过的领域
     * @return key-编号 value-领域
     */
    public Map<String, SpreadSelector> getFillAreaByFillTask(long fillTaskId,
                                                             boolean isOrigin) {
        // Gathers the reports of the fill task, takes their template entry ids, and loads the FILL
        // and DYNAMIC_SUMMARY areas of those entries. The result is keyed by template number.
        DynamicObject[] reports = ReportService.ins().queryTplByFillTask(fillTaskId);
        List<Long> rptEntryIds =
                Arrays.stream(reports).map(report -> report.getLong("repentryid"))
                        .collect(Collectors.toList());

        // 领域和动态领域都要一起取出来
        DynamicObject[] fillAreas = loadByRptEntryIds(rptEntryIds, Lists.newArrayList(AreaSettingEnum.FILL, AreaSettingEnum.DYNAMIC_SUMMARY));

        Map<String, SpreadSelector> result = Maps.newHashMapWithExpectedSize(fillAreas.length);

        // When two reports share a template number, the merge function keeps the later report.
        Map<String, DynamicObject> rptNumberMapReport =
                Arrays.stream(reports).collect(Collectors.toMap(rp -> rp.getString("rpttpl.number"),
                        rp -> rp, (k, v) -> v));

        for (DynamicObject fillArea : fillAreas) {
            DynamicObject rptTpl = fillArea.getDynamicObject("reportconfid");
            String rptTplNumber = rptTpl.getString("number");

            SpreadSelector fillSelector;
            // isOrigin true takes the area as designed in the template (areapoint). False takes
            // the area recorded on the generated report (fillarea).
            if (isOrigin) {
                String areaPoint = fillArea.getString("areapoint");
                // 用最原始的模板领域
                fillSelector = new SpreadSelector(areaPoint);
            } else {
                DynamicObject report = rptNumberMapReport.get(rptTplNumber);

                // An area whose template number has no matching report is left out of the result.
                if (HRObjectUtils.isEmpty(report)) {
                    continue;
                }

                fillSelector = new SpreadSelector(report.getString("fillarea"));
            }

            // Several areas of the same template share one key, so the last area loaded for that
            // template wins.
            result.put(rptTplNumber, fillSelector);
        }

        return result;
    }

    /**
     * 单例模式
     */
    private final static class Instance {
        /**
         * The holder class creates the shared instance the first time ins() is called.
         */
        private static final RptTplAreaService INSTANCE = new RptTplAreaService();
    }

    public RptTplAreaService() {
        // Binds this helper to the soehrr_rpttplarea entity, which every load call in this class
        // queries.
        super("soehrr_rpttplarea");
    }

    public static RptTplAreaService ins() {
        return Instance.INSTANCE;
    }

}
