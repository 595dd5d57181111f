/*
 * Stand-in for the host's model of a list: the number of rows its last query found.
 */
package kd.bos.entity.datamodel;

public interface IListModel {

    int getRealCount();
}
