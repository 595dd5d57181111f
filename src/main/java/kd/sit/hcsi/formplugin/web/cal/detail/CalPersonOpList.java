/*
 * Handles the toolbar operations of the social-insurance calculation detail list (entity
 * hcsi_calperson) for one calculation task, whose id arrives as the page's "taskId" custom
 * parameter. Most operations are cancelled in beforeDoOperation and carried out in code: adjusting
 * and importing data, exporting, audit and unaudit, push and withdraw, switching display scheme,
 * and recalculation checks. Each branch works inside a per-task operation lock, so every exit path
 * either hands the lock on to a dialog or calls releaseSocialTaskMutexLock. Delete and full export
 * run in two passes: a confirm box first, then confirmCallBack re-invokes the same operation with
 * a marker variable. Dialog results come back through closedCallBack under the action ids set on
 * each CloseCallBack.
 */
package kd.sit.hcsi.formplugin.web.cal.detail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.operate.AbstractOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.SocialInsuranceCalPersonCheckThread;
import kd.sit.hcsi.business.cal.export.SocialDetailDownLoadTask;
import kd.sit.hcsi.business.cal.service.DisplaySchemeService;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.hcsi.business.caladjust.dto.AdjustDataDTO;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.caladjust.helper.AdjustDataHelper;
import kd.sit.hcsi.business.caladjust.service.AdjustDataService;
import kd.sit.hcsi.business.push.CalResultPushHelper;
import kd.sit.hcsi.business.sdk.KDSocInsuranceSdkHelper;
import kd.sit.hcsi.common.enums.ISocialOperationEnum;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.hcsi.formplugin.web.cal.AbstractCalOperationList;
import kd.sit.sitbp.business.coderule.CodeRuleHelper;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.cache.SITPageCache;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;
import kd.sit.sitbp.formplugin.web.SITOpBatchExecutePlugin;

/**
 * Builds on AbstractCalOperationList, whose lock-key sets and lock-release and logging helpers
 * this list extends and calls throughout.
 */
public class CalPersonOpList extends AbstractCalOperationList {
    /**
     * Written to only when the payroll group returned by the push dialog cannot be parsed as a
     * number.
     */
    private static final Log log = LogFactory.getLog(CalPersonOpList.class);

    /**
     * 切换显示方案
     */
    private static final String CHANGE_DISPLAYSCHEMA = "donothing_changedisplaysch";

    /**
     * Adds this list's operations to the set from the superclass; the same nine operations are
     * also added in beforeOperationGetLockKey, and the two lists must be kept in step when an
     * operation is added or removed.
     */
    @Override
    public Set<Enum<? extends ISocialOperationEnum>> operationMutexLockKey() {
        Set<Enum<? extends ISocialOperationEnum>> operationMutexLockKey = super.operationMutexLockKey();
        operationMutexLockKey.add(SocialOperationEnum.OP_ADJUSTDETAIL);
        operationMutexLockKey.add(SocialOperationEnum.OP_EXPORTDETAIL);
        operationMutexLockKey.add(SocialOperationEnum.OP_IMPORT_ADJUSTDATA);
        operationMutexLockKey.add(SocialOperationEnum.OP_AUDIT);
        operationMutexLockKey.add(SocialOperationEnum.OP_UNAUDIT);
        operationMutexLockKey.add(SocialOperationEnum.OP_DELETE);
        operationMutexLockKey.add(SocialOperationEnum.OP_PUSH);
        operationMutexLockKey.add(SocialOperationEnum.OP_UNPUSH);
        // 更新重算后，那么就应该加锁，不允许其他人操作。
        operationMutexLockKey.add(SocialOperationEnum.OP_CAL_PERSON_RECAL);
        return operationMutexLockKey;
    }

    /**
     * queryOpTaskIdsAndAddToOp checks an operation against this set to decide whether the affected
     * task ids must be attached to the operation option.
     */
    @Override
    public Set<Enum<? extends ISocialOperationEnum>> beforeOperationGetLockKey() {
        Set<Enum<? extends ISocialOperationEnum>> operationGetLockKey = super.beforeOperationGetLockKey();
        operationGetLockKey.add(SocialOperationEnum.OP_ADJUSTDETAIL);
        operationGetLockKey.add(SocialOperationEnum.OP_EXPORTDETAIL);
        operationGetLockKey.add(SocialOperationEnum.OP_IMPORT_ADJUSTDATA);
        operationGetLockKey.add(SocialOperationEnum.OP_AUDIT);
        operationGetLockKey.add(SocialOperationEnum.OP_UNAUDIT);
        operationGetLockKey.add(SocialOperationEnum.OP_DELETE);
        operationGetLockKey.add(SocialOperationEnum.OP_PUSH);
        operationGetLockKey.add(SocialOperationEnum.OP_UNPUSH);
        // 更新重算后，那么就应该加锁，不允许其他人操作。
        operationGetLockKey.add(SocialOperationEnum.OP_CAL_PERSON_RECAL);
        return operationGetLockKey;
    }

    /**
     * Resolves the operate key against SocialOperationEnum alone, so only keys defined there can
     * match the lock-key sets.
     */
    @Override
    public Enum<? extends ISocialOperationEnum> getISocialOperationEnum(String operateKey) {
        return ISocialOperationEnum.getSocialOperationEnum(Collections.singletonList(SocialOperationEnum.class), operateKey);
    }

