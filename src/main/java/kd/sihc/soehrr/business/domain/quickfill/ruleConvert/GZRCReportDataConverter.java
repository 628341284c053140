/*
 * Marks rows in place. When a row has both labor relation references and both dates, a type id of
 * 1010 together with a status id of 1030 copies woorkstartdate into retiredate. retire is set to
 * "1" only when that date falls strictly before enddate. Rows that fail any check are left
 * unchanged.
 */
package kd.sihc.soehrr.business.domain.quickfill.ruleConvert;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.sihc.soehrr.business.extpoint.IReportDataConverter;

public class GZRCReportDataConverter implements IReportDataConverter {
    private static final Log LOG = LogFactory.getLog(GZRCReportDataConverter.class);
    private static final String STR_WOORKSTARTDATE = "woorkstartdate";
    private static final String STR_ENDDATE = "enddate";

    @Override
    public void convert(List<DynamicObject> datas) {
        LOG.info("resourcestorage gztyruletranslate {} ,start at {}", datas.size(), System.currentTimeMillis());
        for (DynamicObject data : datas) {
            isRetire(data);
        }
        LOG.info("resourcestorage gztyruletranslate  end at {}", System.currentTimeMillis());
    }

    private void isRetire(DynamicObject data) {
        DynamicObject laborrelType = data.getDynamicObject("laborreltype");
        DynamicObject laborrelStatus = data.getDynamicObject("laborrelstatus");
        // All four values must be present, because the dates are dereferenced below with before(),
        // which would fail on null.
        if (!HRObjectUtils.isEmpty(laborrelType) && !HRObjectUtils.isEmpty(laborrelStatus) &&
                !HRObjectUtils.isEmpty(data.getDate(STR_WOORKSTARTDATE)) && !HRObjectUtils.isEmpty(data.getDate(STR_ENDDATE))) {
            // 劳动关系类型为1010且劳动关系状态为1030
            if (1010L == laborrelType.getLong("id") && 1030L == laborrelStatus.getLong("id")) {
                // 任职记录中的生效日期就是认为的离职时间
                data.set("retiredate", data.getDate(STR_WOORKSTARTDATE));
                // 周期结束时间大于生效日期，则为已离职
                if (data.getDate(STR_WOORKSTARTDATE).before(data.getDate(STR_ENDDATE))) {
                    // Equal dates set retiredate but leave retire untouched.
                    data.set("retire", "1");
                }
            }
        }
    }
}
