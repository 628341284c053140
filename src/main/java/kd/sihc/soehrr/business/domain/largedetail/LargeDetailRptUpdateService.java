/*
 * Builds a fillable spreadsheet template from a stored report layout, reads a filled-in workbook
 * back into per-sheet row data, and rewrites the CSV detail attachments of a summary report with
 * that data. genEmpRepTplJson decompresses the layout JSON, keeps only the configured sheets,
 * marks the required header cells, moves long dropdown lists onto hidden sheets, and writes the
 * "SRIUBS" marker into a hidden header column. readExcel downloads the uploaded workbook and
 * treats a sheet as a template only if its header row still holds that same marker, so the two
 * methods must agree on the text. It then keys each data row by its unique-sign columns.
 * updateDetailFiles runs in one transaction and passes each attachment with a matching template
 * number to replaceReportFile; it saves the new URLs only after every file has been replaced.
 */
package kd.sihc.soehrr.business.domain.largedetail;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.read.builder.ExcelReaderBuilder;
import com.alibaba.excel.read.builder.ExcelReaderSheetBuilder;
import com.alibaba.excel.read.listener.ReadListener;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.extpoint.ICellValueGetter;
import kd.sdk.sihc.soehrr.business.helper.SOEHRRServiceHelper;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.rpt.CellContent;
import kd.sdk.sihc.soehrr.common.model.rpt.SheetContent;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.business.application.report.ReportExportExcelService;
import kd.sihc.soehrr.common.utils.CsvCellUpdater;
import kd.sihc.soehrr.common.utils.SoehrrCommonUtils;

import org.apache.commons.lang3.time.StopWatch;

public class LargeDetailRptUpdateService {

    private final static Log LOG = LogFactory.getLog(LargeDetailRptUpdateService.class);
    /**
     * Bound to the summary report entity; it loads the report with its "fileentryentity"
     * attachment rows and saves their changed URLs.
     */
    private final static HRBaseServiceHelper SUM_REPORT_HELPER = HRBaseServiceHelper.create("soehrr_sumlargedetail");
    private final static ReportExportExcelService REPORT_EXPORT_EXCEL_SERVICE = ServiceFactory.getService(ReportExportExcelService.class);

    /**
     * Attachment file service, used here only to delete a replaced source file once its new copy
     * has been uploaded.
     */
    private final static FileService fileService = FileServiceFactory.getAttachmentFileService();


    /**
     * Returns null when the id or json is empty or no sheet has a unique-sign config; otherwise
     * returns an object holding fileName and a one-element "data" array whose "json" is the edited
     * workbook. A non-numeric sumreportId throws from Long.parseLong.
     */
    public String genEmpRepTplJson(String sumreportId, String json, String fileName) {

        if (HRStringUtils.isEmpty(sumreportId) || HRStringUtils.isEmpty(json)){
            return null;
        }
        // Keyed by sheet number; the keys decide which sheets survive, and each value supplies
        // "headrownum" and the comma-separated "colnums".
        Map<String, DynamicObject> uniSignMap = SOEHRRServiceHelper.getRptTplUniSign(Long.parseLong(sumreportId));
        LOG.info("UpdateImport GenJSON QueryConfig {} have {} config",sumreportId,uniSignMap.size());
        // Gives, per sheet, the column index where the hidden marker column is placed;
        // addHideColumn uses 0 for sheets missing here.
        Map<String, Integer> endColMap = SOEHRRServiceHelper.getRptTplEndColCount(Long.parseLong(sumreportId));
        LOG.info("UpdateImport GenJSON QueryArea {} size {} area",sumreportId,uniSignMap.size());

        if(uniSignMap.size() == 0){
            return null;
        }


        // The stored json is gzip-compressed; once decompressed, its "sheets" object is keyed by
        // sheet number.
        JSONObject eall = JSONObject.parseObject(GzipTools.uncompressJson(json));

        JSONObject esheets = eall.getJSONObject("sheets");

        List<String> needRemoveSheets = new ArrayList<>();

        int index = 0;
        List<String> sortedSheets = new ArrayList<>(esheets.size());
        // The sort is by string, so keys "2", "10", "A" come out as "10", "2", "A"; if only "2"
        // and "A" are configured, "2" gets index 0, "A" gets index 1, and "10" is removed.
        esheets.keySet().stream().sorted().forEach(sheetNum -> {
            sortedSheets.add(sheetNum);
        });

        for(String sheetNum : sortedSheets) {


            JSONObject eSheet = esheets.getJSONObject(sheetNum);


            // Only kept sheets advance the index, so the indexes stay contiguous from 0 over the
            // remaining sheets.
            if(uniSignMap.containsKey(sheetNum)){
                eSheet.put("isProtected",false);
                eSheet.put("isSelected",true);
                eSheet.put("index",index ++);
            }else{
                needRemoveSheets.add(sheetNum);
            }
        }

        //不需要的sheet页
        needRemoveSheets.forEach(sheetNum -> {
            // Removal waits until after the loop so the sheets map is not changed while its keys
            // are being walked.
            esheets.remove(sheetNum);
        });

        //更新sheet页数量
        eall.put("sheetCount",esheets.size());

        // The order matters: largeValidationsHandler clones the last remaining sheet, and
        // addHideColumn walks only configured sheets, so the hidden list sheets added in between
        // get no marker column.
        addMustInputStyle(esheets,uniSignMap);

        largeValidationsHandler(eall);
        addHideColumn(esheets,uniSignMap,endColMap);


        JSONObject object = new JSONObject();
        object.put("fileName",fileName);
        JSONArray exportdata = new JSONArray();
        JSONObject exportJson = new JSONObject();
        // The workbook goes in as a JSON string nested inside the outer object, not as a nested
        // object.
        exportJson.put("json",JSONObject.toJSONString(eall));
        exportdata.add(exportJson);
        object.put("data",exportdata);

        return JSONObject.toJSONString(object);
    }

