/*
 * Stand-in for the maker's constants of history base data.
 */
package kd.sit.sitbp.common.history.model;

import java.util.Arrays;
import java.util.List;

public class SITHisBaseConstants {

    /** The data statuses of a version in force: "1" (effective) and "2" (changed). */
    public static List<String> getValidStatus() {
        return Arrays.asList("1", "2");
    }
}
