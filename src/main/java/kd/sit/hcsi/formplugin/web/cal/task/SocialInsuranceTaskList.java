/*
 * Drives the list page of social insurance calculation tasks: it routes toolbar operations,
 * confirmation dialogs and the callbacks of the forms it opens. In beforeDoOperation, audit,
 * unaudit, export, report and push requests are cancelled at the platform level and handled here
 * or by service helpers. Close and delete take two passes: the first shows a confirmation and
 * cancels, and the confirm callback re-invokes the same operation with a flag variable so that the
 * second pass runs for real. Update calculation runs as a normal operation, and afterDoOperation
 * then starts a pre-check thread with a wait page. Task mutex locks are tied to the operation keys
 * named in the two lock-key overrides, and they are released on every path that ends without work:
 * empty data, cancellation, failure, or closed result windows.
 */
package kd.sit.hcsi.formplugin.web.cal.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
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
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.SocialInsuranceUpdateCalCheckThread;
import kd.sit.hcsi.business.cal.export.SocialDetailDownLoadTask;
import kd.sit.hcsi.business.cal.service.DisplaySchemeService;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.push.CalResultPushHelper;
import kd.sit.hcsi.business.sdk.KDSocInsuranceSdkHelper;
import kd.sit.hcsi.common.enums.ISocialOperationEnum;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.hcsi.formplugin.web.cal.AbstractCalOperationList;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.helper.listpage.FilterContainerListHelper;
import kd.sit.sitbp.business.helper.qfilter.UpdateQFilterHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.enums.SInsuranceInfoEnum;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;

/**
 * List plugin for the task entity hcsi_sinsurtask; the lock handling and permission checks it
 * calls come from AbstractCalOperationList.
 */
public class SocialInsuranceTaskList extends AbstractCalOperationList {

    private Log logger = LogFactory.getLog(SocialInsuranceTaskList.class);
    /**
     * Action id for the close callback of the task-confirm form opened by getExportForm;
     * closedCallBack matches it to start the export for the tasks picked there.
     */
    private final static String EXPORT_CALLBACK_ID = "export_callback_id";

    // 关闭
    private final static String CONFIRM_CALBACKID_CLOSETASK = "confirm_calbackid_closetask";
    /**
     * Option variable set by confirmCallBack when the user confirms closing; its presence, not its
     * value, marks the second pass of donothing_close.
     */
    private final static String IS_CONFIRM_CLOSE = "isConfirmClose";

    // 删除
    private final static String IS_CONFIRM_DELETE_TSAK = "isConfirmDeleteTask";

    @Override
    public void setFilter(SetFilterEvent event) {
        // The event's filter list is handed to the helper by reference, along with the id and name
        // paths of the multi-select insurance standard field and the sitbs_sinsurstd entity, so
        // any change it makes applies to the list query.
        UpdateQFilterHelper.updateQFilter(event.getQFilters(), "mulsinsurstd.fbasedataid.id", "mulsinsurstd.fbasedataid.name",
                "sitbs_sinsurstd");
    }

