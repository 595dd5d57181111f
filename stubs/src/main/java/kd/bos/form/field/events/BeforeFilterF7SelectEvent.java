/*
 * Stand-in for the host's event before the F7 of a list's filter container opens: the field, the entity
 * it picks from, and the filters (which plug-ins may add to) of the pick list.
 */
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String fieldName;

    private final String refEntityId;

    private final List<QFilter> qfilters;

    public BeforeFilterF7SelectEvent(Object source, String fieldName, String refEntityId, List<QFilter> qfilters) {
        super(source);
        this.fieldName = fieldName;
        this.refEntityId = refEntityId;
        this.qfilters = qfilters;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }
}
