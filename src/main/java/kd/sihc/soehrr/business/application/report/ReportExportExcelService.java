/*
 * Turns a compressed spreadsheet-JSON report and its CSV detail files into one workbook, choosing
 * between two paths by the summed row count. Up to 10000 rows, CSV records are written into each
 * sheet's fill area inside the JSON, and styles, formulas, merged cells, validations and row
 * settings are shifted to match. The JSON is then handed to a client spread control for export.
 * Above 10000 rows, EasyExcel builds an xlsx in memory, stores it in the temp-file cache and the
 * view downloads it. Both paths share the area selectors, the per-column template formulas and the
 * per-row check results computed first, and both can append two check-result columns.
 */
package kd.sihc.soehrr.business.application.report;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.metadata.data.FormulaData;
import com.alibaba.excel.metadata.data.WriteCellData;
import com.alibaba.excel.write.builder.ExcelWriterSheetBuilder;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.internal.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.model.RptAreaConf;
import kd.sdk.sihc.soehrr.common.model.SpreadModelParam;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.gzxc.GZXCValidateResultHelper;
import kd.sihc.soehrr.business.domain.largedetail.LargeDetailRptService;
import kd.sihc.soehrr.business.domain.largedetail.csv.DetailFileCsvReader;
import kd.sihc.soehrr.common.utils.ExcelRowFormulaUpdater;
import kd.sihc.soehrr.common.utils.SoehrrCommonUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Has no instance fields: every method works only on its arguments and the two static services, so
 * one instance can be reused across exports.
 */
public class ReportExportExcelService {

    private static final Log LOG = LogFactory.getLog(ReportExportExcelService.class);

    /**
     * Shared cache service that gives each template's fill or total area, found through the sheet
     * invoker registered under the template number.
     */
    private static final RepCacheService repCacheService = RepCacheService.ins();


