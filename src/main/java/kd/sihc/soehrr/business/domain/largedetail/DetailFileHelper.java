/*
 * Turns detail-sheet cell ranges sent back by a spreadsheet control into CSV files on the
 * attachment file service, and keeps track of which sheets have been handled. For each returned
 * sheet, writeFillTaskContent uses isModifySheetByIndex to check the page cache, unpacks the
 * gzip-compressed JSON range with convertFileContent, uploads it through writeLinesToFileUp and
 * writeContentToFileUp, and records the file in the task's entry rows. The finished DetailFileData
 * list is carried between calls as a Base64 value in the page cache. Once isOverGetRange judges
 * that every expected sheet has reported, that cache is cleared and the list goes to the form
 * plugin's returnFileData method by reflection.
 */
package kd.sihc.soehrr.business.domain.largedetail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.attachment.FileItemExt;
import kd.bos.service.attachment.FileSource;
import kd.bos.util.FileNameUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskHelper;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.largedetail.csv.DetailFileCsvWriter;
import kd.sihc.soehrr.common.entity.DetailFileData;
import kd.sihc.soehrr.common.spread.properties.SpreadProperties;

import org.apache.commons.beanutils.MethodUtils;

public class DetailFileHelper {

    private static final Log LOG = LogFactory.getLog(DetailFileHelper.class);

    private static final FileService FILE_SERVICE = FileServiceFactory.getAttachmentFileService();

    /**
     * Name of the form plugin method called by reflection with the finished DetailFileData list;
     * the plugin must declare a public method with this name that takes a List.
     */
    private static final String RETURN_FILE_DATA = "returnFileData";

    public static final String FILE_SUFFIX = ".csv";

    public static final Character CSV_DELIMITER = ',';

    private DetailFileHelper() {

    }

    /**
     * Decides from the page cache whether every sheet expected in this round has produced its file
     * data. Sheets are counted through cache keys "modify:<entityId>_<index>". With no such key
     * the answer is always true. If every ordered sheet has a key, the list must hold one entry
     * per sheet: with 3 sheets, 3 keys and 2 entries the answer is false. Otherwise the list size
     * must equal the key count. On true, all state for the round is removed.
     */
    public static boolean isOverGetRange(List<DetailFileData> detailFileDataList, IFormView detailFillTaskView) {

        IPageCache pageCache = detailFillTaskView.getPageCache();

        List<String> rptTplNumbers = FillTaskHelper.getOrderSheetNamesByCache(detailFillTaskView);

        Map<String, String> pageCaches = pageCache.getAll();

        String prefixKey = "modify:" + detailFillTaskView.getEntityId() + "_";
        int modifyCount = 0;
        for (Map.Entry<String, String> cache : pageCaches.entrySet()) {
            String cacheKey = cache.getKey();
            if (cacheKey.startsWith(prefixKey)) {
                modifyCount++;
            }
        }

        LOG.info("isOverGetRange modifyCount = {},rptTplNumbers.size = {},detailFileDataList.size = {}", modifyCount, rptTplNumbers.size(), detailFileDataList.size());
        boolean flag;
        if (modifyCount == 0) {
            flag = true;
        } else if (modifyCount == rptTplNumbers.size()) {
            flag = detailFileDataList.size() == rptTplNumbers.size();
        } else {
            flag = modifyCount == detailFileDataList.size();
        }

        if (flag) {
            // 删除相关缓存
            pageCache.remove(SpreadProperties.GetRangeValues.GETRANGEVALUES.k());
            pageCache.remove(DetailFileData.class.getName());
            LOG.info("isOverGetRange remove all DetailFileData cache...");
            // Matching keys are gathered first and then removed one at a time, so no remove call
            // runs while pageCaches is being iterated.
            List<String> cacheList = Lists.newArrayListWithExpectedSize(modifyCount);
            pageCaches.forEach((key, value) -> {
                if (key.startsWith(prefixKey)) {
                    cacheList.add(key);
                }
            });
            for (String cacheKey : cacheList) {
                pageCache.remove(cacheKey);
            }
        }
        LOG.info("isOverGetRange flag = {}", flag);
        return flag;
    }


