/*
 * The fill area a report of a fill task currently has for one template ("r:c:rc:cc").
 */
package kd.sihc.soehrr.common.entity;

public class TaskRptFillArea {

    private final long fillTaskId;

    private final long rptTplId;

    private final String fillArea;

    public TaskRptFillArea(long fillTaskId, long rptTplId, String fillArea) {
        this.fillTaskId = fillTaskId;
        this.rptTplId = rptTplId;
        this.fillArea = fillArea;
    }

    public long getFillTaskId() {
        return fillTaskId;
    }

    public long getRptTplId() {
        return rptTplId;
    }

    public String getFillArea() {
        return fillArea;
    }
}
