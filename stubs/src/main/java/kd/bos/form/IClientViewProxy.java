/*
 * Stand-in for the host's client view proxy: what the client shows of a page, here the selected rows of
 * an entry.
 */
package kd.bos.form;

public interface IClientViewProxy {

    /** The client state of an entry grid. */
    interface EntryState {
        int[] getSelectedRows();
    }

    EntryState getEntryState(String entryKey);
}
