/*
 * Stand-in for the maker's SIT date-time utilities.
 */
package kd.sit.sitbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SITDateTimeUtils {

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** True when a's day comes before b's day. */
    public static boolean dayBefore(Date a, Date b) {
        return format(a, "yyyyMMdd").compareTo(format(b, "yyyyMMdd")) < 0;
    }

    /** The date moved by a number of days. */
    public static Date addDay(Date date, long days) {
        return date == null ? null : new Date(date.getTime() + TimeUnit.DAYS.toMillis(days));
    }
}
