/*
 * Serves the declaration-record list page. It blanks the exception-flag column when it is "0" and
 * limits the list, filter columns and F7 pickers to organizations the user may see. The generate
 * operation opens a parameter form. When that form closes, a record factory runs; if records
 * already exist, the factory is serialized into the page cache and a confirm form opens, and the
 * confirm form's close callback restores the factory and generates again. Abandonment runs twice:
 * the first click is cancelled and a confirm box opens, and a Yes re-invokes the operation with a
 * flag so the second pass goes through. The exception hyperlink either opens a warning form or
 * clears the record's flag, depending on how many exception detail rows remain.
 */
package kd.sit.hcsi.formplugin.web.declare.dclrecord;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.AbstractOperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.declare.export.DclPersonDownLoadTask;
import kd.sit.hcsi.business.declare.helper.DclRecordHelper;
import kd.sit.hcsi.business.declare.service.DclRecordService;
import kd.sit.hcsi.business.declare.service.type.IDclRecordType;
import kd.sit.hcsi.common.constants.SocialInsuranceDeclareConstants;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.helper.listpage.FilterContainerListHelper;
import kd.sit.sitbp.business.helper.qfilter.UpdateQFilterHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;

public class DclRecordList extends AbsDclRecordOpList implements SocialInsuranceDeclareConstants {

    /**
     * Exception-flag field on hcsi_dclrecord and its list column. The code treats "1" as flagged
     * and "0" as clear, and updateDclRecordDy writes "0".
     */
    private static final String KEY_FILE_EXP = "fileexp";

    private static final String DONOTHING_UNLOCK = "donothing_unlock";
    private static final String DONOTHING_LOCK = "donothing_lock";

    private static final String DONOTHING_ABANDONMENT = "donothing_abandonment";

    /**
     * Holds the same string as DONOTHING_ABANDONMENT, so confirmCallBack's case label and the
     * operation it re-invokes are the abandonment operation itself.
     */
    private static final String CONFIRM_CAL_BACK_ID_DISCARD_DCl_RECORD = "donothing_abandonment";

