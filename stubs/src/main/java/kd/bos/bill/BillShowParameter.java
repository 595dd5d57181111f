/*
 * Stand-in for the host's show parameter of a bill card: the primary key of the bill to open.
 */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        setStatus(billStatus == BillOperationStatus.VIEW ? OperationStatus.VIEW : billStatus == BillOperationStatus.ADDNEW ? OperationStatus.ADDNEW : OperationStatus.EDIT);
    }
}
