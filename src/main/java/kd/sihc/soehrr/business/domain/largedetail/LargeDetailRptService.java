/*
 * Pages large detail data, stored as CSV files listed in an entry collection of a fill task or
 * summary report, into a spreadsheet view one batch at a time, and keeps those file entries up to
 * date on import, copy and deletion. Rendering picks the entries for the active sheet and loads
 * one file's lines into the page cache. syncLoadDetailData then takes up to loadnum lines per
 * call, sends insert-row, value and formula commands, and advances the rendered-row counter. The
 * per-sheet page cache keys are the state shared between calls, and beforePageRefresh clears them
 * so paging restarts. Files chain by row numbers: the file after one ending at endnum is the entry
 * whose startnum is endnum + 1.
 */
package kd.sihc.soehrr.business.domain.largedetail;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.service.attachment.AttachmentServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.extpoint.IAsyncImpExcelUpdDataService;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.model.RapidAccessDto;
import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.model.RptAreaConf;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskHelper;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.gzxc.GZXCValidateResultHelper;
import kd.sihc.soehrr.business.domain.largedetail.csv.DetailFileCsvReader;
import kd.sihc.soehrr.business.domain.quickfill.RapidAccessService;
import kd.sihc.soehrr.business.external.SystemParamExternalService;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.common.spread.command.LoadDataRowsCommand;
import kd.sihc.soehrr.common.spread.command.SetFormulaCommand;
import kd.sihc.soehrr.common.spread.command.UpdataValueCommand;
import kd.sihc.soehrr.common.spread.properties.SpreadProperties;
import kd.sihc.soehrr.common.utils.ExcelRowFormulaUpdater;
import kd.sihc.soehrr.common.utils.ReportFormulaDetector;
import kd.sihc.soehrr.common.utils.SoehrrExtServiceManager;
import kd.sihc.soehrr.common.utils.ValidateResultStyleTools;

/**
 * 明细过大时导入以及展示报表服务类
 * 
 */
public class LargeDetailRptService {
    private static final Log LOG = LogFactory.getLog(LargeDetailRptService.class);

    /**
     * 文件服务接口
     */
    private FileService fileService = FileServiceFactory.getAttachmentFileService();
    /**
     * 系统参数外部服务
     */
    private SystemParamExternalService systemParamService = new SystemParamExternalService();
    /**
     * 表单缓存服务
     */
    private RepCacheService repCacheService = RepCacheService.ins();

    /**
     * Page cache key prefix, followed by the sheet number, for the Base64-serialized map holding
     * the current file's "startnum", "endnum" and its not-yet-rendered "data" lines.
     */
    public static final String RPT_TPL_FILE_CACHE = "RPT_TPL_FILE_CACHE_";
    /**
     * Page cache key prefix, followed by the sheet number, for the count of rendered detail rows
     * as a decimal string; a missing value reads as zero in getNowPageRows.
     */
    public static final String CACHE_NOW_PAGE_ROWS = "CACHE_NOW_PAGE_ROWS_";
    /**
     * Page cache key prefix, followed by the sheet number; in the shown code it is only removed,
     * by beforePageRefresh.
     */
    public static final String HAD_LOAD_CACHE = "HAD_LOAD_CACHE_";

    /**
     * 同步读取明细文件加载页面数据
     * 
     * @param spreadModelParam spread核心参数
     * @param spreadCBackParam 表格前方法调用参数
     * @param sheetOrders 页签有序编号
     * @param activeSheetNumber 当前页签编号
     * @param contentType 文件内容类型
     * @param needRead 是否需要读库
     */
    public void renderSyncDetailPage(SpreadModelParam spreadModelParam, SpreadCBackParam spreadCBackParam,
            List<String> sheetOrders, String activeSheetNumber, String contentType, boolean needRead) {
        LOG.info("LargeDetailRptService.renderSyncDetailPage needRead db {}", needRead);
        IFormView view = spreadModelParam.getView();
        // 数据准备 遍历循环处理
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        String entityId = view.getEntityId();
        // The entry collection name and the service from getTaskService must come from the same
        // entity id so the loaded record actually has that collection.
        String entryName = getEntryName(entityId);
        // Rows already rendered for this sheet decide which file starts the next batch and where
        // on the sheet it is written.
        int nowPageRows = getNowPageRows(view, activeSheetNumber);
        HRBaseServiceHelper taskService = getTaskService(entityId);
        // With needRead the record is reloaded from the database by primary key, so entries saved
        // since the view's model was filled are included; otherwise the in-memory entity is used.
        if (needRead) {
            dataEntity = taskService.loadSingle(dataEntity.getPkValue());
        }
        DynamicObjectCollection fileEntries = dataEntity.getDynamicObjectCollection(entryName);
        List<DynamicObject> entriesByRptNumber = fileEntries.stream()
                .filter(entry -> HRStringUtils.equals(entry.getString("rpttplnum"), activeSheetNumber)).collect(Collectors.toList());
        // Only the entryentity collection is also filtered by content type; summary entries are
        // matched by sheet number alone.
        if ("entryentity".equals(entryName)) {
            entriesByRptNumber = entriesByRptNumber.stream().filter(entry -> HRStringUtils.equals(entry.getString("contenttype"), contentType))
                    .collect(Collectors.toList());
        }
        // No file for this sheet and content type means there is nothing to page in, so the view
        // is left untouched.
        if (HRCollUtil.isEmpty(entriesByRptNumber)) {
            LOG.info("LargeDetailRptService.renderSyncDetailPage entriesByRptNumber is null");
            return;
        }
        String fileContentSer = view.getPageCache().get(RPT_TPL_FILE_CACHE + activeSheetNumber);
        if (HRStringUtils.isEmpty(fileContentSer)) { // 没有缓存,先去读取一次缓存
            // With nothing rendered the first file must start at row 0; otherwise the file
            // starting at nowPageRows + 1 is sought. For example, 200 rendered rows look for
            // startnum 201.
            int getStartNum = 0;
            if (nowPageRows > 0) {
                getStartNum = nowPageRows + 1;
            }
            final int finalGetStartNum = getStartNum;
            Optional<DynamicObject> nextEntryOp = entriesByRptNumber.stream().filter(entry -> entry.getInt("startnum") == finalGetStartNum)
                    .findFirst();
            // When no entry starts exactly at that row, nothing is loaded and no rows are
            // rendered.
            if (nextEntryOp.isPresent()) {
                // The file must be put in the cache first, because syncLoadDetailData reads its
                // lines from that cache entry.
                loadNextPageFileInCache(nextEntryOp.get(), view, activeSheetNumber);
                syncLoadDetailData(spreadModelParam, entriesByRptNumber, activeSheetNumber, sheetOrders, taskService);
            }
        } else { // 已经读过缓存了 需要考虑是不是需要再次读取缓存
            if (Objects.isNull(spreadCBackParam)) { // 走到这个方法表明不是 KeyUp Down
                if (HRStringUtils.isNotEmpty(fileContentSer)) {
                    return;
                }
                beforePageRefresh(view, Lists.newArrayList(activeSheetNumber));
                renderSyncDetailPage(spreadModelParam, spreadCBackParam, sheetOrders, activeSheetNumber, contentType, needRead);
                return;
            }
            // On a scroll callback the spread param is a map carrying "bottomRow"; a batch loads
            // only once the bottom visible row is within half a batch of the rendered end. With
            // loadnum 100 and 500 rendered rows it loads when bottomRow is 450 or more; integer
            // division makes loadnum 101 give the same 50.
            Integer loadNum = systemParamService.getLoadnum();
            @SuppressWarnings("unchecked")
            Map<String, Object> rollPage = (Map<String, Object>) spreadCBackParam.getSpreadParam();
            // The value is unboxed from the map, so the callback must supply "bottomRow" as an
            // Integer.
            int bottomRow = (Integer) rollPage.get("bottomRow");
            if (bottomRow >= nowPageRows - loadNum / 2) {
                syncLoadDetailData(spreadModelParam, entriesByRptNumber, activeSheetNumber, sheetOrders, taskService);
            }
        }
    }

