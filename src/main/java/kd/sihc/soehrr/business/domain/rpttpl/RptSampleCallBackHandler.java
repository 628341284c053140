/*
 * Dispatches named callbacks from the spreadsheet sample form to handler methods through one
 * static map. The static block registers the built-in handlers under CallBackEnum keys, then adds
 * extension functions from custom toolbars of type RPTTWO. Because put replaces, a toolbar action
 * with the same key overrides a built-in handler. invokeMethod looks the name up and throws
 * KDBizException for an unknown one. The sample save takes two round trips: getSampleFormulas
 * caches the compressed formulas in the show parameter and asks the client for the spread JSON
 * under GET_SAMPLE_SPREADJSON. getSampleSpreadJson then reads those formulas back, merges them
 * into the JSON and sends it to the parent view's receivesamplejson operation. onlySaveSample uses
 * the same operation but skips the formulas.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.extpoint.CallBackFunction;
import kd.sdk.sihc.soehrr.common.internal.enums.CusExceptionEnum;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.domain.rpttplvar.RptTplVarService;
import kd.sihc.soehrr.business.domain.spantable.FormulaFormHelper;
import kd.sihc.soehrr.common.dto.RepRuntimeVar;
import kd.sihc.soehrr.common.enums.CallBackEnum;
import kd.sihc.soehrr.common.enums.ToolBarTypeEnum;
import kd.sihc.soehrr.common.spread.SpreadClientInvoker;
import kd.sihc.soehrr.common.spread.command.AfterGetJsonCommand;
import kd.sihc.soehrr.common.spread.command.AutoRowAndColCommand;
import kd.sihc.soehrr.common.spread.command.GetSpreadJsonCommand;
import kd.sihc.soehrr.common.spread.properties.SiListEntity;
import kd.sihc.soehrr.common.spread.properties.SpreadProperties;
import kd.sihc.soehrr.common.utils.SoeHrrPageUtils;
import kd.sihc.soehrr.common.utils.SoehrrExtServiceManager;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 提供公式的回调服务
 */
public final class RptSampleCallBackHandler {

    /**
     * Used only to log which extension path is registered for which toolbar action.
     */
    private static Log LOG = LogFactory.getLog(RptSampleCallBackHandler.class);
    /**
     * 赋予其他类的方法执行callback方法
     */
    private static final Map<String, CallBackFunction<String, SpreadModelParam, IFormPlugin>> CALLBACK_SERVICE =
            Maps.newHashMapWithExpectedSize(16);

    static {
        CALLBACK_SERVICE.put(CallBackEnum.GET_SAMPLE_SPREADJSON.getM(), RptSampleCallBackHandler::getSampleSpreadJson);
        CALLBACK_SERVICE.put(CallBackEnum.GET_SAMPLE_FORMULAS.getM(), RptSampleCallBackHandler::getSampleFormulas);
        CALLBACK_SERVICE.put(CallBackEnum.INSERT_VAR.getM(), RptSampleCallBackHandler::insertVar);
        CALLBACK_SERVICE.put(CallBackEnum.SHEET_CALC.getM(), RptSampleCallBackHandler::sheetCalc);
        CALLBACK_SERVICE.put(CallBackEnum.CROSS_SHEET_CALC.getM(), RptSampleCallBackHandler::crossSheetCalc);
        CALLBACK_SERVICE.put(CallBackEnum.GET_FORMULA_4SAVESHEET.getM(),
                RptSampleCallBackHandler::getFormulaForSaveSheet);
        CALLBACK_SERVICE.put(CallBackEnum.ONLY_SAVE_SAMPLE.getM(), RptSampleCallBackHandler::onlySaveSample);
        CALLBACK_SERVICE.put(CallBackEnum.SAMPLE_INIT_FORMULAS.getM(), RptSampleCallBackHandler::sampleInitFormulas);
        CALLBACK_SERVICE.put(CallBackEnum.AUTO_ROW_HIGH.getM(), RptSampleCallBackHandler::autoRowHigh);
        CALLBACK_SERVICE.put(CallBackEnum.AUTO_COL_WIDTH.getM(), RptSampleCallBackHandler::autoColWidth);
        CALLBACK_SERVICE.put(CallBackEnum.GETLATESTJSON.getM(), RptSampleCallBackHandler::getLastestJson);
        // Runs after the built-ins are registered, so an extension whose action key matches a
        // built-in key replaces that built-in.
        loadExtService();
    }

