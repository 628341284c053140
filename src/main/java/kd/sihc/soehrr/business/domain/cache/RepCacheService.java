/*
 * Builds and queries the in-memory configuration cache behind a report template sheet. A fixed
 * registry of handlers, one per configuration entity, is walked to load, copy-renumber or
 * batch-query ReportCacheDto records. initReportConfCache must run first: it clears the sheet's
 * CacheObjInvoker and refills it with those records, which are reset to new records when the form
 * is opened as a copy. The other methods read that invoker back, filtering area settings by type
 * and operate state, finding the fill or dynamic summary container area, and checking a newly
 * drawn area against it and against existing areas. Each check returns a TipContent with a
 * localized message, and instances come from the lazily created singleton returned by ins().
 */
package kd.sihc.soehrr.business.domain.cache;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.sdk.sihc.soehrr.business.helper.SOEHRRServiceHelper;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.enums.CollectTypeEnum;
import kd.sdk.sihc.soehrr.common.internal.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.internal.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.internal.spread.Cell;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.model.RptAreaConf;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.domain.quickfill.RapidAccessService;
import kd.sihc.soehrr.business.domain.reversecheck.ReverseCheckService;
import kd.sihc.soehrr.business.domain.rpttpl.RptAbbreviationService;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.business.domain.rpttplarea.RptTplAreaService;
import kd.sihc.soehrr.business.domain.rpttplvalidatort.RptTplValidatorService;
import kd.sihc.soehrr.business.domain.rpttplvar.RptTplVarService;
import kd.sihc.soehrr.common.TipContent;
import kd.sihc.soehrr.common.dto.RepRuntimeVar;
import kd.sihc.soehrr.common.dto.RepValidatorDto;

/**
 * @Description 报表配置缓存主入口
 **/
public class RepCacheService {

    /**
     * 报表实体id+业务服务处理器
     */
    private static final Map<String, QueryInitCache>      QUERY_CACHE_HANDLERS = new NullableConcurrentHashMap<>(16);

    static {
        // Registered under the literal entity key that cellHasRuntimeVar reads back from the
        // invoker; every other handler supplies its own key. Because the map is keyed by entity
        // name, a later put with the same key replaces the earlier handler, so each entity has at
        // most one loader.
        QUERY_CACHE_HANDLERS.put("soehrr_rpttplvar", RptTplVarService.getInstance());
        QUERY_CACHE_HANDLERS.put(RptTplAreaService.ins().getEntityName(), RptTplAreaService.ins());
        QUERY_CACHE_HANDLERS.put(RapidAccessService.ins().getEntityName(), RapidAccessService.ins());
        QUERY_CACHE_HANDLERS.put(RptTplValidatorService.getInstance().getEntityName(), RptTplValidatorService.getInstance());
        QUERY_CACHE_HANDLERS.put(ReverseCheckService.ins().getEntityName(), ReverseCheckService.ins());
        QUERY_CACHE_HANDLERS.put(RptAbbreviationService.ins().getEntityName(), RptAbbreviationService.ins());
    }

    /**
     * 自定义service查询
     *
     * @param spreadModelParam 模型参数
     */
    public void customInitReportConfCache(SpreadModelParam spreadModelParam) {
        // 自定义service执行
        Map<String, QueryInitCache> customServiceMap = Maps.newHashMapWithExpectedSize(16);
        if (!HRMapUtils.isEmpty(customServiceMap)) {
            for (Map.Entry<String, QueryInitCache> initCacheEntry : customServiceMap.entrySet()) {
                String key = initCacheEntry.getKey();
                QUERY_CACHE_HANDLERS.put(key, initCacheEntry.getValue());
            }
        }
        // 初始化配置，缓存和单元格
        initReportConfCache(spreadModelParam);
    }

