/*
 * Small shared helpers: the display text of a spreadsheet cell ({"value", "formula", ...}),
 * writing a cell value, the leap-year rule and a three-character random suffix.
 */
package kd.sihc.soehrr.common.utils;

import java.math.BigDecimal;
import java.time.Year;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.RandomStringUtils;

public final class SoehrrCommonUtils {

    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private SoehrrCommonUtils() {
    }

    /**
     * Text of the cell's value: numbers without a trailing ".0", rich text as its joined runs;
     * "" for a missing cell or value.
     */
    public static String getCellValStr(JSONObject cell) {
        if (cell == null) {
            return "";
        }
        Object value = cell.get("value");
        if (value == null) {
            return "";
        }
        if (value instanceof Number && !(value instanceof Double && !Double.isFinite((Double) value))) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        if (value instanceof JSONObject && ((JSONObject) value).get("richText") instanceof JSONArray) {
            StringBuilder text = new StringBuilder();
            for (Object run : ((JSONObject) value).getJSONArray("richText")) {
                if (run instanceof JSONObject && ((JSONObject) run).get("text") != null) {
                    text.append(((JSONObject) run).getString("text"));
                }
            }
            return text.toString();
        }
        return value.toString();
    }

    /** Sets the cell's "value". */
    public static void putCellValue(JSONObject cell, String value) {
        cell.put("value", value);
    }

    public static boolean isLeapYear(int year) {
        return Year.isLeap(year);
    }

    /** Three random upper-case letters or digits. */
    public static String genThreeRandom() {
        return RandomStringUtils.random(3, RANDOM_CHARS);
    }
}
