/*
 * Dialog that asks for the period and the insured companies to generate declaration records for. OK
 * hands back the period id and a JSON array of the company ids and closes; without both it shows a tip.
 */
package kd.sit.hcsi.formplugin.web.declare.dclrecord;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 生成申报记录插件
 */
public class GenerateDclRecordPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        DynamicObject data = getModel().getDataEntity();
        List<Long> companyIds = new ArrayList<>();
        for (DynamicObject row : data.getDynamicObjectCollection("insuredcompany")) {
            companyIds.add(row.getLong("fbasedataid_id"));
        }
        if (data.getLong("period_id") == 0L || companyIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择社保期间和参保单位。", "GenerateDclRecordPlugin_0", "sit-hcsi-formplugin"));
            return;
        }
        Map<String, String> returnData = new HashMap<>(2);
        returnData.put("period", String.valueOf(data.getLong("period_id")));
        returnData.put("insuredcompany", JSON.toJSONString(companyIds));
        getView().returnDataToParent(returnData);
        getView().close();
    }
}
