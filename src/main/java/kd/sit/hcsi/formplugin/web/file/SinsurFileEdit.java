/*
 * Drives the edit form of a social-insurance file, routing every F7 lookup, field change,
 * operation and close request through the handlers below. On a new record it embeds a person
 * sub-form in the "addtaxfileflex" container and stores that child's page id under "personPageId".
 * Later handlers fetch the child through that key to validate, fill and save it alongside the
 * file. Changing the employee or welfare payer asks for confirmation and then reloads the child
 * from the person plus place of welfare. Page-cache flags tie the asynchronous confirm callbacks
 * together: IS_SET_OLD_VALUE marks a revert, CACHE_ISNOTSAVEPERSON skips the child's save, and
 * "afterconfirm" lets a close go through.
 */
package kd.sit.hcsi.formplugin.web.file;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertNoticeTypeEnum;
import kd.sit.hcsi.business.file.SinSurFileDepEmpHelper;
import kd.sit.hcsi.business.file.SinSurPersonCertCommonHelper;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.business.file.SinsurPersonServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.business.servicehelper.SITCertCommonHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.cache.SITPageCache;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 社保档案-编辑插件
 *
 */
public class SinsurFileEdit extends AbstractBasePlugIn implements SinsurFileConstants, BeforeF7SelectListener {

    /**
     * 日志服务
     */
    private static final Log LOG = LogFactory.getLog(SinsurFileEdit.class);

    /** 智能工具栏.*/
    private static final String KEY_ADVYOOLBAR = "advtoolbar";
    /** 生效日期. */
    private static final String KEY_BSED = "bsed";

    /** 设置人员信息为原始值. */
    private static final String IS_SET_OLD_VALUE = "isSetEmployeeToOldValue";
    /** 弹性域人员变更事件.callbackId. */
    private static final String CALLBACKID_EMPLOYEECHANGED = "callbackid_employeeChanged";
    /** 福利机构变更事件.callbackId. */
    private static final String CALLBACKID_WELFAREPAYER = "callbackid_welfarepayerChanged";
    /** 缴纳地区修改后事件，callbackId. */
    private static final String CALLBACK_REGION = "callbackRegion";
    /** 缓存个人信息是否需要保存. */
    private static final String CACHE_ISNOTSAVEPERSON = "isNotSavePersion";