    /**
     * Shorthand for the full export with includeFieldEnd set to true, so rows below the fill area
     * are kept after the inserted detail rows.
     */
    public void exportExcel(String json, Map<String, List<DynamicObject>> detilFiles,
                            SpreadModelParam spreadModelParam, IFormView view, String fileName, String spreadKey) {
        exportExcel(json, detilFiles, spreadModelParam, view, fileName, spreadKey, true);
    }
    /**
     * Builds a selector for one template the same way buildSpreadSelectorMap does, but without the
     * empty-area check.
     */
    public SpreadSelector getSpreadSelector(SpreadModelParam spreadModelParam, String tplNumber){
        return new SpreadSelector(repCacheService.getFillOrTotalArea(spreadModelParam.getSheetManager().getInvokerByName(tplNumber)).getOriginAreaPoint());
    }
    /**
     * The detilFiles map is keyed by template number, which is also the sheet key in the spread
     * JSON. Each entry lists the detail CSV files for that sheet, with their url, totalnum and
     * endnum. When includeFieldEnd is false, the rows after each fill area are dropped, on sheets
     * with and without detail files.
     */
    public void exportExcel(String json, Map<String, List<DynamicObject>> detilFiles,
                            SpreadModelParam spreadModelParam, IFormView view, String fileName, String spreadKey, boolean includeFieldEnd) {
        JSONObject eall = SpreadJsonHelper.getSpreadJsonByUncompress (json);
        JSONObject esheets = eall.getJSONObject("sheets");

        int total = 0;
        for(String sheetNum : esheets.keySet()){
            JSONObject eSheet = esheets.getJSONObject(sheetNum);
            // Clears the protection flag on every sheet so the exported workbook is not locked.
            eSheet.put("isProtected", false);
        }
        Iterator<Map.Entry<String, List<DynamicObject>>> files = detilFiles.entrySet().iterator();
        while (files.hasNext()) {
            Map.Entry<String, List<DynamicObject>> entry = files.next();
            for (DynamicObject file : entry.getValue()) {
                // The totalnum of every file under every template is summed. The sum only picks
                // the export path: for example, two files of 6000 rows give 12000, which is over
                // 10000 and goes to EasyExcel.
                int totalnum = file.getInt("totalnum");
                total = total + totalnum;
            }
        }

        // 处理大量约束校验条件
        largeValidationsHandler(eall);

        // 构造spreadSelector
        Map<String, SpreadSelector> sheetSpreadSelectorMap = buildSpreadSelectorMap(esheets,spreadModelParam);

        // 获取公式列索引，源于fillArea起始行，泛化到整列
        Map<String, Map<Integer, String>> tplFormulaCellMap = getFormulaCellMap(eall,sheetSpreadSelectorMap);
        // 查询校验结果
        Map<String, Map<Integer, List<DynamicObject>>> validateResultMap = null;
        // The result map stays null when the entity has an id property but no id value. It is an
        // empty map when there is no id property at all. Both cases mean no check columns are
        // added.
        DynamicObject dynamicObject = view.getModel().getDataEntity();
        if (dynamicObject.containsProperty("id")) {
            Long bizObjId = dynamicObject.getLong("id");
            if (!HRObjectUtils.isEmpty(bizObjId)) {
                validateResultMap = GZXCValidateResultHelper.queryValidateResult(bizObjId);
            }
        }else {
            validateResultMap = new HashMap<>();
        }
        // Large exports leave here: the EasyExcel path does its own writing and download, and the
        // client spread export below is skipped.
        if (total > 10000) {
            exportEasyExcel(eall, detilFiles, spreadModelParam, view, fileName, includeFieldEnd,validateResultMap, tplFormulaCellMap);
            return;
        }

        LargeDetailRptService largeDetailRptService = new LargeDetailRptService();
        Iterator<Map.Entry<String, List<DynamicObject>>> entries = detilFiles.entrySet().iterator();
        //遍历sheet
        while (entries.hasNext()) {
            Map.Entry<String, List<DynamicObject>> entry = entries.next();
            String tplNumber = entry.getKey();
            // 是否补充校验结果列，默认不需要
            boolean isAddValidateCol = null != validateResultMap && validateResultMap.containsKey(tplNumber);
            LOG.info("ReportExportExcelService {} export <10000 isAddValidateCol:{}" ,tplNumber,isAddValidateCol);
            List<DynamicObject> fileDynList = entry.getValue();
            // Files are ordered by endnum so their chunks are appended in row order.
            fileDynList = fileDynList.stream().sorted(Comparator.comparing(fileEntrt -> fileEntrt.getInt("endnum"))).collect(Collectors.toList());
            // 获取spread某一个sheet
            JSONObject eSheet = esheets.getJSONObject(tplNumber);
            JSONObject eData = eSheet.getJSONObject("data");
            JSONObject eDataTable = eData.getJSONObject("dataTable");

            SpreadSelector spreadSelector = sheetSpreadSelectorMap.get(tplNumber);
            Map<Integer, String> formulaCellMap = tplFormulaCellMap.get(tplNumber);

            int startRow = spreadSelector.getStartRow() ;
            int endRow = spreadSelector.getEndRow();
            int startCol = spreadSelector.getStartCol();
            int endCol = spreadSelector.getEndCol();
            LOG.info("ReportExportExcelService {} export <10000 {},{},{},{}" ,tplNumber,startRow,endRow,startCol,endCol);

            JSONArray rows = eSheet.getJSONArray("rows");
            Map<String, JSONObject> styleMap = Maps.newHashMapWithExpectedSize(16) ;
            Map<String, JSONObject> rowMap = Maps.newHashMapWithExpectedSize(16) ;
            // 行合计行补充fillArea区域间的 行style
            int tag = startRow;
            int row = 0;
            // Walks the template fill rows startRow..endRow once and records their row settings
            // and cell styles, keyed by the offset from startRow. These are reused cyclically for
            // every inserted record. Each fill row must hold a cell object for every column from
            // startCol to endCol.
            while (tag <= endRow) {
                if (rows != null && rows.size() > tag) {
                    JSONObject rowsJSONObject = rows.getJSONObject(tag);
                    if(Objects.nonNull(rowsJSONObject)) {
                        // The row setting is cloned because the rows array is rearranged later by
                        // setRows.
                        rowMap.put(String.valueOf(row), deepClone(rowsJSONObject));
                    }
                }
                // 构造单元格的属性
                JSONObject rowObj = eDataTable.getJSONObject(String.valueOf(tag));
                for (int collTag = startCol; collTag <= endCol; collTag++) {
                    JSONObject cell = rowObj.getJSONObject(String.valueOf(collTag));
                    JSONObject style = cell.getJSONObject("style");
                    // 将rowObj的每个单元格的style记录下来
                    styleMap.put(row+":"+collTag, style);
                }
                tag++;
                row ++;
            }
            // rowSize is one less than the number of template fill rows, so the style offset
            // cycles through 0..rowSize. For example, startRow 5 and endRow 6 give rowSize 1, and
            // inserted rows alternate between the styles of rows 5 and 6.
            int rowSize = endRow - startRow;
            int rowCount = startRow;
            // 处理每个csv文件
            int tag1 = 0;
            // Snapshot taken before any data row is written. Detail rows overwrite the dataTable
            // from startRow on, so the trailing template rows and the original size can only be
            // recovered from this copy.
            JSONObject oldDataTable = deepClone(eDataTable);
            for(DynamicObject fileDyn : fileDynList) {
                String fileUrl = fileDyn.getString("url");
                FileService fileService = FileServiceFactory.getAttachmentFileService();
                InputStream fileInputStream = fileService.getInputStream(fileUrl);
                // CSV files are decoded with the platform default charset.
                DetailFileCsvReader csvReader = new DetailFileCsvReader(fileInputStream, Charset.defaultCharset());
                // Reads records until readRecord reports the end. A read failure is logged and
                // turned into a business exception, which ends the whole export.
                while (true){
                    String[] lines;
                    try {
                        // 循环读取行
                        if(!csvReader.readRecord()){
                            IOUtils.closeQuietly(fileInputStream);
                            break;
                        }
                        lines = csvReader.getValues();
                    } catch (IOException exception) {
                        LOG.error("LargeDetailRptService.renderAllDetailPage read line error", exception);
                        IOUtils.closeQuietly(fileInputStream);
                        throw new KDBizException(ResManager.loadKDString("获取明细数据失败。",
                                "LargeDetailRptService_0", "sihc-soehrr-business", new Object[] {}));
                    }
                    JSONObject row1 = new JSONObject();
                    // 数据
                    int index = 0;
                    // 读取行内容
                    for (int collTag = startCol; collTag <= endCol; collTag++) {
                        String cellValue = "";
                        if ( index < lines.length) {
                            cellValue = lines[index];
                        }
                        JSONObject cell = new JSONObject();
                        // 定义单元格
                        largeDetailRptService.putCellValue(cell, "value", cellValue);
                        if(!HRObjectUtils.isEmpty(formulaCellMap) && formulaCellMap.containsKey(collTag)){
                            // 更新行公式
                            String currentRowFormula = ExcelRowFormulaUpdater.updateFormulaForRow(formulaCellMap.get(collTag),startRow,rowCount);
                            if(!HRObjectUtils.isEmpty(currentRowFormula)){
                                cell.put("formula", currentRowFormula);
                            }
                        }
                        // 设置样式，循环引用，循环使用
                         JSONObject style = styleMap.get(tag1+":"+collTag);
                         if (style != null) {
                             // Each cell gets its own copy of the style, so changing one generated
                             // cell's style cannot affect the others.
                             cell.put("style", deepClone(style));
                         }
                        row1.put(String.valueOf(collTag), cell);
                        index ++;
                    }
                    // 下一行样式
                    tag1 ++;
                    // Wraps the style offset after the last template fill row, matching the cycle
                    // used again in setRows.
                    if(tag1 >rowSize){
                        tag1 = 0;
                    }
                    // 数据行放到公式区域前
                    eDataTable.put(String.valueOf(rowCount++), row1);
                }
            }
            // 校验结果追加到原dataTable末尾两列，并更新columnCount
            if (isAddValidateCol) {
                Map<Integer, List<DynamicObject>> tplValidateResultMap = validateResultMap.get(tplNumber);
                if(!HRObjectUtils.isEmpty(tplValidateResultMap)) {
                    LOG.info("ReportExportExcelService {} export <10000 validateResultSize {}", tplNumber, tplValidateResultMap.size());
                    // Runs after all records are written, so the two extra columns cover the
                    // header rows and every inserted row.
                    loadValidateResult(tplValidateResultMap, eDataTable, startRow, endRow, endCol);
                    Integer columnCount = eSheet.getInteger("columnCount");
                    if (null != columnCount) {
                        eSheet.put("columnCount", columnCount + 2);
                        LOG.info("ReportExportExcelService {} export <10000 columnCount {}", tplNumber, columnCount);
                    } else {
                        // Without a stored columnCount, the fill width endCol - startCol + 1 is
                        // used as the base before adding the two check columns.
                        columnCount = endCol - startCol + 1;
                        LOG.info("ReportExportExcelService {} export <10000 columnCount not exist,after account {}", tplNumber, columnCount);
                        eSheet.put("columnCount", columnCount + 2);
                    }
                }
            }
            // 刷新校验条件范围
            setValidations(eSheet, rowCount);
            // 总记录数
            int totalInsertCount = rowCount - startRow;
            // 行样式补充
            setRows(startRow, rows, rowMap, rowSize, rowCount, oldDataTable);
            eSheet.put("rows", rows);
            // 是否补充后置区域的表格配置
            if(includeFieldEnd) {
                // 补充f后置的dataTable
                for (int oldtag = endRow + 1; oldtag < oldDataTable.size(); oldtag++) {
                    // 直接将oldDataTable的值插入到原来的dataTable中
                    eDataTable.put(String.valueOf(rowCount++), oldDataTable.getJSONObject(String.valueOf(oldtag)));
                }
                // 刷新合并单元格
                JSONArray spans = eSheet.getJSONArray("spans");
                if(Objects.nonNull(spans)) {
                    for(Object span: spans){
                        int spanRow = ((JSONObject) span).getIntValue("row");
                        if(spanRow > endRow){
                            ((JSONObject) span).put("row", spanRow + totalInsertCount - rowSize - 1);
                        }
                    }
                }
            }else{
                // 去掉f后置的合并单元格
                JSONArray spans = eSheet.getJSONArray("spans");
                JSONArray newSpans = new JSONArray();
                if(Objects.nonNull(spans)) {
                    for(Object span: spans){
                        int spanRow = ((JSONObject) span).getIntValue("row");
                        if(spanRow > endRow){
                            continue;
                        }
                        newSpans.add(span);
                    }
                }
                eSheet.put("spans",newSpans);
            }
            // Stored rowCount is one past the last written row, including any copied trailing
            // rows.
            eSheet.put("rowCount", rowCount);
        }
        // 更新rowCount
        if(!includeFieldEnd){
            // Sheets without detail files still keep the rows up to the fill area's end, so their
            // rows after endRow and the merged ranges below it are removed. If a sheet's area
            // lookup throws, that sheet is left as it is.
            for(String tplNumber : esheets.keySet()){
                if(!detilFiles.containsKey(tplNumber)){
                    // 获取spread某一个sheet
                    JSONObject eSheet = esheets.getJSONObject(tplNumber);
                    JSONObject eData = eSheet.getJSONObject("data");
                    JSONObject eDataTable = eData.getJSONObject("dataTable");

                    // 构造spreadSelector
                    SpreadSelector spreadSelector = null;
                    try{
                        AreaSettingDto areaSettingDto = repCacheService.getFillOrTotalArea(spreadModelParam.getSheetManager().getInvokerByName(tplNumber));
                        spreadSelector = new SpreadSelector(areaSettingDto.getOriginAreaPoint());
                    }catch(Exception exception){
                        LOG.error("get spreadSelector error!");
                        continue;
                    }

                    int endRow = spreadSelector.getEndRow();
                    int rowCount = eSheet.getIntValue("rowCount");
                    for(int tag = endRow + 1;tag < rowCount;tag++){
                        eDataTable.remove(String.valueOf(tag));
                    }
                    // Stored rowCount is reduced to the fill area's last row plus one.
                    eSheet.put("rowCount", endRow + 1);
                    JSONArray spans = eSheet.getJSONArray("spans");
                    JSONArray newSpans = new JSONArray();
                    if(Objects.nonNull(spans)) {
                        for(Object span: spans){
                            int spanRow = ((JSONObject) span).getIntValue("row");
                            if(spanRow > endRow){
                                continue;
                            }
                            newSpans.add(span);
                        }
                    }
                    eSheet.put("spans",newSpans);
                }
            }
        }
        // The edited JSON is exported by the client spread control, not on the server.
        exportFiles(view, fileName, spreadKey, eall);
    }

