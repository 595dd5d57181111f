/*
 * The results of calculation details shown by item: the value of each insurance item of a detail (its
 * result entry) and of each sum item (the total of its member items), the items adjusted for a detail
 * (its adjustment record), and the totals of items over the details of a query.
 */
package kd.sit.hcsi.business.cal.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;

public class SocialDetailResultService {

    private static final SocialDetailResultService INSTANCE = new SocialDetailResultService();

    private static final String ENTRY = "entryentity.";

    public static SocialDetailResultService getInstance() {
        return INSTANCE;
    }

    /**
     * Writes the items' values into the rows (the row's property named by the item's column key) and puts
     * in the cover map, by row index, the column keys of the items adjusted for the row's detail (a sum
     * item when one of its members is).
     */
    public void inputDetailResultToDetailCol(DynamicObjectCollection rows, List<InsuredStandard> items, String entity,
                                             Map<Integer, Set<String>> coverMap) {
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        Map<Long, Map<String, Object>> values = getItemValues(ids, items, entity);
        Map<Long, Set<Long>> adjusted = new HashMap<>();
        for (DynamicObject record : new HRBaseServiceHelper("hcsi_sinsuradjrec").query("", new QFilter("calperson", "in", ids).toArray())) {
            Set<Long> itemIds = adjusted.computeIfAbsent(record.getLong("calperson_id"), k -> new HashSet<>());
            record.getDynamicObjectCollection("entryentity").forEach(line -> itemIds.add(line.getLong("insuranceitem_id")));
        }
        Map<Long, List<Long>> members = sumItemMembers(items);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            Set<Long> adjustedItems = adjusted.getOrDefault(row.getLong("id"), new HashSet<>());
            Set<String> cover = new HashSet<>();
            for (InsuredStandard item : items) {
                String key = SocialInsuranceCalHelper.getColumnKey(item);
                row.set(key, values.get(row.getLong("id")).get(key));
                List<Long> itemIds = members.getOrDefault(item.getInsuredItemId(), new ArrayList<>());
                if ("1".equals(item.getType()) ? adjustedItems.contains(item.getInsuredItemId()) : itemIds.stream().anyMatch(adjustedItems::contains)) {
                    cover.add(key);
                }
            }
            if (!cover.isEmpty()) {
                coverMap.put(i, cover);
            }
        }
    }

    /**
     * The values of the items for each detail, by column key: numbers at the item's scale (a sum item's is
     * the total of its members, null when none has a value), text as text.
     */
    public Map<Long, Map<String, Object>> getItemValues(List<Long> detailIds, List<InsuredStandard> items, String entity) {
        Map<Long, Map<String, Object>> out = new HashMap<>();
        Map<Long, List<Long>> members = sumItemMembers(items);
        for (DynamicObject detail : new HRBaseServiceHelper(entity).loadDynamicObjectArray(detailIds.toArray())) {
            Map<Long, BigDecimal> results = new HashMap<>();
            detail.getDynamicObjectCollection("entryentity").forEach(line -> results.put(line.getLong("insuranceitem_id"), line.getBigDecimal("itemvalue")));
            Map<String, Object> values = new HashMap<>();
            for (InsuredStandard item : items) {
                BigDecimal value = null;
                List<Long> itemIds = "2".equals(item.getType()) ? members.getOrDefault(item.getInsuredItemId(), new ArrayList<>())
                    : Collections.singletonList(item.getInsuredItemId());
                for (Long itemId : itemIds) {
                    BigDecimal one = results.get(itemId);
                    value = one == null ? value : (value == null ? one : value.add(one));
                }
                values.put(SocialInsuranceCalHelper.getColumnKey(item), value == null ? null : shown(item, value));
            }
            out.put(detail.getLong("id"), values);
        }
        return out;
    }

    /** A number at the item's scale, the text of a text item; a date item has no value here. */
    private static Object shown(InsuredStandard item, BigDecimal value) {
        Long type = item.getDataTypeId();
        if (SitDataTypeEnum.NUMBER.getId().equals(type) || SitDataTypeEnum.AMOUNT.getId().equals(type)) {
            return value.setScale(item.getScale(), RoundingMode.HALF_UP);
        }
        return SitDataTypeEnum.TEXT.getId().equals(type) ? value.toPlainString() : null;
    }

    /** The member insurance items of the sum items among the items. */
    private static Map<Long, List<Long>> sumItemMembers(List<InsuredStandard> items) {
        List<Long> sumItemIds = new ArrayList<>();
        items.stream().filter(item -> "2".equals(item.getType())).forEach(item -> sumItemIds.add(item.getInsuredItemId()));
        Map<Long, List<Long>> members = new HashMap<>();
        for (DynamicObject sumItem : new HRBaseServiceHelper("sitbs_sumitem").query("", new QFilter("id", "in", sumItemIds).toArray())) {
            List<Long> itemIds = members.computeIfAbsent(sumItem.getLong("id"), k -> new ArrayList<>());
            sumItem.getDynamicObjectCollection("entryentity").forEach(line -> itemIds.add(line.getLong("insuranceitem_id")));
        }
        return members;
    }

    /**
     * The total of each insurance item over the result entries of the details that pass the filters
     * (filters on "entryentity." paths select the entries).
     */
    public Map<Long, BigDecimal> getSumValue(List<QFilter> filters) {
        List<QFilter> detailFilters = new ArrayList<>();
        List<QFilter> entryFilters = new ArrayList<>();
        for (QFilter filter : filters) {
            if (filter.getProperty() != null && filter.getProperty().startsWith(ENTRY)) {
                entryFilters.add(new QFilter(filter.getProperty().substring(ENTRY.length()), filter.getCP(), filter.getValue()));
            } else {
                detailFilters.add(filter);
            }
        }
        Map<Long, BigDecimal> sums = new HashMap<>();
        for (DynamicObject detail : SocialInsuranceCalHelper.CAL_PERSON_HELPER.query("", detailFilters.toArray(new QFilter[0]))) {
            for (DynamicObject line : detail.getDynamicObjectCollection("entryentity")) {
                if (line.getBigDecimal("itemvalue") != null && QFilter.testAll(line, entryFilters)) {
                    sums.merge(line.getLong("insuranceitem_id"), line.getBigDecimal("itemvalue"), BigDecimal::add);
                }
            }
        }
        return sums;
    }
}
