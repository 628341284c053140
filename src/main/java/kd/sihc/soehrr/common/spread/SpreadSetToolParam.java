/*
 * What the sample sheet's toolbar is built from: the template's collect type and report type and
 * the variables offered for insertion.
 */
package kd.sihc.soehrr.common.spread;

import kd.bos.dataentity.entity.DynamicObject;

public class SpreadSetToolParam {

    private String collectType;
    private String rptType;
    private DynamicObject[] reportVar = new DynamicObject[0];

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

    public DynamicObject[] getReportVar() {
        return reportVar;
    }

    public void setReportVar(DynamicObject[] reportVar) {
        this.reportVar = reportVar;
    }
}
