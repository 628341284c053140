/*
 * Stand-in for the HR platform's DateUtils: getDate gives the day as "yyyy-MM-dd" (callers append
 * a time of day to it); parseDate throws ParseException on text that does not fit the pattern.
 */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static String getDate(Date date) {
        return dateToString(date, DatePattern.YYYY_MM_DD);
    }

    /** The date in the pattern; a null date gives null. */
    public static String dateToString(Date date, DatePattern pattern) {
        return date == null ? null : new SimpleDateFormat(pattern.getValue()).format(date);
    }

    public static Date parseDate(String text, DatePattern pattern) throws ParseException {
        return new SimpleDateFormat(pattern.getValue()).parse(text);
    }
}
