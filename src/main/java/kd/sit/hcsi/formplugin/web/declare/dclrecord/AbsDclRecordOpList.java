/*
 * Guards list operations on declaration records ("hcsi_dclrecord") with a per-record mutex, so
 * that two network-controlled operations cannot run on the same record at once. beforeDoOperation
 * collects the target record ids and tries to lock each one through addDclRecordMutexLock. It
 * drops the already-locked records from the selection and stores the remaining ids and the lock
 * error messages in the OperateOption as Base64 strings. afterDoOperation reads those variables
 * back, releases the locks, and merges the lock errors with the operation's own errors into one
 * report. Subclasses also get helpers for list filters, operation logs and operation names.
 */
package kd.sit.hcsi.formplugin.web.declare.dclrecord;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * 申报记录列表操作互斥控制基类
 */
public abstract class AbsDclRecordOpList extends AbstractListPlugin implements SITBaseConstants {

    protected static final Log log = LogFactory.getLog(AbsDclRecordOpList.class);

    /**
     * 操作时检查出的加锁错误消息列表, 在operation获取.
     */
    public static final String OP_LOCK_ERROR = "opLockError";
    /**
     * 操作时锁定的申报记录id, 在operation获取.
     */
    public static final String DCL_RECORD_IDS = "dclRecordIds";
    /**
     * 标识当前操作是否为互斥校验的操作，0否，1是
     */
    public static final String IS_MUTEX_OP = "isMutexOp";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption option = formOperate.getOption();
        String operateKey = formOperate.getOperateKey();
        String formId = ((IListView) this.getView()).getBillFormId();

        List<Long> dclRecordIdList = new ArrayList<>(10);
        List<String> msg = new ArrayList<>(10);
        // Only operations that the mutex service lists as network-controlled for the declaration
        // record entity are locked; every other operation skips straight to storing empty lists
        // below.
        if (getNetCtrlOpKeys().contains(operateKey)) {
            Map<Long, String> result = new HashMap<>(16);
            int totalNum = 0;
            // 申报人员界面，对当前申报记录进行互斥校验
            if ("hcsi_dclperson".equals(formId)) {
                // On the declaration person page the record id comes from the page's custom
                // parameter, so exactly one record is checked; when SocialInsuranceCalHelper
                // reports the batch operation as completed, no lock is taken and totalNum stays 0.
                Long dclRecordId = getView().getFormShowParameter().getCustomParam("dclRecordId");
                dclRecordIdList.add(dclRecordId);
                boolean isBatchOpCompleted = SocialInsuranceCalHelper.isBatchOpCompleted(option);
                if (!isBatchOpCompleted) {
                    result = addDclRecordMutexLock(dclRecordIdList, operateKey, false);
                    totalNum = 1;
                }
            }

            if ("hcsi_dclrecord".equals(formId)) {
                ListSelectedRowCollection listSelectedData = getSelectedRows();
                // With nothing selected the method returns before any option variable is written,
                // so afterDoOperation finds no stored ids or messages.
                if (listSelectedData.isEmpty()) {
                    return;
                }
                // 批量操作，判断加锁
                dclRecordIdList = listSelectedData
                        .stream()
                        .map(data -> (Long) data.getPrimaryKeyValue())
                        .collect(Collectors.toList());
                totalNum = dclRecordIdList.size();
                // addDclRecordMutexLock removes locked ids from dclRecordIdList in place, so after
                // this call the list holds only the ids that were free and are now locked.
                result = addDclRecordMutexLock(dclRecordIdList, operateKey, true);
                Set<Long> idSet = new HashSet<>(dclRecordIdList);
                // 删除锁定的记录
                listSelectedData.removeIf(row -> !idSet.contains((Long) row.getPrimaryKeyValue()));
                formOperate.setListSelectedData(listSelectedData);
            }

            msg = result.entrySet().stream()
                    .map(Map.Entry::getValue)
                    .collect(Collectors.toCollection(() -> new ArrayList<>(10)));

            // Every target was locked by another operation, so the operation is cancelled and the
            // report shows totalNum records with 0 successes.
            if (CollectionUtils.isEmpty(dclRecordIdList)) {
                args.setCancel(true);
                showErrorMsg(msg, totalNum, 0, formOperate.getOperateName().getLocaleValue());
            }

            option.setVariableValue(IS_MUTEX_OP, "1");
        }
        // These variables are written for every operation that reaches this point; for operations
        // outside the network-controlled set both lists are empty.
        option.setVariableValue(OP_LOCK_ERROR, SerializationUtils.serializeToBase64(msg));
        option.setVariableValue(DCL_RECORD_IDS, SerializationUtils.serializeToBase64(dclRecordIdList));
        recordMutexInfo(option, dclRecordIdList);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = args.getOperateKey();
        if (!getNetCtrlOpKeys().contains(operateKey)) {
            log.info("AbsDclRecordOpList.afterDoOperation: netCtrlOpKeys does not contain {}.", operateKey);
            return;
        }
        OperateOption option = formOperate.getOption();
        // Reads back what beforeDoOperation stored; the fallback value applies when the variable
        // was never set, as after the early return on an empty selection.
        List<Long> dclRecordIds = (List<Long>) SerializationUtils.deSerializeFromBase64(
                option.getVariableValue(DCL_RECORD_IDS, SerializationUtils.serializeToBase64(Collections.emptyList())));
        List<String> msg = (List<String>) SerializationUtils.deSerializeFromBase64(
                option.getVariableValue(OP_LOCK_ERROR, SerializationUtils.serializeToBase64(Collections.emptyList())));
        int lockedNum = msg.size();

