/*
 * Drives a container form that hosts the social insurance file's child edit pages and coordinates
 * its toolbar operations with them. On binding it loads the file by the "sinsur_file_id" custom
 * parameter and records its status. It shows or hides the submit, unsubmit and validate buttons by
 * that status, and warns when the employee has no qualifying primary assignment. Before submit it
 * blocks while child pages are unsaved, and before validate it checks the person's certificates.
 * After submit, unsubmit or validate it runs the matching operation on the "hcsi_sinsurfile" child
 * view inside a transaction, then refreshes the container if it succeeded.
 */
package kd.sit.hcsi.formplugin.web.file;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertNoticeTypeEnum;
import kd.sit.hcsi.business.file.SinSurPersonCertCommonHelper;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.business.servicehelper.SITCertCommonHelper;
import kd.sit.sitbp.common.cache.SITPageCache;
import kd.sit.sitbp.common.history.model.SITHisBaseConstants;
import kd.sit.sitbp.common.util.SITStringUtils;

public class SinsurFileBasePlugin extends AbstractFormPlugin implements SinsurFileConstants {
    private final static String BAR_SUBMIT = "bar_submit";
    private final static String BAR_UNSUBMIT = "bar_unsubmit";
    private final static String BTN_VALIDATE = "validatemap";
    /*** 操作 ***/
    private final static String OP_SUBMIT = "donothing_submit";
    private final static String OP_UNSUBMIT = "donothing_unsubmit";
    private final static String OP_AUDIT = "donothing_validate";
    private final static String BTN_REFRESH = "donothing_refresh";
    private final static String OP_CLOSE = "donothing_close";
    /**
     * Page numbers of the child edit views. getChildFormView looks each one up through the
     * "pageids" map in the page cache, and the unsaved-page checks cover only these three.
     */
    private final static String[] ALL_EDIT_PAGES = new String[]{"hcsi_sinsurfile", "hcsi_sinsurperson", "hcsi_sinsurfilestd"};
    private static final Log log = LogFactory.getLog(SinsurFileBasePlugin.class);

    @Override
    public void beforeBindData(EventObject args) {
        // The opener must pass the file id. The status read here is copied into the show parameter
        // and cached, so later requests of this view see it.
        Long fileId = this.getView().getFormShowParameter().getCustomParam("sinsur_file_id");
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        DynamicObject fileDy = fileHelper.queryOne(fileId);
        String status = fileDy.getString("status");
        this.getView().getFormShowParameter().setCustomParam("status", status);
        this.getView().cacheFormShowParameter();
        this.setFieldVisibleBaseOnStatus(status);
        this.checkPrimayEmpposorgrel(fileDy);
    }

    /**
     * Warns, without blocking, when the file's employee has no current primary assignment that
     * counts as active. Rows are limited to primary, current-version and valid-status records. If
     * no row passes the test below, including when the query returns no rows, an error
     * notification is shown.
     */
    private void checkPrimayEmpposorgrel(DynamicObject fileDy) {
        long employeeId = fileDy.getLong("employee.id");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_empposorgrel");
        QFilter qFilter = new QFilter("employee.id", "=", employeeId);
        qFilter.and("isprimary", "=", "1");
        qFilter.and("iscurrentversion", "=", "1");
        qFilter.and("datastatus", "in", SITHisBaseConstants.getValidStatus());
        DynamicObjectCollection empposorgrelColl = helper.queryOriginalCollection("employee.id,businessstatus,islatestrecord", qFilter.toArray());
        for (DynamicObject empposorgrel : empposorgrelColl) {
            String businessstatus = empposorgrel.getString("businessstatus");
            boolean islatestrecord = empposorgrel.getBoolean("islatestrecord");
            // A row with business status "1" qualifies at once. A row with status "2" qualifies
            // only when it is the latest record, so a single row with status "2" and
            // islatestrecord false still leads to the warning.
            if (SITStringUtils.equals(businessstatus, "1") || (islatestrecord && SITStringUtils.equals(businessstatus, "2"))) {
                return;
            }
        }
        this.getView().showErrorNotification(ResManager.loadKDString("档案对应人员无主任职，请及时修改。", "SinsurFileBasePlugin_8", "sit-hcsi-formplugin"));
    }

