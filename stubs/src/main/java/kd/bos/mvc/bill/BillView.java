/*
 * Part of the host stand-in: the page of a bill or base-data card. Opened with a primary key it loads the
 * stored object and fires afterLoadData; without one it creates new data.
 */
package kd.bos.mvc.bill;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.metadata.form.FormMeta;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.DataStore;

public class BillView extends FormView implements IBillView {

    private BillOperationStatus billStatus;

    public BillView(FormMeta meta, FormShowParameter parameter) {
        super(meta, parameter);
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        this.billStatus = status;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    private Object pkId() {
        return parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
    }

    @Override
    protected void createData() {
        DynamicObject stored = DataStore.load(getEntityId(), pkId());
        if (stored == null) {
            super.createData();
            return;
        }
        if (parameter.getStatus() == OperationStatus.ADDNEW) {
            parameter.setStatus(OperationStatus.VIEW);
        }
        model.setDataEntity(stored);
        fire(p -> p.afterLoadData(new EventObject(this)));
    }

    /** Loads the stored object again, then binds it. */
    @Override
    public void refresh() {
        Object pk = model.getDataEntity().getPkValue();
        DynamicObject stored = DataStore.load(getEntityId(), pk);
        if (stored != null) {
            model.setDataEntity(stored);
            fire(p -> p.afterLoadData(new EventObject(this)));
        }
        bindData();
    }
}
