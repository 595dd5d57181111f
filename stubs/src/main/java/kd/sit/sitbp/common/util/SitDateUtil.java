/*
 * Stand-in for the maker's SIT date utilities: the time between two dates as display text; date ranges.
 */
package kd.sit.sitbp.common.util;

import java.util.Date;

public class SitDateUtil {

    /** True when the date's day lies in start..end (both included); no end is open. */
    public static boolean isCover(Date date, Date start, Date end) {
        return date != null && !SITDateTimeUtils.dayBefore(date, start) && (end == null || !SITDateTimeUtils.dayBefore(end, date));
    }

    /** "1小时2分3秒", without the leading zero parts; "" when a date is missing. */
    public static String timeDifference(Date start, Date end) {
        if (start == null || end == null) {
            return "";
        }
        long seconds = Math.max(0L, (end.getTime() - start.getTime()) / 1000L);
        long hours = seconds / 3600L;
        long minutes = seconds % 3600L / 60L;
        StringBuilder text = new StringBuilder();
        if (hours > 0) {
            text.append(hours).append("小时");
        }
        if (hours > 0 || minutes > 0) {
            text.append(minutes).append("分");
        }
        return text.append(seconds % 60L).append("秒").toString();
    }
}
