/* Stand-in for the HR platform's string helpers: null-safe checks, replace and split (empty tokens dropped), as commons-lang3 does them. */
package kd.hr.hbp.common.util;

import org.apache.commons.lang3.StringUtils;

public class HRStringUtils {

    public static boolean isEmpty(String text) {
        return StringUtils.isEmpty(text);
    }

    public static boolean isNotEmpty(String text) {
        return StringUtils.isNotEmpty(text);
    }

    public static boolean equals(String left, String right) {
        return StringUtils.equals(left, right);
    }

    public static String replace(String text, String search, String replacement) {
        return StringUtils.replace(text, search, replacement);
    }

    public static String[] split(String text, String separatorChars) {
        return StringUtils.split(text, separatorChars);
    }
}
