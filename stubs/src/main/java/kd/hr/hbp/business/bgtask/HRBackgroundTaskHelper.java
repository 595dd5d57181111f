/*
 * Stand-in for the maker's background task service. A task is made from a background-task config
 * (metadata "<config id>.json": "task" the CommonBizTask class, "click" the AbstractBizTaskClick class of
 * its indicator) and runs on a daemon thread of its own. The root page that started it shows an indicator
 * (control "bgtaskindicator": text, progress, state, whether it is in the background task list) that a user
 * can click, or open from the task list; both go to the click class.
 */
package kd.hr.hbp.business.bgtask;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.FormMeta;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick;

public class HRBackgroundTaskHelper {

    private static final Log LOG = LogFactory.getLog(HRBackgroundTaskHelper.class);

    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();

    private final Map<String, TaskInfo> tasks = new ConcurrentHashMap<>();

    private final Map<String, JobFormInfo> jobForms = new ConcurrentHashMap<>();

    private final Map<String, Map<String, Object>> indicators = new ConcurrentHashMap<>();

    private final Map<String, String> progressPages = new ConcurrentHashMap<>();

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    /** Records the task, shows its indicator on the root page and starts it; gives the task id. */
    public String createBaskgroundTask(String configId, String name, boolean floating, String rootPageId,
                                       String parentPageId, Map<String, Object> params) {
        JSONObject config = FormMeta.get(configId).getJson();
        String taskId = UUID.randomUUID().toString().replace("-", "");
        tasks.put(taskId, new TaskInfo());
        jobForms.put(taskId, new JobFormInfo(rootPageId, parentPageId, params));
        FormView root = SessionManager.find(rootPageId);
        if (root != null) {
            Map<String, Object> indicator = root.getControlState("bgtaskindicator");
            indicator.put("taskid", taskId);
            indicator.put("text", name);
            indicator.put("progress", 0);
            indicator.put("state", "RUNNING");
            indicator.put("inlist", Boolean.FALSE);
            indicator.put("click", (Runnable) () -> click(config, taskId).click(new ClickEventArgs(root)));
            indicator.put("open", (Consumer<IFormView>) view -> click(config, taskId).openFromTaskList(view));
            indicators.put(taskId, indicator);
        }
        CommonBizTask task = (CommonBizTask) newInstance(config.getString("task"));
        task.setTaskId(taskId);
        RequestContext context = RequestContext.get();
        Map<String, Object> taskParams = new HashMap<>(params == null ? new HashMap<>() : params);
        Thread thread = new Thread(() -> {
            RequestContext.set(context);
            try {
                task.execute(context, taskParams);
                end(taskId, "COMPLETED");
            } catch (RuntimeException e) {
                LOG.error(e);
                end(taskId, "FAILED");
            }
        }, "bgtask-" + taskId);
        thread.setDaemon(true);
        thread.start();
        return taskId;
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    private AbstractBizTaskClick click(JSONObject config, String taskId) {
        AbstractBizTaskClick click = (AbstractBizTaskClick) newInstance(config.getString("click"));
        click.setTaskId(taskId);
        return click;
    }

    private void show(String taskId, String key, Object value) {
        Map<String, Object> indicator = taskId == null ? null : indicators.get(taskId);
        if (indicator != null) {
            indicator.put(key, value);
        }
    }

    private void end(String taskId, String state) {
        TaskInfo task = tasks.get(taskId);
        if (!task.isTaskEnd()) {
            task.setStatus(state);
        }
        show(taskId, "state", task.getStatus());
    }

    /** The task's progress and progress text, shown by its indicator. */
    public void feedbackProgress(String taskId, int progress, String desc, Map<String, Object> data) {
        show(taskId, "progress", progress);
        show(taskId, "text", desc);
    }

    /** Ends the task in the given state; its thread is not stopped. */
    public void confirmEndTask(String taskId, String state) {
        TaskInfo task = taskId == null ? null : tasks.get(taskId);
        if (task != null) {
            task.setStatus(state);
            show(taskId, "state", state);
        }
    }

    public void removeProgressPageId(IFormView mainView, String taskId) {
        if (taskId != null) {
            progressPages.remove(taskId);
        }
    }

    /** Puts the task into the background task list of its root page. */
    public void showBaskgroundTask(String taskId) {
        show(taskId, "inlist", Boolean.TRUE);
    }

    public TaskInfo queryTask(String taskId) {
        return tasks.get(taskId);
    }

    public JobFormInfo getJobFormInfo(String taskId) {
        return jobForms.get(taskId);
    }

    public String getProgressPageId(String taskId) {
        return progressPages.get(taskId);
    }

    public void setProgressPageId(String taskId, String pageId) {
        progressPages.put(taskId, pageId);
    }
}
