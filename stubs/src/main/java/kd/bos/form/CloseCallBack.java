/*
 * Stand-in for the host's close callback: the plug-in (an instance, or a class name) of the parent page
 * that gets closedCallBack when the shown form closes, and the action id it gets.
 */
package kd.bos.form;

import java.io.Serializable;

public class CloseCallBack implements Serializable {

    private static final long serialVersionUID = 1L;

    private transient Object controller;

    private String className;

    private String actionId;

    public CloseCallBack() {
    }

    public CloseCallBack(Object controller, String actionId) {
        this.controller = controller;
        this.className = controller.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public Object getController() {
        return controller;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
