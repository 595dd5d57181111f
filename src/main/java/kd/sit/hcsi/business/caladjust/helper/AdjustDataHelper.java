/*
 * Helpers of the adjustment of calculation results: which details a user may adjust, which have
 * adjustment records, and the adjustable items of a task kept for a page (app cache region of the task and
 * page).
 */
package kd.sit.hcsi.business.caladjust.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;

public class AdjustDataHelper {

    private static final String ADJUST_OP = "donothing_adjustdetail";

    /** The details that have adjustment records and that the user may see for the operation. */
    public static QFilter getAdjustFilter(String opKey) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject record : new HRBaseServiceHelper("hcsi_sinsuradjrec").queryOriginalCollection("calperson", new QFilter[0])) {
            ids.add(record.getLong("calperson"));
        }
        return new QFilter("id", "in", ids).and(SocialInsuranceCalHelper.getCalPersonAuthorizedDataRuleQFilter(opKey));
    }

    /** The details among the ids that the user may adjust for the operation, in the order of the ids. */
    public static List<Object> getCalPersonIdsWithAdjustAuthor(List<Object> ids, String opKey) {
        Set<Object> permitted = new HashSet<>();
        QFilter filter = new QFilter("id", "in", ids).and(SocialInsuranceCalHelper.getCalPersonAuthorizedDataRuleQFilter(opKey));
        for (DynamicObject row : SocialInsuranceCalHelper.CAL_PERSON_HELPER.queryOriginalCollection("id", filter.toArray())) {
            permitted.add(row.get("id"));
        }
        List<Object> out = new ArrayList<>(ids);
        out.retainAll(permitted);
        return out;
    }

    /** Details of the task (of the ids, if any) that the user may adjust; calculated ones only unless anyStatus. */
    public static QFilter getCalPersonFilter(List<Object> ids, Long taskId, boolean anyStatus) {
        QFilter filter = new QFilter("sinsurtask", "=", taskId);
        if (!ids.isEmpty()) {
            filter.and("id", "in", ids);
        }
        if (!anyStatus) {
            filter.and("calstatus", "=", "0");
        }
        return filter.and(SocialInsuranceCalHelper.getCalPersonAuthorizedDataRuleQFilter(ADJUST_OP));
    }

    public static List<DynamicObject> queryCalPersonInfo(String select, QFilter filter) {
        return new ArrayList<>(SocialInsuranceCalHelper.CAL_PERSON_HELPER.queryOriginalCollection(select, filter.toArray()));
    }

    /** The adjustable items of the task: its number and amount insurance items, id to name and scale. */
    public static Map<Long, Map<String, Object>> getItemMap(Long taskId) {
        Map<Long, Map<String, Object>> items = new LinkedHashMap<>();
        for (InsuredStandard item : SocialInsuranceCalHelper.getInsuranceItemAndCombinedItemInfoGroupByTask(taskId, false)) {
            if (SitDataTypeEnum.NUMBER.getId().equals(item.getDataTypeId()) || SitDataTypeEnum.AMOUNT.getId().equals(item.getDataTypeId())) {
                Map<String, Object> attrs = new LinkedHashMap<>();
                attrs.put("itemName", item.getInsuredItemName());
                attrs.put("scale", item.getScale());
                items.put(item.getInsuredItemId(), attrs);
            }
        }
        return items;
    }

    /** Keeps the task's adjustable items for the page. */
    public static void assembleAndCacheItemMap(Long taskId, String pageId) {
        HRAppCache.get("hcsi_adj_" + taskId + "_" + pageId).put("itemMap", getItemMap(taskId));
    }
}
