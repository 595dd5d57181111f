/*
 * Creates or updates a social insurance file from the data of a collaboration rule: the file of the
 * record's employee and welfare payer is created (status A, with the person record of its person and
 * place of welfare when there is none), updated in place (status A) or given a new audited version
 * (status C). The result says how it went: code 200 with one entry per saved record, else 400 with the
 * reason.
 */
package kd.sit.hcsi.business.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.business.history.BaseDataHisHelper;

public class SyncPersonServiceHelper {

    private static final String FILE = "hcsi_sinsurfile";

    private static final String PERSON = "hcsi_sinsurperson";

    /** Fields of a stored file that the record's values never replace. */
    private static final List<String> KEPT = Arrays.asList("number", "status", "boid", "iscurrentversion", "datastatus", "creator", "createtime");

    /**
     * Saves the file of the record (a hcsi_sinsurfile object of the rule); a person or employee it lacks is
     * taken from the task data's API data ("apiDataList": objects by entity name).
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> synchroInfo(DynamicObject record, Map<String, Object> commonParams, Map<String, Object> taskData) {
        Map<String, List<DynamicObject>> apiData = (Map<String, List<DynamicObject>>) taskData.get("apiDataList");
        fillFromApiData(record, "employee", apiData.get("hrpi_employee"));
        fillFromApiData(record, "person", apiData.get("hrpi_person"));
        if (record.get("person") == null && record.get("employee") != null) {
            record.set("person", record.get("employee.person"));
        }
        for (String field : new String[] {"employee", "welfarepayer", "bsed"}) {
            if (record.get(field) == null) {
                return result(400, ResManager.loadKDString("{0}不能为空。", "SyncPersonServiceHelper_0", "sit-hcsi-business",
                    record.getDynamicObjectType().getProperty(field).getDisplayName().getLocaleValue()), null);
            }
        }
        QFilter current = new QFilter("employee", "=", record.getLong("employee.id"));
        BaseDataHisHelper.addHisCurrFilter(current);
        HRBaseServiceHelper files = new HRBaseServiceHelper(FILE);
        DynamicObject stored = files.loadDynamicObject(new QFilter[] {current, new QFilter("welfarepayer", "=", record.getLong("welfarepayer.id")),
            new QFilter("status", "!=", "E")});
        String status = stored == null ? "A" : stored.getString("status");
        if (!"A".equals(status) && !"C".equals(status)) {
            return result(400, ResManager.loadKDString("社保档案{0}的数据状态为已提交，不能同步。", "SyncPersonServiceHelper_1", "sit-hcsi-business",
                stored.getString("number")), null);
        }
        DynamicObject file = stored == null || "C".equals(status) ? files.generateEmptyDynamicObject() : stored;
        if ("C".equals(status)) {
            copy(stored, file);
            file.set("boid", stored.get("boid"));
            file.set("creator", RequestContext.get().getCurrUserId());
            file.set("createtime", new Date());
        }
        copy(record, file);
        if (stored == null && file.get("manageregion") == null) {
            file.set("manageregion", SinsurFileConstants.MANAGEREGION_CHN);
        }
        String opKey = "C".equals(status) ? "saveafteraudit" : "save";
        List<Map<String, Object>> saved = new ArrayList<>();
        TXHandle tx = TX.required();
        try {
            OperationResult opResult = new OperationServiceImpl().localInvokeOperation(opKey, new DynamicObject[] {file}, OperateOption.create());
            if (!opResult.isSuccess()) {
                tx.markRollback();
                List<String> messages = new ArrayList<>();
                for (IOperateInfo info : opResult.getAllErrorOrValidateInfo()) {
                    messages.add(info.getMessage());
                }
                return result(400, String.join(";", messages), null);
            }
            saved.add(entry(FILE, file, opKey));
            DynamicObject person = savePersonIfMissing(file);
            if (person != null) {
                saved.add(entry(PERSON, person, "save"));
            }
        } catch (RuntimeException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
        return result(200, null, saved);
    }

    private static void fillFromApiData(DynamicObject record, String field, List<DynamicObject> apiObjects) {
        if (record.get(field) == null && apiObjects != null && !apiObjects.isEmpty()) {
            record.set(field, apiObjects.get(0));
        }
    }

    /** Copies the source's given values of the file's fields, except the kept ones. */
    private static void copy(DynamicObject source, DynamicObject file) {
        for (String key : ((EntityType) file.getDynamicObjectType()).getFields().keySet()) {
            if (!KEPT.contains(key) && source.containsProperty(key) && source.get(key) != null) {
                file.set(key, source.get(key));
            }
        }
    }

    /** The new person record of the file's person and place of welfare, or null when one is there already. */
    private static DynamicObject savePersonIfMissing(DynamicObject file) {
        HRBaseServiceHelper persons = new HRBaseServiceHelper(PERSON);
        QFilter filter = new QFilter("person", "=", file.getLong("person.id"));
        BaseDataHisHelper.addHisCurrFilter(filter);
        long place = file.getLong("welfarepayer.placeofwelfare.id");
        if (persons.isExists(new QFilter[] {filter, new QFilter("placeofwelfare", "=", place), new QFilter("status", "!=", "E")})) {
            return null;
        }
        DynamicObject person = persons.generateEmptyDynamicObject();
        person.set("person", file.get("person"));
        person.set("employee", file.get("employee"));
        person.set("placeofwelfare", place);
        person.set("bsed", file.get("bsed"));
        person.set("creator", RequestContext.get().getCurrUserId());
        person.set("createtime", new Date());
        person.set("id", ORM.create().genLongId(PERSON));
        person.set("boid", person.get("id"));
        persons.saveOne(person);
        return person;
    }

    private static Map<String, Object> entry(String entity, DynamicObject obj, String opType) {
        Map<String, Object> entry = new HashMap<>(4);
        entry.put("entityNumber", entity);
        entry.put("id", obj.getPkValue());
        entry.put("number", obj.containsProperty("number") ? obj.getString("number") : null);
        entry.put("opType", opType);
        return entry;
    }

    private static Map<String, Object> result(int code, String errorMsg, List<Map<String, Object>> executeResult) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("code", code);
        result.put("errorMsg", errorMsg);
        result.put("executeResult", executeResult);
        return result;
    }
}
