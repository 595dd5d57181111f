/*
 * Stand-in for the maker's HR string utilities.
 */
package kd.hr.hbp.common.util;

public class HRStringUtils {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
