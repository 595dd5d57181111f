/*
 * Dialog asking what to do with the declaration records that exist already: OK hands back the choice
 * ("ignore" or "update") and closes.
 */
package kd.sit.hcsi.formplugin.web.declare.dclrecord;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 申报记录已存在确认插件
 */
public class DclRecordConfirmPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            Map<String, String> returnData = new HashMap<>(1);
            returnData.put("radiogroupfield", (String) getModel().getValue("radiogroupfield"));
            getView().returnDataToParent(returnData);
            getView().close();
        }
    }
}
