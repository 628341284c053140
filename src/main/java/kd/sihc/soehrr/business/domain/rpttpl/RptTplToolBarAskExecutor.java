/*
 * Dispatches server-side callbacks from the report template spreadsheet toolbar to handlers keyed
 * by method name. The static map is filled once with handlers for inserting and deleting rows and
 * columns, and for uploading a file. invokeMethod looks up the callback's method name and runs the
 * matching handler with the callback payload, the spread model and the plugin. The row and column
 * handlers first update the stored template variables through RptTplVarService, then send the
 * matching command to the client grid. The upload handler decompresses the uploaded spread JSON,
 * strips #REF! leftovers, renames the sheet, rebuilds the cached sheet manager and keeps only the
 * first sheet.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.sdk.sihc.soehrr.business.extpoint.CallBackFunction;
import kd.sdk.sihc.soehrr.business.internal.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.domain.rpttplvar.RptTplVarService;
import kd.sihc.soehrr.common.enums.AskExecuteEnum;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.common.spread.SpreadClientInvoker;
import kd.sihc.soehrr.common.spread.command.DeleteColCommand;
import kd.sihc.soehrr.common.spread.command.DeleteRowCommand;
import kd.sihc.soehrr.common.spread.command.InsertColCommand;
import kd.sihc.soehrr.common.spread.command.InsertRowCommand;
import kd.sihc.soehrr.common.spread.command.SetSheetNameCommand;
import kd.sihc.soehrr.common.spread.helper.SpreadCommandHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @功能描述: 工具栏需要回调服务器端方法的执行器
 */
public final class RptTplToolBarAskExecutor {
    private static final Log LOG = LogFactory.getLog(RptTplToolBarAskExecutor.class);
    /**
     * Shared service that keeps template variable positions in step with row and column changes
     * before each grid command is sent.
     */
    private static final RptTplVarService rptTplVarService = RptTplVarService.getInstance();

    /**
     * Private, so the only instance is the one held by Instance and returned by ins().
     */
    private RptTplToolBarAskExecutor(){

    }

    /**
     * Maps an AskExecuteEnum method key to its handler. The static block fills it once, and
     * afterwards invokeMethod only reads it.
     */
    private static final Map<String, CallBackFunction<SpreadCBackParam, SpreadModelParam, IFormPlugin>> EXECUTOR_SERVICE= (Map<String, CallBackFunction<SpreadCBackParam, SpreadModelParam, IFormPlugin>>) new NullableConcurrentHashMap(16);
    static {
        EXECUTOR_SERVICE.put(AskExecuteEnum.INSERT_ROW.getM(),(CallBackFunction<SpreadCBackParam, SpreadModelParam, IFormPlugin>)RptTplToolBarAskExecutor::insertRow);
        EXECUTOR_SERVICE.put(AskExecuteEnum.INSERT_COL.getM(),(CallBackFunction<SpreadCBackParam, SpreadModelParam, IFormPlugin>)RptTplToolBarAskExecutor::insertCol);
        EXECUTOR_SERVICE.put(AskExecuteEnum.DELETE_ROW.getM(),(CallBackFunction<SpreadCBackParam, SpreadModelParam, IFormPlugin>)RptTplToolBarAskExecutor::deleteRow);
        EXECUTOR_SERVICE.put(AskExecuteEnum.DELETE_COL.getM(),(CallBackFunction<SpreadCBackParam, SpreadModelParam, IFormPlugin>)RptTplToolBarAskExecutor::deleteCol);
        EXECUTOR_SERVICE.put(AskExecuteEnum.UPLOAD_FILE.getM(),(CallBackFunction<SpreadCBackParam, SpreadModelParam, IFormPlugin>)RptTplToolBarAskExecutor::uploadFile);
    }

