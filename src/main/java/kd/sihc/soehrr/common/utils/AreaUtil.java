/*
 * Spreadsheet area helpers. splitCell expands an area "row:col:rowCount:colCount" into its cells
 * row by row, left to right, so the cells of two areas of the same shape pair up by index.
 */
package kd.sihc.soehrr.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.spread.Cell;

public final class AreaUtil {

    private AreaUtil() {
    }

    /** The cells of the area in row-major order; empty for a blank area. */
    public static List<Cell> splitCell(String areaPoint) {
        if (areaPoint == null || areaPoint.trim().isEmpty()) {
            return new ArrayList<>(0);
        }
        return new SpreadSelector(areaPoint).toCellList();
    }
}
