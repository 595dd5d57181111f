/*
 * Constants of the adjustment of calculation results: the fixed (non-item) columns of a detail in the
 * adjustment dialog, and those of them that refer to base data.
 */
package kd.sit.hcsi.business.caladjust.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class AdjustDataConstants {

    /** The file, name, employee number, standard and memo of a detail, in the order the dialog shows them. */
    public static final Set<String> FIXED_COLUMN_SET = Collections.unmodifiableSet(
        new LinkedHashSet<>(Arrays.asList("hcsi_sinsurfile", "name", "empnumber", "sitbs_sinsurstd", "memo")));

    /** The fixed columns holding the primary key of a base data object: the file and the standard. */
    public static final Set<String> FIXED_BASE_FILE_SET = Collections.unmodifiableSet(
        new LinkedHashSet<>(Arrays.asList("hcsi_sinsurfile", "sitbs_sinsurstd")));
}
