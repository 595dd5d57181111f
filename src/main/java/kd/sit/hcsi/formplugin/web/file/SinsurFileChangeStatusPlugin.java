/*
 * Runs a small dialog that edits a social insurance status and an effective date, then hands the
 * choice back to its opener. After binding it sets the tip text for "bsed" and pre-fills both
 * fields from custom parameters. The change operation returns the status, formatted date and
 * comment to the parent and closes the dialog when it succeeds.
 */
package kd.sit.hcsi.formplugin.web.file;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;

public class SinsurFileChangeStatusPlugin extends AbstractFormPlugin implements SinsurFileConstants {

    private static final Log LOGGER = LogFactory.getLog(SinsurFileChangeStatusPlugin.class);

    @Override
    public void afterBindData(EventObject args) {
        SinsurFileServiceHelper.setTipsByHrcs(this.getView(), "bsed");
        setCustomParamValue();
    }

    /**
     * Each parameter is applied only when the opener passed it, so an absent value keeps the model
     * default.
     */
    private void setCustomParamValue() {
        String sinsurStatus = this.getView().getFormShowParameter().getCustomParam("sinsurstatus");
        String bsed = this.getView().getFormShowParameter().getCustomParam("bsed");
        if (sinsurStatus != null) {
            this.getModel().setValue("sinsurstatus", sinsurStatus);
            this.getView().updateView("sinsurstatus");
        }
        if (bsed != null) {
            this.getModel().setValue("bsed", bsed);
            this.getView().updateView("bsed");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        switch (args.getOperateKey()) {
            // The date is formatted to a string before it is returned. The parent receives the
            // keys "sinsurstatus", "bsed" and "comment"; a failed operation returns nothing.
            case "do_changesinsurstatus":
                if (args.getOperationResult() != null && !args.getOperationResult().isSuccess()) {
                    break;
                }
                String sinsurStatus = getModel().getDataEntity().getString("sinsurstatus");
                Date bsed = getModel().getDataEntity().getDate("bsed");
                String comment = getModel().getDataEntity().getString("comment");
                Map<String, Object> returnData = new HashMap<>(16);
                returnData.put("sinsurstatus", sinsurStatus);
                returnData.put("bsed", HRDateTimeUtils.format(bsed));
                returnData.put("comment", comment);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                break;
            default:
                break;
        }
    }
}
