/*
 * Shows social-insurance adjustment data for one task in a paged grid and handles refresh, delete,
 * modify and export on the selected rows. The grid has one amount column per cached item. The
 * columns come from an item map that AdjustDataHelper caches under the task id and the person page
 * id. That same map feeds the client column metadata, the runtime entity properties and the field
 * controls, so all three agree on the column keys. Delete, modify and export first pass a
 * permission check and take a task-level mutex in beforeDoOperation. They then do their work in
 * afterDoOperation or in a confirm or close callback, and release the mutex on each exit path and
 * when the page is released.
 */
package kd.sit.hcsi.formplugin.web.cal.adjust.dynamic;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.Features;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.sit.hcsi.business.caladjust.dto.AdjustDataDTO;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.caladjust.helper.AdjustDataHelper;
import kd.sit.hcsi.business.caladjust.service.AdjustDataService;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.sitbp.business.dynamic.grid.DecimalFieldParamContainer;
import kd.sit.sitbp.business.dynamic.grid.EntryParamContainer;
import kd.sit.sitbp.business.dynamic.grid.EntryParamContainerBaseHelper;
import kd.sit.sitbp.business.dynamic.grid.TextFieldParamContainer;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;

import org.apache.commons.lang.StringUtils;

/**
 * <p>调整数据界面插件</p>
 */
public class SocInsuranceAdjustDataViewPlugin extends AbstractFormPlugin implements SearchEnterListener {

    /**
     * Resource project passed to every ResManager.loadKDString call in this class.
     */
    private static final String SYSTEM_TYPE = "sit-hcsi-formplugin";

    /**
     * Keys of the text columns that getTextFieldParamContainer marks as fixed; the test is a
     * substring check against this comma-joined string.
     */
    private static String FIXED_FIELD = "name,filenumber,empnumber";
    /**
     * Form states handed to setLock of every generated text and amount column, so all grid columns
     * share the same lock setting.
     */
    private static final String LOCK_STRING = "new,edit,view,submit,audit";

    private static final Log logger = LogFactory.getLog(SocInsuranceAdjustDataViewPlugin.class);

    /**
     * 刷新操作
     */
    private static final String OP_KEY_REFRESH = "donothing_refresh";

    /**
     * 删除操作
     */
    private static final String OP_KEY_DELETE = "donothing_delete";

    /**
     * 修改操作
     */
    private static final String OP_KEY_MODIFY = "donothing_modify";

    /**
     * 导出操作
     */
    private static final String OP_KEY_EXPORT = "donothing_export";

    /**
     * 删除确认回调
     */
    private static final String CALLBACK_DELETE = "callback_delete";

    /**
     * 导出确认回调
     */
    private static final String CONFIRM_EXPORT_CALLBACK = "confirm_export_callback";

    /**
     * 锁定详细调整
     */
    private static final String LOCK_KEY = "donothing_adjustdetail";

    /**
     * 社保结果调整页面
     */
    private static final String FORMID_SINSURRESULTADJUST = "hcsi_sinsurresultadj";

    /**
     * 查看调整数据页面
     */
    private static final String FORMID_SOCINSUR_VIEW_ADJ_DATA = "hcsi_viewadjustdata";