    /**
     * Entry point for almost every toolbar action; branches that call setCancel(true) stop the
     * platform's own handling and do the work here, and branches that don't cancel let the
     * platform operation continue.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 非明细列表时，将操作涉及的任务ID放入操作参数
        queryOpTaskIdsAndAddToOp(args);
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        IFormView view = this.getView();
        // Detail ids come from the operation's own selected data; the push branch reads the
        // selection from the view instead.
        List<Long> detailIds = SocialInsuranceCalHelper.getIdsBySelectedRows(formOperate.getListSelectedData());
        // Task ids are not taken from the selection but read back from the option variable
        // "taskIds", stored as a Base64-serialized list.
        List<Long> taskIds = (List<Long>) SerializationUtils.deSerializeFromBase64(formOperate.getOption().getVariableValue("taskIds"));
        // isMutexOp defaults to "0"; when it is "1" and no task ids are present, the whole switch
        // is skipped and args keep their current cancel state.
        String isMutexOp = formOperate.getOption().getVariableValue("isMutexOp", "0");
        if("1".equals(isMutexOp) && CollectionUtils.isEmpty(taskIds)){
            return;
        }

        switch (operateKey) {
            case "donothing_adjustdetail":
                // The adjust dialog keeps the task lock while it is open; closedCallBack
                // "hcsi_sinsurresultadj" or pageRelease calls the release.
                args.setCancel(true);
                adjustDataInViewPage(args, operateKey);
                break;
            case "donothing_viewadjust":
                args.setCancel(true);
                viewAdjustedData();
                break;
            case "donothing_viewadjustdata":
                args.setCancel(true);
                // The item map is cached under this page's id, the same id that openViewAdjustData
                // passes on as "personPageId", so the opened page can find it.
                AdjustDataHelper.assembleAndCacheItemMap(getCalTaskId(), this.getView().getPageId());
                this.openViewAdjustData();
                break;
            case "import_adjustdata":
                // Import is allowed to proceed as a platform operation; couldAdjustData releases
                // the lock, logs the failure and shows the tip itself before returning false.
                boolean couldAdjustData = this.couldAdjustData();
                if (!couldAdjustData) {
                    args.setCancel(true);
                }
                break;
            case "export_adjustdata":
                QFilter filter;
                // With nothing selected the check covers the whole current task; otherwise only
                // the selected detail rows. The adjust filter then narrows to rows that have
                // adjustment data, and the export is cancelled if none exist.
                if (detailIds.isEmpty()) {
                    filter = new QFilter("sinsurtask.id", "=", this.getCalTaskId());
                } else {
                    filter = new QFilter("id", "in", detailIds);
                }
                filter.and(AdjustDataHelper.getAdjustFilter(operateKey));
                boolean existedAdjustData = HRBaseServiceHelper.create("hcsi_calperson").isExists(filter);
                if (!existedAdjustData) {
                    args.setCancel(true);
                    this.getView().showTipNotification(HCSIErrInfoEnum.COMMON_EXPORT_NOTHING.getErrInfo());
                    return;
                }
                // Stores the row count under "export_adjustdatabillNum": e.g. 5 selected rows give
                // "5", and no selection gives the full list count when the user option exports all
                // by default, else 0.
                String key = "export_adjustdata" + "billNum";
                int billNum = getBillNum(detailIds.size());
                this.getPageCache().put(key, String.valueOf(billNum));
                break;
            case "donothing_exportdetail":
                args.setCancel(true);
                this.exportSocialDetail(args);
                break;
            case "donothing_delete":
                // Second pass: the variable is present only after reInvokeOperation re-ran the
                // operation from the confirm box, so the batch delete runs through
                // SITOpBatchExecutePlugin.
                if (formOperate.getOption().tryGetVariableValue("donothing_delete", new RefObject<String>())) {
                    SITOpBatchExecutePlugin.invokeBatchOp(args);
                } else {
                    // First pass: ask for confirmation with the selected count, cancel, and
                    // release the lock so that the re-invoked operation can take it again.
                    this.getView().showConfirm(HCSIErrInfoEnum.CAL_PERSON_DELETE_SELECTED_DATA.getErrInfo(detailIds.size()), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("donothing_delete"));
                    args.setCancel(true);
                    this.releaseSocialTaskMutexLock(taskIds, "donothing_delete");
                    return;
                }
                break;
            case "donothing_audit":
                args.setCancel(true);
                SocialInsuranceCalService service = new SocialInsuranceCalService();
                // When checkTaskIfShotDown reports true, the audit work and status update are
                // skipped, but lock release, log and refresh still run.
                boolean shotDown = service.checkTaskIfShotDown(view, taskIds, SocialOperationEnum.OP_AUDIT.getOperationName());
                if (!shotDown) {
                    //按人员明细页面审核
                    service.auditOrUnauditBySelectedDetailIds(view, taskIds, detailIds, "donothing_audit");
                    //更新任务计算状态
                    SocialInsuranceCalHelper.updateSinsurTaskCalStatus(taskIds);
                }
                this.releaseSocialTaskMutexLock(taskIds, "donothing_audit");
                recordSuccessfulOpLog(SocialOperationEnum.OP_AUDIT);
                this.getView().invokeOperation("refresh");
                break;
            case "donothing_unaudit":
                // Mirrors the audit branch with the unaudit operation name and key.
                args.setCancel(true);
                service = new SocialInsuranceCalService();
                shotDown = service.checkTaskIfShotDown(view, taskIds, SocialOperationEnum.OP_UNAUDIT.getOperationName());
                if (!shotDown) {
                    service.auditOrUnauditBySelectedDetailIds(view, taskIds, detailIds, "donothing_unaudit");
                    SocialInsuranceCalHelper.updateSinsurTaskCalStatus(taskIds);
                }
                this.releaseSocialTaskMutexLock(taskIds, "donothing_unaudit");
                recordSuccessfulOpLog(SocialOperationEnum.OP_UNAUDIT);
                this.getView().invokeOperation("refresh");
                break;
            case "donothing_viewcalreport":
                args.setCancel(true);
                SocialInsuranceCalHelper.viewCalReport(view);
                break;
            case "donothing_push":
                args.setCancel(true);

                // A true result means the push right check failed; the branch stops without
                // opening the push dialog.
                boolean checkResult = checkPushDataFunctionRight(taskIds);
                if(checkResult){
                    // 推送明细没有权限，不弹出算薪推送界面
                    break;
                }

                List<Long> ids = SocialInsuranceCalHelper.getIdsBySelectedRows(this.getSelectedRows());
                List<DynamicObject> couldPushPersonDys = new ArrayList<>(ids.size());
                // Fills couldPushPersonDys with the selected rows that may be pushed (type "1"),
                // and returns the reasons for the rest as the "errInfo" list in the result data.
                ApiResult apiResult = CalResultPushHelper.checkPushedCalPersonDys(ids, "1", couldPushPersonDys, "hcsi_calperson");
                @SuppressWarnings("unchecked") List<String> errorList = (List<String>) ((JSONObject) apiResult.getData()).get("errInfo");
                // When any row is pushable, only the push-start dialog is opened here; the push
                // itself runs in closedCallBack "hcsi_pushstart" via doPush, and the dialog is
                // given the current task id as a JSON array.
                if(couldPushPersonDys.size() > 0){
                    // 弹出推送弹界面
                    FormShowParameter pushStartForm = CalResultPushHelper.getPushStartForm(ids);
                    pushStartForm.setCloseCallBack(new CloseCallBack(this, "hcsi_pushstart"));
                    pushStartForm.setCustomParam("taskIds", JSON.toJSONString(Collections.singletonList(this.getCalTaskId())));
                    this.getView().showForm(pushStartForm);
                } else {
                    // 没有可推送的明细
                    this.releaseSocialTaskMutexLock(this.getOpCalTaskIds(), operateKey);
                    if(ids.size() == 1 && errorList.size() > 0){
                        this.getView().showErrorNotification(errorList.get(0));
                    } else {
                        showPushResultPage("1", ids, errorList, couldPushPersonDys.size());
                    }
                }

                ((IListView) this.getView()).refresh();
                break;
            case "donothing_unpush":
                args.setCancel(true);
                // Withdraw (type "2") runs at once with no dialog, so withhold type, date and
                // payroll group are all null.
                this.doPush("2", operateKey, null, null, null);
                ((IListView) this.getView()).refresh();
                break;
            case CHANGE_DISPLAYSCHEMA:
                // Not cancelled here; changeDisplaySchema cancels only when the task is missing or
                // no scheme is configured.
                changeDisplaySchema(args);
                break;
            case "donothing_calpersonrecal":
                args.setCancel(true);
                // A random cacheUUID links the background check, the wait page and the later
                // progress display; the check runs once on the named pool for the first task id
                // only, with the selected detail ids and the current request context.
                if (!CollectionUtils.isEmpty(taskIds)) {
                    String cacheUUID = UUID.randomUUID().toString();
                    initWaitCheckPageCache(cacheUUID, 100);
                    ThreadPools.executeOnce("sit-socialupdatecalpersoncheck",
                            new SocialInsuranceCalPersonCheckThread(cacheUUID, taskIds.get(0), detailIds, RequestContext.get()));
                    openCalCheckWaitPage(cacheUUID);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the adjustment record list (hcsi_sinsuradjrec) in a new main tab, limited to the
     * current task.
     */
    private void viewAdjustedData() {
        ListShowParameter listShowParameter = new ListShowParameter();
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        Long taskId = getCalTaskId();
        if (!taskId.equals(0L)) {
            QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
            qFilters.add(filter);
        } else {
            // With no task id (0), the filter 1 != 1 matches nothing, so the list opens empty
            // rather than showing every task's records.
            qFilters.add(new QFilter("1", "!=", 1));
        }
        listShowParameter.setCustomParam("taskId", taskId);
        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setBillFormId("hcsi_sinsuradjrec");
        this.getView().showForm(listShowParameter);
    }

