/*
 * Backs an editable form for a social-insurance file's contribution-base record. The form has a
 * header with an effective date (bsed), an end date (bsled), the owning file (sinsurfile) and an
 * insurance standard (sinsurstd), and an entry grid (entryentity) with one row per welfare type:
 * an insured switch, personal and company bases, and dynamic attribute columns. Choosing or
 * changing the standard rebuilds the grid from the standard's welfare-type list, with default
 * bases filled by SinSurFileStdServiceHelper. Before an operation, validate and roundContribution
 * check and round the bases; afterDoOperation reports limit mismatches and rounding once a save
 * succeeds. Confirmation dialogs and the change handlers coordinate through page-cache keys
 * (propertyChangedConfirm, changeBsed, propertyChange, roundContribution, originalData), so their
 * calls must happen in the order the callbacks set up.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.sit.hcsi.common.entity.sinsurbase.InsuranceItemDto;
import kd.sdk.sit.hcsi.common.entity.sinsurbase.SinSurFileBaseDto;
import kd.sdk.sit.hcsi.common.entity.sinsurbase.SinSurFileBaseEntDto;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseAddPageAttributeEvent;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseReplaceNumValueEvent;
import kd.sit.hcsi.business.common.helper.StandardCfgHelper;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.hcsi.common.vo.FileSinSurBaseVo;
import kd.sit.hcsi.common.vo.FileSinSurStdVo;
import kd.sit.hcsi.common.vo.SinSurBaseVo;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.enums.TruncationEnum;
import kd.sit.sitbp.common.util.SITDateTimeUtils;

/**
 * @Description 档案基数编辑界面插件
 */
public abstract class SinSurFileStdEdit extends HRDataBaseEdit implements SITBaseConstants, BeforeF7SelectListener {
    /**
     * Shared logger; only validateLimit writes to it, when an insured row has no standard version
     * for its effective date.
     */
    private static final Log LOGGER = LogFactory.getLog(SinSurFileStdEdit.class);

    /**
     * Callback and action ids handed to ConfirmCallBackListener through showConfirm.
     * confirmCallBack here reacts only to CHANGE_BSED, which also serves as a page-cache key and
     * value; propertyChangedSinSurStd compares its actionId against HIS_CHANGE_SIN_SUR_STD and
     * CHANGE_SIN_SUR_STD to choose how the grid is rebuilt.
     */
    public final static String CALL_BACK = "callBack";
    public final static String CHANGE_BSED = "changeBsed";
    public final static String CHANGE_SIN_SUR_STD = "changeSinSurStd";
    public final static String HIS_CHANGE_SIN_SUR_STD = "hisChangeSinSurStd";
    public final static String DELETE_SIN_SUR_STD = "deleteSinSurStd";

    /**
     * Runs once when the view is created, before any data is bound.
     */
    @Override
    public void initialize() {
        super.initialize();
        // Stores the string false under the platform cache key BOS.setRowDataByNumberAutoAddRow
        // for this page. Entry rows in this class are created only through the explicit
        // batchCreateNewEntryRow calls in createEntryData and createHisEntryData.
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
    }

