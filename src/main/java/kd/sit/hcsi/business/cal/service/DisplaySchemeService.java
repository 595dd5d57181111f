/*
 * Display schemes of calculation details (hcsi_displayscheme): the scheme a task's payer uses, and the
 * columns and order a scheme gives.
 */
package kd.sit.hcsi.business.cal.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class DisplaySchemeService {

    private static final HRBaseServiceHelper SCHEME_HELPER = new HRBaseServiceHelper("hcsi_displayscheme");

    /** The audited, enabled scheme of the task's payer, or null. */
    public static Long getDisplaySchemaIdByTaskId(Long taskId) {
        DynamicObject task = new HRBaseServiceHelper("hcsi_sinsurtask").loadSingle(taskId);
        if (task == null) {
            return null;
        }
        QFilter filter = new QFilter("welfarepayer.fbasedataid", "=", task.getLong("welfarepayer_id"))
            .and("status", "=", "C").and("enable", "=", "1");
        DynamicObject[] schemes = SCHEME_HELPER.query("id", filter.toArray(), "id");
        return schemes.length == 0 ? null : schemes[0].getLong("id");
    }

    /**
     * The scheme's columns in row order ("schInfoDataList": field, showname; an item column's field is
     * "i" + the item id) and the order of its sorted stored fields ("orderBy", "orderByFieldSet").
     */
    public static Map<String, Object> getDisplaySchemaDataById(Long schemeId, IFormView view) {
        List<Map<String, Object>> columns = new ArrayList<>();
        List<String> orders = new ArrayList<>();
        Set<String> orderFields = new LinkedHashSet<>();
        DynamicObject scheme = SCHEME_HELPER.loadSingle(schemeId);
        List<DynamicObject> rows = scheme == null ? new ArrayList<>() : new ArrayList<>(scheme.getDynamicObjectCollection("entryentity"));
        DataStore.sort(rows, "seq");
        for (DynamicObject row : rows) {
            boolean item = "sitbs_insuranceitem".equals(row.getString("itemclasstype"));
            String field = item ? "i" + row.getLong("itemclass") : row.getString("itemclass");
            Map<String, Object> column = new HashMap<>(4);
            column.put("field", field);
            column.put("showname", row.getString("showname"));
            columns.add(column);
            if (!item && row.getString("sorttype") != null && !row.getString("sorttype").isEmpty()) {
                orders.add(field + " " + row.getString("sorttype"));
                orderFields.add(field);
            }
        }
        Map<String, Object> data = new HashMap<>(4);
        data.put("schInfoDataList", columns);
        data.put("orderBy", String.join(",", orders));
        data.put("orderByFieldSet", orderFields);
        return data;
    }
}
