/*
 * Stamps shared header values onto a batch of data records: a source type, the supervisory unit
 * mapped from the fill task's executing unit, a statistics date and a report status. assignFields
 * checks the first record's type for all four fields and loads the fill task once. It then
 * resolves the status and the unit once and writes them to every record.
 */
package kd.sihc.soehrr.business.domain.quickfill;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sihc.soehrr.common.soess.SoessUtil;

/**
 * 数据字段赋值服务
 * 支持接口填报和导入填报
 *
 */
public class GZXCDataFieldAssignService {

    private static final Log LOG = LogFactory.getLog(GZXCDataFieldAssignService.class);

    public void assignFields(DynamicObject[] dataEntities, Long fillTaskId, boolean isImport, Long reportClassifyId) {
        // Only the first record's type is checked, so the batch is expected to share one entity
        // type. If any of the four fields is missing, the whole batch is skipped.
        if (dataEntities == null || dataEntities.length == 0 || !isNeedAssignField(dataEntities[0])) {
            return;
        }
        HRBaseServiceHelper fillTaskHelper = new HRBaseServiceHelper("soehrr_filltask");
        DynamicObject filltask = fillTaskHelper.queryOriginalOne(new QFilter[]{new QFilter("id", "=", fillTaskId)});
        // Imports always get "A"; otherwise the fill task's start time decides.
        String reportStatus = isImport? "A" : resolveReportStatus(filltask);
        // 查统计单位
        Long supervisoryUnit = filltask == null ? null : querySupervisoryUnit(filltask.getLong("exeunit.id"));
        Date statisticsPeriod = null;
        for (DynamicObject entity : dataEntities) {
            entity.set("sourcetype", "0");
            // supervisoryUnit is null when there is no fill task or no mapping row; records then
            // keep their own supervisoryunit.
            if (supervisoryUnit != null) {
                entity.set("supervisoryunit", supervisoryUnit);
            }
            // The date is resolved from the first record that yields one and is then reused for
            // all later records. Records before that one keep their own belongdate.
            if (HRObjectUtils.isEmpty(statisticsPeriod)) {
                statisticsPeriod = resolveStatisticsPeriod(entity);
            }

            if (statisticsPeriod != null) {
                entity.set("belongdate", statisticsPeriod);
            }

            entity.set("reportstatus", reportStatus);
        }
    }

    /**
     * 校验实体是否需要赋值
     * @param record 任意实体动态对象
     * @return true 需要赋值，false 不需要
     */
    private boolean isNeedAssignField(DynamicObject record) {
        List<String> fieldList = Arrays.asList("sourcetype", "supervisoryunit", "belongdate", "reportstatus");
        boolean result = true;
        DataEntityPropertyCollection collection = record.getDataEntityType().getProperties();
        for (String field : fieldList) {
            if (!collection.containsKey(field)) {
                result = false;
                break;
            }
        }
        LOG.info("GZXCDataFieldAssignService Fields Check:{}", result);
        return result;
    }

    /**
     * 解析上报状态
     * @param fillTask 填报任务对象
     * @return 上报状态：开始时间晚于当前时间为E，否则为A
     */
    private String resolveReportStatus(DynamicObject fillTask) {
        // A missing task or a missing start time falls back to "A"; only a start strictly after
        // the current time gives "E".
        String reportStatus = "A";
        if (fillTask != null) {
            Date fillStartDate = fillTask.getDate("starttime");
            if (fillStartDate != null && fillStartDate.after(new Date())) {
                reportStatus = "E";
            }
        }
        return reportStatus;
    }

    /**
     * 解析统计时间
     * @param entity 实体动态对象
     * @return 统计时间
     */
    private Date resolveStatisticsPeriod(DynamicObject entity) {
        String belongDatetime = entity.getString("belongdatetime");
        // A non-blank belongdatetime string takes precedence over the stored belongdate.
        if (belongDatetime != null && !belongDatetime.trim().isEmpty()) {
            return SoessUtil.parseBelongDatetimeToDate(belongDatetime);
        }
        return entity.getDate("belongdate");
    }

    /**
     * 根据填报单位查询管理单位
     * @param fillUnitId 填报单位
     * @return 管理单位id
     */
    private Long querySupervisoryUnit(Long fillUnitId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_unitmapadminorg");
        // Finds the mapping row whose adminorg equals the fill unit id; with no row the result is
        // null.
        DynamicObject relation = helper.queryOriginalOne("id,supervisoryunit,adminorg", new QFilter[]{new QFilter("adminorg", "=", fillUnitId)});
        return HRObjectUtils.isEmpty(relation) ? null : Long.valueOf(relation.getLong("supervisoryunit"));
    }

}
