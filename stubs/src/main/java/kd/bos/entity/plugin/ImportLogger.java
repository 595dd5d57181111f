/*
 * Stand-in for the host's import logger: the messages of the failed rows (by their first sheet row),
 * the ranges of the rows that were saved, and the number of rows handled.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportLogger {

    private Map<Integer, List<ImportLog>> logCache = new HashMap<>();

    private List<int[]> delRows = new ArrayList<>();

    private int totalRow;

    public Map<Integer, List<ImportLog>> getLogCache() {
        return logCache;
    }

    public void setLogCache(Map<Integer, List<ImportLog>> logCache) {
        this.logCache = logCache;
    }

    /** The sheet rows [first, last] of each bill that was saved. */
    public List<int[]> getDelRows() {
        return delRows;
    }

    public void setDelRows(List<int[]> delRows) {
        this.delRows = delRows;
    }

    public void signTotalRow(int rows) {
        totalRow += rows;
    }

    public int getTotalRow() {
        return totalRow;
    }

    /** One message of a row. */
    public static class ImportLog {

        private final int row;

        private final String message;

        public ImportLog(int row, String message) {
            this.row = row;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
