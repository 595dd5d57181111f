/*
 * Stand-in for the maker's SIT URL helper: paths of the file store and their download addresses.
 * The file store is a folder of this machine (system property "kd.filestore", by default
 * <tmp>/kd-filestore); a download address is "file:" + the stored file, tagged with the entity and
 * the permission item, so that a run can open what was downloaded.
 */
package kd.sit.sitbp.business.util;

import java.io.File;

public class SITURLHelper {

    public static File fileStore() {
        return new File(System.getProperty("kd.filestore", new File(System.getProperty("java.io.tmpdir"), "kd-filestore").getPath()));
    }

    /** The path relative to the file store: a leading address of the store and its query are stripped. */
    public static String getRelativePath(String stored) {
        if (stored == null) {
            return null;
        }
        String path = stored.indexOf('?') >= 0 ? stored.substring(0, stored.indexOf('?')) : stored;
        if (path.startsWith("file:")) {
            path = path.substring("file:".length());
        }
        String store = fileStore().getPath();
        if (path.startsWith(store)) {
            path = path.substring(store.length());
        }
        return path.startsWith("/") ? path : "/" + path;
    }

    /** The download address of a stored file, tagged with the entity and permission item. */
    public static String convertUrl(String entityNumber, String relativePath, String permItemId) {
        return "file:" + new File(fileStore(), relativePath).getPath() + "?entity=" + entityNumber + "&permItem=" + permItemId;
    }
}
