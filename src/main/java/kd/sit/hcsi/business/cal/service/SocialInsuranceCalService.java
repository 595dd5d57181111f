/*
 * The social insurance calculation: the licence check of a launch, the calculation of a task's details
 * (hcsi_calperson) from the payer's audited files (or some of them), their bases and the insurance
 * standard, the audit and unaudit of the details of tasks (or of selected details), and the result window
 * of an audit.
 */
package kd.sit.hcsi.business.cal.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.file.SinSurPersonCertCommonHelper;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;

public class SocialInsuranceCalService {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private static final HRBaseServiceHelper FILE_HELPER = new HRBaseServiceHelper("hcsi_sinsurfile");

    /** Audited current files of the payers. */
    public static List<DynamicObject> queryFiles(Collection<Long> payerIds) {
        QFilter filter = new QFilter("welfarepayer", "in", payerIds).and("status", "=", "C").and("iscurrentversion", "=", "1");
        List<DynamicObject> files = new ArrayList<>();
        Collections.addAll(files, FILE_HELPER.query("id,number", filter.toArray(), "number"));
        return files;
    }

    /**
     * The licence check of the files. Refused (or failing), the page gets the result (resultMap,
     * isCheckCertFail), the calculation type and no task, and every item counts as failed; then false.
     */
    @SuppressWarnings("unchecked")
    public boolean checkCert(List<DynamicObject> files, IHRAppCache cache, String calType) {
        cache.put("hasCheckCert", Boolean.TRUE);
        String infoType = HRCertPromptInfoTypeEnum.FORBIDDEN.getName();
        String message;
        try {
            Map<String, Object> result = SinSurPersonCertCommonHelper.verifyCert(files);
            Map<String, String> msg = (Map<String, String>) result.get("msg");
            if (msg == null || !"1".equals(msg.get("showMessageType"))) {
                cache.put("isCheckCertFail", Boolean.FALSE);
                return true;
            }
            infoType = msg.get("infoType") == null ? infoType : msg.get("infoType");
            message = (String) result.get("message");
        } catch (KDBizException e) {
            message = e.getMessage();
        }
        Map<String, Object> resultMap = new HashMap<>(4);
        resultMap.put("infoType", infoType);
        resultMap.put("showMessageType", "1");
        resultMap.put("messageList", new ArrayList<>(Collections.singletonList(message)));
        cache.put("resultMap", resultMap);
        cache.put("isCheckCertFail", Boolean.TRUE);
        cache.put("calType", calType);
        cache.put("calTaskIdList", new ArrayList<Long>());
        cache.put("failCount", cache.get("totalCount", Integer.class));
        return false;
    }

    /**
     * Hands the prepared tasks to the page, then the counts (the wait page closes on them), then
     * calculates each task with the welfare types (null: the task's own), counting the progress.
     */
    public void calculate(IHRAppCache cache, String calType, List<Long> taskIds, Set<Long> welfareTypeIds, List<String> errInfoList,
                          int successCount, int failCount) {
        calculate(cache, calType, taskIds, welfareTypeIds, null, errInfoList, successCount, failCount);
    }

    /** As above, for the given files of the tasks only (all files for null). */
    public void calculate(IHRAppCache cache, String calType, List<Long> taskIds, Set<Long> welfareTypeIds, Collection<Long> fileIds,
                          List<String> errInfoList, int successCount, int failCount) {
        cache.put("calType", calType);
        cache.put("errInfoList", new ArrayList<>(errInfoList));
        cache.put("calTaskIdList", new ArrayList<>(taskIds));
        cache.put("calTotal", taskIds.size());
        cache.put("calDone", 0);
        cache.put("finished", Boolean.FALSE);
        cache.put("failCount", failCount);
        cache.put("successCount", successCount);
        int done = 0;
        for (Long taskId : taskIds) {
            calculateTask(taskId, welfareTypeIds, fileIds);
            cache.put("calDone", ++done);
        }
        cache.put("finished", Boolean.TRUE);
    }

