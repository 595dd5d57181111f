/*
 * Stand-in for the host's listener of the Enter key in a search box.
 */
package kd.bos.form.control.events;

public interface SearchEnterListener {

    void search(SearchEnterEvent evt);
}
