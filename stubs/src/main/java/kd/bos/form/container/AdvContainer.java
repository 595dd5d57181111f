/*
 * Stand-in for the host's advanced (collapsible) container.
 */
package kd.bos.form.container;

public class AdvContainer extends Container {

    public void setCollapseable(boolean collapseable) {
        setProperty("collapseable", collapseable);
    }
}
