/*
 * Stand-in for the host's label: its text is kept on the page.
 */
package kd.bos.form.control;

public class Label extends Control {

    public void setText(String text) {
        setProperty("text", text);
    }
}
