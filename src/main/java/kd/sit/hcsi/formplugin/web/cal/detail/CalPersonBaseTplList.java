/*
 * Drives the calculation detail list of one social insurance task. It swaps the designed list
 * control for a bill list built on a cloned entity type, which gains one dynamic property per
 * insured or sum item. It then builds matching columns, either from all of the task's items or
 * from a display scheme, and plugs in a data provider that fills those item values into each page
 * of rows and computes column totals. The task id, display scheme id and page origin all come from
 * the form show parameter's custom params. getEntityType runs before the inner provider and stores
 * the view in pageView, which the provider needs for scheme lookups.
 */
package kd.sit.hcsi.formplugin.web.cal.detail;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SummaryToField;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SumDataLoadOnFirstSetEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListColumnConfig;
import kd.bos.list.ListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sdk.sit.hcsi.formplugin.cal.detail.ICalPersonListAutoSumPlugin;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.service.DisplaySchemeService;
import kd.sit.hcsi.business.cal.service.SocialDetailResultService;
import kd.sit.sitbp.business.helper.listpage.FilterContainerListHelper;
import kd.sit.sitbp.business.helper.qfilter.UpdateQFilterHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.tab.UpdateTabNameHelper;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.model.SitEntityTypeBillList;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * @description 计算明细列表页面
 */
public class CalPersonBaseTplList extends AbstractListPlugin {

    private final Log log = LogFactory.getLog(CalPersonBaseTplList.class);

    /**
     * Key of the designed list control; onGetControl replaces it with the custom bill list, and
     * the filter, ordering and highlight code look it up under this key.
     */
    private static final String KEY_BILL_LIST_AP = "billlistap";
    /**
     * Given as the control property name to amount properties built by getAmountProp.
     */
    private static final String CURRENCY_KEY = "salarydetailcurrency_c";
    /**
     * Cached by createBillList, so every request for the list control gets the same instance with
     * the same extended entity type.
     */
    private SitEntityTypeBillList billList;
    /**
     * Set in getEntityType once the clone succeeds; the inner data provider reads it for display
     * scheme lookups, so it stays null if the provider runs before that point.
     */
    private IFormView pageView;

    /**
     * Totals are loaded on first display only when the page was not opened from the adjust page
     * and the extension point reports auto-sum; otherwise the platform default is left unchanged.
     */
    public void sumDataLoadOnFirstSet(SumDataLoadOnFirstSetEvent args) {
        if (!isFromAdjustPage() && getIsAutoSum()) {
            args.setSumDataLoadOnFirst(true);
        }

    }