    //增加隐藏的特征列,右边可能有空的需要增加，右边可能有已经使用的需要隐藏
    private void addHideColumn(JSONObject sheets, Map<String, DynamicObject> uniSignMap, Map<String, Integer> endColMap) {
        // Every configured sheet number must be present in sheets, since getJSONObject yields null
        // for a missing key and the calls that follow depend on it.
        uniSignMap.forEach((sheetNum,uniSign) ->{
            int areaColNum = endColMap.getOrDefault(sheetNum, 0);
            JSONObject eSheet = sheets.getJSONObject(sheetNum);
            int srcColNum = eSheet.getIntValue("columnCount");
            // columnCount grows by exactly one per configured sheet, whatever areaColNum is.
            eSheet.put("columnCount",srcColNum+1);


            JSONArray columns = eSheet.getJSONArray("columns");
            JSONObject visibleColumn = new JSONObject();
            visibleColumn.put("visible",false);
            // If the sheet has no "columns" array, no visibility entry is written and only the
            // header cell below is added.
            if(!HRObjectUtils.isEmpty(columns)){
                // If the array already reaches index areaColNum, that entry is hidden in place;
                // otherwise one hidden entry is appended at the end of the array.
                if(columns.size() > areaColNum){
                    JSONObject obj = columns.getJSONObject(areaColNum);
                    obj.put("visible",false);
                }else {
                    columns.add(visibleColumn);
                }
                LOG.info("UpdateImport GenJSON have columns");
            }

            JSONObject eData = eSheet.getJSONObject("data");
            JSONObject eDataTable = eData.getJSONObject("dataTable");
            //获取表头行
            int rowNum = uniSign.getInt("headrownum");
            // dataTable rows are keyed by their row index as a string, so headrownum is converted
            // before lookup.
            JSONObject eHeadRow = eDataTable.getJSONObject(String.valueOf(rowNum));

            JSONObject hideColumn = new JSONObject();
            //填值
            hideColumn.put("value","SRIUBS");
            // This overwrites any cell already at that header position; readExcel later rejects
            // sheets whose header row lacks this value.
            eHeadRow.put(String.valueOf(areaColNum),hideColumn);

        });
    }


