/*
 * Stand-in for the host's grid of an entry: the rows selected in it (kept on the page as "selectrows"), its
 * columns (the edits it holds) and, for a split grid, its pages: the page row count is the user's grid
 * setting ("entrygridrowconfig_<form>_<grid>", {"PageRows": n}) or 20; a user turning the page clears the
 * selection and calls the page-change hook, which a grid of a plug-in may override to load that page.
 */
package kd.bos.form.control;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.form.container.Container;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class EntryGrid extends Container {

    /** The client state of a split grid: the page shown and the row count the pager shows. */
    public static class EntryState {
        private int currentPageIndex = 1;

        private int rowCount;

        public Integer getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }

        public int getRowCount() {
            return rowCount;
        }

        public void setRowCount(int rowCount) {
            this.rowCount = rowCount;
        }
    }

    /** How setting row data treats the grid: disabled, or without adding rows. */
    public static class SetRowDataConfig {
        private boolean disabled;

        private boolean addRowDisabled;

        public void setDisabled(boolean disabled) {
            this.disabled = disabled;
        }

        public void setAddRowDisabled(boolean addRowDisabled) {
            this.addRowDisabled = addRowDisabled;
        }
    }

    private final EntryState entryState = new EntryState();

    private final SetRowDataConfig setRowDataConfig = new SetRowDataConfig();

    private String entryKey;

    private boolean splitPage;

    public int[] getSelectRows() {
        Object rows = ((FormView) view).getControlState(key).get("selectrows");
        return rows == null ? new int[0] : ((int[]) rows).clone();
    }

    /** Selects the row (alone when clearOld). */
    public void selectRows(int row, boolean clearOld) {
        int[] old = clearOld ? new int[0] : getSelectRows();
        int[] rows = java.util.Arrays.copyOf(old, old.length + 1);
        rows[old.length] = row;
        setProperty("selectrows", rows);
    }

    /** Selects these rows. */
    public void selectRows(int[] rows, int focusRow) {
        setProperty("selectrows", rows.clone());
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    public boolean isSplitPage() {
        return splitPage;
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public SetRowDataConfig getSetRowDataConfig() {
        return setRowDataConfig;
    }

    /** The end of building the grid. */
    public void endInit() {
    }

    public int getPageRow() {
        String setting = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(),
            "entrygridrowconfig_" + ((FormView) view).getFormId() + "_" + key);
        Integer rows = setting == null ? null : JSONObject.parseObject(setting).getInteger("PageRows");
        return rows == null ? 20 : rows;
    }

    /** Part of the host stand-in: the user turns a split grid to the page. */
    public void turnPage(int pageIndex) {
        setProperty("selectrows", new int[0]);
        pageChanged(pageIndex, getPageRow());
    }

    /** The host's page-change hook: the page becomes the current one. */
    protected void pageChanged(int pageIndex, int pageRow) {
        entryState.setCurrentPageIndex(pageIndex);
    }
}