    /**
     * Handles an uploaded template file whose spread JSON arrives gzip-compressed as the callback
     * payload. The cached sheet manager is dropped first and rebuilt further down from the new,
     * cleaned JSON.
     */
    private static void uploadFile(SpreadCBackParam spreadCBackParam, SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        // 删除缓存的sheetManager
        IFormView view = spreadModelParam.getView();
        spreadModelParam.getSheetManager().removeSheetManager(view);
        // The template number from the form model becomes the name of the single sheet that is
        // kept.
        String rptTplNumber = (String)spreadModelParam.getView().getModel().getValue("number");
        LOG.info("RptTplToolBarAskExecutor.uploadFile rptTplNumber = {}",rptTplNumber);
        String compressSpreadJson = (String)spreadCBackParam.getSpreadParam();
        // 取到实际的解压后的字符串
        String unCompressJson = GzipTools.uncompressJson(compressSpreadJson);
        // 转换解压后的字符串
        JSONObject spreadJsonObject = JSONObject.parseObject(unCompressJson,Feature.OrderedField);
        // 删除掉模板中多余的#REF!数据
        boolean isHasRemove = deleteErrorValidations(spreadJsonObject);
        // The cleaned JSON is pushed back to the client only when something was removed; otherwise
        // the client keeps the JSON it already loaded.
        if(isHasRemove){
            SpreadClientInvoker.invokeSetSpreadJsonMethod(spreadModelParam.getProxy(),spreadModelParam.getSpreadKey(), GzipTools.transObjToSpreadJson(spreadJsonObject));
        }
        new SetSheetNameCommand(new String[]{rptTplNumber}).invokeMethod(spreadModelParam);
        // Rebuilds the view's sheet manager from the cleaned JSON object, replacing the one
        // removed at the start of the method.
        SpreadCommandHelper.genSheetManagerByView(view, spreadJsonObject);
        // 删除多sheet
        List<String> orderSheetNames = SpreadJsonHelper.getOrderSheetNames(spreadJsonObject);
        // Only the first sheet is kept. With three sheets the index list becomes [1, 2], and those
        // sheets are deleted on the client. With one sheet or none, nothing is deleted.
        if (HRCollUtil.isNotEmpty(orderSheetNames) && orderSheetNames.size() > 1) {
            List<Integer> index = Lists.newArrayListWithExpectedSize(orderSheetNames.size() - 1);
            for (int i = 1; i < orderSheetNames.size(); i++) {
                index.add(i);
            }
            SpreadClientInvoker.invokeDeleteSheets(spreadModelParam.getProxy(), spreadModelParam.getSpreadKey(), index);
        }
    }

    /**
     * Removes, in place, every workbook name whose formula is exactly #REF!. It also removes every
     * sheet validation that has no condition or whose condition formula is #REF!. Returns true
     * when at least one entry was removed anywhere, which tells uploadFile to replace the client
     * copy.
     */
    private static boolean deleteErrorValidations(JSONObject spreadJsonObject){
        JSONObject sheets =  SpreadJsonHelper.getSheets(spreadJsonObject);
        boolean isHasRemove = false;
        // 删除names中公式为#REF!的对象
        JSONArray names = spreadJsonObject.getJSONArray("names");
        if(HRCollUtil.isNotEmpty(names)) {
            isHasRemove = names.removeIf(obj -> {
                JSONObject one = (JSONObject) obj;
                String formula = one.getString("formula");
                return HRStringUtils.equals(formula, "#REF!");
            });
        }
        for(Object obj : sheets.values()){
            JSONObject rptTplSheet = (JSONObject)obj;
            JSONArray validations = rptTplSheet.getJSONArray("validations");
            if(HRCollUtil.isEmpty(validations)) {
                continue;
            }
            boolean isRemoveValidation = validations.removeIf(validObj -> {
                JSONObject validationJson = (JSONObject) validObj;
                JSONObject condition = validationJson.getJSONObject("condition");
                if(Objects.isNull(condition)){
                    return true;
                }
                String formula = condition.getString("formula");
                // 如果是#REF!删除该校验对象
                return HRStringUtils.equals(formula, "#REF!");
            });
            // The flag only moves from false to true, so a later sheet with nothing removed cannot
            // clear an earlier removal.
            if(!isHasRemove && isRemoveValidation){
                isHasRemove = Boolean.TRUE;
            }
        }
        return isHasRemove;
    }
    /**
     * The payload is the list of selected column indexes. Variables are updated for those columns
     * before DeleteColCommand is sent with the same indexes as an array.
     */
    private static void deleteCol(SpreadCBackParam spreadCBackParam, SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        List<Integer> selectIndexList = (ArrayList<Integer>)spreadCBackParam.getSpreadParam();
        rptTplVarService.updateVarDeleteCol(spreadModelParam,selectIndexList);
        DeleteColCommand deleteColCommand = new DeleteColCommand(selectIndexList.toArray(new Integer[0]));
        deleteColCommand.invokeMethod(spreadModelParam);
    }