    /**
     * 获取实体名称
     * 
     * @param entityId 实体标识
     * @return 实体名称
     */
    private String getEntryName(String entityId) {
        String entryName = "entryentity";
        // Only the summary large-detail entity uses fileentryentity; any other entity id,
        // including null, gets entryentity.
        if (HRStringUtils.equals(entityId, "soehrr_sumlargedetail")) {
            entryName = "fileentryentity";
        }
        return entryName;
    }

    private HRBaseServiceHelper getTaskService(String entityId) {
        // Fill tasks go through the FillTaskService singleton; the summary entity reads and saves
        // through a helper for soehrr_sumreports. Keep this choice in step with getEntryName.
        HRBaseServiceHelper serviceHelper = FillTaskService.ins();
        if (HRStringUtils.equals(entityId, "soehrr_sumlargedetail")) {
            serviceHelper = new HRBaseServiceHelper("soehrr_sumreports");
        }
        return serviceHelper;
    }

    /**
     * 同步读取明细文件加载页面数据
     * 
     * @param spreadModelParam spread核心参数
     * @param spreadCBackParam 表格前方法调用参数
     * @param sheetOrders 页签有序编号
     * @param activeSheetNumber 当前页签编号
     */
    public void renderSyncDetailPage(SpreadModelParam spreadModelParam, SpreadCBackParam spreadCBackParam, List<String> sheetOrders,
            String activeSheetNumber) {
        // Uses content type "0" and always reloads the record from the database.
        this.renderSyncDetailPage(spreadModelParam, spreadCBackParam, sheetOrders, activeSheetNumber, "0", true);
    }