    /**
     * Hooks this plugin into the lookup of the sinsurstd basedata field.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        BasedataEdit sinSurStdEdit = this.getControl("sinsurstd");
        // After this, opening the sinsurstd lookup raises the before-F7 event on this plugin;
        // beforeSinSurStdSelect contains the filtering logic for that lookup.
        sinSurStdEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Copies the custom parameter sinsur_file_id from the opener into the sinsurfile field before
     * binding. Every later method that reads dataEntity.sinsurfile then works on the file that
     * opened this form.
     */
    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        Long fileId = this.getView().getFormShowParameter().getCustomParam("sinsur_file_id");
        this.getModel().setValue("sinsurfile", fileId);
    }

    /**
     * Runs after an operation finishes. After a successful plain save, it hands the saved id back
     * to the parent view and refreshes. After edit or modifyafteraudit, it refills each row's
     * dynamic attribute columns. After either kind of save succeeds, it shows any limit-matching
     * problem together with the rounding notice.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        // The save and saveafteraudit keys both enter this branch, but the hand-off to the parent
        // below runs only for a successful plain save.
        if (HRStringUtils.equals(operateKey, "save") || HRStringUtils.equals(operateKey, "saveafteraudit")) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if (operationResult.isSuccess() && HRStringUtils.equals(operateKey, "save")) {
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    // The parent is expected to carry a mutable relateFileIds map in its show
                    // parameters. The entry under hcsi_sinsurfilestd is overwritten with the first
                    // successful primary key of this save.
                    Map<String, String> relateFileIds = parentView.getFormShowParameter().getCustomParam("relateFileIds");
                    relateFileIds.put("hcsi_sinsurfilestd", String.valueOf(operationResult.getSuccessPkIds().get(0)));
                    this.getView().getParentView().getFormShowParameter().setCustomParam("relateFileIds", relateFileIds);
                    // The parent's show parameter is re-cached so the updated relateFileIds map is
                    // kept for the parent page. The same map is then also set on this view's own
                    // parameters.
                    this.getView().getParentView().cacheFormShowParameter();
                    this.getView().getFormShowParameter().setCustomParam("relateFileIds", relateFileIds);
                }
                // Refresh reloads this form from storage, so the entry grid reflects what was just
                // persisted.
                this.getView().invokeOperation("refresh");
            }
        } else if (HRStringUtils.equals(operateKey, "modifyafteraudit") || HRStringUtils.equals(operateKey, "edit")) {
            //修改档案基数时，重新获取险种属性
            DynamicObject fileSinSurStd = this.getModel().getDataEntity();
            DynamicObject sinSurFile = fileSinSurStd.getDynamicObject("sinsurfile");
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
            // Only attribute keys that exist as columns on entryentity are included, as filtered
            // by getValidAttrKeyAndIdMap.
            Map<String, Long> attrKeyAndIdMap = this.getValidAttrKeyAndIdMap();
            DynamicObject dataEntity = this.getModel().getDataEntity();
            final DynamicObject sinSurStd = dataEntity.getDynamicObject("sinsurstd");
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                long welfareTypeId = dynamicObject.getLong("welfaretypeid");
                Date entryBsed = dynamicObject.getDate("entrybsed");

                // Each row looks up the standard version effective on its own entrybsed. Rows with
                // different start dates can therefore read attributes from different standard
                // versions.
                DynamicObject sinSurStdVersion = SinSurFileStdServiceHelper.querySinSurStdVersion(entryBsed,
                        sinSurStd.getLong("id"));
                //根据险种id获取对应的险种属性
                Map<Long, Map<String, Object>> insurTypeMap = querySinsurFileRefStandardItem(entryBsed, sinSurStdVersion, sinSurFile.getLong("id"));
                // A welfare type missing from the result gets an empty map. Every attribute column
                // of that row is then set to null rather than keeping its old value.
                Map<String, Object> specificInsurTypeData = insurTypeMap.getOrDefault(welfareTypeId, Collections.emptyMap());
                attrKeyAndIdMap.forEach((key, id) -> dynamicObject.set(key, specificInsurTypeData.get(key)));
            }
            this.getView().updateView("entryentity");
        }
        // This check runs after the branch above, so for a plain save the message is shown after
        // the refresh has been requested.
        if (HRStringUtils.equals(operateKey, "save") || HRStringUtils.equals(operateKey, "saveafteraudit")) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if (operationResult.isSuccess()) {

                //检查缴费基数上下限
                String validateLimitErrorMsg = this.validateLimit();
                StringBuilder errorMsg = new StringBuilder();
                if (HRStringUtils.isNotEmpty(validateLimitErrorMsg)) {
                    errorMsg.append(validateLimitErrorMsg);
                }
                //提示是否做了舍位
                String roundContribution = this.getView().getPageCache().get("roundContribution");
                if (HRStringUtils.equals("true", roundContribution)) {
                    if (HRStringUtils.isNotEmpty(errorMsg.toString())) {
                        // Separates the limit message from the rounding notice when both are
                        // present.
                        errorMsg.append("\r\n");
                    }
                    errorMsg.append(ResManager.loadKDString("已根据参保标准中设置的舍位方式处理各险种基数。", "SinSurFileStdEdit_6", "sit-hcsi-formplugin", new Object[0]));
                }
                if (HRStringUtils.isNotEmpty(errorMsg.toString())) {
                    this.getView().showMessage(errorMsg.toString());
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        String customValue = messageBoxClosedEvent.getCustomVaule();
        switch (callBackId) {
            case CHANGE_BSED:
                // On Yes, the changeBsed flag is stored before clearData runs. clearData writes a
                // null standard, and the flag lets propertyChangedSinSurStd treat that null as
                // already confirmed instead of asking again.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    getPageCache().put(CHANGE_BSED, CHANGE_BSED);
                    clearData();
                } else {
                    //否则还原生效时间
                    setTimeFieldOldValue(customValue);
                }
                // Removes the flag set by propertyChangedBsed whatever the answer was, so the
                // standard lookup in beforeSinSurStdSelect stops being blocked.
                getPageCache().remove("propertyChangedConfirm");
                break;
            default:
                break;
        }
    }

    /**
     * 将界面上维护的数据删除掉
     */
    public void clearData() {
        // The standard is cleared outside an init block, so this write raises the normal change
        // event for sinsurstd.
        this.getModel().setValue("sinsurstd", null);
        // 删除明细数据
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The rows are deleted inside beginInit/endInit, so removing them raises no per-row change
        // events. The grid is repainted only after endInit.
        model.beginInit();
        this.getView().updateView("sinsurstd");
        model.deleteEntryData("entryentity");
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * 还原生效日期为旧值
     *
     * @param customValue
     */
    private void setTimeFieldOldValue(String customValue) {
        if (HRStringUtils.isEmpty(customValue)) {
            return;
        }
        // The write is wrapped in init so that restoring the date does not re-enter the
        // effective-date change handling and raise the dialog again.
        this.getModel().beginInit();
        this.getModel().setValue("bsed", new Date(Long.parseLong(customValue)));
        this.getModel().endInit();
        this.getView().updateView("bsed");
    }

    /**
     * 检查险种在其它档案中是否已参保
     *
     * @param sinSurFile
     * @param dynamicObject
     * @param index
     * @param errorMessage
     */
    public void validateOtherFileInsured(DynamicObject sinSurFile, DynamicObject dynamicObject, int index, List<String> errorMessage) {
        long personIndexId = sinSurFile.getLong("personindexid");
        long sinSurFileId = sinSurFile.getLong("id");
        DynamicObject welfareTypeInsuredFile = SinSurFileStdServiceHelper.welfareTypeInsuredFile(sinSurFileId, personIndexId,
                dynamicObject.getLong("welfaretypeid"), dynamicObject.getDate("entrybsed"), dynamicObject.getDate("entrybsled"));
        if (welfareTypeInsuredFile != null) {
            errorMessage.add(MessageFormat.format(ResManager.loadKDString("同时间段内，{0}在人员社保档案：{1}中已参保，请将参保开关关闭。",
                    "SinSurFileStdEdit_1", "sit-hcsi-formplugin"), dynamicObject.getString("welfaretype"), welfareTypeInsuredFile.getString("number")));
        }
    }

    /**
     * 设置险种对应的上下限
     *
     * @param newBesd
     * @param currentIndex
     */
    public void setEntryUpperLowerLimit(Date newBesd, int currentIndex) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
        DynamicObject sinSurStd = dataEntity.getDynamicObject("sinsurstd");
        List<Long> welfareTypeIds = new ArrayList<>(10);
        DynamicObject sinSurStdVersion = SinSurFileStdServiceHelper.querySinSurStdVersion(newBesd,
                sinSurStd.getLong("id"));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        DynamicObject entryRowEntity = currentIndex < 0 ? null : this.getModel().getEntryRowEntity("entryentity", currentIndex);
        Map<String, Long> attrKeyAndIdMap = this.getValidAttrKeyAndIdMap();
        if (entryRowEntity != null) {
            welfareTypeIds.add(entryRowEntity.getLong("welfaretypeid"));
        }
        // All rows share one lookup here, keyed by welfare type and taken at newBesd, not at each
        // row's own entrybsed.
        Map<Long, Map<String, Object>> insurTypeMap = querySinsurFileRefStandardItem(newBesd, sinSurStdVersion, sinSurFile.getLong("id"));
        // A negative index (as returned by getCurrentRowIndex when nothing is selected) means
        // every row. Each row gets the values for its own welfare type, or nulls if that type is
        // missing from the lookup.
        if (currentIndex < 0) {
            int index = 0;
            for (DynamicObject dynamicObject : entryEntity) {
                Map<String, Object> specificInsurTypeData = insurTypeMap.getOrDefault(dynamicObject.getLong("welfaretypeid"), Collections.emptyMap());
                // Copies the loop counter into an effectively final local so the lambda can
                // capture it.
                int currIndex = index;
                attrKeyAndIdMap.forEach((key, id) -> this.getModel().setValue(key, specificInsurTypeData.get(key), currIndex));
                index++;
            }
            for (String attrKey : attrKeyAndIdMap.keySet()) {
                this.getView().updateView("entryentity." + attrKey);
            }
        } else {
            // The welfare-type list holds only the current row's id, added above.
            Map<String, Object> specificInsurTypeData = insurTypeMap.getOrDefault(welfareTypeIds.get(0), Collections.emptyMap());
            attrKeyAndIdMap.forEach((key, id) -> this.getModel().setValue(key, specificInsurTypeData.get(key), currentIndex));
            for (String attrKey : attrKeyAndIdMap.keySet()) {
                this.getView().updateView("entryentity." + attrKey, currentIndex);
            }
        }

    }

    /**
     * 设置当前分录行的终止时间 根据生效时间重新计算
     *
     * @param newEntryBesd
     * @param currentRowIndex
     */
    public void setEntryBsled(Date newEntryBesd, int currentRowIndex) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
        DynamicObject sinSurFileBaseVersion = SinSurFileStdImportServiceHelper.querySinSurFileBases(newEntryBesd,
                entryRowEntity.getLong("welfaretypeid"), sinSurFile);
        if (sinSurFileBaseVersion != null) {
            this.getModel().setValue("entrybsled", sinSurFileBaseVersion.getDate("bsled"), currentRowIndex);
        }
        this.getView().updateView("entryentity.entrybsled", currentRowIndex);
    }

    /**
     * 参保开关变更事件
     *
     * @param changeData
     * @param sinSurFile
     */
    public void insuredPropertyChanged(ChangeData changeData, DynamicObject sinSurFile) {
        Boolean insured = (Boolean) changeData.getNewValue();
        int currentRowIndex = this.getCurrentRowIndex();
        if (insured) {
            //获取当前行险种id
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
            long welfareTypeId = dynamicObject.getLong("welfaretypeid");
            //判断险种是否允许多地缴交
            boolean isAllowedPayInMultipleArea = StandardCfgHelper.filterInsurTypeIdsInMultipleArea().contains(welfareTypeId);
            if (!isAllowedPayInMultipleArea) {
                DynamicObject insuredSinSurFile = SinSurFileStdServiceHelper.welfareTypeInsuredFile(sinSurFile.getLong("id"), sinSurFile.getLong("personindexid"),
                        welfareTypeId, dynamicObject.getDate("entrybsed"), dynamicObject.getDate("entrybsled"));
                if (insuredSinSurFile != null) {
                    //如果已参保，回退参保开关
                    this.getView().showTipNotification(String.format(Locale.ROOT,
                            ResManager.loadKDString("同时间段内，该险种在人员社保档案：%s中已参保，不可重复参保。",
                                    "SinSurFileStdEdit_5", "sit-hcsi-formplugin"),
                            insuredSinSurFile.getString("number")));
                    // The switch is reset inside init so that writing false does not call this
                    // handler again.
                    this.getModel().beginInit();
                    this.getModel().setValue("insured", Boolean.FALSE, currentRowIndex);
                    this.getModel().endInit();
                    this.getView().updateView("insured", currentRowIndex);
                    return;
                }
            }
            //允许多地缴交的不需要校验
            List<Long> welfareTypeIds = new ArrayList<>(10);
            welfareTypeIds.add(welfareTypeId);

            // Loads, for this one welfare type, which base attributes are enabled. The result is a
            // map from welfare type id to (attribute id to enabled flag).
            Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(
                    welfareTypeIds, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());
            setWelfareTypeInsuranceTypeAttrEnable(insured, welfareTypeInsuranceTypeAttrMap,
                    currentRowIndex, welfareTypeId);
        } else {
            // Clearing the bases here goes through the model without init, so their own change
            // events still fire.
            this.getModel().setValue("personalcontribution", null, currentRowIndex);
            this.getModel().setValue("companycontribution", null, currentRowIndex);
            this.getView().setEnable(Boolean.FALSE, currentRowIndex, new String[]{"personalcontribution", "companycontribution"});
        }
    }

    /**
     * 清除险种对应的上下限
     *
     * @param currentRowIndex
     */
    public void clearUpperLowerLimit(int currentRowIndex) {
        this.getModel().beginInit();
        Set<String> attrKeys = this.getValidAttrKeyAndIdMap().keySet();
        attrKeys.forEach(attrKey -> this.getModel().setValue(attrKey, null, currentRowIndex));
        this.getModel().endInit();
        attrKeys.forEach(attrKey -> this.getView().updateView(attrKey, currentRowIndex));
    }

    /**
     * 设置字段为旧值
     *
     * @param fieldKey
     * @param changeData
     * @param index
     */
    public void setOldValue(String fieldKey, ChangeData changeData, int index) {
        getPageCache().put("propertyChange", "false");
        if (index < 0) {
            this.getModel().setValue(fieldKey, changeData.getOldValue());
            this.getView().updateView(fieldKey);
        } else {
            this.getModel().setValue(fieldKey, changeData.getOldValue(), index);
            this.getView().updateView(fieldKey, index);
        }

    }

    /**
     * 获取分录选中的行
     *
     * @return
     */
    public int getCurrentRowIndex() {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        int[] rowIndexs = proxy.getEntryState("entryentity").getSelectedRows();
        if (rowIndexs.length == 0) {
            return -1;
        }
        return rowIndexs[0];
    }

    /**
     * 按参保标准中设置的舍位方式处理个人、单位缴费基数
     */
    public void roundContribution(BeforeDoOperationEventArgs args) {
        // The rounding notice belongs to this save alone.
        this.getView().getPageCache().remove("roundContribution");
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject sinSurStd = dataEntity.getDynamicObject("sinsurstd");
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
        List<Long> welfareTypeIds = new ArrayList<>(dynamicObjectCollection.size());
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            welfareTypeIds.add(dynamicObject.getLong("welfaretypeid"));
        }

        // Fetches the enabled-attribute flags for every row's welfare type in one query, before
        // the loop.
        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(
                welfareTypeIds, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());

        // Caches standard versions by entrybsed for this call only, so rows sharing a start date
        // query once.
        Map<Date, DynamicObject> sinSurStdVersionMap = new HashMap<>(dynamicObjectCollection.size());
        boolean rounded = false;
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if (dynamicObject.getBoolean("insured")) {
                DynamicObject sinSurStdVersion = this.getSinSurStdVersion(sinSurStd, sinSurStdVersionMap, dynamicObject);
                if (sinSurStdVersion == null) {
                    continue;
                }
                long welfareTypeId = dynamicObject.getLong("welfaretypeid");
                Map<Long, Boolean> insuranceTypeAttrMap = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
                for (Map.Entry<String, Long> mapEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
                    // Only attributes enabled for the welfare type are rounded; disabled bases are
                    // left untouched.
                    if (insuranceTypeAttrMap.get(mapEntry.getValue())) {
                        Long insuranceTypeId = mapEntry.getValue();
                        String truncationCode = SinSurFileStdServiceHelper.getTruncationCode(welfareTypeId,
                                insuranceTypeId, sinSurStdVersion);
                        // An empty truncation code means the standard defines no rule for this
                        // pair, so the value is kept as entered and the flag stays unchanged.
                        if (HRStringUtils.isNotEmpty(truncationCode)) {
                            rounded = true;
                            BigDecimal bigDecimalValue = TruncationEnum.getBigDecimalValue(dynamicObject.getBigDecimal(mapEntry.getKey()), truncationCode);
                            // Counts the integer digits by splitting the string form at the
                            // decimal point. Example: a result of 123456789012.50 gives 12 digits,
                            // which exceeds 11 and cancels the operation.
                            String[] split = bigDecimalValue.toString().split("\\.");
                            if (split[0].length() > 11) {
                                //拦截保存操作
                                args.setCancel(true);
                                String insuranceTypeName;
                                // An insurance-type id of 1010 gets the personal-base label in the
                                // message; any other id gets the company-base label.
                                if (insuranceTypeId.longValue() == 1010L) {
                                    insuranceTypeName = ResManager.loadKDString("个人缴费基数", "SinSurFileStdEdit_11", "sit-hcsi-formplugin", new Object[0]);
                                } else {
                                    insuranceTypeName = ResManager.loadKDString("单位缴费基数", "SinSurFileStdEdit_12", "sit-hcsi-formplugin", new Object[0]);
                                }
                                this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("{0}的{1}超出系统限制最大长度11位，输入失败。", "SinSurFileStdEdit_10", "sit-hcsi-formplugin", new Object[0]), dynamicObject.getString("welfaretype"), insuranceTypeName));
                                return;
                            }
                            // Writes the rounded value straight onto the row object, so the
                            // operation that continues after this handler saves the rounded base.
                            dynamicObject.set(mapEntry.getKey(), bigDecimalValue);
                        }
                    }
                }
            }
        }
        if (rounded) {
            this.getView().getPageCache().put("roundContribution", "true");
        }
    }

    /**
     * 获取参保标准的生效版本
     *
     * @param sinSurStd
     * @param sinSurStdVersionMap
     * @param dynamicObject
     * @return
     */
    private DynamicObject getSinSurStdVersion(DynamicObject sinSurStd, Map<Date, DynamicObject> sinSurStdVersionMap, DynamicObject dynamicObject) {
        DynamicObject sinSurStdVersion = sinSurStdVersionMap.get(dynamicObject.getDate("entrybsed"));
        if (sinSurStdVersion == null) {
            sinSurStdVersion = SinSurFileStdServiceHelper.querySinSurStdVersion(dynamicObject.getDate("entrybsed"),
                    sinSurStd.getLong("id"));
            sinSurStdVersionMap.put(dynamicObject.getDate("entrybsed"), sinSurStdVersion);
        }
        return sinSurStdVersion;
    }

    /**
     * 检查缴费基数上下限
     */
    protected String validateLimit() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject sinSurStd = dataEntity.getDynamicObject("sinsurstd");
        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
        Map<Date, DynamicObject> sinSurStdVersionMap = new HashMap<>(dynamicObjectCollection.size());
        List<String> errorWelfareTypeName = new ArrayList<>(dynamicObjectCollection.size());
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if (dynamicObject.getBoolean("insured")) {
                DynamicObject sinSurStdVersion = this.getSinSurStdVersion(sinSurStd, sinSurStdVersionMap, dynamicObject);
                if (sinSurStdVersion == null) {
                    // A missing standard version is only logged; that row is not reported to the
                    // user.
                    LOGGER.error("未查询到参保标准版本，当前生效日期为：{}，参保标准对象为{}", dynamicObject.getDate("entrybsed"), sinSurStd.getLong("id"));
                    continue;
                }
                Date entryBsedDate = dynamicObject.getDate("entrybsed");
                long welfareTypeId = dynamicObject.getLong("welfaretypeid");
                Map<Long, Map<String, Object>> insurTypeMap = querySinsurFileRefStandardItem(entryBsedDate, sinSurStdVersion, sinSurFile.getLong("id"));
                Map<String, Object> specificInsurTypeData = insurTypeMap.getOrDefault(welfareTypeId, Collections.emptyMap());
                for (Map.Entry<String, Long> entry : SinSurFileStdServiceHelper.SYSTEM_WELFARE_TYPE_MAP.entrySet()) {
                    // A failure is recognized when the value under the system key is null and the
                    // map also holds a key made of errMsg followed by that entry's id.
                    if (specificInsurTypeData.get(entry.getKey()) == null
                            && specificInsurTypeData.get("errMsg" + entry.getValue()) != null) {
                        errorWelfareTypeName.add(dynamicObject.getString("welfaretype"));
                    }
                }
            }
        }
        if (errorWelfareTypeName.size() > 0) {
            String join = String.join(",", errorWelfareTypeName);
            return MessageFormat.format(ResManager.loadKDString(
                    "{0}：无法匹配到唯一的参保标准数据，可能的原因是：\r\n" +
                            "1.员工属性值，与参保标准的标准维度值不匹配 。\r\n" +
                            "2.员工属性值的生效日期，晚于社保基数设置中该险种的生效日期。", "SinSurFileStdEdit_9", "sit-hcsi-formplugin", new Object[0]), join);
        }
        return null;
    }

    /**
     * 提交校验，先校验是否参缴（必填），再校验互斥，最后缴费基数上下限
     */
    public boolean validate(BeforeDoOperationEventArgs args) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The range check applies only when an end date is set. An empty bsled means the record is
        // open-ended.
        if (dataEntity.getDate("bsled") != null && dataEntity.getDate("bsed").after(dataEntity.getDate("bsled"))) {
            this.getView().showTipNotification(ResManager.loadKDString("生效时间不能大于失效时间。", "SinSurFileStdEdit_8", "sit-hcsi-formplugin", new Object[0]));
            return true;
        }

        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
        List<Long> welfareTypeIds = new ArrayList<>(dynamicObjectCollection.size());
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            welfareTypeIds.add(dynamicObject.getLong("welfaretypeid"));
        }
        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(
                welfareTypeIds, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());
        // Welfare types that may be paid in several areas are loaded once and exempt from the
        // cross-file check below.
        Set<Long> insurTypeIdsAllowedPayInMultipleArea = StandardCfgHelper.filterInsurTypeIdsInMultipleArea();
        List<String> errorMessage = new ArrayList<>(10);
        int index = 0;
        for (index = 0; index < dynamicObjectCollection.size(); index++) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(index);
            long insurTypeId = dynamicObject.getLong("welfaretypeid");
            //先查是否有必填项未填
            if (dynamicObject.getBoolean("insured") && !validateMustInput(welfareTypeInsuranceTypeAttrMap, dynamicObject, errorMessage) &&
                    !insurTypeIdsAllowedPayInMultipleArea.contains(insurTypeId)) {
                validateOtherFileInsured(sinSurFile, dynamicObject, index, errorMessage);
            }
        }

        if (errorMessage.size() > 0) {
            // More than one message opens the platform result form titled with the operation name.
            // A single message is shown as a tip.
            if (errorMessage.size() > 1) {
                FormOperate formOperate = (FormOperate) args.getSource();
                FormShowParameter operationResultsParameter = SITShowFormServiceHelper.getOperationResultParameter(formOperate.getOperateName().getLocaleValue(),
                        ResManager.loadKDString("操作失败，失败原因：", "SinSurFileStdEdit_4", "sit-hcsi-formplugin", new Object[0]), errorMessage);
                this.getView().showForm(operationResultsParameter);
            } else {
                this.getView().showTipNotification(errorMessage.get(0));
            }
            // Reapplies each row's enabled and locked state and keeps entrybsed locked before
            // repainting, so the grid stays editable as the settings require after the failed
            // attempt.
            for (index = 0; index < dynamicObjectCollection.size(); index++) {
                DynamicObject dynamicObject = dynamicObjectCollection.get(index);
                setWelfareTypeInsuranceTypeAttrEnable(dynamicObject.getBoolean("insured"), welfareTypeInsuranceTypeAttrMap,
                        index, dynamicObject.getLong("welfaretypeid"));
                this.getView().setEnable(Boolean.FALSE, index, "entrybsed");
            }
            this.getView().updateView("entryentity");
            return errorMessage.size() > 0;
        }

        // The limit checks are reached only when the required-field and cross-file checks produced
        // no messages.
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if (dynamicObject.getBoolean("insured")) {
                validateCompliance(welfareTypeInsuranceTypeAttrMap, dynamicObject, errorMessage);
            }
        }

        // Limit violations do not block on their own. They are joined one per line and followed by
        // a continue question. The dialog's callback id is the operation key, so the answer
        // arrives in confirmCallBack under that key.
        if (errorMessage.size() > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            for (String msg : errorMessage) {
                stringBuilder.append(msg).append('\n');
            }
            stringBuilder.append(ResManager.loadKDString("是否继续？", "SinSurFileStdEdit_3", "sit-hcsi-formplugin", new Object[0]));

            FormOperate formOperate = (FormOperate) args.getSource();
            String operateKey = formOperate.getOperateKey();
            this.getView().showConfirm("", stringBuilder.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(operateKey, this));
        }
        return errorMessage.size() > 0;
    }

    /**
     * 校验缴费基数上下限
     *
     * @param welfareTypeInsuranceTypeAttrMap
     * @param dynamicObject
     * @param errorMessage
     */
    private void validateCompliance(Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap, DynamicObject dynamicObject
            , List<String> errorMessage) {
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        long welfareTypeId = dynamicObject.getLong("welfaretypeid");
        Map<Long, Boolean> insuranceTypeAttrMap = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
        for (Map.Entry<String, Long> mapEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
            if (insuranceTypeAttrMap.get(mapEntry.getValue())) {
                String key = mapEntry.getKey();
                String upperLimit = "";
                String lowerLimit = "";
                String typeName = "";
                BigDecimal source = dynamicObject.getBigDecimal(key);
                source = source == null ? BigDecimal.ZERO : source;
                if (HRStringUtils.equals(key, "personalcontribution")) {
                    upperLimit = dynamicObject.getString("personalupperlimit");
                    lowerLimit = dynamicObject.getString("personallowerlimit");
                    typeName = ResManager.loadKDString("个人", "SinSurFileStdEdit_14", "sit-hcsi-formplugin", new Object[0]);
                } else if (HRStringUtils.equals(key, "companycontribution")) {
                    upperLimit = dynamicObject.getString("companyupperlimit");
                    lowerLimit = dynamicObject.getString("companylowerlimit");
                    typeName = ResManager.loadKDString("单位", "SinSurFileStdEdit_13", "sit-hcsi-formplugin", new Object[0]);
                }
                if (HRStringUtils.isNotEmpty(upperLimit)) {
                    BigDecimal bigDecimal = new BigDecimal(upperLimit);
                    if (source.compareTo(bigDecimal) > 0) {
                        IDataEntityProperty iDataEntityProperty = properties.get(key);
                        errorMessage.add(MessageFormat.format(ResManager.loadKDString("“{0}”超出{1}缴费基数上限。", "SinSurFileStdEdit_2", "sit-hcsi-formplugin", new Object[0]),
                                dynamicObject.getString("welfaretype") + iDataEntityProperty.getDisplayName().getLocaleValue(), typeName));
                    }
                }
                if (HRStringUtils.isNotEmpty(lowerLimit)) {
                    BigDecimal bigDecimal = new BigDecimal(lowerLimit);
                    if (source.compareTo(bigDecimal) < 0) {
                        IDataEntityProperty iDataEntityProperty = properties.get(key);
                        errorMessage.add(MessageFormat.format(ResManager.loadKDString("“{0}”低于{1}缴费基数下限。", "SinSurFileStdEdit_7", "sit-hcsi-formplugin", new Object[0]),
                                dynamicObject.getString("welfaretype") + iDataEntityProperty.getDisplayName().getLocaleValue(), typeName));
                    }
                }
            }
        }
    }

    /**
     * 校验提交时必填
     *
     * @param welfareTypeInsuranceTypeAttrMap
     * @param dynamicObject
     * @param errorMessage
     * @return
     */
    private boolean validateMustInput(Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap, DynamicObject dynamicObject, List<String> errorMessage) {
        long welfareTypeId = dynamicObject.getLong("welfaretypeid");
        DataEntityPropertyCollection entityProperties = dynamicObject.getDynamicObjectType().getProperties();
        Map<Long, Boolean> insuranceTypeAttrMap = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
        for (Map.Entry<String, Long> mapEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
            if (insuranceTypeAttrMap.get(mapEntry.getValue()) && dynamicObject.getBigDecimal(mapEntry.getKey()) == null) {
                errorMessage.add(MessageFormat.format(ResManager.loadKDString("{0}的{1}未填写。", "SinSurFileStdEdit_0",
                        "sit-hcsi-formplugin", new Object[0]), dynamicObject.getString("welfaretype"),
                        entityProperties.get(mapEntry.getKey()).getDisplayName().getLocaleValue()));
            }
        }
        return errorMessage.size() > 0;
    }

    /**
     * 参保标准变更事件
     *
     * @param sinSurStd
     */
    public void createEntryData(DynamicObject sinSurStd) {
        if (sinSurStd == null) {
            this.getView().showTipNotification(ResManager.loadKDString("此档案在该生效日期无可用的参保标准，请先维护参保单位关联的参保标准。",
                    "FileSinSurStdAddNewEdit_1", "sit-hcsi-formplugin", new Object[0]));
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
        DynamicObjectCollection stdentryentity = sinSurStd.getDynamicObjectCollection("stdentryentity");
        Date entryDate = dataEntity.getDate("bsed");
        // The standard version effective on the header bsed supplies the attribute reference data
        // for every new row.
        DynamicObject sinSurStdVersion = SinSurFileStdServiceHelper.querySinSurStdVersion(entryDate,
                sinSurStd.getLong("id"));

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        // The old rows are deleted inside the same init block that creates the new ones, so no row
        // change events fire during the rebuild.
        model.deleteEntryData("entryentity");
        TableValueSetter entry = this.getTableValueSetter();
        List<DynamicObject> welfareTypes = new ArrayList<>(stdentryentity.size());
        List<Long> welfareTypeIds = new ArrayList<>(stdentryentity.size());
        for (DynamicObject dynamicObject : stdentryentity) {
            DynamicObject welfareType = dynamicObject.getDynamicObject("insurtype");
            welfareTypes.add(welfareType);
            welfareTypeIds.add(welfareType.getLong("id"));
        }
        long personIndexId = sinSurFile.getLong("personindexid");
        long sinSurFileId = sinSurFile.getLong("id");
        //初始化险种的参保标准字段是否可填
        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(
                welfareTypeIds, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());
        Map<Long, Map<String, Object>> insurTypeMap = querySinsurFileRefStandardItem(entryDate, sinSurStdVersion, sinSurFileId);
        SinSurFileBaseReplaceNumValueEvent sinSurFileBaseReplaceNumValueEvent = this.generateSinSurFileBaseChangeValueEvent(null, welfareTypeInsuranceTypeAttrMap,
                welfareTypes, sinSurFileId, sinSurStd.getLong("id"), personIndexId, entryDate, "save");
        SinSurFileStdServiceHelper.replaceSinSurBaseNumValue(sinSurFileBaseReplaceNumValueEvent);
        Map<Long, SinSurFileBaseEntDto> changeSinSurFileBaseEntDto = null;
        List<SinSurFileBaseDto> sinSurFileBaseDtos = sinSurFileBaseReplaceNumValueEvent.getSinSurFileBaseDtos();
        // Collectors.toMap without a merge function throws IllegalStateException on a duplicate
        // key. generateSinSurFileBaseChangeValueEvent builds exactly one DTO per call, for this
        // file.
        Map<Long, SinSurFileBaseDto> sinSurFileBaseDtoByFileId = sinSurFileBaseDtos.stream()
                .collect(Collectors.toMap(SinSurFileBaseDto::getSinSurFileId, o -> o));
        SinSurFileBaseDto changeSinSurFileBaseDto = sinSurFileBaseDtoByFileId.get(sinSurFileId);
        if (changeSinSurFileBaseDto != null) {
            List<SinSurFileBaseEntDto> changeSurFileBaseEntDtos = changeSinSurFileBaseDto.getSinSurFileBaseEntDtos();
            if (CollectionUtils.isNotEmpty(changeSurFileBaseEntDtos)) {
                // When several entry DTOs share a welfare type, the merge function keeps the
                // first.
                changeSinSurFileBaseEntDto = changeSurFileBaseEntDtos.stream()
                        .collect(Collectors.toMap(SinSurFileBaseEntDto::getWelfareTypeId, o -> o, (k1, k2) -> k1));
            }
        }
        int index = 0;
        for (DynamicObject welfareType : welfareTypes) {
            long welfareTypeId = welfareType.getLong("id");
            // A welfare type defaults to insured unless another file of the same person already
            // covers it from entryDate onward; the end date passed is null.
            boolean insured = SinSurFileStdServiceHelper.welfareTypeInsuredFile(sinSurFileId, personIndexId,
                    welfareTypeId, entryDate, null) == null;
            String personalContribution = SinSurFileStdServiceHelper.parseSinSurFileBaseEntEvent(
                    changeSinSurFileBaseEntDto, welfareTypeId, insured,
                    SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.get("personalcontribution"),
                    welfareTypeInsuranceTypeAttrMap);
            String companyContribution = SinSurFileStdServiceHelper.parseSinSurFileBaseEntEvent(
                    changeSinSurFileBaseEntDto, welfareTypeId, insured,
                    SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.get("companycontribution"),
                    welfareTypeInsuranceTypeAttrMap);

            // The values follow the column order declared in getTableValueSetter: name, id, start,
            // end, insured, personal base, company base, description (here null). The end date
            // comes from generateBsledDate.
            entry.addRow(new Object[]{welfareType.getString("name"), welfareTypeId,
                    entryDate, SinSurFileStdServiceHelper.generateBsledDate(), insured,
                    personalContribution, companyContribution, null});
            Map<String, Object> specificInsurTypeData = insurTypeMap.getOrDefault(welfareTypeId, Collections.emptyMap());
            // After each row, the dynamic attribute columns are added to the setter with the
            // values looked up for this welfare type, or null when the type is missing from the
            // lookup.
            this.getValidAttrKeyAndIdMap().keySet().forEach(attrKey -> entry.addField(attrKey, specificInsurTypeData.get(attrKey)));
            setWelfareTypeInsuranceTypeAttrEnable(insured, welfareTypeInsuranceTypeAttrMap,
                    index, welfareTypeId);
            // Enable states are set by row index before the rows exist; this relies on the batch
            // below creating rows in the same order as the loop.
            this.getView().setEnable(Boolean.FALSE, index, "entrybsed");
            index++;
        }
        model.batchCreateNewEntryRow("entryentity", entry);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * 查询参保档案下的险种对应的险种属性
     *
     * @param entryBsed
     * @param sinSurStdVersion
     * @param sinSurFileID
     * @return
     */
    private Map<Long, Map<String, Object>> querySinsurFileRefStandardItem(Date entryBsed, DynamicObject sinSurStdVersion,
                                                                          long sinSurFileID) {
        DynamicObject sinSurFileVersion = SinSurFileStdServiceHelper.querySinSurFileVersion(entryBsed, sinSurFileID);
        if (sinSurFileVersion == null) {
            sinSurFileVersion = HRBaseServiceHelper.create("hcsi_sinsurfile").generateEmptyDynamicObject();
        }
        //参保档案的版本id
        long sinsurFileVId = sinSurFileVersion.getLong("id");
        //参保标准的版本id
        Long sinSurStdVid = (sinSurStdVersion == null ? 0L : sinSurStdVersion.getLong("id"));

        Map<Long, Map<Long, Map<String, Object>>> welfareTypeInsuranceTypeSystemValueMap =
                SinSurFileStdServiceHelper.querySinsurFileRefStandardItem(sinSurFileVersion, sinSurStdVid, entryBsed);
        return welfareTypeInsuranceTypeSystemValueMap.getOrDefault(sinsurFileVId, Collections.emptyMap());
    }

    /**
     * 参保标准变更事件-历史数据
     *
     * @param operationType
     */
    public void createHisEntryData(String operationType) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject sinSurStd = dataEntity.getDynamicObject("sinsurstd");
        getPageCache().put("sinsurstdchange", "true");
        IDataModel dataModel = this.getModel();
        //参保标准险种清单
        DynamicObjectCollection stdentryentity = sinSurStd.getDynamicObjectCollection("stdentryentity");
        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
        long sinSurFileId = sinSurFile.getLong("id");
        long personIndexId = sinSurFile.getLong("personindexid");
        FileSinSurStdVo originalData = this.getOriginalData();
        Date entryBsedDate = dataEntity.getDate("bsed");
        Date entryBsledDate = dataEntity.getDate("bsled");
        //历史页面切换参保标准，需重新计算参保终止时间
        Boolean isHisPage = this.getView().getFormShowParameter().getCustomParam("ishispage");
        // The end date is recomputed only on a history page (custom parameter ishispage) and only
        // when the chosen standard differs from the one in the original data.
        if (originalData != null && !originalData.getSinSurStdId().equals(sinSurStd.getLong("id"))
                && isHisPage != null && isHisPage) {
            entryBsledDate = this.genEntryBsledDate(sinSurFile, sinSurStd, entryBsedDate, originalData);
            setBsled(entryBsledDate);
        }

        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        model.beginInit();
        model.deleteEntryData("entryentity");
        TableValueSetter entry = this.getTableValueSetter();
        // Two extra columns, entryboid and entrypkvalue, are added to the setter. Rows for welfare
        // types with history fill both with the original primary key; the new-type rows below
        // supply only the eight base values.
        entry.addField("entryboid");
        entry.addField("entrypkvalue");
        // Without original data, an empty map makes every welfare type go through the new-type
        // path below.
        Map<Long, FileSinSurBaseVo> fileSinSurBaseMap = (originalData == null || originalData.getFileSinSurBaseVos() == null
                ? new HashMap<>(0) : originalData.getFileSinSurBaseVos());

        List<Long> welfareTypeIds = new ArrayList<>(stdentryentity.size());
        List<DynamicObject> welfareTypes = new ArrayList<>(stdentryentity.size());
        for (DynamicObject dynamicObject : stdentryentity) {
            DynamicObject welfareType = dynamicObject.getDynamicObject("insurtype");
            welfareTypes.add(welfareType);
            welfareTypeIds.add(dynamicObject.getLong("insurtype.id"));
        }

        //初始化险种的参保标准字段是否可填
        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(
                welfareTypeIds, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());
        SinSurFileBaseReplaceNumValueEvent sinSurFileBaseReplaceNumValueEvent = this.generateSinSurFileBaseChangeValueEvent(fileSinSurBaseMap, welfareTypeInsuranceTypeAttrMap,
                welfareTypes, sinSurFileId, sinSurStd.getLong("id"), personIndexId, entryBsedDate, operationType);
        SinSurFileStdServiceHelper.replaceSinSurBaseNumValue(sinSurFileBaseReplaceNumValueEvent);

        List<SinSurFileBaseDto> sinSurFileBaseDtos = sinSurFileBaseReplaceNumValueEvent.getSinSurFileBaseDtos();
        Map<Long, SinSurFileBaseDto> sinSurFileBaseDtoByFileId = sinSurFileBaseDtos.stream()
                .collect(Collectors.toMap(SinSurFileBaseDto::getSinSurFileId, o -> o));
        Map<Long, SinSurFileBaseEntDto> changeSinSurFileBaseEntDto = null;
        SinSurFileBaseDto changeSinSurFileBaseDto = sinSurFileBaseDtoByFileId.get(sinSurFileId);
        if (changeSinSurFileBaseDto != null) {
            List<SinSurFileBaseEntDto> changeSurFileBaseEntDtos = changeSinSurFileBaseDto.getSinSurFileBaseEntDtos();
            if (CollectionUtils.isNotEmpty(changeSurFileBaseEntDtos)) {
                changeSinSurFileBaseEntDto = changeSurFileBaseEntDtos.stream()
                        .collect(Collectors.toMap(SinSurFileBaseEntDto::getWelfareTypeId, o -> o));
            }
        }
        //查询参保档案下对应的险种属性值,generateSinSurFileBaseChangeValueEvent是用参保标准中对应关系，此处有可能查询不到
        DynamicObject sinSurStdVersion = SinSurFileStdServiceHelper.querySinSurStdVersion(entryBsedDate,
                sinSurStd.getLong("id"));
        Map<Long, Map<String, Object>> insurTypeMap = querySinsurFileRefStandardItem(entryBsedDate, sinSurStdVersion, sinSurFile.getLong("id"));

        int index = 0;
        for (DynamicObject dynamicObject : stdentryentity) {
            DynamicObject welfareType = dynamicObject.getDynamicObject("insurtype");
            long welfareTypeId = welfareType.getLong("id");
            FileSinSurBaseVo fileSinSurBaseVo = fileSinSurBaseMap.get(welfareTypeId);
            if (fileSinSurBaseVo != null) {
                //对应历史缴费基数
                boolean insured = fileSinSurBaseVo.getInsured();
                // The original insured state is kept only when no other file of the person
                // overlaps the header's start-to-end range.
                if (insured) {
                    insured = (SinSurFileStdServiceHelper.welfareTypeInsuredFile(sinSurFileId,
                            personIndexId, welfareTypeId, entryBsedDate, entryBsledDate) == null);
                }
                String personalContribution = SinSurFileStdServiceHelper.parseSinSurFileBaseEntEvent(
                        changeSinSurFileBaseEntDto, welfareTypeId, insured,
                        SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.get("personalcontribution"),
                        welfareTypeInsuranceTypeAttrMap);
                String companyContribution = SinSurFileStdServiceHelper.parseSinSurFileBaseEntEvent(
                        changeSinSurFileBaseEntDto, welfareTypeId, insured,
                        SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.get("companycontribution"),
                        welfareTypeInsuranceTypeAttrMap);
                // Bases and description are written only when the row stays insured; a row that
                // loses its insured state starts with empty bases.
                entry.addRow(new Object[]{welfareType.getString("name"), welfareTypeId,
                        entryBsedDate, entryBsledDate, insured,
                        insured ? personalContribution : null,
                        insured ? companyContribution : null,
                        insured ? fileSinSurBaseVo.getDescription() : null,
                        fileSinSurBaseVo.getPkValue(), fileSinSurBaseVo.getPkValue()});
                Map<String, Object> specificInsurTypeData = insurTypeMap.getOrDefault(welfareTypeId, Collections.emptyMap());
                this.getValidAttrKeyAndIdMap().keySet().forEach(attrKey -> entry.addField(attrKey, specificInsurTypeData.get(attrKey)));
                // Passes the setter, the row index and the stored file base for this welfare type
                // to the service, which may add further column values to the setter for this row.
                SinSurFileBaseAddPageAttributeEvent sinSurFileBaseAddPageAttributeEvent = new SinSurFileBaseAddPageAttributeEvent(
                        entry, HRDynamicObjectUtils.convertDynamicObjectToMap(
                        SinSurFileStdImportServiceHelper.querySinSurFileBase(welfareTypeId, sinSurFile)), index);
                SinSurFileStdServiceHelper.tableValueSetterAddAttribute(sinSurFileBaseAddPageAttributeEvent);
                setWelfareTypeInsuranceTypeAttrEnable(insured, welfareTypeInsuranceTypeAttrMap,
                        index, welfareTypeId);
            } else {
                //历史基数中不存在的险种，未在其他档案参保时默认参保
                boolean insured = SinSurFileStdServiceHelper.welfareTypeInsuredFile(sinSurFileId, personIndexId,
                        welfareTypeId, entryBsedDate, null) == null;
                String personalContribution = SinSurFileStdServiceHelper.parseSinSurFileBaseEntEvent(
                        changeSinSurFileBaseEntDto, welfareTypeId, insured,
                        SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.get("personalcontribution"),
                        welfareTypeInsuranceTypeAttrMap);
                String companyContribution = SinSurFileStdServiceHelper.parseSinSurFileBaseEntEvent(
                        changeSinSurFileBaseEntDto, welfareTypeId, insured,
                        SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.get("companycontribution"),
                        welfareTypeInsuranceTypeAttrMap);

                entry.addRow(new Object[]{welfareType.getString("name"), welfareTypeId,
                        entryBsedDate, entryBsledDate, insured,
                        personalContribution, companyContribution, null});
                Map<String, Object> specificInsurTypeData = insurTypeMap.getOrDefault(welfareTypeId, Collections.emptyMap());
                this.getValidAttrKeyAndIdMap().keySet().forEach(attrKey -> entry.addField(attrKey, specificInsurTypeData.get(attrKey)));
                setWelfareTypeInsuranceTypeAttrEnable(insured, welfareTypeInsuranceTypeAttrMap,
                        index, welfareTypeId);
            }
            this.getView().setEnable(Boolean.FALSE, index, "entrybsed");
            index++;
        }
        model.batchCreateNewEntryRow("entryentity", entry);
        model.endInit();
        this.getView().updateView("entryentity");

        //保存历史数据，切换参保标准时用到
        IPageCache pageCache = this.getPageCache();
        pageCache.put("originalData", SerializationUtils.toJsonString(originalData));
    }

    /**
     * 生成持久化事件对象
     *
     * @param fileSinSurBaseMap
     * @param welfareTypeInsuranceTypeAttrMap
     * @param welfareTypes
     * @param sinSurFileId
     * @param personIndexId
     * @param entryBsedDate
     * @return
     */
    private List<SinSurFileBaseEntDto> generateSinSurFileBaseEntDtos(Map<Long, FileSinSurBaseVo> fileSinSurBaseMap,
                                                                     Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap,
                                                                     List<DynamicObject> welfareTypes, long sinSurFileId,
                                                                     long personIndexId, Date entryBsedDate) {
        List<SinSurFileBaseEntDto> sinSurFileBaseEntDtos = new ArrayList<>(welfareTypes.size());
        for (DynamicObject welfareType : welfareTypes) {
            long welfareTypeId = welfareType.getLong("id");
            Map<String, String> insuranceTypeAttrValueMap = null;
            if (fileSinSurBaseMap != null) {
                FileSinSurBaseVo fileSinSurBaseVo = fileSinSurBaseMap.get(welfareTypeId);
                // When this welfare type has no original base, getInsuranceTypeAttrValue returns
                // an empty map, so every item value becomes null.
                insuranceTypeAttrValueMap = getInsuranceTypeAttrValue(fileSinSurBaseVo);
            }
            boolean insured = SinSurFileStdServiceHelper.welfareTypeInsuredFile(sinSurFileId, personIndexId,
                    welfareTypeId, entryBsedDate, null) == null;
            if (insured) {
                List<InsuranceItemDto> insuranceItemDtos = new ArrayList<>(10);
                Map<Long, Boolean> insuranceTypeAttrMap = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
                for (Map.Entry<String, Long> MapEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
                    if (insuranceTypeAttrMap.get(MapEntry.getValue())) {
                        InsuranceItemDto insuranceItemDto = new InsuranceItemDto(MapEntry.getValue());
                        insuranceItemDto.setInsurancePropValue(insuranceTypeAttrValueMap != null
                                ? insuranceTypeAttrValueMap.get(MapEntry.getKey()) : null);
                        insuranceItemDtos.add(insuranceItemDto);
                    }
                }
                SinSurFileBaseEntDto sinSurFileBaseEntDto = new SinSurFileBaseEntDto(welfareTypeId,
                        insured, entryBsedDate, insuranceItemDtos);
                sinSurFileBaseEntDtos.add(sinSurFileBaseEntDto);
            }
        }
        return sinSurFileBaseEntDtos;
    }

    /**
     * 生成持久化事件对象
     *
     * @param fileSinSurBaseMap
     * @param welfareTypeInsuranceTypeAttrMap
     * @param welfareTypes
     * @param sinSurFileId
     * @param sinSurStdId
     * @param personIndexId
     * @param entryBsedDate
     * @param operationType
     * @return
     */
    protected SinSurFileBaseReplaceNumValueEvent generateSinSurFileBaseChangeValueEvent(Map<Long, FileSinSurBaseVo> fileSinSurBaseMap,
                                                                                        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap,
                                                                                        List<DynamicObject> welfareTypes, long sinSurFileId, long sinSurStdId,
                                                                                        long personIndexId, Date entryBsedDate, String operationType) {
        List<SinSurFileBaseEntDto> sinSurFileBaseEntDtos = this.generateSinSurFileBaseEntDtos(fileSinSurBaseMap,
                welfareTypeInsuranceTypeAttrMap, welfareTypes, sinSurFileId, personIndexId, entryBsedDate);
        SinSurFileBaseDto sinSurFileBaseDto = new SinSurFileBaseDto(sinSurFileId, sinSurStdId, sinSurFileBaseEntDtos);
        List<SinSurFileBaseDto> sinSurFileBaseDtos = new ArrayList<>(10);
        sinSurFileBaseDtos.add(sinSurFileBaseDto);
        return new SinSurFileBaseReplaceNumValueEvent(sinSurFileBaseDtos, "page", operationType);
    }


    /**
     * 获取明细tableValueSetter
     *
     * @return TableValueSetter
     */
    public TableValueSetter getTableValueSetter() {
        TableValueSetter entry = new TableValueSetter();
        entry.addField("welfaretype");
        entry.addField("welfaretypeid");
        entry.addField("entrybsed");
        entry.addField("entrybsled");
        entry.addField("insured");
        entry.addField("personalcontribution");
        entry.addField("companycontribution");
        entry.addField("entrydescription");
        return entry;
    }

    /**
     * 设置明细行险种的各个险种标准属性是否可填
     *
     * @param insured
     * @param welfareTypeInsuranceTypeAttrMap
     * @param index
     * @param welfareTypeId
     */
    public void setWelfareTypeInsuranceTypeAttrEnable(boolean insured, Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap,
                                                      int index, long welfareTypeId) {
        Map<Long, Boolean> insuranceTypeAttrMap = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
        for (Map.Entry<String, Long> MapEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
            if (insured) {
                this.getView().setEnable(insuranceTypeAttrMap.get(MapEntry.getValue()), index, MapEntry.getKey());
            } else {
                this.getView().setEnable(Boolean.FALSE, index, MapEntry.getKey());
            }

        }
    }

    /**
     * 获取原始数据
     *
     * @return
     */
    public FileSinSurStdVo getOriginalData() {
        IPageCache pageCache = this.getPageCache();
        String originalData = pageCache.get("originalData");
        if (HRStringUtils.isEmpty(originalData)) {
            return null;
        }
        return SerializationUtils.fromJsonString(originalData, FileSinSurStdVo.class);
    }

    /**
     * 计算新的终止日期
     *
     * @param sinSurFile
     * @param sinsurstd
     * @param newBesd
     * @param originalData
     * @return
     */
    public Date genEntryBsledDate(DynamicObject sinSurFile, DynamicObject sinsurstd, Date newBesd,
                                  FileSinSurStdVo originalData) {
        Date entryBsledDate;
        DynamicObject DBSinSurFileStdVersion = getSourceVersion(sinSurFile, newBesd);
        if (DBSinSurFileStdVersion != null) {
            //临近版本取数逻辑
            if (newBesd.compareTo(DBSinSurFileStdVersion.getDate("bsed")) < 0) {
                if (sinsurstd != null && sinsurstd.getLong("id") != DBSinSurFileStdVersion.getLong("sinsurstd.id")) {
                    //参保标准不同，终止于临近版本生效日期前一天
                    entryBsledDate = SITDateTimeUtils.addDay(DBSinSurFileStdVersion.getDate("bsed"), -1L);
                } else {
                    //取临近版本的终止日期作为新版本的终止日期
                    entryBsledDate = DBSinSurFileStdVersion.getDate("bsled");
                }
            } else {
                //取临近版本的终止日期作为新版本的终止日期
                entryBsledDate = DBSinSurFileStdVersion.getDate("bsled");
            }
        } else {
            // 无临近版本时，设置为原生效日期前一天
            entryBsledDate = SITDateTimeUtils.addDay(originalData.getBsed(), -1L);
        }
        return entryBsledDate;
    }

    /**
     * 获取临近生效版本
     *
     * @param sinSurFile
     * @param newBesd
     * @return
     */
    public DynamicObject getSourceVersion(DynamicObject sinSurFile, Date newBesd) {
        List<DynamicObject> sinSurFileStds = SinSurFileStdImportServiceHelper.querySinSurFileStds(sinSurFile);
        if (sinSurFileStds != null) {
            return SinSurFileStdServiceHelper.getSourceVersion(newBesd, sinSurFileStds);
        }
        return null;
    }

    /**
     * 设置失效日期
     *
     * @param bsled
     */
    public void setBsled(Date bsled) {
        this.getModel().beginInit();
        this.getModel().setValue("bsled", bsled);
        this.getView().updateView("bsled");
        this.getModel().endInit();
        // 设置数据未修改
        this.getModel().setDataChanged(false);
    }

    /**
     * 获取险种标准属性值
     *
     * @param dynamicObject
     * @return
     */
    public Map<String, String> getInsuranceTypeAttrValue(DynamicObject dynamicObject) {
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
        Map<String, String> insuranceTypeAttrValueMap = new HashMap<>(SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.size());
        for (DynamicObject entryDynamicObject : dynamicObjectCollection) {
            for (Map.Entry<String, Long> mapEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
                if (mapEntry.getValue().equals(entryDynamicObject.getDynamicObject("insuranceprop").getLong("id"))) {
                    insuranceTypeAttrValueMap.put(mapEntry.getKey(), entryDynamicObject.getString("numvalue"));
                }
            }
        }
        return insuranceTypeAttrValueMap;
    }

    /**
     * Same mapping as the overload above, taken from a cached FileSinSurBaseVo. A null value
     * object gives an empty map.
     */
    public Map<String, String> getInsuranceTypeAttrValue(FileSinSurBaseVo fileSinSurBaseVo) {
        Map<String, String> insuranceTypeAttrValueMap = new HashMap<>(SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.size());
        if (fileSinSurBaseVo != null) {
            List<SinSurBaseVo> sinSurBases = fileSinSurBaseVo.getSinSurBases();
            for (SinSurBaseVo sinSurBase : sinSurBases) {
                for (Map.Entry<String, Long> mapEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
                    if (mapEntry.getValue().equals(sinSurBase.getInsurancePropId())) {
                        insuranceTypeAttrValueMap.put(mapEntry.getKey(), sinSurBase.getNumValue());
                    }
                }
            }
        }
        return insuranceTypeAttrValueMap;
    }

    /**
     * Prepares the standard lookup. While an effective-date confirmation is still pending, it
     * cancels the lookup and clears that pending flag. It also cancels when bsed is empty or when
     * the query returns null. Otherwise it limits the list to the standards valid on bsed for the
     * file's welfare payer, within the file organization's base-data scope.
     */
    public void beforeSinSurStdSelect(BeforeF7SelectEvent beforeF7SelectEvent) {
        //如果是改变了其它值，触发弹窗问是否继续出现的情况，此时cancle 参保标准，应该退出且清空缓存并不往下执行
        if (HRStringUtils.isNotEmpty(getPageCache().get("propertyChangedConfirm"))) {
            getPageCache().remove("propertyChangedConfirm");
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Date bsed = dataEntity.getDate("bsed");
        if (bsed == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先维护生效日期。", "SinSurFileStdEdit_15", "", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
        IBaseDataService baseDataService = this.getModel().getService(IBaseDataService.class);
        // The organization filter comes from the platform's base-data service for sitbs_sinsurstd
        // and the file's org, so only standards visible to that organization are queried.
        QFilter orgQFilter = baseDataService.getBaseDataFilter("sitbs_sinsurstd", sinSurFile.getLong("org.id"));
        List<DynamicObject> sinSurStds = SinSurFileStdServiceHelper.querySinSurStd(bsed, sinSurFile.getLong("welfarepayer.id"), orgQFilter);
        if (sinSurStds == null) {
            this.getView().showTipNotification(ResManager.loadKDString("此档案在该生效日期无可用的参保标准，请先维护参保单位关联的参保标准。", "SinSurFileStdEdit_16", "", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        List<Long> sinSurStdIds = new ArrayList<>(sinSurStds.size());
        for (DynamicObject sinSurStd : sinSurStds) {
            sinSurStdIds.add(sinSurStd.getLong("id"));
        }
        QFilter sinSurStdIdsFilter = new QFilter("id", "in", sinSurStdIds);

        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // The lookup list is reduced to exactly the ids returned by the query.
        listShowParameter.getListFilterParameter().setFilter(sinSurStdIdsFilter);
    }


    /**
     * Opens an OK/Cancel dialog whose callback id is actionId. A non-empty customValue is attached
     * so the callback can read it back through getCustomVaule; an empty one is not passed at all.
     */
    public void showConfirm(String actionId, String title, String messages, String customValue) {
        if (HRStringUtils.isEmpty(customValue)) {
            this.getView().showConfirm(title, messages, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(actionId, this));
        } else {
            this.getView().showConfirm(title, messages, MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default, new ConfirmCallBackListener(actionId, this), new HashMap<>(2), customValue);
        }
    }

    /**
     * Handles a change of the header effective date. An empty new date is rolled back to the old
     * one. If a standard is already chosen, a confirmation is raised and the dialog's answer takes
     * over. Otherwise, on pages that are not history pages, a standard is chosen automatically
     * when exactly one is valid on the new date.
     */
    public void propertyChangedBsed(ChangeData changeData, DynamicObject dataEntity) {
        Date newBsed = (Date) changeData.getNewValue();
        Date oldBsed = (Date) changeData.getOldValue();
        if (newBsed == null) {
            getPageCache().put("propertyChange", "false");
            // Not wrapped in init, so restoring the old date raises the bsed change event again
            // with a non-empty value.
            this.getModel().setValue("bsed", oldBsed);
            this.getView().updateView("bsed");
            return;
        }

        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");
        DynamicObject sinSurStd = dataEntity.getDynamicObject("sinsurstd");
        //如果标准有数据，说明当前明细有险种数据，或者有标准，根据有标准来控制
        if (sinSurStd != null) {
            // The old date travels as epoch milliseconds in the dialog's custom value.
            // setTimeFieldOldValue parses it back when the user declines.
            String oldBsedTime = (oldBsed != null ? oldBsed.getTime() + "" : "");
            showConfirm(CHANGE_BSED, ResManager.loadKDString("变更生效日期，需重新选择参保标准，是否继续？", "SinSurFileStdAddNewEdit_1", "sit-hcsi-formplugin", new Object[0]), "", oldBsedTime);
            // While this flag is set, beforeSinSurStdSelect cancels the standard lookup.
            // confirmCallBack removes it once the dialog is answered.
            this.getPageCache().put("propertyChangedConfirm", "true");
            return;
        }
        Boolean isHisPage = getView().getFormShowParameter().getCustomParam("ishispage");
        if(isHisPage == null || !isHisPage){
            IBaseDataService baseDataService = this.getModel().getService(IBaseDataService.class);
            QFilter orgQFilter = baseDataService.getBaseDataFilter("sitbs_sinsurstd", sinSurFile.getLong("org.id"));
            List<DynamicObject> sinSurStds = SinSurFileStdServiceHelper.querySinSurStd(newBsed, sinSurFile.getLong("welfarepayer.id"), orgQFilter);
            // With zero or several valid standards, the field is left empty for the user to
            // choose.
            if (sinSurStds != null && sinSurStds.size() == 1) {
                this.getModel().setValue("sinsurstd", sinSurStds.get(0));
                this.getView().updateView("sinsurstd");
            }
        }

    }

    /**
     * Handles a change of the standard. Returns true when the change was applied and false when a
     * confirmation dialog is now open. Picking a standard when none was set rebuilds the grid at
     * once: from history for HIS_CHANGE_SIN_SUR_STD, or fresh for CHANGE_SIN_SUR_STD. Replacing or
     * removing an existing standard asks first, passing the old id as the dialog's custom value.
     */
    public boolean propertyChangedSinSurStd(ChangeData changeData, String actionId) {
        DynamicObject oldSinSurStd = (DynamicObject) changeData.getOldValue();
        DynamicObject selectSinSurStd = (DynamicObject) changeData.getNewValue();
        //改变了确定参保标准事件，需更新险种数据
        if (selectSinSurStd != null) {
            if (oldSinSurStd != null) {
                showConfirm(actionId, ResManager.loadKDString("切换参保标准，会刷新险种结构，是否继续？", "SinSurFileStdAddNewEdit_2", "sit-hcsi-formplugin", new Object[0]), "", oldSinSurStd.getString("id"));
                return false;
            }
            // A history rebuild passes saveafteraudit as the operation type of the replace-value
            // event.
            if (HRStringUtils.equals(actionId, HIS_CHANGE_SIN_SUR_STD)) {
                createHisEntryData("saveafteraudit");
            } else if (HRStringUtils.equals(actionId, CHANGE_SIN_SUR_STD)) {
                createEntryData(selectSinSurStd);
            }
            return true;
        }
        // A null standard that follows a confirmed date change was written by clearData. The flag
        // is consumed here and the grid is cleared without asking again.
        if (HRStringUtils.isNotEmpty(getPageCache().get(CHANGE_BSED))) {
            //已确认变更生效日期，参保标准置空后清空明细数据
            getPageCache().remove(CHANGE_BSED);
            clearData();
            return true;
        }
        if (oldSinSurStd != null) {
            showConfirm(DELETE_SIN_SUR_STD, ResManager.loadKDString("删除参保标准，会清空险种基数，是否继续？", "SinSurFileStdAddNewEdit_3", "sit-hcsi-formplugin", new Object[0]), "", oldSinSurStd.getString("id"));
            return false;
        }
        return true;
    }

    /**
     * Handles the answer to the delete-standard dialog. Yes empties the standard and the grid. Any
     * other answer puts back the previous standard using the id string carried as the dialog's
     * custom value.
     */
    public void deleteSinSurStd(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            clearData();
        } else {
            //否则还原
            getPageCache().put("propertyChange", "false");
            this.getModel().setValue("sinsurstd", messageBoxClosedEvent.getCustomVaule());
            this.getView().updateView("sinsurstd");
        }
    }

    /**
     * Returns true, after showing an error, when the record no longer has a linked file, so
     * callers can stop before methods that read sinsurfile.
     */
    protected boolean validateExistSinSurFile() {
        DynamicObject fileSinSurStd = this.getModel().getDataEntity();
        DynamicObject sinSurFile = fileSinSurStd.getDynamicObject("sinsurfile");
        if (sinSurFile == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "SinSurFileStdEdit_17", "sit-hcsi-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 获取分录中存在的动态属性字段的key和id
     * @return
     */
    protected Map<String, Long> getValidAttrKeyAndIdMap(){
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
        Map<String, Long> attrKeyAndIdMap = SinSurFileStdServiceHelper.getAttrKeyAndIdMap();
        DataEntityPropertyCollection properties = dynamicObjectCollection.getDynamicObjectType().getProperties();
        attrKeyAndIdMap.entrySet().removeIf(entry -> !properties.containsKey(entry.getKey()));
        return attrKeyAndIdMap;
    }
}