    private static QFilter within(Date start, Date end) {
        return new QFilter("bsed", "<=", end).and(new QFilter("bsled", "is null").or("bsled", ">=", start));
    }

    /**
     * Calculates a task: one detail per audited current file of the payer valid in the period, replacing
     * the details that are neither audited nor pushed. A file's amounts come from its base valid in the
     * period (the latest one) and that base's standard: per insured welfare type of the given types and
     * per side, base x rate / 100, to 2 places. Without a base or standard the detail fails. Each file
     * also gets a generated record; the task keeps the standards used. Only the given files of the task
     * are calculated (all files for null).
     */
    public void calculateTask(long taskId, Set<Long> welfareTypeIds, Collection<Long> fileIds) {
        DynamicObject task = SocialInsuranceCalHelper.SINSURTASK_HELPER.loadSingle(taskId);
        DynamicObject period = task.getDynamicObject("sinsurperiod");
        Date start = period.getDate("startdate");
        Date end = period.getDate("enddate");
        Set<Long> types = new LinkedHashSet<>();
        if (welfareTypeIds != null) {
            types.addAll(welfareTypeIds);
        } else {
            task.getDynamicObjectCollection("welfaretype").forEach(t -> types.add(t.getLong("fbasedataid_id")));
        }
        QFilter fileFilter = new QFilter("welfarepayer", "=", task.getLong("welfarepayer_id")).and("status", "=", "C")
            .and("iscurrentversion", "=", "1").and(within(start, end));
        if (fileIds != null) {
            fileFilter.and("id", "in", fileIds);
        }
        HRBaseServiceHelper persons = SocialInsuranceCalHelper.CAL_PERSON_HELPER;
        HRBaseServiceHelper genDetails = new HRBaseServiceHelper("hcsi_sinsurgendetail");
        Set<Long> stdIds = new LinkedHashSet<>();
        for (DynamicObject file : FILE_HELPER.query("", fileFilter.toArray(), "number")) {
            QFilter ofFile = new QFilter("sinsurtask", "=", taskId).and("sinsurfile", "=", file.getLong("id"));
            if (persons.isExists(ofFile.and(new QFilter("calstatus", "=", "2").or("pushstatus", "=", "pushed")))) {
                continue;
            }
            persons.deleteByFilter(new QFilter("sinsurtask", "=", taskId).and("sinsurfile", "=", file.getLong("id")).toArray());
            genDetails.deleteByFilter(new QFilter("sinsurtask", "=", taskId).and("sinsurfilev", "=", file.getLong("id")).toArray());
            DynamicObject[] bases = new HRBaseServiceHelper("hcsi_sinsurfilestd").query("",
                new QFilter("sinsurfile", "=", file.getLong("id")).and(within(start, end)).toArray(), "bsed desc");
            DynamicObject std = bases.length == 0 ? null : bases[0].getDynamicObject("sinsurstd");
            DynamicObject person = persons.generateEmptyDynamicObject();
            person.set("sinsurtask", taskId);
            person.set("sinsurfile", file.getLong("id"));
            person.set("sinsurfilev", file.getLong("id"));
            person.set("sinsurperiod", period.getLong("id"));
            person.set("filenumberdb", file.getString("number"));
            person.set("namedb", file.getString("name"));
            person.set("empnumberdb", file.getString("employee.empnumber"));
            person.set("pushstatus", "notpush");
            String message = std == null ? ResManager.loadKDString("档案在社保期间内没有有效的社保基数或参保标准。", "SocialInsuranceCalService_0", "sit-hcsi-business") : null;
            if (std != null) {
                stdIds.add(std.getLong("id"));
                person.set("sinsurstdv", std.getLong("id"));
                addItems(person, bases[0], std, types);
            }
            person.set("calstatus", message == null ? "0" : "1");
            person.set("calmsg", message);
            persons.saveOne(person);
            DynamicObject genDetail = genDetails.generateEmptyDynamicObject();
            genDetail.set("sinsurtask", taskId);
            genDetail.set("sinsurfilev", file.getLong("id"));
            genDetail.set("sinsurstd", std == null ? null : std.getLong("id"));
            genDetail.set("result", message == null ? "1" : "0");
            genDetail.set("message", message);
            genDetails.saveOne(genDetail);
        }
        task.set("mulsinsurstd", new ArrayList<>(stdIds));
        SocialInsuranceCalHelper.SINSURTASK_HELPER.saveOne(task);
    }

