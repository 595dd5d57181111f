/*
 * Handles operations on a list of declared persons that belongs to one declaration record: export,
 * marking as declared, undeclaring and updating persons. beforeDoOperation routes each operation
 * key to batch execution, to export or to a confirmation prompt. confirmCallBack re-invokes the
 * mark operation with a flag so that the second pass skips the prompt. afterDoOperation refreshes
 * the list or regenerates the record. The declaration record and its status come from a DTO read
 * from the form's custom parameters. Cancelled or empty paths release the record's mutex lock for
 * the operation key.
 */
package kd.sit.hcsi.formplugin.web.declare.dclperson;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.service.InsuranceStandardService;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.declare.dto.DclPersonCacheDTO;
import kd.sit.hcsi.business.declare.export.DclPersonDownLoadTask;
import kd.sit.hcsi.business.declare.helper.DclRecordHelper;
import kd.sit.hcsi.business.declare.service.DclRecordService;
import kd.sit.hcsi.business.declare.service.type.IDclRecordType;
import kd.sit.hcsi.formplugin.web.declare.dclrecord.AbsDclRecordOpList;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;
import kd.sit.sitbp.formplugin.web.SITOpBatchExecutePlugin;

/**
 * 申报人员列表界面操作插件
 */
public class DclPersonOpList extends AbsDclRecordOpList {

    /**
     * Option variable whose presence tells beforeDoOperation that the user already confirmed
     * marking all rows; confirmCallBack sets it to "true", but only its presence is tested.
     */
    private static final String IS_CONFIRM_DECLARE = "isConfirmDeclare";
    /**
     * Links the confirm dialog shown in beforeDoOperation to its case in confirmCallBack.
     */
    private static final String CONFIRM_CALBACKID_DECLARE = "confirm_calbackid_declare";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        DclPersonCacheDTO dclPersonCacheDTO = this.getDclPersonCacheDTO();
        Long dclRecordId = dclPersonCacheDTO.getDclRecordId();
        // Declaration record ids arrive Base64-serialized in the operation option, and they are
        // the ids whose mutex lock gets released on cancelled paths.
        @SuppressWarnings("unchecked")
        List<Long> dclRecordIds = (List<Long>) SerializationUtils.deSerializeFromBase64(formOperate.getOption().getVariableValue("dclRecordIds"));// 申报记录ids

        // Defaults to "0" when the variable is absent, so only a mutex operation with no record
        // ids skips all handling below.
        String isMutexOp = formOperate.getOption().getVariableValue("isMutexOp","0");// 是否互斥操作
        if ("1".equals(isMutexOp) && CollectionUtils.isEmpty(dclRecordIds)) {// 互斥操作且无申报记录时不处理
            return;
        }