    /**
     * 同步获取文件明细内容渲染到界面
     * 
     * @param spreadModelParam spread核心参数
     * @param entriesByRptNumber 报表相关的文件信息
     * @param activeSheetNumber 当前报表编号
     * @param sheetOrders 报表页签顺序
     * @param serviceHelper 表单服务
     */
    @SuppressWarnings("unchecked")
    private void syncLoadDetailData(SpreadModelParam spreadModelParam, List<DynamicObject> entriesByRptNumber, String activeSheetNumber,
            List<String> sheetOrders, HRBaseServiceHelper serviceHelper) {
        // 数据加载
        Integer loadNum = systemParamService.getLoadnum();
        // Callers put a file map in the sheet's RPT_TPL_FILE_CACHE entry before calling; this
        // method reads it back and relies on it being there.
        IFormView view = spreadModelParam.getView();
        // 更新需要加载的数据
        int nowPageRows = getNowPageRows(view, activeSheetNumber);
        String fileContentSer = view.getPageCache().get(RPT_TPL_FILE_CACHE + activeSheetNumber);
        Map<String, Object> fileContentMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(fileContentSer);
        // The cached file's endnum is the anchor for getNextFileEntry, which looks for startnum
        // endnum + 1.
        int endNum = (int) fileContentMap.get("endnum");
        LinkedList<String[]> fileLines = (LinkedList<String[]>) fileContentMap.get("data");
        if (HRCollUtil.isEmpty(fileLines)) { // 缓存的都加载完了
            // When the cached queue is empty, the next chained file is loaded; if there is none,
            // loadNextPageFileInCache returns null and this batch renders nothing.
            DynamicObject nextEntry = getNextFileEntry(entriesByRptNumber, endNum);
            fileContentMap = loadNextPageFileInCache(nextEntry, view, activeSheetNumber);
            if (null == fileContentMap) {
                return;
            }
            endNum = (int) fileContentMap.get("endnum");
            fileLines = (LinkedList<String[]>) fileContentMap.get("data");

        }
        // The record id drives both the import-status lookup and the validation-result query
        // below.
        long fillDetailId = (Long) view.getModel().getValue("id");
        // 获取请求区域
        CacheObjInvoker invoker = spreadModelParam.getSheetManager().getInvokerByName(activeSheetNumber);
        AreaSettingDto fillOrTotalArea = repCacheService.getFillOrTotalArea(invoker);
        String originAreaPoint = fillOrTotalArea.getOriginAreaPoint();
        // Row positions come from the template's original fill or total area: rendered rows are
        // offset from its start row, and its end row marks where existing template rows stop.
        SpreadSelector originFillAreaSelector = new SpreadSelector(originAreaPoint);
        int endRow = originFillAreaSelector.getEndRow();
        int startRow = originFillAreaSelector.getStartRow();
        int startCol = originFillAreaSelector.getStartCol();
        int spanCol = originFillAreaSelector.getSpanCol();
        // 更新需要加载的数据
        int loadStartRow = nowPageRows + startRow;
        LOG.info("LargeDetailRptService.syncLoadDetailData nowPageRows = {}", nowPageRows);
        // The command maps are keyed by the sheet's position in sheetOrders, which is -1 if the
        // number is not in the list.
        int sheetIndex = sheetOrders.indexOf(activeSheetNumber);
        // 检查是否有公式
        Map<Integer, String> formulaMap = ReportFormulaDetector.detectionFormulaFromCache(view.getModel().getDataEntity(true), activeSheetNumber, startRow);
        Map<Integer, List<Map<String, Object>>> setFormulaParams = Maps.newHashMapWithExpectedSize(16);
        // 批量更新表格数据
        Map<Integer, List<Map<String, Object>>> updataValParams = Maps.newHashMapWithExpectedSize(16);
        Map<Integer, List<Integer>> insertRowParams = Maps.newHashMapWithExpectedSize(16);
        List<Map<String, Object>> cells = Lists.newArrayListWithExpectedSize(10);
        List<Map<String, Object>> formulaCells = Lists.newArrayListWithExpectedSize(10);
        List<Integer> addRows = Lists.newArrayListWithExpectedSize(10);
        // At most loadNum rows are produced per call, and a batch can draw from several files when
        // one runs out mid-batch.
        for (int index = loadStartRow; index < loadStartRow + loadNum; index++) {
            if (HRCollUtil.isEmpty(fileLines)) {
                // 需要读取文件
                DynamicObject nextEntry = getNextFileEntry(entriesByRptNumber, endNum);
                // End of the file chain: the loop stops early and fewer than loadNum rows are
                // produced.
                if (null == nextEntry) {
                    break;
                }
                // Each file switch replaces the sheet's cached file map; the final state is
                // written again after the loop.
                fileContentMap = loadNextPageFileInCache(nextEntry, view, activeSheetNumber);
                endNum = (int) fileContentMap.get("endnum");
                fileLines = (LinkedList<String[]>) fileContentMap.get("data");
            }
            // poll removes the line from the queue, so the map serialized after the loop holds
            // only lines not yet rendered.
            String[] lineDataArr = fileLines.poll();
            if (null != lineDataArr) {
                int dataIndex = 0;
                // Each line fills spanCol columns from startCol in order; a shorter line leaves
                // the trailing cells with a null value, which putCellValue turns into an empty
                // string, and values past spanCol are ignored.
                for (int col = startCol; col < startCol + spanCol; col++) {
                    String val = null;
                    if (dataIndex < lineDataArr.length) {
                        val = lineDataArr[dataIndex];
                    }
                    Map<String, Object> cell = Maps.newHashMapWithExpectedSize(3);
                    cell.put("r", index);
                    cell.put("c", col);
                    // A formula column ignores the file value for that column, but dataIndex still
                    // advances so later columns stay aligned with the line.
                    if (!HRObjectUtils.isEmpty(formulaMap) && formulaMap.containsKey(col)) {
                        String currentRowFormula = ExcelRowFormulaUpdater.updateFormulaForRow(formulaMap.get(col), startRow, index);
                        cell.put("f", currentRowFormula);
                        formulaCells.add(cell);
                    } else {
                        putCellValue(cell, "v", val);
                        cells.add(cell);
                    }
                    dataIndex++;
                }
                // The counter rises only for lines actually taken from a file, so it matches what
                // was rendered.
                nowPageRows++;
                // Rows inside the template's original area already exist and only receive values;
                // rows at or past endRow are queued for insertion. When the load starts past
                // endRow every row is inserted. Example: startRow 5, endRow 20, loadStartRow 5
                // inserts rows 20 onward.
                if (endRow > loadStartRow) {
                    if (index >= endRow) {
                        addRows.add(index);
                    }
                } else {
                    addRows.add(index);
                }
            }
        }
        // Saving the counter and the remaining lines lets the next scroll callback resume exactly
        // where this batch stopped.
        view.getPageCache().put(CACHE_NOW_PAGE_ROWS + activeSheetNumber, nowPageRows + "");
        view.getPageCache().put(RPT_TPL_FILE_CACHE + activeSheetNumber, SerializationUtils.serializeToBase64(fileContentMap));
        // Reads the flag from the database rather than the view, and counts a missing record or
        // property as finished.
        Boolean importSuccess = isImportSuccess(serviceHelper, fillDetailId);
        LOG.info("LargeDetailRptService.syncLoadDetailData importSuccess = {}", importSuccess);
        // When no chained file follows, the queue is drained and the import is finished, a
        // database query still checks for a file after endNum before paging is treated as
        // complete.
        if (null == getNextFileEntry(entriesByRptNumber, endNum) && HRCollUtil.isEmpty(fileLines) && importSuccess) {
            DynamicObject nextEntry = serviceHelper instanceof FillTaskService
                    ? FillTaskService.ins().queryDetailFileByEndNum(fillDetailId, endNum, activeSheetNumber)
                    : getNextFileEntry(serviceHelper.loadSingle(fillDetailId).getDynamicObjectCollection("fileentryentity").stream()
                        .filter(entry -> HRStringUtils.equals(entry.getString("rpttplnum"), activeSheetNumber)).collect(Collectors.toList()), endNum);
            if (HRObjectUtils.isEmpty(nextEntry)) { // 缓存以及文件都读完了 最后一行不插入
                // subList drops the last collected row from insertion; with a single collected row
                // nothing is inserted.
                if (addRows.size() >= 1) {
                    insertRowParams.put(sheetIndex, addRows.subList(0, addRows.size() - 1));
                }
                // 结束读取
                endFindDBData(view);
            } else {
                // Another file exists in the database, so all collected rows are inserted and
                // paging continues on a later call.
                insertRowParams.put(sheetIndex, addRows);
            }
        } else {
            insertRowParams.put(sheetIndex, addRows);
        }
        updataValParams.put(sheetIndex, cells);
        // 更新界面 首先加行
        LoadDataRowsCommand insertRowCommand = new LoadDataRowsCommand(insertRowParams);
        insertRowCommand.invokeMethod(spreadModelParam);

        // 调用加值
        UpdataValueCommand updValCommand = new UpdataValueCommand(updataValParams);
        updValCommand.invokeMethod(spreadModelParam);


        // The formula command is sent only when some loaded cell fell in a formula column.
        if(formulaCells.size()>0){
            setFormulaParams.put(sheetIndex, formulaCells);
            // 调用加值
            SetFormulaCommand setFormulaCommand = new SetFormulaCommand(setFormulaParams);
            setFormulaCommand.invokeMethod(spreadModelParam);
        }
        // 标记错误单元格
        markErrorCell(spreadModelParam, fillDetailId, activeSheetNumber, sheetIndex, loadStartRow, loadStartRow + loadNum);
    }


    /**
     * 更新公式
     */
    private void replaceFormula(Map<Integer, List<Map<String, Object>>> updataValParams, Map<Integer, Map<Integer, String>> sheetFormulaMap) {
        if (HRObjectUtils.isEmpty(updataValParams) || HRObjectUtils.isEmpty(sheetFormulaMap)) {
            return;
        }

        updataValParams.forEach((sheet, obj) -> {
            if (sheetFormulaMap.containsKey(sheet)) {
                Map<Integer, String> formulaMap = sheetFormulaMap.get(sheet);
                obj.forEach((cell) -> {
                    int col = Integer.parseInt(cell.get("c").toString());
                    if (formulaMap.containsKey(col)) {
                    }
                });
            }
        });
    }

