/*
 * Stand-in for the maker's background task base: the task's work, run on its own thread.
 */
package kd.hr.hbp.business.bgtask;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class CommonBizTask {

    /** The id of the background task this run belongs to. */
    protected String taskId;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;
}