    /**
     * A sheet counts as modified only when its cache key holds exactly "1"; a missing key or any
     * other value means false.
     */
    public static boolean isModifySheetByIndex(int sheetIndex, IFormView detailFillTaskView) {
        String key = "modify:" + detailFillTaskView.getEntityId() + "_" + sheetIndex;
        List<String> rptTplNumbers = FillTaskHelper.getOrderSheetNamesByCache(detailFillTaskView);
        // 判断当前是否保存过
        String value = detailFillTaskView.getPageCache().get(key);
        if (HRStringUtils.equals(value, "1")) {
            // rptTplNumbers.get is used only for logging, yet it throws if sheetIndex is beyond
            // the ordered sheet list, so sheetIndex must be a valid position in that list.
            LOG.info("isModifySheetByIndex true sheetNumber = {}, sheetIndex = {}", rptTplNumbers.get(sheetIndex), sheetIndex);
            return true;
        }
        LOG.info("isModifySheetByIndex false sheetNumber = {}, sheetIndex = {}", rptTplNumbers.get(sheetIndex), sheetIndex);
        return false;
    }

    /**
     * 转换成明细需要的内容
     *
     * @param compressRangeValues 压缩序列化字符串
     * @return 解析后的结果
     */
    public static List<String[]> convertFileContent(String compressRangeValues) {

        // Turns the packed range into rows of strings. Element 0 of the decoded array holds the
        // cell values in row-major order, and its last element is the range descriptor. Only rc
        // and cc (row and column spans) drive the loop; r and c are only logged.
        List<String[]> result = Lists.newArrayListWithExpectedSize(10);

        String uncompressJson = GzipTools.uncompressJson(compressRangeValues);

        JSONArray rangeValues = JSONArray.parseArray(uncompressJson);

        JSONArray sheets = (JSONArray) rangeValues.get(0);

        // The descriptor is read from the last position, so the value cells must take exactly the
        // first rc*cc positions in front of it.
        JSONObject range = sheets.getJSONObject(sheets.size() - 1);
        Integer startRow = range.getInteger("r");
        Integer startCol = range.getInteger("c");
        Integer spanRow = range.getInteger("rc");
        Integer spanCol = range.getInteger("cc");
        LOG.info("convertFileContent parse compressRangeValues = {}, startRow = {},startCol = {},spanRow = {},spanCol = {}", compressRangeValues, startRow, startCol, spanRow, spanCol);

        for (int row = 0; row < spanRow; row++) {
            String[] colValues = new String[spanCol];
            for (int col = 0; col < spanCol; col++) {
                // Row-major index: with cc = 3, the cell at row 1, column 2 is read from position
                // 3*1+2 = 5.
                int index = spanCol * row + col;
                Object valObj = sheets.get(index);
                // Null cells stay null in the row array rather than becoming the text "null".
                if (Objects.nonNull(valObj)) {
                    colValues[col] = String.valueOf(valObj);
                }
            }
            result.add(colValues);
        }
        LOG.info("convertFileContent parse compressRangeValues result rows is {}, cols is {}", result.size(), HRCollUtil.isNotEmpty(result) ? result.get(0).length : 0);
        return result;
    }

