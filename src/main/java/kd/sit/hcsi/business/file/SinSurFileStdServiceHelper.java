/*
 * Services of the insurance bases of a file: the attributes of the welfare types (bases and limits), the
 * versions of standards and files at a date, the standards a file may use, whether another file of the
 * person insures a welfare type, truncation codes, and the extension points of the bases.
 */
package kd.sit.hcsi.business.file;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.entity.sinsurbase.InsuranceItemDto;
import kd.sdk.sit.hcsi.common.entity.sinsurbase.SinSurFileBaseEntDto;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseAddPageAttributeEvent;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseReplaceNumValueEvent;

public class SinSurFileStdServiceHelper {

    /** The base columns of the bases page and the ids of their insurance properties. */
    public static final Map<String, Long> FILED_INSURANCE_TYPE_ATTR_MAP;

    /** The limit columns of the bases page and the ids of their insurance properties. */
    public static final Map<String, Long> SYSTEM_WELFARE_TYPE_MAP;

    /** The truncation column of a standard's row for each base property. */
    private static final Map<Long, String> TRUNCATION_FIELDS = new HashMap<>();

    static {
        Map<String, Long> bases = new LinkedHashMap<>();
        bases.put("personalcontribution", 1010L);
        bases.put("companycontribution", 1020L);
        FILED_INSURANCE_TYPE_ATTR_MAP = Collections.unmodifiableMap(bases);
        Map<String, Long> limits = new LinkedHashMap<>();
        limits.put("personalupperlimit", 1030L);
        limits.put("personallowerlimit", 1040L);
        limits.put("companyupperlimit", 1050L);
        limits.put("companylowerlimit", 1060L);
        SYSTEM_WELFARE_TYPE_MAP = Collections.unmodifiableMap(limits);
        TRUNCATION_FIELDS.put(1010L, "personaltruncation");
        TRUNCATION_FIELDS.put(1020L, "companytruncation");
    }

    /** The attribute columns (the limits) and their property ids, in a new map the caller may change. */
    public static Map<String, Long> getAttrKeyAndIdMap() {
        return new LinkedHashMap<>(SYSTEM_WELFARE_TYPE_MAP);
    }

    /** The version of the standard (same boid) in force on the date, or null. */
    public static DynamicObject querySinSurStdVersion(Date date, long sinSurStdId) {
        return versionAt("sitbs_sinsurstd", sinSurStdId, date);
    }

    /** The version of the file (same boid) in force on the date, or null. */
    public static DynamicObject querySinSurFileVersion(Date date, long sinSurFileId) {
        return versionAt("hcsi_sinsurfile", sinSurFileId, date);
    }

