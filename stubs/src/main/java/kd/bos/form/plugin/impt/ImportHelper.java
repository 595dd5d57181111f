/*
 * Stand-in for the host's import helper.
 */
package kd.bos.form.plugin.impt;

import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.ImportLogger;

public class ImportHelper {

    /**
     * Drops the bills whose administrative-division values are unknown, logging them, with the lookups
     * kept in the cache. This stand-in has no administrative-division field type, so no bill holds such
     * a value: every bill stays and the cache is left as it is.
     */
    public static void invalidBill(List<ImportBillData> bills, ImportLogger logger, Map<String, Object> cachedAdminDivision) {
    }
}
