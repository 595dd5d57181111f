/*
 * A maker of declaration records for a page: generates the records (or brings one record up to date),
 * tells whether some existed already, and adds to and updates those when asked. It holds only ids, flags
 * and counts, so that it can wait in the page cache while the user answers.
 */
package kd.sit.hcsi.business.declare.service.type;

import java.io.Serializable;

public interface IDclRecordType extends Serializable {

    void generateRecord();

    boolean isDclRecordExists();

    void setAddAndUpdateDclRecord(boolean addAndUpdateDclRecord);

    void generateRecordAgain();
}