    /**
     * 初始化报表缓存数据
     *
     * @param spreadModelParam 模型参数
     */
    public void initReportConfCache(SpreadModelParam spreadModelParam) {

        // A null sheet manager means there is nothing to cache into, so the method returns before
        // touching the view or the invoker.
        SheetManager sheetManager = spreadModelParam.getSheetManager();

        IFormView view = spreadModelParam.getView();
        if (null == sheetManager) {
            return;
        }

        // Starts from the form's current data entity; in the copy case this is replaced by the
        // stored template so the configuration is read from the source record.
        DynamicObject rptTpl = view.getModel().getDataEntity(true);
        BaseShowParameter formShowParameter = (BaseShowParameter) view.getFormShowParameter();
        Object isCopy = formShowParameter.getCustomParam("iscopy");
        // 是否为复制打开
        boolean copyFlag = Objects.nonNull(isCopy) && (boolean) isCopy;
        if (copyFlag) {
            Object pkId = formShowParameter.getPkId();
            // The copy form's pkId points at the source template, so its saved name and control
            // strategy are reloaded from storage rather than taken from the form.
            rptTpl = RptTplService.getInstance().loadSingle(pkId);
            // 修改主体名称
            String copyName = String.format(Locale.ROOT, ResManager.loadKDString("%s-复制", "RepCacheService_0", "sihc-soehrr-business", new Object[0]),
                    rptTpl.getString("name"));
            // The name is built from the localized "%s-copy" pattern with the source name; for
            // example, a template named Q1 becomes Q1-复制 under the default resource.
            view.getModel().setValue("name", copyName);
            // 修改系统预置为否
            view.getModel().setValue("issyspreset", Boolean.FALSE);
            // 修改管控策略
            view.getModel().setValue("ctrlstrategy", rptTpl.get("ctrlstrategy"));
            // Marks the model unchanged so the automatic edits above are not treated as unsaved
            // user changes.
            view.getModel().setDataChanged(false);
            // 只要非当前版本都移除
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
            // An entry is kept only when isnowedit is true and isnewversion is false, so the copy
            // carries just the version currently being edited.
            entryEntity.removeIf(entry -> !entry.getBoolean("isnowedit") || entry.getBoolean("isnewversion"));
            // 刷新
            view.updateView("entryentity");
        }

        // Clearing must come before setCacheDtoList so that records from an earlier load never mix
        // with the newly queried ones.
        CacheObjInvoker invoker = sheetManager.getInvoker();
        // 清空所有的缓存数据
        invoker.clearCache();

        // 查询报表相关的所有配置数据
        List<ReportCacheDto> reportDepends = queryAndRefreshRptTplConfs(rptTpl, copyFlag);

        // The list now holds every handler's records, already reset to ADD with zero ids when
        // copying.
        invoker.setCacheDtoList(reportDepends);

        // 初始化分区类型和单元格对应关系
        Map<AreaSettingEnum, RptAreaConf> areaConfMap = SOEHRRServiceHelper.initRptAreaConf();
        // The area-type-to-configuration mapping is set after the data so readers of the sheet see
        // both together.
        sheetManager.setRptAreaConfMapping(areaConfMap);

        // Binds the sheet to the view's page cache, and this is always the last step of
        // initialization.
        sheetManager.setSheetCache(view.getPageCache());
    }

    /**
     * 数据复制时刷新编码
     *
     * @param reportDepends    报表配置所有数据
     * @param spreadModelParam 模型参数
     * @param oldRptTpl        当前报表数据
     * @param newRptTplNumber  新的报表编码
     */
    public void refreshCopyNumber(List<ReportCacheDto> reportDepends, SpreadModelParam spreadModelParam, DynamicObject oldRptTpl, String newRptTplNumber) {
        // Every registered handler receives the same shared list and is expected to rewrite only
        // its own records with the new template number.
        for (Map.Entry<String, QueryInitCache> initCacheEntry : QUERY_CACHE_HANDLERS.entrySet()) {
            QueryInitCache queryInitCache = initCacheEntry.getValue();
            // 交给处理器对应的服务刷新
            queryInitCache.refreshCopyNumber(reportDepends, spreadModelParam, oldRptTpl, newRptTplNumber);
        }
    }

