/*
 * Stand-in for the host's progress bar: once started, the client polls it; each poll (a tick) asks the
 * progress listeners for the progress, which the page shows, until the bar is stopped.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private final List<ProgresssListener> progressListeners = new ArrayList<>();

    public void addProgressListener(ProgresssListener listener) {
        progressListeners.add(listener);
    }

    public void start() {
        setProperty("running", Boolean.TRUE);
    }

    public void stop() {
        setProperty("running", Boolean.FALSE);
    }

    public boolean isRunning() {
        return Boolean.TRUE.equals(((kd.bos.mvc.form.FormView) view).getControlState(key).get("running"));
    }

    /** Part of the host stand-in: one poll of the client while the bar runs. */
    public void tick() {
        if (!isRunning()) {
            return;
        }
        for (ProgresssListener l : new ArrayList<>(progressListeners)) {
            ProgressEvent event = new ProgressEvent(this);
            l.onProgress(event);
            setProperty("progress", event.getProgress());
        }
    }
}