    /**
     * Statuses other than A, B, C and E leave the buttons as the form metadata defines them.
     * Validate is shown only in status B, together with unsubmit.
     */
    private void setFieldVisibleBaseOnStatus(String status) {
        switch (status) {
            case "A":
                this.getView().setVisible(Boolean.TRUE, new String[]{BAR_SUBMIT});
                this.getView().setVisible(Boolean.FALSE, new String[]{BAR_UNSUBMIT});
                this.getView().setVisible(Boolean.FALSE, new String[]{BTN_VALIDATE});
                break;
            case "B":
                this.getView().setVisible(Boolean.FALSE, new String[]{BAR_SUBMIT});
                this.getView().setVisible(Boolean.TRUE, new String[]{BAR_UNSUBMIT});
                this.getView().setVisible(Boolean.TRUE, new String[]{BTN_VALIDATE});
                break;
            case "C":
                this.getView().setVisible(Boolean.FALSE, new String[]{BAR_SUBMIT});
                this.getView().setVisible(Boolean.FALSE, new String[]{BAR_UNSUBMIT});
                this.getView().setVisible(Boolean.FALSE, new String[]{BTN_VALIDATE});
                break;
            case "E":
                this.getView().setVisible(Boolean.FALSE, new String[]{BAR_SUBMIT});
                this.getView().setVisible(Boolean.FALSE, new String[]{BAR_UNSUBMIT});
                this.getView().setVisible(Boolean.FALSE, new String[]{BTN_VALIDATE});
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // For the platform refresh, this branch reloads the file status from the database and
        // decides whether the child pages open read-only. No other check in this method applies to
        // refresh.
        if ("refresh".equals(operateKey)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            DynamicObject sinSurFile = this.loadSinSurFile(formShowParameter);
            String status = sinSurFile.getString("status");
            formShowParameter.setCustomParam("status", status);
            // The pages are read-only when "adjustTmp" is the string "true" or the status is B or
            // E. For example, status A with no adjustTmp gives "false".
            if (!"true".equals(formShowParameter.getCustomParam("adjustTmp")) && !"B".equals(status) && !"E".equals(status)) {
                formShowParameter.setCustomParam("isOnlyView", "false");
            } else {
                formShowParameter.setCustomParam("isOnlyView", "true");
            }
            return;
        }
        // Submit is cancelled while any child page is not in view status. The exception is when
        // the user has already confirmed through the dialog, whose callback sets the page-cache
        // flag checked next.
        if (OP_SUBMIT.equals(operateKey)) {
            Map<String, IFormView> childFormView = this.getChildFormView();
            List<String> unSavedPage = this.unSavedPage(childFormView);
            if (!CollectionUtils.isEmpty(unSavedPage)) {
                // The flag is used once: removing it means the next submit checks the child pages
                // again.
                if ("1".equals(this.getView().getPageCache().get("confirm_continue_result"))) {
                    this.getView().getPageCache().remove("confirm_continue_result");
                } else {
                    args.setCancel(true);
                    StringBuilder query = new StringBuilder();
                    String split = ResManager.loadKDString("、", "SinsurFileBasePlugin_1", "sit-hcsi-formplugin");
                    for (String page : unSavedPage) {
                        query.append(LocaleString.fromMap(childFormView.get(page).getFormShowParameter().getCustomParam("pageName"))).append(split);
                    }
                    // Drops the trailing separator. The list is non-empty here, so at least one
                    // name and separator were appended; for example "Base、Person、" becomes
                    // "Base、Person".
                    query.delete(query.length() - split.length(), query.length());
                    // Submit, unsubmit and validate get a plain tip naming the unsaved pages.
                    // Other keys get the confirmation dialog, which can let the operation
                    // continue.
                    if (!OP_AUDIT.equals(operateKey) && !OP_SUBMIT.equals(operateKey) && !OP_UNSUBMIT.equals(operateKey)) {
                        this.showConfirmMsg(operateKey, query);
                    } else {
                        this.getView().showTipNotification(this.getTipNotification(operateKey, query));
                    }
                }
            }
        }

        //校验人员证件，不通过时取消审核
        if (OP_AUDIT.equals(operateKey) && !args.isCancel()) {
            // Runs only when the submit checks have not already cancelled the operation. Without
            // the main file child page there is nothing to verify, so the operation is allowed.
            Map<String, IFormView> childViewMap = this.getChildFormView();
            IFormView salaryFileView = childViewMap.get("hcsi_sinsurfile");
            if (null == salaryFileView) {
                return;
            }
            List<DynamicObject> files = new ArrayList<>(2);
            files.add(salaryFileView.getModel().getDataEntity());
            Map<String, Object> veryfiResult = SinSurPersonCertCommonHelper.verifyCert(files);
            String message = (String) veryfiResult.get("message");
            // verifyCert returns its text under "message" and a nested "msg" map. A
            // "showMessageType" of "1" with a non-empty message is a blocking result: it cancels
            // validate and opens the forbidden-type certificate notice.
            String showMessageType = (String) ((Map) veryfiResult.get("msg")).get("showMessageType");
            if ("1".equals(showMessageType) && SITStringUtils.isNotEmpty(message)) {
                args.setCancel(true);
                this.getView().showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.FORBIDDEN.getName(), (String) null, (String) null));
            }
        }
    }

    /**
     * Second half of the unsaved-changes confirmation. Only a Yes answer on a "confirm_continue:"
     * callback sets the cache flag and re-invokes the original operation, which beforeDoOperation
     * then lets through; Cancel or any other callback does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
            return;
        }
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (callBackId.startsWith("confirm_continue:")) {
            String operateKey = callBackId.substring("confirm_continue:".length());
            this.getView().getPageCache().put("confirm_continue_result", "1");
            this.getView().invokeOperation(operateKey);
        }
    }

    /**
     * Returns null for keys other than validate, submit and unsubmit.
     */
    private String getTipNotification(String operateKey, StringBuilder query) {
        String msg = null;
        switch (operateKey) {
            case OP_AUDIT:
                msg = ResManager.loadKDString("{0}页面没有保存，不能进行审核操作。", "SinsurFileBasePlugin_5", "sit-hcsi-formplugin", query);
                break;
            case OP_SUBMIT:
                msg = ResManager.loadKDString("{0}页面没有保存，不能进行提交操作。", "SinsurFileBasePlugin_6", "sit-hcsi-formplugin", query);
                break;
            case OP_UNSUBMIT:
                msg = ResManager.loadKDString("{0}页面没有保存，不能进行撤销操作。", "SinsurFileBasePlugin_7", "sit-hcsi-formplugin", query);
                break;
            default:
                break;
        }
        return msg;
    }

    /**
     * Any child view whose show status is not VIEW, such as edit or add-new, counts as having
     * unsaved changes. The result holds page numbers, not view ids.
     */
    private List<String> unSavedPage(Map<String, IFormView> childViewMap) {
        List<String> unsavedPages = new ArrayList<>(10);
        childViewMap.forEach((pageNumber, view) -> {
            OperationStatus viewStatus = view.getFormShowParameter().getStatus();
            if (viewStatus != OperationStatus.VIEW) {
                unsavedPages.add(pageNumber);
            }
        });
        return unsavedPages;
    }


    /**
     * This form's own operations only trigger the real submit, unsubmit and audit on the main file
     * child view, and only after beforeDoOperation has let them through.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        Map<String, IFormView> childViewMap = getChildFormView();
        switch (opKey) {
            case OP_SUBMIT:
                invokeSalaryFileOp(childViewMap, "submit");
                break;
            case OP_UNSUBMIT:
                invokeSalaryFileOp(childViewMap, "unsubmit");
                break;
            case OP_AUDIT:
                invokeSalaryFileOp(childViewMap, "audit");
                break;
            // Reloads the file, recomputes the ids of all its related records and caches them in
            // the show parameter. It then triggers the platform refresh, which goes through
            // beforeDoOperation's refresh branch to recompute status and read-only mode.
            case BTN_REFRESH:
                FormShowParameter showParameter = getView().getFormShowParameter();
                long fileId = (Long) showParameter.getCustomParam("sinsur_file_id");
                HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
                QFilter qFilter = new QFilter("id", "=", fileId);
                DynamicObject fileDyObj = fileHelper.loadDynamicObject(qFilter);
                Map<String, String> relateFileIds = SinsurFileServiceHelper.queryAllFileRelatedPkId(fileDyObj);
                showParameter.setCustomParam("relateFileIds", relateFileIds);
                getView().cacheFormShowParameter();
                getView().invokeOperation("refresh");
                break;
            case OP_CLOSE:
                getView().invokeOperation("close");
                break;
            default:
                break;
        }
    }

    /**
     * Loads the file by the id in the show parameter. The cast expects that parameter to be
     * present and to be a Long.
     */
    private DynamicObject loadSinSurFile(FormShowParameter formShowParameter) {
        long fileId = (Long) formShowParameter.getCustomParam("sinsur_file_id");
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        QFilter qFilter = new QFilter("id", "=", fileId);
        return fileHelper.loadDynamicObject(qFilter);
    }

    /**
     * Does nothing when the main file child view is not open. The child operation runs in a
     * required transaction. A failed result or an exception marks the transaction for rollback and
     * shows the outcome. A success shows its result only when it carries a message to display.
     */
    private void invokeSalaryFileOp(Map<String, IFormView> childViewMap, String opName) {
        IFormView salaryFileView = childViewMap.get("hcsi_sinsurfile");
        if (null == salaryFileView) {
            return;
        }
        boolean isSuccess = true;
        try (TXHandle txHandle = TX.required()) {
            //1. 开启事务
            try {
                //2. 调用社保档案操作
                OperationResult operationResult = salaryFileView.invokeOperation(opName);
                if (!operationResult.isSuccess()) {
                    isSuccess = false;
                    txHandle.markRollback();
                    getView().showOperationResult(operationResult);
                } else {
                    // 操作为成功，且提示信息不为空时 才提示信息
                    if (operationResult.isShowMessage() && operationResult.getMessage() != null) {
                        getView().showOperationResult(operationResult);
                    }
                    // After a successful audit, a certificate warning or error tip is shown for
                    // the main file entity.
                    if ("audit".equals(opName))
                        SITCertCommonHelper.showWarningOrErrorTip("2AXKDRPJUQ77", "hcsi_sinsurfile", getView());
                }
            } catch (Exception ex) {
                log.info("failure of submit file -> error message : ", ex);
                getView().showErrorNotification(ResManager.loadKDString("操作失败。", "SinsurFileBasePlugin_0", "swc-hsas-formplugin"));
                isSuccess = false;
                txHandle.markRollback();
            }

        } finally {
            // The container is refreshed only after success, so a failed operation leaves the
            // current pages and their messages in place.
            if (isSuccess) {
                getView().invokeOperation("refresh");

            }
        }

    }

    /**
     * Resolves the child views from the page ids cached under "pageids". Pages whose view cannot
     * be found are left out, so callers must handle a missing "hcsi_sinsurfile" entry.
     */
    private Map<String, IFormView> getChildFormView() {
        SITPageCache pageCache = new SITPageCache(this.getView());
        Map<String, String> pageIdMap = pageCache.get("pageids", Map.class);
        Map<String, IFormView> childViewMap = new HashMap<>(16);
        for (String pageNumber : ALL_EDIT_PAGES) {
            IFormView baseView = this.getView().getView(pageIdMap.get(pageNumber));
            if (baseView != null) {
                childViewMap.put(pageNumber, baseView);
            }
        }
        return childViewMap;
    }

    private void showConfirmMsg(String operateKey, StringBuilder query) {
        // The dialog names the operation by its localized display name. It is read from the
        // operation metadata of "hcsi_filebase", parsed from JSON and taken from its "name" map.
        String operateStr = ServiceFactory.getService(MetadataService.class).loadEntityOperationMeta("hcsi_filebase", operateKey);
        Map<String, Object> operateStrMap = SerializationUtils.fromJsonString(operateStr, Map.class);
        Map<String, String> operateNameMap = (Map) operateStrMap.get("name");
        String opName = LocaleString.fromMap(operateNameMap).toString();
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "SinsurFileBasePlugin_2", "sit-hcsi-formplugin"));
        // Relabels the buttons: Cancel returns to editing, and Yes continues the operation without
        // saving.
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接{0}", "SinsurFileBasePlugin_3", "sit-hcsi-formplugin", new Object[]{opName}));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("检测到以下页面您有更改内容，是否不保存直接{0}？\r\n若不保存，将丢失这些更改。", "SinsurFileBasePlugin_4", "sit-hcsi-formplugin", new Object[]{opName});
        // The callback id carries the operation key after the prefix, so confirmCallBack can
        // re-invoke that operation.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirm_continue:" + operateKey, this);
        // Turns escaped line-break sequences in the loaded text back into a real CRLF.
        msg = msg.replace("\\\\r\\\\n", "\r\n");
        this.getView().showConfirm(msg, query.toString(), options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }


}
