/*
 * Holds a query date, an admin org id and a report plan id, and turns them into a JSON string and
 * back through SerializationUtils.
 */
package kd.sihc.soehrr.business.domain.quickfill.mtdetail;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class ReportQueryFilterInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Date queryDate;
    private Long adminOrgId;
    private Long reportPlanId;

    public Date getQueryDate() {
        return queryDate;
    }

    public void setQueryDate(Date queryDate) {
        this.queryDate = queryDate;
    }

    public Long getAdminOrgId() {
        return adminOrgId;
    }

    public void setAdminOrgId(Long adminOrgId) {
        this.adminOrgId = adminOrgId;
    }

    public Long getReportPlanId() {
        return reportPlanId;
    }

    public void setReportPlanId(Long reportPlanId) {
        this.reportPlanId = reportPlanId;
    }

    public static String convertToStr(ReportQueryFilterInfo reportQueryFilterInfo) {
        return SerializationUtils.toJsonString(reportQueryFilterInfo);
    }

    public static ReportQueryFilterInfo convertToObj(String str) {
        // When HRStringUtils.isEmpty reports the input empty, a new instance with all three fields
        // null is returned instead of parsing, so callers always get an object.
        if (HRStringUtils.isEmpty(str)) {return new ReportQueryFilterInfo();}
        return SerializationUtils.fromJsonString(str, ReportQueryFilterInfo.class);
    }

}
