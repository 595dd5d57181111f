/*
 * Helpers of the social insurance list operations.
 */
package kd.sit.hcsi.business.cal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class SocialInsuranceCalHelper {

    /** Whether the operation is the batch runner's run (SITOpBatchExecutePlugin.invokeBatchOp marked it). */
    public static boolean isBatchOpCompleted(OperateOption option) {
        return Boolean.TRUE.toString().equals(option.getVariableValue("isBatchOpCompleted"));
    }

    /** The primary keys of the rows, as a new list; empty for no rows. */
    public static List<Long> getIdsBySelectedRows(ListSelectedRowCollection rows) {
        List<Long> ids = new ArrayList<>();
        if (rows != null) {
            for (ListSelectedRow row : rows) {
                ids.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
            }
        }
        return ids;
    }
}
