/*
 * Stand-in for the host's base-data edit control (an F7 field). Opening its lookup fires beforeF7Select on
 * its listeners with the lookup list's show parameter; the list then offers the objects its filters pass.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.impl.DataStore;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** Part of the host stand-in: the user opens the lookup; the ids of the objects it offers. */
    public List<Object> lookup() {
        IDataEntityProperty p = view.getModel().getProperty(key);
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId() : ((BasedataProp) p).getRefEntity());
        param.setLookUp(true);
        param.setMultiSelect(p instanceof MulBasedataProp);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, p, param);
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(evt);
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : DataStore.query(param.getBillFormId(), param.getListFilterParameter().getQFilters(), null)) {
            ids.add(obj.getPkValue());
        }
        return ids;
    }
}
