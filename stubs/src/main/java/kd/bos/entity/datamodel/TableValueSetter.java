/*
 * Stand-in for the host's table value setter: entry rows to create in one batch. Fields are columns in
 * order; a row gives values for them in that order (missing ones empty); a field added with a value after
 * a row gives that value to the last row.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();

    private final List<Map<String, Object>> rows = new ArrayList<>();

    public void addField(String field) {
        if (!fields.contains(field)) {
            fields.add(field);
        }
    }

    public void addField(String field, Object value) {
        addField(field);
        if (!rows.isEmpty()) {
            rows.get(rows.size() - 1).put(field, value);
        }
    }

    public void addRow(Object... values) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < fields.size(); i++) {
            row.put(fields.get(i), values != null && i < values.length ? values[i] : null);
        }
        rows.add(row);
    }

    public int getCount() {
        return rows.size();
    }

    /** The values of a row by field. */
    public Map<String, Object> getRow(int index) {
        return rows.get(index);
    }
}
