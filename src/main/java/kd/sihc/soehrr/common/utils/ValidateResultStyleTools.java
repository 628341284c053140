/*
 * Shows validation results on the large-detail spreadsheet: a coloured border around the failed
 * cells and a comment with the failed rule on each. The calls go to the spreadsheet control
 * ("spreadap") of the page through its client proxy.
 */
package kd.sihc.soehrr.common.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public final class ValidateResultStyleTools {

    /** Key of the spreadsheet control on the detail pages. */
    private static final String SPREAD_KEY = "spreadap";

    private ValidateResultStyleTools() {
    }

    /** Draws a border of the colour around each range {r, c, rc, cc} of sheet sheetIndex. */
    public static void addHighlight(IClientViewProxy proxy, int sheetIndex, List<Map<String, Integer>> ranges, String color) {
        Map<String, Object> param = new HashMap<>(4);
        param.put("si", sheetIndex);
        param.put("ranges", ranges);
        param.put("color", color);
        proxy.invokeControlMethod(SPREAD_KEY, "setBorderHighlight", param);
    }

    /** Sets the text v as the comment of each cell {r, c, v} of sheet sheetIndex. */
    public static void addComment(IClientViewProxy proxy, int sheetIndex, List<Map<String, Object>> cells) {
        Map<String, Object> param = new HashMap<>(4);
        param.put("si", sheetIndex);
        param.put("cells", cells);
        proxy.invokeControlMethod(SPREAD_KEY, "setComments", param);
    }
}
