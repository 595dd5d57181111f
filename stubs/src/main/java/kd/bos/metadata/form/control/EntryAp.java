/*
 * Stand-in for the host's design metadata of an entry grid: its columns (id, caption, field type "text",
 * "decimal" or "basedata", and the field's design attributes) and grid attributes; createControl gives the
 * client metadata, buildRuntimeControl the grid with one edit per column.
 */
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;

public class EntryAp {

    private String key;

    private final Map<String, Object> attributes = new LinkedHashMap<>();

    private final List<Map<String, Object>> items = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setShowSelChexkbox(boolean show) {
        attributes.put("showselcheckbox", show);
    }

    public void setMulti(boolean multi) {
        attributes.put("multi", multi);
    }

    public void setShowSeq(boolean show) {
        attributes.put("showseq", show);
    }

    public void setShowGridConfig(boolean show) {
        attributes.put("showgridconfig", show);
    }

    public void setSplitPage(boolean splitPage) {
        attributes.put("splitpage", splitPage);
    }

    /** The columns, in order. */
    public List<Map<String, Object>> getItems() {
        return items;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>(attributes);
        control.put("id", key);
        control.put("columns", new ArrayList<>(items));
        return control;
    }

    public Control buildRuntimeControl() {
        EntryGrid grid = new EntryGrid();
        grid.setKey(key);
        grid.setEntryKey(key);
        for (Map<String, Object> column : items) {
            FieldEdit edit = "basedata".equals(column.get("type")) ? new BasedataEdit() : new FieldEdit();
            edit.setKey((String) column.get("id"));
            edit.setEntryKey(key);
            grid.getItems().add(edit);
        }
        return grid;
    }
}