    private static void addItems(DynamicObject person, DynamicObject base, DynamicObject std, Set<Long> types) {
        for (DynamicObject row : base.getDynamicObjectCollection("entryentity")) {
            long typeId = row.getLong("welfaretypeid");
            if (!row.getBoolean("insured") || !types.contains(typeId)) {
                continue;
            }
            for (DynamicObject stdRow : std.getDynamicObjectCollection("stdentryentity")) {
                if (stdRow.getLong("insurtype_id") == typeId) {
                    addItem(person, stdRow.getLong("personalitem_id"), row.getBigDecimal("personalcontribution"), stdRow.getBigDecimal("personalrate"));
                    addItem(person, stdRow.getLong("companyitem_id"), row.getBigDecimal("companycontribution"), stdRow.getBigDecimal("companyrate"));
                }
            }
        }
    }

    private static void addItem(DynamicObject person, long itemId, BigDecimal base, BigDecimal rate) {
        if (itemId != 0L && base != null && rate != null) {
            DynamicObject line = person.getDynamicObjectCollection("entryentity").addNew();
            line.set("insuranceitem", itemId);
            line.set("itemvalue", base.multiply(rate).divide(HUNDRED, 2, RoundingMode.HALF_UP));
        }
    }

    /**
     * Audits (calculated details become audited) or unaudits (audited, not pushed details become
     * calculated) the details of the tasks under the operation's lock; closed or deleted tasks and unfit
     * details are failures by reason. The result goes to the user's cache region, and the progress page
     * opened on the view hands it to the task list when it closes.
     */
    public void auditOrUnauditInSinsurTask(List<Long> taskIds, IFormView view, SocialOperationEnum operation, String recordId) {
        String opKey = operation.getOperationKey();
        boolean audit = operation == SocialOperationEnum.OP_AUDIT;
        Map<String, List<String>> failFileNumbers = new LinkedHashMap<>();
        int fileNum = 0;
        for (Long taskId : taskIds) {
            DynamicObject task = SocialInsuranceCalHelper.SINSURTASK_HELPER.loadSingle(taskId);
            if (task == null || "2".equals(task.getString("taskstatus"))) {
                fileNum++;
                failFileNumbers.computeIfAbsent(ResManager.loadKDString("社保计算任务已关闭或已删除", "SocialInsuranceCalService_1", "sit-hcsi-business"),
                    k -> new ArrayList<>()).add(task == null ? String.valueOf(taskId) : task.getString("number"));
                continue;
            }
            MutexServiceHelper.require("hcsi_sinsurtask", String.valueOf(taskId), opKey);
            for (DynamicObject person : SocialInsuranceCalHelper.CAL_PERSON_HELPER.query("", new QFilter("sinsurtask", "=", taskId).toArray(), "filenumberdb")) {
                fileNum++;
                String reason = unfit(person, audit);
                if (reason != null) {
                    failFileNumbers.computeIfAbsent(ResManager.loadKDString(reason, "SocialInsuranceCalService_2", "sit-hcsi-business"),
                        k -> new ArrayList<>()).add(person.getString("filenumberdb"));
                    continue;
                }
                person.set("calstatus", audit ? "2" : "0");
                SocialInsuranceCalHelper.CAL_PERSON_HELPER.saveOne(person);
            }
        }
        String region = "openResultWindowsParam_" + RequestContext.get().getCurrUserId();
        ISITAppCache cache = SITAppCache.get(region);
        cache.put("failFileNumbers", failFileNumbers);
        cache.put("opKey", opKey);
        cache.put("fileNum", fileNum);
        cache.put("taskIds", new ArrayList<>(taskIds));
        cache.put("finished", Boolean.TRUE);
        FormShowParameter progress = SocialInsuranceCalHelper.getLoadingCalProgressForm(null, false);
        progress.setCloseCallBack(new kd.bos.form.CloseCallBack(SocialInsuranceCalHelper.TASK_LIST_PLUGIN, "audit_progress_callback_id"));
        progress.setCustomParam("cacheRegion", region);
        view.showForm(progress);
    }