    /**
     * 单据列表超链接点击事件
     *
     * @param args
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // In lookup mode the hyperlink is left to the platform's default handling, so picking a
        // row still works as a selection.
        if (listShowParameter.isLookUp()) {
            return;
        }
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // Only the number column is taken over; hyperlinks on other columns are not cancelled and
        // keep their default behaviour.
        if ("number".equals(fieldName)) {
            args.setCancel(true);
            IListView listView = (IListView) this.getView();
            // The focus row's primary key goes through String to Long, so the key must be numeric.
            Long taskId = Long.valueOf(String.valueOf(listView.getFocusRowPkId()));
            // A null result means the task record no longer exists, which the next check reports.
            ListShowParameter showParameter = SocialInsuranceCalHelper.getCalTableListForm(taskId);
            // 若单据不存在，则给出提示信息
            if (showParameter == null) {
                this.getView().showErrorNotification(SInsuranceInfoEnum.COMMON_DATA_HAD_BEEN_DELETED.getErrInfo());
                return;
            }
            // 存在显示方案时清除用户配置
            if (showParameter.getCustomParam("displaySchId") != null) {
                // The current user's stored settings for hcsi_calperson are cleared before that
                // form opens whenever the task carries a display scheme.
                UserConfigServiceHelper.clearSetting(RequestContext.get().getCurrUserId(), "hcsi_calperson");
            }

            String appId = this.getView().getFormShowParameter().getCheckRightAppId();
            // The page id joins the list's page id, the app id, the form id and the task id, so
            // each task gets its own stable page; for example page "P1", app "A" and task 42 give
            // "P1Ahcsi_calperson42".
            String pageId = this.getView().getPageId() + appId + "hcsi_calperson" + taskId;
            showParameter.setPageId(pageId);

            logger.info("SocialInsuranceTaskList.billListHyperLinkClick: begin to open detail.");
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public Set<Enum<? extends ISocialOperationEnum>> operationMutexLockKey() {
        // Extends the base set of operations that take part in the mutex check with export, push,
        // unpush and update calculation.
        Set<Enum<? extends ISocialOperationEnum>> operationMutexLockKey = super.operationMutexLockKey();
        operationMutexLockKey.add(SocialOperationEnum.OP_EXPORTDETAIL);
        operationMutexLockKey.add(SocialOperationEnum.OP_PUSH);
        operationMutexLockKey.add(SocialOperationEnum.OP_UNPUSH);
        operationMutexLockKey.add(SocialOperationEnum.OP_UPDATECAL);
        return operationMutexLockKey;

    }


    /**
     * 操作获取锁
     *
     * @return
     */
    @Override
    public Set<Enum<? extends ISocialOperationEnum>> beforeOperationGetLockKey() {
        // This set is larger than the mutex set: audit, unaudit, cancel, delete and close also
        // take task locks before running, which is why their paths below release locks when they
        // end early.
        Set<Enum<? extends ISocialOperationEnum>> operationGetLockKey = super.beforeOperationGetLockKey();
        operationGetLockKey.add(SocialOperationEnum.OP_EXPORTDETAIL);
        operationGetLockKey.add(SocialOperationEnum.OP_AUDIT);
        operationGetLockKey.add(SocialOperationEnum.OP_UNAUDIT);
        operationGetLockKey.add(SocialOperationEnum.OP_PUSH);
        operationGetLockKey.add(SocialOperationEnum.OP_UNPUSH);
        operationGetLockKey.add(SocialOperationEnum.OP_UPDATECAL);
        operationGetLockKey.add(SocialOperationEnum.OP_CANCEL);
        operationGetLockKey.add(SocialOperationEnum.OP_DELETE_TASK);
        operationGetLockKey.add(SocialOperationEnum.OP_CLOSE);
        return operationGetLockKey;
    }

    @Override
    public Enum<? extends ISocialOperationEnum> getISocialOperationEnum(String operateKey) {
        // Operation keys are resolved only against SocialOperationEnum.
        return ISocialOperationEnum.getSocialOperationEnum(Collections.singletonList(SocialOperationEnum.class), operateKey);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        commonFilterColumns.forEach(filterColumn -> {
            String fieldName = filterColumn.getFieldName();
            // Drops the default value of the payer-organisation common filter, so the list does
            // not open pre-filtered on that column.
            if (HRStringUtils.equals(fieldName, "welfarepayer.org.name")) {
                filterColumn.setDefaultValue(null);
            }
        });
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();
        // Looks up the permitted organisations for the task entity; an empty Optional means no
        // restriction is added.
        Optional<List<Long>> permOrgs = SITPermissionServiceHelper.getPermOrgsOpt("31",
                "2AXKDRPJUQ77", "hcsi_sinsurtask", "47150e89000000ac");
        switch (fieldName) {
            case "welfarepayer.name":
            case "welfarepayer.id":
                // Only the two payer columns get the extra "org in" filter, which limits their
                // filter choices to permitted organisations.
                permOrgs.ifPresent(orgs -> filters.add(new QFilter("org", "in", orgs)));
                break;
            default:
                break;
        }
    }

