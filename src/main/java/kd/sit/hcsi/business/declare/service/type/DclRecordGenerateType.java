/*
 * Makes declaration records from the insurance files. For each period and insured company one record
 * (open, "A") holds a person per qualifying file (audited, current version, insured normally, valid in
 * the period) that has insurance bases in the period, and an exception row per qualifying file without;
 * a pair without qualifying files gets no record. Pairs holding an open or locked record already are
 * remembered: generateRecordAgain, when add-and-update is on, adds to and updates the open ones. Made for
 * one record (the person page), it brings that record up to date. It reports on the page it was made for.
 */
package kd.sit.hcsi.business.declare.service.type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;

public class DclRecordGenerateType implements IDclRecordType {

    private static final long serialVersionUID = 1L;

    private static final HRBaseServiceHelper RECORDS = new HRBaseServiceHelper("hcsi_dclrecord");

    private static final HRBaseServiceHelper PERSONS = new HRBaseServiceHelper("hcsi_dclperson");

    private static final HRBaseServiceHelper EXPS = new HRBaseServiceHelper("hcsi_dclfileexp");

    private final String pageId;

    private final Set<Long> periodIds;

    private final Set<Long> companyIds;

    private final Long dclRecordId;

    private final List<Long> existingRecordIds = new ArrayList<>();

    private boolean addAndUpdateDclRecord;

    private int created;

    private int updated;

    private int skipped;

    /** For the record list: the periods and companies; for the person page: the one record (else null). */
    public DclRecordGenerateType(String pageId, Set<Long> periodIds, Set<Long> companyIds, Long dclRecordId) {
        this.pageId = pageId;
        this.periodIds = periodIds;
        this.companyIds = companyIds;
        this.dclRecordId = dclRecordId;
    }

    @Override
    public void generateRecord() {
        if (dclRecordId != null) {
            DynamicObject record = RECORDS.loadSingle(dclRecordId);
            if (!"A".equals(record.getString("dclstatus"))) {
                view().showTipNotification(HCSIErrInfoEnum.DCL_PERSON_IS_LOCKED_OR_ABANDONMENT.getErrInfo());
                return;
            }
            boolean changed = sync(record);
            view().invokeOperation("refresh");
            view().showTipNotification(changed ? HCSIErrInfoEnum.DCL_PERSON_UPDATE_RESULT.getErrInfo()
                    : HCSIErrInfoEnum.DCL_RECORD_GENERATE_NOTHING.getErrInfo());
            return;
        }
        for (Long periodId : periodIds) {
            for (Long companyId : companyIds) {
                DynamicObject existing = RECORDS.queryOne("id", new QFilter[] {new QFilter("period", "=", periodId),
                    new QFilter("insuredcompany", "=", companyId), new QFilter("dclstatus", "in", Arrays.asList("A", "B"))});
                if (existing != null) {
                    existingRecordIds.add(existing.getLong("id"));
                    continue;
                }
                DynamicObject record = RECORDS.generateEmptyDynamicObject();
                record.set("period", periodId);
                record.set("insuredcompany", companyId);
                if (queryFiles(record).isEmpty()) {
                    skipped++;
                    continue;
                }
                record.set("number", record.getString("period.number") + "-" + record.getString("insuredcompany.number"));
                record.set("name", record.getString("insuredcompany.name") + record.getString("period.name"));
                record.set("dclstatus", "A");
                sync(record);
                created++;
            }
        }
        if (isDclRecordExists()) {
            view().invokeOperation("refresh");
        } else {
            report();
        }
    }

    @Override
    public boolean isDclRecordExists() {
        return !existingRecordIds.isEmpty();
    }

    @Override
    public void setAddAndUpdateDclRecord(boolean addAndUpdateDclRecord) {
        this.addAndUpdateDclRecord = addAndUpdateDclRecord;
    }

    /** The remembered records: open ones added to and updated when asked, the others skipped. */
    @Override
    public void generateRecordAgain() {
        for (Long id : existingRecordIds) {
            DynamicObject record = RECORDS.loadSingle(id);
            if (addAndUpdateDclRecord && record != null && "A".equals(record.getString("dclstatus"))) {
                updated += sync(record) ? 1 : 0;
            } else {
                skipped++;
            }
        }
        report();
    }

    private IFormView view() {
        return SessionManager.getCurrent().getView(pageId);
    }

