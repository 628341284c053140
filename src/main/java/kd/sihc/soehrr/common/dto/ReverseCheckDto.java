/*
 * Reverse-check (drill-down) setting of a template version (soehrr_reversecheck): whether
 * quick-filled cells may be drilled into, and the report classify the setting was made for.
 */
package kd.sihc.soehrr.common.dto;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.common.internal.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;

public class ReverseCheckDto extends ReportCacheDto {

    private static final long serialVersionUID = 1L;

    private boolean enable;

    private long rptTplClassifyId;

    public ReverseCheckDto() {
        super();
    }

    /** A new setting (ADD, id 0) from the record the setting dialog returns. */
    public ReverseCheckDto(DynamicObject data) {
        dyConvert2Dto(data);
        setId(0L);
        setOperate(OperateEnum.ADD);
    }

    @Override
    public String getEntityId() {
        return "soehrr_reversecheck";
    }

    @Override
    public void dyConvert2Dto(DynamicObject dy) {
        super.dyConvert2Dto(dy);
        enable = dy.getBoolean("enable");
        rptTplClassifyId = dy.getDynamicObject("reportclassify") == null ? 0L : dy.getDynamicObject("reportclassify").getLong("id");
    }

    @Override
    public void dto2Dy(DynamicObject dy) {
        super.dto2Dy(dy);
        dy.set("enable", enable);
        if (rptTplClassifyId != 0L) {
            DynamicObject classify = new DynamicObject("soehrr_reportclassify");
            classify.set("id", rptTplClassifyId);
            dy.set("reportclassify", classify);
        } else {
            dy.set("reportclassify", null);
        }
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setRptTplClassifyId(long rptTplClassifyId) {
        this.rptTplClassifyId = rptTplClassifyId;
    }
}
