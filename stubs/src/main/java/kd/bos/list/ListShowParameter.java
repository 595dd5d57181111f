/*
 * Stand-in for the host's show parameter of a list (also of an F7 lookup list).
 */
package kd.bos.list;

import kd.bos.entity.list.option.ListUserOption;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;

    private String billFormId;

    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    private boolean lookUp;

    private boolean multiSelect;

    private Object selectedRow;

    private boolean showTitle = true;

    private ListUserOption listUserOption;

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** The row selected when the list opens. */
    public Object getSelectedRow() {
        return selectedRow;
    }

    public void setSelectedRow(Object selectedRow) {
        this.selectedRow = selectedRow;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /** The user's options of the list; null when the user set none. */
    public ListUserOption getListUserOption() {
        return listUserOption;
    }

    @Override
    public FormConfig getFormConfig() {
        // Returns a fixed config built from "list", whatever form id or bill form id is set, where
        // the host builds the config from the form's metadata.
        return new FormConfig("list");
    }
}