    /**
     * Asks an optional replacement plugin whether totals load automatically. The anonymous default
     * answers false. callReplaceIfPresent runs the lambda only when a replacement is registered,
     * and the AtomicBoolean is a mutable holder the lambda can write to. With no replacement the
     * result stays false.
     */
    private boolean getIsAutoSum() {
        ICalPersonListAutoSumPlugin defaultPlugin = new ICalPersonListAutoSumPlugin() {
            @Override
            public boolean isAutoSum() {
                return false;
            }
        };
        AtomicBoolean isAutoSum = new AtomicBoolean(false);
        HRPluginProxy<ICalPersonListAutoSumPlugin> hrPluginProxy = HRPlugInProxyFactory.create(defaultPlugin, ICalPersonListAutoSumPlugin.class, "kd.sdk.sit.hcsi.formplugin.cal.detail.ICalPersonListAutoSumPlugin#isAutoSum", null);
        hrPluginProxy.callReplaceIfPresent(plugin -> {
            isAutoSum.set(plugin.isAutoSum());
            return null;
        });
        return isAutoSum.get();
    }


    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // The two header labels act as links; click opens the related period or welfare payer
        // record.
        this.addClickListeners("periodname", "welfarename");

    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);

        // Only scheme-driven pages push this fixed custom style value into the list control's
        // metadata; the default layout keeps the designed styles.
        Long displaySchId = getDisplaySchemaId();
        if (displaySchId != null) {
            Map<String, Object> paramMap = new HashMap<String, Object>(1);
            paramMap.put("cstyles", "eyJ0eXBlIjowLCJjb250ZW50IjoiLl8xZVhPV285NiB7XG4gICBkaXNwbGF5Om5vbmU7XG59XG4ifQ");
            this.getView().updateControlMetadata(KEY_BILL_LIST_AP, paramMap);
        }

        // Header labels exist only on the hcsi_calpersonlist form. They and the tab name suffix
        // are filled from custom params, so a missing param leaves the label text null.
        String formId = this.getView().getFormShowParameter().getFormId();
        if (HRStringUtils.equals("hcsi_calpersonlist", formId)) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Label welfarLable = this.getControl("welfarename");
            Label periodLable = this.getControl("periodname");
            Label taskNumberLable = this.getControl("tasknumber");
            welfarLable.setText((String) customParams.get("welfarename"));
            periodLable.setText((String) customParams.get("periodname"));
            taskNumberLable.setText((String) customParams.get("tasknumber"));
            UpdateTabNameHelper.updateTabNameBySuffixValue(this.getView(), (String) customParams.get("tasknumber"));
        }



    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs event) {
        super.getEntityType(event);
        // The list must use the extended type, otherwise the dynamic item fields that columns and
        // data refer to would not resolve.
        event.setNewEntityType(getEntityType());
    }

    @Override
    public void onGetControl(OnGetControlArgs event) {
        super.onGetControl(event);
        String key = event.getKey();
        Control customControl = null;

        // Only the list control is replaced; every other key keeps the control the base class
        // produced.
        if (KEY_BILL_LIST_AP.equals(key)) {
            customControl = createBillList(key);
        }
        if (customControl != null) {
            event.setControl(customControl);
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // First narrows the F7 choices in the filter container for the referenced entity. Admin
        // org and position lookups are then limited further to the orgs the user may see; an empty
        // Optional adds no org condition at all.
        FilterContainerListHelper.setQFilters(getControl(KEY_BILL_LIST_AP), args.getQfilters(), args.getRefEntityId(), "31");
        if (HRSTD_ADMINORG.equals(args.getRefEntityId()) || HBPM_POSITION.equals(args.getRefEntityId())) {
            Optional<List<Long>> permOrgs = SITPermissionServiceHelper.getPermOrgsOpt("31", "2AXKDRPJUQ77", "hcsi_calperson", "47150e89000000ac");
            permOrgs.ifPresent(orgs -> {
                args.getQfilters().add(new QFilter("org", "in", orgs));
            });
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();

        String key = source.getKey();
        // The ids arrive as strings in custom params; Long.parseLong throws NumberFormatException
        // when one is absent or not numeric, so the click fails before any form opens.
        switch (key) {
            case "periodname":
                String periodId = getView().getFormShowParameter().getCustomParam("periodid");
                this.viewBaseData("sitbs_sinsurperiod", Long.parseLong(periodId), "sitbs_sinsurperiod");
                break;
            case "welfarename":
                String welfareId = getView().getFormShowParameter().getCustomParam("welfareid");
                this.viewBaseData("sitbs_welfarepayer", Long.parseLong(welfareId), "sitbs_welfarepayer");
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columns = args.getListColumns();
        log.info("beforeCreateListColumns begin");
        long startTime = System.currentTimeMillis();
        Set<String> freezeColSet;
        List<IListColumn> newColumns;

        Long displaySchId = getDisplaySchemaId();
        // Default sort by file number, used unless a display scheme supplies its own order.
        String orderBy = "sinsurfilev.number asc";
        // Default mode: item columns are appended to the designed columns, and a fixed set of
        // identity columns is frozen. loadCalResultDetailInfo appends to and returns the same list
        // object, so removing the job level and grade columns from columns also removes them from
        // newColumns.
        if (displaySchId == null) {
            Set<String> needHideColumns = Sets.newHashSet("empjobrelv.joblevel.name", "empjobrelv.jobgrade.name");
            newColumns = loadCalResultDetailInfo(columns);
            freezeColSet = new HashSet<>(16);
            freezeColSet.add("filenumberdb");
            freezeColSet.add("namedb");
            freezeColSet.add("empnumberdb");
            freezeColSet.add("sinsurperiod.name");
            columns.removeIf(column -> {
                return column != null && needHideColumns.contains(column.getListFieldKey());
            });
            args.setListColumns(columns);

        } else {
            // Scheme mode: the current user's saved list settings for hcsi_calperson are cleared
            // before the scheme's column list, order and freeze set are applied.
            UserConfigServiceHelper.clearSetting(RequestContext.get().getCurrUserId(), "hcsi_calperson");
            Map<String, Object> resultMap = DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(displaySchId, this.getView());
            String order = (String) resultMap.get("orderBy");
            if (SITStringUtils.isNotEmpty(order)) {
                orderBy = order;
            }
            // A scheme without a freeze set gets an empty set, so the freeze loop below still runs
            // safely.
            freezeColSet = (Set<String>) resultMap.get("freezeColSet");
            if (freezeColSet == null) {
                freezeColSet = new HashSet<>(0);
            }
            newColumns = loadDisplaySchColumn(columns, resultMap);
        }
        args.setListColumns(newColumns);
        BillList billList = this.getControl("billlistap");
        // The order chosen here must match getOrderBy, which setFilter uses for the query.
        billList.setOrderBy(orderBy);

        long costTime = System.currentTimeMillis() - startTime;
        log.info("beforeCreateListColumns end,cost time {}", costTime);
        log.info("freezeCol = {},billId = {},order by = {}", freezeColSet.toString(), getCurrentEntity(), orderBy);

        // Marks every final column whose list field key is in the freeze set as fixed, so it stays
        // in place when the user scrolls sideways.
        for (IListColumn iListColumn : args.getListColumns()) {
            String listFieldKey = iListColumn.getListFieldKey();
            if (freezeColSet.contains(listFieldKey)) {
                iListColumn.setFixed(true);
            }
        }
    }


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        log.info("beforeCreateListDataProvider begin");
        long startTime = System.currentTimeMillis();
        super.beforeCreateListDataProvider(args);
        // The custom provider adds item values, highlights and totals on top of the standard row
        // query.
        args.setListDataProvider(new CalDetailResultLoadDataImpl());
        long costTime = System.currentTimeMillis() - startTime;
        log.info("beforeCreateListDataProvider end,cost time {}", costTime);
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        // Adjusts the existing filters on sinsurstdv.id through the helper before the task filter
        // is added.
        UpdateQFilterHelper.updateQFilter(event.getQFilters(), "sinsurstdv.id", "sinsurstdv.name", "sitbs_sinsurstd");
        // Rows are always limited to the task from the custom params; a missing task id yields an
        // equality filter against null.
        Long taskId = getSInsurTaskId();
        // The operation key for the data rule comes first from the page cache entry keyed by page
        // id plus export_adjustdata, and falls back to the donothing_adjustdetail custom param
        // when that is null or empty.
        String operationKey = this.getPageCache().get(this.getView().getPageId() + "export_adjustdata");
        if (operationKey == null || operationKey.isEmpty()) {
            operationKey = this.getView().getFormShowParameter().getCustomParam("donothing_adjustdetail");
        }
        QFilter filter = new QFilter("sinsurtask", "=", taskId);
        filter.and(SocialInsuranceCalHelper.getCalPersonAuthorizedDataRuleQFilter(operationKey));
        event.getQFilters().add(filter);
        event.setOrderBy(getOrderBy());
    }


    /**
     * Repeats the ordering choice of beforeCreateListColumns: the file number default, replaced by
     * the scheme's orderBy when a scheme is present and that value is not empty.
     */
    private String getOrderBy() {
        String orderBy = "sinsurfilev.number asc";
        Long displaySchId = getDisplaySchemaId();
        if (displaySchId == null) {
            return orderBy;
        }
        Map<String, Object> resultMap = DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(displaySchId, this.getView());
        String order = (String) resultMap.get("orderBy");
        if (SITStringUtils.isNotEmpty(order)) {
            orderBy = order;
        }
        log.info("order by = {}", orderBy);
        return orderBy;
    }


    private static final String HRSTD_ADMINORG = "haos_adminorghr";

    private static final String HBPM_POSITION = "hbpm_positionhr";

    /**
     * 获取明细保险科目。
     */
    private List<InsuredStandard> getInsuredStandardList() {
        log.info("CalPersonBaseTplList.getInsuredStandardList: start getInsuredStandardList");
        long startTime = System.currentTimeMillis();
        // Loads every insurance and combined item of the current task; default mode and the data
        // provider both rely on this full list.
        List<InsuredStandard> dataList = SocialInsuranceCalHelper.getInsuranceItemAndCombinedItemInfoGroupByTask(getSInsurTaskId(), true);
        log.info("CalPersonBaseTplList.getInsuredStandardList: getInsuredStandardList finish,cost:{} ms", System.currentTimeMillis() - startTime);
        return dataList;
    }

    /**
     * Casts the view to ListView, so this only works when the plugin is attached to a list page.
     */
    protected String getCurrentEntity() {
        return ((ListView) this.getView()).getBillFormId();
    }


    /**
     * Turns a map of row index to column keys into one CellStyle per cell with the given fore
     * color; rows with an empty key set are skipped. Example: {0: {colA}, 2: {colA, colB}} yields
     * three styles, for row 0 colA, row 2 colA and row 2 colB.
     */
    private void setHigLightColor(Map<Integer, Set<String>> resultCoverMap, String highlightColor) {

        BillList billList = this.getControl(KEY_BILL_LIST_AP);
        List<CellStyle> cellStyleList = new ArrayList<>(resultCoverMap.size());
        for (Map.Entry<Integer, Set<String>> entry : resultCoverMap.entrySet()) {
            if (entry.getValue().size() == 0) {
                continue;
            }
            for (String columnKey : entry.getValue()) {
                CellStyle cs = new CellStyle();
                cs.setFieldKey(columnKey);
                cs.setForeColor(highlightColor);
                cs.setRow(entry.getKey());
                cellStyleList.add(cs);
            }
        }
        billList.setCellStyle(cellStyleList);

    }

    /**
     * 返回实体。
     */
    private MainEntityType getEntityType() {

        EntityMetadataCache.getDataEntityTypeNoCache(getCurrentEntity());
        // The cached metadata is cloned and the dynamic properties are added to the clone. If
        // cloning fails, the uncloned type is returned without any item properties.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(getCurrentEntity());
        MainEntityType mainEntityType = null;
        try {
            mainEntityType = (MainEntityType) mainType.clone();
        } catch (CloneNotSupportedException e1) {
            log.error("getNewEntityType: ",e1);
        }
        if (mainEntityType == null) {
            return mainType;
        }
        long startTime = System.currentTimeMillis();
        Long displaySchId = getDisplaySchemaId();
        List<InsuredStandard> insuredStandardList = null;
        // Default mode takes every item of the task; scheme mode takes the scheme's insurance
        // items followed by its sum items, the same ordering the data provider and totals use.
        if (displaySchId == null) {

            insuredStandardList = getInsuredStandardList();
        } else {
            Map<String, Object> resultMap = DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(displaySchId, this.getView());
            List<InsuredStandard> insuranceItemList = (List<InsuredStandard>) resultMap.get("insuranceItemList");
            List<InsuredStandard> sumItemList = (List<InsuredStandard>) resultMap.get("sumItemList");
            insuredStandardList = new ArrayList<>(10);
            insuredStandardList.addAll(insuranceItemList);
            insuredStandardList.addAll(sumItemList);
        }
        pageView = this.getView();
        long endTime = System.currentTimeMillis();
        log.info("getEntityType insuredStandardList use time: {}", endTime - startTime);
        startTime = System.currentTimeMillis();
        this.addItemProp(insuredStandardList, mainEntityType);
        endTime = System.currentTimeMillis();
        log.info("getEntityType addItemProp use time: {}", endTime - startTime);
        return mainEntityType;
    }

    /**
     * Built only once. The new list wraps the extended entity type and takes over the designed
     * control's key, entity and form id, and it is swapped into the root control tree so the form
     * renders it in place of the designed list.
     */
    private BillList createBillList(String key) {
        if (billList != null) {
            return billList;
        }
        billList = new SitEntityTypeBillList(getEntityType());
        billList.setKey(key);
        billList.setEntityId(getCurrentEntity());
        ListView listView = (ListView) this.getView();
        billList.setBillFormId(listView.getBillFormId());
        billList.setView(listView);

        long startTime = System.currentTimeMillis();
        Container rootControl = (Container) this.getView().getRootControl();
        replaceBillList(rootControl.getItems(), billList);
        long endTime = System.currentTimeMillis();
        log.info("createBillList replaceBillList use time:" + (endTime - startTime));
        return billList;
    }


    /**
     * A null result means no display scheme and selects default mode everywhere; the cast fails if
     * the param is not a Long.
     */
    private Long getDisplaySchemaId() {
        return this.getView().getFormShowParameter().getCustomParam("displaySchId");
    }

    /**
     * 获取 经办任务ID。
     */
    private Long getSInsurTaskId() {
        return this.getView().getFormShowParameter().getCustomParam("taskId");
    }

    /**
     * True only when the pageFrom custom param equals adjustPage exactly; a missing param counts
     * as false.
     */
    private Boolean isFromAdjustPage() {
        String pageFrom = this.getView().getFormShowParameter().getCustomParam("pageFrom");
        if ("adjustPage".equals(pageFrom)) {
            return true;
        }
        return false;
    }

    /**
     * Walks the control tree depth first and replaces the first control at each level whose key
     * matches. Nested containers are searched recursively, and after a nested search the outer
     * loop goes on to the later siblings.
     */
    private void replaceBillList(List<Control> items, Control billList) {
        for (int i = 0; i < items.size(); i++) {
            Control control = items.get(i);
            if (control.getKey().equals(billList.getKey())) {
                items.set(i, billList);
                return;
            } else {
                if (control instanceof Container) {
                    replaceBillList(((Container) control).getItems(), billList);
                }
            }
        }
    }

    /**
     * Adds one property per item to the given type, named by the item's column key. Text items get
     * a TextProp limited to the item's data length. Number and amount items get a DecimalProp with
     * a summary field. Date items get a DateProp, and other data types are ignored. A null or
     * empty list adds nothing. It is applied both to the cloned entity type and to the row
     * collection's type in getData.
     */
    private void addItemProp(List<InsuredStandard> insuredStandardList, DynamicObjectType entityType) {
        if (insuredStandardList == null || insuredStandardList.isEmpty()) {
            return;
        }
        for (InsuredStandard insuredStandard : insuredStandardList) {
            String insuredItemName = insuredStandard.getInsuredItemName();
            Long dataTypeId = insuredStandard.getDataTypeId();

            int dataLength = insuredStandard.getDataLength();

            int scale = insuredStandard.getScale();
            String columnKey = SocialInsuranceCalHelper.getColumnKey(insuredStandard);
            if (dataTypeId.equals(SitDataTypeEnum.TEXT.getId())) {
                TextProp property = getTextProp(dataLength, insuredItemName, columnKey);
                entityType.addProperty(property);
            } else if (dataTypeId.equals(SitDataTypeEnum.NUMBER.getId()) || dataTypeId.equals(SitDataTypeEnum.AMOUNT.getId())) {
                // Amount items also use a DecimalProp here, with the item's own scale.
                DecimalProp property = getDecimalProp(scale, insuredItemName, columnKey);
                // 配置集合汇总字段
                SummaryToField summaryToField = new SummaryToField();
                summaryToField.setFieldId(columnKey);
                summaryToField.setFieldKey(columnKey);
                summaryToField.setFieldName(insuredItemName);
                summaryToField.setSumType(1);
                property.setSummaryToField(summaryToField);
                entityType.addProperty(property);
            } else if (dataTypeId.equals(SitDataTypeEnum.DATE.getId())) {
                DateProp property = new DateProp();
                property.setName(columnKey);
                property.setDisplayName(new LocaleString(insuredItemName));
                entityType.addProperty(property);
            }
        }
    }


    /**
     * 根据险种添加动态字段
     */
    private List<IListColumn> loadCalResultDetailInfo(List<IListColumn> columns) {

        long startTime = System.currentTimeMillis();
        List<InsuredStandard> insuredStandardList = getInsuredStandardList();
        addItemColumn(insuredStandardList, columns);
        long endTime = System.currentTimeMillis();
        log.info("CalPersonBaseTplList.loadCalResultDetailInfo addItemColumn use time: {}", endTime - startTime);
        return columns;
    }

    /**
     * The same key serves as column key, list field key and field name, so the column binds to the
     * dynamic property of that name.
     */
    private ListColumn createListColumn(String key, String caption) {
        ListColumn col = new ListColumn();
        col.setCaption(new LocaleString(caption));
        col.setKey(key);
        col.setListFieldKey(key);
        col.setFieldName(key);
        return col;
    }

    /**
     * 将险种添加到动态字段
     */
    private void addItemColumn(List<InsuredStandard> insuredStandardList, List<IListColumn> columns) {
        // Null results from the single-item overload are skipped, so only resolvable items become
        // columns.
        IListColumn column = null;
        for (InsuredStandard insuredStandard : insuredStandardList) {
            column = addItemColumn(insuredStandard);
            if (column != null) {
                columns.add(column);
            }
        }

    }

    private IListColumn addItemColumn(InsuredStandard insuredStandard) {

        // A null item comes from a scheme field that has no matching item, and it yields no
        // column.
        if (insuredStandard == null) {
            return null;
        }
        String columnKey = SocialInsuranceCalHelper.getColumnKey(insuredStandard);
        String insuredItemName = insuredStandard.getInsuredItemName();
        Long dataTypeId = insuredStandard.getDataTypeId();
        // Number and amount items get summable decimal columns; text, date and any other type get
        // a plain column.
        if (dataTypeId.equals(SitDataTypeEnum.NUMBER.getId()) || dataTypeId.equals(SitDataTypeEnum.AMOUNT.getId())) {
            return getDecimalListColumn(insuredItemName, columnKey);
        }
        return createListColumn(columnKey, insuredItemName);
    }


    /**
     * Decimal columns show zero values instead of blanks and carry the summary setting that the
     * total row uses.
     */
    private DecimalListColumn getDecimalListColumn(String name, String columnKey) {
        DecimalListColumn decimalCol = new DecimalListColumn();
        decimalCol.setCaption(new LocaleString(name));
        decimalCol.setKey(columnKey);
        decimalCol.setListFieldKey(columnKey);
        decimalCol.setZeroShow(true);
        decimalCol.setSummary(1);
        return decimalCol;
    }


    /**
     * Same settings as getDecimalProp, plus the currency field key as the control property name.
     */
    private AmountProp getAmountProp(int scale, String name, String columnKey) {
        AmountProp property = new AmountProp();
        property.setName(columnKey);
        property.setDisplayName(new LocaleString(name));
        property.setPrecision(23);
        property.setScale(scale);
        property.setZeroShow(true);
        property.setEnableNull(true);
        property.setControlPropName(CURRENCY_KEY);
        return property;
    }

    /**
     * Precision is fixed at 23 and scale comes from the item; enabling null keeps rows without a
     * result apart from rows holding zero.
     */
    private DecimalProp getDecimalProp(int scale, String name, String columnKey) {
        DecimalProp property = new DecimalProp();
        property.setName(columnKey);
        property.setDisplayName(new LocaleString(name));
        property.setPrecision(23);
        property.setScale(scale);
        property.setZeroShow(true);
        property.setEnableNull(true);
        return property;
    }

    /**
     * Maximum length comes from the item's configured data length.
     */
    private TextProp getTextProp(int dataLength, String name, String columnKey) {
        TextProp property = new TextProp();
        property.setName(columnKey);
        property.setDisplayName(new LocaleString(name));
        property.setMaxLenth(dataLength);
        return property;
    }

    /**
     * Rebuilds the column list in the order of the scheme's field rows. Designed columns the
     * scheme does not mention are dropped, except fseq, which always comes first when present.
     * Collectors.toMap without a merge function throws IllegalStateException if two designed
     * columns share a list field key.
     */
    private List<IListColumn> loadDisplaySchColumn(List<IListColumn> columns, Map<String, Object> resultMap) {
        List<IListColumn> newColumnList = new ArrayList<IListColumn>(10);
        Map<String, IListColumn> columnMap = columns.stream().collect(Collectors.toMap(IListColumnConfig::getListFieldKey, obj -> obj));

        if (columnMap.get("fseq") != null) {
            newColumnList.add(columnMap.get("fseq"));
        }
        List<InsuredStandard> insuranceItemList = (List<InsuredStandard>) resultMap.get("insuranceItemList");
        // When two items share a column key, the merge function keeps the first one.
        Map<String, InsuredStandard> insuranceItemMap = insuranceItemList.stream().collect(Collectors.toMap(SocialInsuranceCalHelper::getColumnKey, obj -> obj, (key1, key2) -> key1));
        List<InsuredStandard> sumItemList = (List<InsuredStandard>) resultMap.get("sumItemList");
        Map<String, InsuredStandard> sumItemMap = sumItemList.stream().collect(Collectors.toMap(SocialInsuranceCalHelper::getColumnKey, obj -> obj, (key1, key2) -> key1));

        List<Map<String, String>> schInfoDataList = (List<Map<String, String>>) resultMap.get("schInfoDataList");
        IListColumn column;
        String showName = null;

        // Each scheme row reuses a designed column when its field matches, taking the scheme's
        // showname as caption if one is set. Otherwise it builds an insurance item column, a sum
        // item column or a generic column, depending on itemclasstype. A field whose item cannot
        // be found produces no column.
        for (Map<String, String> schInfoMap : schInfoDataList) {
            String columnKeyInSch = schInfoMap.get("field");
            column = columnMap.get(columnKeyInSch);
            showName = schInfoMap.get("showname");
            if (column != null) {
                if (SITStringUtils.isNotEmpty(showName)) {
                    column.setCaption(new LocaleString(showName));
                }
                newColumnList.add(column);
                continue;
            }
            String itemClassType = schInfoMap.get("itemclasstype");
            if ("sitbs_insuranceitem".equals(itemClassType)) {
                column = addItemColumn(insuranceItemMap.get(columnKeyInSch));
            } else if ("sitbs_sumitem".equals(itemClassType)) {
                column = addItemColumn(sumItemMap.get(columnKeyInSch));
            } else {
                column = createListColumn(schInfoMap.get("field"), schInfoMap.get("fieldname"));
            }

            if (column == null) {
                continue;
            }
            if (SITStringUtils.isNotEmpty(showName)) {
                column.setCaption(new LocaleString(showName));
            }
            newColumnList.add(column);
        }
        // Renumbers the final columns so that their display order follows the list: fseq, colA,
        // colB get seq 0, 1, 2.
        int seq = 0;
        for (IListColumn tempCol : newColumnList) {
            tempCol.setSeq(seq);
            seq++;
        }
        return newColumnList;
    }

    /**
     * The record form opens only if the user holds the permission item for the given entity.
     * Otherwise the no-permission tip names that entity's display name followed by the localized
     * query operation name.
     */
    private void viewBaseData(String formId, long pkId, String premItemEntity) {
        String opName = ResManager.loadKDString("查询", "SocialInsuranceTaskList_9", "sit-hcsi-formplugin", new Object[0]);
        if (this.checkPermission("47150e89000000ac", premItemEntity)) {
            this.showBaseDataPage(formId, pkId);
        } else {
            MainEntityType mainEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(premItemEntity);
            String entityName = mainEntityType.getDisplayName().getLocaleValue();
            String msg = SITPermissionServiceHelper.getNoPermTips(String.format("%s%s", entityName, opName));
            this.getView().showMessage(msg);
        }

    }


    /**
     * Opens the record as a modal window in view status, so it is shown but not edited.
     */
    private void showBaseDataPage(String formId, long pkId) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId(formId);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(pkId);
        this.getView().showForm(baseShowParameter);
    }

    private boolean checkPermission(String permItemId, String entryName) {
        // Parses the current user id into a long, as hasPerm expects.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        return SITPermissionServiceHelper.hasPerm(userId, "2AXKDRPJUQ77", entryName, permItemId);
    }

    /**
     * Inner provider bound to this plugin instance. It reuses the outer helpers, the shared
     * pageView and the custom params to fill item values and totals.
     */
    public class CalDetailResultLoadDataImpl extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // The standard query returns the base row fields. When all rows are selected, the rows
            // go back unchanged, without item values, highlights or sum fields.
            DynamicObjectCollection detailDataCol = super.getData(start, limit);
            if (this.getQueryBuilder().isSelectedAllRows()) {
                return detailDataCol;
            }
            Long displaySchId = getDisplaySchemaId();
            List<InsuredStandard> insuredStandardList = null;
            String highlightColor = null;
            long startTime = System.currentTimeMillis();
            if (displaySchId == null) {
                insuredStandardList = getInsuredStandardList();
            } else {
                Map<String, Object> resultMap = DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(displaySchId, pageView);
                List<InsuredStandard> insuranceItemList = (List<InsuredStandard>) resultMap.get("insuranceItemList");
                List<InsuredStandard> sumItemList = (List<InsuredStandard>) resultMap.get("sumItemList");
                insuredStandardList = new ArrayList<>(10);
                insuredStandardList.addAll(insuranceItemList);
                insuredStandardList.addAll(sumItemList);
                highlightColor = (String) resultMap.get("highlightColor");
            }
            log.info("get item finish,cost:{} ms", System.currentTimeMillis() - startTime);
            // The row type must gain the dynamic item properties before the service can write item
            // values into the rows.
            addItemProp(insuredStandardList, detailDataCol.getDynamicObjectType());
            Map<Integer, Set<String>> resultCoverMap = new HashMap<>(detailDataCol.size());
            // The service fills the rows with item results and records in resultCoverMap, per row
            // index, the column keys used for highlighting below.
            SocialDetailResultService.getInstance().inputDetailResultToDetailCol(detailDataCol, insuredStandardList, getCurrentEntity(), resultCoverMap);
            // Sum fields are registered on the query only outside the adjust page, matching
            // sumDataLoadOnFirstSet.
            if (!isFromAdjustPage()) {
                setSumFields(insuredStandardList);
            }

            // highlightColor is read only in scheme mode, so default mode never applies cell
            // highlighting.
            if (SITStringUtils.isNotEmpty(highlightColor)) {
                setHigLightColor(resultCoverMap, highlightColor);
            }
            return detailDataCol;
        }

        @Override
        public List<SummaryResult> getSummaryResults() {
            // Appends item totals to the platform's own summary results, computed against the
            // provider's current filters.
            List<SummaryResult> summaryResults = super.getSummaryResults();
            return getCurrSummaryResults(summaryResults, getQFilters());
        }


        /**
         * Only amount items get totals here. Type 2 items are sum items, whose members are looked
         * up in sitbs_sumitem, and all other amount items are totalled directly. The member item
         * ids join the direct ones in a single filter on result entries. getSumValue then returns
         * a total for each insurance item id, and each sum item's total adds the totals of its
         * members. Every result has precision 2.
         */
        private List<SummaryResult> getCurrSummaryResults(List<SummaryResult> summaryResults, List<QFilter> qFilters) {
            Long displaySchId = getDisplaySchemaId();
            List<InsuredStandard> insuredStandardList = null;
            if (displaySchId == null) {
                insuredStandardList = getInsuredStandardList();
            } else {
                Map<String, Object> resultMap = DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(displaySchId, pageView);
                List<InsuredStandard> insuranceItemList = (List<InsuredStandard>) resultMap.get("insuranceItemList");
                List<InsuredStandard> sumItemList = (List<InsuredStandard>) resultMap.get("sumItemList");
                insuredStandardList = new ArrayList<>(10);
                insuredStandardList.addAll(insuranceItemList);
                insuredStandardList.addAll(sumItemList);
            }
            List<Long> itemIds = new ArrayList<>(10);
            List<Long> sumLineitemIds = new ArrayList<>(10);
            for (InsuredStandard insuredStandard : insuredStandardList) {
                Long dataTypeId = insuredStandard.getDataTypeId();
                Long insuredItemId = insuredStandard.getInsuredItemId();
                if (dataTypeId.equals(SitDataTypeEnum.AMOUNT.getId())) {
                    if (SITStringUtils.equals(insuredStandard.getType(), "2")) {
                        sumLineitemIds.add(insuredItemId);
                    } else {
                        itemIds.add(insuredItemId);
                    }
                }
            }
            HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_sumitem");
            DynamicObjectCollection sumItems = helper.queryOriginalCollection("id,entryentity.insuranceitem.id", new QFilter("id", "in", sumLineitemIds).toArray());
            // Groups the sum item entry rows by sum item id, so each group lists one sum item's
            // member insurance items.
            Map<Long, List<DynamicObject>> sumItemMap = sumItems.stream().collect(Collectors.groupingBy(item -> {
                return item.getLong("id");
            }));
            for (DynamicObject sumItem : sumItems) {
                itemIds.add(sumItem.getLong("entryentity.insuranceitem.id"));
            }
            // This condition is added to the qFilters list passed in, so the totals query covers
            // exactly the direct items and the sum item members.
            qFilters.add(new QFilter("entryentity.insuranceitem.id", "in", itemIds));
            Map<Long, BigDecimal> resultMap = SocialDetailResultService.getInstance().getSumValue(qFilters);
            Set<String> hasValueSummarySet = new HashSet<String>(insuredStandardList.size());
            for (Map.Entry<Long, BigDecimal> entry : resultMap.entrySet()) {
                NumberPrecision numberPrecision = new NumberPrecision();
                numberPrecision.setResult(entry.getValue());
                numberPrecision.setPrecision(2);
                String columnKey = "i" + entry.getKey();
                SummaryResult summaryResult = new SummaryResult(columnKey, null, 1);
                summaryResult.setNumberPrecision(numberPrecision);
                summaryResults.add(summaryResult);
                hasValueSummarySet.add(columnKey);
            }
            // A member with no total counts as zero. Example: sum item 7 whose members are items 3
            // and 4, where item 3 totals 10.50 and item 4 has no total, gets s7 = 10.50.
            for (Map.Entry<Long, List<DynamicObject>> entry : sumItemMap.entrySet()) {
                List<DynamicObject> items = entry.getValue();
                BigDecimal value = BigDecimal.ZERO;
                for (DynamicObject item : items) {
                    BigDecimal itemValue = resultMap.get(item.getLong("entryentity.insuranceitem.id"));
                    if (itemValue != null) {
                        value = value.add(itemValue);
                    }
                }
                NumberPrecision numberPrecision = new NumberPrecision();
                numberPrecision.setResult(value);
                numberPrecision.setPrecision(2);
                String columnKey = "s" + entry.getKey();
                SummaryResult summaryResult = new SummaryResult(columnKey, null, 1);
                summaryResult.setNumberPrecision(numberPrecision);
                summaryResults.add(summaryResult);
                hasValueSummarySet.add(columnKey);
            }
            // Any amount item whose column key received no total above still gets an explicit
            // 0.00, so every amount column shows a total.
            for (InsuredStandard item : insuredStandardList) {
                if (SitDataTypeEnum.AMOUNT.getId() != item.getDataTypeId().longValue()) {
                    continue;
                }
                String columnKey = SocialInsuranceCalHelper.getColumnKey(item);
                if (hasValueSummarySet.contains(columnKey)) {
                    continue;
                }
                NumberPrecision numberPrecision = new NumberPrecision();
                numberPrecision.setResult(new BigDecimal("0.00"));
                numberPrecision.setPrecision(2);
                SummaryResult summaryResult = new SummaryResult(columnKey, null, 1);
                summaryResult.setNumberPrecision(numberPrecision);
                summaryResults.add(summaryResult);
            }
            return summaryResults;
        }

        /**
         * Registers amount items, and not number items, as summed list fields on the query
         * builder, keyed by the item id as a string; the summary setting is the same value used
         * for the decimal columns.
         */
        private void setSumFields(List<InsuredStandard> insuredStandardList) {
            List<ListField> listFields = new ArrayList<>(10);
            for (InsuredStandard insuredStandard : insuredStandardList) {
                Long dataTypeId = insuredStandard.getDataTypeId();
                Long insuredItemId = insuredStandard.getInsuredItemId();
                String columnKey = String.valueOf(insuredItemId);
                if (dataTypeId.equals(SitDataTypeEnum.AMOUNT.getId())) {
                    ListField field = new ListField();
                    field.setKey(columnKey);
                    field.setListFieldKey(columnKey);
                    field.setSummary(1);
                    field.setFieldName(insuredStandard.getInsuredItemName());
                    field.setListFieldKey(columnKey);
                    listFields.add(field);
                }
            }
            this.getQueryBuilder().setSumFields(listFields);
        }
    }
}
