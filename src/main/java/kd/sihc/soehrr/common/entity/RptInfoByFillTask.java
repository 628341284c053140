/*
 * What the quick-fill, summary and reverse-check jobs need to know about one template of a fill
 * task: the task, the template (id, number, version entry, collect and report type), the template
 * entry's workbook JSON (gzip), the report's current fill area and the template's fill/total area
 * ("r:c:rc:cc"), and the total-summary, calculation and lock areas. direct tells where the total
 * row of a total-summary area sits: 0 below the list, 1 above it, -1 when there is none.
 */
package kd.sihc.soehrr.common.entity;

import java.util.List;

import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;

public class RptInfoByFillTask {

    private long fillTaskId;

    private String rptTplNumber;

    private long rptTplId;

    private Long rptEntryId;

    private String collectType;

    private String rptType;

    private String spreadJson;

    private String fillArea;

    private String rptTplFillArea;

    private int direct = -1;

    private AreaSettingDto totalSummaryArea;

    private List<AreaSettingDto> calAreas;

    private List<AreaSettingDto> lockAreas;

    public RptInfoByFillTask() {
    }

    public RptInfoByFillTask(long fillTaskId, String fillArea, String rptTplFillArea) {
        this.fillTaskId = fillTaskId;
        this.fillArea = fillArea;
        this.rptTplFillArea = rptTplFillArea;
    }

    public long getFillTaskId() {
        return fillTaskId;
    }

    public void setFillTaskId(long fillTaskId) {
        this.fillTaskId = fillTaskId;
    }

    public String getRptTplNumber() {
        return rptTplNumber;
    }

    public void setRptTplNumber(String rptTplNumber) {
        this.rptTplNumber = rptTplNumber;
    }

    public long getRptTplId() {
        return rptTplId;
    }

    public void setRptTplId(long rptTplId) {
        this.rptTplId = rptTplId;
    }

    public Long getRptEntryId() {
        return rptEntryId;
    }

    public void setRptEntryId(Long rptEntryId) {
        this.rptEntryId = rptEntryId;
    }

    public String getCollectType() {
        return collectType;
    }

    public void setCollectType(String collectType) {
        this.collectType = collectType;
    }

    public String getRptType() {
        return rptType;
    }

    public void setRptType(String rptType) {
        this.rptType = rptType;
    }

    public String getSpreadJson() {
        return spreadJson;
    }

    public void setSpreadJson(String spreadJson) {
        this.spreadJson = spreadJson;
    }

    public String getFillArea() {
        return fillArea;
    }

    public void setFillArea(String fillArea) {
        this.fillArea = fillArea;
    }

    public String getRptTplFillArea() {
        return rptTplFillArea;
    }

    public void setRptTplFillArea(String rptTplFillArea) {
        this.rptTplFillArea = rptTplFillArea;
    }

    public int getDirect() {
        return direct;
    }

    public void setDirect(int direct) {
        this.direct = direct;
    }

    public AreaSettingDto getTotalSummaryArea() {
        return totalSummaryArea;
    }

    public void setTotalSummaryArea(AreaSettingDto totalSummaryArea) {
        this.totalSummaryArea = totalSummaryArea;
    }

    public List<AreaSettingDto> getCalAreas() {
        return calAreas;
    }

    public void setCalAreas(List<AreaSettingDto> calAreas) {
        this.calAreas = calAreas;
    }

    public List<AreaSettingDto> getLockAreas() {
        return lockAreas;
    }

    public void setLockAreas(List<AreaSettingDto> lockAreas) {
        this.lockAreas = lockAreas;
    }
}
