/*
 * Stand-in for the host's background task record: its id, name, state, progress and progress text.
 */
package kd.bos.schedule.api;

import java.io.Serializable;

public class TaskInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    private final String name;

    private volatile String status = "RUNNING";

    private volatile int progress;

    private volatile String desc;

    public TaskInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /** Ended: completed, failed or ended by the user. */
    public boolean isTaskEnd() {
        return !"RUNNING".equals(status);
    }
}