    /**
     * Marks the header cells of the unique-sign columns as required; these are the same "colnums"
     * indexes that readExcel demands be non-empty in every row.
     */
    private void addMustInputStyle(JSONObject sheets, Map<String, DynamicObject> uniSignMap) {
        uniSignMap.forEach((sheetNum,uniSign) ->{
            // Sheets with no unique-sign columns configured keep their header unchanged.
            if(HRObjectUtils.isEmpty(uniSign.getString("colnums"))){
                return;
            }
            //获取表头行
            int rowNum = uniSign.getInt("headrownum");
            String sign =  uniSign.getString("colnums");
            JSONObject eSheet = sheets.getJSONObject(sheetNum);
            JSONObject eData = eSheet.getJSONObject("data");
            JSONObject eDataTable = eData.getJSONObject("dataTable");
            JSONObject eHeadRow = eDataTable.getJSONObject(String.valueOf(rowNum));

            for(String col : HRStringUtils.split(sign,",")){
                JSONObject eCol = eHeadRow.getJSONObject(col);
                // Column indexes with no cell in the header row are skipped rather than created.
                if(!HRObjectUtils.isEmpty(eCol)){
                    // For example, a header cell "Name" becomes "*Name" and is shown in red.
                    String strValue = SoehrrCommonUtils.getCellValStr(eCol);
                    //增加*号
                    SoehrrCommonUtils.putCellValue(eCol,"*"+strValue);
                    //增加红色
                    JSONObject style = eCol.getJSONObject("style");
                    // The style object is created only when absent, so other style keys already on
                    // the cell are kept.
                    if(style == null){
                        style = new JSONObject();
                        eCol.put("style",style);
                    }
                    style.put("foreColor","#ff0000");
                }
            }
        });

    }

    //处理超出255个字符的下拉，在sheets最后加新的sheet用来存放列表信息，并从新命名新的formula
    private void largeValidationsHandler(JSONObject eall) {

        // Only validations of type 3 whose condition has conType 12 and whose literal "expected"
        // list exceeds 255 characters are moved; each is keyed by sheet number plus its ranges.
        JSONObject esheets = eall.getJSONObject("sheets");

        Map<String,String> largeValidationMap = Maps.newHashMapWithExpectedSize(16);
        Map<String,Object> validationObjMap = Maps.newHashMapWithExpectedSize(16);

        for(String sheetNum : esheets.keySet()){
            JSONObject eSheet = esheets.getJSONObject(sheetNum);

            JSONArray validations = eSheet.getJSONArray("validations");
            if(validations!=null && validations.size() > 0){
                for(Object validation : validations){
                    // Validation entries without a condition are skipped.
                    JSONObject condition = ((JSONObject)validation).getJSONObject("condition");
                    Integer type = ((JSONObject)validation).getInteger("type");
                    String ranges = ((JSONObject)validation).getString("ranges");
                    if(condition ==null){
                        continue;
                    }
                    Integer conType = condition.getInteger("conType");

                    if(type == 3 && conType == 12 ){
                        String expected = condition.getString("expected");
                        if(expected.length()> 255){
                            //:不能做key
                            ranges = HRStringUtils.replace(ranges,":","_");
                            //sheet
                            largeValidationMap.put(sheetNum+"_"+ranges,expected);
                            // The original validation object is stored, not a copy, so editing its
                            // condition later changes the source sheet's validations array in
                            // place.
                            validationObjMap.put(sheetNum+"_"+ranges,validation);
                        }
                    }
                }
            }
        }

        if(largeValidationMap.size()>0) {
            // New list sheets get indexes continuing after the existing sheets.
            int index = esheets.size();

            Set<String> keySet = esheets.keySet();

            //取最后一个sheet作为复制模板
            JSONObject  sheetClone = null;
            // The template is whichever sheet comes last in the keySet iteration order.
            for(String key : keySet){
                sheetClone = esheets.getJSONObject(key);
            }

            for(Map.Entry<String,String> entry : largeValidationMap.entrySet()){
                String sheetNum = entry.getKey();
                String value = entry.getValue();


                // Each comma-separated item becomes one row in column 0; for example, "a,b,c"
                // gives rows "0", "1", "2", rowCount 3 and the formula "S1_A2_A100!$A$1:$A$3".
                String [] split = HRStringUtils.split(value, ",");
                if(sheetClone == null){
                    continue;
                }
                // The clone is edited rather than the template itself, so the template sheet stays
                // unchanged.
                JSONObject eSheet = deepClone(sheetClone);

                //对复制出的sheet进行更改
                JSONObject data = new JSONObject();
                JSONObject dataTable = new JSONObject();
                int tag = 0;
                for(String val : split){
                    JSONObject row = new JSONObject();
                    JSONObject cell = new JSONObject();
                    cell.put("value",val);
                    row.put("0",cell);
                    dataTable.put(String.valueOf(tag ++),row);
                }
                data.put("dataTable",dataTable);
                // The template's cell data is replaced entirely with the list rows.
                eSheet.put("data",data);
                eSheet.put("index",index ++);

                eSheet.put("name",sheetNum);
                eSheet.put("rowCount",split.length);
                eSheet.put("columnCount",1);
                eSheet.put("activeRow",1);
                eSheet.put("activeCol",1);
                eSheet.put("isSelected",false);
                eSheet.put("visible",false);

                // Layout, validations, spans, selections, comments and print settings are dropped,
                // so the list sheet keeps none of the template's content.
                if(eSheet.containsKey("rows")){
                    eSheet.remove("rows");
                }

                if(eSheet.containsKey("columns")){
                    eSheet.remove("columns");
                }

                eSheet.remove("validations");
                eSheet.remove("spans");
                eSheet.remove("selections");
                eSheet.remove("comments");
                eSheet.remove("printInfo");

                // Stored under the same key it is named by, so the formula reference resolves to
                // it.
                esheets.put(sheetNum,eSheet);
                if(validationObjMap.containsKey(sheetNum)){
                    Object validation = validationObjMap.get(sheetNum);
                    JSONObject condition = ((JSONObject)validation).getJSONObject("condition");
                    // The literal list is cleared, and the dropdown now reads its items from the
                    // hidden sheet range.
                    condition.put("expected","");
                    condition.put("formula",sheetNum+"!$A$1:$A$"+split.length);
                }
            }

            // The count now includes the added list sheets, overriding the value set by the
            // caller.
            eall.put("sheetCount",esheets.size());
        }

    }


