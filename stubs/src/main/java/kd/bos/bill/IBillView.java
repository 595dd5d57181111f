/*
 * Stand-in for the host's bill view interface.
 */
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {

    void setBillStatus(BillOperationStatus status);
}
