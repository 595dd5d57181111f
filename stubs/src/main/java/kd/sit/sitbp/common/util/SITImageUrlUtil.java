/*
 * Stand-in for the maker's image address helper: a stored image path becomes the address of the file in
 * the file store (see SITURLHelper); a full address stays as it is.
 */
package kd.sit.sitbp.common.util;

import java.io.File;

import kd.sit.sitbp.business.util.SITURLHelper;

public class SITImageUrlUtil {

    public static String getImageFullUrl(String path) {
        if (path == null || path.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            return path;
        }
        return "file:" + new File(SITURLHelper.fileStore(), path).getPath();
    }
}
