/*
 * Dispatches callbacks from the report template spreadsheet page to static handlers, keyed by
 * method name. A static registry maps each CallBackEnum key, plus any toolbar extension action
 * keys, to a handler taking the client argument string, the SpreadModelParam and the form plugin,
 * and invokeMethod looks the key up and runs it. Most handlers draw or clear areas through command
 * objects, or open dialogs. They keep the SheetManager's invoker cache in step with the
 * spreadsheet by writing it back to the page cache. saveSpreadData writes the spread JSON into the
 * template's entry rows, first filtering data-check rules down to the fill or total area.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.sdk.sihc.soehrr.business.extpoint.CallBackFunction;
import kd.sdk.sihc.soehrr.business.internal.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.enums.CusExceptionEnum;
import kd.sdk.sihc.soehrr.common.internal.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.internal.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.internal.spread.Cell;
import kd.sdk.sihc.soehrr.common.internal.tools.ExcelUtils;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.internal.tools.MapInitHelper;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.model.RptAreaConf;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.quickfill.AutoGetNumFormHelper;
import kd.sihc.soehrr.business.domain.reversecheck.ReverseCheckService;
import kd.sihc.soehrr.business.domain.rpttplvar.RptTplVarService;
import kd.sihc.soehrr.business.domain.spantable.FormulaFormHelper;
import kd.sihc.soehrr.common.dto.RepRuntimeVar;
import kd.sihc.soehrr.common.dto.RepValidatorDto;
import kd.sihc.soehrr.common.enums.CallBackEnum;
import kd.sihc.soehrr.common.enums.ToolBarTypeEnum;
import kd.sihc.soehrr.common.spread.SpreadClientInvoker;
import kd.sihc.soehrr.common.spread.command.AfterGetJsonCommand;
import kd.sihc.soehrr.common.spread.command.BorderHlStyleCommand;
import kd.sihc.soehrr.common.spread.command.ClearAreaCommand;
import kd.sihc.soehrr.common.spread.command.GetSpreadJsonCommand;
import kd.sihc.soehrr.common.spread.command.SetAreaCommand;
import kd.sihc.soehrr.common.spread.command.SetFormalCommand;
import kd.sihc.soehrr.common.utils.SoehrrExtServiceManager;

import org.apache.commons.lang3.tuple.Pair;

public final class RptTplCallBackHandler {
    /**
     * Used for extension loading, save fallback warnings and the validation filter trace.
     */
    private static final Log LOG = LogFactory.getLog(RptTplCallBackHandler.class);

    /**
     * Private so that the lazily created ins() instance is the only one.
     */
    private RptTplCallBackHandler() {
    }

    /**
     * Handler key to function; filled once in the static block, where built-ins go first and
     * toolbar extensions after, so an extension whose action equals a built-in key replaces it.
     */
    private static final Map<String, CallBackFunction<String, SpreadModelParam, IFormPlugin>> CALLBACK_SERVICE;
    static {
        CALLBACK_SERVICE = new NullableConcurrentHashMap<>(16);
        CALLBACK_SERVICE.put(CallBackEnum.SAVE_SPREAD_DATA.getM(), (CallBackFunction<String, SpreadModelParam, IFormPlugin>) RptTplCallBackHandler::saveSpreadData);
        CALLBACK_SERVICE.put(CallBackEnum.RAPID_ACCESS.getM(), (CallBackFunction<String, SpreadModelParam, IFormPlugin>) RptTplCallBackHandler::sysGetNumJson);
        CALLBACK_SERVICE.put(CallBackEnum.LAST_PERIOD_NUM_AREA.getM(), (CallBackFunction<String, SpreadModelParam, IFormPlugin>) RptTplCallBackHandler::lastPeriodNumArea);
        CALLBACK_SERVICE.put(CallBackEnum.LAST_YEAR_NUM_AREA.getM(), (CallBackFunction<String, SpreadModelParam, IFormPlugin>) RptTplCallBackHandler::lastYearNumArea);
        CALLBACK_SERVICE.put(CallBackEnum.LOCK_AREA.getM(), (CallBackFunction<String, SpreadModelParam, IFormPlugin>) RptTplCallBackHandler::lockArea);
        CALLBACK_SERVICE.put(CallBackEnum.GET_FORMULA_4CLREAR.getM(), (CallBackFunction<String, SpreadModelParam, IFormPlugin>) RptTplCallBackHandler::clearAllRptData);
        CALLBACK_SERVICE.put(CallBackEnum.GET_FORMULA.getM(), (CallBackFunction<String, SpreadModelParam, IFormPlugin>) RptTplCallBackHandler::getFormula);
        CALLBACK_SERVICE.put(CallBackEnum.FILL_AREA.getM(), (CallBackFunction<String, SpreadModelParam, IFormPlugin>) RptTplCallBackHandler::fillArea);
        CALLBACK_SERVICE.put(CallBackEnum.CLEAR_AREA.getM(), (CallBackFunction<String, SpreadModelParam, IFormPlugin>) RptTplCallBackHandler::clearArea);
        CALLBACK_SERVICE.put(CallBackEnum.DYNAMIC_LIST_AREA.getM(), (CallBackFunction<String, SpreadModelParam, IFormPlugin>) RptTplCallBackHandler::dynamicSummaryArea);
        CALLBACK_SERVICE.put(CallBackEnum.LIST_SUMMARY_AREA.getM(), (CallBackFunction<String, SpreadModelParam, IFormPlugin>) RptTplCallBackHandler::totalSummary);
        CALLBACK_SERVICE.put(CallBackEnum.DATA_CHECK.getM(), (CallBackFunction<String, SpreadModelParam, IFormPlugin>) RptTplCallBackHandler::dataCheck);
        CALLBACK_SERVICE.put(CallBackEnum.DEL_DATA_CHECK.getM(), (CallBackFunction<String, SpreadModelParam, IFormPlugin>) RptTplCallBackHandler::delDataCheck);
        CALLBACK_SERVICE.put(CallBackEnum.DATA_CHECK_INCLUDE_JSON.getM(), (CallBackFunction<String, SpreadModelParam, IFormPlugin>) RptTplCallBackHandler::dataCheckIncludeJson);
        CALLBACK_SERVICE.put(CallBackEnum.LAST_GETNUM_GETJSON.getM(), (CallBackFunction<String, SpreadModelParam, IFormPlugin>) RptTplCallBackHandler::lastGetNumGetJson);
        CALLBACK_SERVICE.put(CallBackEnum.REVERSE_CHECK_SET.getM(), (CallBackFunction<String, SpreadModelParam, IFormPlugin>) RptTplCallBackHandler::openReverseCheckSet);
        CALLBACK_SERVICE.put(CallBackEnum.CELL_ABBREVIATION.getM(), (CallBackFunction<String, SpreadModelParam, IFormPlugin>) RptTplCallBackHandler::openCellAbbreviation);
        CALLBACK_SERVICE.put(CallBackEnum.GETLATESTJSON.getM(), (CallBackFunction<String, SpreadModelParam, IFormPlugin>) RptTplCallBackHandler::getLastestJson);
        // Runs during class initialisation, so the first touch of this class also queries the
        // custom toolbars; an exception here fails class loading.
        loadExtService();

    }

    /**
     * Can be called again later; each call re-puts every configured action key, overwriting
     * earlier entries but never removing keys whose toolbar was removed.
     */
    public static void loadExtService() {
        DynamicObject[] toolbars = SoehrrToolbarHelper.loadCusToolbarsWithCallback(ToolBarTypeEnum.RPTTHREE.getId());
        Arrays.asList(toolbars).forEach(toolbar -> {
            // Only toolbars with a non-empty extension service path are registered; the others are
            // skipped silently.
            String actionCallback = toolbar.getString("actionplugin.extsrvpath");
            if (HRStringUtils.isNotEmpty(actionCallback)) {
                String actionKey = toolbar.getString("action");
                LOG.info("RptTplCallBackHandler {} extend plugin {}", actionKey, actionCallback);
                // The raw CallBackFunction type is needed because the extension class is created
                // reflectively from its configured path.
                CallBackFunction function = SoehrrExtServiceManager.newInstance(actionCallback, CallBackFunction.class);
                // The key is the toolbar's action value, which is what the client must send as
                // methodName to reach this function.
                CALLBACK_SERVICE.put(actionKey, function);
            }
        });
    }

    /**
     * The incoming string is passed to the command as its method name, not treated as spread JSON.
     */
    private static void getLastestJson(String method, SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        AfterGetJsonCommand command = new AfterGetJsonCommand(method);
        command.invokeMethod(spreadModelParam);
    }

    /**
     * Only decides whether a confirm dialog is needed; no rule is deleted in this method.
     */
    private static void delDataCheck(String spreadJson, SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        SpreadSelector delSelector = spreadModelParam.getSelector();
        // Collects the data-check rules of every sheet so that each rule's cell can be tested
        // against the selection.
        List<RepValidatorDto> verRulesDto = sheetManager.getAllSheetRuleByEntity("soehrr_rpttplverrule");
        boolean hasDelDto = false;
        for (RepValidatorDto repValidatorDto : verRulesDto) {
            Cell cell = repValidatorDto.getCell();
            SpreadSelector cellSelector = cell.toSelector();
            // 所选范围是否包含校核规则所在区域
            if (cellSelector.checkIsInArea(delSelector)) {
                hasDelDto = true;
                break;
            }
        }
        IFormView rptTplView = spreadModelParam.getView();
        // Stops at the first matching rule, since one hit is enough to ask for confirmation.
        if (hasDelDto) {
            String msg = ResManager.loadKDString("所选区域全部校核规则将被删除，是否确定清空？", "RptTplCallBackHandler_0", "sihc-soehrr-formplugin",
                    new Object[0]);
            // The confirm reuses the DEL_DATA_CHECK key as its callback id and hands the answer to
            // the plugin's confirm listener, not to this handler.
            rptTplView.showConfirm(msg, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CallBackEnum.DEL_DATA_CHECK.getM(), plugin));
        } else {
            rptTplView.showTipNotification(ResManager.loadKDString("暂无可清除的校核规则。", "RptTplCallBackHandler_1",
                    "sihc-soehrr-business", new Object[0]));
        }
    }


    /**
     * Marks the selected range as a lock area, records it in the operation cache, then draws it.
     */
    private static void lockArea(String spreadJson, SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        // When the area check fails the method returns before anything is cached or drawn.
        if (!RptTplFormHelper.checkArea(spreadModelParam, AreaSettingEnum.LOCK)) {
            return;
        }
        IFormView view = spreadModelParam.getView();
        SpreadSelector spreadSelector = spreadModelParam.getSelector();
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        // Reads the data entity with true, the same form used by saveSpreadData when it reads the
        // template.
        AreaSettingDto lockArea = new AreaSettingDto(spreadSelector, dataEntity, AreaSettingEnum.LOCK);

        // 缓存操作信息
        CacheObjInvoker invoker = sheetManager.getInvoker();
        // The cache dto is recorded before drawing, and the sheet cache is written to the page
        // cache so later requests on this page see the new lock area.
        invoker.setCacheDto(lockArea);
        sheetManager.setSheetCache(view.getPageCache());

        // 画区域并保存
        SetAreaCommand command = new SetAreaCommand(MapInitHelper.ofMap(
            sheetManager.areaConf(AreaSettingEnum.LOCK), Collections.singletonList(spreadSelector)));
        // Draws the single selected range with the lock area style and saves it.
        command.invokeMethod(spreadModelParam);
    }

    /**
     * Highlights the source area of the data-fetch area that contains the current selection,
     * replacing any earlier highlight.
     */
    private static void lastGetNumGetJson(String spreadJson, SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        List<List<Cell>> highlightArea = sheetManager.getHighlightArea();
        // With no cached highlight, the highlight styling is rebuilt from the client JSON and
        // cached, so a highlight left from an earlier request can still be cleared below.
        if (HRCollUtil.isEmpty(highlightArea)) {
            sheetManager.parseSelectStyle(spreadJson);
            sheetManager.setSheetCache(spreadModelParam.getView());
        }

        // 获取自动取数区域
        List<AreaSettingDto> cacheDtoList = RepCacheService.ins().getDataAreaBySetting(sheetManager.getInvoker());
        // 过滤1
        cacheDtoList = cacheDtoList.stream()
            .filter(dto ->Lists.newArrayList(AreaSettingEnum.LAST_GET_NUM,AreaSettingEnum.SYS_AUTO_NUM,AreaSettingEnum.LYEAR_GET_NUM).contains(dto.getAreaSetting()))
            .collect(Collectors.toList());
        // 过滤2，根据选择单元格的范围过滤，只处理一个
        SpreadSelector selector = spreadModelParam.getSelector();
        // Only last-period, system auto and last-year fetch areas are left here; the loop handles
        // the first one whose range covers the selection and ignores the rest.
        for (AreaSettingDto settingDto : cacheDtoList) {
            SpreadSelector tarSelector = settingDto.convert2Selector();
            // Non-covering areas are skipped; if none matches, nothing is drawn and the cache is
            // not rewritten.
            if (!selector.checkIsInArea(tarSelector)) {
                continue;
            }
            // 画边框
            RptAreaConf areaConf = sheetManager.areaConf(settingDto.getAreaSetting());
            // Holds up to two border commands: clearing the old highlight, then drawing the new
            // one.
            List<Pair<RptAreaConf, List<List<Cell>>>> borderCommands = Lists.newArrayListWithExpectedSize(2);
            // 如果有取数之前的高亮单元格，则需要清除
            List<List<Cell>> existHighlightArea = sheetManager.getHighlightArea();
            // The old highlight is cleared first so that only one source area is outlined at a
            // time.
            if (HRCollUtil.isNotEmpty(existHighlightArea)) {
                borderCommands.add(Pair.of(sheetManager.areaConf(AreaSettingEnum.CLEAR), existHighlightArea));
            }
            // 系统自动取数 和 指定区域取数 逻辑不同
            if (settingDto.getAreaSetting() == AreaSettingEnum.SYS_AUTO_NUM) {
                // 系统自动取数，取数取当前单元格所在区域
                List<List<Cell>> highlightList = sheetManager.parseHighlightArea(tarSelector);
                // For system auto fetch, the highlight comes from the fetch area itself.
                borderCommands.add(Pair.of(areaConf, highlightList));
            } else {
                // 指定区域取数,从系统配置OtherAreaPoint中获取指定取数区域
                String otherAreaPoint = settingDto.getOtherAreaPoint();
                // For last-period and last-year fetch, an empty source point adds no highlight, so
                // only the clearing command (if any) runs.
                if (HRStringUtils.isNotEmpty(otherAreaPoint)) {
                    SpreadSelector otherSelector = new SpreadSelector(otherAreaPoint);
                    List<List<Cell>> highlightList = sheetManager.parseHighlightArea(otherSelector);
                    borderCommands.add(Pair.of(areaConf, highlightList));
                }
            }

            // 画边框
            for (Pair<RptAreaConf, List<List<Cell>>> borderCommand : borderCommands) {
                // Commands run in insertion order, so clearing always comes before drawing.
                BorderHlStyleCommand command = new BorderHlStyleCommand(borderCommand);
                command.invokeMethod(spreadModelParam);
            }

            // 缓存操作信息
            sheetManager.setSheetCache(spreadModelParam.getView());
            // Leaves the loop after the first covering area is processed and cached.
            break;

        }
    }

    /**
     * Step one of the data check: asks the client for its JSON, naming DATA_CHECK_INCLUDE_JSON as
     * the callback, so the reply comes back through invokeMethod to dataCheckIncludeJson.
     */
    private static void dataCheck(String args, SpreadModelParam spreadParam, IFormPlugin plugin) {
        // 调用客户端方法获取AK数据
        GetSpreadJsonCommand spreadJsonCommand = new GetSpreadJsonCommand(CallBackEnum.DATA_CHECK_INCLUDE_JSON.getM());
        // No check runs here; the work happens when the client calls back with the JSON.
        spreadJsonCommand.invokeMethod(spreadParam);
    }

    /**
     * Step two of the data check: args now holds the JSON the client returned for the request made
     * in dataCheck.
     */
    private static void dataCheckIncludeJson(String args, SpreadModelParam spreadParam, IFormPlugin plugin) {
        // AK校核返回Json后，打开动态表单：表单： 校核日志记录表
        RptTplFormHelper.showValidatorPage(plugin, spreadParam, args);
    }

    /**
     * The false flag is passed through to RptTplFormHelper.clearArea unchanged.
     */
    private static void clearArea(String args, SpreadModelParam spreadParam, IFormPlugin plugin) {
        RptTplFormHelper.clearArea(spreadParam, plugin, false);
    }

    /**
     * Here the argument string carries the formulas returned by the client, not spread JSON.
     */
    private static void getFormula(String formulas, SpreadModelParam spreadParam, IFormPlugin plugin) {
        // 保存回写公式的单元格
        FormulaFormHelper.updateSheetFormula(spreadParam, formulas);
    }

    /**
     * Fill and dynamic summary areas share the same drawing helper and differ only in area type.
     */
    private static void fillArea(String spreadJson, SpreadModelParam spreadParam, IFormPlugin plugin) {
        RptTplFormHelper.drawFillArea(spreadParam, AreaSettingEnum.FILL);
    }

    /**
     * Last-period and last-year fetch areas share one helper and differ only in the area type
     * passed in.
     */
    private static void lastPeriodNumArea(String spreadJson, SpreadModelParam spreadParam, IFormPlugin plugin) {
        RptTplFormHelper.drawByLastDataArea(spreadParam, AreaSettingEnum.LAST_GET_NUM);
    }

    private static void lastYearNumArea(String spreadJson, SpreadModelParam spreadParam, IFormPlugin plugin) {
        RptTplFormHelper.drawByLastDataArea(spreadParam, AreaSettingEnum.LYEAR_GET_NUM);
    }

    /**
     * Uses the fill-area drawing path with the dynamic summary type.
     */
    private static void dynamicSummaryArea(String spreadJson, SpreadModelParam spreadParam, IFormPlugin plugin) {
        RptTplFormHelper.drawFillArea(spreadParam, AreaSettingEnum.DYNAMIC_SUMMARY);
    }

    /**
     * Total summary areas use their own helper.
     */
    private static void totalSummary(String spreadJson, SpreadModelParam spreadParam, IFormPlugin plugin) {
        RptTplFormHelper.drawByTotalSummaryArea(spreadParam, AreaSettingEnum.TOTAL_SUMMARY);
    }

    /**
     * Clears every live cached area and variable from the sheet and marks every live cache entry,
     * of whatever kind, as deleted.
     */
    public static void clearAllRptData(String formulas, SpreadModelParam spreadParam, IFormPlugin plugin) {
        SheetManager sheetManager = spreadParam.getSheetManager();
        CacheObjInvoker invoker = sheetManager.getInvoker();
        List<ReportCacheDto> cacheDtoList = invoker.getCacheDtoList();
        // Collects in one pass all ranges to clear, variables to drop and cells whose formulas
        // must be reset, so each command runs once.
        List<SpreadSelector> clearAreaList = Lists.newArrayListWithExpectedSize(10);
        // 批量删除变量管理
        List<RepRuntimeVar> vars = Lists.newArrayListWithExpectedSize(10);
        // 需要去掉公式的列表
        List<Cell> formulaList = Lists.newArrayListWithExpectedSize(10);
        // 清空cache里的数据,已删除则跳过，其余标记为删除
        for (ReportCacheDto cacheDto : cacheDtoList) {
            // Entries already marked deleted are skipped, so running this twice does nothing the
            // second time.
            if (cacheDto.getOperate() == OperateEnum.DELETE) {
                continue;
            }
            if (cacheDto instanceof AreaSettingDto) {
                AreaSettingDto areaSettingDto = (AreaSettingDto)cacheDto;
                SpreadSelector selector = areaSettingDto.convert2Selector();
                if (areaSettingDto.getAreaSetting() == AreaSettingEnum.CAL) {
                    // A calculation area adds one cell, the start row at the end column; for
                    // example an area on row 3 over columns 2 to 4 adds the cell at row 3, column
                    // 4.
                    formulaList.add(new Cell().setRowAndCol(selector.getStartRow(), selector.getEndCol()));
                } else if (areaSettingDto.getAreaSetting() == AreaSettingEnum.TOTAL_SUMMARY) {
                    // A total summary area adds every cell of its range, since each may hold a
                    // formula.
                    List<Cell> cells = selector.toCellList();
                    formulaList.addAll(cells);
                }
                // Every live area, of any type, has its range cleared.
                clearAreaList.add(selector);
            } else if (cacheDto instanceof RepRuntimeVar) {
                vars.add((RepRuntimeVar) cacheDto);
            }
            // The delete mark is set in memory here; it reaches the page cache only through
            // setSheetCache at the end.
            cacheDto.setOperate(OperateEnum.DELETE);
        }
        // Areas are cleared before variables are removed and formulas reset.
        ClearAreaCommand clearAreaCommand = new ClearAreaCommand(clearAreaList);
        clearAreaCommand.invokeMethod(spreadParam);
        // 清理模板变量
        RptTplVarService.getInstance().clearAllVarsForSpread(vars,spreadParam);

        // Resets the formulas of the calculation and total summary cells gathered above.
        SetFormalCommand setFormalCommand = new SetFormalCommand(formulaList);
        setFormalCommand.invokeMethod(spreadParam);
        // Writes the updated cache, with its delete marks, back to the page cache.
        sheetManager.setSheetCache(spreadParam.getView());
    }

    /**
     * Only opens the rapid access page; the spread JSON argument is not used.
     */
    private static void sysGetNumJson(String spreadJson, SpreadModelParam spreadParam, IFormPlugin plugin) {
        AutoGetNumFormHelper.showRapidAccessPage(plugin, spreadParam);
    }

    /**
     * Throws KDBizException when no function is registered for methodName; any exception from the
     * handler goes to the caller.
     */
    public void invokeMethod(String methodName, String args, SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        CallBackFunction<String, SpreadModelParam, IFormPlugin> function =
            CALLBACK_SERVICE.get(methodName);
        // Catches keys with no built-in handler and no extension toolbar action.
        if (Objects.isNull(function)) {
            throw new KDBizException(CusExceptionEnum.CALLBACK_ERROR.getName());
        }
        // Handlers get the raw args string, whose meaning depends on the key: spread JSON,
        // formulas or a method name.
        function.accept(args, spreadModelParam, plugin);
    }

    /**
     * A null plugin marks a sample save, which writes samplejson_tag; otherwise the JSON goes into
     * the field bound to the json control. Any helper that rewrites the JSON bumps the shared
     * counter, and a non-zero counter makes the client reload the final JSON.
     */
    public static void saveSpreadData(String spreadJson, SpreadModelParam spreadParam, IFormPlugin plugin) {
        // 从自定义参数中获取是否是复制按钮保存请求
        Boolean isCopy = (Boolean) spreadParam.getView().getFormShowParameter().getCustomParam("iscopy");
        // 是否需要重新加载客户端Json数据
        AtomicInteger isReloadSpreadControl = new AtomicInteger(0);
        // Sample mode changes three steps: the copy step and the validation and variable filtering
        // are skipped, and the current page data is saved instead of the queried template.
        boolean saveSample = false;
        // 是否是保存/修改模板样板的请求
        if (Objects.isNull(plugin)) {
            // Only a null plugin sets sample mode; any non-null plugin is a normal template save.
            saveSample = true;
        }
        // 单据视图模板复制，单据视图才能copy，样板不可以copy
        if (Objects.nonNull(isCopy) && isCopy && !saveSample) {
            // The nonNull test guards the Boolean unboxing; copying may rewrite the JSON and bump
            // the reload counter.
            spreadJson = RptSampleFormHelper.copyRptTplHandler(spreadParam, spreadJson, isReloadSpreadControl);
        }
        // 获取当前视图的模板对象.
        IFormView view = spreadParam.getView();
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        // The id of the page's data entity selects which stored template row is read back.
        long rptTplId = dataEntity.getLong("id");
        // 保存逻辑需要识别当前保存的是哪个Json区域
        LargeTextEdit jsonControl = (LargeTextEdit)view.getControl("json");
        // The json control's tag field key names which JSON column of the entry this save targets.
        String tagFieldKey = jsonControl.getTagFieldKey();
        // 从基础数据获取当前模板对象,从当前进入的报表类型的信息获取当前的Json字符串
        DynamicObject queryRptTpl = RptTplService.getInstance().queryNowEntryEntity(tagFieldKey,rptTplId, saveSample);
        // 查询不到或保存样板时，使用当前页面的数据
        if (HRObjectUtils.isEmpty(queryRptTpl) || saveSample) {
            // Falls back to the page data when nothing is found or in sample mode, so save always
            // has an object to write.
            queryRptTpl = dataEntity;
        }

        // 删除保存非填报区的校核规则和日期数据项
        if (!saveSample) {
            // Rules outside the fill or total area are removed from the JSON before it is stored.
            AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(spreadParam.getSheetManager().getInvoker());
            // A null area returns the JSON unchanged and leaves the counter as it is.
            spreadJson = optOutFillAreaValidations(fillOrTotalArea, spreadJson, isReloadSpreadControl);
            // Belong-period variables are then removed, again possibly bumping the reload counter.
            spreadJson = RptTplVarService.getInstance().deleteBelongPeriodVars(spreadParam, spreadJson, isReloadSpreadControl, true);
        }

        // Entry rows store the JSON; the row flagged isnowedit is the one being edited.
        DynamicObjectCollection entryEntity = queryRptTpl.getDynamicObjectCollection("entryentity");
        // 如果分录为空，则新增一条当前编辑的分录保存json
        if (HRCollUtil.isEmpty(entryEntity)) {
            // With no rows, one new row is added and marked as the current, non-new version.
            DynamicObject newEntry = new DynamicObject(entryEntity.getDynamicObjectType());
            newEntry.set("isnewversion", 0);
            newEntry.set("isnowedit", 1);
            if (saveSample) {
                newEntry.set("samplejson_tag", spreadJson);
            } else {
                newEntry.set(tagFieldKey,spreadJson);
            }
            entryEntity.add(newEntry);
        } else {
            // 如果已有数据，则遍历找到当前的数据，若果没有当前的数据，则更新第一条
            boolean hasCurrent = false;
            // Every row flagged isnowedit gets the JSON, not only the first such row.
            for (DynamicObject entry : entryEntity) {
                // Rows not flagged current are left unchanged.
                boolean isCurrent = entry.getBoolean("isnowedit");
                if (isCurrent) {
                    if (saveSample) {
                        entry.set("samplejson_tag",spreadJson);
                    } else {
                        // 保存到当前的Json字段问题
                        entry.set(jsonControl.getTagFieldKey(), spreadJson);
                    }
                    hasCurrent = true;
                }
            }
            // When no row is flagged current, the first row is made current and receives the JSON,
            // and a warning with its id is logged.
            if (!hasCurrent) {
                // Index 0 exists here because the empty case was handled above.
                DynamicObject firstEntry = (DynamicObject)entryEntity.get(0);
                LOG.warn("RptTplCallBackHandler.saveSpreadData not has current , entry = {}", firstEntry.getString("id"));
                firstEntry.set("isnewversion", 0);
                firstEntry.set("isnowedit", 1);
                if (saveSample) {
                    firstEntry.set("samplejson_tag", spreadJson);
                } else {
                    firstEntry.set(jsonControl.getTagFieldKey(), spreadJson);
                }

            }
        }

        // 保存模板
        RptTplService.getInstance().saveOne(queryRptTpl);
        // 是否需要重新加载SpreadControl数据
        if (isReloadSpreadControl.get() > 0) {
            // Sends the final, possibly rewritten JSON back to the client control only when some
            // step changed it.
            SpreadClientInvoker.invokeSetSpreadJsonMethod(spreadParam.getProxy(), spreadParam.getSpreadKey(), spreadJson);
        }
        // 若是单据模板,重新更新关联实体
        if (!saveSample) {
            // Template saves then refresh their related data from the saved object.
            RptTplService.getInstance().updRelationData(spreadParam, queryRptTpl, null);
        } else {
            // Sample saves refresh the entry grid on the page instead.
            view.updateView("entryentity");
            // Clears the dirty flag so the page does not report unsaved changes after this save.
            view.getModel().setDataChanged(false);
        }

        // A page flagged as having switched period type is refreshed after the save.
        Boolean isChangeCyc = (Boolean) view.getFormShowParameter().getCustomParam("key_change_iscyctype");
        if (Objects.nonNull(isChangeCyc) && isChangeCyc) {
          // 页面若属于样板，且已切换周期，需要重新刷新
          AutoGetNumFormHelper.refreshSamplePage(view);
          // The flag is reset so the refresh runs only once per switch.
          isChangeCyc = false;
          view.getFormShowParameter().setCustomParam("key_change_iscyctype", isChangeCyc);
          // Caching the show parameter keeps the reset flag for later requests on the same page.
          view.cacheFormShowParameter();
        }


    }

    /**
     * 解析spreadJson，排除非填报区的数据校核规则对应的区域数据
     *
     * @param fillOrTotalArea        填报区/合计区域
     * @param spreadJson             客户端控件的spread json串
     * @param isReloadSpreadControl  是否要重新给客户端控件加载json串
     * @return  处理后的spread json串
     */
    public static String optOutFillAreaValidations(AreaSettingDto fillOrTotalArea, String spreadJson, AtomicInteger isReloadSpreadControl) {
        // With no fill or total area there is nothing to filter against, so the JSON is returned
        // as given and the counter is left alone.
        if (Objects.isNull(fillOrTotalArea)) {
            LOG.info("optOutFillAreaValidations fillOrTotalArea is null");
            return spreadJson;
        }
        LOG.info("optOutFillAreaValidations rptTplNumber is {}", fillOrTotalArea.getRptTplNumber());
        // 解压从前端传递过来的json对象,spread的json串结构中sheetName只能有一个,所以这里直接取
        JSONObject spreadJsonObject = SpreadJsonHelper.getSpreadJsonByUncompress(spreadJson);
        // Reads the first sheet entry, so this relies on the spread holding a single sheet.
        JSONObject sheets = (JSONObject) spreadJsonObject.get("sheets");
        // Any further sheets are neither read nor filtered.
        JSONObject rptTplSheetData = (JSONObject)sheets.values().iterator().next();
        // An empty or absent rule list returns the original JSON without re-encoding it.
        JSONArray validations = rptTplSheetData.getJSONArray("validations");
        if(HRCollUtil.isEmpty(validations)) {
            LOG.info("optOutFillAreaValidations validations is null");
            return spreadJson;
        }
        // 需要保留的填报区校核规则的json对象列表
        SpreadSelector fillAreaSelector = new SpreadSelector(fillOrTotalArea.getAreaPoint());
        // Fill area rows run from startRow to startRow + spanRow - 1; for example startRow 5 and
        // spanRow 10 give rows 5 to 14.
        int startRow = fillAreaSelector.getStartRow();
        int spanRow =  fillAreaSelector.getSpanRow();
        // Starts empty, so rules that are skipped below are dropped from the stored JSON.
        JSONArray newValidations = new JSONArray();
        for (Object validation : validations) {
            JSONObject validJsonObj = (JSONObject) validation;
            JSONObject condition = validJsonObj.getJSONObject("condition");
            // 字段项的校核规则conditon=null
            if (Objects.isNull(condition)) {
              // Rules with no condition are skipped and therefore removed along with the
              // out-of-area ones.
              continue;
            }
            // Each range of the condition is tested on its own; column values are not compared.
            JSONArray conditionRanges = condition.getJSONArray("ranges");
            // 开始解析conditionRanges,并将填报区内的范围对象保存起来
            JSONArray newConditionRanges = new JSONArray();
            // Builds the comma-separated cell address list of the ranges that are kept.
            StringBuilder rangesStrBuilder = new StringBuilder();
            for (Object conditionRange : conditionRanges) {
                JSONObject conditionRangeJson = (JSONObject) conditionRange;
                // Row, col, rowCount and colCount are read as Integer and unboxed in the test, so
                // each range needs all four.
                Integer conRow = conditionRangeJson.getInteger("row");
                Integer conCol = conditionRangeJson.getInteger("col");
                Integer conRowCount = conditionRangeJson.getInteger("rowCount");
                Integer conColCount = conditionRangeJson.getInteger("colCount");
                // row > (startRow + spanRow) || (row + rowCount) < startRow  true为条件区在填报区以外
                if (conRow + conRowCount > startRow && conRow < (startRow + spanRow)
                    && ((conRow <= startRow && startRow <= (conRow + conRowCount - 1))
                    || (startRow <= conRow) && (conRow <= (startRow + spanRow - 1)))) {
                    // A kept range is stretched or cut to the fill area's rows; with rows 5 to 14,
                    // a range at row 3 spanning 4 rows (rows 3 to 6) becomes row 5 with rowCount
                    // 10, while one at row 20 is dropped.
                    JSONObject newRangeJson = (JSONObject) HRObjectUtils.cloneByStream(conditionRangeJson);
                    // Only rows are rewritten; col and colCount stay as in the original range.
                    newRangeJson.put("row", startRow);
                    newRangeJson.put("rowCount", spanRow);
                    newConditionRanges.add(newRangeJson);
                    // The address string uses the range's own columns and the fill area's rows,
                    // matching the rewritten range.
                    String startPoint = ExcelUtils.xy2Pos(conCol, startRow);
                    String endPoint = ExcelUtils.xy2Pos(conCol + conColCount - 1, startRow + spanRow - 1);

                    // A range reduced to one cell is written as a single address, otherwise as
                    // start:end.
                    if (startPoint.equals(endPoint)) {
                        rangesStrBuilder.append(startPoint).append(",");
                    } else {
                        rangesStrBuilder.append(startPoint).append(":").append(endPoint).append(",");
                    }
                }
            }
            // 将当前的条件区范围在填报区都被清除，代表此数据校核规则的条件规则在填报区不存在了
            if (HRCollUtil.isEmpty(newConditionRanges) || rangesStrBuilder.length() == 0) {
                // A rule none of whose ranges overlap the fill area is dropped.
                continue;
            }

            // Strips the trailing comma added after the last address.
            if (rangesStrBuilder.length() > 1) {
                String newRangesStr = rangesStrBuilder.substring(0, rangesStrBuilder.length() - 1);
                validJsonObj.put("ranges", newRangesStr);
            }
            // The rewritten ranges replace the condition's ranges, so only in-area parts remain.
            validJsonObj.getJSONObject("condition").put("ranges", newConditionRanges);
            // The kept rule is added as produced by cloneByStream.
            newValidations.add(HRObjectUtils.cloneByStream(validJsonObj));
        }

        // The filtered list replaces the sheet's rules even if every rule was kept unchanged.
        rptTplSheetData.put("validations", newValidations);
        // The counter may be null; when present it is bumped whenever rules were processed, so the
        // caller reloads the client JSON.
        if (null != isReloadSpreadControl) {
          isReloadSpreadControl.incrementAndGet();
        }

        // The edited object is encoded back into the spread JSON format the caller expects.
        return GzipTools.transObjToSpreadJson(spreadJsonObject);
    }
    /**
     * Opens the reverse-check settings page; the spread JSON argument is not used.
     */
    private static void openReverseCheckSet(String spreadJson, SpreadModelParam spreadModelParam, IFormPlugin formPlugin) {
        ReverseCheckService.ins().showReverseCheckPage(formPlugin, spreadModelParam);
    }

    /**
     * Opens the cell abbreviation page through RptAbbreviationService; the spread JSON argument is
     * not used.
     */
    private static void openCellAbbreviation(String spreadJson, SpreadModelParam spreadModelParam, IFormPlugin formPlugin) {
      RptAbbreviationService.showRapidAccessPage(formPlugin, spreadModelParam);
    }

    /**
     * Holder class: INSTANCE is created on first ins() call through JVM class initialisation, with
     * no explicit locking.
     */
    private static class Instance {
        private static final RptTplCallBackHandler INSTANCE = new RptTplCallBackHandler();
    }

    /**
     * Returns the single instance used to call invokeMethod; the handlers themselves are static.
     */
    public static RptTplCallBackHandler ins() {
        return Instance.INSTANCE;
    }

}