    /**
     * Three guards must pass before the adjust modal opens: a non-empty selection, at most 1000
     * authorized rows, and a DTO with both searched persons and dynamic fields. Each failure
     * releases the current task's lock, records a failed log and shows a tip.
     */
    private void adjustDataInViewPage(BeforeDoOperationEventArgs args, String operateKey) {
        // A null or empty selection collapses to an empty list of primary keys.
        List<Object> selectCalPersonIds = Optional.ofNullable(args.getListSelectedData())
                .filter(listSelectedData -> !CollectionUtils.isEmpty(listSelectedData))
                .map(selectedRows -> selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue)
                        .collect(Collectors.toList())).orElseGet(Collections::emptyList);
        if (selectCalPersonIds.isEmpty()) {
            this.releaseSocialTaskMutexLock(Collections.singletonList(this.getCalTaskId()), "donothing_adjustdetail");
            this.recordFailedOpLog(SocialOperationEnum.OP_ADJUSTDETAIL);
            this.getView().showTipNotification(HCSIErrInfoEnum.CLEAR_ADJUST_DATA.getErrInfo());
            return;
        }
        // The 1000 limit applies to the rows the user may adjust, not to the raw selection: e.g.
        // 1200 selected with 900 authorized still passes.
        List<Object> authorizedPersonIdList = AdjustDataHelper.getCalPersonIdsWithAdjustAuthor(selectCalPersonIds, operateKey);
        if (authorizedPersonIdList.size() > 1000) {
            this.releaseSocialTaskMutexLock(Collections.singletonList(this.getCalTaskId()), "donothing_adjustdetail");
            this.recordFailedOpLog(SocialOperationEnum.OP_ADJUSTDETAIL);
            this.getView().showTipNotification(HCSIErrInfoEnum.ADJUST_DATA_SELECTED_CAL_PERSON_TO_BIG.getErrInfo());
            return;
        }
        AdjustDataDTO adjustDataDTO = AdjustDataService.getAdjustDataDTOByCalPerson(authorizedPersonIdList, getCalTaskId(), false);
        if (!adjustDataDTO.getSearchedCalPersonIdLinkedSet().isEmpty() && !adjustDataDTO.getDynamicFieldIdAndAttrMap().isEmpty()) {
            AdjustDataHelper.assembleAndCacheItemMap(getCalTaskId(), this.getView().getPageId());
            // The DTO travels to the modal as a Base64 string under a key that includes this
            // page's id, with the authorized id list passed alongside.
            String adjustDataDTOStr = SerializationUtils.serializeToBase64(adjustDataDTO);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("hcsi_sinsurresultadj" + this.getView().getPageId(), adjustDataDTOStr);
            showParameter.setCustomParam("personIdList", authorizedPersonIdList);
            showParameter.setFormId("hcsi_sinsurresultadj");
            showParameter.setCloseCallBack(new CloseCallBack(this, "hcsi_sinsurresultadj"));
            this.getView().showForm(showParameter);
            this.recordSuccessfulOpLog(SocialOperationEnum.OP_ADJUSTDETAIL);
        } else {
            this.releaseSocialTaskMutexLock(Collections.singletonList(this.getCalTaskId()), "donothing_adjustdetail");
            this.getView().showTipNotification(HCSIErrInfoEnum.ADJUST_DATA_STATUS_ERROR.getErrInfo());
            this.recordFailedOpLog(SocialOperationEnum.OP_ADJUSTDETAIL);
        }

    }

    /**
     * A nonzero count is returned unchanged. Zero means nothing was selected: when the user option
     * exports the whole list by default, the bill list count is used, read from getRealCount after
     * querying for "list" model forms and from queryBillDataCount otherwise; if not, the result
     * stays 0.
     */
    private int getBillNum(int billNum) {
        if (billNum == 0) {
            ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            ListUserOption listOption = formShowParameter.getListUserOption();
            if (listOption == null) {
                // A list without saved user options falls back to a default ListUserOption, whose
                // export-all flag then decides.
                listOption = new ListUserOption();
            }
            if (listOption.isDefaultExportListAll()) {
                FormConfig config = this.getView().getFormShowParameter().getFormConfig();
                BillList billList = this.getControl("billlistap");
                if ("list".equalsIgnoreCase(config.getModelType())) {
                    billList.queryBillDataCount();
                    billNum = billList.getListModel().getRealCount();
                } else {
                    billNum = billList.queryBillDataCount();
                }
            }
        }
        return billNum;
    }

    private void openViewAdjustData() {
        FormShowParameter showParameter = new FormShowParameter();
        Long taskId = getCalTaskId();
        // The page id combines this page's id and the task id, e.g. page "abc" and task 42 give
        // "viewadjustdataabc42", so the same list and task always map to one view page id.
        showParameter.setPageId("viewadjustdata" + this.getView().getPageId() + taskId);
        showParameter.setFormId("hcsi_viewadjustdata");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("personPageId", this.getView().getPageId());
        showParameter.setCustomParam("taskId", taskId);
        this.getView().showForm(showParameter);
    }

    /**
     * Acts only when the list's bill form is not hcsi_calperson and the operation is in the lock
     * set; it then stores the Base64 of getOpCalTaskIds in "toOpTaskIds". On the hcsi_calperson
     * list it leaves the option untouched.
     */
    private void queryOpTaskIdsAndAddToOp(BeforeDoOperationEventArgs args) {
        String formId = ((IListView) this.getView()).getBillFormId();
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        Set<Enum<? extends ISocialOperationEnum>> needMutxOps = this.beforeOperationGetLockKey();
        Enum<? extends ISocialOperationEnum> socOperationEnum = this.getISocialOperationEnum(operateKey);
        if (!"hcsi_calperson".equals(formId)) {
            boolean needMutex = needMutxOps.contains(socOperationEnum);
            if (needMutex) {
                formOperate.getOption().setVariableValue("toOpTaskIds", SerializationUtils.serializeToBase64(this.getOpCalTaskIds()));
            }
        }
    }

    private Long getCalTaskId() {
        // The custom parameter must hold a Long; both null and 0 become 0, which callers treat as
        // "no task".
        Long taskId = this.getView().getFormShowParameter().getCustomParam("taskId");
        if (taskId != null && !Long.valueOf(0L).equals(taskId)) {
            return taskId;
        }
        return 0L;
    }

    /**
     * Collects the distinct task ids behind the selected detail rows, plus the page's own task
     * when it is nonzero.
     */
    private List<Long> getOpCalTaskIds() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        QFilter filter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
        if (selectedRows.isEmpty()) {
            // With no selection, the id filter is replaced by the data-rule filter from
            // getDataRuleQFilter(""), so all rows in scope decide the task ids.
            filter = SocialInsuranceCalHelper.getDataRuleQFilter("");
        }
        DynamicObject[] calPersonDys = helper.queryOriginalArray("sinsurtask.id", filter.toArray());
        Set<Long> taskIds = new HashSet<>(16);
        int length = calPersonDys.length;

        for (int index = 0; index < length; ++index) {
            DynamicObject calPersonDy = calPersonDys[index];
            taskIds.add(calPersonDy.getLong("sinsurtask.id"));
        }

        Long calTaskId = this.getCalTaskId();
        // The set removes duplicates: e.g. two selected rows in task 7 on a page for task 9 give
        // [7, 9], in no fixed order.
        if (calTaskId != 0L) taskIds.add(calTaskId);


        return new ArrayList<>(taskIds);
    }

    /**
     * Runs after platform operations that were not cancelled, such as the second, confirmed pass
     * of delete.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        switch (args.getOperateKey()) {
            case "donothing_delete":
            case "donothing_audit":
            case "donothing_unaudit":
            case "donothing_updatecal":
                // Refreshes the list when the result is present and carries successful primary
                // keys.
                Optional.ofNullable(args.getOperationResult()).map(AbstractOperationResult::getSuccessPkIds).filter(pkIds -> !SITListUtil.isEmpty(pkIds))
                        .ifPresent(pkIds -> this.getView().invokeOperation("refresh"));
                break;
            case "donothing_viewpushlog":
                // A failed operation has already shown its message, so the push log list opens
                // only when the result is missing or successful.
                if(operationResult != null && !operationResult.isSuccess()){
                    // 操作失败，提示已经在返回界面提示了，这边需要return
                    return;
                }
                ListShowParameter pushLogListForm = CalResultPushHelper.getPushLogListForm();

                this.getView().showForm(pushLogListForm);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // A fresh option is created here, so the re-invoked operation carries only the marker
        // variable that reInvokeOperation adds.
        OperateOption option = OperateOption.create();
        switch (callBackId) {
            case "donothing_delete":
            case "donothing_exportdetail":
                this.reInvokeOperation(event, option);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        BillList billlist = this.getView().getControl("billlistap");
        switch (closedCallBackEvent.getActionId()) {
            case "hcsi_sinsurresultadj":
                // The adjust modal was opened while holding the task lock, so closing it releases
                // that lock and reloads the list.
                this.releaseSocialTaskMutexLock(Collections.singletonList(this.getCalTaskId()), "donothing_adjustdetail");
                billlist.refresh();
                break;
            case "hcsi_pushstart":
                @SuppressWarnings("unchecked") Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
                // A null return means the push dialog closed without a result, and no push is
                // made.
                if(returnData != null){
                    String withholddate = returnData.get("withholddate");
                    String withholdtype = returnData.get("withholdtype");
                    Long payrollgroup = null;
                    // An empty or "0" payroll group stays null; any other text is parsed, and a
                    // parse failure is logged and rethrown as KDBizException with the exception
                    // text.
                    if(!HRStringUtils.isNotEmpty(returnData.get("payrollgroup")) || "0".equals(returnData.get("payrollgroup"))){
                        // 这个值为null或者0，后面就不再处理了
                    } else {
                        try {
                            payrollgroup = Long.parseLong(returnData.get("payrollgroup"));
                        } catch (Exception exc) {
                            log.error("CalPersonOpList.closedCallBack: ", exc);
                            throw new KDBizException(exc, new ErrorCode("", exc.toString()));
                        }
                    }
                    this.doPush("1", "donothing_push", withholdtype, withholddate, payrollgroup);
                }
                break;
            case CHANGE_DISPLAYSCHEMA:
                // The picker returns its selected rows; reloadPage ignores a null or empty
                // selection.
                this.reloadPage((ListSelectedRowCollection) closedCallBackEvent.getReturnData());
                break;
            case "hcsi_calcheckwait":
                @SuppressWarnings("unchecked") Map<String, String> waitReturnData = (Map<String, String>) closedCallBackEvent.getReturnData();
                if (waitReturnData != null) {
                    // The wait page hands back the cacheUUID created in the recalculation branch,
                    // so the matching results and progress can be shown.
                    String cacheUUID = waitReturnData.get("cacheUUID");
                    this.showMessageAndCalProgress(cacheUUID);
                }
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }

    }

    @Override
    public void pageRelease(EventObject event) {
        // Closing the page releases the adjust-detail lock on the current task, which also covers
        // an adjust modal that never returned through closedCallBack.
        this.releaseSocialTaskMutexLock(Collections.singletonList(this.getCalTaskId()), "donothing_adjustdetail");
    }

    /**
     * Reopens the detail list in the current form with the chosen scheme; the first selected row's
     * key is the display scheme id.
     */
    private void reloadPage(ListSelectedRowCollection selectedRows) {
        if (selectedRows != null && selectedRows.size() != 0) {
            //获取显示方案ID
            Long displaySchId = (Long) selectedRows.get(0).getPrimaryKeyValue();

            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setFormId("hcsi_calpersonlist");
            showParameter.setBillFormId("hcsi_calperson");
            showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
            showParameter.setCustomParam("taskId", getCalTaskId());
            showParameter.setCustomParam("displaySchId", displaySchId);

            HRBaseServiceHelper calTaskHelper = new HRBaseServiceHelper("hcsi_sinsurtask");
            String props = "number,sinsurperiod,welfarepayer";
            QFilter idFilter = new QFilter("id", "=", getCalTaskId());
            // Task number, period and welfare payer names and ids are read from hcsi_sinsurtask
            // and passed on as custom parameters of the new list.
            DynamicObject sinSurTaskDy = calTaskHelper.queryOne(props, new QFilter[]{idFilter});
            showParameter.setCustomParam("welfarename", sinSurTaskDy.getString("welfarepayer.name"));
            showParameter.setCustomParam("welfareid", sinSurTaskDy.getString("welfarepayer.id"));
            showParameter.setCustomParam("periodname", sinSurTaskDy.getString("sinsurperiod.name"));
            showParameter.setCustomParam("periodid", sinSurTaskDy.getString("sinsurperiod.id"));
            showParameter.setCustomParam("tasknumber", sinSurTaskDy.getString("number"));
            SITPageCache pageCache = new SITPageCache(this.getView());
            // Cached data for the chosen scheme is cleared before the list opens, so the new page
            // loads the scheme again.
            DisplaySchemeService.clearPageCache(pageCache, displaySchId);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Opens a single-select lookup of display schemes for the task's welfare payer, or cancels
     * with a message when the task is gone or has no scheme.
     */
    private void changeDisplaySchema(BeforeDoOperationEventArgs args) {
        //当前明细所在的任务的参保单位
        Long taskId = getCalTaskId();
        DynamicObject taskObj = DisplaySchemeService.getSinsurTask(taskId);
        if (taskObj == null) {
            args.setCancel(true);
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("当前社保计算任务已被删除。", "CalPersonOpList_15", "sit-hcsi-formplugin", new Object[0]));
            return;
        }
        // 判断当前参保单位是否存在可用的显示方案
        QFilter filter = new QFilter("welfarepayer.fbasedataid_id", "=", taskObj.getLong("welfarepayer.id"));
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        int count = DisplaySchemeService.count(filter);
        if (count == 0) {
            args.setCancel(true);
            this.getView()
                    .showTipNotification(ResManager.loadKDString("当前参保单位未配置显示方案，请配置完成后重新操作。", "CalPersonOpList_2", "sit-hcsi-formplugin", new Object[0]));
        } else {
            List<QFilter> filters = new ArrayList<>();
            filters.add(filter);
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("hcsi_displayscheme");
            showParameter.setFormId("bos_listf7");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
            showParameter.setHasRight(true);
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("960px");
            styleCss.setHeight("580px");
            showParameter.getOpenStyle().setInlineStyleCss(styleCss);
            showParameter.setLookUp(true);
            showParameter.setMultiSelect(false);
            showParameter.setShowTitle(false);
            showParameter.setCloseCallBack(new CloseCallBack(this, CHANGE_DISPLAYSCHEMA));

            // Preselects the scheme the list is currently showing, when there is one.
            Long displaySchId = this.getView().getFormShowParameter().getCustomParam("displaySchId");
            if (displaySchId != null) {
                showParameter.setSelectedRow(displaySchId);
            }
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Exports detail rows of the current task in one of two modes. With a selection and no prior
     * confirmation, only the selected rows the user may export are kept. Otherwise every row of
     * the task matching the list's filters is queried; the first pass asks for confirmation and
     * stops, and the re-invoked pass exports them all.
     */
    private void exportSocialDetail(BeforeDoOperationEventArgs args){
        List<Long> calTaskIds = new ArrayList<>(10);
        Long calTaskId = this.getCalTaskId();
        calTaskIds.add(calTaskId);
        // True only when reInvokeOperation set the "donothing_exportdetail" variable after the
        // user confirmed a full export.
        boolean confirmSelectAll = ((FormOperate) args.getSource()).getOption().tryGetVariableValue("donothing_exportdetail", new RefObject<>());
        List<Long> socialDetailIds = this.getSelectedRows().stream().map(data -> (Long) data.getPrimaryKeyValue())
                .collect(Collectors.toList());

        boolean isEmpty =CollectionUtils.isEmpty(socialDetailIds);

        Map<String, Long> socialTaskDisSchRelMap = new HashMap<>(1);
        // 获取当前显示方案ID
        Long displaySchId = this.getView().getFormShowParameter().getCustomParam("displaySchId");

        QFilter idFilter = new QFilter("sinsurtask", "in", calTaskIds);
        if (!confirmSelectAll && !isEmpty) {
            idFilter.and(SocialInsuranceCalHelper.getCalPersonAuthorizedDataRuleQFilter("donothing_exportdetail"));
            DynamicObjectCollection calPersonDys = SocialInsuranceCalHelper.CAL_PERSON_HELPER.queryOriginalCollection("id", idFilter.toArray());
            if(calPersonDys != null && calPersonDys.size() != 0){
                Set<Long> authorizedCalPersonIds = calPersonDys.stream().map(calPersonDy -> calPersonDy.getLong("id")).collect(Collectors.toSet());
                // Keeps the selected ids that are also authorized: e.g. selected [1, 2, 3] and
                // authorized [2, 3, 4] leave [2, 3].
                socialDetailIds.retainAll(authorizedCalPersonIds);
                isEmpty = socialDetailIds.isEmpty();
            } else {
                isEmpty = true;
            }
        } else {
            // Full export sorts by insurance file number unless the current display scheme
            // supplies its own order.
            String orderBy = "sinsurfilev.number asc";
            String selectFields = "id";

            if (displaySchId != null) {
                // 根据显示方案获取排序字段
                Map<String, Object> resultMap = DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(displaySchId, this.getView());
                // 如果排序字段不为空，使用显示方案里配置的排序。
                String order = (String) resultMap.get("orderBy");
                if (SITStringUtils.isNotEmpty(order)) {
                    orderBy = order;
                }
                // 排序用到的字段需一并查询
                @SuppressWarnings("unchecked") Set<String> orderByFieldSet = (Set<String>) resultMap.get("orderByFieldSet");
                if (orderByFieldSet != null && orderByFieldSet.size() > 0) {
                    // Order fields are added to the select list, e.g. the set {a, b} gives
                    // "id,a,b".
                    selectFields = selectFields + ',' + SITListUtil.join(orderByFieldSet, ",");
                }
            }
            // ANDs the list's current filters into the query, so the full export matches what the
            // list shows.
            this.addCalPersonListQFilter(idFilter);
            DynamicObjectCollection calPersonDys = SocialInsuranceCalHelper.CAL_PERSON_HELPER.queryOriginalCollection(selectFields, idFilter.toArray(), orderBy);
            if(!CollectionUtils.isEmpty(calPersonDys)){
                if(!confirmSelectAll){
                    // First pass: ask to export all rows, giving the count, then release the lock
                    // and log a failure so that the confirmed re-invocation starts cleanly.
                    this.getView().showConfirm(HCSIErrInfoEnum.COMMON_EXPORT_ALL_CONFIRM.getErrInfo(calPersonDys.size(), getModel().getDataEntityType().getDisplayName().getLocaleValue()), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("donothing_exportdetail", this));
                    this.releaseSocialTaskMutexLock(calTaskIds, "donothing_exportdetail");
                    this.recordFailedOpLog(SocialOperationEnum.OP_EXPORTDETAIL);
                    return;
                }
                isEmpty = false;
                // Confirmed pass: the ordered query result replaces the selection as the export id
                // list.
                socialDetailIds = calPersonDys.stream().map(data -> data.getLong("id")).collect(Collectors.toList());
            }
        }

        // Reached when the selection had no authorized rows, or the full query returned nothing.
        if(isEmpty){
            this.releaseSocialTaskMutexLock(calTaskIds, "donothing_exportdetail");
            this.getView().showTipNotification(ResManager.loadKDString("权限范围内暂无数据可以导出。", "SocialInsuranceTaskList_0", "sit-hcsi-formplugin", new Object[0]));
            this.recordFailedOpLog(SocialOperationEnum.OP_EXPORTDETAIL);
            return;
        }

        if (displaySchId != null) {
            // Maps the task id, as a string, to the scheme id; without a scheme the map stays
            // empty.
            socialTaskDisSchRelMap.put(String.valueOf(calTaskId), displaySchId);
        }
        SocialDetailDownLoadTask exportTask = new SocialDetailDownLoadTask(calTaskIds, this.getView(), socialTaskDisSchRelMap);
        exportTask.addData(String.valueOf(calTaskId), 100, socialDetailIds, 1);
        // Runs the export on the export prepare and handle-data pools; a failed batch is logged
        // and shown through showErrorMsg.
        BatchResult<Map<String, Object>> batchResult = MultiThreadTaskExecutor
                .execute(exportTask, true, SITThreadPoolFactory.getExportPrepareThreadPool(), SITThreadPoolFactory.getExportHanddataThreadPool());
        if (!batchResult.isSuccess()) {
            showErrorMsg(batchResult, ResManager.loadKDString("导出社保明细", "SocialInsuranceTaskList_1", "sit-hcsi-formplugin", new Object[0]));
            this.recordFailedOpLog(SocialOperationEnum.OP_EXPORTDETAIL);
            return;
        }

        this.recordSuccessfulOpLog(SocialOperationEnum.OP_EXPORTDETAIL);
    }

    /**
     * Writes the batch message to the operation log under the given operation name and shows the
     * same message as a tip.
     */
    private void showErrorMsg(BatchResult<?> result, String opString) {
        SITLogServiceHelper.addLog(this.getView(), opString, result.getMessage());
        this.getView().showTipNotification(result.getMessage());
    }

    /**
     * Allows import only if the list has rows and at least one detail of the current task passes
     * AdjustDataHelper's calculation-person filter; each refusal releases the import lock, shows a
     * tip and logs a failure.
     */
    private boolean couldAdjustData() {
        BillList billList = this.getControl("billlistap");
        if (billList.queryBillDataCount() == 0) {
            this.releaseSocialTaskMutexLock(Collections.singletonList(this.getCalTaskId()), "import_adjustdata");
            this.getView().showTipNotification(HCSIErrInfoEnum.CAL_PERSON_LIST_IS_EMPTY.getErrInfo());
            this.recordFailedOpLog(SocialOperationEnum.OP_IMPORT_ADJUSTDATA);
            return false;
        } else {
            // The empty id list with the current task id selects the task's details that the
            // helper filter admits; an empty result means none of them can take imported
            // adjustments.
            List<DynamicObject> calPeronInfoList = AdjustDataHelper.queryCalPersonInfo("id", AdjustDataHelper.getCalPersonFilter(new ArrayList<>(0), this.getCalTaskId(), false));
            if (calPeronInfoList.isEmpty()) {
                this.releaseSocialTaskMutexLock(Collections.singletonList(this.getCalTaskId()), "import_adjustdata");
                this.getView().showTipNotification(HCSIErrInfoEnum.CAL_PERSON_LIST_ADJUST_IMPORT_STATUS_ERROR.getErrInfo());
                this.recordFailedOpLog(SocialOperationEnum.OP_IMPORT_ADJUSTDATA);
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Pushes ("1") or withdraws ("2") the selected rows: checks them, sends the pushable ones
     * through the SDK with the affected task ids, then reports the result.
     */
    private void doPush(String pushType, String operateKey, String withholdtype, String withholddate, Long payrollgroup){
        List<Long> ids = SocialInsuranceCalHelper.getIdsBySelectedRows(this.getSelectedRows());
        List<DynamicObject> couldPushPersonDys = new ArrayList<>(ids.size());
        ApiResult apiResult = CalResultPushHelper.checkPushedCalPersonDys(ids, pushType, couldPushPersonDys, "hcsi_calperson");
        @SuppressWarnings("unchecked") List<String> errorList = (List<String>) ((JSONObject) apiResult.getData()).get("errInfo");
        if(couldPushPersonDys.size() > 0){
            try {
                KDSocInsuranceSdkHelper.pushSocInsuranceToSalary(this.getOpCalTaskIds(), couldPushPersonDys.toArray(new DynamicObject[0]), pushType, "hcsi_calperson", withholdtype, withholddate, payrollgroup);
            } catch(Exception exception){
                this.releaseSocialTaskMutexLock(this.getOpCalTaskIds(), operateKey);
                // 编码规则异常时提示错误信息，其他异常继续抛出
                String codeRuleInfo = CodeRuleHelper.getCodeRuleExceptionInfo(exception);
                if(codeRuleInfo != null){
                    this.getView().showErrorNotification(codeRuleInfo);
                    return;
                }
                throw exception;
            }
        } else {
            // With nothing pushable the lock is released here, because no SDK call will follow.
            this.releaseSocialTaskMutexLock(this.getOpCalTaskIds(), operateKey);
        }

        // One selected row with an error shows that error; one row without an error shows the
        // started message for push or withdraw; several rows show the summary page.
        if(ids.size() == 1 && errorList.size() > 0){
            this.getView().showErrorNotification(errorList.get(0));
        } else if(ids.size() == 1){
            if(SITStringUtils.equals(pushType, "1")){
                this.getView().showSuccessNotification(ResManager.loadKDString("推送已发起，请稍候查询“推送状态”，此时长一般不会超过1分钟，更多信息请查询“社保推送日志”。", "CalPersonOpList_7", "sit-hcsi-formplugin", new Object[0]));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("撤回已发起，请稍候查询“推送状态”，此时长一般不会超过1分钟，更多信息请查询“社保推送日志”。", "CalPersonOpList_8", "sit-hcsi-formplugin", new Object[0]));
            }
        } else{
            this.showPushResultPage(pushType, ids, errorList, couldPushPersonDys.size());
        }
    }

    /**
     * The title carries three counts: e.g. 10 selected, 7 started and 3 refused give
     * "共10条明细，已发起推送7条，不可推送3条"; any type other than "1" uses the withdraw wording.
     */
    private void showPushResultPage(String type, List<Long> ids, List<String> errorList, int couldPushSize){
        String operateName;
        String title;
        if(SITStringUtils.equals(type, "1")){
            // 推送
            operateName = ResManager.loadKDString("推送", "CalPersonOpList_3", "sit-hcsi-formplugin", new Object[0]);
            title = ResManager.loadKDString("共{0}条明细，已发起推送{1}条，不可推送{2}条", "CalPersonOpList_4", "sit-hcsi-formplugin", new Object[]{ids.size(), couldPushSize, errorList.size()});
        } else {
            // 撤回
            operateName = ResManager.loadKDString("撤销", "CalPersonOpList_5", "sit-hcsi-formplugin", new Object[0]);
            title = ResManager.loadKDString("共{0}条明细，已发起撤回{1}条，不可撤回{2}条", "CalPersonOpList_6", "sit-hcsi-formplugin", new Object[]{ids.size(), couldPushSize, errorList.size()});
        }
        FormShowParameter resultParameter = SITShowFormServiceHelper.getOperationResultParameter(operateName, title, errorList);
        this.getView().showForm(resultParameter);
    }

    /**
     * Only a Yes answer re-runs the operation, and a true result from the permission check stops
     * it.
     */
    private void reInvokeOperation(MessageBoxClosedEvent event, OperateOption option) {
        String callBackId = event.getCallBackId();
        if (MessageBoxResult.Yes == event.getResult()) {
            if (SITPermissionServiceHelper.checkCancelDataAndFunctionRight(this.getView(), false)) {
                return;
            }

            // Sets the variable named after the callback id to "true", which beforeDoOperation or
            // exportSocialDetail reads to take the confirmed path.
            option.setVariableValue(callBackId, Boolean.TRUE.toString());
            this.getView().invokeOperation(callBackId, option);
        }
    }

    /**
     * ANDs each of the bill list's general filters into idFilter; the page-cache marker keyed by
     * page id plus "export_adjustdata" exists only while the filter parameter is being built.
     */
    private void addCalPersonListQFilter(QFilter idFilter) {
        this.getPageCache().put(this.getView().getPageId() + "export_adjustdata", "donothing_exportdetail");
        Optional.ofNullable(((BillList) this.getView().getControl("billlistap")).generalFilterParameter().getQFilters()).ifPresent((qFilters) -> {
            qFilters.forEach(idFilter::and);
        });
        this.getPageCache().remove(this.getView().getPageId() + "export_adjustdata");
    }
}