    /**
     * Every F7 listener registered here points back to beforeF7Select; empgroup and
     * welfarepayertheory get no filter there, and empgroup is instead limited in beforeBindData.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        addClickListeners(KEY_ADVYOOLBAR);
        BasedataEdit empgroup = this.getControl("empgroup");
        empgroup.addBeforeF7SelectListener(this);
        // 页头区-员工
        BasedataEdit employeehr = this.getControl("employeehr");
        employeehr.addBeforeF7SelectListener(this);
        // 页头区-缴纳地
        BasedataEdit payRollRegion = this.getControl("manageregion");
        payRollRegion.addBeforeF7SelectListener(this);
        // 福利机构
        BasedataEdit welfarepayer = this.getControl("welfarepayer");
        welfarepayer.addBeforeF7SelectListener(this);
        // 理论福利机构
        BasedataEdit welfarepayertheory = this.getControl("welfarepayertheory");
        welfarepayertheory.addBeforeF7SelectListener(this);
        // 部门人员
        BasedataEdit depEmp = this.getControl("depemp");
        depEmp.addBeforeF7SelectListener(this);
        BasedataEdit depemphr = this.getView().getControl("depemphr");
        depemphr.addBeforeF7SelectListener(this);

    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        // 获取当前操作字段的标识
        String fieldKey = arg.getProperty().getName();
        // Dispatches on the property name of the field whose lookup is opening, so each listed
        // field gets its own query filters before the list is shown.
        switch (fieldKey) {
            case "employeehr":
                // 按有权限的行政组织过滤员工
                Set<Long> adminOrgIdSet = SITPermissionServiceHelper.getAdminOrgSetByPermItem(
                        "2AXKDRPJUQ77", "hcsi_sinsurfile", getModel().getDataEntity().getDataEntityState()
                                .getFromDatabase() ? "4715a0df000000ac" : "47156aff000000ac", "adminorg");
                // The permission item passed above depends on whether the file was loaded from the
                // database, so new and existing files may allow different organisations; a null
                // set adds no organisation filter.
                if (adminOrgIdSet != null) {
                    arg.addCustomQFilter(new QFilter("hrpi_empposorgrel.adminorg", "in", adminOrgIdSet));
                }
                break;
            case "manageregion":
                // 缴纳地只显示有权限的地区
                this.addPayRollRegionFilter(arg);
                break;
            case "welfarepayer":
                // 福利机构
                this.addWelfarepayerFilter(arg);
                break;
            case "depemp":
            case "depemphr":
                // Both department-employee fields share one filter, because depemphr is the field
                // the user edits and depemp mirrors it.
                this.adddepEmpFilter(arg);
                break;
            default:
                break;

        }

    }


    @Override
    public void beforeBindData(EventObject eventObject) {
        // Tips, toolbar and layout are set before data binding so the form first renders in its
        // final shape.
        this.setTipsByHrcs();
        // 工具栏隐藏，人员信息弹性域展开；
        this.opButtonControl();

        // 只能选择我能管理的员工组
        List<Long> empgoupIds = SITPermissionServiceHelper.getEmpgroupByAppNumber("hcsi");
        // Only employee groups returned for the "hcsi" app can be picked in empgroup.
        QFilter qFilter = new QFilter("id", "in", empgoupIds);
        BasedataEdit empgoupEdit = this.getControl("empgroup");
        empgoupEdit.setQFilter(qFilter);

        //部门人员必填
        BasedataEdit depemphr = this.getView().getControl("depemphr");
        depemphr.setMustInput(true);
        // Copies the stored depemp into the editable depemphr; propertyChanged later mirrors
        // depemphr back to depemp.
        this.getModel().setValue("depemphr", this.getModel().getDataEntity().get("depemp"));
        // Clears the changed flag so the copy above is not reported as an unsaved edit when
        // beforeClosed checks getDataChanged.
        this.getModel().setDataChanged(false);
    }


    @Override
    public void afterBindData(EventObject eventObject) {
        // 根据是否托管设置理论福利机构
        boolean isescrowstaff = this.getModel().getDataEntity().getBoolean("isescrowstaff");
        // Passing "afterBindData" keeps an existing theory payer; only a user change of
        // isescrowstaff clears it.
        this.setForEscrowstaff(isescrowstaff, "afterBindData");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        // 获取操作对象中的操作参数option对象
        OperateOption opOption = operate.getOption();
        // Marks every operation started from this form with dataSrc PAGE.
        opOption.setVariableValue("dataSrc", "PAGE");
        DynamicObject fileDy;
        switch (operate.getOperateKey()) {
            case "save":
                OperateOption fileOption = OperateOption.create();
                fileOption.setVariableValue("dataSrc", "PAGE");
                // Save first runs the file's no-op validator operation; if it fails, the save is
                // cancelled before the person sub-form is touched.
                OperationResult validatefileResult =
                        this.getView().invokeOperation("donothing_savevalidator", fileOption);
                if (!validatefileResult.isSuccess()) {
                    LOG.info("SinsurFileEdit.beforeDoOperation.save.savefile.validator.result.getMessage()= {}",
                            validatefileResult.getMessage());
                    args.setCancel(true);
                    return;
                }
                // 如果人员界面需要保存，则先调用人员界面的保存校验功能
                String isNotSavePersion = this.getPageCache().get(CACHE_ISNOTSAVEPERSON);
                IFormView personView = this.getView().getView(this.getView().getPageCache().get("personPageId"));
                // The person form is validated only when it is embedded and
                // refreshSinSurPersonInfo found no stored person data; when stored data was found,
                // the flag is set and the locked fields are neither validated nor saved.
                if (null == isNotSavePersion && personView != null) {
                    OperateOption option = OperateOption.create();
                    fileDy = this.getModel().getDataEntity();
                    option.setVariableValue("dataSrc", "PAGE");
                    option.setVariableValue("personId", fileDy.getString("person.id"));
                    option.setVariableValue("placeofwelfare",  fileDy.getString("welfarepayer.placeofwelfare.id"));
                    // Person, employee and place of welfare are written into the child model
                    // before its validator runs, so validation uses the file's current values as
                    // well as the option variables.
                    personView.getModel().setValue("person", fileDy.getString("person.id"));
                    personView.getModel().setValue("employee", fileDy.getString("employee.id"));
                    personView.getModel().setValue("placeofwelfare",  fileDy.getString("welfarepayer.placeofwelfare.id"));
                    OperationResult validateResult =
                            personView.invokeOperation("donothing_savevalidator", option);
                    if (!validateResult.isSuccess()) {
                        LOG.info(
                                "SinsurFileEdit.beforeDoOperation.save.saveperson.validator.result.getMessage()= {}",
                                validateResult.getMessage());
                        // A failed person validation shows its messages on this form and cancels
                        // the save.
                        this.getView().showOperationResult(validateResult);
                        args.setCancel(true);
                    }

                }
                break;
            case "showhisversion":
                // Viewing history cancels the operation itself and opens a related page instead.
                args.setCancel(true);
                SinsurFileServiceHelper.showRelatedPage("20010s", getView());
                break;
            case "saveafteraudit":
                // checkModifyTime may cancel the operation, so the certificate check below runs
                // only when it did not.
                SinsurFileServiceHelper.checkModifyTime(this.getView(), args);
                if (!args.isCancel()) {
                    // 查询当前的人员信息是否需要校验，需要则提示二次校验
                    List<DynamicObject> files = new ArrayList<>(2);
                    files.add(this.getModel().getDataEntity());
                    Map<String, Object> veryfiResult;
                    try {
                        // The result holds a "message" string and a nested "msg" map; only
                        // showMessageType "1" with a non-empty message blocks the save and opens
                        // the FORBIDDEN notice form. A KDBizException cancels instead and shows
                        // the ENCODE notice with the exception text.
                        veryfiResult = SinSurPersonCertCommonHelper.verifyCert(files);
                        String message = (String) veryfiResult.get("message");
                        String showMessageType = (String) ((Map<String, Object>) veryfiResult.get("msg"))
                                .get("showMessageType");
                        if ("1".equals(showMessageType) && SITStringUtils.isNotEmpty(message)) {
                            args.setCancel(true);
                            this.getView().showForm(
                                    HRCertCommonHelper.getFormShowParameter(
                                            HRCertNoticeTypeEnum.FORBIDDEN.getName(),
                                            null, null));
                        }
                    } catch (KDBizException ex) {
                        LOG.error(ex);
                        args.setCancel(true);
                        this.getView().showForm(
                                HRCertCommonHelper.getFormShowParameter(
                                        HRCertNoticeTypeEnum.ENCODE.getName(), null,
                                        ex.getMessage()));
                    }
                }
                break;
            default:
                break;
        }
    }



    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        switch (args.getOperateKey()) {
            case "save":
                if (null != operationResult && operationResult.isSuccess()) {
                    // The person entity is saved only after the file save succeeds, so a failed
                    // file save never writes person data.
                    this.afterSaveDoOperation();
                    // 如果是新增操作，需要关闭当前界面
                    String customStatus = this.getView().getFormShowParameter().getCustomParam("customStatus");
                    // When opened with customStatus ADDNEW, a successful save refreshes the
                    // parent, returns the new id and closes this form. The "afterconfirm" entry is
                    // meant to let beforeClosed skip the unsaved-changes prompt.
                    if ("ADDNEW".equals(customStatus)) {
                        this.getView().getParentView().invokeOperation("refresh");
                        getView().sendFormAction(getView().getParentView());
                        this.getView().returnDataToParent(this.getModel().getDataEntity().getLong("id"));
                        this.getView().getPageCache().put("afterconfirm", "true");
                        this.getView().close();
                    }
                }
                break;

            case "modifyafteraudit":
                // 审核后变更，显示bsled字段
                setFieldEnable();
                break;

            case "saveafteraudit":
                if (null != operationResult && operationResult.isSuccess()) {
                    // After saveafteraudit succeeds, the certificate warning appears on the parent
                    // view, and sendFormAction pushes it to the client.
                    SITCertCommonHelper.showWarningOrErrorTip("2AXKDRPJUQ77", "hcsi_sinsurfile", this.getView().getParentView());
                    this.getView().sendFormAction(this.getView().getParentView());
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void beforePropertyChanged(PropertyChangedArgs event) {
        String name = event.getProperty().getName();
        switch (name) {
            case "employeehr":
                List<DynamicObject> fileList = new ArrayList<>(10);
                fileList.add(this.getModel().getDataEntity());
                // Runs before employeehr changes and passes the current file to recycleNumbers;
                // setEmployee then reads a new number for the new employee.
                SinsurFileServiceHelper.recycleNumbers(fileList);
                break;
            default:
                break;
        }

    }


    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // 获取当前操作字段的标识
        String fieldKey = args.getProperty().getName();
        // 获取数据变化集合
        ChangeData changeData = args.getChangeSet()[0];
        // 获得改变后的值.
        Object newValue = changeData.getNewValue();
        // 获得改变前的值.
        Object oldValue = changeData.getOldValue();

        switch (fieldKey) {
            case "depemphr":
                // Mirrors depemphr into depemp, which fires the depemp case and sets adminorg. The
                // id is cached so setDepEmp can restore it when an employee change is reverted.
                this.getModel().setValue("depemp", newValue);
                SITPageCache pageCache = new SITPageCache(this.getView());
                pageCache.put("depemphr", newValue == null ? null : ((DynamicObject) newValue).getLong("id"));
                break;
            case "depemp":
                this.setAdminOrg(newValue);
                break;
            case "employeehr":
                // setEmployee runs first so person and number match the new employee. setDepEmp
                // then derives the department from that employee, and the confirm or refresh
                // happens last.
                this.setEmployee();
                this.setDepEmp();
                // 判断人员是否需要重新赋值
                if (this.getPageCache().get(IS_SET_OLD_VALUE) != null) {
                    this.getPageCache().remove(IS_SET_OLD_VALUE);
                } else {
                    this.employeePropertyChanged(newValue, oldValue);
                }

                // 联动到人员界面
                IFormView personView = this.getView().getView(this.getView().getPageCache().get("personPageId"));
                // A cleared employee leaves the person form as it is; otherwise the child's
                // credentials are set from the employee id and pushed to the client.
                if (personView != null && newValue != null) {
                    SinsurFileServiceHelper.setPersonViewPerCreByEmployeeId(personView, ((DynamicObject) newValue).getLong("id"));
                    this.getView().sendFormAction(personView);
                }
                break;
            case "welfarepayer":
                // 判断人员是否需要重新赋值
                if (this.getPageCache().get(IS_SET_OLD_VALUE) != null) {
                    this.getPageCache().remove(IS_SET_OLD_VALUE);
                } else {
                    this.welfarepayerPropertyChanged(newValue, oldValue);
                }
                break;
            case "manageregion":
                // Changing the region asks whether to clear the welfare payer, which must belong
                // to the chosen region.
                this.checkConfirmPage(oldValue);
                break;
            case "isescrowstaff":
                this.setForEscrowstaff(newValue, "propertyChanged");
                break;
            case KEY_BSED:
                // The previous bsed decides whether the person form's date still follows the
                // file's date.
                this.setPersonBsed(oldValue);
                break;
            default:
                break;

        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        switch (messageBoxClosedEvent.getCallBackId()) {
            case CALLBACKID_EMPLOYEECHANGED:
                this.confirmAfterChangePerson(messageBoxClosedEvent.getResult());
                break;
            case CALLBACKID_WELFAREPAYER:
                this.confirmAfterChangeWelfarepayer(messageBoxClosedEvent.getResult());
                break;
            case "continue_close":
                // Answering Yes sets the close flag and clears the changed state, then calls close
                // again; beforeClosed lets that second close through. Any other answer leaves the
                // form open.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    // 添加允许继续关闭的标识
                    SITPageCache pageCache = new SITPageCache(this.getView());
                    pageCache.put("afterconfirm", Boolean.TRUE);
                    this.getModel().setDataChanged(false);
                    this.getView().invokeOperation("close");
                }
                break;
            case CALLBACK_REGION:
                // The region callback can restore the old region or clear the welfare payer.
                this.confirmAfterModify(messageBoxClosedEvent);
                break;
            default:
                break;

        }

    }


    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        IFormView view = this.getView();
        SITPageCache pageCache = new SITPageCache(view);
        // 当前操作是否需要继续关闭.
        Boolean isContinueClose = pageCache.get("afterconfirm", Boolean.class);
        // Without the "afterconfirm" flag, the change descriptions of both models are merged into
        // one prompt.
        if (null == isContinueClose || !isContinueClose) {
            // 合并人员与档案信息界面的变更描述
            IDataModel dataModel = this.getModel();
            StringBuilder mergedChangeDesc = new StringBuilder();
            // This resource text is the default section title in change descriptions. It is
            // replaced with per-form titles so the merged text shows which form each change came
            // from.
            String titleHeader = ResManager.loadKDString("单据头", "SinsurFileEdit_1", "sit-hcsi-formplugin");
            boolean dataChanged = view.getModel().getDataChanged();
            if (dataChanged) {
                String fileTitleHeader = ResManager.loadKDString("档案基本信息", "SinsurFileEdit_2", "sit-hcsi-formplugin");
                String changeDesc = dataModel.getChangeDesc().replace(titleHeader, fileTitleHeader);
                changeDesc = dealChangeDescRemovePerson(changeDesc);
                mergedChangeDesc.append(changeDesc);
            }
            IFormView personView = view.getView(view.getPageCache().get("personPageId"));
            // The child counts only when it exists, has a loaded model and reports changes.
            boolean personChanged = (personView != null && personView.getModel() != null && personView.getModel().isDataLoaded()
                    && personView.getModel().getDataChanged());
            dataChanged = dataChanged || personChanged;
            if (personView != null && personChanged) {
                if (mergedChangeDesc.length() > 0) {
                    // A line break separates the file's section from the person section only when
                    // both are present.
                    mergedChangeDesc.append("\r\n");
                }
                String personTitleHeader = ResManager.loadKDString("社保人员信息", "SinsurFileEdit_3", "sit-hcsi-formplugin");
                String changeDesc = personView.getModel().getChangeDesc().replace(titleHeader, personTitleHeader);
                changeDesc = dealChangeDescRemovePerson(changeDesc);
                mergedChangeDesc.append(changeDesc);
            }
            // 检查数据是否有变更.
            if (event.isCheckDataChange() && dataChanged) {
                ConfirmCallBackListener confirmCallBack =
                        new ConfirmCallBackListener("continue_close", this);
                Map<Integer, String> btnNameMaps = new HashMap<>(4);
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "SinsurFileEdit_4", "sit-hcsi-formplugin"));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "SinsurFileEdit_5", "sit-hcsi-formplugin"));
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "SinsurFileEdit_6",
                        "sit-hcsi-formplugin");
                // Turns literal backslash-r-backslash-n text in the loaded message into a real
                // line break, in case a resource stores the escape as text.
                msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;
                // Custom captions: Cancel returns to editing and Yes exits without saving; the
                // answer goes to the continue_close callback.
                view.showConfirm(msg, mergedChangeDesc.toString(), options, ConfirmTypes.Save, confirmCallBack,
                        btnNameMaps);
                // The close is cancelled here; confirmCallBack starts it again if the user chooses
                // to exit.
                event.setCancel(true);
            }
        }
    }

    /**
     * 添加人力云配置状提示
     */
    private void setTipsByHrcs() {

        // Tips are attached to both the start date and the bsled end-date field.
        SinsurFileServiceHelper.setTipsByHrcs(this.getView(), KEY_BSED);
        SinsurFileServiceHelper.setTipsByHrcs(this.getView(), "bsled");

    }

