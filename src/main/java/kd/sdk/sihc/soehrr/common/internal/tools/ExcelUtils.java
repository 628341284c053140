/*
 * Converts between A1 cell references and 0-based positions: "A1" is column 0, row 0, and
 * "AB12" is column 27, row 11. "$" signs of absolute references are ignored.
 */
package kd.sdk.sihc.soehrr.common.internal.tools;

import kd.sdk.sihc.soehrr.common.internal.spread.Point;

import org.apache.poi.ss.util.CellReference;

public class ExcelUtils {

    private ExcelUtils() {
    }

    /** The 0-based column (x) and row (y) of an A1 reference such as "B5". */
    public static Point pos2Point(String pos) {
        CellReference ref = new CellReference(pos.trim());
        return new Point(ref.getCol(), ref.getRow());
    }

    /** The A1 reference of a 0-based column and row, e.g. (1, 4) gives "B5". */
    public static String xy2Pos(int col, int row) {
        return new CellReference(row, col).formatAsString();
    }
}
