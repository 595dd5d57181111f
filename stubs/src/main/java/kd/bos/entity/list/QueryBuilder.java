/*
 * Stand-in for the host's list query builder: the filters, order and select-all state of a list query.
 */
package kd.bos.entity.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.query.QFilter;

public class QueryBuilder {

    private List<QFilter> filters = new ArrayList<>();

    private String orderBy;

    private boolean selectedAllRows;

    private List<ListField> sumFields = new ArrayList<>();

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public boolean isSelectedAllRows() {
        return selectedAllRows;
    }

    public void setSelectedAllRows(boolean selectedAllRows) {
        this.selectedAllRows = selectedAllRows;
    }

    /** The fields whose totals the list shows. */
    public List<ListField> getSumFields() {
        return sumFields;
    }

    public void setSumFields(List<ListField> sumFields) {
        this.sumFields = sumFields;
    }
}
