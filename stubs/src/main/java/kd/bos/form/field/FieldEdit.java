/*
 * Stand-in for the host's field edit control.
 */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public String getFieldKey() {
        return key;
    }

    public void setMustInput(boolean mustInput) {
        setProperty("mustinput", mustInput);
    }
}
