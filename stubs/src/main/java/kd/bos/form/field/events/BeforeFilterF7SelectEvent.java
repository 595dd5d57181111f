/*
 * Stand-in for the host's before-F7 event of a list's filter panel: the referenced entity and the filters
 * that limit what the filter's lookup offers.
 */
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String refEntityId;

    private final List<QFilter> qfilters;

    public BeforeFilterF7SelectEvent(Object source, String refEntityId, List<QFilter> qfilters) {
        super(source);
        this.refEntityId = refEntityId;
        this.qfilters = qfilters;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }
}
