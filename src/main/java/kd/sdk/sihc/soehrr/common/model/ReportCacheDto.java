/*
 * Base of every configuration or fill-task record kept in a sheet's CacheObjInvoker. A DTO knows the
 * entity it is stored in (getEntityId), its own id, the template (reportconfid) and template version
 * entry (repentryid) it belongs to, and its cache state (OperateEnum). Subclasses need a public
 * no-arg constructor (QueryInitCache creates them by reflection) and override dyConvert2Dto and
 * dto2Dy, calling super, to read and write their own fields: dyConvert2Dto fills the DTO from a
 * stored row and marks it QUERY; dto2Dy writes it onto a row of its entity when CacheObjInvoker
 * persists an ADD record. A new DTO starts as ADD.
 */
package kd.sdk.sihc.soehrr.common.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.common.internal.enums.OperateEnum;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;

import org.apache.commons.lang3.SerializationUtils;

public abstract class ReportCacheDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private long reportId;
    private long repEntryId;
    private String rptTplNumber;
    private OperateEnum operate = OperateEnum.ADD;

    /** The entity (e.g. soehrr_rpttplarea) whose rows this DTO stands for. */
    public abstract String getEntityId();

    /** Fills the DTO from a stored row: id, reportconfid (id and number), repentryid; state QUERY. */
    public void dyConvert2Dto(DynamicObject dy) {
        this.id = dy.getLong("id");
        DynamicObject rptTpl = dy.getDynamicObject("reportconfid");
        if (rptTpl != null) {
            this.reportId = rptTpl.getLong("id");
            this.rptTplNumber = rptTpl.getString("number");
        }
        this.repEntryId = dy.getLong("repentryid");
        this.operate = OperateEnum.QUERY;
    }

    /** Writes the DTO onto a row of its entity: id, and reportconfid/repentryid when it has them. */
    public void dto2Dy(DynamicObject dy) {
        dy.set("id", id);
        if (reportId != 0L) {
            DynamicObject rptTplRef = new DynamicObject("soehrr_rpttpl");
            rptTplRef.set("id", reportId);
            rptTplRef.set("number", rptTplNumber);
            dy.set("reportconfid", rptTplRef);
        }
        if (repEntryId != 0L) {
            dy.set("repentryid", repEntryId);
        }
    }

    /**
     * Binds a new DTO to a template: its id and number, and the id of its version entry being
     * edited (isnowedit), 0 when the template has none yet.
     */
    protected void fillByRptTpl(DynamicObject rptTpl) {
        this.reportId = rptTpl.getLong("id");
        this.rptTplNumber = rptTpl.getString("number");
        this.repEntryId = RptTplService.getInstance().getCurrentEntryId(rptTpl);
    }

    /** A deep copy of this DTO marked as a new record (ADD, id 0). */
    public ReportCacheDto queryConvertAdd() {
        ReportCacheDto copy = SerializationUtils.clone(this);
        copy.setId(0L);
        copy.setOperate(OperateEnum.ADD);
        return copy;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getReportId() {
        return reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public long getRepEntryId() {
        return repEntryId;
    }

    public void setRepEntryId(long repEntryId) {
        this.repEntryId = repEntryId;
    }

    public String getRptTplNumber() {
        return rptTplNumber;
    }

    public void setRptTplNumber(String rptTplNumber) {
        this.rptTplNumber = rptTplNumber;
    }

    public OperateEnum getOperate() {
        return operate;
    }

    public void setOperate(OperateEnum operate) {
        this.operate = operate;
    }
}
