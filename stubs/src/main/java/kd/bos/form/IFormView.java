/*
 * Stand-in for the host's form view interface: what a plug-in asks of the page it sits on.
 */
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    String getPageId();

    String getEntityId();

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getMainView();

    void showForm(FormShowParameter parameter);

    void close();

    void returnDataToParent(Object data);

    Object getReturnData();

    <T extends Control> T getControl(String key);

    Control getRootControl();

    void addCustomControls(String[] keys);

    void createControlIndex(java.util.List<Control> controls);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int rowIndex);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer delay);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer delay);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showOperationResult(OperationResult result);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue);

    void download(String url);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void sendFormAction(IFormView view);

    void cacheFormShowParameter();

    <T> T getService(Class<T> type);

    void setStatus(kd.bos.bill.OperationStatus status);
}
