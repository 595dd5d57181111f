/*
 * Part of the host stand-in: the one entry that drives it as a user would. It opens a root form by id
 * (a dynamic form, a card or a list) and offers what a user does on the screen (set a value, click a
 * button or toolbar item, select list rows, click a hyperlink or row, answer a question, close) and what
 * the screen shows (values, control texts and visibility, notifications, questions, opened forms,
 * downloads, returned data). main runs a script of such steps, e.g.
 * "open hcsi_moveto set rownumber 0 click btnok", printing what the screen shows after each step.
 */
package kd.bos.mvc;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.list.IListColumn;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.FormMeta;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;

public class Screen {

    /** The control of a page that shows the page's background task (its text, progress and state). */
    public static final String TASK_INDICATOR = "bgtaskindicator";

    private final FormView view;

    private Screen(FormView view) {
        this.view = view;
    }

    public static Screen of(IFormView view) {
        return view == null ? null : new Screen((FormView) view);
    }

    private static Screen show(FormShowParameter p, Map<String, Object> params) {
        if (params != null) {
            p.getCustomParams().putAll(params);
        }
        FormView v = SessionManager.createView(p);
        SessionManager.act(v, v::open);
        return new Screen(v);
    }

    /** Opens a form by id as a root page: a new card for a bill or base data. */
    public static Screen open(String formId, Map<String, Object> params) {
        String type = FormMeta.get(formId).getType();
        FormShowParameter p = "bill".equals(type) || "base".equals(type) ? new BillShowParameter() : new FormShowParameter();
        p.setFormId(formId);
        return show(p, params);
    }

    public static Screen open(String formId) {
        return open(formId, null);
    }

