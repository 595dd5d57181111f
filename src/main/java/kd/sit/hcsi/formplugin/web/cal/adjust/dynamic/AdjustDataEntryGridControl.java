/*
 * The paged grid of the adjusted data page (hcsi_viewadjustdata): turning to a page loads that page's rows
 * of the task's adjusted data, kept for the person page, and shows their total on the pager.
 */
package kd.sit.hcsi.formplugin.web.cal.adjust.dynamic;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.sit.hcsi.business.caladjust.helper.AdjustDataHelper;

/**
 * 调整数据分页表格
 */
public class AdjustDataEntryGridControl extends EntryGrid {

    @Override
    protected void pageChanged(int pageIndex, int pageRow) {
        IFormView view = getView();
        IPageCache pageCache = view.getPageCache();
        Long taskId = Long.valueOf(pageCache.get("taskId"));
        AdjustDataHelper.loadGridData(taskId, pageCache.get("personPageId"), view.getModel(), pageIndex, pageRow, pageCache,
            "donothing_viewadjustdata");
        getEntryState().setCurrentPageIndex(pageIndex);
        getEntryState().setRowCount(Integer.parseInt(pageCache.get("adjustDataTotal")));
        view.updateView("entryentity");
    }
}
