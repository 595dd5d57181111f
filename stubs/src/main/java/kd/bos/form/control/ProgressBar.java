/*
 * Stand-in for the host's progress bar: once started, each request of the client (a driver tick) fires
 * onProgress on its listeners and shows the percent they set.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgressListener;

public class ProgressBar extends Control {

    private final List<ProgressListener> listeners = new ArrayList<>();

    private boolean running;

    public void addProgressListener(ProgressListener listener) {
        listeners.add(listener);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** Part of the host stand-in: the client asks the running bar for its progress. */
    public void tick() {
        if (!running) {
            return;
        }
        ProgressEvent evt = new ProgressEvent(this);
        for (ProgressListener l : new ArrayList<>(listeners)) {
            l.onProgress(evt);
        }
        setProperty("percent", evt.getProgress());
    }
}
