/*
 * Stand-in for the maker's result of a batch run: success, data and message.
 */
package kd.sit.sitbp.common.util;

public class BatchResult<T> extends BaseResult<T> {

    private static final long serialVersionUID = 1L;

    public BatchResult(boolean success, T data, String message) {
        super(success, data, message);
    }
}
