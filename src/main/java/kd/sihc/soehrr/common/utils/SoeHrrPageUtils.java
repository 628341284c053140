/*
 * Page helpers of the template screens: keeps the working spreadsheet JSON of a view in its page
 * cache, and checks a template number for characters it must not contain (Chinese characters, or
 * operator/reference characters that would break rule and formula expressions "number!row:col").
 */
package kd.sihc.soehrr.common.utils;

import java.util.regex.Pattern;

import kd.bos.form.IFormView;

public final class SoeHrrPageUtils {

    private static final String SPREAD_JSON_KEY = "soehrr_spreadjson";

    private static final Pattern CHINESE = Pattern.compile("[\\u3400-\\u9fff\\uf900-\\ufaff\\u3000-\\u303f\\uff00-\\uffef]");

    private static final Pattern CALCULATOR = Pattern.compile("[+\\-*/%^=<>()\\[\\]{}!:,;&|'\"\\\\\\s]");

    private SoeHrrPageUtils() {
    }

    /** Stores the spreadsheet JSON in the view's page cache; null removes it. */
    public static void setSpreadJsonByPView(IFormView view, String spreadJson) {
        if (spreadJson == null) {
            view.getPageCache().remove(SPREAD_JSON_KEY);
        } else {
            view.getPageCache().put(SPREAD_JSON_KEY, spreadJson);
        }
    }

    /** The spreadsheet JSON stored for the view, or null. */
    public static String getSpreadJsonByPView(IFormView view) {
        return view.getPageCache().get(SPREAD_JSON_KEY);
    }

    /** Whether the text holds a Chinese character or full-width punctuation. */
    public static boolean hasChinese(String text) {
        return text != null && CHINESE.matcher(text).find();
    }

    /** Whether the text holds an operator, bracket, comparator, reference mark or blank. */
    public static boolean hasCalculator(String text) {
        return text != null && CALCULATOR.matcher(text).find();
    }
}
