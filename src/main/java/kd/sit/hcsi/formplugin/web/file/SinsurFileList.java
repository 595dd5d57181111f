/*
 * Serves the social insurance file list: it fills the yes/no column for whether a file has a base,
 * redirects several toolbar operations to modal pages, and narrows the list and filter pickers by
 * status and permitted employee group. SinSurFileLoadDataImpl runs first on each page load and
 * writes an all-rows-selected flag into the page cache. beforePackageData then reads that flag
 * and, when it is not set, fills SIN_SUR_BASE_FILE with the ids of files that have bases, which
 * packageData checks row by row. New files and status changes open modal pages whose close
 * callbacks come back through closedCallBack. The status change then runs the
 * do_changesinsurstatusconfirm operation, and afterDoOperation refreshes the list.
 */
package kd.sit.hcsi.formplugin.web.file;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertNoticeTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurPersonCertCommonHelper;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.SITCertCommonHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 表单插件：社保档案列表
 */
public class SinsurFileList extends AbstractListPlugin implements SinsurFileConstants {


    /**
     * The operation key has its own case in beforeDoOperation, but it falls through to default, so
     * the operation runs with no extra handling.
     */
    public static final String OP_DONOTHING_SALARYFILEHIS = "donothing_salaryfilehis";

    private static final Log LOGGER = LogFactory.getLog(SinsurFileList.class);

    private static final String BTNOK = "btnok";
    private static final String BILLLISTAP = "billlistap";

    /**
     * Action id that ties the close callback set in openFileChangeStatusPageCore to its case in
     * closedCallBack.
     */
    private static final String CALLBACK_FILECHANGESTATUS = "filechangestatus";

    /**
     * 存社保基数的档案id
     */
    private Set<Long> SIN_SUR_BASE_FILE = new HashSet<>(16);

