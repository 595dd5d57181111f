/*
 * The push of calculation details to payroll and their recall: a push log is written at once, then a
 * thread hands each detail to payroll (push type "1") or takes it back ("2"), marks the details pushed or
 * not pushed, records refusals (and recalls) in the log, and frees the operation's task locks.
 */
package kd.sit.hcsi.business.sdk;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.swc.hsas.business.insurancedata.InsuranceDataReceiveService;

public class KDSocInsuranceSdkHelper {

    private static final HRBaseServiceHelper LOG_HELPER = new HRBaseServiceHelper("hcsi_insurpushlog");

    private static final HRBaseServiceHelper CAL_PERSON_HELPER = new HRBaseServiceHelper("hcsi_calperson");

    public static void pushSocInsuranceToSalary(List<Long> taskIds, DynamicObject[] calPersons, String pushType, String source,
                                                String withholdType, String withholdDate, Long payrollGroup) {
        DynamicObject log = LOG_HELPER.generateEmptyDynamicObject();
        // The number is "PL" followed by the current time to the millisecond (17 digits). It is
        // also handed to payroll as the batch of each pushed detail and stored on the detail.
        log.set("number", "PL" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
        log.set("pushtype", pushType);
        log.set("withholddate", withholdDate);
        log.set("withholdtype", withholdType);
        log.set("payrollgroup", payrollGroup);
        // Counts every detail passed in, including those payroll later refuses.
        log.set("total", calPersons.length);
        log.set("starttime", new Date());
        // The log is saved before the thread starts, so the worker can reload it by this id.
        Object logId = LOG_HELPER.saveOne(log);
        // Only ids go to the thread. Each detail is reloaded there, so the worker sees its state
        // as saved at that moment.
        List<Long> ids = new ArrayList<>();
        for (DynamicObject calPerson : calPersons) {
            ids.add(calPerson.getLong("id"));
        }
        // The caller's request context is captured here and set on the pool thread, so the
        // services called there run in the same context.
        RequestContext ctx = RequestContext.get();
        ThreadPools.executeOnce("sit-socinsurancepush", () -> {
            RequestContext.set(ctx);
            try {
                push(logId, ids, "1".equals(pushType), withholdType, withholdDate, payrollGroup);
            } finally {
                // Runs in finally, so the task locks are freed even when push throws. Any push
                // type other than "1" releases under "donothing_unpush".
                for (Long taskId : taskIds) {
                    MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId), "1".equals(pushType) ? "donothing_push" : "donothing_unpush");
                }
            }
        });
    }

    private static void push(Object logId, List<Long> ids, boolean isPush, String withholdType, String withholdDate, Long payrollGroup) {
        DynamicObject log = LOG_HELPER.loadSingle(logId);
        for (Long id : ids) {
            DynamicObject calPerson = CAL_PERSON_HELPER.loadSingle(id);
            // A non-null result is payroll's refusal reason. Null means the detail was received
            // (push) or taken back (recall).
            String reason = isPush ? InsuranceDataReceiveService.receive(calPerson, withholdDate, withholdType, payrollGroup, log.getString("number"))
                : InsuranceDataReceiveService.recall(id);
            if (reason != null) {
                DynamicObject line = log.getDynamicObjectCollection(isPush ? "pushfailentry" : "recallfailentry").addNew();
                line.set("filenumber", calPerson.getString("filenumberdb"));
                line.set("reason", reason);
                // A refused detail is neither changed nor saved; it only gets a fail line in the
                // log.
                continue;
            }
            // Only recalls list their successes. Pushed details are found through
            // pushlog/pushlognew instead.
            if (!isPush) {
                log.getDynamicObjectCollection("recallsuccessentry").addNew().set("filenumber", calPerson.getString("filenumberdb"));
            }
            calPerson.set("pushstatus", isPush ? "pushed" : "notpush");
            // Recall clears the batch id, while pushlog keeps the number of the latest log either
            // way.
            calPerson.set("batchid", isPush ? log.getString("number") : null);
            calPerson.set("pushlog", log.getString("number"));
            calPerson.set("pushlognew", logId);
            CAL_PERSON_HELPER.saveOne(calPerson);
        }
        // The log is saved once, after the loop. If an exception ends the loop early, its fail
        // lines and end time are not stored, but details saved before then stay changed.
        log.set("endtime", new Date());
        LOG_HELPER.saveOne(log);
    }
}