    /**
     * Moves long inline list validations (type 3 with condition conType 12 and an expected list
     * over 255 characters) out of their sheets. Excel limits inline list validations to 255
     * characters. Each such list becomes a hidden one-column sheet, and the original validation is
     * changed to reference that sheet's range.
     */
    private void largeValidationsHandler(JSONObject eall) {
        JSONObject esheets = eall.getJSONObject("sheets");
        // 存放大量序列校验map
        Map<String, String> largeValidationMap = Maps.newHashMapWithExpectedSize(16);
        // 存放原始记录引用
        Map<String, Object> validationObjMap = Maps.newHashMapWithExpectedSize(16);
        for (String sheetNum : esheets.keySet()) {
            JSONObject eSheet = esheets.getJSONObject(sheetNum);
            // 获取所有的条件
            JSONArray validations = eSheet.getJSONArray("validations");
            if (validations == null || validations.size() <= 0) {
                continue;
            }
            // 校验条件抽取,判断是否是type 3和conType 12方式,验证数据量是否超过255
            for (Object validation : validations) {
                JSONObject condition = ((JSONObject) validation).getJSONObject("condition");
                Integer type = ((JSONObject) validation).getInteger("type");
                // The sheet key plus this ranges text, with colons replaced by underscores, names
                // the new sheet. For example, sheet S1 with ranges "A1:A10" gives "S1_A1_A10".
                String ranges = ((JSONObject) validation).getString("ranges");
                if (condition == null) {
                    continue;
                }
                Integer conType = condition.getInteger("conType");
                if (type == 3 && conType == 12) {
                    // 大量校验条件，移到单独的sheet
                    String expected = condition.getString("expected");
                    if (expected.length() > 255) {
                        // range中的冒号用下划线_代替，作为新sheet名
                        ranges = HRStringUtils.replace(ranges, ":", "_");
                        // 大量级联校验
                        largeValidationMap.put(sheetNum + "_" + ranges, expected);
                        // Stores a reference to the validation object that is still inside its
                        // sheet, so editing it later changes the exported JSON directly.
                        validationObjMap.put(sheetNum + "_" + ranges, validation);
                    }
                }
            }
        }
        if(largeValidationMap.size()>0){
            // 历史sheet的个数
            int index = esheets.size();
            // 抽取最后一个sheet作为克隆蓝本
            Set<String> keySet = esheets.keySet();
            JSONObject sheetClone = null;
            // After this loop, sheetClone holds the last sheet in key order. It only serves as a
            // template for sheet-level settings.
            for (String key : keySet) {
                sheetClone = esheets.getJSONObject(key);
            }

            for (Map.Entry<String, String> entry : largeValidationMap.entrySet()) {
                // sheetNum_range
                String sheetNum = entry.getKey();
                // multiText
                String value = entry.getValue();
                // 循环展开
                String[] split = HRStringUtils.split(value, ",");
                if(sheetClone == null){
                    continue;
                }
                // 克隆式，保持与原sheet等级
                JSONObject eSheet = deepClone(sheetClone);
                JSONObject data = new JSONObject();
                JSONObject dataTable = new JSONObject();
                int tag = 0;
                // 实际值设置
                for (String val : split) {
                    JSONObject row = new JSONObject();
                    JSONObject cell = new JSONObject();
                    // Empty list items are skipped without using up a row, so dataTable rows stay
                    // consecutive.
                    if(HRStringUtils.isEmpty(val)){
                        continue;
                    }
                    cell.put("value", val);
                    row.put("0", cell);
                    dataTable.put(String.valueOf(tag++), row);
                }
                data.put("dataTable", dataTable);
                eSheet.put("data", data);
                // 更新克隆sheet页属性
                eSheet.put("index", index++);
                eSheet.put("name", sheetNum);
                // rowCount is the number of items in the split list, including empty ones, which
                // is the same count used in the referencing formula below.
                eSheet.put("rowCount", split.length);
                eSheet.put("columnCount", 1);
                eSheet.put("activeRow", 1);
                eSheet.put("activeCol", 1);
                eSheet.put("isSelected", false);
                // The list sheet is hidden so it only serves as the validation source.
                eSheet.put("visible", false);
                // 删除无用的属性
                if (eSheet.containsKey("rows")) {
                    eSheet.remove("rows");
                }
                if (eSheet.containsKey("columns")) {
                    eSheet.remove("columns");
                }
                eSheet.remove("validations");
                eSheet.remove("spans");
                eSheet.remove("selections");
                eSheet.remove("comments");
                eSheet.remove("printInfo");
                eSheet.remove("names");
                // 设置新的sheet
                esheets.put(sheetNum, eSheet);
                // 在原始的sheet页设置新的大量校验公式引用
                if (validationObjMap.containsKey(sheetNum)) {
                    Object validation = validationObjMap.get(sheetNum);
                    JSONObject condition = ((JSONObject) validation).getJSONObject("condition");
                    // The inline list is cleared and replaced by an absolute range on the new
                    // sheet. For example, three items give "S1_A1_A10!$A$1:$A$3".
                    condition.put("expected", "");
                    condition.put("formula", sheetNum + "!$A$1" + ":" + "$A$" + split.length);
                }
            }
            // 重新刷新sheetCount
            eall.put("sheetCount", esheets.size());
        }
    }

