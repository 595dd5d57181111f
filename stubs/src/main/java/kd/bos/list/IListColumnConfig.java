/*
 * Stand-in for the host's list column configuration: the field a column shows.
 */
package kd.bos.list;

public interface IListColumnConfig {

    String getListFieldKey();
}