    private static void loadExtService() {
        DynamicObject[] toolbars = SoehrrToolbarHelper.loadCusToolbarsWithCallback(ToolBarTypeEnum.RPTTWO.getId());
        Arrays.asList(toolbars).forEach(toolbar -> {
            // Toolbars without an extension service path are skipped, and nothing is registered
            // for their action.
            String actionCallback = toolbar.getString("actionplugin.extsrvpath");
            if (HRStringUtils.isNotEmpty(actionCallback)) {
                String actionKey = toolbar.getString("action");
                LOG.info("RptTplCallBackHandler {} extend plugin {}", actionKey, actionCallback);
                // The instance is created from the configured path and cast without a type check
                // to the generic function type, so a mismatch appears only when the function is
                // called.
                CallBackFunction function = (CallBackFunction) SoehrrExtServiceManager.newInstance(actionCallback,
                        CallBackFunction.class);
                CALLBACK_SERVICE.put(actionKey, (CallBackFunction<String, SpreadModelParam, IFormPlugin>) function);
            }
        });
    }

    private static void getLastestJson(String method, SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        // The incoming argument string is used as the command's method name.
        final AfterGetJsonCommand command = new AfterGetJsonCommand(method);
        command.invokeMethod(spreadModelParam);
    }

    /**
     * 自动列宽
     *
     * @param strParam
     * @param spreadModelParam
     * @param plugin
     */
    private static void autoColWidth(String strParam, SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        // strParam and plugin are unused; the command always receives the auto-fit-columns key
        // with a one-element list holding -1.
        final SiListEntity<Integer> siParam = new SiListEntity<>(Lists.newArrayList(-1));
        final Pair<String, SiListEntity<Integer>> param = Pair.of(SpreadProperties.AutoFitColumns.AUTOFITCOLUMNS.k(),
                siParam);
        new AutoRowAndColCommand(param).invokeMethod(spreadModelParam);
    }

    /**
     * 自动行高
     *
     * @param strParam
     * @param spreadModelParam
     * @param plugin
     */
    private static void autoRowHigh(String strParam, SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        final SiListEntity<Integer> siParam = new SiListEntity<>(Lists.newArrayList(-1));
        // Same as autoColWidth, but with the auto-fit-rows key.
        final Pair<String, SiListEntity<Integer>> param = Pair.of(SpreadProperties.AutoFitRows.AUTOFITROWS.k(), siParam);
        new AutoRowAndColCommand(param).invokeMethod(spreadModelParam);
    }

