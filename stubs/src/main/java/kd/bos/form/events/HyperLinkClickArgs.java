/*
 * Stand-in for the host's list hyperlink event; cancelling it stops the default open of the row's bill.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String fieldName;

    private final int rowIndex;

    private boolean cancel;

    public HyperLinkClickArgs(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public kd.bos.form.control.events.HyperLinkClickEvent getHyperLinkClickEvent() {
        return new kd.bos.form.control.events.HyperLinkClickEvent(getSource(), fieldName, rowIndex);
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