        switch (operateKey) {
            case "donothing_export_person":
                // The primary keys of the selected rows are exported; an empty selection makes
                // exportDclPerson export every row of the record that matches the list filters.
                ListSelectedRowCollection listSelectedData = this.getSelectedRows();
                //我的申报-申报人员
                List<Long> dclPersonIds = listSelectedData.stream().map(data -> (Long) data.getPrimaryKeyValue()).collect(Collectors.toList());
                this.exportDclPerson(dclPersonIds);
                break;
            case "donothing_mark_declare":
                // The record id goes into the option as a string for the batch operation; a null
                // id becomes the text "null".
                formOperate.getOption().setVariableValue("dclRecordId", String.valueOf(dclRecordId));
                // With an explicit selection, those rows form the batch directly and no
                // confirmation is asked.
                if (!this.getSelectedRows().isEmpty()) {
                    ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
                    args.setListSelectedData(listSelectedRows);// 设置此批次操作的数据
                    SITOpBatchExecutePlugin.invokeBatchOp(args);
                    return;
                }
                //操作是否执行完毕
                boolean batchOpCompleted = SocialInsuranceCalHelper.isBatchOpCompleted(formOperate.getOption());
                if (batchOpCompleted)
                    return;
                //批量申报确认
                if (formOperate.getOption().tryGetVariableValue(IS_CONFIRM_DECLARE, new RefObject<>())) {
                    ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
                    Map<Object, String> pkIdAndFileNumberMap = this.queryCurrentPageData();
                    // Nothing matches, so the user is told, the lock taken for this operation is
                    // released and the operation is cancelled.
                    if (pkIdAndFileNumberMap.size() == 0) {
                        this.getView().showTipNotification(HCSIErrInfoEnum.DCL_PERSON_NOTHING_NEED_MARK_DCL_LABEL.getErrInfo());
                        //释放本次操作申报模版独占锁
                        releaseDclRecordMutexLock(dclRecordIds, operateKey);
                        args.setCancel(true);
                        return;
                    } else {
                        // Each matching person becomes a selected row carrying its billno, for
                        // example id 7 with billno B1 gives a row (7, selected, B1).
                        pkIdAndFileNumberMap.forEach((pkId, billNo) -> {
                            ListSelectedRow selectedRow = new ListSelectedRow(pkId, Boolean.TRUE);
                            selectedRow.setBillNo(billNo);
                            selectedRows.add(selectedRow);
                        });
                    }
                    args.setListSelectedData(selectedRows);// 设置此批次操作的数据
                    SITOpBatchExecutePlugin.invokeBatchOp(args);
                } else {
                    // This invocation is cancelled and its lock released; a Yes answer starts a
                    // fresh invocation from confirmCallBack.
                    this.getView().showConfirm(HCSIErrInfoEnum.DCL_PERSON_MARK_DCL_LABEL.getErrInfo(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_CALBACKID_DECLARE));
                    //释放本次操作申报模版独占锁
                    releaseDclRecordMutexLock(dclRecordIds, operateKey);
                    args.setCancel(true);
                }
                break;
            case "donothing_undeclare":
                // Undeclare always runs in batches over the list's own selection, with no
                // confirmation.
                formOperate.getOption().setVariableValue("dclRecordId", String.valueOf(dclRecordId));
                SITOpBatchExecutePlugin.invokeBatchOp(args);
                break;
            case "donothing_update_person":
                // An update is refused while the cached declaration status is "D".
                if ("D".equals(dclPersonCacheDTO.getDclStatus())) {
                    this.getView().showTipNotification(HCSIErrInfoEnum.DCL_PERSON_IS_LOCKED_OR_ABANDONMENT.getErrInfo());
                    args.setCancel(true);
                    return;
                }
                break;
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        OperationResult operationResult = args.getOperationResult();
        switch (args.getOperateKey()) {
            case "donothing_mark_declare":
            case "donothing_undeclare":
                // The list refreshes only when at least one primary key succeeded; a result with
                // no successes leaves the view as is.
                if (operationResult != null && operationResult.getSuccessPkIds() != null && operationResult.getSuccessPkIds().size() > 0)
                    // 执行成功后，刷新列表显示标记
                    this.getView().invokeOperation("refresh");
                break;
            case "donothing_update_person":
                DclPersonCacheDTO dclPersonCacheDTO = this.getDclPersonCacheDTO();
                // On failure only the lock of the single cached record is released; on success the
                // record type for this page, if found, regenerates the record.
                if (operationResult != null && !operationResult.isSuccess()) {
                    //释放本次操作申报模版独占锁
                    releaseDclRecordMutexLock(Collections.singletonList(dclPersonCacheDTO.getDclRecordId()), "donothing_update_person");
                    return;
                }
                Optional<IDclRecordType> iDclRecordTypeOp = DclRecordService.getDclPersonListView(this.getView().getPageId(), dclPersonCacheDTO);
                iDclRecordTypeOp.ifPresent(IDclRecordType::generateRecord);
                break;
            default:
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case CONFIRM_CALBACKID_DECLARE:
                // Only Yes re-invokes the operation; the lock was already released when the prompt
                // was shown, so any other answer needs no cleanup.
                if (MessageBoxResult.Yes == event.getResult()) {
                    OperateOption declareOp = OperateOption.create();
                    declareOp.setVariableValue(IS_CONFIRM_DECLARE, Boolean.TRUE.toString());
                    this.getView().invokeOperation("donothing_mark_declare", declareOp);
                }
                break;
            default:
        }
    }

    @Override
    protected Set<String> getNetCtrlOpKeys() {
        // Removes update-person from the set returned by the parent, so that operation no longer
        // falls under the parent's network control.
        Set<String> netCtrlOpKeys = super.getNetCtrlOpKeys();
        netCtrlOpKeys.remove("donothing_update_person");
        return netCtrlOpKeys;
    }

