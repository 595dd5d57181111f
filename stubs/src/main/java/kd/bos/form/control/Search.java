/*
 * Stand-in for the host's search box: Enter hands its text to the registered listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    /** Part of the host stand-in: the user types the text and presses Enter. */
    public void fireEnter(String text) {
        for (SearchEnterListener l : new ArrayList<>(listeners)) {
            l.search(new SearchEnterEvent(this, text));
        }
    }
}
