/*
 * One value read from an uploaded workbook: the column and the value to write into that column of
 * the matching detail row. The sheet (template number) the caller passes is not kept: the cells
 * are filed under their sheet's SheetContent.
 */
package kd.sdk.sihc.soehrr.common.model.rpt;

import java.io.Serializable;

public class CellContent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Integer col;
    private final Object value;

    public CellContent(String sheetNumber, Integer col, Object value) {
        this.col = col;
        this.value = value;
    }

    public Integer getCol() {
        return col;
    }

    public Object getValue() {
        return value;
    }
}