    /**
     * 导出申报人信息
     *
     */
    private void exportDclPerson(List<Long> dclPersonIds) {
        DclPersonCacheDTO dclPersonCacheDTO = this.getDclPersonCacheDTO();

        // Holds one entry, mapping the cached record id to its display scheme version id, and its
        // keys also name the lock to release.
        Map<Long, Long> recordIdAndScmIdMap = new LinkedHashMap<>(1);
        recordIdAndScmIdMap.put(dclPersonCacheDTO.getDclRecordId(), dclPersonCacheDTO.getDclDisplayScmVId());
        DclPersonDownLoadTask task = new DclPersonDownLoadTask(recordIdAndScmIdMap, this.getView());
        boolean hasData = !CollectionUtils.isEmpty(dclPersonIds);
        if (hasData) {
            // Selected ids are narrowed to those the user may export under the data rule. For
            // example, selected [1,2,3] with authorized {1,3} leaves [1,3]. The caller's list is
            // changed in place by retainAll.
            QFilter filter = new QFilter("id", "in", dclPersonIds);
            filter.and(DclRecordHelper.getDclPersonAuthorizedDataRuleQFilter("donothing_export_person"));
            List<DynamicObject> dclPersons = DclRecordHelper.queryDclPersonsByQFilter("id", filter, "billno asc");
            Set<Long> authorizedDclPersonIds = dclPersons.stream().map(dclPersonDy -> dclPersonDy.getLong("id")).collect(Collectors.toSet());
            dclPersonIds.retainAll(authorizedDclPersonIds);
            hasData = !CollectionUtils.isEmpty(dclPersonIds);
            if (hasData)
                task.addData(String.valueOf(dclPersonCacheDTO.getDclRecordId()), 100, dclPersonIds, 1);
        } else {//导出全部
            // With no selection, every person of the record that passes the list's own filters is
            // exported, in billno order.
            QFilter filter = new QFilter("dclrecord", "=", dclPersonCacheDTO.getDclRecordId());
            this.addListQFilter(filter);

            List<DynamicObject> dclPersons = DclRecordHelper.queryDclPersonsByQFilter("id", filter, "billno asc");
            if (!CollectionUtils.isEmpty(dclPersons)) {
                hasData = true;
                task.addData(String.valueOf(dclPersonCacheDTO.getDclRecordId()), 100, dclPersons.stream().map(data -> data.getLong("id")).collect(Collectors.toList()), 1);
            }
        }
        // When nothing is left to export, the lock is released, the user is told and a failed log
        // is written instead of starting the task.
        if (!hasData) {
            releaseDclRecordMutexLock(recordIdAndScmIdMap.keySet(), "donothing_export_person");
            this.getView().showTipNotification(HCSIErrInfoEnum.COMMON_EXPORT_NOTHING.getErrInfo());
            this.recordFailedOpLog("donothing_export_person");
            return;
        }
        // Runs the download task on the export prepare and export handle-data thread pools and
        // collects the result as a BatchResult.
        BatchResult<Map<String, Object>> batchResult = MultiThreadTaskExecutor.execute(task, true, SITThreadPoolFactory.getExportPrepareThreadPool(), SITThreadPoolFactory.getExportHanddataThreadPool());

        // Failure writes an operation log and shows the batch message; success writes a success
        // log.
        if (!batchResult.isSuccess()) {
            this.showErrorMsg(batchResult, HCSIErrInfoEnum.DCL_PERSON_EXPORT_DATA.getErrInfo(""));
            this.recordFailedOpLog("donothing_export_person");
        } else {
            this.recordSuccessfulOpLog("donothing_export_person");
        }
    }

    private void showErrorMsg(BatchResult<?> result, String opString) {
        // The same batch message is both logged and shown to the user.
        SITLogServiceHelper.addLog(this.getView(), opString, result.getMessage());
        this.getView().showTipNotification(result.getMessage());
    }

    /**
     * 查询当前页面展示数据(当前申报记录和列表搜索条件)
     */
    private Map<Object, String> queryCurrentPageData() {
        Long dclRecordId = getDclPersonCacheDTO().getDclRecordId();
        QFilter idFilter = new QFilter("dclrecord", "=", dclRecordId);
        // Every general filter of the list control is ANDed onto the record filter, so the result
        // matches what the list search currently selects.
        Optional.ofNullable(((BillList)this.getView().getControl("billlistap")).generalFilterParameter().getQFilters()).ifPresent(qFilters -> qFilters.forEach(idFilter::and));
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_dclperson");
        DynamicObject[] dclPersonDys = helper.queryOriginalArray("id,billno", idFilter.toArray());
        // An empty result returns an immutable empty map; the caller only reads it, and a
        // non-empty result keeps query order in a LinkedHashMap.
        Map<Object, String> pkIdAndFileNumberMap = Collections.emptyMap();
        if (dclPersonDys != null && dclPersonDys.length > 0) {
            pkIdAndFileNumberMap = new LinkedHashMap<>(dclPersonDys.length);
            for (DynamicObject dclPersonDy : dclPersonDys) {
                pkIdAndFileNumberMap.put(dclPersonDy.get("id"), dclPersonDy.getString("billno"));
            }
        }
        return pkIdAndFileNumberMap;
    }

    private DclPersonCacheDTO getDclPersonCacheDTO() {
        // Re-read from the form's custom parameters on each call rather than kept in a field, so
        // every caller sees the values the list was opened with.
        return InsuranceStandardService.getDclPersonCacheDTO(this.getView().getFormShowParameter().getCustomParams());
    }
}
