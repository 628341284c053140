/*
 * A value an area plugin computes for a fill task: the sheet (template number), the 0-based row
 * and column, and the value.
 */
package kd.sdk.sihc.soehrr.common.model.rpt;

import java.io.Serializable;

public class FTReportCellValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String reportNumber;
    private final int rowNum;
    private final int colNum;
    private final Object value;

    public FTReportCellValue(String reportNumber, int rowNum, int colNum, Object value) {
        this.reportNumber = reportNumber;
        this.rowNum = rowNum;
        this.colNum = colNum;
        this.value = value;
    }

    public String getReportNumber() {
        return reportNumber;
    }

    public int getRowNum() {
        return rowNum;
    }

    public int getColNum() {
        return colNum;
    }

    public Object getValue() {
        return value;
    }
}
