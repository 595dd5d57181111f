/*
 * Shows a progress dialog for an export that runs elsewhere, reading its state (total, complete,
 * status, exportUrl, exportFloatingTaskId) from a shared app cache whose key arrives as the
 * "appCacheKey" custom parameter. After binding, the counts are shown, and the form either
 * downloads at once if the export already succeeded or starts the progress bar. Each progress tick
 * re-reads the cache to update the labels and percentage, and downloads through the parent view
 * once the export reports success. The cancel and background buttons ask for confirmation first,
 * then end the floating task or hand it to the background task list.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.util.SITStringUtils;

public class SurBaseExportProcessPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final String PROGRESS_BAR_AP = "progressbarap";
    /**
     * These keys name both the label controls and the cache entries that hold the counts, so
     * renaming one changes both lookups.
     */
    private static final String TOTAL = "total";
    private static final String COMPLETE = "complete";
    /**
     * 按钮标识-取消
     */
    private static final String BTN_CANCEL = "btncancel";
    /**
     * 按钮标识-后台执行
     */
    private static final String TO_BACKGROUD = "tobackgroud";

    @Override
    public void afterBindData(EventObject evt) {
        // The cache is looked up again on every call from the form's custom parameter, so this
        // form keeps no copy of the export state.
        ISITAppCache appCache = getAppCache();
        Integer total = appCache.get(TOTAL, Integer.class);
        if (total == null) {
            // 缓存中尚无任务总数时不处理
            return;
        }
        Integer complete = appCache.get(COMPLETE, Integer.class);
        if (complete == null) {
            complete = 0;
        }
        // The ratio is truncated to two decimals before scaling, e.g. complete 7 and total 9 gives
        // 0.77, so 77.
        int percentage = new BigDecimal(String.valueOf(complete)).divide(new BigDecimal(String.valueOf(total)), 2, RoundingMode.DOWN)
                .multiply(new BigDecimal("100")).intValue();
        // 任务总数
        Label labelTotal = getView().getControl(TOTAL);
        labelTotal.setText(String.valueOf(total));
        // 已生成数
        Label labelComplete = getView().getControl(COMPLETE);
        labelComplete.setText(String.valueOf(complete));
        // 隐藏初始化标签
        getView().setVisible(false, "inittips");
        Map<String,Object> notHidden = new HashMap<>(16);
        notHidden.put("gr", 1);
        getView().updateControlMetadata("progressdatas", notHidden);
        String status = appCache.get("status", String.class);
        // An export that finished before the form was bound is downloaded straight away, without
        // starting the progress bar.
        if (HRStringUtils.equals("success", status) && percentage >= 100) {
            download();
        } else {
            startTask();
        }
    }

    @Override
    public void initialize() {
        // btncancel-取消 tobackgroud-后台执行
        addClickListeners(new String[]{BTN_CANCEL, TO_BACKGROUD});
        // The listener must be registered here so that the bar's ticks reach onProgress and,
        // through it, setFormInfo.
        ProgressBar progress = getControl(PROGRESS_BAR_AP);
        progress.addProgressListener(this);
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Control control = (Control) progressEvent.getSource();
        String progressKey = control.getKey();
        // Only events from the export progress bar update the form.
        if (SITStringUtils.equals(progressKey,PROGRESS_BAR_AP)) {
            setFormInfo(progressEvent);
        }
    }

    @Override
    public void click(EventObject evt) {
        String controlKey = ((Control) evt.getSource()).getKey();
        if (BTN_CANCEL.equals(controlKey)) {
            // The callback ids given here must match the cases in confirmCallBack, or the user's
            // answer is ignored.
            getView().showConfirm(ResManager.loadKDString("确认要终止导出任务吗？","SurBaseExportProcessPlugin_0","sit-hcsi-formplugin",new Object[0]),
                    MessageBoxOptions.OKCancel,new ConfirmCallBackListener("CLOSE_CONFIRMED_SUSPEND",this));
        } else if (TO_BACKGROUD.equals(controlKey)) {
            getView().showConfirm(ResManager.loadKDString("确认要将导出转为后台执行吗？","SurBaseExportProcessPlugin_1","sit-hcsi-formplugin",new Object[0]),
                    MessageBoxOptions.OKCancel,new ConfirmCallBackListener("CLOSE_CONFIRMED_TOBACKGROUND",this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "CLOSE_CONFIRMED_TOBACKGROUND":
                confirmToBackGround(messageBoxClosedEvent);
                break;
            case "CLOSE_CONFIRMED_SUSPEND":
                confirmSuspend(messageBoxClosedEvent);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // Runs on every close, whatever triggered it, so the floating task is handed to the
        // background task list even when the user closes the dialog directly.
        toBackground();
    }

    private void confirmSuspend(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Any result other than Yes leaves the export running and the dialog open.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            IFormView parentView = getView().getParentView();
            if (parentView != null) {
                parentView.showSuccessNotification(ResManager.loadKDString("导出数据已被终止。","SurBaseExportProcessPlugin_2","sit-hcsi-formplugin",new Object[0]));
                // The notification is raised on the parent view, so that view's pending actions
                // are sent to the client here.
                getView().sendFormAction(parentView);
            }
            ISITAppCache appCache = getAppCache();
            String floatingTaskId = appCache.get("exportFloatingTaskId", String.class);
            // The task id is read from the same cache entry that toBackground uses.
            HRBackgroundTaskHelper.getInstance().confirmEndTask(floatingTaskId,"COMPLETED");
            getView().close();
        }
    }

    private void confirmToBackGround(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            toBackground();
            getView().close();
        }
    }

    private void toBackground() {
        ISITAppCache appCache = getAppCache();
        String floatingTaskId = appCache.get("exportFloatingTaskId", String.class);
        // The dialog's page is detached from the task before the task is shown as a background
        // job.
        HRBackgroundTaskHelper.getInstance().removeProgressPageId(getView().getMainView(), floatingTaskId);
        HRBackgroundTaskHelper.getInstance().showBaskgroundTask(floatingTaskId);
    }

    private FormShowParameter getFormShowParameter() {
        return getView().getFormShowParameter();
    }

    private String getCurrentAppCacheKey() {
        // The value is cast to String, so the caller must pass the cache key as a string.
        return (String)getFormShowParameter().getCustomParam("appCacheKey");
    }

    private void setFormInfo(ProgressEvent progressEvent) {
        ISITAppCache appCache = getAppCache();
        Integer total = appCache.get(TOTAL, Integer.class);
        Integer complete = appCache.get(COMPLETE, Integer.class);
        if (total == null) {
            // 缓存中尚无任务总数时不处理
            return;
        }
        if (complete == null) {
            complete = 0;
        }

        // 任务总数
        Label labelTotal = getView().getControl(TOTAL);
        labelTotal.setText(String.valueOf(total));
        // 已生成数
        Label labelComplete = getView().getControl(COMPLETE);
        labelComplete.setText(String.valueOf(complete));
        int percentage = new BigDecimal(String.valueOf(complete)).divide(new BigDecimal(String.valueOf(total)), 2, RoundingMode.DOWN)
                .multiply(new BigDecimal("100")).intValue();
        // The bar shows the truncated percentage, e.g. complete 45 of total 50 gives 0.90, so 90.
        progressEvent.setProgress(percentage);
        if (percentage >= 100) {
            String status = appCache.get("status", String.class);
            if (HRStringUtils.equals("success", status)) {
                // The bar is stopped before download so that no further ticks run after the form
                // starts closing.
                stopProgress(progressEvent);
                download();
            } else {
                // With all items counted but the status not yet "success", e.g. 50 of 50, the bar
                // is held at 99 so it keeps polling until the status is written.
                progressEvent.setProgress(99);
            }
        }
    }

    private void download() {
        ISITAppCache appCache = getAppCache();
        String exportUrl = appCache.get("exportUrl", String.class);
        // With no URL in the cache, nothing happens and the dialog stays open.
        if (HRStringUtils.isNotEmpty(exportUrl)) {
            if(getView().getParentView() != null){
                getView().getParentView().download(exportUrl);
                getView().sendFormAction(getView().getParentView());
            }
            // The dialog closes even when there is no parent view to receive the file.
            getView().close();
        }
    }

    private void stopProgress(ProgressEvent progressEvent) {
        ProgressBar bar = (ProgressBar) progressEvent.getSource();
        bar.stop();
    }

    private void startTask() {
        ProgressBar progressBar = getControl(PROGRESS_BAR_AP);
        // Starting the bar begins the ticks that drive onProgress.
        progressBar.start();
    }


    private ISITAppCache getAppCache() {
        return SITAppCache.get(getCurrentAppCacheKey());
    }
}
