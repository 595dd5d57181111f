/*
 * Stand-in for the host's bill list control: the list's rows and selection on its page.
 */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.AbstractListView;

public class BillList extends Control {

    private IListView list() {
        return (IListView) view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return list().getCurrentSelectedRowInfo();
    }

    public Object getFocusRowPkId() {
        return list().getFocusRowPkId();
    }

    /** The user's current filters on the list (its filter container and search); null filters when none. */
    public ListFilterParameter generalFilterParameter() {
        ListFilterParameter p = new ListFilterParameter();
        p.setQFilters(((AbstractListView) view).getSearchFilters());
        return p;
    }

    public void refresh() {
        list().refresh();
    }

    public void clearSelection() {
        list().clearSelection();
    }
}