    /**
     * Copies nested JSONObjects recursively; JSONArrays and all other values are put into the
     * clone by reference, so they stay shared with the original.
     */
    private JSONObject deepClone(JSONObject original){

        JSONObject clone = new JSONObject();

        for (String key : original.keySet()){

            Object value = original.get(key);

            if(value instanceof JSONObject){
                clone.put(key,deepClone((JSONObject) value));
            }else{
                clone.put(key,value);
            }

        }

        return clone;
    }



    /**
     * 到所有导入的文件数据
     *
     */
    public Map<String, SheetContent> readExcel(boolean isTmpFile, String url,String sumreportId) throws IOException {
        // Returns an empty map when the url is empty or either config is empty; otherwise it
        // returns one SheetContent per configured sheet, valid or not.
        StopWatch watch = new StopWatch();
        watch.start();
        final Map<String, SheetContent> map = new HashMap<>();
        Map<String, DynamicObject> uniSignMap = SOEHRRServiceHelper.getRptTplUniSign(Long.parseLong(sumreportId));
        LOG.info("UpdateImport ReadExcel QueryConfig {} have {} config",sumreportId,uniSignMap.size());
        Map<String, String> tplAreaMap = SOEHRRServiceHelper.getRptTplArea(Long.parseLong(sumreportId));
        LOG.info("UpdateImport ReadExcel QueryAreq {} {}",sumreportId,tplAreaMap.toString());
        if (HRStringUtils.isEmpty(url)  || HRObjectUtils.isEmpty(uniSignMap) || HRObjectUtils.isEmpty(tplAreaMap)) {
            LOG.info("UpdateImport ReadExcel url or uniSignMap or tplAreaMap is empty!");
            return map;
        }
        // isTmpFile selects the temporary-file download; either way a local file is read below.
        File tempFile = isTmpFile ? new File(REPORT_EXPORT_EXCEL_SERVICE.downloadTempFile(url)) : new File(REPORT_EXPORT_EXCEL_SERVICE.downloadFile(url));

        LOG.info("UpdateImport ReadExcel download file use {}" ,watch.getTime());
        try {

        //excel 未用变量进行校验，判断模板是否被更改
        Map<String, Boolean> stopSheetMap = new HashMap<>();

        //这块主要是校验 对方传的唯一特征列并不是我们需要的列，主要针对的是模板被调整过的情况
        //表头行没有 “SRIUBS” 的sheet页停止读取，并标记为非模板
        ExcelReaderBuilder read = EasyExcel.read(tempFile, new ReadListener() {
            @Override
            public void invoke(Object o, AnalysisContext analysisContext) {
                String sheetName = analysisContext.readSheetHolder().getSheetName();
                // The listener looks up config by sheet name, so sheet names must match the
                // configured sheet numbers.
                int headNum = uniSignMap.get(sheetName).getInt("headrownum");
                // The row index is compared directly with headrownum, the same index addHideColumn
                // used to write the marker.
                if(analysisContext.readRowHolder().getRowIndex() == headNum){
                    Map<String, Object> colValueMap= (Map<String, Object>) o;
                    // Rows arrive as column-to-value maps because no row class is given; the
                    // marker may sit in any column.
                    if(!colValueMap.values().contains("SRIUBS")){
                        stopSheetMap.put(sheetName,true);
                    }
                }
            }

            @Override
            public void doAfterAllAnalysed(AnalysisContext analysisContext) {

            }

            @Override
            public boolean hasNext(AnalysisContext analysisContext) {
                String sheetName = analysisContext.readSheetHolder().getSheetName();
                return !stopSheetMap.containsKey(sheetName);
            }
        });
        //默认全路 ，得到默认全量read
                Set<String> sheetNumbers = uniSignMap.keySet();
                // Each sheet is read synchronously in turn through the same builder and listener.
                sheetNumbers.forEach(sheetNumber -> {
                    //得到指定sheet页的内容
                    ExcelReaderSheetBuilder builder = read.sheet(sheetNumber);
                    //这里要把标题的列也读进去，不需要readInto参数，这样返回的数据都是按行列顺序返回的，是一个双层的map集合
                    List<Object> objects = builder.doReadSync();
                    LOG.info("UpdateImport ReadExcel read {} use {}",sheetNumber,watch.getTime());
                    //获取excel所有指定的列的唯一特征列信息
                    List<Integer> uniCols = getUniSignCols(uniSignMap, sheetNumber);
                    //所有内容存入同一个对象内,唯一错误放里面
                    SheetContent sheetContent = new SheetContent(sheetNumber,uniCols);
                    // A sheet without the marker is still returned, flagged invalid and holding no
                    // rows.
                    if(stopSheetMap.containsKey(sheetNumber)){
                        LOG.info("UpdateImport ReadExcel sheet {} is not tpl",sheetNumber);
                        sheetContent.setValidTpl(false);
                    } else {
                        //配置中开始行
                        int startRow = getStartRow(tplAreaMap, sheetNumber);
                        //行
                        for(int rn = startRow -1; rn < objects.size(); rn ++) {
                            Map<Integer, Object> dataMap = (Map<Integer, Object>) objects.get(rn);
                            boolean uniSignEmpty = false;
                            //判断是否有空值
                            for (Integer col : uniCols) {
                                if (HRObjectUtils.isEmpty(dataMap.get(col))) {
                                    uniSignEmpty = true;
                                    break;
                                }
                            }
                            if (uniSignEmpty) {
                                // Row numbers reported to SheetContent are rn + 2, treating list
                                // position 0 as the second worksheet row in 1-based numbering.
                                sheetContent.addError(rn + 2,
                                        ResManager.loadKDString("带星号（*）的字段为必录字段", "UpdateImport_1", "sdk-sihc"));
                            } else {
                                // The row key is the unique-sign values joined in uniCols order;
                                // for example, columns [0,2] holding "E01" and "X" give "E01,X".
                                StringBuilder uniSignBuilder = new StringBuilder();
                                uniCols.forEach(col -> {
                                    uniSignBuilder.append(dataMap.get(col)).append(",");
                                });
                                // Copy of rn that the lambda below can capture.
                                int currentRow=rn;
                                dataMap.forEach((col, value) -> {
                                    // Only non-empty cells outside the key columns are recorded,
                                    // so blank cells produce no update.
                                    if (!HRObjectUtils.isEmpty(value) && !uniCols.contains(col)) {
                                        CellContent cellContent = new CellContent(sheetNumber, col, value);
                                        sheetContent.addRowContent(currentRow + 2,
                                                uniSignBuilder.substring(0, uniSignBuilder.length() - 1), cellContent);
                                    }
                                });

                            }
                        }
                    }
                    LOG.info("UpdateImport ReadExcel {} have {} row ,use {} ",sheetNumber,objects.size(),watch.getTime());
                    map.put(sheetNumber,sheetContent);
                });
        } finally {
            boolean delete = tempFile.delete();
            if (!delete) {
                LOG.warn("Failed to delete temporary file: {}", tempFile.getAbsolutePath());
            }
        }
        watch.stop();
        return map;
    }


