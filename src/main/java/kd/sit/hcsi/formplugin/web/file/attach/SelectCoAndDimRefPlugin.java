/*
 * Runs the modal picker of a linked standard (hcsi_selectcoanddimfef) that the base export opens instead
 * of the coanddimref lookup. It lists the linked standards (sitbs_coanddimref) of the welfare payer given
 * as custom parameter, with the one of the given standard selected; OK returns the selected link and its
 * standard to the opener as {coanddimref, sinsurstd} and closes, cancel closes without data.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SelectCoAndDimRefPlugin extends AbstractFormPlugin {

    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Long welfarePayerId = getView().getFormShowParameter().getCustomParam("welfarepayer");
        Long sinSurStdId = getView().getFormShowParameter().getCustomParam("sinsurstd");
        DynamicObject[] refs = new HRBaseServiceHelper("sitbs_coanddimref").query("", new QFilter[] {
                new QFilter("welfarepayer.id", "=", welfarePayerId)}, "number");
        getModel().beginInit();
        for (DynamicObject ref : refs) {
            int row = getModel().createNewEntryRow(ENTRY);
            getModel().setValue("coanddimref", ref.getLong("id"), row);
            getModel().setValue("sinsurstd", ref.getLong("sinsurstd.id"), row);
            if (sinSurStdId != null && sinSurStdId == ref.getLong("sinsurstd.id")) {
                getModel().setEntryCurrentRowIndex(ENTRY, row);
            }
        }
        getModel().endInit();
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btncancel".equals(key)) {
            getView().close();
            return;
        }
        int[] rows = getView().getService(IClientViewProxy.class).getEntryState(ENTRY).getSelectedRows();
        if (rows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "SelectCoAndDimRefPlugin_0", "sit-hcsi-formplugin"));
            return;
        }
        DynamicObject row = getModel().getEntryRowEntity(ENTRY, rows[0]);
        Map<String, Object> data = new HashMap<>(2);
        data.put("coanddimref", row.getLong("coanddimref.id"));
        data.put("sinsurstd", row.getLong("sinsurstd.id"));
        getView().returnDataToParent(data);
        getView().close();
    }
}
