/*
 * Handles clicks on the floating indicator of the social insurance base export background job.
 * While the job runs it opens the hcsi_surbaseexportprocess progress form as a modal, at most
 * once. After the job ends it downloads the file whose URL the export left in an app cache named
 * by the job's appCacheKey parameter. The click handler and the base class's running and ended
 * hooks all route into the same two helpers.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;

public class FloatingSinSurBaseExportPlugin extends AbstractBizTaskClick {

    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = queryTask();
        // A finished job downloads into the page that started it; otherwise progress is shown on
        // the main view.
        if(taskInfo.isTaskEnd()){
            String parentPageId = getJobFormInfo().getParentPageId();
            IFormView parentView = getMainView().getView(parentPageId);
            download(parentView);
        }else{
            showProgressForm(getMainView());
        }
    }

    @Override
    protected void excuteOnRunningTask(IFormView parentView) {
        super.excuteOnRunningTask(parentView);
        showProgressForm(parentView);
    }

    @Override
    protected void excuteOnEndTask(IFormView parentView) {
        super.excuteOnEndTask(parentView);
        download(parentView);
    }

    private void showProgressForm(IFormView view) {
        // The stored progress page id keeps repeated clicks from stacking a second modal.
        if (isExistProgressForm()) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hcsi_surbaseexportprocess");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(getJobFormInfo().getParams());
        view.showForm(showParameter);
        // Pushes the queued showForm action to the client through the main view, since the target
        // view may differ from the one handling this request.
        getMainView().sendFormAction(view);
        // Remembered so isExistProgressForm can detect the open modal next time.
        setProgressPageId(showParameter.getPageId());
    }

    private void download(IFormView parentView) {
        String appCacheKey = (String) getJobFormInfo().getParams().get("appCacheKey");
        ISITAppCache appCache = SITAppCache.get(appCacheKey);
        String exportUrl = appCache.get("exportUrl", String.class);
        // Nothing happens while the cache holds no exportUrl or the parent page is gone.
        if(HRStringUtils.isNotEmpty(exportUrl) && parentView != null) {
            parentView.download(exportUrl);
            getMainView().sendFormAction(parentView);
        }
    }
}
