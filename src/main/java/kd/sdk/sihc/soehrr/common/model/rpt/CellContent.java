/*
 * One value read from an uploaded workbook: the sheet (template number), the column and the value
 * to write into that column of the matching detail row.
 */
package kd.sdk.sihc.soehrr.common.model.rpt;

import java.io.Serializable;

public class CellContent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String sheetNumber;
    private final Integer col;
    private final Object value;

    public CellContent(String sheetNumber, Integer col, Object value) {
        this.sheetNumber = sheetNumber;
        this.col = col;
        this.value = value;
    }

    public String getSheetNumber() {
        return sheetNumber;
    }

    public Integer getCol() {
        return col;
    }

    public Object getValue() {
        return value;
    }
}
