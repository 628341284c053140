/*
 * A rectangular range of a sheet, 0-based, written as the area point "row:col:rowCount:colCount"
 * (the form stored in soehrr_rpttplarea.areapoint and soehrr_report.fillarea). A selection of
 * several ranges at once is written as area points joined by ","; the first is this selector's
 * own range and getSelections lists them all. Two selectors are equal when they cover the same
 * range.
 */
package kd.sdk.sihc.soehrr.common.internal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.sdk.sihc.soehrr.common.internal.spread.Cell;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;

public class SpreadSelector implements Serializable {

    private static final long serialVersionUID = 1L;

    private int startRow;
    private int startCol;
    private int endRow;
    private int endCol;
    /** Further ranges selected together with this one. */
    private final List<SpreadSelector> others = new ArrayList<>(0);

    public SpreadSelector(String areaPoint) {
        String[] ranges = areaPoint.split(",");
        String[] parts = ranges[0].trim().split(":");
        this.startRow = Integer.parseInt(parts[0].trim());
        this.startCol = Integer.parseInt(parts[1].trim());
        this.endRow = startRow + Integer.parseInt(parts[2].trim()) - 1;
        this.endCol = startCol + Integer.parseInt(parts[3].trim()) - 1;
        for (int i = 1; i < ranges.length; i++) {
            others.add(new SpreadSelector(ranges[i]));
        }
    }

    public SpreadSelector(int startRow, int startCol, int endRow, int endCol) {
        this.startRow = startRow;
        this.startCol = startCol;
        this.endRow = endRow;
        this.endCol = endCol;
    }

    public int getStartRow() {
        return startRow;
    }

    public int getStartCol() {
        return startCol;
    }

    public int getEndRow() {
        return endRow;
    }

    public int getEndCol() {
        return endCol;
    }

    public int getSpanRow() {
        return endRow - startRow + 1;
    }

    public int getSpanCol() {
        return endCol - startCol + 1;
    }

    /** Resizes the range to the given number of rows, keeping its start row. */
    public void setSpanRow(int spanRow) {
        this.endRow = startRow + spanRow - 1;
    }

    /** Moves the last row, keeping the start row. */
    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }

    /** "row:col:rowCount:colCount" of this range. */
    public String getAreaPoint() {
        return startRow + ":" + startCol + ":" + getSpanRow() + ":" + getSpanCol();
    }

    /** The area point text of this range, readable again by the String constructor. */
    public String getAreaPointStr() {
        return getAreaPoint();
    }

    /** Whether this range lies wholly inside outer. */
    public boolean checkIsInArea(SpreadSelector outer) {
        return startRow >= outer.startRow && endRow <= outer.endRow
                && startCol >= outer.startCol && endCol <= outer.endCol;
    }

    /** Whether this range and other share at least one cell. */
    public boolean checkIsIntersectArea(SpreadSelector other) {
        return startRow <= other.endRow && other.startRow <= endRow
                && startCol <= other.endCol && other.startCol <= endCol;
    }

    /** Whether other has as many rows and columns as this range. */
    public boolean checkIsParallelArea(SpreadSelector other) {
        return getSpanRow() == other.getSpanRow() && getSpanCol() == other.getSpanCol();
    }

    /** Called on a container: whether the selection lies on the container's first or last row. */
    public boolean isRowAdjacent(SpreadSelector selection) {
        return selection.startRow == startRow || selection.endRow == endRow;
    }

    /** Every range selected together, this one first. */
    public List<SpreadSelector> getSelections() {
        List<SpreadSelector> selections = new ArrayList<>(others.size() + 1);
        selections.add(this);
        selections.addAll(others);
        return selections;
    }

    /** The first row of each selected range. */
    public Integer[] getSelectionsRows() {
        return getSelections().stream().map(SpreadSelector::getStartRow).toArray(Integer[]::new);
    }

    /** The first column of each selected range. */
    public Integer[] getSelectionsCols() {
        return getSelections().stream().map(SpreadSelector::getStartCol).toArray(Integer[]::new);
    }

    public SpreadSelector getLeftTopPoint() {
        return new SpreadSelector(startRow, startCol, startRow, startCol);
    }

    /** The areas among the given ones whose range contains this range. */
    public List<AreaSettingDto> getListInArea(List<AreaSettingDto> areas) {
        List<AreaSettingDto> result = new ArrayList<>(areas.size());
        for (AreaSettingDto area : areas) {
            if (checkIsInArea(area.convert2Selector())) {
                result.add(area);
            }
        }
        return result;
    }

    /** The cells of this range, row by row. */
    public List<Cell> toCellList() {
        List<Cell> cells = new ArrayList<>(getSpanRow() * getSpanCol());
        for (int row = startRow; row <= endRow; row++) {
            for (int col = startCol; col <= endCol; col++) {
                cells.add(new Cell(row, col));
            }
        }
        return cells;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SpreadSelector)) {
            return false;
        }
        SpreadSelector selector = (SpreadSelector) other;
        return startRow == selector.startRow && startCol == selector.startCol
                && endRow == selector.endRow && endCol == selector.endCol;
    }

    @Override
    public int hashCode() {
        return Objects.hash(startRow, startCol, endRow, endCol);
    }
}