    /**
     * Declares entryentity as a custom control and swaps in a grid built from the cached item map,
     * so the entry carries the dynamic item columns.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.getView().addCustomControls(new String[]{"entryentity"});
        this.createAndReplaceEntryControl();
    }

    /**
     * The search text is cached first so later loads and getDataSize, which reads it back, use the
     * same filter; the grid is then reloaded from page 1 with the user's page size from
     * getPageRow.
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String searchText = searchEnterEvent.getText();
        String pageId = getPersonPageId();
        AdjustDataHelper.cacheSearchText(searchText, getTaskId(), pageId);
        AdjustDataHelper.loadGridData(getTaskId(), getPersonPageId(), getModel(), 1, getPageRow(), this.getView().getPageCache(),"donothing_viewadjustdata");
        this.getView().updateView("entryentity");
    }

    /**
     * Subscribes this plugin to the enter event of the searchap control, which routes the typed
     * text to search.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search search = this.getView().getControl("searchap");
        search.addEnterListener(this);
    }

    /**
     * Task id and person page id are read from the show parameter carried by the event source. The
     * columns come from the same createEntryAp that createEntryControl uses, so the client-side
     * column metadata matches the runtime grid. Only the columns part of the built control is
     * sent, under the entryentity id registered in initialize.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs metasArgs) {
        FormShowParameter formShowParam = (FormShowParameter) metasArgs.getSource();
        Long taskId = formShowParam.getCustomParam("taskId");
        String personPageId = formShowParam.getCustomParam("personPageId");
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formShowParam.getFormId(), MetaCategory.Entity), MetaCategory.Entity);
        Map<Long, Map<String, Object>> itemMap = AdjustDataHelper.getCacheItemMap(taskId, personPageId);
        EntryAp entryAp = createEntryAp(entityMetadata, itemMap);
        Object columns = entryAp.createControl().get("columns");
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", columns);
        metasArgs.getItems().add(mapEntry);
    }

    /**
     * Adds one property per fixed column and per cached item to the entryentity entry type, so the
     * model can hold values for the dynamic columns. The original type is cloned first, so
     * registration happens on a copy rather than on the type returned by getOriginalEntityType. A
     * clone failure is rethrown as KDBizException carrying its message.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs eventArgs) {
        MainEntityType oldMainType = eventArgs.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException e) {
            // 克隆失败
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
        Long taskId = this.getTaskId();
        String personPageId = this.getPersonPageId();
        Map<Long, Map<String, Object>> itemMap = AdjustDataHelper.getCacheItemMap(taskId, personPageId);
        // Uses the same item map as the column builders, so each key_<itemId> column has a
        // matching property.
        registerProp((EntryType) newMainType.getAllEntities().get("entryentity"), itemMap, taskId);
        try {
            newMainType = (MainEntityType) newMainType.clone();
        } catch (CloneNotSupportedException e) {
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
        eventArgs.setNewEntityType(newMainType);
    }

    /**
     * Fills the first page of the grid once the model data is created, using the user's page size.
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        AdjustDataHelper.loadGridData(this.getTaskId(), this.getPersonPageId(), this.getModel(), 1, this.getPageRow(), this.getView().getPageCache(),"donothing_viewadjustdata");
    }

    /**
     * entryentity is served by a freshly built grid carrying the dynamic columns. Every other key
     * goes to initItemField, which returns a control only for keys of cached item columns and
     * otherwise leaves the default lookup in place.
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        String key = args.getKey();
        if (SITStringUtils.equals(key, "entryentity")) {
            EntryGrid entryGrid = this.createEntryControl();
            args.setControl(entryGrid);
        } else {
            this.initItemField(args, key);
        }
    }

    /**
     * Delete, modify and export first run the permission and mutex check, which takes the task
     * lock on success. They then confirm that the selected rows still exist; when they are gone,
     * the lock just taken is released and the operation cancelled. Refresh clears the entry rows
     * before afterDoOperation reopens the form.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case OP_KEY_DELETE:
            case OP_KEY_MODIFY:
            case OP_KEY_EXPORT:
                //权限和占锁校验
                boolean flag = checkAuthAndLock(operateKey,true);
                if (!flag) {
                    args.setCancel(true);
                    break;
                }
                // 校验数据是否存在
                boolean exist = checkDataExist(operateKey);
                if (!exist) {
                    // 释放占锁
                    this.releaseLock(LOCK_KEY);
                    args.setCancel(true);
                }
                break;
            case OP_KEY_REFRESH:
                //删除实体中的数据
                this.getModel().deleteEntryData("entryentity");
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches the operations validated in beforeDoOperation. Each handler releases the task
     * lock taken there, either directly or through the confirm or close callback it opens.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case OP_KEY_REFRESH:
                refreshGridData();
                break;
            case OP_KEY_DELETE:
                showDeleteConfirm();
                break;
            case OP_KEY_MODIFY:
                openAdjustDataView();
                break;
            case OP_KEY_EXPORT:
                doAdjExportData();
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case CONFIRM_EXPORT_CALLBACK:
                // By the time this answer arrives, doAdjExportData has already released the task
                // lock, so only permission is checked again. The empty id list is the no-selection
                // case the user just confirmed.
                if (MessageBoxResult.Yes.equals(event.getResult()) && checkAuthAndLock(OP_KEY_EXPORT, false)) {
                    AdjustDataService service = new AdjustDataService();
                    service.exportAdjustData(getTaskId(), getPersonPageId(), getView(), new ArrayList<>(0));
                    SITLogServiceHelper.addLog(this.getView().getFormShowParameter().getCheckRightAppId(),
                            "hcsi_viewadjustdata", ResManager.loadKDString("导出", "SocInsuranceAdjustDataViewPlugin_16", SYSTEM_TYPE, new Object[0]),
                            ResManager.loadKDString("导出成功。", "SocInsuranceAdjustDataViewPlugin_17", SYSTEM_TYPE, new Object[0]));
                }
                break;
            // The lock is released whatever the answer, including No, because showDeleteConfirm
            // leaves it held while the dialog is open. Permission is rechecked without taking the
            // lock again, since beforeDoOperation already holds it.
            case CALLBACK_DELETE:
                if (MessageBoxResult.Yes.equals(event.getResult())) {
                    //权限和占锁校验
                    boolean flag = checkAuthAndLock(OP_KEY_DELETE, false);
                    if (flag) {
                        //删除数据
                        deleteAdjustData();
                        //刷新缓存
                        refreshGridData();
                        //操作成功提示
                        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "SocInsuranceAdjustDataViewPlugin_6", SYSTEM_TYPE, new Object[0]));
                        //操作日志
                        SITLogServiceHelper.addLog(this.getView().getFormShowParameter().getCheckRightAppId(),
                                "hcsi_viewadjustdata", ResManager.loadKDString("删除", "SocInsuranceAdjustDataViewPlugin_15", SYSTEM_TYPE, new Object[0]),
                                ResManager.loadKDString("删除成功。", "SocInsuranceAdjustDataViewPlugin_6", SYSTEM_TYPE, new Object[0]));
                    }
                }
                // 释放占锁
                this.releaseLock(LOCK_KEY);
                break;
            default:
                break;
        }
    }

    /**
     * Runs when the modal opened by openAdjustDataView closes: the grid is reloaded to show the
     * saved adjustments, and the lock held during editing is released. Other action ids are
     * ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case FORMID_SINSURRESULTADJUST:
                refreshGridData();
                // 释放占锁
                this.releaseLock(LOCK_KEY);
                break;
            default:
                break;
        }
    }

    /**
     * Releases the task lock and clears the cached data for this task and person page when the
     * page goes away, so closing the page mid-operation does not leave the task locked.
     */
    @Override
    public void pageRelease(EventObject eventObject) {
        // 释放占锁
        this.releaseLock(LOCK_KEY);
        // 清除缓存数据
        AdjustDataHelper.clearCache(getTaskId(), getPersonPageId());
    }