    private void report() {
        view().invokeOperation("refresh");
        view().showTipNotification(created + updated == 0 ? HCSIErrInfoEnum.DCL_RECORD_GENERATE_NOTHING.getErrInfo()
                : HCSIErrInfoEnum.DCL_RECORD_GENERATE_RESULT.getErrInfo(created, updated, skipped));
    }

    /** The qualifying files of the record's company in its period. */
    private static List<DynamicObject> queryFiles(DynamicObject record) {
        QFilter filter = new QFilter("welfarepayer", "=", record.getLong("insuredcompany_id"));
        filter.and("status", "=", "C").and("iscurrentversion", "=", "1").and("sinsurstatus", "=", "normal")
                .and("bsed", "<=", record.getDate("period.enddate"))
                .and(new QFilter("bsled", "is null").or("bsled", ">=", record.getDate("period.startdate")));
        return Arrays.asList(new HRBaseServiceHelper("hcsi_sinsurfile").query("", filter.toArray(), "number asc"));
    }

    /**
     * Saves the record with a person per qualifying file with bases in the period (new files added, copied
     * values refreshed), its exception rows and flag rebuilt and its standards; true when any of it changed.
     */
    private static boolean sync(DynamicObject record) {
        if (record.getPkValue() == null || record.getLong("id") == 0L) {
            RECORDS.saveOne(record);
        }
        Date start = record.getDate("period.startdate");
        Date end = record.getDate("period.enddate");
        Map<Long, DynamicObject> persons = new HashMap<>();
        for (DynamicObject person : PERSONS.query("", new QFilter("dclrecord", "=", record.getLong("id")).toArray())) {
            persons.put(person.getLong("sinsurfile_id"), person);
        }
        Set<Long> oldExps = new HashSet<>();
        for (DynamicObject exp : EXPS.queryOriginalCollection("sinsurfile", new QFilter("dclrecord", "=", record.getLong("id")).toArray())) {
            oldExps.add(exp.getLong("sinsurfile"));
        }
        EXPS.deleteByFilter(new QFilter("dclrecord", "=", record.getLong("id")).toArray());
        Set<Long> newExps = new HashSet<>();
        boolean changed = false;
        for (DynamicObject file : queryFiles(record)) {
            QFilter baseFilter = new QFilter("sinsurfile", "=", file.getLong("id")).and("bsed", "<=", end)
                    .and(new QFilter("bsled", "is null").or("bsled", ">=", start));
            DynamicObject[] bases = new HRBaseServiceHelper("hcsi_sinsurfilestd").query("", baseFilter.toArray(), "bsed desc");
            if (bases.length == 0) {
                DynamicObject exp = EXPS.generateEmptyDynamicObject();
                exp.set("dclrecord", record.getLong("id"));
                exp.set("sinsurfile", file.getLong("id"));
                exp.set("billno", file.getString("number"));
                exp.set("name", file.getString("name"));
                exp.set("expdesc", HCSIErrInfoEnum.DCL_RECORD_FILE_WITHOUT_STD.getErrInfo());
                EXPS.saveOne(exp);
                newExps.add(file.getLong("id"));
                continue;
            }
            DynamicObject person = persons.get(file.getLong("id"));
            if (person == null) {
                person = PERSONS.generateEmptyDynamicObject();
                person.set("dclrecord", record.getLong("id"));
                person.set("sinsurfile", file.getLong("id"));
                person.set("declarestatus", "0");
            }
            boolean personChanged = put(person, "billno", file.getString("number")) | put(person, "name", file.getString("name"))
                    | put(person, "empnumber", file.getString("employee.empnumber"))
                    | put(person, "sinsurstd_id", bases[0].getLong("sinsurstd_id"));
            if (personChanged) {
                PERSONS.saveOne(person);
                changed = true;
            }
        }
        Set<Long> stds = new LinkedHashSet<>();
        for (DynamicObject person : PERSONS.queryOriginalCollection("sinsurstd", new QFilter("dclrecord", "=", record.getLong("id")).toArray())) {
            stds.add(person.getLong("sinsurstd"));
        }
        record.set("mulsinsurstd", new ArrayList<>(stds));
        record.set("fileexp", newExps.isEmpty() ? "0" : "1");
        RECORDS.saveOne(record);
        return changed || !oldExps.equals(newExps);
    }

    /** Sets the value when it differs (compared as text); true when it did. */
    private static boolean put(DynamicObject obj, String key, Object value) {
        Object old = obj.get(key);
        if (Objects.equals(old == null ? null : String.valueOf(old), value == null ? null : String.valueOf(value))) {
            return false;
        }
        obj.set(key, value);
        return true;
    }
}
