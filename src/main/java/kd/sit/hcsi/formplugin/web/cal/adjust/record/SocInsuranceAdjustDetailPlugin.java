/*
 * Shows one adjustment record (hcsi_sinsuradjdetailf7), opened from the record list with the record's
 * primary key under "id" plus the list's page id: its file, memo and adjusted items with their calculated
 * and adjusted values. A record deleted meanwhile shows nothing.
 */
package kd.sit.hcsi.formplugin.web.cal.adjust.record;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 调差明细插件
 */
public class SocInsuranceAdjustDetailPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject event) {
        FormShowParameter parameter = getView().getFormShowParameter();
        DynamicObject record = new HRBaseServiceHelper("hcsi_sinsuradjrec").loadSingle(parameter.getCustomParam("id" + parameter.getParentPageId()));
        if (record == null) {
            return;
        }
        DynamicObject data = getModel().getDataEntity();
        data.set("sinsurfile", record.getDynamicObject("sinsurfile"));
        data.set("memo", record.getString("memo"));
        for (DynamicObject adjusted : record.getDynamicObjectCollection("entryentity")) {
            DynamicObject row = data.getDynamicObjectCollection("entryentity").addNew();
            row.set("insuranceitem", adjusted.getDynamicObject("insuranceitem"));
            row.set("srcvalue", adjusted.getBigDecimal("srcvalue"));
            row.set("adjvalue", adjusted.getBigDecimal("adjvalue"));
        }
    }
}