    /**
     * 查询并刷新报表数据
     *
     * @param rptTpl   当前要刷新的报表模板
     * @param copyFlag 复制标识
     * @return 结果
     */
    public List<ReportCacheDto> queryAndRefreshRptTplConfs(DynamicObject rptTpl, boolean copyFlag) {
        // 所有数据组合返回
        List<ReportCacheDto> result = Lists.newArrayListWithExpectedSize(10);
        // 获取报表模板id
        long rptTplId = rptTpl.getLong("id");
        // 查询当前版本
        DynamicObject queryRptTpl = RptTplService.getInstance().queryNowEntryEntity("json_tag", rptTplId);
        // 获取当前最新的版本
        long currentEntryId = RptTplService.getInstance().getCurrentEntryId(queryRptTpl);
        // Handlers are visited in whatever order the registry map iterates, and each handler's
        // records are appended as a block.
        for (Map.Entry<String, QueryInitCache> initCacheEntry : QUERY_CACHE_HANDLERS.entrySet()) {
            QueryInitCache queryInitCache = initCacheEntry.getValue();
            // A template id or current version id of 0 means there is no saved configuration to
            // read, so every handler is skipped and the result is empty; the check has to sit
            // inside the loop because the ids are known before it.
            if (rptTplId == 0 || currentEntryId == 0) {
                continue;
            }
            //查询处理器对应的服务并获取数据
            List<ReportCacheDto> reportDepends = (List<ReportCacheDto>) queryInitCache.getReportCacheData(rptTplId, currentEntryId);
            // Resetting the ids and the operate flag to ADD makes the loaded configuration save as
            // new rows under the copy instead of updating the source template's rows.
            if (copyFlag) {
                // 如果是复制 将id和entryid置空
                for (ReportCacheDto reportDepend : reportDepends) {
                    reportDepend.setReportId(0L);
                    reportDepend.setRepEntryId(0L);
                    reportDepend.setOperate(OperateEnum.ADD);
                    reportDepend.setId(0L);
                }
            }
            // The dtos are appended in place, so the handler-returned list objects are the ones
            // the cache will hold.
            result.addAll(reportDepends);
        }
        return result;
    }

    /**
     * 查询多个报表模板的所有配置数据
     *
     * @param rptTplList 报表主表
     * @return 返回结果
     */
    public List<ReportCacheDto> queryAllRptTplConfs(DynamicObject[] rptTplList) {
        // Only ids are passed on; each handler gets the full id list at once instead of being
        // called once per template.
        List<Long> rptTplIds = Arrays.stream(rptTplList).map(rp -> rp.getLong("id")).collect(Collectors.toList());
        // 所有数据组合返回
        List<ReportCacheDto> result = Lists.newArrayListWithExpectedSize(10);
        for (Map.Entry<String, QueryInitCache> initCacheEntry : QUERY_CACHE_HANDLERS.entrySet()) {
            QueryInitCache queryInitCache = initCacheEntry.getValue();
            //查询处理器对应的服务并获取数据
            List<ReportCacheDto> reportDepends = (List<ReportCacheDto>) queryInitCache.getRptTplAllConfData(rptTplIds);
            result.addAll(reportDepends);
        }
        return result;
    }

    /**
     * 判断单元格是否已有配置参数
     *
     * @param sheetManager sheet
     * @param cell         单元格
     * @return 结果
     */
    public boolean cellHasRuntimeVar(SheetManager sheetManager, Cell cell) {
        // Uses the same literal entity key under which RptTplVarService was registered.
        List<RepRuntimeVar> allRuntimeVars = sheetManager.getInvoker().getAllByEntityId("soehrr_rpttplvar");
        for (RepRuntimeVar cacheRuntimeVar : allRuntimeVars) {
            OperateEnum varOperate = cacheRuntimeVar.getOperate();
            // Variables marked for deletion no longer occupy their cell, so they do not count as a
            // duplicate.
            if (varOperate == OperateEnum.DELETE) {
                continue;
            }
            // The stored point is turned into a Cell so the comparison uses Cell.equals on row and
            // column; for example, a variable at the same point as the given cell returns true.
            Cell compareCell = new Cell();
            compareCell.setRowAndCol(cacheRuntimeVar.getPoint());
            if (cell.equals(compareCell)) {
                // 发生重复配置
                return true;
            }
        }
        // Also reached when the cache holds no runtime variables.
        return false;
    }

    /**
     * 根据存储区域类型获取所有配置
     *
     * @param invoker     缓存对象
     * @param areaSetting 区域类型
     * @return 配置
     */
    public List<AreaSettingDto> getQueryAreaBySetting(CacheObjInvoker invoker, AreaSettingEnum areaSetting) {
        // Areas are matched by the numeric value of their area setting, not by enum identity.
        List<AreaSettingDto> queryFillArea = invoker.query("soehrr_rpttplarea");
        return queryFillArea.stream().filter(area -> area.getAreaSetting().getValue() == areaSetting.getValue()).
                collect(Collectors.toList());
    }

