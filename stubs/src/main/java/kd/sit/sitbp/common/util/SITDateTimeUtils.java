/*
 * Stand-in for the maker's SIT date utilities.
 */
package kd.sit.sitbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SITDateTimeUtils {

    /** The date in the pattern; null for a null date. */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
