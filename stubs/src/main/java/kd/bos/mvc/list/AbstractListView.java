/*
 * Stand-in for the host's list view: the list of an entity, built from the "list" part of the entity's
 * metadata (plug-ins, columns, controls, operations), or of the list form its show parameter names (a form
 * of type "list"). A plug-in's onGetControl may give the list control when the list is built. Loading
 * fires beforeCreateListColumns, setFilter, sumDataLoadOnFirstSet, beforeCreateListDataProvider, then the
 * provider's query, beforePackageData and packageData per cell; totals load on demand (or at once).
 * Its filter panel has the columns of the list's "filters" ("key", "default").
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.list.SummaryResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SumDataLoadOnFirstSetEvent;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.form.FormMeta;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

public abstract class AbstractListView extends FormView implements IListView {

    private final JSONObject list;

    private List<IListColumn> columns = new ArrayList<>();

    private DynamicObjectCollection rows = new DynamicObjectCollection();

    private final List<Map<String, Object>> cells = new ArrayList<>();

    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    private Object focusRowPkId;

    private final QueryBuilder queryBuilder = new QueryBuilder();

    private final List<QFilter> searchFilters = new ArrayList<>();

    private ListDataProvider provider;

    private List<SummaryResult> summaryResults;

    protected AbstractListView(FormMeta entityMeta, ListShowParameter parameter) {
        super(entityMeta, parameter);
        String formId = parameter.getFormId();
        this.list = FormMeta.exists(formId) && "list".equals(FormMeta.get(formId).getType()) ? FormMeta.get(formId).getList() : entityMeta.getList();
    }

    /** The list control: the one a plug-in's onGetControl gives when the list is built, else the designed one. */
    @Override
    protected Control createControl(String key) {
        if (!"billlistap".equals(key)) {
            return super.createControl(key);
        }
        OnGetControlArgs args = new OnGetControlArgs(this, key);
        fireList(p -> p.onGetControl(args));
        return args.getControl() != null ? args.getControl() : super.createControl(key);
    }

    /** Opens the list; a lookup selects its preselected row, and its OK button returns the selection and closes. */
    @Override
    public void open() {
        super.open();
        ListShowParameter p = getListShowParameter();
        if (p.getSelectedRow() != null) {
            for (int i = 0; i < rows.size(); i++) {
                if (p.getSelectedRow().equals(rows.get(i).getPkValue())) {
                    selectRows(i);
                }
            }
        }
        if (p.isLookUp()) {
            this.<Control>getControl("btnok").addClickListener(new ClickListener() {
                @Override
                public void click(EventObject evt) {
                    returnDataToParent(getSelectedRows());
                    close();
                }
            });
        }
    }

    @Override
    protected List<String> pluginClasses() {
        return FormMeta.list(list, "plugins");
    }

    @Override
    protected JSONObject controlMetas() {
        JSONObject all = new JSONObject();
        all.put("billlistap", new JSONObject().fluentPut("type", "billlist"));
        if (getListShowParameter().isLookUp()) {
            all.put("btnok", new JSONObject().fluentPut("type", "button"));
        }
        all.putAll(FormMeta.obj(list, "controls"));
        return all;
    }

    @Override
    protected JSONObject operationMetas() {
        JSONObject all = new JSONObject();
        all.putAll(meta.getOperations());
        all.putAll(FormMeta.obj(list, "operations"));
        return all;
    }

    @Override
    public String getBillFormId() {
        return meta.getId();
    }

    @Override
    public String getEntityId() {
        return meta.getId();
    }

    public ListShowParameter getListShowParameter() {
        return (ListShowParameter) parameter;
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    /** The list's data, then its filter panel: filterContainerInit, and the default values as filters. */
    @Override
    protected void createData() {
        model.createNewData();
        List<FilterColumn> filterColumns = new ArrayList<>();
        for (Object f : list.getJSONArray("filters") == null ? new ArrayList<>() : list.getJSONArray("filters")) {
            filterColumns.add(new FilterColumn(((JSONObject) f).getString("key"), ((JSONObject) f).get("default")));
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, filterColumns);
        fireList(p -> p.filterContainerInit(args));
        for (FilterColumn c : filterColumns) {
            if (c.getDefaultValue() != null) {
                getListShowParameter().getListFilterParameter().getQFilters().add(new QFilter(c.getFieldName(), "=", c.getDefaultValue()));
            }
        }
    }

    @Override
    public void bindData() {
        super.bindData();
        loadList();
    }

    /** Builds the columns, asks the plug-ins for filters and a provider, then fills and packages the page. */
    public void loadList() {
        getControl("billlistap");
        columns = new ArrayList<>();
        for (Object c : list.getJSONArray("columns") == null ? new ArrayList<>() : list.getJSONArray("columns")) {
            ListColumn col = new ListColumn();
            String key = c instanceof JSONObject ? ((JSONObject) c).getString("key") : c.toString();
            col.setListFieldKey(key);
            IDataEntityProperty p = model.getDataEntityType().getProperty(key.contains(".") ? key.substring(0, key.indexOf('.')) : key);
            col.setCaption(c instanceof JSONObject && ((JSONObject) c).getString("name") != null ? new LocaleString(((JSONObject) c).getString("name"))
                : (p == null ? null : p.getDisplayName()));
            columns.add(col);
        }
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(this, columns);
        fireList(p -> p.beforeCreateListColumns(columnArgs));
        columns = columnArgs.getListColumns();
        SetFilterEvent filterEvent = filterEvent();
        List<QFilter> filters = filterEvent.getQFilters();
        SumDataLoadOnFirstSetEvent sumEvent = new SumDataLoadOnFirstSetEvent(this);
        fireList(p -> p.sumDataLoadOnFirstSet(sumEvent));
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        fireList(p -> p.beforeCreateListDataProvider(providerArgs));
        provider = providerArgs.getListDataProvider() == null ? new ListDataProvider() : providerArgs.getListDataProvider();
        queryBuilder.setFilters(filters);
        queryBuilder.setOrderBy(filterEvent.getOrderBy() == null ? list.getString("orderby") : filterEvent.getOrderBy());
        provider.init(model.getDataEntityType(), queryBuilder);
        rows = provider.getData(0, list.getIntValue("pagesize") > 0 ? list.getIntValue("pagesize") : 10000);
        summaryResults = sumEvent.isSumDataLoadOnFirst() ? provider.getSummaryResults() : null;
        BeforePackageDataEvent before = new BeforePackageDataEvent(this, rows);
        fireList(p -> p.beforePackageData(before));
        cells.clear();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            Map<String, Object> line = new LinkedHashMap<>();
            for (IListColumn col : columns) {
                String key = col.getListFieldKey();
                Object raw = "fseq".equals(key) ? Integer.valueOf(i + 1) : row.containsProperty(key) || key.contains(".") || key.endsWith("_id") ? row.get(key) : null;
                PackageDataEvent evt = new PackageDataEvent(new ColumnDesc(key, key), row, i, raw);
                fireList(p -> p.packageData(evt));
                line.put(key, evt.isFormatted() ? evt.getFormatValue() : display(raw));
            }
            cells.add(line);
        }
    }

    /** The filters of the list's query: its show parameter's and the user's, as the plug-ins' setFilter leaves them. */
    public SetFilterEvent filterEvent() {
        List<QFilter> filters = new ArrayList<>(getListShowParameter().getListFilterParameter().getQFilters());
        filters.addAll(searchFilters);
        SetFilterEvent filterEvent = new SetFilterEvent(this, filters);
        filterEvent.setOrderBy(getListShowParameter().getListFilterParameter().getOrderBy());
        fireList(p -> p.setFilter(filterEvent));
        return filterEvent;
    }

    /** The number of rows of the list's query, all pages. */
    public int queryCount() {
        return DataStore.query(model.getDataEntityType().getName(), queryBuilder.getFilters(), null).size();
    }

    /** Part of the host stand-in: the totals the list shows, loaded when the user asks for them (or at once). */
    public List<SummaryResult> getSummaryResults() {
        if (summaryResults == null) {
            summaryResults = provider.getSummaryResults();
        }
        return summaryResults;
    }

    private static Object display(Object raw) {
        if (raw instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) raw;
            return obj.containsProperty("name") ? obj.getString("name") : obj.getPkValue();
        }
        return raw;
    }

    /** The shown page: one map of column key to shown value per row. */
    public List<Map<String, Object>> getCells() {
        return cells;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public List<IListColumn> getColumns() {
        return columns;
    }

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    /** Part of the host stand-in: the user filters the list (filter container or search); it reloads. */
    public void search(QFilter... filters) {
        searchFilters.clear();
        searchFilters.addAll(Arrays.asList(filters));
        loadList();
    }

    /** The user's current filters on the list, null when there are none. */
    public List<QFilter> getSearchFilters() {
        return searchFilters.isEmpty() ? null : new ArrayList<>(searchFilters);
    }

    @Override
    public void refresh() {
        loadList();
    }

    // ---- selection ----

    private ListSelectedRow selectedRow(DynamicObject row, int index) {
        ListSelectedRow s = new ListSelectedRow(row.getPkValue());
        s.setRowKey(index);
        for (String key : new String[] {"number", "billno"}) {
            if (row.containsProperty(key)) {
                s.setBillNo(row.getString(key));
                break;
            }
        }
        for (String key : new String[] {"billstatus", "status"}) {
            if (row.containsProperty(key)) {
                s.setBillStatus(row.getString(key));
                break;
            }
        }
        return s;
    }

    /** Part of the host stand-in: the user ticks these rows of the shown page. */
    public void selectRows(int... indexes) {
        selectedRows = new ListSelectedRowCollection();
        for (int i : indexes) {
            selectedRows.add(selectedRow(rows.get(i), i));
        }
    }

    /** Part of the host stand-in: the user's select-all, every row of the list's query, fetched with its flag set. */
    public void selectAll() {
        queryBuilder.setSelectedAllRows(true);
        try {
            DynamicObjectCollection all = provider.getData(0, Integer.MAX_VALUE);
            selectedRows = new ListSelectedRowCollection();
            for (int i = 0; i < all.size(); i++) {
                selectedRows.add(selectedRow(all.get(i), i));
            }
        } finally {
            queryBuilder.setSelectedAllRows(false);
        }
    }

    /** The selection as the client sends it: a new collection each time. */
    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection(selectedRows);
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getPkValue().equals(focusRowPkId)) {
                return selectedRow(rows.get(i), i);
            }
        }
        return null;
    }

    @Override
    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    @Override
    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
    }

    @Override
    protected ListSelectedRowCollection selectedRowsForOperation() {
        return new ListSelectedRowCollection(selectedRows);
    }

    /** A click on a hyperlink cell: billListHyperLinkClick, then, unless cancelled, the row's bill opens. */
    public void clickHyperLink(int rowIndex, String fieldName) {
        focusRowPkId = rows.get(rowIndex).getPkValue();
        HyperLinkClickArgs args = new HyperLinkClickArgs(getControl("billlistap"), fieldName, rowIndex);
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            openRow(rowIndex);
        }
    }

    /** A click on a row: it becomes the focus row and listRowClick fires. */
    public void clickRow(int rowIndex) {
        focusRowPkId = rows.get(rowIndex).getPkValue();
        ListSelectedRow clicked = selectedRow(rows.get(rowIndex), rowIndex);
        ListSelectedRowCollection selection = selectedRows.isEmpty() ? new ListSelectedRowCollection(java.util.Collections.singletonList(clicked)) : selectedRows;
        ListRowClickEvent evt = new ListRowClickEvent(getControl("billlistap"), clicked, selection);
        fireList(p -> p.listRowClick(evt));
    }

    /**
     * Part of the host stand-in: the user opens the F7 of a field in the filter panel, or the value list of
     * a column filter; the lookup list of the field's referenced entity opens with the plug-ins' filters.
     */
    public ListShowParameter filterF7(String fieldName, boolean columnFilter) {
        IDataEntityProperty field = model.getDataEntityType().getProperty(fieldName.split("\\.")[0]);
        String ref = field instanceof MulBasedataProp ? ((MulBasedataProp) field).getBaseEntityId() : ((BasedataProp) field).getBaseEntityId();
        List<QFilter> filters = new ArrayList<>();
        if (columnFilter) {
            SetFilterEvent evt = new SetFilterEvent(this, filters);
            evt.setFieldName(fieldName);
            fireList(p -> p.filterColumnSetFilter(evt));
        } else {
            BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(this, fieldName, ref, filters);
            fireList(p -> p.filterContainerBeforeF7Select(evt));
        }
        ListShowParameter lookup = new ListShowParameter();
        lookup.setBillFormId(ref);
        lookup.setLookUp(true);
        lookup.getListFilterParameter().setQFilters(filters);
        showForm(lookup);
        return lookup;
    }

    /** The host's default open of a row (a double click): the row's card, in view status. */
    public void openRow(int rowIndex) {
        BillShowParameter p = "base".equals(meta.getType()) ? new BaseShowParameter() : new BillShowParameter();
        p.setFormId(meta.getId());
        p.setPkId(rows.get(rowIndex).getPkValue());
        p.setStatus(OperationStatus.VIEW);
        showForm(p);
    }
}
