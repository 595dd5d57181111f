/*
 * Helpers of the adjustment of calculation results: which details a user may adjust, which have
 * adjustment records (one record per task and file), the adjustable items of a task and the search text
 * kept for a page (app cache region of the task and page), the rows of the adjusted data page by page, and
 * the deletion of adjustments.
 */
package kd.sit.hcsi.business.caladjust.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.util.SITStringUtils;

public class AdjustDataHelper {

    private static final String ADJUST_OP = "donothing_adjustdetail";

    public static final HRBaseServiceHelper RECORD_HELPER = new HRBaseServiceHelper("hcsi_sinsuradjrec");

    private static final Map<String, String> STATUS = new HashMap<>();

    static {
        STATUS.put("0", "已计算");
        STATUS.put("1", "计算失败");
        STATUS.put("2", "已审核");
    }

    /** The details that have adjustment records and that the user may see for the operation. */
    public static QFilter getAdjustFilter(String opKey) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject record : RECORD_HELPER.queryOriginalCollection("calperson", new QFilter[0])) {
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

    /** The distinct files of the details that pass the filter. */
    public static List<Long> queryCalPersonFileIds(QFilter filter) {
        Set<Long> fileIds = new LinkedHashSet<>();
        for (DynamicObject row : queryCalPersonInfo("sinsurfile", filter)) {
            fileIds.add(row.getLong("sinsurfile"));
        }
        return new ArrayList<>(fileIds);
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

    private static IHRAppCache cache(Long taskId, String pageId) {
        return HRAppCache.get("hcsi_adj_" + taskId + "_" + pageId);
    }

    /** Keeps the task's adjustable items for the page. */
    public static void assembleAndCacheItemMap(Long taskId, String pageId) {
        cacheItemMap(getItemMap(taskId), taskId, pageId);
    }

    public static void cacheItemMap(Map<Long, Map<String, Object>> itemMap, Long taskId, String pageId) {
        cache(taskId, pageId).put("itemMap", itemMap);
    }

    /** The items kept for the page, or null. */
    @SuppressWarnings("unchecked")
    public static Map<Long, Map<String, Object>> getCacheItemMap(Long taskId, String pageId) {
        return cache(taskId, pageId).get("itemMap", Map.class);
    }

    public static void cacheSearchText(String searchText, Long taskId, String pageId) {
        cache(taskId, pageId).put("searchText", searchText);
    }

    public static String getCacheSearchText(Long taskId, String pageId) {
        return cache(taskId, pageId).get("searchText", String.class);
    }

    public static void clearCache(Long taskId, String pageId) {
        cache(taskId, pageId).remove("itemMap");
        cache(taskId, pageId).remove("searchText");
    }

    /**
     * Fills the entry with the page's rows of the adjusted data (see queryGridRows) and keeps their total in
     * the page cache ("adjustDataTotal").
     */
    public static void loadGridData(Long taskId, String pageId, IDataModel model, int pageIndex, int pageRow, IPageCache pageCache, String opKey) {
        List<Map<String, Object>> rows = queryGridRows(taskId, pageId, opKey, new ArrayList<>(0));
        model.deleteEntryData("entryentity");
        DynamicObjectCollection entry = model.getEntryEntity("entryentity");
        for (int i = (pageIndex - 1) * pageRow; i >= 0 && i < Math.min(rows.size(), pageIndex * pageRow); i++) {
            DynamicObject row = entry.addNew();
            rows.get(i).forEach(row::set);
        }
        pageCache.put("adjustDataTotal", String.valueOf(rows.size()));
    }

    /**
     * The adjusted data of the task, by file number: a row per detail with an adjustment record that the
     * user may see for the operation, of the files (else of all that hold the page's search text in their
     * file number, name or employee number): file id ("idstr"), detail id, file number, name, employee
     * number, standard, status, memo and the current value of each item kept for the page ("key_" + id).
     */
    public static List<Map<String, Object>> queryGridRows(Long taskId, String pageId, String opKey, List<Long> fileIds) {
        Map<Long, Map<String, Object>> items = getCacheItemMap(taskId, pageId);
        Map<Long, String> memos = new HashMap<>();
        for (DynamicObject record : RECORD_HELPER.query("calperson,memo", new QFilter("sinsurtask", "=", taskId).toArray())) {
            memos.put(record.getLong("calperson_id"), record.getString("memo"));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        String text = fileIds.isEmpty() ? getCacheSearchText(taskId, pageId) : null;
        for (DynamicObject person : adjustedPersons(taskId, fileIds, text, opKey)) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("idstr", String.valueOf(person.getLong("sinsurfile_id")));
            row.put("personid", String.valueOf(person.getLong("id")));
            row.put("filenumber", person.getString("filenumberdb"));
            row.put("name", person.getString("namedb"));
            row.put("empnumber", person.getString("empnumberdb"));
            row.put("sinsurstd", person.getString("sinsurstdv.name"));
            row.put("status", STATUS.get(person.getString("calstatus")));
            row.put("memo", memos.get(person.getLong("id")));
            for (DynamicObject result : person.getDynamicObjectCollection("entryentity")) {
                if (items != null && items.containsKey(result.getLong("insuranceitem_id"))) {
                    row.put("key_" + result.getLong("insuranceitem_id"), result.getBigDecimal("itemvalue"));
                }
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * The details of the task with adjustment records (of the files, when any) that the user may see for the
     * operation and, when a text is given, hold it in their file number, name or employee number.
     */
    private static DynamicObject[] adjustedPersons(Long taskId, List<Long> fileIds, String text, String opKey) {
        Set<Long> adjusted = new HashSet<>();
        for (DynamicObject record : RECORD_HELPER.query("calperson", new QFilter("sinsurtask", "=", taskId).toArray())) {
            adjusted.add(record.getLong("calperson_id"));
        }
        QFilter filter = new QFilter("sinsurtask", "=", taskId).and("id", "in", adjusted)
            .and(SocialInsuranceCalHelper.getCalPersonAuthorizedDataRuleQFilter(opKey));
        if (!fileIds.isEmpty()) {
            filter.and("sinsurfile", "in", fileIds);
        }
        if (SITStringUtils.isNotEmpty(text)) {
            filter.and(new QFilter("filenumberdb", "match", text).or("namedb", "match", text).or("empnumberdb", "match", text));
        }
        return SocialInsuranceCalHelper.CAL_PERSON_HELPER.query("", filter.toArray(), "filenumberdb");
    }

    /** How many of the files have adjusted details of the task that the user may see for the operation. */
    public static int querySelectAdjustData(Long taskId, List<Long> fileIds, String opKey) {
        return adjustedPersons(taskId, fileIds, null, opKey).length;
    }

    /** The files of the task with adjustment records, among the given ones (all when none is given). */
    public static List<Long> getAdjustDataFileIdList(Long taskId, List<Long> fileIds) {
        QFilter filter = new QFilter("sinsurtask", "=", taskId);
        if (!fileIds.isEmpty()) {
            filter.and("sinsurfile", "in", fileIds);
        }
        Set<Long> out = new LinkedHashSet<>();
        for (DynamicObject record : RECORD_HELPER.query("sinsurfile", filter.toArray())) {
            out.add(record.getLong("sinsurfile_id"));
        }
        return new ArrayList<>(out);
    }

    /** How many adjusted details of the files the user may see for the operation, holding the text when given. */
    public static int getCalPersonDyObjCount(List<Long> fileIds, String searchText, Long taskId, String opKey) {
        return adjustedPersons(taskId, fileIds, searchText, opKey).length;
    }

    /** The calculated details of the task of the files that the user may adjust for the operation. */
    public static List<Object> getPersonIdByFileId(List<String> fileIdStrs, Long taskId, String opKey) {
        List<Long> fileIds = new ArrayList<>();
        fileIdStrs.forEach(id -> fileIds.add(Long.valueOf(id)));
        List<Object> ids = new ArrayList<>();
        getValidDeletePersonObjList(fileIds, taskId, opKey).forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    /** The calculated details (id, file) of the task of the files that the user may adjust for the operation. */
    public static DynamicObjectCollection getValidDeletePersonObjList(List<Long> fileIds, Long taskId, String opKey) {
        QFilter filter = new QFilter("sinsurtask", "=", taskId).and("sinsurfile", "in", fileIds).and("calstatus", "=", "0")
            .and(SocialInsuranceCalHelper.getCalPersonAuthorizedDataRuleQFilter(opKey));
        return SocialInsuranceCalHelper.CAL_PERSON_HELPER.queryOriginalCollection("id,sinsurfile", filter.toArray(), "filenumberdb");
    }

    /**
     * Deletes the adjustment records of the calculated details of the files: an adjusted item of the result
     * is left without a value, an item the adjustment added is removed from it.
     */
    public static void deleteAdjustData(Long taskId, List<String> fileIdStrs, String opKey) {
        for (Object personId : getPersonIdByFileId(fileIdStrs, taskId, opKey)) {
            DynamicObject person = SocialInsuranceCalHelper.CAL_PERSON_HELPER.loadSingle(personId);
            DynamicObject record = RECORD_HELPER.loadDynamicObject(new QFilter("sinsurtask", "=", taskId).and("sinsurfile", "=", person.getLong("sinsurfile_id")));
            if (record == null) {
                continue;
            }
            DynamicObjectCollection results = person.getDynamicObjectCollection("entryentity");
            for (DynamicObject adjusted : record.getDynamicObjectCollection("entryentity")) {
                for (DynamicObject result : new ArrayList<>(results)) {
                    if (result.getLong("insuranceitem_id") == adjusted.getLong("insuranceitem_id")) {
                        if (adjusted.getBoolean("issrc")) {
                            result.set("itemvalue", null);
                        } else {
                            results.remove(result);
                        }
                    }
                }
            }
            SocialInsuranceCalHelper.CAL_PERSON_HELPER.saveOne(person);
            RECORD_HELPER.deleteOne(record.getPkValue());
        }
    }
}
