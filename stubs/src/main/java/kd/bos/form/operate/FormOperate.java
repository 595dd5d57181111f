/*
 * Stand-in for the host's form operation: the source of the operation events.
 */
package kd.bos.form.operate;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public class FormOperate implements IEntityOperate {

    private final String operateKey;

    private final String type;

    private final IFormView view;

    private OperateOption option;

    private ListSelectedRowCollection listSelectedData;

    private String permissionEntityId;

    private Boolean cancelRefresh;

    public FormOperate(IFormView view, String operateKey, String type, OperateOption option) {
        this.view = view;
        this.operateKey = operateKey;
        this.type = type;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    /** The operation's name as its page's metadata gives it, else its key. */
    public LocaleString getOperateName() {
        JSONObject meta = view instanceof FormView ? ((FormView) view).getOperationMeta(operateKey) : null;
        return new LocaleString(meta == null || meta.getString("name") == null ? operateKey : meta.getString("name"));
    }

    public void setPermissionEntityId(String permissionEntityId) {
        this.permissionEntityId = permissionEntityId;
    }

    /** The entity whose grants the operation's permission item is checked on; null: the page's entity. */
    public String getPermissionEntityId() {
        return permissionEntityId;
    }

    public IFormView getView() {
        return view;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    @Override
    public void setCancelRefresh(boolean cancelRefresh) {
        this.cancelRefresh = cancelRefresh;
    }

    /** Part of the host stand-in: false when a plug-in asked for the list to reload, null when none asked. */
    public Boolean getCancelRefresh() {
        return cancelRefresh;
    }
}
