/*
 * Stand-in for the host's grid of an entry: the rows selected in it (kept on the page as "selectrows").
 */
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class EntryGrid extends Control {

    public int[] getSelectRows() {
        Object rows = ((FormView) view).getControlState(key).get("selectrows");
        return rows == null ? new int[0] : ((int[]) rows).clone();
    }

    /** Selects the row (alone when clearOld). */
    public void selectRows(int row, boolean clearOld) {
        int[] old = clearOld ? new int[0] : getSelectRows();
        int[] rows = java.util.Arrays.copyOf(old, old.length + 1);
        rows[old.length] = row;
        setProperty("selectrows", rows);
    }

    /** Selects these rows. */
    public void selectRows(int[] rows, int focusRow) {
        setProperty("selectrows", rows.clone());
    }
}
