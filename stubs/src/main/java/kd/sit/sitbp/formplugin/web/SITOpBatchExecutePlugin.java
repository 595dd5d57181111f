/*
 * Stand-in for the maker's batch operation runner: the operation runs in this pass over the rows of the
 * event (handed to the operation), marked in its option as the batch run, so that checks made for a
 * fresh run (isBatchOpCompleted) are not repeated; no further pass is started.
 */
package kd.sit.sitbp.formplugin.web;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

public class SITOpBatchExecutePlugin {

    /** The option variable that marks an operation as run by the batch runner. */
    public static final String BATCH_OP_COMPLETED = "isBatchOpCompleted";

    public static void invokeBatchOp(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        if (args.getListSelectedData() != null) {
            operate.setListSelectedData(args.getListSelectedData());
        }
        operate.getOption().setVariableValue(BATCH_OP_COMPLETED, Boolean.TRUE.toString());
    }
}
