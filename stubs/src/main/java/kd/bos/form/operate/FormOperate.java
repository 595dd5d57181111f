/*
 * Stand-in for the host's form operation: the source of the operation events.
 */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public class FormOperate {

    private final String operateKey;

    private final String type;

    private final IFormView view;

    private OperateOption option;

    private ListSelectedRowCollection listSelectedData;

    public FormOperate(IFormView view, String operateKey, String type, OperateOption option) {
        this.view = view;
        this.operateKey = operateKey;
        this.type = type;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The operation's name as its metadata gives it. */
    public LocaleString getOperateName() {
        com.alibaba.fastjson.JSONObject meta = ((FormView) view).getOperationMeta(operateKey);
        return new LocaleString(meta == null || meta.getString("name") == null ? operateKey : meta.getString("name"));
    }

    public String getType() {
        return type;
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
}