    /**
     * These custom parameters go on the list's show parameter before any data loads, so anything
     * that reads them during the load sees them.
     */
    @Override
    public void initialize()
    {
        // 设置实体标识、权限项及上级属性等自定义参数
        this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", "hcsi_sinsurfile");

        this.getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");

        this.getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "adminorg");
    }

    /**
     * 社保列表查询时，记录本次查询的列表是否全选状态，如果是则在beforePackageData事件中不去查询关联的社保基数，
     * 否则，继续查询社保基数
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The provider keeps the view so that its getData can write the select-all flag into this
        // page's cache before the package events fire.
        SinSurFileLoadDataImpl sinSurFileLoadData = new SinSurFileLoadDataImpl(this.getView());
        args.setListDataProvider(sinSurFileLoadData);
    }

    public void beforePackageData(final BeforePackageDataEvent evt) {
        // The flag is the string "true" or "false" written by SinSurFileLoadDataImpl.getData. On
        // "true" no base query runs, and SIN_SUR_BASE_FILE keeps the set left by the previous
        // load, which is empty at first.
        String isSelectedAllRows = this.getView().getPageCache().get("isSelectedAllRows");
        if (HRStringUtils.isNotEmpty(isSelectedAllRows) && HRStringUtils.equals(isSelectedAllRows, Boolean.TRUE.toString())) {
            return;
        }
        DynamicObjectCollection dynamicObjectCollection = evt.getPageData();
        // Only the rows of the current page are collected, so a page of 20 rows leads to one base
        // query for 20 ids.
        List<Long> sinSurFileIds = new ArrayList<>(dynamicObjectCollection.size());
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            sinSurFileIds.add(dynamicObject.getLong("id"));
        }
        Map<Long, List<DynamicObject>> result = SinSurFileStdImportServiceHelper.querySinSurFileBasesBySinSurFileIds(sinSurFileIds);
        // The key set of the returned map replaces the shared set, so packageData treats only the
        // files that appear as keys as having a base.
        SIN_SUR_BASE_FILE = result.keySet();
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        // The field starts as an empty set and is only ever replaced by a key set, so this return
        // is a guard only.
        if (SIN_SUR_BASE_FILE == null) {
            return;
        }
        DynamicObject rowData = evt.getRowData();
        // The set holds Long values, so contains matches only when the row's primary key is also a
        // Long.
        Object pkValue = rowData.getPkValue();
        ColumnDesc columnDesc = (ColumnDesc) evt.getSource();
        String fieldKey = columnDesc.getFieldKey();
        // Only the issetsinsurbase column gets a formatted value; every other column keeps the
        // value the list built.
        switch (fieldKey) {
            case "issetsinsurbase":
                evt.setFormatValue(SIN_SUR_BASE_FILE.contains(pkValue) ? ResManager.loadKDString("是", "SinsurFileList_2", "sit-hcsi-formplugin", new Object[0]) : ResManager.loadKDString("否", "SinsurFileList_3", "sit-hcsi-formplugin", new Object[0]));
                break;
            default:
                break;
        }
    }

    /**
     * btnok must be registered here, or beforeClick never receives its clicks and the 5000-row
     * limit cannot apply.
     */
    @Override
    public void registerListener(EventObject e) {
        // 注册按钮点击事件
        this.addClickListeners(new String[]{BTNOK});
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

        // 默认隐藏删除历史、确认变更按钮及操作列
        getView().setVisible(Boolean.FALSE, new String[]{"deletehisbtn", "confirmchange", "listoperatecol"});
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs the base class handling first, before any case below sets cancel.
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operKey = formOperate.getOperateKey();

        switch (operKey) {
            case "new":
                // 使用HR统一的卡片界面
                args.setCancel(true);
                openAddNewFile();
                break;
            case "audit":

                // An empty selection cancels the audit before any certificate query runs.
                ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
                if(selectedRows.size() == 0) {
                    args.setCancel(true);
                }

                if(!args.isCancel()) {
                    // 审核社保档案时校验证件是否有效
                    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
                    // Loads the selected files by primary key with the property list from
                    // BaseDataHisHelper, so verifyCert gets full objects rather than list rows.
                    QFilter filter = new QFilter("id", "in", selectedRows.stream().map(row -> row.getPrimaryKeyValue()).collect(Collectors.toList()));
                    QFilter[] filters = { filter };
                    DynamicObject[] files = serviceHelper.query(BaseDataHisHelper.getSelectProperties(
                            serviceHelper.getEntityName()), filters);
                    Map<String, Object> veryfiResult = SinSurPersonCertCommonHelper.verifyCert(Arrays.asList(files));
                    // The msg entry is cast to a string map. When its showMessageType is "1", the
                    // audit is cancelled and the forbidden-certificate notice form opens.
                    Map<String, String> checkCountMap = (Map<String, String>) veryfiResult.get("msg");
                    LOGGER.info("SinsurPersonCertValidator sinSurVerifyCertForApply: {}", JSON.toJSONString(checkCountMap));
                    String showMessageType = checkCountMap.get("showMessageType");
                    if("1".equals(showMessageType)) {
                        args.setCancel(true);
                        this.getView().showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.FORBIDDEN.getName(), null, null));
                    }
                    // The batch size is set for every non-empty audit, even one that was just
                    // cancelled by the certificate check.
                    this.setBatchSize(formOperate);
                }
                break;
            case "donothing_delete":
                // Delete runs in batches of the same size. Its success message and refresh are
                // handled in afterDoOperation.
                this.setBatchSize(formOperate);
                break;
            case "do_changesinsurstatus":
                // The real status change does not happen here; it runs later as
                // do_changesinsurstatusconfirm, once the child page closes with data.
                args.setCancel(true);
                openFileChangeStatusPage();
                break;
            case OP_DONOTHING_SALARYFILEHIS:
            default:
                break;
        }
    }
    /**
     * 批量变更社保状态
     */
    private void openFileChangeStatusPage() {
        // Only rows with bill status A or C are kept; others are dropped without a message. If
        // none are left, a tip is shown and no page opens.
        IListView listView = (IListView) getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        String sinsurStatus = null;
        Date bsed = null;
        List<Long> ids = new ArrayList<>(10);
        for (ListSelectedRow row : selectedRows) {
            String billStatus = row.getBillStatus();
            if (("A").equals(billStatus) || ("C").equals(billStatus)) {
                // The primary key goes through its string form, so a key of 12345 becomes "12345"
                // and then the long 12345.
                ids.add(Long.parseLong(String.valueOf(row.getPrimaryKeyValue())));
            }
        }
        if (ids.size() == 0) {
            getView().showTipNotification(HCSIErrInfoEnum.FILE_CHANGE_INSURE_STATUS.getErrInfo());
            return;
        }
        // Only a single file fills in the current status and bsed. With three files, both stay
        // null and the child page opens with no defaults.
        if (ids.size() == 1) {
            DynamicObject[] fileDys = SinsurFileServiceHelper.queryFile(ids);
            sinsurStatus = fileDys[0].getString("sinsurstatus");
            bsed = fileDys[0].getDate("bsed");
        }
        openFileChangeStatusPageCore(sinsurStatus, bsed, ids);
    }

    /**
     * 通用打开社保状态变更的子页面
     */
    private void openFileChangeStatusPageCore(String sinsurStatus, Date bsed, List<Long> ids) {

        // The page opens modal and without a permission check, and it reports back under
        // CALLBACK_FILECHANGESTATUS.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hcsi_filechangestatus");
        showParameter.setHasRight(false);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_FILECHANGESTATUS));
        showParameter.setCustomParam("sinsurstatus", sinsurStatus);
        // The date is passed as text, for example yyyy-MM-dd, or null when no single file set it.
        showParameter.setCustomParam("bsed", bsed != null ? SITDateTimeUtils.format(bsed, "yyyy-MM-dd") : null);
        // The ids go as a JSON array string, for example [101,102], because custom parameters
        // carry plain values.
        showParameter.setCustomParam("ids", SerializationUtils.toJsonString(ids));
        getView().showForm(showParameter);
    }

    private void setBatchSize(FormOperate formOperate) {
        OperateOption option = formOperate.getOption();
        // 批量操作每批1000条
        option.setVariableValue("batchop_batchsize", "1000");
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // 查询当前用户在hcsi应用下有权限的人员组ID
        List<Long> empgoupIds = SITPermissionServiceHelper.getEmpgroupByAppNumber("hcsi");
        LOGGER.info("------------SinsurFileList.setFilter-----------------setFilterEvent.getQFilters：{}", setFilterEvent.getQFilters());
        LOGGER.info("------------SinsurFileList.setFilter-----------------empgoupIds：{}", empgoupIds);
        // The default HR filter is removed first, so the f7type rules below work on the remaining
        // filters.
        BaseDataHisHelper.removeDefaultHRQFilter(getView(), setFilterEvent.getQFilters());

        ListShowParameter showParameter = (ListShowParameter) getView().getFormShowParameter();

        // f7type is present only when the list is opened as a picker from another form's field.
        String type = showParameter.getCustomParam("f7type");

        if(SITStringUtils.isNotEmpty(type)) { // 表示表中字段方式引入的社保，社保基数维护需要筛选好的社保
            // Drops any status filter whose compare type is not "in", and every datastatus filter,
            // so they cannot clash with the filters added below. For example, status = "A" is
            // removed, while status in [...] is kept.
            setFilterEvent.getQFilters().removeIf(filter -> filter != null && ("status".equals(filter.getProperty()) && !SITStringUtils.equals(filter.getCP(), "in") || "datastatus".equals(filter.getProperty())));
            // Type "1" allows every status except B and E; any other non-empty type allows only
            // status C.
            if(SITStringUtils.equals("1", type)) {
                setFilterEvent.getQFilters().add(new QFilter("status", "not in", Arrays.asList("B", "E")));
            } else {
                setFilterEvent.getQFilters().add(new QFilter("status", "=", "C"));
            }
            // datastatus is always limited to these four values whenever f7type is set.
            setFilterEvent.getQFilters().add(new QFilter("datastatus", "in", Arrays.asList("0", "1", "2", "-3")));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "donothing_delete":
                // The success message is shown only on success, but setCancelRefresh(false) runs
                // on both outcomes, so the list refreshes either way.
                if(args.getOperationResult().isSuccess()) {
                    this.getView().showSuccessNotification(args.getOperationResult().getMessage());
                }
                ((IEntityOperate) formOperate).setCancelRefresh(false);
                break;
            case "audit":
                if (args.getOperationResult().isSuccess()) {
                    // The warning tip appears only after a successful audit. It uses the same id
                    // and entity values that updateCert is given in addCertToNum.
                    SITCertCommonHelper.showWarningOrErrorTip("2AXKDRPJUQ77", "hcsi_sinsurfile", this.getView());
                }
                break;
            case "do_changesinsurstatusconfirm":
                // This operation is started from closedCallBack. The refresh reloads the list,
                // which runs getData and the package events again.
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Any item key containing addcertto counts. The text after it must be an integer:
        // "addcertto500" splits into "" and "500", giving 500, while a non-numeric suffix throws
        // NumberFormatException.
        if (itemKey.contains("addcertto")) {
            int num = Integer.parseInt(itemKey.split("addcertto")[1]);
            addCertToNum(num);
        }
    }

    /**
     * 按菜单项 addcertto&lt;num&gt; 将证件补足到 num 条
     */
    private void addCertToNum(int num) {
        // Counts the existing sitbs_certdetail rows, then produces the ids total+1 through num and
        // sends them in batches of up to 4000. For example, with total 9998 and num 10000, the ids
        // 9999 and 10000 go in one call when i reaches num. If num is not above total, nothing is
        // sent.
        final List<Long> requireCertIds3 = new ArrayList<>(16);
        HRBaseServiceHelper certHelper = new HRBaseServiceHelper("sitbs_certdetail");
        int total = certHelper.count(certHelper.getEntityName(), new QFilter[]{});
        for (int i = total + 1; i <= num; i++) {
            requireCertIds3.add(Long.parseLong(String.valueOf(i)));
            if (requireCertIds3.size() >= 4000 || i == num) {
                // A copy is passed because the list is cleared right after and reused for the next
                // batch.
                SITCertCommonHelper.updateCert("2AXKDRPJUQ77", "hcsi_sinsurfile", new ArrayList<>(requireCertIds3));
                requireCertIds3.clear();
            }
        }
    }

    /**
     * 打开新增社保档案界面
     */
    private void openAddNewFile() {
        // Opens the file card as a 1180 by 650 modal in add-new mode. closedCallBack handles its
        // return under addnew.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hcsi_sinsurfile");
        StyleCss css = new StyleCss();
        css.setWidth("1180px");
        css.setHeight("650px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setPermissionItemId("47156aff000000ac");
        showParameter.setCloseCallBack(new CloseCallBack(this, "addnew"));
        showParameter.setCustomParam("customStatus", OperationStatus.ADDNEW.name());
        getView().showForm(showParameter);
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String colKey = args.getFieldName();
        switch (colKey) {
            // Only the number column is handled. In lookup mode the default hyperlink behaviour is
            // left alone, so picking a row still works.
            case "number":
                LOGGER.info("SinsurFileList.billListHyperLinkClick.NUMBER begin...1");
                ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
                if (!listShowParameter.isLookUp()){
                    LOGGER.info("SinsurFileList.billListHyperLinkClick.NUMBER begin...2");
                    openSalaryFileFormView(args);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 打开列表上的社保档案编辑页
     *
     * @param hyperLinkClickArgs {@link HyperLinkClickArgs}
     */
    private void openSalaryFileFormView(HyperLinkClickArgs hyperLinkClickArgs) {
        // 取消超链的默认行为
        hyperLinkClickArgs.setCancel(true);

        // The clicked row is the focused row, and its primary key is cast straight to Long.
        BillList list = (BillList) hyperLinkClickArgs.getHyperLinkClickEvent().getSource();
        Long pkId = (Long) list.getFocusRowPkId();

        doShowFile(pkId);
    }

    /**
     * 包装打开社保档案的基础方法
     * 提供给其他编辑该页面的方式使用
     *
     * @param fileId 社保档案id
     */
    private void doShowFile(Long fileId) {

        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        QFilter qFilter = new QFilter("id", "=", fileId);
        // Loads the whole file by id and passes it to SinsurFileServiceHelper.openFileBase, which
        // opens it on this view.
        DynamicObject fileDyObj = fileHelper.loadDynamicObject(qFilter);

        SinsurFileServiceHelper.openFileBase(fileDyObj, this.getView(), false);
    }




    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case CALLBACK_FILECHANGESTATUS:
                // Null return data means the child closed without confirming, so nothing runs.
                // Otherwise the data is serialized into the option and the confirm operation is
                // started, and afterDoOperation then refreshes the list.
                if(returnData != null) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("changeSinsurStatus", "true");
                    option.setVariableValue("dataSrc", "PAGE");
                    option.setVariableValue("returnData", SerializationUtils.toJsonString(returnData));
                    getView().invokeOperation("do_changesinsurstatusconfirm", option);
                }
                break;
            case "addnew":
                // The card returns the new file's id. Null or 0 means nothing was saved; any other
                // value reopens that file through doShowFile.
                final Long pkId = (Long) closedCallBackEvent.getReturnData();
                if (null != pkId && pkId != 0) {
                    doShowFile(pkId);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {

        String fieldName = args.getFieldName();
        switch (fieldName) {
            // The pickers for both the id and the name of the employee group offer only the groups
            // this user may use under the hcsi app.
            case "empgroup.id":
            case "empgroup.name":
                List<QFilter> empGroupFilters = args.getQfilters();
                List<Long> empgoupIds = SITPermissionServiceHelper.getEmpgroupByAppNumber("hcsi");
                QFilter empGroupFilter = new QFilter("id", "in", empgoupIds);
                empGroupFilters.add(empGroupFilter);
                break;
            default:
                break;
        }

    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);

        String fieldName = args.getFieldName();
        switch (fieldName) {
            // The column filter applies the same permitted-group limit as the picker, but only for
            // the name field.
            case "empgroup.name":
                List<QFilter> empGroupFilters = args.getQFilters();
                List<Long> empgoupIds = SITPermissionServiceHelper.getEmpgroupByAppNumber("hcsi");
                QFilter empGroupFilter = new QFilter("id", "in", empgoupIds);
                empGroupFilters.add(empGroupFilter);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Button bt = (Button) evt.getSource();
        String key = bt.getKey();
        this.getView();
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();

        // The limit applies only to btnok when the list was opened from one of these three parent
        // forms. 5000 selected rows pass, while 5001 cancel the click and show a tip.
        if ("btnok".equals(key) && SITStringUtils.isNotEmpty(parentFormId)
                && ("hcsi_genbasepre".equals(parentFormId) || "hcsi_surbaseimport".equals(parentFormId) || "hcsi_sinsurbaseexport".equals(parentFormId))) {

            BillList bill = this.getView().getControl(BILLLISTAP);
            ListSelectedRowCollection selectedRows = bill.getSelectedRows();

            if (selectedRows != null && selectedRows.size() > 5000) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("最多选择5000条数据。", "SinsurFileList_1", "sit-hcsi-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Replaces the standard list data provider so each query also records whether the user chose
     * select-all.
     */
    static class SinSurFileLoadDataImpl extends ListDataProvider {

        /**
         * 用于写入全选状态页面缓存的视图
         */
        private IFormView formView;

        private SinSurFileLoadDataImpl(IFormView formView) {
            this.formView = formView;
        }
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection sinSurFile = super.getData(start, limit);
            // The flag is rewritten on every getData call, so beforePackageData always sees the
            // state of the latest query.
            if (this.getQueryBuilder().isSelectedAllRows()) {
                formView.getPageCache().put("isSelectedAllRows", Boolean.TRUE.toString());
            } else {
                formView.getPageCache().put("isSelectedAllRows", Boolean.FALSE.toString());
            }
            return sinSurFile;
        }
    }
}
