/*
 * Runs quick fill for one fill task as a scheduled job and reports its progress and outcome
 * through the task feedback calls. It reads the task's templates, their rapid-access query
 * settings and the per-template report data. For each configured template it queries the source
 * data and writes it into the task. Normal tasks write into one shared decompressed spread JSON,
 * while large-detail tasks write into detail tables. Only when every template succeeds does it
 * mark the fill task as filled, store the rewritten spread content and save it.
 */
package kd.sihc.soehrr.business.task.fastfill;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.sihc.soehrr.business.internal.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.RapidAccessDto;
import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;
import kd.sihc.soehrr.business.application.fastautofill.FastAutoFillService;
import kd.sihc.soehrr.business.application.fastautofill.FastAutoFillWriteService;
import kd.sihc.soehrr.business.application.fastautofill.ReportQueryParserService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.largedetail.LargeDetailRptService;
import kd.sihc.soehrr.business.domain.quickfill.RapidAccessService;
import kd.sihc.soehrr.business.domain.report.ReportService;
import kd.sihc.soehrr.common.entity.RptInfoByFillTask;
import kd.sihc.soehrr.common.entity.fastaotufill.RowConditionDto;

/**
 * Scheduled-job entry point that expects the entityid, filltask, areasNotQuickFill and user
 * parameters.
 */
