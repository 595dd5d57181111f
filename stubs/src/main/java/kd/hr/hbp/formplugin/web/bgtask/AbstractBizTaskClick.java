/*
 * Stand-in for the maker's base of a background task's click class: built for one task each time its
 * indicator is clicked or it is opened from the task list; by the task's state it calls the running or
 * the ended hook.
 */
package kd.hr.hbp.formplugin.web.bgtask;

import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;

public abstract class AbstractBizTaskClick {

    private String taskId;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /** A click on the indicator: the hook for the task's state, on the page that started it. */
    public void click(ClickEventArgs e) {
        hook(getMainView().getView(getJobFormInfo().getParentPageId()));
    }

    /** The task opened from the task list shown on the view. */
    public void openFromTaskList(IFormView view) {
        hook(view);
    }

    private void hook(IFormView view) {
        if (queryTask().isTaskEnd()) {
            excuteOnEndTask(view);
        } else {
            excuteOnRunningTask(view);
        }
    }

    protected void excuteOnRunningTask(IFormView parentView) {
    }

    protected void excuteOnEndTask(IFormView parentView) {
    }

    protected TaskInfo queryTask() {
        return HRBackgroundTaskHelper.getInstance().queryTask(taskId);
    }

    protected JobFormInfo getJobFormInfo() {
        return HRBackgroundTaskHelper.getInstance().getJobFormInfo(taskId);
    }

    /** The root page of the task. */
    protected IFormView getMainView() {
        return SessionManager.find(getJobFormInfo().getRootPageId());
    }

    /** Whether the progress page recorded for the task is still open. */
    protected boolean isExistProgressForm() {
        return SessionManager.find(HRBackgroundTaskHelper.getInstance().getProgressPageId(taskId)) != null;
    }

    protected void setProgressPageId(String pageId) {
        HRBackgroundTaskHelper.getInstance().setProgressPageId(taskId, pageId);
    }
}