    /**
     * 根据存储区域类型获取所有的新增配置
     *
     * @param invoker     缓存对象
     * @param areaSetting 区域类型
     * @return 配置
     */
    public List<AreaSettingDto> getAddAreaBySetting(CacheObjInvoker invoker, AreaSettingEnum areaSetting) {
        // Same filter as getQueryAreaBySetting but over the records the invoker returns from
        // getAdd.
        List<AreaSettingDto> queryFillArea = invoker.getAdd("soehrr_rpttplarea");
        return queryFillArea.stream().filter(area -> area.getAreaSetting().getValue() == areaSetting.getValue()).collect(Collectors.toList());
    }

    /**
     * 根据存储区域类型获取数据类别的配置
     *
     * @param invoker 缓存对象
     * @return 配置
     */
    public List<AreaSettingDto> getDataAreaBySetting(CacheObjInvoker invoker) {
        // 找到所有的有效区域
        List<AreaSettingDto> allAreas = getAllEnableAreas(invoker);
        // Dropping FILL and DYNAMIC_SUMMARY leaves only the areas drawn inside the container,
        // which the draw checks test for overlap.
        return allAreas.stream().filter(area ->
                area.getAreaSetting().getValue() != AreaSettingEnum.FILL.getValue()
                        && area.getAreaSetting().getValue() != AreaSettingEnum.DYNAMIC_SUMMARY.getValue()).collect(Collectors.toList());
    }

    /**
     * 获取所有启用的配置
     *
     * @param invoker 缓存对象
     * @return 配置
     */
    public List<AreaSettingDto> getAllEnableAreas(CacheObjInvoker invoker) {
        // Areas count as enabled only while their operate state is ADD or QUERY, so DELETE and any
        // other state are excluded.
        List<AreaSettingDto> dataAreas = invoker.getAllByEntityId("soehrr_rpttplarea");
        // 找到所有的有效区域
        return dataAreas.stream().filter(area -> Lists.newArrayList(OperateEnum.ADD, OperateEnum.QUERY).contains(area.getOperate()))
                .collect(Collectors.toList());
    }

    /**
     * 根据缓存对象获取对应的填报区域或动态汇总区域
     *
     * @param invoker 缓存对象
     * @return 响应
     */
    public AreaSettingDto getFillOrTotalArea(CacheObjInvoker invoker) {
        // FILL is preferred; the dynamic summary area is only looked up when no fill area exists,
        // in either queried or added records.
        List<AreaSettingDto> fillOrTotalArea = getExistAreaByType(invoker, AreaSettingEnum.FILL);
        if (HRCollUtil.isEmpty(fillOrTotalArea)) {
            // 再查找动态汇总区域
            fillOrTotalArea = getExistAreaByType(invoker, AreaSettingEnum.DYNAMIC_SUMMARY);
            if (HRCollUtil.isEmpty(fillOrTotalArea)) {
                return null;
            }
        }
        // With several candidates, the first queried one wins because getExistAreaByType puts
        // queried areas before added ones.
        return fillOrTotalArea.get(0);
    }

    /**
     * 根据缓存对象和指定类型获取配置
     *
     * @param invoker     缓存对象
     * @param settingEnum 类型
     * @return 响应
     */
    public List<AreaSettingDto> getExistAreaByType(CacheObjInvoker invoker, AreaSettingEnum settingEnum) {
        // Queried areas are added before added areas, and neither list is filtered by operate
        // state here.
        List<AreaSettingDto> queryFillArea = getQueryAreaBySetting(invoker, settingEnum);
        List<AreaSettingDto> addFillArea = getAddAreaBySetting(invoker, settingEnum);
        // 合并查询和新增的区域
        List<AreaSettingDto> result = Lists.newArrayListWithExpectedSize(10);
        result.addAll(queryFillArea);
        result.addAll(addFillArea);
        return result;
    }

