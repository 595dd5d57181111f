/*
 * Stand-in for the host's list row click event.
 */
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListRowClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final ListSelectedRow currentListSelectedRow;

    private final ListSelectedRowCollection listSelectedRowCollection;

    private boolean cancel;

    public ListRowClickEvent(Object source, ListSelectedRow currentListSelectedRow) {
        this(source, currentListSelectedRow, new ListSelectedRowCollection());
    }

    public ListRowClickEvent(Object source, ListSelectedRow currentListSelectedRow, ListSelectedRowCollection selected) {
        super(source);
        this.currentListSelectedRow = currentListSelectedRow;
        this.listSelectedRowCollection = selected;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public ListSelectedRow getCurrentListSelectedRow() {
        return currentListSelectedRow;
    }
}
