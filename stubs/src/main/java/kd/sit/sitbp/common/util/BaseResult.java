/*
 * Stand-in for the maker's SIT result holder: success, data and message.
 */
package kd.sit.sitbp.common.util;

import java.io.Serializable;

public class BaseResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;

    private T data;

    private String message;

    public BaseResult() {
    }

    public BaseResult(boolean success, T data, String message) {
        this.success = success;
        this.data = data;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
