/*
 * Stand-in for the host's list column interface.
 */
package kd.bos.list;

public interface IListColumn {

    String getListFieldKey();

    void setListFieldKey(String key);

    String getCaption();
}