    private void opButtonControl() {
        // Only a new record embeds the person form. Any other status hides its container and makes
        // the file panel collapsible, so personPageId is cached only for new records.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            BasedataEdit employeehr = this.getView().getControl("employeehr");
            // 页头员工字段，必填字段
            employeehr.setMustInput(true);
            // 隐藏智能工具栏
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_ADVYOOLBAR});
            // 设置面板自定义样式
            String customeStyle =
                    "eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cblxuJCB7XG7CoMKgbWFyZ2luOiAxMHB4ICFpbXBvcnRhbnQ7XG7CoH1cblxuwqAvKipcbiog5L+u5pS55b2T5YmN5YWD57SgaG92ZXLmlYjmnpxcbsKgICovXG4vKipcbiQ6aG92ZXIge1xuwqDCoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4qL1xuLyoqXG4gKiDkv67mlLnlvZPliY3lhYPntKDkuLpkaXbmoIfnrb7lrZDlhYPntKBcbiovXG4vKipcbiQgPiBkaXYge1xuwqBiYWNrZ3JvdW5kOnJlZDtcbsKgfVxuICovXG4ifQ==";
            // Applies the encoded style text to the "flexpanelap" panel, then loads the person
            // sub-form into the container.
            this.setCustomCstyles("flexpanelap", customeStyle);
            // 加载人员信息
            this.embedPersonPage();
        } else {
            // 隐藏人员信息弹性域
            this.getView().setVisible(Boolean.FALSE, new String[]{"addtaxfileflex"});
            AdvContainer fileAdvconap = this.getView().getControl("advconap");
            fileAdvconap.setCollapseable(true);
        }

    }

    private void setCustomCstyles(String key, String cstyles) {
        // The metadata map needs the control id and the new cstyles value; updateControlMetadata
        // applies it to the control named by key.
        Map<String, Object> ctl = new HashMap<>(2);
        ctl.put("id", key);
        ctl.put("cstyles", cstyles);
        this.getView().updateControlMetadata(key, ctl);
    }

    /**
     * 嵌入社保人员界面
     */
    private void embedPersonPage() {

        BaseShowParameter showParameter = new BaseShowParameter();
        // Opens the person form inside the "addtaxfileflex" container rather than as a separate
        // window.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("addtaxfileflex");
        showParameter.setFormId("hcsi_sinsurperson");
        this.getView().showForm(showParameter);
        // The page id is read after showForm; every later handler reaches the child only through
        // this cache key.
        this.getView().getPageCache().put("personPageId", showParameter.getPageId());
    }

    private void afterSaveDoOperation() {
        LOG.info("SalaryTaxFileRelViewHelper.afterSaveDoOperation...00000......");
        String isNotSavePersion = this.getPageCache().get(CACHE_ISNOTSAVEPERSON);
        IFormView personView = this.getView().getView(this.getView().getPageCache().get("personPageId"));
        // Uses the same condition as the save validation, so a person form locked by
        // refreshSinSurPersonInfo is never saved.
        if (null == isNotSavePersion && personView != null) {
            DynamicObject personEntity = personView.getModel().getDataEntity();
            SinsurPersonServiceHelper.savePerson(personEntity);
        }

    }

    private void setFieldEnable() {
        this.getView().setVisible(Boolean.TRUE, new String[]{"bsled"});
    }


    // 部门变更带出管理组织
    private void setAdminOrg(Object depEmp) {
        // A null department clears adminorg; otherwise adminorg is taken from the selected
        // department-employee record.
        if (depEmp == null) {
            this.getModel().setValue("adminorg", depEmp);
        } else {
            this.getModel().setValue("adminorg", ((DynamicObject) depEmp).getDynamicObject("adminorg"));
        }
    }

    // 修改生效日期，同步到人员界面
    private void setPersonBsed(Object oldValue) {
        IFormView personView = this.getView().getView(this.getView().getPageCache().get("personPageId"));
        if (personView != null) {
            DynamicObject personDy = personView.getModel().getDataEntity();
            DynamicObject fileDy = getModel().getDataEntity();
            // Overwrites the person's bsed only when it is empty or still equals the file's old
            // date. Example: the file moves from A to B; a person date of A becomes B, while a
            // person date of C is kept.
            if (personDy.get("bsed") == null || personDy.getDate("bsed").equals(oldValue)) {
                personView.getModel().setValue("bsed", fileDy.get("bsed"));
                this.getView().sendFormAction(personView);
            }
        }
    }

    // 根据是否托管设置理论福利机构
    private void setForEscrowstaff(Object newValue, String callby) {
        // Escrow shows the theory payer and makes it required. A user change clears it so a new
        // one must be picked, while data binding keeps the stored value.
        if ((Boolean) newValue) {
            // 展示理论福利机构,并设置为必填
            getView().setVisible(Boolean.TRUE, new String[]{"welfarepayertheory"});
            BasedataEdit welfarepayertheory = this.getView().getControl("welfarepayertheory");
            welfarepayertheory.setMustInput(true);

            if ("propertyChanged".equals(callby)) {
                getModel().setValue("welfarepayertheory", null);
            }
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"welfarepayertheory"});
            DynamicObject dy = getModel().getDataEntity();
            // Without escrow the hidden theory payer is set to the actual welfare payer whenever
            // their ids differ.
            if (dy.getLong("welfarepayertheory.id") != dy.getLong("welfarepayer.id")) {
                getModel().setValue("welfarepayertheory", getModel().getValue("welfarepayer"));
            }
        }
    }


    // 设置员工
    private void setEmployee() {
        // Init mode keeps the employee, person and number writes below from firing
        // propertyChanged. The number control is refreshed explicitly.
        getModel().beginInit();
        DynamicObject dy = getModel().getDataEntity().getDynamicObject("employeehr");
        if (dy != null) {
            // 设置员工
            getModel().setValue("employee", dy.getPkValue());
            // 设置人员
            getModel().setValue("person", dy.getLong("person.id"));
            DynamicObject fileDy = getModel().getDataEntity();
            // Reads a code-rule number for this entity type, using the file data and its org id.
            String number = CodeRuleServiceHelper.readNumber(fileDy.getDynamicObjectType().getName(), fileDy,
                    fileDy.getString("org.id"));
            this.getModel().setValue("number", number);
            this.getView().updateView("number");
        } else {
            getModel().setValue("employee", null);
            getModel().setValue("person", null);
        }
        getModel().endInit();

    }

    // 设置部门人员
    private void setDepEmp() {
        SITPageCache pageCache = new SITPageCache(this.getView());
        // During a revert, the cached department id is written back outside init mode, so the
        // depemphr change propagates to depemp and adminorg as usual.
        if (this.getPageCache().get(IS_SET_OLD_VALUE) != null) {
            Long depEmpHrId = pageCache.get("depemphr", Long.class);
            this.getModel().setValue("depemphr", depEmpHrId);
            return;
        }
        // The department before this change is cached, so a revert can restore it.
        pageCache.put("depemphr", getModel().getDataEntity().getLong("depemphr.id"));
        getModel().beginInit();
        DynamicObject dy = getModel().getDataEntity().getDynamicObject("employeehr");
        if (dy != null) {
            // 设置部门人员
            Map<String, Object> personEmpOrgRel = SinSurFileDepEmpHelper.setSinSurFileDepEmp(this.getModel().getDataEntity());
            if (personEmpOrgRel != null) {
                Long depEmpId = (Long) personEmpOrgRel.get("depemp");
                this.getModel().setValue("depemphr", depEmpId);
                this.getModel().setValue("depemp", depEmpId);
                this.getModel().setValue("adminorg", (Long) personEmpOrgRel.get("adminorg_id"));
            } else {
                this.getModel().setValue("depemphr", null);
                this.getModel().setValue("depemp", null);
                this.getModel().setValue("adminorg", null);
            }
        } else {
            this.getModel().setValue("depemphr", null);
            this.getModel().setValue("depemp", null);
            this.getModel().setValue("adminorg", null);
        }
        // Init mode suppresses change events, so each affected control is refreshed explicitly
        // before it ends.
        this.getView().updateView("depemphr");
        this.getView().updateView("position");
        this.getView().updateView("depemp");
        this.getView().updateView("adminorg");
        getModel().endInit();

    }

    /**
     * 按人员+参保地查询社保人员信息，带出到人员界面.
     */
    private void refreshSinSurPersonInfo() {
        IFormView personView = this.getView().getView(this.getView().getPageCache().get("personPageId"));
        if (personView != null) {
            DynamicObject fileDy = getModel().getDataEntity();
            Long personId = fileDy.getLong("person.id");
            Long placeOfWelfareId = fileDy.getLong("welfarepayer.placeofwelfare.id");
            // Looks up stored social-insurance person data by the file's person id and the welfare
            // payer's place of welfare.
            DynamicObject personDy = SinsurPersonServiceHelper.getSinsurPerson(personId, placeOfWelfareId);
            // 已存在社保人员信息时带出并锁定，否则清空
            if (personDy != null) {

                personView.getModel().setValue("registertype", personDy.get("registertype"));
                personView.getModel().setValue("category", personDy.get("category"));
                personView.getModel().setValue("sinsuraccount", personDy.get("sinsuraccount"));
                personView.getModel().setValue("housingfundac", personDy.get("housingfundac"));
                personView.getModel().setValue("bsed", personDy.get("bsed"));
                personView.getModel().setValue("comment", personDy.get("comment"));
                // When stored data exists, it is copied in and the base-info group is locked. The
                // flag set here makes save skip validating and saving the child.
                personView.setEnable(Boolean.FALSE, new String[]{"fs_baseinfo"});
                this.getPageCache().put(CACHE_ISNOTSAVEPERSON, "true");
            } else {
                // When no data exists, the flag is removed and the fields are cleared and
                // unlocked, with bsed following the file.
                this.getPageCache().remove(CACHE_ISNOTSAVEPERSON);
                personView.getModel().setValue("registertype", null);
                personView.getModel().setValue("category", null);
                personView.getModel().setValue("sinsuraccount", null);
                personView.getModel().setValue("housingfundac", null);
                personView.getModel().setValue("comment", null);
                personView.getModel().setValue("bsed", fileDy.get("bsed"));
                personView.setEnable(Boolean.TRUE, new String[]{"fs_baseinfo"});
            }
            // 重置人员模型为非变更界面，不提示变更未保存
            personView.getModel().setDataChanged(false);
            this.getView().sendFormAction(personView);
        }
    }

    /**
     * 缴纳社保地变更提示
     * @param oldValue 原值
     */
    private void checkConfirmPage(Object oldValue) {
        Object welfarepayer = this.getModel().getDataEntity().get("welfarepayer");
        // No prompt is needed when no welfare payer is chosen or the region had no previous value.
        if (null == welfarepayer || null == oldValue) {
            return;
        }
        // The old region id travels as the confirm's custom value, so confirmAfterModify can
        // restore it; a null id is sent as an empty string.
        Object regionId = ((DynamicObject) oldValue).get("id");
        String customValue = "";
        if (regionId != null) {
            customValue = String.valueOf(regionId);
        }
        String tips = ResManager.loadKDString("切换后将清空“实际参保单位”，请确定是否切换。", "SinsurFileEdit_0", "sit-hcsi-formplugin");
        this.getView().showConfirm(tips, "", MessageBoxOptions.OKCancel, null,
                new ConfirmCallBackListener(CALLBACK_REGION), null, customValue);
    }

    /**
     * 人员信息变化之后弹出confirm框.
     */
    private void employeePropertyChanged(Object newValue, Object oldValue) {
        // 如果页面存在人员信息,且人员信息不为空，则弹出提问框，否则直接携带人员信息到右边人员信息子界面
        if (oldValue != null) {
            // Caches the previous employee id so a No answer can restore it. With no previous
            // employee, the person form is reloaded without asking.
            SITPageCache pageCache = new SITPageCache(this.getView());
            pageCache.put("employeehr", ((DynamicObject) oldValue).getLong("id"));
            this.getView().showConfirm(
                    // 更换“人员/实际参保单位”后，会根据“人员+参保地”重置社保人员信息，是否继续？
                    ResManager.loadKDString("更换“人员/实际参保单位”后，会根据“人员+参保地”重置社保人员信息，是否继续？", "SinsurFileEdit_8",
                            "sit-hcsi-formplugin"),
                    MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(CALLBACKID_EMPLOYEECHANGED, this));
        } else {
            this.refreshSinSurPersonInfo();
        }
    }

    /**
     * 福利机构变更
     */
    private void welfarepayerPropertyChanged(Object newValue, Object oldValue) {
        // 如果页面存在福利机构,且不为空，则弹出提问框，否则直接携带人员信息到右边人员信息子界面
        if (oldValue != null) {
            // Caches the previous welfare payer id for confirmAfterChangeWelfarepayer; with no
            // previous payer, the person form is reloaded without asking.
            SITPageCache pageCache = new SITPageCache(this.getView());
            pageCache.put("welfarepayer", ((DynamicObject) oldValue).getLong("id"));
            this.getView().showConfirm(
                    // 更换“人员/实际参保单位”后，会根据“人员+参保地”重置社保人员信息，是否继续？
                    ResManager.loadKDString("更换“人员/实际参保单位”后，会根据“人员+参保地”重置社保人员信息，是否继续？", "SinsurFileEdit_8",
                            "sit-hcsi-formplugin"),
                    MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(CALLBACKID_WELFAREPAYER, this));
        } else {
            this.refreshSinSurPersonInfo();
        }
    }

    /**
     * confirmCallBack 人员变更之后.
     */
    private void confirmAfterChangePerson(MessageBoxResult result) {
        // No sets the revert flag first, then writes the cached old id back; propertyChanged
        // consumes the flag on re-entry. Any other answer reloads the person form.
        if (result == MessageBoxResult.No) {
            this.getPageCache().put(IS_SET_OLD_VALUE, "true");
            SITPageCache pageCache = new SITPageCache(this.getView());
            this.getModel().setValue("employeehr", pageCache.get("employeehr", Long.class));
        } else {
            this.refreshSinSurPersonInfo();
        }
    }

    /**
     * confirmCallBack 福利机构变更之后.
     */
    private void confirmAfterChangeWelfarepayer(MessageBoxResult result) {
        // Mirrors the employee revert: No restores the cached welfare payer under the flag, and
        // any other answer reloads the person form.
        if (result == MessageBoxResult.No) {
            this.getPageCache().put(IS_SET_OLD_VALUE, "true");
            SITPageCache pageCache = new SITPageCache(this.getView());
            this.getModel().setValue("welfarepayer", pageCache.get("welfarepayer", Long.class));
        } else {
            this.refreshSinSurPersonInfo();
        }
    }

    /**
     * 编辑界面修改缴纳地-confirm
     */
    private void confirmAfterModify(MessageBoxClosedEvent event) {
        // Cancel restores the old region in init mode, so propertyChanged does not fire and no
        // second prompt appears.
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            // 切换到上次的缴纳地
            IDataModel model = this.getModel();
            model.beginInit();
            model.setValue("manageregion", event.getCustomVaule());
            model.endInit();
            this.getView().updateView("manageregion");
        } else {
            // 清空福利机构
            this.getModel().getDataEntity().set("welfarepayer", null);
            this.getView().updateView("welfarepayer");
        }
    }


    /**
     * 部门人员过滤：按有权限的行政组织、当前人员及数据状态过滤
     */
    private void adddepEmpFilter(BeforeF7SelectEvent arg) {
        // A person must be chosen first; otherwise a tip is shown and the lookup is cancelled.
        DynamicObject sinsurFileDyObj = this.getModel().getDataEntity(true);
        DynamicObject personDy = sinsurFileDyObj.getDynamicObject("person");
        if (personDy == null) {
            // 请先选择人员。
            this.getView().showTipNotification(ResManager.loadKDString("请先选择人员。", "SinsurFileEdit_12", "sit-hcsi-formplugin"));
            arg.setCancel(true);
            return;
        }
        // Like the employee lookup, the permission item depends on whether the file was loaded
        // from the database. Results are also limited to the file's person and datastatus 1 or 2.
        Set<Long> adminOrgIdSet = SITPermissionServiceHelper.getAdminOrgSetByPermItem("2AXKDRPJUQ77", "hcsi_sinsurfile",
                sinsurFileDyObj.getDataEntityState().getFromDatabase() ? "4715a0df000000ac" : "47156aff000000ac",
                "adminorg");
        if (adminOrgIdSet != null) {
            arg.addCustomQFilter(new QFilter("hrpi_empposorgrel.adminorg", "in", adminOrgIdSet));
        }
        arg.addCustomQFilter(new QFilter("person", "=", personDy.getLong("id")));
        arg.addCustomQFilter(new QFilter("datastatus", "in", new String[]{"1", "2"}));

    }

    /**
     * 过滤缴纳地，只显示有权限的地区.
     */
    private void addPayRollRegionFilter(BeforeF7SelectEvent arg) {
        // 增加缴纳地过滤
        Set<Long> countrySetByPermItem = SITPermissionServiceHelper.getCountrySetByPermItem(
                "2AXKDRPJUQ77", "hcsi_sinsurfile", "47156aff000000ac");
        // Superusers see every region. Other users see only regions in the permitted set, which
        // always uses one fixed permission item whether the file is new or stored.
        if (!SITPermissionServiceHelper.isSuperUser() && countrySetByPermItem != null) {
            arg.addCustomQFilter(new QFilter("id", "in", countrySetByPermItem));
        }

    }

    /**
     * 过滤福利机构.
     */
    private void addWelfarepayerFilter(BeforeF7SelectEvent arg) {
        Long manageregionId = this.getModel().getDataEntity().getLong("manageregion.id");
        // A getLong of 0 means the field is empty. The two checks are independent, so both tips
        // can appear together; each filled field adds its own filter.
        if (manageregionId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择社保管理属地。", "SinsurFileEdit_7", "sit-hcsi-formplugin"));
            arg.setCancel(true);
        } else {
            arg.addCustomQFilter(new QFilter("country", "=", manageregionId));
        }
        Long orgId = this.getModel().getDataEntity().getLong("org.id");
        if (orgId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择社保公积金管理组织。", "SinsurFileEdit_11", "sit-hcsi-formplugin"));
            arg.setCancel(true);
        } else {
            arg.addCustomQFilter(new QFilter("org", "=", orgId));
        }

    }

    /**
     * 去除变更描述中的人员文本
     *
     * @param changeDesc 原变更描述
     * @return 合并后的变更描述
     */
    private String dealChangeDescRemovePerson(String changeDesc) {
        String personOne = ResManager.loadKDString("，人员", "SinsurFileEdit_9", "sit-hcsi-formplugin");
        String personTwo = ResManager.loadKDString("人员，人员", "SinsurFileEdit_10", "sit-hcsi-formplugin");
        // Removes the last occurrence of the person text when it appears more than once; the step
        // runs twice. Example: three occurrences become two, then one. Finally, the doubled text
        // personTwo is collapsed into personOne.
        if (changeDesc.indexOf(personOne) != changeDesc.lastIndexOf(personOne)) {
            int lastIndex = changeDesc.lastIndexOf(personOne);
            changeDesc = changeDesc.substring(0, lastIndex) + changeDesc.substring(lastIndex + personOne.length());
        }
        if (changeDesc.indexOf(personOne) != changeDesc.lastIndexOf(personOne)) {
            int lastIndex = changeDesc.lastIndexOf(personOne);
            changeDesc = changeDesc.substring(0, lastIndex) + changeDesc.substring(lastIndex + personOne.length());
        }
        changeDesc = changeDesc.replace(personTwo, personOne);
        return changeDesc;
    }

}
