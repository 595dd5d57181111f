/*
 * Stand-in for the host's event of the Enter key in a search box: the box and its text.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class SearchEnterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String text;

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
