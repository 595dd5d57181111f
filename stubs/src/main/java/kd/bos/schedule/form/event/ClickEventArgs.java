/*
 * Stand-in for the host's event of a click on a background task's indicator.
 */
package kd.bos.schedule.form.event;

import java.util.EventObject;

public class ClickEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    public ClickEventArgs(Object source) {
        super(source);
    }
}
