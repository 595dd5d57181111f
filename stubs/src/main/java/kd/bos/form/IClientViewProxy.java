/*
 * Stand-in for the host's client view proxy: what the client shows of a page, here the selected rows of
 * an entry, and the client methods a page asks of its controls (a grid's "setCellLock": field, rows, lock).
 */
package kd.bos.form;

public interface IClientViewProxy {

    /** The client state of an entry grid. */
    interface EntryState {
        int[] getSelectedRows();
    }

    EntryState getEntryState(String entryKey);

    void invokeControlMethod(String key, String methodName, Object... args);
}
