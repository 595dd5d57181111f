/*
 * Stand-in for the maker's base-calculation locks of pages: while a page edits the bases of a file, the
 * file is locked for base calculation (entity hcsi_sinsurfile, the page's "sinsur_file_id", operation
 * "basecal").
 */
package kd.sit.sitbp.business.basecal;

import kd.bos.form.IFormView;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;

public class BaseCalMutexUtils {

    private static final String BASE_CAL_OP = "basecal";

    /** Frees the base-calculation lock of the page's file; nothing when the page holds none. */
    public static void removeBaseCalViewLock(IFormView view) {
        Object fileId = view.getFormShowParameter().getCustomParam("sinsur_file_id");
        if (fileId != null) {
            MutexServiceHelper.release("hcsi_sinsurfile", String.valueOf(fileId), BASE_CAL_OP);
        }
    }
}
