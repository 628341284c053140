/*
 * Column condition of a quick-fill setting: the sheet column, the optional filter its source rows
 * must meet, the calculation ("0" counts rows, "1" sums/reads the field) and the source field.
 * getColKey() names the column of the calculation result; it is unique per sheet and column.
 */
package kd.sihc.soehrr.common.entity.fastaotufill;

import kd.bos.orm.query.QFilter;

public class ColConditionDto {

    private String sheetNumber;

    private int col;

    private QFilter qFilter;

    private String calType;

    private String colValue;

    public String getColKey() {
        return "col_" + sheetNumber + "_" + col;
    }

    public String getSheetNumber() {
        return sheetNumber;
    }

    public void setSheetNumber(String sheetNumber) {
        this.sheetNumber = sheetNumber;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public QFilter getqFilter() {
        return qFilter;
    }

    public void setqFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public String getCalType() {
        return calType;
    }

    public void setCalType(String calType) {
        this.calType = calType;
    }

    public String getColValue() {
        return colValue;
    }

    public void setColValue(String colValue) {
        this.colValue = colValue;
    }
}
