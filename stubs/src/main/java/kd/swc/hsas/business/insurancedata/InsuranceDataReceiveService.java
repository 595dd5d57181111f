/*
 * Stand-in for the payroll app's side that receives pushed social insurance results: each received
 * calculation detail becomes a row of hsas_insurancedata (period, withholding data, payroll group, batch,
 * item values, whether payroll has used it). A second push of the same detail, an unknown payroll group,
 * and the recall of a missing or used row are refused with a reason.
 */
package kd.swc.hsas.business.insurancedata;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

public class InsuranceDataReceiveService {

    private static final String ENTITY = "hsas_insurancedata";

    private static List<DynamicObject> received(long calPersonId) {
        return DataStore.query(ENTITY, Collections.singletonList(new QFilter("calperson", "=", calPersonId)), null);
    }

    /** Receives a detail; null when taken, else the reason it was refused. */
    public static synchronized String receive(DynamicObject calPerson, String withholdDate, String withholdType, Long payrollGroup, String batchId) {
        if (!received(calPerson.getLong("id")).isEmpty()) {
            return "算薪端已存在该社保明细，不能重复推送。";
        }
        if (payrollGroup != null && !DataStore.exists("hsas_payrollgrp", payrollGroup)) {
            return "薪资核算组不存在。";
        }
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
        row.set("calperson", calPerson.getLong("id"));
        row.set("sinsurperiod", calPerson.getLong("sinsurperiod_id"));
        row.set("withholddate", withholdDate);
        row.set("withholdtype", withholdType);
        row.set("payrollgroup", payrollGroup);
        row.set("batchid", batchId);
        for (DynamicObject item : calPerson.getDynamicObjectCollection("entryentity")) {
            DynamicObject line = row.getDynamicObjectCollection("entryentity").addNew();
            line.set("insuranceitem", item.getLong("insuranceitem_id"));
            line.set("itemvalue", item.getBigDecimal("itemvalue"));
        }
        DataStore.save(row);
        return null;
    }

    /** Takes a received detail back; null when done, else the reason it was refused. */
    public static synchronized String recall(long calPersonId) {
        List<DynamicObject> rows = received(calPersonId);
        if (rows.isEmpty()) {
            return "算薪端不存在该社保明细。";
        }
        if (rows.get(0).getBoolean("used")) {
            return "该社保明细已被算薪使用，不能撤回。";
        }
        DataStore.delete(ENTITY, rows.get(0).getPkValue());
        return null;
    }
}
