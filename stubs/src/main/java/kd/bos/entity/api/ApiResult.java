/*
 * Stand-in for the host's result of a service call: whether it succeeded, and its data.
 */
package kd.bos.entity.api;

import java.io.Serializable;

public class ApiResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;

    private Object data;

    public static ApiResult success(Object data) {
        ApiResult r = new ApiResult();
        r.success = true;
        r.data = data;
        return r;
    }

    public Object getData() {
        return data;
    }
}