    /** True, with an error on the page, when one of the tasks is closed or gone. */
    public boolean checkTaskIfShotDown(IFormView view, List<Long> taskIds, String opName) {
        for (Long taskId : taskIds) {
            DynamicObject task = SocialInsuranceCalHelper.SINSURTASK_HELPER.loadSingle(taskId);
            if (task == null || "2".equals(task.getString("taskstatus"))) {
                view.showErrorNotification(ResManager.loadKDString("社保计算任务已关闭或已删除，不能{0}。", "SocialInsuranceCalService_4", "sit-hcsi-business", opName));
                return true;
            }
        }
        return false;
    }

    /**
     * Audits (calculated details become audited) or unaudits (audited, not pushed details become
     * calculated) the selected details of the tasks, all of their details when none is selected; the page
     * shows the result.
     */
    public void auditOrUnauditBySelectedDetailIds(IFormView view, List<Long> taskIds, List<Long> detailIds, String opKey) {
        boolean audit = SocialOperationEnum.OP_AUDIT.getOperationKey().equals(opKey);
        QFilter filter = new QFilter("sinsurtask", "in", taskIds);
        if (!detailIds.isEmpty()) {
            filter.and("id", "in", detailIds);
        }
        Map<String, List<String>> failFileNumbers = new LinkedHashMap<>();
        DynamicObject[] details = SocialInsuranceCalHelper.CAL_PERSON_HELPER.query("", filter.toArray(), "filenumberdb");
        for (DynamicObject person : details) {
            String reason = unfit(person, audit);
            if (reason != null) {
                failFileNumbers.computeIfAbsent(ResManager.loadKDString(reason, "SocialInsuranceCalService_2", "sit-hcsi-business"),
                    k -> new ArrayList<>()).add(person.getString("filenumberdb"));
                continue;
            }
            person.set("calstatus", audit ? "2" : "0");
            SocialInsuranceCalHelper.CAL_PERSON_HELPER.saveOne(person);
        }
        openResultWindows(view, failFileNumbers, opKey, details.length);
    }

    /** Why the detail cannot be audited (or unaudited); null when it can. */
    private static String unfit(DynamicObject person, boolean audit) {
        String status = person.getString("calstatus");
        if (audit) {
            return "0".equals(status) ? null : ("2".equals(status) ? "明细已审核" : "明细未计算成功");
        }
        return !"2".equals(status) ? "明细未审核" : ("pushed".equals(person.getString("pushstatus")) ? "明细已推送至算薪" : null);
    }

    /** A success tip when nothing failed, else the result form: counts, then each reason's file numbers. */
    public void openResultWindows(IFormView view, Map<String, List<String>> failFileNumbers, String opKey, int fileNum) {
        String opName = MutexServiceHelper.getOperateName("hcsi_sinsurtask", opKey);
        List<String> messages = new ArrayList<>();
        int failNum = 0;
        if (failFileNumbers != null) {
            for (Map.Entry<String, List<String>> e : failFileNumbers.entrySet()) {
                failNum += e.getValue().size();
                messages.add(e.getKey() + "：" + String.join("，", e.getValue()));
            }
        }
        if (failNum == 0) {
            view.showSuccessNotification(HCSIErrInfoEnum.COMMON_OPERATE_SUCCESSFULLY.getErrInfo(opName));
            return;
        }
        String title = MessageFormat.format(ResManager.loadKDString("共{0}条数据，{1}成功{2}条，失败{3}条", "SocialInsuranceCalService_3",
            "sit-hcsi-business"), fileNum, opName, fileNum - failNum, failNum);
        view.showForm(SITShowFormServiceHelper.getOperationResultParameter(opName, title, messages));
    }
}
