/*
 * Stand-in for the host's operation service plug-in: server-side code an operation's metadata names
 * ("opplugins"); it runs inside the operation, on the objects the operation works on.
 */
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
