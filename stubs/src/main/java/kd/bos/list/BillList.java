/*
 * Stand-in for the host's bill list control: the list's rows and selection on its page.
 */
package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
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

    private String entityId;

    private String billFormId;

    /** The filters of the list's query (its own, the user's and the plug-ins' setFilter) and its order. */
    public ListFilterParameter generalFilterParameter() {
        SetFilterEvent event = ((AbstractListView) view).filterEvent();
        return new ListFilterParameter(event.getQFilters(), event.getOrderBy());
    }

    /** The number of rows of the list's query, all pages. */
    public int queryBillDataCount() {
        return ((AbstractListView) view).queryCount();
    }

    public IListModel getListModel() {
        return ((AbstractListView) view)::queryCount;
    }

    /** The cell styles of the shown page, kept on the page as "cellstyles". */
    public void setCellStyle(List<CellStyle> styles) {
        setProperty("cellstyles", styles);
    }

    /** The order of the list, kept on the page as "orderby". */
    public void setOrderBy(String orderBy) {
        setProperty("orderby", orderBy);
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void refresh() {
        list().refresh();
    }

    public void clearSelection() {
        list().clearSelection();
    }
}
