/*
 * Stand-in for the host's event before the F7 of a list's filter panel opens: the filtered field and
 * the filters of its lookup list.
 */
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String fieldName;

    private final List<QFilter> qfilters;

    public BeforeFilterF7SelectEvent(Object source, String fieldName, List<QFilter> qfilters) {
        super(source);
        this.fieldName = fieldName;
        this.qfilters = qfilters;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }
}
