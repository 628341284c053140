/*
 * Builds and saves one summary record of large detail reports for a collect task from a set of
 * fill tasks. execute fills in the header, the fill-task entries, the org entries and the sheet
 * list. It then builds the file entries in one of two ways: from an extension service chosen by
 * report classification, or by re-chunking the fill tasks' uploaded CSV files per detail template.
 * Both paths write chunks of at most the configured row limit through DetailFileHelper and number
 * the files with a shared counter. They return DetailFileData items, which become file entries
 * before the single save.
 */
package kd.sihc.soehrr.business.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.extpoint.ISumReportDataService;
import kd.sdk.sihc.soehrr.business.internal.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.model.sumreport.SumDataResponse;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.collecttask.SumReportHelper;
import kd.sihc.soehrr.business.domain.largedetail.DetailFileHelper;
import kd.sihc.soehrr.business.domain.largedetail.csv.DetailFileCsvReader;
import kd.sihc.soehrr.business.external.SystemParamExternalService;
import kd.sihc.soehrr.business.queryservice.ReportQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.common.entity.DetailFileData;
import kd.sihc.soehrr.common.utils.SoehrrExtServiceManager;

/**
 *明细表汇总任务
 *
 */
public class DetailRptSplitMergeTask extends AbstractTask {
    /**
     * Opens each fill task's stored CSV by its url in readDetailFileGroupRpt.
     */
    private FileService fileService = FileServiceFactory.getAttachmentFileService();
    /**
     * Supplies the per-file row limit that both summary paths read.
     */
    private SystemParamExternalService systemParamService = ServiceFactory.getService(SystemParamExternalService.class);

    private static final Log LOG = LogFactory.getLog(DetailRptSplitMergeTask.class);

    /**
     * The map must hold fillTaskIds as a List of Long and collectTaskId as a Long, or the casts
     * throw ClassCastException. Progress starts at 0 here and is raised later only by the default
     * merge path.
     */
    @Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
    	String beginExecute = ResManager.loadKDString("开始执行", "DetailRptSplitMergeTask_0", "sihc-soebs-business", new Object[0]);
		this.feedbackProgress(0, beginExecute , null);
        List<Long> fillTaskIds = (List<Long>) map.get("fillTaskIds");

        Long collectTaskId = (Long) map.get("collectTaskId");

        // The loaded fill tasks drive the org list, the extension-service lookup and the default
        // merge, while the id list alone drives the fill-task entries.
        DynamicObject[] fillTaskDyns = FillTaskService.ins().getFillTasks(fillTaskIds);

        // The summarised spreadsheet content is stored as the content tag and parsed again below
        // through SpreadJsonHelper to list the sheet names.
        String sumData = SumReportHelper.detailSumReport(fillTaskIds,collectTaskId);

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soehrr_sumlargedetail");

        DynamicObject detailSumReport = serviceHelper.generateEmptyDynamicObject();
        // The id is generated up front rather than on save, so it is already on the object passed
        // to getNumber and to every DetailFileHelper write.
        detailSumReport.set("id", ID.genLongId());

        // The number comes from the soehrr_sumreports code rule, not from a rule of this record's
        // own entity.
        String number = CodeRuleServiceHelper.getNumber("soehrr_sumreports", detailSumReport, null);
        detailSumReport.set("number", number);
        // The name embeds the collect task's summary serial number in the %s placeholder.
        detailSumReport.set("name", ResManager.loadKDString("汇总版本-%s", "DetailRptSplitMergeTask_3", "sihc-soehrr-formplugin", new Object[]{CollectTaskService.ins().getCollecSumSerialNum(collectTaskId)}));
        detailSumReport.set("sumstatus", "0");
        detailSumReport.set("trepcontent_tag", sumData);
        detailSumReport.set("collecttask", collectTaskId);

        DynamicObjectCollection fillTaskEntrys = detailSumReport.getDynamicObjectCollection("entryentity");
        // One entry is added per requested id, in the order the ids were given.
        for (Long fillTaskId : fillTaskIds) {
            DynamicObject newEntry = new DynamicObject(fillTaskEntrys.getDynamicObjectType());
            newEntry.set("filltask", fillTaskId);
            fillTaskEntrys.add(newEntry);
        }