    /**
     * Writes each sheet as rows of EasyExcel cell data: template header rows, then one row per CSV
     * record, then optionally the template rows after the fill area. Formatting, merges and
     * similar details are left to the three write handlers, which receive template copies and the
     * insert count. The finished bytes go to the temp-file cache and the view downloads them.
     */
    public void exportEasyExcel(JSONObject eall, Map<String, List<DynamicObject>> detilFiles,
                                SpreadModelParam spreadModelParam, IFormView view, String fileName,  boolean includeFieldEnd,
                                Map<String, Map<Integer, List<DynamicObject>>> validateResultMap, Map<String, Map<Integer, String>> tplFormulaMap){

        JSONObject esheets = eall.getJSONObject("sheets");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ExcelWriter excelWriter = EasyExcel.write(out).build();
        // Untouched copy of the whole spread JSON for the cell handler, taken before any sheet is
        // read.
        JSONObject oldEall = deepClone(eall);

        String activeSheetNum = null;
        Map<String, JSONObject> emptyDataTableMap = Maps.newHashMapWithExpectedSize(16);
        LargeDetailRptService largeDetailRptService = new LargeDetailRptService();
        try {
        // Sheets are processed in sorted key order, which is the order they appear in the
        // workbook.
        for(String tplNumber : esheets.keySet().stream().sorted().collect(Collectors.toList())){
            Map<Integer, String> formulaMap = tplFormulaMap.get(tplNumber);
            List<DynamicObject> fileDynList = Lists.newArrayListWithCapacity(16);
            if(detilFiles.containsKey(tplNumber)){
                fileDynList = detilFiles.get(tplNumber);
                fileDynList = fileDynList.stream().sorted(Comparator.comparing(fileEntrt -> fileEntrt.getInt("endnum"))).collect(Collectors.toList());
            }

            JSONObject eSheet = esheets.getJSONObject(tplNumber);
            JSONObject eData = eSheet.getJSONObject("data");
            JSONObject eDataTable = eData.getJSONObject("dataTable");
            JSONObject oldDataTable = deepClone(eDataTable);
            JSONObject oldSheet = deepClone(eSheet);
            // 构造spreadSelector
            SpreadSelector spreadSelector = null;
            try {
                AreaSettingDto areaSettingDto = repCacheService.getFillOrTotalArea(spreadModelParam.getSheetManager().getInvokerByName(tplNumber));
                // A sheet whose area lookup throws is kept aside and later written as plain text
                // and hidden. It does not become the active-sheet fallback.
                spreadSelector = new SpreadSelector(areaSettingDto.getOriginAreaPoint());
            }catch(Exception exception){
                LOG.error("get spreadSelector error!");
                emptyDataTableMap.put(tplNumber, eDataTable);
                continue;
            }
            // Ends as the last sheet written with a fill area, used when the active sheet has to
            // move off a hidden sheet.
            activeSheetNum = tplNumber;

            int startRow = spreadSelector.getStartRow() ;
            int endRow = spreadSelector.getEndRow();
            int startCol = spreadSelector.getStartCol();
            int endCol = spreadSelector.getEndCol();

            List<List<WriteCellData>> data = Lists.newArrayListWithCapacity(16);
            // List index equals sheet row: rows 0..startRow-1 are the template headers. Detail
            // rows therefore start at list index startRow, which is what the check-result loader
            // relies on.
            setHeadOrFillData(eDataTable, startRow, data, 0);
            // 根据校验结果判断是否新增校验结果列
            boolean rptExistError = validateResultMap != null && validateResultMap.containsKey(tplNumber);
            if (rptExistError) {
                // Writes the two header texts into sheet row 1, so the template must have at least
                // two header rows.
                addGzxcValidateResCol(data, endCol);
            }

            int rowCount = startRow;
            // 处理每个csv文件
            for(DynamicObject fileDyn : fileDynList) {
                String fileUrl = fileDyn.getString("url");
                FileService fileService = FileServiceFactory.getAttachmentFileService();
                InputStream fileInputStream = fileService.getInputStream(fileUrl);
                DetailFileCsvReader csvReader = new DetailFileCsvReader(fileInputStream, Charset.defaultCharset());
                while (true){
                    String[] lines;
                    try {
                        // 循环读取行
                        if(!csvReader.readRecord()){
                            IOUtils.closeQuietly(fileInputStream);
                            break;
                        }
                        lines = csvReader.getValues();
                    } catch (IOException exception) {
                        LOG.error("LargeDetailRptService.renderAllDetailPage read line error", exception);
                        IOUtils.closeQuietly(fileInputStream);
                        throw new KDBizException(ResManager.loadKDString("获取明细数据失败。",
                                "LargeDetailRptService_0", "sihc-soehrr-business", new Object[] {}));
                    }
                    // 数据
                    int index = 0;
                    // 读取一行
                    List<WriteCellData> cells = Lists.newArrayListWithCapacity(16);
                    // Null cells keep columns before startCol empty, so CSV field 0 lands in
                    // column startCol.
                    for(int col = 0; col < startCol;col++){
                        cells.add(null);
                    }
                    for(int collTag = startCol; collTag <= endCol; ++collTag) {
                        String cellValue = "";
                        if (index < lines.length) {
                            cellValue = lines[index];
                        }
                        if(!HRObjectUtils.isEmpty(formulaMap) && formulaMap.containsKey(collTag)){
                            // Same formula rewrite as the JSON path. An empty result falls back to
                            // the raw CSV text.
                            String currentRowFormula = ExcelRowFormulaUpdater.updateFormulaForRow(formulaMap.get(collTag),startRow,rowCount);
                            if(HRStringUtils.isNotEmpty(currentRowFormula)){
                                WriteCellData cellData = new WriteCellData();
                                FormulaData formula = new FormulaData();
                                formula.setFormulaValue(currentRowFormula);
                                cellData.setFormulaData(formula);
                                cells.add(cellData);
                            }else{
                                cells.add(new WriteCellData(cellValue));
                            }
                        }else{
                            // 单元格赋值，支持number
                            JSONObject jsonCell = new JSONObject();
                            largeDetailRptService.putCellValue(jsonCell, "value", cellValue);
                            Object objVal = jsonCell.get("value");
                            // Only String and BigDecimal values are turned into cells, as text and
                            // numeric cells.
                            if(objVal instanceof String){
                                cells.add(new WriteCellData(String.valueOf(objVal)));
                            }else if(objVal instanceof BigDecimal){
                                BigDecimal decimalVal = (BigDecimal)objVal;
                                cells.add(new WriteCellData(decimalVal));
                            }

                        }
                        index ++;
                    }
                    data.add(cells);
                    rowCount = rowCount + 1;
                }
            }
            // Number of detail rows written for this sheet, passed to every handler to shift what
            // lies below the fill area.
            int totalInsertCount = rowCount - startRow;

            if (rptExistError) {
                // Runs before the trailing rows are added, so only header and detail rows are
                // padded and filled.
                easyExcelLoadValidateResult(validateResultMap.get(tplNumber), data, startRow, endCol);
            }

            if(includeFieldEnd) {
                // Appends the template rows from endRow + 1 to the end, using the snapshot, as
                // text cells after the detail rows.
                setHeadOrFillData(oldDataTable, rowKeyBound(oldDataTable), data, endRow + 1);
            }

            ReportExportCellWriteHandler cellWriteHandler = new ReportExportCellWriteHandler(startRow, endRow, oldEall, totalInsertCount, tplNumber,rptExistError);
            ReportExportRowWriteHandler rowWriteHandler = new ReportExportRowWriteHandler(startRow, endRow, oldSheet, totalInsertCount);
            ReportExportSheetWriteHandler sheetWriteHandler = new ReportExportSheetWriteHandler(startRow, endRow, oldSheet, totalInsertCount);

            // 构建sheet并写入数据
            WriteSheet writeSheet1 =
                    EasyExcel.writerSheet(tplNumber).registerWriteHandler(sheetWriteHandler)
                            .registerWriteHandler(rowWriteHandler).registerWriteHandler(cellWriteHandler).build();
            excelWriter.write(data,writeSheet1);
        }
        // 写空填报域表
        writeEmptyFillAreaSheet(excelWriter,emptyDataTableMap);
        // 隐藏空表
        hiddenSheet(excelWriter, activeSheetNum, emptyDataTableMap);
        } catch (RuntimeException exception) {
            try {
                excelWriter.finish();
            } catch (RuntimeException finishException) {
                exception.addSuppressed(finishException);
            }
            throw exception;
        }

        try {
            // 千万别忘记finish 会帮忙关闭流
            excelWriter.finish();
            ByteArrayInputStream bin = new ByteArrayInputStream(out.toByteArray());
            out.close();
            TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // The file is stored under the given name with an .xlsx extension and an expiry
            // argument of 7200, and the resulting url is sent to the client as a download.
            String url = tfc.saveAsUrl(fileName + ".xlsx", bin, 7200);
            view.download(url);
        } catch (Exception exception) {
            LOG.error("EasyExcel export error!",exception);
            // Any failure while finishing, caching or downloading is logged and reported as a
            // business exception.
            throw new KDBizException(ResManager.loadKDString("获取明细数据失败。",
                    "LargeDetailRptService_0", "sihc-soehrr-business", new Object[] {}));
        }

    }

