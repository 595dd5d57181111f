/*
 * Stand-in for the host's base-data edit control (an F7 field). Opening its F7 fires beforeF7Select on
 * the registered listeners; unless cancelled, the lookup list of the referenced entity opens, filtered by
 * the listeners' filters and the control's own filter.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    private QFilter qFilter;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!f7Listeners.contains(listener)) {
            f7Listeners.add(listener);
        }
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    /** Part of the host stand-in: the user clicks the F7 button; the lookup's parameter, or null when cancelled. */
    public ListShowParameter openF7() {
        IDataEntityProperty p = view.getModel().getProperty(key);
        ListShowParameter lookup = new ListShowParameter();
        lookup.setBillFormId(p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId() : ((BasedataProp) p).getBaseEntityId());
        lookup.setLookUp(true);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, p, lookup);
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(evt);
        }
        if (evt.isCancel()) {
            return null;
        }
        lookup.getListFilterParameter().getQFilters().addAll(evt.getCustomQFilters());
        if (qFilter != null) {
            lookup.getListFilterParameter().getQFilters().add(qFilter);
        }
        view.showForm(lookup);
        return lookup;
    }
}
