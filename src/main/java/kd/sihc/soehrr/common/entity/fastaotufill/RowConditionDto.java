/*
 * Row condition of a quick-fill setting: the sheet row and the optional filter its source rows
 * must meet. getRowKey() is the group value the calculation writes into "finalgroup" for rows that
 * meet the condition; it is unique per sheet and row.
 */
package kd.sihc.soehrr.common.entity.fastaotufill;

import kd.bos.orm.query.QFilter;

public class RowConditionDto {

    private String sheetNumber;

    private int row;

    private QFilter qFilter;

    public String getRowKey() {
        return "row_" + sheetNumber + "_" + row;
    }

    public String getSheetNumber() {
        return sheetNumber;
    }

    public void setSheetNumber(String sheetNumber) {
        this.sheetNumber = sheetNumber;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public QFilter getqFilter() {
        return qFilter;
    }

    public void setqFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }
}
