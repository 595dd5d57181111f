/*
 * Display schemes of calculation details (hcsi_displayscheme): the scheme a task's payer uses, and the
 * columns, frozen columns, order and highlight colour a scheme gives; a page keeps a scheme's data in its
 * cache.
 */
package kd.sit.hcsi.business.cal.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.sitbp.common.cache.SITPageCache;

public class DisplaySchemeService {

    private static final HRBaseServiceHelper SCHEME_HELPER = new HRBaseServiceHelper("hcsi_displayscheme");

    private static final String CACHE_KEY = "dispsch_";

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

    /** The task with its payer, or null when it is gone. */
    public static DynamicObject getSinsurTask(Long taskId) {
        return SocialInsuranceCalHelper.SINSURTASK_HELPER.loadSingle(taskId);
    }

    public static int count(QFilter filter) {
        return SCHEME_HELPER.count("hcsi_displayscheme", filter.toArray());
    }

    /** The scheme's data kept in the page's cache, read from the scheme (and kept) when it is not there. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getDisplaySchemaInfoListFromCacheOrDB(Long schemeId, IFormView view) {
        SITPageCache cache = view == null ? null : new SITPageCache(view);
        String cached = cache == null ? null : cache.get(CACHE_KEY + schemeId, String.class);
        if (cached != null) {
            return (Map<String, Object>) SerializationUtils.deSerializeFromBase64(cached);
        }
        Map<String, Object> data = getDisplaySchemaDataById(schemeId, view);
        if (cache != null) {
            cache.put(CACHE_KEY + schemeId, SerializationUtils.serializeToBase64(data));
        }
        return data;
    }

    public static void clearPageCache(SITPageCache cache, Long schemeId) {
        cache.put(CACHE_KEY + schemeId, null);
    }

    /**
     * The scheme's data: "schInfoDataList", its columns in row order (field: "i"/"s" + the id of an
     * insurance or sum item, else the list key of the preset field; fieldname; showname; itemclasstype);
     * "insuranceItemList" and "sumItemList", its items; "freezeColSet", its frozen columns; "orderBy" and
     * "orderByFieldSet", the order of its sorted stored fields; "highlightColor".
     */
    public static Map<String, Object> getDisplaySchemaDataById(Long schemeId, IFormView view) {
        List<Map<String, String>> columns = new ArrayList<>();
        List<InsuredStandard> items = new ArrayList<>();
        List<InsuredStandard> sumItems = new ArrayList<>();
        Set<String> frozen = new LinkedHashSet<>();
        List<DynamicObject> sorted = new ArrayList<>();
        DynamicObject scheme = SCHEME_HELPER.loadSingle(schemeId);
        List<DynamicObject> rows = scheme == null ? new ArrayList<>() : new ArrayList<>(scheme.getDynamicObjectCollection("entryentity"));
        DataStore.sort(rows, "seq");
        for (DynamicObject row : rows) {
            String type = row.getString("itemclasstype");
            DynamicObject itemClass = row.getDynamicObject("itemclass");
            if (itemClass == null) {
                continue;
            }
            String field = itemClass.getString("number");
            if ("sitbs_insuranceitem".equals(type) || "sitbs_sumitem".equals(type)) {
                InsuredStandard item = SocialInsuranceCalHelper.toInsuredStandard(itemClass, "sitbs_sumitem".equals(type) ? "2" : "1");
                ("2".equals(item.getType()) ? sumItems : items).add(item);
                field = SocialInsuranceCalHelper.getColumnKey(item);
            } else if (row.getString("sorttype") != null && !row.getString("sorttype").isEmpty()
                && EntityMetadataCache.getDataEntityType("hcsi_calperson").getProperty(field.split("\\.")[0]) != null) {
                sorted.add(row);
            }
            Map<String, String> column = new HashMap<>(8);
            column.put("field", field);
            column.put("fieldname", itemClass.getString("name"));
            column.put("showname", row.getString("showname"));
            column.put("itemclasstype", type);
            columns.add(column);
            if (row.getBoolean("isfreeze")) {
                frozen.add(field);
            }
        }
        DataStore.sort(sorted, "sortseq");
        List<String> orders = new ArrayList<>();
        Set<String> orderFields = new LinkedHashSet<>();
        for (DynamicObject row : sorted) {
            String field = row.getDynamicObject("itemclass").getString("number");
            orders.add(field + " " + row.getString("sorttype"));
            orderFields.add(field);
        }
        Map<String, Object> data = new HashMap<>(16);
        data.put("schInfoDataList", columns);
        data.put("insuranceItemList", items);
        data.put("sumItemList", sumItems);
        data.put("freezeColSet", frozen);
        data.put("orderBy", String.join(",", orders));
        data.put("orderByFieldSet", orderFields);
        data.put("highlightColor", scheme == null ? null : scheme.getString("highlightcolor"));
        return data;
    }
}