    /**
     * 标记错误单元格
     *
     * @param spreadModelParam spread核心参数
     * @param fillDetailId 填报文件ID
     * @param activeSheetNumber 当前页签编号
     * @param sheetIndex 当前页签序号
     * @param start 开始行
     * @param end 结束行
     */
    private void markErrorCell(SpreadModelParam spreadModelParam, long fillDetailId, String activeSheetNumber, int sheetIndex, int start, int end) {
        // 查询校验结果
        DynamicObject[] validateResult = GZXCValidateResultHelper.queryValidateResult(fillDetailId, activeSheetNumber, start, end);
        // When no validation result falls in the row window, no highlight or comment command is
        // sent.
        if (validateResult.length > 0) {
            List<Map<String, Integer>> errorRange = Lists.newArrayListWithExpectedSize(10);
            List<Map<String, Integer>> warnRange = Lists.newArrayListWithExpectedSize(10);
            // 校验结果
            List<Map<String, Object>> options = Lists.newArrayListWithExpectedSize(10);
            String errorLineColor = null;
            String warnLineColor = null;
            for (DynamicObject item : validateResult) {
                // Each result marks one cell, a range of one row by one column at errorrow and
                // errorcol.
                int row = item.getInt("errorrow");
                int col = item.getInt("errorcol");
                String lineStyle = item.getString("linestyle");
                Map<String, Integer> errorCell = new HashMap<>(4);
                errorCell.put("r", row);
                errorCell.put("c", col);
                errorCell.put("rc", 1);
                errorCell.put("cc", 1);
                // Check level "0" goes to the error range and "1" to the warning range; any other
                // level gets only a comment. The first non-empty linestyle seen for a level
                // colours every cell of that level.
                if ("0".equals(item.getString("checklevel"))) {
                    errorRange.add(errorCell);
                    if(HRStringUtils.isEmpty(errorLineColor)&& HRStringUtils.isNotEmpty(lineStyle)){
                        errorLineColor = lineStyle;
                    }
                }else if("1".equals(item.getString("checklevel"))){
                    warnRange.add(errorCell);
                    if(HRStringUtils.isEmpty(warnLineColor)&& HRStringUtils.isNotEmpty(lineStyle)){
                        warnLineColor = lineStyle;
                    }
                }

                // Every result, whatever its level, adds a comment holding its "comparator" text
                // at the same cell.
                Map<String, Object> commentCell = new HashMap<>(4);
                commentCell.put("r", row);
                commentCell.put("c", col);
                commentCell.put("v", item.getString("comparator"));
                options.add(commentCell);
            }
            IClientViewProxy proxy = (IClientViewProxy) spreadModelParam.getView().getService(IClientViewProxy.class);
            if (errorRange.size() > 0) {
                // Without a linestyle on any error result, the highlight colour configured for
                // check level 0 in RptAreaConf is used; warnings use level 1 the same way.
                ValidateResultStyleTools.addHighlight(proxy, sheetIndex, errorRange, (HRStringUtils.isEmpty(errorLineColor) ? RptAreaConf.getCheckBo(0).getBdHlColor() : errorLineColor));
            }
            if (warnRange.size() > 0) {
                ValidateResultStyleTools.addHighlight(proxy, sheetIndex, warnRange, (HRStringUtils.isEmpty(warnLineColor) ? RptAreaConf.getCheckBo(1).getBdHlColor() : warnLineColor));
            }
            // Comments are sent whenever any result exists, even if no cell was highlighted.
            ValidateResultStyleTools.addComment(proxy, sheetIndex, options);
        }
    }

    /**
     * 加载数据完成之后业务处理
     * 
     * @param view 当前视图
     */
    private void endFindDBData(IFormView view) {
        // Sets and refreshes the flag, then clears the changed state so this programmatic update
        // does not leave the model marked as modified.
        view.getModel().setValue("isimportsuccess", true);
        view.updateView("isimportsuccess");
        view.getModel().setDataChanged(false);
    }

    /**
     * 设置表格单元格的值 如果存在以0开头且没有小数点则需要把单元格的值设置为字符类型
     * 
     * @param cell 单元格对象
     * @param key 键
     * @param val 值
     */
    public void putCellValue(Map<String, Object> cell, String key, String val) {
        // A null cell is logged and ignored, so nothing is written.
        if (null == cell) {
            LOG.warn("LargeDetailRptService.putCellValue cell is null,key is {} value is {}", key, val);
            return;
        }
        // A null value becomes an empty string, which BigDecimal rejects, so the cell gets "".
        if (null == val) {
            val = "";
        }
        try {
            BigDecimal decimalVal = new BigDecimal(val);
            // Leading-zero integers and numbers whose BigDecimal text is over 15 characters stay
            // text. Examples: "007" stays "007", "0" stays "0", "0.5" becomes 0.5,
            // "1234567890123456" (16 characters) stays text, "12.30" becomes 12.30.
            if ((val.startsWith("0") && !val.contains(".")) || decimalVal.toString().length() > 15) {
                cell.put(key, val);
            } else {
                cell.put(key, decimalVal);
            }
        } catch (NumberFormatException ex) {
            // Non-numeric input such as "abc" is stored unchanged as text.
            cell.put(key, val);
        }
    }

    /**
     * 判断保存是否保存成功 在明细文件保存完之后会更新此状态
     * 
     * @param serviceHelper 表单服务
     * @param id 表单ID
     * @return 是否保存成功标识
     */
    public Boolean isImportSuccess(HRBaseServiceHelper serviceHelper, long id) {
        // Queries only id and isimportsuccess for the given record.
        DynamicObject one = serviceHelper.queryOne("id,isimportsuccess", id);
        if (!HRObjectUtils.isEmpty(one) && one.containsProperty("isimportsuccess")) {
            return one.getBoolean("isimportsuccess");
        }
        // A missing record or property counts as finished, so syncLoadDetailData can still end
        // paging.
        return true;
    }

