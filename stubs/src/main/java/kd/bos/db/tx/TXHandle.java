/*
 * Stand-in for the host's transaction handle: ends the transaction on close, undoing its writes when
 * marked for rollback.
 */
package kd.bos.db.tx;

import kd.bos.orm.impl.DataStore;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    TXHandle() {
        DataStore.beginJournal();
    }

    /** Keeps the writes: closing the handle ends the transaction without undoing them. */
    public void commit() {
        rollback = false;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        DataStore.endJournal(rollback);
    }
}