    /**
     * 过滤字段f7选择前事件
     *
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Restricts the F7 candidates of filter fields through the helper, using the list control
        // billlistap and the referenced entity.
        FilterContainerListHelper.setQFilters(this.getControl("billlistap"), args.getQfilters(), args.getRefEntityId(),
                "31");
    }

    /**
     * 操作之前事件
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base handling runs first; the option variable isMutexOp read below is "1" only when
        // a mutex check has taken part in this operation.
        super.beforeDoOperation(args);
        // A fresh id for each invocation, passed to the audit service to tag this run.
        String recordId = UUID.randomUUID().toString();
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        IFormView view = this.getView();
        // isMutexOp defaults to "0", so when no mutex check took part an empty selection still
        // reaches the switch; export relies on this to open its task chooser.
        String isMutexOp = formOperate.getOption().getVariableValue("isMutexOp", "0");

        // 获取选中行的id
        List<Long> afterMutexCheckTaskIds = SocialInsuranceCalHelper.getIdsBySelectedRows(formOperate.getListSelectedData());
        // For example, if three tasks are selected and all are locked by other operations, the
        // helper returns an empty list and nothing below runs.
        if ("1".equals(isMutexOp) && CollectionUtils.isEmpty(afterMutexCheckTaskIds)) {
            // 若通过互斥校验取不到数据，说明均被锁住，退出后续操作
            return;
        }
        // Cases that call setCancel(true) stop the platform operation and do the work here; update
        // calculation only adjusts options and lets the operation run, and afterDoOperation
        // continues it.
        switch (operateKey) {
            // 审核
            case "donothing_audit":
                args.setCancel(true);
                SocialInsuranceCalService service = new SocialInsuranceCalService();
                // The service works only on the tasks that passed the mutex check; the success log
                // below is written whenever this call returns without throwing.
                service.auditOrUnauditInSinsurTask(afterMutexCheckTaskIds, view,
                        SocialOperationEnum.OP_AUDIT, recordId);
                recordSuccessfulOpLog(SocialOperationEnum.OP_AUDIT);
                break;
            // 反审核
            case "donothing_unaudit":
                args.setCancel(true);
                service = new SocialInsuranceCalService();
                service.auditOrUnauditInSinsurTask(afterMutexCheckTaskIds, view,
                        SocialOperationEnum.OP_UNAUDIT, recordId);
                recordSuccessfulOpLog(SocialOperationEnum.OP_UNAUDIT);
                break;
            //导出社保明细
            case "donothing_exportdetail":
                args.setCancel(true);
                //未选中任务时，弹出表单选择任务
                if (CollectionUtils.isEmpty(afterMutexCheckTaskIds)) {
                    // With nothing selected, no locks are held yet; the chooser's callback takes
                    // them before exporting.
                    getExportForm();
                } else {
                    exportSocialDetail(afterMutexCheckTaskIds);
                }
                break;
            //更新计算
            case "donothing_updatecal":
                // The operation is not cancelled, so the platform executes it with these options
                // and afterDoOperation picks up the result.
                handleOneBatch(formOperate);
                break;
            //关闭
            case "donothing_close":
                // Batch options are set on both passes; only the confirmed second pass lets the
                // operation actually execute.
                handleOneBatch(formOperate);
                // 来自业务的确认
                RefObject<String> isConfirm = new RefObject<>();
                // Only the presence of the variable is tested, so its value is never inspected.
                if (formOperate.getOption().tryGetVariableValue(IS_CONFIRM_CLOSE, isConfirm)) {
                    // A true result is treated as a refusal: the failure is logged, the locks on
                    // these tasks are released and the operation is cancelled.
                    if (SITPermissionServiceHelper.checkCancelDataAndFunctionRight(this.getView(), false)) {
                        recordFailedOpLog(SocialOperationEnum.OP_CLOSE);
                        releaseSocialTaskMutexLock(afterMutexCheckTaskIds, operateKey);//释放加锁的任务
                        args.setCancel(true);
                        return;
                    }
                    //成功记一个
                    recordSuccessfulOpLog(SocialOperationEnum.OP_CLOSE);
                    // Returns without cancelling, so the platform close operation runs, and
                    // afterDoOperation releases the locks afterwards.
                    return;
                }

                String msg = ResManager.loadKDString("选中的%s条社保任务关闭后将不能再进行计算或重新计算操作，确定要关闭吗？",
                        "SocialInsuranceTaskList_6", "sit-hcsi-formplugin",
                        new Object[0]);
                // The placeholder is filled with the size of the filtered selection; three tasks
                // give 3. Locale.ROOT keeps number formatting independent of the user's locale.
                this.getView().showConfirm(String.format(Locale.ROOT, msg, afterMutexCheckTaskIds.size()),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_CALBACKID_CLOSETASK));
                // The locks are released before the user answers because this pass is cancelled; a
                // confirmed answer starts a new invocation with its own locking cycle.
                releaseSocialTaskMutexLock(afterMutexCheckTaskIds, operateKey);//释放加锁的任务
                args.setCancel(true);
                break;
            //删除
            case "donothing_deletetask":
                // Mirrors the close flow, but the confirm callback id is the operation key itself,
                // and confirmCallBack matches that literal.
                handleOneBatch(formOperate);
                // 来自业务的确认
                RefObject<String> isConfirmDelete = new RefObject<>();
                if (formOperate.getOption().tryGetVariableValue(IS_CONFIRM_DELETE_TSAK, isConfirmDelete)) {
                    if (SITPermissionServiceHelper.checkCancelDataAndFunctionRight(this.getView(), false)) {
                        releaseSocialTaskMutexLock(afterMutexCheckTaskIds, operateKey);//释放加锁的任务
                        // On refusal the locks are released before the failure is logged; the
                        // outcome is the same as in the close branch.
                        recordFailedOpLog(SocialOperationEnum.OP_DELETE_TASK);
                        args.setCancel(true);
                        return;
                    }
                    //成功记一个
                    recordSuccessfulOpLog(SocialOperationEnum.OP_DELETE_TASK);
                    return;
                }

                msg = ResManager.loadKDString("删除选中的%s条记录后将无法恢复，确定要删除该记录吗？",
                        "SocialInsuranceTaskList_8", "sit-hcsi-formplugin",
                        new Object[0]);
                this.getView().showConfirm(String.format(Locale.ROOT, msg, afterMutexCheckTaskIds.size()),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("donothing_deletetask"));
                releaseSocialTaskMutexLock(afterMutexCheckTaskIds, operateKey);//释放加锁的任务
                args.setCancel(true);
                break;
            //查看计算报表
            case "donothing_viewcalreport":
                args.setCancel(true);
                // Opens the calculation report view; no task ids are passed from the selection.
                SocialInsuranceCalHelper.viewAllCalReport(view);
                break;
            // 推送至算薪
            case "donothing_push":
                args.setCancel(true);
                // The base-class check returning true stops the push request here.
                if (checkPushDataFunctionRight(afterMutexCheckTaskIds)) {
                    return;
                }

                HRBaseServiceHelper calPersonHelper = new HRBaseServiceHelper("hcsi_calperson");
                // Counts calc-person rows in the selected tasks that are not yet pushed,
                // calculated successfully and allowed by the push data rule, using the same filter
                // as the real push.
                int count = calPersonHelper.count("hcsi_calperson", getPushPersonFilterByTasks("1", afterMutexCheckTaskIds).toArray());
                // With no pushable row the push locks on these tasks are released at once, since
                // no start form will follow.
                if (count < 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("所选任务内，不存在可推送至算薪的社保明细数据。",
                            "SocialInsuranceTaskList_2", "sit-hcsi-formplugin",
                            new Object[0]));
                    releaseSocialTaskMutexLock(afterMutexCheckTaskIds, "donothing_push");
                    break;
                }
                FormShowParameter pushStartForm = CalResultPushHelper.getPushStartForm(afterMutexCheckTaskIds);
                // The locks stay held while the start form is open; its close callback
                // "hcsi_pushstart" carries the parameters to doPushOrUnPush.
                pushStartForm.setCloseCallBack(new CloseCallBack(this, "hcsi_pushstart"));
                // The task ids are passed as a JSON array, which is what the close callback reads
                // back through dataIds.
                pushStartForm.setCustomParam("taskIds", JSON.toJSONString(afterMutexCheckTaskIds));
                this.getView().showForm(pushStartForm);
                break;
            // 推送撤回
            case "donothing_unpush":
                args.setCancel(true);
                // A recall needs no withholding parameters, so it runs immediately with nulls for
                // them.
                doPushOrUnPush("2", afterMutexCheckTaskIds, null, null, null);
                break;
            // 推送日志
            case "donothing_viewpushlog":
                args.setCancel(true);
                // The push log list is opened without any task filter.
                ListShowParameter pushLogListForm = CalResultPushHelper.getPushLogListForm();
                this.getView().showForm(pushLogListForm);
                break;
            default:
                break;
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // A missing result or a missing success list is treated as no successes, so later code can
        // rely on a non-null list.
        List<Object> successPkIds;
        if (operationResult != null && operationResult.getSuccessPkIds() != null) {
            successPkIds = operationResult.getSuccessPkIds();
        } else {
            successPkIds = Collections.emptyList();
        }
        switch (operateKey) {
            //生成计算表单
            case "donothing_launchcal":
                // The launch form opens when the result is absent or successful; only an explicit
                // failure suppresses it.
                if (operationResult != null && !operationResult.isSuccess()) {
                    return;
                }
                FormShowParameter formShowParameter = SocialInsuranceCalHelper.getLaunchCalForm();
                getView().showForm(formShowParameter);
                break;
            //关闭||取消||删除 操作
            case "donothing_close":
            case "donothing_cancel":
            case "donothing_deletetask":
                // After close, cancel or delete, the helper reads the task ids from the
                // operation's options, refreshes the list and releases the locks.
                releaseCurrTaskIds(formOperate, operateKey);
                break;
            //更新计算
            case "donothing_updatecal":
                // The task ids arrive Base64-serialized in the option variable taskIds; absent or
                // empty means there is nothing to check or release.
                List<Long> taskIds = (List)
                        SerializationUtils.deSerializeFromBase64(formOperate.getOption().getVariableValue("taskIds"));
                if (!CollectionUtils.isEmpty(taskIds)) {
                    List<Long> expiredTaskIds = new ArrayList<>(taskIds);
                    // Tasks that did not succeed are released at once; for example, submitted
                    // [1,2,3] with successes [1,3] releases [2].
                    expiredTaskIds.removeAll(successPkIds);
                    if (expiredTaskIds.size() > 0) {
                        releaseSocialTaskMutexLock(expiredTaskIds, "donothing_updatecal");
                    }
                    // With no successes there is nothing to pre-check, so no thread or wait page
                    // starts.
                    if (successPkIds.size() == 0) {
                        break;
                    }
                    // Only the successful tasks go to the check thread; in the example above that
                    // is [1,3].
                    taskIds.retainAll(successPkIds);
                    //执行预校验线程
                    String cacheUUID = UUID.randomUUID().toString();
                    // The page cache is prepared under cacheUUID with the number of successes
                    // before the thread starts, since the thread and the wait page both use that
                    // key.
                    initWaitCheckPageCache(cacheUUID, successPkIds.size());
                    // The worker runs on the named pool once, and it receives the current
                    // RequestContext because it runs outside the request thread.
                    ThreadPools.executeOnce("sit-socialupdatecalcheck", new SocialInsuranceUpdateCalCheckThread(cacheUUID, taskIds, RequestContext.get()));
                    openCalCheckWaitPage(cacheUUID);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only a Yes answer proceeds; any other answer does nothing more, because the first pass
        // already released the locks and cancelled.
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case SocialInsuranceTaskList.CONFIRM_CALBACKID_CLOSETASK: {
                if (MessageBoxResult.Yes == event.getResult()) {
                    // A fresh option carrying the flag makes the re-invoked operation take the
                    // confirmed branch in beforeDoOperation.
                    OperateOption closeOp = OperateOption.create();
                    closeOp.setVariableValue(IS_CONFIRM_CLOSE, "true");
                    this.getView().invokeOperation("donothing_close", closeOp);
                }
            }
            break;
            //删除
            case "donothing_deletetask":
                // This id equals the operation key passed as the callback id in the delete branch.
                if (MessageBoxResult.Yes == event.getResult()) {
                    OperateOption deleteTaskOp = OperateOption.create();
                    deleteTaskOp.setVariableValue(IS_CONFIRM_DELETE_TSAK, "true");
                    this.getView().invokeOperation("donothing_deletetask", deleteTaskOp);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        String opKey = "";
        // The user id keys the per-user cache that the audit service fills for its result windows.
        Long userId = RequestContext.get().getCurrUserId();
        // Return data is null when the opened form closes without returning anything, so each
        // branch checks it before use.
        Map<String, String> returnData = (Map<String, String>) event.getReturnData();
        switch (actionId) {
            //生成计算表单
            case "launchcal_callback_id":
                if (returnData != null) {
                    // After the launch form closes, the pre-check wait page opens with the cache
                    // key the form returned.
                    openCalCheckWaitPage(returnData.get("cacheUUID"));
                }
                break;
            //社保更新计算-打开预校验等待页面
            case "hcsi_calcheckwait":
                if (returnData != null) {
                    String cacheUUID = returnData.get("cacheUUID");
                    // When the pre-check wait page closes, its cache key leads to the message and
                    // calculation progress display.
                    showMessageAndCalProgress(cacheUUID);
                }
                break;
            //审核\反审核锁定进度回调
            case "audit_progress_callback_id":
                IFormView view = this.getView();
                // 打开审核失败的任务
                String userCacheKey = String.format(Locale.ROOT, "openResultWindowsParam_%s", userId);
                ISITAppCache userAppCache = SITAppCache.get(userCacheKey);
                Map<String, List<String>> failFileNumbers = userAppCache.get("failFileNumbers", Map.class);
                opKey = userAppCache.get("opKey", String.class);
                // These cache entries must be present: fileNum is unboxed to an int, and the task
                // ids and operation key drive the lock release.
                int fileNum = userAppCache.get("fileNum", Integer.class);
                List<Long> taskIds = userAppCache.get("taskIds", List.class);
                // 释放选中的任务
                releaseSocialTaskMutexLock(taskIds, opKey);
                // The list is refreshed after the audit locks are released and before the failure
                // windows open, so the grid shows the new statuses.
                this.getView().invokeOperation("refresh");
                SocialInsuranceCalService service = new SocialInsuranceCalService();
                service.openResultWindows(view, failFileNumbers, opKey, fileNum);
                break;
            //重新计算
            case "cal_progress_callback_id":
                this.getView().invokeOperation("refresh");
                break;
            case EXPORT_CALLBACK_ID:
                if(returnData!=null){
                    // The confirm form returns the chosen task ids Base64-serialized under
                    // taskIds.
                    List<Long> exportTaskIds = (List)
                            SerializationUtils.deSerializeFromBase64(returnData.get("taskIds"));
                    // These tasks came from the dialog rather than from the list selection, so the
                    // export lock is taken here before exporting; the export then releases the
                    // tasks that have no data.
                    addSocialTaskMutexLock(exportTaskIds, SocialOperationEnum.OP_EXPORTDETAIL,true);
                    this.exportSocialDetail(exportTaskIds);
                }
                break;
            //推送开始参数
            case "hcsi_pushstart":
                if (returnData != null) {
                    // dataIds holds the JSON array that the push branch put in the form's taskIds
                    // parameter.
                    List<Long> pushTaskIds = JSON.parseArray(returnData.get("dataIds"), Long.class);
                    String withholddate = returnData.get("withholddate");
                    String withholdtype = returnData.get("withholdtype");
                    Long payrollgroup = null;
                    // An empty value or "0" leaves payrollgroup null; for example "123" gives
                    // 123L.
                    if (HRStringUtils.isNotEmpty(returnData.get("payrollgroup")) && !"0".equals(returnData.get("payrollgroup"))) {
                        try {
                            payrollgroup = Long.parseLong(returnData.get("payrollgroup"));
                        } catch (Exception exc) {
                            logger.error("CalPersonOpList.closedCallBack: ", exc);
                            // A value that cannot be parsed ends the callback with a business
                            // exception, so no push starts.
                            throw new KDBizException(exc, new ErrorCode("", exc.toString()));
                        }
                    }
                    // Push type "1" means push; the same method with "2" recalls.
                    doPushOrUnPush("1", pushTaskIds, withholdtype, withholddate, payrollgroup);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 导出社保明细
     *
     * @param inputSocialTaskIds 任务Ids
     */
    private void exportSocialDetail(List<Long> inputSocialTaskIds){

        // Used for the total elapsed time logged after the multi-threaded export.
        long beginTime = System.currentTimeMillis();
        // Works on a copy, because the loop removes ids through its iterator and the caller's list
        // must stay unchanged.
        List<Long> socialTaskIds = new ArrayList<>(inputSocialTaskIds);
        // 过滤掉无数据权限的任务
        QFilter calTaskAuthorizedDataRuleQFilter = SocialInsuranceCalHelper
                .getCalTaskAuthorizedDataRuleQFilter("donothing_exportdetail");
        // The task data rule is narrowed to the requested ids, so the query returns only the
        // authorized subset of them.
        calTaskAuthorizedDataRuleQFilter.and("id", "in", socialTaskIds);
        List<DynamicObject> authorizedTaskDys = SocialInsuranceCalHelper.SINSURTASK_HELPER.queryOriginalCollection("id",
                calTaskAuthorizedDataRuleQFilter.toArray());
        // The ids are split into exportable and empty; for example, requested [1,2,3] with
        // authorized {1,3} gives tasks [1,3] and empty [2].
        List<Long> emptyTaskIds = new ArrayList<>(socialTaskIds);
        // A null query result is treated as no authorized task, so every requested id ends up in
        // emptyTaskIds.
        if (authorizedTaskDys == null) {
            authorizedTaskDys = new ArrayList<>(0);
        }
        Set<Long> authorizedTaskIds = authorizedTaskDys.stream()
                .map(authorizedTaskDy -> authorizedTaskDy.getLong("id"))
                .collect(Collectors.toSet());
        socialTaskIds.retainAll(authorizedTaskIds);
        emptyTaskIds.removeAll(authorizedTaskIds);

        // A LinkedHashMap keeps detail ids in task order, which sets the order of the keys handed
        // to the download task.
        Map<Long, List<Long>> detailIdGroupByTaskId = new LinkedHashMap<>(socialTaskIds.size());
        String orderBy;
        Long displaySchId;
        Set<String> orderByFieldSet ;
        // Maps task id, as a string, to its display scheme for the download task; tasks without a
        // scheme have no entry.
        Map<String, Long> socialTaskDisSchRelMap = new HashMap<>(socialTaskIds.size());
        Map<Long, String> taskIdAndCostTimeMap = new LinkedHashMap<>(socialTaskIds.size());
        QFilter detailFilter;
        QFilter authorizedDataRuleQFilter;
        DynamicObjectCollection detailDys;


        Iterator<Long> iterator = socialTaskIds.iterator();
        while(iterator.hasNext()){

            Long socialTaskId = iterator.next();
            long beginBatchTime = System.currentTimeMillis();

            // The default order is file number ascending, and only id is selected unless the
            // display scheme adds fields.
            orderBy = "sinsurfilev.number asc";
            String selectFields = "id";
            //方案影响字段
            displaySchId = DisplaySchemeService.getDisplaySchemaIdByTaskId(socialTaskId);
            if (displaySchId != null) {
                socialTaskDisSchRelMap.put(String.valueOf(socialTaskId), displaySchId);
                // The scheme data may supply its own ordering and the fields it orders by; those
                // fields are added to the select so the ordering can be applied.
                Map<String, Object> resultMap = DisplaySchemeService.getDisplaySchemaDataById(displaySchId, null);
                String order = (String) resultMap.get("orderBy");
                if (SITStringUtils.isNotEmpty(order)) {
                    orderBy = order;
                }
                orderByFieldSet = (Set<String>) resultMap.get("orderByFieldSet");
                if (orderByFieldSet != null && orderByFieldSet.size() > 0) {
                    // For example, order fields {a,b} give the select list "id,a,b".
                    selectFields = selectFields + ',' + SITListUtil.join(orderByFieldSet, ",");
                }
            }
            //查询明细，用于导出的字段
            detailFilter = new QFilter("sinsurtask", "=", socialTaskId);
            // Each task's detail rows are also limited by the calc-person data rule for export, so
            // a task can be authorized yet have no visible rows.
            authorizedDataRuleQFilter = SocialInsuranceCalHelper
                    .getCalPersonAuthorizedDataRuleQFilter("donothing_exportdetail");
            detailFilter.and(authorizedDataRuleQFilter);

            //处理数据
            detailDys = SocialInsuranceCalHelper.CAL_PERSON_HELPER.queryOriginalCollection(
                    selectFields, detailFilter.toArray(), orderBy);
            if(!CollectionUtils.isEmpty(detailDys)){
                List<Long> detailIds = detailDys.stream()
                        .map(data -> data.getLong("id"))
                        .collect(Collectors.toList());
                detailIdGroupByTaskId.put(socialTaskId, detailIds);
            }else{
                // A task with no visible rows moves to the empty list and leaves the export list,
                // so it is released below and not exported.
                emptyTaskIds.add(socialTaskId);
                iterator.remove();//移除
            }
            String costTime = (System.currentTimeMillis()-beginBatchTime)+"ms";
            // Per-task query time is logged once after the loop as a single JSON map.
            taskIdAndCostTimeMap.put(socialTaskId, costTime);
        }
        logger.info("SocialInsuranceTaskList.exportSocialDetailquery, calPerson cost time : {}",
                JSONObject.toJSONString(taskIdAndCostTimeMap));
        //空数据释放加锁的任务
        if(!emptyTaskIds.isEmpty()){
            // Releases the export locks of unauthorized and empty tasks; the others stay locked
            // while the download runs.
            releaseSocialTaskMutexLock(emptyTaskIds, "donothing_exportdetail");
        }
        //全部任务均无可导出数据，则提示
        if(socialTaskIds.isEmpty()){
            // With nothing left to export, the failure is logged and no download task is created.
            this.getView().showTipNotification(HCSIErrInfoEnum.CAL_TASK_EXPORT_ALL_EMPTY.getErrInfo());
            recordFailedOpLog(SocialOperationEnum.OP_EXPORTDETAIL);
            return;
        }
        // The download task gets the task ids that have rows, in order, plus the display-scheme
        // map.
        SocialDetailDownLoadTask task = new SocialDetailDownLoadTask(new ArrayList<>(detailIdGroupByTaskId.keySet()), getView(), socialTaskDisSchRelMap);
        try{
            detailIdGroupByTaskId.forEach((key, val) -> {
                // Each task's detail ids are added under its id as a string key.
                task.addData(String.valueOf(key), 500, val, 1);
            });

            // The task runs on the export prepare pool and the data-handling pool, and this call
            // returns a single batch result.
            BatchResult<Map<String, Object>> batchResult = MultiThreadTaskExecutor.
                    execute(task, true,
                            SITThreadPoolFactory.getExportPrepareThreadPool(),
                            SITThreadPoolFactory.getExportHanddataThreadPool());
            //批次计时
            logger.info(" export SocialDetail cost time : {}", System.currentTimeMillis()-beginTime);
            // On failure the message is logged and shown, and the export is logged as failed.
            if (!batchResult.isSuccess()) {
                showErrorMsg(batchResult, ResManager.loadKDString("导出社保明细", "SocialInsuranceTaskList_1",
                        "sit-hcsi-formplugin", new Object[0]));
                recordFailedOpLog(SocialOperationEnum.OP_EXPORTDETAIL);
                return;
            }
            recordSuccessfulOpLog(SocialOperationEnum.OP_EXPORTDETAIL);
        }finally{
            // The task is closed in finally, so resources are released even when adding data or
            // executing throws.
            task.closeTask();
        }
    }