    /**
     * Releases the mutex on hcsi_sinsurtask for the current task id under the given operation key;
     * every caller here passes LOCK_KEY.
     */
    private void releaseLock(String opKey) {
        MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(getTaskId()), opKey);
    }

    /**
     * For delete and modify, returns false when no rows are selected, since getSelectedIdList has
     * already shown a tip. It also returns false when none of the selected archive ids still has
     * adjustment data for the task; that case shows an error asking for a refresh and logs it
     * under the operation's label. Export always returns true. Ids are the idstr values of the
     * rows, parsed as long.
     */
    private boolean checkDataExist(String operateKey){
        if (!SITStringUtils.equals(operateKey, OP_KEY_EXPORT)){
            List<String> fileIdStrList = getSelectedIdList(true);
            if (SITListUtil.isEmpty(fileIdStrList)){
                return false;
            }
            List<Long> fileIdList = fileIdStrList.stream().map(single -> Long.parseLong(single)).collect(Collectors.toList());
            int count = AdjustDataHelper.querySelectAdjustData(getTaskId(), fileIdList, "donothing_viewadjustdata");
            if (0 == count) {
                String msg = ResManager.loadKDString("数据已不存在，请刷新页面。", "SocInsuranceAdjustDataViewPlugin_14", SYSTEM_TYPE, new Object[]{});
                this.getView().showErrorNotification(msg);
                String opkeyMsg = getOpMsg(operateKey);
                SITLogServiceHelper.addLog(this.getView().getFormShowParameter().getCheckRightAppId(), "hcsi_viewadjustdata", opkeyMsg, msg);
                return false;
            }
        }
        return true;
    }

    /**
     * 导出调整数据
     */
    private void doAdjExportData(){
        // Selected rows are exported at once. With no selection, the count of rows under the
        // current search filter decides: zero shows a tip and logs it, and any other count asks
        // for confirmation and continues in confirmCallBack; for example, 37 matching rows produce
        // a confirm naming 37. The task lock is released at the end on all three paths, before any
        // confirm is answered.
        Long taskId = getTaskId();
        String personPageId = getPersonPageId();
        List<String> idStrList = getSelectedIdList(false);
        if (SITListUtil.isEmpty(idStrList)){
            int dataSize = getDataSize(taskId, personPageId);
            if (0 == dataSize) {
                String noDataMsg = ResManager.loadKDString("暂无数据可以导出。", "SocInsuranceAdjustDataViewPlugin_12", SYSTEM_TYPE, new Object[]{});
                this.getView().showTipNotification(noDataMsg);
                SITLogServiceHelper.addLog(this.getView().getFormShowParameter().getCheckRightAppId(), "hcsi_viewadjustdata", ResManager.loadKDString("导出", "SocInsuranceAdjustDataViewPlugin_16", SYSTEM_TYPE, new Object[0]), noDataMsg);
            } else {
                String msg = MessageFormat.format(ResManager.loadKDString("当前操作将导出{0}张调整数据，确定是否导出？", "SocInsuranceAdjustDataViewPlugin_13", SYSTEM_TYPE, new Object[0]), dataSize);
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_EXPORT_CALLBACK, this));
            }
        }else{
            AdjustDataService service = new AdjustDataService();
            service.exportAdjustData(taskId, personPageId, this.getView(), idStrList);
            SITLogServiceHelper.addLog(this.getView().getFormShowParameter().getCheckRightAppId(),
                    "hcsi_viewadjustdata", ResManager.loadKDString("导出", "SocInsuranceAdjustDataViewPlugin_16", SYSTEM_TYPE, new Object[0]),
                    ResManager.loadKDString("导出成功。", "SocInsuranceAdjustDataViewPlugin_17", SYSTEM_TYPE, new Object[0]));
        }
        this.releaseLock(LOCK_KEY);
    }

    /**
     * Counts the rows an unfiltered export would cover: archive ids with adjustment data for the
     * task, narrowed by the cached search text. Returns 0 without running the count query when the
     * task has no adjustment data.
     */
    private int getDataSize(Long taskId,String personPageId){
        String searchText = AdjustDataHelper.getCacheSearchText(taskId,personPageId);
        List<Long> personIds = AdjustDataHelper.getAdjustDataFileIdList(taskId,new ArrayList<>(0));
        if (SITListUtil.isEmpty(personIds)){
            return 0;
        }
        return AdjustDataHelper.getCalPersonDyObjCount(personIds,searchText,taskId, "export_adjustdata");
    }

    /**
     * Returns false without a message when checkCancelDataRight reports true. Otherwise export and
     * the other operations are checked against different permission items on hcsi_calperson, and a
     * missing permission is shown and logged. With checkLock set, an existing lock on the task
     * fails the call with a tip; otherwise the lock is taken, true is returned, and the caller
     * must release it. With checkLock false, only the permission checks run.
     */
    private boolean checkAuthAndLock(String operateKey, boolean checkLock) {
        if(SITPermissionServiceHelper.checkCancelDataRight(this.getView())) {
            return false;
        }
        String permission;
        if (SITStringUtils.equals(OP_KEY_EXPORT,operateKey)) {
            permission = "4730fc9f000004ae";
        } else {
            permission = "4715a0df000000ac";
        }
        boolean hasPerm = SITPermissionServiceHelper.hasPerm("hcsi", "hcsi_calperson", permission);
        if (!hasPerm) {
            // 当前用户没有调整数据权限
            this.getView().showErrorNotification(HCSIErrInfoEnum.ADJUST_DATA_WITHOUT_MODIFY_PERMISSION.getErrInfo());
            String opkeyMsg = getOpMsg(operateKey);
            SITLogServiceHelper.addLog(this.getView().getFormShowParameter().getCheckRightAppId(),
                    "hcsi_viewadjustdata", opkeyMsg, HCSIErrInfoEnum.ADJUST_DATA_WITHOUT_MODIFY_PERMISSION.getErrInfo());
            return false;
        }
        // 占锁校验
        if (checkLock) {
            // A successful getMutexLockInfo is read as the lock already being held for this task
            // and key.
            BaseResult<MutexLockInfo> lockInfo = MutexServiceHelper.getMutexLockInfo("hcsi_sinsurtask", String.valueOf(getTaskId()), LOCK_KEY);
            if (lockInfo.isSuccess()) {
                // 当前社保计算正在调整数据中，无法进行调整数据操作。
                this.getView().showTipNotification(ResManager.loadKDString("当前社保计算正在调整数据中，无法进行调整数据操作。", "SocInsuranceAdjustDataViewPlugin_8", SYSTEM_TYPE, new Object[0]));
                return false;
            } else {
                MutexServiceHelper.require("hcsi_sinsurtask", String.valueOf(getTaskId()), LOCK_KEY);
            }
        }
        return true;
    }

    /**
     * Maps an operation key to its localized log label; any key other than delete or export is
     * labelled as modify.
     */
    private String getOpMsg(String operateKey) {
        String opkeyMsg;
        if(SITStringUtils.equals(OP_KEY_DELETE, operateKey)){
            opkeyMsg = ResManager.loadKDString("删除", "SocInsuranceAdjustDataViewPlugin_15", SYSTEM_TYPE, new Object[0]);
        } else if(SITStringUtils.equals(OP_KEY_EXPORT, operateKey)){
            opkeyMsg = ResManager.loadKDString("导出", "SocInsuranceAdjustDataViewPlugin_16", SYSTEM_TYPE, new Object[0]);
        } else {
            opkeyMsg = ResManager.loadKDString("修改", "SocInsuranceAdjustDataViewPlugin_18", SYSTEM_TYPE, new Object[0]);
        }
        return opkeyMsg;
    }

    /**
     * 打开调整数据详细页面
     */
    private void openAdjustDataView() {
        // Opens the result-adjust form as a modal for the selected rows. Only the person ids the
        // helper maps from the selected archives are passed on, and an empty result is reported as
        // no calculated archive being selected. Every early return releases the lock; on success
        // the lock stays held until closedCallBack.
        List<String> selectedFileIdList = getSelectedIdList(true);
        if (SITListUtil.isEmpty(selectedFileIdList)){
            // 释放占锁
            this.releaseLock(LOCK_KEY);
            return;
        }
        Long taskId = getTaskId();
        List<Object> personIdList = AdjustDataHelper.getPersonIdByFileId(selectedFileIdList,taskId,"donothing_viewadjustdata");
        if (SITListUtil.isEmpty(personIdList)) {
            String errMsg = ResManager.loadKDString("只能修改状态为已计算的社保档案，请重新选择数据。", "SocInsuranceAdjustDataViewPlugin_9", SYSTEM_TYPE, new Object[0]);
            this.getView().showTipNotification(errMsg);
            SITLogServiceHelper.addLog(this.getView().getFormShowParameter().getCheckRightAppId(), "hcsi_viewadjustdata", ResManager.loadKDString("修改", "SocInsuranceAdjustDataViewPlugin_18", SYSTEM_TYPE, new Object[0]), errMsg);
            // 释放占锁
            this.releaseLock(LOCK_KEY);
            return;
        }
        // 获取缓存的字段项
        Map<Long, Map<String, Object>> itemMap = AdjustDataHelper.getCacheItemMap(taskId,getPersonPageId());
        // The item map read under the person page id is cached again under this view's page id,
        // the same id used in the custom parameter key below.
        AdjustDataHelper.cacheItemMap(itemMap,taskId,this.getView().getPageId());
        AdjustDataDTO adjustDataDTO = AdjustDataService.getAdjustDataDTOByCalPerson(personIdList, taskId, true);
        // The adjust DTO is serialized to Base64 and passed under a key made of the target form id
        // followed by this view's page id.
        String adjustDataDTOStr = SerializationUtils.serializeToBase64(adjustDataDTO);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam(FORMID_SINSURRESULTADJUST+this.getView().getPageId(), adjustDataDTOStr);
        showParameter.setCustomParam("personIdList", personIdList);
        showParameter.setFormId(FORMID_SINSURRESULTADJUST);
        // The close callback's action id is the target form id, which closedCallBack matches to
        // refresh the grid and release the lock.
        showParameter.setCloseCallBack(new CloseCallBack(this, FORMID_SINSURRESULTADJUST));
        this.getView().showForm(showParameter);
        recordSuccessfulOpLog(SocialOperationEnum.OP_ADJUSTDETAIL);
    }

    /**
     * Logs a success entry for the given operation under the hcsi app and this view's form id; the
     * operation name is used both as the operation and inside the success text.
     */
    protected void recordSuccessfulOpLog(SocialOperationEnum opEnum) {
        SITLogServiceHelper.addLog("hcsi", ((FormView)this.getView()).getFormId(), opEnum.getOperationName(), HCSIErrInfoEnum.COMMON_OPERATE_SUCCESSFULLY.getErrInfo(opEnum.getOperationName()));
    }


    /**
     * 删除确认
     */
    private void showDeleteConfirm(){
        // Asks for confirmation only when getValidDeletePersonObjList still finds at least one
        // selected archive that can be deleted. Otherwise a tip is shown, the attempt logged and
        // the lock released. After the dialog opens, the lock stays held until confirmCallBack
        // handles the answer.
        List<String> selectedFileIdList = getSelectedIdList(true);
        if (SITListUtil.isEmpty(selectedFileIdList)){
            // 释放占锁
            this.releaseLock(LOCK_KEY);
            return;
        }
        Long taskId = getTaskId();
        List<Long> fileIdList = selectedFileIdList.stream().map(single -> Long.parseLong(single)).collect(Collectors.toList());
        DynamicObjectCollection validPersonList = AdjustDataHelper.getValidDeletePersonObjList(fileIdList, taskId, "donothing_viewadjustdata");
        if (SITListUtil.isEmpty(validPersonList)) {
            String errMsg = ResManager.loadKDString("不存在可删除的数据，请重新选择数据。", "SocInsuranceAdjustDataViewPlugin_7", SYSTEM_TYPE, new Object[0]);
            this.getView().showTipNotification(errMsg);
            SITLogServiceHelper.addLog(this.getView().getFormShowParameter().getCheckRightAppId(), "hcsi_viewadjustdata", ResManager.loadKDString("删除", "SocInsuranceAdjustDataViewPlugin_15", SYSTEM_TYPE, new Object[0]), errMsg);
            // 释放占锁
            this.releaseLock(LOCK_KEY);
            return;
        }
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALLBACK_DELETE, this);
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("删除调整数据后，对应的险种项目结果将置为空，确定要删除调整数据吗？", "SocInsuranceAdjustDataPlugin_0", SYSTEM_TYPE);
        this.getView().showConfirm(msg, options, ConfirmTypes.Default, confirmCallBacks);
    }

    /**
     * 刷新界面
     */
    private void refreshGridData(){
        // Rebuilds the cached item map under this view's page id. It then reopens this same form
        // in place, with the task id and that page id as the person page id, so the new page reads
        // the freshly assembled columns and data keyed by the page that opened it.
        Long taskId = getTaskId();
        String personPageId = this.getView().getPageId();
        // 获取项目信息
        AdjustDataHelper.assembleAndCacheItemMap(taskId, personPageId);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_SOCINSUR_VIEW_ADJ_DATA);
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        showParameter.setCustomParam("personPageId",personPageId);
        showParameter.setCustomParam("taskId",taskId);
        this.getView().showForm(showParameter);
    }

    /**
     * 删除调整数据
     */
    private void deleteAdjustData(){
        // Deletes the adjustment data of the selected archives for the task; called only from the
        // confirmed delete, where an empty selection leaves nothing to do.
        List<String> selectedFileIdList = getSelectedIdList(true);
        if (SITListUtil.isEmpty(selectedFileIdList)){
            return;
        }
        AdjustDataHelper.deleteAdjustData(getTaskId(), selectedFileIdList,"donothing_viewadjustdata");
    }

    /**
     * 获取选中的行的idstr
     * @param needWarn  是否提示
     * @return
     */
    private List<String> getSelectedIdList(boolean needWarn) {
        // Grid selection indices count across all pages, while the model holds only the current
        // page, so each index is shifted by the page's first row. With page 3 and 20 rows per page
        // the start is 40, so selected row 45 reads entry 5. Selections outside the loaded rows
        // are skipped. With needWarn false and no selection, an empty list is returned silently,
        // which export treats as export-all.
        EntryGrid grid = this.getView().getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        // 没有选中行时提示必须选中一行
        if (selectRows.length == 0 && needWarn) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SocInsuranceAdjustDataViewPlugin_5",
                    SYSTEM_TYPE, new Object[0]));
            return new ArrayList<>(0);
        }
        List<String> idList = new ArrayList<>(10);
        // 当前页码
        Integer pageIndex = grid.getEntryState().getCurrentPageIndex();
        // 每页行数
        int pageRow = grid.getPageRow();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        int startRowIndex = (pageIndex - 1) * pageRow;
        for (int selectIndex : selectRows) {
            int index = selectIndex - startRowIndex;
            if (index >= 0 && index < entryEntity.size()) {
                DynamicObject entryObj = entryEntity.get(index);
                // 选中的行
                idList.add(entryObj.get("idstr") + "");
            }
        }
        return idList;
    }

    /**
     * 动态显示字段
     * @param args  控件参数
     * @param key   key
     */
    private void initItemField(OnGetControlArgs args, String key) {
        // Item column keys have the form key_<itemId> from addItemField. The four-character prefix
        // is cut off and the rest parsed, so key_1001 gives 1001. A field is built only when that
        // id is among the cached items; any other key is left to the default lookup.
        Map<Long, Map<String, Object>> itemMap = AdjustDataHelper.getCacheItemMap(getTaskId(), getPersonPageId());
        if (itemMap == null || !key.startsWith("key_")) {
            return;
        }
        String itemId = key.substring(4);
        if (!itemMap.containsKey(Long.parseLong(itemId))) {
            return;
        }
        // Each item column is served by an amount editor bound to the entryentity entry and this
        // view's model.
        FieldEdit field = new AmountEdit();
        field.setFieldKey(key);
        field.setEntryKey("entryentity");
        field.setEntryControlKey("entryentity");
        field.setView(this.getView());
        field.setKey(key);
        field.setModel(this.getView().getModel());
        args.setControl(field);
    }

    /**
     * 获取当前页行数
     *
     * @return
     */
    private int getPageRow() {
        // Prefers the PageRows value from the current user's saved grid settings for this entry,
        // stored as JSON; for example, {"PageRows":50} gives 50. With no setting, or no PageRows
        // entry in it, the grid's own page size is used.
        EntryGrid grid = this.getView().getControl("entryentity");
        String setting = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(),"entrygridrowconfig_hcsi_viewadjustdata_entryentity");
        if (SITStringUtils.isNotEmpty(setting)) {
            Map settingMap = JSONObject.parseObject(setting, Map.class);
            Object pageRows = settingMap.get("PageRows");
            if (pageRows != null) {
                return Integer.parseInt(pageRows + "");
            }
        }
        return grid.getPageRow();
    }

    /**
     * Builds column parameters without entity metadata and registers them as properties on the
     * given entry type.
     */
    private void registerProp(EntryType entryType, Map<Long, Map<String, Object>> itemMap, Long taskId) {
        List<EntryParamContainer> params = createEntryBuildParam(null, itemMap);
        EntryParamContainerBaseHelper.registProp(params, entryType);
    }

    /**
     * 构建并替换分录控件
     */
    private void createAndReplaceEntryControl() {
        // 设置setRowDataByNumber禁用
        this.getPageCache().put("BOS.setRowDataByNumberDisable", Boolean.TRUE.toString());
        // Row-data-by-number is disabled both through the page cache flag above and on the new
        // grid's own config, when it has one. The grid then replaces the entryentity child of
        // advconchildpanelap, which is found by a recursive search from the root. When the panel
        // is missing the layout is left unchanged, and when entryentity is not among its children
        // the grid is not inserted.
        EntryGrid grid = this.createEntryControl();
        if (grid.getSetRowDataConfig() != null) {
            grid.getSetRowDataConfig().setDisabled(true);
        }
        Container entryParentAp = (Container)findControl(((Container)this.getView().getRootControl()).getItems(), "advconchildpanelap");
        if (entryParentAp == null) {
            return;
        }
        List<Control> subItems = entryParentAp.getItems();
        int index = this.findControlIndex(subItems, "entryentity");
        if (index >= 0) {
            subItems.set(index, grid);
        }
        // Indexes the grid's column controls in the view so they can be looked up by key.
        this.getView().createControlIndex(grid.getItems());
    }

    /**
     * 查找控件索引
     *
     * @param controls
     * @param key
     * @return
     */
    private int findControlIndex(List<Control> controls, String key) {
        // Linear search returning the position of the first control with the key, or -1 when none
        // matches.
        int index = -1;
        for (int i = 0; i < controls.size(); ++i) {
            String target = controls.get(i).getKey();
            if (StringUtils.equals(target, key)) {
                index = i;
                break;
            }
        }
        return index;
    }

    private EntryGrid createEntryControl() {
        // Builds a paged grid whose columns come from the hcsi_viewadjustdata runtime metadata and
        // the cached item map. The runtime items of the built EntryAp are copied into a fresh
        // AdjustDataEntryGridControl, which is indexed in the view and finalized with endInit
        // before being returned. Used by both initialize and onGetControl.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hcsi_viewadjustdata", MetaCategory.Entity), MetaCategory.Entity);
        Map<Long, Map<String, Object>> itemMap = AdjustDataHelper.getCacheItemMap(getTaskId(),getPersonPageId());
        EntryAp entryAp = createEntryAp(entityMetadata, itemMap);
        AdjustDataEntryGridControl grid = new AdjustDataEntryGridControl();
        grid.setEntryKey("entryentity");
        grid.setKey("entryentity");
        grid.setSplitPage(true);
        grid.getItems().clear();
        grid.getItems().addAll(((Container) entryAp.buildRuntimeControl()).getItems());
        this.getView().createControlIndex(Lists.newArrayList(new Control[]{grid}));
        grid.endInit();
        return grid;
    }

    /**
     * 创建分录容器
     *
     * @param entityMetadata
     * @param itemMap
     * @return
     */
    public static EntryAp createEntryAp(EntityMetadata entityMetadata, Map<Long, Map<String, Object>> itemMap) {
        // Static, and needs only metadata and an item map, which lets loadCustomControlMetas call
        // it with metadata read from the show parameter's form id. The entry shows a selection
        // checkbox with multi-select, sequence numbers, grid settings and paging.
        List<EntryParamContainer> params = createEntryBuildParam(entityMetadata, itemMap);
        EntryAp entryAp = EntryParamContainerBaseHelper.createEntryAp("entryentity");
        entryAp.setShowSelChexkbox(true);
        entryAp.setMulti(true);
        entryAp.setShowSeq(true);
        entryAp.setShowGridConfig(true);
        entryAp.setSplitPage(true);
        return EntryParamContainerBaseHelper.createControlAp(entryAp, params);
    }

    private static List<EntryParamContainer> createEntryBuildParam(EntityMetadata entityMetadata, Map<Long, Map<String, Object>> itemMap) {
        // Every column shares one feature set with copy and export turned on. Fixed text columns
        // are added before the item columns, which sets their order in the grid. entityMetadata
        // may be null, as registerProp passes it.
        Features copyAndExport = EntryParamContainerBaseHelper.createInitFeature(false);
        copyAndExport.setCopyable(true);
        copyAndExport.setExportable(true);
        List<EntryParamContainer> allContainer = new ArrayList<>(10);
        addFixedField(entityMetadata, copyAndExport, allContainer);
        addItemField(entityMetadata, copyAndExport, allContainer, itemMap);
        return allContainer;
    }

    /**
     * 添加计算项目字段信息
     *
     * @param entityMetadata
     * @param copyAndExport
     * @param allContainer
     */
    private static void addItemField(EntityMetadata entityMetadata, Features copyAndExport, List<EntryParamContainer> allContainer, Map<Long, Map<String, Object>> itemMap) {
        // No item columns are added when the map is null or empty. Each entry becomes a 180px
        // amount column keyed key_<itemId>. Its value map must hold itemName and an Integer scale,
        // since scale is unboxed by a cast.
        if (itemMap == null || itemMap.size() == 0) {
            return;
        }
        for (Map.Entry<Long, Map<String, Object>> itemEntry : itemMap.entrySet()) {
            String itemId = "key_" + itemEntry.getKey();
            Map<String, Object> itemData = itemEntry.getValue();
            String itemName = itemData.get("itemName").toString();
            int scale = (int) itemData.get("scale");
            DecimalFieldParamContainer amountField = getDecimalFieldParamContainer(itemId, itemName, "180px", false, entityMetadata, copyAndExport, scale, LOCK_STRING);
            allContainer.add(amountField);
        }
    }

    /**
     * 获取Deciamlfield容器
     *
     * @param key
     * @param name
     * @param width
     * @param hide
     * @param entityMetadata
     * @param features
     * @return
     */
    private static DecimalFieldParamContainer getDecimalFieldParamContainer(String key, String name, String width, boolean hide, EntityMetadata entityMetadata, Features features, int scale, String lock) {
        // Builds a right-aligned decimal column that shows zero and allows null; every caller here
        // passes hide as false.
        DecimalFieldParamContainer field = new DecimalFieldParamContainer();
        field.setKey(key);
        field.setName(name);
        field.setWidth(width);
        field.setZeroShow(true);
        field.setEnableNull(true);
        field.setScale(scale);
        // Precision is 13 digits plus the item's scale, so scale 2 gives precision 15.
        field.setPrecision(13 + scale);
        field.setLock(lock);
        field.setTextAlign("right");
        //是否隐藏
        if (hide) {
            field.setVisible("");
        }
        field.setEntityMetadata(entityMetadata);
        field.setFeatures(features);
        return field;
    }

    private static void addFixedField(EntityMetadata entityMetadata, Features copyAndExport, List<EntryParamContainer> allContainer) {
        // idstr and personid are hidden columns carrying row identity, and idstr is what
        // getSelectedIdList reads. The other six columns are visible with localized titles. All
        // eight are 180px wide with a maximum length of 200.
        TextFieldParamContainer id = getTextFieldParamContainer("idstr", "idstr", "180px", true, entityMetadata, copyAndExport,LOCK_STRING, 200);
        allContainer.add(id);
        TextFieldParamContainer personId = getTextFieldParamContainer("personid", "personid", "180px", true, entityMetadata, copyAndExport,LOCK_STRING, 200);
        allContainer.add(personId);
        String numberStr = ResManager.loadKDString("档案编号", "SocInsuranceAdjustDataViewPlugin_0", SYSTEM_TYPE);
        TextFieldParamContainer fileNumber = getTextFieldParamContainer("filenumber", numberStr, "180px", false, entityMetadata, copyAndExport,LOCK_STRING, 200);
        allContainer.add(fileNumber);
        String nameStr = ResManager.loadKDString("姓名", "SocInsuranceAdjustDataViewPlugin_1", SYSTEM_TYPE);
        TextFieldParamContainer name = getTextFieldParamContainer("name", nameStr, "180px", false, entityMetadata, copyAndExport,LOCK_STRING, 200);
        allContainer.add(name);
        String empNumberStr = ResManager.loadKDString("工号", "SocInsuranceAdjustDataViewPlugin_2", SYSTEM_TYPE);
        TextFieldParamContainer empNumber = getTextFieldParamContainer("empnumber", empNumberStr, "180px", false, entityMetadata, copyAndExport,LOCK_STRING, 200);
        allContainer.add(empNumber);
        String sinsurstdStr = ResManager.loadKDString("参保标准", "SocInsuranceAdjustDataViewPlugin_3", SYSTEM_TYPE);
        TextFieldParamContainer sinsurstd = getTextFieldParamContainer("sinsurstd", sinsurstdStr, "180px", false, entityMetadata, copyAndExport,LOCK_STRING, 200);
        allContainer.add(sinsurstd);
        String statusStr = ResManager.loadKDString("状态", "SocInsuranceAdjustDataViewPlugin_10", SYSTEM_TYPE);
        TextFieldParamContainer status = getTextFieldParamContainer("status", statusStr, "180px", false, entityMetadata, copyAndExport,LOCK_STRING, 200);
        allContainer.add(status);
        String memoStr = ResManager.loadKDString("备注", "SocInsuranceAdjustDataViewPlugin_4", SYSTEM_TYPE);
        TextFieldParamContainer memo = getTextFieldParamContainer("memo", memoStr, "180px", false, entityMetadata, copyAndExport,LOCK_STRING, 200);
        allContainer.add(memo);
    }

    private static TextFieldParamContainer getTextFieldParamContainer(String key, String name, String width, boolean hide, EntityMetadata entityMetadata, Features copyAndExport, String lock,int dataLength) {
        TextFieldParamContainer field = new TextFieldParamContainer();
        field.setKey(key);
        field.setName(name);
        field.setWidth(width);
        field.setLock(lock);
        field.setMaxLength(dataLength);
        // filenumber, name and empnumber match FIXED_FIELD and are set fixed; matching is a
        // substring test on the comma-joined list.
        if (FIXED_FIELD.contains(key)) {
            field.setFixed(true);
        }
        if (hide) {
            field.setVisible("");
        }
        field.setEntityMetadata(entityMetadata);
        field.setFeatures(copyAndExport);
        return field;
    }

    /**
     * 递归查找控件
     *
     * @param controls
     * @param key
     * @return
     */
    public static Control findControl(List<Control> controls, String key) {
        // Depth-first search through nested containers that returns the first control whose key
        // matches, or null when none does.
        for (Control control : controls) {
            String target = control.getKey();
            if (StringUtils.equals(target, key)) {
                return control;
            } else {
                if (control instanceof Container) {
                    Control subResult = findControl(((Container) control).getItems(), key);
                    if (subResult != null) {
                        return subResult;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 获取任务id
     * @return
     */
    private Long getTaskId(){
        // Reads the task id from the show parameter on every call and mirrors it into the page
        // cache as text.
        FormShowParameter formShowParameter = getFormShowParameter();
        Long taskId = formShowParameter.getCustomParam("taskId");
        this.getPageCache().put("taskId",taskId+"");
        return taskId;
    }

    /**
     * 获取当前表单参数
     * @return
     */
    private FormShowParameter getFormShowParameter() {
        return this.getView().getFormShowParameter();
    }

    /**
     * 获取人员信息界面ID
     * @return
     */
    private String getPersonPageId(){
        // Once set, the page cache value wins. On the first call the id is copied from the show
        // parameter into the cache and returned.
        String personPage = this.getPageCache().get("personPageId");
        if (SITStringUtils.isEmpty(personPage)) {
            FormShowParameter formShowParameter = getFormShowParameter();
            String personPageId = formShowParameter.getCustomParam("personPageId");
            this.getPageCache().put("personPageId",personPageId);
            return personPageId;
        }
        return personPage;
    }
}
