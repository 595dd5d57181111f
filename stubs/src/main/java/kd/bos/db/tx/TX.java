/*
 * Stand-in for the host's transactions: a transaction journals the store's writes of this thread
 * (kd.bos.orm.impl.DataStore) so that a rollback undoes them.
 */
package kd.bos.db.tx;

public class TX {

    /** Joins the current transaction or starts one; close the handle to end it. */
    public static TXHandle required() {
        return new TXHandle();
    }
}