    /**
     * 展示错误信息
     *
     * @param batchResult 批量处理结果
     * @param opString    操作名
     */
    private void showErrorMsg(BatchResult<?> batchResult, String opString) {
        // The same batch message goes both to the operation log and to the tip notification.
        SITLogServiceHelper.addLog(getView(), opString, batchResult.getMessage());
        this.getView().showTipNotification(batchResult.getMessage());
    }

    /**
     * 导出社保明细时打开任务确认表单
     */
    private void getExportForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hcsi_sintaskconfirm");
        // The chooser opens modally; its callback is registered by class name, and
        // EXPORT_CALLBACK_ID routes the result to closedCallBack.
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(SocialInsuranceTaskList.class.getName(),
                EXPORT_CALLBACK_ID));
        formShowParameter.setCaption(ResManager.loadKDString("导出社保明细", "SocialInsuranceTaskList_1",
                "sit-hcsi-formplugin", new Object[0]));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 推送算薪
     *
     * @param pushType   推送类型
     * @param taskIds    推送任务Ids
     * @param withholdtype
     * @param withholddate
     * @param payrollgroup
     */
    private void doPushOrUnPush(String pushType, List<Long> taskIds, String withholdtype, String withholddate, Long payrollgroup) {
        // The filter matches only rows eligible for this push type under the data rule; any other
        // type matches nothing.
        QFilter filter = getPushPersonFilterByTasks(pushType, taskIds);
        HRBaseServiceHelper calPersonHelper = new HRBaseServiceHelper("hcsi_calperson");
        // Only the fields the push SDK call needs are loaded.
        DynamicObject[] couldPushDatas = calPersonHelper.query("id,pushstatus,pushlog,batchid,pushlognew.id", filter.toArray());
        // No eligible rows means no push starts, so the lock for the matching operation key is
        // released right away.
        if (couldPushDatas == null || couldPushDatas.length == 0) {
            if (SITStringUtils.equals(pushType, "1")) {
                this.getView().showErrorNotification(ResManager.loadKDString("所选任务内，不存在可推送至算薪的社保明细数据。",
                        "SocialInsuranceTaskList_2", "sit-hcsi-formplugin", new Object[0]));
                releaseSocialTaskMutexLock(taskIds, "donothing_push");
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("所选任务内，不存在可撤回推送的社保明细数据。",
                        "SocialInsuranceTaskList_3", "sit-hcsi-formplugin", new Object[0]));
                releaseSocialTaskMutexLock(taskIds, "donothing_unpush");
            }
        } else {
            // Hands the tasks and their eligible rows to the SDK helper; the notifications below
            // only say the push or recall has been started.
            KDSocInsuranceSdkHelper.pushSocInsuranceToSalary(taskIds, couldPushDatas, pushType, "hcsi_sinsurtask", withholdtype,withholddate,payrollgroup);
            if (SITStringUtils.equals(pushType, "1")) {
                this.getView().showSuccessNotification(ResManager.loadKDString("推送已发起，请稍候查询“推送状态”，此时长一般不会超过1分钟，更多信息请查询“社保推送日志”。",
                        "SocialInsuranceTaskList_4", "sit-hcsi-formplugin", new Object[0]));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("撤回已发起，请稍候查询“推送状态”，此时长一般不会超过1分钟，更多信息请查询“社保推送日志”。",
                        "SocialInsuranceTaskList_5", "sit-hcsi-formplugin", new Object[0]));
            }
        }
    }


    /**
     * 根据任务Ids获取明细集合
     *
     * @param pushType
     * @param taskIds
     * @return
     */
    private QFilter getPushPersonFilterByTasks(String pushType, List<Long> taskIds) {
        // Push type "1" selects rows not yet pushed and calculated successfully; "2" selects
        // pushed rows. For example, type "2" with tasks [5] gives sinsurtask in [5] and pushstatus
        // pushed, plus the data rules.
        QFilter filter = new QFilter("sinsurtask", "in", taskIds);
        String operateKey = null;
        if (SITStringUtils.equals(pushType, "1")) {
            operateKey = "donothing_push";
            //推送状态为未推送
            filter.and("pushstatus", "=", "notpush");
            //计算状态为计算成功
            filter.and("calstatus", "=", "2");
        } else if (SITStringUtils.equals(pushType, "2")) {
            operateKey = "donothing_unpush";
            //推送状态为已推送
            filter.and("pushstatus", "=", "pushed");
        } else {
            // Any other push type gets an always-false filter, and the operation key stays null
            // for the data-rule lookup.
            filter = new QFilter("1", "!=", 1);
        }
        List<QFilter> authorizedDataRuleQFilter = SITPermissionServiceHelper.getAuthorizedDataRuleQFilterByOpKey("2AXKDRPJUQ77", "hcsi_calperson", operateKey);
        if (authorizedDataRuleQFilter != null) {
            // Each data-rule filter is AND-ed into the result, so all of them must hold.
            authorizedDataRuleQFilter.forEach(filter::and);
        } else {
            // A null rule list makes the filter match nothing rather than leaving the data
            // unrestricted.
            filter = new QFilter("1", "!=", 1);
        }
        return filter;
    }

    /**
     * 设置一批操作
     *
     * @param formOperate
     */
    private void handleOneBatch(FormOperate formOperate) {
        // Sets batch size "0", bos_skip_op_batch and ignoreValidation on the operation's options;
        // it must run before the operation executes, which is why beforeDoOperation calls it.
        formOperate.getOption().setVariableValue("batchop_batchsize", "0");
        formOperate.getOption().setVariableValue("bos_skip_op_batch", Boolean.TRUE.toString());
        formOperate.getOption().setVariableValue("ignoreValidation", Boolean.TRUE.toString());
    }

    /**
     * 释放当前选择的任务Ids
     * @param formOperate
     * @param opKey
     */
    private void releaseCurrTaskIds(FormOperate formOperate, String opKey) {
        // The ids come from the Base64 option variable taskIds; when it is absent or empty,
        // neither the refresh nor the release happens.
        List<Long> taskIds = (List<Long>)
                SerializationUtils.deSerializeFromBase64(formOperate.getOption().getVariableValue("taskIds"));
        if (!CollectionUtils.isEmpty(taskIds)) {
            // The list refreshes before the locks are released, so the grid reflects the finished
            // operation.
            this.getView().invokeOperation("refresh");
            releaseSocialTaskMutexLock(taskIds, opKey);
        }
    }
}
