/*
 * Stand-in for the host's event before the list columns are built.
 */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    /** The columns the list builds instead. */
    public void setListColumns(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }

    public void addListColumn(IListColumn column) {
        listColumns.add(column);
    }
}
