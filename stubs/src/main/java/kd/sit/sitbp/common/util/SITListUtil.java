/*
 * Stand-in for the maker's SIT list utilities.
 */
package kd.sit.sitbp.common.util;

import java.util.Collection;

public class SITListUtil {

    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }
}
