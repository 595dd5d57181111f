/*
 * Stand-in for the host's progress bar listener: the client asks for progress while the bar runs.
 */
package kd.bos.form.control.events;

public interface ProgressListener {

    void onProgress(ProgressEvent event);
}
