/*
 * Stand-in for the host's base-data edit control (an F7 field). A user's click on its F7 button tells the
 * before-F7 listeners, then opens the lookup list of the referenced entity with their filters and the
 * control's own filter; OK on the list sets the ticked rows as the field's value and closes the list. A user's
 * click on the value (view detail) tells the view-detail listeners, which may cancel the host's own card of
 * the object.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    private QFilter qFilter;

    private final List<Consumer<BeforeF7ViewDetailEvent>> viewDetailListeners = new ArrayList<>();

    public void addBeforeF7ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> listener) {
        if (!viewDetailListeners.contains(listener)) {
            viewDetailListeners.add(listener);
        }
    }

    /** Part of the host stand-in: a user's click on the value with this primary key; the card opens unless a listener cancels. */
    public void viewDetail(Object pk) {
        BeforeF7ViewDetailEvent event = new BeforeF7ViewDetailEvent(this, pk);
        for (Consumer<BeforeF7ViewDetailEvent> l : new ArrayList<>(viewDetailListeners)) {
            l.accept(event);
        }
        if (!event.isCancel()) {
            BillShowParameter card = new BillShowParameter();
            card.setFormId(((BasedataProp) view.getModel().getProperty(getFieldKey())).getBaseEntityId());
            card.setPkId(pk);
            card.getOpenStyle().setShowType(ShowType.Modal);
            view.showForm(card);
        }
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!f7Listeners.contains(listener)) {
            f7Listeners.add(listener);
        }
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    /** Part of the host stand-in: a user's click on the F7 button; the lookup's parameter, or null when cancelled. */
    public ListShowParameter openF7() {
        FormView page = (FormView) view;
        IDataEntityProperty p = page.getModel().getProperty(key);
        boolean multi = p instanceof MulBasedataProp;
        ListShowParameter lp = new ListShowParameter();
        lp.setBillFormId(multi ? ((MulBasedataProp) p).getBaseEntityId() : ((BasedataProp) p).getBaseEntityId());
        lp.setLookUp(true);
        lp.setMultiSelect(multi);
        lp.setParentFormId(page.getFormId());
        lp.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, p, lp);
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(event);
        }
        if (event.isCancel()) {
            return null;
        }
        lp.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        if (qFilter != null) {
            lp.getListFilterParameter().getQFilters().add(qFilter);
        }
        page.showForm(lp);
        AbstractListView list = (AbstractListView) SessionManager.find(lp.getPageId());
        list.<Control>getControl("btnok").addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                List<Object> pks = new ArrayList<>();
                for (ListSelectedRow row : list.getSelectedRows()) {
                    pks.add(row.getPrimaryKeyValue());
                }
                page.getModel().setValue(key, multi ? pks : (pks.isEmpty() ? null : pks.get(0)));
                list.close();
            }
        });
        return lp;
    }
}
