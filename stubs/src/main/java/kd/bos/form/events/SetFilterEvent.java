/*
 * Stand-in for the host's list filter event: the filters a plug-in adds are applied by the list's data
 * provider.
 */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<QFilter> qFilters;

    private String orderBy;

    private String fieldName;

    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters;
    }

    /** Part of the host stand-in: the event of one filter column (the column's field). */
    public SetFilterEvent(Object source, List<QFilter> qFilters, String fieldName) {
        this(source, qFilters);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        qFilters.add(filter);
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
