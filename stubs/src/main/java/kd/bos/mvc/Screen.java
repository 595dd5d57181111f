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

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.FormMeta;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;

public class Screen {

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

    // ---- what a user does ----

    private Screen act(Runnable action) {
        SessionManager.act(view, action);
        return this;
    }

    public Screen set(String key, Object value) {
        return act(() -> view.getModel().setValue(key, value));
    }

    public Screen set(String key, int row, Object value) {
        return act(() -> view.getModel().setValue(key, value, row));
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

    public Screen clickHyperLink(int rowIndex, String fieldName) {
        return act(() -> list().clickHyperLink(rowIndex, fieldName));
    }

    public Screen clickRow(int rowIndex) {
        return act(() -> list().clickRow(rowIndex));
    }

    public Screen openRow(int rowIndex) {
        return act(() -> list().openRow(rowIndex));
    }

    /** Filters the list on a field, as the filter panel does. */
    public Screen filter(String field, String cp, Object value) {
        return act(() -> list().filter(field, cp, value));
    }

    /** What a filter column of the list's panel offers. */
    public List<Object> filterOptions(String fieldName) {
        List<Object> out = new ArrayList<>();
        act(() -> out.addAll(list().filterOptions(fieldName)));
        return out;
    }

    /** Opens the lookup (F7) of a base-data field: the ids it offers to pick. */
    public List<Object> f7(String key) {
        List<Object> out = new ArrayList<>();
        act(() -> out.addAll(view.<BasedataEdit>getControl(key).lookup()));
        return out;
    }

    /** The client asks the page's running progress bars for their progress once. */
    public Screen tick() {
        return act(view::tickProgressBars);
    }

    /** Ticks the progress bars until the page closes, or the time is up. */
    public Screen tickUntilClosed(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!closed() && System.currentTimeMillis() < end) {
            tick();
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return this;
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
                    step = cmd;
                    screen.tickUntilClosed(5000L);
                    break;
                default:
                    throw new IllegalArgumentException("unknown step " + cmd);
            }
            out.println("> " + step);
            List<String> messages = screen.messages();
            for (; seen < messages.size(); seen++) {
                out.println("  shows: " + messages.get(seen));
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