    /** Opens the card of a stored bill or base-data object. */
    public static Screen openBill(String formId, Object pk, Map<String, Object> params) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        return show(p, params);
    }

    /** Opens the list of an entity. */
    public static Screen openList(String entityId, Map<String, Object> params) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entityId);
        return show(p, params);
    }

    /** Opens the list of an entity as a lookup picked from the given form. */
    public static Screen lookup(String entityId, String parentFormId, Map<String, Object> params) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entityId);
        p.setLookUp(true);
        p.setParentFormId(parentFormId);
        return show(p, params);
    }

    /**
     * Imports a workbook into an entity from its import page (options "keyfields", "importtype"); gives the
     * page, which shows the settings and the result (state "importresult": total, failed, saved rows).
     */
    public static Screen importFile(String entityId, java.io.File workbook, Map<String, Object> options) {
        Screen page = open("bos_importstart", options);
        return page.act(() -> kd.hr.hbp.formplugin.web.newhismodel.impt.HisBatchImportPlugin.importFile(page.view, entityId, workbook));
    }

    // ---- what a user does ----

    private Screen act(Runnable action) {
        SessionManager.act(view, action);
        return this;
    }

    public Screen set(String key, Object value) {
        return act(() -> view.getModel().setValue(key, value));
    }

    /** Edits a cell of an entry: the row becomes the selected row, then the value is set; a locked cell refuses. */
    public Screen set(String key, int row, Object value) {
        if (!view.isEnabled(key + "#" + row)) {
            throw new IllegalStateException("the cell " + key + " of row " + row + " is locked");
        }
        return act(() -> {
            String entry = ((AbstractFormDataModel) view.getModel()).entryOf(key);
            if (entry != null) {
                view.getModel().setEntryCurrentRowIndex(entry, row);
            }
            view.getModel().setValue(key, value, row);
        });
    }

    /** Opens a form from this page as a button of the page does; gives the opened page, null when it closed at once. */
    public Screen showForm(String formId, Map<String, Object> params) {
        String type = FormMeta.get(formId).getType();
        FormShowParameter p = "bill".equals(type) || "base".equals(type) ? new BillShowParameter() : new FormShowParameter();
        p.setFormId(formId);
        p.getOpenStyle().setShowType(ShowType.Modal);
        if (params != null) {
            p.getCustomParams().putAll(params);
        }
        act(() -> view.showForm(p));
        return of(SessionManager.find(p.getPageId()));
    }

    /** One poll of the client on a running progress bar. */
    public Screen tick(String barKey) {
        return act(() -> view.<ProgressBar>getControl(barKey).tick());
    }

    /** Polls a progress bar every 100 ms, as the client does, until it stops, the page closes or time is up. */
    public Screen tickUntilDone(String barKey, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!view.isClosed() && view.<ProgressBar>getControl(barKey).isRunning() && System.currentTimeMillis() < end) {
            tick(barKey);
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return this;
    }

    /** A click on the indicator of the background task this page shows. */
    public Screen clickTask() {
        return act(() -> ((Runnable) view.getControlState(TASK_INDICATOR).get("click")).run());
    }

    /** Opens this page's background task from the task list, on this page. */
    @SuppressWarnings("unchecked")
    public Screen openTask() {
        return act(() -> ((Consumer<IFormView>) view.getControlState(TASK_INDICATOR).get("open")).accept(view));
    }

    public Screen click(String key) {
        return act(() -> view.<Control>getControl(key).fireClick());
    }

    public Screen clickItem(String itemKey) {
        return act(() -> view.clickItem(itemKey));
    }

    /** Runs an operation as a control bound to it would. */
    public Screen operate(String operateKey) {
        return act(() -> view.invokeOperation(operateKey));
    }

    public Screen answer(MessageBoxResult result) {
        return act(() -> view.answerConfirm(result));
    }

    public Screen close() {
        return act(view::close);
    }

    public Screen selectRows(int... rowIndexes) {
        return act(() -> list().selectRows(rowIndexes));
    }

    public Screen selectAll() {
        return act(() -> list().selectAll());
    }

    public Screen clickHyperLink(int rowIndex, String fieldName) {
        return act(() -> list().clickHyperLink(rowIndex, fieldName));
    }

    public Screen clickRow(int rowIndex) {
        return act(() -> list().clickRow(rowIndex));
    }

    public Screen openRow(int rowIndex) {
        return act(() -> list().openRow(rowIndex));
    }

    /** Filters the list as a user does in its filter container or search box. */
    public Screen search(QFilter... filters) {
        return act(() -> list().search(filters));
    }

    private Screen opened(Supplier<ListShowParameter> opening) {
        ListShowParameter[] shown = new ListShowParameter[1];
        act(() -> shown[0] = opening.get());
        return shown[0] == null ? null : of(SessionManager.find(shown[0].getPageId()));
    }

    /** Clicks the F7 button of a base-data field: its lookup list, or null when a plug-in cancelled it. */
    public Screen f7(String key) {
        return opened(() -> view.<BasedataEdit>getControl(key).openF7());
    }

    /** Picks the objects with these ids in the field's F7 and clicks OK; the lookup must offer them. */
    public Screen pick(String key, Object... pks) {
        Screen lookup = f7(key);
        List<Object> offered = lookup == null ? new ArrayList<>() : lookup.pks();
        int[] rows = new int[pks.length];
        for (int i = 0; i < pks.length; i++) {
            rows[i] = offered.indexOf(pks[i]);
            if (rows[i] < 0) {
                throw new IllegalStateException("the F7 of " + key + " does not offer " + pks[i]);
            }
        }
        lookup.selectRows(rows).click("btnok");
        return this;
    }

    /** Opens the F7 of a field in the list's filter panel. */
    public Screen filterF7(String fieldName) {
        return opened(() -> list().filterF7(fieldName, false));
    }

    /** Opens the value list of a column filter of the list. */
    public Screen columnFilter(String fieldName) {
        return opened(() -> list().filterF7(fieldName, true));
    }

    /** Types the text in a search box and presses Enter. */
    public Screen enter(String searchKey, String text) {
        return act(() -> view.<Search>getControl(searchKey).fireEnter(text));
    }

    /** Selects rows of an entry grid. */
    public Screen selectEntryRows(String gridKey, int... rows) {
        return act(() -> view.<EntryGrid>getControl(gridKey).selectRows(rows, rows.length == 0 ? -1 : rows[0]));
    }

    /** Turns a split entry grid to the page. */
    public Screen page(String gridKey, int pageIndex) {
        return act(() -> view.<EntryGrid>getControl(gridKey).turnPage(pageIndex));
    }

    /** Clicks the value of a base-data field (of an entry row, else of the header) to view its detail. */
    public Screen viewDetail(String key, int row) {
        Object value = row < 0 ? view.getModel().getValue(key) : view.getModel().getValue(key, row);
        return act(() -> view.<BasedataEdit>getControl(key).viewDetail(((DynamicObject) value).getPkValue()));
    }

    /** Ticks the shown nodes of a tree. */
    public Screen checkNodes(String treeKey, String... ids) {
        return act(() -> {
            TreeView tree = view.getControl(treeKey);
            List<TreeNode> nodes = new ArrayList<>();
            for (String id : ids) {
                nodes.add(tree.findNode(id));
            }
            tree.checkNodes(nodes);
        });
    }

    // ---- where the user is ----

    public FormView view() {
        return view;
    }

    private AbstractListView list() {
        return (AbstractListView) view;
    }

    /** The page this page opened last, or null when it is closed already. */
    public Screen child() {
        List<FormShowParameter> shown = view.getShownForms();
        return shown.isEmpty() ? null : of(SessionManager.find(shown.get(shown.size() - 1).getPageId()));
    }

    /** The page this page opened last with the given form id. */
    public Screen child(String formId) {
        List<FormShowParameter> shown = view.getShownForms();
        for (int i = shown.size() - 1; i >= 0; i--) {
            FormShowParameter p = shown.get(i);
            String id = p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
            if (formId.equals(id)) {
                return of(SessionManager.find(p.getPageId()));
            }
        }
        return null;
    }

    public Screen parent() {
        return of(view.getParentView());
    }

    // ---- what the screen shows ----

    public Object value(String key) {
        return view.getModel().getValue(key);
    }

    public Object value(String key, int row) {
        return view.getModel().getValue(key, row);
    }

    public String text(String key) {
        Object t = view.getControlState(key).get("text");
        return t == null ? null : t.toString();
    }

    public boolean visible(String key) {
        return view.isVisible(key);
    }

    public boolean enabled(String key) {
        return view.isEnabled(key);
    }

    /** Whether the cell of an entry row is enabled. */
    public boolean enabled(String key, int row) {
        return view.isEnabled(key + "#" + row);
    }

    /** A property of a control as the page shows it, e.g. ("bgtaskindicator", "text"). */
    public Object state(String key, String name) {
        return view.getControlState(key).get(name);
    }

    /** The notifications and messages shown on this page, oldest first. */
    public List<String> messages() {
        List<String> out = new ArrayList<>();
        for (String[] n : view.getNotifications()) {
            out.add(n[1]);
        }
        return out;
    }

    public String lastMessage() {
        List<String> all = messages();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** The question waiting for an answer, or null. */
    public String question() {
        return view.getPendingConfirm() == null ? null : view.getPendingConfirm().message;
    }

    public List<String> downloads() {
        return view.getDownloads();
    }

    public Object returned() {
        return view.getReturnData();
    }

    public boolean closed() {
        return view.isClosed();
    }

    public List<Map<String, Object>> rows() {
        return list().getCells();
    }

    public List<IListColumn> columns() {
        return list().getColumns();
    }

    /** The totals the list shows (the user asks for them), by field. */
    public Map<String, Object> totals() {
        Map<String, Object> out = new TreeMap<>();
        act(() -> list().getSummaryResults().forEach(r -> out.put(r.getFieldKey(), r.getShownValue())));
        return out;
    }

    /** The primary keys of the list's shown rows. */
    public List<Object> pks() {
        List<Object> out = new ArrayList<>();
        for (DynamicObject row : list().getRows()) {
            out.add(row.getPkValue());
        }
        return out;
    }

    // ---- the start ----

    public static void main(String[] args) throws UnsupportedEncodingException {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        List<String> words = new ArrayList<>();
        for (String a : args) {
            for (String w : a.trim().split("\\s+")) {
                if (!w.isEmpty()) {
                    words.add(w);
                }
            }
        }
        Screen screen = null;
        int seen = 0;
        for (int i = 0; i < words.size();) {
            String cmd = words.get(i++);
            String step;
            switch (cmd) {
                case "open":
                    step = cmd + " " + words.get(i);
                    screen = open(words.get(i++));
                    seen = 0;
                    break;
                case "list":
                    step = cmd + " " + words.get(i);
                    screen = openList(words.get(i++), null);
                    seen = 0;
                    break;
                case "set":
                    step = cmd + " " + words.get(i) + " " + words.get(i + 1);
                    screen.set(words.get(i), words.get(i + 1));
                    i += 2;
                    break;
                case "click":
                    step = cmd + " " + words.get(i);
                    screen.click(words.get(i++));
                    break;
                case "item":
                    step = cmd + " " + words.get(i);
                    screen.clickItem(words.get(i++));
                    break;
                case "confirm":
                    step = cmd + " " + words.get(i);
                    screen.answer("yes".equalsIgnoreCase(words.get(i++)) ? MessageBoxResult.Yes : MessageBoxResult.No);
                    break;
                case "close":
                    step = cmd;
                    screen.close();
                    break;
                case "tick":
                    step = cmd + " " + words.get(i);
                    screen.tickUntilDone(words.get(i++), 5000L);
                    break;
                case "import":
                    step = cmd + " " + words.get(i) + " " + words.get(i + 1);
                    screen = importFile(words.get(i), new java.io.File(words.get(i + 1)), null);
                    i += 2;
                    seen = 0;
                    break;
                default:
                    throw new IllegalArgumentException("unknown step " + cmd);
            }
            out.println("> " + step);
            List<String> messages = screen.messages();
            for (; seen < messages.size(); seen++) {
                out.println("  shows: " + messages.get(seen));
            }
            if ("import".equals(cmd) && screen.state("importresult", "failed") != null) {
                out.println("  failed rows: " + screen.state("importresult", "failed"));
            }
            if (screen.question() != null) {
                out.println("  asks: " + screen.question());
            }
            if (screen.closed()) {
                Object data = screen.returned();
                out.println("  closed; returned to parent: " + (data instanceof Map ? new TreeMap<>((Map<?, ?>) data) : data));
            }
        }
    }
}