    /**
     * 初始化所有公式
     *
     * @param compressFormulasStr
     * @param spreadModelParam
     * @param plugin
     */
    private static void sampleInitFormulas(String compressFormulasStr, SpreadModelParam spreadModelParam,
                                           IFormPlugin plugin) {
        // The argument is gzip-compressed JSON; it is uncompressed and parsed as an array of
        // formula objects.
        String uncompressFormula = GzipTools.uncompressJson(compressFormulasStr);
        List<JSONObject> formulaArray = JSONArray.parseArray(uncompressFormula, JSONObject.class);
        // With no formulas the user must confirm first, and the answer comes back to the plugin
        // under the callback id "has_no_formulas". Otherwise the parent runs "nextstep" directly
        // with that variable set to "0".
        if (HRCollUtil.isEmpty(formulaArray)) {
            String msg = ResManager.loadKDString("当前步骤未设置计算公式，是否继续操作下一步?", "RptSampleCallBackHandler_0",
                    "sihc-soehrr-business", new Object[0]);
            spreadModelParam.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("has_no_formulas", plugin));
        } else {
            IFormView rptTplView = spreadModelParam.getView().getParentView();
            OperateOption option = OperateOption.create();
            option.setVariableValue("has_no_formulas", "0");
            rptTplView.invokeOperation("nextstep", option);
            // sendFormAction pushes the changes the operation made on the parent view to the
            // client.
            spreadModelParam.getView().sendFormAction(rptTplView);
        }
    }

    /**
     * 仅保存json 跳过公式
     *
     * @param spreadJson
     * @param spreadModelParam
     * @param plugin
     */
    private static void onlySaveSample(String spreadJson, SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        IFormView view = spreadModelParam.getView();
        // The JSON is put on the parent view before the show parameter is cached, so the save
        // operation below can read it.
        SoeHrrPageUtils.setSpreadJsonByPView(view.getParentView(), spreadJson);
        view.cacheFormShowParameter();
        // 进保存操作
        IFormView rptTplView = view.getParentView();
        OperateOption option = OperateOption.create();
        // "1" under the ONLY_SAVE_SAMPLE key tells receivesamplejson that this save comes without
        // formulas; getSampleSpreadJson sends "0".
        option.setVariableValue(CallBackEnum.ONLY_SAVE_SAMPLE.getM(), "1");
        rptTplView.invokeOperation("receivesamplejson", option);
        view.sendFormAction(rptTplView);
    }

    private static void sheetCalc(String formulaEnum, SpreadModelParam spreadParam, IFormPlugin plugin) {
        RptTplFormHelper.setSameSheetFormula(spreadParam, formulaEnum);
    }

    /**
     * 解析后台公式集合(公式为有顺序的集合)保存到填报表的ssl_jsondata中 1.解析公式，生成新格式的公式 2.获取当前sheet，将新格式的公式保存到ssl_jsonData中
     *
     * @param formulas
     * @param spreadParam
     * @param plugin
     */
    private static void getFormulaForSaveSheet(String formulas, SpreadModelParam spreadParam, IFormPlugin plugin) {
        FormulaFormHelper.getFormulaForSaveSheet(spreadParam, formulas, plugin);
    }

    /**
     * 获取公式弹框中的spreadjson 再从其中获取公式信息 保存到公式弹框的缓存中
     *
     * @param formulaEnum
     * @param spreadParam
     * @param plugin
     */
    private static void crossSheetCalc(String formulaEnum, SpreadModelParam spreadParam, IFormPlugin plugin) {
        // The command name joins the OPEN_FORMULA_JSON key, an underscore and formulaEnum, so the
        // reply callback carries which formula type was asked for.
        GetSpreadJsonCommand spreadJsonCommand =
                new GetSpreadJsonCommand(CallBackEnum.OPEN_FORMULA_JSON.getM() + "_" + formulaEnum);
        spreadJsonCommand.invokeMethod(spreadParam);
    }

    private static void insertVar(String insertVarId, SpreadModelParam spreadParam, IFormPlugin plugin) {
        DynamicObject classifyVar = null;
        // An id of 0 means no variable, and changeOfInsertVar then gets null; an id that is not a
        // number throws NumberFormatException.
        if (Long.parseLong(insertVarId) != 0) {
            classifyVar = RptTplVarService.getInstance().loadSingle(Long.parseLong(insertVarId));
        }
        // 给选中的单元格插入变量
        RptTplVarService.getInstance().changeOfInsertVar(classifyVar, spreadParam);
    }

    /**
     * 获取样式的公式集合 并压缩与 页面的getSpreadJson方法的结果 压缩结果一起作为入参打开 高级设计的样表弹框
     *
     * @param compressFormulasStr
     * @param spreadModelParam
     * @param plugin
     */
    private static void getSampleFormulas(String compressFormulasStr, SpreadModelParam spreadModelParam,
                                          IFormPlugin plugin) {
        // 记录公式
        IFormView view = spreadModelParam.getView();
        // The formulas must be stored and the show parameter cached before the JSON request,
        // because the reply is handled in a later call by getSampleSpreadJson, which reads them
        // back from here.
        view.getFormShowParameter().setCustomParam("formulas", compressFormulasStr);
        view.cacheFormShowParameter();
        // 获取样式信息
        GetSpreadJsonCommand getSpreadJsonCommand = new GetSpreadJsonCommand(CallBackEnum.GET_SAMPLE_SPREADJSON.getM());
        getSpreadJsonCommand.invokeMethod(spreadModelParam);
    }

    /**
     * 补全附加表的尺寸 然后调用后台方法刷新sheet页
     *
     * @param spreadCompressJson
     * @param spreadModelParam
     * @param plugin
     */
    private static void getSampleSpreadJson(String spreadCompressJson, SpreadModelParam spreadModelParam,
                                            IFormPlugin plugin) {
        // 读取本地公式
        IFormView view = spreadModelParam.getView();
        // Works only after getSampleFormulas has stored "formulas" in the show parameter.
        String compressFormulasStr = (String) view.getFormShowParameter().getCustomParam("formulas");
        String uncompressFormula = GzipTools.uncompressJson(compressFormulasStr);
        List<JSONObject> formulaArray = JSONArray.parseArray(uncompressFormula, JSONObject.class);
        // 重新解析公式id添加到ssl_jsondata字段
        String newSpreadCompressJson =
                FormulaFormHelper.parseFormulaAddRptSheet(formulaArray, spreadCompressJson, spreadModelParam);
        // The client spread is reloaded with the merged JSON, so it matches what is sent to the
        // parent.
        SpreadClientInvoker.invokeSetSpreadJsonMethod(spreadModelParam.getProxy(), spreadModelParam.getSpreadKey(),
                newSpreadCompressJson);
        // 将当前修改的json数据返回给填报表页面
        // 前端需要获取填报变量与公式信息，用于sheet页的判断与其他操作
        List<RepRuntimeVar> vars = spreadModelParam.getSheetManager().getInvoker()
                .getAllEnableByEntityId("soehrr_rpttplvar");
        // The enabled template variables are serialized into the show parameter so the page can
        // check them per sheet.
        view.getFormShowParameter().setCustomParam("soehrr_rpttplvar", GzipTools.toByteSerialized(vars));
        IFormView rptTplView = view.getParentView();
        SoeHrrPageUtils.setSpreadJsonByPView(rptTplView, newSpreadCompressJson);
        view.cacheFormShowParameter();
        // 直接进保存操作
        OperateOption option = OperateOption.create();
        option.setVariableValue(CallBackEnum.ONLY_SAVE_SAMPLE.getM(), "0");
        rptTplView.invokeOperation("receivesamplejson", option);
        view.sendFormAction(rptTplView);
    }

    /**
     * Finds the handler by methodName and passes on args, the spread parameter and the plugin
     * unchanged; an unregistered name throws KDBizException with the callback error text.
     */
    public void invokeMethod(String methodName, String args, SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        CallBackFunction<String, SpreadModelParam, IFormPlugin> function = CALLBACK_SERVICE.get(methodName);
        if (Objects.isNull(function)) {
            throw new KDBizException(CusExceptionEnum.CALLBACK_ERROR.getName());
        }
        function.accept(args, spreadModelParam, plugin);
    }

    /**
     * Holder class, so the single instance is created on the first call to ins().
     */
    private static class Instance {

        private static final RptSampleCallBackHandler INSTANCE = new RptSampleCallBackHandler();
    }

    public static RptSampleCallBackHandler ins() {
        return Instance.INSTANCE;
    }

    private RptSampleCallBackHandler() {
    }
}
