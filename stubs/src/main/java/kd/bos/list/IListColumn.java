/*
 * Stand-in for the host's list column interface.
 */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn extends IListColumnConfig {

    void setListFieldKey(String key);

    String getCaption();

    void setCaption(LocaleString caption);

    /** A fixed column stays in place when the list scrolls sideways. */
    boolean isFixed();

    void setFixed(boolean fixed);

    void setSeq(int seq);
}
