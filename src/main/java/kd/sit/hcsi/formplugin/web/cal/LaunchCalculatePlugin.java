/*
 * Drives a launch dialog that collects an insurance period, welfare payers and welfare types, then
 * starts a background pre-calculation check. On new data it restores the user's last saved
 * selection from a JSON user setting, or selects every welfare type if nothing is saved. The F7
 * pickers for period and payer are filtered per field. OK checks the inputs and invokes the start
 * operation. That operation re-validates, checks permission, seeds an app cache keyed by a fresh
 * UUID, submits the check thread and returns the UUID to the parent before closing. Cancel either
 * closes at once or asks first when the model has changes, and confirmCallBack completes the
 * close.
 */
package kd.sit.hcsi.formplugin.web.cal;

import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sit.hcsi.business.cal.SocialInsuranceCalCheckThread;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.common.helper.AuthorizedQFilterHelper;
import kd.sit.hcsi.common.vo.LaunchCalculateVo;
import kd.sit.sitbp.business.datachanged.BizChangedHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * description: 发起计算插件类
 */
public class LaunchCalculatePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    // 按钮标识
    private static final String BTN_OK = "btnok";
    /**
     * Handled in beforeClick rather than click, so an unsaved-changes prompt can cancel the click
     * before anything else runs.
     */
    private static final String BTN_CANCEL = "btncancel";
    // 参保期间，参保单位，执行计算操作ID
    private static final String KEY_SINSURPERIOD = "sinsurperiod";
    private static final String KEY_WELFAREPAYER = "welfarepayer";
    /**
     * Invoked from click on OK and intercepted in beforeDoOperation, where the real launch work
     * happens.
     */
    private static final String OP_START_CAL = "donothing_startcal";
    /**
     * Callback id given to the confirm box; confirmCallBack closes the view only when the result
     * carries this id.
     */
    private static final String CALLBACKID_CONTINUE_CLOSE = "cotinue_close";

    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        // 上次选择记录
        long currUserId = RequestContext.get().getCurrUserId();
        // An empty or absent setting takes the default branch, which fills all welfare types and
        // leaves period and payers blank.
        String lastSelection = UserConfigServiceHelper.getSetting(currUserId, "LaunchCalculatePluginLastSelection");
        // 如没有上次选择记录，则默认选中全部福利类型
        if (StringUtils.isEmpty(lastSelection)) {
            List<Long> welfareTypeIdList = SocialInsuranceCalHelper.getAllChineseWelfareTypeIdList();
            setMultiPropValues("welfaretype", welfareTypeIdList);
        } else {// 有记录填充记录信息
            // The saved JSON is read into LaunchCalculateVo, and each of its parts is restored
            // separately below.
            LaunchCalculateVo launchCalculateVo = SerializationUtils.fromJsonString(lastSelection, LaunchCalculateVo.class);

            // 参保期间
            long periodId = launchCalculateVo.getPeriodId();
            // A period id of zero counts as no saved period, so the field stays empty.
            if (periodId != 0) {
                getModel().setValue(KEY_SINSURPERIOD, periodId);
            }
            // 社保福利类型
            Collection<Long> welfareTypeIdList = SocialInsuranceCalHelper.getChineseWelfareTypeIdList(launchCalculateVo.getWelfareTypes());
            setMultiPropValues("welfaretype", welfareTypeIdList);

            // 参保单位
            Set<Long> welfarePayers = launchCalculateVo.getWelfarePayers();
            if (!CollectionUtils.isEmpty(welfarePayers)) {
                // Saved payers are re-queried under the data-permission filter for the launch
                // operation, so ids the user can no longer see are dropped. For example, saved
                // {1,2,3} with only 1 and 3 passing the filter fills the field with 1 and 3.
                QFilter filter = AuthorizedQFilterHelper.welfarePayerDataAuthFilter("hcsi_sinsurtask", "donothing_launchcal");
                filter.and("id", "in", welfarePayers);
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_welfarepayer");
                DynamicObject[] payers = serviceHelper.queryOriginalArray("id", new QFilter[]{filter});
                // If none of the saved payers pass the filter, the field is left empty rather than
                // cleared.
                if (!ArrayUtils.isEmpty(payers)) {
                    setMultiPropValues(KEY_WELFAREPAYER, Arrays.stream(payers).map(ele -> ele.getLong("id")).collect(Collectors.toList()));
                }
            }
        }

        // Run after all the values above are written into the data entity.
        getModel().updateCache();
    }

    /**
     * Appends one row per id to the multi-basedata collection, setting fbasedataid_id on each.
     * Null or empty input leaves it untouched. Existing rows are not cleared and duplicate ids are
     * not removed, so it relies on a fresh entity.
     */
    private void setMultiPropValues(String propName, Collection<Long> propValues) {
        if (!CollectionUtils.isEmpty(propValues)) {
            DynamicObjectCollection propCollection = getModel().getDataEntity().getDynamicObjectCollection(propName);
            for (Long propValue : propValues) {
                propCollection.addNew().set("fbasedataid_id", propValue);
            }
        }
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);

        // Both buttons get click listeners so that beforeClick and click fire for them.
        Button btnOk = this.getControl(BTN_OK);
        btnOk.addClickListener(this);

        Button btnCancel = this.getControl(BTN_CANCEL);
        btnCancel.addClickListener(this);

        // 获取字段控件,绑定事件，后注册监听器设置过滤条件
        BasedataEdit periodEdit = this.getControl(KEY_SINSURPERIOD);
        periodEdit.addBeforeF7SelectListener(this);

        MulBasedataEdit welfarePayperEdit = this.getControl(KEY_WELFAREPAYER);
        welfarePayperEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 设置社保期间、参保单位基础资料可选范围
     *
     * @param event
     *            事件源
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The property name picks which filter applies; other fields open unfiltered.
        String fieldKey = event.getProperty().getName();
        ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
        switch (fieldKey) {
        case KEY_SINSURPERIOD:
            // The period list is limited to periodtype 1010, replacing any filter already set on
            // the list.
            QFilter qFilter = new QFilter("periodtype", "=", 1010L);
            param.getListFilterParameter().setFilter(qFilter);
            break;
        case KEY_WELFAREPAYER:
            // 设置参保单位f7操作事件过滤条件
            SocialInsuranceCalHelper.setWelfarePayerF7Filter(param, "hcsi_sinsurtask", "donothing_launchcal");
            break;
        default:
            break;
        }
    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        switch(key) {
            case BTN_CANCEL:
                // 如果页面有修改，需要提示用户页面有改动, 如果没有改动则直接关闭界面
                IDataModel dataModel = this.getModel();
                // The change description is read only when the model reports changes; otherwise it
                // is null and the view closes without asking.
                String changeDesc = dataModel.getDataChanged() ? dataModel.getChangeDesc() : null;
                if (SITStringUtils.isNotEmpty(changeDesc)){
                    // The confirm box does not block. The click is cancelled here, and the close
                    // happens later in confirmCallBack if the user answers Yes.
                    BizChangedHelper.showConfirm(this, changeDesc, CALLBACKID_CONTINUE_CLOSE, null);
                    evt.setCancel(true);
                } else {
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Only OK is handled here; Cancel was already dealt with in beforeClick.
     */
    @Override
    public void click(EventObject evt) {
        // 将按钮转换为控件
        Control source = (Control)evt.getSource();
        // 获取按钮的标识
        String key = source.getKey();
        // 判断是哪一个按钮触发了点击事件。
        if (BTN_OK.equals(key)) {
            // 获取当前页面数据
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // 获取参保期间
            DynamicObject periodDy = dataEntity.getDynamicObject(KEY_SINSURPERIOD);
            // 获取参保单位
            DynamicObjectCollection dyColl = dataEntity.getDynamicObjectCollection(KEY_WELFAREPAYER);
            // 如果未填写参保期间或者参保单位，则提示填写，并结束操作
            if (HRObjectUtils.isEmpty(periodDy)) {
                // 提示请按要求填写“社保期间”
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“社保期间”。", "LaunchCalculatePlugin_6",
                    "sit-hcsi-formplugin", new Object[0]));
                // The first missing field stops the flow, so at most one tip is shown here.
                return;
            }
            if (CollectionUtils.isEmpty(dyColl)) {
                // 提示请按要求填写“实际参保单位”。
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“实际参保单位”。", "LaunchCalculatePlugin_7",
                    "sit-hcsi-formplugin", new Object[0]));
                return;
            }

            // Routes to beforeDoOperation with OP_START_CAL, which checks the same fields again.
            this.getView().invokeOperation(OP_START_CAL);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch(operateKey) {
            case OP_START_CAL:
                // Collects every failure before cancelling, so both missing-field tips can show in
                // one pass.
                Boolean setCancel = Boolean.FALSE;
                // 获取当前页面数据
                DynamicObject launchDyObj = this.getModel().getDataEntity();
                // 获取参保期间
                DynamicObject periodDy = launchDyObj.getDynamicObject(KEY_SINSURPERIOD);
                // 获取参保单位
                DynamicObjectCollection dyColl = launchDyObj.getDynamicObjectCollection(KEY_WELFAREPAYER);
                // 如果未填写参保期间或者参保单位，则提示填写，并结束操作
                if (HRObjectUtils.isEmpty(periodDy)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“社保期间”。", "LaunchCalculatePlugin_6",
                            "sit-hcsi-formplugin", new Object[0]));
                    setCancel = Boolean.TRUE;
                }
                if (CollectionUtils.isEmpty(dyColl)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“实际参保单位”。", "LaunchCalculatePlugin_7",
                            "sit-hcsi-formplugin", new Object[0]));
                    setCancel = Boolean.TRUE;
                }
                // 检查是否拥有发起计算的权限
                if (!setCancel && !SITPermissionServiceHelper.hasPerm("2AXKDRPJUQ77",
                    "hcsi_sinsurtask", "2M770AGHBQTT")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("对不起，您的“社保计算”发起计算权限已发生变更，无法继续操作，请重新打开页面。",
                            "LaunchCalculatePlugin_5", "sit-hcsi-formplugin", new Object[0]));
                    setCancel = Boolean.TRUE;
                }
                // Cancelling stops the operation before any cache is created or thread is started.
                if (setCancel) {
                    args.setCancel(true);
                    return;
                }

                // One UUID ties together the cache region, the check thread and the data returned
                // to the parent.
                String cacheUUID = UUID.randomUUID().toString();
                long periodId = periodDy.getLong("id");
                // Payer ids come from fbasedataid_id on each multi-basedata row; the size of this
                // list becomes totalCount.
                List<Long> selectedInsuredCompanyIds = dyColl.stream().map(dyObj -> dyObj.getLong("fbasedataid_id")).collect(Collectors.toList());
                DynamicObjectCollection welfareTypes = (DynamicObjectCollection)this.getModel().getValue("welfaretype");
                // Welfare types are not validated, so an empty set is passed on as it is.
                Set<Long> welfareTypeIdSet = welfareTypes.stream().map(welfareType -> welfareType.getLong("fbasedataid_id")).collect(Collectors.toSet());

                // 初始化计算缓存
                this.initCache(cacheUUID, selectedInsuredCompanyIds.size());
                // 启动线程执行计算前校验
                SocialInsuranceCalCheckThread socialInsuranceCalCheckThread = new SocialInsuranceCalCheckThread(cacheUUID,
                    periodId, new HashSet<>(selectedInsuredCompanyIds),welfareTypeIdSet, RequestContext.get());
                // 传入当前页面选中内容
                socialInsuranceCalCheckThread.setExtendTaskDy(launchDyObj);
                // Submits the check without waiting for it; this method goes on to return data and
                // close while the thread runs.
                ThreadPools.executeOnce("sit-socialinsurancecalcheck", socialInsuranceCalCheckThread);
                // 将缓存标识返回父页面并关闭当前页面
                Map<String, String> returnData = new HashMap<>(1);
                // The parent gets only the UUID, which it can use to locate the cache region named
                // in initCache.
                returnData.put("cacheUUID", cacheUUID);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Any other answer, or a different callback id, leaves the dialog open.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes&&CALLBACKID_CONTINUE_CLOSE.equals(messageBoxClosedEvent.getCallBackId())) {
            this.getView().close();
        }
    }


    /**
     * 初始化计算缓存
     *
     * @param cacheUUID        - 计算对象唯一标识
     * @param totalCount       - 选中的参保单位数量
     */
    private void initCache(String cacheUUID, int totalCount) {
        // The region name is the prefix plus the UUID, so separate launches never share counters.
        // With three payers, totalCount starts at 3, and successCount and failCount start at 0.
        IHRAppCache appCache = HRAppCache.get("socialCalParam_" + cacheUUID);
        appCache.put("totalCount", totalCount);
        appCache.put("successCount", 0);
        appCache.put("failCount", 0);
        // 初始化是否已校验标记
        appCache.put("hasCheckCert", Boolean.FALSE);
        // pageId is stored only when a parent view exists; otherwise the key is never written.
        if (this.getView() != null && this.getView().getParentView() != null) {
            appCache.put("pageId", this.getView().getParentView().getPageId());
        }
    }




}
