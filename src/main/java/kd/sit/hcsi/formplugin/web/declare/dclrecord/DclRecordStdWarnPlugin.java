/*
 * Dialog warning that a declaration record has exception files: "clear" hands back opResult "0" (clear
 * the exceptions), "view" opResult "1" (view them); both close it.
 */
package kd.sit.hcsi.formplugin.web.declare.dclrecord;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 申报记录异常提示插件
 */
public class DclRecordStdWarnPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnclear", "btnview");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Map<String, String> returnData = new HashMap<>(1);
        returnData.put("opResult", "btnclear".equals(((Control) evt.getSource()).getKey()) ? "0" : "1");
        getView().returnDataToParent(returnData);
        getView().close();
    }
}
