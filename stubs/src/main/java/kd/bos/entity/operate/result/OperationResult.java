/*
 * Stand-in for the host's operation result: success, the ids it worked on, and its errors.
 */
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.AbstractOperationResult;

public class OperationResult extends AbstractOperationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;

    private String message;

    private int billCount;

    private List<Object> successPkIds = new ArrayList<>();

    private final List<IOperateInfo> errors = new ArrayList<>();

    private boolean showMessage = true;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    /**
     * In this stub this is the same list as getAllErrorInfo; the host also adds validation
     * messages here.
     */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public List<IOperateInfo> getAllErrorInfo() {
        return errors;
    }

    public void addErrorInfo(IOperateInfo info) {
        errors.add(info);
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }
}