    //获取对应Sheet页面对应的开始行
    private int getStartRow(Map<String, String> map, String sheetName) {
        String areaStr = map.get(sheetName);

        // With no area configured, the start row is 1, so reading begins at list index 0.
        return  HRStringUtils.isEmpty(areaStr)? 1 :Integer.parseInt(areaStr.split(":")[0]);

    }

    //获取对应Sheet页面对应的结束列
    private int getEndCol(Map<String, String> map, String sheetName) {
        String areaStr = map.get(sheetName);
        // Needs at least four ':'-separated segments; for example, "1:2:30:5" returns 2 + 5 = 7.
        String[] zb = areaStr.split(":");
        //返回第二段与第四段坐标之和
        return Integer.parseInt(zb[1]) + Integer.parseInt(zb[3]);
    }

    /**
     * 获取需要更新的excel表格对象
     * @param sheetNumber 匹配的sheet对象
     * @return  需要获取的唯一列信息，表格从左开始默认0
     */
    private List<Integer> getUniSignCols(Map<String, DynamicObject> configMap, String sheetNumber) {
        if (!HRObjectUtils.isEmpty(configMap)) {
            // For example, colnums "0,3" gives [0, 3]; a non-numeric entry throws
            // NumberFormatException.
            String colnums = configMap.get(sheetNumber).getString("colnums");
            return Arrays.stream(colnums.split(",")).map(Integer::parseInt).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * 传入sheet指定内容更新所有附件内容
     * @param sumreportId  汇总报表单据ID
     * @param updateContent   需要更新的excel 文件内容，其中key为sheetnumber
     * @return  更新结果
     */
    public Map<String, Map<String,Integer>> updateDetailFiles(String sumreportId, Map<String, SheetContent> updateContent, ICellValueGetter getter) {

        Map<String, Map<String,Integer>> updateResultMap = new HashMap<>();
        // Joins an active transaction or starts one; the attachment URL updates are saved inside
        // it.
        TXHandle txHandle = TX.required();
        StopWatch watch = new StopWatch();
        List<String> oldFileUrls = new ArrayList<>();
        boolean replaced = false;
        try{
            watch.start();
            DynamicObject sumReport = SUM_REPORT_HELPER.loadDynamicObject(new QFilter("id", "=",Long.parseLong(sumreportId)));
            DynamicObjectCollection fileCollection = sumReport.getDynamicObjectCollection("fileentryentity");
            //把sheetnumber和文件对象  对应放在map中
            Map<String,List<DynamicObject>> fileMap = new HashMap<>();
            // Groups attachment rows by "rpttplnum"; one template number may own several
            // attachments, and each is rewritten with the same SheetContent.
            fileCollection.forEach(fileDy ->{
                if(fileMap.containsKey(fileDy.getString("rpttplnum"))){
                    fileMap.get(fileDy.getString("rpttplnum")).add(fileDy);
                }else{
                    List<DynamicObject> list = new ArrayList<>();
                    list.add(fileDy);
                    fileMap.put(fileDy.getString("rpttplnum"),list);
                }
            });
            LOG.info("UpdateImport UpdateFile {} prework use {} ",sumreportId,watch.getTime());
            //替换文件内容
            fileMap.forEach((rptTplNumber,fileList)->{
                // Attachments whose template number has no entry in updateContent are left
                // unchanged.
                if (updateContent.containsKey(rptTplNumber)){
                    fileList.forEach(fileDy ->{
                        oldFileUrls.add(fileDy.getString("url"));
                        replaceReportFile(sumReport,fileDy,updateContent.get(rptTplNumber),watch,getter);
                    });
                }
            });
            // Saves the URLs that replaceReportFile set on the attachment rows.
            SUM_REPORT_HELPER.updateOne(sumReport);
            // Read only after all replacements have run; only sheets with at least one unmatched
            // row are reported, keyed by sheet number.
            updateContent.forEach((key ,value) ->{
                Map<String, Integer> nomatchUnisignRowMap = value.getNomatchUnisignRowMap();
                if(value.getNomatchUnisignRowMap().size()  > 0 ){
                    updateResultMap.put(key,nomatchUnisignRowMap);
                }
            });
            LOG.info("UpdateImport UpdateFile {} all use {} ",sumreportId,watch.getTime());
            replaced = true;

        }catch (Exception exception){
            // Any failure is logged, rolled back and thrown on to the caller.
            LOG.error("UpdateImport UpdateFile {} {} ",sumreportId,exception);
            txHandle.markRollback();
            throw exception;
        }finally {
            txHandle.close();
            watch.stop();
        }
        // Previous attachments are removed from the file service only after the new URLs are saved
        // and the transaction is closed.
        if (replaced) {
            oldFileUrls.forEach(oldUrl -> {
                try {
                    fileService.delete(oldUrl);
                } catch (Exception exception) {
                    LOG.warn("Failed to delete replaced file: {}", oldUrl, exception);
                }
            });
        }
        return updateResultMap;
    }

    /**
     * 更新report文件内容
     * @param sumreport  汇总报表对象
     * @param fileDy  需要更新的附件对象
     * @param content  编辑的excelSheet对象内容，附件行————>对应的列map
     * @param watch  监控器，记录时间
     */
    private void replaceReportFile(DynamicObject sumreport, DynamicObject fileDy, SheetContent content, StopWatch watch, ICellValueGetter getter) {

        // Any failure here is rethrown as KDBizException, which reaches the catch in
        // updateDetailFiles and rolls back the transaction.
        File srcFile = null;
        File tempFile = null;
        try {
            String srcFileUrl = fileDy.getString("url");
            srcFile = REPORT_EXPORT_EXCEL_SERVICE.downloadCsvFile(srcFileUrl);
            if(LOG.isDebugEnabled()){
                LOG.debug("UpdateImport UpdateFile {} download {} use {} ",sumreport.getLong("id"),srcFileUrl,watch.getTime());
            }
            //下面用新临时文件来操作，最终采用上传的方式获取附件对象 再删除
            //临时csv文件
            tempFile = File.createTempFile(UUID.randomUUID().toString(), ".csv");
            CsvCellUpdater.replaceCellsInCSV(srcFile, tempFile, content, getter);
            if(LOG.isDebugEnabled()) {
                LOG.debug("UpdateImport UpdateFile {} replace value use {} ", sumreport.getLong("id"), watch.getTime());
            }
            //更新替换完成
            try (FileInputStream fis = new FileInputStream(tempFile)) {
                // The new file is uploaded here; the old attachment is removed by updateDetailFiles
                // only once the new URLs are saved.
                String targetFileUrl = DetailFileHelper.writeContentToFileUp(fis,sumreport,tempFile.getName(),"report");
                if(LOG.isDebugEnabled()) {
                    LOG.debug("UpdateImport UpdateFile {} upload file {} use {} ",sumreport.getLong("id"),targetFileUrl,watch.getTime());
                }

                // Sets the URL only on the in-memory row; it is persisted by updateOne in the
                // caller.
                fileDy.set("url",targetFileUrl);
            }

        }catch (Exception exception){
            LOG.error("Error occurred while updating report file for ID: {}", sumreport.getLong("id"), exception);
            throw new KDBizException(ResManager.loadKDString("文件服务异常，请联系管理员。","LargeDetailRptService_2","sihc-soehrr-business"));
        }finally {
            //并吧文件删除了
            if (tempFile != null && !tempFile.delete()) {
                LOG.warn("Failed to delete temporary file: {}", tempFile.getAbsolutePath());
            }
            if (srcFile != null && !srcFile.delete()) {
                LOG.warn("Failed to delete source file: {}", srcFile.getAbsolutePath());
            }
        }

    }
}
