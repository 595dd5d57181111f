/*
 * Dialog that asks for a target row number and hands it back to the calling form. Confirming
 * checks the value and either shows a tip or returns the number and closes.
 */
package kd.sit.hcsi.formplugin.web.common;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;

/**
 * 移动至插件
 */
public class MoveToPlugin extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[] { "btnok" });
    }

    public void afterCreateNewData(EventObject e) {
        // Clears the field so the dialog always opens empty and the user must enter a number.
        this.getView().getModel().setValue("rownumber",null);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String clickedKey = source.getKey();
        // Only btnok is registered here, and clicks on any other key do nothing.
        switch (clickedKey) {
            case "btncancel":
                getView().close();
                break;
            case "btnok":
                doOkBtn();
                break;
        }
    }

    public void doOkBtn() {
        int rowNumber = getModel().getDataEntity().getInt("rownumber");
        // Values outside 1 to 1000, including an empty field read as 0, keep the dialog open with
        // a tip.
        if (rowNumber < 1 || rowNumber > 1000){
            this.getView().showTipNotification(ResManager.loadKDString("数值范围[1,1000]", "CalResultTplItemMovetoPlugin_0", "swc-hsbp-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> returnData = new HashMap<>(16);
        // The parent receives clickStatus "ok" together with the chosen row number.
        returnData.put("clickStatus", "ok");
        returnData.put("rownumber", rowNumber);
        getView().returnDataToParent(returnData);
        getView().close();
    }

    
}
