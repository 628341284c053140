/* Stand-in for the platform's StringUtils: the string checks and cuts the module calls. */
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** The text after the first occurrence of the separator; "" when the separator is absent. */
    public static String substringAfter(String text, String separator) {
        if (isEmpty(text)) {
            return text;
        }
        int at = text.indexOf(separator);
        return at < 0 ? "" : text.substring(at + separator.length());
    }
}
