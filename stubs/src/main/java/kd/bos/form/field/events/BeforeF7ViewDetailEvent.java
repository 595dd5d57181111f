/*
 * Stand-in for the host's before-view-detail event of an F7 field: the edit (source) and the primary key
 * of the object whose detail the user asks for; a listener may cancel the host's own detail page.
 */
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeF7ViewDetailEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object pkId;

    private boolean cancel;

    public BeforeF7ViewDetailEvent(Object source, Object pkId) {
        super(source);
        this.pkId = pkId;
    }

    public Object getPkId() {
        return pkId;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