    /**
     * beforeDoOperation only tests whether this option variable is present, not its value.
     * confirmCallBack sets it on the re-invoked abandonment operation.
     */
    private static final String IS_CONFIRM_DISCARD = "isConfirmDiscard";


    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        // The event source is the column being formatted, so only the fileexp column is affected.
        ColumnDesc columnDesc = (ColumnDesc) evt.getSource();
        // fileexp为0时不显示
        if (KEY_FILE_EXP.equals(columnDesc.getFieldKey())) {
            String changeStatus = evt.getRowData().getString(KEY_FILE_EXP);
            if ("0".equals(changeStatus)) {
                // Only the displayed text is blanked. The row value stays "0", and the hyperlink
                // handler still reads the stored value.
                evt.setFormatValue("");
            }
        }
    }

    /**
     * 列表过滤条件设置
     *
     * @param event 事件对象
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        UpdateQFilterHelper.updateQFilter(event.getQFilters(), "mulsinsurstd.fbasedataid.id", "mulsinsurstd.fbasedataid.name",
                "sitbs_sinsurstd");
        UpdateQFilterHelper.updateQFilter(event.getQFilters(), "dcldisplayscmv.id", "dcldisplayscmv.name", "sitbs_sinsurstd");
        // Sorts by the period name as text, newest name first, then by record number within a
        // period.
        event.setOrderBy("period.name desc,number asc");

        //列表数据权限过滤
        if(!SITPermissionServiceHelper.isSuperUser()) {
            HasPermOrgResult hasPermOrgResult = SITPermissionServiceHelper.getPermOrgs("31", "2AXKDRPJUQ77","hcsi_dclrecord", "47150e89000000ac");
            //如果有所有组织权限
            if (hasPermOrgResult.hasAllOrgPerm()) {
                // With all-organization permission no filter is added. Otherwise rows are
                // restricted to insured companies whose org is in the permitted list.
                return;
            } else {
                List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
                QFilter orgFilter = new QFilter("insuredcompany.org", "in", hasPermOrgs);
                event.getQFilters().add(orgFilter);
            }
        }
    }

    /**
     * 点击列表超链接事件
     * @param args
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
        // In lookup mode the method returns without cancelling, so the platform's default
        // hyperlink handling still runs.
        if(listShowParameter.isLookUp()){
            return;
        }
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        IListView listView = (IListView)this.getView();
        // The focused row's primary key is converted through String to get a Long record id.
        Long dclRecordId = Long.valueOf(String.valueOf(listView.getFocusRowPkId()));
        switch (fieldName) {
            case "name":
                // Cancelling stops the default link behaviour, so only the person list below
                // opens.
                args.setCancel(true);
                ListShowParameter showParameter =  DclRecordService.getDclPersonListForm(dclRecordId);
                String appId = this.getView().getFormShowParameter().getCheckRightAppId();
                //修改pageId
                String pageId  = this.getView().getPageId()+appId+dclRecordId;
                showParameter.setPageId(pageId);
                this.getView().showForm(showParameter);
                break;
            case "fileexp":
                args.setCancel(true);
                // Exception detail rows still exist for this record, so the warning form opens and
                // its close callback (hcsi_dclrecordstdwarn) decides what happens next.
                int fileExpCount = getFileExpCount(dclRecordId);
                if (fileExpCount > 0) {
                    showChangeTipsConfirm();
                    break;
                }
                //再询问一次数据库 有没有被其他人清理
                HRBaseServiceHelper helper = HRBaseServiceHelper.create("hcsi_dclrecord");
                // No detail rows remain, so the header flag is read again from the database
                // instead of trusting the list row.
                DynamicObject dclRecordDy = helper.queryOne("id,fileexp", dclRecordId);
                //如果明细表没有数据但主表有标记 则清理数据
                if ("1".equals(dclRecordDy.getString(KEY_FILE_EXP))) {
                    // updateDclRecordDy also refreshes the list. Both branches then show the
                    // "cleared" tip.
                    updateDclRecordDy(dclRecordId);
                } else {
                    //否则为数据已经被清理了刷新数据
                    getView().invokeOperation("refresh");
                }
                //清除完数据后提示
                getView().showTipNotification(HCSIErrInfoEnum.DCL_RECORD_ERROR_CLEAR.getErrInfo());
                break;
            default:
                break;
        }
    }


    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();
        // The permitted organizations are fetched once per call. They are only used when the
        // filter column is the insured company.
        Optional<List<Long>> permOrgs = DclRecordHelper.getDclRecordPermOrgs();
        switch (fieldName) {
            case "insuredcompany.name":
            case "insuredcompany.id":
                // An empty Optional adds no restriction to the insured-company filter column.
                permOrgs.ifPresent(orgs -> filters.add(new QFilter("org", "in", orgs)));
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // 按权限设置过滤容器F7的过滤条件
        FilterContainerListHelper.setQFilters(getControl("billlistap"),args.getQfilters(),
                args.getRefEntityId(),"31");
    }


    /**
     * 按钮执行前控制
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption option = formOperate.getOption();
        String operateKey = formOperate.getOperateKey();
        // isMutexOp defaults to "0" when the option variable is absent.
        String isMutexOp = formOperate.getOption().getVariableValue("isMutexOp", "0");
        //获取选中的申报记录ID
        List<Long> afterMutexCheckRecordIds = SocialInsuranceCalHelper.getIdsBySelectedRows(formOperate.getListSelectedData());
        //互斥情况下都不满足就跳过
        if ("1".equals(isMutexOp) && CollectionUtils.isEmpty(afterMutexCheckRecordIds)) {
            return;
        }
        switch (operateKey) {
            case "donothing_export_person":
                // The platform operation is cancelled and the export runs inside this plugin
                // instead. The ignoreValidation flag is still written to the option.
                args.setCancel(true);
                option.setVariableValue("ignoreValidation", Boolean.TRUE.toString());
                this.exportDclPerson(afterMutexCheckRecordIds);
                break;
            case "donothing_gendcrecord":
            case DONOTHING_LOCK:
            case DONOTHING_UNLOCK:
                option.setVariableValue("ignoreValidation", Boolean.TRUE.toString());
                // A batch size of "0" together with bos_skip_op_batch set the platform's batching
                // variables for these operations.
                option.setVariableValue("batchop_batchsize", "0");
                option.setVariableValue("bos_skip_op_batch", Boolean.TRUE.toString());
                break;
            case DONOTHING_ABANDONMENT:
                option.setVariableValue("ignoreValidation", Boolean.TRUE.toString());
                option.setVariableValue("batchop_batchsize", "0");
                option.setVariableValue("bos_skip_op_batch", Boolean.TRUE.toString());
                // 如果已经确认作废，不进行提示
                if(formOperate.getOption().tryGetVariableValue(IS_CONFIRM_DISCARD, new RefObject<>())){
                    return;
                }
                getView().showConfirm(HCSIErrInfoEnum.DCL_RECORD_CONFIRM_TO_DELETE_ABANDONMENT_DATA.getErrInfo(),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(CONFIRM_CAL_BACK_ID_DISCARD_DCl_RECORD));
                // On the first pass the operation is cancelled. The mutex locks for the selected
                // ids under this key are released, because the operation does not run until the
                // user confirms.
                args.setCancel(true);
                releaseDclRecordMutexLock(afterMutexCheckRecordIds,operateKey);
                break;
            default:
                break;
        }
    }

    /**
     * 按钮操作后续操作
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "donothing_gendcrecord":
                //操作成功之后弹出生成申报记录表单
                if (args.getOperationResult() == null || args.getOperationResult().isSuccess()) {
                    FormShowParameter formShowParameter = DclRecordService.getFormShowParam(DclRecordList.class.getName(), "hcsi_generatedclrecord");
                    this.getView().showForm(formShowParameter);
                }
                break;
            case DONOTHING_LOCK:
            case DONOTHING_UNLOCK:
            case DONOTHING_ABANDONMENT:
                // 有成功数据时刷新列表
                Optional.ofNullable(args.getOperationResult())
                        .map(AbstractOperationResult::getSuccessPkIds)
                        .filter(pkIds -> !SITListUtil.isEmpty(pkIds))
                        .ifPresent(pkIds -> getView().invokeOperation("refresh"));

                break;
            default:
                break;
        }
    }

    /**
     * 确认框回调
     *
     * @param event
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case CONFIRM_CAL_BACK_ID_DISCARD_DCl_RECORD:

                // 如果点击"确定"，直接再次执行操作
                if (MessageBoxResult.Yes == event.getResult()) {
                    OperateOption discardOp = OperateOption.create();
                    // A fresh option carries only the confirmation flag, and beforeDoOperation
                    // sets the batching and validation variables again.
                    discardOp.setVariableValue(IS_CONFIRM_DISCARD, Boolean.TRUE.toString());
                    getView().invokeOperation(CONFIRM_CAL_BACK_ID_DISCARD_DCl_RECORD, discardOp);
                }
                break;
            default:
                break;
        }

    }


    /**
     * 子页面关闭回调
     *
     * @param event 事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // The child form's return data is cast to a string map and may be null if the form closed
        // without returning data.
        Map<String, String> returnData = (Map<String, String>) event.getReturnData();
        String actionId = event.getActionId();
        switch (actionId) {
            case "hcsi_generatedclrecord":
                if (returnData != null) {
                    String periodIdStr = returnData.get("period");
                    String companyIdStr = returnData.get("insuredcompany");
                    // The period comes back as a single id string. Companies come back as a JSON
                    // collection deserialized into a Set.
                    Set<Long> periodIds = Sets.newHashSet(Long.parseLong(periodIdStr));
                    Set<Long> companyIds = SerializationUtils.fromJsonString((companyIdStr), Set.class);
                    IDclRecordType recordCreateFactory = DclRecordService.getDclRecordListView(getView().getPageId(), periodIds,
                            companyIds, "1", null);
                    // 通过工厂生成申报记录
                    recordCreateFactory.generateRecord();

                    // 已存在申报记录时弹出确认表单
                    if (recordCreateFactory.isDclRecordExists()) {
                        // The factory is kept as Base64 in the page cache under the confirm form's
                        // key, so the hcsi_dcrecordconfirm branch can restore it when that form
                        // closes.
                        String recordCreateFactoryStr = SerializationUtils.serializeToBase64(recordCreateFactory);
                        getPageCache().put("hcsi_dcrecordconfirm", recordCreateFactoryStr);
                        FormShowParameter formShowParameter = DclRecordService.getFormShowParam(DclRecordList.class.getName(), "hcsi_dcrecordconfirm");
                        this.getView().showForm(formShowParameter);
                    } else {
                        // 在此记录操作日志
                        recordSuccessfulOpLog("donothing_gendcrecord");
                    }
                }
                break;
            case "hcsi_dcrecordconfirm":
                // 校验功能权限
                if (SITPermissionServiceHelper.checkCancelDataAndFunctionRight(getView(), false)) {
                    recordFailedOpLog("donothing_gendcrecord");
                    return;
                }
                if (returnData != null) {
                    // 获取单选框内容
                    String updateType = returnData.get("radiogroupfield");
                    String recordCreateFactoryStr = getPageCache().get("hcsi_dcrecordconfirm");
                    IDclRecordType recordCreateFactory = (IDclRecordType) SerializationUtils.deSerializeFromBase64(recordCreateFactoryStr);
                    // If the cached factory is missing, the method returns without regenerating or
                    // logging.
                    if (recordCreateFactory == null) {
                        return;
                    }
                    // 设置是否要更新申报记录信息
                    recordCreateFactory.setAddAndUpdateDclRecord(!"ignore".equals(updateType));
                    // 重新生成申报记录
                    recordCreateFactory.generateRecordAgain();
                    // 删除缓存
                    getPageCache().remove("hcsi_dcrecordconfirm");
                    recordSuccessfulOpLog("donothing_gendcrecord");
                }
                break;
            case "hcsi_dclrecordstdwarn":
                // 校验数据权限
                if (SITPermissionServiceHelper.checkCancelDataAndFunctionRight(getView(), false)) {
                    return;
                }
                BillList billList = getView().getControl("billlistap");
                Long focusRowPkId = (Long) billList.getFocusRowPkId();
                // With no focused row or no return data, the list is only refreshed.
                if (focusRowPkId == null || returnData == null) {
                    getView().invokeOperation("refresh");
                    return;
                }
                // An opResult of "0" deletes the record's exception detail rows and then clears
                // the header flag. Any other value re-checks whether the exceptions still exist.
                if ("0".equals(returnData.get("opResult"))) {
                    // 删除对应的明细表数据
                    HRBaseServiceHelper.create("hcsi_dclfileexp").deleteByFilter(new QFilter("dclrecord",
                            "=", focusRowPkId).toArray());
                    // 修改主表字段fileexp为0清理异常标志
                    updateDclRecordDy(focusRowPkId);
                } else {
                    // 判断申报记录是否还存在异常
                    int fileExpCount = getFileExpCount(focusRowPkId);
                    // 如果还存在异常则打开异常提示表单
                    if (fileExpCount > 0) {
                        // Exceptions remain, so the exception list opens for just the focused
                        // record and the list refreshes.
                        ListShowParameter listShowParameter = DclRecordHelper.showExpForm(Collections.singleton(focusRowPkId));
                        getView().showForm(listShowParameter);
                        getView().invokeOperation("refresh");
                        break;
                    }
                    //否则就就是已经被清理了
                    updateDclRecordDy(focusRowPkId);
                    getView().showTipNotification(HCSIErrInfoEnum.DCL_RECORD_ERROR_CLEAR.getErrInfo());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取网络控制的操作标识，去掉生成申报记录操作
     *
     * @return 网络控制的操作标识
     */
    @Override
    protected Set<String> getNetCtrlOpKeys() {
        // The set returned by the parent is modified in place, so generation is left out of
        // network control for this list.
        Set<String> netCtrlOpKeys = super.getNetCtrlOpKeys();
        netCtrlOpKeys.remove("donothing_gendcrecord");
        return netCtrlOpKeys;
    }

    /**
     * 导出申报人员
     *
     * @param dclRecords 申报记录ID
     */
    private void exportDclPerson(List<Long> dclRecords) {

        // Starts as every selected id. Ids with an authorized record are then removed, and ids
        // whose person query returns nothing are added back.
        Set<Long> emptyDclRecordIds = new LinkedHashSet<>(dclRecords);
        // Insertion order is kept, so records are exported in the order they were selected.
        Map<Long, Long> dclRecordIdAndRefScmVIdMap = this.getDclRecordIdAndRefScmVIdMap(emptyDclRecordIds);
        emptyDclRecordIds.removeAll(dclRecordIdAndRefScmVIdMap.keySet());
        DclPersonDownLoadTask task = new DclPersonDownLoadTask(dclRecordIdAndRefScmVIdMap, this.getView());
        // 按申报记录分页生成数据
        Iterator<Map.Entry<Long, Long>> iterator = dclRecordIdAndRefScmVIdMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Long> entry = iterator.next();
            Long dclRecordId = entry.getKey();
            QFilter filter = new QFilter("dclrecord", "=", dclRecordId);
            // Persons are limited by the data rules for the person-export operation on top of the
            // record id.
            filter.and(DclRecordHelper.getDclPersonAuthorizedDataRuleQFilter("donothing_export_person"));
            List<DynamicObject> dclPersons = DclRecordHelper
                    .queryDclPersonsByQFilter("id", filter, "billno asc");
            // A record with no visible persons is dropped from the map while iterating and counted
            // as empty.
            if (CollectionUtils.isEmpty(dclPersons)) {
                emptyDclRecordIds.add(dclRecordId);
                iterator.remove();
                continue;
            }
            // Each record's person ids are added to the task in billno order, keyed by the record
            // id as a string.
            task.addData(String.valueOf(dclRecordId), 500,
                    dclPersons.stream().map(data -> data.getLong("id")).collect(Collectors.toList()), 1);
        }
        //释放空数据互斥锁
        if (emptyDclRecordIds.size() > 0) {
            // Records that will not be exported have their mutex locks released here, because no
            // export task will run for them.
            this.releaseDclRecordMutexLock(emptyDclRecordIds,"donothing_export_person");
        }

        // Example: three ids are selected, one fails the record data rule and two have no persons.
        // The map ends empty and all three ids are in the empty set, so the user is told there is
        // nothing to export.
        if (dclRecordIdAndRefScmVIdMap.isEmpty() || emptyDclRecordIds.size() == dclRecords.size()) {
            getView().showTipNotification(HCSIErrInfoEnum.COMMON_EXPORT_NOTHING.getErrInfo());
            recordFailedOpLog("donothing_export_person");
            return;
        }

        BatchResult<Map<String, Object>> batchResult = MultiThreadTaskExecutor.execute(task, true,
                SITThreadPoolFactory.getExportPrepareThreadPool(), SITThreadPoolFactory.getExportHanddataThreadPool());
        // A failed batch writes the result message to the log under the export label and shows it
        // as a tip. Success logs the operation as successful.
        if (!batchResult.isSuccess()) {
            showErrorMsg(batchResult, HCSIErrInfoEnum.DCL_PERSON_EXPORT_DATA.getErrInfo(""));
            recordFailedOpLog("donothing_export_person");
        } else {
            recordSuccessfulOpLog("donothing_export_person");
        }
    }

    private void showErrorMsg(BatchResult<?> result, String opString) {
        // The operation label and the batch result's message are written to the log, and the same
        // message is shown to the user.
        SITLogServiceHelper.addLog(getView(), opString, result.getMessage());
        getView().showTipNotification(result.getMessage());
    }

    /**
     * 申报记录存在异常展示异常提示表单
     */
    private void showChangeTipsConfirm() {
        FormShowParameter formShowParameter = DclRecordService.getFormShowParam(DclRecordList.class.getName(), "hcsi_dclrecordstdwarn");
        this.getView().showForm(formShowParameter);
    }

    /**
     * 获取申报记录ID与申报展示标准库视图的Map
     * @param dclRecords 申报记录ID
     * @return Map 申报记录ID-申报展示标准库视图
     */
    private Map<Long, Long> getDclRecordIdAndRefScmVIdMap(Collection<Long> dclRecords) {

        // Only ids that pass the record data rule for the detail-export operation are returned, so
        // unauthorized ids fall out of the map.
        QFilter filter = new QFilter("id", "in", dclRecords);
        //申报记录的控制规则
        filter.and(DclRecordHelper.getDclRecordAuthorizedDataRuleQFilter("donothing_exportdetail"));
        List<DynamicObject> dclRecordDys = DclRecordHelper.queryDclRecordsByQFilter(filter);
        //重复key时保留先出现的值
        Map<Long, Long> dclRecordIdAndRefScmVIdMap = dclRecordDys.stream().collect(Collectors.toMap(
                dclRecordDy -> dclRecordDy.getLong("id"),
                dclRecordDy -> dclRecordDy.getLong("dcldisplayscmv.id"),
                (oldVal, newVal) -> oldVal,
                LinkedHashMap::new
        ));
        //查到申报记录时返回映射
        if (!dclRecordDys.isEmpty() && dclRecords.size() <= 0 || !dclRecordDys.isEmpty()) {
            return dclRecordIdAndRefScmVIdMap;
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * 获得申报记录的异常明细数
     *
     * @param dclRecordId 申报记录id
     * @return 异常明细数
     */
    private int getFileExpCount(Long dclRecordId) {
        // Counts the hcsi_dclfileexp detail rows that point to this record. Zero means no
        // exceptions remain.
        return HRBaseServiceHelper.create("hcsi_dclfileexp")
                .count("hcsi_dclfileexp", new QFilter("dclrecord", "=", dclRecordId).toArray());
    }

    /**
     * 清除申报记录的异常标志并刷新列表
     *
     * @param focusRowPkId 申报记录id
     */
    private void updateDclRecordDy(Long focusRowPkId) {
        HRBaseServiceHelper helper = HRBaseServiceHelper.create("hcsi_dclrecord");
        // Loads the full record, sets fileexp to "0" and saves it. The list is then refreshed so
        // the column goes blank.
        DynamicObject dclRecordDy = helper.loadSingle(focusRowPkId);
        dclRecordDy.set(KEY_FILE_EXP, "0");
        helper.updateOne(dclRecordDy);
        getView().invokeOperation("refresh");
    }

}
