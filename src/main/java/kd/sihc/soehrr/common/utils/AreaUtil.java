/*
 * Spreadsheet area helpers. splitCell expands an area "row:col:rowCount:colCount" into its cells
 * row by row, left to right, so the cells of two areas of the same shape pair up by index.
 */
package kd.sihc.soehrr.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.sihc.soehrr.common.internal.spread.Cell;

public final class AreaUtil {

    private AreaUtil() {
    }

    /** The cells of the area in row-major order; empty for a blank area. */
    public static List<Cell> splitCell(String areaPoint) {
        List<Cell> cells = new ArrayList<>();
        if (areaPoint == null || areaPoint.trim().isEmpty()) {
            return cells;
        }
        String[] parts = areaPoint.trim().split(":");
        int startRow = Integer.parseInt(parts[0].trim());
        int startCol = Integer.parseInt(parts[1].trim());
        int rowCount = parts.length > 2 ? Integer.parseInt(parts[2].trim()) : 1;
        int colCount = parts.length > 3 ? Integer.parseInt(parts[3].trim()) : 1;
        for (int row = startRow; row < startRow + rowCount; row++) {
            for (int col = startCol; col < startCol + colCount; col++) {
                cells.add(new Cell(row, col));
            }
        }
        return cells;
    }
}