        // Locks are released before any message handling, so they are freed whether or not lock
        // errors were recorded.
        releaseDclRecordMutexLock(dclRecordIds, operateKey);
        // Without lock errors the framework's own result and message are left untouched.
        if (msg.isEmpty()) {
            return;
        }

        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            log.info("AbsDclRecordOpList.afterDoOperation: operationResult is empty.");
            return;
        }
        // msg is non-empty at this point, so this always marks the result as unsuccessful.
        operationResult.setSuccess(operationResult.isSuccess() && msg.isEmpty());

        List<IOperateInfo> errorInfoList = operationResult.getAllErrorOrValidateInfo();
        for (IOperateInfo info : errorInfoList) {
            msg.add(info.getMessage());
        }
        // Records skipped for a lock count towards the total and the failures.
        int totalNum = operationResult.getBillCount() + lockedNum;
        int successNum = operationResult.getSuccessPkIds().size();

        // The framework's default message is suppressed so the user sees one combined report built
        // from the lock errors plus the operation's own error and validation messages.
        operationResult.setShowMessage(false);
        showErrorMsg(msg, totalNum, successNum, formOperate.getOperateName().getLocaleValue());
    }

    protected Map<Long, String> addDclRecordMutexLock(List<Long> dclRecordIdList, String operateKey,
                                                      boolean isDclRecordForm) {
        Map<Long, String> result = new HashMap<>(16);

        Map<Long, String> idNameMap = queryDclRecordById(dclRecordIdList);
        // An explicit iterator is used because locked ids are removed from the caller's list
        // during the loop.
        for (Iterator<Long> iterator = dclRecordIdList.iterator(); iterator.hasNext(); ) {
            Long dclRecord = iterator.next();
            BaseResult<MutexLockInfo> lockInfo = MutexServiceHelper
                    .getMutexLockInfo("hcsi_dclrecord", String.valueOf(dclRecord), operateKey);

            // 单据上锁时，操作时也需要判断申报记录是否被上锁（上锁时如果被操作了则上锁不成功；操作时如果被上锁了，则也不能操作）
            Set<String> allLockKeys = MutexServiceHelper.getDataEntityNetCtrlOperate("hcsi_dclrecord");
            // An existing lock only blocks the current operation when it was taken by one of the
            // entity's network-controlled operations; any other lock is skipped, and that record
            // is neither reported nor locked.
            if (lockInfo.isSuccess()) {
                if (!allLockKeys.contains(lockInfo.getData().getOpKey())) {
                    continue;
                }
                String lockedOpName = getOperateName(lockInfo.getData().getOpKey());
                String currOpName = getOperateName(operateKey);
                String errorMessage;
                // The list page message names the record through idNameMap, while the person page
                // message leaves the name out because only one record is involved.
                if (isDclRecordForm) {
                    errorMessage = HCSIErrInfoEnum.DCL_RECORD_LOCKED
                            .getErrInfo(idNameMap.get(dclRecord), lockedOpName, currOpName);
                } else {
                    errorMessage = HCSIErrInfoEnum.DCL_PERSON_LOCKED
                            .getErrInfo(lockedOpName, currOpName);
                }
                result.put(dclRecord, errorMessage);
                iterator.remove();
                continue;
            }

            // When called from beforeDoOperation this always holds, so every record not blocked
            // above gets a lock under the current operation key.
            if (getNetCtrlOpKeys().contains(operateKey)) {
                // 若未被锁定，则直接加锁。netCtrlOpKeys 需要上锁
                MutexServiceHelper.require("hcsi_dclrecord", String.valueOf(dclRecord), operateKey);
            }
        }
        return result;
    }

    /**
     * Tries to release every id even after a failure; the result is true only if all releases
     * succeeded, and it is true for an empty collection.
     */
    protected boolean releaseDclRecordMutexLock(Collection<Long> dclRecordList, String opKey) {
        boolean isRelease = true;
        for (Long dclRecord : dclRecordList) {
            BaseResult<MutexLockInfo> baseResult =
                    MutexServiceHelper.release("hcsi_dclrecord", String.valueOf(dclRecord), opKey);
            isRelease = baseResult.isSuccess() && isRelease;
        }
        return isRelease;
    }

    private void showErrorMsg(List<String> msg, int totalNum, int successNum, String opName) {
        // 只有一条且全都失败的，就直接使用 toast 提示
        if (totalNum == 1 && msg.size() == 1) {
            this.getView().showTipNotification(msg.get(0));
        } else {
            String title = HCSIErrInfoEnum.DCL_RECORD_COMMON_SUM_ERROR
                    .getErrInfo(totalNum, opName, successNum, totalNum - successNum);
            this.getView().showForm(SITShowFormServiceHelper
                    .getOperationResultParameter(opName, title, msg));
        }
    }

    /**
     * 按申报记录id查询, 返回 id 到 name 的映射
     *
     * @param dclRecordIdList 申报记录Id
     */
    private static Map<Long, String> queryDclRecordById(List<Long> dclRecordIdList) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_dclrecord");
        QFilter filter = new QFilter("id", "in", dclRecordIdList);
        DynamicObjectCollection collection =
                helper.queryOriginalCollection("id,name", new QFilter[]{filter});
        // Duplicate ids keep the first name seen; ids with no matching row are absent, so
        // idNameMap.get returns null for them.
        return collection.stream()
                .collect(Collectors.toMap(data -> data.getLong("id"), data -> data.getString("name"),
                        (oldVal, newVal) -> oldVal));
    }

    protected Set<String> getNetCtrlOpKeys() {
        return MutexServiceHelper.getDataEntityNetCtrlOperate("hcsi_dclrecord");
    }

    protected String getOperateName(String opKey) {
        return MutexServiceHelper.getOperateName("hcsi_dclrecord", opKey);
    }

    protected void addListQFilter(QFilter filter) {
        // The page-cache entry keyed by page id plus "export_adjustdata" exists only while the
        // list's current filters are read, and it is removed right after.
        this.getPageCache().put(this.getView().getPageId() + "export_adjustdata", "donothing_export_person");
        Optional.ofNullable(((BillList) this.getView().getControl("billlistap")).generalFilterParameter().getQFilters()).ifPresent((qFilters) -> {
            // Each QFilter from the list's general filter parameter is passed to filter.and; a
            // null filter list is skipped.
            qFilters.forEach(filter::and);
        });
        this.getPageCache().remove(this.getView().getPageId() + "export_adjustdata");
    }

    /**
     * Logs under application "hcsi" and the current list's form id, using the operation's display
     * name as the description.
     */
    protected void recordSuccessfulOpLog(String opKey) {
        String opDesc = getOperateName(opKey);
        SITLogServiceHelper.addLog("hcsi", ((IListView) this.getView()).getBillFormId(), opDesc,
                HCSIErrInfoEnum.COMMON_OPERATE_SUCCESSFULLY.getErrInfo(opDesc));
    }

    protected void recordFailedOpLog(String opKey) {
        String opDesc = getOperateName(opKey);
        SITLogServiceHelper.addLog("hcsi", ((IListView) this.getView()).getBillFormId(), opDesc,
                HCSIErrInfoEnum.COMMON_OPERATE_FAILED.getErrInfo(opDesc));
    }

    /**
     * Fixed set of the mark-declare and undeclare operation keys; it is protected and non-final,
     * so subclasses can return their own set.
     */
    protected Collection<String> getOpKeys() {
        return Sets.newHashSet("donothing_mark_declare", "donothing_undeclare");
    }

    protected void recordMutexInfo(OperateOption option, Collection<Long> dclRecordIds) {
        // Written for every operation, including those with an empty id list; it sets the release
        // flag together with the entity number and the Base64 id list.
        option.setVariableValue("NeedReleaseMutex", Boolean.TRUE.toString());
        option.setVariableValue("MutexEntityNumber", "hcsi_dclrecord");
        option.setVariableValue("MutexEntityPKIds", SerializationUtils.serializeToBase64(dclRecordIds));
    }

}