    /**
     * Same flow as deleteCol, applied to rows: variables are updated first, then DeleteRowCommand
     * is sent with the selected row indexes.
     */
    private static void deleteRow(SpreadCBackParam spreadCBackParam,SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        List<Integer> selectIndexList = (ArrayList<Integer>)spreadCBackParam.getSpreadParam();
        rptTplVarService.updateVarDeleteRow(spreadModelParam,selectIndexList);
        DeleteRowCommand deleteRowCommand = new DeleteRowCommand(selectIndexList.toArray(new Integer[0]));
        deleteRowCommand.invokeMethod(spreadModelParam);
    }

    /**
     * The payload map gives the number of columns to insert under count, while the positions come
     * from the current column selection, not the payload. For example, a count of 2 with column 3
     * selected shifts the variables by 2 and then passes Pair(2, [3]) to InsertColCommand. A
     * missing count turns into the text null, and parseInt throws on it.
     */
    private static void insertCol(SpreadCBackParam spreadCBackParam, SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        LinkedHashMap<String, Object> invokeParamsData = (LinkedHashMap) spreadCBackParam.getSpreadParam();
        int count = Integer.parseInt(String.valueOf(invokeParamsData.get("count")));
        Integer[] selectCols = spreadModelParam.getSelector().getSelectionsCols();
        // 更新公式集和公式点
        rptTplVarService.updateVarInsertCol(spreadModelParam,Arrays.asList(selectCols),count);
        InsertColCommand insertColCommand = new InsertColCommand(Pair.of(count, selectCols));
        insertColCommand.invokeMethod(spreadModelParam);
    }

    /**
     * Row counterpart of insertCol: count comes from the payload, rows come from the current
     * selection, and variables are shifted before InsertRowCommand runs.
     */
    private static void insertRow(SpreadCBackParam spreadCBackParam, SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        LinkedHashMap<String, Object> invokeParamsData =  (LinkedHashMap)spreadCBackParam.getSpreadParam();
        Integer[] selectRows = spreadModelParam.getSelector().getSelectionsRows();
        int count = Integer.parseInt(String.valueOf(invokeParamsData.get("count")));
        // 更新公式集和公式点
        rptTplVarService.updateVarInsertRow(spreadModelParam,Arrays.asList(selectRows),count);
        InsertRowCommand insertRowCommand = new InsertRowCommand(Pair.of(count, selectRows));
        insertRowCommand.invokeMethod(spreadModelParam);
    }

    /**
     * Runs the handler registered for the callback's method name. A name with no handler returns
     * without any action or log.
     */
    public void invokeMethod(SpreadCBackParam spreadCBackParam,SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        String methodName = spreadCBackParam.getMethodName();
        CallBackFunction<SpreadCBackParam, SpreadModelParam, IFormPlugin> function = EXECUTOR_SERVICE.get(methodName);
        if(Objects.isNull(function)) {
            return;
        }
        function.accept(spreadCBackParam,spreadModelParam,plugin);
    }

    /**
     * Holder class: the single instance is created on the first call to ins(), and class
     * initialization makes that creation thread-safe.
     */
    private static class Instance {
        private static final RptTplToolBarAskExecutor INSTANCE = new RptTplToolBarAskExecutor();
    }

    public static RptTplToolBarAskExecutor ins(){
        return RptTplToolBarAskExecutor.Instance.INSTANCE;
    }
}
