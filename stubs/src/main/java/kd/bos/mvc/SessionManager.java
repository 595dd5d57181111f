/*
 * Stand-in for the host's session manager: the open pages of the session, by page id. It also runs each
 * user action so that what a page sends back to the client (a close) happens after the action, and a
 * business exception shows as an error on the page.
 */
package kd.bos.mvc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.FormMeta;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();

    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    private static final ThreadLocal<Deque<Runnable>> LATER = ThreadLocal.withInitial(ArrayDeque::new);

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return find(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return find(pageId);
    }

    public static synchronized void register(FormView view) {
        VIEWS.put(view.getPageId(), view);
    }

    public static synchronized void unregister(FormView view) {
        VIEWS.remove(view.getPageId());
    }

    public static synchronized FormView find(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    public static synchronized List<FormView> childrenOf(String pageId) {
        List<FormView> out = new ArrayList<>();
        for (FormView v : VIEWS.values()) {
            if (pageId.equals(v.getFormShowParameter().getParentPageId())) {
                out.add(v);
            }
        }
        return out;
    }

    public static synchronized void reset() {
        VIEWS.clear();
    }

    /** The page a show parameter asks for: a list, a bill or base-data card, or a dynamic form. */
    public static FormView createView(FormShowParameter p) {
        if (p instanceof ListShowParameter) {
            ListShowParameter lp = (ListShowParameter) p;
            return new ListView(FormMeta.get(lp.getBillFormId()), lp);
        }
        FormMeta meta = FormMeta.get(p.getFormId());
        if (p instanceof BillShowParameter || "bill".equals(meta.getType()) || "base".equals(meta.getType())) {
            return new BillView(meta, p);
        }
        return new FormView(meta, p);
    }

    /** Runs a user action on a page; closes asked for during it run when it ends. */
    public static void act(FormView view, Runnable action) {
        DEPTH.set(DEPTH.get() + 1);
        RequestContext.get().newTrace();
        try {
            action.run();
        } catch (KDException e) {
            view.showErrorNotification(e.getMessage());
        } finally {
            DEPTH.set(DEPTH.get() - 1);
        }
        if (DEPTH.get() == 0) {
            Deque<Runnable> queue = LATER.get();
            while (!queue.isEmpty()) {
                Runnable next = queue.poll();
                DEPTH.set(1);
                try {
                    next.run();
                } catch (KDException e) {
                    view.showErrorNotification(e.getMessage());
                } finally {
                    DEPTH.set(0);
                }
            }
        }
    }

    /** Runs now outside a user action, else when the action ends. */
    public static void later(Runnable r) {
        if (DEPTH.get() > 0) {
            LATER.get().add(r);
        } else {
            r.run();
        }
    }
}
