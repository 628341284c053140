/*
 * Converts between A1 cell references and 0-based positions: "A1" is column 0, row 0, and
 * "AB12" is column 27, row 11. "$" signs of absolute references are ignored.
 */
package kd.sdk.sihc.soehrr.common.internal.tools;

import kd.sdk.sihc.soehrr.common.internal.spread.Point;

public class ExcelUtils {

    private ExcelUtils() {
    }

    /** The 0-based column (x) and row (y) of an A1 reference such as "B5". */
    public static Point pos2Point(String pos) {
        String ref = pos.replace("$", "").trim().toUpperCase();
        int index = 0;
        int col = 0;
        while (index < ref.length() && Character.isLetter(ref.charAt(index))) {
            col = col * 26 + (ref.charAt(index) - 'A' + 1);
            index++;
        }
        int row = Integer.parseInt(ref.substring(index));
        return new Point(col - 1, row - 1);
    }

    /** The A1 reference of a 0-based column and row, e.g. (1, 4) gives "B5". */
    public static String xy2Pos(int col, int row) {
        StringBuilder letters = new StringBuilder();
        int rest = col + 1;
        while (rest > 0) {
            int digit = (rest - 1) % 26;
            letters.insert(0, (char) ('A' + digit));
            rest = (rest - 1) / 26;
        }
        return letters.append(row + 1).toString();
    }
}
