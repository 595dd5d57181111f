/*
 * Stand-in for the maker's SIT grid utilities: cell locks of an entry grid, sent to the client.
 */
package kd.sit.sitbp.common.util;

import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class SITGridUtils {

    /** Locks (or unlocks) the cells of the entry grid: field key to the row indexes of its cells. */
    public static void lockCell(IClientViewProxy proxy, String entryKey, Map<String, int[]> cells, boolean lock) {
        for (Map.Entry<String, int[]> cell : cells.entrySet()) {
            proxy.invokeControlMethod(entryKey, "setCellLock", cell.getKey(), cell.getValue(), lock);
        }
    }
}