    /**
     * Collects, per sheet, the formulas found in the fill area's first row, keyed by column. Both
     * export paths treat that row as the pattern for every inserted row. Sheets without a selector
     * are skipped, and sheets with no formula in that row get no entry.
     */
    private Map<String, Map<Integer, String>> getFormulaCellMap(JSONObject eall, Map<String, SpreadSelector> sheetSpreadSelectorMap) {
        // tplNumber,col,formula
        Map<String, Map<Integer, String>> map = new HashMap<>();
        // 每个sheet的dataTable
        JSONObject sheetsObject = eall.getJSONObject("sheets");
        for (String sheetNum : sheetsObject.keySet()) {
            SpreadSelector spreadSelector = sheetSpreadSelectorMap.get(sheetNum);
            if (HRObjectUtils.isEmpty(spreadSelector)) {
                continue;
            }
            // 以起始行公式为准
            int startRow = spreadSelector.getStartRow();
            int startCol = spreadSelector.getStartCol();
            int endCol = spreadSelector.getEndCol();
            // 每个sheet
            JSONObject eSheet = sheetsObject.getJSONObject(sheetNum);
            JSONObject data = eSheet.getJSONObject("data");
            JSONObject dataTable = data.getJSONObject("dataTable");
            // 获取公式区第一行的公式
            JSONObject startRowObj = dataTable.getJSONObject(String.valueOf(startRow));
            for(int col = startCol; col<= endCol; col++) {
                // Every column from startCol to endCol must have a cell object in that row.
                JSONObject cellObj = startRowObj.getJSONObject(String.valueOf(col));
                if (cellObj.containsKey("formula")) {
                    if (map.containsKey(sheetNum)) {
                        map.get(sheetNum).put(col, cellObj.getString("formula"));
                    } else {
                        Map<Integer, String> colMap = new HashMap<>();
                        colMap.put(col, cellObj.getString("formula"));
                        map.put(sheetNum, colMap);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Maps each sheet key to a selector over its fill or total area, skipping sheets whose area
     * comes back empty.
     */
    private Map<String, SpreadSelector> buildSpreadSelectorMap(JSONObject eSheets, SpreadModelParam spreadModelParam) {
        Map<String, SpreadSelector> map = new HashMap<>();
        for(String tplNumber : eSheets.keySet()) {
            AreaSettingDto areaSettingDto = repCacheService.getFillOrTotalArea(spreadModelParam.getSheetManager().getInvokerByName(tplNumber));
            if (HRObjectUtils.isEmpty(areaSettingDto)) {
                continue;
            }
            SpreadSelector spreadSelector = new SpreadSelector(areaSettingDto.getOriginAreaPoint());
            map.put(tplNumber, spreadSelector);
        }
        return map;
    }

    /**
     * Pads every row from startRow to the end of data up to endCol + 3 cells, so that indexes
     * endCol + 1 and endCol + 2 exist. Check messages are then put there, using the same 0-based
     * row numbers as the result map. For example, endCol 7 pads to 10 cells, with stop results in
     * index 8 and warnings in index 9.
     */
    private void easyExcelLoadValidateResult(Map<Integer, List<DynamicObject>> errorRowMap, List<List<WriteCellData>> data, int startRow, int endCol) {
        for (int rowIndex = startRow; rowIndex < data.size(); rowIndex++ ) {
            int cellSize = data.get(rowIndex).size() ;
            int addColNum = endCol + 3 - cellSize ;
            for(;addColNum > 0;addColNum--){
                data.get(rowIndex).add(new WriteCellData(""));
            }
            if (errorRowMap.containsKey(rowIndex)) {
                List<DynamicObject> errorRows = errorRowMap.get(rowIndex);
                // checklevel "0" marks stop-type results and "1" marks warnings; other levels are
                // not shown.
                List<DynamicObject> errorValids = errorRows.stream().filter(validItem -> "0".equals(validItem.getString("checklevel"))).collect(Collectors.toList());
                List<DynamicObject> warnValids = errorRows.stream().filter(validItem -> "1".equals(validItem.getString("checklevel"))).collect(Collectors.toList());
                data.get(rowIndex).get(endCol + 1).setStringValue(buildTipMsg(errorValids));
                data.get(rowIndex).get(endCol + 2).setStringValue(buildTipMsg(warnValids));
            }
        }
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    private void addGzxcValidateResCol(List<List<WriteCellData>> data, int endCol) {
        // Header texts go into sheet row 1, the same row loadValidateResult uses on the JSON path.
        List<WriteCellData> cells = data.get(1);
        String errorHeader = ResManager.loadKDString("停止类校核结果", "REPORTEXPORTEXCEL_ERRORCOLHEADER", "sihc-soehrr-business", new Object[] {});
        String warnHeader = ResManager.loadKDString("警告类校核结果", "REPORTEXPORTEXCEL_WARNCOLHEADER", "sihc-soehrr-business", new Object[] {});
        int colSize = cells.size();
        /*
         *  新增停止列
         */
        if(colSize > endCol + 1){
            cells.get(endCol + 1).setStringValue(errorHeader);
        }else{
            WriteCellData cellData = new WriteCellData(errorHeader);
            cells.add(cellData);
        }
        // 新增警告列
        if(colSize > endCol + 2){
            cells.get(endCol + 2).setStringValue(warnHeader);
        }else{
            WriteCellData cellData = new WriteCellData(warnHeader);
            cells.add(cellData);
        }

    }

    /**
     * Adds the two result columns at endCol + 1 and endCol + 2 to every row of the dataTable. Row
     * 1 gets the column titles, and header rows other than row 0 get the style of row 1's last
     * fill column, colored by check level. Data rows get the messages with the style of the first
     * fill row's last column.
     */
    @SuppressWarnings("checkstyle:MagicNumber")
    private void loadValidateResult(Map<Integer, List<DynamicObject>> errorRowMap, JSONObject dataTableObj,
                                    int startRow, int endRow, int endCol) {
        JSONObject firstRowObj = dataTableObj.getJSONObject(String.valueOf(1));
        JSONObject firstRowEndColObj = firstRowObj.getJSONObject(String.valueOf(endCol));
        // 两个新列的格式从当前表格的最尾列复制过来 公式列最后一列的fieldend列头的style；
        // 公式列最后一列 fieldend 数据第一行的来作为两个新校验结果列的数据样式
        JSONObject addColHeadStyle = firstRowEndColObj.getJSONObject("style");
        JSONObject startRowObj = dataTableObj.getJSONObject(String.valueOf(startRow));
        JSONObject startRowEndColObj = startRowObj.getJSONObject(String.valueOf(endCol));
        JSONObject addColValueStyle = startRowEndColObj.getJSONObject("style");

        // Covers every row now in the table, header and inserted rows alike. Each row key from 0
        // to size - 1 must exist.
        for(int row = 0; row < dataTableObj.size(); row++){
            JSONObject rowObj = dataTableObj.getJSONObject(String.valueOf(row));
            JSONObject errColObj = new JSONObject();
            JSONObject warnColObj = new JSONObject();
            if (row < startRow) { // head row
                if (row == 1) { // header
                    LOG.info("ReportExportExcelService export <10000 startRow {} -------",startRow);
                    errColObj.put("value", ResManager.loadKDString("停止类校核结果", "REPORTEXPORTEXCEL_ERRORCOLHEADER", "sihc-soehrr-business", new Object[] {}));
                    warnColObj.put("value", ResManager.loadKDString("警告类校核结果", "REPORTEXPORTEXCEL_WARNCOLHEADER", "sihc-soehrr-business", new Object[] {}));
                } else {
                    errColObj.put("value", "");
                    warnColObj.put("value", "");
                }
                // 标题风格
                if (row != 0 && !HRObjectUtils.isEmpty(addColHeadStyle)) {
                    JSONObject errorCell = (JSONObject)HRObjectUtils.clone(addColHeadStyle);
                    // The two header styles differ only in text color, taken from the highlight
                    // color of check levels 0 and 1.
                    errorCell.put("foreColor", RptAreaConf.getCheckBo(0).getBdHlColor());
                    errColObj.put("style", errorCell);
                    JSONObject warnCell = (JSONObject)HRObjectUtils.clone(addColHeadStyle);
                    warnCell.put("foreColor", RptAreaConf.getCheckBo(1).getBdHlColor());
                    warnColObj.put("style", warnCell);
                }
            } else {
                // 内容行，格式按照数据明细区第一行格式来走
                if (errorRowMap.containsKey(row)) {
                    List<DynamicObject> gzValidResItems = errorRowMap.get(row);
                    List<DynamicObject> errorValids =
                            gzValidResItems.stream().filter(validItem -> "0".equals(validItem.getString("checklevel"))).collect(Collectors.toList());
                    List<DynamicObject> warnValids =
                            gzValidResItems.stream().filter(validItem -> "1".equals(validItem.getString("checklevel"))).collect(Collectors.toList());
                    // 该行同时有警告异常，展示在不同列
                    if (HRCollUtil.isNotEmpty(errorValids) && HRCollUtil.isNotEmpty(warnValids)) {
                        // Stop and warning messages go into separate columns; a column with no
                        // matching results stays empty.
                        errColObj.put("value", buildTipMsg(errorValids));
                        warnColObj.put("value", buildTipMsg(warnValids));
                    } else if(HRCollUtil.isEmpty(errorValids) && HRCollUtil.isNotEmpty(warnValids)) {
                        // 只有警告
                        warnColObj.put("value",buildTipMsg(warnValids));
                        errColObj.put("value","");
                    } else if(HRCollUtil.isNotEmpty(errorValids) && HRCollUtil.isEmpty(warnValids)) {
                        // 只有异常
                        errColObj.put("value",buildTipMsg(errorValids));
                        warnColObj.put("value","");
                    }
                } else {
                    warnColObj.put("value","");
                    errColObj.put("value","");
                }
                // 校验结果格式采用公式区第一行数据格式
                if (!HRObjectUtils.isEmpty(addColValueStyle)) {
                    // Each cell gets its own clone of the data style so the two columns never
                    // share one style object.
                    errColObj.put("style", HRObjectUtils.clone(addColValueStyle));
                    warnColObj.put("style", HRObjectUtils.clone(addColValueStyle));
                }
            }
            rowObj.put(String.valueOf(endCol + 1), errColObj);
            rowObj.put(String.valueOf(endCol + 2), warnColObj);
        }
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    private String buildTipMsg(List<DynamicObject> gzValidResItems) {
        StringBuilder tips = new StringBuilder();
        for (int i = 0; i < gzValidResItems.size(); i++) {
            DynamicObject gzValidResItem = gzValidResItems.get(i);
            String comparator = gzValidResItem.getString("comparator");
            tips.append(comparator);
            if(i != gzValidResItems.size() - 1){
                tips.append("；\n");
            }
        }
        return tips.toString();
    }

    private void hiddenSheet(ExcelWriter excelWriter, String activeSheetNum, Map<String, JSONObject> emptyDataTableMap) {
        // Works on the POI workbook behind the EasyExcel writer, so it must be called before
        // finish.
        Workbook workbook = excelWriter.writeContext().writeWorkbookHolder().getWorkbook();
        List<Integer> hiddenIndexs = Lists.newArrayListWithExpectedSize(16);
        for(String tplNum : emptyDataTableMap.keySet()){
            int sheetIndex = workbook.getSheetIndex(tplNum);
            workbook.setSheetHidden(sheetIndex,true);
            hiddenIndexs.add(sheetIndex);
        }
        int activeSheetIndex = workbook.getActiveSheetIndex();
        // If hiding made the active sheet invisible, the last sheet written with a fill area
        // becomes active, because Excel needs a visible active sheet.
        if(hiddenIndexs.contains(activeSheetIndex) && activeSheetNum != null){
            workbook.setActiveSheet(workbook.getSheetIndex(activeSheetNum));
        }
    }

    /**
     * Writes every row of each set-aside table as plain text, with no write handlers, so these
     * sheets keep their values but not their formatting.
     */
    private void writeEmptyFillAreaSheet(ExcelWriter excelWriter, Map<String, JSONObject> emptyDataTableMap) {
        for(Map.Entry<String, JSONObject> entry : emptyDataTableMap.entrySet()){
            String tplNumber = entry.getKey();
            JSONObject eDataTable = entry.getValue();

            List<List<WriteCellData>> data = Lists.newArrayListWithCapacity(16);
            setHeadOrFillData(eDataTable, rowKeyBound(eDataTable), data, 0);

            WriteSheet writeSheet1 = EasyExcel.writerSheet(tplNumber).build();
            excelWriter.write(data,writeSheet1);
        }
    }

    /**
     * Adds rows fromTag up to the exclusive bound named startRow, turning each cell into text
     * through SoehrrCommonUtils; a row key missing from the dataTable gives an empty row. Cells
     * are read by keys 0..size - 1, so each row's cell keys must be consecutive from 0.
     */
    private void setHeadOrFillData(JSONObject eDataTable, int startRow, List<List<WriteCellData>> data, int fromTag) {
        // 写入fillArea前的所有行数据
        for(int tag = fromTag;tag < startRow;tag++) {
            List<WriteCellData> cells = Lists.newArrayListWithCapacity(16);
            JSONObject row = eDataTable.getJSONObject(String.valueOf(tag));
            for (int cellTag = 0; row != null && cellTag < row.size();cellTag++) {
                JSONObject cell = row.getJSONObject(String.valueOf(cellTag));
                String cellVal = SoehrrCommonUtils.getCellValStr(cell);
                cells.add(new WriteCellData(cellVal));
            }
            data.add(cells);
        }
    }

    /**
     * One past the largest row key: a dataTable leaves out empty rows, so its size can be smaller.
     */
    static int rowKeyBound(JSONObject eDataTable) {
        return eDataTable.keySet().stream().mapToInt(Integer::parseInt).max().orElse(-1) + 1;
    }

    /**
     * Moves row settings to their new positions after the insert and restyles the inserted rows by
     * cycling the captured template rows.
     */
    private void setRows(int startRow, JSONArray rows, Map<String, JSONObject> rowMap, 
                         int rowSize, int rowCount, JSONObject oldDataTable) {
        // 总记录数
        int totalInsertCount = rowCount - startRow ;

        // Rows after the fill area move as their dataTable rows do, by totalInsertCount - rowSize - 1,
        // which is below zero when fewer records than fill rows are inserted.
        int shift = totalInsertCount - rowSize - 1;
        // The fill rows' settings are kept in rowMap, so their slots are cleared first; fill slots
        // left over below the inserted rows must not keep them.
        for (int row = startRow; Objects.nonNull(rows) && row <= startRow + rowSize && row < rows.size(); row++) {
            rows.set(row, null);
        }
        // Walks the rows after the fill area and moves each non-null setting by shift, clearing its
        // old slot. Moving down it works from the bottom, moving up from the top, so a row is never
        // overwritten before it has moved. For example, startRow 5, one fill row, 3 inserted rows and
        // a 10-row template move row 9 to 11 and row 6 to 8.
        for(int index = 0; oldDataTable.size() - index > startRow + rowSize + 1; index ++) {
            int oldRowIndex = shift > 0 ? oldDataTable.size() - 1 - index : startRow + rowSize + 1 + index ;
            int newRowIndex = oldRowIndex + shift ;
            if (Objects.nonNull(rows) && oldRowIndex < rows.size()) {
                if (newRowIndex != oldRowIndex && Objects.nonNull(rows.getJSONObject(oldRowIndex))) {
                    rows.set(newRowIndex, rows.getJSONObject(oldRowIndex));
                    rows.set(oldRowIndex, null);
                }
            }
        }
        // 行循环使用，刷最小值
        int tag = 0 ;
        // rowMap is filled only when rows exists, so rows is non-null whenever an entry is found
        // here.
        for(int row = startRow; row < rowCount; row++) {
            JSONObject jsonObject = rowMap.get(String.valueOf(tag));
            if (Objects.nonNull(jsonObject)) {
                rows.set(row, deepClone(jsonObject));
            }
            // 下一行样式
            tag ++;
            if(tag > rowSize) {
                tag = 0;
            }
        }
    }

    /**
     * Packs the file name and the whole spread JSON into a gzip-compressed payload. It then calls
     * batchExportExcelFiles on the spread control of a child view, whose id is the page id plus
     * "emptyspread" plus the page-cache value "data". That child view must already be open.
     */
    private void exportFiles(IFormView view, String fileName, String spreadKey, JSONObject eall) {
        JSONObject object = new JSONObject();
        object.put("fileName", fileName);
        JSONArray exportdata = new JSONArray();
        JSONObject exportJson = new JSONObject();
        exportJson.put("json", JSONObject.toJSONString(eall));
        exportdata.add(exportJson);
        object.put("data", exportdata);

        String time = (String) view.getPageCache().get("data");
        IFormView emptySpreadView = view.getView(view.getPageId()+"emptyspread"+ time);
        IClientViewProxy proxy = (IClientViewProxy)emptySpreadView.getService(IClientViewProxy.class);
        proxy.invokeControlMethod(spreadKey, "batchExportExcelFiles",
                new Object[] { GzipTools.compressJson(JSONObject.toJSONString(object))});
        // The control call only queues a client action on the child view; sending the view's
        // actions delivers it.
        view.sendFormAction(emptySpreadView);
    }

    /**
     * 校验条件刷新范围行数
     */
    public void setValidations(JSONObject eSheet, int rowCount){
        JSONArray validations = eSheet.getJSONArray("validations");
        if (HRCollUtil.isEmpty(validations)) {
            return;
        }
        for(Object validation : validations) {
            JSONObject condition = ((JSONObject) validation).getJSONObject("condition");
            if(Objects.isNull(condition)){
                LOG.warn("setValidations condition node is null");
                continue;
            }
            JSONArray conditionRange = condition.getJSONArray("ranges");
            // Ranges with row -1 are left unchanged, and every other range gets rowCount - 1 as
            // its row count.
            for (Object range : conditionRange) {
                Integer row = ((JSONObject) range).getInteger("row");
                if(row != -1){
                    ((JSONObject) range).put("rowCount", rowCount - 1);
                }
            }
        }
    }

    /**
     * Splits an absolute reference on '$' and adds the offset to the row part. For example,
     * "$E$40" with 3 gives "$E$43".
     */
    private String reCalYPos(String posItem, int totalInsertCount) {
        String[] xyItems = posItem.split("\\$");
        String yItem = xyItems[2];
        int newY = Integer.parseInt(yItem) + totalInsertCount;
        //$E$40
        return "$"+xyItems[1]+"$"+newY;
    }

    /**
     * Only nested JSONObjects are copied. Arrays and all other values are put into the clone by
     * reference, so arrays such as rows and spans stay shared with the original.
     */
    public static JSONObject deepClone(JSONObject original) {
        JSONObject clone = new JSONObject();
        for (String key : original.keySet()) {
            Object value = original.get(key);
            if (value instanceof JSONObject) {
                clone.put(key, deepClone((JSONObject)value));
            } else {
                clone.put(key, value);
            }
        }
        return clone;
    }

    /**
     * Expects a temp-cache download url whose query contains configKey and id, and copies that
     * content into a new local .xlsx temp file, returning its path. Query values are used as they
     * appear, without URL decoding.
     */
    public String downloadTempFile(String tempUrl) throws IOException {
        File tempFile = File.createTempFile(UUID.randomUUID().toString(), ".xlsx");
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable)CacheFactory.getCommonCacheFactory().getTempFileCache();
        String[] queryParams = new URL(tempUrl).getQuery().split("&");
        Map<String, String> downloadFileParams = Maps.newHashMapWithExpectedSize(queryParams.length);
        String[] paramArray = queryParams; int paramCount = queryParams.length;
        for (int paramIndex = 0; paramIndex < paramCount; ++paramIndex) {
            String queryParam = paramArray[paramIndex];
            // Each parameter must contain '='. Only the text between the first and second '=' is
            // kept as the value.
            String[] p = queryParam.split("=");
            downloadFileParams.put(p[0], p[1]);
        }
        TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"),
                downloadFileParams.get("id"));
        InputStream in = content.getInputStream();
        Throwable primaryEx = null;
        // Closes the stream like try-with-resources: if the copy fails, a failure while closing is
        // added to the first exception as suppressed.
        try {
            FileUtils.copyInputStreamToFile(in, tempFile);
        }catch (Throwable copyEx){
            primaryEx = copyEx;
            throw copyEx;
        }finally {
            if(in != null){
                if(primaryEx != null){
                    try{
                        in.close();
                    }catch (Throwable closeEx){
                        primaryEx.addSuppressed(closeEx);
                    }
                }else{
                    in.close();
                }
            }
        }
        return tempFile.getPath();
    }

    /**
     * Copies an attachment-service file into a new local .xlsx temp file and returns its path.
     * Stream closing follows the same pattern as downloadTempFile.
     */
    public String downloadFile(String servePath) throws IOException {
        FileService service = FileServiceFactory.getAttachmentFileService();
        File tempFile = File.createTempFile(UUID.randomUUID().toString(), ".xlsx");
        InputStream in = service.getInputStream(servePath);
        Throwable primaryEx = null;
        try {
            FileUtils.copyInputStreamToFile(in, tempFile);
        } catch (Throwable copyEx) {
            primaryEx = copyEx;
            throw copyEx;
        } finally {
            if (in != null) {
                if (primaryEx != null) {
                    try {
                        in.close();
                    } catch (Throwable closeEx) {
                        primaryEx.addSuppressed(closeEx);
                    }
                } else {
                    in.close();
                }
            }
        }
        return tempFile.getPath();
    }

    /**
     * Same as downloadFile, but with a .csv suffix, and it returns the File itself.
     */
    public File downloadCsvFile(String servePath) throws IOException {
        FileService service = FileServiceFactory.getAttachmentFileService();
        File tempFile = File.createTempFile(UUID.randomUUID().toString(), ".csv");
        InputStream in = service.getInputStream(servePath);
        Throwable primaryEx = null;
        try {
            FileUtils.copyInputStreamToFile(in, tempFile);
        } catch (Throwable copyEx) {
            primaryEx = copyEx;
            throw copyEx;
        } finally {
            if (in != null) {
                if (primaryEx != null) {
                    try {
                        in.close();
                    } catch (Throwable closeEx) {
                        primaryEx.addSuppressed(closeEx);
                    }
                } else {
                    in.close();
                }
            }
        }
        return tempFile;
    }

    public String checkUrl(String parent,String path){
        // Returns path when parent is not empty, otherwise parent. uploadFile passes a non-empty
        // parent, so it always gets localPath back.
        return HRStringUtils.isNotEmpty(parent) ? path : parent;
    }
    /**
     * Uploads a local file to the attachment service under a newly built server path. It returns
     * uploadId, serverUrl and clientUrl. Any failure is logged and reported as a business
     * exception, and the item and both streams are closed in every case.
     */
    public Map<String,String> uploadFile(String fileName, String localPath) throws Exception{
        FileItem fileItem = null;
        InputStream inputStream = null;
        BufferedInputStream buffInputStream = null;
        HashMap<String,String> resultMap = null;
        try {
            // 获取文件
            File file = new File(checkUrl("tempfile",localPath));
            inputStream = new FileInputStream(file);
            buffInputStream = new BufferedInputStream(inputStream);
            fileItem = new FileItem(fileName,localPath,buffInputStream);
            // The file name is passed as the old path, so a name without '/' always gets a
            // generated attachment path.
            String serverUrl = getNewFilePath(fileItem.getFileName(),fileItem.getFileName());
            serverUrl = FilePathUtil.dealPath(serverUrl,"attach");
            // Plus signs in the server path are replaced by underscores before upload.
            if (serverUrl.contains("+")) {
                serverUrl = serverUrl.replace('+', '_');
            }
            fileItem.setPath(serverUrl);
            FileService service = FileServiceFactory.getAttachmentFileService();
            String uploadId = service.upload(fileItem);
            String clientUrl = UrlService.getAttachmentFullUrl(uploadId);
            Map<String, String> result = Maps.newHashMapWithExpectedSize(2);
            result.put("uploadId", uploadId);
            result.put("serverUrl", serverUrl);
            result.put("clientUrl", clientUrl);
            resultMap = (HashMap<String, String>)result;
        }catch (Throwable ex){
            LOG.error("uploadFile error",ex);
            throw new KDBizException(ResManager.loadKDString("文件服务异常，请联系管理员。",
                    "LargeDetailRptService_2", "sihc-soehrr-business", new Object[] {}));
        }finally {
            if(fileItem != null){
                fileItem.close();
            }
            if (buffInputStream != null){
                buffInputStream.close();
            }
            if(inputStream != null){
                inputStream.close();
            }
        }
        return resultMap;
    }
    /**
     * Keeps oldPath only when it contains '/' and the attachment service reports path encryption
     * as off. Otherwise it generates a fresh path.
     */
    public String getNewFilePath(String oldPath, String fileName) {
        String selfPath = oldPath;
        // The flag comes from a remote attachment-service call. String.valueOf turns a null reply
        // into "null", which parses as false.
        boolean encrptyPath = Boolean.parseBoolean(String.valueOf((Object) DispatchServiceHelper.invokeBOSService(IAttachmentService.class.getSimpleName(), "isEncrptyPath", new Object[0])));
        if (oldPath == null || !oldPath.contains("/")) {
            selfPath = this.generateAttPath(fileName);
        }

        return !encrptyPath ? selfPath : this.generateAttPath(fileName);
    }
    /**
     * Normalizes the attachment.rootpath property to begin with '/' and not end with one. For
     * example, "files/" becomes "/files", and the default "/" becomes an empty prefix. It then
     * appends the platform attachment file name built from tenant, account, a dash-free UUID and
     * the file name.
     */
    public String generateAttPath(String fileName) {
        String rootPath = System.getProperty("attachment.rootpath", "/");
        if (!rootPath.startsWith("/")) {
            rootPath = "/" + rootPath;
        }

        if (rootPath.endsWith("/")) {
            rootPath = rootPath.substring(0, rootPath.length() - 1);
        }

        String uuid = UUID.randomUUID().toString().replace("-", "");
        RequestContext rc = RequestContext.get();
        return rootPath + FileNameUtils.getAttachmentFileName(rc.getTenantCode(), rc.getAccountId(), uuid, fileName);
    }
}