    /**
     * 回传配置的方法，设置指定Sheet明细文件路径
     *
     * @param compressRangeValues 压缩字符串
     * @param sheetIndex          sheetIndex
     * @param remainFileLines     remainFileLines
     */
    public static void writeFillTaskContent(IFormView formView, IFormPlugin formPlugin, String compressRangeValues, int sheetIndex, LinkedList<String[]> remainFileLines) {
        // Handles one sheet's returned range. An unmodified sheet only triggers the completion
        // check. A modified sheet is parsed, uploaded, recorded on the task and added to the
        // cached list, and then the completion check runs.
        try {
            boolean modify = isModifySheetByIndex(sheetIndex, formView);
            if (!modify) {
                // On this path no file is written, but the cached list may already be complete
                // from earlier sheets, so completion is still checked.
                String fileDataListCache = formView.getPageCache().get(DetailFileData.class.getName());
                List<DetailFileData> detailFileDataList = Lists.newArrayListWithExpectedSize(10);
                if (HRStringUtils.isNotEmpty(fileDataListCache)) {
                    detailFileDataList = SerializationUtils.deSerializeFromBase64(fileDataListCache);
                }
                if (isOverGetRange(detailFileDataList, formView)) {
                    MethodUtils.invokeMethod(formPlugin, RETURN_FILE_DATA, new Object[]{detailFileDataList});
                }
                return;
            }

            List<String[]> fileContentData = convertFileContent(compressRangeValues);
            LOG.info("writeFillTaskContent fileContentData rows = {}", fileContentData.size());

            // 如果有截断数据，与新数据合并
            if (HRCollUtil.isNotEmpty(remainFileLines)) {
                // Lines left over from an earlier cut-off are appended after the newly parsed
                // rows, so they end up at the end of the same file.
                fileContentData.addAll(remainFileLines);
            }

            // 将文件写入到文件服务上
            DynamicObject dataEntity = formView.getModel().getDataEntity(true);
            String filePath = writeLinesToFileUp(fileContentData, dataEntity, sheetIndex);
            DetailFileData fileData = new DetailFileData();
            fileData.setSheetOrder(sheetIndex);
            fileData.setFilePath(filePath);
            fileData.setTotalNum(fileContentData.size());
            // Each upload holds the sheet's full content, so the range always runs from 0 to the
            // last row; 120 rows give startRow 0, endRow 119 and totalNum 120.
            fileData.setStartRow(0);
            fileData.setEndRow(fileContentData.size() - 1);

            List<DetailFileData> detailFileDataList;
            String fileDataListCache = formView.getPageCache().get(DetailFileData.class.getName());
            if (HRStringUtils.isEmpty(fileDataListCache)) {
                detailFileDataList = Lists.newArrayListWithExpectedSize(10);
            } else {
                detailFileDataList = SerializationUtils.deSerializeFromBase64(fileDataListCache);
            }
            // The list is always extended here, even when the upload returned an empty path, so
            // the completion count still includes this sheet.
            detailFileDataList.add(fileData);

            if (HRStringUtils.isNotEmpty(filePath)) {
                //保存附件
                List<String> rptTplNumbers = FillTaskHelper.getOrderSheetNamesByCache(formView);
                String currentRptNum = rptTplNumbers.get(sheetIndex);
                DynamicObject firstFileOfCurRpt = null;
                // Entry rows are reused per template number: the first row with this sheet's
                // rpttplnum and contenttype "0" is overwritten, and a new row is added only when
                // none exists. This keeps one such row per sheet.
                DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
                for (DynamicObject file : collection) {
                    // getString("rpttplnum").equals throws NullPointerException if an entry row
                    // has no template number set.
                    if (file.getString("rpttplnum").equals(currentRptNum) && file.getString("contenttype").equals("0")) {
                        firstFileOfCurRpt = file;
                        LOG.info("SaveFileContentAfterDetailTASKGetJSON {} First file EXIST {}", currentRptNum, file.getString("url"));
                        break;
                    }
                }
                if (firstFileOfCurRpt == null) {
                    firstFileOfCurRpt = collection.addNew();
                }
                firstFileOfCurRpt.set("startnum", fileData.getStartRow());
                firstFileOfCurRpt.set("endnum", fileData.getEndRow());
                firstFileOfCurRpt.set("totalnum", fileData.getTotalNum());
                firstFileOfCurRpt.set("rpttplnum", currentRptNum);
                firstFileOfCurRpt.set("contenttype", "0");
                firstFileOfCurRpt.set("url", filePath);
                FillTaskService collectTaskService = new FillTaskService();
                // The whole task entity is saved right away, so the entry row points at the new
                // file even if later sheets fail.
                collectTaskService.saveOne(dataEntity);
                LOG.info("SaveFileContentAfterDetailTASKGetJSON {},{},{},{},{}", currentRptNum, filePath, fileData.getStartRow(), fileData.getEndRow(), fileData.getTotalNum());
            }

            // When complete, the method returns without writing the list back; isOverGetRange has
            // just cleared that cache key, and putting it again would carry old entries into the
            // next round.
            if (isOverGetRange(detailFileDataList, formView)) {
                MethodUtils.invokeMethod(formPlugin, RETURN_FILE_DATA, new Object[]{detailFileDataList});
                return;
            }
            LOG.info("writeFillTaskContent put cache detailFileDataList.size = {}", detailFileDataList.size());
            // Not complete yet: the grown list is written back for the next sheet's call to read.
            fileDataListCache = SerializationUtils.serializeToBase64(detailFileDataList);
            formView.getPageCache().put(DetailFileData.class.getName(), fileDataListCache);
        } catch (RuntimeException | NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            // Runtime and reflection errors are logged with their cause and replaced by a generic
            // save-failed business exception.
            LOG.error("invokePluginMethod error ", ex);
            throw new KDBizException(ResManager.loadKDString("保存失败。", "DetailFileHelper_0", "sihc-soehrr-formplugin", new Object[0]));
        }
    }

