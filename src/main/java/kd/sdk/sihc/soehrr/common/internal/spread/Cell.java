/*
 * One spreadsheet cell at a 0-based row and column, with its value, formula and style. Cells read
 * from a sheet's dataTable are held by DataTableManager, so changing one changes the cached sheet.
 * Two cells are equal when they sit at the same row and column.
 */
package kd.sdk.sihc.soehrr.common.internal.spread;

import java.io.Serializable;
import java.util.Objects;

import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;

public class Cell implements Serializable {

    private static final long serialVersionUID = 1L;

    private int row;
    private int col;
    private Object value;
    private String formula;
    private CellStyle cellStyle;

    public Cell() {
    }

    public Cell(int row, int col) {
        this.row = row;
        this.col = col;
    }

    /** Takes the position from "row:col" (further ":"-parts are ignored). */
    public Cell setRowAndCol(String rowAndCol) {
        String[] parts = rowAndCol.split(":");
        return setRowAndCol(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
    }

    public Cell setRowAndCol(int row, int col) {
        this.row = row;
        this.col = col;
        return this;
    }

    public String getRowAndCol() {
        return row + ":" + col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** The value as text, "" when the cell has none. */
    public String valueToString() {
        return value == null ? "" : String.valueOf(value);
    }

    public String getFormula() {
        return formula;
    }

    /** An empty formula clears the cell's formula. */
    public void setFormula(String formula) {
        this.formula = formula == null || formula.isEmpty() ? null : formula;
    }

    public CellStyle getCellStyle() {
        return cellStyle;
    }

    public void setCellStyle(CellStyle cellStyle) {
        this.cellStyle = cellStyle;
    }

    /** The one-cell area of this cell. */
    public SpreadSelector toSelector() {
        return new SpreadSelector(row, col, row, col);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Cell)) {
            return false;
        }
        Cell cell = (Cell) other;
        return row == cell.row && col == cell.col;
    }

    @Override
    public int hashCode() {
        return Objects.hash(row, col);
    }

    @Override
    public String toString() {
        return getRowAndCol();
    }
}