    private static DynamicObject versionAt(String entity, long id, Date date) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject obj = date == null ? null : helper.loadSingle(id);
        if (obj == null) {
            return null;
        }
        long boid = obj.getLong("boid") == 0L ? id : obj.getLong("boid");
        QFilter sameObject = new QFilter("boid", "=", boid).or(new QFilter("id", "=", boid));
        for (DynamicObject version : helper.query("", new QFilter[] {sameObject}, "bsed desc")) {
            if (covers(version.getDate("bsed"), version.getDate("bsled"), date)) {
                return version;
            }
        }
        return null;
    }

    private static boolean covers(Date start, Date end, Date date) {
        return (start == null || !start.after(date)) && (end == null || !end.before(date));
    }

    /**
     * The limits the standard version gives the welfare types of the file version, as
     * {file version id: {welfare type id: {limit column: value}}}. A limit the welfare type has but the
     * standard gives no value for is reported as "errMsg" + the property id.
     */
    public static Map<Long, Map<Long, Map<String, Object>>> querySinsurFileRefStandardItem(DynamicObject sinSurFileVersion,
                                                                                          Long sinSurStdVid, Date date) {
        Map<Long, Map<String, Object>> byWelfareType = new HashMap<>();
        DynamicObject stdVersion = sinSurStdVid == null || sinSurStdVid == 0L ? null
                : new HRBaseServiceHelper("sitbs_sinsurstd").loadSingle(sinSurStdVid);
        if (stdVersion != null) {
            List<Long> welfareTypeIds = new ArrayList<>();
            for (DynamicObject row : stdVersion.getDynamicObjectCollection("stdentryentity")) {
                welfareTypeIds.add(row.getLong("insurtype.id"));
            }
            Map<Long, Map<Long, Boolean>> settings = queryInsuranceTypeAttrSetting(welfareTypeIds, SYSTEM_WELFARE_TYPE_MAP.values());
            for (DynamicObject row : stdVersion.getDynamicObjectCollection("stdentryentity")) {
                long welfareTypeId = row.getLong("insurtype.id");
                Map<String, Object> values = new HashMap<>();
                for (Map.Entry<String, Long> limit : SYSTEM_WELFARE_TYPE_MAP.entrySet()) {
                    if (!settings.get(welfareTypeId).get(limit.getValue())) {
                        continue;
                    }
                    if (row.getBigDecimal(limit.getKey()) == null) {
                        values.put("errMsg" + limit.getValue(), ResManager.loadKDString("参保标准中无匹配的数据。",
                                "SinSurFileStdServiceHelper_0", "sit-hcsi-business"));
                    } else {
                        values.put(limit.getKey(), row.getBigDecimal(limit.getKey()).toPlainString());
                    }
                }
                byWelfareType.put(welfareTypeId, values);
            }
        }
        Map<Long, Map<Long, Map<String, Object>>> result = new HashMap<>(2);
        result.put(sinSurFileVersion.getLong("id"), byWelfareType);
        return result;
    }

    /** For each welfare type and property: whether the welfare type has the property. */
    public static Map<Long, Map<Long, Boolean>> queryInsuranceTypeAttrSetting(List<Long> welfareTypeIds, Collection<Long> attrIds) {
        Map<Long, Set<Long>> propsByType = new HashMap<>();
        for (DynamicObject type : new HRBaseServiceHelper("sitbs_welfaretype").query("", new QFilter[] {
                new QFilter("id", "in", welfareTypeIds)})) {
            Set<Long> props = new HashSet<>();
            for (DynamicObject row : type.getDynamicObjectCollection("attrentry")) {
                props.add(row.getLong("insuranceprop"));
            }
            propsByType.put(type.getLong("id"), props);
        }
        Map<Long, Map<Long, Boolean>> settings = new HashMap<>();
        for (Long welfareTypeId : welfareTypeIds) {
            Map<Long, Boolean> enabled = new HashMap<>();
            for (Long attrId : attrIds) {
                enabled.put(attrId, propsByType.getOrDefault(welfareTypeId, Collections.emptySet()).contains(attrId));
            }
            settings.put(welfareTypeId, enabled);
        }
        return settings;
    }

    /**
     * Another file of the same person whose stored bases insure the welfare type in a period that overlaps
     * the given one (no end: open), or null.
     */
    public static DynamicObject welfareTypeInsuredFile(long sinSurFileId, long personIndexId, long welfareTypeId,
                                                       Date bsed, Date bsled) {
        QFilter filter = new QFilter("sinsurfile.personindexid", "=", personIndexId)
                .and(new QFilter("sinsurfile.id", "!=", sinSurFileId));
        for (DynamicObject record : new HRBaseServiceHelper("hcsi_sinsurfilestd").query("", new QFilter[] {filter})) {
            for (DynamicObject row : record.getDynamicObjectCollection("entryentity")) {
                Date start = row.getDate("entrybsed");
                Date end = row.getDate("entrybsled");
                if (row.getLong("welfaretypeid") == welfareTypeId && row.getBoolean("insured")
                        && (bsled == null || start == null || !start.after(bsled))
                        && (end == null || bsed == null || !end.before(bsed))) {
                    return record.getDynamicObject("sinsurfile");
                }
            }
        }
        return null;
    }

    /** Hands the bases to the SDK extensions that replace values; none is installed in this module. */
    public static void replaceSinSurBaseNumValue(SinSurFileBaseReplaceNumValueEvent event) {
    }

    /** Hands a page row to the SDK extensions that add columns; none is installed in this module. */
    public static void tableValueSetterAddAttribute(SinSurFileBaseAddPageAttributeEvent event) {
    }

    /** The item's value for the welfare type when it is insured and has the property, else null. */
    public static String parseSinSurFileBaseEntEvent(Map<Long, SinSurFileBaseEntDto> entDtos, long welfareTypeId, boolean insured,
                                                     Long attrId, Map<Long, Map<Long, Boolean>> settings) {
        if (!insured || !settings.get(welfareTypeId).get(attrId) || entDtos == null || entDtos.get(welfareTypeId) == null) {
            return null;
        }
        for (InsuranceItemDto item : entDtos.get(welfareTypeId).getInsuranceItemDtos()) {
            if (attrId.equals(item.getInsurancePropId())) {
                return item.getInsurancePropValue();
            }
        }
        return null;
    }

    /** The end date of bases that do not end: 2999-12-31. */
    public static Date generateBsledDate() {
        Calendar end = Calendar.getInstance();
        end.clear();
        end.set(2999, Calendar.DECEMBER, 31);
        return end.getTime();
    }

    /** The truncation code the standard version sets for the welfare type's base, or "" when none. */
    public static String getTruncationCode(long welfareTypeId, Long attrId, DynamicObject sinSurStdVersion) {
        String field = TRUNCATION_FIELDS.get(attrId);
        for (DynamicObject row : sinSurStdVersion.getDynamicObjectCollection("stdentryentity")) {
            if (field != null && row.getLong("insurtype.id") == welfareTypeId) {
                return row.getString(field) == null ? "" : row.getString(field);
            }
        }
        return "";
    }

    /** The version in force on the date, else the one that starts next after it, else null. */
    public static DynamicObject getSourceVersion(Date date, List<DynamicObject> versions) {
        DynamicObject next = null;
        for (DynamicObject version : versions) {
            Date start = version.getDate("bsed");
            if (covers(start, version.getDate("bsled"), date)) {
                return version;
            }
            if (start != null && start.after(date) && (next == null || start.before(next.getDate("bsed")))) {
                next = version;
            }
        }
        return next;
    }

    /**
     * The standards linked to the welfare payer (through sitbs_coanddimref), within the organisation
     * filter, that are in force on the date; null when there is none.
     */
    public static List<DynamicObject> querySinSurStd(Date date, long welfarePayerId, QFilter orgFilter) {
        List<Long> stdIds = new ArrayList<>();
        for (DynamicObject ref : new HRBaseServiceHelper("sitbs_coanddimref").query("", new QFilter[] {
                new QFilter("welfarepayer.id", "=", welfarePayerId)})) {
            stdIds.add(ref.getLong("sinsurstd.id"));
        }
        List<DynamicObject> stds = new ArrayList<>();
        for (DynamicObject std : new HRBaseServiceHelper("sitbs_sinsurstd").query("", new QFilter[] {
                new QFilter("id", "in", stdIds), orgFilter}, "number")) {
            if (querySinSurStdVersion(date, std.getLong("id")) != null) {
                stds.add(std);
            }
        }
        return stds.isEmpty() ? null : stds;
    }
}