    /**
     * 配置数据类全局唯一性的验证
     *
     * @param modelParam   模型参数
     * @param drawAreaEnum 被绘制的区域
     * @return 结果
     */
    public TipContent drawDataAreaCheck(SpreadModelParam modelParam, AreaSettingEnum drawAreaEnum) {
        // The model parameter must hold a sheet manager, since its invoker is used without a null
        // check.
        SheetManager sheet = modelParam.getSheetManager();
        CacheObjInvoker invoker = sheet.getInvoker();
        SpreadSelector spreadSelector = modelParam.getSelector();
        // 不可多选
        if (spreadSelector.getSelections() != null && spreadSelector.getSelections().size() > 1) {
            // A null selection list passes this check; only more than one selected range is
            // rejected.
            return new TipContent(false, ResManager.loadKDString("仅支持单区域操作，请勿多次选取。", "ReportConfFormHelper_5", "sihc-soehrr-business", new Object[0]));
        }
        // 校验填报区是否有
        TipContent fillCheck = checkFillArea(modelParam, drawAreaEnum);
        // Running the container check first means the private checks below always find a non-null
        // fill or dynamic summary area.
        if (!fillCheck.isSuccess()) {
            return fillCheck;
        }
        // 所有配置区域
        List<AreaSettingDto> dataAreas = getDataAreaBySetting(invoker);
        // 处理如果是系统获取取值区域
        if (AreaSettingEnum.SYS_AUTO_NUM == drawAreaEnum) {
            // Each area type has its own overlap rule, so the checks are dispatched by the type
            // being drawn.
            return checkSysGetNum(spreadSelector, dataAreas, invoker);
        } else if (AreaSettingEnum.TOTAL_SUMMARY == drawAreaEnum) {
            // 处理罗列汇总区域
            return checkTotalSummary(spreadSelector, dataAreas, invoker);
        } else {
            // Every type other than system auto-number and total summary uses the strict rule that
            // rejects any overlap.
            return drawOnOtherArea(spreadSelector, dataAreas, invoker, drawAreaEnum);
        }
    }

    /**
     * 校验当前填报区域是否有总计配置和当前配置能否使用
     *
     * @param spreadSelector 选择器
     * @param dataAreas      所有区域
     * @return 验证结果
     */
    private TipContent checkTotalSummary(SpreadSelector spreadSelector, List<AreaSettingDto> dataAreas, CacheObjInvoker invoker) {
        // Never null here, because drawDataAreaCheck has already passed checkFillArea.
        AreaSettingDto allFillArea = getFillOrTotalArea(invoker);
        SpreadSelector dsSelector = allFillArea.convert2Selector();
        // 与当前填报区域只能是连续或者本身
        if (!dsSelector.isRowAdjacent(spreadSelector)) {
            return new TipContent(false, ResManager.loadKDString("请将罗列汇总区设置在填报区内的首行或尾行。", "SettingArea_7", "sihc-soehrr-business", new Object[0]));
        }
        // 罗列汇总区只能占一行
        if (spreadSelector.getSpanRow() > 1) {
            return new TipContent(false, ResManager.loadKDString("罗列汇总区仅支持设置一行。", "SettingArea_2", "sihc-soehrr-business", new Object[0]));
        }
        // The existing areas already exclude FILL and DYNAMIC_SUMMARY and deleted entries, so only
        // enabled data areas are compared.
        for (AreaSettingDto dataArea : dataAreas) {
            SpreadSelector dataSelected = dataArea.convert2Selector();
            // 如果当前区域包含有罗列汇总，则禁止
            if (dataArea.getAreaSetting() == AreaSettingEnum.TOTAL_SUMMARY) {
                // At most one total summary area may exist, so any existing one rejects the new
                // selection even without an overlap.
                return new TipContent(false, ResManager.loadKDString("罗列汇总区仅支持设置一行。", "SettingArea_2", "sihc-soehrr-business", new Object[0]));
            }
            // 除计算公式区域外不能与其他区域交叉
            if (spreadSelector.checkIsIntersectArea(dataSelected) && dataArea.getAreaSetting() != AreaSettingEnum.CAL) {
                // Overlapping a calculation area is allowed; overlapping any other data area is
                // rejected.
                return TipContent.error(getHadOtherDataArea(allFillArea, AreaSettingEnum.TOTAL_SUMMARY));
            }
        }
        return TipContent.success();
    }