        // Execution units are ordered by the length of their sort code, shortest first, so a code
        // of length 4 comes before one of length 8. Ties keep the loaded order because sorting an
        // ordered stream is stable, and duplicate units are not removed.
        List<DynamicObject> orgIds =   Arrays.stream(fillTaskDyns).sorted(Comparator.comparing(f -> f.getString("exeunit.sortcode").length(), Comparator.naturalOrder()))
                .map(k->k.getDynamicObject("exeunit"))
                .collect(Collectors.toList());
        DynamicObjectCollection fillOrg = detailSumReport.getDynamicObjectCollection("sumorgs");

        for (DynamicObject obj:orgIds) {
            DynamicObject dynamicObject = fillOrg.addNew();
            dynamicObject.set("fbasedataid",obj);
        }
        detailSumReport.set("sumorgs",fillOrg);

        JSONObject spreadJson = SpreadJsonHelper.getSpreadJsonByUncompress(sumData);
        List<String> sheetNameList = SpreadJsonHelper.getSheetNameList(spreadJson);
        // With no sheets the field gets a single space; otherwise the names are joined by CRLF, so
        // sheets A and B give A, CRLF, B.
        String importReportData = sheetNameList.isEmpty() ? " " : String.join("\r\n", sheetNameList) ;
        detailSumReport.set("importreportdata", importReportData);
        // 根据第一个填报任务的报表分类查找汇总扩展服务：有则分批查询并写文件，没有则按默认方式合并填报文件
        List<DetailFileData> detailFileDataList = null;
        ISumReportDataService sumReportDataService = null;
        // Only the first fill task's first report decides the path for all fill tasks. With no
        // fill tasks, or no report for that task, the default merge is used.
        if (fillTaskDyns.length > 0) {
            long filltaskId = fillTaskDyns[0].getLong("id");
            ReportQueryService service = new ReportQueryService();
            DynamicObject[] reports = service.queryReportByFillTask(filltaskId);
            if (reports.length > 0) {
                sumReportDataService = SoehrrExtServiceManager.getSumReportDataService(reports[0].getLong("reportclassify.id"));
            }
        }

        if (HRObjectUtils.isEmpty(sumReportDataService)) {
            detailFileDataList = splitSubFillTaskFillForSum(fillTaskDyns, detailSumReport);
        } else {
            LOG.info("DetailRptSplitMergeTask LoadSumDataFromExtService");
            // The sheet names taken from the summary define which templates the extension service
            // is asked for, and in what order.
            detailFileDataList = loadSumDataFromExtService(sumReportDataService, collectTaskId, Arrays.asList(fillTaskDyns), detailSumReport, sheetNameList);
        }

        DynamicObjectCollection fileEntrys = detailSumReport.getDynamicObjectCollection("fileentryentity");
        // Each chunk becomes one file entry; an empty list leaves the file entries empty, but the
        // record is still saved.
        for (DetailFileData detailFileData : detailFileDataList) {
            DynamicObject newEntry = new DynamicObject(fileEntrys.getDynamicObjectType());
            newEntry.set("startnum", detailFileData.getStartRow());
            newEntry.set("endnum", detailFileData.getEndRow());
            newEntry.set("totalnum", detailFileData.getTotalNum());
            newEntry.set("url", detailFileData.getFilePath());
            newEntry.set("rpttplnum", detailFileData.getRptTplNumber());
            fileEntrys.add(newEntry);
        }
        detailSumReport.set("status", "A");
        serviceHelper.saveOne(detailSumReport);

