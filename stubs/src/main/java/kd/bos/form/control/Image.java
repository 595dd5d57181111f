/*
 * Stand-in for the host's image control.
 */
package kd.bos.form.control;

public class Image extends Control {

    public void setUrl(String url) {
        setProperty("url", url);
    }
}