    /**
     * 只能配置在填报区内，并且不能与其他系统区交叉
     *
     * @param spreadSelector 选择区域
     * @param dataAreas      已有区域
     * @return 结果
     */
    private TipContent checkSysGetNum(SpreadSelector spreadSelector, List<AreaSettingDto> dataAreas, CacheObjInvoker invoker) {
        // Non-null for the same reason as in checkTotalSummary, and it is used only to name the
        // container in the error message.
        AreaSettingDto fillOrTotalArea = getFillOrTotalArea(invoker);
        boolean isHad = false;
        for (AreaSettingDto dataArea : dataAreas) {
            SpreadSelector dataSelected = dataArea.convert2Selector();
            // 不能与其他类型的区域交叉
            if (dataArea.getAreaSetting() != AreaSettingEnum.SYS_AUTO_NUM && spreadSelector.checkIsIntersectArea(dataSelected)) {
                isHad = true;
                break;
            }
            // 与已有的系统取数区域不能部分交叉(可以在该区域内框选)
            if (dataArea.getAreaSetting() == AreaSettingEnum.SYS_AUTO_NUM && !spreadSelector.checkIsInArea(dataSelected)
                    && !spreadSelector.equals(dataSelected) && spreadSelector.checkIsIntersectArea(dataSelected)) {
                isHad = true;
                break;
            }
        }
        if (isHad) {
            return TipContent.error(getHadOtherDataArea(fillOrTotalArea, AreaSettingEnum.SYS_AUTO_NUM));
        } else {
            return TipContent.success();
        }
    }

    /**
     * 在其他区域操作时进行判断
     *
     * @param spreadSelector 选择区域
     * @param dataAreas      已有区域
     * @return 是否
     */
    private TipContent drawOnOtherArea(SpreadSelector spreadSelector, List<AreaSettingDto> dataAreas, CacheObjInvoker invoker, AreaSettingEnum drawAreaEnum) {
        // Unlike checkTotalSummary, calculation areas are not exempt, so any overlap with an
        // existing data area fails.
        AreaSettingDto fillOrTotalArea = getFillOrTotalArea(invoker);
        for (AreaSettingDto dataArea : dataAreas) {
            SpreadSelector dataSelected = dataArea.convert2Selector();
            // 与其他区域交叉
            if (spreadSelector.checkIsIntersectArea(dataSelected)) {
                return new TipContent(false, getHadOtherDataArea(fillOrTotalArea, drawAreaEnum));
            }
        }
        return TipContent.success();
    }

    /**
     * 获取已配置其他区域的情况
     *
     * @param fillOrTotalArea 获取区域
     * @return 信息
     */
    private String getHadOtherDataArea(AreaSettingDto fillOrTotalArea, AreaSettingEnum settingEnum) {
        // The first argument names the container type and the second the type being drawn; the
        // area passed in must be non-null.
        return String.format(ResManager.loadKDString("请在未设置过其他区域的“%1$s”内设置“%2$s”。", "SettingArea_5", "sihc-soehrr-business", new Object[0]),
                fillOrTotalArea.getAreaSetting().getName().getDescription(), settingEnum.getName().getDescription());
    }

    /**
     * 校验当前单元格是否在填报区内
     *
     * @param modelParam 模型参数
     * @return 校验结果
     */
    private TipContent checkFillArea(SpreadModelParam modelParam, AreaSettingEnum areaSettingEnum) {
        // Called first by drawDataAreaCheck, so it is the only check that deals with a missing
        // container.
        SpreadSelector spreadSelector = modelParam.getSelector();
        SheetManager sheet = modelParam.getSheetManager();
        CacheObjInvoker invoker = sheet.getInvoker();
        AreaSettingDto fillArea = getFillOrTotalArea(invoker);
        // With no container yet, the message takes its name from the template's collecttype: the
        // SUM collect type points the user to a fill area, any other value to a dynamic summary
        // area.
        if (null == fillArea) {
            DynamicObject rptTpl = modelParam.getView().getModel().getDataEntity();
            String fillName = HRStringUtils.equals(rptTpl.getString("collecttype"), CollectTypeEnum.SUM.getType()) ?
                    AreaSettingEnum.FILL.getName().getDescription() : AreaSettingEnum.DYNAMIC_SUMMARY.getName().getDescription();
            return new TipContent(false, String.format(ResManager.loadKDString("请选择“%1$s”内的单元格设置“%2$s”。", "SettingArea_4", "sihc-soehrr-business", new Object[0])
                    , fillName, areaSettingEnum.getName().getDescription()));
        }
        SpreadSelector fillSelector = fillArea.convert2Selector();
        // The whole selection must lie inside the container's range; partial overlap fails.
        if (!spreadSelector.checkIsInArea(fillSelector)) {
            return new TipContent(false, String.format(ResManager.loadKDString("请选择“%1$s”内的单元格设置“%2$s”。", "SettingArea_4", "sihc-soehrr-business", new Object[0])
                    , fillArea.getAreaSetting().getName().getDescription(), (areaSettingEnum.getName() != null ? areaSettingEnum.getName().getDescription() : "")));
        }
        // Success carries an empty message so callers can read isSuccess without checking for
        // null.
        return new TipContent(true, "");
    }

