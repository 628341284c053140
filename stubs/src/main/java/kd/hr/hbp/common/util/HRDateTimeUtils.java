/*
 * Stand-in for the HR platform's date-time helpers: formatting and parsing with
 * SimpleDateFormat (parse failures throw ParseException), year arithmetic and today (commons-lang3
 * DateUtils), and the system's latest date 2999-12-31 that open-ended records carry.
 */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HRDateTimeUtils {

    public static String format(Date date) {
        return format(date, "yyyy-MM-dd HH:mm:ss");
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String formatDate(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    /** Text of 10 characters or fewer is a day ("yyyy-MM-dd"), longer text a moment ("yyyy-MM-dd HH:mm:ss"). */
    public static Date parseDate(String text) throws ParseException {
        return parseDate(text, text.trim().length() <= 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss");
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(text);
    }

    public static Date addYear(Date date, int years) {
        return org.apache.commons.lang3.time.DateUtils.addYears(date, years);
    }

    public static int getYear(Date date) {
        return org.apache.commons.lang3.time.DateUtils.toCalendar(date).get(Calendar.YEAR);
    }

    /** Today at 00:00:00. */
    public static Date getNowDate() {
        return org.apache.commons.lang3.time.DateUtils.truncate(new Date(), Calendar.DATE);
    }

    public static Date getSysMaxDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }
}