		// The caller receives only success=true as custom data; any exception thrown above ends
		// the task before this point and before the save.
		Map<String,Object> result = Maps.newHashMapWithExpectedSize(16);
		LOG.info("DetailRptSplitMergeTask.execute Map:{}", result);
		result.put("success", "true");
		this.feedbackCustomdata(result);
    }

    /**
     * 加载扩展的汇总数据
     */
    private List<DetailFileData> loadSumDataFromExtService(ISumReportDataService service, long collectTaskId, List<DynamicObject> fillTaskLsit, DynamicObject sumReport, List<String> sheetNameList) {
        // Each template is fetched in pages of at most the row limit. The first call starts at row
        // 0; each later call starts one past the previous chunk's end and asks for the smaller of
        // the remaining count and the limit. With a limit of 5000, a first chunk starting at 0
        // with 5000 rows ends at 4999, so the next call starts at 5000 and asks for 1200 if 1200
        // rows remain.
        List<DetailFileData> fileDataListList = new ArrayList<>();
        int defaultNum = systemParamService.getFilemaxnum();
        // The counter is shared by all templates and is used up on every call, even when nothing
        // is written, so file indexes are never reused within one summary.
        AtomicInteger sheetIndex = new AtomicInteger(0);
        for (String rptTplNumber : sheetNameList) {
            int start = 0;
            int count = defaultNum;

            // The response and its getNeedSumData list are used for logging without null checks,
            // so the service must return both as non-null here.
            SumDataResponse response = service.summaryReportData(collectTaskId, fillTaskLsit, rptTplNumber, start, count);
            LOG.info("DetailRptSplitMergeTask LoadSumDataFromExtService response: {},{},{}", rptTplNumber, start, response.getNeedSumData().size());
            DetailFileData data = writeAndUploadCsvFile(sumReport, sheetIndex.getAndIncrement(), response);
            if (data != null && HRStringUtils.isNotEmpty(data.getFilePath())) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("DetailRptSplitMergeTask LoadSumDataFromExtService upload csv: {},{}", rptTplNumber, data.getFilePath());
                }
                fileDataListList.add(data);
            }

            // Paging stops when a page produces no file or the service reports no rows left, so a
            // service that keeps a positive remaining count must eventually return an empty page.
            while (data != null && response.getCountNotSum() > 0) {
                start = data.getEndRow() + 1;
                count = Math.min(response.getCountNotSum(), defaultNum);

                response = service.summaryReportData(collectTaskId, fillTaskLsit, rptTplNumber, start, count);
                LOG.info("DetailRptSplitMergeTask LoadSumDataFromExtService response: {},{},{}", rptTplNumber, start, response.getNeedSumData().size());
                data = writeAndUploadCsvFile(sumReport, sheetIndex.getAndIncrement(), response);
                if (data != null && HRStringUtils.isNotEmpty(data.getFilePath())) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("DetailRptSplitMergeTask LoadSumDataFromExtService upload csv: {},{}", rptTplNumber, data.getFilePath());
                    }
                    fileDataListList.add(data);
                }
            }
        }

        LOG.debug("DetailRptSplitMergeTask LoadSumDataFromExtService csv num: {}", fileDataListList.size());
        return fileDataListList;
    }

    /**
     * 写入文件并且上传，返回文件信息
     */
    private DetailFileData writeAndUploadCsvFile(DynamicObject sumReport, int fileIndex, SumDataResponse response) {
        // A null or empty page yields null, which keeps it out of the file list and ends the
        // caller's paging loop.
        if (HRObjectUtils.isEmpty(response) || HRObjectUtils.isEmpty(response.getNeedSumData())) {
            return null;
        }

        String filePath = DetailFileHelper.writeLinesToFileUp(response.getNeedSumData(), sumReport, fileIndex);
        DetailFileData fileData = new DetailFileData();
        fileData.setFilePath(filePath);
        fileData.setRptTplNumber(response.getRptTplCode());
        fileData.setTotalNum(response.getTotalNum()); // 总行数
        fileData.setStartRow(response.getStartRow());
        // The end row comes from the service's reported total, not from the list size: start 5000
        // with a total of 1200 gives 6199. Unlike uploadAndGetFileData, no sheet order is set
        // here.
        fileData.setEndRow(response.getStartRow() + response.getTotalNum() - 1);
        return fileData;
    }

    /**
     * 读取所有可以执行汇总的文件合并到一起
     * 一.按填报单位排序码、兼职单位对填报任务排序，保证数据可以被顺序读取。<br/>
     * 二.按明细表编码分组，进行数据的分批读取和整理<br/>
     */
    public List<DetailFileData> splitSubFillTaskFillForSum(DynamicObject[] fillTaskDyns, DynamicObject sumReport) {

        // Fill tasks are sorted by unit sort code and then by insteadunit with nulls first, so
        // among tasks with the same sort code those without insteadunit come first. Each
        // template's rows are later read in this order.
        Comparator<DynamicObject> fillTaskSort =
				//填报单位的 排序码
				Comparator.comparing((DynamicObject fillTask1) -> fillTask1.getString("exeunit.sortcode")).thenComparing(
				//兼职单位
				(DynamicObject fillTask1) -> fillTask1.getString("insteadunit"), Comparator.nullsFirst(Comparator.naturalOrder()));


        List<DynamicObject> fillTaskList =
				//排序数据
				Arrays.stream(fillTaskDyns)
				.sorted(fillTaskSort).collect(Collectors.toList());

        Map<String, List<DynamicObject>> rptNumberMapDetailEntry = Maps.newHashMapWithExpectedSize(16);
        // 1.先保存到map中，k：明细表编码，V：这个明细表在不同填报任务中的填报文件
        for (DynamicObject fillTask : fillTaskList) {
            // 这个填报任务中的附件设置的信息
            DynamicObjectCollection detailFiles = fillTask.getDynamicObjectCollection("entryentity");
            // Only entries whose contenttype is "0" take part, sorted by endnum ascending so each
            // task's stored chunks are read in row order.
            List<DynamicObject> filterFileEntries = detailFiles.stream()
                    .filter(fileEntry -> HRStringUtils.equals("0", fileEntry.getString("contenttype")))
                    .sorted(Comparator.comparing(fileEntry -> fileEntry.getInt("endnum"), Comparator.naturalOrder()))
                    .collect(Collectors.toList());

            for (DynamicObject detailFile : filterFileEntries) {

                //跳过空数据
                String contentType = detailFile.getString("contenttype");
                if (HRStringUtils.equals(contentType, "1")) {
                    continue;
                }

                // 明细表编码，用作分组的key
                String rptTplNumber = detailFile.getString("rpttplnum");
                List<DynamicObject> fileEntries;
                // Entries are grouped by template number; each list keeps the fill-task sort order
                // and then the endnum order, which is the order in which its rows are merged.
                if (rptNumberMapDetailEntry.containsKey(rptTplNumber)) {
                    fileEntries = rptNumberMapDetailEntry.get(rptTplNumber);
                } else {
                    fileEntries = Lists.newArrayListWithExpectedSize(10);
                    rptNumberMapDetailEntry.put(rptTplNumber, fileEntries);
                }
                fileEntries.add(detailFile);
            }
        }
        // Falls back to 5000 rows per file when the parameter is unset.
        Integer fileMaxNum = systemParamService.getFilemaxnum();
        if (Objects.isNull(fileMaxNum)) {
            fileMaxNum = 5000;
        }

        // The expected file count for progress is the sum of each template's rounded-up chunk
        // count, at least 1: 12000 rows with a limit of 5000 give 3, and 3000 rows give 1.
        int fileCount = 0;
        for (List<DynamicObject> tplEntries : rptNumberMapDetailEntry.values()) {
            int tplLines = tplEntries.stream().mapToInt(e -> e.getInt("totalnum")).sum();
            fileCount += (tplLines + fileMaxNum - 1) / fileMaxNum;
        }
        if( fileCount==0){
			fileCount=1;
		}
        List<DetailFileData> results = Lists.newArrayListWithExpectedSize(10);
        AtomicInteger sheetIndex = new AtomicInteger(0);
        // 2.读取填报文件，对于同一个明细表，使用先进先出的方式合并
        for (Map.Entry<String, List<DynamicObject>> fileEntry : rptNumberMapDetailEntry.entrySet()) {
            List<DynamicObject> fileEntryValues = fileEntry.getValue();
            String rptTplNumber = fileEntry.getKey();
            List<DetailFileData> detailFileDataList = readDetailFileGroupRpt(sumReport, fileEntryValues, fileMaxNum, rptTplNumber, sheetIndex,fileCount);
            results.addAll(detailFileDataList);
        }
        return results;
    }

    /**
     * Streams the rows of one template across all its source files into chunks of exactly
     * fileMaxNum non-empty rows, with the last chunk holding the rest. Row numbers restart at 0
     * for each template and run on across source files: with a limit of 5000 and source files of
     * 3000 and 4000 rows, the chunks cover 0-4999 and 5000-6999.
     */
    private List<DetailFileData> readDetailFileGroupRpt(DynamicObject sumReport, List<DynamicObject> fileEntryValues, Integer fileMaxNum, String rptTplNumber, AtomicInteger sheetIndex,int fileCount) {
        List<DetailFileData> detailFileBeans = Lists.newArrayListWithExpectedSize(10);
        // 这里建立一个lines，将同一个报表的数据接在一起，当达到规定的存入文件条数时存储到文件中。
        List<String[]> fileContents = Lists.newArrayListWithExpectedSize(fileMaxNum);
        int readLine = 0;
        // 文件的起始行
        int startRow = 0;
        for (DynamicObject fileVal : fileEntryValues) {
            String fileUrl = fileVal.getString("url");
            InputStream fileInputStream = fileService.getInputStream(fileUrl);
            // Rows are decoded with the JVM's default charset.
            DetailFileCsvReader csvReader = new DetailFileCsvReader(fileInputStream, Charset.defaultCharset());

            try {
                // 2.1 读取csv文件
                while (csvReader.readRecord()) {
                    String[] lines = csvReader.getValues();

                    // 剔除空行
                    if (isEmptyRow(lines)) {
                        continue;
                    }
                    fileContents.add(lines);
                    readLine++;

                    if (readLine >= fileMaxNum) {
                        /**
                         * 1. 将这一批数据写为csv文件并上传
                         * 2. 将这个文件的url和其他信息放到detailFileBeans中，详见DetailFileData
                         */
                        // 将本报表本sheet页数据保存为 csv文件
                        int endRow = startRow + readLine - 1;
                        // The current shared index serves as both the file index and the sheet
                        // order, and it is advanced only after the chunk is written.
                        DetailFileData fileData = uploadAndGetFileData(fileContents, sumReport, sheetIndex.get(), rptTplNumber, readLine, startRow, endRow);

                        detailFileBeans.add(fileData);
                        readLine = 0;
                        fileContents = Lists.newArrayListWithExpectedSize(fileMaxNum);
                        startRow = endRow + 1;
                        sheetIndex.incrementAndGet();
                        // The progress percent is chunks written so far divided by the expected
                        // count, so the second chunk of an expected 2 reports 100.
                        feedbackProgress(sheetIndex.get()*100/fileCount, ResManager.loadKDString("填报任务文件获取中...","DetailRptSplitMergeTask_1","sihc-soebs-business"), null);
                    }
                }
            } catch (IOException exception) {
                // A read failure ends the whole task before anything is saved; chunks already
                // uploaded are not removed here.
                LOG.error("LargeDetailRptService.readDetailFileGroupRpt read line error", exception);
                throw new KDBizException(ResManager.loadKDString("获取明细数据失败。", "LargeDetailRptService_0", "sihc-soehrr-business", new Object[0]));
            } finally {
                try {
                    fileInputStream.close();
                } catch (IOException closeException) {
                    LOG.warn("LargeDetailRptService.readDetailFileGroupRpt close stream error", closeException);
                }
            }

        }

        /**
         * 剩余未达到最大行数的零碎数据写入最后一个文件<br/>
         */
        if (HRCollUtil.isNotEmpty(fileContents)) {
            int endRow = startRow + readLine - 1;
            DetailFileData fileData = uploadAndGetFileData(fileContents, sumReport, sheetIndex.get(), rptTplNumber, readLine, startRow, endRow);
            detailFileBeans.add(fileData);
            sheetIndex.incrementAndGet();
            feedbackProgress(sheetIndex.get()*100/fileCount, ResManager.loadKDString("填报任务文件获取中...","DetailRptSplitMergeTask_1","sihc-soebs-business"), null);
        }
        return detailFileBeans;
    }

    /**
     * A row is empty when it is null, has zero length, or every cell fails
     * HRStringUtils.isNotEmpty.
     */
    private boolean isEmptyRow(String[] row) {
        if (row == null || row.length == 0) {
            return true;
        }
        for (String cell : row) {
            if (HRStringUtils.isNotEmpty(cell)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 上传文件，获取文件信息
     *
     * @param sumReport 汇总收集报表信息
     */
    private DetailFileData uploadAndGetFileData(List<String[]> fileContent, DynamicObject sumReport, int sheetIndex, String rptTplNumber, int readLine, int startRow, int endRow) {
        // sheetIndex is passed to DetailFileHelper as the file index and also stored as
        // sheetOrder; totalNum is the number of non-empty rows in this chunk.
        String filePath = DetailFileHelper.writeLinesToFileUp(fileContent, sumReport, sheetIndex);

        DetailFileData fileData = new DetailFileData();
        fileData.setSheetOrder(sheetIndex);
        fileData.setFilePath(filePath);
        fileData.setRptTplNumber(rptTplNumber);
        fileData.setTotalNum(readLine);
        fileData.setStartRow(startRow);
        fileData.setEndRow(endRow);
        return fileData;
    }
}
