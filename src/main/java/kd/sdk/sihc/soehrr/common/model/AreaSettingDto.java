/*
 * One area of a report template (soehrr_rpttplarea): its type (areatype holds the
 * AreaSettingEnum value as text), its range (areapoint), and for fetch areas the linked source
 * range (srcareapoint). originAreaPoint keeps the template's range when a fill task's report has
 * resized the area (areaPoint then holds the report's fillarea).
 */
package kd.sdk.sihc.soehrr.common.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.enums.RptTypeEnum;

public class AreaSettingDto extends ReportCacheDto {

    private static final long serialVersionUID = 1L;

    private AreaSettingEnum areaSetting;
    private String areaPoint;
    private String originAreaPoint;
    private String otherAreaPoint;
    private String rptType;

    public AreaSettingDto() {
    }

    /** A new area of the given type over the selection, on the template's version being edited. */
    public AreaSettingDto(SpreadSelector selector, DynamicObject rptTpl, AreaSettingEnum areaSetting) {
        fillByRptTpl(rptTpl);
        this.rptType = rptTpl.getString("rpttype");
        this.areaSetting = areaSetting;
        this.areaPoint = selector.getAreaPoint();
        this.originAreaPoint = areaPoint;
    }

    @Override
    public String getEntityId() {
        return "soehrr_rpttplarea";
    }

    @Override
    public void dyConvert2Dto(DynamicObject dy) {
        super.dyConvert2Dto(dy);
        String areaType = dy.getString("areatype");
        this.areaSetting = areaType == null || areaType.isEmpty() ? null : AreaSettingEnum.getByValue(Integer.parseInt(areaType.trim()));
        this.areaPoint = dy.getString("areapoint");
        this.originAreaPoint = areaPoint;
        this.otherAreaPoint = dy.getString("srcareapoint");
        this.rptType = dy.getString("reportconfid.rpttype");
    }

    @Override
    public void dto2Dy(DynamicObject dy) {
        super.dto2Dy(dy);
        dy.set("areatype", areaSetting == null ? null : String.valueOf(areaSetting.getValue()));
        dy.set("areapoint", areaPoint);
        dy.set("srcareapoint", otherAreaPoint);
    }

    public AreaSettingEnum getAreaSetting() {
        return areaSetting;
    }

    /** The type (statistics or detail) of the area's template. */
    public RptTypeEnum getRptTplType() {
        return RptTypeEnum.getByType(rptType);
    }

    public String getAreaPoint() {
        return areaPoint;
    }

    public void setAreaPoint(String areaPoint) {
        this.areaPoint = areaPoint;
    }

    /** The template's own range of the area (as loaded or drawn); the current range when never set. */
    public String getOriginAreaPoint() {
        return originAreaPoint == null ? areaPoint : originAreaPoint;
    }

    public void setOriginAreaPoint(String originAreaPoint) {
        this.originAreaPoint = originAreaPoint;
    }

    public String getOtherAreaPoint() {
        return otherAreaPoint;
    }

    public void setOtherAreaPoint(String otherAreaPoint) {
        this.otherAreaPoint = otherAreaPoint;
    }

    public SpreadSelector convert2Selector() {
        return new SpreadSelector(areaPoint);
    }
}
