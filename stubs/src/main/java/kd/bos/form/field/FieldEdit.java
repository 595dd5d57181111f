/*
 * Stand-in for the host's field edit control: the field it edits, in an entry when it is a column of a
 * grid.
 */
package kd.bos.form.field;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private String fieldKey;

    private String entryKey;

    private String entryControlKey;

    private IDataModel model;

    public String getFieldKey() {
        return fieldKey == null ? key : fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setEntryControlKey(String entryControlKey) {
        this.entryControlKey = entryControlKey;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public void setMustInput(boolean mustInput) {
        setProperty("mustinput", mustInput);
    }
}