    /**
     * 获取下一个文件记录
     * 
     * @param entriesByRptNumber 文件记录
     * @param endNum 结束行
     * @return 动态对象结构化记录
     */
    private DynamicObject getNextFileEntry(List<DynamicObject> entriesByRptNumber, int endNum) {
        // Linear scan returning the first entry whose startnum is endNum + 1, or null when there
        // is none. Example: endNum 99 matches startnum 100.
        for (DynamicObject entry : entriesByRptNumber) {
            if (entry.getInt("startnum") == endNum + 1) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 加载下一个文件内容到缓存
     * 
     * @param nextEntry 下一个文件
     * @param view 当前页面
     * @param activeSheetNumber 当前页签序号
     * @return map 加载后的文本
     */
    private Map<String, Object> loadNextPageFileInCache(DynamicObject nextEntry, IFormView view, String activeSheetNumber) {
        // A null entry returns null and leaves the page cache as it was.
        if (null == nextEntry) {
            return null;
        }
        String fileUrl = nextEntry.getString("url");
        InputStream fileInputStream = fileService.getInputStream(fileUrl);
        Map<String, Object> fileContentMap = Maps.newHashMapWithExpectedSize(4);
        // The map stores the entry's row range next to its lines, so later calls can find the
        // following file without the entry.
        fileContentMap.put("endnum", nextEntry.getInt("endnum"));
        fileContentMap.put("startnum", nextEntry.getInt("startnum"));
        LinkedList<String[]> fileLines = Lists.newLinkedList();
        // Lines are decoded with the platform default charset, and each CSV record is kept whole
        // as a String array.
        DetailFileCsvReader csvReader = new DetailFileCsvReader(fileInputStream, Charset.defaultCharset());
        try {
            while (csvReader.readRecord()) {
                String[] lines = csvReader.getValues();
                fileLines.add(lines);
            }
        } catch (IOException exception) {
            LOG.error("LargeDetailRptService.loadNextPageFileInCache read line error", exception);
            throw new KDBizException(ResManager.loadKDString("获取明细数据失败。", "LargeDetailRptService_0", "sihc-soehrr-business"));
        } finally {
            try {
                fileInputStream.close();
            } catch (IOException closeException) {
                LOG.warn("LargeDetailRptService.loadNextPageFileInCache close stream error", closeException);
            }
        }
        fileContentMap.put("data", fileLines);
        // Replaces the sheet's cached file, so any unread lines of the previous file are dropped
        // from the cache.
        view.getPageCache().put(RPT_TPL_FILE_CACHE + activeSheetNumber, SerializationUtils.serializeToBase64(fileContentMap));
        return fileContentMap;
    }

    /**
     * 获取当前页面渲染到的行
     * 
     * @param view 当前页面视图
     * @param activeSheetNumber 当前页签编号
     * @return 行数
     */
    public int getNowPageRows(IFormView view, String activeSheetNumber) {
        // A missing counter reads as 0; a stored value must be a plain integer string for
        // Integer.parseInt.
        String strNowRows = view.getPageCache().get(CACHE_NOW_PAGE_ROWS + activeSheetNumber);
        int pageNowRows = 0;
        if (HRStringUtils.isNotEmpty(strNowRows)) {
            pageNowRows = Integer.parseInt(strNowRows);
        }
        return pageNowRows;
    }

    /**
     * 测试方法 为了测试读取大数据 生成数据
     */
    public void genDetailTestData(SpreadModelParam spreadModelParam, List<String> sheetOrders, String activeSheetNumber) {
        // Generates 500 rows after the rendered rows, each cell holding its own row index, across
        // the current area's columns.
        int batchGenNum = 500;
        // 批量更新表格数据
        List<Map<String, Object>> cells = Lists.newArrayListWithExpectedSize(batchGenNum);
        List<Integer> insertRows = Lists.newArrayListWithExpectedSize(batchGenNum);
        CacheObjInvoker invoker = spreadModelParam.getSheetManager().getInvokerByName(activeSheetNumber);
        AreaSettingDto fillOrTotalArea = repCacheService.getFillOrTotalArea(invoker);
        SpreadSelector selector = new SpreadSelector(fillOrTotalArea.getAreaPoint());
        SpreadSelector oriSelector = new SpreadSelector(fillOrTotalArea.getOriginAreaPoint());
        Map<Integer, List<Map<String, Object>>> updataValParams = Maps.newHashMapWithExpectedSize(16);
        Map<Integer, List<Integer>> insertRowsParams = Maps.newHashMapWithExpectedSize(16);
        int si = sheetOrders.indexOf(activeSheetNumber);
        int nowPageRows = getNowPageRows(spreadModelParam.getView(), activeSheetNumber);
        for (int row = selector.getStartRow() + nowPageRows; row < batchGenNum + selector.getStartRow() + nowPageRows; row++) {
            for (int col = selector.getStartCol(); col <= selector.getEndCol(); col++) {
                Map<String, Object> cell = new HashMap<>();
                cell.put("r", row);
                cell.put("c", col);
                cell.put("v", row);
                cells.add(cell);
            }
            // Only rows at or past the original area's end row are inserted; earlier rows get
            // values in place.
            if (row >= oriSelector.getEndRow()) {
                insertRows.add(row);
            }
        }
        updataValParams.put(si, cells);
        insertRowsParams.put(si, insertRows);
        LoadDataRowsCommand insertRowCommand = new LoadDataRowsCommand(insertRowsParams);
        insertRowCommand.invokeMethod(spreadModelParam);

        // 调用加值
        UpdataValueCommand updValCommand = new UpdataValueCommand(updataValParams);
        updValCommand.invokeMethod(spreadModelParam);

        // Widens the area span by the generated rows, writes the sheet cache back, marks the sheet
        // modified and advances the row counter by 500.
        int spanRow = selector.getSpanRow();
        selector.setSpanRow(batchGenNum + spanRow);
        fillOrTotalArea.setAreaPoint(selector.getAreaPoint());
        IFormView view = spreadModelParam.getView();
        spreadModelParam.getSheetManager().setSheetCache(view);
        String modifyKey = "modify:" + view.getEntityId() + "_" + sheetOrders.indexOf(activeSheetNumber);
        spreadModelParam.getView().getPageCache().put(modifyKey, "1");
        nowPageRows += batchGenNum;
        spreadModelParam.getView().getPageCache().put(CACHE_NOW_PAGE_ROWS + activeSheetNumber, String.valueOf(nowPageRows));
    }

    /**
     * 汇总分发数据处理
     * 
     * @param sumlistView 当前视图
     * @param formPlugin 执行插件
     * @param params 参数
     */
    public void dispatchSplitSubFillTaskSum(IFormView sumlistView, IFormPlugin formPlugin, Map<String, Object> params) {
        // Builds a realtime scheduled job that runs the task class with the given params in the
        // current language under the view's service app.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(sumlistView.getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("汇总报表数据", "LargeDetailRptService_2", "sihc-soebs-opplugin"));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.sihc.soehrr.business.task.DetailRptSplitMergeTask");
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        // The close callback key "detailSumCallbackKey" is how the given plugin recognizes that
        // this job's form has closed.
        CloseCallBack closeCallBack = new CloseCallBack(formPlugin, "detailSumCallbackKey");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCloseCallBack(closeCallBack);
        // The job can be sent to the background but cannot be stopped from the progress form.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(false);
        jobFormInfo.setClickClassName("kd.sihc.soehrr.business.task.CommonTaskClick");
        JobForm.dispatch(jobFormInfo, sumlistView);
    }

    /**
     * 文件转存 复制填报任务的文件到报表任务上
     * 
     * @param fillTask 填报任务
     */
    public void copyFillTaskFileForReport(DynamicObject fillTask) {
        DynamicObjectCollection entryEntity = fillTask.getDynamicObjectCollection("entryentity");
        // Only content type "0" entries are copied, and collecting them into a list first keeps
        // the copies added below out of the loop.
        List<DynamicObject> fileEntries =
            entryEntity.stream().filter(entry -> "0".equals(entry.getString("contenttype"))).collect(Collectors.toList());

        for (DynamicObject fileEntry : fileEntries) {
            String fileUrl = fileEntry.getString("url");
            // When attachment paths are encrypted, the real path is resolved so the file name is
            // taken from the actual path.
            boolean encrptyPath = new AttachmentServiceImpl().isEncrptyPath();
            String realFileUrl = fileUrl;
            if (encrptyPath) {// 参数获取是否需要动态文件服务
                realFileUrl = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(fileUrl);
            }
            // The file name is the text after the last '/'; with no slash the whole path is used.
            int index = realFileUrl.lastIndexOf("/");
            String fileName = realFileUrl.substring(index + 1);
            // 获取明细文件流中的内容，重新写文件
            InputStream fileInputStream = fileService.getInputStream(fileUrl);
            DynamicObject newEntry = new DynamicObject(fileEntry.getDynamicObjectType());
            String filePath = DetailFileHelper.writeContentToFileUp(fileInputStream, fillTask, fileName, "report");
            // All properties except id are copied, so the copy gets its own id; url and
            // contenttype "1" then overwrite the copied values. Changes stay in memory until the
            // caller saves the task.
            HRDynamicObjectUtils.copy(fileEntry, newEntry, Sets.newHashSet("id"));
            newEntry.set("url", filePath);
            newEntry.set("contenttype", "1");
            entryEntity.add(newEntry);
        }
    }

    /**
     * 把在缓存中修改的数据写入到文件中
     * 
     * @param spreadParam spread核心参数
     * @param spreadCBackParam 表格前方法调用参数
     * @param orderSheetNumbers 表格有序编号
     */
    @SuppressWarnings("unchecked")
    public void writeCompressData(SpreadModelParam spreadParam, SpreadCBackParam spreadCBackParam, IFormPlugin formPlugin,
        List<String> orderSheetNumbers) {
        LinkedHashMap<String, Object> invokeParams = spreadCBackParam.getInvokeParams();
        // The sheet index comes from the invoke params and is clamped to 0 when negative, then
        // picks the sheet number from orderSheetNumbers.
        int si = (int) invokeParams.get(SpreadProperties.SetColumnsVisible.SI.k());
        if (si < 0) {
            si = 0;
        }
        // For this callback the spread param is the compressed range values string.
        String compressRangeValues = (String) spreadCBackParam.getSpreadParam();
        LOG.info("spreadCBackParam si ={} ,compressRangeValues = {}", si, compressRangeValues);
        // 如果还有缓存中的数据页需要写入到文件中
        String fileContentSer = spreadParam.getView().getPageCache().get(RPT_TPL_FILE_CACHE + orderSheetNumbers.get(si));
        LinkedList<String[]> remainFileLines = null;
        if (HRStringUtils.isNotEmpty(fileContentSer)) {
            Map<String, Object> fileContentMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(fileContentSer);
            LinkedList<String[]> fileLinked = (LinkedList<String[]>) fileContentMap.get("data");
            // Lines still queued in the cache, loaded from a file but not yet rendered, are passed
            // to the writer; null is passed when there are none.
            if (HRCollUtil.isNotEmpty(fileLinked)) {
                remainFileLines = fileLinked;
            }
        }
        DetailFileHelper.writeFillTaskContent(spreadParam.getView(), formPlugin, compressRangeValues, si, remainFileLines);
    }

    /**
     * 行操作处理
     * 
     * @param spreadModelParam spread核心参数
     * @param rows 行数
     * @param isInsert 是否插入
     * @param activeSheetName 当前页签名称
     */
    public void whenOperateRows(SpreadModelParam spreadModelParam, int rows, boolean isInsert, String activeSheetName) {
        IPageCache pageCache = spreadModelParam.getView().getPageCache();
        // 增加修改标识
        IFormView view = spreadModelParam.getView();
        List<String> sheetOrders = FillTaskHelper.getOrderSheetNamesByCache(view);
        // Marks the sheet modified under "modify:" plus entity id and sheet position, the same key
        // form genDetailTestData uses.
        pageCache.put("modify:" + view.getEntityId() + "_" + sheetOrders.indexOf(activeSheetName), "1");
        // 行操作处理 更新
        int nowPageRows = getNowPageRows(view, activeSheetName);
        // 小于一屏 以一屏为基准
        if (nowPageRows == 0) {
            // With no paged rows yet the counter starts from the fill area's row span, so inserts
            // and deletes count from the template rows. Example: span 20 and 3 inserted rows store
            // 23.
            CacheObjInvoker invoker = spreadModelParam.getSheetManager().getInvokerByName(activeSheetName);
            AreaSettingDto fillOrTotalArea = repCacheService.getFillOrTotalArea(invoker);
            if (null != fillOrTotalArea) {
                nowPageRows += fillOrTotalArea.convert2Selector().getSpanRow();
            }
        }
        if (isInsert) {
            nowPageRows += rows;
        } else {
            // Deletions lower the counter with no lower bound. Example: 50 rows minus 2 deleted
            // stores 48.
            nowPageRows -= rows;
        }
        pageCache.put(CACHE_NOW_PAGE_ROWS + activeSheetName, String.valueOf(nowPageRows));
    }

    /**
     * 保存明细文件
     * 
     * @param taskId 任务ID
     * @param sheetContents 各个表格内容集合
     */
    public void saveDetFileForParseExcel(long taskId, Map<String, List<String[]>> sheetContents, String entityId) {
        // Uses overwrite mode: existing imported files of the given sheets are removed before the
        // new ones are added.
        saveDetFileForParseExcel(taskId, sheetContents, entityId, false);
    }

    /**
     * @param appendMode excel 新增行解析入口：true 增量追加；false 兼容旧行为，按报表编号覆盖
     */
    public void saveDetFileForParseExcel(long taskId, Map<String, List<String[]>> sheetContents, String entityId, boolean appendMode) {
        String entryName = getEntryName(entityId);
        HRBaseServiceHelper taskService = getTaskService(entityId);
        DynamicObject fillTaskOrSum = taskService.loadSingle(taskId);
        DynamicObjectCollection detailFiles = fillTaskOrSum.getDynamicObjectCollection(entryName);
        // Overwrite applies only to the fill-task collection; summary entries are always added
        // after the existing ones.
        if (!appendMode && "entryentity".equals(entryName)) {
            // 导入 excel 数据会重新覆盖, 先删除原有的数据
            cleanFillFilesByRptNumbers(detailFiles, sheetContents);
        }
        List<DynamicObject> whenFillFileEntry = getWhenFillFileEntry(detailFiles, entryName);
        // The file index passed to writeLinesToFileUp starts at the number of existing content
        // type "0" entries, or all entries for summaries, and rises by one per written file.
        int sheetIndex = whenFillFileEntry.size();
        IAsyncImpExcelUpdDataService asyncImpExcelUpdDataService = SoehrrExtServiceManager.getAsyncImpExcelUpdDataService();
        for (Map.Entry<String, List<String[]>> contentEntry : sheetContents.entrySet()) {
            String sheetNumber = contentEntry.getKey();
            List<String[]> fileContents = contentEntry.getValue();
            if (HRCollUtil.isEmpty(fileContents)) {
                continue;
            }
            // A sheet with no previous file starts at row 0, so 300 lines cover rows 0 to 299.
            int startRow = 0;
            int endRow = fileContents.size() -1;
            // Recomputed each pass so files added earlier in this loop are counted.
            List<DynamicObject> entriesByRptNumber = getWhenFillFileEntry(detailFiles, entryName);
            if (HRCollUtil.isNotEmpty(entriesByRptNumber)) {
                // A sheet with files continues after its highest endnum. Example: last endnum 299
                // and 100 new lines give rows 300 to 399.
                Optional<DynamicObject> seqOptional =
                    entriesByRptNumber.stream().filter(entry -> HRStringUtils.equals(sheetNumber, entry.getString("rpttplnum")))
                        .max(Comparator.comparing(entry -> entry.getInt("endnum")));
                if (seqOptional.isPresent()) {
                    DynamicObject lastEntry = seqOptional.get();
                    endRow = lastEntry.getInt("endnum");
                    // 继续插入
                    startRow = endRow + 1;
                    endRow = startRow + fileContents.size() - 1;
                    sheetIndex = entriesByRptNumber.size();
                }
            }
            // The extension point, when registered, is called before writing and receives the same
            // line list that is then written.
            if (Objects.nonNull(asyncImpExcelUpdDataService)) {
                LOG.info("saveDetFileForParseExcel has extPoint is {}", asyncImpExcelUpdDataService.getClass().getName());
                asyncImpExcelUpdDataService.beforeWriteFileData(taskId, sheetNumber, fileContents, entityId);
            }
            String filePath = DetailFileHelper.writeLinesToFileUp(fileContents, fillTaskOrSum, sheetIndex);
            DynamicObject newFile = new DynamicObject(detailFiles.getDynamicObjectType());
            // Each sheet becomes one new entry with its line count, file path, sheet number and
            // row range; only fill-task entries carry contenttype "0".
            newFile.set("totalnum", fileContents.size());
            newFile.set("url", filePath);
            newFile.set("rpttplnum", sheetNumber);
            newFile.set("startnum", startRow);
            newFile.set("endnum", endRow);
            if ("entryentity".equals(entryName)) {
                newFile.set("contenttype", "0");
            }
            detailFiles.add(newFile);
            sheetIndex++;
        }
        // One save stores both the removed and the added entries; file writes and deletions have
        // already happened by then.
        taskService.saveOne(fillTaskOrSum);
    }

    private void cleanFillFilesByRptNumbers(DynamicObjectCollection detailFiles, Map<String, List<String[]>> sheetContents) {
        if (HRCollUtil.isEmpty(detailFiles) || sheetContents == null || sheetContents.isEmpty()) {
            return;
        }
        // Only sheets with a non-empty number and at least one line are cleaned, so a sheet sent
        // with no lines keeps its files.
        Set<String> sheetNumbers = sheetContents.entrySet().stream()
            .filter(entry -> HRCollUtil.isNotEmpty(entry.getValue()))
            .map(Map.Entry::getKey)
            .filter(HRStringUtils::isNotEmpty)
            .collect(Collectors.toSet());
        if (sheetNumbers.isEmpty()) {
            return;
        }
        List<String> filePathToDelete = Lists.newArrayListWithExpectedSize(detailFiles.size());
        List<DynamicObject> entriesToRemove = Lists.newArrayListWithExpectedSize(detailFiles.size());
        for (DynamicObject detailFile : detailFiles) {
            // Only content type "0" entries of those sheets are removed; other entries stay.
            if (!"0".equals(detailFile.getString("contenttype"))
                || !sheetNumbers.contains(detailFile.getString("rpttplnum"))) {
                continue;
            }
            String fileUrl = detailFile.getString("url");
            if (HRStringUtils.isNotEmpty(fileUrl)) {
                filePathToDelete.add(fileUrl);
            }
            entriesToRemove.add(detailFile);
        }
        if (entriesToRemove.isEmpty()) {
            return;
        }
        LOG.info("saveDetFileForParseExcel overwrite mode clean rpttplnums={}, deleteFiles={}", sheetNumbers, filePathToDelete);
        if (HRCollUtil.isNotEmpty(filePathToDelete)) {
            // Stored files are deleted before the entries leave the collection; the collection
            // change lasts only if the caller saves the record.
            DetailFileHelper.deleteFileByPath(filePathToDelete);
        }
        detailFiles.removeAll(entriesToRemove);
    }

    /**
     * 获取填报文件集合中的数据
     * 
     * @param detailFiles 各个表格内容集合
     * @param entryName 实体名称
     */
    private List<DynamicObject> getWhenFillFileEntry(DynamicObjectCollection detailFiles, String entryName) {
        // Summary collections and empty collections are returned as is, the same live collection;
        // entryentity is filtered into a new list of content type "0" entries.
        List<DynamicObject> entriesByRptNumber = detailFiles;
        if (HRCollUtil.isNotEmpty(detailFiles) && "entryentity".equals(entryName)) {
            entriesByRptNumber =
                detailFiles.stream().filter(entry -> HRStringUtils.equals(entry.getString("contenttype"), "0")).collect(Collectors.toList());
        }
        return entriesByRptNumber;
    }

    /**
     * 导入之前删除文件 删除指定的表格的文件
     */
    public void deleteBeforeImport(long taskId, String entityId) {
        // A null sheet set means every eligible file is deleted.
        deleteBeforeImport(taskId, entityId, null);
    }

    /**
     * 导入之前删除文件 删除指定的表格的文件
     *
     * @param sheetNumbers 要删除的表格编号集合，null 表示删除全部
     */
    public void deleteBeforeImport(long taskId, String entityId, java.util.Set<String> sheetNumbers) {
        String entryName = getEntryName(entityId);
        HRBaseServiceHelper taskService = getTaskService(entityId);
        DynamicObject fillTaskOrSum = taskService.loadSingle(taskId);
        DynamicObjectCollection detailFiles = fillTaskOrSum.getDynamicObjectCollection(entryName);
        List<String> filePathList = Lists.newArrayListWithExpectedSize(detailFiles.size());
        // Kept entries go into a new collection that replaces the old one, and the files of all
        // other entries are deleted.
        DynamicObjectCollection newFiles = new DynamicObjectCollection();
        for (DynamicObject detailFile : detailFiles) {
            if ("entryentity".equals(entryName)) {
                // 采集生成的填报文件不删除
                if (!"0".equals(detailFile.getString("contenttype"))) {
                    newFiles.add(detailFile);
                    continue;
                }
                // 指定了 sheetNumbers，只删除这些 sheet 的文件，其余保留
                if (sheetNumbers != null && !sheetNumbers.contains(detailFile.getString("rpttplnum"))) {
                    newFiles.add(detailFile);
                    continue;
                }
            } else {
                // 汇总明细按表格编号删除，未指定时全量删除
                if (sheetNumbers != null && !sheetNumbers.contains(detailFile.getString("rpttplnum"))) {
                    newFiles.add(detailFile);
                    continue;
                }
            }
            filePathList.add(detailFile.getString("url"));
        }
        // Files are deleted before the record is saved.
        DetailFileHelper.deleteFileByPath(filePathList);
        fillTaskOrSum.set(entryName, newFiles);
        taskService.saveOne(fillTaskOrSum);
    }

    /**
     * 快速录入最后要执行的删除操作
     */
    public void deleteBeforeRapidAccess(long taskId, String entityId) {
        String entryName = getEntryName(entityId);
        HRBaseServiceHelper taskService = getTaskService(entityId);
        DynamicObject fillTaskOrSum = taskService.loadSingle(taskId);
        DynamicObjectCollection detailFiles = fillTaskOrSum.getDynamicObjectCollection(entryName);
        List<String> filePathList = Lists.newArrayListWithExpectedSize(detailFiles.size());
        DynamicObjectCollection newFiles = new DynamicObjectCollection();
        // The sheet numbers come from the quick-entry template cache of this task; only imported
        // files of those sheets are deleted.
        List<RapidAccessDto> rapidAccessDtos = (List<RapidAccessDto>) RapidAccessService.ins().getRptTplCacheByFillTask(taskId);
        Set<String> rptNumbersRa = rapidAccessDtos.stream().map(ReportCacheDto::getRptTplNumber).collect(Collectors.toSet());
        for (DynamicObject detailFile : detailFiles) {
            if ("entryentity".equals(entryName)) { // 录入的填报的数据
                // 采集中生成的数据不删除
                if ("0".equals(detailFile.getString("contenttype")) && rptNumbersRa.contains(detailFile.getString("rpttplnum"))) {
                    filePathList.add(detailFile.getString("url"));
                } else {
                    newFiles.add(detailFile);
                    LOG.info("deleteBeforeRapidAccess {} not delete file {}", detailFile.getString("rpttplnum"), detailFile.getString("url"));
                }
            } else {
                // For summary records every file is deleted, whatever its sheet.
                filePathList.add(detailFile.getString("url"));
            }
        }
        LOG.info("deleteBeforeRapidAccess deletefile {}", filePathList);
        DetailFileHelper.deleteFileByPath(filePathList);
        fillTaskOrSum.set(entryName, newFiles);
        taskService.saveOne(fillTaskOrSum);
    }

    /**
     * 获取区域命令前置分页处理
     */
    public void beforeGetRangeCommand(Map<Integer, SpreadSelector> commandParam, IFormView fillTaskView) {
        // No original-row bound is applied.
        beforeGetRangeCommand(commandParam, null, fillTaskView);
    }

    /**
     * 获取区域命令前置分页处理（带原始行范围约束）
     *
     * @param commandParam 当前区域请求
     * @param originSpanRowMap 各页签原始模板填报区行数上限（可为null）
     * @param fillTaskView 填报任务视图
     */
    public void beforeGetRangeCommand(Map<Integer, SpreadSelector> commandParam, Map<Integer, Integer> originSpanRowMap,
            IFormView fillTaskView) {
        List<String> sheetNamesByCache = FillTaskHelper.getOrderSheetNamesByCache(fillTaskView);
        for (Map.Entry<Integer, SpreadSelector> entry : commandParam.entrySet()) {
            Integer si = entry.getKey();
            SpreadSelector spreadSelector = entry.getValue();
            // si indexes the cached sheet order, so it must be a valid position in that list.
            String rptTplNumber = sheetNamesByCache.get(si);
            int nowPageRows = getNowPageRows(fillTaskView, rptTplNumber);
            int spanRow = spreadSelector.getSpanRow();
            // When some rows are rendered but fewer than requested, the span shrinks to the
            // rendered rows, yet never below the template's original span. Example: span 1000, 120
            // rendered, original 200 gives 200; without a map it gives 120. A zero counter leaves
            // the request as it is.
            if (nowPageRows != 0 && nowPageRows < spanRow) {
                int originSpanRow = originSpanRowMap == null ? 0 : originSpanRowMap.getOrDefault(si, 0);
                int target = Math.max(nowPageRows, originSpanRow);
                spreadSelector.setSpanRow(target);
            }
        }
    }

    /**
     * Removing all three keys per sheet makes the next render start again from the file at row 0
     * with no rendered rows.
     */
    public void beforePageRefresh(IFormView formView, List<String> orderSheetNumbers) {
        IPageCache pageCache = formView.getPageCache();
        for (String activeSheetNumber : orderSheetNumbers) {
            LOG.info("refresh activeSheetNumber = {} cache data", activeSheetNumber);
            pageCache.remove(HAD_LOAD_CACHE + activeSheetNumber);
            pageCache.remove(RPT_TPL_FILE_CACHE + activeSheetNumber);
            pageCache.remove(CACHE_NOW_PAGE_ROWS + activeSheetNumber);
        }
    }
}
