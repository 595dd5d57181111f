/*
 * Stand-in for the host's operation service plug-in: named under "plugins" of an operation's metadata,
 * it runs inside the operation on the data the operation works on, with the operation's option and result.
 */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    private OperateOption option;

    protected OperationResult operationResult;

    /** Part of the host stand-in: the operation hands its option and result before the events. */
    public void initialize(OperateOption option, OperationResult operationResult) {
        this.option = option;
        this.operationResult = operationResult;
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