    /**
     * 写文件内容到文件服务并返回文件路径
     *
     * @return 文件路径
     */
    public static String writeLinesToFileUp(List<String[]> fileContentLines, DynamicObject viewDynamicObject, int sheetIndex) {
        // The CSV is built fully in memory before upload, so memory use grows with the sheet's
        // size.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // OutputStreamWriter is created without a charset, so the platform default encoding sets
        // the file's bytes.
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(byteArrayOutputStream);
        DetailFileCsvWriter csvWriter = new DetailFileCsvWriter(outputStreamWriter, CSV_DELIMITER);
        try {
            for (String[] line : fileContentLines) {
                csvWriter.writeRecord(line);
            }
            // Flushing before toByteArray pushes the writer's buffered characters into the byte
            // stream; without it the uploaded file could be cut short.
            csvWriter.flush();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            // The timestamp and sheet index are joined with no separator, giving
            // "<entityName>_<millis>2.csv" for sheet 2.
            String fileName = viewDynamicObject.getDataEntityType().getName() + "_" + System.currentTimeMillis() + sheetIndex + FILE_SUFFIX;
            return writeContentToFileUp(inputStream, viewDynamicObject, fileName, null);
        } catch (IOException exception) {
            LOG.error("writeContentToFileUp error ", exception);
            throw new KDBizException(ResManager.loadKDString("明细文件上传失败。", "DetailFileHelper_1", "sihc-soehrr-formplugin", new Object[0]));
        } finally {
            try {
                // The writer is closed on every path; a close failure is logged only, so it never
                // hides the upload result or the first error.
                csvWriter.close();
            } catch (IOException exception) {
                LOG.error("writeLinesToFileUp close io error", exception);
            }
        }
    }

    /**
     * 写文件内容到文件服务并返回文件路径
     *
     * @return 文件路径
     */
    public static String writeContentToFileUp(InputStream fileContentIo, DynamicObject viewDynamicObject, String fileName, String extPath) {

        // Uploads a stream to the attachment file service and returns the URL it reports. The
        // storage path is built from the tenant, the account and the record's primary key. A
        // non-empty extPath adds a sub-folder before the file name.
        LOG.info("DetailFileHelper.writeContentToFileUp fileName = {}", fileName);

        // 第一步：获取附件路径
        Object pkValue = viewDynamicObject.getPkValue();
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        String path;
        if (HRStringUtils.isNotEmpty(extPath)) {
            path = FileNameUtils.getAttachmentFileName(tenantId, accountId, pkValue, extPath + "/" + fileName);
        } else {
            path = FileNameUtils.getAttachmentFileName(tenantId, accountId, pkValue, fileName);
        }
        LOG.info("DetailFileHelper.writeContentToFileUp path = {}, extPath ={} ", path, extPath);
        // 第二步：写入文件到文件服务器上
        FileItemExt fileItem = new FileItemExt(fileName, path, fileContentIo);
        fileItem.setSource(FileSource.ATTACHMENT_PANEL);
        fileItem.setComputeDigest(true);
        // With this false, no extra file is created when the path already exists; the timestamp in
        // generated names keeps paths from clashing.
        fileItem.setCreateNewFileWhenExists(false);
        // The cast needs the record's entity type to be a MainEntityType; any other type throws
        // ClassCastException before the upload.
        MainEntityType dataEntityType = (MainEntityType) viewDynamicObject.getDataEntityType();
        String appId = dataEntityType.getAppId();
        fileItem.setAppId(appId);
        String url = FILE_SERVICE.upload(fileItem);
        LOG.info("DetailFileHelper.writeContentToFileUp saveTempToFileService path {}", url);
        return url;
    }

    /**
     * 根据文件路径删除文件
     *
     * @param filePathList 文件路径集合
     */
    public static void deleteFileByPath(List<String> filePathList) {
        // Each path is deleted on its own with no error handling, so a failing delete stops the
        // loop and leaves later paths in place.
        for (String path : filePathList) {
            LOG.warn("filltask deleteFileByPath path = {}", path);
            FILE_SERVICE.delete(path);
        }
    }

}