public class FillTaskQuickFillTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(FillTaskQuickFillTask.class);

    /**
     * One write-service instance serves every template in a run.
     */
    private FastAutoFillWriteService fastAutoFillWriteService = FastAutoFillWriteService.ins();

    private LargeDetailRptService largeDetailRptService = new LargeDetailRptService();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(16);
        // Reports 0% before any lookup, so the job shows as started even if a later lookup fails.
        this.feedbackProgress(0, ResManager.loadKDString("开始执行", "FillTaskQuickFillTask_0",
            "sihc-soebs-business", new Object[0]), null);
        // entityid only decides between normal and large-detail handling; filltask keys every
        // lookup below.
        String entityId = (String)params.get("entityid");
        long fillTaskId = (Long)params.get("filltask");

        // 解压areasNotQuickFill
        Map<String, List<SpreadSelector>> areasNotQuickFillForAllReport =
            (Map<String, List<SpreadSelector>>)GzipTools.deSerializedBytes(
                (String)params.get("areasNotQuickFill"));

        // 获取并设置当前用户
        RequestContext.get().setUserName((String)params.get("user"));
        List<RapidAccessDto> rapidAccessDtos = (List<RapidAccessDto>) RapidAccessService.ins().getRptTplCacheByFillTask(fillTaskId);
        // If two rapid-access entries share a template number, the first one wins because the
        // merge function keeps k1.
        Map<String, RapidAccessDto> rapidAccessMap = rapidAccessDtos.stream()
            .collect(Collectors.toMap(ReportCacheDto::getRptTplNumber, ra -> ra, (k1, k2) -> k1));
        DynamicObject fillTask = FillTaskService.ins().getFillTask(fillTaskId,
            "fastfillstatus,trepcontent_tag,ismodifyafterfill");
        if (HRObjectUtils.isEmpty(fillTask)) {
            return;
        }
        // Loop order and the progress denominator both come from this list, including templates
        // that have no rapid-access setting.
        List<String> rptTplNumbers = ReportService.ins().getRptTplNumByFillTaskId(fillTaskId);
        int count = 1;
        Map<Long, List<RptInfoByFillTask>> queryRptCurJsonByFill =
            FillTaskService.ins().queryRptCurJsonByTask(Collections.singletonList(fillTaskId));
        List<RptInfoByFillTask> rptInfoByFillTasks = queryRptCurJsonByFill.get(fillTaskId);
        // Duplicate template numbers keep the last report entry, which is the opposite of
        // rapidAccessMap.
        Map<String, RptInfoByFillTask> rptNumberMapFillTask = rptInfoByFillTasks.stream()
            .collect(Collectors.toMap(RptInfoByFillTask::getRptTplNumber, info -> info, (k1, v2) -> v2));
        // 获取内容字段
        String tRepContent = fillTask.getString("trepcontent_tag");
        // Decompressed once and shared by every normal template, so all of their writes accumulate
        // in this single object.
        JSONObject spreadJsonObject = SpreadJsonHelper.getSpreadJsonByUncompress(tRepContent);
        // 是否为大明细填报任务
        boolean isLargeDetail = false;
        if ("soehrr_detailfilltask".equals(entityId)) {
            isLargeDetail = true;
            // Existing detail data is cleared before the loop and outside the try, so this
            // deletion has already happened even if a later template fails.
            largeDetailRptService.deleteBeforeRapidAccess(fillTaskId, "soehrr_detailfilltask");
        }
        try {
            for (String rptTplNumber : rptTplNumbers) {
                RapidAccessDto rapidAccessDto = rapidAccessMap.get(rptTplNumber);
                RptInfoByFillTask rptInfoByFillTask = rptNumberMapFillTask.get(rptTplNumber);
                // 为空时说明没有配置这一张报表模板的快速填数
                if (rapidAccessDto != null) {
                    // The query runs before the branch, so a normal report whose rptInfoByFillTask
                    // is null is still queried before it is skipped.
                    List<List<String>> fastFillQueryData =
                        FastAutoFillService.ins().fastFillQueryData(rptInfoByFillTask, fillTaskId, rapidAccessDto);
                    // 普通报表
                    if (!isLargeDetail) {
                        if (null == rptInfoByFillTask) {
                            LOG.warn("FillTaskQuickFillTask.execute minTable rptInfoByFillTask is null");
                            continue;
                        }
                        // Only whether any row condition exists matters here; it becomes the
                        // boolean last argument of the write call.
                        List<RowConditionDto> rowConditions = ReportQueryParserService.ins().parseRowConditions(
                            rapidAccessDto, null);
                        fastAutoFillWriteService.fillDataNumToMixTable(rptInfoByFillTask, fastFillQueryData,
                            spreadJsonObject, areasNotQuickFillForAllReport.get(rptTplNumber),
                            !CollectionUtils.isEmpty(rowConditions));
                    } else {
                        // 大明细表
                        fastAutoFillWriteService.fillDataToBigDetailTable(rptTplNumber, fastFillQueryData,
                            rptInfoByFillTask, rapidAccessDto);
                    }
                }
                // Integer percentage after each template; with 4 templates this reports 25, 50, 75
                // and 100.
                this.feedbackProgress(count * 100 / rptTplNumbers.size(),
                    ResManager.loadKDString("快速填数执行中...", "FillTaskQuickFillTask_1",
                        "sihc-soebs-business", new Object[0]), null);
                ++count;
            }
        } catch (Exception ex) {
            // Any failure ends the run with success=false and never saves the fill task, so its
            // status and stored content stay as they were.
            LOG.error("FillTaskQuickFillTask has error", ex);
            result.put("success", "false");
            feedbackCustomdata(result);
            return;
        }
        // A missing fill task ends the run without any custom feedback.
        if (HRObjectUtils.isEmpty(fillTask)) {
            return;
        }
        result.put("success", "true");
        // The status and the cleared modify flag are set only after every template has passed
        // without an exception.
        fillTask.set("fastfillstatus", "D");
        fillTask.set("ismodifyafterfill", false);
        // Only normal tasks wrote into spreadJsonObject, so only they recompress and store it
        // back; large-detail content is left untouched.
        if (!isLargeDetail) {
            fillTask.set("trepcontent_tag", GzipTools.compressJson(
                spreadJsonObject.toJSONString()));
        }
        result.put("filltask", fillTask);
        // Saved before the feedback, so the fill task returned in the result matches what was
        // persisted.
        FillTaskService.ins().saveOne(fillTask);
        feedbackCustomdata(result);
    }
}
