/*
 * Stand-in for the host's background task record: its state.
 */
package kd.bos.schedule.api;

import java.io.Serializable;

public class TaskInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private volatile String status = "RUNNING";

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** Ended: completed, failed or ended by the user. */
    public boolean isTaskEnd() {
        return !"RUNNING".equals(status);
    }
}
