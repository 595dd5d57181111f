/*
 * Stand-in for the host's button.
 */
package kd.bos.form.control;

public class Button extends Control {

    public void setText(String text) {
        setProperty("text", text);
    }
}