    /**
     * 获取当前的所有校验公式配置
     *
     * @param cacheObjInvoker 当前缓存对象
     * @return 所有校验公式配置
     */
    public List<RepValidatorDto> getAllRepValidatorAreas(CacheObjInvoker cacheObjInvoker) {
        // Both added and queried validator rules are read, and rules marked for deletion are
        // dropped from each.
        List<RepValidatorDto> adds = cacheObjInvoker.getAdd("soehrr_rpttplverrule");
        List<RepValidatorDto> queries = cacheObjInvoker.query("soehrr_rpttplverrule");
        List<RepValidatorDto> validatorAdds = adds.stream().filter(ad -> ad.getOperate() != OperateEnum.DELETE).collect(Collectors.toList());
        List<RepValidatorDto> validatorQueries = queries.stream().filter(qr -> qr.getOperate() != OperateEnum.DELETE).collect(Collectors.toList());
        // The added rules come first in the returned list, followed by the queried ones.
        validatorAdds.addAll(validatorQueries);
        return validatorAdds;
    }

    /**
     * 获取当前所有配置的计算区域
     *
     * @param invoker 当前缓存对象
     * @return 所有计算配置区域
     */
    public List<AreaSettingDto> getAllCalArea(CacheObjInvoker invoker) {
        // Yields the same records, in the same query-then-add order, as getExistAreaByType with
        // CAL.
        List<AreaSettingDto> queryFillArea = getQueryAreaBySetting(invoker, AreaSettingEnum.CAL);
        List<AreaSettingDto> addFillArea = getAddAreaBySetting(invoker, AreaSettingEnum.CAL);
        // 合并查询和新增的计算区域
        List<AreaSettingDto> result = Lists.newArrayListWithExpectedSize(10);
        result.addAll(queryFillArea);
        result.addAll(addFillArea);
        return result;
    }

    /**
     * 是否有配置项可以生成
     *
     * @param invoker 缓存数据调用层
     * @return 有配置项返回true，否则false
     */
    public boolean hasAnyRptConf(CacheObjInvoker invoker) {
        // 所有数据
        List<ReportCacheDto> cacheDtoList = invoker.getCacheDtoList();
        // Returns at the first record that counts; an empty cache or one holding only runtime
        // variables, calculation areas or deleted areas returns false.
        for (ReportCacheDto cacheDto : cacheDtoList) {
            if (cacheDto instanceof AreaSettingDto) {
                final AreaSettingDto areaSettingDto = (AreaSettingDto) cacheDto;
                // Calculation areas and deleted areas alone never make the template generatable.
                if (areaSettingDto.getAreaSetting() != AreaSettingEnum.CAL && areaSettingDto.getOperate() != OperateEnum.DELETE) {
                    return true;
                }
            } else if (cacheDto instanceof RepRuntimeVar) {
                // Runtime variables on their own never count as configuration.
                continue;
            } else {
                // Any other record type counts, whatever its operate state.
                return true;
            }
        }
        return false;
    }

    /**
     * 根据版本id查询报表配置数据
     *
     * @param rptEntryIds 报表版本id
     * @return list
     */
    public List<ReportCacheDto> queryRptTplConfByEntryIds(List<Long> rptEntryIds) {
        List<ReportCacheDto> result = Lists.newArrayListWithExpectedSize(10);
        // Each handler is queried with the same version id list and its results are appended in
        // the map's iteration order.
        for (Map.Entry<String, QueryInitCache> initCacheEntry : QUERY_CACHE_HANDLERS.entrySet()) {
            QueryInitCache queryInitCache = initCacheEntry.getValue();
            List<ReportCacheDto> reportCacheDtos = queryInitCache.queryRptTplConfByEntryIds(rptEntryIds);
            result.addAll(reportCacheDtos);
        }
        return result;
    }

    // 提供静态工厂方法供外部类调用
    public static RepCacheService ins() {
        // The holder class is only initialized on this first call, so the JVM creates the single
        // instance lazily and exactly once.
        return RepCacheService.Instance.INSTANCE;
    }

    private static class Instance {
        // 内部类负责持有外部类的实例
        private static final RepCacheService INSTANCE = new RepCacheService();
    }
}
