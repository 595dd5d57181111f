/*
 * Part of the host stand-in: a page. It builds its model from the form's metadata, creates the form's
 * plug-ins in order and fires the page events in the host's order; it keeps what the screen shows
 * (notifications, confirms, control states, opened forms, downloads, returned data) so that a run can read it.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.FormMeta;
import kd.bos.mvc.SessionManager;

public class FormView implements IFormView, AbstractFormDataModel.ChangeListener {

    /** A question waiting for the user's answer. */
    public static class Confirm {
        public final String message;
        public final MessageBoxOptions options;
        public final ConfirmCallBackListener listener;
        public final String customValue;
        public final Map<Integer, String> buttons;

        Confirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener, String customValue, Map<Integer, String> buttons) {
            this.message = message;
            this.options = options;
            this.listener = listener;
            this.customValue = customValue;
            this.buttons = buttons;
        }
    }

    protected final FormMeta meta;

    protected final FormShowParameter parameter;

    protected AbstractFormDataModel model;

    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();

    private final PageCache pageCache = new PageCache();

    private final Map<String, Control> controls = new HashMap<>();

    private final Map<String, Map<String, Object>> controlStates = new LinkedHashMap<>();

    private final Map<String, List<ItemClickListener>> itemListeners = new HashMap<>();

    private final List<String[]> notifications = Collections.synchronizedList(new ArrayList<>());

    private final List<String> downloads = Collections.synchronizedList(new ArrayList<>());

    private final List<FormShowParameter> shownForms = new ArrayList<>();

    private final List<Confirm> confirms = new ArrayList<>();

    private Object returnData;

    private boolean closing;

    private boolean closed;

    private Container rootControl;

    private final java.util.Set<String> customControls = new java.util.HashSet<>();

    public FormView(FormMeta meta, FormShowParameter parameter) {
        this.meta = meta;
        this.parameter = parameter;
    }

    // ---- lifecycle ----

    /** Creates the plug-ins and fires the opening events in the host's order. */
    public void open() {
        SessionManager.register(this);
        for (String className : pluginClasses()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + className, e);
            }
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(meta.getId());
        model = new AbstractFormDataModel(type, this);
        fire(p -> p.setView(this));
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(type);
        fire(p -> p.getEntityType(typeArgs));
        if (typeArgs.getNewEntityType() != null) {
            model.setDataEntityType(typeArgs.getNewEntityType());
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        fire(p -> p.loadCustomControlMetas(metas));
        for (Map<String, Object> item : metas.getItems()) {
            if (customControls.contains(item.get("id"))) {
                getControlState((String) item.get("id")).putAll(item);
            }
        }
        createData();
        bindData();
    }

    protected List<String> pluginClasses() {
        return meta.getPlugins();
    }

    /** A new data entity, or in a bill the stored one. */
    protected void createData() {
        model.createNewData();
        fire(p -> p.afterCreateNewData(new EventObject(this)));
        model.setDataChanged(false);
    }

    public void bindData() {
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        fire(p -> p.propertyChanged(args));
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs args) {
        fire(p -> p.beforePropertyChanged(args));
    }

    // ---- identity ----

    public FormMeta getMeta() {
        return meta;
    }

    public String getFormId() {
        return meta.getId();
    }

    @Override
    public String getEntityId() {
        return meta.getId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public IFormView getParentView() {
        return SessionManager.find(parameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.find(pageId);
    }

    @Override
    public IFormView getMainView() {
        IFormView v = this;
        while (v.getParentView() != null) {
            v = v.getParentView();
        }
        return v;
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    public OperationStatus getStatus() {
        return parameter.getStatus();
    }

    // ---- controls ----

    protected JSONObject controlMetas() {
        return meta.getControls();
    }

    public JSONObject getControlMeta(String key) {
        return FormMeta.obj(controlMetas(), key);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            if (control == null) {
                OnGetControlArgs args = new OnGetControlArgs(this, key);
                fire(p -> p.onGetControl(args));
                control = args.getControl();
            }
            if (control != null) {
                control.setKey(key);
                control.setView(this);
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    /** The control the metadata names: a listed control by its type, or the edit of a field. */
    protected Control createControl(String key) {
        JSONObject c = controlMetas().getJSONObject(key);
        if (c != null && (c.getString("type") != null || model == null || model.getProperty(key) == null)) {
            return ControlTypes.create(c.getString("type"));
        }
        IDataEntityProperty p = model == null ? null : model.getProperty(key);
        return p == null ? null : ControlTypes.createEdit(p);
    }

    /** The form's designed controls in one container, built once; a control naming a "parent" panel sits in it. */
    @Override
    public Control getRootControl() {
        if (rootControl == null) {
            Container root = new Container();
            root.setKey(meta.getId());
            root.setView(this);
            Map<String, Control> designed = new LinkedHashMap<>();
            for (String key : controlMetas().keySet()) {
                Control control = ControlTypes.create(controlMetas().getJSONObject(key).getString("type"));
                control.setKey(key);
                control.setView(this);
                designed.put(key, control);
            }
            for (Control control : designed.values()) {
                Control parent = designed.get(getControlMeta(control.getKey()).getString("parent"));
                (parent instanceof Container ? (Container) parent : root).getItems().add(control);
            }
            rootControl = root;
        }
        return rootControl;
    }

    /** Keys of controls whose metadata the plug-ins give in loadCustomControlMetas. */
    @Override
    public void addCustomControls(String[] keys) {
        customControls.addAll(java.util.Arrays.asList(keys));
    }

    /** Makes built controls and the controls they hold known to the page by their keys. */
    @Override
    public void createControlIndex(List<Control> built) {
        for (Control control : built) {
            if (control.getView() == null) {
                control.setView(this);
            }
            controls.put(control.getKey(), control);
            if (control instanceof Container) {
                createControlIndex(((Container) control).getItems());
            }
        }
    }

    public void addItemClickListener(String toolbarKey, ItemClickListener listener) {
        itemListeners.computeIfAbsent(toolbarKey, k -> new ArrayList<>()).add(listener);
    }

    /**
     * A user's click on a toolbar item: beforeItemClick (may cancel) and itemClick on the page's plug-ins
     * and other registered listeners, then the item's operation.
     */
    public void clickItem(String itemKey) {
        String op = getControlMeta(itemKey).getString("op");
        List<ItemClickListener> listeners = new ArrayList<>(plugins);
        for (List<ItemClickListener> registered : itemListeners.values()) {
            for (ItemClickListener l : registered) {
                if (!listeners.contains(l)) {
                    listeners.add(l);
                }
            }
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, op);
        for (ItemClickListener l : listeners) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ItemClickListener l : listeners) {
            l.itemClick(new ItemClickEvent(this, itemKey, op));
        }
        if (op != null) {
            invokeOperation(op);
        }
    }

    public Map<String, Object> getControlState(String key) {
        return controlStates.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            getControlState(key).put("visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            getControlState(key).put("enable", enable);
        }
    }

    /** The enable state of the cells of an entry row. */
    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            getControlState(key + "#" + rowIndex).put("enable", enable);
        }
    }

    public boolean isVisible(String key) {
        Object v = getControlState(key).get("visible");
        return v == null ? !Boolean.FALSE.equals(getControlMeta(key).getBoolean("visible")) : (Boolean) v;
    }

    public boolean isEnabled(String key) {
        Object v = getControlState(key).get("enable");
        return v == null ? !Boolean.FALSE.equals(getControlMeta(key).getBoolean("enable")) : (Boolean) v;
    }

    /**
     * The three updateView overloads do nothing in this stub, while in the platform they send the
     * model's current values of the page, a field, or an entry row's cell to the client.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int rowIndex) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        getControlState(key).putAll(metadata);
    }

    /**
     * In this stub sendFormAction does nothing, while in the platform it sends the given view's
     * pending client actions back with the current response.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * In this stub cacheFormShowParameter does nothing, while in the platform it stores the
     * changed show parameter in the page cache so that later requests see it.
     */
    @Override
    public void cacheFormShowParameter() {
    }

    /**
     * The client proxy: an entry's selected rows are those of its grid, else its current row; the grid
     * method "setCellLock" (field, rows, lock) locks or unlocks the field's cells of the rows.
     */
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            return type.cast(new IClientViewProxy() {
                @Override
                public EntryState getEntryState(String entry) {
                    return () -> {
                        Object selected = getControlState(entry).get("selectrows");
                        int row = model.getEntryCurrentRowIndex(entry);
                        return selected != null ? ((int[]) selected).clone() : (row < 0 ? new int[0] : new int[] {row});
                    };
                }

                @Override
                public void invokeControlMethod(String key, String methodName, Object... args) {
                    // Only "setCellLock" has an effect in this stub, and any other method name is
                    // ignored, while in the platform any control method call is passed to the
                    // client control.
                    if ("setCellLock".equals(methodName)) {
                        for (int row : (int[]) args[1]) {
                            setEnable(!(Boolean) args[2], row, (String) args[0]);
                        }
                    }
                }
            });
        }
        return null;
    }

    // ---- what the screen shows ----

    private void notify(String kind, String message) {
        notifications.add(new String[] {kind, message});
    }

    @Override
    public void showTipNotification(String message) {
        notify("tip", message);
    }

    /**
     * The delay is ignored in this stub, while in the platform it sets how long the tip stays on
     * screen.
     */
    @Override
    public void showTipNotification(String message, Integer delay) {
        notify("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notify("success", message);
    }

    @Override
    public void showSuccessNotification(String message, Integer delay) {
        notify("success", message);
    }

    @Override
    public void showErrorNotification(String message) {
        notify("error", message);
    }

    @Override
    public void showMessage(String message) {
        notify("message", message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        if (result == null) {
            return;
        }
        if (result.getMessage() != null) {
            notify(result.isSuccess() ? "success" : "error", result.getMessage());
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            notify("error", info.getMessage());
        }
    }

    /** Every notification and message shown on this page, as "kind: text". */
    public List<String[]> getNotifications() {
        synchronized (notifications) {
            return new ArrayList<>(notifications);
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, options, listener, null, null));
    }

    /**
     * The confirm type is dropped in this stub, while in the platform it chooses the look of the
     * message box.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, type, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        showConfirm(message, detail, options, type, listener, btnNameMaps, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue) {
        String text = detail == null || detail.isEmpty() ? message : (message == null || message.isEmpty() ? detail : message + "\n" + detail);
        confirms.add(new Confirm(text, options, listener, customValue, btnNameMaps));
    }

    public Confirm getPendingConfirm() {
        return confirms.isEmpty() ? null : confirms.get(confirms.size() - 1);
    }

    /** The user's answer to the latest question; OK counts as Yes. */
    public void answerConfirm(MessageBoxResult result) {
        Confirm c = confirms.remove(confirms.size() - 1);
        MessageBoxResult r = result == MessageBoxResult.OK ? MessageBoxResult.Yes : result;
        String id = c.listener == null ? null : c.listener.getCallBackId();
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, id, r, c.customValue);
        if (c.listener != null && c.listener.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) c.listener.getPlugin()).confirmCallBack(evt);
        } else {
            fire(p -> p.confirmCallBack(evt));
        }
    }

    /**
     * In this stub the url is only recorded for getDownloads, while in the platform the client
     * downloads the file at that url.
     */
    @Override
    public void download(String url) {
        downloads.add(url);
    }

    public List<String> getDownloads() {
        synchronized (downloads) {
            return new ArrayList<>(downloads);
        }
    }

    // ---- other pages ----

    @Override
    public void showForm(FormShowParameter p) {
        IFormView open = SessionManager.find(p.getPageId());
        if (open != null) {
            shownForms.add(p);
            return;
        }
        if (p.getParentPageId() == null) {
            // a page shown in the current form takes this page's place, and so its opener
            boolean inPlace = p.getOpenStyle().getShowType() == ShowType.InCurrentForm;
            p.setParentPageId(inPlace ? parameter.getParentPageId() : getPageId());
            p.setParentFormId(inPlace ? parameter.getParentFormId() : getFormId());
        }
        shownForms.add(p);
        SessionManager.createView(p).open();
        if (p.getOpenStyle().getShowType() == ShowType.InCurrentForm) {
            // the new page takes this page's place: this page is released and gone, with no close callback
            fire(plugin -> plugin.pageRelease(new EventObject(this)));
            closed = true;
            SessionManager.unregister(this);
        }
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isClosing() {
        return closing;
    }

    /** Closes after the current user action: the host's close is sent back to the client first. */
    @Override
    public void close() {
        if (closing || closed) {
            return;
        }
        closing = true;
        SessionManager.later(this::doClose);
    }

    /** The close itself: beforeClosed (may cancel), pageRelease, then the parent's closedCallBack. */
    public void doClose() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            closing = false;
            return;
        }
        fire(p -> p.pageRelease(new EventObject(this)));
        closed = true;
        FormView parent = (FormView) getParentView();
        SessionManager.unregister(this);
        for (FormView child : SessionManager.childrenOf(getPageId())) {
            child.doClose();
        }
        CloseCallBack cb = parameter.getCloseCallBack();
        if (parent != null && cb != null) {
            ClosedCallBackEvent evt = new ClosedCallBackEvent(parent, cb.getActionId(), returnData);
            for (AbstractFormPlugin p : new ArrayList<>(parent.plugins)) {
                if (p == cb.getController() || (cb.getController() == null && p.getPluginName().equals(cb.getClassName()))) {
                    p.closedCallBack(evt);
                }
            }
        }
    }

    // ---- operations ----

    protected JSONObject operationMetas() {
        return meta.getOperations();
    }

    public JSONObject getOperationMeta(String key) {
        return operationMetas().getJSONObject(key);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** beforeDoOperation (a cancel stops it), the operation by its type, then afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        JSONObject opMeta = getOperationMeta(operateKey);
        if (opMeta == null) {
            throw new IllegalArgumentException("no operation " + operateKey + " on " + getFormId());
        }
        String type = opMeta.getString("type") == null ? operateKey : opMeta.getString("type");
        FormOperate operate = new FormOperate(this, operateKey, type, option);
        ListSelectedRowCollection rows = selectedRowsForOperation();
        if (opMeta.getBooleanValue("needselect") && (rows == null || rows.isEmpty())) {
            showTipNotification("请选择要执行的数据。");
            OperationResult none = new OperationResult();
            none.setSuccess(false);
            return none;
        }
        operate.setListSelectedData(rows);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, rows);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel() || closing) {
            if (before.isCancel() && before.getCancelMessage() != null) {
                showErrorNotification(before.getCancelMessage());
            }
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        if (before.getListSelectedData() != rows) {
            operate.setListSelectedData(before.getListSelectedData());
        }
        OperationResult result = OperationRunner.run(this, operate, opMeta);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        if (!result.isSuccess() && result.isShowMessage()) {
            showOperationResult(result);
        }
        if (Boolean.FALSE.equals(operate.getCancelRefresh())) {
            refresh();
        }
        return result;
    }

    /** The list rows an operation works on; a bill works on its own data. */
    protected ListSelectedRowCollection selectedRowsForOperation() {
        return null;
    }

    /** Reloads the page's data and binds it again, with the pages shown in its containers. */
    public void refresh() {
        bindData();
        for (FormView child : SessionManager.childrenOf(getPageId())) {
            if (child.getFormShowParameter().getOpenStyle().getShowType() == ShowType.InContainer) {
                child.refresh();
            }
        }
    }
}
