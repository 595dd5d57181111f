/*
 * Stand-in for the host's control: a keyed part of a page. Click listeners registered on it get
 * beforeClick and click.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

public class Control {

    protected String key;

    protected IFormView view;

    protected final List<ClickListener> clickListeners = new ArrayList<>();

    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public void setVisible(Boolean visible) {
        view.setVisible(visible, key);
    }

    public void setEnable(String key, boolean enable, int row) {
        view.setEnable(enable, key);
    }

    /** A user's click: beforeClick (which may cancel), the bound operation, then click. */
    public void fireClick() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(new EventObject(this));
        }
        String op = ((FormView) view).getControlMeta(key).getString("op");
        if (op != null) {
            view.invokeOperation(op);
        }
    }

    /** Part of the host stand-in: a property of this control as the page shows it. */
    protected void setProperty(String name, Object value) {
        ((FormView) view).getControlState(key).put(name, value);
    }
}
